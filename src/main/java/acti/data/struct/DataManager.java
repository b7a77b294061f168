/*
 * Holds, in one shared process-wide instance, the server data the app has loaded: cameras,
 * extended devices with their items, POS terminals, sources, views, view groups and maps, plus
 * assorted UI, filter and playback state. Callers run init() to reset the per-session collections,
 * fill them through the setters, and then build derived lists from them. The setDevicesList
 * variants fill elementList with the elements to play; setChannelPreviewDevicesList returns picker
 * rows; the three get*UserDefinedList getters build cached menu lists on first use; setMapOnView
 * builds marker settings and same-coordinate groups and writes each element to a database helper.
 * On CMS or BKS servers most builders reach devices through their sources; otherwise they read the
 * flat config maps. Only the mobile location is guarded by a lock.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.detail.view.MapLiveView;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.sort.Sort;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * All state lives in instance fields, so every caller of getInstance() shares it;
 * setInstanceNull() discards the whole set at once.
 */
public class DataManager {
	/**
	 * Created lazily by getInstance() and reset to null by setInstanceNull().
	 */
	private static DataManager instance = null;
	private ProductInfo productInfo;
	private VideoServer videoServer;
	/**
	 * Keyed by device id. setDevicesList(CloudGroup) rebuilds it keyed by element id, and the
	 * OnvifDevice branch of setDevicesList stores a placeholder under the key "0".
	 */
	private HashMap<String, Device> deviceConfig;
	/**
	 * Created on demand by its getter and reset to an empty list by init(); nothing else in this
	 * class writes to it.
	 */
	private ArrayList<String> ZnrDeviceConfigKey;
	private HashMap<String, ExtendedDevice> extendedDeviceConfig;
	private HashMap<String, POS> POSConfig;
	private HashMap<String, Source> sourceConfig;
	private HashMap<String, Map> mapConfig;
	private HashMap<String, GoogleMap> mapOnViewConfig;
	/**
	 * Maps an exact coordinate to the marker keys placed there. setMapOnView rebuilds it, and
	 * getSameGPSList reads it.
	 */
	private HashMap<LatLng, ArrayList<String>> sameGPSGroup;
	private SitesListData sitesListData;
	private HashMap<String, View> views;
	private HashMap<String, ViewGroup> viewGroups;

	private HashMap<String, Boolean> isItemsFilterEnable;
	private HashMap<String, ScreenInList> screenInList;
	private TreeMap<String, TvWall> tvWallList;
	/**
	 * Eight flags, all on by default. The getter returns this array itself, so a caller that
	 * changes an entry changes it for every other caller.
	 */
	private boolean[] isSiteFilterEnable = new boolean[] { true, true, true, true, true, true, true, true };
	/**
	 * Seven flags, all on by default, shared by reference in the same way as isSiteFilterEnable.
	 */
	private boolean[] baidu_isSiteFilterEnable = new boolean[] { true, true, true, true, true, true, true };
	private ArrayList<CloudProject> projectList;
	private ArrayList<CloudGroup> groupList;
	private ArrayList<Preset> mapPresetList;
	private String uuid;
	private boolean isNotification;
	private GPSAttribute mobileLatLng;
	private NotificationMessage notificationMessage;
	/**
	 * Guards mobileLatLng only; every other field is read and written without synchronization.
	 */
	private Object locationLock = new Object();
	private PlaybackParameter playbackParameter;
	private ServerPermission serverPermission;
	private SearchResultPerferences searchResultPerferences;
	private ArrayList<Element> mTopicList;
	private ArrayList<Element> mUserList;
	private ArrayList<Element> mUserGroupList;
	/**
	 * init() sets this to 2; the setter stores any int without checking its range.
	 */
	private int PTZSpeedIndex;
	private String APIKey;
	private ArrayList<Element> elementList;
	private String routeColor;
	private Element TVWallTarget;
	private DisplayMode TVWallDisplayMode;
	private ArrayList<SingleChannelSetting> singleChannelSettingList;
	private HashMap<String, ArrayList<SingleChannelSetting>> singleChannelSettingHashMap;
	/**
	 * init() replaces this with an empty map, so the GPS edits recorded through
	 * addTOGPSModificationList last for one session.
	 */
	private HashMap<String, ArrayList<String>> GPSModificationList;
	private SearchResultPerferences linkedDeviceSearchResultPerferences;
	private boolean hasBackFacingCamera;
	private boolean hasFrontFacingCamera;
	/**
	 * Stored and returned as the same array the caller passed, not a copy.
	 */
	private int[] rotationToOrientation;
	/**
	 * The first argument of putDeviceIdToID is the key and the second is the value.
	 */
	private HashMap<String, String> DeviceIdToID;
	private HashMap<String, String> UIDList;
	private String userExtAddress;
	/**
	 * A string per key, dropped by init() and recreated on the next put.
	 */
	private HashMap<String, String> AccessCommandIsOld;
	private HashMap<String, String> bookMarkData;
	/**
	 * The three filter arrays below are stored as copies by their setters, but the getters return
	 * the stored arrays directly.
	 */
	private boolean[] timetrackFilter;
	private boolean[] ExtendedItemFilterData;
	private boolean[] ExtendedFilterData;
	private boolean isFilterOPEN;
	private String filterType;
	private String permissionTostName;

