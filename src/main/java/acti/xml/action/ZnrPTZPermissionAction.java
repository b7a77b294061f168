/*
 * Asks the server over an HTTP digest GET whether PTZ is permitted and tells the listener the
 * outcome on a background thread. start() builds the request and client, then runs run() on a new
 * thread. On HTTP 200 the parsed body decides the result. On any other status the JSON error body
 * names a device, whose PTZ and live-PTZ flags are switched off in the shared DataManager config,
 * and the result is false.
 */
package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.ZnrPTZPermissionParser;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class ZnrPTZPermissionAction extends Action
{
	/**
	 * Device id passed in through setParameter; on a non-200 reply it is replaced by the id parsed
	 * from the error body.
	 */
	private String id;
	/**
	 * setParameter must be called first, because the request and digest client are built from the
	 * url and credentials it stores.
	 */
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
	public void setParameter(String url, String userId, String password, 
							OnActionFinishedListener listener, String id) 
	{
		this.url = url;
		this.userId = userId;
		this.listener = listener;
		this.password = password;
		this.id = id;
	}

	@Override
	public void stop() 
	{
		super.stop();
	}
	
	public void run()
	{
		// Stays true on a 200 reply whose parsed map has no "result" key.
		boolean result = true;
		HashMap<String, String> map = null;
		
		try
		{			
			HttpResponse response = this.mHTTPDigestClient.send(this.request);
			int httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == HttpStatus.SC_OK)
			{
				ZnrPTZPermissionParser parser = new ZnrPTZPermissionParser(); 
				map = parser.parse(response.getEntity().getContent());
		 		if(map.containsKey("result"))
				{
		 			result = map.get("result").equals("Succeed");
		 		}
			}
			else
			{
				try 
				{
					ZnrUtil.Log("dana", "httpStatusCode:"+httpStatusCode);
					InputStream is = response.getEntity().getContent();
					String errorContent = ZnrUtil.getStringFromInputStream(is);
					ZnrUtil.Log("dana", "ErrorContent:"+errorContent);
					// A missing "Response" object, or a URL with fewer than five "/"-separated
					// pieces, throws here and lands in the generic catch below, leaving map null.
					JSONObject erroJson = new JSONObject(errorContent);
					JSONObject erroRes = erroJson.optJSONObject("Response");
					String statusCode = erroRes.optString("StatusCode");
					String responseString = erroRes.optString("ResponseString");
					String responseURL = erroRes.optString("ResponseURL");
					String splitAry[] = responseURL.split("/");
					// the refused device id is the fifth path segment of the response URL
					id = splitAry[4];
					if (DataManager.getInstance().getDeviceConfig().containsKey(id)) 
					{
						Device d = DataManager.getInstance().getDeviceConfig().get(id);
						d.setPTZEnable(false);
						d.getDevicePermission().setLivePTZ(false);
					}
					map = new HashMap<String, String>();
					map.put("deviceId", id);
				} 
				catch (SocketTimeoutException e)
				{
					// timeouts are handled by the outer handlers
					throw e;
				}
				catch (ConnectTimeoutException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					ZnrUtil.Log("dana", "Exception:"+e.getMessage());
				}
				
				// Any non-200 status fails the action, even when the device flags were updated.
				result = false;
			}
		}
		catch(SocketTimeoutException e)
		{
			result = false;
			ZnrUtil.Log("dana", "e:"+e.getMessage());
		}
		catch (ConnectTimeoutException e) 
		{
			result = false;
			ZnrUtil.Log("dana", "ConnectTimeoutExceptione:"+e.getMessage());
		}
		catch(Exception e)
		{
			result = false;
			ZnrUtil.Log("dana", "Exception:"+e.getMessage());
		}
		
		// Cleared before the callback so a listener that checks the action sees it as finished.
		this.isRuning = false;
		synchronized(listenerLock)
		{
			if(this.listener != null)
			{
				this.listener.onFinished(XmlHandler.XmlType.ZnrGetPTZPermission, result, map);
			}
		}
	}
}
