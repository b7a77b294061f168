package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' UiSettings: keeps the switches it is given.
 */
public final class UiSettings {

	private boolean mZoomControlsEnabled = true;
	private boolean mCompassEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mIndoorLevelPickerEnabled = true;
	private boolean mMapToolbarEnabled = true;
	private boolean mScrollGesturesEnabled = true;
	private boolean mZoomGesturesEnabled = true;
	private boolean mRotateGesturesEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
		mIndoorLevelPickerEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mMapToolbarEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGesturesEnabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
		mZoomGesturesEnabled = enabled;
		mRotateGesturesEnabled = enabled;
	}
}
