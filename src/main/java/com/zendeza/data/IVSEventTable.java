package com.zendeza.data;

/**
 * Video analytic event kinds as the stream libraries report them. The streams compare these with
 * the event index byte a frame carries, so every value fits in a byte. REQ_* are the event
 * notifications; QUERY_*_STATUS are the replies that carry an on/off state.
 */
public class IVSEventTable {

	public static final int REQ_TAMPERING_NOTIFICATIONS = 1;
	public static final int REQ_SMOKE_NOTIFICATIONS = 2;
	public static final int REQ_SHOCK_NOTIFICATIONS = 3;
	public static final int REQ_TRACKING_NOTIFICATIONS = 4;
	public static final int REQ_ALPR_NOTIFICATIONS = 5;
	public static final int REQ_FACE_RECOGNITION_NOTIFICATIONS = 6;
	public static final int REQ_FACE_DETECT_NOTIFICATIONS = 7;
	public static final int REQ_LPR_DETECT_NOTIFICATIONS = 8;
	public static final int REQ_UNATTEND_OBJ_NOTIFICATIONS = 9;
	public static final int REQ_MISSING_OBJ_NOTIFICATIONS = 10;
	public static final int REQ_ENTER_AREA_ENTERING_NOTIFICATIONS = 11;
	public static final int REQ_ENTER_AREA_LEAVING_NOTIFICATIONS = 12;
	public static final int REQ_FIRE_DETECTION_NOTIFICATIONS = 13;
	public static final int REQ_CROWD_DETECTION_NOTIFICATIONS = 14;
	public static final int REQ_LONG_QUEUE_NOTIFICATIONS = 15;

	public static final int QUERY_CROWD_DETECTION_STATUS = 32;
	public static final int QUERY_LONG_QUEUE_STATUS = 33;
	public static final int QUERY_SMOKE_STATUS = 34;
	public static final int QUERY_SHOCK_STATUS = 35;
	public static final int QUERY_TRACKING_STATUS = 36;
	public static final int QUERY_FIRE_DETECTION_STATUS = 37;

	private IVSEventTable() {
	}
}
