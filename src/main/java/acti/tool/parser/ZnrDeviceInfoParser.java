/*
 * Classifies a device from a JSON response and publishes a ProductInfo to the DataManager
 * singleton. The returned map carries a result entry of Succeed, notServer or fail. It also holds
 * the raw ResponseString when that field exists.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceInfoParser {
    JsonReader jsonReader;
    InputStreamReader reader;
    /**
     * Created only for an accepted device type, and kept between calls on the same instance.
     */
    private ProductInfo productInfo;

    public HashMap<String, String> parse(InputStream inputStream) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {

            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            String responseString = "";
            // ResponseString takes precedence. StatusString is the fallback for the success check
            // but is not copied into the result map.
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
                if (data.has("DeviceType")) {
                    int deviceType = data.optInt("DeviceType");
                    // Only DeviceType 1 or 4 counts as success, and 4 also sets the YVR flag. Any
                    // other value, such as 2, or a Data object without DeviceType, gives
                    // notServer.
                    if (deviceType == 1 || deviceType == 4) {
                        productInfo = new ProductInfo();
                        productInfo.setProduct("11");
                        if (deviceType == 4) {
                            productInfo.setYVR(true);
                        }
                        result.put("result", "Succeed");
                    } else {
                        result.put("result", "notServer");
                    }
                } else {
                    result.put("result", "notServer");
                }
            } else {
                result.put("result", "fail");
            }
            // Runs on every non-exception path. A fail or notServer reply therefore passes null on
            // a fresh instance, or the previous ProductInfo on a reused one.
            DataManager.getInstance().setProductInfo(productInfo);
            return result;
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            // On a JSON error the map may hold no result entry at all.
            return result;
        }
    }
}
