/*
 * Shows one TV wall screen as cells and sends the chosen stream to the tapped cell.
 * onActivityCreated reads the "TVWall Data" argument, binds the views and draws the screen. A tap
 * starts a TVWallSendAction on the XmlHandler, and its onFinished reply becomes a SendSuccess or
 * SendFail message for MyHandler. Success clears the TV wall data in DataManager and finishes the
 * TV wall activities; failure shows an alert. The XmlHandler and zoom state are parked in the host
 * activity's intent during onPause and onStop, then restored in onResume.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallMapper;
import acti.com.tvwall.TvWallView;
import acti.com.tvwall.TvWallZoomStatus;
import acti.com.util.JUtil;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

public class TvWallLayoutSelectDialogFragment extends CommonFragment implements OnActionFinishedListener{
	public static final String TAG = "TvWallLayoutSelectDialogFragment";

	/**
	 * Set from getActivity() in initView and used for the connectivity check when a cell is
	 * tapped.
	 */
	private Context mContext;
	private DialogFragmentReturnListener mDialogFragmentReturnListener;

	private TvWallView tvWallViewer;
	private TextView title, screenName;
	private ImageView back;
	private RelativeLayout titleFrame;

	//for dialog and thread
	private static SparseArray<AsyncTask<Void, Void, Void>> taskList = new SparseArray<AsyncTask<Void, Void, Void>>();
	/**
	 * Static, so showLastErrorAlert reshows a failure in a recreated fragment until the alert's
	 * button is pressed.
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
	 * Epoch milliseconds of the last accepted send; 0 lets the first tap through the 500 ms check.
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
			// A tap with no connection lands in the else branch and shows the failure alert.
			// A tap within 500 ms of the last send is ignored.
			showError = !JUtil.hasInternet(mContext);
			if(!showError && System.currentTimeMillis() - invokeListenerTime > 500){
				// Back stays disabled until MyHandler processes the reply; a tap inside the 500 ms
				// window changes nothing, so back remains disabled meanwhile.
				UIAdjuster.disableViewClick(back);
				showLoading();
	    		SitesListData siteData = DataManager.getInstance().getSitesListData();
	    		TVWallSendAction mTVWallSendAction = new TVWallSendAction();
				// The URL comes from the logged-in site's host and port plus the wall id, and this
				// fragment is the listener that receives onFinished.
				mTVWallSendAction.setCMSSourceParameter(UrlManager.getInstance().getSendToTVWallUrl(siteData.LoginHost, siteData.LoginPort, intentData.tvWallId), siteData.LoginAccount, 
						siteData.LoginPassword, TvWallLayoutSelectDialogFragment.this);
				// The tapped cell index is sent as the window id and is also kept in windowId.
				mTVWallSendAction.setData(intentData.ScreenId, String.valueOf(index), intentData.streamId,
						DetailView.Mode.getStatus(intentData.mode), intentData.currentTime, intentData.hasDisplayMode);
				mXmlHandler.start(mTVWallSendAction);
				invokeListenerTime = System.currentTimeMillis();
				windowId = String.valueOf(index);
			}else if(showError){
				showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), 
						getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
				UIAdjuster.enableViewClick(back, clickListener);
			}
		}
	};

	private OnClickOnceListener clickListener = new OnClickOnceListener(mContext) {

		@Override
		protected boolean handleClick(View v) {
			if (v.getId() == R.id.back) {
				getActivity().finish();
			}
			return true;
		}
	};

	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after the screen was closed has no activity or views to act on.
			if (!isAdded()) {
				return;
			}
			// Loading is dismissed for either message, ending the indicator shown in onClickCell.
			cancelLoading();
			switch (msg.what) {
			case SendSuccess:
				TvWallList.currentPageNumber = 0;
				TvWallList.pageFirstIndexInList = 0;
				showError = false;
				// Drops the XmlHandler that onPause parked in the activity intent; onResume
				// creates a new one when this extra is missing.
				getActivity().getIntent().removeExtra("XmlHandler");

				Intent mIntent = new Intent();
				mIntent.putExtra("Current Page", intentData.pageNumberInActivity);
				mIntent.putExtra("mapPage", "0");
				// Clears the TV wall data in DataManager, then finishes this activity, the screen
				// picker and the wall list; DetailView is also finished when the flow began from
				// OverView.
				DataManager.getInstance().setTVWallData(null, null);
				AppManager.finishActivity(TvWallLayoutSelect.class);
				AppManager.finishActivity(TvWallScreenSelect.class);
				AppManager.finishActivity(TvWallList.class);
				Log.e("tvwall", "onDialogFragmentReturnListener:");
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
				showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), 
						getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
				break;
			}
			// Back is re-enabled after either outcome.
			UIAdjuster.enableViewClick(back, clickListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.tvwall_screen_select, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(DataManager.isInstanceNull())
			getActivity().finish();
		else{
			Bundle args = getArguments();
			// Without arguments, no views are bound and mMyHandler stays null.
			if(args != null){
				intentData = args.getParcelable("TVWall Data");
				
				// The order matters: initTvWall draws into tvWallViewer, which initView binds
				// first, and the handler exists before any send can start.
				initView();
				initTvWall();
            	showLastErrorAlert();
				mMyHandler = new MyHandler();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	public void initView() {
		mContext = this.getActivity();

		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		tvWallViewer = (TvWallView) findViewById(R.id.tvWallViewer);
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);

		tvWallViewer.setFocusType(TvWallView.FocusType.EachCell);
		// Taps on the wall view reach tvWallViewListener.onClickCell with the cell index.
		tvWallViewer.setTvWallViewListener(tvWallViewListener);
		title.setText(getString(R.string.send_to_tv_wall));
		back.setOnClickListener(clickListener);
	}

	public void initTvWall() {
		TvWallMapper data = new TvWallMapper(intentData.layoutproto);
		// rect must hold four comma-separated floats as left, top, right, bottom; "0,0,0.5,1"
		// yields left 0, top 0, right 0.5 and bottom 1, while fewer parts or non-numeric text
		// throw.
		String[] rectStringArray = intentData.rect.split(",");
		data.left = Float.parseFloat(rectStringArray[0]);
		data.top = Float.parseFloat(rectStringArray[1]);
		data.right = Float.parseFloat(rectStringArray[2]);
		data.bottom = Float.parseFloat(rectStringArray[3]);
		// set cell
		data.screenName = intentData.screenName;
		tvWallViewer.setScreenCell(data);
	}

	private void adjustZoomByLastTouch() {
		// Restores the scale, view size and draw point saved by saveZoomStatus under TAG in the
		// activity intent; it is skipped when none was saved.
		if (getActivity().getIntent() != null && getActivity().getIntent().getParcelableExtra(TAG) != null) {
			TvWallZoomStatus zoomStatus = getActivity().getIntent().getParcelableExtra(TAG);
			tvWallViewer.setZoomStatus(zoomStatus.saveScale, zoomStatus.viewSize, zoomStatus.drawPoint);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		tvWallViewer.resetTouchTimeStamp();

        adjustZoomByLastTouch();
        // A task still held in the static taskList marks a dispatch in flight, so the loading
        // indicator is shown again.
        if (taskList.size() > 0) {
            showLoading();
        }
		// Reuses the XmlHandler parked by onPause, so a send started before a pause reports to
		// this fragment through setListener; a new handler is made when none was saved.
		if((mXmlHandler = (XmlHandler) getActivity().getIntent().getSerializableExtra("XmlHandler")) == null)
			mXmlHandler = new XmlHandler();
		mXmlHandler.setListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Parks the handler in the activity intent for the next onResume to pick up.
		getActivity().getIntent().putExtra("XmlHandler", mXmlHandler);
	}
	@Override
	public void onStop() {
		// save zoom status
		saveZoomStatus();
		super.onStop();
	}
	private void saveZoomStatus() {
		TvWallZoomStatus zoomStatus = new TvWallZoomStatus();
		zoomStatus.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
		zoomStatus.viewSize = tvWallViewer.getZoomHandler().getViewSize();
		zoomStatus.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
		// The snapshot goes into the activity intent under TAG, where adjustZoomByLastTouch reads
		// it on the next onResume.
		getActivity().getIntent().putExtra(TAG, zoomStatus);
	}

	private void showLastErrorAlert() {

		if (showError) {
			showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), 
					getResources().getString(R.string.sending_to_tv_wall_failed), errorAlertListener);
		}
	}

	private void stopLastTask(){
		if (taskList.size() > 0) {
			// Cancels the task under key 0 with interruption allowed; clearing the list is left to
			// the task's onPostExecute.
			AsyncTask<Void, Void, Void> lastTask = taskList.get(0);
			lastTask.cancel(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Requires initView to have bound tvWallViewer; drawing stops before super handles the new
		// configuration.
		tvWallViewer.stopDraw();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean success, Object object) {
		// Each callback gets a new Message, so handleMessage does the UI work on mMyHandler's
		// looper thread; send and set-current-time replies map to the same two outcomes.
		Message msg = new Message();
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
	protected void OnKeyBackistener(int keyCode, KeyEvent event) {
		// Acts on key-down only, so one back press triggers once; it returns to the
		// TvWallScreenSelect fragment with the PREVIOUS animation and the same wall data, but only
		// when a TvWallList fragment is registered.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("TVWall Data", intentData);
			if(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.TvWallList) != null)
				DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.TvWallScreenSelect, DialogFragmentManager.Animator.PREVIOUS, bundle);
		}
	}
}
