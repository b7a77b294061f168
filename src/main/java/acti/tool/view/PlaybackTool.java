/*
 * Shows a playback control bar made of a timeline (Timetracker) and previous/next buttons that
 * jump the timeline to the nearest recording or event before or after the current position.
 * setParameter works out host, port, credentials, device id and channel from the selected element
 * and the product type, then passes them to the timeline. start shows and enables the bar; stop
 * disables it and halts pending requests. A button click builds a query URL that depends on the
 * product and element, often locks the playback UI, and runs an XML action through the shared
 * XmlHandler with this object as its callback. onFinished reads the returned time, moves the
 * timeline unless the user is scrolling, and reports completion to the HTTP listener; the
 * direction chosen by the click is kept in a field for that callback.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.TrackEvent;
import acti.data.struct.POS;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlateEvent;
import acti.data.struct.PlaybackAction;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.mobile.client.search.ZnrSearchNextTime;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.xml.action.AccessPlaybackAction;
import acti.xml.action.CarParkPlaybackAction;
import acti.xml.action.DeviceNearRecordingTimeBackwardAction;
import acti.xml.action.DeviceNearRecordingTimeForwardAction;
import acti.xml.action.LicensePlatePlaybackAction;
import acti.xml.action.NearTimeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;
import acti.xml.action.ZnrDeviceSearchTrackAction;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.IPlayback;
import com.zendeza.data.UrlManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every XML action this bar starts is given this instance as its finished listener, so all query
 * results, successful or failed, come back through onFinished.
 */
public class PlaybackTool extends RelativeLayout implements OnClickListener, OnActionFinishedListener {
	/**
	 * Overlay whose touch listener consumes every event. While it is VISIBLE it blocks the buttons
	 * and the timeline beneath; setEnable toggles it.
	 */
	private View UnTouchView;
	private DisplayMode displayMode;
	private Element element;

	/**
	 * Receives the Playback_GoToPreviousNext completion after each previous/next query. It must be
	 * set before any result arrives, because onFinished calls it without a null check.
	 */
	private OnHttpGetListener onHttpGetListener;
	/**
	 * onClick reads this listener's lock status on its first line, so it must be set before the
	 * user can click. Most requests also call LockUI on it before they start.
	 */
	private PlaybackUILockListener playbackUILockListener;
	private ImageView preview;
	private ImageView next;
	private Timetracker timetracker;

	/**
	 * One handler is reused for every action started by onClick and by the access retry in
	 * onFinished; stop() halts it.
	 */
	private XmlHandler xmlHandler;
	/**
	 * Captured once in the constructor and left null if product info was missing then.
	 * setParameter reads the product again into a local variable but passes this field to the
	 * timeline.
	 */
	private ProductInfo.ServerType serverType;
	/**
	 * These four connection values start from the site login in setParameter and are replaced per
	 * source or per element on CMS, ERCServer and Cloud.
	 */
	private String account;
	private String password;
	private String ip;
	private String port;
	/**
	 * Set only for VideoServer and for ERCServer/Cloud devices. For ERCServer/Cloud the
	 * previous/next handlers pick the video-server URL when it is non-null and the camera URL
	 * otherwise.
	 */
	private String channel;
	private String deviceId;
	/**
	 * Set by start() and appended to "RECORDING" in the Cam, VideoServer, ERCServer and Cloud
	 * near-recording URLs.
	 */
	private String streamId;
	private IPlayback playback;
	/**
	 * Last rate given to setPlayMode. It is kept even when no playback stream is attached yet.
	 */
	private String playRate;

	public PlaybackTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater;
		mInflater = LayoutInflater.from(context);
		// Inflated without a parent, so the view is attached explicitly with addView further down.
		View view = mInflater.inflate(R.layout.playback_tool, null);

		preview = ((ImageView) view.findViewById(R.id.preview));
		next = ((ImageView) view.findViewById(R.id.next));
		timetracker = (Timetracker) view.findViewById(R.id.timetracker);
		UnTouchView = view.findViewById(R.id.untouchview);
		preview.setOnClickListener(this);
		next.setOnClickListener(this);

		// The previous and next buttons are hidden for ZNR and Onvif products. The null check on
		// product info means the buttons stay visible if product info is not loaded yet.
		if (DataManager.getInstance().getProductInfo() != null
				&& (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR
				|| DataManager.getInstance().getProductInfo().getProduct() == ServerType.Onvif)) {
			preview.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
		}

		// Returning true consumes the touch, so nothing under the overlay receives it while it is
		// visible.
		UnTouchView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		xmlHandler = new XmlHandler();
		// The bar starts blocked and is unblocked only by start().
		setEnable(false);

		this.addView(view);

