package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Preset;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the PTZ presets of one ZNR device through HTTPDigestClient and adds them to the device
 * named in ResponseURL (path segment 4). The reply's Data holds Num and PresetInfos[ID, Name]; a
 * preset without a Name is named by its ID. The map sent always exists and holds "deviceId" when
 * the reply names the device, and "result" with the ResponseString.
 */
public class ZnrGetPrestsAction extends Action
{
	@Override
	public void start()
	{
		super.start();
		request = new HttpGet(url);
		this.mHTTPDigestClient = new HTTPDigestClient(this.userId, this.password, url);
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public void stop()
	{
		super.stop();
	}

	public void run()
	{
		boolean result = false;
		HashMap<String, String> map = new HashMap<String, String>();

		try
		{
			HttpResponse response = this.mHTTPDigestClient.send(this.request);
			int httpStatusCode = response.getStatusLine().getStatusCode();
			String content = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
			JSONObject jsonResponse = new JSONObject(content).optJSONObject("Response");
			String responseString = jsonResponse.optString("ResponseString");
			String deviceId = jsonResponse.optString("ResponseURL").split("/")[4];
			map.put("deviceId", deviceId);
			map.put("result", responseString);

			if (httpStatusCode == HttpStatus.SC_OK && responseString.equals("Succeed"))
			{
				Device device = DataManager.getInstance().getDeviceConfig().get(deviceId);
				JSONObject data = jsonResponse.optJSONObject("Data");
				int num = data.optInt("Num");
				JSONArray presetInfos = data.optJSONArray("PresetInfos");
				for (int i = 0; i < num && device != null; i++)
				{
					JSONObject presetInfo = presetInfos.getJSONObject(i);
					Preset preset = new Preset();
					preset.id = presetInfo.optInt("ID");
					preset.Name = presetInfo.has("Name") ? presetInfo.optString("Name") : String.valueOf(preset.id);
					device.addPTZPreset(preset);
				}
				result = true;
			}
			else
			{
				ZnrUtil.Log("dana", "httpStatusCode:" + httpStatusCode);
				ZnrUtil.Log("dana", "ErrorContent:" + content);
			}
		}
		catch (Exception e)
		{
			result = false;
			ZnrUtil.Log("dana", "Exception:" + e.getMessage());
		}

		this.isRuning = false;
		synchronized (listenerLock)
		{
			if (this.listener != null)
			{
				this.listener.onFinished(XmlHandler.XmlType.ZnrGetPreset, result, map);
			}
		}
	}
}
