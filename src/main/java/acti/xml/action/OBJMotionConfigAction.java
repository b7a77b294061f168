/*
 * Fetches a motion configuration with one GET and reports whether OBJ_MotionConfigParser, built
 * with the id from the five-argument setParameter, parsed it.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.OBJ_MotionConfigParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class OBJMotionConfigAction extends Action {
	/**
	 * Passed to the parser's constructor; null until the five-argument setParameter sets it.
	 */
	private String id = null;
	public OBJMotionConfigAction() {
		super();
	}
	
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
	}
	
	@Override
	public void setParameter(String url, String account, String password, OnActionFinishedListener listener, String id) {
		super.setParameter(url, account, password, listener);
		this.id = id;
	}


	@Override
	public void run() {
		boolean isFinish = false;
		try{
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == 200){
				OBJ_MotionConfigParser parser = new OBJ_MotionConfigParser(id);
				isFinish = parser.parse(response.getEntity().getContent());	
			}
		} catch (Exception e) {}
		
		// Reached on every path; a non-200 reply or any exception leaves isFinish false.
		client.getConnectionManager().shutdown();
		isRuning = false;
		synchronized (listenerLock) {
			if(listener != null){
				// The outcome is carried only by the flag; the payload is always null.
				listener.onFinished(XmlHandler.XmlType.OBJMotionConfig, isFinish, null);
			}
		}
	}
}
