package acti.xml.action;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Adds a bookmark by POSTing the Bookmark XML given to setString. Any 2xx reply counts as success;
 * only the flag reaches the listener.
 */
public class AddBookmarkAction extends Action {

	private String strBookmark;

	public AddBookmarkAction() {
		super();
	}

	public void setString(String strBookmark) {
		this.strBookmark = strBookmark;
	}

	@Override
	public void start() {
		super.start();
		request = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(strBookmark, "utf-8");
			entity.setContentType("text/xml");
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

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
				listener.onFinished(XmlHandler.XmlType.AddBookmark, isSuccess, null);
			}
		}
	}
}
