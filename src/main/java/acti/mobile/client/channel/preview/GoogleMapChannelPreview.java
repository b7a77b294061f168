/*
 * Shows a Google map preview as a still snapshot rather than a live map. startShow or resumeShow
 * attaches a MapFragment tagged with the list position and asks for the map asynchronously.
 * onMapReady turns off gestures and on-screen controls, picks a camera position and registers for
 * the load event. onMapLoaded requests a snapshot, and onSnapshotReady puts that bitmap into
 * snapshotView and hides the progress frame. pause and stop recycle the shown bitmap, and
 * RemoveFragment takes the fragment out of the activity. initView must run before the map is
 * ready, because onMapReady reads googleMapView.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.tool.view.RecyclingBitmapDrawable;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMapChannelPreview extends ChannelPreview implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.SnapshotReadyCallback {

    /**
     * Set by initView. onMapReady reads its mode, tracking target, latitude, longitude and zoom,
     * dereferencing it before any null check.
     */
    private GoogleMapView googleMapView;
    /**
     * Taken from the item view and cast to Activity for every fragment manager call, so the view
     * must belong to an Activity.
     */
    private Context context;
    /**
     * Fragment found or created under the position's tag by the last startShow or resumeShow.
     * RemoveFragment sets it back to null.
     */
    private MapFragment mMapFragment;
    /**
     * Map handed over by onMapReady; getMapSnapshot does nothing until it is set.
     */
    private com.google.android.gms.maps.GoogleMap mapV2;

    public GoogleMapChannelPreview(View view) {
        super(view);
        this.subLayout = view;
        this.context = subLayout.getContext();
    }

    /**
     * Hides the lock view without any permission check and shows progress until a snapshot
     * arrives. The element must be a GoogleMapView or the cast fails.
     */
    public void initView(Element element) {
        lockView.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.VISIBLE);
        googleMapView = (GoogleMapView) element;
    }

    public void startShow(int position) {
        progressBarFrame.setVisibility(View.VISIBLE);
        // Fragments are keyed by the position as a string, so each list position reuses its own
        // MapFragment across calls; for example, position 3 looks up tag "3".
        mMapFragment = (MapFragment) ((Activity) context).getFragmentManager().findFragmentByTag(String.valueOf(position));

        FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();

        // A fragment that is still attached is detached and then attached again in the same
        // transaction.
        if (mMapFragment == null) {
            mMapFragment = MapFragment.newInstance();
            transaction.add(R.id.map_layout, mMapFragment, String.valueOf(position));
        } else {
            if (!mMapFragment.isDetached()) {
                transaction.detach(mMapFragment);
            }
            transaction.attach(mMapFragment);
        }

        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state. executePendingTransactions then runs it at once, so the fragment is in place
        // before onResume and getMapAsync are called.
        transaction.commitAllowingStateLoss();
        ((Activity) context).getFragmentManager().executePendingTransactions();
        // Calls the fragment's onResume directly; resumeShow does not do this.
        mMapFragment.onResume();
        mMapFragment.getMapAsync(this);
    }

    public void resumeShow(int position) {
        progressBarFrame.setVisibility(View.VISIBLE);

        mMapFragment = (MapFragment) ((Activity) context).getFragmentManager().findFragmentByTag(String.valueOf(position));

        FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();

        if (mMapFragment == null) {
            mMapFragment = MapFragment.newInstance();
            transaction.add(R.id.map_layout, mMapFragment, String.valueOf(position));
        } else {
            if (!mMapFragment.isDetached()) {
                transaction.detach(mMapFragment);
            }
            transaction.attach(mMapFragment);
        }
        // When the activity is destroyed, the built transaction is never committed and no map is
        // requested, so the progress frame set above stays visible.
        if (context != null && !((Activity) context).isDestroyed()) {

            transaction.commitAllowingStateLoss();
            ((Activity) context).getFragmentManager().executePendingTransactions();
            mMapFragment.getMapAsync(this);
        }
    }

    /**
     * Recycles the bitmap of the shown drawable and clears the drawable's callback. The drawable
     * itself stays set in snapshotView, which is only made invisible.
     */
    public void pause() {
        progressBarFrame.setVisibility(View.VISIBLE);
        snapshotView.setVisibility(View.INVISIBLE);

        if (snapshotView.getDrawable() != null) {
            ((BitmapDrawable) snapshotView.getDrawable()).getBitmap().recycle();
            snapshotView.getDrawable().setCallback(null);
        }

        progressBarFrame.setVisibility(View.VISIBLE);
        bitmap = null;
    }

    /**
     * Unlike pause, stop also removes the drawable from snapshotView, and it leaves the view's
     * visibility unchanged.
     */
    public void stop() {
        progressBarFrame.setVisibility(View.VISIBLE);

        if (snapshotView.getDrawable() != null) {
            ((BitmapDrawable) snapshotView.getDrawable()).getBitmap().recycle();
            snapshotView.getDrawable().setCallback(null);
        }
        snapshotView.setImageDrawable(null);

        progressBarFrame.setVisibility(View.VISIBLE);
        bitmap = null;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (map == null) return;
        mapV2 = map;
        // The preview ends up as a still snapshot, so gestures and the map's own buttons and
        // toolbars are turned off.
        mapV2.getUiSettings().setAllGesturesEnabled(false);
        mapV2.getUiSettings().setZoomControlsEnabled(false);

        if (mapV2.getUiSettings().isCompassEnabled()) {
            mapV2.getUiSettings().setCompassEnabled(false);
        }
        mapV2.getUiSettings().setMyLocationButtonEnabled(false);
        mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
        mapV2.getUiSettings().setMapToolbarEnabled(false);

        // In Tracking mode the first usable source wins. First comes the target's manual GPS
        // position, which needs GPS on, both coordinates set and live permission, and uses the
        // view's zoom if set. Next is the view's saved position and zoom, then the site's manual
        // position when neither coordinate is 404, then the phone's location when its GPS is on.
        // Otherwise the camera stays at 0,0 with zoom 15. For example, a target without GPS and a
        // view with latitude, longitude and zoom set uses the view's values.
        if (googleMapView.getGoogleMapMode() == GoogleMapMode.Tracking) {
            Double latitude = 0.0;
            Double longitude = 0.0;
            float zoom = 15.0f;
            Element target = googleMapView.getTrackingTarget();

            if (googleMapView != null) {
                if (target != null && target.getGPSMode() == GPSAttribute.GPSMode.Manual && target.getGPSEnable() && target.getLatitude() != null && target.getLongitude() != null && getDevicePermission(target)) {
                    latitude = Double.valueOf(target.getLatitude());
                    longitude = Double.valueOf(target.getLongitude());

                    if (googleMapView.getZoom() != null) {
                        zoom = Float.valueOf(googleMapView.getZoom());
                    }
                } else if (googleMapView.getLatitude() != null &&
                        googleMapView.getLongitude() != null &&
                        googleMapView.getZoom() != null) {

                    latitude = Double.valueOf(googleMapView.getLatitude());
                    longitude = Double.valueOf(googleMapView.getLongitude());
                    zoom = Float.valueOf(googleMapView.getZoom());
                } else if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual &&
                        DataManager.getInstance().getSitesListData().latitude != 404 &&
                        DataManager.getInstance().getSitesListData().longitude != 404) {

                    latitude = DataManager.getInstance().getSitesListData().latitude;
                    longitude = DataManager.getInstance().getSitesListData().longitude;
                } else if (DataManager.getInstance().getMobileLocation().isGPSEnable()) {
                    latitude = Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude());
                    longitude = Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude());
                }

                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
            }
        } else {
            // Other modes follow the same order without the tracking target. Only the view's own
            // saved zoom replaces 15, and the last fallback is 0,0.
            if (googleMapView.getLatitude() != null && googleMapView.getLongitude() != null && googleMapView.getZoom() != null) {
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(googleMapView.getLatitude()), Double.valueOf(googleMapView.getLongitude())), Float.valueOf(googleMapView.getZoom())));
            } else if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual &&
                    DataManager.getInstance().getSitesListData().latitude != 404 &&
                    DataManager.getInstance().getSitesListData().longitude != 404) {

                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataManager.getInstance().getSitesListData().latitude, DataManager.getInstance().getSitesListData().longitude), 15.0f));
            } else if (DataManager.getInstance().getMobileLocation().isGPSEnable()) {
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude()), Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude())), 15.0f));
            } else {
                mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15.0f));
            }
        }

        // The snapshot is taken only after the map reports it has loaded, through onMapLoaded.
        mapV2.setOnMapLoadedCallback(this);
        if (mMapFragment != null) {
            mMapFragment.getView().setClickable(false);
        }
    }

    /**
     * Reads the Live permission of the element, or of an Item's parent extended device. A Source
     * is always allowed and any other type is refused.
     */
    private boolean getDevicePermission(Element element) {
        if (element.getStructType() == Element.StructType.Device) {
            return ((Device) element).getDevicePermission().getLive();
        } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
            return ((ExtendedDevice) element).getExtendedDevicePermission().Live;
        } else if (element.getStructType() == Element.StructType.Item) {
            return ((Item) element).getParent().getExtendedDevicePermission().Live;
        } else if (element.getStructType() == Element.StructType.POS) {
            return ((POS) element).getPOSPermission().Live;
        } else if (element.getStructType() == Element.StructType.Source) {
            return true;
        }
        return false;
    }

    @Override
    public void onMapLoaded() {
        getMapSnapshot();
    }

    /**
     * Asks for a bitmap of the current map. The result arrives in onSnapshotReady, and nothing
     * happens if onMapReady has not run.
     */
    private void getMapSnapshot() {
        if (mapV2 != null) {
            mapV2.snapshot(this);
        }
    }


    /**
     * Keeps the snapshot in bitmap and shows it through a RecyclingBitmapDrawable; pause and stop
     * later recycle the bitmap of whichever drawable is shown.
     */
    public void onSnapshotReady(Bitmap snapshot) {
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setVisibility(View.VISIBLE);
        bitmap = snapshot;
        snapshotView.setImageDrawable(new RecyclingBitmapDrawable(context.getResources(), bitmap));
    }

    /**
     * Pauses the fragment by hand, removes it at once and forgets it. A later startShow with the
     * same position then finds no tagged fragment and creates a new one.
     */
    public void RemoveFragment() {
        if (mMapFragment != null) {
            mMapFragment.onPause();
            FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();
            transaction.remove(mMapFragment);
            transaction.commitAllowingStateLoss();
            ((Activity) context).getFragmentManager().executePendingTransactions();
            mMapFragment = null;
        }
    }

    /**
     * Passes the low memory signal on to the map fragment, if one is held.
     */
    @Override
    public void lowMemory() {
        if (mMapFragment != null) {
            mMapFragment.onLowMemory();
        }
    }

}
