package com.zendeza.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the request URLs of every device family. Each getter returns a full
 * http://host:port/path?query URL; callers switch the scheme to https themselves, following the
 * two static SSL flags.
 * <p>
 * Cameras and video servers take text CGI commands on /cgi-bin/cmd/system: optional USER/PWD and
 * CHANNEL parameters come first and the command comes last, so callers can append to it.
 * Recorders and management servers take /Media/&lt;area&gt;/&lt;operation&gt; paths with lower-case
 * query keys; a null query value leaves its key out. The notification service uses
 * /Notification/..., cloud servers /Cloud/... and ZNR servers the JSON API under /api/v1, where a
 * channel's own paths carry its id as the fourth segment (/api/v1/channels/&lt;id&gt;/...).
 * Free text typed by the user is URL-encoded here; ids, times and code lists are sent as they are.
 */
public class UrlManager {

	public static boolean UseSSLConnection = false;
	public static boolean UseSSLSourceConnection = false;

	private static final String CGI = "/cgi-bin/cmd/system?";
	private static final String ZNR = "/api/v1";

	private static UrlManager instance = null;

	private UrlManager() {
	}

	public static synchronized UrlManager getInstance() {
		if (instance == null) {
			instance = new UrlManager();
		}
		return instance;
	}

	private static String base(String host, String port) {
		return "http://" + host + ":" + port;
	}

	private static String cam(String host, String port, String command) {
		return base(host, port) + CGI + command;
	}

	private static String vs(String host, String port, String channel, String command) {
		return cam(host, port, "CHANNEL=" + channel + "&" + command);
	}

	private static String credentials(String account, String password) {
		return "USER=" + encode(account) + "&PWD=" + encode(password) + "&";
	}

