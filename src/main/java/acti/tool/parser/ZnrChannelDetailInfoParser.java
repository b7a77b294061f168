/*
 * Reads a JSON channel-detail response and merges each channel into the device map held by the
 * DataManager singleton, creating a Device for ids not yet known. For each kept channel it sets
 * permissions, PTZ, readiness, name, a default live stream, the stream mode and the media type.
 * parse returns true whenever the JSON parses, even when no channel was kept, and false on a
 * JSONException.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.SitesListData;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.XmlHandler;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrChannelDetailInfoParser {
    /**
     * Hold the id and Device of the channel being processed; after parse returns they keep the
     * last kept channel's values.
     */
    String id;
    private Device device;
    private SitesListData sitesListData;
    private XmlHandler xmlHandler;

    /**
     * Only JSONException is caught; any other exception propagates to the caller.
     */
    public boolean parse(InputStream inputStream, OnActionFinishedListener onActionFinishedListener) {
        try {
            JSONArray channels = new JSONArray();
            ActiLog.getInstance().log("Start DeviceInfoParser");
            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            JSONObject data = response.optJSONObject("Data");
            int Nums = data.optInt("Nums");
            // Nums only decides whether to loop; the loop itself runs over the length of
            // DetailInfos.
            if (Nums != 0) {
                JSONArray detailInfos = data.optJSONArray("DetailInfos");
                for (int i = 0; i < detailInfos.length(); i++) {
                    JSONObject detailInfo = detailInfos.getJSONObject(i);
                    // The device map is keyed by string, so numeric ID 7 becomes the key "7".
                    int Id = detailInfo.optInt("ID");
                    id = String.valueOf(Id);
                    int status = detailInfo.optInt("Status");
                    // Entries whose Status is 2 are skipped entirely and leave any existing device
                    // untouched.
                    if (status != 2) {
                        if (DataManager.getInstance().getDeviceConfig().containsKey(id)) {
                            // A known device keeps its other settings but gets a fresh permission
                            // object that grants live and playback.
                            device = DataManager.getInstance().getDeviceConfig().get(id);
                            device.setPTZEnable(true);
                            DevicePermission devicePermission = new DevicePermission();
                            devicePermission.setLive(true);
                            devicePermission.setPlayback(true);
                            device.setDevicePermission(devicePermission);
                        } else {
                            device = new Device();
                            // New ids are also recorded in the DataManager key list before the
                            // device is stored.
                            DataManager.getInstance().getZnrDeviceConfigKey().add(String.valueOf(id));
                            device.setId(String.valueOf(id));
                            device.setPTZEnable(true);
                            DevicePermission devicePermission = new DevicePermission();
                            devicePermission.setLive(true);
                            devicePermission.setPlayback(true);
                            device.setDevicePermission(devicePermission);
                            DataManager.getInstance().getDeviceConfig().put(id, device);
                        }
                        device.setDeviceReady(true);
                        String name = detailInfo.optString("Name");
                        device.setName(name);
                        int StreamNums = detailInfo.optInt("StreamNums");
                        // From here on the device is looked up again by id; both branches above
                        // leave it in the map, so this is the same object as device.
                        DataManager.getInstance().getDeviceConfig().get(id).setDefaultLive("1");
                        // A missing StreamNums reads as 0 and, like any value other than 2 or 3,
                        // falls to SINGLE; for example 2 gives DUAL.
                        switch (StreamNums) {
                            case 1:
                                DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
                                break;
                            case 2:
                                DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.DUAL);
                                break;
                            case 3:
                                DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.TRIPLE);
                                break;
                            default:
                                DataManager.getInstance().getDeviceConfig().get(id).setStreamMode(Device.StreamMode.SINGLE);
                                break;
                        }
                        int AccessProtocol = detailInfo.optInt("AccessProtocol");
                        // AccessProtocol 1 selects ONVIF with an empty profile list. Values of 100
                        // and up select Custom. Everything else, including a missing field read as
                        // 0, selects Private; for example 150 gives Custom.
                        if (AccessProtocol == 1) {
                            DataManager.getInstance().getDeviceConfig().get(id).setMediaType("ONVIF");
                            ArrayList<Device.Profile> profiles = new ArrayList<Device.Profile>();
                            DataManager.getInstance().getDeviceConfig().get(id).setProfiles(profiles);
                        } else if (AccessProtocol >= 100) {
                            DataManager.getInstance().getDeviceConfig().get(id).setMediaType("Custom");
                        } else {
                            DataManager.getInstance().getDeviceConfig().get(id).setMediaType("Private");
                        }
                    }
                }
            }
            ActiLog.getInstance().log("End DeviceInfoParser");
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
