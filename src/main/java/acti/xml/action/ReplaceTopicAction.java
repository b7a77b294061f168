package acti.xml.action;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Moves an existing subscription of this phone's endpoint to another topic on the notification
 * service and reports the new subscription ARN from the reply's SubscriptionArn element. Failure
 * sends the HTTP status as an Integer, 0 when no reply arrived.
 */
public class ReplaceTopicAction extends Action {

	private String strMobileArn;
	private String strSubscriptionArn;
	private String strTopicArn;

	public ReplaceTopicAction() {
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
		strReturn += "<ReplaceTopic>";
		strReturn += "<EndpointArn>" + TextUtils.htmlEncode(strMobileArn == null ? "" : strMobileArn) + "</EndpointArn>";
		strReturn += "<SubscriptionArn>" + TextUtils.htmlEncode(strSubscriptionArn == null ? "" : strSubscriptionArn) + "</SubscriptionArn>";
		strReturn += "<TopicArn>" + TextUtils.htmlEncode(strTopicArn == null ? "" : strTopicArn) + "</TopicArn>";
		strReturn += "</ReplaceTopic>";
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
				arn = getElementText(getStringFromInputStream(response.getEntity().getContent()), "SubscriptionArn");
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
					listener.onFinished(XmlHandler.XmlType.ReplaceTopicAction, true, arn);
				} else {
					listener.onFinished(XmlHandler.XmlType.ReplaceTopicAction, false, Integer.valueOf(httpStatusCode));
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

	public void setMobileArn(String strMobileArn) {
		this.strMobileArn = strMobileArn;
	}

	public void setSubscriptionArn(String strSubscriptionArn) {
		this.strSubscriptionArn = strSubscriptionArn;
	}

	public void setTopic(String strTopicArn) {
		this.strTopicArn = strTopicArn;
	}
}
