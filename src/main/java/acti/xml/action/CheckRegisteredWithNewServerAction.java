package acti.xml.action;

import acti.data.struct.DataManager;
import acti.tool.parser.MobileDeviceConfigParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks a server that keeps mobile device configs whether this phone is registered. The reply is a
 * MobileDeviceConfig list ({@code <Device uid><Name/><EndPointARN/></Device>}); the listener gets
 * Byte 1 when it holds this phone's UUID with the given endpoint ARN, Byte 0 when not. Any status
 * but 200 is a failure, so the caller falls back to the old server check.
 */
public class CheckRegisteredWithNewServerAction extends Action {

	private String strEndpointArn;

	public CheckRegisteredWithNewServerAction() {
		super();
	}

	public void setEndpointArn(String strEndpointArn) {
		this.strEndpointArn = strEndpointArn;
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
				byte[] body = readAll(response.getEntity().getContent());
				MobileDeviceConfigParser parser = new MobileDeviceConfigParser();
				if (parser.parse(new ByteArrayInputStream(body))) {
					RegisteredHandler handler = new RegisteredHandler();
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.newSAXParser().parse(new ByteArrayInputStream(body), handler);
					status = (byte) (handler.isRegistered ? 1 : 0);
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
					listener.onFinished(XmlHandler.XmlType.CheckRegisteredWithNewServer, true, Byte.valueOf(status));
				else
					listener.onFinished(XmlHandler.XmlType.CheckRegisteredWithNewServer, false, null);
			}
		}
	}

	private byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		is.close();
		return out.toByteArray();
	}

	/**
	 * Registered means a Device with this phone's UUID whose EndPointARN, when both sides have
	 * one, equals the phone's ARN.
	 */
	private class RegisteredHandler extends DefaultHandler {
		private boolean isRegistered = false;
		private boolean isOwnDevice = false;
		private String arn;
		private String preTag;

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
				if (arn == null || strEndpointArn == null || strEndpointArn.equals("") || arn.trim().equals(strEndpointArn)) {
					isRegistered = true;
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
