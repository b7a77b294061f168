package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.data.struct.DataManager;
import acti.data.struct.Source;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.XmlHandler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.HashMap;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener,DialogFragmentReturnListener{

	/**
	 * Matches the what value handled by case 4 of MyHandler.
	 */
	private static final int networkDIODialog = 4;

	private HashMap<String,ArrayList<String>> deviceEventList;

	float touchX,touchY;//for touch screen to move map

	private SurfaceHolder mapHolder;
	private MyHandler myHandler;
	private ProgressBar progressBarFrame;

	//just used to notify handler
	private class MyHandler extends Handler{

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

		private String deviceId;
		private String newSequence;

		private String itemPort;

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setNewSequence(String newSequence) {
			this.newSequence = newSequence;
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

		/**
		 * The fields are single shared slots read when the message is handled, so setters called
		 * before then change what is shown.
		 */
		@Override
		public void handleMessage(Message msg) {
        	switch(msg.what) {
        		case 1:
					mapDialog(deviceId,newSequence,elementType,ExtendedType,itemId);
        			break;
        		case 2:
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
        		case 3:
        			progressBarFrame.setVisibility(View.GONE);
        			break;
        		case 4:
					networkDIODialog(id,code,ip,port,account,password,itemPort,newSequence,name,CMSNetworkDIOId,itemId);
					break;
        		case 5:
        			Bundle bundle = msg.getData();
        			// Case 5 needs "src" and "eventId" in the bundle and acts only on a known
        			// source.
        			if(deviceEventList != null) {
        				if(deviceEventList.containsKey(bundle.getString("src"))) {
        					changeEventlist(bundle.getString("src"), bundle.getString("eventId"),"off" ,false);
        				}
        			}
        			break;
        		case 6:
        			cancelLoading();
        			// msg.obj must be a non-null Boolean; true only hides the loading indicator.
        			if(!(Boolean) msg.obj)
        			handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
        			break;
        		case 7:
        			cancelLoading();
        			break;
        		default:
        			break;
        	}
        }
	}

	public class DrawMapBitmap implements Runnable {
		SurfaceHolder getHolder;
		Canvas canvas;
		public DrawMapBitmap() {
			// The holder is captured at construction, so a later change to mapHolder is not seen.
			getHolder = mapHolder;
		}

		@Override
		public void run() {
		}
	}

	//touch screen event to change map position
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private float MaxScale = 1.f;

	private float saveScale;
	private float viewWidth,viewHeight;
	private float anglewidth,angleHeight;

	private boolean isMaxScale;

	private int mode = 0;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private PointF mid = new PointF();
	private PointF last = new PointF();
	private PointF start = new PointF();
	private float dist = 1f;
	private Bitmap mapBitmap;
	private GestureDetector mGesture;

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
						// The allowed range is the view shrunk by half of anglewidth on each side,
						// e.g. width 800 and anglewidth 100 give 50..750.
						float fixTransX = getFixDragTrans(deltaX, (float)dif_width, viewWidth - (float)dif_width,transX,transX + redMtWidth);
						float fixTransY = getFixDragTrans(deltaY, (float)dif_height, viewHeight - (float)dif_height,transY,transY + redMtHeight);
						if (fixTransX != 0 || fixTransY != 0)
							matrix.postTranslate(fixTransX, fixTransY);
						// last only advances when the drag is applied, so a move outside the image
						// adds its offset to the next accepted delta.
						last.set(curr.x, curr.y);
					} else if(mode == ZOOM) {
						float newDist = spacing(event);
						float[] matrixValues = new float[9];
						matrix.getValues(matrixValues);
						saveScale = matrixValues[Matrix.MSCALE_X];
						if(saveScale < MaxScale) {
							isMaxScale = false;
						}else{
							isMaxScale = true;
						}
						if (newDist > 10f) {
							// Scaling restarts from the matrix saved at pinch start, so scale is
							// relative to the starting finger distance: 200 to 300 pixels gives
							// 1.5.
							matrix.set(savedMatrix);
							float scale = newDist / dist;
							// Zooming in only happens while the current x scale is below MaxScale,
							// and one step may pass it; zooming out is always allowed.
							if((matrixValues[Matrix.MSCALE_X] <= MaxScale && !isMaxScale)||scale<1){
								matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					touchX = event.getX();
					touchY = event.getY();
					mode = NONE;
					break;
				// Lifting any finger ends the gesture, and the remaining finger does not drag
				// until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					touchX = event.getX();
					touchY = event.getY();
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					dist = spacing(event);
					// Zoom mode needs a spread over 10 pixels, so dist is never near zero when it
					// later divides newDist.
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
		// Always consuming the event keeps the later MOVE and UP events of the gesture coming to
		// this listener.
		return true;
	}

	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object obj) {
		if(xmlType == XmlHandler.XmlType.TVWallSetting){
			if(isSuccess){
				TvWallIntentData tvWallIntentData = new TvWallIntentData();
				tvWallIntentData.fromActivity = TvWallSettingPlace.OverView;
				tvWallIntentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				tvWallIntentData.pageNumberInActivity = 0;

				Bundle b = new Bundle();
				Message msg = new Message();
				b.putParcelable("TVWall Data",tvWallIntentData);
				msg.what = 7;
				msg.setData(b);

				// On success loading is cancelled here and again by the message 6 below; only
				// failure shows the error.
				myHandler.sendMessage(msg);

				Intent intent = new Intent(this, TvWallList.class);
				intent.putExtra("TVWall Data",tvWallIntentData);
				startActivityForResult(intent, 0);
			}
			Message msg = new Message();
			msg.what = 6;
			msg.obj = isSuccess;
			myHandler.sendMessage(msg);
		}else if(xmlType == XmlHandler.XmlType.MessageEvent && isSuccess){
			// obj must be a String when present.
			if(obj == null)
				return;
			getMessage((String) obj);
		}
	}

	// Returns 0 when moving by delta would push the content past the allowed range on both edges
	private float getFixDragTrans(float delta, float MinRange, float MaxRange, float transX, float transEnd) {
		// Delta is passed only when the moved content still spans the whole range [MinRange,
		// MaxRange]; otherwise the move is dropped, not clamped. E.g. Min 50, Max 750, content
		// 0..1000: delta 30 gives 30..1030 and is kept, delta 60 gives 60..1060 and returns 0.
		// Assumes transX <= transEnd.
		if((transX + delta < MaxRange&&transEnd + delta < MaxRange)||(transX + delta > MinRange&&transEnd + delta > MinRange)){
			return 0;
		}
		return delta;
	}

	@Override
	public void onFinished(String s, boolean z) {
	}

	@Override
	public void onDialogFragmentReturnListener(String DialogTag, Intent data) {
		if(DialogTag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			Message msg = new Message();
			msg.what = 6;
			// true means message 6 only cancels loading and shows no error.
			msg.obj = true;
			myHandler.sendMessage(msg);
		}
	}
}
