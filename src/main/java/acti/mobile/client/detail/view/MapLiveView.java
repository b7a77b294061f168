/*
 * Shows a site map image on a SurfaceView and paints live status markers for devices, views,
 * sources, extended devices and POS terminals on top of it, opening action dialogs when a marker
 * is tapped. The event message stream delivers text chunks to getMessage, which parses them into
 * many status maps keyed by a bare id, by "Device:" plus an id, or by "Source:" plus source and
 * device ids. A background DrawMapBitmap loop reads those maps on every frame to choose icons and
 * overlays, and it applies the shared Matrix that onTouch and the double-tap listener change. A
 * short tap is left in touchX and touchY for the next frame to hit-test, and the marker that
 * claims it reaches the main thread through MyHandler, whose dialogs start DetailView, request the
 * TV wall list, switch a DO output, or finish with the chosen view or source. onPause parks the
 * matrix, the event maps and both XML handlers in MapMatrixData and in intent extras, so that
 * mapInit and onResume can restore them.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GlobalItem;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.SearchActivity;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.MessageAction;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Registers itself as the listener for title bar clicks, map surface touches, the global menu, XML
 * action results and dialog fragment returns, so nearly every way into this screen arrives through
 * the overridden callbacks below. Two kinds of XmlHandler result share one onFinished method and
 * are told apart by XmlType: TV wall settings and message-stream events.
 */
