package acti.mobile.client;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.site.LoginConnection;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.XmlHandler;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map	extends JActivity
						implements
								View.OnClickListener,
								OnActionFinishedListener,
								GoogleMap.OnMarkerClickListener,
								OnActionItemClickListener,
								AdapterView.OnItemClickListener,
								View.OnTouchListener,
								View.OnKeyListener,
								TextWatcher,
								GlobalMenuListListener,
								LocationListener,
								GoogleMap.OnMyLocationChangeListener,
								NotificationSendedListener,
								OnMapReadyCallback,
								DialogFragmentReturnListener {

	/**
	 * This holds one item placed at a map position. Items with identical coordinates are grouped
	 * in sameGPSGroup.
	 */
	public class MarkerData {
		public LatLng	node;
		public String	markKey;
		public String	name;
		public String	type;
		public int		index;
	}
	
	private LoginConnection		loginConn;
	private XmlHandler			messageHandler;
	private InputMethodManager	keyboardManager;
	private SharedPreferences	sharedPreferences;
	private View				search_view;
	private RelativeLayout		dropDownLaout;
	private ListView			searchDropDownList;
	private EditText			searchAutoComplete;
	private Marker				searchMarker;
	private String				searchMarkerType;
	private Bundle				bundle;
	private boolean				isSiteFilterEnable[];
	private boolean				canAction;
	private int					progressUpdateNum;
	private boolean				isFinish;

	private ProgressDialog		progressDialog;
	private GlobalMenuList		mGlobalMenuList;
	private boolean				havePlayServices;
	private int					mapPage;
	private boolean				isToLiveView;

	// for map V2
	private GoogleMap									mapV2;
	/**
	 * Keys depend on LatLng equality, so only markers with exactly the same coordinates share a
	 * list.
	 */
	private HashMap<LatLng, ArrayList<MarkerData>>		sameGPSGroup;

	// event handler for Maps 2 Activity -> gps marker, location event , park event , Others
	private ConcurrentHashMap<String, ArrayList<String>>											devcieEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>>							networkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>>							parkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>						parkTimeOutEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>						accessEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>						notifacationEvent;
	private ConcurrentHashMap<String, TimeOutMsg>													posEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>						deviceTimeOutEvent;
	
	private HashMap<String, SitesListData>								sitesDataMap;
	private XmlHandler													xmlHandler;
	
	
	// life circle of Activity
	// -------------------------------------------------> life circle of map page

	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("LoginConnection", loginConn);

		if(progressDialog != null && progressDialog.isShowing()) {
			progressUpdateNum = progressDialog.getProgress();
			getIntent().putExtra("UpdateNum", progressUpdateNum);
		}
		if(!DataManager.isInstanceNull()){
			DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
		}
		if(keyboardManager != null && keyboardManager.isActive()) {
			sendMessageCloseKeyboard();
		}
		if (havePlayServices) {
			
			xmlHandler.stop();
			
			getIntent().putExtra("MsgHandler", messageHandler);
			bundle.clear();
			if(mGlobalMenuList != null) {
				mGlobalMenuList.dismiss();
			}
		}
		
		// The camera is saved only when it differs from zoom 2 centred on (0, 0), so that view is
		// never written over an earlier saved one. For example, zoom 2 at (0, 0) is skipped, but
		// zoom 2 at (0, 0.5) is saved. Latitude and longitude are stored as strings because
		// SharedPreferences has no double type.
		if(mapV2 != null && (mapV2.getCameraPosition().zoom != 2 || mapV2.getCameraPosition().target.latitude != 0 || mapV2.getCameraPosition().target.longitude != 0)) {
			sharedPreferences.edit().putFloat("lastZoomLevel", mapV2.getCameraPosition().zoom).commit();
			sharedPreferences.edit().putString("lastLat", String.valueOf(mapV2.getCameraPosition().target.latitude)).commit();
			sharedPreferences.edit().putString("lastLng", String.valueOf(mapV2.getCameraPosition().target.longitude)).commit();
		}
		
		// Non-empty search text is kept together with its marker. Empty text clears any stored
		// search, so a later restore finds nothing stale.
		if (searchAutoComplete != null && searchAutoComplete.getText().length() > 0) {
			sharedPreferences.edit().putString("searchAutoComplete", searchAutoComplete.getText().toString()).commit();
			if(searchMarker != null) {
				sharedPreferences.edit().putString("searchMarkerTitle", searchMarker.getTitle()).commit();
				sharedPreferences.edit().putString("searchMarkerLat", String.valueOf(searchMarker.getPosition().latitude)).commit();
				sharedPreferences.edit().putString("searchMarkerLng", String.valueOf(searchMarker.getPosition().longitude)).commit();
				sharedPreferences.edit().putString("searchMarkerType", searchMarkerType).commit();
			}
		} else if(sharedPreferences != null) {
			// Keys are removed only when a non-empty value is stored. The marker's position and
			// type keys are tied to its title and are cleared with it.
			if(!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
				sharedPreferences.edit().remove("searchMarkerTitle").commit();
				sharedPreferences.edit().remove("searchMarkerLat").commit();
				sharedPreferences.edit().remove("searchMarkerLng").commit();
				sharedPreferences.edit().remove("searchMarkerType").commit();
			}
		}
		
		// When leaving for live view, the current page goes under "BackMapView". mapPage is then
		// set to -1, so "changeGoogleMapView" below receives -1 rather than the page.
		if(isToLiveView) {
			getIntent().putExtra("BackMapView", mapPage);
			mapPage = -1;
			isToLiveView = false;
		}
		getIntent().putExtra("changeGoogleMapView", mapPage);
		
		if(devcieEvent != null) getIntent().putExtra("devcieEvent", devcieEvent);
		if(networkEvent != null) getIntent().putExtra("networkEvent", networkEvent);
		if(parkEvent != null) getIntent().putExtra("parkEvent", parkEvent);
		if(parkTimeOutEvent != null) getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
		if(accessEvent != null) getIntent().putExtra("accessEvent", accessEvent);
		if(notifacationEvent != null) getIntent().putExtra("notifacationEvent", notifacationEvent);
		if(posEvent != null) getIntent().putExtra("posEvent", posEvent);
		if(deviceTimeOutEvent != null) getIntent().putExtra("deviceTimeOutEvent", deviceTimeOutEvent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!havePlayServices) {
			return;
		}
		// An empty query with the drop-down still showing hides the whole search panel.
		if(searchAutoComplete.getText().length() == 0 && searchDropDownList.getVisibility() == View.VISIBLE) {
			search_view.setVisibility(View.GONE);
			dropDownLaout.setVisibility(View.GONE);
			searchDropDownList.setVisibility(View.GONE);
		}

		if(isPlayServicesAvailable()){
			canAction = true;
			// The message handler starts only when it is not already running, and only for page 3
			// on a non-BKS product or page 2 on a CMS product.
			if(((DataManager.getInstance().getProductInfo() != null	&& mapPage == 3 && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS) || (mapPage == 2 && DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)) && !messageHandler.isRunning()) {
				StartMessage();
			}
			// offer the user a way to update play services if needed
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if(status != ConnectionResult.SUCCESS) {
                GooglePlayServicesUtil.getErrorDialog(status,
                        this, 1).show();
            }
		}

		finishTheEndActivity(mapPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		isFinish = true;
		if (havePlayServices) {
			
			xmlHandler.stop();
			messageHandler.stop();
			// The stored search and view selection are cleared on destroy, so a new instance does
			// not restore them.
			if(!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
				sharedPreferences.edit().remove("searchMarkerTitle").commit();
				sharedPreferences.edit().remove("searchMarkerLat").commit();
				sharedPreferences.edit().remove("searchMarkerLng").commit();
				sharedPreferences.edit().remove("searchMarkerType").commit();
			}
			sharedPreferences.edit().remove("isViewSelect").commit();
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();
		isFinish = true;
		if (havePlayServices) {
			
			xmlHandler.stop();
			
			messageHandler.stop();
			if(!DataManager.isInstanceNull()){
				DataManager.getInstance().setSiteFilter(isSiteFilterEnable);
			}
			// The result is OK only while the DataManager instance still exists, whether or not
			// Play Services are present.
			if(!DataManager.isInstanceNull()) {
				setResult(RESULT_OK, new Intent());
			}else {
				setResult(RESULT_CANCELED, new Intent());
			}
		} else {
			if(!DataManager.isInstanceNull()) {
				setResult(RESULT_OK, new Intent());
			}else {
				setResult(RESULT_CANCELED, new Intent());
			}
		}
	}

	// -------------------------------------------------> Google Map V2 listener
	@Override
	public boolean onMarkerClick(Marker marker) {
		// On page 1, every marker click reinitialises DataManager and NotificationHandler and
		// registers this activity with the handler.
		if(mapPage == 1){
			DataManager.getInstance().init();
			NotificationHandler.getInstance().init(G_Map.this);
			NotificationHandler.getInstance().setSendedListener(this);
			NotificationHandler.getInstance().setBaseView(this);
		}
		if(mGlobalMenuList != null) mGlobalMenuList.dismiss();
		marker.hideInfoWindow();
		// Markers act only while scrolling is enabled and canAction is true. canAction is set in
		// onResume once Play Services are found.
		if(mapV2.getUiSettings().isScrollGesturesEnabled() && canAction) {
			mapV2.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			resetMarkerOnMap(marker, mapPage);
		}
		// Returning true consumes the click, so the map's default info window and camera move do
		// not run.
		return true;
	}
	// click on map marker -> get content
	public void resetMarkerOnMap(Marker marker, int type) {
		// sameGPSGroup is keyed by exact marker position. When more than one item shares that
		// point, a chooser dialog lists them instead of opening a single item.
		if(type == 1 && sitesDataMap.get(marker.getTitle()) != null) {
			if(sameGPSGroup.get(marker.getPosition()) != null && sameGPSGroup.get(marker.getPosition()).size() > 1) {
				ArrayList<String> sameGPS = new ArrayList<String>();
				for(int i = 0; i < sameGPSGroup.get(marker.getPosition()).size(); i++)
					sameGPS.add(sameGPSGroup.get(marker.getPosition()).get(i).name);
				sameGPSDialog(null, sameGPS, marker.getPosition());
			}else {
				contentDevice(marker.getTitle(), marker.getPosition());
			}
		} else if(type == 2 && DataManager.getInstance().hasDeviceData() && (StringToInteger(marker.getTitle().toString()) || marker.getTitle().equals("current"))) {
			if(sameGPSGroup.get(marker.getPosition()) != null && sameGPSGroup.get(marker.getPosition()).size() > 1) {
				ArrayList<String> sameGPS = new ArrayList<String>();
				for(int i = 0; i < sameGPSGroup.get(marker.getPosition()).size(); i++)
					sameGPS.add(sameGPSGroup.get(marker.getPosition()).get(i).name);
				sameGPSDialog(null, sameGPS, marker.getPosition());
			}else {
				contentDevice(marker.getTitle(), marker.getPosition());
			}
		} else if(type == 3 && StringToInteger(marker.getTitle().toString())) {
			if(sameGPSGroup.get(marker.getPosition()).size() > 1) {
				ArrayList<MarkerData> markerList = new ArrayList<MarkerData>();
				for(int i = 0; i < sameGPSGroup.get(marker.getPosition()).size(); i++)
					markerList.add(sameGPSGroup.get(marker.getPosition()).get(i));
				// Page 3 passes the full MarkerData entries to the chooser, while pages 1 and 2
				// pass only their names and the shared position.
				sameGPSDialog(markerList, null, null);
			}else {
				contentDevice(marker.getTitle(), marker.getPosition());
			}
		}
	}
}
