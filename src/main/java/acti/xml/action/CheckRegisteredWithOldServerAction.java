package acti.xml.action;

import acti.data.struct.DataManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks an older server whether this phone is registered. The registered device config
 * ({@code <Device uid><EndPointARN/></Device>} list) must hold this phone's UUID with the given
 * endpoint ARN, and the device config set with setDeviceConfigUrl must list a Device with the same
 * uid. The listener gets Byte 1 when both hold, Byte 0 otherwise; a status other than 200 on either
 * request is a failure.
 */
public class CheckRegisteredWithOldServerAction extends Action {

	private String strEndpointArn;
	private String strDeviceConfigUrl;

	public CheckRegisteredWithOldServerAction() {
		super();
	}

	public void setEndpointArn(String strEndpointArn) {
		this.strEndpointArn = strEndpointArn;
	}

	/**
	 * Call after setParameter: the URL gets the same scheme as the main one.
	 */
	public void setDeviceConfigUrl(String strDeviceConfigUrl) {
		if (url != null && url.startsWith("https") && strDeviceConfigUrl.startsWith("http:")) {
			strDeviceConfigUrl = "https:" + strDeviceConfigUrl.substring("http:".length());
		}
		this.strDeviceConfigUrl = strDeviceConfigUrl;
	}

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		boolean isSuccess = false;
		byte status = 0;

		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				boolean isRegistered = findOwnDevice(response.getEntity().getContent(), true);
				if (isRegistered && strDeviceConfigUrl != null) {
					request = addAuthHeader(new HttpGet(strDeviceConfigUrl));
					response = client.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						status = (byte) (findOwnDevice(response.getEntity().getContent(), false) ? 1 : 0);
						isSuccess = true;
					}
				} else {
					status = (byte) (isRegistered ? 1 : 0);
					isSuccess = true;
				}
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if (listener != null) {
				if (isSuccess)
					listener.onFinished(XmlHandler.XmlType.CheckRegisteredWithOldServer, true, Byte.valueOf(status));
				else
					listener.onFinished(XmlHandler.XmlType.CheckRegisteredWithOldServer, false, null);
			}
		}
	}

	private boolean findOwnDevice(InputStream is, boolean checkArn) throws Exception {
		OwnDeviceHandler handler = new OwnDeviceHandler(checkArn);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(is, handler);
		return handler.isFound;
	}

	/**
	 * Looks for a Device with this phone's UUID; with checkArn, its EndPointARN (when both sides
	 * have one) must also equal the phone's ARN.
	 */
	private class OwnDeviceHandler extends DefaultHandler {
		private final boolean checkArn;
		private boolean isFound = false;
		private boolean isOwnDevice = false;
		private String arn;
		private String preTag;

		OwnDeviceHandler(boolean checkArn) {
			this.checkArn = checkArn;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("Device")) {
				String uid = attributes.getValue("uid");
				isOwnDevice = uid != null && uid.equals(DataManager.getInstance().getUUID());
				arn = null;
			}
			preTag = localName;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (localName.equals("Device") && isOwnDevice) {
				if (!checkArn || arn == null || strEndpointArn == null || strEndpointArn.equals("") || arn.trim().equals(strEndpointArn)) {
					isFound = true;
				}
				isOwnDevice = false;
			}
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if (isOwnDevice && "EndPointARN".equals(preTag)) {
				String text = new String(ch, start, length);
				arn = (arn == null) ? text : arn + text;
			}
		}
	}
}
