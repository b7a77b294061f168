/*
 * Wraps an HttpClient that answers Digest challenges with one username and password for the host
 * and port of the given URL. The constructor configures the credentials, send executes a request
 * and turns any failure into null, and shutdown releases the connections.
 */
package acti.xml.action;

import android.util.Log;

import com.zendeza.connection.BaseConnection;

import java.net.URI;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * contain method about HTTP Digest Client
 */
public class HTTPDigestClient {
	private URI serverURI = null;
	private DefaultHttpClient httpClient = null;
	
	public HTTPDigestClient(String username, String password, String url) {
		httpClient = BaseConnection.getHttpClient(5);
		try {
			serverURI = new URI(url);
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			// The credentials apply only to this host and port. A URL without a port gives -1,
			// which AuthScope treats as any port.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(serverURI.getHost(), serverURI.getPort()), credentials );
			// Gives Digest priority when the server offers more than one auth scheme.
			httpClient.getParams().setParameter("http.auth.scheme-priority", Collections.singleton("Digest"));
			httpClient.getAuthSchemes().register("Digest" ,
				new DigestSchemeFactory());
		} catch(Exception ex) {
			// If the URL fails to parse, the client still exists without credentials, and send
			// returns whatever the server answers.
			Log.e("HTTPDigestClient", "Digest client setup failed for url: " + url, ex);
		}
	}
	
	public HttpResponse send(HttpUriRequest request) {
		HttpResponse response = null;
		try {
			if(httpClient == null) {
				return null;
			}
			// Any exception yields null, so callers cannot tell a network error from other
			// failures.
			response = httpClient.execute(request);
		} catch(Exception e) {

		}
		return response;
	}
	
	public void shutdown() {
		Log.e("peter", "shutdown");
		if(httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient.getConnectionManager().closeExpiredConnections();
		}
	}
}
