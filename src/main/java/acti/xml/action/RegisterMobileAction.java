/*
 * Registers this mobile device by POSTing a MobileDeviceConfig XML body. start() builds that body
 * from the UUID, endpoint ARN and device name set beforehand. The result is reported as success
 * only on a 204 reply.
 */
package acti.xml.action;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RegisterMobileAction extends Action {
	
	/**
	 * These three must be set before start(), since the body is built there; an unset UUID or ARN
	 * appears as the text "null".
	 */
	private String strUUID;
	private String strMobileArn;
	private String strDeviceName;

	public RegisterMobileAction() {
		super();
	}

	@Override
	public void start() {
		super.start();
		request = new HttpPost(url);
		StringEntity entity;
		try {
			entity = new StringEntity(creatEntity(), "utf-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// On this path the request keeps no entity and is still sent.
			e.printStackTrace();
		}

		thread = new Thread(this);
		thread.start();
	}

	private String creatEntity() {
		String serial = Build.SERIAL;
		String modelNumber = Build.DEVICE;
		
		String strReturn = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		strReturn += "<MobileDeviceConfig>";
		strReturn += "<Device uid=\"" + strUUID + "\">";
		// Only the name is escaped; the UUID and ARN are inserted as given, so they must not
		// contain XML markup characters.
		strReturn += "<Name>" + TextUtils.htmlEncode(strDeviceName) + "</Name>";
		strReturn += "<EndPointARN>" + strMobileArn + "</EndPointARN>";
		strReturn += "<Platform>GCM</Platform>";
		strReturn += "<ModelNumber>" + modelNumber + "</ModelNumber>";
		strReturn += "</Device>";
		strReturn += "</MobileDeviceConfig>";
		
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
			// Only 204 No Content counts; a 200 is reported as failure.
			if (response.getStatusLine().getStatusCode() == 204) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		// Runs after both outcomes, so the connection manager is shut down before the listener is
		// told.
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.RegisterMobile, isSuccess, null);
			}
		}
	}
	
	public void setMobileUUID(String strUUID){
		this.strUUID = strUUID;
	}
	
	public void setMobileArn(String strMobileArn){
		this.strMobileArn = strMobileArn;
	}
	
	public void setDeviceName(String strDeviceName){
		this.strDeviceName = strDeviceName;
	}
}
