/*
 * Turns touches on the live view into one of two things, chosen by the PTZOption set through the
 * start, pause and stop methods: a local zoom and pan of the displayed picture, or remote pan,
 * tilt and zoom commands for the selected device. Call init first, then initMeasure, before
 * digital gestures can take effect. initMeasure builds the fitted matrix that onTouch, the
 * double-tap listener and ScaleListener transform, and the overlay paths that callers read through
 * the getters. In optical mode, drags and pinches become HTTP GET or PUT requests or ONVIF calls.
 * exexuteStopOpticalPTZ ends whatever command ptzOperation records, both before a new one starts
 * and when fingers lift.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.HttpPutTool;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a touch listener, it acts only on the view whose id is live_view. Its return value
 * tells the caller whether the event was consumed.
 */
public class PTZHandler implements View.OnTouchListener {

	/**
	 * Values of mode: NONE while no gesture is tracked, DRAG once a drag has started, and ZOOM
	 * while a pinch drives the zoom.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;

	/**
	 * Shared by onTouch, ScaleListener and exexuteStopOpticalPTZ. In digital mode any value but
	 * DRAG stops panning. In optical mode ZOOM keeps one-finger moves from being read as pans
	 * until a stop resets it to NONE.
	 */
	private int mode;

	/**
	 * Selects the branch onTouch takes. Digital transforms the local image, Optical drives the
	 * remote device, and Pause makes onTouch return false. None is set together with isPTZ false
	 * by stopPTZ and the constructors.
	 */
	public static enum PTZOption {
		None, Digital, Optical, Pause
	}

	private PTZOption ptzOption;
	/**
	 * Last optical command sent, or None. exexuteStopOpticalPTZ reads it to pick the matching stop
	 * request, and the ZNR body builders read it to pick their command code. The drag and pinch
	 * handlers compare against it so that repeated events in the same direction do not resend a
	 * command.
	 */
	private PTZOperation ptzOperation;
	private enum PTZOperation {
		None, Up, Down, Left, Right, Upper_Left, Upper_Right, Lower_Left, Lower_Right,
		Zoom_In, Zoom_Out
	};
	/**
	 * Overlay outlines in view coordinates, rebuilt by initMeasure and returned as they are by the
	 * getters. There are IVS regions keyed by the device's names, a full-image rectangle for PIR,
	 * one path per motion slot, and a second full-image rectangle.
	 */
	private HashMap<String, Path> IVSList;
	private Path pirList;
	private Path[] motionRectList;
	private Path redRec;
	/**
	 * Image size after JUtil.dip2px, with width and height already exchanged for quarter-turn
	 * rotations. It is compared with the view size to decide how the image is fitted.
	 */
	private int imageDPWidth;
	private int imageDPHeight;
	/**
	 * Source frame size as passed to initMeasure, never exchanged. isPointInImage multiplies these
	 * by matrix entries to find the on-screen edges.
	 */
	private int imagePXWidth;
	private int imagePXHeight;
	/**
	 * Each tool is created on first use and then reused for every request of its kind. getHttpGet
	 * exposes the GET instance.
	 */
	private HttpGetTool httpGetTool;
	private HttpPutTool httpPutTool;
	/**
	 * Zero-based speed setting. Every use adds one, so index 4 sends speed 5. Each constructor
	 * overwrites this initial value.
	 */
	private int PTZSpeedIndex = 4;

	public int getPTZSpeedIndex() {
		return PTZSpeedIndex;
	}

	public void setPTZSpeedIndex(int pTZSpeedIndex) {
		PTZSpeedIndex = pTZSpeedIndex;
	}

	/**
	 * Source of the PTZ addresses, credentials, pan speed range and overlay regions. Set by init.
	 */
	private Device device;
	private Context context;
	/**
	 * Rotation code: 1, 2 and 3 select 90, 180 and -90 degrees in initMeasure. isPointInImage
	 * treats any value other than 0, 1 and 2 like 3.
	 */
	private byte mVideoRotation;
	/**
	 * True from startPTZDigital, startPTZOptical or pausePTZ until the next stopPTZ. While it is
	 * false, onTouch returns false without looking at the event.
	 */
	private boolean isPTZ;
	/**
	 * Time startPTZDigital ran. Double taps within 200 ms of it are ignored.
	 */
	private long startDigitalTime;
	/**
	 * Time of the last optical stop or two-finger event. Single-finger optical input is ignored
	 * until 200 ms after it, so a finger left on the screen after a pinch does not start a pan at
	 * once.
	 */
	private long downTime;
	/**
	 * Last JSON body built for a ZNR request.
	 */
	private String ptzPramString;


