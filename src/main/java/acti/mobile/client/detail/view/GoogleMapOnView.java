package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.GoogleMap;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapPlaybackStreamParameter;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.ListenerGroup;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.MessageParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.SourceGPS;
import acti.data.struct.UserDefinedItem;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.SearchViewListener;
import acti.tool.map.AddMarkerTool;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.GoogleMapSearchView;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendeza.connection.GoogleMapPlaybackStream;
import com.zendeza.connection.MapMessageStream;
import com.zendeza.data.MapIcon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The Google map of one view (or source, or the whole site): every element of it that has a
 * position gets a marker. Live, the site's event stream (MapMessageStream) updates the markers,
 * their info windows and the positions of moving GPS units; in playback, GoogleMapPlaybackStream
 * replays the recorded GPS tracks around a chosen time. In tracking mode the camera follows the
 * tracking target of the view's map cell. A marker opens the live view or playback of its element.
 * Extras: "Mode Index" (0 live, 1 playback), "Current Page" (the map cell's index among the view's
 * children), "ViewId", "SourceId".
 */
public class GoogleMapOnView extends JActivity implements OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
		MapLiveListener, OnConnectStatusChangeListener, GoogleMapSourceGPSListener, OnTimeChangedListener,
		SearchViewListener, OnDateTimeChangedListener, View.OnClickListener {

	private static final String MARKER_TARGET = "DefaultTarget";
	private static final String MARKER_INFO = "Info";
	private static final String MARKER_CLOSE = "close";
	private static final long TRACK_RANGE_TIME = 10 * 60 * 1000;
	private static final float DEFAULT_ZOOM = 15.0f;

	private int mMode;
	private int mCurrentPage;
	private String mViewId;
	private String mSourceId;
	private GoogleMapView mGoogleMapView;
	private ArrayList<String> mKeys = new ArrayList<String>();

	private com.google.android.gms.maps.GoogleMap mMap;
	private MapFragment mMapFragment;
	private Handler mHandler;
	private int mMapFrameId;

	private ArrayList<MapMessageStream> mMessageStreams = new ArrayList<MapMessageStream>();
	private GoogleMapPlaybackStream mPlaybackStream;
	private long mPlaybackTime;
	private HashMap<String, ArrayList<Marker>> mTrackMarkers = new HashMap<String, ArrayList<Marker>>();

	/** Filter flags: camera, DIO, car park, access, POS, view and source, plate. */
	private boolean[] mFilter = new boolean[] { true, true, true, true, true, true, true };
	private String mKeyword = "";

	private TextView mTitle;
	private TextView mModeSwitch;
	private GoogleMapSearchView mSearchView;
	private GoogleMapFilterDialog_new mFilterDialog;
	private LinearLayout mPlaybackBar;
	private ImageView mPlayPause;
	private TextView mTimeText;
	private DateTimePickerDialog mDateTimePickerDialog;
	private ImageView mBack;
	private ImageView mSearch;
	private TextView mFilterButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper());
		MapsInitializer.initialize(this);

		mMode = getIntent().getIntExtra("Mode Index", DetailView.Mode.Live.ordinal());
		mCurrentPage = getIntent().getIntExtra("Current Page", 0);
		mViewId = getIntent().getStringExtra("ViewId");
		mSourceId = getIntent().getStringExtra("SourceId");

		if (mViewId != null) {
			acti.data.struct.View view = DataManager.getInstance().getView(mViewId);
			if (view != null && mCurrentPage >= 0 && mCurrentPage < view.getChildList().size()) {
				Element element = view.getChildList().get(mCurrentPage).getElement();
				if (element instanceof GoogleMapView)
					mGoogleMapView = (GoogleMapView) element;
			}
		}
		mPlaybackTime = System.currentTimeMillis() - 15 * 1000;

		initView();
		collectKeys();

		mMapFragment = MapFragment.newInstance();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(mMapFrameId, mMapFragment);
		transaction.commitAllowingStateLoss();
		getFragmentManager().executePendingTransactions();
		mMapFragment.getMapAsync(this);
	}

	private void initView() {
		FrameLayout root = new FrameLayout(this);

		FrameLayout mapFrame = new FrameLayout(this);
		mMapFrameId = View.generateViewId();
		mapFrame.setId(mMapFrameId);
		root.addView(mapFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		int padding = JUtil.dip2px(this, 10);
		LinearLayout titleBar = new LinearLayout(this);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setPadding(padding, padding, padding, padding);
		titleBar.setBackgroundColor(0xCC000000);

		mBack = new ImageView(this);
		mBack.setImageResource(android.R.drawable.ic_menu_revert);
		mBack.setOnClickListener(this);
		titleBar.addView(mBack);

		mTitle = new TextView(this);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setPadding(padding, 0, padding, 0);
		mTitle.setSingleLine(true);
		if (mGoogleMapView != null && mGoogleMapView.getName() != null) {
			mTitle.setText(mGoogleMapView.getName());
		} else {
			mTitle.setText(R.string.google_map);
		}
		titleBar.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mModeSwitch = new TextView(this);
		mModeSwitch.setTextColor(Color.WHITE);
		mModeSwitch.setPadding(padding, 0, padding, 0);
		mModeSwitch.setOnClickListener(this);
		titleBar.addView(mModeSwitch);

		mFilterButton = new TextView(this);
		mFilterButton.setTextColor(Color.WHITE);
		mFilterButton.setPadding(padding, 0, padding, 0);
		mFilterButton.setText(R.string.filter);
		mFilterButton.setOnClickListener(this);
		titleBar.addView(mFilterButton);

		mSearch = new ImageView(this);
		mSearch.setImageResource(R.drawable.search_2x);
		mSearch.setOnClickListener(this);
		titleBar.addView(mSearch);

		LinearLayout top = new LinearLayout(this);
		top.setOrientation(LinearLayout.VERTICAL);
		top.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mSearchView = new GoogleMapSearchView(this, null);
		mSearchView.setListener(this);
		mSearchView.setVisibility(View.GONE);
		top.addView(mSearchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		mPlaybackBar = new LinearLayout(this);
		mPlaybackBar.setOrientation(LinearLayout.HORIZONTAL);
		mPlaybackBar.setGravity(Gravity.CENTER_VERTICAL);
		mPlaybackBar.setPadding(padding, padding, padding, padding);
		mPlaybackBar.setBackgroundColor(0xCC000000);
		mPlayPause = new ImageView(this);
		mPlayPause.setImageResource(android.R.drawable.ic_media_play);
		mPlayPause.setOnClickListener(this);
		mPlaybackBar.addView(mPlayPause);
		mTimeText = new TextView(this);
		mTimeText.setTextColor(Color.WHITE);
		mTimeText.setPadding(padding, 0, padding, 0);
		mTimeText.setOnClickListener(this);
		mPlaybackBar.addView(mTimeText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(mPlaybackBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		mDateTimePickerDialog = new DateTimePickerDialog(this);
		mDateTimePickerDialog.setOnDateTimeChangedListener(this);

		mFilterDialog = new GoogleMapFilterDialog_new(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.apply) {
					mFilter = mFilterDialog.getEventCheck().clone();
					mKeyword = mFilterDialog.getKeyword();
					redrawAll();
				}
				mFilterDialog.dismiss();
			}
		});

		setContentView(root);
		showMode();
	}

	private void showMode() {
		if (mMode == DetailView.Mode.Playback.ordinal()) {
			mModeSwitch.setText(R.string.ListAlertDialogLiveItemStr);
			mPlaybackBar.setVisibility(View.VISIBLE);
			showTime(mPlaybackTime);
		} else {
			mModeSwitch.setText(R.string.playback);
			mPlaybackBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The map keys shown: the elements of the view (with the map cell's tracking target), of the
	 * source, or of the whole site.
	 */
	private void collectKeys() {
		mKeys.clear();
		HashMap<String, GoogleMap> config = DataManager.getInstance().getMapOnViewConfig();
		if (config == null)
			return;
		if (mViewId != null && DataManager.getInstance().getView(mViewId) != null) {
			ArrayList<Child> children = DataManager.getInstance().getView(mViewId).getChildList();
			for (int i = 0; i < children.size(); i++) {
				addKey(getKey(children.get(i).getElement()), config);
			}
			if (mGoogleMapView != null && mGoogleMapView.getTrackingTarget() != null)
				addKey(getKey(mGoogleMapView.getTrackingTarget()), config);
		} else if (mSourceId != null) {
			for (String key : config.keySet()) {
				if (mSourceId.equals(getSourceId(config.get(key).getElement())))
					addKey(key, config);
			}
			addKey(StructType.Source + " " + mSourceId, config);
		}
		if (mKeys.size() == 0) {
			mKeys.addAll(config.keySet());
		}
	}

	private void addKey(String key, HashMap<String, GoogleMap> config) {
		if (key != null && config.containsKey(key) && !mKeys.contains(key))
			mKeys.add(key);
	}

	private static String getSourceId(Element element) {
		return element.getStructType() == StructType.Item ? ((Item) element).getParent().getSourceId() : element.getSourceId();
	}

	/**
	 * Whether the GPS answer of this stream ("System", or "Source N" on a CMS) covers the map key.
	 */
	private boolean isAnsweredBy(String key, String answerKey) {
		GoogleMap box = getBox(key);
		return !answerKey.startsWith(StructType.Source + " ") || answerKey.equals(key)
				|| box != null && answerKey.equals(StructType.Source + " " + getSourceId(box.getElement()));
	}

	/**
	 * The map-on-view key of an element: its struct type and id, with the parent's id before an
	 * item's own.
	 */
	private String getKey(Element element) {
		if (element == null)
			return null;
		switch (element.getStructType()) {
			case Device:
			case ExtendedDevice:
			case POS:
			case View:
			case Source:
				return element.getStructType() + " " + element.getId();
			case Item:
				return StructType.Item + " " + ((Item) element).getParent().getId() + " " + element.getId();
			default:
				return null;
		}
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
		if (map == null)
			return;
		mMap = map;
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.setOnMarkerClickListener(this);
		AddMarkerTool.getInstance().setGoogleMap(mMap, this);

		moveToStartPosition();
		redrawAll();
		startStream();
	}

	/**
	 * The tracking target, else the map cell's saved position, else the site's manual position,
	 * else the phone's, else the first marker.
	 */
	private void moveToStartPosition() {
		LatLng target = null;
		float zoom = DEFAULT_ZOOM;
		if (mGoogleMapView != null && mGoogleMapView.getZoom() != null) {
			try {
				zoom = Float.valueOf(mGoogleMapView.getZoom());
			} catch (NumberFormatException e) {
			}
		}
		if (mGoogleMapView != null && mGoogleMapView.getGoogleMapMode() == GoogleMapMode.Tracking && mGoogleMapView.getTrackingTarget() != null) {
			GoogleMap box = getBox(getKey(mGoogleMapView.getTrackingTarget()));
			if (box != null)
				target = getPosition(box);
		}
		if (target == null && mGoogleMapView != null)
			target = parseLatLng(mGoogleMapView.getLatitude(), mGoogleMapView.getLongitude());
		SitesListData site = DataManager.getInstance().getSitesListData();
		if (target == null && site != null && site.gpsMode == acti.data.struct.GPSAttribute.GPSMode.Manual
				&& site.latitude != 404 && site.longitude != 404)
			target = new LatLng(site.latitude, site.longitude);
		if (target == null && DataManager.getInstance().getMobileLocation() != null && DataManager.getInstance().getMobileLocation().isGPSEnable())
			target = parseLatLng(DataManager.getInstance().getMobileLocation().getLatitude(), DataManager.getInstance().getMobileLocation().getLongitude());
		if (target == null) {
			for (String key : mKeys) {
				target = getPosition(getBox(key));
				if (target != null)
					break;
			}
		}
		if (target == null)
			target = new LatLng(0, 0);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
	}

	private LatLng parseLatLng(String latitude, String longitude) {
		if (latitude == null || longitude == null)
			return null;
		try {
			return new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private GoogleMap getBox(String key) {
		if (key == null || DataManager.getInstance().getMapOnViewConfig() == null)
			return null;
		return DataManager.getInstance().getMapOnViewConfig().get(key);
	}

	/**
	 * A moving unit's last GPS fix, else the element's configured position.
	 */
	private LatLng getPosition(GoogleMap box) {
		if (box == null)
			return null;
		if (box.getTempLatLng() != null)
			return box.getTempLatLng();
		Element element = box.getElement();
		if (!box.getIsGPSEnable() && !element.getGPSEnable())
			return null;
		return parseLatLng(element.getLatitude(), element.getLongitude());
	}

	private boolean isShownByFilter(GoogleMap box) {
		Element element = box.getElement();
		int index = -1;
		switch (element.getStructType()) {
			case Device:
				index = 0;
				break;
			case ExtendedDevice:
				ExtendedDeviceType type = ((ExtendedDevice) element).getExtendedDeviceType();
				if (type == ExtendedDeviceType.NetworkDIO)
					index = 1;
				else if (type == ExtendedDeviceType.Park)
					index = 2;
				else if (type == ExtendedDeviceType.Door)
					index = 3;
				else if (type == ExtendedDeviceType.LicensePlate)
					index = 6;
				break;
			case Item:
				ItemType itemType = ((Item) element).getItemType();
				if (itemType == ItemType.DI || itemType == ItemType.DO)
					index = 1;
				else if (itemType == ItemType.Station)
					index = 2;
				else if (itemType == ItemType.Reader)
					index = 3;
				else if (itemType == ItemType.PlateCamera)
					index = 6;
				break;
			case POS:
				index = 4;
				break;
			case View:
			case Source:
				index = 5;
				break;
			default:
				break;
		}
		if (index < 0 || index >= mFilter.length || !mFilter[index])
			return false;
		if (mKeyword != null && !mKeyword.trim().equals("")) {
			String name = element.getName() == null ? "" : element.getName();
			return name.toLowerCase().contains(mKeyword.trim().toLowerCase());
		}
		return true;
	}

	private void redrawAll() {
		if (mMap == null)
			return;
		for (String key : mKeys)
			updateMarker(key);
		if (mSearchView != null) {
			ArrayList<String> shown = new ArrayList<String>();
			for (String key : mKeys) {
				GoogleMap box = getBox(key);
				if (box != null && box.getMarker(MARKER_TARGET) != null)
					shown.add(key);
			}
			mSearchView.setData(shown);
		}
	}

	/**
	 * Draws or refreshes the element marker of one key, its status and its info window.
	 */
	private void updateMarker(String key) {
		GoogleMap box = getBox(key);
		if (box == null || mMap == null)
			return;
		LatLng position = getPosition(box);
		if (position == null || !isShownByFilter(box)) {
			box.removeAllMarker();
			box.setInfoWindowIsShow(false);
			return;
		}
		Element element = box.getElement();
		boolean hasEvent = box.hasEvent();
		int icon = MapIcon.getInstance().googleMapDeviceIcon(element, hasEvent, box.hasDeniedEvent() || hasEvent);
		if (icon == 0)
			return;
		int statusIcon = box.getStatus() == null || box.getStatus().equals("") ? 0 : MapIcon.getInstance().googleMapStatusIcon(box.getStatus());
		String title = element.getName();

		Marker marker = box.getMarker(MARKER_TARGET);
		if (marker == null) {
			marker = AddMarkerTool.getInstance().addTargetDefaultIcon(position, icon, title, key, statusIcon);
			if (marker != null)
				box.putMarker(MARKER_TARGET, marker);
		} else {
			AddMarkerTool.getInstance().updateDefaultIcon(marker, icon, title, statusIcon);
			if (!position.equals(marker.getPosition()))
				box.setAllMarkerGPSChange(position);
		}

		if (box.getHasInfoWindow() && hasEvent && box.getInfoWindowIsShow()) {
			Marker info = box.getMarker(MARKER_INFO);
			if (info == null) {
				info = AddMarkerTool.getInstance().addInfoMainMarker(box);
				if (info != null)
					box.putMarker(MARKER_INFO, info);
				Marker close = AddMarkerTool.getInstance().addInfoCloseMarker(box);
				if (close != null)
					box.putMarker(MARKER_CLOSE, close);
			} else {
				AddMarkerTool.getInstance().updateInfoMainMarker(info, box);
			}
			box.setAllMarkerGPSChange(position);
		} else if (box.getMarker(MARKER_INFO) != null) {
			box.removeInfowWindow();
		}

		if (mGoogleMapView != null && mGoogleMapView.getGoogleMapMode() == GoogleMapMode.Tracking
				&& key.equals(getKey(mGoogleMapView.getTrackingTarget()))) {
			box.setIsShowTracking(true);
			mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
		}
	}

	private void startStream() {
		if (mMode == DetailView.Mode.Playback.ordinal())
			startPlayback();
		else
			startLive();
	}

	private void stopStream() {
		for (MapMessageStream stream : mMessageStreams)
			stream.stop();
		mMessageStreams.clear();
		if (mPlaybackStream != null) {
			mPlaybackStream.stop();
			mPlaybackStream = null;
		}
		clearTracks();
	}

	/**
	 * One event stream for the site, or one per source on a CMS.
	 */
	private void startLive() {
		SitesListData site = DataManager.getInstance().getSitesListData();
		DeviceHasGPSDBHelper helper = new DeviceHasGPSDBHelper(this);
		String timeout = site.TimeoutValue != null ? site.TimeoutValue : "10";
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
			for (Source source : getSources()) {
				MessageParameter parameter = new MessageParameter();
				parameter.ip = source.getIP();
				parameter.port = source.getHTTPPort();
				parameter.userId = source.getAccount();
				parameter.password = source.getPassword();
				parameter.connectTimeOut = timeout;
				parameter.MapLiveListener = this;
				parameter.ConnectStatusChangeListener = this;
				parameter.deviceHasGPSDBHelper = helper;
				MapMessageStream stream = new MapMessageStream(parameter, "1".equals(source.getUseSSL()));
				stream.start();
				mMessageStreams.add(stream);
			}
		} else {
			MessageParameter parameter = new MessageParameter();
			parameter.ip = site.LoginHost;
			parameter.port = site.LoginPort;
			parameter.userId = site.LoginAccount;
			parameter.password = site.LoginPassword;
			parameter.connectTimeOut = timeout;
			parameter.MapLiveListener = this;
			parameter.ConnectStatusChangeListener = this;
			parameter.deviceHasGPSDBHelper = helper;
			MapMessageStream stream = new MapMessageStream(parameter, site.isSSL);
			stream.start();
			mMessageStreams.add(stream);
		}
	}

	/**
	 * The sources whose elements are shown (all sources of the CMS when the list names none).
	 */
	private ArrayList<Source> getSources() {
		ArrayList<Source> sources = new ArrayList<Source>();
		ArrayList<String> ids = new ArrayList<String>();
		for (String key : mKeys) {
			GoogleMap box = getBox(key);
			if (box == null)
				continue;
			Element element = box.getElement();
			String sourceId;
			if (element.getStructType() == StructType.Source)
				sourceId = element.getId();
			else if (element.getStructType() == StructType.Item)
				sourceId = ((Item) element).getParent().getSourceId();
			else
				sourceId = element.getSourceId();
			if (sourceId != null && !ids.contains(sourceId) && DataManager.getInstance().getSource(sourceId) != null) {
				ids.add(sourceId);
				sources.add(DataManager.getInstance().getSource(sourceId));
			}
		}
		return sources;
	}

	/**
	 * The recorded GPS tracks, from the site or from each source of a CMS.
	 */
	private void startPlayback() {
		SitesListData site = DataManager.getInstance().getSitesListData();
		String timeout = site.TimeoutValue != null ? site.TimeoutValue : "10";
		ArrayList<GoogleMapPlaybackStreamParameter> parameters = new ArrayList<GoogleMapPlaybackStreamParameter>();
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
			for (Source source : getSources()) {
				GoogleMapPlaybackStreamParameter parameter = newPlaybackParameter(timeout);
				parameter.ip = source.getIP();
				parameter.port = source.getHTTPPort();
				parameter.userId = source.getAccount();
				parameter.password = source.getPassword();
				parameter.isSSL = source.getUseSSL();
				parameter.googlemapKey = StructType.Source + " " + source.getId();
				parameters.add(parameter);
			}
		} else {
			GoogleMapPlaybackStreamParameter parameter = newPlaybackParameter(timeout);
			parameter.ip = site.LoginHost;
			parameter.port = site.LoginPort;
			parameter.userId = site.LoginAccount;
			parameter.password = site.LoginPassword;
			parameter.isSSL = site.isSSL ? "1" : "0";
			parameter.googlemapKey = "System";
			parameters.add(parameter);
		}
		if (parameters.size() == 0)
			return;
		mPlaybackStream = new GoogleMapPlaybackStream(parameters);
		mPlaybackStream.start();
		mPlaybackStream.setPlay();
		mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
	}

	private GoogleMapPlaybackStreamParameter newPlaybackParameter(String timeout) {
		GoogleMapPlaybackStreamParameter parameter = new GoogleMapPlaybackStreamParameter();
		parameter.connectTimeOut = timeout;
		parameter.ConnectStatusChangeListener = this;
		parameter.TimeChangedListener = this;
		parameter.googleMapSourceGPSListener = this;
		parameter.currentTime = mPlaybackTime;
		parameter.rangeTime = TRACK_RANGE_TIME;
		return parameter;
	}

	@Override
	public void onEventStatusChange(int what, Bundle bundle) {
		if (bundle == null)
			return;
		final String key = bundle.getString("key");
		final String extendedKey = bundle.getString("extendedKey");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				applyEvents(key);
				applyEvents(extendedKey);
			}
		});
	}

	/**
	 * GPS events move the unit and are taken out of the event list; network and video events set
	 * or clear the marker's status; other events open the info window.
	 */
	private void applyEvents(String key) {
		GoogleMap box = getBox(key);
		if (box == null || !mKeys.contains(key))
			return;
		// The stream thread may add events meanwhile, so the list is walked from the end by index.
		for (int i = box.getEventListSize() - 1; i >= 0; i--) {
			LiveMessageEvent event;
			try {
				event = box.getEvent(i);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (event == null || event.id == null)
				continue;
			if (event.id.contains("GPS")) {
				if (event.lng != null && event.GPSStatus) {
					box.setLastTempLatLng(box.getTempLatLng());
					box.setTempLatLng(event.lng);
				}
				box.removeEvent(event.eventKey);
			} else if (event.id.contains("NetworkLoss") || event.id.contains("VideoLoss")) {
				box.setStatus(event.id);
				box.removeEvent(event.eventKey);
			} else if (event.id.contains("NetworkRecovery") || event.id.contains("VideoRecovery")) {
				box.setStatus("");
				box.removeEvent(event.eventKey);
			}
		}
		if (!box.hasEvent())
			box.setInfoWindowIsShow(false);
		updateMarker(key);
	}

	@Override
	public void onConnectStatusChange(ConnectStatus status) {
	}

	@Override
	public void onGoogleMapSourceGPSReceived(final String answerKey, final HashMap<String, ArrayList<SourceGPS>> sourceGPS, long startFilterTime, long endFilterTime) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sourceGPS == null) {
					clearTracks();
					return;
				}
				// A key of this answer's site or source that it leaves out has no track in its
				// window: it goes back to its place.
				for (String key : mKeys) {
					if (sourceGPS.containsKey(key))
						drawTrack(key, sourceGPS.get(key));
					else if (isAnsweredBy(key, answerKey))
						clearTrack(key);
				}
			}
		});
	}

	/**
	 * Puts the unit at its position current at the playback time and marks the rest of the track.
	 */
	private void drawTrack(String key, ArrayList<SourceGPS> track) {
		GoogleMap box = getBox(key);
		if (box == null || mMap == null)
			return;
		removeTrack(key);
		if (track == null || track.size() == 0)
			return;
		ArrayList<acti.data.struct.Event> events = new ArrayList<acti.data.struct.Event>();
		ArrayList<Marker> markers = new ArrayList<Marker>();
		LatLng current = null;
		for (SourceGPS gps : track) {
			// Outside a hand-set span the parser puts a "deleteMark" entry at 404, 404: no position.
			if ("deleteMark".equals(gps.PostionState))
				continue;
			events.add(gps);
			LatLng point = new LatLng(gps.Latitude, gps.Lonitude);
			if (gps.isCurrentPlaceMarker) {
				current = point;
				continue;
			}
			if (isShownByFilter(box)) {
				Marker marker = AddMarkerTool.getInstance().addMarkOnMap(point, null, null, createTrackDot(), 0.5f, 0.5f, true);
				if (marker != null)
					markers.add(marker);
			}
		}
		mTrackMarkers.put(key, markers);
		box.setSourceTrackList(events);
		if (current != null) {
			box.setLastTempLatLng(box.getTempLatLng());
			box.setTempLatLng(current);
		}
		updateMarker(key);
	}

	private Bitmap createTrackDot() {
		int size = JUtil.dip2px(this, 8);
		Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dot);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0x1e, 0x90, 0xff));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return dot;
	}

	private void removeTrack(String key) {
		ArrayList<Marker> markers = mTrackMarkers.remove(key);
		if (markers != null) {
			for (Marker marker : markers)
				marker.remove();
		}
	}

	private void clearTracks() {
		for (String key : new ArrayList<String>(mTrackMarkers.keySet()))
			clearTrack(key);
	}

	private void clearTrack(String key) {
		removeTrack(key);
		GoogleMap box = getBox(key);
		if (box != null) {
			box.clearSourceTrackList();
			box.setTempLatLng(null);
			updateMarker(key);
		}
	}

	@Override
	public void onFrameTimeChanged(final long time, boolean run) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPlaybackTime = time;
				showTime(time);
			}
		});
	}

	@Override
	public void onFrameTimeGreater() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPlaybackStream != null)
					mPlaybackStream.setPause();
				mPlayPause.setImageResource(android.R.drawable.ic_media_play);
			}
		});
	}

	private void showTime(long time) {
		mTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)));
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		try {
			mPlaybackTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date + " " + time).getTime();
		} catch (ParseException e) {
			return;
		}
		showTime(mPlaybackTime);
		if (mPlaybackStream != null)
			mPlaybackStream.setCurrentTime(mPlaybackTime);
	}

	@Override
	public void OnSearchViewItemClick(String item) {
		GoogleMap box = getBox(item);
		LatLng position = getPosition(box);
		if (position != null && mMap != null)
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM));
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			finish();
		} else if (v == mModeSwitch) {
			stopStream();
			mMode = mMode == DetailView.Mode.Playback.ordinal() ? DetailView.Mode.Live.ordinal() : DetailView.Mode.Playback.ordinal();
			getIntent().putExtra("Mode Index", mMode);
			if (mMode == DetailView.Mode.Playback.ordinal())
				mPlaybackTime = System.currentTimeMillis() - 15 * 1000;
			showMode();
			if (mMap != null)
				startStream();
		} else if (v == mSearch) {
			if (mSearchView.getVisibility() == View.VISIBLE)
				mSearchView.dismiss();
			else
				mSearchView.show();
		} else if (v == mFilterButton) {
			mFilterDialog.setData(mFilter, mKeyword);
			mFilterDialog.show();
		} else if (v == mPlayPause) {
			if (mPlaybackStream == null)
				return;
			if (mPlaybackStream.isPlay()) {
				mPlaybackStream.setPause();
				mPlayPause.setImageResource(android.R.drawable.ic_media_play);
			} else {
				mPlaybackStream.setPlay();
				mPlayPause.setImageResource(android.R.drawable.ic_media_pause);
			}
		} else if (v == mTimeText) {
			if (mDateTimePickerDialog.isShowing())
				mDateTimePickerDialog.dismiss();
			else
				mDateTimePickerDialog.show(mPlaybackTime);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		String snippet = marker.getSnippet();
		if (snippet == null)
			return true;
		if (snippet.endsWith("/Close")) {
			String key = snippet.substring(0, snippet.length() - "/Close".length());
			GoogleMap box = getBox(key);
			if (box != null) {
				box.removeGeneralEvent();
				box.removeInfowWindow();
				updateMarker(key);
			}
			return true;
		}
		String key = snippet;
		if (snippet.endsWith("/Info"))
			key = snippet.substring(0, snippet.length() - "/Info".length());
		else if (snippet.endsWith("/List"))
			key = snippet.substring(0, snippet.length() - "/List".length());
		openElement(key);
		return true;
	}

	/**
	 * A view or source returns to the channel preview of it; any other element opens in the
	 * detail view, live or playback as this screen is, when that is permitted.
	 */
	private void openElement(String key) {
		GoogleMap box = getBox(key);
		if (box == null)
			return;
		Element element = box.getElement();
		if (element.getStructType() == StructType.View || element.getStructType() == StructType.Source) {
			Intent intent = new Intent();
			intent.putExtra("Current Page", 0);
			UserDefinedItem userDefinedItem = new UserDefinedItem();
			userDefinedItem.setId(element.getId());
			userDefinedItem.setName(element.getName());
			userDefinedItem.setAdapterType(1);
			if (element.getStructType() == StructType.View) {
				intent.putExtra("ViewId", element.getId());
				userDefinedItem.setType(DataManager.Type.View);
				userDefinedItem.setViewType(((acti.data.struct.View) element).getType());
			} else {
				intent.putExtra("SourceId", element.getId());
				userDefinedItem.setType(DataManager.Type.Source);
			}
			intent.putExtra("UserDefinedItem", userDefinedItem);
			setResult(Activity.RESULT_OK, intent);
			super.finish();
			return;
		}
		boolean playback = mMode == DetailView.Mode.Playback.ordinal();
		if ((playback && !box.getPlayback()) || (!playback && !box.getLive()))
			return;

		Intent intent = new Intent(this, DetailView.class);
		intent.putExtra("Mode Index", mMode);
		if (playback)
			intent.putExtra("evenetTime", mPlaybackTime);
		if (mGoogleMapView != null) {
			intent.putExtra("GoogleMapOnViewDeviceKey", key);
			intent.putExtra("GoogleMapViewId", mViewId);
			intent.putExtra("GoogleMapViewIndex", mCurrentPage);
		} else {
			DataManager.getInstance().setSingleChannelSettingList(null);
			intent.putExtra("Current Page", DataManager.getInstance().getElementList().indexOf(element));
			intent.putExtra("noOverView", true);
		}
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListenerGroup listenerGroup = new ListenerGroup();
		listenerGroup.MapLiveListener = this;
		listenerGroup.ConnectStatusChangeListener = this;
		listenerGroup.TimeChangedListener = this;
		listenerGroup.GoogleMapSourceGPSListener = this;
		for (MapMessageStream stream : mMessageStreams)
			stream.resume(listenerGroup);
		if (mPlaybackStream != null)
			mPlaybackStream.resume(listenerGroup);
		if (mMap != null)
			redrawAll();
	}

	@Override
	protected void onPause() {
		for (MapMessageStream stream : mMessageStreams)
			stream.pause();
		if (mPlaybackStream != null)
			mPlaybackStream.pause();
		if (mFilterDialog.isShow())
			mFilterDialog.dismiss();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopStream();
		for (String key : mKeys) {
			GoogleMap box = getBox(key);
			if (box != null) {
				box.removeAllMarker();
				box.setInfoWindowIsShow(false);
				box.setIsShowTracking(false);
			}
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("Current Page", mCurrentPage / 6);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}
}
