/*
 * Lets the user pick a screen on the chosen TV wall and either sends the target there or goes on
 * to layout selection. The activity hosts TvWallScreenSelectDialogFragment with the same "TVWall
 * Data" parcel. fillScreenData turns DataManager's screen map into TvWallMapper cells for the
 * TvWallView. A tapped cell sends directly when the target is a Source or View, and otherwise
 * opens TvWallLayoutSelect for a result. After a send, MyHandler resets TvWallList's shared page
 * state, returns the page number, and closes the chain of TV wall activities. The zoom state is
 * kept in this activity's own intent under TAG.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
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
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.TvWallViewListener;
import acti.xml.action.TVWallSendAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.UrlManager;

import java.util.Iterator;
import java.util.Map;

public class TvWallScreenSelect extends JActivity implements OnActionFinishedListener
{
	/**
	 * Also the extra key under which the zoom status is stored in this activity's intent.
	 */
	public static final String TAG = "TvWallScreenSelect";
	
	/**Handler object*/
	private MyHandler mMyHandler;
	
	/**XML processor*/
	private XmlHandler mXmlHandler;
	
	/**Constant*/
	private final int SendSuccess = 0, SendFail = 1;
	
	/**Variable*/
	private Long invokeListenerTime = 0L;
	
	/**Object*/
	private TvWallIntentData intentData;
	
	/**Layout*/
	private RelativeLayout titleFrame;
	private ImageView back;
	private TextView title, screenName;
	
	private TvWallView tvWallViewer;
	private Intent intent = new Intent();
	private Bundle bundle = new Bundle();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragment_layout);
		
		// With no DataManager instance the screen cannot be built, so the activity is finished.
		if(DataManager.isInstanceNull())
		{
			finish();
		}else
		{
			intentData = getIntent().getParcelableExtra("TVWall Data");
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("TVWall Data", intentData);
			
			
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			TvWallScreenSelectDialogFragment fragment = new TvWallScreenSelectDialogFragment();
			fragment.setArguments(bundle);
			if(!fragment.isAdded())
			{
				transaction.replace(R.id.fragment_container, 
						fragment, fragment.getClass().getName());
				transaction.commitAllowingStateLoss();
			}
		}		
	}
	
	
	/**
	 * Handles send results on the handler's thread; the loading spinner is dismissed and back is
	 * re-enabled on both outcomes.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			cancelLoading();
			
			switch(msg.what)
			{
				case SendSuccess:
					// Zeroing TvWallList's static page state means the next list opens on its
					// first page.
					TvWallList.currentPageNumber = 0;
					TvWallList.pageFirstIndexInList = 0;
					
					getIntent().removeExtra("XmlHandler");
					// The page number recorded in intentData is returned in the result intent,
					// with the "XmlHandler" extra removed first.
					getIntent().putExtra("Current Page", intentData.pageNumberInActivity);
					
					TvWallScreenSelect.this.setResult(Activity.RESULT_OK, getIntent());
					
					// Finishes the whole layout, screen and list chain; a flow that started from
					// OverView also closes DetailView.
					AppManager.finishActivity(TvWallLayoutSelect.class);
					AppManager.finishActivity(TvWallScreenSelect.class);
					AppManager.finishActivity(TvWallList.class);
					
					switch(intentData.fromActivity)
					{
						case OverView:
							AppManager.finishActivity(DetailView.class);
							break;
					}
					break;
					
				case SendFail:
					handleError(getResources().getString(R.string.sending_to_tv_wall_failed),
							null);
					break;
			}
			
			UIAdjuster.enableViewClick(back, clickListener);
		}
	}
	
	@Override
	public void onFinish() 
	{
		
	}

	/**
	 * Maps the send result onto SendSuccess or SendFail for MyHandler; actionType and actionData
	 * are not used.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType actionType, boolean success, Object actionData) 
	{
		Message message = new Message();
		if(success)
		{
			message.what = SendSuccess;
			mMyHandler.sendMessage(message);
		}else
		{
			message.what = SendFail;
			mMyHandler.sendMessage(message);
		}
	}
	
	/**
	 * 填入螢幕資料
	 */
	private void fillScreenData()
	{
		// A null or empty screen map leaves the viewer's cells as they are.
		if(DataManager.getInstance().getScreenInList() != null && DataManager.getInstance().getScreenInList().size() > 0)
		{
			JLog.d("ChrisTaylor", "fillScreenData size " + DataManager.getInstance().getScreenInList().size());
			
			Iterator<Map.Entry<String, ScreenInList>> iter = DataManager.getInstance().getScreenInList().entrySet().iterator();
			
			int count = 0;
			// The array is sized to the map, and each entry fills the next slot in iteration
			// order, so cell order follows the map's order.
			TvWallMapper[] mappers = new TvWallMapper[DataManager.getInstance().getScreenInList().size()];
			
			while(iter.hasNext())
			{
				ScreenInList value = iter.next().getValue();
				// Each cell copies the screen's layout, id, bounds, name and number from the
				// ScreenInList entry.
				TvWallMapper tvWall = new TvWallMapper(value.layoutproto);
				tvWall.setScreenId(value.id);
				tvWall.left = value.leftInScreen;
				tvWall.top = value.topInScreen;
				tvWall.right = value.rightInScreen;
				tvWall.bottom = value.bottomInScreen;
				tvWall.screenName = value.screenName;
				tvWall.screenNumber = value.screenNumber;
				
				mappers[count] = tvWall;
				count++;
			}
			
			tvWallViewer.setScreenCell(mappers);
		}
	}
	
	private TvWallViewListener tvWallViewListener = new TvWallViewListener()
	{
		@Override
		public void onClickCell(int position, final TvWallMapper mapper)
		{
			// A tap is taken only when at least 1500 ms have passed since the last accepted tap
			// and no request is running.
			if(System.currentTimeMillis() - invokeListenerTime > 1500 && !mXmlHandler.isRunning())
			{
				Element element = DataManager.getInstance().getTVWallTarget();
				
				// Source and View targets are sent straight to the tapped screen; any other target
				// type first goes to TvWallLayoutSelect to choose a layout.
				if(element.getStructType() == Element.StructType.Source || element.getStructType() == Element.StructType.View)
				{
					Log.e("danny","element.getStructType() :"+element.getStructType());
					showLoading();
					
					intentData.ScreenId = mapper.getScreenId();
					intentData.layoutproto = mapper.getLayoutproto();	
					intentData.rect = mapper.getRectString();	
					
					SitesListData siteListData = DataManager.getInstance().getSitesListData();
					
					TVWallSendAction action = new TVWallSendAction();
					action.setCMSSourceParameter(
							UrlManager.getInstance().getSendToTVWallUrl(siteListData.LoginHost, siteListData.LoginPort, intentData.tvWallId),
							siteListData.LoginAccount, siteListData.LoginPassword, TvWallScreenSelect.this);
					// The tapped cell position is sent as a string, together with the stream id,
					// the mode status, the current time and the display-mode flag from intentData.
					action.setData(intentData.ScreenId, String.valueOf(position),
							intentData.streamId, DetailView.Mode.getStatus(intentData.mode), intentData.currentTime, intentData.hasDisplayMode);
					mXmlHandler.start(action);
					
					
					invokeListenerTime = System.currentTimeMillis();
				} else
				{
					// Back is disabled while the next activity is being set up and re-enabled
					// after startActivityForResult.
					UIAdjuster.disableViewClick(back);
					
					intentData.ScreenId = mapper.getScreenId();
					intentData.layoutproto = mapper.getLayoutproto();	
					intentData.rect = mapper.getRectString();
					intentData.screenName = mapper.screenName;
					
					// The viewer's touch timestamp is reset and drawing stopped before leaving, so
					// it is not drawing in the background.
					tvWallViewer.resetTouchTimeStamp();
					tvWallViewer.stopDraw();
					
					Intent intent = new Intent(TvWallScreenSelect.this, TvWallLayoutSelect.class);
					intent.putExtra("TVWall Data", intentData);
					startActivityForResult(intent, 0);
					
					invokeListenerTime = System.currentTimeMillis();
					
					UIAdjuster.enableViewClick(back, clickListener);
				}
			}
		}
	};
	
	@Override
	protected void onStop() 
	{
		
		super.onStop();
		
	}
	
	/**
	 * Restores the scale, view size and draw point saved by saveZoomStatus, if a TvWallZoomStatus
	 * is in the intent.
	 */
	private void adjustZoomByLastTouch()
	{
		if (getIntent() != null && getIntent().getParcelableExtra(TAG) != null)
		{
			TvWallZoomStatus status = getIntent().getParcelableExtra(TAG);
			tvWallViewer.setZoomStatus(status.saveScale, status.viewSize, status.drawPoint);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Drawing is stopped before the framework handles the configuration change.
		tvWallViewer.stopDraw();
		
		super.onConfigurationChanged(newConfig);	
	}
	
	/**
	 * Reads the current zoom state from the viewer's zoom handler and puts it into this activity's
	 * intent, where adjustZoomByLastTouch can read it back.
	 */
	private void saveZoomStatus()
	{
        TvWallZoomStatus status = new TvWallZoomStatus();
        status.saveScale = tvWallViewer.getZoomHandler().getSaveScale();
        status.viewSize = tvWallViewer.getZoomHandler().getViewSize();
        status.drawPoint = tvWallViewer.getZoomHandler().getDrawPoint();
        getIntent().putExtra(TAG, status);
	}
	
	private OnClickOnceListener clickListener = new OnClickOnceListener(this)
	{
		@Override
		protected boolean handleClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.back:
					finish();
					break;
			}
			
			return true;
		}
	};
}