public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener,
		GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {

	// Custom Object
	private XmlHandler mXmlHandler;
	/**
	 * Carries the long-running event message stream opened by StartMessage, while mXmlHandler runs
	 * one-shot TV wall setting requests. onPause stores both as intent extras and onResume reads
	 * them back, so a resumed screen keeps the same handler objects and startThread reopens the
	 * stream only when isRunning reports false.
	 */
	private XmlHandler msgXmlHandler;
	/**
	 * Map record fetched in mapInit for mapId. Its file name builds mapUrl, its transparency
	 * string sets the alpha of every frame, and the global menu sends the whole record to the TV
	 * wall.
	 */
	private Map map;
	private GlobalMenuList mGlobalMenuList;
	private ArrayList<GlobalItem> mLiveGlobalItems;
	private SingleDialog singleDialog;
	/**
	 * Main-thread handler that turns taps found by the drawing thread into dialogs. Arguments
	 * travel in its setter fields rather than in the Message, so handleMessage sees whatever the
	 * most recent tap stored before the message ran.
	 */
	private MyHandler myHandler;
	/**
	 * Sends the DO switch requests built in networkDIODialog. Completion is reported to
	 * onFinished(String, boolean), which takes no action, so a switch icon changes only when a
	 * later NETWORKDIO event reports the new state.
	 */
	private HttpGetTool httpGetTool = new HttpGetTool();

	/**
	 * Replaces entry id of the shared element list. The list exists only after setMapElementList
	 * has run for a dialog, and onResume sets it back to null, so a call before any dialog has
	 * opened throws a NullPointerException.
	 */
	public void setMapElement(int id, Element initMapElement) {
		mapElementList.set(id, initMapElement);
	}

	/**
	 * Returns the shared static list, which is null until a dialog calls setMapElementList and
	 * null again after onResume or setMapElementNull.
	 */
	public ArrayList<Element> getMapElement() {
		return mapElementList;
	}

	/**
	 * Static, so every instance shares it and it outlives this activity. The elements follow the
	 * sequence numbers of the map's device, extended-device and POS children, and the index sent
	 * to DetailView as "Current Page" points into this order.
	 */
	private static ArrayList<Element> mapElementList;

	/**
	 * Lets another screen release the shared list once it has read it.
	 */
	public void setMapElementNull() {
		mapElementList = null;
	}

	public String getViewTitleName() {
		return viewTitleName;
	}

	/**
	 * Clears the shared title and returns the value of the assignment, which is always null.
	 */
	public String setViewTitleNameNull() {
		return viewTitleName = null;
	}

	/**
	 * Name of the view or source picked in viewDialog or sourceDialog. It is set just before
	 * finish so another screen can read it through the getter.
	 */
	private static String viewTitleName;

	/**
	 * Returns the filters that line up index for index with getMapElement, or null when no dialog
	 * has built them.
	 */
	public ArrayList<Filter> getMapElementFilter() {
		return filterList;
	}

	/**
	 * Filters stored in the same sequence order as mapElementList; onResume and onFinish both
	 * clear them.
	 */
	private static ArrayList<Filter> filterList;
	private boolean isDraw;
	/**
	 * Becomes true when a view or source is chosen in a dialog. onFinish then returns that choice
	 * through currentType and goToId instead of a page index.
	 */
	private boolean isView;

	private static ArrayList<Element> mapExtentDeviceList;

	/**
	 * Restored from the "getNetworkDIO" intent extra in mapInit; onPause writes it back to the
	 * intent only when it holds entries.
	 */
	private HashMap<String, String[]> getNetworkDIO;
	/**
	 * Per event src, maps io name plus port to the last NETWORKDIO code. For io "input", port "3"
	 * and code "101" the key is "input3", which the DI drawing branch looks up and shows as on
	 * because the value is "101".
	 */
	private HashMap<String, HashMap<String, String>> networkDIOMsg = new HashMap<String, HashMap<String, String>>();

	/**
	 * Message what codes for MyHandler. Each selects one case in handleMessage, and removeMessage
	 * cancels only showDeviceDialog and ViewOrSourceDialog.
	 */
	private final static int showDeviceDialog = 1;
	private final static int ViewOrSourceDialog = 2;
	private final static int removeProgress = 3;
	private final static int networkDIODialog = 4;
	private final static int removeEventlist = 5;
	private final static int CancelLoading = 6;
	private final static int CreateDialogFragment = 7;
	// Network loss and video loss
	private HashMap<String, String> recordStatus, networkLoss, videoLoss, checkVideoLoss;
	/**
	 * Keyed by src exactly as the event carried it. NetworkLoss stores "on" and NetworkRecovery
	 * stores "off", and the Source drawing branch reads the key "Source:" plus the source id.
	 */
	private HashMap<String, String> sourceNetworkLoss;
	/**
	 * Per-src flags filled from System and disk events and read by the Source drawing branch under
	 * "Source:" plus the source id. Only one overlay is drawn, chosen in the order network loss,
	 * disk, CPU, memory, send, receive.
	 */
	private HashMap<String, String> sourceRecviceExceeded, sourceSendExceeded, sourceMemoryExceeded, sourceDiskStatus,
			sourceCPUExceeded;

	// CPU /Memoey
	private HashMap<String, Boolean[]> cpuEventList = new HashMap<String, Boolean[]>();
	/**
	 * Works like cpuEventList above, which uses codes 100, 200 and 300: three flags per src for
	 * codes 103, 203 and 303 in slots 0 to 2. sourceMemoryExceeded shows "on" while any slot is
	 * true.
	 */
	private HashMap<String, Boolean[]> memoryEventList = new HashMap<String, Boolean[]>();
	/**
	 * Per src, maps the name attribute of each code 104 event to its last active value. Any "on"
	 * among them sets sourceSendExceeded to "on".
	 */
	private HashMap<String, HashMap<String, String>> networkSendEventList = new HashMap<String, HashMap<String, String>>();
	/**
	 * Same scheme as the send list, for code 105 and sourceRecviceExceeded.
	 */
	private HashMap<String, HashMap<String, String>> networkReceiveEventList = new HashMap<String, HashMap<String, String>>();
	// Event List
	private HashMap<String, ArrayList<String>> deviceEventList, sourceEventList;
	// Access List & VCA & POS & Park
	private HashMap<String, HashMap<String, String>> parkEventlist;
	/**
	 * Access entries are keyed by src, or by src plus ";" plus an item id for a reader; plate
	 * entries use src or src plus ";" plus an item id. An access entry stored with time 0 is
	 * stamped with the clock by the first frame that draws it, and its highlight lasts ten seconds
	 * from that stamp.
	 */
	private HashMap<String, TimeOutMsg> access, plateEvent;// TimeOutMsg
	/**
	 * Code and src of the latest AccessControl or DOOR event that carried a code attribute. Later
	 * chunks holding an <Interface> element use them to mark the matching readers, and a chunk
	 * containing "/Message" resets both to empty.
	 */
	private String AccessMsgCode;
	private String AccessMsgSrc;
	/**
	 * Set when an event chunk mentions "Notification". While it stays set, event chunks are not
	 * parsed; a "/Message" chunk clears it.
	 */
	private boolean isNotificationMsg = false;
	/**
	 * True from an access event with a code until "/Message". While it is set, getMessage only
	 * looks for <Interface> elements and parses no events.
	 */
	private boolean isAccessMsg = false;
	// Park TimeOut Time
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
	/**
	 * Per src, the last accepted POS code. A time of 0 means not yet drawn; the POS drawing branch
	 * stamps it on first draw and highlights the marker for ten seconds.
	 */
	private HashMap<String, TimeOutMsg> posEvent;
	/**
	 * Per device key, the pattern events that changeEventlist adds when bPattern is true, keyed by
	 * event id plus "_" plus status and stamped with the time of receipt. getDeviceTimeOutEvent
	 * treats them as active for ten seconds and removes expired ones while drawing.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();

	/**
	 * Status record shared by access, POS, plate, park and pattern events. code is the event code,
	 * time is a millisecond clock value or 0 for not yet shown, and isNetworkLoss selects the
	 * network loss overlay.
	 */
	private class TimeOutMsg {
		String code;
		long time;
		boolean isNetworkLoss;
	}
	/**
	 * Set by onResume; the drawing loop then sleeps 300 ms once before its next frame and clears
	 * the flag.
	 */
	private boolean isBack;

	// Embede DrawMapBitmap
	private DrawMapBitmap drawMap;
	/**
	 * Thread currently running drawMap; it is read and replaced only under drawLock, in
	 * startThread and endDrawing.
	 */
	private Thread drawThread;
	private final Object drawLock = new Object();
	/**
	 * Loop flag for the drawing thread. onCreate and onResume set it; onPause and surfaceDestroyed
	 * clear it.
	 */
	private boolean isThreadRunning;

	// Login account
	private String userName;
	/**
	 * Credentials from the site list, used to authenticate the map image request in
	 * getBitmapFromURL.
	 */
	private String userPassword;

	// Map
	private String mapId;
	/**
	 * Image address built from the login host, port and map file name, with the scheme switched to
	 * https when UrlManager.UseSSLConnection is set.
	 */
	private String mapUrl;
	/**
	 * Type string passed to the dialog that picked a view or source. onFinish compares it with
	 * "View" and "Source" to decide which id extra to return.
	 */
	private String currentType;
	private String goToId;
	/**
	 * Starts true and becomes false once a chunk contains "Content-Length: " followed by text that
	 * parses as an int, such as "Content-Length: 512". Events are parsed only after that, and
	 * nothing sets the flag back to true.
	 */
	boolean isContentLengthToobig = true;

	// CurrentPage
	private int CurrentPage;

	// Float
	private float scaleMin;
	/**
	 * scaleMin is the smaller of these two fit ratios, capped at 1. For a 1080 by 1920 view and a
	 * 2000 by 1000 bitmap, scaleX is 0.54 and scaleY 1.92, so the map is fitted at 0.54.
	 */
	private float scaleX, scaleY;

	// Icon sizes
	private float deviceIconHeight, deviceIconWidth;
	/**
	 * Size of one angle icon, decoded in mapInit. Half of it is the margin that checkCenter and
	 * the drag limits keep between the map edge and the view edge.
	 */
	private float angleHeight, anglewidth;
	/**
	 * Size of the DI icon, used as the hit box and clamp size for every extended-device marker.
	 */
	private float extendDeviceHeight, extendDevicewidth;

	// view child
	private ArrayList<Map.MapViewsChild> mapViewsChild;
	/**
	 * Child lists read from the map config in mapInit. setMapElementList turns the device,
	 * extended-device and POS children into the shared element list.
	 */
	private ArrayList<Map.MapPOSChild> MapPOSChild;
	private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;

	private ArrayList<Map.MapDeviceChild> mapDeviceChild;
	private ArrayList<Map.MapDeviceChild> mapDevicePermissionChild;

	private ArrayList<Map.MapSourceLinkChild> mapSourceLinkChild;
	private ArrayList<Map.MapSourceLinkChild> mapSourcePermissionChild;
	/**
	 * Every map object under an integer key. Drawing walks them in ascending key order and casts
	 * each one according to its objectType string.
	 */
	private TreeMap<Integer, Map.MapData> mapData;

	// Buffer Memory
	private Bitmap mapBitmap;

	/**
	 * mapBitmap, above, stays null until the drawing thread has loaded the image, and checkCenter
	 * and isPointInImage read it, so touches before that throw inside onTouch's catch. myBitmap
	 * keeps the last download, which is also cached in MapMatrixData so later instances can reuse
	 * it.
	 */
	private Bitmap myBitmap;

	// SurfaceHolder _Images
	private SurfaceHolder mapHolder;

	// View Item
	private TextView title, titlebar;
	/**
	 * Title bar views; back, menu and toolbarTip get this activity as their click listener.
	 */
	private ImageView menu, back, switcher, search;
	private View toolbarTip;
	private ProgressBar progressBarFrame;// show progressBar
	private RelativeLayout titleFrame;

	// Custom View
	private SurfaceView mapSurface;

	// onTouch
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a pinch starts and refreshed when checkScale clamps at
	 * MaxScale. Each pinch move rebuilds matrix from it, so scale factors do not compound from one
	 * move event to the next.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix beforMatrix = new Matrix(); // the Matrix Data when the map activity
										// paused
	private float MinScale; // The Minimum scale according to the view width &
							// height
	private float MaxScale = 1f;
	/**
	 * Scale that the double-tap handler steps from. onTouch refreshes it from the matrix on every
	 * pinch move, and the first frame sets it. MaxScale of 1 stops zooming at one bitmap pixel per
	 * screen pixel.
	 */
	private float saveScale;
	/**
	 * firstScale makes the next frame fit and centre the map: it is true from onCreate and becomes
	 * false after the first fit and after onPause, so a resumed instance keeps its matrix.
	 * isMaxScale blocks further enlargement once a pinch has reached MaxScale.
	 */
	private boolean firstScale, isMaxScale;;
	/**
	 * Surface size from surfaceChanged; it stays 0 until the surface reports its size.
	 */
	private float viewWidth, viewHeight;
	/**
	 * Position of the last short tap: 0 before the first tap, and -1 once a marker has claimed it.
	 * onTouch writes these and the drawing thread reads and resets them.
	 */
	float touchX, touchY;

	public float M1x = -10f;
	public float M1y = -10f;
	public float S1x = -10f;
	public float S1y = -10f;

	// Touch Orientation
	private static final int NONE = 0;
	/**
	 * Touch mode: DRAG from the first finger down, ZOOM after a second finger lands more than 10
	 * px away, NONE after any finger lifts. Markers accept taps only in NONE.
	 */
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	/**
	 * mid holds the pinch midpoint, although scaling pivots on the view centre. last is the
	 * previous drag position, start is the finger-down point used to tell a tap from a drag, and
	 * dist is the finger spacing when the pinch began.
	 */
	private PointF mid = new PointF();
	private PointF last = new PointF();
	private PointF start = new PointF();
	private float dist = 1f;

	// first touch Coordinate
	private float firstx;
	/**
	 * Offsets that centre the fitted map. The first frame computes them, and they are reused
	 * whenever a double tap or a pinch returns to MinScale.
	 */
	private float firsty;

	// Touch Double Tap
	/** Help double taps **/
	private GestureDetector mGesture;
	/**
	 * Each double tap inside the map adds half of the scale range. With MinScale 0.5 and MaxScale
	 * 1 the step is 0.25, so taps go 0.5, 0.75, 1.0, and the next one reaches 1.25, passes
	 * MaxScale and returns to the fitted view.
	 */
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (matrix != null) {
				// The scale before this tap, needed to turn the new absolute scale into a relative
				// factor for postScale.
				float origScale = saveScale;

				float x = e.getX();
				float y = e.getY();

				/** Check Point if In Image **/
				if (isPointInImage(x, y) && (MaxScale - MinScale) > 0.05) {

					// Reached only when the tap is inside the image and the range exceeds 0.05, so
					// a map that is fitted at nearly its native size is just recentred by a double
					// tap.
					float scaleStep = (MaxScale - MinScale) / 2;
					saveScale += scaleStep;

					if (saveScale > MaxScale)
					{
						// setScale replaces the whole matrix and drops the previous pan; the
						// centring offsets are then applied again.
						saveScale = MinScale;
						matrix.set(savedMatrix);
						matrix.setScale(saveScale, saveScale);
						matrix.postTranslate(firstx, firsty);
					}
					else
					{
						// Scales by the ratio to the old scale about the origin, then shifts so
						// the tapped point lands in the view centre. With x 200, ratio 1.5 and
						// width 1080, the point moves to 300, and a shift of 240 puts it at 540.
						float mScale = saveScale / origScale;
						matrix.postScale(mScale, mScale);
						float mPanX = viewWidth / 2 - mScale * x;
						float mPanY = viewHeight / 2 - mScale * y;
						matrix.postTranslate(mPanX, mPanY);
					}

				}
				// Runs even when the tap missed the image, pulling any edge that has left its
				// margin back into view.
				checkCenter();

			}
			return true;
		}
	};

	/**
	 * Without a DataManager instance the screen closes at once; without a site list it clears the
	 * activity stack and restarts MainMobileClientActivity instead of drawing. Otherwise initShow
	 * runs before mapInit, and the loop flags are set before onResume starts the drawing thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		if (DataManager.isInstanceNull()) {
			finish();
		} else {
			SitesListData sites = DataManager.getInstance().getSitesListData();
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

	/**
	 * Reads all per-map configuration; it needs the "mapId" extra and a map config entry for it,
	 * or the chained get calls throw. The status maps are created empty here, and some are then
	 * replaced by copies saved earlier in MapMatrixData or in intent extras.
	 */
	private void mapInit() {
		Intent mIntent = getIntent();
		Bundle mBundle = mIntent.getExtras();
		// Dialog helper used by the device, view, source and navigation menus.
		singleDialog = new SingleDialog(this);

		// The "mapId" extra is required; every config lookup below chains get(mapId) without a
		// null check.
		mapId = mBundle.getString("mapId");
		// device child
		mapDevicePermissionChild = new ArrayList<Map.MapDeviceChild>();
		mapDeviceChild = DataManager.getInstance().getMapConfig().get(mapId).getDeviceChildList();

		// view child
		mapViewsChild = DataManager.getInstance().getMapConfig().get(mapId).getViewsChildList();

		// OnGesture
		mGesture = new GestureDetector(this, mOnGesture);

		// sourceLink child
		mapSourcePermissionChild = new ArrayList<Map.MapSourceLinkChild>();
		mapSourceLinkChild = DataManager.getInstance().getMapConfig().get(mapId).getSourceLinkChildList();

		// Extend Device child
		MapExtendedDevicesChild = DataManager.getInstance().getMapConfig().get(mapId).getExtendedDevicesChildList();

		// POS child
		MapPOSChild = DataManager.getInstance().getMapConfig().get(mapId).getPOSChildList();

		// map Data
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
		access = new HashMap<String, TimeOutMsg>();
		posEvent = new HashMap<String, TimeOutMsg>();
		plateEvent = new HashMap<String, TimeOutMsg>();
		deviceEventList = new HashMap<String, ArrayList<String>>();
		sourceEventList = new HashMap<String, ArrayList<String>>();
		parkEventlist = new HashMap<String, HashMap<String, String>>();
		parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
		/* Get Device View Size */
		Bitmap deviceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_linker_enable);
		deviceIconHeight = (float) (deviceBitmap.getHeight());
		deviceIconWidth = (float) (deviceBitmap.getWidth());
		this.bitmapRecycle(deviceBitmap);
		// One angle resource is measured, and its size stands in for every angle icon in the
		// checkCenter margins and the drag limits.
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
		// Host and port come from the logged-in site, so the image is fetched from the same server
		// as the events.
		String host = DataManager.getInstance().getSitesListData().LoginHost;
		String port = DataManager.getInstance().getSitesListData().LoginPort;
		mapUrl = UrlManager.getInstance().getMapImageUrl(host, port, map.getFileName());
		// The pattern "^http:" changes only a leading scheme, so a URL that already starts with
		// https is left as it is.
		if (UrlManager.UseSSLConnection)
			mapUrl = mapUrl.replaceFirst("^http:", "https:");

		/* SurfaceView for the map */
		mapSurface = (SurfaceView) findViewById(R.id.map_surfaceView);
		// A transparent surface background; each frame then clears the canvas and fills it with
		// black before drawing the map.
		mapSurface.setBackgroundColor(Color.TRANSPARENT);
		/* restore the saved Matrix */
		MapMatrixData mapMatrixData = MapMatrixData.getInstance();
		if (mapMatrixData.getMatrix() != null) {
			beforMatrix = mapMatrixData.getMatrix();
		}
		mapHolder = mapSurface.getHolder();
		mapSurface.setFocusable(true);
		mapSurface.setFocusableInTouchMode(true);
		// Touches on the surface go to onTouch, which also feeds the double-tap detector.
		mapSurface.setOnTouchListener(this);
		// One Runnable for the life of the activity; startThread wraps it in a new Thread whenever
		// the previous one has ended.
		drawMap = new DrawMapBitmap();
		/* check surfaceview initail status or destroyed */
		mapHolder.addCallback(new SurfaceHolder.Callback() {

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				viewWidth = width;
				viewHeight = height;
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			// Clearing the flag lets the drawing loop leave through endDrawing after its current
			// pass.
			public void surfaceDestroyed(SurfaceHolder holder) {
				isThreadRunning = false;
			}

		});
		// The site view toolbar in the shared layout is not used on this screen.
		LinearLayout layout = (LinearLayout) findViewById(R.id.SiteViewtoolbar);
		layout.setVisibility(View.GONE);
		// Event maps saved in MapMatrixData by onPause replace the empty ones. onFinish sets all
		// three to null there, and starting DetailView clears the stored device events.
		MapMatrixData mapMatrix = MapMatrixData.getInstance();
		if (mapMatrix.getDeviceEvent() != null) {
			deviceEventList = mapMatrix.getDeviceEvent();
		}
		if (mapMatrix.getNetworkLossEvent() != null) {
			networkLoss = mapMatrix.getNetworkLossEvent();
		}
		if (mapMatrix.getVideoLossEvent() != null) {
			videoLoss = mapMatrix.getVideoLossEvent();
		}
		// Each remaining map comes back from the extra that onPause wrote, or starts empty when
		// onPause skipped it because it had no entries, or when this is the first start.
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
		// The park time-out map is restored as a ConcurrentHashMap because the drawing thread
		// reads it while new park events may be added.
		if (((ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>) 
				getIntent().getSerializableExtra("parkTimeOutEvent")) != null) {
			parkTimeOutEvent = (ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>)
					getIntent().getSerializableExtra("parkTimeOutEvent");
		} else {
			parkTimeOutEvent = new ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>>();
		}
	}

	/**
	 * Drops the static element and filter lists on every resume, so the dialogs rebuild them. The
	 * XML handlers saved in the intent are reused, and the drawing thread and message stream start
	 * only once product information is loaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapElementList = null;
		filterList = null;
		// the map activity is not paused
		isThreadRunning = true;
		// Asks the drawing loop for one 300 ms pause before its next frame.
		isBack = true;
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null)
			mXmlHandler = new XmlHandler();
		// Both handlers report to this activity's onFinished; the restored objects get the
		// listener again because this instance may be new.
		mXmlHandler.setListener(this);
		msgXmlHandler = (XmlHandler) getIntent().getSerializableExtra("MsgXmlHandler");
		if (msgXmlHandler == null)
			msgXmlHandler = new XmlHandler();
		msgXmlHandler.setListener(this);
		if (DataManager.getInstance().getProductInfo() != null) {

			// startThread gets the drawing loop going. The loop paints only while
			// MapMatrixData.getIsEmap() reports true, and onFinish calls stopEMap.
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
		// Hidden by the removeProgress message once the drawing thread has an image.
		progressBarFrame.setVisibility(View.VISIBLE);
		// setup ActionListener
		back.setOnClickListener(this);
		menu.setOnClickListener(this);
		toolbarTip = findViewById(R.id.toolbar_tip);
		toolbarTip.setOnClickListener(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleFrame.setVisibility(View.VISIBLE);
			toolbarTip.setVisibility(View.GONE);
			switcher.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			titleFrame.setVisibility(View.GONE);
			// The preference key joins the inherited orientation value with
			// ":isToolBarTipVisible"; clicking the tip stores false under the same key.
			SharedPreferences pref = getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE);
			boolean isToolBarTipVisible = pref.getBoolean(String.valueOf(orientation) + ":"
					+ "isToolBarTipVisible", true);
			if (isToolBarTipVisible)
				toolbarTip.setVisibility(View.GONE);
			else
				toolbarTip.setVisibility(View.GONE);
		}
		// show mapView
		Intent mIntent = getIntent();
		// Kept so onFinish can return the page this map was opened from.
		CurrentPage = mIntent.getIntExtra("Current Page", 0);
		Bundle mBundle = mIntent.getExtras();
		String mapTitle = mBundle.getString("mapTitle");
		titlebar.setText(mapTitle);
		title.setText("Map View");
		// The menu is built and dismissed at once, so it stays hidden until the menu button is
		// clicked.
		this.initGlobalItems();
		mGlobalMenuList.dismiss();
	}

	@Override
	protected void onDestroy() {
		// The popup menu may still be showing when the activity is destroyed, so it is dismissed
		// here.
		super.onDestroy();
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

		if (mLiveGlobalItems.size() == 0) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				menu.setVisibility(View.INVISIBLE);
			else
				menu.setVisibility(View.GONE);
		} else
			menu.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Builds the result returned to the caller. Without a chosen view or source it returns the
	 * page number, CurrentPage divided by six; with one it returns its id and a UserDefinedItem
	 * describing it. It then clears the shared event maps and the cached image and, while
	 * DataManager exists, stops both XML handlers.
	 */
	@Override
	public void onFinish() {
		filterList = null;
		if (!isView) {
			Intent intent = new Intent();
			if(DataManager.isInstanceNull())
			{
				intent.putExtra("Current Page", 0);
			}
			else {
				intent.putExtra("Current Page", CurrentPage / 6);
			}			
			setResult(Activity.RESULT_OK, intent);
		}
		else{
			Intent intent = new Intent();
			intent.putExtra("Current Page", 0);
			// currentType and goToId are set together with isView in viewDialog and sourceDialog,
			// so they are present whenever this branch runs.
			if (currentType.equals("View")) {
				intent.putExtra("ViewId", goToId);
				acti.data.struct.View view = DataManager.getInstance().getView(goToId);
				// The UserDefinedItem is added only when the view still exists; the "ViewId" extra
				// is sent in either case.
				if (view != null) {
					UserDefinedItem userDefinedItem = new UserDefinedItem();
					userDefinedItem.setType(DataManager.Type.View);
					userDefinedItem.setId(view.getId());
					userDefinedItem.setName(view.getName());
					userDefinedItem.setAdapterType(1);
					userDefinedItem.setViewType(view.getType());
					intent.putExtra("UserDefinedItem", userDefinedItem);
				}
			} else if(currentType.equals("Source")){
				intent.putExtra("SourceId", goToId);
				Source source = DataManager.getInstance().getSource(goToId);
				UserDefinedItem userDefinedItem = new UserDefinedItem();
				userDefinedItem.setType(DataManager.Type.Source);
				userDefinedItem.setId(source.getId());
				userDefinedItem.setAdapterType(1);
				userDefinedItem.setName(source.getName());
				intent.putExtra("UserDefinedItem", userDefinedItem);
			}
			setResult(Activity.RESULT_OK, intent);
		}
		
		MapMatrixData.getInstance().setDeviceEvent(null);
		MapMatrixData.getInstance().setNetworkLossEvent(null);
		MapMatrixData.getInstance().setVideoLossEvent(null);
		// Dropping the cached image makes the next map screen download its own image.
		MapMatrixData.getInstance().setMapImage(null);
		MapMatrixData.getInstance().stopEMap();
		if(!DataManager.isInstanceNull())
		{
			// The handlers are stopped only while DataManager exists, matching the guard used for
			// the page number above.
			mXmlHandler.stop();
			DataManager.getInstance().setSingleChannelSettingHashMapIsNull();
			msgXmlHandler.stop();
			
		}		
	}

	/**
	 * Two passes over the clicked view: the first toggles the global menu or dismisses it for any
	 * other view, and the second performs the view's own action. The menu anchors to the title
	 * frame in portrait and to the menu icon in landscape.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.global_menu:
			if (!mGlobalMenuList.isShow()) {
				int ori = getResources().getConfiguration().orientation;
				if (ori == Configuration.ORIENTATION_PORTRAIT) {
					mGlobalMenuList.show(titleFrame, false);
				} else {
					mGlobalMenuList.show(menu, false);
				}
			} else {
				mGlobalMenuList.dismiss();
			}
			break;
		default:
			mGlobalMenuList.dismiss();
			break;
		}

		switch (v.getId()) {

		case R.id.back:
			finish();
			break;
		case R.id.toolbar_tip:
			// Stores false under the orientation-specific key so the tip stays hidden on later
			// visits.
			SharedPreferences sp = getSharedPreferences(getPackageName()
					+ " Preferences", MODE_PRIVATE);
			// 儲存點選
			sp.edit().putBoolean(orientation + ":isToolBarTipVisible", false)
			.apply();
			toolbarTip.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Global menu handler. Send_To_TV_Wall stores the whole map as TV wall data and records its id
	 * in the intent for onFinished to read; Navigation_Menu offers three destinations and closes
	 * the map-related screens to match.
	 */
	@Override
	public void onItemClick(int id) {
		if (id == GlobalMenuFactory.Send_To_TV_Wall) {
			DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
			getIntent().putExtra("TVWallDeviceId", map.getId());
			getTvWallSettingXml();
		} else if (id == GlobalMenuFactory.Navigation_Menu) {
			// Used only by the second choice, which reopens this activity with
			// "changeGoogleMapView" set to -1 when "addViewSelect" is 1 and the "isViewSelect"
			// preference is false.
			final Intent intent = new Intent(MapLiveView.this, MapLiveView.class);
			String[] menuItem = new String[] {
					getResources().getString(R.string.SiteMenu_item_Str),
					getResources().getString(R.string.ViewSelectionMenu_Item_Str),
					getResources().getString(R.string.ChannelPreviewMenu_Item_Str), };
			singleDialog.showListDialog(R.string.ListMenuAlertDialogTitle,
					menuItem, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int itemWhich) {
					dialog.dismiss();
					switch (itemWhich) {
					case 0:
						// needChangePage is a static value read elsewhere: choices 0 and 1 set it
						// to 1 and 2, while choice 2 leaves it alone and closes only the map and
						// detail screens.
						DialogFragmentManager.needChangePage = 1;
						AppManager
						.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						AppManager
						.finishActivity(ChannelPreviewActivity.class);
						AppManager
						.finishActivity(OverviewListMode.class);
						AppManager.finishActivity(ViewSelectionActivity.class);
						AppManager.finishActivity(SearchActivity.class);
						break;
					case 1:
						DialogFragmentManager.needChangePage = 2;
						AppManager
						.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						AppManager
						.finishActivity(ChannelPreviewActivity.class);
						AppManager
						.finishActivity(OverviewListMode.class);
						AppManager.finishActivity(SearchActivity.class);
						if (getIntent().getIntExtra("addViewSelect", 0) == 1) {
							SharedPreferences sharedPreferences = getSharedPreferences(
									getPackageName()
									+ " Preferences", Context.MODE_PRIVATE);
							if (!sharedPreferences.getBoolean(
									"isViewSelect", false)) {
								AppManager
								.finishActivity(ViewSelectionActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("changeGoogleMapView", -1);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
						break;
					case 2:
						AppManager
						.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Shows the loading indicator and requests the TV wall settings with the login credentials.
	 * The answer arrives in onFinished with XmlType.TVWallSetting, which reads the
	 * "TVWallDeviceId" extra that each caller stores before calling this.
	 */
	public void getTvWallSettingXml() {
		showLoading();
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData sitesListData = DataManager.getInstance().getSitesListData();	
		UrlManager urlManager = UrlManager.getInstance();
		String url = urlManager.getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort);
		action.setCMSSourceParameter(	url,
				sitesListData.LoginAccount, sitesListData.LoginPassword,
				this);
		mXmlHandler.start(action);
	}
	
	/**
	 * Saves state for a later resume or a new instance: the matrix, view centre and three event
	 * maps go to MapMatrixData, the other maps and both XML handlers to intent extras. Maps are
	 * saved only when non-empty, which mapInit treats the same as absent. The drawing loop is then
	 * told to stop and pending dialog messages are dropped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("MsgXmlHandler", msgXmlHandler);
		MapMatrixData.getInstance().setMatrix(matrix);
		// The view centre is stored along with the matrix so the next screen knows which surface
		// point the matrix was positioned for.
		MapMatrixData.getInstance().setViewCenter(viewWidth / 2, viewHeight / 2);
		if (deviceEventList != null && deviceEventList.size() > 0)
			MapMatrixData.getInstance().setDeviceEvent(deviceEventList);
		if (networkLoss != null && networkLoss.size() > 0)
			MapMatrixData.getInstance().setNetworkLossEvent(networkLoss);
		if (videoLoss != null && videoLoss.size() > 0)
			MapMatrixData.getInstance().setVideoLossEvent(videoLoss);
		if(getNetworkDIO != null && getNetworkDIO.size() > 0)
			getIntent().putExtra("getNetworkDIO", getNetworkDIO);
		if(sourceNetworkLoss != null && sourceNetworkLoss.size() > 0)
			getIntent().putExtra("sourceNetworkLoss", sourceNetworkLoss);
		if(access != null && access.size() > 0)
			getIntent().putExtra("access", access);
		if(posEvent != null && posEvent.size() > 0)
			getIntent().putExtra("posEvent", posEvent);
		if(plateEvent != null && plateEvent.size() > 0)
			getIntent().putExtra("plateEvent", plateEvent);
		if(parkEventlist != null && parkEventlist.size() > 0)
			getIntent().putExtra("parkEventlist", parkEventlist);
		if(parkTimeOutEvent != null && parkTimeOutEvent.size() > 0)
			getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
		isThreadRunning = false;
		// A resumed instance keeps its current matrix instead of refitting the map.
		firstScale = false;
		if(getNetworkDIO != null)
			getNetworkDIO.clear();
		// Pending tap messages are removed so no dialog opens after the screen has left the
		// foreground.
		removeMessage();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs again at stop, so any tap message queued after onPause is dropped as well.
		removeMessage();
	}
	
	/**
	 * Returns the map image, downloading it at most once while the MapMatrixData cache holds it.
	 * On a miss the whole response body is read, decoded with a sample size derived from its byte
	 * length and cached. Any failure returns null, and the drawing loop then tries again on its
	 * next pass.
	 */
	public Bitmap getBitmapFromURL(String imageUrl) {
		try {
			if(MapMatrixData.getInstance().getMapImage() == null)
			{
				HttpClient httpClient = BaseConnection.getHttpClient(5);
				HttpGet get = new HttpGet(imageUrl);
				// Wraps the request with an authentication header for the site account.
				HttpAuthenticate httpAuthenticate = new HttpAuthenticate(get, userName, userPassword, true);
				get = (HttpGet) httpAuthenticate.getAuthHeader();
				HttpResponse response = httpClient.execute(get);
				// The body is read completely before decoding, which lets its byte length pick the
				// sample size.
				InputStream is = response.getEntity().getContent();
				byte[] b;
				try {
					b = readFully(is);
				} catch (IOException e) {
					// Aborting releases the connection before the error reaches the outer catch,
					// which returns null.
					get.abort();
					throw e;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inInputShareable = true;
				options.inPurgeable = true;
				// Halve the decoded size once for every halving needed to get the data under 1 MB
				int sampleSize = 1;
				// A 3 MB body halves to 1.5 MB and then 0.75 MB, so sampleSize ends at 3;
				// BitmapFactory rounds it down to a power of two, so the image decodes at half its
				// width and height.
				int imageLength = b.length;
				while(imageLength >= 1024*1024){
					imageLength /= 2;
					sampleSize ++;
				}
				options.inSampleSize = sampleSize;
				// A body that cannot be decoded gives null here, which is then cached and
				// returned.
				myBitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
				is.close();
				// Caching lets later calls and later instances skip the download until onFinish
				// clears the cache.
				MapMatrixData.getInstance().setMapImage(myBitmap);
				return myBitmap;
			}else{
				return MapMatrixData.getInstance().getMapImage();
			}
		} catch (IllegalStateException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the stream to its end in 8 KB chunks and closes it. An empty body yields an empty
	 * array, which BitmapFactory cannot decode.
	 */
	private byte[] readFully(InputStream in) throws IOException {
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int count;
		while ((count = in.read(buffer)) != -1) {
			baos.write(buffer, 0, count);
		}
		in.close();
		return baos.toByteArray();
	}

    /**
     * Parses one chunk of the event message stream and updates the status maps that the drawing
     * thread reads. Chunks are plain text scanned with indexOf and substring: each attribute value
     * is found by its name, the fixed prefix length is skipped, and the text up to the next quote
     * is kept. State carries over between chunks in the Content-Length flag, the notification flag
     * and the pending access code.
     */
    public void getMessage(String msg) {
        if (msg.equals("Disconnection")) {
            // the message stream was dropped, restart it
            msgXmlHandler.stop();
            StartMessage();
        }

        if (msg.contains("Content-Length")) {

            // substring(16) drops the sixteen characters of "Content-Length: ". If more text
            // follows the number in the same chunk, parseInt fails and the flag stays true.
            String sizeMessage = msg.substring(msg.indexOf("Content-Length: "));
            sizeMessage = sizeMessage.substring(16);
            try {
                Integer.parseInt(sizeMessage);
                isContentLengthToobig = false;
            } catch (Exception e) {

            }
        }
        // An event chunk that mentions "Notification" raises the flag. Any chunk that is not an
        // event but contains "/Message" ends the message, clearing that flag and any pending
        // access code.
        if (msg.indexOf("<Event") >= 0 && (msg.indexOf(" id=") != -1)) {//is Event
            if (msg.contains("Notification")) {
                isNotificationMsg = true;
            }
        } else {
            if (msg.contains("/Message")) {
                isNotificationMsg = false;
                if (isAccessMsg) {
                    isAccessMsg = false;
                    AccessMsgCode = "";
                    AccessMsgSrc = "";
                }
            }
        }

        // After an access event, the chunks that follow are searched for an <Interface> element,
        // and the pending code is applied to each reader of the door whose interface equals it.
        if (isAccessMsg) {
            if (msg.contains("<Interface>")) {
                // Adding 11 skips "<Interface>"; for "<Interface>2</Interface>" the value is "2".
                String Interface = msg.substring(msg.indexOf("<Interface>") + 11);
                Interface = Interface.substring(0, Interface.indexOf("</Interface>"));
                String Src = AccessMsgSrc;
                // A "Source:" src is mapped to a local extended-device id by passing the
                // ExtendedDevice struct type name, a comma and the rest to getDeviceIdToID; the
                // stored key still uses the original src.
                if (Src.contains("Source")) {
                    Src = Src.replace("Source:", "");
                    Src = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + Src);
                }
                if (DataManager.getInstance().getExtendedDeviceConfig().get(Src) != null && DataManager.getInstance().getExtendedDeviceConfig().get(Src).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                    Door door = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(Src);
                    // time 0 lets the drawing branch stamp the clock when it first shows the
                    // entry. Code 1005 sets isNetworkLoss, 1004 leaves it false, and any other
                    // code keeps the default false.
                    TimeOutMsg item = new TimeOutMsg();
                    item.time = 0;
                    item.code = AccessMsgCode;

                    if (AccessMsgCode.equals("1005")) {
                        item.isNetworkLoss = true;
                    } else if (AccessMsgCode.equals("1004")) {
                        item.isNetworkLoss = false;
                    }
                    if (door.getItems().size() > 0) {
                        for (int i = 0; i < door.getItems().size(); i++) {
                            String ItemInterface = ((Reader) door.getItems().get(i)).getInterface();
                            if (ItemInterface.equals(Interface)) {
                                // Keys take the form src;itemId that the Reader drawing branch
                                // looks up. Every matching reader shares the same record object.
                                access.put(AccessMsgSrc + ";" + door.getItems().get(i).getId(), item);
                            }
                        }
                    }
                }
            }
        } else {
            // Event chunks are parsed only after a valid Content-Length has been seen, and only
            // while no notification message is open.
            if (msg.indexOf("<Event") >= 0 && (msg.indexOf(" id=") != -1) && !isContentLengthToobig) {
                if (isNotificationMsg) {
                    return;
                }
                // substring(5) skips the space, "id=" and the opening quote. The first id alone
                // decides whether the whole chunk is skipped, so when one of the listed ids comes
                // first, every event in that chunk is dropped.
                String deviceEventId = msg.substring(msg.indexOf(" id="));
                deviceEventId = deviceEventId.substring(5);
                deviceEventId = deviceEventId.substring(0, deviceEventId.indexOf("\""));
                if (deviceEventId.equals("TVWall:ScreenStatus") || deviceEventId.equals("OnlineUserCounts") || deviceEventId.equals("LiveCheck") ||
                        deviceEventId.equals("RecordStopped") || deviceEventId.equals("DiskAvailable")) {
                    return;
                }

                int position = 0;
                // Walks every <Event tag in the chunk. Each tag is the text from "<Event" up to
                // its first ">", and position moves to that ">" so the next search finds the
                // following tag. A missing attribute stays null, except port, which defaults to
                // "0".
                while ((position = msg.indexOf("<Event", position)) != -1) {
                    String deviceEvent = msg.substring(position, msg.indexOf(">", position));
                    position = msg.indexOf(">", position);
                    String id = null, src = null, srctype = null, active = null, port = "0";
                    id = deviceEvent.substring(deviceEvent.indexOf(" id="));
                    id = id.substring(5);
                    id = id.substring(0, id.indexOf("\""));

                    // src keeps only the part after "Device:", so "Device:12" becomes "12"; a
                    // "Source:" value is kept whole. This is why lookups try a bare id, a
                    // "Device:" key and a "Source:" key.
                    if (deviceEvent.indexOf("src=") != -1) {
                        src = deviceEvent.substring(deviceEvent.indexOf("src="));
                        src = src.substring(5);
                        src = src.substring(0, src.indexOf("\""));

                        if (src.contains("Device:")) {
                            src = src.substring(src.indexOf("Device:")).substring(7);
                        }
                    }

                    // "srctype=" is matched without a leading space, so substring(9) skips it and
                    // the quote. active is matched with its leading space, which is also nine
                    // characters with the quote.
                    if (deviceEvent.indexOf("srctype=") != -1) {
                        srctype = deviceEvent.substring(deviceEvent.indexOf("srctype="));
                        srctype = srctype.substring(9);
                        srctype = srctype.substring(0, srctype.indexOf("\""));
                    }

                    if (deviceEvent.indexOf(" active=") != -1) {
                        active = deviceEvent.substring(deviceEvent.indexOf(" active="));
                        active = active.substring(9);
                        active = active.substring(0, active.indexOf("\""));
                    }

                    // Motion ids carry a channel after the six letters of "Motion": "Motion3"
                    // gives 3 and is tracked, while channels 13 and up, and MotionAlarm, are
                    // ignored. On and off reports keep the device's event list current.
                    if (id != null && id.contains("Motion") && !id.contains("MotionAlarm") && src != null && active != null) {
                        int channel;
                        channel = Integer.parseInt(id.substring(6));
                        if (channel < 13)
                            changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("RecordStatus") && src != null && active != null) {
                        // The raw active text is kept. When drawing, getNetworkLoss reads it as a
                        // comma-separated value and treats a first field of "0" as loss.
                        recordStatus.put(src, active);
                    } else if (id != null && id.equals("NetworkStatus") && src != null && active != null) {
                        // The active value is stored as it is, and drawing treats "off" under any
                        // device key as loss; the device's event list is dropped at the same
                        // moment.
                        networkLoss.put(src, active);
                        if (active.equals("off"))
                            closeDeviceEvent(src);
                    } else if (id != null && (id.equals("VideoLoss1") || id.equals("VideoLoss2") || id.equals("VideoLoss3") || id.equals("VideoLoss4")) && src != null) {
                        // Numbered loss and recovery ids for inputs 1 to 4 set a single flag per
                        // src, not one per input.
                        videoLoss.put(src, "on");
                    } else if (id != null && (id.equals("VideoRecovery1") || id.equals("VideoRecovery2") || id.equals("VideoRecovery3") || id.equals("VideoRecovery4")) && src != null) {
                        videoLoss.put(src, "off");
                    } else if (id != null && id.equals("VideoStatus")) {
                        if (deviceEvent.indexOf(" port=") != -1) {
                            port = deviceEvent.substring(deviceEvent.indexOf(" port="));
                            // substring(7) skips the space, "port=" and the quote.
                            port = port.substring(7);
                            port = port.substring(0, port.indexOf("\""));
                        } else {
                            port = null;
                        }
                        if (active != null && active.equals("off")) {
                            if (port == null)
                                videoLoss.put(src, "on");
                            else
                                checkVideoLoss.put(src + "_p" + port, "on");
                        } else {
                            if (port == null)
                                videoLoss.put(src, "off");
                            else if (checkVideoLoss.containsKey(src + "_p" + port)) {
                                checkVideoLoss.remove(src + "_p" + port);
                            }
                        }
                        if (checkVideoLoss != null && checkVideoLoss.size() > 0) {
                            int count = 0;
                            Iterator iter = checkVideoLoss.keySet().iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                if (key.contains(src + "_p")) {
                                    count++;
                                }
                            }
                            if (count > 0)
                                videoLoss.put(src, "on");
                            else
                                videoLoss.put(src, "off");
                        } else {
                            videoLoss.put(src, "off");
                        }
                    } else if (id != null && id.equals("PIR") && src != null && active != null) {
                        // PIR and PushVideo both feed the on/off event list; PushVideo is accepted
                        // without checking that src is present.
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("PushVideo") && active != null) {
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.contains("DI") && !id.equals("NETWORKDIO")) {
                        if (id != null && src != null && active != null)
                            if (id.substring(2) != null && Integer.parseInt(id.substring(2)) < 17) // DI
                                changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("VideoAnalytic")) {
                        // Video analytics events are keyed VideoAnalytic_<port>_<code>, with port
                        // "0" when absent and active "on" when absent, so port "1" and code "57"
                        // give "VideoAnalytic_1_57". Three codes go to the on/off event list; the
                        // longer list goes to the ten-second pattern store and ignores off
                        // reports.
                        if (deviceEvent.indexOf(" code=") != -1) {
                            if (deviceEvent.indexOf(" port=") != -1) {
                                port = deviceEvent.substring(deviceEvent.indexOf(" port="));
                                port = port.substring(7);
                                port = port.substring(0, port.indexOf("\""));
                            }
                            String code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                            code = code.substring(7);
                            code = code.substring(0, code.indexOf("\""));
                            if (active == null)
                                active = "on";
                            if (code.equals("57") || code.equals("62") || code.equals("63")) {
                                changeEventlist(src, id + "_" + port + "_" + code, active, false);
                            } else if (code.equals("41") || code.equals("42") || code.equals("43") || code.equals("44") ||
                                    code.equals("45") || code.equals("46") || code.equals("47") || code.equals("48") ||
                                    code.equals("50") || code.equals("52") || code.equals("53") || code.equals("55") ||
                                    code.equals("64") || code.equals("66") || code.equals("74") || code.equals("79") ||
                                    code.equals("80") || code.equals("81")) {
                                if (!active.equals("off"))
                                    changeEventlist(src, id + "_" + port + "_" + code, active, true);
                            }
                        }
                    } else if (id != null && id.equals("RFIDDetection") && active != null) {
                        // The key folds in port, code and the active value, and the event is
                        // always stored as an "on" pattern lasting ten seconds. This branch
                        // expects both port and code attributes to be present.
                        String port_R = deviceEvent.substring(deviceEvent.indexOf(" port="));
                        port_R = port_R.substring(7);
                        port_R = port_R.substring(0, port_R.indexOf("\""));

                        String code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                        code = code.substring(7);
                        code = code.substring(0, code.indexOf("\""));

                        changeEventlist(src, id + "_" + port_R + "_" + code + "_" + active, "on", true);
                    } else if (id != null && id.equals("AccessControl") && srctype != null && srctype.equals("Camera")) {
                        // Camera-sourced access events become ten-second patterns keyed
                        // AccessControl_<code>. Because this branch comes first, they never reach
                        // the door handling further down.
                        String code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                        code = code.substring(7);
                        code = code.substring(0, code.indexOf("\""));
                        changeEventlist(src, id + "_" + code, "on", true);
                    } else if (id != null && id.equals("AudioIn") && active != null) { // Audio
                        // Audio input follows the same on/off event list as PIR.
                        changeEventlist(src, id, active, false);
                    } else if (id != null && id.equals("NETWORKDIO") && src != null) { // Networkdio
                        // The lookup uses an extended-device id derived from a "Source:" src,
                        // while networkDIOMsg and networkLoss keep the raw src, which is why
                        // drawing also tries "Source:" keys. Only devices configured as NetworkDIO
                        // are handled.
                        String deviceId = src;
                        if (src.contains("Source")) {
                            deviceId = src.replace("Source:", "");
                            deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + deviceId);
                        }
                        if (DataManager.getInstance().getExtendedDeviceConfig().get(deviceId) != null && DataManager.getInstance().getExtendedDeviceConfig().get(deviceId).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
                            String io = null;
                            String ioPort = null;
                            String code = null;
                            if (deviceEvent.indexOf(" io=") != -1) {
                                io = deviceEvent.substring(deviceEvent.indexOf(" io="));
                                io = io.substring(5);
                                io = io.substring(0, io.indexOf("\""));
                            }
                            if (deviceEvent.indexOf(" port=") != -1) {
                                ioPort = deviceEvent.substring(deviceEvent.indexOf(" port="));
                                ioPort = ioPort.substring(7);
                                ioPort = ioPort.substring(0, ioPort.indexOf("\""));
                            }
                            if (deviceEvent.indexOf(" code=") != -1) {
                                code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                                code = code.substring(7);
                                code = code.substring(0, code.indexOf("\""));
                            }

                            // Codes 2 to 5 are not stored as io states; every other code is saved
                            // under io plus port, replacing the previous code for that input or
                            // output.
                            if (!code.equals("2") && !code.equals("3") && !code.equals("4") && !code.equals("5")) {
                                // set dio data
                                if (networkDIOMsg.get(src) == null) {
                                    HashMap<String, String> dioCodes = new HashMap<String, String>();
                                    dioCodes.put(io + ioPort, code);
                                    networkDIOMsg.put(src, dioCodes);
                                } else {
                                    HashMap<String, String> dioCodes = networkDIOMsg.get(src);
                                    dioCodes.put(io + ioPort, code);
                                    networkDIOMsg.put(src, dioCodes);
                                }
                            } else {
                                // Without a port, code 5 adds "DIO_" plus src to networkLoss and
                                // code 4 removes it. Drawing shows loss whenever such a key
                                // exists, whatever its value.
                                if ((code.equals("4") || code.equals("5")) && ioPort == null) { // Networkloss
                                    if (code.equals("5"))
                                        networkLoss.put("DIO_" + src, "on");
                                    else {
                                        if (networkLoss.containsKey("DIO_" + src)) {
                                            networkLoss.remove("DIO_" + src);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (id != null && (id.equals("DiskAvailable") || id.equals("DiskSmartPass"))) { // Disk OK
                        // A DiskAvailable that is the first event of a chunk has already ended the
                        // chunk above, so only later ones reach here. A stored "on" or "on_full"
                        // becomes "off".
                        if (sourceDiskStatus.containsKey(src))
                            if (sourceDiskStatus.get(src).contains("on"))
                                sourceDiskStatus.put(src, "off");
                        Log.d("MapEvents", id);
                    } else if (id != null && (id.equals("DiskFull") || id.equals("NoDisk") || id.equals("DiskSmartBad") || id.equals("DiskUnknowFileSystem") || id.equals("DiskWriteFailure"))) { // Disk bad
                        // For source-scoped events DiskFull stores "on_full" and the others store
                        // "on"; the Source drawing branch shows the disk-full icon for values
                        // containing "full" and the not-found icon otherwise. For other srcs the
                        // active value is stored.
                        if (src.contains("Source")) {
                            String part = msg.substring(msg.indexOf("source="));
                            part = part.substring(8);
                            part = part.substring(0, part.indexOf("\""));
                            if (id.equals("DiskFull")) {
                                sourceDiskStatus.put(src, "on_full");
                                Log.d("MapEvents", "disk full");
                            } else {
                                sourceDiskStatus.put(src, "on");
                                Log.d("MapEvents", "No disk");
                            }
                            Log.d("MapEvents", id);
                        } else {
                            sourceDiskStatus.put(src, active);
                            Log.d("MapEvents", "DiskWriteFailure");
                        }
                    } else if (id != null && id.equals("System")) { // system status
                        // code, name and status are read from their first match in the whole
                        // chunk, not from the current tag, so a chunk holding several System
                        // events uses the first one's values for all of them.
                        String code = msg.substring(msg.indexOf("code=\""));
                        code = code.substring(6);
                        code = code.substring(0, code.indexOf("\""));

                        String name = "";
                        if (msg.contains("name=")) {
                            name = msg.substring(msg.indexOf("name=\""));
                            name = name.substring(6);
                            name = name.substring(0, name.indexOf("\""));
                        }
                        // Codes 102 and 106 post one label for the src, prefixed with "Device:"
                        // unless it already names a Source or Device; code 106 picks a pass or
                        // fail label from the status attribute. A main-looper callback removes the
                        // label after ten seconds, and a newer event for the same src replaces it.
                        if (code.equals("102") || code.equals("106")) {
                            if (!src.contains("Source") && !src.contains("Device:")) {
                                src = "Device:" + src;
                            }

                            ArrayList<String> list = new ArrayList<>();
                            if (code.equals("102")) {
                                list.add("Timebackward");
                            } else {
                                // substring(9) skips the space, "status=" and the quote.
                                String status = msg.substring(msg.indexOf(" status="));
                                status = status.substring(9);
                                status = status.substring(0, status.indexOf("\""));

                                if (status.equals("Pass")) {
                                    list.add("DatabaseScanPass");
                                } else {
                                    list.add("DatabaseScanFailed");
                                }
                            }
                            sourceEventList.put(src, list);
                            final String finalSrc = src;
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sourceEventList.remove(finalSrc);
                                }
                            }, 10 * 1000);
                            Log.d("MapEvents", "Timebackward");
                        }
                        // CPU flags use slots 0, 1 and 2 for codes 100, 200 and 300. The first
                        // event for a src only creates an all-false array and is not applied.
                        // Example: 100 on, then 100 on again, sets slot 0 and shows "on"; a later
                        // 100 off clears it, and with every slot false the stored "on" becomes the
                        // active text, here "off".
                        if (code.equals("100") || code.equals("200") || code.equals("300")) { // server cpu status
                            if (msg.contains(" src=")) {
                                if (cpuEventList.containsKey(src)) {
                                    Boolean[] list = cpuEventList.get(src);
                                    if (active.equals("on")) {
                                        if (code.equals("100"))
                                            list[0] = true;
                                        if (code.equals("200"))
                                            list[1] = true;
                                        if (code.equals("300"))
                                            list[2] = true;
                                    } else {
                                        if (code.equals("100"))
                                            list[0] = false;
                                        if (code.equals("200"))
                                            list[1] = false;
                                        if (code.equals("300"))
                                            list[2] = false;
                                    }
                                    cpuEventList.put(src, list);
                                    for (int i = 0; i < list.length; i++) {
                                        if (list[i]) {
                                            sourceCPUExceeded.put(src, "on");
                                            break;
                                        } else if (i == list.length - 1) {
                                            if (sourceCPUExceeded.containsKey(src)) {
                                                if (sourceCPUExceeded.get(src).equals("on"))
                                                    sourceCPUExceeded.put(src, active);
                                            }
                                        }
                                    }
                                } else {
                                    // Creating the array is all this first event does; its own on
                                    // or off is not recorded.
                                    cpuEventList.put(src, new Boolean[]{false, false, false});
                                }

                                Log.d("MapEvents", "Cpu Limit Exceeded : " + active);
                            }
                        } else if (code.equals("103") || code.equals("203") || code.equals("303")) { // server memory status
                            // Same scheme as the CPU flags, with codes 103, 203 and 303 filling
                            // slots 0 to 2 of memoryEventList.
                            if (msg.contains(" src=")) {
                                if (memoryEventList.containsKey(src)) {
                                    Boolean[] list = memoryEventList.get(src);
                                    if (active.equals("on")) {
                                        if (code.equals("103"))
                                            list[0] = true;
                                        if (code.equals("203"))
                                            list[1] = true;
                                        if (code.equals("303"))
                                            list[2] = true;
                                    } else {
                                        if (code.equals("103"))
                                            list[0] = false;
                                        if (code.equals("203"))
                                            list[1] = false;
                                        if (code.equals("303"))
                                            list[2] = false;
                                    }
                                    memoryEventList.put(src, list);
                                    for (int i = 0; i < list.length; i++) {
                                        if (list[i]) {
                                            sourceMemoryExceeded.put(src, "on");
                                            break;
                                        } else if (i == list.length - 1) {
                                            if (sourceMemoryExceeded.containsKey(src)) {
                                                if (sourceMemoryExceeded.get(src).equals("on"))
                                                    sourceMemoryExceeded.put(src, active);
                                            }
                                        }
                                    }
                                } else {
                                    memoryEventList.put(src, new Boolean[]{false, false, false});
                                }

                                Log.d("MapEvents", "Memory Limit Exceeded : " + active);
                            }

                        } else if (code.equals("104")) { // server network send status
                            // Send limit state is kept per name attribute. The src shows "on"
                            // while any name reports "on" and switches to "off" only from "on".
                            // Unlike the CPU and memory arrays, the first event for a src is
                            // applied.
                            if (msg.contains(" src=")) {
                                if (networkSendEventList.containsKey(src)) {
                                    HashMap<String, String> map = networkSendEventList.get(src);
                                    map.put(name, active);
                                    networkSendEventList.put(src, map);
                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(name, active);
                                    networkSendEventList.put(src, map);
                                }
                                boolean isExceeded = false;
                                for (String state : networkSendEventList.get(src).values()) {
                                    if (state.equals("on")) {
                                        isExceeded = true;
                                        break;
                                    }
                                }
                                if (isExceeded) {
                                    sourceSendExceeded.put(src, "on");
                                } else {
                                    if (sourceSendExceeded.containsKey(src)) {
                                        if (sourceSendExceeded.get(src).equals("on")) {
                                            sourceSendExceeded.put(src, "off");
                                        }
                                    }
                                }
                                Log.d("MapEvents", "Network Send Limit Exceeded : " + active);
                            }
                        } else if (code.equals("105")) { // server network receive status
                            // Same as code 104, for receive limits kept in networkReceiveEventList
                            // and sourceRecviceExceeded.
                            if (msg.contains(" src=")) {
                                if (networkReceiveEventList.containsKey(src)) {
                                    HashMap<String, String> map = networkReceiveEventList.get(src);
                                    map.put(name, active);
                                    networkReceiveEventList.put(src, map);
                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(name, active);
                                    networkReceiveEventList.put(src, map);
                                }
                                boolean isExceeded = false;
                                for (String state : networkReceiveEventList.get(src).values()) {
                                    if (state.equals("on")) {
                                        isExceeded = true;
                                        break;
                                    }
                                }
                                if (isExceeded) {
                                    sourceRecviceExceeded.put(src, "on");
                                } else {
                                    if (sourceRecviceExceeded.containsKey(src)) {
                                        if (sourceRecviceExceeded.get(src).equals("on")) {
                                            sourceRecviceExceeded.put(src, "off");
                                        }
                                    }
                                }


                                Log.d("MapEvents", "Network Recvice Limit Exceeded : " + active);
                            }
                        }
                    } else if (id != null && id.equals("NetworkLoss")) { // NetworkLoss
                        // Loss and recovery are stored under the raw src, and the Source drawing
                        // branch matches them only when src has the "Source:" form.
                        sourceNetworkLoss.put(src, "on");
                    } else if (id != null && id.equals("NetworkRecovery")) { // NetworkRecovery
                        sourceNetworkLoss.put(src, "off");
                    } else if (id != null && id.equals("PARK") && src != null) { // Park
                        // Park events apply only to extended devices configured as Park. Mode1
                        // records code 101 per itemid with the receipt time, shown for ten
                        // seconds; Mode2 keeps a per-item state of "0" for code 400 and "1" for
                        // any other code.
                        String deviceId = src;
                        if (src.contains("Source")) {
                            deviceId = src.replace("Source:", "");
                            deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + deviceId);
                        }
                        if (DataManager.getInstance().getExtendedDeviceConfig().get(deviceId) != null && DataManager.getInstance().getExtendedDeviceConfig().get(deviceId).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
                            Park park = (Park) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);
                            if (park.getMode().equals("Mode1")) {
                                String item = null, code = null;
                                ConcurrentHashMap<String, TimeOutMsg> parkmsg;
                                // The existing per-src map is reused so items already recorded
                                // keep their stamps.
                                if (parkTimeOutEvent.containsKey(src))
                                    parkmsg = parkTimeOutEvent.get(src);
                                else
                                    parkmsg = new ConcurrentHashMap<>();

                                if (deviceEvent.indexOf(" itemid=") != -1) {
                                    item = deviceEvent.substring(deviceEvent.indexOf(" itemid="));
                                    item = item.substring(9);
                                    item = item.substring(0, item.indexOf("\""));
                                }
                                if (deviceEvent.indexOf(" code=") != -1) {
                                    code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                                    code = code.substring(7);
                                    code = code.substring(0, code.indexOf("\""));
                                }
                                if (code != null && code.equals("101")) {
                                    TimeOutMsg timeOutMsg = new TimeOutMsg();
                                    timeOutMsg.code = code;
                                    timeOutMsg.time = System.currentTimeMillis();
                                    parkmsg.put(item, timeOutMsg);
                                    parkTimeOutEvent.put(src, parkmsg);
                                }
                            } else if (park.getMode().equals("Mode2")) {
                                HashMap<String, String> itemStates;
                                if (parkEventlist.containsKey(src)) {
                                    itemStates = parkEventlist.get(src);
                                } else {
                                    itemStates = new HashMap<String, String>();
                                }
                                // Mode2 events without an itemid share the "noId" slot.
                                String id_itemid = "noId";
                                if (deviceEvent.indexOf(" itemid=") != -1) {
                                    id_itemid = deviceEvent.substring(deviceEvent.indexOf(" itemid="));
                                    id_itemid = id_itemid.substring(9);
                                    id_itemid = id_itemid.substring(0, id_itemid.indexOf("\""));
                                }
                                // Mode2 expects a code attribute on every PARK event.
                                String id_code = deviceEvent.substring(deviceEvent.indexOf(" code="));
                                id_code = id_code.substring(7);
                                id_code = id_code.substring(0, id_code.indexOf("\""));

                                if (id_code.equals("400"))
                                    itemStates.put(id_itemid, "0");
                                else
                                    itemStates.put(id_itemid, "1");

                                parkEventlist.put(src, itemStates);
                            }
                        }
                    } else if (id != null && (id.equals("AccessControl") || id.equals("DOOR"))) { // AccessControl
                        // A code attribute opens an access message: later chunks are scanned for
                        // <Interface> until "/Message". Codes 1004 and 1005 stop here, and the
                        // rest update the door and possibly its items.
                        if (deviceEvent.indexOf("code=") != -1) {
                            isAccessMsg = true;
                            String code = deviceEvent.substring(deviceEvent.indexOf("code="));
                            code = code.substring(6);
                            code = code.substring(0, code.indexOf("\""));
                            TimeOutMsg timeOutMsg = new TimeOutMsg();
                            timeOutMsg.time = 0;
                            timeOutMsg.code = code;
                            AccessMsgCode = code;
                            AccessMsgSrc = src;

                            // 1004 and 1005 are applied per reader interface from the following lines
                            if (code.equals("1005") || code.equals("1004")) {
                                return;
                            }

                            String deviceId = src;
                            if (src.contains("Source")) {
                                deviceId = src.replace("Source:", "");
                                deviceId = DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + deviceId);
                            }

                            if (DataManager.getInstance().getExtendedDeviceConfig().get(deviceId) != null && DataManager.getInstance().getExtendedDeviceConfig().get(deviceId).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
                                Door door = (Door) DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);

                                if (access.get(src) != null) {
                                    // The branch is taken whenever the stored entry has
                                    // isNetworkLoss set. It then accepts only codes 1002, 1003,
                                    // 1004 and 4: 1004 and 4 clear the loss and keep the code 1003
                                    // if that was stored, while 1002 and 1003 keep the loss. Each
                                    // accepted record is copied to every item of the door.
                                    if (access.get(src).code.equals("1005") && access.get(src).code.equals("5") || access.get(src).isNetworkLoss) {
                                        if (code.equals("1002") || code.equals("1003") || code.equals("1004") || code.equals("4")) {
                                            if (code.equals("1004") || code.equals("4")) {
                                                if (access.get(src).code.equals("1003"))
                                                    timeOutMsg.code = "1003";

                                                timeOutMsg.isNetworkLoss = false;
                                            } else {
                                                timeOutMsg.isNetworkLoss = true;
                                            }
                                            access.put(src, timeOutMsg);
                                            if (door.getItems().size() > 0) {
                                                for (int i = 0; i < door.getItems().size(); i++) {
                                                    access.put(src + ";" + door.getItems().get(i).getId(), timeOutMsg);
                                                }
                                            }
                                        }
                                    } else {

                                        // Without a stored loss, codes 5 and 1005 set the flag and
                                        // other codes inherit it; the new record replaces the
                                        // door's.
                                        if (code.equals("1005") || code.equals("5")) {
                                            timeOutMsg.isNetworkLoss = true;
                                        } else {
                                            timeOutMsg.isNetworkLoss = access.get(src).isNetworkLoss;
                                        }

                                        access.put(src, timeOutMsg);

                                        // The record just stored carries the new code, so the test
                                        // passes for codes 1002, 1003, 5 and 1005, and every item
                                        // of the door then gets the same record; 1005 has already
                                        // returned above.
                                        if ((!access.get(src).code.equals("1003") && (code.equals("1003") || code.equals("5") || code.equals("1005")) ||
                                                code.equals("1002") || code.equals("1003") || code.equals("5") || code.equals("1005"))) {
                                            // set all door
                                            if (door.getItems().size() > 0) {
                                                for (int i = 0; i < door.getItems().size(); i++) {
                                                    access.put(src + ";" + door.getItems().get(i).getId(), timeOutMsg);
                                                }
                                            }
                                        }
                                        if (deviceEvent.indexOf("itemid=") != -1) {
                                            // "itemid=" is matched without a leading space, so
                                            // substring(8) skips it and the quote.
                                            String itemId = deviceEvent.substring(deviceEvent.indexOf("itemid="));
                                            itemId = itemId.substring(8);
                                            itemId = itemId.substring(0, itemId.indexOf("\""));
                                            access.put(src + ";" + itemId, timeOutMsg);
                                        }
                                    }
                                } else {

                                    // First record for this src: code 5 marks loss, codes 1003 and
                                    // 5 spread to all items, and an itemid attribute also updates
                                    // that item.
                                    if (code.equals("5")) {
                                        timeOutMsg.isNetworkLoss = true;
                                    } else {
                                        timeOutMsg.isNetworkLoss = false;
                                    }

                                    access.put(src, timeOutMsg);
                                    if ((code.equals("1003") || code.equals("5"))) {
                                        // set all door
                                        if (door.getItems().size() > 0) {
                                            for (int i = 0; i < door.getItems().size(); i++) {
                                                access.put(src + ";" + door.getItems().get(i).getId(), timeOutMsg);
                                            }
                                        }
                                    }
                                    if (deviceEvent.indexOf("itemid=") != -1) {
                                        if (code.equals("1005"))
                                            timeOutMsg.isNetworkLoss = true;
                                        String itemId = deviceEvent.substring(deviceEvent.indexOf("itemid="));
                                        itemId = itemId.substring(8);
                                        itemId = itemId.substring(0, itemId.indexOf("\""));
                                        access.put(src + ";" + itemId, timeOutMsg);
                                    }
                                }

                            }
                        }
                    } else if (id != null && id.equals("POS")) { // POS
                        // POS events update only for the listed codes. The first event for a src
                        // is stored unless it is 1002, with 1003 marking loss. Later, a stored
                        // 1003 is replaced only by 1002, which clears the loss, so 1108 arriving
                        // after 1003 changes nothing.
                        String code = deviceEvent.substring(deviceEvent.indexOf("code="));
                        code = code.substring(6);
                        code = code.substring(0, code.indexOf("\""));
                        if (code.equals("1108") || code.equals("1109") || code.equals("1112") || code.equals("1202") || code.equals("1351") || code.equals("1352") || code.equals("1312") || code.equals("1002") || code.equals("1003")) {
                            TimeOutMsg timeOutMsg = new TimeOutMsg();
                            if (posEvent.get(src) == null && !code.equals("1002")) {
                                // Stored with time 0 so the POS drawing branch starts the
                                // ten-second highlight when it first draws the entry.
                                timeOutMsg.time = 0;
                                timeOutMsg.code = code;
                                if (code.equals("1003")) {
                                    timeOutMsg.isNetworkLoss = true;
                                } else
                                    timeOutMsg.isNetworkLoss = false;
                                posEvent.put(src, timeOutMsg);
                            } else if (posEvent.get(src) != null && (posEvent.get(src).code.equals("1003") && code.equals("1002") || (!posEvent.get(src).code.equals("1003") && !posEvent.get(src).code.equals("1002")))) {
                                timeOutMsg.time = 0;
                                timeOutMsg.code = code;
                                timeOutMsg.isNetworkLoss = false;
                                posEvent.put(src, timeOutMsg);
                            }
                        }
                    } else if (id != null && id.equals("LicensePlate")) { // LPR
                        // Attributes are read from their first match in the whole chunk. For
                        // server types CMS and BKS, src becomes "Device:" plus a local id, mapping
                        // a "Source:" src through getDeviceIdToID. Codes 100, 101, 4 and 5 are
                        // stored as "VideoAnalytic_" plus the code: from a camera as ten-second
                        // patterns, otherwise in plateEvent with the current time, code 5 marking
                        // loss.
                        String itemId = null; // change some param for CMS
                        String code = null;
                        if (msg.indexOf(" itemid=") != -1) {
                            itemId = msg.substring(msg.indexOf(" itemid="));
                            itemId = itemId.substring(9);
                            itemId = itemId.substring(0, itemId.indexOf("\""));
                        }
                        if (msg.indexOf(" code=") != -1) {
                            code = msg.substring(msg.indexOf(" code="));
                            code = code.substring(7);
                            code = code.substring(0, code.indexOf("\""));
                        }

                        if (msg.indexOf(" srctype=") != -1) {
                            srctype = msg.substring(msg.indexOf(" srctype="));
                            // substring(10) skips the space, "srctype=" and the quote; " src="
                            // with its quote is six characters and " type=" with its quote is
                            // seven.
                            srctype = srctype.substring(10);
                            srctype = srctype.substring(0, srctype.indexOf("\""));
                        }

                        if (msg.indexOf(" src=") != -1) {
                            src = msg.substring(msg.indexOf(" src="));
                            src = src.substring(6);
                            src = src.substring(0, src.indexOf("\""));
                        }

                        String type = null;
                        if (msg.indexOf(" type=") != -1) {
                            type = msg.substring(msg.indexOf(" type="));
                            type = type.substring(7);
                            type = type.substring(0, type.indexOf("\""));
                        }
                        if (src != null && type.equals("Event")) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                                if (src.contains("Source")) {
                                    src = src.replace("Source:", "");
                                    src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + src);
                                } else {
                                    src = "Device:" + src;
                                }
                            }
                            long time = System.currentTimeMillis();
                            // check type of extended device from src
                            if ((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate)
                                    || (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", "")) != null && DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", "")).getStructType() == Element.StructType.Device)) {
                                // Only events from a src configured as a LicensePlate extended
                                // device or as a Device element get this far.
                                if (code.equals("100") || code.equals("101") || code.equals("4") || code.equals("5")) {
                                    code = "VideoAnalytic_" + code;
                                    if (srctype != null && srctype.equals("Camera"))
                                        changeEventlist(src, code, "on", true);
                                    else {
                                        // One TimeOutMsg object is stored under both src and
                                        // src;itemId, so both keys change together; an existing
                                        // record is updated in place rather than replaced.
                                        if (plateEvent.get(src) == null) {
                                            TimeOutMsg timeOutMsg = new TimeOutMsg();
                                            timeOutMsg.time = time;
                                            timeOutMsg.code = code;
                                            if (code.equals("VideoAnalytic_5"))
                                                timeOutMsg.isNetworkLoss = true;
                                            else
                                                timeOutMsg.isNetworkLoss = false;
                                            plateEvent.put(src, timeOutMsg);
                                            if (itemId != null)
                                                plateEvent.put(src + ";" + itemId, timeOutMsg);
                                        } else {
                                            TimeOutMsg timeOutMsg = plateEvent.get(src);
                                            timeOutMsg.time = time;
                                            timeOutMsg.code = code;
                                            if (code.equals("VideoAnalytic_5"))
                                                timeOutMsg.isNetworkLoss = true;
                                            else
                                                timeOutMsg.isNetworkLoss = false;
                                            plateEvent.put(src, timeOutMsg);
                                            if (itemId != null)
                                                plateEvent.put(src + ";" + itemId, timeOutMsg);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (id != null && id.equals("FaceRecognition")) { // Face
                        // Handled like LicensePlate up to the device check, but codes 100 to 103,
                        // 4 and 5 are kept without a prefix, and only camera-sourced events are
                        // recorded, as ten-second patterns.
                        String itemId = null;
                        String code = null;
                        if (msg.indexOf(" itemid=") != -1) {
                            itemId = msg.substring(msg.indexOf(" itemid="));
                            itemId = itemId.substring(9);
                            itemId = itemId.substring(0, itemId.indexOf("\""));
                        }
                        if (msg.indexOf(" code=") != -1) {
                            code = msg.substring(msg.indexOf(" code="));
                            code = code.substring(7);
                            code = code.substring(0, code.indexOf("\""));
                        }
                        if (msg.indexOf(" srctype=") != -1) {
                            srctype = msg.substring(msg.indexOf(" srctype="));
                            srctype = srctype.substring(10);
                            srctype = srctype.substring(0, srctype.indexOf("\""));
                        }

                        if (msg.indexOf(" src=") != -1) {
                            src = msg.substring(msg.indexOf(" src="));
                            src = src.substring(6);
                            src = src.substring(0, src.indexOf("\""));
                        }

                        String type = null;
                        if (msg.indexOf(" type=") != -1) {
                            type = msg.substring(msg.indexOf(" type="));
                            type = type.substring(7);
                            type = type.substring(0, type.indexOf("\""));
                        }
                        if (src != null && type.equals("Event")) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                                if (src.contains("Source")) {
                                    src = src.replace("Source:", "");
                                    src = "Device:" + DataManager.getInstance().getDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + src);
                                } else {
                                    src = "Device:" + src;
                                }
                            }
                            long time = System.currentTimeMillis();
                            // check type of extended device from src
                            if ((DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")) != null && DataManager.getInstance().getExtendedDeviceConfig().get(src.replace("Device:", "")).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate)
                                    || (DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", "")) != null && DataManager.getInstance().getDeviceConfig().get(src.replace("Device:", "")).getStructType() == Element.StructType.Device)) {
                                if (code.equals("100") || code.equals("101") || code.equals("102") || code.equals("103") || code.equals("4") || code.equals("5")) {
                                    if (srctype != null && srctype.equals("Camera"))
                                        changeEventlist(src, code, "on", true);
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Records an event for a device key. Patterns go to deviceTimeOutEvent under eventId_status
     * with the current time and expire after ten seconds. Other events edit deviceEventList: "off"
     * removes one matching id, "on" adds it if absent while the list holds fewer than 32, and any
     * other status changes nothing. It is synchronized on the activity, so concurrent calls do not
     * interleave.
     */
    public synchronized void changeEventlist(String deviceId, String eventId,
                                        String eventStatus, boolean bPattern) {

        if (bPattern) {
            ConcurrentHashMap<String, TimeOutMsg> eventList = new ConcurrentHashMap<String, TimeOutMsg>();
            TimeOutMsg timeOutMsg = new TimeOutMsg();
            timeOutMsg.time = System.currentTimeMillis();

            if (deviceTimeOutEvent != null && deviceTimeOutEvent.get(deviceId) != null) {
                eventList = deviceTimeOutEvent.get(deviceId);
            }

            // A repeated pattern event overwrites its entry and restarts its ten seconds.
            eventList.put(eventId + "_" + eventStatus, timeOutMsg);
            deviceTimeOutEvent.put(deviceId, eventList);
        } else if (deviceEventList.get(deviceId) != null) {
            ArrayList<String> eventList = deviceEventList.get(deviceId);

            // Ids are unique in the list, so removing the first match removes the event.
            if (eventStatus.equals("off")) {
                for (int i = 0; i < eventList.size(); i++) {
                    if (eventList.get(i).equals(eventId)) {
                        eventList.remove(i);
                        break;
                    }
                }
            } else if (eventStatus.equals("on")) {
                boolean hasEvent = false;
                for (int i = 0; i < eventList.size(); i++) {
                    if (eventList.get(i).equals(eventId)) {
                        hasEvent = true;
                        break;
                    }
                }
                // A list already holding 32 ids ignores new ones until some are turned off;
                // drawing shows at most the first eight.
                if (eventList.size() < 32
                        && !hasEvent)
                    eventList.add(eventId);
            }

            deviceEventList.put(deviceId, eventList);
        } else {
            // Turning off an event for a device without a list changes nothing.
            if (eventStatus.equals("on")) {
                ArrayList<String> eventList = new ArrayList<String>();
                eventList.add(eventId);

                deviceEventList.put(deviceId, eventList);

                if (bPattern) {
                    Bundle bundle = new Bundle();
                    bundle.putString("src", deviceId);
                    bundle.putString("eventId", eventId);

                    Message message = new Message();
                    message.what = removeEventlist;
                    message.setData(bundle);
                    myHandler.sendMessageDelayed(message, 10000);
                }

            }
        }
    }

    /**
     * Builds a client with one-second connect and read timeouts, plain HTTP registered on port 80,
     * UTF-8 content and a pool of at most five connections.
     */
    public static DefaultHttpClient getHttpClient() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        int timeOut = 1000;
        // Timeout in milliseconds until a connection is established
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
        // Socket timeout in milliseconds while waiting for data
        HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        ConnManagerParams.setMaxTotalConnections(httpParameters, 5); // Max total connections
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                httpParameters, schemeRegistry);
        return new DefaultHttpClient(cm, httpParameters);
    }

    // Keeps the zoom level between MinScale and MaxScale
    public void checkScale() {
        // Acts only during a pinch. Below MinScale the matrix is reset to the fitted view; above
        // MaxScale it is clamped once, keeping the current offsets, and savedMatrix is updated so
        // later moves of the same pinch scale from the clamped matrix.
        float mapScale[] = new float[9];
        matrix.getValues(mapScale);
        if (mode == ZOOM) {
            if (mapScale[Matrix.MSCALE_X] < MinScale) {
                matrix.setScale(MinScale, MinScale);
                matrix.postTranslate(firstx, firsty);
            }
            if (mapScale[Matrix.MSCALE_X] > MaxScale) {
                if (!isMaxScale) {
                    isMaxScale = true;
                    matrix.setScale(MaxScale, MaxScale);
                    matrix.postTranslate(mapScale[Matrix.MTRANS_X],
                            mapScale[Matrix.MTRANS_Y]);
                    savedMatrix.set(matrix);
                }
            }
        }
    }

    /**
     * Keeps the map inside the view with a margin of half an angle icon. A scaled map shorter than
     * the view that still covers its width is centred vertically and clamped horizontally; one
     * narrower than the view that covers its height is handled the other way round; otherwise each
     * axis is clamped on its own. Example: width 1080, margin 20, left -500, right 900: the right
     * edge is inside 1060, so the map moves 160 to the right.
     */
    public void checkCenter() {

        float mapScale[] = new float[9];
        matrix.getValues(mapScale);
        float left = mapScale[Matrix.MTRANS_X];
        float top = mapScale[Matrix.MTRANS_Y];
        float right = mapBitmap.getWidth() * mapScale[Matrix.MSCALE_X]
                + mapScale[Matrix.MTRANS_X];
        float bottom = mapBitmap.getHeight() * mapScale[Matrix.MSCALE_Y]
                + mapScale[Matrix.MTRANS_Y];
        float topOffset = angleHeight / 2;
        float leftOffset = anglewidth / 2;

        // Half the vertical gap is the top offset of a vertically centred map; centring applies
        // only when that offset exceeds the margin.
        if (((viewHeight - mapBitmap.getHeight()
                * mapScale[Matrix.MSCALE_Y]) / 2) > topOffset
                && viewWidth <= mapBitmap.getWidth()
                * mapScale[Matrix.MSCALE_X]) {
            matrix.postTranslate(0, ((viewHeight
                    - mapBitmap.getHeight() * mapScale[Matrix.MSCALE_Y]) / 2)
                    - mapScale[Matrix.MTRANS_Y]);

            if (left < leftOffset && right < viewWidth - leftOffset) {
                matrix.postTranslate(viewWidth - leftOffset - right, 0);
            }

            // Here the left edge has come in past the margin while the right still overhangs, so
            // the map is pulled left until its left edge sits on the margin.
            if (left > leftOffset && right > viewWidth - leftOffset) {
                matrix.postTranslate(leftOffset - left, 0);
            }

        } else if (((viewWidth - mapBitmap.getWidth()
                * mapScale[Matrix.MSCALE_X]) / 2) > leftOffset
                && viewHeight <= mapBitmap.getHeight()
                * mapScale[Matrix.MSCALE_Y]) {
            // The horizontal counterpart: centre a narrow map that covers the height, then clamp
            // its top and bottom.
            matrix.postTranslate(
                    ((viewWidth - mapBitmap.getWidth()
                            * mapScale[Matrix.MSCALE_X]) / 2)
                            - mapScale[Matrix.MTRANS_X], 0);

            if (top > topOffset && bottom > viewHeight - topOffset) {
                matrix.postTranslate(0, topOffset - top);
            }

            if (top < topOffset && bottom < viewHeight - topOffset) {
                matrix.postTranslate(0, viewHeight - topOffset - bottom);
            }

        } else {
            // Maps larger than the view on both axes, or smaller on both, fall here; a small map
            // already inside both margins is not moved.
            if (left < leftOffset && right < viewWidth - leftOffset) {
                matrix.postTranslate(viewWidth - leftOffset - right, 0);
            }

            if (left > leftOffset && right > viewWidth - leftOffset) {
                matrix.postTranslate(leftOffset - left, 0);
            }

            if (top > topOffset && bottom > viewHeight - topOffset) {
                matrix.postTranslate(0, topOffset - top);
            }

            if (top < topOffset && bottom < viewHeight - topOffset) {
                matrix.postTranslate(0, viewHeight - topOffset - bottom);
            }
        }

    }

    /**
     * Distance between the first two pointers; valid only while two pointers are down, as in the
     * pinch paths of onTouch.
     */
    public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Stores the midpoint of the first two pointers into point; the pinch scaling itself pivots on
     * the view centre.
     */
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Tests against the scaled bitmap rectangle, with edges counting as inside. With translation
     * 100, scale 0.5 and width 2000, x from 100 to 1100 is inside.
     */
    private boolean isPointInImage(float x, float y) {
        float mapScale[] = new float[9];
        matrix.getValues(mapScale);
        float left = mapScale[Matrix.MTRANS_X];
        float top = mapScale[Matrix.MTRANS_Y];
        float right = mapBitmap.getWidth() * mapScale[Matrix.MSCALE_X]
                + mapScale[Matrix.MTRANS_X];
        float bottom = mapBitmap.getHeight() * mapScale[Matrix.MSCALE_Y]
                + mapScale[Matrix.MTRANS_Y];

        if (x < left || x > right)
            return false;

        if (y < top || y > bottom)
            return false;

        return true;
    }

    /**
     * Opens the event message stream with the site credentials. Each chunk returns through
     * onFinished with XmlType.MessageEvent and isSuccess true and is then passed to getMessage.
     */
    private void StartMessage() {
        MessageAction messageAction = new MessageAction();
        messageAction.setCMSSourceParameter(
                UrlManager.getInstance().getDeviceEventMessageUrl(
                        DataManager.getInstance().getSitesListData().LoginHost,
                        DataManager.getInstance().getSitesListData().LoginPort),
                DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword,
                this);
        msgXmlHandler.start(messageAction);

        msgXmlHandler.setListener(this);
    }

    /**
     * Recycles only a non-null bitmap that is still live, so a second call on the same bitmap does
     * nothing.
     */
    public void bitmapRecycle(Bitmap draw) {
        if (draw != null && !draw.isRecycled()) {
            draw.recycle();
        }
    }

    /**
     * Builds the action menu for a tapped device, extended device or POS. Item texts and enabled
     * flags are added in pairs so their indexes match; the click handler compares the chosen text
     * with the string resources, so the order of items does not matter. setMapElementList runs
     * first, rebuilding the shared lists and giving the element's index for DetailView.
     */
    public void mapDialog(final String deviceID, String sequence,
            final String deviceType, final String extendedType,
            final String eventID) {

        final ArrayList<String> menuList = new ArrayList<String>();
        final ArrayList<Boolean> menuEnable = new ArrayList<Boolean>();
        final int newSequence = setMapElementList(sequence);

        // deviceType is one of the strings the drawing thread stores in MyHandler: "device",
        // "extendedDevice" or "pos"; the matching config entry must exist.
        if (deviceType.equals("device")) {
            Device device = DataManager.getInstance().getDeviceConfig()
                    .get(deviceID);
            menuList.add(getResources().getString(
                    R.string.ListAlertDialogLiveItemStr));
            menuEnable.add(device.getDevicePermission().getLive());
            menuList.add(getResources().getString(R.string.playback));
            // Playback is enabled when the device permits it or when the server type is ERCServer.
            if (!device.getDevicePermission().getPlayback()
                    && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer)
                menuEnable.add(false);
            else
                menuEnable.add(true);

            // The notification item appears only when the site supports it, and it needs live
            // permission plus PermitSendNotification equal to 1.
            if (DataManager.getInstance().getSitesListData().bHasSNS) {
                menuList.add(getResources().getString(
                        R.string.notification_send));
                menuEnable.add(device.getDevicePermission().getLive()
                        && DataManager.getInstance().getServerPermission().PermitSendNotification == 1);
            }

            // Sending to the TV wall is offered only on ServerType.CMS with a TV wall list, and it
            // is enabled by TV wall permission together with live permission.
            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && JUtil.hasTvWallList()) {
                menuList.add(getResources()
                        .getString(R.string.send_to_tv_wall));
                menuEnable.add(JUtil.hasTvWallPermission()
                        && device.getDevicePermission().getLive());
            }
        }

        else if (deviceType.equals("extendedDevice")) {
            // Extended devices use their own permission fields, Live and Playback, with no
            // server-type exception.
            ExtendedDevice extendedDevice = DataManager.getInstance()
                    .getExtendedDeviceConfig().get(deviceID);
            menuList.add(getResources().getString(
                    R.string.ListAlertDialogLiveItemStr));
            menuEnable.add(extendedDevice.getExtendedDevicePermission().Live);
            menuList.add(getResources().getString(R.string.playback));
            menuEnable
                    .add(extendedDevice.getExtendedDevicePermission().Playback);

            if (DataManager.getInstance().getSitesListData().bHasSNS) {
                menuList.add(getResources().getString(
                        R.string.notification_send));
                menuEnable.add(extendedDevice.getExtendedDevicePermission().Live
                        && DataManager.getInstance().getServerPermission().PermitSendNotification == 1);
            }

            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && JUtil.hasTvWallList()) {
                menuList.add(getResources()
                        .getString(R.string.send_to_tv_wall));
                menuEnable.add(JUtil.hasTvWallPermission()
                        && extendedDevice.getExtendedDevicePermission().Live);
            }
        }

        else if (deviceType.equals("pos")) {
            // POS terminals follow the same pattern with their own permission fields.
            POS POSDevice = DataManager.getInstance().getPOSConfig()
                    .get(deviceID);
            menuList.add(getResources().getString(
                    R.string.ListAlertDialogLiveItemStr));
            menuEnable.add(POSDevice.getPOSPermission().Live);
            menuList.add(getResources().getString(R.string.playback));
            menuEnable.add(POSDevice.getPOSPermission().Playback);

            if (DataManager.getInstance().getSitesListData().bHasSNS) {
                menuList.add(getResources().getString(
                        R.string.notification_send));
                menuEnable.add(POSDevice.getPOSPermission().Live
                        && DataManager.getInstance().getServerPermission().PermitSendNotification == 1);
            }

            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    && JUtil.hasTvWallList()) {
                menuList.add(getResources()
                        .getString(R.string.send_to_tv_wall));
                menuEnable.add(JUtil.hasTvWallPermission()
                        && POSDevice.getPOSPermission().Live);
            }
        }

        singleDialog.showListDialog(R.string.ListAlertDialogTitle,
                menuList.toArray(new String[0]), menuEnable,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        dialog.dismiss();

                        Intent intent = null;

                        // An index outside the list does nothing.
                        if (index < 0 || index >= menuList.size())
                            return;

                        if (menuList.get(index)
                                .equals(getResources()
                                        .getString(
                                                R.string.ListAlertDialogLiveItemStr))) {
                            // DetailView receives this element's index in the shared sorted list
                            // as "Current Page", the mode ordinal, this screen's own page as "Map
                            // Index" (-1 when absent) and the map id.
                            intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    DetailView.class);
                            intent.putExtra("Current Page", newSequence);
                            intent.putExtra("Mode Index",
                                    DetailView.Mode.Live.ordinal());
                            intent.putExtra("Map Index", getIntent()
                                    .getIntExtra("Current Page", -1));
                            intent.putExtra("eMapID", mapId);

                        } else if (menuList.get(index).equals(
                                getResources().getString(R.string.playback))) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    DetailView.class);
                            intent.putExtra("Current Page", newSequence);
                            intent.putExtra("Mode Index",
                                    DetailView.Mode.Playback.ordinal());
                            intent.putExtra("Map Index", getIntent()
                                    .getIntExtra("Current Page", -1));
                            intent.putExtra("eMapID", mapId);

                        } else if (menuList.get(index).equals(
                                getResources()
                                        .getString(R.string.send_to_tv_wall))) {
                            // Device-level targets send the whole device with its default display
                            // mode; item-level types look up the item by eventID, which carries
                            // the item id stored with the tap.
                            if (deviceType.equals("device")) {
                                Device device = DataManager.getInstance()
                                        .getDeviceConfig().get(deviceID);

                                if (device != null) {
                                    DataManager.getInstance().setTVWallData(
                                            device,
                                            device.getDefaultDisplayMode());
                                    getIntent()
                                            .putExtra("TVWallDeviceId",
                                                    device.getId());
                                    getTvWallSettingXml();
                                }
                            } else if (deviceType.equals("extendedDevice")) {
                                if (extendedType.equals("NetworkDIO")
                                        || extendedType.equals("Park")
                                        || extendedType.equals("Door")
                                        || extendedType.equals("LicensePlate")) {
                                    ExtendedDevice extendedDevice = DataManager
                                            .getInstance()
                                            .getExtendedDeviceConfig()
                                            .get(deviceID);
                                    DataManager.getInstance()
                                            .setTVWallData(
                                                    extendedDevice,
                                                    extendedDevice
                                                            .getDefaultDisplayMode());
                                    getIntent()
                                            .putExtra("TVWallDeviceId",
                                                    extendedDevice.getId());
                                    getTvWallSettingXml();
                                } else if (extendedType.equals("DO")
                                        || extendedType.equals("DI")
                                        || extendedType.equals("Station")
                                        || extendedType.equals("Reader")
                                        || extendedType.equals("PlateCamera")) {
                                    ExtendedDevice extendedDevice = DataManager
                                            .getInstance()
                                            .getExtendedDeviceConfig()
                                            .get(deviceID);
                                    // An item missing from the device leaves the TV wall request
                                    // unsent.
                                    Item item = extendedDevice.getItem(eventID);
                                    if (item != null) {
                                        DataManager.getInstance()
                                                .setTVWallData(
                                                        item,
                                                        item.getDefaultDisplayMode());
                                        getIntent().putExtra("TVWallDeviceId",
                                                item.getId());
                                        getTvWallSettingXml();
                                    }
                                }
                            } else if (deviceType.equals("pos")) {
                                POS POSDevice = DataManager.getInstance()
                                        .getPOSConfig().get(deviceID);

                                if (POSDevice != null) {
                                    DataManager.getInstance().setTVWallData(
                                            POSDevice,
                                            POSDevice
                                                    .getDefaultDisplayMode());
                                    getIntent().putExtra("TVWallDeviceId",
                                            POSDevice.getId());
                                    getTvWallSettingXml();
                                }
                            }

                        } else if (menuList.get(index)
                                .equals(getResources()
                                        .getString(R.string.notification_send))) {
                            // Every topic, group and user gets a fresh filter before the send
                            // dialog opens, so each send starts from cleared selections.
                            for (int i = 0; i < NotificationHandler
                                    .getInstance().getTopicList().size(); i++) {
                                NotificationHandler.getInstance()
                                        .getTopicList().get(i)
                                        .setFilter(new Filter(Element.StructType.Topic));
                            }
                            for (int i = 0; i < NotificationHandler
                                    .getInstance().getGroupList().size(); i++) {
                                NotificationHandler
                                        .getInstance()
                                        .getGroupList()
                                        .get(i)
                                        .setFilter(
                                                new Filter(
                                                        Element.StructType.UserGroup));
                            }
                            for (int i = 0; i < NotificationHandler
                                    .getInstance().getUserList().size(); i++) {
                                NotificationHandler.getInstance()
                                        .getUserList().get(i)
                                        .setFilter(new Filter(Element.StructType.User));
                            }

                            NotificationSendFragmentDialog df = new NotificationSendFragmentDialog();
                            Bundle bundle = new Bundle();

                            // Item-level markers identify both the parent device and the item in
                            // the bundle; other markers send only the device, with a type label of
                            // Camera, ExtendedDevice or POS.
                            if (extendedType != null
                                    && (extendedType.equals("DO")
                                            || extendedType.equals("DI")
                                            || extendedType.equals("Station")
                                            || extendedType.equals("Reader") || extendedType
                                                .equals("PlateCamera"))) {
                                ExtendedDevice extDevice = DataManager
                                        .getInstance().getExtendedDeviceConfig()
                                        .get(deviceID);
                                Item item = extDevice.getItem(eventID);

                                bundle.putString("deviceId", item.getParent()
                                        .getId());
                                bundle.putString("deviceUID", item.getParent()
                                        .getUID());
                                bundle.putString("itemId", item.getId());
                                bundle.putString("itemUID", item.getUID());

                                bundle.putString("deviceType",
                                        "ExtendedDevice");

                            } else {
                                Element device = null;
                                if (deviceType.equals("device")) {
                                    device = DataManager.getInstance()
                                            .getDeviceConfig().get(deviceID);
                                    bundle.putString("deviceType", "Camera");

                                } else if (extendedType != null
                                        && (extendedType.equals("NetworkDIO")
                                                || extendedType.equals("Park")
                                                || extendedType.equals("Door") || extendedType
                                                    .equals("LicensePlate"))) {
                                    device = DataManager.getInstance()
                                            .getExtendedDeviceConfig()
                                            .get(deviceID);
                                    bundle.putString("deviceType",
                                            "ExtendedDevice");

                                } else if (deviceType.equals("pos")) {
                                    device = DataManager.getInstance()
                                            .getPOSConfig().get(deviceID);
                                    bundle.putString("deviceType", "POS");
                                }

                                bundle.putString("deviceId", device.getId());
                                bundle.putString("deviceUID", device.getUID());

                            }

                            // The fragment reads its target from these arguments; its result comes
                            // back through onDialogFragmentReturnListener only for the TV wall
                            // list tag.
                            df.setArguments(bundle);
                            df.show(getFragmentManager().beginTransaction(),
                                    "NotificationSendDialog");

                        }

                        if (intent != null) {
                            // The device events in MapMatrixData are cleared before DetailView
                            // starts; onPause stores the current list again if it is not empty.
                            MapMatrixData.getInstance().setDeviceEvent(null);
                            startActivityForResult(intent, 0);
                        }
                    }

                });

    }

    /**
     * Show the dialog when user click event element.The dialog show function
     * include switching the DO, show live,playback or send to TVWall.
     */
    private void networkDIODialog(final String eDOID, final String state, final String ip,
                                  final String port, final String accountName, final String password,
                                  final String itemid, final String sequence,
                                  final String DOItemKey, final String CMSNetworkDIOId,
                                  final String NetworkDIOKey) {
        // Rows for the DO switch, Live and Playback, plus a send row on ServerType.CMS with a TV
        // wall list, each with a parallel enabled flag. On CMS the device is found by
        // CMSNetworkDIOId, otherwise by eDOID.
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<Boolean> isEnableList = new ArrayList<Boolean>();
        boolean isEnable = false;

        ExtendedDevice data = null;
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
            data = DataManager.getInstance().getExtendedDeviceConfig().get(CMSNetworkDIOId);
        } else {
            data = DataManager.getInstance().getExtendedDeviceConfig().get(eDOID);
        }

        // DO item
        list.add(DOItemKey);
        // The switch row is always enabled.
        isEnableList.add(true);
        // live
        list.add(this.getResources().getString(R.string.ListAlertDialogLiveItemStr));
        isEnable = data.getExtendedDevicePermission().Live;
        isEnableList.add(isEnable);
        // playback
        list.add(this.getResources().getString(R.string.playback));
        isEnable = data.getExtendedDevicePermission().Playback;
        isEnableList.add(isEnable);
        // send to tv wall
        boolean canViewExtend = true;
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList()) {
            if (JUtil.hasTvWallPermission() && data.getExtendedDevicePermission().Live) {
                canViewExtend = true;
            } else {
                canViewExtend = false;
            }

            boolean canSendToTVWall = false;
            // For a device whose default display mode is a camera, sending also needs live
            // permission on its first linked device.
            if (data.getDefaultDisplayMode() == DisplayMode.Camera) {
                if (canViewExtend) {
                    String linkDeviceId = data.getLinkedDevices().get(0).id;
                    Device linkdev = DataManager.getInstance().getDevice(linkDeviceId);
                    if (linkdev.getDevicePermission().getLive()) {
                        canSendToTVWall = true;
                    } else
                        canSendToTVWall = false;
                } else
                    canSendToTVWall = false;
            } else {
                canSendToTVWall = canViewExtend;
            }

            list.add(this.getResources().getString(R.string.send_to_tv_wall));
            isEnableList.add(canSendToTVWall);
        }

        // This rebuilds the static element and filter lists, then returns where sequence lands in
        // the sorted order. It runs before the dialog, so Live and Playback carry that index as
        // "Current Page".
        final int newSequence = setMapElementList(sequence);

        // Rows are inflated fresh for each position. The switch row shows the on drawable when
        // state is "101" and the off drawable otherwise, and rows whose flag is false are drawn
        // disabled.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                getApplicationContext(), R.layout.dialog_list_with_icon, list) {
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowview = inflater.inflate(R.layout.dialog_list_with_icon, null);
                ImageView imageView = (ImageView) rowview.findViewById(R.id.ckecker);
                TextView textView = (TextView) rowview.findViewById(R.id.text);
                final int resId = (state.equals("101")) ? R.drawable.switch_on_2x
                        : R.drawable.switch_off_2x;
                Drawable switchDrawable = getResources().getDrawable(resId);
                textView.setText(list.get(position));
                textView.setPadding(10, 0, 0, 0);
                if (list.get(position).equals(DOItemKey)) {
                    imageView.setImageDrawable(switchDrawable);
                }
                else {
                    imageView.setImageDrawable(getResources().getDrawable(
                            android.R.color.transparent));
                }
                if (!isEnableList.get(position)) {
                    textView.setEnabled(false);
                    rowview.setEnabled(false);
                    rowview.setOnClickListener(null);
                }
                return rowview;
            }
        };
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ListAlertDialogTitle);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                // which indexes the same list the adapter showed, so the row text decides the
                // action.
                if (which >= 0 && which < list.size()) {
                    String str = list.get(which);
                    if (str.equals(DOItemKey)) {
                        intent = null;
                        String queryCommand = "";
                        String url = "";
                        // A state of "102" sends code 101 with URL value "1"; any other state
                        // sends 102 with "0". With CMSNetworkDIOId "7", item "2" and state "102",
                        // the command is "7,2,101".
                        if (state.equals("102"))// turn on
                        {
                            if (CMSNetworkDIOId != null)
                                queryCommand = CMSNetworkDIOId + "," + itemid + "," + "101";
                            else
                                queryCommand = eDOID + "," + itemid + "," + "101";
                            url = UrlManager.getInstance().getExtendedDOUrl(ip, port, eDOID,
                                    itemid, "1");
                        } else {
                            if (CMSNetworkDIOId != null)
                                queryCommand = CMSNetworkDIOId + "," + itemid + "," + "102";
                            else
                                queryCommand = eDOID + "," + itemid + "," + "102";
                            url = UrlManager.getInstance().getExtendedDOUrl(ip, port, eDOID,
                                    itemid, "0");
                        }
                        // The URL always uses eDOID, while the command string uses the CMS id when
                        // one is given.
                        httpGetTool.execute(
                                url, accountName, password, queryCommand
                        );
                    } else if (str.equals(MapLiveView.this.getResources().getString(
                            R.string.ListAlertDialogLiveItemStr))) {
                        intent = new Intent();
                        intent.setClass(getApplicationContext(), DetailView.class);
                        intent.putExtra("Current Page", newSequence);
                        intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
                        intent.putExtra("Map Index",
                                getIntent().getIntExtra("Current Page", -1));
                        intent.putExtra("eMapID", mapId);
                    } else if (list.get(which).equals(
                            MapLiveView.this.getResources().getString(R.string.playback))) {
                        intent = new Intent();
                        intent.setClass(getApplicationContext(), DetailView.class);
                        intent.putExtra("Current Page", newSequence);
                        intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
                        intent.putExtra("Map Index",
                                getIntent().getIntExtra("Current Page", -1));
                        intent.putExtra("eMapID", mapId);
                    } else if (list
                            .get(which)
                            .equals(MapLiveView.this.getResources().getString(
                                    R.string.send_to_tv_wall))) {
                        // The TV wall target is the item named by NetworkDIOKey, on the CMS device
                        // or on the device for eDOID.
                        Item sel = null;
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                            ExtendedDevice extenedDevice = null;
                            extenedDevice = DataManager.getInstance().getExtendedDeviceConfig()
                                    .get(CMSNetworkDIOId);
                            sel = extenedDevice.getItem(NetworkDIOKey);
                            if (sel != null) {
                                DataManager.getInstance().setTVWallData(sel,
                                        sel.getDefaultDisplayMode());
                                getIntent().putExtra("TVWallDeviceId", sel.getId());
                                getTvWallSettingXml();
                            }
                        } else {
                            ExtendedDevice extenedDevice = null;
                            extenedDevice = DataManager.getInstance().getExtendedDeviceConfig()
                                    .get(eDOID);
                            sel = extenedDevice.getItem(NetworkDIOKey);
                            if (sel != null) {
                                DataManager.getInstance().setTVWallData(sel,
                                        sel.getDefaultDisplayMode());
                                getIntent().putExtra("TVWallDeviceId", sel.getId());
                                getTvWallSettingXml();
                            }
                        }
                    }
                } else {
                    intent = null;
                }

                if (intent != null) {
                    MapMatrixData.getInstance().setDeviceEvent(null);
                    startActivityForResult(intent, 0);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogi, int which) {
                        dialogi.dismiss();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers to open the view and, on ServerType.CMS with a TV wall list, to send it to the wall
     * unless the view already has one; sending needs TV wall permission and the view's own flag.
     * Opening records the choice in the fields that onFinish returns and then finishes.
     */
    private void viewDialog(final acti.data.struct.View view, final String type) {
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<Boolean> isEnableList = new ArrayList<Boolean>();

        boolean isEnable = false;

        // view
        list.add(this.getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        isEnable = true;
        isEnableList.add(isEnable);

        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList()) {
            if (!view.getHasTVWall()) {
                list.add(this.getResources().getString(R.string.send_to_tv_wall));
                isEnable = true;
                if (!JUtil.hasTvWallPermission() || !view.getCanSendToTVWall()) {
                    isEnable = false;
                }
                isEnableList.add(isEnable);
            }
        }

        singleDialog.showListDialog(
                R.string.ListAlertDialogTitle,
                list.toArray(new String[0]),
                isEnableList,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An index outside the list does nothing.
                        if (which >= 0 && which < list.size()) {
                            final String str = list.get(which);
                            if (str.equals(getResources().getString(
                                    R.string.ChannelPreviewMenu_Item_Str))) {
                                isView = true;
                                DataManager.getInstance()
                                        .setDevicesList(DataManager.Type.View, view.getId());

                                currentType = type;
                                if (isView) {
                                    goToId = view.getId();
                                }
                                // The static name stays readable after this activity finishes.
                                viewTitleName = view.getName();
                                finish();
                            } else if (str.equals(getResources().getString(
                                    R.string.send_to_tv_wall))) {
                                // Views go to the TV wall with DisplayMode.Unknow rather than a
                                // display mode of their own.
                                DataManager.getInstance().setTVWallData(view, DisplayMode.Unknow);
                                getIntent().putExtra("TVWallDeviceId", view.getId());
                                getTvWallSettingXml();
                            }
                        }
                    }
                }
        );

    }

    /**
     * Works like viewDialog for a source, except that the send row is always listed on
     * ServerType.CMS with a TV wall list.
     */
    private void sourceDialog(final Source source, final String type) {
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<Boolean> isEnableList = new ArrayList<Boolean>();
        boolean isEnable = false;

        // view
        list.add(this.getResources().getString(R.string.ChannelPreviewMenu_Item_Str));
        isEnable = true;
        isEnableList.add(isEnable);

        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                && JUtil.hasTvWallList()) {
            list.add(this.getResources().getString(R.string.send_to_tv_wall));
            isEnable = true;
            if (!JUtil.hasTvWallPermission() || !source.getCanSendToTVWall()) {
                isEnable = false;
            }
            isEnableList.add(isEnable);
        }
        singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]),
                isEnableList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < list.size()) {
                            String str = list.get(which);
                            if (str.equals(getResources().getString(
                                    R.string.ChannelPreviewMenu_Item_Str))) {
                                isView = true;
                                DataManager.getInstance().setDevicesList(
                                        DataManager.Type.Source, source.getId());

                                currentType = type;
                                if (isView) {
                                    goToId = source.getId();
                                }
                                viewTitleName = source.getName();
                                finish();
                            } else if (str.equals(getResources().getString(
                                    R.string.send_to_tv_wall))) {
                                DataManager.getInstance()
                                        .setTVWallData(source, DisplayMode.Unknow);
                                getIntent().putExtra("TVWallDeviceId", source.getId());
                                getTvWallSettingXml();
                            }
                        }
                    }
                });
    }

    /**
     * Only the dialog messages are removed; progress, event removal and loading messages still
     * run.
     */
    private void removeMessage() {
        myHandler.removeMessages(showDeviceDialog);
        myHandler.removeMessages(ViewOrSourceDialog);
    }

    /**
     * Holding drawLock here and in endDrawing means an old loop either sees the flag set by
     * onResume and keeps running, or has already set drawThread to null so a new thread starts.
     * The isAlive test also covers a loop that returned without going through endDrawing.
     */
    private void startThread() {
        // Messaging starts only if the XML handler is not already running. A new drawing thread
        // starts only when the previous one has ended.
        if (!msgXmlHandler.isRunning())
            StartMessage();
        synchronized (drawLock) {
            if (drawThread == null || !drawThread.isAlive()) {
                drawThread = new Thread(drawMap);
                drawThread.start();
            }
        }
    }

    /**
     * Reads a RecordStatus value: true only when it has at least two comma-separated fields and
     * the first is "0". "0,5" gives true; "1,5", "0" and null give false, and so does "0," because
     * split drops trailing empty fields.
     */
    private boolean getNetworkLoss(String value) {
        boolean isLoss = false;
        if (value != null) {
            String[] values = value.split(",");
            if (values.length > 1) {
                if (values[0].equals("0")) {
                    isLoss = true;
                }
            }
        }
        return isLoss;
    }

    /**
     * True while every time-out entry of the device is younger than ten seconds;
     * the first expired entry is removed and false is returned.
     */
    private boolean getDeviceTimeOutEvent(String key) {
        if (deviceTimeOutEvent.get(key) != null && deviceTimeOutEvent.get(key).size() > 0) {
            ConcurrentHashMap<String, TimeOutMsg> timeOutMap = deviceTimeOutEvent.get(key);
            Set<String> keySet = ((AbstractMap<String, TimeOutMsg>) timeOutMap).keySet();
            for (String timeOutKey : keySet) {
                long time = timeOutMap.get(timeOutKey).time;
                long currentTime = System.currentTimeMillis();
                // An entry stamped at 1000 counts as expired at 11000, since the difference of
                // 10000 is not below the limit. Only the first expired entry found is removed per
                // call; a later frame removes the next.
                if ((currentTime - time) >= 10000) {
                    deviceTimeOutEvent.get(key).remove(timeOutKey);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when the key has a non-empty event list; the event ids themselves are drawn separately.
     */
    private boolean getDeviceEvent(String key) {
        boolean flag = false;
        if (deviceEventList.get(key) != null && deviceEventList.get(key).size() > 0) {
            flag = true;
        }

        return flag;
    }

    /**
     * Drops the whole event list for the key; an empty or missing list is left alone.
     */
    private void closeDeviceEvent(String key) {
        if (deviceEventList.get(key) != null && deviceEventList.get(key).size() > 0) {
            deviceEventList.remove(key);
        }
    }

    /**
     * Returns the index of the last "on" value, or null if there is none.
     */
    private String showEvent(String[] values) {
        String number = null;
        // last one event
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] != null && values[i].equals("on")) {
                number = String.valueOf(i);
                break;
            }
        }
        return number;
    }

    /**
     * True when any stored io state is "101", the same value the DI and DO branches draw as on.
     */
    private boolean isNetworkDIOOn(HashMap<String, String> diList) {
        boolean On = false;
        for (String key : diList.keySet()) {
            String position = diList.get(key);
            if (position.equals("101")) {
                On = true;
                break;
            }
        }

        return On;
    }

    /**
     * True when any park item holds "1", which Mode2 stores for every code except 400.
     */
    private boolean hasParkEvent(HashMap<String, String> diList) {
        boolean On = false;
        for (String key : diList.keySet()) {
            String position = diList.get(key);
            if (position.equals("1")) {
                On = true;
                break;
            }
        }

        return On;
    }

    /**
     * True when any entry is younger than ten seconds; expired entries stay in the map.
     */
    private boolean hasParkTimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> PLATEList) {
        boolean On = false;
        for (String key : ((AbstractMap<String, TimeOutMsg>) PLATEList).keySet()) {
            long time = PLATEList.get(key).time;
            if ((System.currentTimeMillis() - time) < 10000) {
                On = true;
                break;
            }
        }

        return On;
    }

    /**
     * Set the sequence of element on the map.
     */
    private int setMapElementList(String sequenceStr) {
        // Rebuilds both static lists on every call. Elements are keyed by their parsed sequence so
        // a TreeMap sorts them, and a repeated sequence keeps the last one put: POS over extended
        // device over device. The return value is the sorted position of sequenceStr, or 0 when no
        // element has it; sequences 5, 2 and 9 sort as 2, 5, 9, so "9" returns 2.
        mapElementList = new ArrayList<Element>();
        filterList = new ArrayList<Filter>();

        // Sort map element by sequence number.
        TreeMap<Integer, Element> elementMap = new TreeMap<Integer, Element>();
        TreeMap<Integer, Filter> filterMap = new TreeMap<Integer, Filter>();

        // Views and sources placed on the map are not part of the element list.
        if (mapDeviceChild != null && mapDeviceChild.size() > 0) {
            for (int i = 0; i < mapDeviceChild.size(); i++) {
                // get device.
                Device device = DataManager.getInstance().getDeviceConfig()
                        .get(mapDeviceChild.get(i).deviceId);
                elementMap.put(Integer.parseInt(mapDeviceChild.get(i).sequence), device);
                filterMap.put(Integer.parseInt(mapDeviceChild.get(i).sequence),
                        mapDeviceChild.get(i).filter);
            }
        }

        // Whole-device types store the device and are skipped when it is missing from config; item
        // types store one item.
        if (MapExtendedDevicesChild != null && MapExtendedDevicesChild.size() > 0) {
            HashMap<String, ExtendedDevice> mExtendedDeviceMap = DataManager.getInstance()
                    .getExtendedDeviceConfig();

            for (int i = 0; i < MapExtendedDevicesChild.size(); i++) {
                if (MapExtendedDevicesChild.get(i).type.equals("NetworkDIO")
                        || MapExtendedDevicesChild.get(i).type.equals("Park")
                        || MapExtendedDevicesChild.get(i).type.equals("Door")
                        || MapExtendedDevicesChild.get(i).type.equals("LicensePlate")) {
                    ExtendedDevice extendedDevice = mExtendedDeviceMap
                            .get(MapExtendedDevicesChild.get(i).extendedDevicesId);
                    if (extendedDevice != null) {
                        elementMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence),
                                extendedDevice);
                        filterMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence),
                                MapExtendedDevicesChild.get(i).filter);
                    }
                } else if (MapExtendedDevicesChild.get(i).type.equals("DO")
                        || MapExtendedDevicesChild.get(i).type.equals("DI")
                        || MapExtendedDevicesChild.get(i).type.equals("Station")
                        || MapExtendedDevicesChild.get(i).type.equals("Reader")
                        || MapExtendedDevicesChild.get(i).type.equals("PlateCamera")) {

                    String extendedDevicesItem = MapExtendedDevicesChild.get(i).itemid;
                    // The itemid is parsed to an int and back, so "03" finds item "3".
                    int extendedDevicesItemInt = Integer.parseInt(extendedDevicesItem);
                    ExtendedDevice device = mExtendedDeviceMap
                            .get(MapExtendedDevicesChild.get(i).extendedDevicesId);
                    Item item = device.getItem(String.valueOf(extendedDevicesItemInt));
                    elementMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence), item);
                    filterMap.put(Integer.parseInt(MapExtendedDevicesChild.get(i).sequence),
                            MapExtendedDevicesChild.get(i).filter);
                }
            }
        }

        if (MapPOSChild != null && MapPOSChild.size() > 0) {
            for (int i = 0; i < MapPOSChild.size(); i++) {
                // get POS.
                POS posInfo = DataManager.getInstance().getPOSConfig()
                        .get(MapPOSChild.get(i).POSId);
                elementMap.put(Integer.parseInt(MapPOSChild.get(i).sequence), posInfo);
                filterMap.put(Integer.parseInt(MapPOSChild.get(i).sequence),
                        MapPOSChild.get(i).filter);
            }
        }

        // Sort map element by sequence number.
        int newSequence = 0;
        int count = 0;
        // Keys iterate in ascending order, so count is the position in the list being built.
        for (Integer key : elementMap.keySet()) {

            elementMap.get(key).getStructType();

            mapElementList.add(elementMap.get(key));
            if (key == Integer.parseInt(sequenceStr)) {
                newSequence = count;
            }
            count++;
        }
        // Filters are added in the same key order, keeping them aligned with the elements.
        for (Integer key : filterMap.keySet()) {
            filterList.add(filterMap.get(key));
        }
        return newSequence;
    }

    /**
     * Multiplies by densityDpi over 160: at 480 dpi, 12 becomes 36 and 160 becomes 480.
     */
    double getDPFromPixels(double value){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return value * (displayMetrics.densityDpi / 160D);
    }

	//just used to notify handler
	private class MyHandler extends Handler{

		/**
		 * Chooses which of the view or source dialogs ViewOrSourceDialog opens.
		 */
		private DataManager.Type type;//used to get view or Source
		private String id;
		private String elementType;
		private String ExtendedType = null;
		private String itemId;
		private String code;
		private String ip;
		private String port;
		private String account;
		private String password;
		private String name;
		private String CMSNetworkDIOId;

		/**
		 * Device id and sequence of the tapped device, extended device or POS marker, used by
		 * showDeviceDialog.
		 */
		private String deviceId;
		private String sequence;

		/**
		 * Passed to networkDIODialog as its itemid argument.
		 */
		private String itemPort;

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setSequence(String sequence) {
			this.sequence = sequence;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setType(DataManager.Type type) {
			this.type = type;
		}

		public void setElementType(String elementType) {
			this.elementType = elementType;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public void setItemPort(String itemPort){ this.itemPort = itemPort; }

		public void setDIOName(String name) {
			this.name = name;
		}

		public void setIP(String ip) {
			this.ip = ip;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setCMSNetworkDIOId(String CMSNetworkDIOId) {
			this.CMSNetworkDIOId = CMSNetworkDIOId;
		}

		public void setExtendedType(String extendedType) {
			ExtendedType = extendedType;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		@Override
		public void handleMessage(Message msg) {
        	// showDeviceDialog, ViewOrSourceDialog and networkDIODialog use the stored fields;
        	// removeEventlist reads its bundle, and CancelLoading reads a Boolean from obj.
        	switch(msg.what) {
        		case showDeviceDialog:
					mapDialog(deviceId,sequence,elementType,ExtendedType,itemId);
        			break;
        		case ViewOrSourceDialog:
        			// A source or view missing from DataManager arrives in its dialog as null.
        			Source source = null;
        			acti.data.struct.View view = null;
        			if (type == DataManager.Type.Source) {
        				source = DataManager.getInstance().getSource(id);
        				sourceDialog(source, type.toString());
        			} else if (type == DataManager.Type.View) {
        				view = DataManager.getInstance().getView(id);
        				viewDialog(view, type.toString());
        			}
        			break;
        		case removeProgress:
        			// Sent by the drawing thread once the first image has loaded.
        			progressBarFrame.setVisibility(View.GONE);
        			break;
        		case networkDIODialog:
					// Arguments map as eDOID from id, state from code, itemid from itemPort,
					// DOItemKey from name and NetworkDIOKey from itemId.
					networkDIODialog(id,code,ip,port,account,password,itemPort,sequence,name,CMSNetworkDIOId,itemId);
					break;
        		case removeEventlist:
        			Bundle bundle = msg.getData();
        			// removeEventlist needs "src" and "eventId" in the bundle and acts only on a
        			// known source.
        			if(deviceEventList != null) {
        				if(deviceEventList.containsKey(bundle.getString("src"))) {
        					changeEventlist(bundle.getString("src"), bundle.getString("eventId"),"off" ,false);
        				}
        			}
        			break;
        		case CancelLoading:
        			cancelLoading();
        			// A false obj means the TV wall request failed, and an error is shown.
        			if(!(Boolean) msg.obj)
        			handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
        			break;
        		case CreateDialogFragment:
        			// Sent on a successful TV wall request; loading is cancelled before the list
        			// screen appears.
        			cancelLoading();
        			break;
        		default:
        			break;
        	}
        }
	}

	/**
	 * Feeds the double-tap detector first, then tracks drag, pinch and tap, and enforces matrix
	 * limits after every event with checkScale and checkCenter. Exceptions are swallowed, for
	 * example touches before the image has loaded while mapBitmap is null, and the event is always
	 * consumed so later moves arrive.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{
			mGesture.onTouchEvent(event);
			PointF curr = new PointF(event.getX(), event.getY());
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					start.set(last);
					mode = DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag moves the map only while the finger is over the image, and each axis
					// is accepted whole or dropped by getFixDragTrans. With view width 1080 and
					// margin 20, content from -500 to 1500 moved by 100 still spans 20 to 1060 and
					// moves, while a move of 600 would bring its left edge to 100 and is dropped.
					if (mode == DRAG && isPointInImage(curr.x, curr.y)) {
						float deltaX = curr.x - last.x;
						float deltaY = curr.y - last.y;
						float[] matrixValues = new float[9];
						matrix.getValues(matrixValues);
						float transX = matrixValues[Matrix.MTRANS_X];
						float transY = matrixValues[Matrix.MTRANS_Y];
						float redMtWidth = mapBitmap.getWidth() * matrixValues[Matrix.MSCALE_X];
						float redMtHeight = mapBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y];
						double dif_width = anglewidth/2f;
						double dif_height = angleHeight/2f;
						float fixTransX = getFixDragTrans(deltaX, (float)dif_width, viewWidth - (float)dif_width,transX,transX + redMtWidth);
						float fixTransY = getFixDragTrans(deltaY, (float)dif_height, viewHeight - (float)dif_height,transY,transY + redMtHeight);
						if (fixTransX != 0 || fixTransY != 0)
							matrix.postTranslate(fixTransX, fixTransY);
						last.set(curr.x, curr.y);
					} else if(mode == ZOOM) {
						// Each move rescales savedMatrix by the current spacing over the starting
						// spacing, about the view centre. Once the scale reaches MaxScale only
						// shrinking is applied, and checkScale clamps any overshoot.
						float newDist = spacing(event);
						float[] matrixValues = new float[9];
						matrix.getValues(matrixValues);
						saveScale = matrixValues[Matrix.MSCALE_X];
						if(saveScale < MaxScale) {
							isMaxScale = false;
						}else{
							isMaxScale = true;
						}
						// Very close fingers give no rescale, keeping the matrix from collapsing
						// when the spacing is tiny.
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							float scale = newDist / dist;
							if((matrixValues[Matrix.MSCALE_X] <= MaxScale && !isMaxScale)||scale<1){
								matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
							}
						}
					}
					break;
				// A lift within the touch slop of the finger-down point counts as a tap and is
				// left in touchX and touchY for the drawing thread; any lift ends the gesture.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if (mode == DRAG && Math.hypot(event.getX() - start.x, event.getY() - start.y)
							<= ViewConfiguration.get(this).getScaledTouchSlop()) {
						touchX = event.getX();
						touchY = event.getY();
					}
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// Fingers 10 px apart or closer do not start a pinch, so dist is never that
					// small when ZOOM begins.
					dist = spacing(event);
					if (spacing(event) > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
			}
			checkScale();
			checkCenter();
		}catch (Exception e){
		}
		return true;
	}

	/**
	 * TV wall settings: on success a TvWallList screen opens with a TvWallIntentData for the
	 * stored device id, and loading is cancelled either way, with an error shown only on failure.
	 * Message events pass their text to getMessage; failures and null objects are ignored.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object obj) {
		if(xmlType == XmlHandler.XmlType.TVWallSetting){
			if(isSuccess){
				TvWallIntentData tvWallIntentData = new TvWallIntentData();
				tvWallIntentData.fromActivity = TvWallSettingPlace.OverView;
				// The id comes from the "TVWallDeviceId" extra stored by the caller of
				// getTvWallSettingXml.
				tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				tvWallIntentData.pageNumberInActivity = 0;

				Bundle b = new Bundle();
				Message msg = new Message();
				b.putParcelable("TVWall Data",tvWallIntentData);
				msg.what = CreateDialogFragment;
				msg.setData(b);

				// On success loading is cancelled here and again by the CancelLoading message
				// below; only failure shows the error.
				myHandler.sendMessage(msg);

				Intent intent = new Intent(this, TvWallList.class);
				intent.putExtra("TVWall Data",tvWallIntentData);
				startActivityForResult(intent, 0);
			}
			Message msg = new Message();
			msg.what = CancelLoading;
			msg.obj = isSuccess;
			myHandler.sendMessage(msg);
		}else if(xmlType == XmlHandler.XmlType.MessageEvent && isSuccess){
			if(obj == null)
				return;
			getMessage((String) obj);
		}
	}

	// Returns 0 when moving by delta would push the content past the allowed range on both edges
	private float getFixDragTrans(float delta, float MinRange, float MaxRange, float transX, float transEnd) {
		// Put another way, the move passes only if afterwards the near edge is at or before
		// MinRange and the far edge at or past MaxRange, so the content keeps covering the whole
		// range.
		if((transX + delta < MaxRange&&transEnd + delta < MaxRange)||(transX + delta > MinRange&&transEnd + delta > MinRange)){
			return 0;
		}
		return delta;
	}

	@Override
	public void onFinished(String command, boolean isSuccess) {
	}

	@Override
	public void onDialogFragmentReturnListener(String DialogTag, Intent data) {
		if(DialogTag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			Message msg = new Message();
			msg.what = CancelLoading;
			// true means CancelLoading only cancels loading and shows no error.
			msg.obj = true;
			myHandler.sendMessage(msg);
		}
	}

    /**
     * Drawing loop run on a background thread; holder is captured when mapInit builds the object.
     * Each pass loads the image if needed, locks the canvas, fits the map on its first frame, then
     * draws every map object with its status and hit-tests the pending tap.
     */
    public class DrawMapBitmap implements Runnable {
        SurfaceHolder holder = mapHolder;
        Canvas c;

        @Override
        public void run() {
            // The loop ends only when the flag is clear and endDrawing confirms it under drawLock.
            while (isThreadRunning || !endDrawing()) {
                if (isBack) {
                    try {
                        Thread.sleep(300);
                        isBack = false;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // Until a download succeeds every pass retries. When it fails, the scale lines
                // throw on the null bitmap and the catch leaves the old values; once an image
                // exists the spinner is hidden on the main thread. scaleMin uses the surface size
                // known at that moment.
                if (mapBitmap == null) {
                    mapBitmap = getBitmapFromURL(mapUrl);

                    try {
                        scaleX = viewWidth / ((float) mapBitmap.getWidth());
                        scaleY = viewHeight / ((float) mapBitmap.getHeight());
                        scaleMin = Math.min(scaleX, scaleY);
                        if (scaleMin > 1) {
                            scaleMin = 1;
                        }
                    } catch (Exception ex) {

                    }

                    if (mapBitmap != null) {
                        Message message = new Message();
                        message.what = removeProgress;
                        myHandler.sendMessageDelayed(message, 0);
                    }
                }


                if (holder != null) {
                    if (mapBitmap != null) {
                        try {
                            c = null;
                            // When the map is no longer marked as shown, the thread returns from
                            // run directly and leaves drawThread set; startThread's isAlive check
                            // still allows a new start.
                            if (MapMatrixData.getInstance().getIsEmap()) {
                                c = holder.lockCanvas();
                                Paint paint = new Paint();
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                // Clearing first and then filling with black gives every frame an
                                // opaque background, so earlier frames never show through a
                                // semi-transparent map.
                                c.drawPaint(paint);

                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                c.drawColor(Color.BLACK);
                                // Transparency is a percentage: "25" gives alpha 255 - 63.75 =
                                // 191.25, truncated to 191.
                                float transparency = Float.parseFloat(map.getTransparency());
                                paint.setAlpha((int) (255 - (transparency * 255) / 100));
                                if (firstScale) {


                                    // First frame: centre the fitted map. For a 1080 by 1920 view
                                    // and a 2000 by 1000 bitmap at 0.54, the scaled width equals
                                    // the view, so firstx is 0 and firsty is (1920 - 540) / 2 =
                                    // 690.
                                    if (mapBitmap.getHeight() * scaleMin < viewHeight && mapBitmap.getWidth() * scaleMin == viewWidth) {
                                        //按照比例再填滿會超過mask，就縮放到符合mask
                                        firstx = 0;
                                        firsty = Math.abs(viewHeight - mapBitmap.getHeight() * scaleMin) / 2;
                                    } else if (mapBitmap.getWidth() * scaleMin < viewWidth && mapBitmap.getHeight() * scaleMin == viewHeight) {
                                        firstx = Math.abs(viewWidth - mapBitmap.getWidth() * scaleMin) / 2;
                                        firsty = 0;
                                    } else {
                                        firstx = Math.abs(viewWidth - mapBitmap.getWidth() * scaleMin) / 2;
                                        firsty = Math.abs(viewHeight - mapBitmap.getHeight() * scaleMin) / 2;
                                    }

                                    // saveScale and MinScale both start at the fit scale, which
                                    // puts the double-tap steps at the bottom of the range.
                                    saveScale = scaleMin;
                                    MinScale = scaleMin;

                                    float[] values = new float[9];
                                    beforMatrix.getValues(values);
                                    // Both branches reset the matrix to the fitted view; returning
                                    // to a map previously zoomed past MinScale only carries its
                                    // old scale into saveScale for the double-tap steps.
                                    if (!MapMatrixData.getInstance().getFirstInMap() && values[Matrix.MSCALE_X] > MinScale) {
                                        matrix.reset();
                                        matrix.setScale(MinScale, MinScale);

                                        matrix.postTranslate(firstx, firsty);
                                        saveScale = values[Matrix.MSCALE_X];
                                    } else {
                                        matrix.reset();
                                        matrix.setScale(MinScale, MinScale);

                                        matrix.postTranslate(firstx, firsty);
                                    }
                                    checkCenter();

                                    // Later frames keep the user's matrix, and MapMatrixData
                                    // records that the map has been entered.
                                    firstScale = false;
                                    MapMatrixData.getInstance().setIsFirstIn(false);
                                }

                                c.drawBitmap(mapBitmap, matrix, paint);

                                float[] value = new float[9];
                                matrix.getValues(value);

                                float x = value[Matrix.MTRANS_X], y = value[Matrix.MTRANS_Y];
                                // scaledWidth and scaledHeight are the bitmap's width and height at
                                // the current scale. Markers use scaledWidth for horizontal offsets
                                // and scaledHeight for vertical ones, so a 2000x1000 bitmap at
                                // scale 0.5 gives scaledWidth 1000 for X and scaledHeight 500 for
                                // Y.
                                float scaledHeight = mapBitmap.getHeight() * value[Matrix.MSCALE_Y];
                                float scaledWidth = mapBitmap.getWidth() * value[Matrix.MSCALE_X];

                                // Objects draw in ascending key order, so later ones paint over
                                // earlier ones.
                                Iterator iter = mapData.keySet().iterator();
                                while (iter.hasNext()) {
                                    Integer mapKey = (Integer) iter.next();
                                    Map.MapData val = mapData.get(mapKey);
                                    if (val.objectType.equals("Device")) {
                                        Map.MapDeviceChild child = (Map.MapDeviceChild) val;

                                        // The angle icon depends on the child's angle and
                                        // direction strings and is drawn under the device icon.
                                        int MapIconResource = MapIcon.getInstance().deviceAngleDirection(child.angle, child.direction);
                                        Bitmap angleBitmap = BitmapFactory.decodeResource(getResources(), MapIconResource);

                                        // The coordinate is the percentage as stored. With x origin
                                        // 100, scaled width 800 and "25", XPoint is 100 +
                                        // 25*800/100 = 300. Values over 100 pin to the far edge,
                                        // and negative values leave the point at the origin.
                                        float percentX = Float.parseFloat(child.x);
                                        float percentY = Float.parseFloat(child.y);

                                        float XPoint = x, YPoint = y;
                                        if (percentX >= 0 && percentX <= 100) {
                                            float X = percentX * scaledWidth;
                                            XPoint= x + X / 100;
                                        } else if (percentX > 100) {
                                            float X = 100 * scaledWidth;
                                            XPoint = x + X / 100;
                                        }
                                        if (percentY >= 0 && percentY <= 100) {
                                            float Y = percentY * scaledHeight;
                                            YPoint = y + Y / 100;
                                        } else if (percentY > 100) {
                                            float Y = 100 * scaledHeight;
                                            YPoint = y + Y / 100;
                                        }

                                        // The device must exist in DataManager; its source and
                                        // device ids build the "Source:<sourceId>,<deviceId>" keys
                                        // used below.
                                        Device device = DataManager.getInstance().getDevice(child.deviceId);

                                        boolean loss = false;
                                        // A device counts as lost when any of its three
                                        // networkLoss keys holds "off", or, failing that, when its
                                        // RecordStatus under one of the same keys has a first
                                        // field of "0".
                                        if (networkLoss.get(child.deviceId) == null || !networkLoss.get(child.deviceId).equals("off")) {
                                            if (networkLoss.get("Device:" + child.deviceId) == null || !networkLoss.get("Device:" + child.deviceId).equals("off")) {
                                                if(device.getSourceId() == null || networkLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) == null || !networkLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()).equals("off")) {
                                                    if(recordStatus.get(child.deviceId)!= null && getNetworkLoss(recordStatus.get(child.deviceId))){
                                                        loss = true;
                                                    }else if(recordStatus.get("Device:" + child.deviceId)!= null && getNetworkLoss(recordStatus.get("Device:" + child.deviceId))){
                                                        loss = true;
                                                    }else if(recordStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId())!= null && device.getSourceId() != null && getNetworkLoss(recordStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId()))){
                                                        loss = true;
                                                    }
                                                }else{
                                                    loss = true;
                                                }
                                            } else {
                                                loss = true;
                                            }
                                        } else {
                                            loss = true;
                                        }


                                        // Events show only without loss: any fresh pattern event,
                                        // or a non-empty event list under any of the three keys.
                                        boolean hasEvent = false;
                                        if ((getDeviceTimeOutEvent(child.deviceId) ||
                                                getDeviceEvent("Device:" + child.deviceId) ||
                                                getDeviceEvent(child.deviceId) ||
                                                getDeviceEvent("Source:" + device.getSourceId() + "," + device.getDeviceId()))
                                                && !loss) {
                                            hasEvent = true;
                                        }

                                        // A tap is claimed by the first object in key order whose
                                        // box contains it. Resetting touchX and touchY to -1 stops
                                        // any later object in the same frame from taking it. A
                                        // value of 0 also counts as no tap here, and modes DRAG and ZOOM
                                        // never register taps. The box uses deviceIconHeight for
                                        // its horizontal half-extent and deviceIconWidth for its
                                        // vertical one.
                                        boolean touch = false;
                                        if (touchX != 0 && touchY != 0 && mode != ZOOM && mode != DRAG && touchX > XPoint - deviceIconHeight / 2
                                                && touchX < deviceIconHeight / 2 + XPoint && touchY > YPoint - deviceIconWidth / 2
                                                && touchY < deviceIconWidth / 2 + YPoint && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            touch = true;
                                        }
                                        int deviceIcon;
                                        if (hasEvent) {
                                            // The last argument chooses the icon variant, 1 with
                                            // an event and 0 without.
                                            deviceIcon = MapIcon.getInstance().deviceIcon(child.deviceId, 1);
                                        } else {
                                            deviceIcon = MapIcon.getInstance().deviceIcon(child.deviceId, 0);
                                        }

                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), deviceIcon);

                                        // Keeps the icon inside the map: with the map's left edge
                                        // at 100 and an icon 64 wide, a point at 120 moves to 132.
                                        if (XPoint -
                                                bitmap.getWidth() / 2 < x)
                                            XPoint = x +
                                                    bitmap.getWidth() / 2;
                                        else if (XPoint +
                                                bitmap.getWidth() / 2 > x +
                                                scaledWidth)
                                            XPoint = (x +
                                                    scaledWidth) -
                                                    bitmap.getWidth() / 2;

                                        if (YPoint -
                                                bitmap.getHeight() / 2 < y)
                                            YPoint = y +
                                                    bitmap.getHeight() / 2;
                                        else if (YPoint +
                                                bitmap.getHeight() / 2 > y +
                                                scaledHeight)
                                            YPoint = (y +
                                                    scaledHeight) -
                                                    bitmap.getHeight() / 2;

                                        // Angle icons are skipped for units whose type is
                                        // "Mobile".
                                        if (!DataManager.getInstance().getDevice(child.deviceId).getUnitType().equals("Mobile"))
                                            c.drawBitmap(angleBitmap, XPoint - angleBitmap.getWidth() / 2, YPoint - angleBitmap.getHeight() / 2, null);

                                        c.drawBitmap(bitmap, XPoint -
                                                bitmap.getWidth() / 2, (YPoint -
                                                bitmap.getHeight() / 2), null);
                                        // Only one overlay is drawn: network loss first, which
                                        // also hides the event icons, then video loss, then a disk
                                        // status of exactly "on"; "on_full" is not shown on
                                        // devices.
                                        int iconResource = 0;
                                        if (loss) {
                                            iconResource = R.drawable.map_status_network_loss;
                                            if (hasEvent) {
                                                hasEvent = false;
                                            }
                                        } else if ((videoLoss.get(child.deviceId) != null && videoLoss.get(child.deviceId).equals("on")) || (videoLoss.get("Device:" + child.deviceId) != null && videoLoss.get("Device:" + child.deviceId).equals("on")) || (device.getSourceId() != null && videoLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) != null && videoLoss.get("Source:" + device.getSourceId() + "," + device.getDeviceId()).equals("on"))) {
                                            iconResource = R.drawable.map_status_video_loss;
                                        } else if ((sourceDiskStatus.get(child.deviceId) != null && sourceDiskStatus.get(child.deviceId).equals("on")) || (sourceDiskStatus.get("Device:" + child.deviceId) != null && sourceDiskStatus.get("Device:" + child.deviceId).equals("on")) || (device.getSourceId() != null && sourceDiskStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) != null && sourceDiskStatus.get("Source:" + device.getSourceId() + "," + device.getDeviceId()).equals("on"))) {
                                            iconResource = R.drawable.map_status_disk_not_found;
                                        }

                                        if (iconResource != 0) {
                                            Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                            c.drawBitmap(status, XPoint -
                                                    bitmap.getWidth() / 2, (YPoint -
                                                    bitmap.getHeight() / 2), null);
                                            bitmapRecycle(status);
                                        }
                                        if (touch) {
                                            // The handler fields are set from this thread and read
                                            // when the message runs on the main thread.
                                            myHandler.setSequence(child.sequence);
                                            myHandler.setDeviceId(child.deviceId);
                                            myHandler.setElementType("device");

                                            Message m = new Message();
                                            m.what = showDeviceDialog;
                                            myHandler.sendMessageDelayed(m, 0);
                                        }

                                        // Labels start at the icon's lower edge, YPoint minus half
                                        // the icon height plus the full height.
                                        if (device.getSourceId() != null) {
                                            Source source = DataManager.getInstance().getSource(device.getSourceId());
                                            setName(device.getSourceId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName(), c, XPoint, YPoint - bitmap.getHeight() / 2 + bitmap.getHeight());
                                        } else
                                            setName(device.getId() + " " + device.getName(), c, XPoint, YPoint - bitmap.getHeight() / 2 + bitmap.getHeight());

                                        if (hasEvent) {
                                            String key = null;

                                            // Event icons come from the first key that has a list,
                                            // Source before Device before the bare id; at most
                                            // eight are drawn, in slots 1 to 8.
                                            if (device.getSourceId() != null && deviceEventList.get("Source:" + device.getSourceId() + "," + device.getDeviceId()) != null) {
                                                key = "Source:" + device.getSourceId() + "," + device.getDeviceId();
                                            } else if (deviceEventList.get("Device:" + child.deviceId) != null) {
                                                key = "Device:" + child.deviceId;
                                            } else if (deviceEventList.get(child.deviceId) != null) {
                                                key = child.deviceId;
                                            }
                                            if (key != null) {
                                                ArrayList<String> messages = deviceEventList.get(key);
                                                for (int i = 0; i < messages.size(); i++) {
                                                    if (i < 8) {
                                                        MapIcon.getInstance().evenIcon(c, mapBitmap, bitmap, XPoint, (YPoint), messages.get(i), getResources(), i + 1);
                                                    }
                                                }
                                            }
                                        }


                                        // Icons are decoded and recycled on every frame.
                                        bitmapRecycle(bitmap);
                                        bitmapRecycle(angleBitmap);

                                    } else if (val.objectType.equals("Views")) {
                                        Map.MapViewsChild child = (Map.MapViewsChild) val;

                                        // Drawn only while the view still exists, and getPoint
                                        // keeps the icon inside the map.
                                        if (DataManager.getInstance().getView(child.viewId) != null) {
                                            float mapX = getPoint(child.x, x, scaledWidth, x, deviceIconWidth);
                                            float mapY = getPoint(child.y, y, scaledHeight, y, deviceIconHeight);

                                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.view_linker_enable);
                                            c.drawBitmap(bitmap, mapX -
                                                    bitmap.getWidth() / 2, (mapY -
                                                    bitmap.getHeight() / 2), null);

                                            boolean touch = false;
                                            // Unlike the device check, this test does not skip
                                            // taps at 0; it still needs mode NONE and an unclaimed
                                            // tap.
                                            if (mode != ZOOM && mode != DRAG && touchX > mapX - deviceIconHeight / 2
                                                    && touchX < deviceIconHeight / 2 + mapX && touchY > mapY - deviceIconWidth / 2
                                                    && touchY < deviceIconWidth / 2 + mapY && touchX != -1 && touchY != -1) {
                                                touchX = -1;
                                                touchY = -1;
                                                touch = true;
                                            }

                                            if (touch) {
                                                myHandler.setId(child.viewId);
                                                myHandler.setType(DataManager.Type.View);

                                                Message m = new Message();
                                                m.what = ViewOrSourceDialog;
                                                myHandler.sendMessageDelayed(m, 0);
                                            }

                                            setName(DataManager.getInstance().getView(child.viewId).getName(), c, mapX, mapY - bitmap.getHeight() / 2 + bitmap.getHeight());
                                            bitmapRecycle(bitmap);
                                        }

                                    } else if (val.objectType.equals("Source")) {
                                        Map.MapSourceLinkChild child = (Map.MapSourceLinkChild) val;

                                        // Drawn only while the source still exists.
                                        if (DataManager.getInstance().getSource(child.sourcesId) != null) {
                                            float mapX = getPoint(child.x, x, scaledWidth, x, deviceIconWidth);
                                            float mapY = getPoint(child.y, y, scaledHeight, y, deviceIconHeight);
                                            Bitmap bitmap;
                                            boolean touch = false;
                                            // Source icons look the same whether tapped or not. A
                                            // tap only adds the ViewOrSourceDialog message.
                                            if (mode != ZOOM && mode != DRAG && touchX > mapX - deviceIconHeight / 2
                                                    && touchX < deviceIconHeight / 2 + mapX && touchY > mapY - deviceIconWidth / 2
                                                    && touchY < deviceIconWidth / 2 + mapY && touchX != -1 && touchY != -1) {
                                                touchX = -1;
                                                touchY = -1;
                                                touch = true;

                                                int resId = R.drawable.source_enable;


                                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                                                c.drawBitmap(bitmap, mapX -
                                                        bitmap.getWidth() / 2, (mapY -
                                                        bitmap.getHeight() / 2), null);


                                                myHandler.setId(child.sourcesId);
                                                myHandler.setType(DataManager.Type.Source);

                                                Message m = new Message();
                                                m.what = ViewOrSourceDialog;
                                                myHandler.sendMessageDelayed(m, 0);
                                            } else {
                                                int resId = R.drawable.source_enable;
                                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                                                c.drawBitmap(bitmap, mapX -
                                                        bitmap.getWidth() / 2, (mapY -
                                                        bitmap.getHeight() / 2), null);
                                            }

                                            //source event
                                            if (sourceEventList.get("Source:" + child.sourcesId) != null) {
                                                // The first label is drawn, then the source event
                                                // icon replaces bitmap, so the overlays and label
                                                // below use its size.
                                                String first = sourceEventList.get("Source:" + child.sourcesId).get(0);
                                                MapIcon.getInstance().evenIcon(c, mapBitmap, bitmap, mapX, (mapY), first, getResources(), 1);

                                                int resId = R.drawable.map_source_event;
                                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                                                c.drawBitmap(bitmap, mapX -
                                                        bitmap.getWidth() / 2, (mapY -
                                                        bitmap.getHeight() / 2), null);
                                            }


                                            //loss
                                            int iconResource = 0;
                                            // Overlay order is network loss, disk (a value
                                            // containing "full" chooses the full icon), CPU,
                                            // memory, send, receive; only the first match is
                                            // drawn.
                                            if (sourceNetworkLoss.get("Source:" + child.sourcesId) != null && sourceNetworkLoss.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_network_loss;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceDiskStatus.get("Source:" + child.sourcesId) != null && sourceDiskStatus.get("Source:" + child.sourcesId).contains("on")) {

                                                String type = sourceDiskStatus.get("Source:" + child.sourcesId);
                                                if (type.contains("full")) {
                                                    iconResource = R.drawable.map_status_disk_full;
                                                } else {
                                                    iconResource = R.drawable.map_status_disk_not_found;
                                                }

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceCPUExceeded.get("Source:" + child.sourcesId) != null && sourceCPUExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_cpu_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceMemoryExceeded.get("Source:" + child.sourcesId) != null && sourceMemoryExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_memory_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceSendExceeded.get("Source:" + child.sourcesId) != null && sourceSendExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_network_rsend_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }

                                            } else if (sourceRecviceExceeded.get("Source:" + child.sourcesId) != null && sourceRecviceExceeded.get("Source:" + child.sourcesId).equals("on")) {
                                                iconResource = R.drawable.map_status_network_reveive_limit_exceeded;

                                                if (iconResource != 0) {
                                                    Bitmap status = BitmapFactory.decodeResource(getResources(), iconResource);
                                                    c.drawBitmap(status, mapX -
                                                            bitmap.getWidth() / 2, (mapY -
                                                            bitmap.getHeight() / 2), null);
                                                    bitmapRecycle(status);
                                                }
                                            }
                                            String name = DataManager.getInstance().getSource(child.sourcesId).getName();
                                            setName(child.sourcesId + " " + name, c, mapX, mapY - bitmap.getHeight() / 2 + bitmap.getHeight());
                                            bitmapRecycle(bitmap);
                                        }
                                    } else if (val.objectType.equals("Extended")) {
                                        // Types outside the nine listed are skipped; status picks
                                        // the icon, and loss adds the network loss overlay.
                                        Map.MapExtendedDevicesChild child = (Map.MapExtendedDevicesChild) val;
                                        int status = 0;
                                        boolean loss = false;

                                        if (!child.type.equals("NetworkDIO")
                                                && !child.type.equals("DI")
                                                && !child.type.equals("DO")
                                                && !child.type.equals("Station")
                                                && !child.type.equals("Door")
                                                && !child.type.equals("LicensePlate")
                                                && !child.type.equals("PlateCamera")
                                                && !child.type.equals("Reader")
                                                && !child.type.equals("Park")) {
                                            continue;
                                        }
                                        // Extended markers are clamped with the DI icon size
                                        // rather than the device icon size.
                                        float XCenter = getPoint(child.x, x, scaledWidth, x, extendDevicewidth);
                                        float YCenter = getPoint(child.y, y, scaledHeight, y, extendDeviceHeight);

                                        HashMap<String, ExtendedDevice> extendedDevices = DataManager.getInstance().getExtendedDeviceConfig();
                                        ExtendedDevice extendedDevice = extendedDevices.get(child.extendedDevicesId);
                                        String extendedDevicesId = child.extendedDevicesId;
                                        String itemId = child.itemid;
                                        String type = child.type;

                                        // The extended device must exist in config; its source and
                                        // device ids form the "Source:" keys.
                                        int itemsNum = extendedDevice.getItems().size();
                                        String sourceId = extendedDevice.getSourceId();
                                        String deviceId = extendedDevice.getDeviceId();

                                        String name = null;
                                        if (type.equals("NetworkDIO")) {
                                            status = R.drawable.networkdio_map_icon;
                                            // Any "DIO_" networkLoss key counts as loss whatever
                                            // its value. Without loss, an io state of "101" under
                                            // the id or "Device:" key shows the pressed icon, and
                                            // only otherwise is the "Source:" key tried.
                                            if (networkLoss.get("DIO_" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Device:" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Source:" + sourceId + "," + deviceId) != null) {
                                                loss = true;
                                            }

                                            if (!loss && (networkDIOMsg.get(extendedDevicesId) != null || networkDIOMsg.get("Device:" + extendedDevicesId) != null || networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null)) {
                                                if ((networkDIOMsg.get(extendedDevicesId) != null && isNetworkDIOOn(networkDIOMsg.get(extendedDevicesId))) || (networkDIOMsg.get("Device:" + extendedDevicesId) != null && isNetworkDIOOn(networkDIOMsg.get("Device:" + extendedDevicesId)))) {
                                                    status = R.drawable.networkdio_map_icon_press;
                                                } else if (networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null) {

                                                    if (isNetworkDIOOn(networkDIOMsg.get("Source:" + sourceId + "," + deviceId))) {
                                                        status = R.drawable.networkdio_map_icon_press;
                                                    }
                                                }
                                            }
                                        } else if (type.equals("Park")) {
                                            status = R.drawable.carpark_icon;

                                            // Mode2 state in parkEventlist wins whenever any of
                                            // its keys exists; Mode1 time stamps are checked only
                                            // when none does.
                                            if (parkEventlist.get(extendedDevicesId) != null || parkEventlist.get("Device:" + extendedDevicesId) != null || parkEventlist.get("Source:" + sourceId + "," + deviceId) != null) {
                                                if ((parkEventlist.get(extendedDevicesId) != null && hasParkEvent(parkEventlist.get(extendedDevicesId))) || (parkEventlist.get("Device:" + extendedDevicesId) != null && hasParkEvent(parkEventlist.get("Device:" + extendedDevicesId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                } else if ((parkEventlist.get("Source:" + sourceId + "," + deviceId) != null && hasParkEvent(parkEventlist.get("Source:" + sourceId + "," + deviceId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                }
                                            } else if (parkTimeOutEvent.get(extendedDevicesId) != null || parkTimeOutEvent.get("Device:" + extendedDevicesId) != null || parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null) {
                                                if ((parkTimeOutEvent.get(extendedDevicesId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get(extendedDevicesId))) || (parkTimeOutEvent.get("Device:" + extendedDevicesId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Device:" + extendedDevicesId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                } else if ((parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId)))) {
                                                    status = R.drawable.carpark_icon_press;
                                                }
                                            }
                                        } else if (type.equals("Station")) {
                                            // Each station marker follows one item: a missing or
                                            // "0" Mode2 state shows idle and anything else
                                            // pressed, while a Mode1 stamp counts for ten seconds.
                                            Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            String key = item.getParent().getId() + ";" + item.getId();
                                            name = item.getName();


                                            status = R.drawable.station_icon;
                                            if (parkEventlist.get(extendedDevicesId) != null || parkEventlist.get("Device:" + extendedDevicesId) != null || parkEventlist.get("Source:" + sourceId + "," + deviceId) != null) {
                                                HashMap<String, String> events = null;
                                                if (parkEventlist.get(extendedDevicesId) != null) {
                                                    events = parkEventlist.get(extendedDevicesId);
                                                } else if (parkEventlist.get("Device:" + extendedDevicesId) != null) {
                                                    events = parkEventlist.get("Device:" + extendedDevicesId);
                                                } else if (parkEventlist.get("Source:" + sourceId + "," + deviceId) != null) {
                                                    events = parkEventlist.get("Source:" + sourceId + "," + deviceId);
                                                }


                                                if (events != null && (events.get(item.getId()) == null || events.get(item.getId()).equals("0")))
                                                    status = R.drawable.station_icon;
                                                else
                                                    status = R.drawable.station_icon_press;
                                            } else if (parkTimeOutEvent.get(extendedDevicesId) != null || parkTimeOutEvent.get("Device:" + extendedDevicesId) != null || parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null) {
                                                ConcurrentHashMap<String, TimeOutMsg> timeOutMsgHashMap = null;
                                                if (parkTimeOutEvent.get(extendedDevicesId) != null) {
                                                    timeOutMsgHashMap = parkTimeOutEvent.get(extendedDevicesId);
                                                } else if (parkTimeOutEvent.get("Device:" + extendedDevicesId) != null) {
                                                    timeOutMsgHashMap = parkTimeOutEvent.get("Device:" + extendedDevicesId);
                                                } else if (parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId) != null) {
                                                    timeOutMsgHashMap = parkTimeOutEvent.get("Source:" + sourceId + "," + deviceId);
                                                }

                                                if (timeOutMsgHashMap != null && timeOutMsgHashMap.get(item.getId()) != null && System.currentTimeMillis() - timeOutMsgHashMap.get(item.getId()).time < 10 * 1000) {
                                                    status = R.drawable.station_icon_press; //於station 中 item有四個那就會有4個station_icon，依照每個的event變化
                                                } else {
                                                    status = R.drawable.station_icon;
                                                }
                                            }
                                        } else if (type.equals("DI")) {
                                            // The DI state key is "input" plus the item's port,
                                            // matching the io plus port keys stored from
                                            // NETWORKDIO events, so port 3 looks up "input3".
                                            Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            name = item.getName();
                                            status = R.drawable.networkdio_map_di_off;
                                            if (networkLoss.get("DIO_" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Device:" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Source:" + sourceId + "," + deviceId) != null) {
                                                loss = true;
                                            }

                                            HashMap<String, String> DIMsg = new HashMap<>();
                                            if (!loss && (networkDIOMsg.get(extendedDevicesId) != null || networkDIOMsg.get("Device:" + extendedDevicesId) != null || networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null)) {


                                                if (networkDIOMsg.get(extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get(extendedDevicesId);
                                                } else if (networkDIOMsg.get("Device:" + extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get("Device:" + extendedDevicesId);
                                                } else {
                                                    DIMsg = networkDIOMsg.get("Source:" + sourceId + "," + deviceId);
                                                }

                                                DI di = (DI) DataManager.getInstance().getExtendedDeviceConfig().get(extendedDevicesId).getItem(itemId);
                                                String diRow = "input" + di.getPort();
                                                if (DIMsg.get(diRow) != null && DIMsg.get(diRow).equals("101"))
                                                    status = R.drawable.networkdio_map_di_on;
                                            }


                                        } else if (type.equals("DO")) {
                                            // DO state uses "output" plus the port in the same
                                            // way.
                                            status = R.drawable.networkdio_map_do_off;
                                            if (networkLoss.get("DIO_" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Device:" + extendedDevicesId) != null || networkLoss.get("DIO_" + "Source:" + sourceId + "," + deviceId) != null) {

                                                loss = true;
                                            }

                                            HashMap<String, String> DIMsg = new HashMap<>();
                                            if (!loss && (networkDIOMsg.get(extendedDevicesId) != null || networkDIOMsg.get("Device:" + extendedDevicesId) != null || networkDIOMsg.get("Source:" + sourceId + "," + deviceId) != null)) {

                                                if (networkDIOMsg.get(extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get(extendedDevicesId);
                                                } else if (networkDIOMsg.get("Device:" + extendedDevicesId) != null) {
                                                    DIMsg = networkDIOMsg.get("Device:" + extendedDevicesId);
                                                } else {
                                                    DIMsg = networkDIOMsg.get("Source:" + sourceId + "," + deviceId);
                                                }

                                                DO d = (DO) DataManager.getInstance().getExtendedDeviceConfig().get(extendedDevicesId).getItem(itemId);
                                                String doRow = "output" + d.getPort();
                                                if (DIMsg.get(doRow) != null && DIMsg.get(doRow).equals("101"))
                                                    status = R.drawable.networkdio_map_do_on;
                                            }
                                        } else if (type.equals("Door")) {
                                            // Door status uses the first key found: bare id,
                                            // "Device:", then "Source:". Loss applies when
                                            // isNetworkLoss is set and the code is not 1003. For
                                            // the listed codes an unstamped record is stamped now
                                            // and highlighted for ten seconds, 1101 with the
                                            // pressed icon and the rest with the denied icon; 1003
                                            // shows the stop icon.
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_access;
                                            if (access.get(child.extendedDevicesId) != null || access.get("Device:" + child.extendedDevicesId) != null || access.get("Source:" + sourceId + "," + deviceId) != null) {
                                                String key = null;
                                                if (access.get(child.extendedDevicesId) != null) {
                                                    key = child.extendedDevicesId;
                                                } else if (access.get("Device:" + child.extendedDevicesId) != null) {
                                                    key = "Device:" + child.extendedDevicesId;
                                                } else if (access.get("Source:" + sourceId + "," + deviceId) != null) {
                                                    key = "Source:" + sourceId + "," + deviceId;
                                                }

                                                String errorCode = access.get(key).code;
                                                if ((access.get(key).isNetworkLoss && !access.get(key).code.equals("1003"))) {
                                                    loss = true;
                                                } else if (access.get(key).code.equals("1101")
                                                        || access.get(key).code.equals("1102")
                                                        || access.get(key).code.equals("1103")
                                                        || access.get(key).code.equals("1104")
                                                        || access.get(key).code.equals("1105")
                                                        || access.get(key).code.equals("1106")
                                                        || access.get(key).code.equals("1107")
                                                        || access.get(key).code.equals("1108")
                                                        || access.get(key).code.equals("1200")
                                                        || access.get(key).code.equals("1202")
                                                        || access.get(key).code.equals("1203")
                                                        ) {
                                                    // Stamping replaces the record under this key only;
                                                    // other keys that shared the same record keep their
                                                    // time 0 until drawn.
                                                    if (access.get(key).time == 0) {
                                                        TimeOutMsg timeOutMsg = new TimeOutMsg();
                                                        timeOutMsg.time = nowTime;
                                                        timeOutMsg.code = access.get(key).code;
                                                        access.put(key, timeOutMsg);
                                                    }
                                                    TimeOutMsg timeOutMsg = access.get(key);
                                                    if (nowTime - timeOutMsg.time < 10 * 1000) {
                                                        if (errorCode.equals("1101"))
                                                            status = R.drawable.map_access_press;
                                                        else
                                                            status = R.drawable.map_access_denied;
                                                    }
                                                } else if (access.get(key).code.equals("1003")) {
                                                    status = R.drawable.extended_device_stop;
                                                }
                                            }


                                        } else if (type.equals("Reader")) {
                                            // Same rules as Door, on keys that end with ";" and
                                            // the item id, as written by the Interface handling
                                            // and the door-wide spreads.
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_reader;
                                            if (access.get(child.extendedDevicesId + ";" + itemId) != null || access.get("Device:" + child.extendedDevicesId + ";" + itemId) != null || access.get("Source:" + sourceId + "," + deviceId + ";" + itemId) != null) {
                                                String key = null;
                                                if (access.get(child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = child.extendedDevicesId + ";" + itemId;
                                                } else if (access.get("Device:" + child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = "Device:" + child.extendedDevicesId + ";" + itemId;
                                                } else if (access.get("Source:" + sourceId + "," + deviceId + ";" + itemId) != null) {
                                                    key = "Source:" + sourceId + "," + deviceId + ";" + itemId;
                                                }

                                                if ((access.get(key).isNetworkLoss && !access.get(key).code.equals("1003"))) {
                                                    loss = true;
                                                } else if (access.get(key).code.equals("1101")
                                                        || access.get(key).code.equals("1102")
                                                        || access.get(key).code.equals("1103")
                                                        || access.get(key).code.equals("1104")
                                                        || access.get(key).code.equals("1105")
                                                        || access.get(key).code.equals("1106")
                                                        || access.get(key).code.equals("1107")
                                                        || access.get(key).code.equals("1108")
                                                        || access.get(key).code.equals("1200")
                                                        || access.get(key).code.equals("1202")
                                                        || access.get(key).code.equals("1203")
                                                        ) {
                                                    String errorCode = access.get(key).code;
                                                    if (access.get(key).time == 0) {
                                                        TimeOutMsg timeOutMsg = new TimeOutMsg();
                                                        timeOutMsg.time = nowTime;
                                                        timeOutMsg.code = access.get(key).code;
                                                        access.put(key, timeOutMsg);
                                                    }
                                                    TimeOutMsg timeOutMsg = access.get(key);
                                                    if (nowTime - timeOutMsg.time < 10 * 1000) {
                                                        if (errorCode.equals("1101"))
                                                            status = R.drawable.map_reader_press;
                                                        else
                                                            status = R.drawable.map_reader_denied;
                                                    }

                                                } else if (access.get(key).code.equals("1003")) {
                                                    status = R.drawable.extended_device_stop;
                                                }
                                            }

                                            Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            name = item.getName();
                                        } else if (type.equals("LicensePlate")) {
                                            // Plate keys end at the source id without a device id.
                                            // Loss wins; otherwise codes 100 to 103 highlight for
                                            // ten seconds from the receipt time.
                                            long nowTime = System.currentTimeMillis();
                                            status = R.drawable.map_plate;
                                            if (plateEvent.get(child.extendedDevicesId) != null || plateEvent.get("Device:" + child.extendedDevicesId) != null || plateEvent.get("Source:" + sourceId) != null) {
                                                String key = null;
                                                if (plateEvent.get(child.extendedDevicesId) != null) {
                                                    key = child.extendedDevicesId;
                                                } else if (plateEvent.get("Device:" + child.extendedDevicesId) != null) {
                                                    key = "Device:" + child.extendedDevicesId;
                                                } else if (plateEvent.get("Source:" + sourceId) != null) {
                                                    key = "Source:" + sourceId;
                                                }

                                                if (plateEvent.get(key) != null && !plateEvent.get(key).isNetworkLoss) {
                                                    if (plateEvent.get(key).code.equals("100") || plateEvent.get(key).code.equals("101") || plateEvent.get(key).code.equals("102") || plateEvent.get(key).code.equals("103")) {
                                                        if (nowTime - plateEvent.get(key).time < 10 * 1000) {
                                                            status = R.drawable.map_plate_event;
                                                        }
                                                    }
                                                } else if (plateEvent.get(key) != null && plateEvent.get(key).isNetworkLoss) {
                                                    loss = true;
                                                }
                                            }
                                        } else if (type.equals("PlateCamera")) {
                                            long nowTime = System.currentTimeMillis();
                                            // Like LicensePlate, with keys that add ";" and the
                                            // item id.
                                            status = R.drawable.map_camera_enable;
                                            if (plateEvent.get(child.extendedDevicesId + ";" + itemId) != null || plateEvent.get("Device:" + child.extendedDevicesId + ";" + itemId) != null || plateEvent.get("Source:" + sourceId + ";" + itemId) != null) {
                                                String key = null;
                                                if (plateEvent.get(child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = child.extendedDevicesId + ";" + itemId;
                                                } else if (plateEvent.get("Device:" + child.extendedDevicesId + ";" + itemId) != null) {
                                                    key = "Device:" + child.extendedDevicesId + ";" + itemId;
                                                } else if (plateEvent.get("Source:" + sourceId + ";" + itemId) != null) {
                                                    key = "Source:" + sourceId + ";" + itemId;
                                                }

                                                if (plateEvent.get(key) != null && !plateEvent.get(key).isNetworkLoss) {
                                                    if (plateEvent.get(key).code.equals("100") || plateEvent.get(key).code.equals("101") || plateEvent.get(key).code.equals("102") || plateEvent.get(key).code.equals("103")) {
                                                        if (nowTime - plateEvent.get(key).time < 10 * 1000) {
                                                            status = R.drawable.map_camera_event;
                                                        }
                                                    }
                                                } else if (plateEvent.get(key) != null && plateEvent.get(key).isNetworkLoss) {
                                                    loss = true;
                                                }
                                            }
                                            if (itemId != null) {
                                                Item item = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                                if (item != null) {
                                                    name = item.getName();
                                                }
                                            }
                                        }

                                        // A status of 0 would mean no type matched, but the
                                        // earlier filter already skipped such types.
                                        if (status != 0) {
                                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), status);
                                            c.drawBitmap(bitmap, XCenter -
                                                    bitmap.getWidth() / 2, (YCenter -
                                                    bitmap.getHeight() / 2), null);

                                            if (loss) {
                                                Bitmap loss1 = BitmapFactory.decodeResource(getResources(), R.drawable.map_status_network_loss);
                                                c.drawBitmap(loss1, XCenter -
                                                        bitmap.getWidth() / 2, (YCenter -
                                                        bitmap.getHeight() / 2), null);
                                                bitmapRecycle(loss1);
                                            }
                                            boolean touch = false;
                                            // itemid "2" gives position 1 in the parent's item
                                            // list; other types leave position at -1.
                                            int i = 0;
                                            if (type.equals("DO")) {
                                                i = Integer.parseInt(child.itemid);
                                            }

                                            // only DO items take their label from the item list
                                            int position = i - 1;
                                            String itemName = null;
                                            if (position >= 0)
                                                itemName = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getItems().get(position).getName();
                                            // The hit box uses extendDeviceHeight for its
                                            // horizontal half-extent and extendDevicewidth for its
                                            // vertical one.
                                            if (mode != ZOOM && mode != DRAG && touchX > XCenter - extendDeviceHeight / 2
                                                    && touchX < XCenter + extendDeviceHeight / 2 && touchY > YCenter - extendDevicewidth / 2
                                                    && touchY < YCenter + extendDevicewidth / 2 && touchX != -1 && touchY != -1) {
                                                touchX = -1;
                                                touchY = -1;
                                                touch = true;
                                            }

                                            if (touch) {
                                                myHandler.setExtendedType(type);
                                                myHandler.setSequence(child.sequence);
                                                myHandler.setDeviceId(extendedDevicesId);
                                                myHandler.setItemId(itemId);
                                                myHandler.setElementType("extendedDevice");

                                                Message m = new Message();
                                                m.what = showDeviceDialog;
                                                myHandler.sendMessageDelayed(m, 0);
                                            }

                                            // The label is the optional source id, source name and
                                            // device id, then the extended device name, then the
                                            // DO item name or the name found for a station, DI,
                                            // reader or plate camera.
                                            String MapText = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getName();
                                            if (position >= 0) {
                                                if (DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId() == null)
                                                    MapText = child.extendedDevicesId + " " + MapText + " " + itemName;
                                                else {
                                                    String DeviceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getDeviceId();
                                                    String SourceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId();
                                                    String sourceName = DataManager.getInstance().getSource(SourceId).getName();
                                                    MapText = SourceId + " " + sourceName + " " + DeviceId + " " + MapText + " " + itemName;
                                                }
                                            } else {
                                                if (DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId() == null) {
                                                    if (name == null)
                                                        MapText = child.extendedDevicesId + " " + MapText;
                                                    else
                                                        MapText = child.extendedDevicesId + " " + MapText + " " + name;
                                                } else {
                                                    String DeviceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getDeviceId();
                                                    String SourceId = DataManager.getInstance().getExtendedDeviceConfig().get(child.extendedDevicesId).getSourceId();
                                                    String sourceName = DataManager.getInstance().getSource(SourceId).getName();
                                                    if (name == null)
                                                        MapText = SourceId + " " + sourceName + " " + DeviceId + " " + MapText;
                                                    else

                                                        MapText = SourceId + " " + sourceName + " " + DeviceId + " " + MapText + " " + name;
                                                }
                                            }
                                            setName(MapText, c, XCenter, YCenter - bitmap.getHeight() / 2 + bitmap.getHeight());

                                            bitmapRecycle(bitmap);
                                        }

                                    } else if (val.objectType.equals("POS")) {
                                        Map.MapPOSChild child = (Map.MapPOSChild) val;
                                        // POS markers are positioned like views. Listed codes
                                        // highlight for ten seconds from first draw, and
                                        // isNetworkLoss adds the loss overlay.
                                        float mapX = getPoint(child.x, x, scaledWidth, x, deviceIconWidth);
                                        float mapY = getPoint(child.y, y, scaledHeight, y, deviceIconHeight);

                                        long nowTime = System.currentTimeMillis();

                                        int posIcon = R.drawable.map_pos;
                                        if (posEvent.get(child.POSId) != null) {
                                            String key = child.POSId;
                                            if (posEvent.get(key).code.equals("1112")
                                                    || posEvent.get(key).code.equals("1108")
                                                    || posEvent.get(key).code.equals("1109")
                                                    || posEvent.get(key).code.equals("1202")
                                                    || posEvent.get(key).code.equals("1351")
                                                    || posEvent.get(key).code.equals("1352")
                                                    || posEvent.get(key).code.equals("1312")) {
                                                // The first draw replaces the record with a stamped
                                                // copy, whose isNetworkLoss starts false.
                                                if (posEvent.get(key).time == 0) {
                                                    TimeOutMsg timeOutMsg = new TimeOutMsg();
                                                    timeOutMsg.time = nowTime;
                                                    timeOutMsg.code = posEvent.get(key).code;
                                                    posEvent.put(key, timeOutMsg);
                                                }
                                                TimeOutMsg timeOutMsg = posEvent.get(key);
                                                if (nowTime - timeOutMsg.time < 10 * 1000) {
                                                    posIcon = R.drawable.map_pos_press;
                                                }
                                            }
                                        }
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), posIcon);
                                        c.drawBitmap(bitmap, mapX -
                                                bitmap.getWidth() / 2, (mapY -
                                                bitmap.getHeight() / 2), null);
                                        if (posEvent.get(child.POSId) != null && posEvent.get(child.POSId).isNetworkLoss) {
                                            Bitmap loss = BitmapFactory.decodeResource(getResources(), R.drawable.map_status_network_loss);
                                            c.drawBitmap(loss, mapX -
                                                    bitmap.getWidth() / 2, (mapY -
                                                    bitmap.getHeight() / 2), null);
                                            bitmapRecycle(loss);
                                        }


                                        boolean touch = false;
                                        if (mode != ZOOM && mode != DRAG && touchX > mapX - deviceIconHeight / 2
                                                && touchX < deviceIconHeight / 2 + mapX && touchY > mapY - deviceIconWidth / 2
                                                && touchY < deviceIconWidth / 2 + mapY && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            touch = true;
                                        }
                                        if (touch) {
                                            myHandler.setSequence(child.sequence);
                                            myHandler.setDeviceId(child.POSId);
                                            myHandler.setElementType("pos");

                                            Message m = new Message();
                                            m.what = showDeviceDialog;
                                            myHandler.sendMessageDelayed(m, 0);
                                        }

                                        POS pos = DataManager.getInstance().getPOSConfig().get(child.POSId);
                                        String mapText;

                                        // The label is the POS id and name, or the source id,
                                        // source name, device id and POS name when it has a
                                        // source.
                                        if (pos.getSourceId() == null) {
                                            mapText = child.POSId + " " + pos.getName();
                                        } else {
                                            String sourceId = pos.getSourceId();
                                            String name = DataManager.getInstance().getSource(sourceId).getName();
                                            mapText = sourceId + " " + name + " " + pos.getDeviceId() + " " + pos.getName();
                                        }
                                        setName(mapText, c, mapX, mapY - bitmap.getHeight() / 2 + bitmap.getHeight());
                                        bitmapRecycle(bitmap);
                                    }

                                }
                            } else {
                                // the map is no longer shown: stop the drawing thread
                                return;
                            }
                        }catch (Exception ex) {
                            // An exception in one frame is printed and the loop carries on;
                            // OutOfMemoryError is ignored; the canvas is posted whenever it was
                            // locked.
                            ex.printStackTrace();
                        } catch (OutOfMemoryError om) {
                        } finally {
                            if (c != null)
                                holder.unlockCanvasAndPost(c);
                        }
                    }
                }
                // Yields between frames; apart from the one-time 300 ms pause the loop has no
                // delay.
                Thread.yield();
            }
        }

        /**
         * Ends the loop unless onResume set the flag again; startThread then starts a new thread.
         */
        private boolean endDrawing() {
            // Takes the same lock as startThread, so checking the flag and clearing drawThread
            // happen as one step with respect to a new start.
            synchronized (drawLock) {
                if (isThreadRunning)
                    return false;
                drawThread = null;
                return true;
            }
        }

        /**
         * Draws wrapped label text 12 dp high, white with a black shadow, in a layout 160 dp wide
         * whose top-left is translated to the given point; save and restore undo the translation
         * before later draws.
         */
        public void setName(String newMapText, Canvas c, float mapX, float mapY) {

            TextPaint tp = new TextPaint();
            tp.setTextSize((float) MapLiveView.this.getDPFromPixels(12));
            tp.setColor(Color.WHITE);
            tp.setShadowLayer(2, 0, 0, Color.BLACK);
            tp.setTextAlign(Paint.Align.CENTER);
            StaticLayout sl = new StaticLayout(newMapText, tp, (int) MapLiveView.this.getDPFromPixels(160), Layout.Alignment.ALIGN_NORMAL,
                    1.0F, 0.0F, true);
            c.save();
            c.translate(mapX, mapY);
            sl.draw(c);
            c.restore();
        }

        /**
         * Turns a percent string into a pixel coordinate and keeps an icon of the given size inside
         * [edge, edge + span]. With origin 100, span 800 and icon 64: "50" gives 500, and "0" gives
         * 100, then clamped to 132. Values over 100 pin to the far edge, and a non-numeric string
         * throws.
         */
        public float getPoint(String position, float origin, float span, float edge, float iconSize) {
            float mapCoord;
            float percent = Float.parseFloat(position);
            if (percent >= 0 && percent <= 100) {
                float X = percent * span;
                mapCoord = origin + X / 100;
            } else if (percent > 100) {
                float X = 100 * span;
                mapCoord = origin + X / 100;
            } else {
                mapCoord = origin;
            }
            // Every caller passes the same value for origin and edge, so the clamp measures from
            // the map's own edge.
            if (mapCoord - iconSize / 2 < edge) {
                mapCoord = edge + iconSize / 2;
            } else if (mapCoord + iconSize / 2 > edge + span) {
                mapCoord = (edge + span) - (iconSize / 2);
            }
            return mapCoord;
        }

    }
}
