package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrGetPatrolsParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Fetches the patrol tours of one ZNR device through HTTPDigestClient; the parser adds them to the
 * device. The map sent always exists and holds "deviceId" when the reply names the device, so the
 * login chain can move on to the next device.
 */
public class ZnrGetPatrolsAction extends Action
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
			if (httpStatusCode == HttpStatus.SC_OK)
			{
				ZnrGetPatrolsParser parser = new ZnrGetPatrolsParser();
				map = parser.parse(response.getEntity().getContent());
				result = "Succeed".equals(map.get("result"));
			}
			else
			{
				ZnrUtil.Log("dana", "httpStatusCode:" + httpStatusCode);
				String errorContent = ZnrUtil.getStringFromInputStream(response.getEntity().getContent());
				ZnrUtil.Log("dana", "ErrorContent:" + errorContent);
				JSONObject erroRes = new JSONObject(errorContent).optJSONObject("Response");
				map.put("result", erroRes.optString("ResponseString"));
				map.put("deviceId", erroRes.optString("ResponseURL").split("/")[4]);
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
				this.listener.onFinished(XmlHandler.XmlType.ZnrGetPatrols, result, map);
			}
		}
	}
}
