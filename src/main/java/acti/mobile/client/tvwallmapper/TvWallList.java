/*
 * Shows a paged list of TV walls inside a TvWallListDialogFragment and moves on to screen
 * selection for the wall the user taps. The fragment gets the parcelable intent data under "TVWall
 * Data". Once the counter listener reports how many rows fit on a page, the page data, adapter and
 * indicator are rebuilt and the last viewed page is restored. Tapping a live wall starts a
 * screen-list request through the XML handler. onFinished turns the outcome into a handler
 * message, which either opens TvWallScreenSelect or shows an error. The static page fields are
 * shared with TvWallScreenSelect, which resets them to zero after a send.
 */
package acti.mobile.client.tvwallmapper;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.genview.GeneralPageAdapter;
import acti.com.genview.PagerAdapterListener;
import acti.com.tvwall.TVWallItemInList;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallListContent;
import acti.com.tvwall.TvWallListData;
import acti.com.tvwall.TvWallListDialogFragment;
import acti.com.util.JDialog;
import acti.com.util.JLog;
import acti.com.util.JUtil;
import acti.com.util.ListItemCounter;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.data.struct.TvWall;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.MyViewPager;
import acti.tool.view.ViewPageIndicator;
import acti.xml.action.TVWallScreenListAction;
import acti.xml.action.XmlHandler;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zendeza.data.UrlManager;

public class TvWallList extends JActivity implements OnActionFinishedListener
{
	/**Handler object*/
	private MyHandler mMyHandler;
	
	/**XML processor*/
	private XmlHandler mXmlHandler;
	
	/**Constant*/
	private final int Success = 0, Fail = 1;
	
	/**Variable*/
	private Long invokeListenerTime = 0L;
	
	/**Object*/
	private ViewPageIndicator indicator;
	private MyViewPager pager;
	private GeneralPageAdapter pagerAdapter;
	/**
	 * Static, so the page data outlives a single activity instance; it is created once in the
	 * static block and cleared before each rebuild.
	 */
	private static SparseArray<TvWallListData> pagerData;
	
	/**Object*/
	private TvWallListContent listContent;
	private TvWallIntentData intentData;
	private ListItemCounter counter;
	
	/**
	 * Static so the position survives recreation and can be reset from TvWallScreenSelect;
	 * pageFirstIndexInList is the list index of the first row on the current page, and
	 * currentPageNumber is derived from it.
	 */
	public static int pageFirstIndexInList = 0, currentPageNumber = 0;
	
	/**Layout*/
	private RelativeLayout titleFrame;
	private ImageView back;
	private TextView title;
	
	static
	{
		pagerData = new SparseArray<TvWallListData>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragment_layout);
		
		// Without the shared DataManager there is no wall data to show, so the activity closes at
		// once; mMyHandler is still created below.
		if(DataManager.isInstanceNull())
		{
			finish();
		} else
		{
			intentData = getIntent().getParcelableExtra("TVWall Data");
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("TVWall Data", intentData);
			
			
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			TvWallListDialogFragment fragment = new TvWallListDialogFragment();
			fragment.setArguments(bundle);
			if(!fragment.isAdded())
			{
				transaction.replace(R.id.fragment_container, 
						fragment, fragment.getClass().getName());
				// Allowing state loss lets the commit go through even if the activity state was
				// already saved.
				transaction.commitAllowingStateLoss();
			}
		}
		
