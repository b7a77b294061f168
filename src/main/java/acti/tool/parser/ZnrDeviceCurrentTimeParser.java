/*
 * Extracts DeviceTime from a JSON response and keeps it for getCurrentTime, returning true only
 * when ResponseString equals Succeed.
 */
package acti.tool.parser;

import acti.com.util.ZnrUtil;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceCurrentTimeParser {
    /**
     * Stays 0 until a successful parse and keeps its previous value when a later parse fails.
     */
    long currentTime = 0;

    public boolean parse(InputStream inputStream) {
        try {
            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            String responseString = response.optString("ResponseString");
            ZnrUtil.Log("peter", "responseString:" + response.toString());
            if (responseString.equals("Succeed")) {
                JSONObject data = response.optJSONObject("Data");
                // Read as an int and widened to long; a missing DeviceTime yields 0.
                currentTime = data.optInt("DeviceTime");
                return true;
            }
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public long getCurrentTime() {
        return currentTime;
    }
}
