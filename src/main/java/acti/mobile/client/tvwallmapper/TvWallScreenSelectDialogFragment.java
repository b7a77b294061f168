/*
 * Lets the user pick a screen cell on a TV wall and sends the current TV wall target to it.
 * onActivityCreated reads the "TVWall Data" parcelable from the arguments, builds the view and
 * fills the cells from DataManager's screen list. Tapping a cell either starts a TVWallSendAction
 * through the XmlHandler, whose result comes back through onFinished and MyHandler, or opens
 * TvWallLayoutSelect for further choice. Between pause and resume, the handler, the error-dialog
 * flag and the zoom state are kept as extras on the host activity's intent.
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
import acti.com.util.JLog;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ScreenInList;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Implements OnActionFinishedListener so that the XmlHandler can report the outcome of a send to
 * onFinished.
 */
public class TvWallScreenSelectDialogFragment extends CommonFragment implements OnActionFinishedListener {
    public static final String TAG = TvWallScreenSelectDialogFragment.class.getSimpleName();

    private DialogFragmentReturnListener mDialogFragmentReturnListener;
    private XmlHandler mXmlHandler;
    private TvWallIntentData intentData;

    private Context mContext;
    private TextView title, screenName;
    private ImageView back;
    private TvWallView tvWallViewer;
    private RelativeLayout titleFrame;
    /**
     * Message codes that onFinished posts to MyHandler to tell a successful send from a failed
     * one.
     */
    private final int SendSuccess = 0, SendFail = 1;
    private MyHandler mMyHandler;
    /**
     * Time in milliseconds of the last accepted cell tap; it starts at 0, so the first tap is
     * always far enough past it to be accepted.
     */
    private Long invokeListenerTime = 0l;