	/**
	 * Both detectors are created in init. The digital branch feeds every live-view event to both,
	 * while the optical branch feeds only two-pointer events to the scale detector.
	 */
	private GestureDetector mGesture;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Double taps step the digital zoom. A tap confirmed as single is forwarded to the fragment's
	 * click handler instead.
	 */
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Needs a fitted matrix, so nothing happens until initMeasure has run with a non-zero
			// image size.
			if (isPTZ && matrix != null) { 
				if (ptzOption == PTZOption.Digital) {
					// Skips double taps in the first 200 ms after digital mode starts.
					if ((System.currentTimeMillis() - startDigitalTime) > 200) {
						float x = event.getX();
						float y = event.getY();
						// Besides the hit test, this refreshes mLeft to mBottom from the current
						// matrix.
						if (isPointInImage(x, y)) {
							float origScale = saveScale;
							// scaleStep is the step. For example, MinScale 1 and MaxScale 2
							// give a step of 0.5, so scales go 1, 1.5, 2.0, then reset, because
							// 2.5 is over the maximum.
							float scaleStep = (MaxScale - MinScale) / 2;
							saveScale += scaleStep;
							// Past the maximum the zoom cycles back to the fitted view by
							// restoring initMatrix instead of scaling further.
							if (saveScale > MaxScale) {
								saveScale = MinScale;
								matrix.set(initMatrix);
							} else {
								// Ratio of the new zoom to the old one, so the matrix is scaled
								// relative to its current state. Going from 1.0 to 1.5 gives 1.5.
								float scaleFactor = (origScale + scaleStep) / origScale;
								matrix.postScale(scaleFactor, scaleFactor);
								// postScale above scaled around the origin, so the tapped point
								// now sits at x times scaleFactor, and this shift moves it to the
								// view centre. With x 300, factor 1.5 and a view 1000 wide, the
								// point lands at 450 and moves by 50 to 500.
								float focusX = viewWidth / 2 - x * scaleFactor;
								float focusY = viewHeight / 2 - y * scaleFactor;
								matrix.postTranslate(focusX, focusY);
							}
						}
					}
				}
				 
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// monitorF is set only by the MonitorFragment constructor.
			monitorF.onClick(null);
			return true;
		}
	};

	/**
	 * Upper bound for saveScale in digital zoom. The double tap step is half the distance from
	 * MinScale to this value.
	 */
	private final float MaxScale = 2.0f;

	/**
	 * Zoom level of the fitted view, set by initMeasure. saveScale equal to this means not zoomed,
	 * which turns off digital panning.
	 */
	private float MinScale;

	/**
	 * Accumulated digital zoom, starting at MinScale and kept between MinScale and MaxScale by the
	 * double tap and pinch code.
	 */
	private float saveScale;

	/**
	 * Fitted matrix from initMeasure, kept unchanged as the target whenever the zoom resets.
	 */
	private Matrix initMatrix;

	/**
	 * Working matrix that the gestures modify. It is null from init until initMeasure fits a
	 * non-zero image.
	 */
	private Matrix matrix;

	/**
	 * Finger position at the previous accepted digital drag step. Each move is measured against
	 * it.
	 */
	private PointF last;

	/**
	 * Where the current touch started. Optical drags measure their distance and angle from it.
	 */
	private PointF start;

	private int viewWidth;

	private int viewHeight;

	/**
	 * Image edges on screen, written only by isPointInImage. The drag and scale code reads them
	 * right after calling it.
	 */
	private float mLeft;

	private float mTop;

	private float mRight;

	private float mBottom;

	/**
	 * Each constructor sets only one of these two.
	 */
	private MonitorFragment monitorF;

	private Monitor monitor;

	/**
	 * For use with a Monitor. Speed index 4 gives speed 5.
	 */
	public PTZHandler(Context context, Monitor monitor) {
		this.context = context;
		this.monitor = monitor;
		ptzOption = PTZOption.None;
		PTZSpeedIndex = 4;
		 
	}
	
	/**
	 * For use with a MonitorFragment, which also receives single taps and redraw requests. Speed
	 * index 2 gives speed 3.
	 */
	public PTZHandler(Context context, MonitorFragment monitor) {
		this.context = context;
		this.monitorF = monitor;
		ptzOption = PTZOption.None;
		PTZSpeedIndex = 2;
		 
	}

	/**
	 * Must run before any touch reaches onTouch, because the detectors and points created here are
	 * used there without checks. Clearing matrix turns digital gestures off until initMeasure fits
	 * the new device's image.
	 */
	public void init(Device device) {
		this.device = device;
		ptzOperation = PTZOperation.None;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGesture = new GestureDetector(context, mOnGesture);
		last = new PointF();
		start = new PointF();
		mode = NONE;
		downTime = 0;
		matrix = null;
	}

	/**
	 * Returns the working matrix itself, not a copy, or null before initMeasure has fitted an
	 * image.
	 */
	public Matrix getScaleMatrix() {
		return matrix;
	}

	/**
	 * Returns false when PTZ is off or paused, so the event reaches other handlers. Returns true
	 * otherwise, even when the event is ignored.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isPTZ) {
			// Digital mode: the detectors handle double taps and pinches, and the switch below
			// pans the zoomed image with one finger.
			if (v.getId() == R.id.live_view && matrix != null && ptzOption == PTZOption.Digital) {
				mGesture.onTouchEvent(event);
				mScaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					start.set(last);
					// A new first finger re-enables dragging after a lifted second finger cleared
					// mode.
					mode = DRAG;
					break;

				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// No panning at the fitted zoom, where the whole image is already shown.
						if (saveScale != MinScale) {
							// Refreshes mLeft to mBottom, which getFixDragTrans needs in order to
							// check the move.
							if (isPointInImage(curr.x, curr.y)) {
								float deltaX = curr.x - last.x;
								float deltaY = curr.y - last.y;
								// Each axis is checked on its own against half the view size. A
								// move refused on one axis can still apply on the other.
								float fixTransX = getFixDragTrans(deltaX, viewWidth / 2, mLeft, mRight);
								float fixTransY = getFixDragTrans(deltaY, viewHeight / 2, mTop, mBottom);
								if (fixTransX != 0 || fixTransY != 0) {
									matrix.postTranslate(fixTransX, fixTransY);
								}
								// last is updated only while the finger is over the image.
								last.set(curr.x, curr.y);
							}
						}
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// Lifting a second finger ends the pinch. mode NONE then stops the remaining
					// finger from panning until a new first touch.
					downTime = System.currentTimeMillis();
					mode = NONE;
					break;
				}
				// Redraws after every event so matrix changes show at once.
				monitorF.reDraw();
			} else if (v.getId() == R.id.live_view && ptzOption == PTZOption.Optical) {
				if (event.getPointerCount() == 2) {
					mScaleDetector.onTouchEvent(event);
					// Stamped on every two-finger event, so the 200 ms guard below also covers the
					// moment the pinch ends.
					downTime = System.currentTimeMillis();
				} else if (event.getPointerCount() == 1 && (System.currentTimeMillis() - downTime) > 200) {
					// After a pinch, mode stays ZOOM and blocks pans until a stop or a finger lift
					// resets it.
					if (mode != ZOOM) {
						PointF curr = new PointF(event.getX(), event.getY());
						String url = "";
						Double onvifSpeed = 1.0;
						// Speed is the index plus one, 5 by default. The branches below rescale it
						// to what the device expects.
						int speed = PTZSpeedIndex+1;
						// Stays 5 unless the device reports a pan range. Cam drags compare it with
						// 5 to choose between named direction requests and the combined move
						// request.
						int maxMove = 5;
						// ONVIF devices that can pan and tilt get a fraction of their maximum:
						// maximum divided by 10, times speed. A maximum of 1.0 at speed 5 gives
						// 0.5.
						if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.Onvif
								&& OnvifDeviceModel.getInstance().isCanPanTil()){
							Double maxPTSpeed = Double.parseDouble(OnvifDeviceModel.getInstance().getMaxPTZSpeed());
							onvifSpeed = (maxPTSpeed/10)*(speed);
						}else if(device.getPanSpeedRange_Max() != null){
							Double maxPTSpeed = Double.parseDouble(device.getPanSpeedRange_Max());
							Double minPTSpeed = 1.0;
							if(device.getPanSpeedRange_Min() != null){
								minPTSpeed = Double.parseDouble(device.getPanSpeedRange_Min());
							}
							// Maps speed 1 to 10 onto the device range as ceil(min + (max - min +
							// 1) * speed / 10 - 1). A range of 1 to 100 at speed 5 gives 50, and a
							// range of 1 to 10 gives 5.
							speed = (int) Math.ceil((minPTSpeed + (maxPTSpeed - minPTSpeed +1)*(speed)/10)-1);
							// The range maximum becomes maxMove, so any value other than 5
							// switches Cam drags to the combined move request.
							maxMove = Integer.parseInt(device.getPanSpeedRange_Max());
						}else{
							// Without a range, speed is mapped onto 1 to 5. Speed 5 gives
							// ceil(2.5) = 3, and speed 3 gives 2.
							speed = (int) Math.ceil(5.0*(speed)/10);
						}
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Drag origin. Direction and distance are measured from here, not from
							// the previous move.
							start.set(curr);
							break;

						case MotionEvent.ACTION_MOVE:
							double distance = Math.sqrt(Math.pow((curr.x - start.x), 2) + Math.pow((curr.y - start.y), 2));
							// A drag counts only past a tenth of the view's shorter side. In a
							// 1080 by 720 view that is 72 pixels.
							if (distance > (viewHeight > viewWidth ? (viewWidth / 10) : (viewHeight / 10))) {
								mode = DRAG;
								ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
								// atan2 with y growing downward. 0 degrees is a drag to the right,
								// 90 a drag down, -90 a drag up, and plus or minus 180 a drag
								// left.
								double angle = Math.toDegrees(
										Math.atan2((curr.y - start.y), (curr.x - start.x)));
								// Each drag direction sends the opposite camera move command
								if (angle >= 30 && angle <= 60 && ptzOperation != PTZOperation.Lower_Right) {
									// First sector, a drag down and right between 30 and 60
									// degrees. The named requests for Cam, VideoServer, CMS and
									// ERC/Cloud are up-left, the default type gets down-right, and
									// Lower_Right is stored. Sectors are tested in order, and the
									// first whose range holds the angle and whose operation is not
									// already running wins.
									if (serverType == ServerType.Cam) {
										// A Cam with a 5 maximum, or with no range, takes the
										// named request. Otherwise it takes the combined move with
										// signed pan and tilt speeds.
										if(maxMove == 5 ){
											url = UrlManager.getInstance().getCamPTZUpLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed)+",-"+String.valueOf(speed));
										}
									} else if (serverType == ServerType.VideoServer) {
										// VideoServer requests target the channel selected in the
										// VideoServer data.
										url = UrlManager.getInstance().getVSPTZUpLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										// CMS devices are reached through their source's address
										// and account. This branch sends, records and returns by
										// itself, skipping the shared send below.
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZUpLeftUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Lower_Right;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										// ERC and Cloud talk to the device directly. A device
										// without a channel gets the camera-style request, and one
										// with a channel gets the video-server-style request.
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZUpLeftUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZUpLeftUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Lower_Right;
										return true;
									} else if (serverType == ServerType.ZNR){
										// Set before building the body, because getPTZobjectString
										// reads ptzOperation to choose the command code.
										ptzOperation = PTZOperation.Lower_Right;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										// This stop reads the already updated ptzOperation and
										// resets it to None. That is why the body is built first
										// and the operation is stored again after the chain.
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									} else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										// ONVIF moves take signed pan and tilt speed strings plus
										// the first media profile's token. In every sector the
										// signs match those of the Cam combined move.
										OnvifDeviceConnectionHandler.getInstance().ptzMove(String.valueOf(onvifSpeed), "-"+String.valueOf(onvifSpeed), OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										// Any other server type uses the login host with the
										// device id. Here, as in every sector, the request names
										// the same direction as the drag.
										url = UrlManager.getInstance().getPTZDownRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									// Shared send for Cam, VideoServer and the default type, using
									// the site login account. A stop of the previous command goes
									// out first, so only one command runs at a time.
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Lower_Right;
								} else if (angle <= -30 && angle >= -60 && ptzOperation != PTZOperation.Upper_Right) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5 ){
											url = UrlManager.getInstance().getCamPTZDownLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: positive pan and
											// positive tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed)+","+String.valueOf(speed));
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZDownLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZDownLeftUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Upper_Right;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZDownLeftUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZDownLeftUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Upper_Right;
										return true;
									} else if (serverType == ServerType.ZNR){
										ptzOperation = PTZOperation.Upper_Right;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove(String.valueOf(onvifSpeed), String.valueOf(onvifSpeed), OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url = UrlManager.getInstance().getPTZUpRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Upper_Right;
								} else if (angle <= -120 && angle >= -150  && ptzOperation != PTZOperation.Upper_Left) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5 ){
											url = UrlManager.getInstance().getCamPTZDownRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: negative pan,
											// positive tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, "-"+String.valueOf(speed)+","+String.valueOf(speed));
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZDownRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZDownRightUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Upper_Left;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZDownRightUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZDownRightUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Upper_Left;
										return true;
									} else if (serverType == ServerType.ZNR){
										ptzOperation = PTZOperation.Upper_Left;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove("-"+String.valueOf(onvifSpeed), String.valueOf(onvifSpeed), OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url = UrlManager.getInstance().getPTZUpLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Upper_Left;
								} else if (angle <= 150 && angle >= 120 && ptzOperation != PTZOperation.Lower_Left) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5 ){
											url = UrlManager.getInstance().getCamPTZUpRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: negative pan and
											// negative tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, "-"+String.valueOf(speed)+",-"+String.valueOf(speed));
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZUpRight(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZUpRightUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Lower_Left;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZUpRightUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZUpRight(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Lower_Left;
										return true;
									} else if (serverType == ServerType.ZNR){
										ptzOperation = PTZOperation.Lower_Left;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove("-"+String.valueOf(onvifSpeed), "-"+String.valueOf(onvifSpeed), OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url = UrlManager.getInstance().getPTZDownLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Lower_Left;
								} else if (((angle <= 0 && angle >= -30) || (angle >= 0 && angle <= 30)) && ptzOperation != PTZOperation.Right) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5 ){
											url = UrlManager.getInstance().getCamPTZLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: positive pan, zero
											// tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed)+",0");
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZLeftUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Right;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZLeftUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZLeftUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Right;
										return true;
									} else if (serverType == ServerType.ZNR){
										ptzOperation = PTZOperation.Right;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove(String.valueOf(onvifSpeed), "0", OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url =  UrlManager.getInstance().getPTZRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Right;
								} else if (angle <= -60 && angle >= -120 && ptzOperation != PTZOperation.Up) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5){
											url = UrlManager.getInstance().getCamPTZDownUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: zero pan, positive
											// tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, "0,"+String.valueOf(speed));
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZDownUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZDownUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Up;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZDownUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZDownUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Up;
										return true;
									} else if (serverType == ServerType.ZNR){
										ZnrUtil.Log("ptzlog", "ServerType.ZNR");
										ptzOperation = PTZOperation.Up;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove("0", String.valueOf(onvifSpeed), OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url = UrlManager.getInstance().getPTZUpUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Up;
								} else if (((angle >= -180 && angle <= -150) || (angle <= 180 && angle >= 150)) && ptzOperation != PTZOperation.Left) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5){
											url = UrlManager.getInstance().getCamPTZRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: negative pan, zero
											// tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, "-"+String.valueOf(speed)+",0");
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZRightUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZRightUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Left;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZRightUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZRightUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Left;
										return true;
									} else if (serverType == ServerType.ZNR){
										ptzOperation = PTZOperation.Left;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove("-"+String.valueOf(onvifSpeed), "0", OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url = UrlManager.getInstance().getPTZLeftUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Left;
								} else if (angle >= 60 && angle <= 120 && ptzOperation != PTZOperation.Down) {
									if (serverType == ServerType.Cam) {
										if(maxMove == 5){
											url = UrlManager.getInstance().getCamPTZUpUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(speed));
										}else{
											// Combined move for this sector: zero pan, negative
											// tilt.
											url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, "0,-"+String.valueOf(speed));
										}
									} else if (serverType == ServerType.VideoServer) {
										url = UrlManager.getInstance().getVSPTZUpUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(speed));
									} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
										Source source = DataManager.getInstance().getSource(device.getSourceId());
										url = UrlManager.getInstance().getPTZUpUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), speed, device.getDefaultLive());
										exexuteStopOpticalPTZ();
										executeHttp(url, source.getAccount(), source.getPassword());
										ptzOperation = PTZOperation.Down;
										return true;
									} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
										url = ((device.getChannel() == null) ?
												UrlManager.getInstance().getCamPTZUpUrl(device.getIP(), device.getHTTPPort(), String.valueOf(speed)) :
													UrlManager.getInstance().getVSPTZUpUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(speed)));
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword());
										ptzOperation = PTZOperation.Down;
										return true;
									} else if (serverType == ServerType.ZNR){
										ptzOperation = PTZOperation.Down;
										url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
												DataManager.getInstance().getSitesListData().LoginPort, device.getId());
										ptzPramString = getPTZobjectString();
										exexuteStopOpticalPTZ();
										executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
									}else if (serverType == ServerType.Onvif){
										exexuteStopOpticalPTZ();
										OnvifDeviceConnectionHandler.getInstance().ptzMove("0", "-"+String.valueOf(onvifSpeed), OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
									}
									else {
										url = UrlManager.getInstance().getPTZDownUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), speed, device.getDefaultLive());
									}
									if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
										exexuteStopOpticalPTZ();
										executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
									}
									ptzOperation = PTZOperation.Down;
								}
							}
							break;

						// Cancel, a second-finger lift and the final lift all stop the running
						// command and restart the 200 ms guard.
						case MotionEvent.ACTION_CANCEL:

						case MotionEvent.ACTION_POINTER_UP:

						case MotionEvent.ACTION_UP:
							exexuteStopOpticalPTZ();
							downTime = System.currentTimeMillis();
							mode = NONE;
							break;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Lifting the last finger after a pinch stops the zoom.
						exexuteStopOpticalPTZ();
						downTime = System.currentTimeMillis();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Reached when a lift comes inside the 200 ms guard or with another pointer
					// count. The command is still stopped.
					exexuteStopOpticalPTZ();
					downTime = System.currentTimeMillis();
				}
			} else if(ptzOption == PTZOption.Pause) {
				// Paused: the event is left for other listeners.
				return false;
			}
			return true;
		}
		// PTZ off: the event is not consumed.
		return false;
	}

	/**
	 * Serves both modes. Digital scales the local matrix around the pinch focus, and Optical turns
	 * the pinch direction into a zoom command.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Starting a pinch stops any running pan, so it does not go on during the zoom.
			if (ptzOption == PTZOption.Optical) {
				exexuteStopOpticalPTZ();
			}
			// Set in both modes. In digital mode it keeps onTouch from dragging, and in optical
			// mode it blocks one-finger pans.
			mode = ZOOM;	
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (ptzOption == PTZOption.Digital) {
				// The factor is the change since the previous scale event, so saveScale
				// accumulates the product of these ratios.
				float mScaleFactor = detector.getScaleFactor();
				float origScale = saveScale;
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				// Pinches whose focus lies off the image are ignored. The check also records the
				// image edges as they were before this step.
				if (isPointInImage(focusX, focusY)) {
					saveScale *= mScaleFactor;
					// Clamps at the maximum by shrinking the applied factor. From 1.8 with factor
					// 1.25, saveScale would be 2.25, so the factor becomes 2 / 1.8, about 1.11.
					if (saveScale > MaxScale) {
						saveScale = MaxScale;
						mScaleFactor = MaxScale / origScale;
					} else if (saveScale < MinScale) {
						saveScale = MinScale;
						matrix.set(initMatrix);
					}
					if (saveScale != MinScale) {
						matrix.postScale(mScaleFactor, mScaleFactor, focusX, focusY);
					}
					float fixTransX = 0;
					float fixTransY = 0;
					// Keeps the view centre covered. If both horizontal edges lie on one side of
					// the centre line, the image shifts so the nearer edge reaches it, and the
					// same is done vertically. The edges used are those measured before this
					// step's scale.
					if (mLeft < viewWidth / 2 && mRight < viewWidth / 2) {
						fixTransX = viewWidth / 2 - mRight;
					} else if (mLeft > viewWidth / 2 && mRight > viewWidth / 2) {
						fixTransX = viewWidth / 2 - mLeft;
					}
					if (mTop < viewHeight / 2 && mBottom < viewHeight / 2) {
						fixTransY = viewHeight / 2 - mBottom;
					} else if (mTop > viewHeight / 2 && mBottom > viewHeight / 2) {
						fixTransY = viewHeight / 2 - mTop;
					}

					if (fixTransX != 0 || fixTransY != 0) {
						matrix.postTranslate(fixTransX, fixTransY);
					}
				}
			} else if(ptzOption == PTZOption.Optical){
				// Optical zoom starts once the per-event factor differs from 1 by more than 5
				// percent, and only if that direction is not already running. A factor of 1.03 is
				// ignored, while 1.08 starts zooming in.
				String url = "";
				String account = null;
				String password = null;
				ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
				float mScaleFactor = detector.getScaleFactor();
				if (mScaleFactor > 1 && ptzOperation != PTZOperation.Zoom_In) {
					if (Math.abs(mScaleFactor -1) > 0.05f) {
						// Stops the previous command first, which also resets ptzOperation and
						// mode.
						exexuteStopOpticalPTZ();
						if (serverType == ServerType.Cam) {
							url = UrlManager.getInstance().getCamZoomTeleUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort);
							// Cam and VideoServer use the site login. CMS, ERC and Cloud use the
							// credentials of their source or device.
							account = DataManager.getInstance().getSitesListData().LoginAccount;
							password = DataManager.getInstance().getSitesListData().LoginPassword;
						} else if (serverType == ServerType.VideoServer) {
							url = UrlManager.getInstance().getVSZoomTeleUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
							account = DataManager.getInstance().getSitesListData().LoginAccount;
							password = DataManager.getInstance().getSitesListData().LoginPassword;
						} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());
							url = UrlManager.getInstance().getZoomInUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
							account = source.getAccount();
							password = source.getPassword();
						} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
							url = ((device.getChannel() == null) ?
									UrlManager.getInstance().getCamZoomTeleUrl(device.getIP(), device.getHTTPPort()) :
										UrlManager.getInstance().getVSZoomTeleUrl(device.getIP(), device.getHTTPPort(), device.getChannel()));
							account = device.getAccount();
							password = device.getPassword();
						}else if (serverType == ServerType.ZNR){
							exexuteStopOpticalPTZ();
							// Set before the body is built, because getPTZobjectString reads it.
							ptzOperation = PTZOperation.Zoom_In;
							url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
									DataManager.getInstance().getSitesListData().LoginPort, device.getId());
							ptzPramString = getPTZobjectString();
							Log.e("ptzlog", "ptzPramString:"+ptzPramString);
							executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
						}else if (serverType == ServerType.Onvif){
							ptzOperation = PTZOperation.Zoom_In;
							// ONVIF zoom goes through the connection handler with the first media
							// profile's token instead of an HTTP request.
							OnvifDeviceConnectionHandler.getInstance().ptzZoom("In", OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
						} else {
							url = UrlManager.getInstance().getZoomInUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), device.getDefaultLive());
							account = DataManager.getInstance().getSitesListData().LoginAccount;
							password = DataManager.getInstance().getSitesListData().LoginPassword;
						}
						// Set again because the stop above reset mode to NONE. ZOOM must hold to
						// block one-finger pans.
						mode = ZOOM;
						ptzOperation = PTZOperation.Zoom_In;
						System.out.println(url);
						// ZNR and ONVIF were sent inside their branches. The rest share this GET
						// request.
						if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
							executeHttp(url, account, password);
						}
					}
				} else if (mScaleFactor < 1 && ptzOperation != PTZOperation.Zoom_Out) {
					// Same threshold for zooming out: 0.97 is ignored, while 0.9 starts zooming
					// out.
					if (Math.abs(1-mScaleFactor) > 0.05f) {
						exexuteStopOpticalPTZ();
						if (serverType == ServerType.Cam) {
							url = UrlManager.getInstance().getCamZoomWideUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort);
							account = DataManager.getInstance().getSitesListData().LoginAccount;
							password = DataManager.getInstance().getSitesListData().LoginPassword;
						} else if (serverType == ServerType.VideoServer) {
							url = UrlManager.getInstance().getVSZoomWideUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
							account = DataManager.getInstance().getSitesListData().LoginAccount;
							password = DataManager.getInstance().getSitesListData().LoginPassword;
						} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());
							url = UrlManager.getInstance().getZoomOutUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
							account = source.getAccount();
							password = source.getPassword();
						} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
							url = ((device.getChannel() == null) ?
									UrlManager.getInstance().getCamZoomWideUrl(device.getIP(), device.getHTTPPort()) :
										UrlManager.getInstance().getVSZoomWideUrl(device.getIP(), device.getHTTPPort(), device.getChannel()));
							account = device.getAccount();
							password = device.getPassword();
						}else if(serverType == ServerType.Onvif){
							ptzOperation = PTZOperation.Zoom_Out;
							OnvifDeviceConnectionHandler.getInstance().ptzZoom("Out", OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
						}else if (serverType == ServerType.ZNR){
							exexuteStopOpticalPTZ();
							ptzOperation = PTZOperation.Zoom_Out;
							url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
									DataManager.getInstance().getSitesListData().LoginPort, device.getId());
							ptzPramString = getPTZobjectString();
							executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
						}
						else {
							url = UrlManager.getInstance().getZoomOutUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), device.getDefaultLive());
							account = DataManager.getInstance().getSitesListData().LoginAccount;
							password = DataManager.getInstance().getSitesListData().LoginPassword;
						}
						mode = ZOOM;
						// Recording Zoom_Out keeps later shrinking events in this pinch from
						// resending, until a stop clears it.
						ptzOperation = PTZOperation.Zoom_Out;
						if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
							executeHttp(url, account, password);
						}
					}
				}
			}

			return true;
		}

		/**
		 * Nothing happens when the pinch ends. Optical zoom is stopped by the finger-lift handling
		 * in onTouch.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}
	}

	/**
	 * GET request with the given account and password, sent through one lazily created HttpGetTool
	 * that is reused for every call.
	 */
	private void executeHttp(String url, String account, String password) {
		Log.e("ptzlog", "url:"+url);
		if (httpGetTool == null) {
			httpGetTool = new HttpGetTool();
		}
		httpGetTool.execute(new String[] { url, account, password });
	}

	/**
	 * Overload with a body: sends the ZNR JSON through one lazily created HttpPutTool.
	 */
	private void executeHttp(String url, String account, String password, String ptzPramString) {
		Log.e("ptzlog", "url:"+url);
		if (httpPutTool == null) {
			httpPutTool = new HttpPutTool();
		}
		httpPutTool.execute(url, account, password, ptzPramString);
	}
	/**
	 * Returns null before the first GET request.
	 */
	public HttpGetTool getHttpGet() {
		return httpGetTool;
	}

	/**
	 * Returns delta unchanged when the content's two edges, after the move, still lie on opposite
	 * sides of viewSize, which onTouch passes as the view centre. Returns 0 when both would be on
	 * the same side. With the centre at 500 and edges at -200 and 1400, a delta of 300 gives 100
	 * and 1700 and is kept. A delta of 800 gives 600 and 2200 and is refused.
	 */
	private float getFixDragTrans(float delta, float viewSize, float contentLeft, float contentRight) {
		if (contentLeft + delta < viewSize && contentRight + delta < viewSize)
			return 0;
		if (contentLeft + delta > viewSize && contentRight + delta > viewSize)
			return 0;
		return delta;
	}

	/**
	 * Maps the image through the current matrix to get its on-screen edges and stores them in
	 * mLeft to mBottom for the drag and scale code. Then reports whether (x, y) lies inside those
	 * edges. Requires a non-null matrix.
	 */
	private boolean isPointInImage(float x, float y) {
		float[] m = new float[9];
		matrix.getValues(m);
		// Unrotated: the translation is the top-left corner, and the scale entries give the size.
		if (mVideoRotation == 0) {
			mLeft = m[Matrix.MTRANS_X];
			mTop = m[Matrix.MTRANS_Y];
			mRight = mLeft + (m[Matrix.MSCALE_X] * imagePXWidth);
			mBottom = mTop + (m[Matrix.MSCALE_Y] * imagePXHeight);
		} else if (mVideoRotation == 1) {
			mRight = m[Matrix.MTRANS_X];
			mTop = m[Matrix.MTRANS_Y];
			mLeft = mRight + (m[Matrix.MSKEW_X] * imagePXHeight);
			mBottom = mTop + (m[Matrix.MSKEW_Y] * imagePXWidth);
		} else if (mVideoRotation == 2) {
			mRight = m[Matrix.MTRANS_X];
			mBottom = m[Matrix.MTRANS_Y];
			mLeft = mRight + (m[Matrix.MSCALE_X] * imagePXWidth);
			mTop = mBottom + (m[Matrix.MSCALE_Y] * imagePXHeight);
		} else {
			mLeft = m[Matrix.MTRANS_X];
			mBottom = m[Matrix.MTRANS_Y];
			mRight = mLeft + (m[Matrix.MSKEW_X] * imagePXHeight);
			mTop = mBottom + (m[Matrix.MSKEW_Y] * imagePXWidth);
		}
		return x >= mLeft && x <= mRight && y >= mTop && y <= mBottom;
	}

	/**
	 * Fits the image into the view, stores the result as both initMatrix and a separate working
	 * matrix, and rebuilds the overlays in view coordinates. init must have set the device first.
	 * A zero image size leaves fresh overlay containers, with the motion array holding nulls, and
	 * keeps the previous matrix and sizes.
	 */
	public void initMeasure(int imagePXWidth, int imagePXHeight, int viewWidth, int viewHeight, byte mVideoRotation) {
		motionRectList = new Path[device.getMotionListSize()];
		pirList = new Path();
		IVSList = new HashMap<String, Path>();
		this.mVideoRotation = mVideoRotation;
		this.redRec = new Path();
		if (imagePXWidth == 0 || imagePXHeight == 0)
			return;
		// The fields keep the unexchanged size. Only the locals below are exchanged, because
		// fitting works in screen orientation.
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.imagePXWidth = imagePXWidth;
		this.imagePXHeight = imagePXHeight;
		if (mVideoRotation == 1 || mVideoRotation == 3) {
			int temp = imagePXWidth;
			imagePXWidth = imagePXHeight;
			imagePXHeight = temp;
		}
		imageDPWidth = JUtil.dip2px(context, imagePXWidth);
		imageDPHeight = JUtil.dip2px(context, imagePXHeight);
		float fitWidth;
		float fitHeight;
		float viewWidth2;
		float viewHeight2;
		float mScaleFactor;
		float mScaleFactor2;
		Matrix mtx = new Matrix();
		// Case one: the converted image fits in the view. It is shown at the converted size,
		// scaled by the ratio of converted to source width, with MinScale 1.
		if (imageDPWidth <= viewWidth && imageDPHeight <= viewHeight) {
			mScaleFactor2 = (float) imageDPWidth / (float) (imagePXWidth * 1.0);
			if(mScaleFactor2 == 1){
				mScaleFactor2 = 1.01f;
			}
			MinScale = 1.0f;
			mScaleFactor = mScaleFactor2;
			fitWidth = imageDPWidth;
			fitHeight = imageDPHeight;
			viewWidth2 = viewWidth;
			viewHeight2 = viewHeight;
		} else {
			// Case two: scale to the view while keeping the aspect ratio, using the smaller of the
			// width and height ratios. A 1920 by 1080 image in a 1080 by 720 view gives 0.5625 and
			// 0.667. So 0.5625 wins, and the fitted height is 607.5.
			fitWidth = viewWidth;
			mScaleFactor = fitWidth / (float) imagePXWidth;
			fitHeight = viewHeight;
			mScaleFactor2 = fitHeight / (float) imagePXHeight;
			if (mScaleFactor < mScaleFactor2) {
				fitHeight = mScaleFactor * imagePXHeight;
				viewWidth2 = viewWidth;
				viewHeight2 = viewHeight;
				// MinScale compares the view size with the converted image size along the limiting
				// side.
				MinScale = viewWidth2 / imageDPWidth;
			} else {
				mScaleFactor = mScaleFactor2;
				fitWidth = mScaleFactor * imagePXWidth;
				viewWidth2 = viewWidth;
				viewHeight2 = viewHeight;
				MinScale = viewHeight2 / imageDPHeight;
			}
		}
		// Starting unzoomed means isScale is false and digital panning stays off.
		saveScale = MinScale;
		// Rotation turns about the origin and pushes the image into negative coordinates. Each
		// rotation is therefore followed by a shift of the fitted size that brings it back before
		// centring.
		mtx.setScale(mScaleFactor, mScaleFactor);
		if (mVideoRotation == 1) {
			mtx.postRotate(90);
			mtx.postTranslate(fitWidth, 0);
		} else if (mVideoRotation == 2) {
			mtx.postRotate(180);
			mtx.postTranslate(fitWidth, fitHeight);
		} else if (mVideoRotation == 3) {
			mtx.postRotate(-90);
			mtx.postTranslate(0, fitHeight);
		}
		// Centring offsets. In the example above offsetX is 0 and offsetY is 56.25.
		float offsetX = (viewWidth2 - fitWidth) / 2;
		float offsetY = (viewHeight2 - fitHeight) / 2;
		mtx.postTranslate(offsetX, offsetY);
		// Two separate copies: gestures change matrix, while initMatrix stays as the reset target
		// for double tap, pinch and stopPTZ.
		initMatrix = new Matrix(mtx);
		this.matrix = new Matrix(mtx);

		// One path per motion slot, using the same scale and offsets as the image but without its
		// rotation. The first point starts each outline and the others extend it.
		for (int i = 0; i < motionRectList.length; i++) {
			ArrayList<acti.data.struct.Point> points = device.getMotion(i);
			motionRectList[i] = new Path();
			if(device.getStreamMode() != Device.StreamMode.QUAD){
			// Outside quad mode, slot 10 is drawn as the full fitted image rectangle instead of
			// from its points.
			if(i != 10){
				for (int j = 0; j < points.size(); j++) {
					acti.data.struct.Point point = points.get(j);
					if (j == 0) {
						motionRectList[i].moveTo((point.x * mScaleFactor) + offsetX, (point.y * mScaleFactor) + offsetY);
					} else {
						motionRectList[i].lineTo((point.x * mScaleFactor) + offsetX, (point.y * mScaleFactor) + offsetY);
					}
				}
			}else{
				motionRectList[i].moveTo(offsetX, offsetY);
				motionRectList[i].lineTo(fitWidth+offsetX, offsetY);
				motionRectList[i].lineTo(fitWidth+offsetX, fitHeight+offsetY);
				motionRectList[i].lineTo(offsetX, fitHeight+offsetY);
			}
			motionRectList[i].close();
			}else{
				if(i == 1){
					for (int j = 0; j < points.size(); j++) {
						acti.data.struct.Point point = points.get(j);
						if (j == 0) {
							motionRectList[i].moveTo((point.x/2 * mScaleFactor)+offsetX, (point.y/2 * mScaleFactor)+ offsetY);
						} else {
							motionRectList[i].lineTo((point.x/2 * mScaleFactor)+offsetX, (point.y/2 * mScaleFactor)+ offsetY);
						}
					}
					motionRectList[i].close();
				}else if(i == 2){
					for (int j = 0; j < points.size(); j++) {
						acti.data.struct.Point point = points.get(j);
						if (j == 0) {
							motionRectList[i].moveTo((point.x/2 * mScaleFactor) + offsetX + fitWidth/2, (point.y/2 * mScaleFactor) + offsetY);
						} else {
							motionRectList[i].lineTo((point.x/2 * mScaleFactor) + offsetX + fitWidth/2, (point.y/2 * mScaleFactor) + offsetY);
						}
					}
					motionRectList[i].close();
				}else if(i == 3){
					for (int j = 0; j < points.size(); j++) {
						acti.data.struct.Point point = points.get(j);
						if (j == 0) {
							motionRectList[i].moveTo((point.x/2 * mScaleFactor) + offsetX, (point.y/2 * mScaleFactor) + offsetY + fitHeight/2);
						} else {
							motionRectList[i].lineTo((point.x/2 * mScaleFactor) + offsetX, (point.y/2 * mScaleFactor) + offsetY + fitHeight/2);
						}
					}
					motionRectList[i].close();
				}else if(i == 4){
					for (int j = 0; j < points.size(); j++) {
						acti.data.struct.Point point = points.get(j);
						if (j == 0) {
							motionRectList[i].moveTo((point.x/2 * mScaleFactor) + offsetX + fitWidth/2, (point.y/2 * mScaleFactor) + offsetY + fitHeight/2);
						} else {
							motionRectList[i].lineTo((point.x/2 * mScaleFactor) + offsetX + fitWidth/2, (point.y/2 * mScaleFactor) + offsetY + fitHeight/2);
						}
					}
					motionRectList[i].close();
				}
			}
		}

		// One path per IVS key, built the same way as the motion outlines.
		Set<String> IVSset = device.getIVSList().keySet();
		for (String IVS : IVSset) {
			ArrayList<acti.data.struct.Point> points = device.getIVS(IVS);
			Path path = new Path();
			for (int j = 0; j < points.size(); j++) {
				acti.data.struct.Point point = points.get(j);
				if (j == 0) {
					path.moveTo((point.x * mScaleFactor) + offsetX, (point.y * mScaleFactor) + offsetY);
				} else {
					path.lineTo((point.x * mScaleFactor) + offsetX, (point.y * mScaleFactor) + offsetY);
				}
			}
			IVSList.put(IVS, path);
			// Closing after the put still affects the stored entry, because the map holds this
			// same Path object.
			path.close();
		}

		// The PIR outline and redRec are both the full fitted image rectangle.
		pirList.moveTo(offsetX, offsetY);
		pirList.lineTo(fitWidth + offsetX, offsetY);
		pirList.lineTo(fitWidth + offsetX, fitHeight + offsetY);
		pirList.lineTo(offsetX, fitHeight + offsetY);
		pirList.close();

		redRec.moveTo(offsetX, offsetY);
		redRec.lineTo(fitWidth + offsetX, offsetY);
		redRec.lineTo(fitWidth + offsetX, fitHeight + offsetY);
		redRec.lineTo(offsetX, fitHeight + offsetY);
		redRec.close();
 
	}

	/**
	 * These getters return the objects built by the latest initMeasure. Each call to it replaces
	 * them.
	 */
	public Path[] getMotionRectList() {
		return motionRectList;
	}

	public HashMap<String, Path> getIVSRectList() {
		return IVSList;
	}

	public Path getPIRRectList() {
		return pirList;
	}

	public Path getRedRectList() {
		return redRec;
	}

	/**
	 * Ends the command that ptzOperation records, using the stop request that matches its kind and
	 * the server type. Afterwards ptzOperation is always None and mode NONE. With None it sends
	 * nothing, so it can be called before every new command.
	 */
	public void exexuteStopOpticalPTZ() {
		String url = "";
		switch (ptzOperation) {
		case Up:
		case Down:
		case Left:
		case Right:
		case Lower_Left:
		case Lower_Right:
		case Upper_Left:
		case Upper_Right:
			ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
			if (serverType == ServerType.Cam) {
				// A Cam whose pan maximum is above 5 gets a zero pan and tilt move. Any other Cam
				// gets the move-stop request.
				if(device.getPanSpeedRange_Max() != null && Integer.parseInt(device.getPanSpeedRange_Max()) > 5){
					url = UrlManager.getInstance().getCamPTMoveUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, "0,0");
				}else{
					url = UrlManager.getInstance().getCamPTZMoveStopUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort);
				}
			} else if (serverType == ServerType.VideoServer) {
				url = UrlManager.getInstance().getVSPTZMoveStopUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
			} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				url = UrlManager.getInstance().getPantiltStopUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
				// CMS, ERC and Cloud send and reset here, then break out, skipping the shared send
				// below.
				executeHttp(url, source.getAccount(), source.getPassword());
				ptzOperation = PTZOperation.None;
				mode = NONE;
				break;
			} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
				url = ((device.getChannel() == null) ?
						UrlManager.getInstance().getCamPTZMoveStopUrl(device.getIP(), device.getHTTPPort()) :
							UrlManager.getInstance().getVSPTZMoveStopUrl(device.getIP(), device.getHTTPPort(), device.getChannel()));
				executeHttp(url, device.getAccount(), device.getPassword());
				ptzOperation = PTZOperation.None;
				mode = NONE;
				break;
			}else if(serverType == ServerType.ZNR){
				url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
						DataManager.getInstance().getSitesListData().LoginPort, device.getId());
				// The ZNR stop body depends on ptzOperation, which is still set at this point.
				String ptzStopObjectString = getPTZStopObjectString();
				executeHttp(url, device.getAccount(), device.getPassword(), ptzStopObjectString);
			}else if(serverType == ServerType.Onvif){
				// The ONVIF stop receives the current mode value along with the first profile's
				// token.
				OnvifDeviceConnectionHandler.getInstance().ptzStop(mode, OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
			}else {
				url = UrlManager.getInstance().getPantiltStopUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), device.getDefaultLive());
			}
			if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
				executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
			}
			break;
		case Zoom_In:
		case Zoom_Out:
			// Zoom stops follow the same split by server type as the pan stops.
			serverType = DataManager.getInstance().getProductInfo().getProduct();
			if (serverType == ServerType.Cam) {
				url = UrlManager.getInstance().getCamZoomStopUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort);
					
			} else if (serverType == ServerType.VideoServer) {
				url = UrlManager.getInstance().getVSZoomStop(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
			} else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS) {
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				url = UrlManager.getInstance().getZoomStopUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getMediaType(), device.getDefaultLive());
				executeHttp(url, source.getAccount(), source.getPassword());
				ptzOperation = PTZOperation.None;
				mode = NONE;
				break;
			} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
				url = ((device.getChannel() == null) ?
						UrlManager.getInstance().getCamZoomStopUrl(device.getIP(), device.getHTTPPort()) :
							UrlManager.getInstance().getVSZoomStop(device.getIP(), device.getHTTPPort(), device.getChannel()));
				executeHttp(url, device.getAccount(), device.getPassword());
				ptzOperation = PTZOperation.None;
				mode = NONE;
				break;
			}else if (serverType == ServerType.ZNR){
				url = UrlManager.getInstance().getZNRPTZUrl(DataManager.getInstance().getSitesListData().LoginHost, 
						DataManager.getInstance().getSitesListData().LoginPort, device.getId());
				ptzPramString = getPTZStopObjectString();
				executeHttp(url, device.getAccount(), device.getPassword(), ptzPramString);
			}else if (serverType == ServerType.Onvif){
				OnvifDeviceConnectionHandler.getInstance().ptzStop(mode, OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
			}
			else {
				url = UrlManager.getInstance().getZoomStopUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getMediaType(), device.getDefaultLive());
			}
			if(serverType != ServerType.ZNR && serverType != ServerType.Onvif){
				executeHttp(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword);
			}
			break;
		case None:
			break;
		}
		// Reached by every path, including the early breaks.
		ptzOperation = PTZOperation.None;
		mode = NONE;
	}
	
	
	/**
	 * Builds the ZNR stop body. There is one command code for each zoom direction and another for
	 * anything else, with all three parameters 0.
	 */
	private String getPTZStopObjectString() {
		JSONObject jsonObject = new JSONObject();
		try {
			if(ptzOperation == PTZOperation.Zoom_In){
				jsonObject.put("PTZCmd", 769);
				jsonObject.put("Para1", 0);
				jsonObject.put("Para2", 0);
				jsonObject.put("Para3", 0);
			}else if(ptzOperation == PTZOperation.Zoom_Out){
				jsonObject.put("PTZCmd", 771);
				jsonObject.put("Para1", 0);
				jsonObject.put("Para2", 0);
				jsonObject.put("Para3", 0);
			}else{
				jsonObject.put("PTZCmd", 2305);
				jsonObject.put("Para1", 0);
				jsonObject.put("Para2", 0);
				jsonObject.put("Para3", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	/**
	 * Builds the ZNR body for the current ptzOperation: a command code chosen per operation, the
	 * speed (index plus one, 5 at index 4) in Para1 and Para2, and 0 in Para3. With None the
	 * object stays empty, so "{}" is returned.
	 */
	private String getPTZobjectString() {
		JSONObject jsonObject = new JSONObject();
		try {
			Log.e("ptzlog", "PTZSpeedIndex"+PTZSpeedIndex);
			switch (ptzOperation) {
			case Up:
				jsonObject.put("PTZCmd", 1026);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Down:
				jsonObject.put("PTZCmd", 1028);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Left:
				jsonObject.put("PTZCmd", 1284);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Right:
				jsonObject.put("PTZCmd", 1282);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Lower_Left:
				jsonObject.put("PTZCmd", 1796);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Lower_Right:
				jsonObject.put("PTZCmd", 2052);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Upper_Left:
				jsonObject.put("PTZCmd", 1794);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Upper_Right:
				jsonObject.put("PTZCmd", 2050);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Zoom_In:
				jsonObject.put("PTZCmd", 770);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case Zoom_Out:
				jsonObject.put("PTZCmd", 772);
				jsonObject.put("Para1", PTZSpeedIndex+1);
				jsonObject.put("Para2", PTZSpeedIndex+1);
				jsonObject.put("Para3", 0);
				break;
			case None:
				break;
			}
		} catch (JSONException e) {
			// On a JSONException the trace is printed and the fields put so far are returned.
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Turns PTZ off and resets the digital zoom to a fresh copy of initMatrix. It sends no optical
	 * stop request itself.
	 */
	public void stopPTZ() {
		this.isPTZ = false;
		this.ptzOption = PTZOption.None;
		saveScale = MinScale;
		if (matrix != null) {
			matrix = new Matrix(initMatrix);
		}
	}

	/**
	 * Also starts the 200 ms window in which double taps are ignored.
	 */
	public void startPTZDigital() {
		this.isPTZ = true;
		this.ptzOption = PTZOption.Digital;
		this.startDigitalTime = System.currentTimeMillis();
	}

	public void startPTZOptical() {
		this.isPTZ = true;
		this.ptzOption = PTZOption.Optical;
	}

	/**
	 * Keeps isPTZ true, but onTouch returns false while paused.
	 */
	public void pausePTZ() {
		this.isPTZ = true;
		this.ptzOption = PTZOption.Pause;
	}

	public boolean isPTZ() {
		return isPTZ;
	}

	/**
	 * True while the digital zoom is away from the fitted scale.
	 */
	public boolean isScale() {
		return saveScale != MinScale;
	}

	public PTZOption getPTZOption() {
		return this.ptzOption;
	}

	public byte getVideoRotation() {
		return mVideoRotation;
	}

	/**
	 * Source frame size given to initMeasure, before any rotation swap.
	 */
	public int getBitmapWidth() {
		return imagePXWidth;
	}

	public int getBitmapHeight() {
		return imagePXHeight;
	}
}