	/** Appends the key/value pairs as the query, skipping pairs whose value is null. */
	private static String server(String host, String port, String path, String... pairs) {
		StringBuilder url = new StringBuilder(base(host, port)).append(path);
		char separator = '?';
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] == null) {
				continue;
			}
			url.append(separator).append(pairs[i]).append('=').append(pairs[i + 1]);
			separator = '&';
		}
		return url.toString();
	}

	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	// Server system: product, users, topics, maps
	public String getProductInfoUrl(String host, String port) {
		return server(host, port, "/Media/System/ProductInfo");
	}

	public String getUserConfigUrl(String host, String port) {
		return server(host, port, "/Media/System/UserConfig");
	}

	public String getSystemInfoUrl(String host, String port) {
		return server(host, port, "/Media/System/Config");
	}

	public String getTopicConfigUrl(String host, String port) {
		return server(host, port, "/Media/System/Topics");
	}

	public String getUserGroupConfigUrl(String host, String port) {
		return server(host, port, "/Media/System/UserGroups");
	}

	public String getUserList(String host, String port) {
		return server(host, port, "/Media/System/Users");
	}

	public String getMapPresetUrl(String host, String port) {
		return server(host, port, "/Media/System/MapPresets");
	}

	public String getAllMapConfigUrl(String host, String port) {
		return server(host, port, "/Media/System/Maps");
	}

	public String getMapImageUrl(String host, String port, String fileName) {
		return server(host, port, "/Media/System/MapImage", "file", encode(fileName));
	}

	public String getModificationGPSList(String host, String port) {
		return server(host, port, "/Media/System/GPSModifications");
	}

	// Device lists: devices, extended devices, POS, views, bindings, sources
	public String getDevicesUrl(String host, String port) {
		return server(host, port, "/Media/Config/Devices");
	}

	public String getExtendedDevicetUrl(String host, String port) {
		return server(host, port, "/Media/Config/ExtendedDevices");
	}

	public String getPOSDeviceUrl(String host, String port) {
		return server(host, port, "/Media/Config/POSDevices");
	}

	public String getENRViewInfo(String host, String port) {
		return server(host, port, "/Media/Config/ENRViews");
	}

	public String getViewGroupUrl(String host, String port) {
		return server(host, port, "/Media/Config/ViewGroups");
	}

	public String getViewsUrl(String host, String port) {
		return server(host, port, "/Media/Config/Views");
	}

	public String getNetworkBindingUrl(String host, String port) {
		return server(host, port, "/Media/Config/NetworkBindings");
	}

	public String getSourceUrl(String host, String port) {
		return server(host, port, "/Media/Config/Sources");
	}

	// Camera CGI: system, ports, presets, motion, DIO, disk, location, time, snapshots
	public String getCamSystemInfoUrl(String host, String port) {
		return cam(host, port, "SYSTEM_INFO");
	}

	public String getVSSystemInfoUrl(String host, String port, String channel) {
		return vs(host, port, channel, "SYSTEM_INFO");
	}

	public String getCamOEMInfoUrl(String host, String port) {
		return cam(host, port, "OEM_INFO");
	}

	public String getCamPortUrl(String host, String port) {
		return cam(host, port, "PORT_INFO");
	}

	public String getVSPortUrl(String host, String port, String channel) {
		return vs(host, port, channel, "PORT_INFO");
	}

	public String getCamPresetGetUrl(String host, String port) {
		return cam(host, port, "PRESET_LIST");
	}

	public String getVSPresetGetUrl(String host, String port, String channel) {
		return vs(host, port, channel, "PRESET_LIST");
	}

	/** Ends with '=': the caller appends the tour number (1, 2, ...). */
	public String getCamPresetTourUrl(String host, String port) {
		return cam(host, port, "PRESET_TOUR_INFO=");
	}

	/** Ends with '=': the caller appends the tour number (1, 2, ...). */
	public String getVSPresetTourUrl(String host, String port, String channel) {
		return vs(host, port, channel, "PRESET_TOUR_INFO=");
	}

	public String getCamMotionConfigUrl(String host, String port) {
		return cam(host, port, "MOTION_CONFIG");
	}

	public String getVSMotionConfigUrl(String host, String port, String channel) {
		return vs(host, port, channel, "MOTION_CONFIG");
	}

	public String getCamOBJMotionRegionsUrl(String host, String port, String account, String password) {
		return cam(host, port, credentials(account, password) + "OBJ_MOTION_REGIONS");
	}

	public String getVSOBJMotionRegionsUrl(String host, String port, String account, String password, String channel) {
		return cam(host, port, credentials(account, password) + "CHANNEL=" + channel + "&OBJ_MOTION_REGIONS");
	}

	public String getCamOBJMotionEXCLUDERegionsUrl(String host, String port, String account, String password) {
		return cam(host, port, credentials(account, password) + "OBJ_MOTION_EXCLUDE_REGIONS");
	}

	public String getVSOBJMotionEXCLUDERegionsUrl(String host, String port, String account, String password, String channel) {
		return cam(host, port, credentials(account, password) + "CHANNEL=" + channel + "&OBJ_MOTION_EXCLUDE_REGIONS");
	}

	public String getCamDIOPortConfigUrl(String host, String port) {
		return cam(host, port, "DIO_PORT_CONFIG");
	}

	public String getCamDIOPortBindingUrl(String host, String port) {
		return cam(host, port, "DIO_PORT_BINDING");
	}

	public String getVSDIOPortBindingUrl(String host, String port) {
		return vs(host, port, "ALL", "DIO_PORT_BINDING");
	}

	public String getCamPlaybackTestUrl(String host, String port) {
		return cam(host, port, "PLAYBACK_TEST");
	}

	public String getVSPlaybackTestUrl(String host, String port, String channel) {
		return vs(host, port, channel, "PLAYBACK_TEST");
	}

	public String getCamDiskStateUrl(String host, String port) {
		return cam(host, port, "DISK_STATE");
	}

	public String getDeviceLocationUrl(String host, String port) {
		return cam(host, port, "GPS_LOCATION");
	}

	public String getDeviceLocationUrl(String host, String port, String channel) {
		return vs(host, port, channel, "GPS_LOCATION");
	}

	public String getMoveMaxSpeedUrl(String host, String port) {
		return cam(host, port, "PTZ_MAX_SPEED");
	}

	public String getCamCurrentTime(String host, String port) {
		return cam(host, port, "CURRENT_TIME");
	}

	public String getVSCurrentTime(String host, String port) {
		return vs(host, port, "ALL", "CURRENT_TIME");
	}

	/** Already holds a query: callers append &amp;streamid=, &amp;profiletoken= or the size. */
	public String getSnapshotUrl(String host, String port, String deviceId) {
		return server(host, port, "/Media/Snapshot", "deviceid", deviceId);
	}

	/** Already holds a query: callers append the size. A null channel addresses a camera. */
	public String getERCSnapshotUrl(String host, String port, String account, String password, String channel) {
		return cam(host, port, credentials(account, password)
				+ (channel != null ? "CHANNEL=" + channel + "&" : "") + "SNAPSHOT");
	}

	public String getZNRSnapshotUrl(String host, String port, String deviceId, String streamId) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/media/snapshot", "stream", streamId);
	}

	public String getZNRLiveViewUrl(String host, String port, String deviceId, String streamId) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/media/liveurl", "stream", streamId);
	}

	public String getMJPEGUrl(String host, String port, String connectType, String streamId, String type, String profileId) {
		return server(host, port, "/Media/MJPEGStreaming", "connecttype", connectType, "streamid", streamId,
				"type", type, "profiletoken", encode(profileId));
	}

	// Camera search: event, recording and near-time queries, paged by the caller
	/**
	 * Ends with "start,end,": the action appends "TYPE,offset" for each type of its filter, so the
	 * filter itself is not part of the URL.
	 */
	public String getCamSearchEventUrl(String host, String port, String startTime, String endTime, String filter) {
		return cam(host, port, "V2_QUERYLS=" + startTime + "," + endTime + ",");
	}

	public String getVSSearchEventUrl(String host, String port, String channel, String startTime, String endTime, String filter) {
		return vs(host, port, channel, "V2_QUERYLS=" + startTime + "," + endTime + ",");
	}

	/** Same query as the event search: the action appends "RECORDINGn,offset", then the events. */
	public String getCamSearchTrackUrl(String host, String port, String startTime, String endTime) {
		return cam(host, port, "V2_QUERYLS=" + startTime + "," + endTime + ",");
	}

	public String getVSSearchTrackUrl(String host, String port, String channel, String startTime, String endTime) {
		return vs(host, port, channel, "V2_QUERYLS=" + startTime + "," + endTime + ",");
	}

	public String getCamNearEventTimeUrl(String host, String port, String time, String direction, String type) {
		return cam(host, port, "V2_QUERYNEAR=" + time + "," + direction + "," + encode(type));
	}

	public String getVSNearEventTimeUrl(String host, String port, String channel, String time, String direction, String type) {
		return vs(host, port, channel, "V2_QUERYNEAR=" + time + "," + direction + "," + encode(type));
	}

	public String getCamNearRecordingTimeUrl(String host, String port, String time, String direction, String recordingType) {
		return cam(host, port, "V2_QUERYNEAR=" + time + "," + direction + "," + recordingType);
	}

	public String getVSNearRecordingTimeUrl(String host, String port, String channel, String time, String direction, String recordingType) {
		return vs(host, port, channel, "V2_QUERYNEAR=" + time + "," + direction + "," + recordingType);
	}

	// PTZ: camera, video server, recorder and ZNR moves and zoom
	public String getCamPTZUpUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_UP=" + speed);
	}

	public String getCamPTZDownUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_DOWN=" + speed);
	}

	public String getCamPTZLeftUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_LEFT=" + speed);
	}

	public String getCamPTZRightUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_RIGHT=" + speed);
	}

	public String getCamPTZUpLeftUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_UPLEFT=" + speed);
	}

	public String getCamPTZUpRightUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_UPRIGHT=" + speed);
	}

	public String getCamPTZDownLeftUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_DOWNLEFT=" + speed);
	}

	public String getCamPTZDownRightUrl(String host, String port, String speed) {
		return cam(host, port, "PTZ_DOWNRIGHT=" + speed);
	}

	/** vector is "panSpeed,tiltSpeed", signed; "0,0" stops. */
	public String getCamPTMoveUrl(String host, String port, String vector) {
		return cam(host, port, "PT_MOVE=" + vector);
	}

	public String getCamPTZMoveStopUrl(String host, String port) {
		return cam(host, port, "PTZ_STOP");
	}

	public String getCamZoomTeleUrl(String host, String port) {
		return cam(host, port, "ZOOM_TELE");
	}

	public String getCamZoomWideUrl(String host, String port) {
		return cam(host, port, "ZOOM_WIDE");
	}

	public String getCamZoomStopUrl(String host, String port) {
		return cam(host, port, "ZOOM_STOP");
	}

	public String getVSPTZUpUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_UP=" + speed);
	}

	public String getVSPTZDownUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_DOWN=" + speed);
	}

	public String getVSPTZLeftUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_LEFT=" + speed);
	}

	public String getVSPTZRightUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_RIGHT=" + speed);
	}

	public String getVSPTZUpLeftUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_UPLEFT=" + speed);
	}

	public String getVSPTZUpRight(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_UPRIGHT=" + speed);
	}

	public String getVSPTZDownLeftUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_DOWNLEFT=" + speed);
	}

	public String getVSPTZDownRightUrl(String host, String port, String channel, String speed) {
		return vs(host, port, channel, "PTZ_DOWNRIGHT=" + speed);
	}

	public String getVSPTZMoveStopUrl(String host, String port, String channel) {
		return vs(host, port, channel, "PTZ_STOP");
	}

	public String getVSZoomTeleUrl(String host, String port, String channel) {
		return vs(host, port, channel, "ZOOM_TELE");
	}

	public String getVSZoomWideUrl(String host, String port, String channel) {
		return vs(host, port, channel, "ZOOM_WIDE");
	}

	public String getVSZoomStop(String host, String port, String channel) {
		return vs(host, port, channel, "ZOOM_STOP");
	}

	private static String serverPTZ(String host, String port, String operation, String deviceId, String mediaType,
			String speed, String defaultLive) {
		return server(host, port, "/Media/PTZ/" + operation, "deviceid", deviceId, "mediatype", mediaType,
				"speed", speed, "streamid", defaultLive);
	}

	public String getPTZUpUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveUp", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZDownUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveDown", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZLeftUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveLeft", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZRightUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveRight", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZUpLeftUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveUpLeft", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZUpRightUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveUpRight", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZDownLeftUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveDownLeft", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPTZDownRightUrl(String host, String port, String deviceId, String mediaType, int speed, String defaultLive) {
		return serverPTZ(host, port, "MoveDownRight", deviceId, mediaType, String.valueOf(speed), defaultLive);
	}

	public String getPantiltStopUrl(String host, String port, String deviceId, String mediaType, String defaultLive) {
		return serverPTZ(host, port, "MoveStop", deviceId, mediaType, null, defaultLive);
	}

	public String getZoomInUrl(String host, String port, String deviceId, String mediaType, String defaultLive) {
		return serverPTZ(host, port, "ZoomIn", deviceId, mediaType, null, defaultLive);
	}

	public String getZoomOutUrl(String host, String port, String deviceId, String mediaType, String defaultLive) {
		return serverPTZ(host, port, "ZoomOut", deviceId, mediaType, null, defaultLive);
	}

	public String getZoomStopUrl(String host, String port, String deviceId, String mediaType, String defaultLive) {
		return serverPTZ(host, port, "ZoomStop", deviceId, mediaType, null, defaultLive);
	}

	/** Takes a PUT with the JSON move command. */
	public String getZNRPTZUrl(String host, String port, String deviceId) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/ptz/control");
	}

	// Presets and tours
	public String getCamPresetGoUrl(String host, String port, String preset) {
		return cam(host, port, "PRESET_GO=" + preset);
	}

	public String getVSPresetGOUrl(String host, String port, String channel, String preset) {
		return vs(host, port, channel, "PRESET_GO=" + preset);
	}

	/** state is "TOURn" to run tour n or "DISABLE" to stop. */
	public String getCamPresetTourState(String host, String port, String state) {
		return cam(host, port, "PRESET_TOUR_STATE=" + state);
	}

	public String getVSPresetTourState(String host, String port, String channel, String state) {
		return vs(host, port, channel, "PRESET_TOUR_STATE=" + state);
	}

	public String getPresetUrl(String host, String port, String deviceId, String preset) {
		return server(host, port, "/Media/PTZ/GoPreset", "deviceid", deviceId, "preset", preset);
	}

	public String getONVIFPresetUrl(String host, String port, String deviceId, String token, String defaultLive) {
		return server(host, port, "/Media/PTZ/GoONVIFPreset", "deviceid", deviceId, "token", encode(token),
				"streamid", defaultLive);
	}

	public String getONVIFPresetHomeUrl(String host, String port, String deviceId, String defaultLive) {
		return server(host, port, "/Media/PTZ/GoONVIFHome", "deviceid", deviceId, "streamid", defaultLive);
	}

	public String getENRONVIFPresetUrl(String host, String port, String deviceId, String preset, String token) {
		return server(host, port, "/Media/PTZ/GoENRONVIFPreset", "deviceid", deviceId, "preset", preset,
				"token", encode(token));
	}

	public String getPresetTourUrl(String host, String port, String deviceId, String tour) {
		return server(host, port, "/Media/PTZ/StartTour", "deviceid", deviceId, "tour", tour);
	}

	public String getStopPresetTourUrl(String host, String port, String deviceId) {
		return server(host, port, "/Media/PTZ/StopTour", "deviceid", deviceId);
	}

	public String getPatrolList(String host, String port) {
		return server(host, port, "/Media/PTZ/Tours");
	}

	public String getZNRPresetsUrl(String host, String port, String deviceId) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/ptz/presets");
	}

	public String getZNRPatrolsUrl(String host, String port, String deviceId) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/ptz/patrols");
	}

	/** action is "Start" or "Stop"; takes a PUT. */
	public String getZNRPatrolsUrl(String host, String port, String deviceId, String patrolId, String action) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/ptz/patrols/" + patrolId + "/" + action.toLowerCase());
	}

	/** Moves to a preset; takes a PUT. */
	public String getZNRGotoPatrolsUrl(String host, String port, String deviceId, String preset) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/ptz/presets/" + preset + "/goto");
	}

	public String getZNRPTZPermissionUrl(String host, String port, String deviceId) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/ptz/permission");
	}

	// DIO: outputs, network DIO search and playback
	public String getCamDOUrl(String host, String port, String output, String value) {
		return cam(host, port, "DIO_OUTPUT=" + output + "," + value);
	}

	public String getVSDOUrl(String host, String port, String channel, String output, String value) {
		return vs(host, port, channel, "DIO_OUTPUT=" + output + "," + value);
	}

	public String getDOUrl(String host, String port, String deviceId, String output, String value) {
		return server(host, port, "/Media/DIO/Output", "deviceid", deviceId, "port", output, "value", value);
	}

	/** action: "start" or "stop". */
	public String getManualRecordUrl(String host, String port, String deviceId, String action) {
		return server(host, port, "/Media/ManualRecord", "deviceid", deviceId, "action", action);
	}

	public String getExtendedDOUrl(String host, String port, String extendedDeviceId, String itemId, String value) {
		return server(host, port, "/Media/DIO/ExtendedOutput", "deviceid", extendedDeviceId, "itemid", itemId,
				"value", value);
	}

	/** state is "active" or "inactive". */
	public String getONVIFDOUrl(String host, String port, String deviceId, String token, String state) {
		return server(host, port, "/Media/DIO/ONVIFOutput", "deviceid", deviceId, "token", encode(token),
				"state", state);
	}

	/** Takes a PUT with {"Num","IDs","AlarmAction"}. */
	public String manualTrigerZNRDO(String host, String port) {
		return server(host, port, ZNR + "/alarm/outputs/trigger");
	}

	public String getZNRDoUrl(String host, String port) {
		return server(host, port, ZNR + "/alarm/outputs");
	}

	public String getNetworkDIOAfterSearch(String host, String port, String deviceIds, String after, String limit, String codes) {
		return server(host, port, "/Media/NetworkDIO/Playback", "deviceid", deviceIds, "after", after,
				"eventcode", codes, "limit", limit);
	}

	public String getNetworkDIOBeforeSearch(String host, String port, String deviceIds, String before, String limit, String codes) {
		return server(host, port, "/Media/NetworkDIO/Playback", "deviceid", deviceIds, "before", before,
				"eventcode", codes, "limit", limit);
	}

	public String getNetworkDIOSearch(String host, String port, String deviceIds, String startTime, String endTime, String codes) {
		return server(host, port, "/Media/NetworkDIO/Playback", "deviceid", deviceIds, "after", startTime,
				"before", endTime, "eventcode", codes);
	}

	public String getNetworkDIOPBUrl(String host, String port, String deviceIds, String startTime, String endTime) {
		return server(host, port, "/Media/NetworkDIO/Playback", "deviceid", deviceIds, "after", startTime,
				"before", endTime);
	}

	/** direction is "Backward" or "Forward"; time in ms. */
	public String getNetworkDIOPBGetNearTimeUrl(String host, String port, String deviceId, String direction, String time) {
		return server(host, port, "/Media/NetworkDIO/NearTime", "deviceid", deviceId, "direction", direction,
				"time", time);
	}

	// Event search (server): events, bookmarks, access, car park, POS, plates, faces
	public String getSearchEventUrl(String host, String port, String deviceIds, String types, String startTime, String endTime) {
		return server(host, port, "/Media/Event/SearchByType", "deviceid", deviceIds, "type", types,
				"starttime", startTime, "endtime", endTime);
	}

	public String getSearchEventUrl_New(String host, String port, String deviceIds, String codes, String startTime, String endTime) {
		return server(host, port, "/Media/Event/Search", "deviceid", deviceIds, "eventcode", codes,
				"starttime", startTime, "endtime", endTime);
	}

	/** direction is "forward" or "backward"; time in ms. */
	public String getGetNearEventUrl(String host, String port, String deviceIds, String direction, String time) {
		return server(host, port, "/Media/Event/NearTime", "deviceid", deviceIds, "direction", direction,
				"time", time);
	}

	public String getNewSearchBookmark(String host, String port, String deviceIds, String creator, String keyword,
			String after, String before, String limit, String exactMatch) {
		return server(host, port, "/Media/Bookmark/Search", "deviceid", deviceIds, "creator", encode(creator),
				"keyword", encode(keyword), "after", after, "before", before, "limit", limit, "exactmatch", exactMatch);
	}

	public String getSearchBookmark(String host, String port, String deviceId, String startTime, String endTime) {
		return server(host, port, "/Media/Bookmark/List", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime);
	}

	/** Takes a POST of the bookmark XML; a null source id addresses the server itself. */
	public String getAddBookmark(String host, String port, String sourceId) {
		return server(host, port, "/Media/Bookmark/Add", "sourceid", sourceId);
	}

	public String getAccessSearch(String host, String port, String deviceIds, String after, String before, String codes, String limit) {
		return server(host, port, "/Media/AccessControl/Playback", "deviceid", deviceIds, "after", after,
				"before", before, "eventcode", codes, "limit", limit);
	}

	/** The older door command: AccessSearchAfterAction tells it by "/Media/Door/Playback". */
	public String getAccessSearch_DOOR(String host, String port, String deviceIds, String after, String before, String codes, String limit) {
		return server(host, port, "/Media/Door/Playback", "deviceid", deviceIds, "after", after,
				"before", before, "eventcode", codes, "limit", limit);
	}

	public String getCarParkSearch(String host, String port, String deviceIds, String after, String before, String codes, String limit) {
		return server(host, port, "/Media/CarPark/Playback", "deviceid", deviceIds, "after", after,
				"before", before, "eventcode", codes, "limit", limit);
	}

	public String getPOSSearch(String host, String port, String deviceId, String after, String before, String codes, String limit) {
		return server(host, port, "/Media/POS/Playback", "deviceid", deviceId, "after", after,
				"before", before, "eventcode", codes, "limit", limit);
	}

	public String getPOSSearch_Invoice(String host, String port, String deviceId, String after, String before,
			String invoice, String cashier, String station, String totalFrom, String totalTo, String content, String limit) {
		return server(host, port, "/Media/POS/InvoiceSearch", "deviceid", deviceId, "after", after,
				"before", before, "invoice", encode(invoice), "cashier", encode(cashier), "station", encode(station),
				"totalfrom", encode(totalFrom), "totalto", encode(totalTo), "content", encode(content), "limit", limit);
	}

	/** direction is "Backward" or "Forward"; time in ms. */
	public String getNearPOSEventUrl(String host, String port, String deviceId, String direction, String time) {
		return server(host, port, "/Media/POS/NearTime", "deviceid", deviceId, "direction", direction, "time", time);
	}

	public String getPlateSearch(String host, String port, String deviceIds, String after, String before, String limit,
			String plate, String confidence) {
		return server(host, port, "/Media/LicensePlate/Playback", "deviceid", deviceIds, "after", after,
				"before", before, "limit", limit, "plate", encode(plate), "confidence", confidence);
	}

	public String getFaceSearch(String host, String port, String deviceIds, String after, String before, String limit,
			String codes, String subjectCode, String subjectName) {
		return server(host, port, "/Media/FaceRecognition/Playback", "deviceid", deviceIds, "after", after,
				"before", before, "limit", limit, "eventcode", codes, "subjectcode", encode(subjectCode),
				"subjectname", encode(subjectName));
	}

	/** resolution is "WxH"; time in ms. */
	public String getEventSnapshotUrl(String host, String port, String deviceId, String time, String resolution) {
		return server(host, port, "/Media/Event/Snapshot", "deviceid", deviceId, "eventtime", time,
				"resolution", resolution);
	}

	// Track bars: recordings and events per pixel column of the timeline
	public String getSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime, String width) {
		return server(host, port, "/Media/Recording/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width);
	}

	public String getPOSSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime, String width) {
		return server(host, port, "/Media/POS/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width);
	}

	/** item narrows the track to one item ("device-item"); null takes the whole device. */
	public String getCarParkSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime,
			String width, String item) {
		return server(host, port, "/Media/CarPark/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width, "item", item);
	}

	public String getPlateSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime,
			String width, String item) {
		return server(host, port, "/Media/LicensePlate/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width, "item", item);
	}

	public String getAccessSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime,
			String width, String item) {
		return server(host, port, "/Media/AccessControl/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width, "item", item);
	}

	public String getAccessSearchTrackUrl_DOOR(String host, String port, String deviceId, String startTime, String endTime,
			String width, String item) {
		return server(host, port, "/Media/Door/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width, "item", item);
	}

	public String getNetworkDIOSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime,
			String width) {
		return getNetworkDIOSearchTrackUrl(host, port, deviceId, startTime, endTime, width, null);
	}

	public String getNetworkDIOSearchTrackUrl(String host, String port, String deviceId, String startTime, String endTime,
			String width, String item) {
		return server(host, port, "/Media/NetworkDIO/TimeTrack", "deviceid", deviceId, "starttime", startTime,
				"endtime", endTime, "width", width, "item", item);
	}

	// Playback: near recording time and the commands of a synchronized playback session
	/** direction is "Backward" or "Forward"; time in ms. */
	public String getPBGetNearTimeUrl(String host, String port, String deviceId, String direction, String time) {
		return server(host, port, "/Media/Recording/NearTime", "deviceid", deviceId, "direction", direction,
				"time", time);
	}

	public String getPBPlayUrl(String host, String port, String session, String sourceId) {
		return server(host, port, "/Media/SyncPlayback/Play", "syncsession", session, "sourceid", sourceId);
	}

	public String getPBPauseUrl(String host, String port, String session, String sourceId) {
		return server(host, port, "/Media/SyncPlayback/Pause", "syncsession", session, "sourceid", sourceId);
	}

	public String getPBStepNextUrl(String host, String port, String session, String sourceId) {
		return server(host, port, "/Media/SyncPlayback/StepNext", "syncsession", session, "sourceid", sourceId);
	}

	public String getPBSetCurrentTimeUrl(String host, String port, String session, String time, String sourceId) {
		return server(host, port, "/Media/SyncPlayback/SetCurrentTime", "syncsession", session, "time", time,
				"sourceid", sourceId);
	}

	public String getPBSetPlayModeUrl(String host, String port, String session, String direction, String rate, String sourceId) {
		return server(host, port, "/Media/SyncPlayback/SetPlayMode", "syncsession", session, "direction", direction,
				"rate", rate, "sourceid", sourceId);
	}

	// Live messages and GPS
	public String getDeviceEventMessageUrl(String host, String port) {
		return server(host, port, "/Media/Message/Events");
	}

	public String getExtendedDeviceMessage(String host, String port, String deviceId) {
		return server(host, port, "/Media/Message/ExtendedDevice", "deviceid", deviceId);
	}

	public String getPOSMessage(String host, String port, String deviceId) {
		return server(host, port, "/Media/Message/POS", "deviceid", deviceId);
	}

	public String getSourceGPS(String host, String port, String startTime, String endTime) {
		return server(host, port, "/Media/GPS/Track", "starttime", startTime, "endtime", endTime);
	}

	// TV wall
	public String getTVWallSettingUrl(String host, String port) {
		return server(host, port, "/Media/TVWall/Config");
	}

	public String getTVWallScreenListUrl(String host, String port, String tvWallId) {
		return server(host, port, "/Media/TVWall/Screens", "tvwallid", tvWallId);
	}

	public String getSendToTVWallUrl(String host, String port, String tvWallId) {
		return server(host, port, "/Media/TVWall/Send", "tvwallid", tvWallId);
	}

	// Notification: mobile registration on the server, then the notification service itself
	public String getMobileDeviceConfigUrl(String host, String port, String mobileUUID) {
		return server(host, port, "/Media/Mobile/DeviceConfig", "mobile_uuid", mobileUUID);
	}

	public String getRegisteredDeviceConfigUrl(String host, String port) {
		return server(host, port, "/Media/Mobile/RegisteredDevices");
	}

	public String getRegisterMobileUrl(String host, String port) {
		return server(host, port, "/Media/Mobile/Register");
	}

	public String getDeviceRegisterUrl(String host, String port) {
		return server(host, port, "/Media/Mobile/RegisterDevice");
	}

	public String getAlarmUrl(String host, String port) {
		return server(host, port, "/Media/Mobile/Alarm");
	}

	public String getNotifyUrl(String host, String port) {
		return server(host, port, "/Media/Mobile/Notify");
	}

	/** channel is a channel, a linked channel or "-1" for none; resolution is "WxH". */
	public String getNotifiSnapshotUrl(String host, String port, String channel, String time, String resolution) {
		return server(host, port, "/Media/Mobile/Snapshot", "deviceid", channel, "eventtime", time,
				"resolution", resolution);
	}

	public String getRegisterEndpointUrl(String host, String port) {
		return server(host, port, "/Notification/Endpoint/Register");
	}

	public String getUnRegisterEndpointUrl(String host, String port) {
		return server(host, port, "/Notification/Endpoint/Unregister");
	}

	public String getSubscriptionUrl(String host, String port) {
		return server(host, port, "/Notification/Topic/Subscribe");
	}

	public String getUnsubscriptionUrl(String host, String port) {
		return server(host, port, "/Notification/Topic/Unsubscribe");
	}

	public String getReplaceTopicUrl(String host, String port) {
		return server(host, port, "/Notification/Topic/Replace");
	}

	// Cloud
	public String getCloudProjectUrl(String host, String port) {
		return server(host, port, "/Cloud/Projects");
	}

	public String getCloudItemGroupUrl(String host, String port, String projectUID) {
		return server(host, port, "/Cloud/Groups", "projectuid", projectUID);
	}

	public String getCloudDeviceUrl(String host, String port, String projectUID) {
		return server(host, port, "/Cloud/Devices", "projectuid", projectUID);
	}

	public String getCloudRecordingListUrl(String host, String port) {
		return server(host, port, "/Cloud/Recordings");
	}

	// ZNR: system, devices, channels, time, records and replay
	public String getDeviceInfoUrl(String host, String port) {
		return server(host, port, ZNR + "/system/deviceinfo");
	}

	public String getDeviceInfosUrl(String host, String port) {
		return server(host, port, ZNR + "/channels/deviceinfos");
	}

	public String getChannelDeviceInfoUrl(String host, String port) {
		return server(host, port, ZNR + "/channels/detailinfos");
	}

	public String getZNRDeviceCurrentTimeUrl(String host, String port) {
		return server(host, port, ZNR + "/system/time");
	}

	/** Times in seconds. */
	public String getZNRPlayBackEventUrl(String host, String port, String deviceId, long startTime, long endTime) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/media/records", "begin", String.valueOf(startTime),
				"end", String.valueOf(endTime));
	}

	/** Times in seconds. */
	public String getZNRPlayBackStreamUrl(String host, String port, String deviceId, long startTime, long endTime) {
		return server(host, port, ZNR + "/channels/" + deviceId + "/media/replayurl", "begin", String.valueOf(startTime),
				"end", String.valueOf(endTime));
	}
}
