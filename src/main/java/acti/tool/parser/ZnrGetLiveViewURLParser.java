/*
 * Pulls a live-view URL from a JSON response into a map with the keys URL and result. result is
 * Succeed when ResponseString equals Succeed, and the literal Erro otherwise. On a JSON error the
 * map can be empty.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZnrGetLiveViewURLParser {
    String id;

    public HashMap<String, String> parse(InputStream inputStream) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            ActiLog.getInstance().log("Start DeviceInfoParser");
            String content = ZnrUtil.getStringFromInputStream(inputStream);
            Log.e("peter", "content:" + content);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            String responseString = response.optString("ResponseString");
            // Only the exact, case-sensitive string Succeed counts as success.
            if (responseString.equals("Succeed")) {
                JSONObject data = response.optJSONObject("Data");
                // A missing URL field is stored as an empty string rather than left out.
                String returnURL = data.optString("URL");
                Log.e("peter", "returnURL:" + returnURL);
                result.put("URL", returnURL);
                result.put("result", "Succeed");
            } else {
                result.put("result", "Erro");
            }
            ActiLog.getInstance().log("End DeviceInfoParser");
            return result;
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            return result;
        }
    }
}
