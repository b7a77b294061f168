/*
 * Reads a JSON digital-output list. For each output whose device is already known to the
 * DataManager singleton, it enables live DO sending and stores the output number on that device.
 * The returned map carries ResponseString when present, and result is fail when the reply is not
 * Succeed or the JSON fails. A successful reply leaves result unset.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDoInfoParser {

    public HashMap<String, String> parse(InputStream inputStream) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {

            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            String responseString = "";
            if (response.has("ResponseString")) {
                responseString = response.optString("ResponseString");
                result.put("ResponseString", responseString);
            } else if (response.has("StatusString")) {
                responseString = response.optString("StatusString");
            }
            int responseCode = response.optInt("ResponseCode");
            int StatusCode = response.optInt("StatusCode");
            ZnrUtil.Log("peter", "responseString:" + response.toString());
            if (responseString.equals("Succeed")) {
                JSONObject data = response.optJSONObject("Data");
                // This reply uses Num, not Nums, for the entry count, and entries are read by
                // index up to it.
                int Nums = data.optInt("Num");
                JSONArray BasicInfos = data.optJSONArray("BasicInfos");
                if (Nums > 0) {
                    for (int i = 0; i < Nums; i++) {
                        JSONObject BasicInfo = BasicInfos.getJSONObject(i);
                        int rawId = BasicInfo.optInt("ID");
                        Log.e("peter", "id:" + rawId);

                        // The raw ID packs device and output as device*100+output. For example,
                        // 305 gives device "3" and output 5, and 1200 gives device "12" and output
                        // 0.
                        String id = String.valueOf(rawId / 100);
                        Log.e("peter", "deviceId:" + id);
                        int output = rawId % 100;
                        int RunMode = BasicInfo.optInt("RunMode");
                        // Outputs of devices absent from the map are ignored without error.
                        if (id != null && DataManager.getInstance().getDeviceConfig().containsKey(id)) {
                            Log.e("peter", "setOutput:" + output);
                            // A device listed with several outputs keeps only the output number of
                            // its last entry.
                            DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendDO(true);
                            DataManager.getInstance().getDeviceConfig().get(id).setOutput(output);
                        }
                    }
                }
            } else {
                result.put("result", "fail");
            }
            return result;
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            result.put("result", "fail");
            e.printStackTrace();
            return result;
        }
    }
}
