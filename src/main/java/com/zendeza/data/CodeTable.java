package com.zendeza.data;

import java.util.HashMap;

/**
 * Client-side error codes and event names.
 * <p>
 * The error codes name the login or registration step that failed; the screens show them in
 * brackets after the failure text (for example "(7101)"). They stay clear of the codes the servers
 * send themselves (1006 to 1014, 201, 90001, the HTTP statuses, the ZNR 5080x codes), which the
 * screens test for by value.
 * <p>
 * {@link #getNotificationInfo} turns a live event (its id, code, port, state and I/O kind) into the
 * short name the map shows beside the device.
 */
public class CodeTable {

	public static final int GET_PRODUCT_INFO_ERROR = 7001;
	public static final int GET_SYSTEM_CONFIG_ERROR = 7002;
	public static final int GET_USER_LOGIN = 7003;
	public static final int GET_SOURCE_ERROR = 7004;
	public static final int GET_REMOTE_VIEW_ERROR = 7005;

	public static final int SYSTEM_INFO_ERROR = 7101;
	public static final int OEM_SYSTEM_INFO_ERROR = 7102;
	public static final int PORT_ERROR = 7103;
	public static final int PRESET_TOUR = 7104;
	public static final int MOTION_CONFIG_ERROR = 7105;
	public static final int DI_PORT_BINDING_ERROR = 7106;
	public static final int PLAYBACK_TEST = 7107;

	public static final int GET_ZnrGetDeviceInfo_ERROR = 7201;
	public static final int GET_ZnrGetDeviceInfos_ERROR = 7202;
	public static final int GET_ZNRChannelDetail_ERROR = 7203;

	public static final int REGISTER_TO_SERVER = 7301;
	public static final int GET_DEVICE_TOKEN_CONNECT_FAILED = 7302;
	public static final int ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR = 7303;
	public static final int ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR = 7304;

	private static CodeTable instance = null;

	private final HashMap<String, String> mEventNames = new HashMap<String, String>();
	private final HashMap<String, String> mAnalyticNames = new HashMap<String, String>();
	private final HashMap<String, String> mParkNames = new HashMap<String, String>();
	private final HashMap<String, String> mAccessNames = new HashMap<String, String>();
	private final HashMap<String, String> mPOSNames = new HashMap<String, String>();
	private final HashMap<String, String> mRecognitionNames = new HashMap<String, String>();

	private CodeTable() {
		mEventNames.put("Motion", "Motion");
		mEventNames.put("PIR", "PIR");
		mEventNames.put("DI", "DI");
		mEventNames.put("AudioIn", "Sound Detected");
		mEventNames.put("VideoLoss", "Video Loss");
		mEventNames.put("VideoRecovery", "Video Recovery");
		mEventNames.put("VideoStatus", "Video Status");
		mEventNames.put("AudioStatus", "Audio Status");
		mEventNames.put("RecordStatus", "Record Status");
		mEventNames.put("NetworkStatus", "Network Status");
		mEventNames.put("NetworkLoss", "Network Loss");
		mEventNames.put("NetworkRecovery", "Network Recovery");
		mEventNames.put("DiskFull", "Disk Full");
		mEventNames.put("NoDisk", "No Disk");
		mEventNames.put("DiskAvailable", "Disk Available");
		mEventNames.put("DiskSmartPass", "Disk Health Passed");
		mEventNames.put("DiskSmartBad", "Disk Health Failed");
		mEventNames.put("DiskUnknowFileSystem", "Unknown File System");
		mEventNames.put("DiskWriteFailure", "Disk Write Failure");
		mEventNames.put("ScheduleServiceStart", "Schedule Started");
		mEventNames.put("ScheduleServiceStop", "Schedule Stopped");
		mEventNames.put("System", "System Event");
		mEventNames.put("GPS", "GPS");
		mEventNames.put("PushVideo", "Push Video");
		mEventNames.put("UserAlarm", "User Alarm");
		mEventNames.put("Notification", "Notification");
		mEventNames.put("RFIDDetection", "RFID Detection");
		mEventNames.put("VideoAnalytic", "Video Analytics");

		mAnalyticNames.put("42", "Line Crossing");
		mAnalyticNames.put("43", "Forbidden Area");
		mAnalyticNames.put("44", "Loitering");
		mAnalyticNames.put("45", "Area Entering");
		mAnalyticNames.put("46", "Area Leaving");
		mAnalyticNames.put("47", "Missing Object");
		mAnalyticNames.put("48", "Unattended Object");
		mAnalyticNames.put("50", "Tampering");
		mAnalyticNames.put("52", "License Plate");
		mAnalyticNames.put("57", "Long Queue");
		mAnalyticNames.put("62", "Smoke Detection");
		mAnalyticNames.put("63", "Shock");
		mAnalyticNames.put("64", "Auto Tracking");
		mAnalyticNames.put("67", "RFID Detection");

		mParkNames.put("101", "IU Detection");
		mParkNames.put("201", "Fire Engine");
		mParkNames.put("300", "Intercom");
		mParkNames.put("301", "Gate Opened Manually");
		mParkNames.put("302", "Gate Opened Remotely");
		mParkNames.put("400", "Stop");
		mParkNames.put("500", "Tailgating");
		mParkNames.put("4", "Network Recovery");
		mParkNames.put("5", "Network Loss");

		mAccessNames.put("1101", "Access Allowed");
		mAccessNames.put("1102", "Access Denied");
		mAccessNames.put("1103", "Access Denied");
		mAccessNames.put("1104", "Unknown Card");
		mAccessNames.put("1105", "Egress");
		mAccessNames.put("1106", "Duress");
		mAccessNames.put("1107", "Denied by Time Zone");
		mAccessNames.put("1108", "Card Expired");
		mAccessNames.put("1200", "Alarm");
		mAccessNames.put("1202", "Armed");
		mAccessNames.put("1203", "Disarmed");
		mAccessNames.put("1002", "Service Started");
		mAccessNames.put("1003", "Service Stopped");
		mAccessNames.put("1004", "Network Recovery");
		mAccessNames.put("1005", "Network Loss");
		mAccessNames.put("4", "Network Recovery");
		mAccessNames.put("5", "Network Loss");
		mAccessNames.put("2000", "Interface Status");

		mPOSNames.put("1100", "Add Item");
		mPOSNames.put("1101", "Remove Item");
		mPOSNames.put("1102", "Quantity Change");
		mPOSNames.put("1103", "Price Change");
		mPOSNames.put("1104", "Amount Discount");
		mPOSNames.put("1105", "Payment");
		mPOSNames.put("1106", "Amount Discount");
		mPOSNames.put("1108", "Clock In");
		mPOSNames.put("1109", "Clock Out");
		mPOSNames.put("1111", "Invoice Completed");
		mPOSNames.put("1112", "Invoice Voided");
		mPOSNames.put("1113", "New Invoice");
		mPOSNames.put("1114", "Invoice Resumed");
		mPOSNames.put("1115", "Invoice Suspended");
		mPOSNames.put("1202", "Drawer Opened");
		mPOSNames.put("1251", "Cash Count");
		mPOSNames.put("1301", "Discount");
		mPOSNames.put("1302", "Discount");
		mPOSNames.put("1312", "Promotion Cancelled");
		mPOSNames.put("1351", "Cash In");
		mPOSNames.put("1352", "Cash Out");
		mPOSNames.put("4", "Network Recovery");
		mPOSNames.put("5", "Network Loss");

		mRecognitionNames.put("100", "Detected");
		mRecognitionNames.put("101", "Matched");
		mRecognitionNames.put("102", "Unidentified");
		mRecognitionNames.put("103", "Identified");
		mRecognitionNames.put("4", "Network Recovery");
		mRecognitionNames.put("5", "Network Loss");
	}

