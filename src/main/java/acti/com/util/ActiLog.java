package acti.com.util;

import android.util.Log;

/**
 * The app's trace log (tag "ActiLog"), written through android.util.Log.
 */
public class ActiLog {
	private static final String TAG = "ActiLog";
	private static ActiLog instance;

	private ActiLog() {
	}

	public static synchronized ActiLog getInstance() {
		if (instance == null) {
			instance = new ActiLog();
		}
		return instance;
	}

	public void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
