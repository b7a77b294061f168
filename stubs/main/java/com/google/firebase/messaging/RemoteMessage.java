package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a push message, reduced to its data map.
 */
public class RemoteMessage {

	private final Map<String, String> mData;

	public RemoteMessage(Map<String, String> data) {
		mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	public Map<String, String> getData() {
		return mData;
	}
}
