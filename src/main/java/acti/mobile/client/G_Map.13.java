package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zendeza.data.MapIcon;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener, OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener, LocationListener,GoogleMap.OnMyLocationChangeListener, NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener {
	private LatLng latLng;
	private GoogleMap mapV2;
	private Bundle bundle;
	public MyHandler handler;
	private int mapPage;
	private Marker searchMarker;

	// server marker change
	private Marker serverMark;
	private final int ServerMarkerChange;

	private EditText searchAutoComplete;
	private SharedPreferences sharedPreferences;
	private HashMap<String, SitesListData> sitesDataMap;

	private boolean ismyplace;
	private boolean[] initFilter;
	private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
	private ConcurrentHashMap<String, TimeOutMsg> plateEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
	private ConcurrentHashMap<String, TimeOutMsg> posEvent;
	private HashMap<String, Element> ExtendedDeviceHashMap;


	private HashMap<String, Marker> POSMarker;
	private HashMap<String, Marker> PlateMarker;
	private HashMap<String, Marker> NotifiyMarker;
	private HashMap<String, String> SourceEvent;
	private HashMap<String, String> notifyEvent;
	private boolean isSelfEventOn;
	private HashMap<String, Boolean> isNetworkLoss;
	private HashMap<String, Boolean> isDiskStatusOn;
	private HashMap<String, Boolean> isDiskSmartFail;
	private HashMap<String, Boolean> isCPUEventOn;
	private HashMap<String, Boolean> isMemoryEventOn;
	private HashMap<String, Boolean> isNetworkSendEventOn;
	private HashMap<String, Boolean> isNetworkReceiveEventOn;

	/**
	 * Pairs an event code with the time it was recorded; used for POS, plate, access and
	 * notification events.
	 */
	private class TimeOutMsg{
		String code;
		long time;
	}
	/**
	 * Redraws the server marker. The first flag found set under "self" wins, in this order:
	 * network loss, disk status, SMART failure, CPU, memory, network send, network receive. Every
	 * overlay branch except disk status stores code in SourceEvent under "self". Only when no flag
	 * is set is the icon drawn without an overlay.
	 */
	private void ServerMarkerChange(String code){
		if(serverMark == null)
			return;

		String key = null;
		// A marker titled "current" gets "selfEvent" when self events are on and a code is given,
		// otherwise "self" plus the site type id. Any other title gets "lock" plus the type id;
		// for example, type id 3 gives "self3" or "lock3".
		if(serverMark.getTitle().equals("current")){
			if(code != null && isSelfEventOn )
				key = "selfEvent";
			else if(code != null && (code.equals("normal") || code.equals("Disconnection")||code.equals("DiskFull")||code.equals("NoDisk"))) {
				// This branch and the else below build the same key; only the selfEvent case
				// differs.
				key = "self" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
			}else
				key = "self" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
		}else {
			key = "lock" + sitesDataMap.get(DataManager.getInstance().getSitesListData().SITE_ID).type_id;
		}

		if(isNetworkLoss.containsKey("self") && isNetworkLoss.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NetworkLoss")));
		}else if(isDiskStatusOn.containsKey("self") && isDiskStatusOn.get("self").equals(true)){
			// While the disk status flag is set, only "DiskFull" and "NoDisk" change the icon; any
			// other code leaves the current icon unchanged.
			if(code.equals("DiskFull")){
				SourceEvent.put("self", code);
				serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "DiskFull")));
			}else if(code.equals("NoDisk")){
				SourceEvent.put("self", code);
				serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NoDisk")));
			}
		}else if(isDiskSmartFail.containsKey("self") && isDiskSmartFail.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "DiskSmartBad")));
		}else if(isCPUEventOn.containsKey("self")&&isCPUEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "CpuLimitExceeded")));
		}else if(isMemoryEventOn.containsKey("self")&&isMemoryEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "MemoryLimitExceeded")));
		}else if(isNetworkSendEventOn.containsKey("self")&&isNetworkSendEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NetworkSendLimitExceeded")));
		}else if(isNetworkReceiveEventOn.containsKey("self")&&isNetworkReceiveEventOn.get("self").equals(true)) {
			SourceEvent.put("self", code);
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true, "NetworkReceiveLimitExceeded")));
		}else{
			serverMark.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon(key), serverMark.getSnippet(), true,null)));
		}
	}

	/**************************************************************
	 * POS Marker
	 **************************************************************/
	private void POSChangeIcon(String key,String code){
		// Does nothing unless the key has both a marker and a pending POS event.
		if(POSMarker.get(key)==null || posEvent.get(key)==null)
			return;
		Marker marker = POSMarker.get(key);
		// These codes show the pressed POS icon, and "1003" adds the network overlay. "0000" and
		// "1002" clear the pending event and restore the plain icon. Any other code leaves the
		// icon unchanged.
		if(code.equals("1108")||code.equals("1109")||code.equals("1112")||code.equals("1202")||code.equals("1351")||code.equals("1352")||code.equals("1312")){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("pressPOS"), marker.getSnippet(), true,null)));
		}else if(code.equals("1003")){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true,"Network")));
		}else if(code.equals("0000")||code.equals("1002")){
			posEvent.remove(key);
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("POS"), marker.getSnippet(), true,null)));
		}
	}

	/**************************************************************
	 * Plate Marker
	 **************************************************************/
	private void PlateChangeIcon(String key,String code){
		// Does nothing unless the key has both a marker and a pending plate event.
		if(PlateMarker.get(key)==null || plateEvent.get(key)==null)
			return;

		ExtendedDevice extendedDevice = new ExtendedDevice();
		extendedDevice = (ExtendedDevice) ExtendedDeviceHashMap.get(key);
		// The label is the key plus the device name when no source is linked. Otherwise it is
		// source id, source name, device id and device name, separated by spaces.
		String desc = "";
		if(extendedDevice.getSourceId()==null)
			desc=key+" "+ExtendedDeviceHashMap.get(key).getName();
		else{
			Source s = DataManager.getInstance().getSource(extendedDevice.getSourceId());
			desc=s.getId()+" "+s.getName()+" "+extendedDevice.getDeviceId()+" "+ExtendedDeviceHashMap.get(key).getName();
		}

		Marker marker = PlateMarker.get(key);
		// Codes "100" to "103" show the pressed plate icon; "0000" and "4" clear the pending event
		// and restore the plain icon.
		if(code.equals("100")||code.equals("101")||code.equals("102")||code.equals("103")){
			if(marker != null)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("pressPlate"), desc, true,null)));
		}else if(code.equals("0000")||code.equals("4")){
			plateEvent.remove(key);
			if(marker != null)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("LicensePlate"), desc, true,null)));
		}

		// This is checked outside the chain above, so "5" shows the network-loss overlay but
		// leaves the pending plate event in place.
		if(code.equals("5") && marker !=null){
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(acti.android.ActiveMobileClient.libary.R.layout.map_icon_view,null),MapIcon.getInstance().googleMapDeviceIcon("LicensePlate"), desc, true,"NetworkLoss")));
		}
	}

	/**************************************************************
	 * Notifiy Marker
	 * @param key (key or src)
	 * @param id (event source type)
	 **************************************************************/
	private void NotifiyMsgData(String key, String id, Long ts, String Lat, String Lng){
		if(id == "Notify"){
			if(Lat == null || Lng == null)
				return;

			String deviceIcon = "notify";
			String desc = "notify";
			// Lat and Lng must be decimal strings; any other text throws NumberFormatException.
			Double newlat = Double.parseDouble(Lat);
			Double newlng = Double.parseDouble(Lng); 
			Marker marker = makeMark(new LatLng(newlat, newlng), desc, "POS", deviceIcon, false);
			NotifiyMarker.put(key,marker);
		}else if(id.equals("Camera")){
			// On CMS and BKS servers, device keys carry the "Device:" prefix, so the incoming key
			// is prefixed before lookup.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
					|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
				key = "Device:" + key;
			// Posts the notify message only when the device has no pending events; a missing entry
			// and an empty list are treated the same.
			if(devcieEvent.get(key) == null||(devcieEvent.get(key)!= null && devcieEvent.get(key).size() == 0)){
				Bundle bundle = new Bundle();
				bundle.putString("src",key);
				bundle.putBoolean("isNotify", true);
				sendMessage(20, bundle);
			}
		}else if(id.equals("Source")){
			Bundle bundle = new Bundle();
			bundle.putString("src",key);
			// "DiskAvailable" and "NetworkRecovery" are not passed on as a type, so the receiver
			// gets no type for them.
			if(SourceEvent != null && SourceEvent.get(key) != null)
				if(!SourceEvent.get(key).equals("DiskAvailable")&&!SourceEvent.get(key).equals("NetworkRecovery"))
					bundle.putString("type",SourceEvent.get(key));
			bundle.putBoolean("isNotifyOn", true);
			sendMessage(23, bundle);
		}else if(id.equals("ExtendedDevice")){
			String extendedDeviceId = null;
			String item = null;
			// A key of the form "id,item" names one item of the device, while a plain key names
			// the whole device. For example, "12,3" gives device "12" and item "3".
			if(!key.contains(",")){
				extendedDeviceId = key;
			}else{
				String[] tmp = key.split(",");
				extendedDeviceId = tmp[0];
				item = tmp[1];
			}
			ExtendedDevice extendedDevice = (ExtendedDevice) DataManager.getInstance().getExtendedDeviceConfig().get(extendedDeviceId);
			ExtendedDevice.ExtendedDeviceType type = extendedDevice.getExtendedDeviceType();
			String deviceKey = extendedDeviceId;

			if(type == ExtendedDevice.ExtendedDeviceType.NetworkDIO){
				if(item != null){
					Item i = extendedDevice.getItem(item);
					// item is reset before the type check, so an item that is neither DI nor DO
					// ends up null here.
					item = null;
					if(i.getItemType() == Item.ItemType.DI){
						DI di = (DI) i;
						// For example, a DI on port 2 becomes "input2" and a DO on port 2 becomes
						// "output2".
						item = "input"+di.getPort();
					}else if(i.getItemType() == Item.ItemType.DO){
						DO _do = (DO) i;
						item = "output"+_do.getPort();
					}
				}else{
					item = "";
				}
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
						|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
					deviceKey = "Device:" + extendedDeviceId;

				// The device counts if it is registered under its own key or under the key plus
				// item. An empty item then falls back to the device-wide name "NetworkDIO".
				if(ExtendedDeviceHashMap.get(deviceKey)!= null || ExtendedDeviceHashMap.get(deviceKey+item)!=null){
					if(item.equals(""))
						item = "NetworkDIO";

					// Reuses the existing per-device map when there is one, so entries for other
					// items of the same device are kept.
					ConcurrentHashMap<String, String> tmpMap = new ConcurrentHashMap<String, String>();
					if(networkEvent.get(deviceKey)!=null) 
						tmpMap = networkEvent.get(deviceKey);
					// Entries are keyed "notify_" plus the item, for example "notify_input2" or
					// "notify_station4".
					tmpMap.put("notify_"+item, "101");
					networkEvent.put(deviceKey, tmpMap);

					notifyEvent.put(key, item);
					sendMessage(8);

				}
			}else if(type == ExtendedDevice.ExtendedDeviceType.Park){
				if(item != null){
					// For example, item "4" becomes "station4".
					item = "station" + item;
				}else{
					item = "";
				}
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
						|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
					deviceKey = "Device:" + extendedDeviceId;

				if(ExtendedDeviceHashMap.get(deviceKey)!= null || ExtendedDeviceHashMap.get(deviceKey+item)!=null){
					if(item.equals(""))
						item = "Park";

					ConcurrentHashMap<String, String> tmpMap = new ConcurrentHashMap<String, String>();
					if(parkEvent.get(deviceKey)!=null) 
						tmpMap = parkEvent.get(deviceKey);
					tmpMap.put("notify_"+item, "101");
					parkEvent.put(deviceKey, tmpMap);

					notifyEvent.put(key, item);
					sendMessage(9);

				}
			}else if(type == ExtendedDevice.ExtendedDeviceType.Door){
				// Door events are stored with code "1101" and the event time, under "reader" plus
				// the item, or under "Door" for the whole device. Here only CMS adds the "Device:"
				// prefix.
				TimeOutMsg msg = new TimeOutMsg();
				ConcurrentHashMap<String, TimeOutMsg> tmpMap = new ConcurrentHashMap<String, TimeOutMsg>();
				if(item != null)
					item = "reader"+item;
				else
					item = "Door";
				notifyEvent.remove(key);
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
					deviceKey = "Device:" + extendedDeviceId;
				if(accessEvent.get(deviceKey)!=null) 
					tmpMap = accessEvent.get(deviceKey);
				msg.code = "1101";
				// ts is unboxed here, so it must not be null.
				msg.time = ts;
				tmpMap.put(item, msg);
				accessEvent.put(deviceKey, tmpMap);

				sendMessage(18);
			}else if(type == ExtendedDevice.ExtendedDeviceType.LicensePlate){
				// initFilter index 7 gates plate events here; index 6 gates POS events below.
				if(initFilter[7]){
					TimeOutMsg msg = new TimeOutMsg();
					msg.time = ts;
					msg.code = "100";
					plateEvent.put(key, msg);
					Bundle b = new Bundle();
					b.putString("src", key);
					b.putString("code", "100");
					sendMessage(32,b);
				}else{
					notifacationEvent.remove(id);
				}
			}
		}else if(id.equals("POS")){
			if(initFilter[6]){
				TimeOutMsg msg = new TimeOutMsg();
				msg.time = ts;
				msg.code = "1108";
				posEvent.put(key, msg);
				Bundle b = new Bundle();
				b.putString("src", key);
				b.putString("code", "1108");
				sendMessage(27,b);
			}else{
				notifacationEvent.remove(id);
			}
		}


	}

	/**************************************************************
	 * Source to Source ID
	 **************************************************************/
	public String srcToSourceId(String src){
		// Examples: "Source:5,2" gives "5", "5,2" gives "5", and "Device:7" resolves to device 7's
		// source id. Anything else is returned unchanged. src must not be null.
		String sourceId = src;
		if(sourceId.contains("Source:")){
			sourceId = sourceId.replace("Source:","");
			if(sourceId.contains(","))
				sourceId = sourceId.split(",")[0];
		}else if(sourceId.contains("Device:")){
			sourceId = DataManager.getInstance().getDevice(sourceId.replace("Device:","")).getSourceId();
		}else if(sourceId.contains(",")){
			sourceId = sourceId.split(",")[0];
		}
		return sourceId;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		mapV2 = googleMap;
		mapV2.getUiSettings().setZoomControlsEnabled(false);
		if (mapV2.getUiSettings().isCompassEnabled()) {
			mapV2.getUiSettings().setCompassEnabled(false);
		}
		mapV2.getUiSettings().setMyLocationButtonEnabled(false);
		mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
		CloseSearchView(true);
		// 404 marks "no saved position", since no real latitude lies outside ±90. The camera moves
		// only when both saved values differ from it.
		Double latDouble = 404.0;
		Double lngDouble = 404.0;
		mapV2.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				// Returning true consumes the click, so the map skips its default behaviour and
				// only the permission check runs.
				G_MapPermissionsDispatcher.locationPermissionCheckWithCheck(G_Map.this);
				return true;
			}
		});

		mapV2.setOnMarkerClickListener(this);

		if(JUtil.checkGPSPermissions(G_Map.this)) {
			mapV2.setMyLocationEnabled(true);

			FusedLocationProviderClient fusedLocationProviderClient =
					LocationServices.getFusedLocationProviderClient(G_Map.this);

			LocationRequest request = LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			request.setInterval(20000);

			fusedLocationProviderClient.requestLocationUpdates(request, new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					if (locationResult == null) {
						return;
					}
					// Each location overwrites latLng, so only the last non-null one in a batch is
					// kept.
					for (Location location : locationResult.getLocations()) {
						if (location != null) {
							double lat = location.getLatitude();
							double lng = location.getLongitude();
							latLng = new LatLng(lat, lng);
							if (!ismyplace) {
								ismyplace = true;
							}
						}
					}
				}
			}, null);

			// The saved position is read only when GPS permission is granted. A value that fails
			// to parse is ignored and keeps the sentinel, so the camera then stays where it is.
			try{
				latDouble = Double.parseDouble(sharedPreferences.getString("lastLat", "404"));
				lngDouble = Double.parseDouble(sharedPreferences.getString("lastLng", "404"));
			}catch(Exception e){}
		}

		// The zoom level defaults to 2 when none is saved.
		Float lastZoomLevel = sharedPreferences.getFloat("lastZoomLevel", (float) 2); 

		if(latDouble != 404.0 && lngDouble != 404.0)
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latDouble, lngDouble), lastZoomLevel));

		// A mapPage of 1 always proceeds. A value above 1 proceeds only once product info is
		// loaded. Any other value, including 0 and negatives, restarts the app.
		if(mapPage != 1 && (mapPage <= 1 || DataManager.getInstance().getProductInfo() == null))
			JUtil.restartApp(G_Map.this);
		else
			checkMapPage(mapPage);

		// Any earlier search marker is removed before a saved one is restored, so at most one
		// exists.
		if(searchMarker != null){
			searchMarker.remove();
			searchMarker = null;
		}

		if(sharedPreferences != null){
			// A saved search marker is restored only while the search box still holds text. Its
			// four keys are deleted so it is restored only once. The saved lat and lng strings
			// must parse, or this throws.
			if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
				if (searchAutoComplete.getText().length() > 0) {
					String searchMarkerTitle = sharedPreferences.getString("searchMarkerTitle", "");
					String searchMarkerType = sharedPreferences.getString("searchMarkerType", "");
					Double searchMarkerLat = Double.parseDouble(sharedPreferences.getString("searchMarkerLat", ""));
					Double searchMarkerLng = Double.parseDouble(sharedPreferences.getString("searchMarkerLng", ""));
					sharedPreferences.edit().remove("searchMarkerTitle").commit();
					sharedPreferences.edit().remove("searchMarkerLat").commit();
					sharedPreferences.edit().remove("searchMarkerLng").commit();
					sharedPreferences.edit().remove("searchMarkerType").commit();

					Message handlermsg = new Message();
					handlermsg.what = 12;
					// The handler is given title, type and position before message 12 is sent,
					// because the message itself carries none of them.
					handler.setTitle(searchMarkerTitle);
					handler.setType(searchMarkerType);
					handler.setLatLng(new LatLng(searchMarkerLat, searchMarkerLng));
					handler.sendMessage(handlermsg);
				}
			}
		}
	}
}
