/*
 * Holds one map layout: placed items of five kinds (devices, views, source links, extended devices
 * and POS stations), each kept as an inner-class record with coordinates, a sequence string and an
 * objectType tag. The add...Child methods build a record from plain strings. The device,
 * extended-device and POS variants also look up the matching element through the DataManager
 * singleton and build a Filter from it. Separate string lists hold bare ids added through
 * addDevice, addView, addSource and addExtendedDevices. Each list is created on its first add, so
 * its getter returns null until then.
 */
package acti.data.struct;

import java.util.ArrayList;
import java.util.TreeMap;

public class Map extends Element {

	/**
	 * Ordered by ascending Integer key; setMapData ends by storing the caller's TreeMap itself, so
	 * changes made through either reference are seen by both.
	 */
	private TreeMap<Integer, Map.MapData> mapData;
	private String type;
	private ArrayList<Map.MapDeviceChild> devicesChildList;
	private ArrayList<Map.MapViewsChild> viewsChildList;
	private ArrayList<Map.MapSourceLinkChild> sourcesChildList;
	private ArrayList<MapExtendedDevicesChild> extendedDevicesChildList;
	private ArrayList<MapPOSChild> POSChildList;
	private ArrayList<String> devicesList;
	private ArrayList<String> viewsList;
	private ArrayList<String> sourcesList;
	private ArrayList<String> extendedDevicesList;
	private ArrayList<String> POSList;
	private String fileName;
	private String transparency;
	private int lastSequenceNum = 0;

	public Map() {
		this.structType = Element.StructType.Map;
	}

	/**
	 * Builds a MapDeviceChild tagged "Device" and appends it, keeping every argument as the string
	 * passed in. The Filter comes from DataManager's lookup of deviceId at the moment of the call,
	 * so it reflects the device registry as it stands then.
	 */
	public void addDeviceChild(String deviceId, String angle, String direction, String video, String x, String y, String centerCoordinate, String sequence) {
		if (this.devicesChildList == null) {
			this.devicesChildList = new ArrayList();
		}

		// The child types are non-static inner classes, so each one is created through this Map
		// instance and keeps a reference to it.
		Map.MapDeviceChild deviceChild = this.new MapDeviceChild();
		deviceChild.x = x;
		deviceChild.y = y;
		deviceChild.angle = angle;
		deviceChild.direction = direction;
		deviceChild.video = video;
		deviceChild.centerCoordinate = centerCoordinate;
		deviceChild.deviceId = deviceId;
		deviceChild.sequence = sequence;
		deviceChild.objectType = "Device";
		Device device = DataManager.getInstance().getDevice(deviceId);
		deviceChild.filter = new Filter(device);
		this.devicesChildList.add(deviceChild);
	}

	/**
	 * Same pattern as addDeviceChild but with no lookup, so a views child's filter field stays
	 * null; it is tagged "Views".
	 */
	public void addViewsChild(String viewId, String x, String y, String centerCoordinate, String sequence) {
		if (this.viewsChildList == null) {
			this.viewsChildList = new ArrayList();
		}

		Map.MapViewsChild viewsChild = this.new MapViewsChild();
		viewsChild.x = x;
		viewsChild.y = y;
		viewsChild.viewId = viewId;
		viewsChild.centerCoordinate = centerCoordinate;
		viewsChild.sequence = sequence;
		viewsChild.objectType = "Views";
		this.viewsChildList.add(viewsChild);
	}

	/**
	 * Tagged "Source"; as with views, no lookup happens and filter stays null.
	 */
	public void addSourceLinkChild(String SoucesId, String x, String y, String centerCoordinate, String sequence) {
		if (this.sourcesChildList == null) {
			this.sourcesChildList = new ArrayList();
		}

		Map.MapSourceLinkChild SourcesChild = this.new MapSourceLinkChild();
		SourcesChild.x = x;
		SourcesChild.y = y;
		SourcesChild.sourcesId = SoucesId;
		SourcesChild.centerCoordinate = centerCoordinate;
		SourcesChild.sequence = sequence;
		SourcesChild.objectType = "Source";
		this.sourcesChildList.add(SourcesChild);
	}

	/**
	 * itemID is stored in the itemid field. displayMode is not set here and stays null until a
	 * caller assigns it.
	 */
	public void addExtendedDevicesLinkChild(String ExtendedDevicesId, String x, String y, String itemID, String type, String centerCoordinate, String sequence, String eventAlert) {
		if (this.extendedDevicesChildList == null) {
			this.extendedDevicesChildList = new ArrayList();
		}

		MapExtendedDevicesChild ExtendedDeviceChild = this.new MapExtendedDevicesChild();
		ExtendedDeviceChild.type = type;
		ExtendedDeviceChild.extendedDevicesId = ExtendedDevicesId;
		ExtendedDeviceChild.itemid = itemID;
		ExtendedDeviceChild.x = x;
		ExtendedDeviceChild.y = y;
		ExtendedDeviceChild.centerCoordinate = centerCoordinate;
		ExtendedDeviceChild.sequence = sequence;
		ExtendedDeviceChild.eventAlert = eventAlert;
		ExtendedDeviceChild.objectType = "Extended";
		// The config lookup result is cast to Element before the Filter is built from it.
		Element element = (Element) DataManager.getInstance().getExtendedDeviceConfig().get(ExtendedDevicesId);
		ExtendedDeviceChild.filter = new Filter(element);
		this.extendedDevicesChildList.add(ExtendedDeviceChild);
	}

