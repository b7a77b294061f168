package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer to a ZNR PTZ permission check. The map holds "result" (the ResponseString,
 * "Succeed" when the user may drive the device's PTZ) and "deviceId" (path segment 4 of
 * ResponseURL, e.g. "/a/b/c/7/PTZ" gives "7"). A granted check gives the device the live PTZ
 * right.
 */
public class ZnrPTZPermissionParser {

    public HashMap<String, String> parse(InputStream inputStream) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            ZnrUtil.Log("peter", "responseString:" + response.toString());
            String responseString = response.optString("ResponseString");
            result.put("result", responseString);
            String deviceId = response.optString("ResponseURL").split("/")[4];
            result.put("deviceId", deviceId);
            if (responseString.equals("Succeed") && DataManager.getInstance().getDeviceConfig().containsKey(deviceId)) {
                Device device = DataManager.getInstance().getDeviceConfig().get(deviceId);
                if (device.getDevicePermission() != null) {
                    device.getDevicePermission().setLivePTZ(true);
                }
            }
            return result;
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            result.put("result", "fail");
            return result;
        } catch (RuntimeException e) {
            // A ResponseURL with fewer than five segments leaves the map without "deviceId".
            result.put("result", "fail");
            return result;
        }
    }
}
