/*
 * Registers the devices listed in a JSON DeviceInfos response with the DataManager singleton. It
 * creates a Device for each unknown id and sets each device's company name from its model and
 * serial number. Returns false when ResponseString is not Succeed or the JSON fails to parse, and
 * true otherwise.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceInfosParser {
    public boolean parse(InputStream inputStream) {
        try {
        String content = ZnrUtil.getStringFromInputStream(inputStream);
        JSONObject jsonObject = new JSONObject(content);
        JSONObject response = jsonObject.optJSONObject("Response");
        String responseString = response.optString("ResponseString");
        ZnrUtil.Log("peter", "responseString:" + response.toString());
        if (!responseString.equals("Succeed"))
            return false;
        JSONObject data = response.optJSONObject("Data");
        int nums = data.optInt("Nums");
        ZnrUtil.Log("peter", "nums:" + nums);
        if (nums > 0) {
            JSONArray deviceInfos = data.optJSONArray("DeviceInfos");
            // Entries are read by index up to Nums, so Nums must not exceed the length of
            // DeviceInfos.
            for (int i = 0; i < nums; i++) {
                JSONObject deviceInfo = deviceInfos.getJSONObject(i);
                String id = deviceInfo.optString("ID");
                String deviceModel = deviceInfo.optString("DeviceModel");
                String serial = deviceInfo.optString("SerialNumber");

                if (deviceModel == null || serial == null) {
                    continue;
                }
                // Each listed id is added to the key list, whether or not a device already exists
                // for it.
                DataManager.getInstance().getZnrDeviceConfigKey().add(id);
                if (DataManager.getInstance().getDeviceConfig().containsKey(id)) {
                    Device device = DataManager.getInstance().getDeviceConfig().get(id);
                } else {
                    // Only unknown ids get a new Device; known devices are updated in place below.
                    Device device = new Device();
                    device.setId(id);
                    DataManager.getInstance().getDeviceConfig().put(id, device);
                }
                // A serial that contains the model string, such as model X1 inside serial
                // AB-X1-99, selects the first company name. Any other serial selects the second.
                if (serial.contains(deviceModel)) {
                    DataManager.getInstance().getDeviceConfig().get(id).setCompanyName("ACTI");
                } else {
                    DataManager.getInstance().getDeviceConfig().get(id).setCompanyName("UniView");
                }
            }

        }

            return true;
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            return false;
        }

    }
}
