package acti.com.tvwall;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.SitesListData;

import android.text.TextUtils;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.data.UrlManager;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Puts one device of the logged-in CMS into one window of one screen of a TV wall, in live mode,
 * on the calling thread.
 */
public class TvWallSettingHandler {

	/**
	 * Returns the HTTP status of the server's reply, or 400 when no request could be made.
	 */
	public static int dispatchTvWallCellSetting(String tvWallId, String screenId, String windowId, String deviceIdInCMS) {
		if (DataManager.isInstanceNull() || DataManager.getInstance().getSitesListData() == null) {
			return HttpURLConnection.HTTP_BAD_REQUEST;
		}
		SitesListData site = DataManager.getInstance().getSitesListData();
		String url = UrlManager.getInstance().getSendToTVWallUrl(site.LoginHost, site.LoginPort, tvWallId);
		if (UrlManager.UseSSLConnection) {
			url = url.replaceFirst("^http:", "https:");
		}

		Element target = DataManager.getInstance().getTVWallTarget();
		String type = target != null ? String.valueOf(target.getStructType()) : String.valueOf(Element.StructType.Device);

		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<TVWallSetting>"
				+ "<Screen id=\"" + encode(screenId) + "\">"
				+ "<Window id=\"" + encode(windowId) + "\">"
				+ "<Target type=\"" + encode(type) + "\" id=\"" + encode(deviceIdInCMS) + "\"/>"
				+ "<Mode>Live</Mode>"
				+ "</Window>"
				+ "</Screen>"
				+ "</TVWallSetting>";

		HttpClient client = BaseConnection.getHttpClient(5);
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(body, "utf-8");
			entity.setContentType("text/xml");
			post.setEntity(entity);
			HttpRequestBase request = new HttpAuthenticate(post, site.LoginAccount, site.LoginPassword, true).getAuthHeader();
			HttpResponse response = client.execute(request);
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			return HttpURLConnection.HTTP_BAD_REQUEST;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static String encode(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
	}
}
