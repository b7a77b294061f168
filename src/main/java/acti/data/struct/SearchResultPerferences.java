package acti.data.struct;

import acti.tool.db.SearchDBHelper;
import acti.xml.action.XmlHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State of the last event search, kept in DataManager so the result screen can be reopened: what
 * was searched (type, time window, devices, filters, checks), the running requests and results
 * store, and how the results are shown. reset() clears the search and keeps the display choices
 * (displayStyle, cameraDisplayStyle, viewScale).
 */
public class SearchResultPerferences {
	public enum DisplayStyle {
		List,
		Card,
	}

	public DisplayStyle displayStyle = DisplayStyle.List;
	public DisplayStyle cameraDisplayStyle = DisplayStyle.List;
	public int viewScale = 2;

	public int searchType;
	public long searchTime;
	public long startTime;
	public long endTime;
	public long dividingTime;
	public long beforeNearFailTime;
	public String deviceId;
	public HashMap<String, String> deviceIdMap;
	public ArrayList<SearchDeviceInfo> deviceInfoList;
	public String filter;
	public String ENRfilter;
	public HashMap<String, String> searchKeyword;
	public boolean[] isEventCheck;
	public boolean[] isDeviceCheck;
	public ArrayList<Group> isExtendedDeviceCheck;
	public SearchDBHelper DBHelper;
	public XmlHandler xmlHandlerAfter;
	public XmlHandler xmlHandlerBefore;
	public SearchTool searchTool_after;
	public SearchTool searchTool_before;
	public int initStatus = -1;
	public boolean isAfterFinish = false;
	public boolean isBeforeFinish = false;
	public boolean hasResult = false;
	public int onItemClickIndex = -1;

	public void reset() {
		searchType = 0;
		searchTime = 0;
		startTime = 0;
		endTime = 0;
		dividingTime = 0;
		beforeNearFailTime = 0;
		deviceId = null;
		deviceIdMap = null;
		deviceInfoList = null;
		filter = null;
		ENRfilter = null;
		searchKeyword = null;
		isEventCheck = null;
		isDeviceCheck = null;
		isExtendedDeviceCheck = null;
		DBHelper = null;
		xmlHandlerAfter = null;
		xmlHandlerBefore = null;
		searchTool_after = null;
		searchTool_before = null;
		initStatus = -1;
		isAfterFinish = false;
		isBeforeFinish = false;
		hasResult = false;
		onItemClickIndex = -1;
	}
}