	/**
	 * The argument order differs from the other add methods: sequence and centerCoordinate come
	 * before x and y.
	 */
	public void addPOSChild(String POSID, String sequence, String centerCoordinate, String x, String y, String eventAlert) {
		if (this.POSChildList == null) {
			this.POSChildList = new ArrayList();
		}

		MapPOSChild myPOSChild = this.new MapPOSChild();
		myPOSChild.POSId = POSID;
		myPOSChild.sequence = sequence;
		myPOSChild.centerCoordinate = centerCoordinate;
		myPOSChild.x = x;
		myPOSChild.y = y;
		myPOSChild.eventAlert = eventAlert;
		myPOSChild.objectType = "POS";
		// The Filter is built even when the lookup returns null; only stationId is guarded, so an
		// unknown POSID leaves stationId null.
		Element element = (Element) DataManager.getInstance().getPOSConfig().get(POSID);
		myPOSChild.filter = new Filter(element);
		if (DataManager.getInstance().getPOSConfig().get(POSID) != null) {
			myPOSChild.stationId = DataManager.getInstance().getPOSConfig().get(POSID).getStationID();
		}

		this.POSChildList.add(myPOSChild);
	}

	public ArrayList<Map.MapDeviceChild> getDeviceChildList() {
		return this.devicesChildList;
	}

	public ArrayList<Map.MapViewsChild> getViewsChildList() {
		return this.viewsChildList;
	}

	public ArrayList<MapSourceLinkChild> getSourceLinkChildList() {
		return this.sourcesChildList;
	}

	public ArrayList<MapExtendedDevicesChild> getExtendedDevicesChildList() {
		return this.extendedDevicesChildList;
	}

	public ArrayList<MapPOSChild> getPOSChildList() {
		return this.POSChildList;
	}

	/**
	 * Copies the given entries into this map's own list, clearing it first if it exists, so later
	 * changes to the caller's list are not reflected here; a null argument makes addAll throw
	 * NullPointerException.
	 */
	public void setExtendedDevicesChildList(ArrayList<MapExtendedDevicesChild> mapChildLIst) {
		if (this.extendedDevicesChildList != null) {
			this.extendedDevicesChildList.clear();
		} else {
			this.extendedDevicesChildList = new ArrayList();
		}

		this.extendedDevicesChildList.addAll(mapChildLIst);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * Ids are appended in call order and duplicates are kept.
	 */
	public void addDevice(String deviceId) {
		if (this.devicesList == null) {
			this.devicesList = new ArrayList();
		}

		this.devicesList.add(deviceId);
	}

	public ArrayList<String> getDevicesList() {
		return this.devicesList;
	}

	public void addView(String viewId) {
		if (this.viewsList == null) {
			this.viewsList = new ArrayList();
		}

		this.viewsList.add(viewId);
	}

	public ArrayList<String> getViewsList() {
		return this.viewsList;
	}

	public void addSource(String souceID) {
		if (this.sourcesList == null) {
			this.sourcesList = new ArrayList();
		}

		this.sourcesList.add(souceID);
	}

	public ArrayList<String> getSourcesList() {
		return this.sourcesList;
	}

	public void addExtendedDevices(String id) {
		if (this.extendedDevicesList == null) {
			this.extendedDevicesList = new ArrayList();
		}

		this.extendedDevicesList.add(id);
	}

	public ArrayList<String> getExtendedDevicesList() {
		return this.extendedDevicesList;
	}

	/**
	 * The first call stores the name and each later call appends to it, e.g. "a" then "b" gives
	 * "ab"; no method here resets it.
	 */
	public void setFileName(String filename) {
		if (this.fileName == null) {
			this.fileName = filename;
		} else {
			this.fileName += filename;
		}

	}

	public String getFileName() {
		return this.fileName;
	}

	public void setTransparency(String transparency) {
		this.transparency = transparency;
	}

	public String getTransparency() {
		return this.transparency;
	}

	public void setMapData(TreeMap<Integer, Map.MapData> mapData) {
		this.mapData = new TreeMap();
		this.mapData = mapData;
	}

	public TreeMap<Integer, Map.MapData> getMapData() {
		return this.mapData;
	}

	public class MapPOSChild extends MapData{
		public String POSId;
		public String stationId;
		public String eventAlert;

		public MapPOSChild(){

		}
	}

	public class MapExtendedDevicesChild extends MapData {
		public String type;
		public String extendedDevicesId;
		public String itemid;
		public String eventAlert;
		public String displayMode;

		public MapExtendedDevicesChild() {
		}
	}

	public class MapSourceLinkChild extends MapData {
		public String sourcesId;

		public MapSourceLinkChild() {
		}
	}

	public class MapViewsChild extends MapData {
		public String viewId;

		public MapViewsChild() {
		}
	}

	public class MapDeviceChild extends MapData {
		public String deviceId;
		public String angle;
		public String video;
		public String direction;

		public MapDeviceChild() {
		}
	}

	/**
	 * Base record shared by every child kind; x, y, sequence and centerCoordinate stay strings,
	 * unparsed.
	 */
	public class MapData {
		public Filter filter;
		public String x;
		public String y;
		public String objectType;
		public String sequence;
		public String centerCoordinate;

		public MapData() {
		}
	}
}
