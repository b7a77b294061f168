/*
 * Holds one GET open and feeds its body to a NetworkDIOLiveParser set up with the device id from
 * the five-argument setParameter. run() loops while isRuning, delivering each non-empty event list
 * with success true. When the loop ends or the request fails, a false/null report follows unless
 * isRuning was already false. The connection manager is then shut down.
 */
package acti.xml.action;

import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.NetworkDIOLiveParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class NetworkDIOLiveAction extends Action{

	private String deviceId;
	public NetworkDIOLiveAction() {
		super();
	}
	
	@Override
	public void start(){
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Stores deviceId for the parser and passes the other values to the four-argument form.
	 */
	@Override
	public void setParameter(String url, String account, String password, OnActionFinishedListener listener,
			String deviceId) {
		super.setParameter(url, account, password, listener);
		this.deviceId = deviceId;
	}

	@Override
	public void stop(){
		super.stop();
	}
	
	@Override
	public void run() {
		HttpResponse response;
		try{
			request = addAuthHeader(request);
			response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == 200){
				BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
				@SuppressWarnings("resource")
				NetworkDIOLiveParser networkDIOLiveParser = new NetworkDIOLiveParser();
				networkDIOLiveParser.setDeviceId(deviceId);
				while (isRuning) {
				    // Each call reads on from the same reader; null or empty lists are not passed
				    // to the listener.
				    ArrayList<NetworkDIOEvent> list = networkDIOLiveParser.parse(reader);
				    synchronized (listenerLock) {
						if (list != null && list.size() >0 ) {
						    if(listener != null){
						    		listener.onFinished(XmlHandler.XmlType.NetworkDIOLive, true, list);
							}
						}
				    }
				}
			}
		} catch (Exception e) {}
		// Reached after a non-200 reply, an exception or a stop. Unless stopped, the listener
		// is told that the stream ended.
		if (isRuning) {
			synchronized (listenerLock) {
				if (listener != null) {
					listener.onFinished(XmlHandler.XmlType.NetworkDIOLive, false, null);
				}
			}
		}
		// Shutdown and clearing isRuning happen on every path, after any report.
		client.getConnectionManager().shutdown();
		isRuning=false;
	}
}
