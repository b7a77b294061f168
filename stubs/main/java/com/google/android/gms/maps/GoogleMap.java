package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap: keeps markers and camera; no rendering. Camera
 * moves take effect at once, the map counts as loaded as soon as a loaded callback is set, and a
 * snapshot is a blank bitmap of the fragment view's size.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapFragment mFragment;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private boolean mMyLocationEnabled;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

	GoogleMap(MapFragment fragment) {
		mFragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		synchronized (mMarkers) {
			mMarkers.add(marker);
		}
		return marker;
	}

	/**
	 * Stand-in only, for tests: the markers on the map, in the order they were added, without
	 * those removed or cleared.
	 */
	public List<Marker> getMarkers() {
		synchronized (mMarkers) {
			Iterator<Marker> it = mMarkers.iterator();
			while (it.hasNext()) {
				if (it.next().isRemoved())
					it.remove();
			}
			return new ArrayList<Marker>(mMarkers);
		}
	}

	public void clear() {
		synchronized (mMarkers) {
			for (Marker marker : mMarkers) {
				marker.remove();
			}
			mMarkers.clear();
		}
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.applyTo(mCameraPosition);
	}

	public void animateCamera(CameraUpdate update) {
		mCameraPosition = update.applyTo(mCameraPosition);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mOnMyLocationButtonClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null)
			return;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		View view = mFragment.getView();
		int width = view != null ? Math.max(1, view.getWidth()) : 1;
		int height = view != null ? Math.max(1, view.getHeight()) : 1;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(bitmap);
			}
		});
	}
}
