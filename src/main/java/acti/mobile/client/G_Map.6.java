package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.data.struct.VideoServer;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.site.LoginConnection;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.ServerLocationAction;
import acti.xml.action.XmlHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import com.zendeza.data.UrlManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map screen that moves through three pages held in mapPage. Page 1 shows sites, page 2 shows
 * overview lists, and page 3 shows the elements of the chosen overview.
 */
public class G_Map extends JActivity implements View.OnClickListener,
		OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
		OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,	View.OnKeyListener, TextWatcher,
		GlobalMenuListListener, LocationListener, GoogleMap.OnMyLocationChangeListener,
		NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

	private SharedPreferences sharedPreferences;
	private LoginConnection loginConn;
	/**
	 * 1 = site selection, 2 = overview selection, 3 = elements of the chosen overview.
	 * contentDevice reads SITE_ID differently on each page.
	 */
	private int mapPage;
	private ProductInfo.ServerType loginServerType;
	private UserDefinedItem mUserDefinedItem;
	private SitesListData SLData;
	private XmlHandler xmlHandler;
	private GoogleMap mapV2;
	private EditText searchAutoComplete;
	private Marker searchMarker;
	private String toOverviewTitle;
	private HashMap<String, DataManager.Type> selectServer;
	private boolean isContentNextPage;
	private boolean isToLiveView;
	private HashMap<String, SitesListData> sitesDataMap;
	/**
	 * Only indexes 3 (servers) and 4 (cameras and video servers) are read here, so the array needs
	 * at least five entries.
	 */
	private boolean[] newFilter;
	private boolean canAction;
	private Drawable clear;
	private Double lng;
	private List<HashMap<String, Object>> data;
	private SiteDBHelper helper;
	private SingleDialog overViewDialog;
	/**
	 * On page 3 the SITE_ID passed to contentDevice is an index into this list.
	 */
	private ArrayList<Element> D_ElementList;
	private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, 	TimeOutMsg>> parkTimeOutEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
	private ConcurrentHashMap<String, TimeOutMsg> plateEvent;
	private ConcurrentHashMap<String, TimeOutMsg> posEvent;
	private HashMap<String, Element> ExtendedDeviceHashMap;
	private HashMap<String, Element> DeviceHashMap;
	private HashMap<String, Marker> deviceMarker;
	private HashMap<String, Marker> ExtendedMarker;
	private HashMap<String, Marker> POSMarker;
	private HashMap<String, Marker> PlateMarker;
	private LatLng currentDevice;
	private ArrayList<MarkerData> searchList;
	private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
	private HashMap<String, Boolean> recordStatus;
	private HashMap<String, Boolean> VideoLoss;
	private HashMap<String, Boolean> isNetworkLoss;
	private HashMap<String, Boolean> isDiskStatusOn;
	private HashMap<String, Boolean> isCPUEventOn;
	private HashMap<String, Boolean[]> cpuEventList;
	private HashMap<String, Boolean[]> memoryEventList;

	public MyHandler handler;

	/**
	 * Handles a marker tap according to the current page. SITE_ID is a site key on page 1,
	 * "current" or a user-defined list index on page 2, and an element position on page 3.
	 * Non-numeric text where an index is expected throws NumberFormatException.
	 */
	private void contentDevice(String SITE_ID, LatLng Node) {
		// page 1: site selection
		if (mapPage == 1) {
			// Map interaction is blocked while logging in. Only the cancel button below turns it
			// back on.
			setMapUiSetting(false);
			canAction = false;
			SLData = sitesDataMap.get(SITE_ID);
			loginServerType = ProductInfo.ServerType.getType(SLData.type_id);
			
			DataManager.getInstance().setSitesListData(SLData);
			SiteDBHelper siteDBHelper = new SiteDBHelper(G_Map.this);
			DeviceHasGPSDBHelper dHGDBHelper = new DeviceHasGPSDBHelper(G_Map.this);

			stopService(new Intent(G_Map.this, GetModificationDataService.class));
			
			// A null PROTOCOL column falls back by server type: 0 for the server types listed, 1
			// for the rest. Any other value goes through Byte.valueOf and must parse as a byte.
			Cursor siteCur = siteDBHelper.selectWithJoin(SLData.SITE_ID);
			if (siteCur.getCount() > 0) {
				siteCur.moveToPosition(0);
				String protocol = siteCur.getString(siteCur.getColumnIndex("PROTOCOL"));
				if (protocol == null) {
					if (loginServerType == ProductInfo.ServerType.MediaServer
	                     || loginServerType == ProductInfo.ServerType.ENR
	                     || loginServerType == ProductInfo.ServerType.ERCServer
	                     || loginServerType == ProductInfo.ServerType.NVR
	                     || loginServerType == ProductInfo.ServerType.CMS
	                     || loginServerType == ProductInfo.ServerType.BKS
						 || loginServerType == ProductInfo.ServerType.Cloud) {
						SLData.protocol = 0;
					} else {
						SLData.protocol = 1;
					}
				} else {
					SLData.protocol = Byte.valueOf(protocol);
				}
			}

			SLData.uri = siteCur.getString(siteCur.getColumnIndex("URI"));
			siteCur.close();
			siteDBHelper.close();

			// Cameras, devices and video servers start with a system info request. Every other
			// type starts with a product info request.
			if (loginServerType == ProductInfo.ServerType.Cam
		     || loginServerType == ProductInfo.ServerType.Device) {
				loginConn.setParameter(loginServerType, SLData);
				loginConn.setHandler(handler);
				loginConn.setDBHelper(siteDBHelper, dHGDBHelper);
				loginConn.startCamSystemInfoAction();
			} else if (loginServerType == ProductInfo.ServerType.VideoServer) {
                SiteDBHelper videoServerDBHelper = new SiteDBHelper(G_Map.this);
                Cursor videoServerCur = siteDBHelper.selectWithJoin(SLData.SITE_ID);
                VideoServer vsData = new VideoServer();

                // With no row, vsData keeps its defaults. The channel columns are read as text and
                // go through Integer.valueOf, so a null or non-numeric value throws.
                if (videoServerCur.getCount() > 0) {
                    videoServerCur.moveToPosition(0);
                    vsData.name = videoServerCur.getString(videoServerCur.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
                    vsData.channels = Integer.valueOf(videoServerCur.getString(videoServerCur.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
                    vsData.selectedChannel = Integer.valueOf(videoServerCur.getString(videoServerCur.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
                }
                videoServerCur.close();
                videoServerDBHelper.close();

                DataManager.getInstance().setVideoServer(vsData);

                loginConn.setParameter(loginServerType, SLData);
                loginConn.setHandler(handler);
                loginConn.setDBHelper(siteDBHelper, dHGDBHelper);
                loginConn.startCamSystemInfoAction();
            } else {
				// Cancelling undoes the lock from the start of page 1 and stops the login in
				// progress.
				showCancelLoading(new View.OnClickListener(){
					@Override
			        public void onClick(View v) {
						cancelLoading();
						canAction = true;
						setMapUiSetting(true);
						loginConn.stop();
			        }
				});

				// Login starts only when DataManager holds no device data yet. The tapped node is
				// recorded either way.
				if (!DataManager.getInstance().hasDeviceData()){
					loginConn.setParameter(loginServerType, SLData);
					loginConn.setHandler(handler);
			 		loginConn.setDBHelper(siteDBHelper, dHGDBHelper);
					loginConn.startProductionInfoAction();
				}
				
				currentDevice = Node;
			}			
		} // end if
		// page 2: overview selection
		else if (mapPage == 2) {
			searchAutoComplete.setText("");
			
			if (searchMarker != null) {
				searchMarker.remove();
				searchMarker = null;
			}
			
			// Drops the saved search text so a later visit does not bring back the old search.
			if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
				sharedPreferences.edit().remove("searchAutoComplete").commit();
			}
			
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
			
			// "current" means all cameras and has no entry in the user-defined list.
			if (!SITE_ID.equals("current")) {
				mUserDefinedItem = DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(SITE_ID)); 
				if(mUserDefinedItem.getType() == DataManager.Type.Source){
					// SourceId is passed on only for sources whose product id contains "NVR".
					if (DataManager.getInstance().getSource(mUserDefinedItem.getId()).getProductId().contains("NVR")) {
						getIntent().putExtra("SourceId", mUserDefinedItem.getId());
					}
				}
				else if(mUserDefinedItem.getType() == DataManager.Type.View) {
					getIntent().putExtra("ViewId", mUserDefinedItem.getId());
				}
			}
			
			// The page is advanced before checkMapPage so it sets up page 3.
			mapPage = 3;
			isContentNextPage = true;
			mapV2.clear();
			
			if (SITE_ID.equals("current")){
				mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(DataManager.Type.All);
				mUserDefinedItem.setId("0");
				mUserDefinedItem.setName(getResources().getString(R.string.AllcameraSectionStr));
				mUserDefinedItem.setViewType("Public");
				mUserDefinedItem.setAdapterType(1);
				
				DataManager.getInstance().setDevicesList(DataManager.Type.All ,null);
				getIntent().putExtra("titleName", getResources().getString(R.string.AllcameraSectionStr));
				toOverviewTitle = getResources().getString(R.string.AllcameraSectionStr);
			} else {
				// Index lookup into the user-defined list. An out-of-range SITE_ID throws
				// IndexOutOfBoundsException.
				mUserDefinedItem = DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(SITE_ID)); 
				DataManager.getInstance().setDevicesList(selectServer.get(SITE_ID) ,
				                                         mUserDefinedItem.getId());
				toOverviewTitle = DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(SITE_ID)).getName();
				getIntent().putExtra("titleName", DataManager.getInstance().getUserDefinedList(G_Map.this).get(Integer.parseInt(SITE_ID)).getName());
				if(mUserDefinedItem.getType() == DataManager.Type.Source){
					Source source = DataManager.getInstance().getSource(mUserDefinedItem.getId());
					// For sources, the title becomes "<id> <name>", replacing the plain name set
					// just above.
					getIntent().putExtra("titleName",source.getId() + " " + source.getName());
					if (source.getProductId().contains("NVR")) {
						getIntent().putExtra("SourceId", mUserDefinedItem.getId());
					}
				}
				else if(mUserDefinedItem.getType() == DataManager.Type.View) {
					getIntent().putExtra("ViewId", mUserDefinedItem.getId());
				}
			}
			
			checkMapPage(mapPage);

			// Stored so the overview title is available under "OverviewTitle" from shared
			// preferences.
			sharedPreferences.edit().putString("OverviewTitle", toOverviewTitle).commit();

			for (int i = 0; i < DataManager.getInstance().getElementList().size(); i++) {
				D_ElementList.add(DataManager.getInstance().getElementList().get(i));
			}
			// Markers and event maps from the previous overview are emptied before the new
			// elements are drawn.
			cleanEventData();
			getOverViewToMap(DataManager.getInstance().getElementList());
		// page 3: element selected in overview
		} else if (mapPage == 3) {
			HashMap<String, acti.data.struct.Device> DeviceConfig = DataManager.getInstance().getDeviceConfig();
	        ArrayList<String> listItems = new ArrayList<>();  
	        ArrayList<Boolean> enables = new ArrayList<>();  
			// listItems and enables are parallel lists. Each menu entry added gets its enable flag
			// at the same index.
			int position = Integer.parseInt(SITE_ID);

			if ((D_ElementList.get(position) != null) 
	          && (D_ElementList.get(position).getStructType() == Element.StructType.Device)) {
	            listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	            enables.add(DeviceConfig.get(D_ElementList.get(position).getId()).getDevicePermission().getLive());
	            listItems.add(getResources().getString(R.string.playback));
	            // Playback is always enabled on ERCServer. Elsewhere it follows the device
	            // playback permission.
	            if(!DeviceConfig.get(D_ElementList.get(position).getId()).getDevicePermission().getPlayback() 
	            && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer){
	            	 enables.add(false);
	            }
	            else {
		            enables.add(true);
	            }
	            
	            // The TV wall entry appears only on CMS with a TV wall list. It is enabled only
	            // with both TV wall permission and live permission.
	            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
	            && JUtil.hasTvWallList()) {
	            	listItems.add(getResources().getString(R.string.send_to_tv_wall));
	               	enables.add(JUtil.hasTvWallPermission() && DeviceConfig.get(D_ElementList.get(position).getId()).getDevicePermission().getLive());
	            }
	            // On BKS the menu is skipped and the device opens straight in playback mode.
	            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
		            DataManager.getInstance().setSingleChannelSettingList(null);
		            Intent intent = new Intent();
		            intent.setClass(getApplicationContext(), DetailView.class);
		            intent.putExtra("Current Page", position);
		            intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
		            // Passes this screen's own "Current Page" extra, or -1 when it is absent.
		            intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
		            isToLiveView = true;
		            
		            // ViewId wins over SourceId when both extras are present.
		            if(getIntent().getStringExtra("ViewId") != null) {
		            	intent.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
		            }
		            else if(getIntent().getStringExtra("SourceId") != null){
		            	intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
		            }
		            
		            startActivityForResult(intent, 0);
					// After leaving for playback, the search box and search marker are reset, as
					// on page 2.
					if(searchAutoComplete.getText().length() > 0) {
						searchAutoComplete.setText("");
						searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
					}

					if (searchMarker != null) {
						searchMarker.remove();
						searchMarker = null;
					}
	            }
	            else {
		            ShowDialog(overViewDialog,listItems,enables, position);
	            }
	        } else if ((D_ElementList.get(position) != null) 
        	        && (D_ElementList.get(position).getStructType() == Element.StructType.ExtendedDevice)) {
	        	 listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	        	 enables.add(((ExtendedDevice)D_ElementList.get(position)).getExtendedDevicePermission().Live);
	        	 listItems.add(getResources().getString(R.string.playback));
	        	 enables.add(((ExtendedDevice)D_ElementList.get(position)).getExtendedDevicePermission().Playback);
	        
	        	 if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
	                       && JUtil.hasTvWallList()) {
	        		 ExtendedDevice itemList =  ((ExtendedDevice)D_ElementList.get(position));
	                 listItems.add(getResources().getString(R.string.send_to_tv_wall));
	                 enables.add( JUtil.hasTvWallPermission() 
	        			       && itemList.getExtendedDevicePermission().Live);
	        	 }
	        	 
	        	ShowDialog(overViewDialog,listItems,enables, position);
	        } else if ((D_ElementList.get(position) != null) 
	            && (D_ElementList.get(position).getStructType() == Element.StructType.Item)){
	        	Item item = (Item)D_ElementList.get(position);
	        	// Only these item types get a menu. Any other item type does nothing on tap.
	        	if(item.getItemType() == Item.ItemType.DO 
	        	|| item.getItemType() == Item.ItemType.DI
	        	|| item.getItemType() == Item.ItemType.Station 
	        	|| item.getItemType() == Item.ItemType.Reader 
	        	|| item.getItemType() == Item.ItemType.PlateCamera) {
	        		 listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	        		 // Items have no permissions of their own and use their parent extended
	        		 // device's permissions.
	        		 enables.add(item.getParent().getExtendedDevicePermission().Live);
	        		 listItems.add(getResources().getString(R.string.playback));
	        		 enables.add(item.getParent().getExtendedDevicePermission().Playback);
	        		 
	        		 if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
		                       && JUtil.hasTvWallList()) {
		                 listItems.add(getResources().getString(R.string.send_to_tv_wall));
		                 enables.add( JUtil.hasTvWallPermission() 
		        			       && item.getParent().getExtendedDevicePermission().Live);
	        		 }
					 ShowDialog(overViewDialog,listItems,enables, position);
	        	 }
	        } else if ((D_ElementList.get(position) != null) 
		        && (D_ElementList.get(position).getStructType() == Element.StructType.POS)){
	        	 listItems.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	        	 enables.add(((POS)D_ElementList.get(position)).getPOSPermission().Live);
	        	 listItems.add(getResources().getString(R.string.playback));
	        	 enables.add(((POS)D_ElementList.get(position)).getPOSPermission().Playback);
			
	        	 if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS 
		        && JUtil.hasTvWallList()) {
	        		 POS pos =  ((POS)D_ElementList.get(position));
	                 listItems.add(getResources().getString(R.string.send_to_tv_wall));
	                 enables.add( JUtil.hasTvWallPermission() 
	        			       && pos.getPOSPermission().Live);
	        	 }
				ShowDialog(overViewDialog,listItems,enables, position);
	        }
		}
	}
	
	/**
	 * Clears overview markers and event state. The site-level status maps (cpuEventList,
	 * memoryEventList, isNetworkLoss, isDiskStatusOn, isCPUEventOn) are left alone because
	 * reMarkSiteOnMap resets them per site.
	 */
	private void cleanEventData(){
		DeviceHashMap.clear();
		deviceMarker.clear();
		ExtendedDeviceHashMap.clear();
		ExtendedMarker.clear();
		POSMarker.clear();
		PlateMarker.clear();
		devcieEvent.clear();
		networkEvent.clear();
		accessEvent.clear();
		plateEvent.clear();
		parkEvent.clear();
		parkTimeOutEvent.clear();
		posEvent.clear();
		VideoLoss.clear();
		recordStatus.clear();
	}

	/**
	 * Asks for device locations through xmlHandler. The result comes back to this activity as the
	 * action listener.
	 */
	public void DeviceGPSParser(String sourceClt, String sourceLid, String account, String password) {
		DeviceLocationAction action = new DeviceLocationAction();
		action.setCMSSourceParameter(
			UrlManager.getInstance().getDeviceLocationUrl(sourceClt, sourceLid),
			account, 
			password,
			this
		);
		xmlHandler.start(action);
	}
	
	/**
	 * Same request as above, with the position added to the location URL.
	 */
	public void DeviceGPSParser(String sourceClt, String sourceLid, String account, String password, String position) {
		DeviceLocationAction action = new DeviceLocationAction();
		action.setCMSSourceParameter(
			UrlManager.getInstance().getDeviceLocationUrl(sourceClt, sourceLid, position),
			account, 
			password,
			this
		);
		xmlHandler.start(action);
	}

	/**
	 * The server location is requested through the system info URL.
	 */
	public void ServerGPSParser(String ip, String port, String account, String password) {
		ServerLocationAction action = new ServerLocationAction();
		action.setCMSSourceParameter(
			UrlManager.getInstance().getSystemInfoUrl(ip, port), 
			account, 
			password,
			this
		);
		xmlHandler.start(action);
	}

	/**
	 * Rebuilds all site markers from sitesDataMap. Map, search list and same-location groups are
	 * emptied first so nothing is drawn or listed twice. HashMap iteration order means markers are
	 * added in no fixed order.
	 */
	private void reMarkSiteOnMap() {
		mapV2.clear();
		searchList.clear();
		sameGPSGroup.clear();
		
		Set<String> keys = sitesDataMap.keySet();
		for (String key : keys) {
			SitesListData data = sitesDataMap.get(key);
			ProductInfo.ServerType type = ProductInfo.ServerType.getType(data.type_id);
			// filter 3: servers, filter 4: cameras and video servers; 404/410 mark a site without a location
			if (newFilter[3]	&& (type == ProductInfo.ServerType.MediaServer
			|| type == ProductInfo.ServerType.CMS
			|| type == ProductInfo.ServerType.BKS
			|| type == ProductInfo.ServerType.ENR
			|| type == ProductInfo.ServerType.NVR
			|| type == ProductInfo.ServerType.ERCServer)){

				if(data.latitude == 404.0 || data.longitude == 404.0 
				|| data.latitude == 410.0 || data.longitude == 410.0) continue;
				// Each server site shown gets fresh status flags: three false entries each for CPU
				// and memory, plus false for network, disk and CPU event.
				cpuEventList.put(data.SITE_ID, new Boolean[]{false, false, false});
				memoryEventList.put(data.SITE_ID, new Boolean[]{false, false, false});
				isNetworkLoss.put(data.SITE_ID, false);
				isDiskStatusOn.put(data.SITE_ID, false);
				isCPUEventOn.put(data.SITE_ID, false);
				LatLng deviceNode = new LatLng(data.latitude, data.longitude);
				addMarkOnMap(deviceNode, data.SITE_ID, data.type_id, data.name);
				MarkerData markerData = new MarkerData();
				markerData.node = deviceNode;
				markerData.name = data.name;
				markerData.type = data.type_id;
				searchList.add(markerData);
				setSameGPSDialogData(markerData);
			} else if (newFilter[4]	&& (type == ProductInfo.ServerType.Device
			        || type == ProductInfo.ServerType.Cam
                    || type == ProductInfo.ServerType.VideoServer)){
				if(data.latitude == 404.0 || data.longitude == 404.0 
				|| data.latitude == 410.0 || data.longitude == 410.0) continue;
				LatLng deviceNode = new LatLng(data.latitude, data.longitude);
				addMarkOnMap(deviceNode, data.SITE_ID, data.type_id, data.name);
				MarkerData markerData = new MarkerData();
				markerData.node = deviceNode;
				markerData.name = data.name;
				markerData.type = data.type_id;
				searchList.add(markerData);
				setSameGPSDialogData(markerData);
			}
		}

		// Runs after the loop so search covers exactly the markers just drawn.
		reflashSearchList();
	}

	/**
	 * One searchable marker entry: position, name and site type id. index and markKey are not set
	 * by reMarkSiteOnMap.
	 */
	public class MarkerData {
		public LatLng node;
		public String name;
		public String type;
		public int index;
		public String markKey;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back drops the shared DataManager instance after the default back handling.
		DataManager.setInstanceNull();
    }
}