		mMyHandler = new MyHandler();
	}
	
	/**
	 * Runs the request results on the thread that created the handler, so onFinished can be called
	 * from another thread and the UI is still touched safely.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				// List interaction is re-enabled before TvWallScreenSelect is started for a result
				// with the same intent data, which by now holds the chosen wall id and index.
				case Success:
					adjustListStatus(true);
					
					Intent intent = new Intent(TvWallList.this, TvWallScreenSelect.class);
					intent.putExtra("TVWall Data", intentData);
					startActivityForResult(intent, 0);
					
					cancelLoading();
					break;
					
				case Fail:
					// Re-syncs the indicator to the saved page and drops any partial screen data
					// from DataManager, so the next screen does not use stale screens.
					indicator.adjustPageIndicator(currentPageNumber);
					adjustListStatus(true);
					
					DataManager.getInstance().setScreenInList(null);
					
					handleError(getResources().getString(
							R.string.unable_to_retrieve_screen_layouts),
							null);
					cancelLoading();
					break;
			}
		}
	}

	/**
	 * Maps the request result onto Success or Fail and hands it to MyHandler; actionType and
	 * actionData are not used.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType actionType, boolean success, Object actionData) 
	{
		Message message = new Message();
		if(success)
		{
			message.what = Success;
			mMyHandler.sendMessage(message);
		} else
		{
			message.what = Fail;
			mMyHandler.sendMessage(message);
		}
	}
	
	/**
	 * 重建分頁清單資料
	 */
	private void prepareListData()
	{
		// The pages are regrouped from scratch for the current rows-per-page count, so stale pages
		// built for another count are dropped first.
		pagerData.clear();
		listContent.prepareListData(pagerData, itemNumber);
	}
	
	/**
	 * Fires once the row count per page is known; it sizes the rows, rebuilds pages when a wall
	 * list exists, and attaches a fresh adapter and indicator.
	 */
	private ListItemCounter.ListItemCounterListener counterListener = new ListItemCounter.ListItemCounterListener()
	{
		@Override
		public void receiveCount(int number) 
		{
			itemNumber = number;
			listContent.setListHeight(getItemHeight(itemNumber));
			
			JLog.d("ChrisTaylor", "ListItemCounterListener itemNumber " + itemNumber);
			
			if(DataManager.getInstance().getTvWallList() != null)
				prepareListData();
			
			pagerAdapter = new GeneralPageAdapter(pagerData, adapterListener);
			
			pager.setAdapter(pagerAdapter);	
			indicator.setViewPager(pager);
			indicator.initPageIndex();
			
			// The page is recomputed from the first visible item, so a change in rows per page or
			// orientation still lands on the page holding that item.
			revertPageNumberByFirstItem();

			pager.setCurrentItem(currentPageNumber);
			indicator.adjustPageIndicator(currentPageNumber);
			// The page-change listener is attached last, so the programmatic page changes above do
			// not overwrite pageFirstIndexInList.
			indicator.setOnPageChangeListener(onPageChangeListener);
		}
	};
	
	/**
	 * true enables paging, list interaction and the back button; false locks all three while a
	 * request is in flight.
	 */
	private void adjustListStatus(boolean status)
	{
		pager.setScroll(status);
		
		UIAdjuster.adjustListStatus(pager, status);
		
		if(status)
			UIAdjuster.enableViewClick(back, clickListener);
		else
			UIAdjuster.disableViewClick(back);
	}
	
	/**
	 * Rows per page as reported by the counter; 0 until the first report.
	 */
	private int itemNumber = 0;
	
	private PagerAdapterListener adapterListener = new PagerAdapterListener() 
	{
		@Override
		public Object instantiateItems(View container, int position) 
		{
			// Each page view is built from pagerData for its position and added to the pager
			// itself before it is returned as the page key.
			View view = listContent.getContentView(pagerData, position);
			
			pager.addView(view);
			
			return view;
		}
	};
	
	private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position) 
		{
			// Records the new page and saves its first item index for later restores.
			currentPageNumber = position;
			settingResumePageNumber();
		}
	};
	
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

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			TVWallItemInList item = (TVWallItemInList)parent.getAdapter().getItem(position);
			
			// The wall is looked up in DataManager by its id as a string key.
			TvWall wall = DataManager.getInstance().getTvWallList().get(item.id + "");
			
			// Only live walls (live == 1) start a request; a second tap within 500 ms of the last
			// accepted one is ignored.
			if(wall.live == 1 && System.currentTimeMillis() - invokeListenerTime > 500)
			{
				if(JUtil.hasInternet(TvWallList.this))
				{
					showLoading();
					adjustListStatus(false);
					
					TVWallItemInList wallItem = (TVWallItemInList)parent.getAdapter().getItem(position);
					
					// The chosen wall's index and id are stored in intentData, which is passed on
					// to TvWallScreenSelect when the request succeeds.
					intentData.selectIndexInTotal = wallItem.indexInTotal;
					intentData.tvWallId = wallItem.id + "";
					
					SitesListData siteListData = DataManager.getInstance().getSitesListData();
					
					TVWallScreenListAction action = new TVWallScreenListAction();
					action.setParameter(
							UrlManager.getInstance().getTVWallScreenListUrl(siteListData.LoginHost, siteListData.LoginPort, intentData.tvWallId),
							siteListData.LoginAccount, siteListData.LoginPassword, TvWallList.this);
					// The result arrives in onFinished, since this activity was passed as the
					// listener.
					mXmlHandler.start(action);	
				} else
				{
					handleError(getResources().getString(
							R.string.unable_to_retrieve_screen_layouts),
							null);
					adjustListStatus(true);
				}
				
				// The timestamp is set even when there is no internet, so the 500 ms window also
				// applies to the error path.
				invokeListenerTime = System.currentTimeMillis();
			} else if(wall.live != 1)
			{
				
				JDialog.showMessage(TvWallList.this, R.string.loginFailErrorTitle, R.string.unable_to_retrieve_screen_layouts);
			}
		}
	};
	
	/**
	 * Inverse of settingResumePageNumber: integer division gives the page holding the saved first
	 * item. In landscape a page holds twice as many items. Example: first index 25 with 10 rows
	 * gives page 2 in portrait and 25/20 = 1 in landscape. Any other orientation leaves the page
	 * unchanged.
	 */
	private void revertPageNumberByFirstItem()
	{
		if (this.itemNumber > 0)
		{
			int ori = getResources().getConfiguration().orientation;

			switch (ori)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				currentPageNumber = pageFirstIndexInList / itemNumber;
				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				currentPageNumber = pageFirstIndexInList / (itemNumber*2);
				break;
			}
		} else
			currentPageNumber = 0;
	}
	
	/**
	 * Stores the index of the first item on the current page. Example: page 2 with 10 rows gives
	 * 20 in portrait and 40 in landscape.
	 */
	private void settingResumePageNumber()
	{
		int ori = getResources().getConfiguration().orientation;  
		
        switch (ori) 
        {  
            case Configuration.ORIENTATION_PORTRAIT:  
            	pageFirstIndexInList = itemNumber*currentPageNumber;
                break;
            
            case Configuration.ORIENTATION_LANDSCAPE:  
            	pageFirstIndexInList = itemNumber*2*currentPageNumber;
                break;
        }  
	}
	
	/**
	 * Stretches the 55 dp base row so that rows plus 1 dp dividers fill the pager. Integer math is
	 * used throughout, and itemNum must be positive.
	 */
	private int getItemHeight(int itemNum)
	{
		int itemHeight = JUtil.dip2px(this, 55);
		int pagerHeight = pager.getHeight();
		
		// Adds an equal share of the leftover pixels to each row, then takes off one divider.
		// Example at 1 px per dp: pager 600, 10 rows gives (600 - 9) % 55 = 41, 41 / 10 = 4, so 55
		// + 4 - 1 = 58.
		return itemHeight + ((pagerHeight-((itemNum-1) * (JUtil.dip2px(this, 1)))) % itemHeight)/itemNum - JUtil.dip2px(this, 1);
	}
}
