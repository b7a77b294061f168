/*
 * Keeps one HTTP GET open and turns each line of the reply body into a message map through a
 * shared MessageParser, which the setters configure. start() sets the socket timeout, builds the
 * request and runs run() on a new thread. run() adds the auth header and reads lines while
 * isRuning holds, handing every parsed map to the listener with success true. A non-200 reply, an
 * exception or too long without a parsable line each shut the connection manager down, clear
 * isRuning and report failure: Disconnection for socket trouble or silence, null otherwise.
 */
package acti.xml.action;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.parser.MessageParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class LiveMessageAction extends Action {
	
	/**
	 * Milliseconds, used both as the socket read timeout and as the longest allowed gap between
	 * parsed messages.
	 */
	private final long ConnectTimeOut = 15000;
	private MessageParser messageParser = new MessageParser();
	/**
	 * Time of the last parsed message, or of the connect; the silence check in run() measures from
	 * it.
	 */
	private long lastEventTime = 0;
	
	public LiveMessageAction(){

	}
	@Override
	public void start(){
		super.start();
		// Set before the worker thread starts so the request runs with it; a read that stays
		// silent longer than this throws SocketTimeoutException, which run() reports as
		// Disconnection.
		client.getParams().setIntParameter("http.socket.timeout",(int) ConnectTimeOut);
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Each of these setters forwards straight to messageParser, the one instance run() uses for
	 * every line.
	 */
	public void setParseRecordStatusEnable(boolean isParseRecordStatusEnable){
		messageParser.setParseRecordStatusEnable(isParseRecordStatusEnable);
	}
	
	public void setParseNetworkDIOEnable(boolean isParseNetworkDIOEnable){
		messageParser.setParseNetworkDIOEnable(isParseNetworkDIOEnable);
	}
	
	public void setParseParkEnable(boolean isParseParkEnable){
		messageParser.setParseParkEnable(isParseParkEnable);
	}
	public void setParseAccessEnable(boolean isParseAccessEnable){
		messageParser.setParseAccessEnable(isParseAccessEnable);
	}
	public void setParsePOSEnable(boolean isParsePOSEnable){
		messageParser.setParsePOSEnable(isParsePOSEnable);
	}
	public void setParseMobileEnable(boolean isParseMobileEnable){
		messageParser.setParseMobileEnable(isParseMobileEnable);
	}
	
	public void setParsePlateEnable(boolean isParsePlateEnable){
		messageParser.setParsePlateEnable(isParsePlateEnable);
	}

	public void setCameraId(String cameraIds) {
		messageParser.setCameraId(cameraIds);
	}
	public void setDeviceId(String device_id) {
		messageParser.setDeviceId(device_id);
	}
	public void setCMSDeviceId(String cmsDeviceId){
		messageParser.setCMSDeviceId(cmsDeviceId);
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
				// Starts the silence clock at connect time, so the first 15 seconds may pass
				// without a parsable line.
				lastEventTime = System.currentTimeMillis();
				while (isRuning) {
				    HashMap<String, Object> parsedLiveMesaage = messageParser.parse(reader.readLine());
				    synchronized (listenerLock) {
						if (parsedLiveMesaage != null) {
							lastEventTime = System.currentTimeMillis();
							if (listener != null) {
								listener.onFinished(XmlHandler.XmlType.LiveMessage, true, parsedLiveMesaage);
							}
						} else {
							// no parsable message for too long: treat the stream as lost
							long currentTime = System.currentTimeMillis();
							// Example: last message at 10,000 ms and a null result at 26,000 ms
							// gives 16,000 > 15,000, so the stream is dropped; at 24,000 ms the
							// gap is 14,000 and reading goes on.
							if (currentTime - lastEventTime > ConnectTimeOut) {
								// This thread already holds listenerLock, and Java monitors are
								// reentrant, so this inner block does not wait.
								synchronized (listenerLock) {
									client.getConnectionManager().shutdown();
									isRuning=false;
									if (listener != null) {
										listener.onFinished(XmlHandler.XmlType.LiveMessage, false, OnConnectStatusChangeListener.ConnectStatus.Disconnection);
									}
								}
							}
						}
				    }
				}
			}else{
				synchronized (listenerLock) {
					client.getConnectionManager().shutdown();
					isRuning=false;
					if (listener != null) {
						listener.onFinished(XmlHandler.XmlType.LiveMessage, false, null);
					}
				}
			}
		} catch (SocketException e) {
			synchronized (listenerLock) {
				client.getConnectionManager().shutdown();
				isRuning=false;
				if (listener != null) {
					listener.onFinished(XmlHandler.XmlType.LiveMessage, false, OnConnectStatusChangeListener.ConnectStatus.Disconnection);
				}
			}
		} catch (SocketTimeoutException e) {
			synchronized (listenerLock) {
				client.getConnectionManager().shutdown();
				isRuning=false;
				if (listener != null) {
					listener.onFinished(XmlHandler.XmlType.LiveMessage, false, OnConnectStatusChangeListener.ConnectStatus.Disconnection);
				}
			}
		}catch (Exception e) {
			// Any other exception reports null instead of Disconnection, the same as a non-200
			// reply.
			synchronized (listenerLock) {
				client.getConnectionManager().shutdown();
				isRuning=false;
				if (listener != null) {
					listener.onFinished(XmlHandler.XmlType.LiveMessage, false, null);
				}
			}
		}
	}
}