		// If product info is null here, serverType stays null, and onClick then falls through to
		// the element-based URL building.
		if (DataManager.getInstance().getProductInfo() != null)
			serverType = DataManager.getInstance().getProductInfo().getProduct();
	}

	/**
	 * The timeline owns this listener; the bar only forwards it.
	 */
	public void setOnTimetrackerChangedListener(OnTimetrackerChangedListener onTimetrackerChangedListener) {
		timetracker.setOnTimetrackerChangedListener(onTimetrackerChangedListener);
	}

	public void setOnHttpGetListener(OnHttpGetListener onHttpGetListener) {
		this.onHttpGetListener = onHttpGetListener;
	}

	public void setPlaybackUILockListener(PlaybackUILockListener playbackUILockListener) {
		this.playbackUILockListener = playbackUILockListener;
	}

	/**
	 * Must be called before any click, because onClick dereferences element and uses the
	 * credentials and deviceId set here. By default these come from the site login, and deviceId
	 * is the element's id, or the parent's id for an Item.
	 */
	public void setParameter(Element element, DisplayMode displayMode) {
		SitesListData config = DataManager.getInstance().getSitesListData();
		this.account = config.LoginAccount;
		this.password = config.LoginPassword;
		this.ip = config.LoginHost;
		this.port = config.LoginPort;
		// An Item has no id of its own for queries, so the query uses its parent's id.
		if (element.getStructType() == StructType.Item)
			deviceId = ((Item) element).getParent().getId();
		else
			deviceId = element.getId();
		this.element = element;
		this.displayMode = displayMode;

		// This local variable shadows the field and reads the current product, so the branches
		// below follow the product at call time rather than at construction.
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		// For CMS, every element except a map is reached through its own source. That source's
		// account, address and HTTP port replace the site login, and getDeviceId replaces getId.
		if (serverType == ProductInfo.ServerType.CMS && element.getStructType() != StructType.GoogleMap) {
			Source source;

			if (element.getStructType() == StructType.Item)
				source = DataManager.getInstance().getSource(((Item) element).getParent().getSourceId());
			else
				source = DataManager.getInstance().getSource(element.getSourceId());
			this.account = source.getAccount();
			this.password = source.getPassword();
			this.ip = source.getIP();
			this.port = source.getHTTPPort();
			if (element.getStructType() == StructType.Item)
				deviceId = ((Item) element).getParent().getDeviceId();
			else
				deviceId = element.getDeviceId();
		}

		else if (serverType == ProductInfo.ServerType.VideoServer) {
			// The VideoServer channel is the one currently selected on the shared video-server
			// object, turned into a string.
			channel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
		} else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
			// ERCServer and Cloud carry connection data on the element itself. The cast below
			// requires the element to be a Device.
			this.account = element.getAccount();
			this.password = element.getPassword();
			this.ip = element.getIP();
			this.port = element.getHTTPPort();
			this.channel = ((Device) element).getChannel();
		}
		// The timeline receives the resolved values together with the field serverType, which was
		// captured in the constructor.
		timetracker.setParameter(this.account, this.password, this.ip, this.port, deviceId, this.element, channel,
				this.serverType, this.displayMode);
	}

	/**
	 * Delegates to the timeline, which owns all time state; the bar holds no time of its own.
	 */
	public void setScreenTime(long l) {
		timetracker.setScreenTime(l);
	}

	public long getCurrentTime() {
		return timetracker.getCurrentTime();
	}

	public void pause(boolean b) {
		timetracker.pause(b);
	}

	public void play(boolean b) {
		timetracker.play(b);
	}

	/**
	 * The streamId is stored before the timeline starts so that later near-recording URLs carry
	 * the same stream. The bar is unblocked only after the timeline has started.
	 */
	public void start(long time, String streamId) {

		this.streamId = streamId;
		this.setVisibility(View.VISIBLE);
		timetracker.start(time, streamId);
		setEnable(true);
	}

	/**
	 * Kept locally so that setPlayMode can forward rate changes, and also passed to the timeline.
	 */
	public void setPlaybackStream(IPlayback playback) {
		this.playback = playback;
		timetracker.setPlaybackStream(playback);
	}

	/**
	 * The bar is blocked first, so no new click can start a request while the handler and the
	 * timeline are being stopped.
	 */
	public void stop() {
		setEnable(false);
		xmlHandler.stop();
		timetracker.stop();
	}

	/**
	 * Enabling hides the touch-swallowing overlay; disabling shows it again.
	 */
	public void setEnable(boolean b) {
		if (b) {
			UnTouchView.setVisibility(View.GONE);
		} else
			UnTouchView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds one previous or next query and starts it. Cam, VideoServer, ERCServer, Cloud and ZNR
	 * each have their own branch that returns early. Other products choose the URL from the
	 * element type and display mode, and then a shared tail starts a near-time or car-park action,
	 * unless a plate or access action has already been started.
	 */
	@Override
	public void onClick(View v) {
		// Clicks are ignored while another playback operation holds the UI lock.
		if (playbackUILockListener.getLockUIStatus())
			return;
		String url = null;
		// Set to false once an access action has been started, so the shared tail at the end does
		// not start a second action.
		boolean finished = true;
		// These two flags tell the shared tail which path already ran. A car-park search still
		// needs the tail to start its action, while a plate search has started its own.
		boolean carParkPlayback = false;
		boolean LicensePlatePlayback = false;
		String objList = "";
		// Prefix put before device ids in plate lists and in new-style access lists. It is cleared
		// when the access command is the old form.
		String tempDeviceID = "3-";
		int id = v.getId();
		if (id == R.id.preview) {
				// A jump is refused while the user is dragging the timeline, because the result
				// would be overwritten.
				if (timetracker.isScrolling())
					return;
				// Stored so that onFinished knows which direction this request took: the ZNR track
				// search and the access retry both read it.
				mNextRcordMode = NextRcordMode.Previous;
				// Cam URLs take whole seconds; the backward query starts one second before the
				// current position. Example: 12345678 ms becomes 12345 s, and the URL gets 12344.
				if (serverType == ProductInfo.ServerType.Cam) {
					DeviceNearRecordingTimeBackwardAction action = new DeviceNearRecordingTimeBackwardAction();
					long time = timetracker.getCurrentTime() / 1000;
					url = UrlManager.getInstance().getCamNearRecordingTimeUrl(this.ip, port, String.valueOf(time - 1),
							"0", "RECORDING" + streamId);
					action.setParameter(url, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;
				} else if (serverType == ProductInfo.ServerType.VideoServer) {
					DeviceNearRecordingTimeBackwardAction action = new DeviceNearRecordingTimeBackwardAction();
					long time = timetracker.getCurrentTime() / 1000;
					url = UrlManager.getInstance().getVSNearRecordingTimeUrl(ip, port, channel, String.valueOf(time), "0",
							"RECORDING" + streamId);
					action.setParameter(url, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;
				} else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
					DeviceNearRecordingTimeBackwardAction action = new DeviceNearRecordingTimeBackwardAction();
					// ERCServer and Cloud responses are parsed without lowercasing; this is the
					// only difference from the Cam and VideoServer actions.
					action.setToLowerCase(false);
					long time = timetracker.getCurrentTime() / 1000;
					// A null channel means the element is a single camera, so the camera URL form
					// is used.
					if (channel != null)
						url = UrlManager.getInstance().getVSNearRecordingTimeUrl(ip, port, channel, String.valueOf(time),
								"0", "RECORDING" + streamId);
					else
						url = UrlManager.getInstance().getCamNearRecordingTimeUrl(ip, port, String.valueOf(time), "0",
								"RECORDING" + streamId);
					action.setParameter(url, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;
				} else if (serverType == ProductInfo.ServerType.ZNR) {
					// Overwritten by the parse below. If the parse throws, the catch only logs it
					// and no request is sent.
					Timestamp sourceTimestamp = new Timestamp(System.currentTimeMillis());
					try {

						// Search the track from a fixed start date up to the current position
						String searchStart = "2021-01-01 00:00:00";
						sourceTimestamp = Timestamp.valueOf(searchStart);
						// A request is sent only when the position is later than the fixed start.
						// Otherwise the click does nothing, and the UI is not locked.
						if (timetracker.getCurrentTime() > sourceTimestamp.getTime()) {
							ZnrDeviceSearchTrackAction action = new ZnrDeviceSearchTrackAction();
							// The ZNR query covers a span in seconds from the fixed start to the
							// current position. onFinished then picks the previous recording
							// inside it.
							String znrUrl = UrlManager.getInstance().getZNRPlayBackEventUrl(this.ip, port, deviceId,
									(sourceTimestamp.getTime() / 1000), (timetracker.getCurrentTime() / 1000));

							Log.e("devuser", "XXXXend:"
									+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Timestamp(timetracker.getCurrentTime())));
							action.setParameter(znrUrl, account, password, this);
							playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
							xmlHandler.start(action);
						}
					} catch (Exception e) {
						// Any exception from parsing or URL building is only printed, and the
						// click returns without locking the UI.
						e.printStackTrace();
					}
					return;
				}

				// Reached only when serverType matched none of Cam, VideoServer, ERCServer, Cloud
				// or ZNR, for example CMS, Onvif or null. From here the URL depends on the element
				// type.
				if (element.getStructType() == StructType.Device) {
					// Near-time URLs take the current time in milliseconds together with a
					// direction word.
					url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port, deviceId, "Backward",
							String.valueOf(timetracker.getCurrentTime()));
				} else if (element.getStructType() == StructType.ExtendedDevice) {
					ExtendedDevice extendedDevice = (ExtendedDevice) element;
					// In Camera display mode the query goes to the first linked camera, so at
					// least one linked device must exist. CMS addresses it by its NVR device id,
					// and other products by its plain id.
					if (displayMode == DisplayMode.Camera) {
						if (serverType == ServerType.CMS)
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									extendedDevice.getLinkedDevices().get(0).nvr_deviceid, "Backward",
									String.valueOf(timetracker.getCurrentTime()));
						else
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									extendedDevice.getLinkedDevices().get(0).id, "Backward",
									String.valueOf(timetracker.getCurrentTime()));
					} else {
						// A NetworkDIO device is queried with its id followed by "*".
						if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
							url = UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(this.ip, port, deviceId + "*",
									"Backward", String.valueOf(timetracker.getCurrentTime()));
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
							// As in the forward search, the backward car park list is led by the
							// device id.
							for (int i = 0; i < extendedDevice.getItems().size(); i++) {
								if (i < extendedDevice.getItems().size() - 1)
									objList = objList + deviceId + "-" + extendedDevice.getItems().get(i).getId() + ",";
								else
									objList = objList + deviceId + "-" + extendedDevice.getItems().get(i).getId();
							}
							// After this line the example list is "7,7-a,7-b". With no items it is
							// just the device id followed by a comma.
							objList = deviceId + "," + objList;
							// The search ends one millisecond before the start of the current
							// second. Example: 12345678 ms gives 12345000 − 1 = 12344999. The
							// start argument is null.
							url = UrlManager.getInstance().getCarParkSearch(this.ip, port, objList, null, String
									.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
									"101,201,300,301,302,400,500", "1");
							// The car-park action is started by the shared tail, which also locks
							// the UI.
							carParkPlayback = true;
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
							// The same list as for car parks, but every entry carries the prefix.
							// Example: "3-7-a,3-7-b", which becomes "3-7,3-7-a,3-7-b" on the next
							// line.
							for (int i = 0; i < extendedDevice.getItems().size(); i++) {
								if (i < extendedDevice.getItems().size() - 1)
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId() + ",";
								else
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId();
							}
							objList = tempDeviceID + deviceId + "," + objList;
							url = UrlManager.getInstance().getPlateSearch(this.ip, port, objList, null,
									String.valueOf(
											(timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
									"1", "", "");
							// The plate action starts here without a LockUI call. The flag set
							// below keeps the shared tail from starting anything else.
							LicensePlatePlaybackAction action = new LicensePlatePlaybackAction();
							action.setParameter(url, account, password, this);
							xmlHandler.start(action);
							LicensePlatePlayback = true;
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {

							// The command form learned earlier, stored by onFinished after an
							// access search. CMS keys it by source id, other products by the
							// server type name. Null means nothing is stored yet and is handled
							// like the new form.
							String isOld = null;
							if (serverType == ProductInfo.ServerType.CMS)
								isOld = DataManager.getInstance().getAccessCommandIsOld(extendedDevice.getSourceId());
							else
								isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());

							// Boolean.valueOf is true only for the text "true", ignoring case, so
							// any other stored value selects the new command.
							if (isOld != null && Boolean.valueOf(isOld)) {
								// The old command form uses bare "deviceId-itemId" entries with no
								// prefix.
								tempDeviceID = "";
							}
							for (int i = 0; i < extendedDevice.getItems().size(); i++) {
								if (i < extendedDevice.getItems().size() - 1)
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId() + ",";
								else
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId();
							}
							objList = tempDeviceID + deviceId + "," + objList;
							// The action is told which form it sends, so onFinished can store the
							// form that worked.
							AccessPlaybackAction action = new AccessPlaybackAction();

							// The old and new forms differ in URL builder and in the event-code
							// list; both search backward from one millisecond before the current
							// second.
							if (isOld != null && Boolean.valueOf(isOld)) {
								action.setIsOldCommand(true);
								url = UrlManager.getInstance().getAccessSearch_DOOR(this.ip, port, objList, null,
										String.valueOf(
												(timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
										"1002,1101,1102,1103,2000", "1");
							} else {
								action.setIsOldCommand(false);
								url = UrlManager.getInstance().getAccessSearch(this.ip, port, objList, null,
										String.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000)
												- 1),
										"1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5",
										"1");
							}

							action.setParameter(url, account, password, this);
							// On CMS the action also receives the extended device id: the parent's
							// id for an Item, otherwise the element's own id.
							if (serverType == ServerType.CMS) {
								if (element.getStructType() == StructType.Item)
									action.setExtendedDeviceID(((Item) element).getParent().getId());
								else
									action.setExtendedDeviceID(element.getId());
							}
							xmlHandler.start(action);
							// Marks that an access action is running, so the shared tail starts
							// nothing more.
							finished = false;
						}
					}
				} else if (element.getStructType() == StructType.Item) {

					// An Item's id is joined to its parent device id as "deviceId-itemId" in every
					// query below.
					Item selectedItem = (Item) element;
					if (displayMode == DisplayMode.Camera) {

						if (serverType == ServerType.CMS)
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									selectedItem.getLinkedDevices().get(0).nvr_deviceid, "Backward",
									String.valueOf(timetracker.getCurrentTime()));
						else
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									selectedItem.getLinkedDevices().get(0).id, "Backward",
									String.valueOf(timetracker.getCurrentTime()));
					} else {
						// Station, PlateCamera and Reader items run event searches. DI and DO
						// items use the network DIO near-time URL in the else branch.
						if (selectedItem.getItemType() != Item.ItemType.DI && selectedItem.getItemType() != Item.ItemType.DO) {

							if (selectedItem.getItemType() == Item.ItemType.Station) {

								// A single station is searched with the same event-code list and
								// backward time as a whole car park.
								url = UrlManager.getInstance().getCarParkSearch(this.ip, port,
										deviceId + "-" + selectedItem.getId(), null,
										String.valueOf(
												(timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
										"101,201,300,301,302,400,500", "1");
								carParkPlayback = true;
							} else if (selectedItem.getItemType() == Item.ItemType.PlateCamera) {

								// Reuses tempDeviceID to hold the full prefixed id of this plate
								// camera, for example "3-7-a".
								tempDeviceID = "3-" + deviceId + "-" + selectedItem.getId();
								url = UrlManager.getInstance().getPlateSearch(this.ip, port, tempDeviceID, null,
										String.valueOf(
												(timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
										"1", "", "");
								// Started here without locking the UI; the flag below stops the
								// shared tail from adding a second action.
								LicensePlatePlaybackAction action = new LicensePlatePlaybackAction();
								action.setParameter(url, account, password, this);
								xmlHandler.start(action);
								LicensePlatePlayback = true;
							} else if (selectedItem.getItemType() == Item.ItemType.Reader) {

								String isOld = null;

								// The command-form key follows the same rule as for doors: source
								// id on CMS, server type name otherwise.
								if (serverType == ProductInfo.ServerType.CMS) {
									isOld = DataManager.getInstance().getAccessCommandIsOld(selectedItem.getSourceId());
								} else {
									isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
								}

								AccessPlaybackAction action = new AccessPlaybackAction();

								if (isOld != null && Boolean.valueOf(isOld)) {
									action.setIsOldCommand(true);
									url = UrlManager.getInstance().getAccessSearch_DOOR(this.ip, port,
											deviceId + "-" + selectedItem.getId(), null,
											String.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000)
													- 1),
											"1002,1101,1102,1103,2000", "1");
								} else {
									action.setIsOldCommand(false);
									// Only the new command form puts the prefix before the reader
									// id; the old form above uses the bare "deviceId-itemId".
									url = UrlManager.getInstance().getAccessSearch(this.ip, port,
											"3-" + deviceId + "-" + selectedItem.getId(), null,
											String.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000)
													- 1),
											"1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5",
											"1");
								}

								// The access action reports back to onFinished, which records the
								// command form or retries with the old form on failure.
								action.setParameter(url, account, password, this);
								if (serverType == ServerType.CMS) {
									if (element.getStructType() == StructType.Item) {
										action.setExtendedDeviceID(selectedItem.getParent().getId());
									} else
										action.setExtendedDeviceID(element.getId());
								}
								xmlHandler.start(action);
								finished = false;

							}

						} else {
							// DI || DO
							url = UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(this.ip, port,
									deviceId + "-" + selectedItem.getId(), "Backward", String.valueOf(timetracker.getCurrentTime()));
						}

					}
				} else if (element.getStructType() == StructType.POS) {

					// POS in Camera mode jumps by the linked camera's recordings, using the same
					// first-linked-device rule as above.
					if (displayMode == DisplayMode.Camera) {

						if (serverType == ServerType.CMS)
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									((POS) element).getLinkedDevices().get(0).nvr_deviceid, "Backward",
									String.valueOf(timetracker.getCurrentTime()));
						else
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									((POS) element).getLinkedDevices().get(0).id, "Backward",
									String.valueOf(timetracker.getCurrentTime()));
					} else {
						// Outside Camera mode POS events are searched by the device id, ending one
						// millisecond before the current second.
						url = UrlManager.getInstance().getNearPOSEventUrl(this.ip, port, deviceId, "Backward",
								String.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1));
					}
				}

				// Shared tail. Map elements never send a request. A car-park search is started
				// here with a UI lock. If neither a plate nor an access action was started, a
				// generic near-time action is started with the URL built above.
				if (element.getStructType() != StructType.GoogleMap) {
					if (!finished || carParkPlayback || LicensePlatePlayback) {
						if (carParkPlayback) {
							CarParkPlaybackAction action = new CarParkPlaybackAction();
							action.setParameter(url, account, password, this);
							playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
							xmlHandler.start(action);
						}
					} else {
						// Handles Device, NetworkDIO, DI/DO, Camera-mode and POS URLs. The reply
						// is a plain time string handled in the last branch of onFinished.
						NearTimeAction action = new NearTimeAction();
						action.setParameter(url, account, password, this);
						playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
						xmlHandler.start(action);
					}
				}

		} else if (id == R.id.next) {

				// Same guard as for the previous button: no jump while the timeline is being
				// dragged.
				if (timetracker.isScrolling())
					return;

				// Read by onFinished to choose the next recording in a ZNR track and to choose the
				// forward URL in the access retry.
				mNextRcordMode = NextRcordMode.Next;
				// Forward Cam queries use the current second itself, and pass "1" where the
				// backward query passes "0".
				if (serverType == ProductInfo.ServerType.Cam) {
					DeviceNearRecordingTimeForwardAction action = new DeviceNearRecordingTimeForwardAction();
					long time = timetracker.getCurrentTime() / 1000;
					url = UrlManager.getInstance().getCamNearRecordingTimeUrl(this.ip, port, String.valueOf(time), "1",
							"RECORDING" + streamId);
					action.setParameter(url, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;

				} else if (serverType == ProductInfo.ServerType.VideoServer) {
					// Same as the Cam branch, but using the video-server URL and the channel.
					DeviceNearRecordingTimeForwardAction action = new DeviceNearRecordingTimeForwardAction();
					long time = timetracker.getCurrentTime() / 1000;
					url = UrlManager.getInstance().getVSNearRecordingTimeUrl(this.ip, port, channel, String.valueOf(time), "1",
							"RECORDING" + streamId);
					action.setParameter(url, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;
				} else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
					// As in the backward path, a null channel selects the single-camera URL form,
					// and responses are parsed without lowercasing.
					DeviceNearRecordingTimeForwardAction action = new DeviceNearRecordingTimeForwardAction();
					action.setToLowerCase(false);
					long time = timetracker.getCurrentTime() / 1000;
					if (channel != null)
						url = UrlManager.getInstance().getVSNearRecordingTimeUrl(this.ip, port, channel,
								String.valueOf(time), "1", "RECORDING" + streamId);
					else
						url = UrlManager.getInstance().getCamNearRecordingTimeUrl(this.ip, port, String.valueOf(time),
								"1", "RECORDING" + streamId);
					action.setParameter(url, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;
				} else if (serverType == ProductInfo.ServerType.ZNR) {
					// The end of the ZNR search comes from the track handler's device time, not
					// from the timeline. The start is the current position in seconds.
					long endTime = DeviceSearchTrackHandler.getInstance().getDeviceCurrentTime();
					ZnrDeviceSearchTrackAction action = new ZnrDeviceSearchTrackAction();
					action.setToLowerCase(false);
					String znrUrl = UrlManager.getInstance().getZNRPlayBackEventUrl(this.ip, port, deviceId,
							timetracker.getCurrentTime() / 1000, endTime);
					action.setParameter(znrUrl, account, password, this);
					playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
					xmlHandler.start(action);
					return;
				}

				// As in the backward path, this point is reached only for products without an
				// early-return branch, and the direction word becomes "Forward".
				if (element.getStructType() == StructType.Device) {

					url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port, deviceId, "Forward",
							String.valueOf(timetracker.getCurrentTime()));
				} else if (element.getStructType() == StructType.ExtendedDevice) {
					ExtendedDevice extendedDevice = (ExtendedDevice) element;
					if (displayMode == DisplayMode.Camera) {
						if (serverType == ServerType.CMS)
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									extendedDevice.getLinkedDevices().get(0).nvr_deviceid, "Forward",
									String.valueOf(timetracker.getCurrentTime()));
						else
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									extendedDevice.getLinkedDevices().get(0).id, "Forward",
									String.valueOf(timetracker.getCurrentTime()));
					} else {
						// NetworkDIO forward query: the same wildcard id as the backward query, in
						// the opposite direction.
						if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
							url = UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(this.ip, port, deviceId + "*",
									"Forward", String.valueOf(timetracker.getCurrentTime()));
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
							// Builds the same "deviceId-itemId" list as the backward car-park
							// search, led by the device id on the next line.
							for (int i = 0; i < extendedDevice.getItems().size(); i++) {
								if (i < extendedDevice.getItems().size() - 1)
									objList = objList + deviceId + "-" + extendedDevice.getItems().get(i).getId() + ",";
								else
									objList = objList + deviceId + "-" + extendedDevice.getItems().get(i).getId();
							}
							objList = deviceId + "," + objList;
							// The forward search starts at the next whole second and has no end.
							// Example: 12345678 ms gives 12346678 − 678 = 12346000.
							url = UrlManager.getInstance().getCarParkSearch(this.ip, port, objList,
									String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
									null, "101,201,300,301,302,400,500", "1");
							carParkPlayback = true;
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
							// The same prefixed list as the backward plate search, for example
							// "3-7,3-7-a,3-7-b".
							for (int i = 0; i < extendedDevice.getItems().size(); i++) {
								if (i < extendedDevice.getItems().size() - 1)
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId() + ",";
								else
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId();
							}
							objList = tempDeviceID + deviceId + "," + objList;
							url = UrlManager.getInstance().getPlateSearch(this.ip, port, objList,
									String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
									null, "1", "", "");
							// As in the backward path, the plate action starts here without
							// locking the UI.
							LicensePlatePlaybackAction action = new LicensePlatePlaybackAction();
							action.setParameter(url, account, password, this);
							xmlHandler.start(action);
							LicensePlatePlayback = true;
						} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {

							// The stored command form decides the prefix and the URL exactly as in
							// the backward door search.
							String isOld = null;
							if (serverType == ProductInfo.ServerType.CMS)
								isOld = DataManager.getInstance().getAccessCommandIsOld(extendedDevice.getSourceId());
							else
								isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());

							if (isOld != null && Boolean.valueOf(isOld)) {
								tempDeviceID = "";
							}
							for (int i = 0; i < extendedDevice.getItems().size(); i++) {
								if (i < extendedDevice.getItems().size() - 1)
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId() + ",";
								else
									objList = objList + tempDeviceID + deviceId + "-"
											+ extendedDevice.getItems().get(i).getId();
							}
							objList = tempDeviceID + deviceId + "," + objList;
							AccessPlaybackAction action = new AccessPlaybackAction();

							// Both forms search forward from the next whole second, with a null
							// end.
							if (isOld != null && Boolean.valueOf(isOld)) {
								action.setIsOldCommand(true);

								url = UrlManager.getInstance().getAccessSearch_DOOR(this.ip, port, objList,
										String.valueOf(
												(timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
										null, "1002,1101,1102,1103,2000", "1");
							} else {
								action.setIsOldCommand(false);
								url = UrlManager.getInstance().getAccessSearch(this.ip, port, objList,
										String.valueOf(
												(timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
										null, "1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5",
										"1");
							}

							// On CMS the extended device id is attached in the same way as in the
							// backward path.
							action.setParameter(url, account, password, this);
							if (serverType == ServerType.CMS) {
								if (element.getStructType() == StructType.Item)
									action.setExtendedDeviceID(((Item) element).getParent().getId());
								else
									action.setExtendedDeviceID(element.getId());
							}

							xmlHandler.start(action);
							// Stops the shared tail from starting a near-time action after this
							// access action.
							finished = false;
						}

					}
				} else if (element.getStructType() == StructType.Item) {
					// Forward handling for a single Item follows the backward rules; only the time
					// window and the direction change.
					Item selectedItem = (Item) element;
					if (displayMode == DisplayMode.Camera) {
						if (serverType == ServerType.CMS)
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									selectedItem.getLinkedDevices().get(0).nvr_deviceid, "Forward",
									String.valueOf(timetracker.getCurrentTime()));
						else
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									selectedItem.getLinkedDevices().get(0).id, "Forward",
									String.valueOf(timetracker.getCurrentTime()));
					} else {
						// DI and DO items fall through to the network DIO near-time URL at the end
						// of this block.
						if (selectedItem.getItemType() != Item.ItemType.DI && selectedItem.getItemType() != Item.ItemType.DO) {

							if (selectedItem.getItemType() == Item.ItemType.Station) {

								// A single station searched forward from the next whole second.
								url = UrlManager.getInstance().getCarParkSearch(this.ip, port, deviceId + "-" + selectedItem.getId(),
										String.valueOf(
												(timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
										null, "101,201,300,301,302,400,500", "1");
								carParkPlayback = true;
							} else if (selectedItem.getItemType() == Item.ItemType.PlateCamera) {

								// The full prefixed plate camera id, as in the backward path.
								tempDeviceID = "3-" + deviceId + "-" + selectedItem.getId();
								url = UrlManager.getInstance().getPlateSearch(this.ip, port, tempDeviceID,
										String.valueOf(
												(timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
										null, "1", "", "");
								LicensePlatePlaybackAction action = new LicensePlatePlaybackAction();
								action.setParameter(url, account, password, this);
								xmlHandler.start(action);
								LicensePlatePlayback = true;
							} else if (selectedItem.getItemType() == ItemType.Reader) {
								// Reader: the stored command form selects the URL, and only the
								// new form adds the prefix.
								String isOld = null;

								if (serverType == ProductInfo.ServerType.CMS) {
									isOld = DataManager.getInstance().getAccessCommandIsOld(selectedItem.getSourceId());
								} else {
									isOld = DataManager.getInstance().getAccessCommandIsOld(serverType.toString());
								}

								AccessPlaybackAction action = new AccessPlaybackAction();

								if (isOld != null && Boolean.valueOf(isOld)) {
									action.setIsOldCommand(true);

									url = UrlManager.getInstance().getAccessSearch_DOOR(this.ip, port,
											deviceId + "-" + selectedItem.getId(),
											String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
											null, "1002,1101,1102,1103,2000", "1");
								} else {
									action.setIsOldCommand(false);
									// The new command form puts the prefix before the reader id,
									// as in the backward path.
									url = UrlManager.getInstance().getAccessSearch(this.ip, port, "3-" + deviceId + "-" + selectedItem.getId(),
											String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
											null,
											"1101,1102,1103,1104,1105,1106,1107,1108,1200,1202,1203,1002,1004,1005,2000,4,5", "1");
								}

								action.setParameter(url, account, password, this);
								if (serverType == ServerType.CMS) {
									if (element.getStructType() == StructType.Item) {
										action.setExtendedDeviceID(selectedItem.getParent().getId());
									} else
										action.setExtendedDeviceID(element.getId());
								}

								// The access action reports back to onFinished; the flag below
								// stops the shared tail.
								xmlHandler.start(action);
								finished = false;

							}

						} else {
							// DI || DO
							url = UrlManager.getInstance().getNetworkDIOPBGetNearTimeUrl(this.ip, port,
									deviceId + "-" + selectedItem.getId(), "Forward", String.valueOf(timetracker.getCurrentTime()));
						}
					}
				} else if (element.getStructType() == StructType.POS) {
					// POS in Camera mode uses the first linked camera, with the CMS or plain id
					// chosen by product.
					if (displayMode == DisplayMode.Camera) {

						if (serverType == ServerType.CMS)
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									((POS) element).getLinkedDevices().get(0).nvr_deviceid, "Forward",
									String.valueOf(timetracker.getCurrentTime()));
						else
							url = UrlManager.getInstance().getPBGetNearTimeUrl(this.ip, port,
									((POS) element).getLinkedDevices().get(0).id, "Forward",
									String.valueOf(timetracker.getCurrentTime()));

					} else {
						// The forward POS search starts at the next whole second.
						url = UrlManager.getInstance().getNearPOSEventUrl(this.ip, port, deviceId, "Forward",
								String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000));

					}
				}

				// The same shared tail as the backward path: car park with lock, plate and access
				// already started, everything else a near-time action.
				if (element.getStructType() != StructType.GoogleMap) {
					if (!finished || carParkPlayback || LicensePlatePlayback) {
						if (carParkPlayback) {
							CarParkPlaybackAction action = new CarParkPlaybackAction();
							action.setParameter(url, account, password, this);
							playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
							xmlHandler.start(action);
						}
					} else {

						if (element.getStructType() != StructType.GoogleMap) {
							NearTimeAction action = new NearTimeAction();
							action.setParameter(url, account, password, this);
							playbackUILockListener.LockUI(PlaybackAction.Playback_GoToPreviousNext);
							xmlHandler.start(action);
						}
					}

				}
		}

	}

	public OnTimeChangedListener getTimeChangedListener() {
		return timetracker.getTimeChangedListener();
	}

	/**
	 * The rate is kept even without a stream, so getPlayRate reports it. It reaches the stream
	 * only once setPlaybackStream has supplied one.
	 */
	public void setPlayMode(String cmd, String playRate) {
		this.playRate = playRate;
		if (playback != null) {
			playback.setPlayMode(cmd, playRate);
		}
	}

	public String getPlayRate() {
		return this.playRate;
	}

	public void clearStreamQueue() {
		timetracker.clearStreamQueue();
	}

	public long getCurrentFrameTime() {
		return timetracker.getCurrentFrameTime();
	}

	/**
	 * Passes true as the timeline's second argument; this bar never passes any other value.
	 */
	public void setCurrentTime(long time) {
		timetracker.setCurrentTime(time, true);
	}

	/**
	 * Handles every action started by this bar. On success it reads a time from the reply and
	 * moves the timeline only when the time is non-zero and the user is not scrolling; most
	 * branches then report success to the HTTP listener. If an access search fails with data
	 * false, it retries once with the old door command; other failures report false.
	 */
	@Override
	public void onFinished(XmlType xmlType, boolean success, Object data) {
		if (success) {
			// Car-park replies are a map whose "eventList" holds ParkEvent objects. The timeline
			// moves only when exactly one event came back.
			if (xmlType == XmlType.CarParkPlayback) {
				HashMap<String, Object> hashmap = (HashMap<String, Object>) data;
				ArrayList<Object> events = (ArrayList<Object>) hashmap.get("eventList");
				if (hashmap != null && events.size() == 1) {
					long result = ((ParkEvent) events.get(0)).TimeInUTC;
					if (result != 0 && !timetracker.isScrolling())
						timetracker.setNearTime(result);
				}
				// Success is reported even when no event was found, so the UI lock taken for this
				// request is answered.
				onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
			} else if (xmlType == XmlType.LicensePlatePlayback) {
				HashMap<String, Object> hashmap = (HashMap<String, Object>) data;
				ArrayList<Object> events = (ArrayList<Object>) hashmap.get("eventList");
				if (hashmap != null && events.size() == 1) {
					long result = ((PlateEvent) events.get(0)).TimeInUTC;
					if (result != 0 && !timetracker.isScrolling())
						timetracker.setNearTime(result);

				}
				onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
			} else if (xmlType == XmlType.AccessPlayback) {
				HashMap<String, Object> hashmap = (HashMap<String, Object>) data;
				// The reply says which command form worked. It is stored under the same key
				// onClick reads (source id on CMS, server type name otherwise), so later clicks
				// use that form directly.
				boolean isOldCommand = (Boolean) hashmap.get("isOldCommand");

				if (serverType == ServerType.CMS) {
					DataManager.getInstance().putAccessCommandIsOld(element.getSourceId(), String.valueOf(isOldCommand));
				} else {
					DataManager.getInstance().putAccessCommandIsOld(serverType.toString(),
							String.valueOf(isOldCommand));
				}

				// The timeline moves only when exactly one access event came back with a non-zero
				// time.
				ArrayList<Object> events = (ArrayList<Object>) hashmap.get("eventList");
				if (hashmap != null && events.size() == 1) {
					long result = ((AccessEvent) events.get(0)).TimeInUTC;
					if (result != 0 && !timetracker.isScrolling())
						timetracker.setNearTime(result);
				}
				onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
			} else if (xmlType == XmlType.DeviceSearchTrack) {
				// Stays 0 when no track handler instance exists.
				int recordType = 0;
				if (success) {
					ArrayList<TrackEvent> recordings = null;
					HashMap<String, Object> hashmap = (HashMap<String, Object>) data;
					long resultTime = 0;
					// Without a "Recording" entry the list passed to the search helper is null.
					if (hashmap.containsKey("Recording"))
						recordings = (ArrayList<TrackEvent>) hashmap.get("Recording");

					DeviceSearchTrackHandler instance = DeviceSearchTrackHandler.getInstance();
					if (instance != null) {
						// The recording state at the current position, in seconds, is given to the
						// helper together with the list.
						recordType = instance.getRecordingState(timetracker.getCurrentTime() / 1000);
					}

					// The direction stored by onClick decides whether the helper looks for the
					// next or the previous recording.
					switch (mNextRcordMode) {
						case Next:
							resultTime = new ZnrSearchNextTime().getNextTime(recordings, recordType);
							break;
						case Previous:
							resultTime = new ZnrSearchNextTime().getPreviousTime(recordings, recordType);
							Log.e("devuser", "resultTime:" + resultTime);
							break;
					}

					// The helper returns seconds and the timeline takes milliseconds. Example:
					// 12346 s becomes 12346000 ms.
					if (resultTime != 0 && !timetracker.isScrolling())
						timetracker.setNearTime(resultTime * 1000);
					onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
				}
			} else {
				// Generic near-time replies are a decimal millisecond string; a non-numeric string
				// makes Long.valueOf throw a NumberFormatException out of this callback.
				Long result = Long.valueOf((String) data);
				if (result != 0 && !timetracker.isScrolling()) {
					timetracker.setNearTime(result);
					// After a jump, success is reported only for ExtendedDevice, Item and POS
					// elements, or for Cam, VideoServer and ERCServer products. A plain Device on
					// another product gets no report from this branch.
					if(this.element.getStructType() ==StructType.ExtendedDevice||this.element.getStructType() == StructType.Item||this.element.getStructType() ==StructType.POS
							||DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.Cam
							||DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.VideoServer
							||DataManager.getInstance().getProductInfo().getProduct()==ProductInfo.ServerType.ERCServer
					){
						onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
					}
				} else {
					// A zero time, or a non-zero time while the user is scrolling, still reports
					// success; in the scrolling case the timeline does not move.
					onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), true);
				}
			}

		} else {

			if (xmlType == XmlType.AccessPlayback) {
				// Data false on an access failure means the new command form was not accepted, so
				// the search is rebuilt in the old form. Any other failure data is reported as a
				// failure.
				if (data != null && !(Boolean) data) {
					String access_url = "";
					if (element.getStructType() == StructType.ExtendedDevice) {
						ExtendedDevice extendedDevice = (ExtendedDevice) element;
						if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
							String objList = "";
							// The old-form list has no prefix. Example: deviceId 7 and items a, b
							// give "7,7-a,7-b".
							for (int j = 0; j < extendedDevice.getItems().size(); j++) {
								if (j < extendedDevice.getItems().size() - 1)
									objList = objList + deviceId + "-" + extendedDevice.getItems().get(j).getId() + ",";
								else
									objList = objList + deviceId + "-" + extendedDevice.getItems().get(j).getId();
							}
							objList = deviceId + "," + objList;
							// The stored direction picks the same time window as the original
							// click: up to one millisecond before the current second, or from the
							// next whole second.
							if (mNextRcordMode == NextRcordMode.Previous) {
								access_url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, objList, null,
										String.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
										"1002,1101,1102,1103,2000", "1");
							} else if (mNextRcordMode == NextRcordMode.Next) {
								access_url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, objList,
										String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
										null, "1002,1101,1102,1103,2000", "1");
							}
						}
					} else if (element.getStructType() == StructType.Item) {
						Item item = (Item) element;
						// For an Item, only a Reader is retried, using its bare "deviceId-itemId".
						if (item.getItemType() == ItemType.Reader) {
							if (mNextRcordMode == NextRcordMode.Previous) {
								access_url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceId + "-" + item.getId(),
										null, String.valueOf((timetracker.getCurrentTime() - timetracker.getCurrentTime() % 1000) - 1),
										"1002,1101,1102,1103,2000", "1");
							} else if (mNextRcordMode == NextRcordMode.Next) {
								access_url = UrlManager.getInstance().getAccessSearch_DOOR(ip, port, deviceId + "-" + item.getId(),
										String.valueOf((timetracker.getCurrentTime() + 1000) - timetracker.getCurrentTime() % 1000),
										null, "1002,1101,1102,1103,2000", "1");
							}
						}
					}

					AccessPlaybackAction action = new AccessPlaybackAction();
					action.setParameter(access_url, account, password, this);
					if (serverType == ServerType.CMS) {
						if (element.getStructType() == StructType.Item)
							action.setExtendedDeviceID(((Item) element).getParent().getId());
						else
							action.setExtendedDeviceID(element.getId());
					}
					// The retry is marked as old form, so success stores "true" and later clicks
					// use the old command directly.
					action.setIsOldCommand(true);
					xmlHandler.start(action);
				} else {
					// Reported as a failure so the listener can answer the UI lock taken by the
					// click.
					onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), false);
				}
			} else {
				onHttpGetListener.onFinished(String.valueOf(PlaybackAction.Playback_GoToPreviousNext), false);
			}
		}
	}

	/**
	 * Written by onClick before each request and read later in onFinished. It starts as Next, so a
	 * reply before any click is treated as forward.
	 */
	private NextRcordMode mNextRcordMode = NextRcordMode.Next;

	public enum NextRcordMode {
		Next, Previous
	}

	/**
	 * The filter flags go straight to the timeline; the bar keeps no copy of them.
	 */
	public void setEnableFilter(boolean[] checkEnable) {
		timetracker.setEnableFilter(checkEnable);
	}

}
