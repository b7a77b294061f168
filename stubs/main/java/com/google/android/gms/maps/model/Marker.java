package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker: keeps what it was made with and what it is later
 * given; the GoogleMap stand-in drops it once it is removed.
 */
public final class Marker {

	private LatLng mPosition;
	private final String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mRemoved;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
	}

	public void remove() {
		mRemoved = true;
	}

	/** Whether remove() has been called; the map's marker list leaves such markers out. */
	public boolean isRemoved() {
		return mRemoved;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	/** The stand-in draws no info windows, so there is none to hide. */
	public void hideInfoWindow() {
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}
}
