package acti.xml.action;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Registers this mobile device with a server that has no mobile device config, by POSTing an XML
 * with its UUID, name and model. A 200 or 204 reply is success.
 */
public class RegisterDeviceAction extends Action {

	private String strUUID;
	private String strDeviceName;

	public RegisterDeviceAction() {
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
		strReturn += "<DeviceRegister>";
		strReturn += "<Device uid=\"" + TextUtils.htmlEncode(strUUID == null ? "" : strUUID) + "\">";
		strReturn += "<Name>" + TextUtils.htmlEncode(strDeviceName == null ? "" : strDeviceName) + "</Name>";
		strReturn += "<Platform>GCM</Platform>";
		strReturn += "<ModelNumber>" + TextUtils.htmlEncode(Build.DEVICE == null ? "" : Build.DEVICE) + "</ModelNumber>";
		strReturn += "</Device>";
		strReturn += "</DeviceRegister>";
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
			int httpStatusCode = response.getStatusLine().getStatusCode();
			isSuccess = httpStatusCode == 200 || httpStatusCode == 204;
		} catch (Exception e) {
			isSuccess = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.RegisterDevice, isSuccess, null);
			}
		}
	}

	public void setMobileUUID(String strUUID) {
		this.strUUID = strUUID;
	}

	public void setDeviceName(String strDeviceName) {
		this.strDeviceName = strDeviceName;
	}
}
