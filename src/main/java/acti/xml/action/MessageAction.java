/*
 * Streams device message events over one GET and reconnects whenever the stream is lost, until
 * isRunning() turns false. Each pass of the loop either sends the request, keeps reading the
 * current response, or marks the request to be sent again. It then reports resultEvent to the
 * listener with success true. The connection manager is shut down only after the loop ends.
 */
package acti.xml.action;

import acti.tool.parser.DeviceMessageEventParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class MessageAction extends Action{
	
	
	@Override
	public void start(){
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void stop(){
		super.stop();
		isRuning = false;
	}
	
	@Override
	public void run() {
		DeviceMessageEventParser deviceMessageEventParser=new DeviceMessageEventParser();
		HttpResponse response = null;
		BufferedReader reader = null;
		String resultEvent = null;
		request = addAuthHeader(request);
		
		// the request is only sent again after the previous response was lost
		boolean isRequestSent = false;
		while (isRunning()){
			try{
				if (!isRequestSent) {
					response = client.execute(request);
					isRequestSent = true;
				}
				if(response == null){
					isRequestSent = false;
				}
				else if(response.getStatusLine().getStatusCode() == 200){
					// The reader is kept across passes, so the parser goes on reading the same
					// body; it is cleared whenever the request is to be sent again.
					if(reader == null){
						reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
					}
					if(reader == null){
						isRequestSent = false;
					}else{
						resultEvent = deviceMessageEventParser.parse(reader);
						// A null result or "lossConnect" ends this body, so the next pass executes
						// the request again with a new reader.
						if(resultEvent == null || resultEvent.equals("lossConnect")){
							isRequestSent = false;
							reader = null;
						}else{
							isRequestSent = true;
						}
					}
				}else{
					isRequestSent = false;
				}
			} catch (SocketException e) {
				resultEvent = "Disconnection";
				isRequestSent = false;
				reader = null;
			} catch (SocketTimeoutException e) {
				resultEvent = "Disconnection";
				isRequestSent = false;
				reader = null;
			} catch (Exception e) {
				// Every exception is reported as "Disconnection" and forces a fresh request on the
				// next pass.
				resultEvent = "Disconnection";
				isRequestSent = false;
				reader = null;
			}
			synchronized (listenerLock) {
				if(listener != null){
					listener.onFinished(XmlHandler.XmlType.MessageEvent, true, resultEvent);
				}
			}
		}
	
		client.getConnectionManager().shutdown();
	
	}

}