    private Intent intent = new Intent();
    private Bundle bundle = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.tvwall_screen_select, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a DataManager instance there is no screen list or target to show, so the host
        // activity is closed instead.
        if (DataManager.isInstanceNull()) {
            getActivity().finish();
        } else {
            Bundle data = getArguments();
            // The views, the cells and the handler are set up only when arguments were passed.
            if (data != null) {
                intentData = data.getParcelable("TVWall Data");

                initView();
                fillScreenData();
                // The handler is created with no Looper argument, so it binds to the thread
                // running this callback, and MyHandler's UI work runs there.
                mMyHandler = new MyHandler();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initView() {
        mContext = getActivity();
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        tvWallViewer = (TvWallView) findViewById(R.id.tvWallViewer);
        titleFrame = (RelativeLayout) findViewById(R.id.title_frame);

        // Configures the viewer so that focus covers the whole wall, taps reach tvWallViewListener
        // and cells are drawn as a screen layout.
        tvWallViewer.setFocusType(TvWallView.FocusType.Entire);
        tvWallViewer.setTvWallViewListener(tvWallViewListener);
        tvWallViewer.setIsScreenLayout(true);
        title.setText(getString(R.string.send_to_tv_wall));
        back.setOnClickListener(clickListener);
    }

    private void fillScreenData() {
        // A null or empty screen list returns early and leaves the viewer without cells.
        if (DataManager.getInstance().getScreenInList() == null || DataManager.getInstance().getScreenInList().size() <= 0) {
            return;
        }
        JLog.d("AlexChen", "fillScreenData size " + DataManager.getInstance().getScreenInList().size());
        Iterator<Map.Entry<String, ScreenInList>> iter = DataManager.getInstance().getScreenInList().entrySet().iterator();
        // The array is sized to the map, and count fills it in iteration order; for three screens
        // the slots 0, 1 and 2 are filled.
        TvWallMapper tvWallMapper[] = new TvWallMapper[DataManager.getInstance().getScreenInList().size()];
        int count = 0;
        while (iter.hasNext()) {
            ScreenInList value = iter.next().getValue();
            // Each ScreenInList is copied into a TvWallMapper carrying its layout, id, cell
            // rectangle edges, name and number.
            TvWallMapper tvMapper = new TvWallMapper(value.layoutproto);
            tvMapper.setScreenId(value.id);
            tvMapper.left = value.leftInScreen;
            tvMapper.top = value.topInScreen;
            tvMapper.right = value.rightInScreen;
            tvMapper.bottom = value.bottomInScreen;
            tvMapper.screenName = value.screenName;
            tvMapper.screenNumber = value.screenNumber;
            tvWallMapper[count] = tvMapper;
            count++;
        }

        tvWallViewer.setScreenCell(tvWallMapper);
    }

    private void adjustZoomByLastTouch() {
        // Restores the zoom that saveZoomStatus stored in the activity intent under TAG, when one
        // exists.
        if (getActivity().getIntent() != null && getActivity().getIntent().getParcelableExtra(TAG) != null) {
            TvWallZoomStatus prevZoomStatus = getActivity().getIntent()
                    .getParcelableExtra(TAG);
            tvWallViewer.setZoomStatus(prevZoomStatus.saveScale, prevZoomStatus.viewSize, prevZoomStatus.drawPoint);
        }
    }

    private void saveZoomStatus() {
        TvWallZoomStatus newZoomStatus = new TvWallZoomStatus();
        newZoomStatus.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
        newZoomStatus.viewSize = tvWallViewer.getZoomHandler().getViewSize();
        newZoomStatus.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();

        // Keeping the zoom on the activity's intent lets it outlive this fragment's stop and
        // resume while the activity stays alive.
        getActivity().getIntent().putExtra(TAG, newZoomStatus);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The touch timestamp is reset before the saved zoom is reapplied.
        tvWallViewer.resetTouchTimeStamp();
        adjustZoomByLastTouch();
        // Shows the failure dialog again if it was open when onPause recorded the flag.
        boolean isShowError = getActivity().getIntent()
                .getBooleanExtra("isShowError", false);
        if (isShowError) {
            showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), getResources()
                    .getString(R.string.sending_to_tv_wall_failed), null);
        }

        // Reuse the XmlHandler kept in the intent by onPause, if any
        mXmlHandler = (XmlHandler) getActivity().getIntent().getSerializableExtra("XmlHandler");
        if (mXmlHandler == null) {
            mXmlHandler = new XmlHandler();
        }
        // The listener is pointed at this instance each time, so a handler reused from the intent
        // reports to this fragment's onFinished.
        mXmlHandler.setListener(TvWallScreenSelectDialogFragment.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the handler and whether the error alert is showing, so onResume can pick both up
        // again.
        getActivity().getIntent().putExtra("XmlHandler", mXmlHandler);
        getActivity().getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
    }

    @Override
    public void onStop() {
        // The zoom is read from the viewer and saved before the superclass stops the fragment.
        saveZoomStatus();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back button closes the host activity; handleClick returns true for every view it gets.
     */
    private OnClickOnceListener clickListener = new OnClickOnceListener(mContext) {

        @Override
        protected boolean handleClick(View v) {
            if (v.getId() == R.id.back) {
                TvWallScreenSelectDialogFragment.this.getActivity().finish();
            }
            return true;
        }
    };

    private TvWallViewListener tvWallViewListener = new TvWallViewListener() {

        @Override
        public void onClickCell(int screenChannel, TvWallMapper tvWallMapper) {
            // Taps within 1500 ms of the last accepted one are dropped; with the last tap at
            // 10000, a tap at 11200 is ignored and one at 11600 goes through.
            if ((System.currentTimeMillis() - invokeListenerTime) <= 1500) {
                return;
            }

            // While a send is running, every tap is ignored.
            if (!mXmlHandler.isRunning()) {
                Element tvwallElement = DataManager.getInstance().getTVWallTarget();
                // Source and View targets are sent straight to the chosen cell; any other type
                // goes on to layout selection.
                if(tvwallElement.getStructType()==Element.StructType.Source||tvwallElement.getStructType()==Element.StructType.View) {
                    showLoading();
                    // The chosen cell's screen id, layout and rectangle are copied into intentData
                    // before the request is built.
                    intentData.ScreenId = tvWallMapper.getScreenId();
                    intentData.layoutproto = tvWallMapper.getLayoutproto();
                    intentData.rect = tvWallMapper.getRectString();
                    SitesListData server = DataManager.getInstance().getSitesListData();
                    TVWallSendAction sendAction = new TVWallSendAction();
                    // The send URL comes from the login host, port and the TV wall id, and the
                    // site's account and password go with it; this fragment receives the result.
                    sendAction.setCMSSourceParameter(UrlManager.getInstance().getSendToTVWallUrl(server.LoginHost, server.LoginPort, intentData.tvWallId), server.LoginAccount,
                            server.LoginPassword, TvWallScreenSelectDialogFragment.this);
                    // The tapped channel is sent as a string, together with the stream, the mode
                    // status, the current time and the display-mode flag from intentData.
                    sendAction.setData(intentData.ScreenId, String.valueOf(screenChannel), intentData.streamId, DetailView.Mode.getStatus(intentData.mode),
                            intentData.currentTime, intentData.hasDisplayMode);

                    TvWallScreenSelectDialogFragment.this.mXmlHandler.start(sendAction);
                    // The tap timestamp is set only after the send has started, which starts the
                    // 1500 ms window.
                    invokeListenerTime = System.currentTimeMillis();
                } else{
                    // Back is disabled while the layout screen is launched and enabled again after
                    // startActivityForResult has been called.
                    UIAdjuster.disableViewClick(back);
                    intentData.ScreenId = tvWallMapper.getScreenId();
                    intentData.layoutproto = tvWallMapper.getLayoutproto();
                    intentData.rect = tvWallMapper.getRectString();
                    intentData.screenName = tvWallMapper.screenName;
                    tvWallViewer.resetTouchTimeStamp();
                    cancelLoading();
                    // intentData goes under the same "TVWall Data" key that this fragment reads
                    // from its own arguments.
                    Intent intent = new Intent(getActivity(), TvWallLayoutSelect.class);
                    intent.putExtra("TVWall Data", intentData);
                    startActivityForResult(intent, 0);
                    invokeListenerTime = System.currentTimeMillis();
                    UIAdjuster.enableViewClick(back, clickListener);
                }
            }
        }
    };

    @Override
    public void onFinished(XmlHandler.XmlType type, boolean result, Object param) {
        // Turns the boolean result into a message, so the dialog and activity handling happen in
        // MyHandler on its thread.
        Message message = new Message();
        if (result) {
            message.what = SendSuccess;
            mMyHandler.sendMessage(message);
        } else {
            message.what = SendFail;
            mMyHandler.sendMessage(message);
        }
    }

    /**
     * Passes the send result to the main thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after the screen was closed has no activity or views to act on.
            if (!isAdded()) {
                return;
            }
            // The loading indicator is dismissed on both success and failure.
            cancelLoading();
            switch (msg.what) {
                case SendSuccess:
                    // On success the list paging is reset, and the handler is removed from the
                    // intent so that the next onResume creates a new one.
                    TvWallList.currentPageNumber = 0;
                    TvWallList.pageFirstIndexInList = 0;
                    getActivity().getIntent().removeExtra("XmlHandler");
                    // The page number and a "mapPage" of "0" are put on the intent that is
                    // returned with RESULT_OK.
                    getActivity().getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
                    getActivity().getIntent().putExtra("mapPage", "0");
                    // Clears the TV wall data held in DataManager now that the send has finished.
                    DataManager.getInstance().setTVWallData(null, null);
                    getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                    // Closes every activity of the send flow; when the flow started from OverView,
                    // DetailView is closed too.
                    AppManager.finishActivity(TvWallLayoutSelect.class);
                    AppManager.finishActivity(TvWallScreenSelect.class);
                    AppManager.finishActivity(TvWallList.class);
                    Log.e("sam", "onDialogFragmentReturnListener:");
                    switch (intentData.fromActivity) {
                        case OverView:
                            AppManager.finishActivity(DetailView.class);
                            break;
                    }
                    break;
                case SendFail:
                    showErrorMessage(getResources().getString(R.string.loginFailErrorTitle), getResources()
                            .getString(R.string.sending_to_tv_wall_failed), null);
                    break;
            }
            // Back is enabled again whatever the outcome.
            UIAdjuster.enableViewClick(back, clickListener);
        }
    }

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        // On back-key down, returns to the TvWallList fragment with the current intentData, but
        // only if that fragment is registered with DialogFragmentManager.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("TVWall Data", intentData);
            if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.TvWallList) != null)
                DialogFragmentManager.getInstance().changeFragment(DialogFragmentManager.FragmentType.TvWallList, DialogFragmentManager.Animator.PREVIOUS, bundle);

        }
    }

}
