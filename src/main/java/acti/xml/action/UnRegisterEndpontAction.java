package acti.xml.action;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Removes this phone's endpoint from the notification service. A 200 or 204 reply is success;
 * failure sends the HTTP status as an Integer, 0 when no reply arrived.
 */
public class UnRegisterEndpontAction extends Action {

	private String strEndpointArn;

	public UnRegisterEndpontAction() {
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
		strReturn += "<UnregisterEndpoint>";
		strReturn += "<EndpointArn>" + TextUtils.htmlEncode(strEndpointArn == null ? "" : strEndpointArn) + "</EndpointArn>";
		strReturn += "</UnregisterEndpoint>";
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

		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			httpStatusCode = response.getStatusLine().getStatusCode();
			isSuccess = httpStatusCode == 200 || httpStatusCode == 204;
		} catch (Exception e) {
			isSuccess = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (isSuccess) {
					listener.onFinished(XmlHandler.XmlType.UnRegisterEndpontAction, true, null);
				} else {
					listener.onFinished(XmlHandler.XmlType.UnRegisterEndpontAction, false, Integer.valueOf(httpStatusCode));
				}
			}
		}
	}

	public void setEndpointArn(String strEndpointArn) {
		this.strEndpointArn = strEndpointArn;
	}
}
