package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Firebase Messaging's entry point: a token made once per process from a random UUID,
 * and the set of subscribed topics. Nothing is sent anywhere.
 */
public class FirebaseMessaging {

	private static FirebaseMessaging sInstance;

	private final String mToken = UUID.randomUUID().toString();
	private final Set<String> mTopics = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null)
			sInstance = new FirebaseMessaging();
		return sInstance;
	}

	public Task<String> getToken() {
		return new Task<String>(mToken);
	}

	public Task<Void> subscribeToTopic(String topic) {
		mTopics.add(topic);
		return new Task<Void>(null);
	}
}
