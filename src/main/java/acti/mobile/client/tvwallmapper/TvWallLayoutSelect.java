/*
 * Hosts the cell picker for sending a stream to one TV wall screen. onCreate checks that
 * DataManager exists, then hands the "TVWall Data" parcel as arguments to a
 * TvWallLayoutSelectDialogFragment placed in fragment_container. The class also holds its own send
 * flow: a cell tap builds a TVWallSendAction for the XmlHandler, onFinished turns the reply into a
 * SendSuccess or SendFail message, and MyHandler either closes the TV wall activity chain with
 * RESULT_OK or shows the failure alert. The static showError flag and taskList are shared by every
 * instance, so an error or a pending task outlives a recreated activity.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallMapper;
import acti.com.tvwall.TvWallSettingHandler;
import acti.com.tvwall.TvWallView;
import acti.com.tvwall.TvWallZoomStatus;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.net.HttpURLConnection;

public class TvWallLayoutSelect extends JActivity implements OnActionFinishedListener{
	public static final String TAG = "TvWallLayoutSelect";
	
	private TvWallView tvWallViewer;
	private TextView title, screenName;
	private ImageView back;
	private RelativeLayout titleFrame;
	
	//for dialog and thread
	private static SparseArray<AsyncTask<Void, Void, Void>> taskList = new SparseArray<AsyncTask<Void, Void, Void>>();
	/**
	 * Static, so a failed send still counts as an open error after the activity is recreated; it
	 * is cleared on success and when the alert's button is pressed.
	 */
	private static boolean showError = false;
	
	//for TV wall setting
	private TvWallIntentData intentData;
	private String windowId;
	private final int SendSuccess = 0;
	private final int SendFail = 1;
	private MyHandler mMyHandler;
	private XmlHandler mXmlHandler;
	/**
	 * Time of the last accepted send in epoch milliseconds; the starting value 0 lets the first
	 * tap pass the 500 ms check.
	 */
	private Long invokeListenerTime = Long.valueOf(0);
	private DialogInterface.OnClickListener errorAlertListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showError = false;
		}
	};
	
	private TvWallViewListener tvWallViewListener = new TvWallViewListener() {
		
		@Override
		public void onClickCell(int index, TvWallMapper cellMapper) {
			// hasInternet is given the failure text; when it reports no connection, showError
			// becomes true and the else branch runs.
			showError = !hasInternet(R.string.sending_to_tv_wall_failed);
			// Sends only with a connection and at least 500 ms after the previous send; for
			// example, a second tap 300 ms after the first falls to the else branch, which only
			// re-enables back.
			if(!showError && System.currentTimeMillis() - invokeListenerTime > 500){
				// Back stays disabled until MyHandler handles the reply and re-enables it.
				UIAdjuster.disableViewClick(back);
				showLoading();
	    		SitesListData siteData = DataManager.getInstance().getSitesListData();
	    		TVWallSendAction mTVWallSendAction = new TVWallSendAction();
				// The URL is built from the logged-in site's host and port plus the wall id, and
				// this activity is the listener whose onFinished receives the result.
				mTVWallSendAction.setParameter(UrlManager.getInstance().getSendToTVWallUrl(siteData.LoginHost, siteData.LoginPort, intentData.tvWallId), siteData.LoginAccount, 
						siteData.LoginPassword, TvWallLayoutSelect.this);
				// The tapped cell index is sent as the window id, and the mode goes through
				// DetailView.Mode.getStatus first.
				mTVWallSendAction.setData(intentData.ScreenId, String.valueOf(index), intentData.streamId,
						DetailView.Mode.getStatus(intentData.mode), intentData.currentTime, intentData.hasDisplayMode);
				mXmlHandler.start(mTVWallSendAction);
				invokeListenerTime = System.currentTimeMillis();
				windowId = String.valueOf(index);
			}else{
				UIAdjuster.enableViewClick(back, clickListener);
			}
		}
	};
	
	private OnClickOnceListener clickListener = new OnClickOnceListener(this) {
		
		@Override
		protected boolean handleClick(View v) {
			if (v.getId() == R.id.back) {
				finish();
			}
			return true;
		}
	};
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Runs for both messages, so the loading indicator started in onClickCell is dismissed
			// whichever outcome arrives.
			cancelLoading();
			switch (msg.what) {
			case SendSuccess:
				TvWallList.currentPageNumber = 0;
				TvWallList.pageFirstIndexInList = 0;
				showError = false;
				// Removing the stored XmlHandler extra keeps it out of the intent returned by
				// setResult below, which carries the page number and map page "0".
				getIntent().removeExtra("XmlHandler");
				
				getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
				
				getIntent().putExtra("mapPage", "0");
				setResult(RESULT_OK, getIntent());
				// Closes the whole selection chain: this activity, the screen picker and the wall
				// list; when the flow began from OverView, DetailView is closed too, while from
				// DetailView it stays open.
				AppManager.finishActivity(TvWallLayoutSelect.class);
				AppManager.finishActivity(TvWallScreenSelect.class);
				AppManager.finishActivity(TvWallList.class);
				switch (intentData.fromActivity) {
					case OverView:
						AppManager.finishActivity(DetailView.class);
						break;
					case DetailView:
						break;
					default:
						break;
				}
				break;
			case SendFail:
				showError = true;
				showErrorMessage(null, getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
				break;
			}
			// Back is re-enabled after either outcome, undoing disableViewClick from onClickCell.
			UIAdjuster.enableViewClick(back, clickListener);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragment_layout);
		// DataManager supplies the site login used for sending; when it is gone, the activity
		// finishes instead of building the picker.
		if(DataManager.isInstanceNull())
			finish();
		else{
			// The parcel is passed on under the same key, which is where the fragment's
			// getArguments lookup expects it.
			intentData = getIntent().getParcelableExtra("TVWall Data");

			Bundle bundle = new Bundle();
			bundle.putParcelable("TVWall Data", intentData);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			TvWallLayoutSelectDialogFragment dialog = new TvWallLayoutSelectDialogFragment();
			dialog.setArguments(bundle);
			// commitAllowingStateLoss lets the replace go through even after state was saved; the
			// fragment is tagged with its class name.
			if(!dialog.isAdded()) {
				transaction.replace(R.id.fragment_container, dialog, dialog.getClass().getName());
				transaction.commitAllowingStateLoss();
			}
		}
	}
	
	
	public void initTvWall() {
		TvWallMapper data = new TvWallMapper(intentData.layoutproto);
		// rect must hold four comma-separated floats in the order left, top, right, bottom; for
		// example, "0,0,0.5,1" gives left 0, top 0, right 0.5 and bottom 1. Fewer parts throw
		// ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
		String[] rectStringArray = intentData.rect.split(",");
		data.left = Float.parseFloat(rectStringArray[0]);
		data.top = Float.parseFloat(rectStringArray[1]);
		data.right = Float.parseFloat(rectStringArray[2]);
		data.bottom = Float.parseFloat(rectStringArray[3]);
		// set cell
		data.screenName = intentData.screenName;
		tvWallViewer.setScreenCell(data);
	}

	
	
	private void showLastErrorAlert() {
        
        // Because showError is static, an alert left unanswered by an earlier instance is shown
        // again here.
        if (showError) {
            showErrorMessage(getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
        }
    }

	private void adjustZoomByLastTouch() {
    	
    	// Restores the scale, view size and draw point that saveZoomStatus stored in the intent
    	// under TAG; nothing happens when no status was saved.
    	if (getIntent() != null && getIntent().getParcelableExtra(TAG) != null) {
    		TvWallZoomStatus zoomStatus = getIntent().getParcelableExtra(TAG);
    		tvWallViewer.setZoomStatus(zoomStatus.saveScale, zoomStatus.viewSize, zoomStatus.drawPoint);
    	}
    }
	@Override
	protected void onStop() {
		super.onStop();
	}
	private void saveZoomStatus() {
		TvWallZoomStatus zoomStatus = new TvWallZoomStatus();
		zoomStatus.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
		zoomStatus.viewSize = tvWallViewer.getZoomHandler().getViewSize();
		zoomStatus.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
		getIntent().putExtra(TAG, zoomStatus);
	}
	
	private void stopLastTask(){
		// Cancels the task under key 0 with interruption allowed; the list itself is only cleared
		// in onPostExecute.
		if (taskList.size() > 0) {
			AsyncTask<Void, Void, Void> lastTask = taskList.get(0);
			lastTask.cancel(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Drawing, if a viewer exists, is stopped before the framework applies the new configuration.
		if (tvWallViewer != null) {
			tvWallViewer.stopDraw();
		}
		super.onConfigurationChanged(newConfig);
	}

	private void triggerTvWallCommend(String screenId,
			String windowId, String deviceIdInCMS) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			// Defaults to 400, which onPostExecute treats as failure; doInBackground replaces it
			// with the code returned by dispatchTvWallCellSetting.
			private int statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
			@Override
			protected void onPreExecute() {
				showLoading();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				statusCode = TvWallSettingHandler.dispatchTvWallCellSetting(
						intentData.tvWallId, screenId, windowId, deviceIdInCMS);
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				cancelLoading();
				switch (statusCode) {
				// A status of 200, 202 or 204 counts as success and closes the activity chain as
				// MyHandler does; every other code shows the failure alert.
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_ACCEPTED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					TvWallList.currentPageNumber = 0;
					TvWallList.pageFirstIndexInList = 0;
					showError = false;
					getIntent().putExtra("Current Page",
							intentData.pageNumberInActivity);
					setResult(RESULT_OK, getIntent());
					AppManager.finishActivity(TvWallLayoutSelect.class);
					AppManager.finishActivity(TvWallScreenSelect.class);
					AppManager.finishActivity(TvWallList.class);
					switch (intentData.fromActivity) {
						case OverView:
							AppManager.finishActivity(DetailView.class);
							break;
						case DetailView:
							break;
						default:
							break;
					}
					break;

				default:
					showError = true;
					handleError(getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
					break;
				}
				UIAdjuster.enableViewClick(back, clickListener);
				//release task list
				taskList.clear();
			}
		};
		task.execute();
		//add task list
		taskList.put(0, task);
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean success, Object object) {
		// A new Message per callback is handed to mMyHandler, so the UI work in handleMessage runs
		// on that handler's looper thread.
		Message msg = new Message();
		// A send reply and a set-current-time reply produce the same two messages; any other
		// XmlType is ignored.
		if(type == XmlHandler.XmlType.TVWallSend){
			if(success){
				msg.what = SendSuccess;
				mMyHandler.sendMessage(msg);
			}else{
				msg.what = SendFail;
				mMyHandler.sendMessage(msg);
			}
		}else if(type == XmlHandler.XmlType.TVWallSetCurrentTime){
			if(success){
				msg.what = SendSuccess;
				mMyHandler.sendMessage(msg);
			}else{
				msg.what = SendFail;
				mMyHandler.sendMessage(msg);
			}
		}
		
	}

	@Override
	public void onFinish() {
		
	}
}
