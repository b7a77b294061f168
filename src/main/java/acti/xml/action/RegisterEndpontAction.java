package acti.xml.action;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Registers this phone with the notification service: POSTs its push token, device name and
 * application name, and reports the endpoint ARN from the reply's EndpointArn element. Failure sends
 * the HTTP status as an Integer, 0 when no reply arrived.
 */
public class RegisterEndpontAction extends Action {

	private String strToken;
	private String strDeviceName;
	private String strApplicationName;

	public RegisterEndpontAction() {
		super();
	}

	@Override
	public void start() {
		super.start();
		request = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(creatEntity(), "utf-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		thread = new Thread(this);
		thread.start();
	}

	private String creatEntity() {
		String strReturn = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		strReturn += "<RegisterEndpoint>";
		strReturn += "<Token>" + TextUtils.htmlEncode(strToken == null ? "" : strToken) + "</Token>";
		strReturn += "<DeviceName>" + TextUtils.htmlEncode(strDeviceName == null ? "" : strDeviceName) + "</DeviceName>";
		strReturn += "<ApplicationName>" + TextUtils.htmlEncode(strApplicationName == null ? "" : strApplicationName) + "</ApplicationName>";
		strReturn += "<Platform>GCM</Platform>";
		strReturn += "</RegisterEndpoint>";
		return strReturn;
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		boolean isSuccess = false;
		int httpStatusCode = 0;
		String arn = null;

		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == 200) {
				arn = getElementText(getStringFromInputStream(response.getEntity().getContent()), "EndpointArn");
				isSuccess = arn != null && !arn.equals("");
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (isSuccess) {
					listener.onFinished(XmlHandler.XmlType.RegisterEndpontAction, true, arn);
				} else {
					listener.onFinished(XmlHandler.XmlType.RegisterEndpontAction, false, Integer.valueOf(httpStatusCode));
				}
			}
		}
	}

	private String getElementText(String content, String tag) {
		int start = content.indexOf("<" + tag + ">");
		int end = content.indexOf("</" + tag + ">");
		if (start == -1 || end < start) {
			return null;
		}
		return content.substring(start + tag.length() + 2, end).trim();
	}

	public void setToken(String strToken) {
		this.strToken = strToken;
	}

	public void setDeviceName(String strDeviceName) {
		this.strDeviceName = strDeviceName;
	}

	public void setApplicationName(String strApplicationName) {
		this.strApplicationName = strApplicationName;
	}
}
