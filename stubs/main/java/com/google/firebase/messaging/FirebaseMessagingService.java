package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's FirebaseMessagingService: a plain Service. An Intent started at it
 * carries a message as its extras; each extra becomes one entry of the message's data map, which
 * reaches onMessageReceived on the main thread.
 */
public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			handleIntent(intent);
		return START_NOT_STICKY;
	}

	public void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (value != null)
				data.put(key, String.valueOf(value));
		}
		onMessageReceived(new RemoteMessage(data));
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}
}
