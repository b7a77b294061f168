package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' LocationResult: the locations of one delivery, oldest first.
 */
public final class LocationResult {

	private final List<Location> mLocations;

	private LocationResult(List<Location> locations) {
		mLocations = Collections.unmodifiableList(new ArrayList<Location>(locations));
	}

	public static LocationResult create(List<Location> locations) {
		return new LocationResult(locations);
	}

	public List<Location> getLocations() {
		return mLocations;
	}
}
