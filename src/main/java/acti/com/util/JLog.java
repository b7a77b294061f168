package acti.com.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class JLog {

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
