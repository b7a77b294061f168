package acti.xml.action;

import acti.data.struct.Element;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Sends a notification from this phone to the chosen users, groups, topics or phones by POSTing an
 * XML with the phone's UUID and position, the targets, the device and item it is about and a
 * description. A 200 or 204 reply is success.
 */
public class NotifyAction extends Action {

	private String strUUID;
	private String strLongitude;
	private String strLatitude;
	private ArrayList<Element> targets;
	private String strDeviceType;
	private String strID;
	private String strDeviceUUID;
	private String strItemID;
	private String strItemUUID;
	private String strDescription;

	public NotifyAction() {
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
		strReturn += "<Notify>";
		strReturn += "<Mobile uid=\"" + encode(strUUID) + "\">";
		strReturn += "<Longitude>" + encode(strLongitude) + "</Longitude>";
		strReturn += "<Latitude>" + encode(strLatitude) + "</Latitude>";
		strReturn += "</Mobile>";
		strReturn += "<Targets>";
		if (targets != null) {
			for (Element target : targets) {
				strReturn += "<Target type=\"" + target.getStructType() + "\" id=\"" + encode(target.getId())
						+ "\" uid=\"" + encode(target.getUID()) + "\"/>";
			}
		}
		strReturn += "</Targets>";
		strReturn += "<Device type=\"" + encode(strDeviceType) + "\" id=\"" + encode(strID) + "\" uid=\"" + encode(strDeviceUUID) + "\"/>";
		strReturn += "<Item id=\"" + encode(strItemID) + "\" uid=\"" + encode(strItemUUID) + "\"/>";
		strReturn += "<Description>" + encode(strDescription) + "</Description>";
		strReturn += "</Notify>";
		return strReturn;
	}

	private String encode(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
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
				listener.onFinished(XmlHandler.XmlType.Notify, isSuccess, null);
			}
		}
	}

	public void setMobileUUID(String strUUID) {
		this.strUUID = strUUID;
	}

	public void setGPS(String strLongitude, String strLatitude) {
		this.strLongitude = strLongitude;
		this.strLatitude = strLatitude;
	}

	public void setTarget(ArrayList<Element> targets) {
		this.targets = targets;
	}

	public void setDeviceType(String strDeviceType) {
		this.strDeviceType = strDeviceType;
	}

	public void setID(String strID) {
		this.strID = strID;
	}

	public void setDeviceUUID(String strDeviceUUID) {
		this.strDeviceUUID = strDeviceUUID;
	}

	public void setItemID(String strItemID) {
		this.strItemID = strItemID;
	}

	public void setItemUUID(String strItemUUID) {
		this.strItemUUID = strItemUUID;
	}

	public void setDescription(String strDescription) {
		this.strDescription = strDescription;
	}
}
