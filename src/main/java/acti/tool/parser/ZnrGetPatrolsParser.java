/*
 * Reads a JSON patrol list for one device and adds each non-empty patrol as a Device.Tour to that
 * device in the DataManager map. It then orders the device's tours with Sort.PatrolIDSort. The
 * device id comes from the ResponseURL path, not from the data. The returned map holds that id
 * under deviceId and the raw ResponseString under result.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.tool.sort.Sort;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrGetPatrolsParser {

    public HashMap<String, String> parse(InputStream inputStream) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            ZnrUtil.Log("peter", "responseString:" + response.toString());
            String responseString = response.optString("ResponseString");
            String deviceId = response.optString("ResponseURL");
            // The id is the fifth slash-separated segment, so the URL needs at least five
            // segments. For "/a/b/c/7/x" the split yields "", a, b, c, 7, x, and the id is "7".
            deviceId = deviceId.split("/")[4];
            if (responseString.equals("Succeed")) {
                JSONObject data = response.optJSONObject("Data");
                int nums = data.optInt("Num");
                ZnrUtil.Log("peter", "nums:" + nums);
                if (nums > 0) {
                    JSONArray patrolInfos = data.optJSONArray("PatrolInfos");
                    // Entries are read by index up to Num.
                    for (int i = 0; i < nums; i++) {
                        JSONObject patrolInfo = patrolInfos.getJSONObject(i);
                        int patrolNums = patrolInfo.optInt("Num");
                        // Patrols whose Num is 0 or missing are skipped.
                        if (patrolNums > 0) {
                            String tourID = patrolInfo.optString("ID");
                            String tourName = null;
                            if (patrolInfo.has("Name")) {
                                tourName = patrolInfo.optString("Name");
                            }
                            Device.Tour tour = new Device.Tour();
                            tour.id = tourID;
                            // Without a Name field the tour is labelled with its ID.
                            if (tourName != null) {
                                tour.Name = tourName;
                            } else {
                                tour.Name = tourID;
                            }
                            Log.e("peter", "tour.Name:" + tour.Name);
                            Log.e("peter", "tourid" + deviceId);
                            // Tours for a device id that is not in the map are dropped.
                            if (deviceId != null && DataManager.getInstance().getDeviceConfig().containsKey(deviceId)) {
                                ZnrUtil.Log("peter", "addddddddddddd");
                                DataManager.getInstance().getDeviceConfig().get(deviceId).addPresetTour(tour);
                            }
                        }
                    }
                    // Sorting runs once after all tours of this reply are added, and is skipped
                    // when the device has no tour list.
                    if (deviceId != null && DataManager.getInstance().getDeviceConfig().containsKey(deviceId)) {
                        if (DataManager.getInstance().getDeviceConfig().get(deviceId).getPresetTours() != null){
                        Sort.PatrolIDSort(DataManager.getInstance().getDeviceConfig().get(deviceId).getPresetTours());
                        }
                    }

                }
            }
            Log.e("peter", "deviceId:" + deviceId);
            // deviceId and result are filled even when ResponseString is not Succeed.
            result.put("deviceId", deviceId);
            result.put("result", responseString);
            return result;
        } catch (JSONException e) {
            Log.e("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            return result;
        }
    }
}
