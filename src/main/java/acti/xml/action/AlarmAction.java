package acti.xml.action;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Sends an alarm from this mobile device with its position by POSTing an Alarm XML. Any 2xx reply
 * counts as success; only the flag reaches the listener.
 */
public class AlarmAction extends Action {

	private String strUUID;
	private String strLongitude;
	private String strLatitude;

	public AlarmAction() {
		super();
	}

	public void setMobileUUID(String strUUID) {
		this.strUUID = strUUID;
	}

	public void setGPS(String strLongitude, String strLatitude) {
		this.strLongitude = strLongitude;
		this.strLatitude = strLatitude;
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
		strReturn += "<Alarm>";
		strReturn += "<Device uid=\"" + TextUtils.htmlEncode(String.valueOf(strUUID)) + "\">";
		strReturn += "<Longitude>" + TextUtils.htmlEncode(String.valueOf(strLongitude)) + "</Longitude>";
		strReturn += "<Latitude>" + TextUtils.htmlEncode(String.valueOf(strLatitude)) + "</Latitude>";
		strReturn += "</Device>";
		strReturn += "</Alarm>";
		return strReturn;
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		boolean isSuccess = false;

		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			isSuccess = statusCode >= 200 && statusCode < 300;
		} catch (Exception e) {
			isSuccess = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.Alarm, isSuccess, null);
			}
		}
	}
}
