package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient. It knows no location of its own:
 * a test sets one with setLocation, and each request made while one is set gets it once, on the
 * given looper (the calling thread's when none is given, or else the main one). Without one, requests get nothing.
 * A callback removed with removeLocationUpdates before its delivery runs gets nothing.
 */
public class FusedLocationProviderClient {

	private static volatile Location sLocation;
	private static final Set<LocationCallback> sCallbacks =
			Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<LocationCallback, Boolean>()));

	FusedLocationProviderClient() {
	}

	/** Stand-in only, for tests: the location later requests receive, or null for none. */
	public static void setLocation(Location location) {
		sLocation = location;
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		final Location location = sLocation;
		sCallbacks.add(callback);
		if (location != null) {
			if (looper == null)
				looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
			Handler handler = new Handler(looper);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (sCallbacks.contains(callback))
						callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
				}
			});
		}
		return new Task<Void>(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		sCallbacks.remove(callback);
		return new Task<Void>(null);
	}
}