	/**
	 * Leaves every collection null or at its field default until init() or a lazy getter creates
	 * it.
	 */
	private DataManager() {

	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the null check
	 * and the creation are not synchronized.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * The next getInstance() call returns a new instance with default fields, so init() has to run
	 * again before the builders that expect the config maps to exist. System.gc() only requests a
	 * collection.
	 */
	public static void setInstanceNull() {
		instance = null;
		System.gc();
	}
	public void setRotationToOrientation(int[] rotationToOrientation) {
		this.rotationToOrientation = rotationToOrientation;
	}

	public int[] getRotationToOrientation() {
		return rotationToOrientation;
	}

	public void setBackFacingCamera(boolean hasBackFacingCamera) {
		this.hasBackFacingCamera = hasBackFacingCamera;
	}

	public boolean hasBackFacingCamera() {
		return hasBackFacingCamera;
	}

	public void setFrontFacingCamera( boolean hasFrontFacingCamera) {
		this.hasFrontFacingCamera = hasFrontFacingCamera;
	}

	public boolean hasFrontFacingCamera() {
		return hasFrontFacingCamera;
	}
	/**
	 * Lets callers test for an instance without creating one as a side effect.
	 */
	public static boolean isInstanceNull() {
		return instance == null;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String UUID) {
		this.uuid = UUID;
	}

	public boolean getNotification() {
		return isNotification;
	}

	public void setNotification(boolean b) {
		isNotification = b;
	}

	public NotificationMessage getNotificationMsg() {
		return notificationMessage;
	}

	public void setNotificationMsg(NotificationMessage msg) {
		this.notificationMessage = msg;
	}

	/**
	 * Resets the per-session data. The device, extended-device, POS, map and map-marker
	 * collections become empty, and most other data becomes null. The cached menu lists become
	 * null, so the get*UserDefinedList getters rebuild them. uuid, the site filters, the mobile
	 * location, the API key, the camera flags, rotationToOrientation, the UID maps, routeColor and
	 * the item filters are left unchanged.
	 */
	public void init() {
		extendedDeviceConfig = new HashMap<String, ExtendedDevice>();
		deviceConfig = new HashMap<String, Device>();
		ZnrDeviceConfigKey = new ArrayList<String>();
		POSConfig = new HashMap<String, POS>();
		mapConfig = new HashMap<String, Map>();
		mapOnViewConfig = new HashMap<String, GoogleMap>();
		mapPresetList = null;
		productInfo = null;
		sourceConfig = null;
		elementList = null;
		userDefinedList = null;
		userExandDefinedList = null;
		userSearchDefinedList = null;
		userDefinedListGoogleMap = null;
		userDefinedListEMap = null;
		sitesListData = null;
		mUserList = null;
		mUserGroupList = null;
		mTopicList = null;
		views = null;
		viewGroups = null;
		searchResultPerferences = null;
		linkedDeviceSearchResultPerferences = null;
		playbackParameter = new PlaybackParameter();
		serverPermission = null;
		videoServer = null;
		projectList = null;
		groupList = null;
		// The MapLiveView is local and discarded; it is built only to call setMapElementNull,
		// whose effect is defined in that class.
		MapLiveView mapLiveView = new MapLiveView();
		mapLiveView.setMapElementNull();
		isNotification = false;
		notificationMessage = null;
		// Restores the default PTZ speed index of 2 for each new session.
		PTZSpeedIndex = 2;
		TVWallTarget = null;
		TVWallDisplayMode = DisplayMode.Unknow;
		singleChannelSettingList = null;
		singleChannelSettingHashMap = null;
		GPSModificationList = new HashMap<String, ArrayList<String>>();
		userExtAddress = null;
		AccessCommandIsOld = null;
		bookMarkData = null;
		filterType = null;
		permissionTostName = null;
	}

	public void setTopicList(ArrayList<Element> mTopicList) {
		this.mTopicList = mTopicList;
	}

	public ArrayList<Element> getTopicList() {
		return mTopicList;
	}

	public void setUserList(ArrayList<Element> mUserList) {
		this.mUserList = mUserList;
	}

	public ArrayList<Element> getUserList() {
		return mUserList;
	}

	public void setUserGroupList(ArrayList<Element> mUserGroupList) {
		this.mUserGroupList = mUserGroupList;
	}

	public ArrayList<Element> getUserGroupList() {
		return mUserGroupList;
	}

	public void setServerPermission(ServerPermission serverPermission) {
		this.serverPermission = serverPermission;
	}

	public ServerPermission getServerPermission() {
		return serverPermission;
	}

	public void setSearchResultPerferences(SearchResultPerferences scrPerferences) {
		this.searchResultPerferences = scrPerferences;
	}

	public void setLinkedDeviceSearchResultPerferences(SearchResultPerferences scrPerferences) {
		this.linkedDeviceSearchResultPerferences = scrPerferences;
	}

	public SearchResultPerferences getSearchResultPerferences() {
		return searchResultPerferences;
	}

	public SearchResultPerferences getLinkedDeviceSearchResultPerferences() {
		return linkedDeviceSearchResultPerferences;
	}

	// 是否有 view
	public boolean hasViews() {
		// A null map and an empty map both count as having no views.
		if (views == null || views.size() <= 0) {
			return false;
		}
		return true;
	}

	// 是否有 device
	public boolean hasDeviceData() {
		// Returns true when at least one of the three categories (cameras, extended devices, POS)
		// is non-empty and contains an entry with live or playback permission. For example, three
		// cameras with no permission and one POS with Live set gives true; the same cameras and no
		// POS gives false.
		if ((deviceConfig == null || deviceConfig.size() <= 0 || !checkALLCameraPermission()) && (extendedDeviceConfig == null || extendedDeviceConfig.size() <= 0 || !checkALLExtendedDevicePermission()) && (POSConfig == null || POSConfig.size() <= 0 || !checkALLPOSPermission())) {
			return false;
		}
		return true;
	}

	/**
	 * Stops at the first camera that grants live or playback. A null or empty map gives false,
	 * because nonePermitted stays true.
	 */
	private boolean checkALLCameraPermission() {
		boolean nonePermitted = true;
		if (deviceConfig != null) {
			for (String key : deviceConfig.keySet()) {
				if (deviceConfig.get(key).getDevicePermission().getLive() || deviceConfig.get(key).getDevicePermission().getPlayback()) {
					nonePermitted = false;
					break;
				}
			}
		}
		return !nonePermitted;
	}

	/**
	 * Same early-exit scan as checkALLCameraPermission, reading the public Live and Playback
	 * fields of each extended device's permission.
	 */
	private boolean checkALLExtendedDevicePermission() {
		boolean nonePermitted = true;
		if (extendedDeviceConfig != null) {
			for (String key : extendedDeviceConfig.keySet()) {
				if (extendedDeviceConfig.get(key).getExtendedDevicePermission().Live || extendedDeviceConfig.get(key).getExtendedDevicePermission().Playback) {
					nonePermitted = false;
					break;
				}
			}
		}
		return !nonePermitted;
	}

	/**
	 * Same scan for POS terminals; each entry must carry a non-null POS permission.
	 */
	private boolean checkALLPOSPermission() {
		boolean nonePermitted = true;
		if (POSConfig != null) {
			for (String key : POSConfig.keySet()) {
				if (POSConfig.get(key).getPOSPermission().Live || POSConfig.get(key).getPOSPermission().Playback) {
					nonePermitted = false;
					break;
				}
			}
		}
		return !nonePermitted;
	}
	// 是否有 source
	public boolean hashSource() {
		// A null map and an empty map both count as having no sources.
		if (sourceConfig == null || sourceConfig.size() <= 0) {
			return false;
		}
		return true;
	}

	public void setVideoServer(VideoServer videoServer) {
		this.videoServer = videoServer;
	}

	public VideoServer getVideoServer() {
		return videoServer;
	}
	
	public void setSitesListData(SitesListData data) {
		sitesListData = data;
	}

	public SitesListData getSitesListData() {
		return sitesListData;
	}

	/**
	 * Never returns null: a missing map is created empty and kept, even after
	 * setDeviceConfig(null).
	 */
	public HashMap<String, Device> getDeviceConfig() {
		if (deviceConfig == null) {
			deviceConfig = new HashMap<String, Device>();
		}
		return deviceConfig;
	}
	/**
	 * Returns the list itself, so callers add keys to it directly.
	 */
	public ArrayList<String> getZnrDeviceConfigKey() {
		if (ZnrDeviceConfigKey == null) {
			ZnrDeviceConfigKey = new ArrayList<String>();
		}
		return ZnrDeviceConfigKey;
	}

	public void setDeviceConfig(HashMap<String, Device> deviceConfig) {
		this.deviceConfig = deviceConfig;
	}

	public HashMap<String, ExtendedDevice> getExtendedDeviceConfig() {
		if (extendedDeviceConfig == null) {
			extendedDeviceConfig = new HashMap<String, ExtendedDevice>();
		}
		return extendedDeviceConfig;
	}

	public void setExtendedDeviceConfig(HashMap<String, ExtendedDevice> extendedDeviceConfig) {
		this.extendedDeviceConfig = extendedDeviceConfig;
	}

	public HashMap<String, POS> getPOSConfig() {
		if (POSConfig == null) {
			POSConfig = new HashMap<String, POS>();
		}
		return POSConfig;
	}

	public void setPOSConfig(HashMap<String, POS> mPOSConfig) {
		this.POSConfig = mPOSConfig;
	}

	/**
	 * Unlike getDeviceConfig, this lookup does not create the map; it returns null when the map is
	 * unset or the key is absent.
	 */
	public Device getDevice(String key) {
		if (deviceConfig == null) {
			return null;
		}

		return deviceConfig.get(key);
	}

	public void setMapConfig(HashMap<String, Map> mapConfig) {
		this.mapConfig = mapConfig;
	}
	
	public Map getMap(String key) {
		if (mapConfig != null) {
			return mapConfig.get(key);
		}
		return null;
	}

	/**
	 * Unlike the device and source getters, this can return null, because setMapConfig accepts
	 * null and nothing creates the map lazily.
	 */
	public HashMap<String, Map> getMapConfig() {
		return mapConfig;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public void setSourceConfig(HashMap<String, Source> sourceConfig) {
		this.sourceConfig = sourceConfig;
	}

	/**
	 * Gives 0 when no source map has been set, without creating one.
	 */
	public int getSourceSize() {
		if (sourceConfig == null) {
			return 0;
		} else {
			return sourceConfig.size();
		}
	}

	public Source getSource(String key) {
		if (sourceConfig == null) {
			return null;
		}

		return sourceConfig.get(key);
	}

	/**
	 * Creates and keeps an empty map when none is set, so hashSource() still reports false
	 * afterwards.
	 */
	public HashMap<String, Source> getSourceConfig() {
		if (sourceConfig == null) {
			sourceConfig = new HashMap<String, Source>();
		}
		return sourceConfig;
	}

	/**
	 * Returns null only when no source map is set; when a map exists, the key must be present,
	 * because getName() is called on the lookup result.
	 */
	public String getSourceName(String key) {
		if (sourceConfig != null) {
			return sourceConfig.get(key).getName();
		}
		return null;
	}

	public void setViewGroups(HashMap<String, ViewGroup> viewGroups) {
		this.viewGroups = viewGroups;
	}

	public HashMap<String, ViewGroup> getViewGroups() {
		return viewGroups;
	}

	public void setViews(HashMap<String, View> views) {
		this.views = views;
	}

	public HashMap<String, View> getViews() {
		return views;
	}

	public View getView(String key) {
		if (views != null) {
			return views.get(key);
		} else {
			return null;
		}
	}
	/**
	 * These values select the branches of setDevicesList and setChannelPreviewDevicesList, and
	 * they are stored as the type of UserDefinedItem rows.
	 */
	public enum Type {
		All, Source, ViewGroup, View, OnvifDevice, Device, VideoServer, NetworkDIO , Door , LicensePlate  , PlateCamera , POS , DI , DO , Reader , Map , GoogleMap  , Park , Station, WebController};

	public ArrayList<Element> getElementList() {
		return elementList;
	}

	/**
	 * Replaces elementList with a new list for the given scope. "All" lists cameras, then extended
	 * devices each followed by its items, then POS. Source and View take one container's children.
	 * The single-element types look up one element by id; a missing id adds a null entry. Any
	 * other type leaves the list empty.
	 */
	public void setDevicesList(Type type, String id) {
		elementList = new ArrayList<>();
		Log.e("devtrace", "type:" + type);
		if (type == Type.All) {
			// On CMS and BKS, elements come from sources taken in ID order. Children are split
			// into camera, extended-device and POS buckets that keep source order. For example, S1
			// holding camera A and door D with items r1 and r2, and S2 holding camera B and POS P,
			// gives A, B, D, r1, r2, P.
			if (productInfo.getProduct() == ProductInfo.ServerType.CMS || productInfo.getProduct() == ProductInfo.ServerType.BKS) {
				ArrayList<Element> mSourceList = new ArrayList<>();
				for (String key : sourceConfig.keySet()) {
					mSourceList.add(sourceConfig.get(key));
				}
				// The sort takes inclusive bounds 0..size-1, so an empty list passes -1 as the
				// upper bound.
				Sort.ElementSortByID(mSourceList, 0, mSourceList.size() - 1);
				ArrayList<Element> mCameraChildList = new ArrayList<>();
				ArrayList<Element> mNetworkIOChildList = new ArrayList<>();
				ArrayList<Element> mPOSChildList = new ArrayList<>();
				for (int i = 0; i < mSourceList.size(); i++) {
					Source mSource = (Source) mSourceList.get(i);
					ArrayList<Child> mSourceChildList = mSource.getChildList();
					for (int j = 0; j < mSourceChildList.size(); j++) {
						if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.Device) {
							mCameraChildList.add(mSourceChildList.get(j).getElement());
						} else if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.ExtendedDevice) {
							mNetworkIOChildList.add(mSourceChildList.get(j).getElement());
							ExtendedDevice mExtendedDevice = (ExtendedDevice) mSourceChildList.get(j).getElement();
							// An extended device's items are appended right behind it, so each
							// device stays next to its items within the extended-device bucket.
							if (mExtendedDevice.getItems().size() > 0) {
								mNetworkIOChildList.addAll(mExtendedDevice.getItems());
							}
						} else if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.POS) {
							mPOSChildList.add(mSourceChildList.get(j).getElement());
						}
					}
				}
				elementList.addAll(mCameraChildList);
				elementList.addAll(mNetworkIOChildList);
				elementList.addAll(mPOSChildList);
			} else {
				// On other servers, the flat config maps are used; each category is sorted by ID
				// on its own, because HashMap iteration order is unspecified.
				for (String key : deviceConfig.keySet()) {
					Device element = deviceConfig.get(key);
					elementList.add(element);
				}
				Sort.ElementSortByID(elementList, 0, elementList.size() - 1);
				ArrayList<Element> extendedDeviceList = new ArrayList<>();
				ArrayList<Element> extendedDeviceChildList = new ArrayList<>();
				for (String key : extendedDeviceConfig.keySet()) {
					ExtendedDevice extendedDevice = extendedDeviceConfig.get(key);
					extendedDeviceList.add(extendedDevice);
				}
				Sort.ElementSortByID(extendedDeviceList, 0, extendedDeviceList.size() - 1);
				extendedDeviceChildList.addAll(extendedDeviceList);
				for (Element element : extendedDeviceList) {
					ExtendedDevice mExtendedDevice = (ExtendedDevice) element;
					if (mExtendedDevice.getItems().size() > 0) {
						// Inserts each device's items just after it. indexOf finds the device's
						// current position, which moves as earlier items are inserted. For
						// example, [E1, E2] with E1 items [a, b] becomes [E1, a, b, E2]; E2 is
						// then at index 3, and its item c goes to index 4. The loop walks
						// extendedDeviceList, not the list being grown.
						extendedDeviceChildList.addAll(extendedDeviceChildList.indexOf(element) + 1, mExtendedDevice.getItems());
					}
				}
				elementList.addAll(extendedDeviceChildList);
				ArrayList<Element> POSList = new ArrayList<>();
				for (String key : POSConfig.keySet()) {
					POS pos = POSConfig.get(key);
					POSList.add(pos);
				}
				Sort.ElementSortByID(POSList, 0, POSList.size() - 1);
				elementList.addAll(POSList);
			}
		} else if (type == Type.Source) {
			// Uses the same three-bucket ordering as the CMS branch, for one source; the id must
			// name an existing source.
			Source source = getSource(id);
			ArrayList<Child> childList = source.getChildList();
			ArrayList<Element> mCameraChildList = new ArrayList<>();
			ArrayList<Element> mNetworkIOChildList = new ArrayList<>();
			ArrayList<Element> mPOSChildList = new ArrayList<>();
			for (int i = 0; i < childList.size(); i++) {
				if (childList.get(i).getElement().getStructType() == Element.StructType.Device) {
					mCameraChildList.add(childList.get(i).getElement());
				} else if (childList.get(i).getElement().getStructType() == Element.StructType.ExtendedDevice) {
					mNetworkIOChildList.add(childList.get(i).getElement());
					ExtendedDevice mExtendedDevice = (ExtendedDevice) childList.get(i).getElement();
					if (mExtendedDevice.getItems().size() > 0) {
						mNetworkIOChildList.addAll(mExtendedDevice.getItems());
					}
				} else if (childList.get(i).getElement().getStructType() == Element.StructType.POS) {
					mPOSChildList.add(childList.get(i).getElement());
				}
			}
			elementList.addAll(mCameraChildList);
			elementList.addAll(mNetworkIOChildList);
			elementList.addAll(mPOSChildList);
			Log.e("devtrace", "elementList:" + elementList.size());
		} else if (type == Type.View) {
			// Copies the view's children in their stored order, without grouping by type or adding
			// items.
			View view = getView(id);
			ArrayList<Child> childList = view.getChildList();
			for (int i = 0; i < childList.size(); i++) {
				if (childList.get(i).getElement().getStructType() == Element.StructType.ExtendedDevice) {
					ExtendedDevice mExtendedDevice = (ExtendedDevice) childList.get(i).getElement();
				}
				elementList.add(childList.get(i).getElement());
			}
		} else if (type == Type.OnvifDevice) {
			// Builds a placeholder ONVIF camera with zero ports and live-only permission. It is
			// stored under key "0", replacing any entry there; that is the entry the Device branch
			// falls back to when id is null.
			Device device = new Device();
			device.setStructType(Element.StructType.Onvif);
			device.setRTSPPort("0");
			device.setControlPort("0");
			device.setDefaultLive("0");
			DevicePermission mDevicePermission = new DevicePermission();
			mDevicePermission.setPlayback(false);
			mDevicePermission.setLive(true);
			device.setDevicePermission(mDevicePermission);
			deviceConfig.put("0", device);
			elementList.add(device);
		} else if (type == Type.Device || type == Type.VideoServer || type == Type.PlateCamera) {
			// A null id selects the entry stored under "0", which the OnvifDevice branch creates.
			if (id != null) {
				elementList.add(deviceConfig.get(id));
			} else {
				elementList.add(deviceConfig.get("0"));
			}
		} else if (type == Type.Door || type == Type.NetworkDIO || type == Type.LicensePlate) {
			// Looks up one extended device by id; a missing id adds a null entry.
			elementList.add(extendedDeviceConfig.get(id));
		} else if (type == Type.POS) {
			// Goes through getPOSConfig(), so the map exists even when POS data was never set.
			elementList.add(getPOSConfig().get(id));
		}
	}

	/**
	 * Same scopes as setDevicesList(Type, String), with three differences. It clears the search
	 * result flag first. The Source branch keeps child order instead of grouping by type.
	 * Single-device lookups can search inside the source named by item. For types that use item,
	 * item must not be null.
	 */
	public void setDevicesList(Type type, String id,   UserDefinedItem item) {
		// Marks any previous search result as stale, because elementList is about to be replaced.
		if (searchResultPerferences != null) {
			searchResultPerferences.hasResult = false;
		}
		elementList = new ArrayList<>();
		Log.e("devtrace", "type:" + type);
		if (type == Type.All) {
			if (productInfo.getProduct() == ProductInfo.ServerType.CMS || productInfo.getProduct() == ProductInfo.ServerType.BKS) {
				ArrayList<Element> mSourceList = new ArrayList<>();
				for (String key : sourceConfig.keySet()) {
					mSourceList.add(sourceConfig.get(key));
				}
				Sort.ElementSortByID(mSourceList, 0, mSourceList.size() - 1);
				ArrayList<Element> mCameraChildList = new ArrayList<>();
				ArrayList<Element> mNetworkIOChildList = new ArrayList<>();
				ArrayList<Element> mPOSChildList = new ArrayList<>();
				for (int i = 0; i < mSourceList.size(); i++) {
					Source mSource = (Source) mSourceList.get(i);
					ArrayList<Child> mSourceChildList = mSource.getChildList();
					for (int j = 0; j < mSourceChildList.size(); j++) {
						if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.Device) {
							mCameraChildList.add(mSourceChildList.get(j).getElement());
						} else if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.ExtendedDevice) {
							mNetworkIOChildList.add(mSourceChildList.get(j).getElement());
							ExtendedDevice mExtendedDevice = (ExtendedDevice) mSourceChildList.get(j).getElement();
							if (mExtendedDevice.getItems().size() > 0) {
								mNetworkIOChildList.addAll(mExtendedDevice.getItems());
							}
						} else if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.POS) {
							mPOSChildList.add(mSourceChildList.get(j).getElement());
						}
					}
				}
				elementList.addAll(mCameraChildList);
				elementList.addAll(mNetworkIOChildList);
				elementList.addAll(mPOSChildList);
			} else {
				for (String key : deviceConfig.keySet()) {
					Device element = deviceConfig.get(key);
					elementList.add(element);
				}
				Sort.ElementSortByID(elementList, 0, elementList.size() - 1);
				ArrayList<Element> extendedDeviceList = new ArrayList<>();
				ArrayList<Element> extendedDeviceChildList = new ArrayList<>();
				for (String key : extendedDeviceConfig.keySet()) {
					ExtendedDevice extendedDevice = extendedDeviceConfig.get(key);
					extendedDeviceList.add(extendedDevice);
				}
				Sort.ElementSortByID(extendedDeviceList, 0, extendedDeviceList.size() - 1);
				extendedDeviceChildList.addAll(extendedDeviceList);
				for (Element element : extendedDeviceList) {
					ExtendedDevice mExtendedDevice = (ExtendedDevice) element;
					if (mExtendedDevice.getItems().size() > 0) {
						extendedDeviceChildList.addAll(extendedDeviceChildList.indexOf(element) + 1, mExtendedDevice.getItems());
					}
				}
				elementList.addAll(extendedDeviceChildList);
				ArrayList<Element> POSList = new ArrayList<>();
				for (String key : POSConfig.keySet()) {
					POS pos = POSConfig.get(key);
					POSList.add(pos);
				}
				Sort.ElementSortByID(POSList, 0, POSList.size() - 1);
				elementList.addAll(POSList);
			}
		} else if (type == Type.Source) {
			// Keeps the source's child order and places each extended device's items right behind
			// it. For example, children C1, D, C2, with D holding items x and y, give C1, D, x, y,
			// C2.
			Source source = getSource(id);
			ArrayList<Child> childList = source.getChildList();
			for (int i = 0; i < childList.size(); i++) {
				elementList.add(childList.get(i).getElement());
				if (childList.get(i).getElement().getStructType() == Element.StructType.ExtendedDevice) {
					ExtendedDevice mExtendedDevice = (ExtendedDevice) childList.get(i).getElement();
					if (mExtendedDevice.getItems().size() > 0) {
						elementList.addAll(mExtendedDevice.getItems());
					}
				}
			}
		} else if (type == Type.View) {
			View view = getView(id);
			ArrayList<Child> childList = view.getChildList();
			for (int i = 0; i < childList.size(); i++) {
				if (childList.get(i).getElement().getStructType() == Element.StructType.ExtendedDevice) {
					ExtendedDevice mExtendedDevice = (ExtendedDevice) childList.get(i).getElement();
				}
				elementList.add(childList.get(i).getElement());
			}
		} else if (type == Type.Device || type == Type.VideoServer || type == Type.PlateCamera) {
			// A source id of "-1" is treated as no source. Otherwise, every child of that source
			// whose device id equals id is added, which may add none or several. Without a source,
			// the lookup falls back to deviceConfig, with "0" used for a null id.
			if (item.getSourceId() != null && !item.getSourceId().equals("-1")) {
				Source mSource = getSource(item.getSourceId());
				ArrayList<Child> mSourceChildList = mSource.getChildList();
				for (int i = 0; i < mSourceChildList.size(); i++) {
					if (mSourceChildList.get(i).getElement().getDeviceId().equals(id)) {
						elementList.add(mSourceChildList.get(i).getElement());
					}
				}
			} else {
				if (id != null) {
					elementList.add(deviceConfig.get(id));
				} else {
					elementList.add(deviceConfig.get("0"));
				}
			}
		} else if (type == Type.Door || type == Type.NetworkDIO || type == Type.LicensePlate) {
			// Unlike the camera branch, only null means no source here; "-1" is passed to
			// getSource as an ordinary key.
			if (item.getSourceId() != null) {
				Source mSource = getSource(item.getSourceId());
				ArrayList<Child> mSourceChildList = mSource.getChildList();
				for (int i = 0; i < mSourceChildList.size(); i++) {
					if (mSourceChildList.get(i).getElement().getDeviceId().equals(id)) {
						elementList.add(mSourceChildList.get(i).getElement());
					}
				}
			} else {
				elementList.add(extendedDeviceConfig.get(id));
			}
		} else if (type == Type.POS) {
			elementList.add(getPOSConfig().get(id));
		}
	}

	/**
	 * Builds rows for a channel picker that filter a scope by the selected tab. It resets the
	 * search result flag and leaves elementList untouched. isTopTier keeps nested rows, with
	 * sub-rows attached as children. Otherwise each device's sub-rows are spliced into the flat
	 * list after it. Combinations not handled below return an empty list.
	 */
	public ArrayList<UserDefinedItem> setChannelPreviewDevicesList(Type type, TabItem.TabItemDeviceType SelectPageType, String id, boolean isTopTier) {
		if (searchResultPerferences != null) {
			searchResultPerferences.hasResult = false;
		}
		ArrayList<UserDefinedItem> mUserDefinedChannelList = new ArrayList<>();
		if (type == Type.All) {
			// On CMS and BKS, each source in ID order gets a PARENT_ITEM row, plus CHILD_ITEM rows
			// for its children that match the tab; each child row is tagged with the source id.
			if (productInfo.getProduct() == ProductInfo.ServerType.CMS || productInfo.getProduct() == ProductInfo.ServerType.BKS) {
				ArrayList<Element> mSourceList = new ArrayList<>();
				for (String key : sourceConfig.keySet()) {
					mSourceList.add(sourceConfig.get(key));
				}
				Sort.ElementSortByID(mSourceList, 0, mSourceList.size() - 1);
				for (int i = 0; i < mSourceList.size(); i++) {
					ArrayList<UserDefinedItem> mChildItem = new ArrayList<UserDefinedItem>();
					Source mSource = (Source) mSourceList.get(i);
					UserDefinedItem mSourceItem = new UserDefinedItem();
					mSourceItem.setType(Type.Source);
					mSourceItem.setId(mSource.getId());
					mSourceItem.setAdapterType(UserDefinedItem.PARENT_ITEM);
					mSourceItem.setName(mSource.getName());
					ArrayList<Child> mSourceChildList = mSource.getChildList();
					for (int j = 0; j < mSourceChildList.size(); j++) {
						// The Camera tab keeps only children with struct type Device, and uses
						// their device id as the row id.
						if (SelectPageType == TabItem.TabItemDeviceType.Camera) {
							if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.Device) {
								UserDefinedItem mItem = new UserDefinedItem();
								mItem.setType(Type.Device);
								mItem.setId(mSourceChildList.get(j).getElement().getDeviceId());
								mItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
								mItem.setName(mSourceChildList.get(j).getElement().getName());
								mItem.setElement(mSourceChildList.get(j).getElement());
								mItem.setSourceId(mSource.getId());
								mChildItem.add(mItem);
							}
						} else if (SelectPageType == TabItem.TabItemDeviceType.AccessControl || SelectPageType == TabItem.TabItemDeviceType.NetworkDIO || SelectPageType == TabItem.TabItemDeviceType.LicensePlate || SelectPageType == TabItem.TabItemDeviceType.Park) {
							// An extended device matches when its type name equals the tab name;
							// the AccessControl tab also accepts Door devices, whose type name
							// differs. For example, the NetworkDIO tab matches the NetworkDIO type
							// by name.
							if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.ExtendedDevice) {

								ArrayList<UserDefinedItem> mSubItems = new ArrayList<UserDefinedItem>();
								ExtendedDevice mExtendedDevice = (ExtendedDevice) mSourceChildList.get(j).getElement();
								if (SelectPageType.name().equals(mExtendedDevice.getExtendedDeviceType().name()) || (SelectPageType == TabItem.TabItemDeviceType.AccessControl && (mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door))) {
									UserDefinedItem mItem = new UserDefinedItem();
									Log.e("devtrace", "mExtendedDevice:" + mExtendedDevice.getName());
									Log.e("devtrace", "mSource.getSourceId:" + mSource.getId());
									mItem.setType(mExtendedDevice.getExtendedDeviceType().name());
									mItem.setId(mExtendedDevice.getDeviceId());
									mItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
									mItem.setName(mExtendedDevice.getName());
									mItem.setElement(mExtendedDevice);
									mItem.setSourceId(mSource.getId());
									// Each item becomes a CHILD_child_ITEM row whose parentId is
									// the parent's device id. contains() uses UserDefinedItem's
									// equals to skip duplicates, and the sub-rows are then sorted.
									for (Item mMItem : mExtendedDevice.getItems()) {
										UserDefinedItem mSubItem = new UserDefinedItem();
										mSubItem.setType(mMItem.getItemType().name());
										mSubItem.setId(mMItem.getId());
										mSubItem.setName(mMItem.getName());
										mSubItem.setAdapterType(UserDefinedItem.CHILD_child_ITEM);
										mSubItem.setElement(mMItem);
										mSubItem.setParentId(mExtendedDevice.getDeviceId());
										mSubItem.setSourceId(mSource.getId());
										if (!mSubItems.contains(mSubItem)) {
											mSubItems.add(mSubItem);
										}
									}
									Sort.UserDefinedItemSort(mSubItems, 0, mSubItems.size() - 1);
									mItem.setChildItem(mSubItems);
									mChildItem.add(mItem);
								}
							}
						} else if (SelectPageType == TabItem.TabItemDeviceType.Pos) {
							if (mSourceChildList.get(j).getElement().getStructType() == Element.StructType.POS) {
								UserDefinedItem mItem = new UserDefinedItem();
								mItem.setType(mSourceChildList.get(j).getElement().getStructType().toString());
								mItem.setId(mSourceChildList.get(j).getElement().getDeviceId());
								mItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
								mItem.setName(mSourceChildList.get(j).getElement().getName());
								mItem.setElement(mSourceChildList.get(j).getElement());
								mItem.setSourceId(mSource.getId());
								mChildItem.add(mItem);
							}
						}
					}
					// A top-tier source row is added only when it has matching children. It is
					// marked expanded and followed by those children, which are also attached to
					// it, so sources with nothing for this tab disappear.
					if (isTopTier) {
						if (mChildItem.size() > 0) {
							Sort.UserDefinedItemIDSort(mChildItem);
							mSourceItem.setChildItem(mChildItem);
							mSourceItem.setExpand(true);
							mUserDefinedChannelList.add(mSourceItem);
							mUserDefinedChannelList.addAll(mChildItem);
						}
					} else {
						// In the non-top-tier case, no source row is emitted; only the source's
						// sorted children are added.
						Sort.UserDefinedItemIDSort(mChildItem);
						// Sub-rows are spliced in only for the AccessControl, NetworkDIO and
						// LicensePlate tabs; Park rows keep their items only as attached children.
						if (SelectPageType == TabItem.TabItemDeviceType.AccessControl || SelectPageType == TabItem.TabItemDeviceType.NetworkDIO || SelectPageType == TabItem.TabItemDeviceType.LicensePlate) {
							ArrayList<UserDefinedItem> mUserDefinedItemList = new ArrayList<>(mChildItem);

							for (UserDefinedItem item : mChildItem) {
								if (item.getChildItem().size() > 0) {

									// Splices the sub-rows right after their parent's current
									// position, using the same shifting-indexOf technique as in
									// setDevicesList. The loop walks mChildItem, so the list being
									// grown is never iterated.
									mUserDefinedItemList.addAll(mUserDefinedItemList.indexOf(item) + 1, item.getChildItem());
								}
							}
							mChildItem = mUserDefinedItemList;
						}
						mUserDefinedChannelList.addAll(mChildItem);
					}
				}
			} else {
				// On other servers, the Camera tab returns at once with one CHILD_ITEM row per
				// camera, sorted by ID, and no nesting.
				if (SelectPageType == TabItem.TabItemDeviceType.Camera) {
					for (String key : deviceConfig.keySet()) {
						Device mDevice = deviceConfig.get(key);
						UserDefinedItem mDeviceItem = new UserDefinedItem();
						mDeviceItem.setType(Type.Device);
						mDeviceItem.setId(mDevice.getId());
						mDeviceItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
						mDeviceItem.setName(mDevice.getName());
						mDeviceItem.setElement(mDevice);
						mUserDefinedChannelList.add(mDeviceItem);
					}
					Sort.UserDefinedItemIDSort(mUserDefinedChannelList);
					return mUserDefinedChannelList;
				} else if (SelectPageType == TabItem.TabItemDeviceType.AccessControl || SelectPageType == TabItem.TabItemDeviceType.NetworkDIO || SelectPageType == TabItem.TabItemDeviceType.LicensePlate || SelectPageType == TabItem.TabItemDeviceType.Park) {
					// size counts the matching devices in HashMap iteration order, before sorting.
					// Each device's sub-rows get that count as parentId: "0" for the first match,
					// "1" for the second. This differs from the CMS branch, which uses the
					// parent's device id.
					int size = 0;
					for (String key : extendedDeviceConfig.keySet()) {
						ExtendedDevice mExtendeDevice = extendedDeviceConfig.get(key);
						ArrayList<UserDefinedItem> mSubItems = new ArrayList<UserDefinedItem>();
						if (SelectPageType.name().equals(mExtendeDevice.getExtendedDeviceType().name()) || (SelectPageType == TabItem.TabItemDeviceType.AccessControl && (mExtendeDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door))) {
							UserDefinedItem mDeviceItem = new UserDefinedItem();
							mDeviceItem.setType(mExtendeDevice.getExtendedDeviceType().name());
							mDeviceItem.setId(mExtendeDevice.getId());
							mDeviceItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
							mDeviceItem.setName(mExtendeDevice.getName());
							mDeviceItem.setElement(mExtendeDevice);
							for (Item mMItem : mExtendeDevice.getItems()) {
								UserDefinedItem mSubItem = new UserDefinedItem();
								mSubItem.setType(mMItem.getItemType().name());
								mSubItem.setId(mMItem.getId());
								mSubItem.setName(mMItem.getName());
								mSubItem.setAdapterType(UserDefinedItem.CHILD_child_ITEM);
								mSubItem.setElement(mMItem);
								// The index is assigned before the list is sorted, so after
								// sorting it need not equal a row's position.
								mSubItem.setParentId(String.valueOf(size));
								if (!mSubItems.contains(mSubItem)) {
									mSubItems.add(mSubItem);
								}
							}
							mDeviceItem.setChildItem(mSubItems);
							mUserDefinedChannelList.add(mDeviceItem);
							size++;
						}
					}

					// Top tier returns the device rows with their items attached only as children.
					if (isTopTier) {
						Sort.UserDefinedItemIDSort(mUserDefinedChannelList);
						return mUserDefinedChannelList;
					} else {
						// Non-top tier splices the sub-rows after each device. Unlike the CMS
						// branch, this path covers the Park tab as well.
						Sort.UserDefinedItemIDSort(mUserDefinedChannelList);
						ArrayList<UserDefinedItem> mUserDefinedChannelListTmp = new ArrayList<>(mUserDefinedChannelList);
						for (UserDefinedItem item : mUserDefinedChannelList) {

							if (item.getChildItem().size() > 0) {

								mUserDefinedChannelListTmp.addAll(mUserDefinedChannelListTmp.indexOf(item) + 1, item.getChildItem());
							}
						}
						mUserDefinedChannelList = mUserDefinedChannelListTmp;
						return mUserDefinedChannelList;
					}
				} else if (SelectPageType == TabItem.TabItemDeviceType.Pos) {
					// The POS tab adds one row per terminal, using the struct type name as the row
					// type, then sorts by ID and returns.
					ArrayList<UserDefinedItem> mPosUserDefinedListTmp = new ArrayList<>();
					for (String key : POSConfig.keySet()) {
						POS pos = POSConfig.get(key);
						UserDefinedItem mValue = new UserDefinedItem();
						mValue.setType(pos.getStructType().toString());
						mValue.setId(pos.getId());
						mValue.setAdapterType(UserDefinedItem.CHILD_ITEM);
						mValue.setName(pos.getName());
						mValue.setElement(pos);
						mUserDefinedChannelList.add(mValue);
					}
					Sort.UserDefinedItemIDSort(mUserDefinedChannelList);
					return mUserDefinedChannelList;
				}
			}
		} else if (type == Type.Source) {
			// This branch does not check the server type; it reads the named source directly, and
			// the id must exist.
			Source source = getSource(id);
			ArrayList<Child> childList = source.getChildList();
			for (int i = 0; i < childList.size(); i++) {
				if (SelectPageType == TabItem.TabItemDeviceType.Camera) {
					if (childList.get(i).getElement().getStructType() == Element.StructType.Device) {
						UserDefinedItem mDeviceItem = new UserDefinedItem();
						mDeviceItem.setType(Type.Device);
						mDeviceItem.setId(childList.get(i).getElement().getDeviceId());
						mDeviceItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
						mDeviceItem.setName(childList.get(i).getElement().getName());
						mDeviceItem.setElement(childList.get(i).getElement());
						mUserDefinedChannelList.add(mDeviceItem);
					}
				} else if (SelectPageType == TabItem.TabItemDeviceType.AccessControl || SelectPageType == TabItem.TabItemDeviceType.NetworkDIO || SelectPageType == TabItem.TabItemDeviceType.LicensePlate || SelectPageType == TabItem.TabItemDeviceType.Park) {
					if (childList.get(i).getElement().getStructType() == Element.StructType.ExtendedDevice) {

						ArrayList<UserDefinedItem> mSubItems = new ArrayList<UserDefinedItem>();
						ExtendedDevice mExtendedDevice = (ExtendedDevice) childList.get(i).getElement();
						if (SelectPageType.name().equals(mExtendedDevice.getExtendedDeviceType().name()) || (SelectPageType == TabItem.TabItemDeviceType.AccessControl && (mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door))) {
							UserDefinedItem mDeviceItem = new UserDefinedItem();
							mDeviceItem.setType(mExtendedDevice.getExtendedDeviceType().name());
							mDeviceItem.setId(mExtendedDevice.getDeviceId());
							mDeviceItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
							mDeviceItem.setName(mExtendedDevice.getName());
							mDeviceItem.setElement(mExtendedDevice);

							for (Item mMItem : mExtendedDevice.getItems()) {
								UserDefinedItem mSubItem = new UserDefinedItem();
								mSubItem.setType(mMItem.getItemType().name());
								mSubItem.setId(mMItem.getId());
								mSubItem.setName(mMItem.getName());
								mSubItem.setAdapterType(UserDefinedItem.CHILD_child_ITEM);
								mSubItem.setElement(mMItem);
								// Every sub-row in this branch gets parentId "0", whichever device
								// it belongs to.
								mSubItem.setParentId(String.valueOf(0));
								if (!mSubItems.contains(mSubItem)) {
									mSubItems.add(mSubItem);
								}
							}
							mDeviceItem.setChildItem(mSubItems);
							mUserDefinedChannelList.add(mDeviceItem);
						}
					}
				} else if (SelectPageType == TabItem.TabItemDeviceType.Pos) {
					if (childList.get(i).getElement().getStructType() == Element.StructType.POS) {
						UserDefinedItem mItem = new UserDefinedItem();
						mItem.setType(childList.get(i).getElement().getStructType().toString());
						mItem.setId(childList.get(i).getElement().getId());
						mItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
						mItem.setName(childList.get(i).getElement().getName());
						mItem.setElement(childList.get(i).getElement());
						mUserDefinedChannelList.add(mItem);
					}
				}
			}
			// Only the top-tier path sorts here; the non-top-tier list keeps the source's child
			// order.
			if (isTopTier) {
				Sort.UserDefinedItemIDSort(mUserDefinedChannelList);
			} else if (SelectPageType == TabItem.TabItemDeviceType.AccessControl || SelectPageType == TabItem.TabItemDeviceType.NetworkDIO || SelectPageType == TabItem.TabItemDeviceType.LicensePlate) {
				// Same splice as above, limited to the AccessControl, NetworkDIO and LicensePlate
				// tabs; Park and the others are left flat.
				ArrayList<UserDefinedItem> mSelectedList = new ArrayList<>(mUserDefinedChannelList);
				for (UserDefinedItem item : mUserDefinedChannelList) {
					if (item.getChildItem().size() > 0) {
						mSelectedList.addAll(mSelectedList.indexOf(item) + 1, item.getChildItem());
					}
				}
				mUserDefinedChannelList = mSelectedList;
			}

		} else if (type == Type.View) {

			// Every child of the view becomes a row, whatever the tab. The row type is the
			// extended device type, the item type, or otherwise the struct type name.
			View view = getView(id);
			ArrayList<Child> childList = view.getChildList();
			for (int i = 0; i < childList.size(); i++) {
				UserDefinedItem mItem = new UserDefinedItem();
				if (childList.get(i).getElement().getStructType() == Element.StructType.ExtendedDevice) {
					ExtendedDevice mExtendedDevice = (ExtendedDevice) childList.get(i).getElement();
					mItem.setType(mExtendedDevice.getExtendedDeviceType().name());
				} else if (childList.get(i).getElement().getStructType() == Element.StructType.Item) {
					Item mItem1 = (Item) childList.get(i).getElement();
					mItem.setType(mItem1.getItemType().name());
				} else {
					mItem.setType(childList.get(i).getElement().getStructType().name());
				}
				// The device id is preferred as the row id, and the element id is used when the
				// device id is null.
				if (childList.get(i).getElement().getDeviceId() != null) {
					mItem.setId(childList.get(i).getElement().getDeviceId());
				} else {
					mItem.setId(childList.get(i).getElement().getId());
				}
				mItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
				mItem.setName(childList.get(i).getElement().getName());
				mItem.setElement(childList.get(i).getElement());
				// Keeps the view's Child entry on the row as well as the element.
				mItem.setChild(childList.get(i));
				mUserDefinedChannelList.add(mItem);
			}
		}
		// Also reached for combinations that matched no branch above, such as a Type other than
		// All, Source or View; those return an empty list.
		return mUserDefinedChannelList;

	}
	/**
	 * Puts one item of one extended device into elementList, for DI, DO, Reader and PlateCamera.
	 * Any other type leaves elementList empty. For the listed types, id must name an existing
	 * extended device.
	 */
	public void setDevicesList(Type type, String id, String itemId) {
		if (searchResultPerferences != null) {
			searchResultPerferences.hasResult = false;
		}
		elementList = new ArrayList<>();
		if (type == Type.DI || type == Type.DO || type == Type.Reader || type == Type.PlateCamera) {
			elementList.add(extendedDeviceConfig.get(id).getItem(itemId));
		}
	}
	/**
	 * elementList becomes the list the group returns, and the device config the group's devices,
	 * which the overview's grid is built from.
	 */
	public void setDevicesList(CloudGroup group) {
		elementList = group.getDeviceList();
		// The previous device map is discarded, not merged; each group element must be a Device
		// for the cast, and a repeated id keeps the last element.
		deviceConfig = new HashMap<String, Device>();
		for (Element element : elementList) {
			deviceConfig.put(element.getId(), (Device) element);
		}
	}
	// Utility Module
	private ArrayList<UserDefinedItem> userDefinedList;
	/**
	 * These cached results are built on first use by their getters and nulled by init();
	 * userDefinedListGoogleMap and userDefinedListEMap are also nulled there.
	 */
	private ArrayList<UserDefinedItem> userExandDefinedList;
	private ArrayList<UserDefinedItem> userSearchDefinedList;
	private ArrayList<UserDefinedItem> userDefinedListGoogleMap;
	private ArrayList<UserDefinedItem> userDefinedListEMap;
	private ArrayList<UserDefinedItem> userDefinedListItemSub;
	/**
	 * Shared scratch lists, reassigned by each of the three builders. After one builder runs, they
	 * hold that builder's content until another run replaces them.
	 */
	private ArrayList<UserDefinedItem> userDefinedListTmp;
	private ArrayList<UserDefinedItem> userDefinedListPosTmp;
	private ArrayList<UserDefinedItem> userDefinedListItemDI;
	private ArrayList<UserDefinedItem> userDefinedListItemDO;
	private ArrayList<UserDefinedItem> userDefinedListItemReader;
	private ArrayList<UserDefinedItem> userDefinedListExtendNetWork;
	private ArrayList<UserDefinedItem> userDefinedListExtendDoor;
	private ArrayList<UserDefinedItem> userDefinedListExtendLicensePlate;
	private ArrayList<UserDefinedItem> userDefinedListExtendLicensePlateSub;

	/**
	 * Builds the list once and then returns the cached copy until init() clears it. When there is
	 * no permitted device data, the list is built only if maps exist; otherwise null is returned,
	 * not an empty list, and the next call tries again.
	 */
	public ArrayList<UserDefinedItem> getUserDefinedList(Context context) {

		if (userDefinedList == null) {
			if (!hasDeviceData()) {
				if (mapConfig != null && mapConfig.size() > 0) {
					setUserDefinedList(context);
				}
			} else {
				setUserDefinedList(context);
			}
		}
		return userDefinedList;
	}

	/**
	 * Same lazy build and null result as getUserDefinedList, for the list grouped by view group.
	 */
	public ArrayList<UserDefinedItem> getExtandUserDefinedList(Context context) {
		if (userExandDefinedList == null) {
			if (!hasDeviceData()) {
				if (mapConfig != null && mapConfig.size() > 0) {
					setExtandUserDefinedList(context);
				}
			} else {
				setExtandUserDefinedList(context);
			}
		}
		return userExandDefinedList;
	}
	/**
	 * Same lazy build and null result as getUserDefinedList, for the flat search list.
	 */
	public ArrayList<UserDefinedItem> getSearchUserDefinedList(Context context) {
		if (userSearchDefinedList == null) {
			if (!hasDeviceData()) {
				if (mapConfig != null && mapConfig.size() > 0) {
					setSearchUserDefinedList(context);
				}
			} else {
				setSearchUserDefinedList(context);
			}
		}
		return userSearchDefinedList;
	}
	/**
	 * Produces a flat menu in this order: an optional All row, sources (on CMS and BKS), non-empty
	 * views, cameras, doors, readers, network DIO, DI, DO, license plate devices, plate cameras
	 * and POS. Each group is sorted on its own. Views with no children are removed from the views
	 * map as a side effect.
	 */
	private void setUserDefinedList(Context context) {
		userDefinedList = new ArrayList<>();
		if (productInfo.getProduct() == ProductInfo.ServerType.CMS || productInfo.getProduct() == ProductInfo.ServerType.BKS) {
			for (String key : sourceConfig.keySet()) {
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(Type.Source);
				mUserDefinedItem.setId(key);
				mUserDefinedItem.setName(sourceConfig.get(key).getName());
				userDefinedList.add(mUserDefinedItem);
			}
			Sort.UserDefinedItemSort_CMS(userDefinedList, 0, userDefinedList.size() - 1);
		}
		// Marks where the view rows start, so that the view sort covers only that range and leaves
		// the sorted source rows in front.
		int mUserDefinedListTmpPosition = userDefinedList.size();
		ArrayList<String> remAppendKey = new ArrayList<String>();
		if (views != null) {
			for (String key : views.keySet()) {
				ArrayList<Child> childList = views.get(key).getChildList();
				if (childList != null && childList.size() != 0) {
					UserDefinedItem mUserDefinedItem = new UserDefinedItem();
					mUserDefinedItem.setType(Type.View);
					mUserDefinedItem.setId(key);
					mUserDefinedItem.setName(views.get(key).getName());
					mUserDefinedItem.setViewType(views.get(key).getType());
					userDefinedList.add(mUserDefinedItem);
				} else {
					remAppendKey.add(key);
				}
				// Runs after each key, re-sorting the view range so far; only the final pass
				// decides the order.
				Sort.UserDefinedItemSort(userDefinedList, mUserDefinedListTmpPosition, userDefinedList.size() - 1);
			}
		}
		if (deviceConfig != null) {
			userDefinedListTmp = new ArrayList<>();
			// Camera rows use the map key as the row id and keep the Device as their element.
			for (String key : deviceConfig.keySet()) {
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(Type.Device);
				mUserDefinedItem.setId(key);
				mUserDefinedItem.setName(deviceConfig.get(key).getName());
				mUserDefinedItem.setElement(deviceConfig.get(key));
				userDefinedListTmp.add(mUserDefinedItem);
			}
			Sort.UserDefinedItemSort(userDefinedListTmp, 0, userDefinedListTmp.size() - 1);
		}
		if (extendedDeviceConfig != null) {
			Iterator<String> iterator = extendedDeviceConfig.keySet().iterator();
			userDefinedListExtendNetWork = new ArrayList<>();
			userDefinedListExtendDoor = new ArrayList<>();
			userDefinedListExtendLicensePlate = new ArrayList<>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(this.extendedDeviceConfig.get(key).getExtendedDeviceType().name());
				mUserDefinedItem.setId(key);
				mUserDefinedItem.setName(this.extendedDeviceConfig.get(key).getName());
				mUserDefinedItem.setElement(this.extendedDeviceConfig.get(key));
				// Only NetworkDIO, Door and LicensePlate devices get rows here; other
				// extended-device types are skipped.
				switch (extendedDeviceConfig.get(key).getExtendedDeviceType()) {
				case NetworkDIO:
					userDefinedListExtendNetWork.add(mUserDefinedItem);
					break;
				case Door:
					userDefinedListExtendDoor.add(mUserDefinedItem);
					break;
				case LicensePlate:
					userDefinedListExtendLicensePlate.add(mUserDefinedItem);
					break;
				default:
					break;
				}
			}
			Sort.UserDefinedItemSort(userDefinedListExtendNetWork, 0, userDefinedListExtendNetWork.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListExtendDoor, 0, userDefinedListExtendDoor.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListExtendLicensePlate, 0, userDefinedListExtendLicensePlate.size() - 1);
		}
		// getPOSConfig() creates the map when it is missing, so this block always runs.
		if (getPOSConfig() != null) {
			Iterator<String> iterator = POSConfig.keySet().iterator();
			userDefinedListPosTmp = new ArrayList<>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(Type.POS);
				mUserDefinedItem.setId(key);
				mUserDefinedItem.setName(POSConfig.get(key).getName());
				mUserDefinedItem.setElement(POSConfig.get(key));
				userDefinedListPosTmp.add(mUserDefinedItem);
			}
			Sort.UserDefinedItemSort(userDefinedListPosTmp, 0, userDefinedListPosTmp.size() - 1);
		}
		if (extendedDeviceConfig != null) {
			Iterator<String> iterator = extendedDeviceConfig.keySet().iterator();
			userDefinedListItemDI = new ArrayList<>();
			userDefinedListItemDO = new ArrayList<>();
			userDefinedListItemReader = new ArrayList<>();
			userDefinedListExtendLicensePlateSub = new ArrayList<>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Items from all extended devices are pooled into one list per item type, and
				// contains() drops duplicates. Item types other than the four listed get no row.
				for (Item item : extendedDeviceConfig.get(key).getItems()) {
					UserDefinedItem mSubItem = new UserDefinedItem();
					mSubItem.setType(item.getItemType().name());
					mSubItem.setId(item.getId());
					mSubItem.setName(item.getName());
					mSubItem.setElement(item);
					switch (item.getItemType()) {
					case Reader:
						if (!userDefinedListItemReader.contains(mSubItem)) {
							userDefinedListItemReader.add(mSubItem);
						}
						break;
					case DI:
						if (!userDefinedListItemDI.contains(mSubItem)) {
							userDefinedListItemDI.add(mSubItem);
						}
						break;
					case DO:
						if (!userDefinedListItemDO.contains(mSubItem)) {
							userDefinedListItemDO.add(mSubItem);
						}
						break;
					case PlateCamera:
						if (!userDefinedListExtendLicensePlateSub.contains(mSubItem)) {
							userDefinedListExtendLicensePlateSub.add(mSubItem);
						}
						break;
					default:
						break;
					}
				}
			}
			Sort.UserDefinedItemSort(userDefinedListExtendLicensePlateSub, 0, userDefinedListExtendLicensePlateSub.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListItemDI, 0, userDefinedListItemDI.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListItemDO, 0, userDefinedListItemDO.size() - 1);
			Sort.UserDefinedItemSort(userDefinedListItemReader, 0, userDefinedListItemReader.size() - 1);
		}
		// Empty views are removed only after iteration, because removing keys inside the keySet
		// loop would break that loop. They are removed from the shared views map, so hasViews()
		// and later builders no longer see them.
		for (int i = 0; i < remAppendKey.size(); i++) {

			views.remove(remAppendKey.get(i));
		}

		// This concatenation order is the order the menu shows after the sources and views.
		userDefinedList.addAll(userDefinedListTmp);
		userDefinedList.addAll(userDefinedListExtendDoor);
		userDefinedList.addAll(userDefinedListItemReader);

		userDefinedList.addAll(userDefinedListExtendNetWork);
		userDefinedList.addAll(userDefinedListItemDI);
		userDefinedList.addAll(userDefinedListItemDO);
		userDefinedList.addAll(userDefinedListExtendLicensePlate);
		userDefinedList.addAll(userDefinedListExtendLicensePlateSub);
		userDefinedList.addAll(userDefinedListPosTmp);
		// On CMS the "All" entry needs at least one source
		if (hasDeviceData() && !(getProductInfo().getProduct() == ProductInfo.ServerType.CMS && (sourceConfig == null || sourceConfig.size() <= 0))) {
			// The server-type test names CMS only, so a BKS server with no sources still gets the
			// All row. The row always goes to index 0 with id "0", a localized name and view type
			// "Public".
			UserDefinedItem mAllItem = new UserDefinedItem();
			mAllItem.setType(Type.All);
			mAllItem.setId("0");
			mAllItem.setName(context.getString(R.string.AllcameraSectionStr));
			mAllItem.setViewType("Public");
			userDefinedList.add(0, mAllItem);
		}
	}

	/**
	 * Builds a two-level menu. Each view group that contains at least one non-empty view becomes a
	 * PARENT_ITEM row, with its views as sorted children. The groups are sorted, CMS or BKS
	 * sources follow, and the All row comes first. Views whose group id matches no view group are
	 * left out.
	 */
	private void setExtandUserDefinedList(Context context) {
		userExandDefinedList = new ArrayList<>();
		ArrayList<UserDefinedItem> cmsSoureList = new ArrayList<>();
		if (productInfo.getProduct() == ProductInfo.ServerType.CMS || productInfo.getProduct() == ProductInfo.ServerType.BKS) {
			for (String key : sourceConfig.keySet()) {
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(Type.Source);
				mUserDefinedItem.setId(key);
				mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
				mUserDefinedItem.setName(sourceConfig.get(key).getName());
				cmsSoureList.add(mUserDefinedItem);
			}
			Sort.UserDefinedItemSort_CMS(cmsSoureList, 0, cmsSoureList.size() - 1);
		}
		int mUserDefinedListTmpPosition = userExandDefinedList.size();
		ArrayList<String> remAppendKey = new ArrayList<String>();
		if (viewGroups != null) {
			for (String key : viewGroups.keySet()) {
				ViewGroup mViewGroup = viewGroups.get(key);
				ArrayList<UserDefinedItem> mViewItem = new ArrayList<>();
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(Type.ViewGroup);
				mUserDefinedItem.setId(key);
				mUserDefinedItem.setName(viewGroups.get(key).getName());
				mUserDefinedItem.setAdapterType(UserDefinedItem.PARENT_ITEM);
				mUserDefinedItem.setViewType(viewGroups.get(key).getGroupType());
				if (views != null) {
					for (String key_View : views.keySet()) {
						View mView = views.get(key_View);
						ArrayList<Child> childList = mView.getChildList();
						// A view belongs to a group when its group id equals the group's id. Empty
						// views of that group are queued for removal from the views map.
						if (mViewGroup.getId().equals(mView.getGroupId())) {
							if (childList != null && childList.size() != 0) {
								if (childList != null && childList.size() > 0) {
									UserDefinedItem mSub_UserDefinedItem = new UserDefinedItem();
									mSub_UserDefinedItem.setType(Type.View);
									mSub_UserDefinedItem.setId(key_View);
									mSub_UserDefinedItem.setName(views.get(key_View).getName());
									mSub_UserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
									mSub_UserDefinedItem.setViewType(views.get(key_View).getType());
									mViewItem.add(mSub_UserDefinedItem);

								}
							} else {
								remAppendKey.add(key_View);
							}
						}
					}
					if (mViewItem.size() > 0) {
						Sort.UserDefinedItemSort(mViewItem, 0, mViewItem.size() - 1);
						mUserDefinedItem.setChildItem(mViewItem);
					}
				}
				// A group is added only when it gathered at least one view, so with no views map
				// no groups appear at all.
				if (mViewItem.size() > 0) {
					userExandDefinedList.add(mUserDefinedItem);
				}
			}
			Sort.UserDefinedItemSort(userExandDefinedList, 0, userExandDefinedList.size() - 1);
		}
		// Sources go after the sorted groups; the sort above does not reach them, so they keep the
		// order from UserDefinedItemSort_CMS.
		if (productInfo.getProduct() == ProductInfo.ServerType.CMS || productInfo.getProduct() == ProductInfo.ServerType.BKS) {
			userExandDefinedList.addAll(cmsSoureList);
		}
		// As in setUserDefinedList, the empty views are removed from the shared views map only
		// after iteration.
		for (int i = 0; i < remAppendKey.size(); i++) {
			views.remove(remAppendKey.get(i));
		}
		// On CMS the "All" entry needs at least one source
		if (hasDeviceData() && !(getProductInfo().getProduct() == ProductInfo.ServerType.CMS && (sourceConfig == null || sourceConfig.size() <= 0))) {
			UserDefinedItem mAllItem = new UserDefinedItem();
			mAllItem.setType(Type.All);
			mAllItem.setId("0");
			mAllItem.setName(context.getString(R.string.AllcameraSectionStr));
			mAllItem.setViewType("Public");
			mAllItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
			userExandDefinedList.add(0, mAllItem);
		}
	}

	/**
	 * Builds the flat search list. On other servers, the order is views, cameras, doors, readers,
	 * network DIO, DI, DO, license plate, plate cameras, POS, e-maps, then Google maps. On CMS and
	 * BKS, views and maps come first, followed by one block per source that holds only that
	 * source's elements. Empty views are removed from the views map at the end.
	 */
	private void setSearchUserDefinedList(Context context) {
		userSearchDefinedList = new ArrayList();
		ArrayList<String> remAppendKey = new ArrayList();
		// Both server types collect maps from the children of each non-empty view.
		if (productInfo.getProduct() != ProductInfo.ServerType.CMS && productInfo.getProduct() != ProductInfo.ServerType.BKS) {
			if (views != null) {
				Iterator<String> viewKeyIterator = views.keySet().iterator();
				userDefinedListGoogleMap = new ArrayList();
				userDefinedListEMap = new ArrayList();

				while (viewKeyIterator.hasNext()) {
					String view_key = viewKeyIterator.next();
					ArrayList<Child> childList = views.get(view_key).getChildList();
					if (childList != null && childList.size() != 0) {
						UserDefinedItem mUserDefinedItem = new UserDefinedItem();
						mUserDefinedItem.setType(Type.View);
						mUserDefinedItem.setId(view_key);
						mUserDefinedItem.setName(views.get(view_key).getName());
						mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
						mUserDefinedItem.setViewType(views.get(view_key).getType());
						userSearchDefinedList.add(mUserDefinedItem);
						Iterator<Child> childIterator = childList.iterator();

						while (childIterator.hasNext()) {
							Child child = childIterator.next();
							// A Google map row takes the view key as its id, because the map is
							// tied to its view; an e-map row keeps the map element's own id. Both
							// record the view key.
							if (child.getElement().getStructType() == Element.StructType.GoogleMap || child.getElement().getStructType() == Element.StructType.Map) {
								UserDefinedItem mMapItem = new UserDefinedItem();
								mMapItem.setType(child.getElement().getStructType().name());
								if (child.getElement().getStructType() == Element.StructType.GoogleMap) {
									mMapItem.setId(view_key);
								} else {
									mMapItem.setId(child.getElement().getId());
								}

								mMapItem.setViewId(view_key);
								mMapItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
								mMapItem.setElement(child.getElement());
								if (child.getElement().getStructType() == Element.StructType.GoogleMap) {
									GoogleMapView mGMView = (GoogleMapView) child.getElement();
									String valueStr = mGMView.getName();
									// A tracking Google map is labeled after its target. For
									// example, a map named Route tracking item Reader1 on device
									// Gate, with device id 3, under source S2 named North, becomes
									// "S2 North-3 Gate Reader1". With no source, the map name
									// stays as a prefix, and the parent's id is used instead of
									// its device id.
									if (mGMView.getGoogleMapMode() == GoogleMapMode.Tracking && mGMView.getTrackingTarget() != null) {
										Element mElement = mGMView.getTrackingTarget();
										Source source;
										String appendName;
										if (mElement.getStructType() == Element.StructType.Item) {
											Item mItem = (Item) mElement;
											if (mElement.getSourceId() != null) {
												// Resolves the source through the shared instance;
												// the target's source id must exist, because source
												// is used without a null check.
												source = DataManager.getInstance().getSource(mElement.getSourceId());
												appendName = source.getId() + " " + source.getName();
												valueStr = appendName + "-" + mItem.getParent().getDeviceId() + " " + mItem.getParent().getName() + " " + mItem.getName();
											} else {
												valueStr = valueStr + "-" + mItem.getParent().getId() + " " + mItem.getParent().getName() + " " + mItem.getName();
											}
										} else if (mElement.getSourceId() != null) {
											source = DataManager.getInstance().getSource(mElement.getSourceId());
											appendName = source.getId() + " " + source.getName();
											valueStr = appendName + "-" + mElement.getDeviceId() + " " + mElement.getName();
										} else {
											valueStr = valueStr + "-" + mElement.getId() + " " + mElement.getName();
										}
									}

									mMapItem.setName(valueStr);
								} else {
									mMapItem.setName(child.getElement().getName());
								}

								if (child.getElement().getStructType() == Element.StructType.GoogleMap) {
									userDefinedListGoogleMap.add(mMapItem);
								} else {
									userDefinedListEMap.add(mMapItem);
								}
							}
						}
					} else {
						remAppendKey.add(view_key);
					}
				}

				// Sorted once after all views are read, unlike the CMS branch, which re-sorts
				// inside the loop.
				Sort.UserDefinedItemSort(userDefinedListGoogleMap, 0, userDefinedListGoogleMap.size() - 1);
				Sort.UserDefinedItemSort(userDefinedListEMap, 0, userDefinedListEMap.size() - 1);
				Sort.UserDefinedItemSort(userSearchDefinedList, 0, userSearchDefinedList.size() - 1);
			}

			if (deviceConfig != null) {
				userDefinedListTmp = new ArrayList();
				for (String key : deviceConfig.keySet()) {
					UserDefinedItem mUserDefinedItem = new UserDefinedItem();
					mUserDefinedItem.setType(Type.Device);
					mUserDefinedItem.setId(key);
					mUserDefinedItem.setName(deviceConfig.get(key).getName());
					mUserDefinedItem.setElement((Element) deviceConfig.get(key));
					mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
					userDefinedListTmp.add(mUserDefinedItem);
				}

				Sort.UserDefinedItemIDSort(userDefinedListTmp);
			}

			if (extendedDeviceConfig != null) {
				Iterator<String> extendDeviceIterator = extendedDeviceConfig.keySet().iterator();
				userDefinedListExtendNetWork = new ArrayList();
				userDefinedListExtendDoor = new ArrayList();
				userDefinedListExtendLicensePlate = new ArrayList();
				userDefinedListItemDI = new ArrayList();
				userDefinedListItemDO = new ArrayList();
				userDefinedListItemReader = new ArrayList();
				userDefinedListExtendLicensePlateSub = new ArrayList();

				while (extendDeviceIterator.hasNext()) {
					String key = extendDeviceIterator.next();
					UserDefinedItem mUserDefinedItem = new UserDefinedItem();
					mUserDefinedItem.setType(extendedDeviceConfig.get(key).getExtendedDeviceType().name());
					mUserDefinedItem.setId(key);
					mUserDefinedItem.setName(extendedDeviceConfig.get(key).getName());
					mUserDefinedItem.setElement((Element) extendedDeviceConfig.get(key));
					mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
					userDefinedListItemSub = new ArrayList();
					for (Item item : extendedDeviceConfig.get(key).getItems()) {
						UserDefinedItem mSubItem = new UserDefinedItem();
						mSubItem.setType(item.getItemType().name());
						mSubItem.setId(item.getId());
						mSubItem.setName(item.getName());
						mSubItem.setElement(item);
						mSubItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
						// This switch has no default case, so items of other types are dropped
						// without a row.
						switch (item.getItemType()) {
						case Reader:
							if (!userDefinedListItemReader.contains(mSubItem)) {
								userDefinedListItemReader.add(mSubItem);
							}
							break;
						case DI:
							if (!userDefinedListItemDI.contains(mSubItem)) {
								userDefinedListItemDI.add(mSubItem);
							}
							break;
						case DO:
							if (!userDefinedListItemDO.contains(mSubItem)) {
								userDefinedListItemDO.add(mSubItem);
							}
							break;
						case PlateCamera:
							if (!userDefinedListExtendLicensePlateSub.contains(mSubItem)) {
								userDefinedListExtendLicensePlateSub.add(mSubItem);
							}
							break;
						}
					}

					switch (extendedDeviceConfig.get(key).getExtendedDeviceType()) {
					case NetworkDIO:
						userDefinedListExtendNetWork.add(mUserDefinedItem);
						break;
					case Door:
						userDefinedListExtendDoor.add(mUserDefinedItem);
						break;
					case LicensePlate:
						userDefinedListExtendLicensePlate.add(mUserDefinedItem);
					}
				}

				// Parent rows here use the ID sort, while the item rows below use the range sort,
				// as in setUserDefinedList.
				Sort.UserDefinedItemIDSort(userDefinedListExtendNetWork);
				Sort.UserDefinedItemIDSort(userDefinedListExtendDoor);
				Sort.UserDefinedItemIDSort(userDefinedListExtendLicensePlate);

				Sort.UserDefinedItemSort(userDefinedListItemDI, 0, userDefinedListItemDI.size() - 1);
				Sort.UserDefinedItemSort(userDefinedListItemDO, 0, userDefinedListItemDO.size() - 1);
				Sort.UserDefinedItemSort(userDefinedListItemReader, 0, userDefinedListItemReader.size() - 1);
				Sort.UserDefinedItemSort(userDefinedListExtendLicensePlateSub, 0, userDefinedListExtendLicensePlateSub.size() - 1);
			}

			if (getPOSConfig() != null) {
				Iterator<String> posKeyIterator = POSConfig.keySet().iterator();
				userDefinedListPosTmp = new ArrayList();

				while (posKeyIterator.hasNext()) {
					String key = posKeyIterator.next();
					UserDefinedItem mUserDefinedItem = new UserDefinedItem();
					mUserDefinedItem.setType(Type.POS);
					mUserDefinedItem.setId(key);
					mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
					mUserDefinedItem.setName(POSConfig.get(key).getName());
					mUserDefinedItem.setElement((Element) POSConfig.get(key));
					userDefinedListPosTmp.add(mUserDefinedItem);
				}

				Sort.UserDefinedItemIDSort(userDefinedListPosTmp);
			}
			// Each group is appended only when its shared field is non-null, because these fields
			// start null until some builder assigns them.
			if (userDefinedListTmp != null) {
				userSearchDefinedList.addAll(userDefinedListTmp);
			}
			if (userDefinedListExtendDoor != null) {
				userSearchDefinedList.addAll(userDefinedListExtendDoor);
			}
			if (userDefinedListItemReader != null) {
				userSearchDefinedList.addAll(userDefinedListItemReader);
			}
			if (userDefinedListExtendNetWork != null) {
				userSearchDefinedList.addAll(userDefinedListExtendNetWork);
			}
			if (userDefinedListItemDI != null) {
				userSearchDefinedList.addAll(userDefinedListItemDI);
			}
			if (userDefinedListItemDO != null) {
				userSearchDefinedList.addAll(userDefinedListItemDO);
			}
			if (userDefinedListExtendLicensePlate != null) {
				userSearchDefinedList.addAll(userDefinedListExtendLicensePlate);
			}
			if (userDefinedListExtendLicensePlateSub != null) {
				userSearchDefinedList.addAll(userDefinedListExtendLicensePlateSub);
			}
			if (userDefinedListPosTmp != null) {
				userSearchDefinedList.addAll(userDefinedListPosTmp);
			}
			if (userDefinedListEMap != null) {
				userSearchDefinedList.addAll(userDefinedListEMap);
			}
			if (userDefinedListGoogleMap != null) {
				userSearchDefinedList.addAll(userDefinedListGoogleMap);
			}
		} else {

			// On CMS and BKS, sourceConfig must be set, because its key iterator is taken before
			// any other work.
			Iterator<String> sourceKeyIterator = sourceConfig.keySet().iterator();
			if (views != null) {
				Iterator<String> viewKeyIterator = views.keySet().iterator();
				userDefinedListGoogleMap = new ArrayList();
				userDefinedListEMap = new ArrayList();

				while (viewKeyIterator.hasNext()) {
					String view_key = viewKeyIterator.next();
					ArrayList<Child> childList = views.get(view_key).getChildList();
					if (childList != null && childList.size() != 0) {
						UserDefinedItem mUserDefinedItem = new UserDefinedItem();
						mUserDefinedItem.setType(Type.View);
						mUserDefinedItem.setId(view_key);
						mUserDefinedItem.setViewId(view_key);
						mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
						mUserDefinedItem.setName(views.get(view_key).getName());
						mUserDefinedItem.setViewType(views.get(view_key).getType());
						userSearchDefinedList.add(mUserDefinedItem);
						Iterator<Child> childIterator = childList.iterator();

						while (childIterator.hasNext()) {
							Child child = childIterator.next();
							if (child.getElement().getStructType() == Element.StructType.GoogleMap || child.getElement().getStructType() == Element.StructType.Map) {
								UserDefinedItem mMapItem = new UserDefinedItem();
								mMapItem.setType(child.getElement().getStructType().name());
								if (child.getElement().getStructType() == Element.StructType.GoogleMap) {
									mMapItem.setId(view_key);
								} else {
									mMapItem.setId(child.getElement().getId());
								}

								mMapItem.setViewId(view_key);
								mMapItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
								mMapItem.setElement(child.getElement());
								if (child.getElement().getStructType() == Element.StructType.GoogleMap) {
									GoogleMapView mGMView = (GoogleMapView) child.getElement();
									String valueStr = mGMView.getName();
									if (mGMView.getGoogleMapMode() == GoogleMapMode.Tracking && mGMView.getTrackingTarget() != null) {
										Element mElement = mGMView.getTrackingTarget();
										Source source;
										String appendName;
										if (mElement.getStructType() == Element.StructType.Item) {
											Item mItem = (Item) mElement;
											if (mElement.getSourceId() != null) {
												source = DataManager.getInstance().getSource(mElement.getSourceId());
												appendName = source.getId() + " " + source.getName();
												valueStr = appendName + "-" + mItem.getParent().getDeviceId() + " " + mItem.getParent().getName() + " " + mItem.getName();
											} else {
												valueStr = valueStr + "-" + mItem.getParent().getId() + " " + mItem.getParent().getName() + " " + mItem.getName();
											}
										} else if (mElement.getSourceId() != null) {
											source = DataManager.getInstance().getSource(mElement.getSourceId());
											appendName = source.getId() + " " + source.getName();
											valueStr = appendName + "-" + mElement.getDeviceId() + " " + mElement.getName();
										} else {
											valueStr = valueStr + "-" + mElement.getId() + " " + mElement.getName();
										}
									}

									mMapItem.setName(valueStr);
								} else {
									mMapItem.setName(child.getElement().getName());
								}

								if (child.getElement().getStructType() == Element.StructType.GoogleMap) {
									userDefinedListGoogleMap.add(mMapItem);
								} else {
									userDefinedListEMap.add(mMapItem);
								}
							}
						}
					} else {
						remAppendKey.add(view_key);
					}

					// Here the three lists are re-sorted after every view, not once at the end;
					// the final order is the same.
					Sort.UserDefinedItemSort(userDefinedListGoogleMap, 0, userDefinedListGoogleMap.size() - 1);
					Sort.UserDefinedItemSort(userDefinedListEMap, 0, userDefinedListEMap.size() - 1);
					Sort.UserDefinedItemSort(userSearchDefinedList, 0, userSearchDefinedList.size() - 1);
				}

				// Map rows go directly after the view rows, before the source blocks, whereas the
				// other server types put them last.
				userSearchDefinedList.addAll(userDefinedListEMap);
				userSearchDefinedList.addAll(userDefinedListGoogleMap);
			}

			// Each source adds two rows with the same id: a PARENT_ITEM header and a CHILD_ITEM
			// entry that picks the whole source. These are followed by that source's elements in
			// the usual group order. For example, source 1 with camera 5 and POS 2 gives header 1,
			// entry 1, camera 5, POS 2.
			while (sourceKeyIterator.hasNext()) {
				String sourceKey = sourceKeyIterator.next();
				userDefinedListTmp = new ArrayList();
				UserDefinedItem mUserDefinedItem = new UserDefinedItem();
				mUserDefinedItem.setType(Type.Source);
				mUserDefinedItem.setId(sourceKey);
				mUserDefinedItem.setSourceId(sourceKey);
				mUserDefinedItem.setAdapterType(UserDefinedItem.PARENT_ITEM);
				mUserDefinedItem.setName(sourceConfig.get(sourceKey).getName());

				UserDefinedItem mUserDefinedItem_sourceID = new UserDefinedItem();
				mUserDefinedItem_sourceID.setType(Type.Source);
				mUserDefinedItem_sourceID.setId(sourceKey);
				mUserDefinedItem_sourceID.setSourceId(sourceKey);
				mUserDefinedItem_sourceID.setAdapterType(UserDefinedItem.CHILD_ITEM);
				mUserDefinedItem_sourceID.setName(sourceConfig.get(sourceKey).getName());
				userSearchDefinedList.add(mUserDefinedItem);

				userSearchDefinedList.add(mUserDefinedItem_sourceID);

				if (deviceConfig != null) {
					userDefinedListTmp = new ArrayList();
					Iterator<String> deviceKeyIterator = deviceConfig.keySet().iterator();

					while (deviceKeyIterator.hasNext()) {
						String key = deviceKeyIterator.next();
						// Every camera is checked against each source, so each device needs a
						// non-null source id for equals() to be called on it.
						if (deviceConfig.get(key).getSourceId().equals(sourceKey)) {
							Device device = deviceConfig.get(key);
							mUserDefinedItem = new UserDefinedItem();
							mUserDefinedItem.setType(Type.Device);
							// Rows here take the device id, not the map key, as their id, together
							// with the source id.
							mUserDefinedItem.setId(device.getDeviceId());
							mUserDefinedItem.setSourceId(sourceKey);
							mUserDefinedItem.setName(deviceConfig.get(key).getName());
							mUserDefinedItem.setElement((Element) deviceConfig.get(key));
							mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
							userDefinedListTmp.add(mUserDefinedItem);
						}
					}

					Sort.UserDefinedItemIDSort(userDefinedListTmp);
				}

				if (extendedDeviceConfig != null) {
					Iterator<String> extendDeviceIterator = extendedDeviceConfig.keySet().iterator();
					userDefinedListExtendNetWork = new ArrayList();
					userDefinedListExtendDoor = new ArrayList();
					userDefinedListExtendLicensePlate = new ArrayList();
					userDefinedListItemDI = new ArrayList();
					userDefinedListItemDO = new ArrayList();
					userDefinedListItemReader = new ArrayList();
					userDefinedListExtendLicensePlateSub = new ArrayList();

					while (extendDeviceIterator.hasNext()) {
						String key = extendDeviceIterator.next();
						if (extendedDeviceConfig.get(key).getSourceId().equals(sourceKey)) {
							ExtendedDevice extendedDevice = extendedDeviceConfig.get(key);
							mUserDefinedItem = new UserDefinedItem();
							mUserDefinedItem.setType(extendedDeviceConfig.get(key).getExtendedDeviceType().name());
							mUserDefinedItem.setId(extendedDevice.getDeviceId());
							mUserDefinedItem.setSourceId(sourceKey);
							mUserDefinedItem.setName(extendedDeviceConfig.get(key).getName());
							mUserDefinedItem.setElement((Element) extendedDeviceConfig.get(key));
							mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
							userDefinedListItemSub = new ArrayList();
							Iterator<Item> itemIterator = extendedDeviceConfig.get(key).getItems().iterator();

							while (itemIterator.hasNext()) {
								Item item = itemIterator.next();
								UserDefinedItem mSubItem = new UserDefinedItem();
								mSubItem.setType(item.getItemType().name());
								mSubItem.setId(item.getId());
								mSubItem.setSourceId(sourceKey);
								mSubItem.setName(item.getName());
								mSubItem.setElement(item);
								mSubItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
								switch (item.getItemType()) {
								case Reader:
									if (!userDefinedListItemReader.contains(mSubItem)) {
										userDefinedListItemReader.add(mSubItem);
									}
									break;
								case DI:
									if (!userDefinedListItemDI.contains(mSubItem)) {
										userDefinedListItemDI.add(mSubItem);
									}
									break;
								case DO:
									if (!userDefinedListItemDO.contains(mSubItem)) {
										userDefinedListItemDO.add(mSubItem);
									}
									break;
								case PlateCamera:
									if (!userDefinedListExtendLicensePlateSub.contains(mSubItem)) {
										userDefinedListExtendLicensePlateSub.add(mSubItem);
									}
									break;
								}
							}

							switch (extendedDeviceConfig.get(key).getExtendedDeviceType()) {
							case NetworkDIO:
								userDefinedListExtendNetWork.add(mUserDefinedItem);
								break;
							case Door:
								userDefinedListExtendDoor.add(mUserDefinedItem);
								break;
							case LicensePlate:
								userDefinedListExtendLicensePlate.add(mUserDefinedItem);
							}
						}
					}

					Sort.UserDefinedItemIDSort(userDefinedListExtendNetWork);
					Sort.UserDefinedItemIDSort(userDefinedListExtendDoor);
					Sort.UserDefinedItemIDSort(userDefinedListExtendLicensePlate);

					Sort.UserDefinedItemSort(userDefinedListItemDI, 0, userDefinedListItemDI.size() - 1);
					Sort.UserDefinedItemSort(userDefinedListItemDO, 0, userDefinedListItemDO.size() - 1);
					Sort.UserDefinedItemSort(userDefinedListItemReader, 0, userDefinedListItemReader.size() - 1);
					Sort.UserDefinedItemSort(userDefinedListExtendLicensePlateSub, 0, userDefinedListExtendLicensePlateSub.size() - 1);
				}

				if (getPOSConfig() != null) {
					Iterator<String> posKeyIterator = POSConfig.keySet().iterator();
					userDefinedListPosTmp = new ArrayList();

					while (posKeyIterator.hasNext()) {
						String key = posKeyIterator.next();
						if (POSConfig.get(key).getSourceId().equals(sourceKey)) {
							mUserDefinedItem = new UserDefinedItem();
							mUserDefinedItem.setType(Type.POS);
							mUserDefinedItem.setId(POSConfig.get(key).getDeviceId());
							mUserDefinedItem.setSourceId(sourceKey);
							mUserDefinedItem.setAdapterType(UserDefinedItem.CHILD_ITEM);
							mUserDefinedItem.setName(POSConfig.get(key).getName());
							mUserDefinedItem.setElement((Element) POSConfig.get(key));
							userDefinedListPosTmp.add(mUserDefinedItem);
						}
					}

					Sort.UserDefinedItemIDSort(userDefinedListPosTmp);
				}
				userSearchDefinedList.addAll(userDefinedListTmp);
				userSearchDefinedList.addAll(userDefinedListExtendDoor);
				userSearchDefinedList.addAll(userDefinedListItemReader);
				userSearchDefinedList.addAll(userDefinedListExtendNetWork);
				userSearchDefinedList.addAll(userDefinedListItemDI);
				userSearchDefinedList.addAll(userDefinedListItemDO);
				userSearchDefinedList.addAll(userDefinedListExtendLicensePlate);
				userSearchDefinedList.addAll(userDefinedListExtendLicensePlateSub);
				userSearchDefinedList.addAll(userDefinedListPosTmp);
			}
		}

		// Empty views found by either branch are removed from the shared views map once the loops
		// are done.
		for (int i = 0; i < remAppendKey.size(); ++i) {
			views.remove(remAppendKey.get(i));
		}
	}
	public HashMap<String, ScreenInList> getScreenInList() {
		return screenInList;
	}

	public void setScreenInList(HashMap<String, ScreenInList> screenInList) {
		this.screenInList = screenInList;
	}

	public TreeMap<String, TvWall> getTvWallList() {
		return tvWallList;
	}

	public void setTvWallList(TreeMap<String, TvWall> tvWallList) {
		this.tvWallList = tvWallList;
	}

	public PlaybackParameter getPlaybackParameter() {
		return playbackParameter;
	}

	/**
	 * Returns the stored array itself; see the note on the field.
	 */
	public boolean[] getSiteFilter() {
		return isSiteFilterEnable;
	}

	public void setSiteFilter(boolean[] isEnableSite) {
		this.isSiteFilterEnable = isEnableSite;
	}

	/**
	 * Returns the stored seven-flag array itself.
	 */
	public boolean[] getBaiduSiteFilter() {
		return baidu_isSiteFilterEnable;
	}

	public void setBaiduSiteFilter(boolean[] isEnableSite) {
		this.baidu_isSiteFilterEnable = isEnableSite;
	}

	public ArrayList<CloudProject> getCloudProjectList() {
		return projectList;
	}

	public void setCloudProjectList(ArrayList<CloudProject> list) {
		this.projectList = list;
	}

	public ArrayList<CloudGroup> getCloudGroupList() {
		return groupList;
	}

	public void setCloudGroupList(ArrayList<CloudGroup> mGroupList) {
		groupList = mGroupList;
	}

	public ArrayList<Preset> getMapPresetList() {
		return mapPresetList;
	}

	public void setMapPresetList(ArrayList<Preset> mapPresetList) {
		this.mapPresetList = mapPresetList;
	}

	/**
	 * Replaces the location under the lock; the object passed in is stored as is.
	 */
	public void setMobileLocation(GPSAttribute mLatLng) {
		synchronized (locationLock) {
			this.mobileLatLng = mLatLng;
		}
	}

	/**
	 * When no fix has been stored, this creates and keeps a placeholder with GPS disabled and
	 * coordinates "0" and "0". Callers therefore never get null, and must check getGPSEnable.
	 */
	public GPSAttribute getMobileLocation() {
		synchronized (locationLock) {
			if (mobileLatLng == null) {
				mobileLatLng = new GPSAttribute();
				mobileLatLng.setGPSEnable(false);
				mobileLatLng.setLatitude("0");
				mobileLatLng.setLongitude("0");
			}
			return mobileLatLng;
		}
	}

	public void setPTZSpeed(int i) {
		PTZSpeedIndex = i;
	}

	public int getPTZSpeed() {
		return PTZSpeedIndex;
	}

	public void setAPIKey(String id) {
		APIKey = id;
	}

	public String getAPIKey() {
		return APIKey;
	}

	/**
	 * Rebuilds the marker settings and same-coordinate groups, and rewrites the helper's table.
	 * The categories are processed in this order, each sorted by ID: cameras, extended devices
	 * with their items, POS, views, sources. deviceConfig, extendedDeviceConfig and POSConfig must
	 * be non-null, and serverPermission must be set when views or sources exist.
	 */
	public void setMapOnView(DeviceHasGPSDBHelper helper) {
		mapOnViewConfig = new HashMap<String, GoogleMap>();
		sameGPSGroup = new HashMap<LatLng, ArrayList<String>>();
		// The table is emptied and created again before any rows are added, so it mirrors only
		// this run.
		helper.truncateTable();
		helper.createTable();
		ArrayList<Element> DevicelList = new ArrayList<>();
		DevicelList.clear();
		deviceConfig.keySet().iterator();
		for (String key : deviceConfig.keySet()) {
			DevicelList.add(deviceConfig.get(key));
		}
		Sort.ElementSortByID(DevicelList, 0, DevicelList.size() - 1);
		for (int i = 0; i < DevicelList.size(); i++) {
			Device mDevice = (Device) DevicelList.get(i);
			// The key is the struct type's string form, a space, then the element id. The same key
			// is used for the table row, the marker and the coordinate group.
			String key = Element.StructType.Device + " " + mDevice.getId();
			helper.addDataToTable(mDevice, key);
			GoogleMap mGoogleMap = new GoogleMap();
			mGoogleMap.setElement(mDevice);
			mGoogleMap.setKey(key);
			mGoogleMap.setLive(mDevice.getDevicePermission().getLive());
			mGoogleMap.setPlayback(mDevice.getDevicePermission().getPlayback());
			mGoogleMap.setIsGPSEnable(mDevice.getGPSEnable());

			// A Mobile unit is always shown as GPS-enabled and without an info window, whatever
			// its own flag says. Coordinate grouping below still follows getGPSEnable().
			if (mDevice.getUnitType().equals("Mobile")) {
				mGoogleMap.setHasInfoWindow(false);
				mGoogleMap.setIsGPSEnable(true);
			}

			mapOnViewConfig.put(key, mGoogleMap);
			// Grouping uses exact LatLng equality on the parsed strings, so two cameras at
			// "25.0","121.5" share one list of two keys, while "25.00001" starts a separate group.
			// The coordinates must parse as numbers.
			if (mDevice.getGPSEnable() && mDevice.getLatitude() != null && mDevice.getLongitude() != null) {
				LatLng mpositionLatLng = new LatLng(Double.valueOf(mDevice.getLatitude()), Double.valueOf(mDevice.getLongitude()));
				// Get-or-create followed by put keeps insertion order within each coordinate's
				// list.
				ArrayList<String> mSameGPSList = sameGPSGroup.get(mpositionLatLng);
				if (mSameGPSList == null) {
					mSameGPSList = new ArrayList<String>();
				}
				mSameGPSList.add(key);
				sameGPSGroup.put(mpositionLatLng, mSameGPSList);
			}
		}

		// The same list object is reused for each category, so it is cleared between categories.
		DevicelList.clear();
		for (String key : extendedDeviceConfig.keySet()) {
			ExtendedDevice mExtendedDevice = extendedDeviceConfig.get(key);
			DevicelList.add(mExtendedDevice);
		}
		Sort.ElementSortByID(DevicelList, 0, DevicelList.size() - 1);
		for (int i = 0; i < DevicelList.size(); i++) {
			ExtendedDevice extendedDevice = (ExtendedDevice) DevicelList.get(i);
			String key = Element.StructType.ExtendedDevice + " " + extendedDevice.getId();
			helper.addDataToTable(extendedDevice, key);
			GoogleMap mGoogleMap = new GoogleMap();
			mGoogleMap.setElement(extendedDevice);
			mGoogleMap.setKey(key);
			mGoogleMap.setLive(extendedDevice.getExtendedDevicePermission().Live);
			mGoogleMap.setPlayback(extendedDevice.getExtendedDevicePermission().Playback);
			mGoogleMap.setIsGPSEnable(extendedDevice.getGPSEnable());
			mapOnViewConfig.put(key, mGoogleMap);
			if (extendedDevice.getGPSEnable() && extendedDevice.getLatitude() != null && extendedDevice.getLongitude() != null) {
				LatLng mpositionLatLng = new LatLng(Double.valueOf(extendedDevice.getLatitude()), Double.valueOf(extendedDevice.getLongitude()));
				ArrayList<String> mSameGPSList = sameGPSGroup.get(mpositionLatLng);
				if (mSameGPSList == null) {
					mSameGPSList = new ArrayList<String>();
				}
				mSameGPSList.add(key);
				sameGPSGroup.put(mpositionLatLng, mSameGPSList);
			}
			if (extendedDevice.getItems().size() > 0) {
				ArrayList<Item> mExtendedDeviceItem = extendedDevice.getItems();
				for (int j = 0; j < mExtendedDeviceItem.size(); j++) {
					Item mItem = mExtendedDeviceItem.get(j);
					// Item keys also carry the parent's id, so items with the same id under
					// different devices get distinct keys; for example, device 4, item 2 gives a
					// key ending in "4 2".
					String ItemKey = Element.StructType.Item + " " + extendedDevice.getId() + " " + mItem.getId();
					helper.addDataToTable(mItem, ItemKey);
					GoogleMap mItemGoogle = new GoogleMap();
					mItemGoogle.setElement(mItem);
					mItemGoogle.setKey(ItemKey);
					// Items have no permission of their own here; they take their parent device's
					// live and playback flags.
					mItemGoogle.setLive(extendedDevice.getExtendedDevicePermission().Live);
					mItemGoogle.setPlayback(extendedDevice.getExtendedDevicePermission().Playback);
					mItemGoogle.setIsGPSEnable(mItem.getGPSEnable());

					// DI and DO markers are shown without an info window.
					if (mItem.getItemType() == Item.ItemType.DI || mItem.getItemType() == Item.ItemType.DO) {
						mItemGoogle.setHasInfoWindow(false);

					}
					mapOnViewConfig.put(ItemKey, mItemGoogle);
					if (mItem.getGPSEnable() && mItem.getLatitude() != null && mItem.getLongitude() != null) {
						LatLng mpositionLatLng = new LatLng(Double.valueOf(mItem.getLatitude()), Double.valueOf(mItem.getLongitude()));
						ArrayList<String> mSameGPSList = sameGPSGroup.get(mpositionLatLng);
						if (mSameGPSList == null) {
							mSameGPSList = new ArrayList<String>();
						}
						mSameGPSList.add(ItemKey);
						sameGPSGroup.put(mpositionLatLng, mSameGPSList);
					}
				}
			}
		}
		DevicelList.clear();
		for (String key : POSConfig.keySet()) {
			POS pos = POSConfig.get(key);
			DevicelList.add(pos);
		}
		Sort.ElementSortByID(DevicelList, 0, DevicelList.size() - 1);
		for (int i = 0; i < DevicelList.size(); i++) {
			POS mPOS = (POS) DevicelList.get(i);
			String Poskey = Element.StructType.POS + " " + mPOS.getId();
			helper.addDataToTable(mPOS, Poskey);
			GoogleMap mGoogleMap = new GoogleMap();
			mGoogleMap.setElement(mPOS);
			mGoogleMap.setKey(Poskey);
			mGoogleMap.setLive(mPOS.getPOSPermission().Live);
			mGoogleMap.setPlayback(mPOS.getPOSPermission().Playback);
			mGoogleMap.setIsGPSEnable(mPOS.getGPSEnable());
			mapOnViewConfig.put(Poskey, mGoogleMap);
			if (mPOS.getGPSEnable() && mPOS.getLatitude() != null && mPOS.getLongitude() != null) {
				LatLng mpositionLatLng = new LatLng(Double.valueOf(mPOS.getLatitude()), Double.valueOf(mPOS.getLongitude()));
				ArrayList<String> mSameGPSList = sameGPSGroup.get(mpositionLatLng);
				if (mSameGPSList == null) {
					mSameGPSList = new ArrayList<String>();
				}
				mSameGPSList.add(Poskey);
				sameGPSGroup.put(mpositionLatLng, mSameGPSList);
			}
		}
		if (hasViews()) {
			DevicelList.clear();
			for (String key : views.keySet()) {
				View mView = views.get(key);
				DevicelList.add(mView);
			}
			Sort.ElementSortByID(DevicelList, 0, DevicelList.size() - 1);
			for (int i = 0; i < DevicelList.size(); i++) {
				View mView = (View) DevicelList.get(i);
				String Viewkey = Element.StructType.View + " " + mView.getId();
				helper.addDataToTable(mView, Viewkey);
				GoogleMap mGoogleMap = new GoogleMap();
				mGoogleMap.setElement(mView);
				mGoogleMap.setKey(Viewkey);
				// Views and sources have no per-element permission; they use the server-wide
				// flags, where a value of 1 means permitted.
				mGoogleMap.setLive(serverPermission.PermitLive == 1 ? true : false);
				mGoogleMap.setPlayback(serverPermission.PermitPlayback == 1 ? true : false);
				mGoogleMap.setIsGPSEnable(mView.getGPSEnable());
				mapOnViewConfig.put(Viewkey, mGoogleMap);
				if (mView.getGPSEnable() && mView.getLatitude() != null && mView.getLongitude() != null) {
					LatLng mpositionLatLng = new LatLng(Double.valueOf(mView.getLatitude()), Double.valueOf(mView.getLongitude()));
					ArrayList<String> mSameGPSList = sameGPSGroup.get(mpositionLatLng);
					if (mSameGPSList == null) {
						mSameGPSList = new ArrayList<String>();
					}
					mSameGPSList.add(Viewkey);
					sameGPSGroup.put(mpositionLatLng, mSameGPSList);
				}
			}
		}
		// Sources are added only when the source map is non-empty; hashSource() checks both null
		// and empty.
		if (hashSource()) {
			DevicelList.clear();
			for (String key : sourceConfig.keySet()) {
				Source mSource = sourceConfig.get(key);
				DevicelList.add(mSource);
			}
			Sort.ElementSortByID(DevicelList, 0, DevicelList.size() - 1);
			for (int i = 0; i < DevicelList.size(); i++) {
				Source mSource = (Source) DevicelList.get(i);
				String Sourcekey = Element.StructType.Source + " " + mSource.getId();
				helper.addDataToTable(mSource, Sourcekey);
				GoogleMap mGoogleMap = new GoogleMap();
				mGoogleMap.setElement(mSource);
				mGoogleMap.setKey(Sourcekey);
				mGoogleMap.setLive(serverPermission.PermitLive == 1 ? true : false);
				mGoogleMap.setPlayback(serverPermission.PermitPlayback == 1 ? true : false);
				mGoogleMap.setIsGPSEnable(mSource.getGPSEnable());
				mapOnViewConfig.put(Sourcekey, mGoogleMap);
				if (mSource.getGPSEnable() && mSource.getLatitude() != null && mSource.getLongitude() != null) {
					LatLng mpositionLatLng = new LatLng(Double.valueOf(mSource.getLatitude()), Double.valueOf(mSource.getLongitude()));
					ArrayList<String> mSameGPSList = sameGPSGroup.get(mpositionLatLng);
					if (mSameGPSList == null) {
						mSameGPSList = new ArrayList<String>();
					}
					mSameGPSList.add(Sourcekey);
					sameGPSGroup.put(mpositionLatLng, mSameGPSList);
				}
			}
		}
	}

	public HashMap<String, GoogleMap> getMapOnViewConfig() {
		return mapOnViewConfig;
	}

	/**
	 * Valid only after setMapOnView() has created the group map; the lookup needs an exact
	 * coordinate match and returns null when nothing is there.
	 */
	public ArrayList<String> getSameGPSList(LatLng mLatLng) {
		return sameGPSGroup.get(mLatLng);
	}

	/**
	 * Replaces the whole key list for that coordinate, without merging.
	 */
	public void putSameGPSList(LatLng mmLatLng, ArrayList<String> mKeyList) {
		sameGPSGroup.put(mmLatLng, mKeyList);
	}

	/**
	 * Creates the map on first use; a repeated ID overwrites the earlier value.
	 */
	public void putDeviceIdToID(String ID, String DeviceId) {
		if (DeviceIdToID == null) {
			DeviceIdToID = new HashMap<String, String>();
		}
		DeviceIdToID.put(ID, DeviceId);
	}

	public String getDeviceIdToID(String ID) {
		if (DeviceIdToID != null) {
			return DeviceIdToID.get(ID);
		}
		return null;
	}

	public void putUIDList(String UDID, String id) {
		if (UIDList == null) {
			UIDList = new HashMap<String, String>();
		}
		UIDList.put(UDID, id);
	}

	/**
	 * Returns an empty string, never null, when the map is unset or the UDID is unknown.
	 */
	public String UIDtoID(String UDID) {
		if (UIDList != null) {
			String mID = UIDList.get(UDID);
			if (mID != null) {
				return mID;
			}
		}
		return "";
	}

	public void setGoogleRouteColor(String color) {
		routeColor = color;
	}

	/**
	 * Falls back to "#00FFFF" on first read and keeps it, so later reads return the same value
	 * until the setter changes it.
	 */
	public String getRouteColor() {
		if (routeColor == null) {
			routeColor = "#00FFFF";
		}
		return routeColor;
	}

	/**
	 * The target and the display mode are always replaced together; init() resets them to null and
	 * Unknow.
	 */
	public void setTVWallData(Element element, DisplayMode mDisplayMode) {
		TVWallTarget = element;
		TVWallDisplayMode = mDisplayMode;
	}

	public Element getTVWallTarget() {
		return TVWallTarget;
	}

	public DisplayMode getTVWallDisplayMode() {
		return TVWallDisplayMode;
	}

	public void setSingleChannelSettingList(ArrayList<SingleChannelSetting> singleChannelSettingList) {
		this.singleChannelSettingList = singleChannelSettingList;
	}

	/**
	 * Creates and keeps an empty list when none is set, so callers can add to it directly.
	 */
	public ArrayList<SingleChannelSetting> getSingleChannelSettingList() {
		if (singleChannelSettingList == null) {
			singleChannelSettingList = new ArrayList<>();
		}
		return singleChannelSettingList;
	}

	public void putSingleChannelSettingHashMap(String mKey, ArrayList<SingleChannelSetting> singleChannelSettingList) {
		if (singleChannelSettingHashMap == null) {
			singleChannelSettingHashMap = new HashMap<String, ArrayList<SingleChannelSetting>>();
		}
		singleChannelSettingHashMap.put(mKey, singleChannelSettingList);
	}

	/**
	 * Returns null both when the map was never created or was cleared, and when the key is absent.
	 */
	public ArrayList<SingleChannelSetting> getSingleChannelSettingHashMap(String mKey) {
		if (singleChannelSettingHashMap == null) {
			return null;
		}
		return singleChannelSettingHashMap.get(mKey);
	}

	public void setSingleChannelSettingHashMapIsNull() {
		singleChannelSettingHashMap = null;
	}

	/**
	 * Replaces any list already stored for the key.
	 */
	public void addTOGPSModificationList(String key, ArrayList<String> mItemList) {
		if (GPSModificationList == null) {
			GPSModificationList = new HashMap<String, ArrayList<String>>();
		}
		GPSModificationList.put(key, mItemList);
	}

	public HashMap<String, ArrayList<String>> getGPSModificationList() {
		return GPSModificationList;
	}

	public void setUserExtAddress(String address) {
		this.userExtAddress = address;
	}

	public String getUserExtAddress() {
		return userExtAddress;
	}

	public void putAccessCommandIsOld(String key, String str) {
		if (AccessCommandIsOld == null) {
			AccessCommandIsOld = new HashMap<String, String>();
		}
		AccessCommandIsOld.put(key, str);
	}

	/**
	 * Returns null until the first put after init() or after a new instance.
	 */
	public String getAccessCommandIsOld(String key) {
		if (AccessCommandIsOld == null) {
			return null;
		}
		return AccessCommandIsOld.get(key);
	}
	public void putBookMarkData(String key, String str) {
		if (bookMarkData == null) {
			bookMarkData = new HashMap<String, String>();
		}
		bookMarkData.put(key, str);
	}

	public String getBookMarkData(String key) {
		if (bookMarkData == null) {
			return null;
		} else {
			return bookMarkData.get(key);
		}
	}

	/**
	 * Clears the map and drops it; the next putBookMarkData creates a new one.
	 */
	public void clearnBookMarkData() {
		if (bookMarkData != null) {
			bookMarkData.clear();
			bookMarkData = null;
		}
	}
	/**
	 * Stores a copy, so later changes to the caller's array do not show here; data must not be
	 * null.
	 */
	public void setExtendedItemFilterData(boolean[] data) {
		if (ExtendedItemFilterData == null) {
			ExtendedItemFilterData = new boolean[data.length];
		}
		ExtendedItemFilterData = Arrays.copyOf(data, data.length);
	}

	public boolean[] getExtendedItemFilterData() {
		return ExtendedItemFilterData;
	}
	/**
	 * Same copy-on-store behavior as setExtendedItemFilterData; clearnExtendedFilterData resets it
	 * to null.
	 */
	public void setExtendedFilterData(boolean[] data) {
		if (ExtendedFilterData == null) {
			ExtendedFilterData = new boolean[data.length];
		}
		ExtendedFilterData = Arrays.copyOf(data, data.length);
	}
	public void clearnExtendedFilterData() {
		ExtendedFilterData = null;
	}
	public boolean[] getExtendedFilterData() {
		return ExtendedFilterData;
	}
	/**
	 * Stores a copy of the flags; clearnTimetrackFilter sets the field back to null, and the
	 * getter then returns null.
	 */
	public void setTimetrackFilter(boolean[] data) {
		if (timetrackFilter == null) {
			timetrackFilter = new boolean[data.length];
		}
		timetrackFilter = Arrays.copyOf(data, data.length);
	}
	
	public void clearnTimetrackFilter() {
		timetrackFilter = null;
	}

	public boolean[] getTimetrackFilter() {
		return timetrackFilter;
	}
	/**
	 * A plain flag that init() does not reset, so it survives a new session.
	 */
	public void setIsFilterOPEN(boolean enale) {
		isFilterOPEN = enale;
	}

	public boolean getIsFilterOPEN() {
		return isFilterOPEN;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFilterTyp() {
		return this.filterType;
	}

	/**
	 * Creates the map on first use and stores one flag per id. cleanItemsFilterEnable drops the
	 * map, so getItemsFilterEnable returns null until the next call here.
	 */
	public void setItemFilter(String id, boolean enable) {
		if (isItemsFilterEnable == null) {
			isItemsFilterEnable = new HashMap<String, Boolean>();
		}
		isItemsFilterEnable.put(id, enable);
	}

	public HashMap<String, Boolean> getItemsFilterEnable() {
		return isItemsFilterEnable;
	}

	/**
	 * Clears and drops the map, so the getter returns null, not an empty map.
	 */
	public void cleanItemsFilterEnable() {
		if (isItemsFilterEnable != null) {
			isItemsFilterEnable.clear();
			isItemsFilterEnable = null;
		}
	}
	/**
	 * Stores the string that getShowPermission() returns; init() resets it to null.
	 */
	public void setShowPermissionInfo(String permission) {
		permissionTostName = permission;
	}
	public String getShowPermission() {
		return permissionTostName;
	}
}
