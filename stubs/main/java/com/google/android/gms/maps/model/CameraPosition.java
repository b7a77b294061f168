package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' CameraPosition: where the map looks and how far it is zoomed.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
