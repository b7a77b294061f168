package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' MapFragment: a plain framework Fragment whose view is an
 * empty View. It owns one stand-in GoogleMap and hands it to getMapAsync callbacks on the main
 * looper.
 */
public class MapFragment extends Fragment {

	private GoogleMap mMap;

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		final GoogleMap map = mMap;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