	public static synchronized CodeTable getInstance() {
		if (instance == null) {
			instance = new CodeTable();
		}
		return instance;
	}

	/**
	 * Returns the name shown for a live event. id is the event id, with the port already appended
	 * for Motion and DI ("Motion2"); io is "DI" or "DO" for network DIO ports. Motion and DI get
	 * their number ("Motion 2"), network DIO ports their state ("DO 1 On"), and coded events the
	 * name of their code. An unknown event keeps its id, followed by its code when there is one.
	 */
	public String getNotificationInfo(String id, String code, String port, String active, String io, String status) {
		if (id == null) {
			return "";
		}
		if (code == null) {
			code = "";
		}

		if (id.equals("NETWORKDIO")) {
			if ((code.equals("101") || code.equals("102")) && io != null && !io.equals("")) {
				return io + " " + port + (code.equals("101") ? " On" : " Off");
			}
			if (code.equals("4") || code.equals("5")) {
				return mRecognitionNames.get(code);
			}
			return withCode("Network DIO", code);
		}
		if (id.equals("PARK")) {
			return lookup(mParkNames, code, "Car Park");
		}
		if (id.equals("DOOR") || id.equals("AccessControl")) {
			return lookup(mAccessNames, code, "Access Control");
		}
		if (id.equals("POS")) {
			return lookup(mPOSNames, code, "POS");
		}
		if (id.equals("LicensePlate")) {
			return lookup(mRecognitionNames, code, "License Plate");
		}
		if (id.equals("FaceRecognition")) {
			String name = mRecognitionNames.get(code);
			return name != null ? "Face " + name : withCode("Face Recognition", code);
		}
		if (id.equals("VideoAnalytic")) {
			return lookup(mAnalyticNames, code, "Video Analytics");
		}

		int digits = id.length();
		while (digits > 0 && Character.isDigit(id.charAt(digits - 1))) {
			digits--;
		}
		String name = mEventNames.get(id.substring(0, digits));
		if (name == null) {
			return withCode(id, code);
		}
		if (digits < id.length()) {
			return name + " " + id.substring(digits);
		}
		if (id.equals("System")) {
			return withCode(name, code);
		}
		return name;
	}

	private static String lookup(HashMap<String, String> names, String code, String fallback) {
		String name = names.get(code);
		return name != null ? name : withCode(fallback, code);
	}

	private static String withCode(String name, String code) {
		return code.equals("") ? name : name + " " + code;
	}
}
