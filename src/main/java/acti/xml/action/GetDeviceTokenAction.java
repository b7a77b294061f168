/*
 * Asks Firebase Messaging for the device's registration token. When that task completes, it
 * subscribes to the "global" topic and passes the token and the task's success flag to the
 * listener. The request is issued from a worker thread, but the token arrives later in the
 * completion callback.
 */
package acti.xml.action;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class GetDeviceTokenAction extends Action{

	private Context mContext = null;
	public GetDeviceTokenAction() {
	}
	
	@Override
	public void start() {
		super.start();
		thread = new Thread(this);
		thread.start();
	}
	
	public void setContext(Context context){
		mContext = context;
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
	    try {
	    	
	    	FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							String token = task.getResult();
							// The topic subscription is made on every completion, whether or not
							// the task succeeded.
							FirebaseMessaging.getInstance().subscribeToTopic("global");
							synchronized (listenerLock) {
								if (listener != null)
									listener.onFinished(XmlHandler.XmlType.GetDeviceTokenAction, task.isSuccessful(), token);
							}
						}
					});
	        
	    } catch (Exception e) {
	    }
	    // Cleared as soon as the request is issued, before the token arrives, so it does not
	    // signal completion.
	    isRuning = false;

	}
}
