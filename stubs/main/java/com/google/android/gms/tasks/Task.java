package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' Task: the stand-ins' tasks are complete and successful from
 * the start. Completion listeners run on the main looper.
 */
public class Task<TResult> {

	private final TResult mResult;

	public Task(TResult result) {
		mResult = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public TResult getResult() {
		return mResult;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
