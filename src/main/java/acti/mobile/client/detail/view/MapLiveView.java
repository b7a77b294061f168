package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.Map;
import acti.data.struct.SitesListData;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.XmlHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener,
		GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {

	// Custom Object
	private XmlHandler mXmlHandler;
	private XmlHandler msgXmlHandler;
	private Map map;
	private GlobalMenuList mGlobalMenuList;
	private ArrayList<GlobalItem> mLiveGlobalItems;
	private SingleDialog singleDialog;
	private MyHandler myHandler;
	private HttpGetTool httpGetTool = new HttpGetTool();

	public void setMapElement(int id, Element initMapElement) {
		mapElementList.set(id, initMapElement);
	}

	public ArrayList<Element> getMapElement() {
		return mapElementList;
	}

	/**
	 * Static, so the list is shared by every instance of this activity. onResume sets it to null,
	 * so setMapElement needs the list to be filled again and id to be inside its range.
	 */
	private static ArrayList<Element> mapElementList;

	public void setMapElementNull() {
		mapElementList = null;
	}

	public String getViewTitleName() {
		return viewTitleName;
	}

	public String setViewTitleNameNull() {
		return viewTitleName = null;
	}

	private static String viewTitleName;

	public ArrayList<Filter> getMapElementFilter() {
		return filterList;
	}

	private static ArrayList<Filter> filterList;
	private boolean isDraw;
	private boolean isView;

	private static ArrayList<Element> mapExtentDeviceList;

	private HashMap<String, String[]> getNetworkDIO;
	private HashMap<String, HashMap<String, String>> networkDIOMsg = new HashMap<String, HashMap<String, String>>();

	private final static int showDeviceDialog = 1;
	private final static int ViewOrSourceDialog = 2;
	private final static int removeProgress = 3;
	private final static int networkDIODialog = 4;
	private final static int removeEventlist = 5;
	private final static int CancelLoading = 6;
	private final static int CreateDialogFragment = 7;
	// Network loss and video loss
	private HashMap<String, String> recordStatus, networkLoss, videoLoss, checkVideoLoss;
	private HashMap<String, String> sourceNetworkLoss;
	private HashMap<String, String> sourceRecviceExceeded, sourceSendExceeded, sourceMemoryExceeded, sourceDiskStatus,
			sourceCPUExceeded;

	// CPU /Memoey
	private HashMap<String, Boolean[]> cpuEventList = new HashMap<String, Boolean[]>();
	private HashMap<String, Boolean[]> memoryEventList = new HashMap<String, Boolean[]>();
	private HashMap<String, HashMap<String, String>> networkSendEventList = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, String>> networkReceiveEventList = new HashMap<String, HashMap<String, String>>();
	// Event List
	private HashMap<String, ArrayList<String>> deviceEventList, sourceEventList;
	// Access List & VCA & POS & Park
	private HashMap<String, HashMap<String, String>> parkEventlist;
	private HashMap<String, TimeOutMsg> access, plateEvent;// TimeOutMsg
	private String AccessMsgCode;
	private String AccessMsgSrc;
	private boolean isNotificationMsg = false;
	private boolean isAccessMsg = false;
	// Park TimeOut Time
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
	private HashMap<String, TimeOutMsg> posEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();

	/**
	 * One timed event entry: a code, the time it was recorded, and whether it is a network loss.
	 */
	private class TimeOutMsg {
		String code;
		long time;
		boolean isNetworkLoss;
	}
	private boolean isBack;

	// Embede DrawMapBitmap
	private DrawMapBitmap drawMap;
	private boolean isThreadRunning;

	// Login account
	private String userName;
	private String userPassword;

	// Map
	private String mapId;
	private String mapUrl;
	private String currentType;
	private String goToId;
	boolean isContentLengthToobig = true;

	// CurrentPage
	private int CurrentPage;

	// Float
	private float scaleMin;
	private float scaleX, scaleY;

	// Icon sizes
	private float deviceIconHeight, deviceIconWidth;
	private float angleHeight, anglewidth;
	private float extendDeviceHeight, extendDevicewidth;

	// view child
	private ArrayList<Map.MapViewsChild> mapViewsChild;
	private ArrayList<Map.MapPOSChild> MapPOSChild;
	private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;

	private ArrayList<Map.MapDeviceChild> mapDeviceChild;
	private ArrayList<Map.MapDeviceChild> mapDevicePermissionChild;

	private ArrayList<Map.MapSourceLinkChild> mapSourceLinkChild;
	private ArrayList<Map.MapSourceLinkChild> mapSourcePermissionChild;
	private TreeMap<Integer, Map.MapData> mapData;

	// Buffer Memory
	private Bitmap mapBitmap;

	private Bitmap myBitmap;

	// SurfaceHolder _Images
	private SurfaceHolder mapHolder;

	// View Item
	private TextView title, titlebar;
	private ImageView menu, back, switcher, search;
	private View toolbarTip;
	private ProgressBar progressBarFrame;// show progressBar
	private RelativeLayout titleFrame;

	// Custom View
	private SurfaceView mapSurface;

	// onTouch
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix beforMatrix = new Matrix(); // the Matrix Data when the map activity
										// paused
	private float MinScale; // The Minimum scale according to the view width &
							// height
	private float MaxScale = 1f;
	private float saveScale;
	private boolean firstScale, isMaxScale;;
	private float viewWidth, viewHeight;
	float touchX, touchY;

	public float M1x = -10f;
	public float M1y = -10f;
	public float S1x = -10f;
	public float S1y = -10f;

	// Touch Orientation
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	private PointF mid = new PointF();
	private PointF last = new PointF();
	private PointF start = new PointF();
	private float dist = 1f;

	// first touch Coordinate
	private float firstx;
	private float firsty;

	// Touch Double Tap
	/** Help double taps **/
	private GestureDetector mGesture;
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (matrix != null) {
				float origScale = saveScale;

				float x = e.getX();
				float y = e.getY();

				/** Check Point if In Image **/
				if (isPointInImage(x, y) && (MaxScale - MinScale) > 0.05) {

					// Each double tap adds half the scale range. With MinScale 0.5 and MaxScale 1,
					// taps go 0.5, 0.75, 1.0, and the next one (1.25) wraps back to MinScale.
					float percent = (MaxScale - MinScale) / 2;
					saveScale += percent;

					if (saveScale > MaxScale)
					{
						// Past MaxScale the zoom wraps to the minimum and the image goes back to
						// the first-touch offset instead of being clamped.
						saveScale = MinScale;
						matrix.set(savedMatrix);
						matrix.setScale(saveScale, saveScale);
						matrix.postTranslate(firstx, firsty);
					}
					else
					{
						// postScale multiplies onto the current matrix, so only the ratio to the
						// previous scale is applied. Going from 0.75 to 1.0 gives a factor of
						// about 1.333.
						float mScale = saveScale / origScale;
						matrix.postScale(mScale, mScale);
						// After scaling about the origin, the tapped point sits at mScale * x.
						// This translation moves it to the centre of the view. viewWidth and
						// viewHeight stay 0 until surfaceChanged has run.
						float mPanX = viewWidth / 2 - mScale * x;
						float mPanY = viewHeight / 2 - mScale * y;
						matrix.postTranslate(mPanX, mPanY);
					}

				}
				// Runs after every double tap, including taps that did not change the zoom.
				checkCenter();

			}
			// The double tap is always reported as consumed.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		// finish() does not return early; the method just ends, so no field below is initialised
		// in this case.
		if (DataManager.isInstanceNull()) {
			finish();
		} else {
			SitesListData sites = DataManager.getInstance().getSitesListData();
			// initShow must run before mapInit: it builds the views and the menu, and mapInit
			// relies on the intent extras that both read.
			if (sites != null) {
				initShow();
				userName = sites.LoginAccount;
				userPassword = sites.LoginPassword;
				isThreadRunning = true;
				firstScale = true;
				isView = false;
				myHandler = new MyHandler();
				mapInit();

			} else
			{
				AppManager.removeAllActivityStack();
				Intent mIntent = new Intent(MapLiveView.this, MainMobileClientActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		}
	}

	private void mapInit() {
		Intent mIntent = getIntent();
		Bundle mBundle = mIntent.getExtras();
		singleDialog = new SingleDialog(this);

		// The intent must carry "mapId", and every child list below is read from the map config
		// entry for that id.
		mapId = mBundle.getString("mapId");
		// device child
		mapDeviceChild = new ArrayList<Map.MapDeviceChild>();
		mapDevicePermissionChild = new ArrayList<Map.MapDeviceChild>();
		mapDeviceChild = DataManager.getInstance().getMapConfig().get(mapId).getDeviceChildList();

		// view child
		mapViewsChild = new ArrayList<Map.MapViewsChild>();
		mapViewsChild = DataManager.getInstance().getMapConfig().get(mapId).getViewsChildList();

		// OnGesture
		mGesture = new GestureDetector(this, mOnGesture);

		// sourceLink child
		mapSourceLinkChild = new ArrayList<Map.MapSourceLinkChild>();
		mapSourcePermissionChild = new ArrayList<Map.MapSourceLinkChild>();
		mapSourceLinkChild = DataManager.getInstance().getMapConfig().get(mapId).getSourceLinkChildList();

		// Extend Device child
		MapExtendedDevicesChild = new ArrayList<Map.MapExtendedDevicesChild>();
		MapExtendedDevicesChild = DataManager.getInstance().getMapConfig().get(mapId).getExtendedDevicesChildList();

		// POS child
		MapPOSChild = new ArrayList<Map.MapPOSChild>();
		MapPOSChild = DataManager.getInstance().getMapConfig().get(mapId).getPOSChildList();

		// map Data
		mapData = new TreeMap<Integer, Map.MapData>();
		mapData = DataManager.getInstance().getMapConfig().get(mapId).getMapData();
		// HttpGet Listener
		httpGetTool.setOnHttpGetListener(this);

		// initial hashmap data
		// recordStatus
		recordStatus = new HashMap<String, String>();
		networkLoss = new HashMap<String, String>();
		videoLoss = new HashMap<String, String>();
		checkVideoLoss = new HashMap<String, String>();
		getNetworkDIO = new HashMap<String, String[]>();
		sourceNetworkLoss = new HashMap<String, String>();
		sourceRecviceExceeded = new HashMap<String, String>();
		sourceSendExceeded = new HashMap<String, String>();
		sourceMemoryExceeded = new HashMap<String, String>();
		sourceDiskStatus = new HashMap<String, String>();
		sourceCPUExceeded = new HashMap<String, String>();
		sourceNetworkLoss = new HashMap<String, String>();
		access = new HashMap<String, TimeOutMsg>();
		posEvent = new HashMap<String, TimeOutMsg>();
		plateEvent = new HashMap<String, TimeOutMsg>();
		deviceEventList = new HashMap<String, ArrayList<String>>();
		sourceEventList = new HashMap<String, ArrayList<String>>();
		parkEventlist = new HashMap<String, HashMap<String, String>>();
		parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
		/* Get Device View Size */
		Bitmap deviceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_linker_enable);
		// Icon sizes are measured once from the resources. Each bitmap is released right after it
		// is read, because only its width and height are kept.
		deviceIconHeight = (float) (deviceBitmap.getHeight());
		deviceIconWidth = (float) (deviceBitmap.getWidth());
		this.bitmapRecycle(deviceBitmap);
		Bitmap angleBitmap = BitmapFactory.decodeResource(getResources(), MapIcon
				.getInstance().deviceAngleDirection("1", "1"));
		angleHeight = (float) (angleBitmap.getHeight());
		anglewidth = (float) (angleBitmap.getWidth());
		this.bitmapRecycle(angleBitmap);

		/* Get Extent-DIO View Size */
		Bitmap extendBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.networkdio_map_di_off);
		extendDeviceHeight = (float) (extendBitmap.getHeight());
		extendDevicewidth = (float) (extendBitmap.getWidth());
		this.bitmapRecycle(extendBitmap);

		/* map image url */
		map = DataManager.getInstance().getMap(mapId);
		String host = DataManager.getInstance().getSitesListData().LoginHost;
		String port = DataManager.getInstance().getSitesListData().LoginPort;
		mapUrl = UrlManager.getInstance().getMapImageUrl(host, port, map.getFileName());
		if (UrlManager.UseSSLConnection)
			mapUrl = mapUrl.replace("http", "https");

		/* SurfaceView for the map */
		mapSurface = (SurfaceView) findViewById(R.id.map_surfaceView);
		mapSurface.setBackgroundColor(Color.TRANSPARENT);
		/* restore the saved Matrix */
		MapMatrixData mapMatrixData = MapMatrixData.getInstance();
		// A matrix kept in the MapMatrixData singleton survives leaving the activity, so the
		// previous pan and zoom can be restored.
		if (mapMatrixData.getMatrix() != null) {
			beforMatrix = mapMatrixData.getMatrix();
		}
		mapHolder = mapSurface.getHolder();
		mapSurface.setFocusable(true);
		mapSurface.setFocusableInTouchMode(true);
		mapSurface.setOnTouchListener(this);
		drawMap = new DrawMapBitmap();
		/* check surfaceview initail status or destroyed */
		mapHolder.addCallback(new SurfaceHolder.Callback() {

			// This is the only place the view size is set; zoom centering depends on it.
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				viewWidth = width;
				viewHeight = height;
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			// Clearing the flag tells the drawing loop to stop once the surface is gone. onResume
			// sets it back to true.
			public void surfaceDestroyed(SurfaceHolder holder) {
				isThreadRunning = false;
			}

		});
		LinearLayout layout = (LinearLayout) findViewById(R.id.SiteViewtoolbar);
		layout.setVisibility(View.GONE);
		MapMatrixData mapMatrix = MapMatrixData.getInstance();
		// Event maps kept in the singleton replace the empty ones created above, so events seen
		// earlier stay visible.
		if (mapMatrix.getDeviceEvent() != null) {
			deviceEventList = mapMatrix.getDeviceEvent();
		}
		if (mapMatrix.getNetworkLossEvent() != null) {
			networkLoss = mapMatrix.getNetworkLossEvent();
		}
		if (mapMatrix.getVideoLossEvent() != null) {
			videoLoss = mapMatrix.getVideoLossEvent();
		}
		// Each extra is read twice. A missing extra gives a new empty map, so these fields are
		// never null after mapInit.
		if (((HashMap<String, String[]>) getIntent().getSerializableExtra("getNetworkDIO")) != null) {
			getNetworkDIO = (HashMap<String, String[]>) getIntent().getSerializableExtra("getNetworkDIO");
		} else {
			getNetworkDIO = new HashMap<String, String[]>();
		}
		if (((HashMap<String, String>) getIntent().getSerializableExtra("sourceNetworkLoss")) != null) {
			sourceNetworkLoss = (HashMap<String, String>) getIntent().getSerializableExtra("sourceNetworkLoss");
		} else {
			sourceNetworkLoss = new HashMap<String, String>();
		}

		if (((HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("access")) != null) {
			access = (HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("access");
		} else {
			access = new HashMap<String, TimeOutMsg>();
		}

		if (((HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("posEvent")) != null) {
			posEvent = (HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("posEvent");
		} else {
			posEvent = new HashMap<String, TimeOutMsg>();
		}

		if (((HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("plateEvent")) != null) {
			plateEvent = (HashMap<String, TimeOutMsg>) getIntent().getSerializableExtra("plateEvent");
		} else {
			plateEvent = new HashMap<String, TimeOutMsg>();
		}
		if (((HashMap<String, HashMap<String, String>>) getIntent().getSerializableExtra("parkEventlist")) != null) {
			parkEventlist = (HashMap<String, HashMap<String, String>>) getIntent().getSerializableExtra("parkEventlist");
		} else {
			parkEventlist = new HashMap<String, HashMap<String, String>>();
		}
		if (((ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) 
				getIntent().getSerializableExtra("parkTimeOutEvent")) != null) {
			parkTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>)
					getIntent().getSerializableExtra("parkTimeOutEvent");
		} else {
			parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These statics are cleared on every resume, so callers of getMapElement and
		// getMapElementFilter can see null until they are filled again.
		mapElementList = null;
		filterList = null;
		// the map activity is not paused
		isThreadRunning = true;
		isBack = true;
		// A handler passed in the intent is reused; otherwise a new one is made. The listener is
		// set again on every resume because the handler may come from outside.
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null)
			mXmlHandler = new XmlHandler();
		mXmlHandler.setListener(this);
		msgXmlHandler = (XmlHandler) getIntent().getSerializableExtra("MsgXmlHandler");
		if (msgXmlHandler == null)
			msgXmlHandler = new XmlHandler();
		msgXmlHandler.setListener(this);
		// The drawing thread and the map service only start once product info has been loaded.
		if (DataManager.getInstance().getProductInfo() != null) {

			startThread();
			// start map service
			MapMatrixData.getInstance().startEMap();
		}
	}

	/**************************************************************************************
	 * init show
	 **************************************************************************************/
	private void initShow() {
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		title = (TextView) findViewById(R.id.title);
		titlebar = (TextView) findViewById(R.id.camera_title);
		back = (ImageView) findViewById(R.id.back);
		menu = (ImageView) findViewById(R.id.global_menu);
		switcher = (ImageView) findViewById(R.id.channel_preview_switch);
		search = (ImageView) findViewById(R.id.channel_preview_search);
		progressBarFrame = (ProgressBar) findViewById(R.id.map_progressbar);
		progressBarFrame.setVisibility(View.VISIBLE);
		// setup ActionListener
		back.setOnClickListener(this);
		menu.setOnClickListener(this);
		toolbarTip = findViewById(R.id.toolbar_tip);
		toolbarTip.setOnClickListener(this);
		// Portrait shows the title frame. Landscape goes full screen and hides it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleFrame.setVisibility(View.VISIBLE);
			toolbarTip.setVisibility(View.GONE);
			switcher.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			titleFrame.setVisibility(View.GONE);
			SharedPreferences pref = getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE);
			// The preference key has the form "<orientation>:isToolBarTipVisible" and defaults to
			// true when nothing is stored.
			boolean isToolBarTipVisible = pref.getBoolean(String.valueOf(orientation) + ":"
					+ "isToolBarTipVisible", true);
			if (isToolBarTipVisible)
				toolbarTip.setVisibility(View.GONE);
			else
				toolbarTip.setVisibility(View.GONE);
		}
		// show mapView
		Intent mIntent = getIntent();
		// Defaults to page 0 when the intent has no "Current Page" extra.
		CurrentPage = mIntent.getIntExtra("Current Page", 0);
		Bundle mBundle = mIntent.getExtras();
		String mapTitle = mBundle.getString("mapTitle");
		titlebar.setText(mapTitle);
		title.setText("Map View");
		this.initGlobalItems();
		// The menu is dismissed straight after it is created, so it starts out hidden.
		mGlobalMenuList.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mGlobalMenuList is null when onCreate finished early, before initShow could run.
		if (mGlobalMenuList != null)
			mGlobalMenuList.dismiss();
	}

	/**********************************************************************************************************************
	 * Global Menu
	 **********************************************************************************************************************/
	private void initGlobalItems() {

		mLiveGlobalItems = new ArrayList<GlobalItem>();
		final GlobalMenuFactory factory = GlobalMenuFactory.getInstance();
		mGlobalMenuList = factory.createEmapMenu(this, this, mLiveGlobalItems);
		mGlobalMenuList.setData(mLiveGlobalItems);

		// With no menu items the button is hidden. Portrait uses INVISIBLE, which keeps its space
		// in the title bar; landscape uses GONE, which drops it from the layout.
		if (mLiveGlobalItems.size() == 0) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				menu.setVisibility(View.INVISIBLE);
			else
				menu.setVisibility(View.GONE);
		} else
			menu.setVisibility(View.VISIBLE);

	}
}
