/*
 * Shows the devices of a chosen scope (all, one source or one view) as tabbed snapshot pages, one
 * tab per device category, each page a TabSnapShotFragment held by the inner pager adapter.
 * onCreate reads the scope and an optional element index from the intent, initShow wires the views
 * and initTabLayout builds the tabs. setElementPosition then selects a tab and scrolls its
 * fragment to an element; links, search results, returned elements and pending notifications all
 * use it. A static switch mode sets the snapshot layout and is saved through DataSave when leaving
 * for list or map mode. The global menu can start push video or fetch TV wall settings through an
 * XmlHandler, whose result reaches onFinished and is relayed through MyHandler.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DataManager.Type;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.TabItem;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.G_Map;
import acti.mobile.client.PushVideo;
import acti.mobile.client.SearchActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.Adapter.ChannelPreviewAdapter;
import acti.tool.Adapter.PagerGridLayoutManager;
import acti.tool.DataSave.DataSave;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.PageChangeListener;
import acti.tool.view.CustomVPager;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendeza.data.UrlManager;
import com.google.android.gms.maps.MapFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the listener for clicks, the global menu (onItemClick), XML request completion
 * (onFinished), notification sending, dialog-fragment returns, ViewPager page changes and the
 * fragments' page text and switcher callbacks.
 */
public class ChannelPreviewActivity extends JActivity implements View.OnClickListener,
		GlobalMenuListListener, OnActionFinishedListener, NotificationSendedListener,
		DialogFragmentReturnListener, ViewPager.OnPageChangeListener, PageChangeListener {
	/**
	 * Intent extra key for an index into DataManager's element list, where -1 or absent means no
	 * jump. initShow reads it to select and scroll to that element, and the list-mode launch
	 * writes the current fragment's scroll item under the same key.
	 */
	public static final String CHANNEL_PREVIEW_LINK = "CHANNEL_PREVIEW_LINK";
	private Context mContext;
	private TextView title;
	private CustomVPager pager;
	private RelativeLayout titleFrame;
	private GlobalMenuList mGlobalMenuList;
	private ImageButton menu;
	private ImageView back, channel_preview_switch, channel_preview_search, channel_preview_switcher_2, channel_preview_switcher_3, channel_preview_switcher_4;
	private RelativeLayout mapLayout, mTabLayout_contnt;
	private TabLayout mTabLayout;
	private XmlHandler mXmlHandler;
	private MyHandler myHandler;
	private Configuration mConfig;
	private UserDefinedItem mUserDefinedItem;
	private ArrayList<Element> elementList;
	private int mLinkUserItemIndex;
	/**
	 * Message codes for MyHandler. Only CANCEL_LOAGING and CreateDialogFragment are acted on;
	 * onPause also removes START_SHOW and may post PAUSE, which the handler ignores.
	 */
	private final int START_SHOW = 0;
	private final int CANCEL_LOAGING = 1;
	private final int CreateDialogFragment = 2;
	private final int RESUME_SHOW = 3;
	private final int PAUSE = 4;
	private final int SCROLL_PAGE = 5;
	private boolean canAction;
	private int notifiChannelIndex;
	private ChannelPreviewAdapter mChannelPreviewAdapter;
	private RecyclerView mRecyclerView;
	private PagerGridLayoutManager layoutManager;
	private SharedPreferences sharedPreferences;
	private SingleDialog singleDialog;
	private TextView pageIndicator;
    private int pageIndex = -1;
    private int TotalPage = 0;
    private Object canActionLock = new Object();
    private boolean ScrollCheck = false;
	/**
	 * Static, so the chosen layout mode is shared by every instance of this activity.
	 * SetSwitchlayout and onHide20SwitchListener are the code here that changes it.
	 */
	public static SwitchMode mSwitchMode = SwitchMode.SIMPLE_MODE;
    /**
     * Static gate read by dispatchTouchEvent. onConfigurationChanged clears it, and nothing in
     * this class sets it back to true.
     */
    public static boolean canScroll = true;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.channel_preview_activity_layout);

		// Without DataManager there is nothing to show, so the activity closes before any view is
		// wired.
		if (DataManager.isInstanceNull()) {
			finish();
		} else {
			// A null element list requests an app restart, yet execution still continues into
			// initShow below.
			if(DataManager.getInstance().getElementList() == null) {
				JUtil.restartApp( this );
			}
			mUserDefinedItem = getIntent().getParcelableExtra("UserDefinedItem");

			// The default of -1 means there is no element to jump to.
			mLinkUserItemIndex = getIntent().getIntExtra(CHANNEL_PREVIEW_LINK, -1);
			initShow();
		}
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While canScroll is false, every touch is consumed here and never reaches the pager, tabs
        // or buttons.
        if (canScroll) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

	/**
	 * Builds the menu, finds the views, applies the switch mode and builds the tabs.
	 * onActivityResult calls it again after the scope changes, so each call replaces the handler,
	 * dialog, menu and click listeners.
	 */
	private void initShow() {
		// The menu's scope comes from the SourceId and ViewId extras.
		mGlobalMenuList = GlobalMenuFactory.getInstance().createOverViewMenu(this, this,
				getIntent().getStringExtra("SourceId"), getIntent().getStringExtra("ViewId"));
		mContext = this;
		myHandler = new MyHandler();
		singleDialog = new SingleDialog(mContext);
		elementList = DataManager.getInstance().getElementList();
		title = (TextView) findViewById(R.id.title);
		titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
		back = (ImageView) findViewById(R.id.back);
		pager = (CustomVPager) findViewById(R.id.pager);
        mConfig = getResources().getConfiguration();
        pager.addOnPageChangeListener(this);
		back.setOnClickListener(this);

		title.setText(getIntent().getStringExtra("Title"));
		menu = (ImageButton) findViewById(R.id.global_menu);
		menu.setOnClickListener(this);

		// hide GlobalMenu if Menu empty
		if (mGlobalMenuList.getData() == null || mGlobalMenuList.getData().size() == 0) {
			menu.setVisibility(View.GONE);
		} else if (mGlobalMenuList.getData().size() == 1) {
			// With exactly one entry, the button shows that entry's icon, and onClick runs the
			// entry directly instead of opening the list.
			menu.setBackgroundResource( mGlobalMenuList.getData().get(0).icon);
		}
		mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
		mTabLayout_contnt = (RelativeLayout) findViewById(R.id.tab_layout_content);
        pageIndicator = (TextView) findViewById(R.id.page_number);
		channel_preview_switch = (ImageView) findViewById(R.id.channel_preview_switch);
		channel_preview_search = (ImageView) findViewById(R.id.channel_preview_search);
		channel_preview_switch.setOnClickListener(this);
		channel_preview_search.setOnClickListener(this);
        channel_preview_switcher_2 = (ImageView) findViewById(R.id.channel_preview_switcher_2);
        channel_preview_switcher_3 = (ImageView) findViewById(R.id.channel_preview_switcher_3);
        channel_preview_switcher_4 = (ImageView) findViewById(R.id.channel_preview_switcher_4);
        channel_preview_switcher_2.setOnClickListener(this);
        channel_preview_switcher_3.setOnClickListener(this);
        channel_preview_switcher_4.setOnClickListener(this);
        // Passes the static mode, but a mode saved in DataSave before the last finish takes
        // precedence and is consumed there.
        SetSwitchlayout(mSwitchMode);
		initTabLayout();
		// On cloud servers the menu button keeps its space but is hidden (INVISIBLE, not GONE),
		// overriding the visibility chosen above.
		if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cloud) {
			menu.setVisibility(View.INVISIBLE);
		}
		// The jump must follow initTabLayout, because setElementPosition reads the adapter's tab
		// list and selects tabs in mTabLayout.
		if (mLinkUserItemIndex != -1) {
			// jump to the element passed in with CHANNEL_PREVIEW_LINK
			setElementPosition(elementList.get(mLinkUserItemIndex));
		}
		
		if (changeGoogleMap != 0) {
			getIntent().putExtra("changeGoogleMapView", 0);
		}
	}

	/**
	 * Rebuilds tabs and pages from scratch, dropping any tabs from an earlier call.
	 */
	private void initTabLayout() {
		mTabLayout.removeAllTabs();
		ArrayList<TabItem> mTabItems = new ArrayList<TabItem>();
		// A View scope gets a single View tab and the tab strip is hidden. Any other scope gets
		// one tab per device category found in elementList.
		if(mUserDefinedItem.getType() == Type.View) {
			TabItem item = new TabItem();
			item.setTabItemDeviceType(TabItem.TabItemDeviceType.View);
			mTabItems.add(item);
			mTabLayout_contnt.setVisibility(View.GONE);
		} else {
			mTabLayout_contnt.setVisibility(View.VISIBLE);
			// Example: elements [camera, door, camera, POS] yield Camera, AccessControl and Pos
			// tabs, because the contains check, based on TabItem equality, drops the second
			// camera.
			for (Element element : elementList) {
				TabItem item = new TabItem();
				// Each category gets a fixed sequence before the sort: Camera 1, Door 2,
				// NetworkDIO 3, LicensePlate 4, POS 5, Park 6. Other struct types and other
				// extended-device types add no tab.
				switch (element.getStructType()) {
					case POS:
						item.setSequence(5);
						item.setTabItemDeviceType(TabItem.TabItemDeviceType.Pos);
						if (!mTabItems.contains(item)) {
							mTabItems.add(item);
						}
						break;
					case ExtendedDevice:
						ExtendedDevice extendedDevice = (ExtendedDevice)element;
						if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
							item.setSequence(4);
							item.setTabItemDeviceType(TabItem.TabItemDeviceType.LicensePlate);
							if (!mTabItems.contains(item)) {
								mTabItems.add(item);
							}
						} else if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
							item.setSequence(3);
							item.setTabItemDeviceType(TabItem.TabItemDeviceType.NetworkDIO);
							if (!mTabItems.contains(item)) {
								mTabItems.add(item);
							}
						} else if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
							item.setSequence(2);
							item.setTabItemDeviceType(TabItem.TabItemDeviceType.AccessControl);
							if (!mTabItems.contains(item)) {
								mTabItems.add(item);
							}
						} else if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
							item.setSequence(6);
							item.setTabItemDeviceType(TabItem.TabItemDeviceType.Park);
							if (!mTabItems.contains(item)) {
								mTabItems.add(item);
							}
						}
						break;
					case Device:
						item.setTabItemDeviceType(TabItem.TabItemDeviceType.Camera);
						item.setSequence(1);
						if (!mTabItems.contains(item)) {
							mTabItems.add(item);
						}
						break;
					default:
						break;
				}
			}
		}
		// Sorts with TabItem's natural ordering, so tab order follows the category and not the
		// order of the elements.
		Collections.sort(mTabItems);
		
		List<Fragment> fragmentList = new ArrayList<Fragment>();
        for (TabItem item:mTabItems) {
			// One fragment per tab, each given the pager and the current scope.
			TabSnapShotFragment fragment = TabSnapShotFragment.newInstance(item.toString(), mUserDefinedItem);
			fragment.setViewPager(pager);
            fragmentList.add(fragment);
        }
        
		// The adapter keeps these exact instances, so getItem(i) elsewhere in this class returns
		// the same fragment object that backs page i.
		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), this, mTabItems, fragmentList);
		mMyFragmentPagerAdapter = fragmentPagerAdapter;
		pager.setAdapter(fragmentPagerAdapter);
		// With the limit equal to the tab count, ViewPager does not detach any page while the user
		// moves between tabs.
		pager.setOffscreenPageLimit(mTabItems.size());

        // With no recognised category there are no pages, and getItem on the empty list would
        // throw, so the listener hookup is skipped.
        if (mMyFragmentPagerAdapter != null && !fragmentList.isEmpty()) {
            mCurrentFragment = (TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(pager.getCurrentItem());
            mCurrentFragment.setPageChangeListener(this);
        }

		mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.default_orange_text_color));
		// setupWithViewPager recreates the tabs from getPageTitle, so the custom tab views must be
		// applied after it.
		mTabLayout.setupWithViewPager(pager);
		for (int i = 0; i < mTabItems.size(); i++) {
			TabLayout.Tab mTabAt = mTabLayout.getTabAt(i);
			if (mTabAt != null) {
				// Inflated without attaching, because setCustomView places the view inside the
				// tab.
				View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item_layout, mTabLayout, false);
				TextView tx = tabView.findViewById(R.id.tab_tx);
				tx.setText(mTabItems.get(i).toString());

				mTabAt.setCustomView(tabView);
			}
		}
	}

    @Override
    public void onPageChangeListener(String text) {
        pageIndicator.setText(text);
    }

    @Override
    public void onHide20SwitchListener(boolean hide20Switch, SwitchMode preSwitchMode) {
        if (hide20Switch)
            channel_preview_switcher_4.setVisibility(View.VISIBLE);
        else {
            if (preSwitchMode == SwitchMode.TRIPLE_MODE)
                mSwitchMode = SwitchMode.DOUBLE_MODE;
            channel_preview_switcher_4.setVisibility(View.INVISIBLE);
            // Re-applies the button selection; a mode saved in DataSave would win here too.
            SetSwitchlayout(mSwitchMode);
        }
    }


    /**
     * Pager adapter over prebuilt fragments. The page count follows tabItems, so tabItems and the
     * fragment list must stay the same length.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> list;
		private ArrayList<TabItem> tabItems;
		private Context context;
		public MyFragmentPagerAdapter(FragmentManager fm, Context context, ArrayList<TabItem> mTabItems, List<Fragment> fragmentList) {
			super(fm);
			this.context = context;
			this.tabItems = mTabItems;
			this.list = fragmentList;
		}

		@Override
		public Fragment getItem(final int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).hashCode();
		}

		@Override
		public int getCount() {
			return tabItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabItems.get(position).toString();
		}

		public ArrayList<TabItem> getTabItems() {
		    return tabItems;
        }
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}
	/**
	 * Fragment of the selected page. It alone is registered as the PageChangeListener, and onPause
	 * and onResume stop its display.
	 */
	private TabSnapShotFragment mCurrentFragment;

	@Override
	public void onPageSelected(int position) {
		// Detaching the old fragment first keeps a background tab from overwriting the indicator.
		// The indicator then shows the new fragment's current page text.
		if (mCurrentFragment != null) {
            mCurrentFragment.setPageChangeListener(null);
        }
		mCurrentFragment = (TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(position);
		mCurrentFragment.setPageChangeListener(this);
        pageIndicator.setText(mCurrentFragment.getPageIndicator());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		canScroll = false;
		mConfig = newConfig;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The guard keeps the selected position within the tab count before that tab is
			// re-selected.
			if (mTabLayout.getTabCount() > mTabLayout.getSelectedTabPosition()) {
				TabLayout.Tab selectTab = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition());
				selectTab.select();
			}
			if (!channel_preview_switcher_2.isSelected()) {
				SetSwitchlayout(SwitchMode.DOUBLE_MODE);

				if (mMyFragmentPagerAdapter != null) {
					for (int i = 0; i < mMyFragmentPagerAdapter.getTabItems().size(); i++) {
						TabSnapShotFragment fragment = (TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i);
						if (fragment != null) {
							fragment.setViewSwitch(3, 4);
						}
					}
				}
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (mTabLayout.getTabCount() > mTabLayout.getSelectedTabPosition()) {
				TabLayout.Tab selectTab = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition());
				selectTab.select();
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		// Stops the visible fragment and drops queued start and cancel messages. It then stashes
		// the XmlHandler and whether the error dialog is open in the activity's own intent, so
		// onResume can restore them.
		super.onPause();
		if (mCurrentFragment != null) {
            mCurrentFragment.stopShow();
        }

		if (myHandler != null) {
			myHandler.removeMessages(START_SHOW);
			myHandler.removeMessages(CANCEL_LOAGING);
			// PAUSE is sent only when the current orientation equals the stored orientation value;
			// MyHandler has no case for it.
			if (getResources().getConfiguration().orientation == orientation) {
				myHandler.sendEmptyMessage(PAUSE);
			}
		}
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
		// Dismisses the popup menu so it does not outlive the paused screen.
		mGlobalMenuList.dismiss();
	}

	/**
	 * Finds an element's position in a view's child list. GoogleMap elements are compared with
	 * GoogleMapView.equals; others must match on id, name and struct type. Example: a match at
	 * child index 3 returns 3, and no match returns -1.
	 */
	private int getChildListIndex(String ViewId, Element element) {
		for (int i = 0; i < DataManager.getInstance().getView(ViewId).getChildList().size(); i++) {
			Element browseElement = DataManager.getInstance().getView(ViewId).getChildList().get(i).getElement();
			if (element.getStructType() == StructType.GoogleMap && browseElement.getStructType() == StructType.GoogleMap) {
				if (((GoogleMapView) element).equals(((GoogleMapView) browseElement))) {
					return i;
				}
			} else if (browseElement != null && browseElement.getId() != null && element.getId() != null
					&& browseElement.getId().equals(element.getId()) && browseElement.getName().equals(element.getName())
					&& browseElement.getStructType() == element.getStructType()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onFinish() {
		// With DataManager present, stops any running XML request, clears the single-channel
		// setting list, reports RESULT_OK and removes platform MapFragments tagged "0" up to
		// TotalPage - 1. Otherwise it reports RESULT_CANCELED.
		if (!DataManager.isInstanceNull()) {
			mXmlHandler.stop();
			DataManager.getInstance().setSingleChannelSettingList(null);
			setResult(RESULT_OK);
            for (int j=0;j<TotalPage;j++) {
                MapFragment f = (MapFragment) getFragmentManager().findFragmentByTag(String.valueOf(j));
                if (f != null){
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(f);
                    // commitAllowingStateLoss permits the removal after state has been saved, and
                    // executePendingTransactions applies it right away.
                    ft.commitAllowingStateLoss();
                    getFragmentManager().executePendingTransactions();
                }
            }
		} else {
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void onLowMemory() {
		// Only defers to the base class.
		super.onLowMemory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The XmlHandler saved in onPause is reused and re-pointed at this instance, so a request
		// started before pausing still reports here. The loading indicator mirrors whether that
		// request is still running.
		canAction = true;
		if (mCurrentFragment != null) {
            mCurrentFragment.stopShow();
        }
		mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null) {
			mXmlHandler = new XmlHandler();
		}
		setLoadingEnable(mXmlHandler.isRunning());
		mXmlHandler.setListener(this);
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
        
		// An error dialog that was open at pause time is shown again.
		if (getIntent().getBooleanExtra("isShowError", false)) {
			handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
		}

		if (elementList != null && elementList.size() > 0) {
			if (DataManager.getInstance().getNotification() ) {
				NotificationMessage message = DataManager.getInstance().getNotificationMsg();
				// The notification's channelType is matched by substring, in the order Camera,
				// ExtendedDevice, POS. The channel must exist in DataManager's matching device or
				// config table before the preview jumps to it.
				if ((message.channelType.contains("Camera") && DataManager.getInstance().getDevice(message.channel) != null)
						|| (message.channelType.contains("ExtendedDevice") && DataManager.getInstance().getExtendedDeviceConfig().get(message.channel) != null)
						|| (message.channelType.contains("POS") && DataManager.getInstance().getPOSConfig().get(message.channel) != null)) {
					
					StructType type = null;
					if (message.channelType.contains("Camera"))
						type = StructType.Device;
					else if (message.channelType.contains("ExtendedDevice"))
						type = StructType.ExtendedDevice;
					else if (message.channelType.contains("POS"))
						type = StructType.POS;
					// Example: a match at index 13 stores "Current Page" 13 / 6 = 2, selects the
					// element's tab, scrolls to it and opens the live view with the notification's
					// reaction as the mode index.
					for (int i = 0; i < elementList.size(); i++) {
						if (elementList.get(i).getStructType() == type && elementList.get(i).getId().equals(message.channel)) {
							notifiChannelIndex = i;
							getIntent().putExtra("Current Page", i / 6);
							setElementPosition( elementList.get(i) );
							goToLiveView( DataManager.getInstance().getNotificationMsg().reaction, elementList.get(i) );
							break;
						}
					}
				} else {
					// For an unknown channel, the notification state is cleared, a toast is shown
					// and the dispatcher service is stopped. The found path above does not clear
					// that state here.
					DataManager.getInstance().setNotification(false);
					DataManager.getInstance().setNotificationMsg(null);
					showToastShort(getString(R.string.not_found));
					stopService(new Intent(this, ActivityDispatcher.class));
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.no_device), Toast.LENGTH_LONG).show();
		}
		// A titleName extra overrides the title set in initShow.
		String titleName = getIntent().getExtras().getString("titleName");

		if (titleName != null) {
			title.setText(titleName);
		}
	}

	/**
	 * Walks every tab; for each tab whose category matches the element, it selects the tab and
	 * asks its fragment to scroll to the element. Device goes to Camera, a NetworkDIO device or
	 * DI/DO item to NetworkDIO, LicensePlate or PlateCamera to LicensePlate, Door or Reader to
	 * AccessControl, POS to Pos, and Park or Station to Park. A null element does nothing, and the
	 * View tab has no case.
	 */
	private void setElementPosition(Element element) throws IllegalArgumentException {
		if (element != null) {
			for (int i = 0; i < mMyFragmentPagerAdapter.getTabItems().size(); i++) {
				TabItem mItem = mMyFragmentPagerAdapter.getTabItems().get(i);
				switch (mItem.getTabItemDeviceType()) {
					case Camera:
						if (element.getStructType().equals(StructType.Device)) {
							if (mTabLayout.getTabAt(i) != null) {
                                mTabLayout.getTabAt(i).select();
                            }
							((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
						}
						break;
					case NetworkDIO:
						if (element.getStructType().equals(StructType.ExtendedDevice)) {
							if (((ExtendedDevice) element).getExtendedDeviceType().equals(ExtendedDeviceType.NetworkDIO)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						} else if (element.getStructType().equals(StructType.Item)) {
							// Item elements are routed by item type, even though initTabLayout
							// builds tabs only from Device, ExtendedDevice and POS elements.
							Item mItem1 = (Item) element;
							if (mItem1.getItemType().equals(ItemType.DI) || mItem1.getItemType().equals(ItemType.DO)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						}
						break;
					case LicensePlate:
						if (element.getStructType().equals(StructType.ExtendedDevice)) {
							if (((ExtendedDevice) element).getExtendedDeviceType().equals(ExtendedDeviceType.LicensePlate)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						} else if (element.getStructType().equals(StructType.Item)) {
							if (((Item) element).getItemType().equals(ItemType.PlateCamera)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						}
						break;
					case AccessControl:
						if (element.getStructType().equals(StructType.ExtendedDevice)) {
							if (((ExtendedDevice) element).getExtendedDeviceType().equals(ExtendedDeviceType.Door)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						} else if (element.getStructType().equals(StructType.Item)) {
							if (((Item) element).getItemType().equals(ItemType.Reader)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						}
						break;
					case Pos:
						if (element.getStructType().equals(StructType.POS)) {
							if (mTabLayout.getTabAt(i) != null) {
                                mTabLayout.getTabAt(i).select();
                            }
							((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
						}
						break;
					case Park:
						if (element.getStructType().equals(StructType.ExtendedDevice)) {
							if (((ExtendedDevice) element).getExtendedDeviceType().equals(ExtendedDeviceType.Park)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						} else if (element.getStructType().equals(StructType.Item)) {
							if (((Item) element).getItemType().equals(ItemType.Station)) {
								if (mTabLayout.getTabAt(i) != null) {
                                    mTabLayout.getTabAt(i).select();
                                }
								((TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i)).setElementScroll(element);
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored entirely, including the call to super.
		if (data == null) {
			return;
		}
		
		// "Current Page" is copied back with 0 as the default.
		getIntent().putExtra("Current Page", data.getIntExtra("Current Page", 0));
        int mElementIndex = data.getIntExtra("RETURN_ELEMENT", -1);
		// A returned element index is used only when it lies inside the list bounds.
		if (mElementIndex >= 0 && mElementIndex < elementList.size()) {
			setElementPosition( elementList.get(mElementIndex ) );
		}
		setLoadingEnable(false);
		// Request code 1 comes from the search screen and the map launches below. An OK result
		// that names a scope switches the preview to it.
		if (requestCode == 1 && resultCode == RESULT_OK 
				&& (data.getStringExtra("ViewId") != null
						|| data.getStringExtra("SourceId") != null)) {
			getIntent().putExtra("ViewId", data.getStringExtra("ViewId"));
			getIntent().putExtra("SourceId", data.getStringExtra("SourceId"));
			// When SourceId is present, ViewId is removed so the intent carries a single scope;
			// otherwise even a null ViewId is written.
			if (data.getStringExtra("SourceId") != null) {
                getIntent().removeExtra("ViewId");
            }
			mUserDefinedItem = data.getParcelableExtra("UserDefinedItem");
			if (mUserDefinedItem != null) {
				myHandler.removeMessages(RESUME_SHOW);
				// For DI, DO, Reader and PlateCamera the element is an Item, and setDevicesList
				// receives its parent's id plus the item id. Other types pass only the item id.
				if (mUserDefinedItem.getType() == Type.DI 
						|| mUserDefinedItem.getType() == Type.DO
						|| mUserDefinedItem.getType() == Type.Reader
						|| mUserDefinedItem.getType() == Type.PlateCamera) {
					DataManager.getInstance().setDevicesList(mUserDefinedItem.getType(), ((Item)mUserDefinedItem.getElement()).getParent().getId(), mUserDefinedItem.getId());
				} else {
					DataManager.getInstance().setDevicesList(mUserDefinedItem.getType(), mUserDefinedItem.getId());
				}
				// Resetting the link index stops initShow from jumping to a stale position.
				// initShow re-reads elementList from DataManager after setDevicesList and rebuilds
				// everything; then the pager's views are cleared and the tabs are built once more.
				mLinkUserItemIndex = -1;
				initShow();
				pager.removeAllViews();
				initTabLayout();
				title.setText(mUserDefinedItem.getName());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * False calls cancelLoading and true calls showLoading.
	 */
	private void setLoadingEnable(boolean enable) {
		if (!enable) {
			cancelLoading();
		} else {
			showLoading();
		}
	}

	/**
	 * A non-empty mode in DataSave wins over the argument and is cleared after reading, so it
	 * applies once. It holds a SwitchMode name written when leaving for list or map mode, and
	 * valueOf throws IllegalArgumentException for any other text. Exactly one switcher button ends
	 * up selected.
	 */
	private void SetSwitchlayout(SwitchMode switchMode) {
		if (!DataSave.getInstance(mContext).getChannelPreviewPagerSwitchMode().equals("")) {
			mSwitchMode = SwitchMode.valueOf(DataSave.getInstance(mContext).getChannelPreviewPagerSwitchMode());
			DataSave.getInstance(mContext).setChannelPreviewPagerSwitchMode("");
		} else {
			mSwitchMode = switchMode;
		}
		channel_preview_switcher_2.setSelected(mSwitchMode == SwitchMode.SIMPLE_MODE);
		channel_preview_switcher_3.setSelected(mSwitchMode == SwitchMode.DOUBLE_MODE);
		channel_preview_switcher_4.setSelected(mSwitchMode == SwitchMode.TRIPLE_MODE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			mGlobalMenuList.dismiss();
			finish();

		} else if (v.getId() == R.id.global_menu) {
			// A single menu entry runs at once instead of opening the popup list.
			if (mGlobalMenuList.getData().size() == 1) {
				onItemClick(mGlobalMenuList.getData().get(0).itemId);
			} else {
				if (!mGlobalMenuList.isShow()) {
					// The popup is anchored to the title frame and toggles open or closed on each
					// tap.
					mGlobalMenuList.show(titleFrame, true);
				} else {
					mGlobalMenuList.dismiss();
				}
			}
		} else if (v.getId() == R.id.channel_preview_switch) {
			// Offers list or map mode. An index outside the list is ignored, and nothing is saved
			// or finished in that case.
			SingleDialog singleDialog = new SingleDialog(mContext);
			final ArrayList<String> list = new ArrayList<String>();
			list.add(mContext.getResources().getString(R.string.channel_preview_list));
			list.add(mContext.getResources().getString(R.string.channel_preview_map));

			singleDialog.showListDialog(R.string.channel_preview_switch_title, list.toArray(new String[]{}),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(which >= 0 && which < list.size()) {
					    String choice = list.get(which);
						if(choice.equals(mContext.getResources().getString(R.string.channel_preview_map))) {
					        // Before the map screen opens, the saved search text and marker
					        // entries are removed from the package's preferences.
					        SharedPreferences mSharedPreferences = getSharedPreferences(getPackageName()+" Preferences", Context.MODE_PRIVATE);
							if (!mSharedPreferences.getString("searchAutoComplete", "").equals("")) {
								mSharedPreferences.edit().remove("searchAutoComplete").commit();
							}
							if (!mSharedPreferences.getString("searchMarkerTitle", "").equals("")) {
								mSharedPreferences.edit().remove("searchMarkerTitle").commit();
								mSharedPreferences.edit().remove("searchMarkerLat").commit();
								mSharedPreferences.edit().remove("searchMarkerLng").commit();
								mSharedPreferences.edit().remove("searchMarkerType").commit();
							}
							
							Bundle b = new Bundle();
							// Map mode gets changeGoogleMapView 3, the title and the scope, with
							// ViewId preferred over SourceId.
							b.putInt("changeGoogleMapView", 3);
							b.putString("titleName", title.getText().toString());
							Intent intent = new Intent(ChannelPreviewActivity.this, G_Map.class);
					        intent.putExtra("UserDefinedItem", mUserDefinedItem);
				            if(getIntent().getStringExtra("ViewId") != null) {
				                intent.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
				            } else if (getIntent().getStringExtra("SourceId") != null) {
				                intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
				            }
				            intent.putExtras(b);
					        startActivity(intent);
						} else if (choice.equals(mContext.getResources().getString(R.string.channel_preview_list))) {
				            Bundle b = new Bundle();
				            // List mode gets changeGoogleMapView 1, the title, the scope item, and
				            // the current fragment's scroll item, or -1 without a fragment. The
				            // All type passes no id and View and Source pass theirs; any other
				            // type starts nothing but still finishes below.
				            b.putInt("changeGoogleMapView", 1);
				            Intent intent = new Intent(mContext, OverviewListMode.class);
				            intent.putExtras(b);
				            intent.putExtra("Title", title.getText().toString());
				            intent.putExtra("UserDefinedItem", mUserDefinedItem);
                            intent.putExtra(CHANNEL_PREVIEW_LINK, mCurrentFragment == null ? -1 : mCurrentFragment.GetScrollItem());
				            if (mUserDefinedItem.getType() == Type.All) {
				                startActivityForResult(intent, 0);
				            } else if(mUserDefinedItem.getType() == Type.View) {
                                intent.putExtra("ViewId", mUserDefinedItem.getId());
                                startActivityForResult(intent, 0);
                            } else if (mUserDefinedItem.getType() == Type.Source) {
                                intent.putExtra("SourceId", mUserDefinedItem.getId());
                                startActivityForResult(intent, 0);
                            }
						}
						// For either choice the mode is saved and this activity finishes, so the
						// next preview restores the layout through SetSwitchlayout.
						DataSave.getInstance(mContext).setChannelPreviewPagerSwitchMode(mSwitchMode.name());
						finish();
					}
				}
			});
		} else if (v.getId() == R.id.channel_preview_search) {
			// Asks AppManager to finish any open SearchActivity before starting a new one for
			// request code 1, which onActivityResult handles.
			AppManager.finishActivity(SearchActivity.class, false);
			startActivityForResult(new Intent(mContext, SearchActivity.class), 1);
		} else if (v.getId() == R.id.channel_preview_switcher_2) {
            // Each switcher acts only when not already selected: SIMPLE sends setViewSwitch(2, 3),
            // DOUBLE sends (3, 4) and TRIPLE sends (4, 5) to every page.
            if (!channel_preview_switcher_2.isSelected()) {
                SetSwitchlayout(SwitchMode.SIMPLE_MODE);
                if (mMyFragmentPagerAdapter != null) {
                    for (int i = 0; i < mMyFragmentPagerAdapter.getTabItems().size(); i++) {
                        TabSnapShotFragment fragment = (TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i);
                        if (fragment != null)
                            fragment.setViewSwitch(2, 3);
                    }
                }
            }
		} else if (v.getId() == R.id.channel_preview_switcher_3) {
            if (!channel_preview_switcher_3.isSelected()) {
                SetSwitchlayout(SwitchMode.DOUBLE_MODE);
                if (mMyFragmentPagerAdapter != null) {
                    for (int i = 0; i < mMyFragmentPagerAdapter.getTabItems().size(); i++) {
                        TabSnapShotFragment fragment = (TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i);
                        if (fragment != null)
                            fragment.setViewSwitch(3, 4);
                    }
                }
            }
		} else if (v.getId() == R.id.channel_preview_switcher_4) {
            if (!channel_preview_switcher_4.isSelected()) {
                SetSwitchlayout(SwitchMode.TRIPLE_MODE);
                if (mMyFragmentPagerAdapter != null) {
                    for (int i = 0; i < mMyFragmentPagerAdapter.getTabItems().size(); i++) {
                        TabSnapShotFragment fragment = (TabSnapShotFragment) mMyFragmentPagerAdapter.getItem(i);
                        if (fragment != null)
                            fragment.setViewSwitch(4, 5);
                    }
                }
            }
		}
	}

	/**
	 * Created with no arguments, it runs on the thread whose looper was current at construction,
	 * which is the UI thread here since initShow runs from onCreate and onActivityResult.
	 * onFinished hands loading changes to it, and the bundle sent with CreateDialogFragment is not
	 * read.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CANCEL_LOAGING:
					setLoadingEnable(false);
					handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
					break;
				case CreateDialogFragment:
					setLoadingEnable(false);
					break;
				default:
					break;
			}
		}
	}

	private void titleSet(final TextView title) {
		// Runs once after the next layout, since the listener removes itself first. The title is
		// hidden while being adjusted.
		title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				title.setVisibility(View.INVISIBLE);
				int allWidth = getResources().getDisplayMetrics().widthPixels - JUtil.dip2px(ChannelPreviewActivity.this, 100);
				// If the title starts left of the back button's right edge, it is stretched
				// between back and menu, centred, and ellipsized to screen width minus 100 dp
				// minus 5 px. Example: a 1080-pixel screen with 300 pixels from dip2px gives
				// allWidth 780, and the text is cut to 775 pixels.
				if (title.getLeft() < back.getRight()) {
					RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) title.getLayoutParams();
					para.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					para.addRule(RelativeLayout.RIGHT_OF, back.getId());
					para.addRule(RelativeLayout.LEFT_OF, menu.getId());
					CharSequence mCharSequence = TextUtils.ellipsize(title.getText(), title.getPaint(), allWidth - 5,
							TextUtils.TruncateAt.END);
					title.setGravity(Gravity.CENTER);
					title.setText(mCharSequence);
					title.setLayoutParams(para);
				}
				title.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity. Other keys return false without calling super, so the
		// default handling of other keys is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(int menuId) {
		// With a SourceId scope, push video counts as registered (value 2); otherwise the flag
		// comes from the sites list, and PushVideo opens only at 2 or above.
		if (menuId == GlobalMenuFactory.Push_Video) {

			String sourceId = getIntent().getStringExtra("SourceId");

			byte pushVideoRegistration = 2;
			if (sourceId == null) {
				pushVideoRegistration = DataManager.getInstance().getSitesListData().isPushVideoRegistration;
			}

			if (pushVideoRegistration >= 2) {

				Intent intent = new Intent(this, PushVideo.class);
				intent.putExtra("SourceId", sourceId);

				startActivity(intent);
			}

		} else if (menuId == GlobalMenuFactory.Send_To_TV_Wall) {
			// Requires that no TV wall target is set. Because && binds tighter than ||, the rest
			// reads (a source is present and may send) or (a view is present and may send).
			if (DataManager.getInstance().getTVWallTarget() == null
					&& (getIntent().getStringExtra("SourceId") != null
							&& DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId")).getCanSendToTVWall()
							|| getIntent().getStringExtra("ViewId") != null
							&& DataManager.getInstance().getView(getIntent().getStringExtra("ViewId")).getCanSendToTVWall())) {
				// Shows loading; the result reaches onFinished through the listener set in
				// onResume.
				setLoadingEnable(true);
				TVWallSettingAction action = new TVWallSettingAction();
				SitesListData sitesListData = DataManager.getInstance().getSitesListData();
				action.setCMSSourceParameter(
						UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort),
						sitesListData.LoginAccount, sitesListData.LoginPassword, this);
				mXmlHandler.start(action);
			}
		}
	}

	private void goToLiveView(int index, Element element) {
		// Opens DetailView for request code 0 with the mode index, the element's position in
		// DataManager's list (-1 if absent), the scope id, and addViewSelect 1 when a titleName
		// extra exists.
		Intent intent = new Intent(mContext, DetailView.class);
		intent.putExtra("Mode Index", index);
		intent.putExtra("Current Page", DataManager.getInstance().getElementList().indexOf(element));
		if (mUserDefinedItem.getType() == Type.View) {
			intent.putExtra("ViewId", mUserDefinedItem.getId());
		} else if (mUserDefinedItem.getType() == Type.Source) {
			intent.putExtra("SourceId", mUserDefinedItem.getId());
		}
		if (((Activity) mContext).getIntent().getExtras().getString("titleName") != null) {
			intent.putExtra("addViewSelect", 1);
		}
		((Activity) mContext).startActivityForResult(intent, 0);
	}

	@SuppressWarnings("unused")
	private void goToMapView(Element element) {
		// Opens MapLiveView with the element's name and id for request code 1, so its result goes
		// through the request-code-1 branch of onActivityResult.
		Bundle extras = new Bundle();
		Intent googleMap = new Intent(mContext, MapLiveView.class);
		extras.putString("mapTitle", element.getName());
		extras.putString("mapId", element.getId());
		googleMap.putExtras(extras);
		((Activity) mContext).startActivityForResult(googleMap, 1);
	}

	private void goToGoogleMapView(int index, Element element) {
		// "Current Page" is the element's index in the view's child list found with the scope id,
		// and is omitted when the index is -1.
		Intent intent = new Intent(mContext, GoogleMapOnView.class);
		intent.putExtra("Mode Index", index);
		String ViewId = mUserDefinedItem.getId();
		if (ViewId != null) {
			int ViewListIndex = getChildListIndex(ViewId, element);
			if (ViewListIndex != -1) {
				intent.putExtra("Current Page", ViewListIndex);
			}
		}
		if (mUserDefinedItem.getType() == Type.View) {
			intent.putExtra("ViewId", mUserDefinedItem.getId());
		} else if (mUserDefinedItem.getType() == Type.Source) {
			intent.putExtra("SourceId", mUserDefinedItem.getId());
		}
		((Activity) mContext).startActivityForResult(intent, 1);
	}

	@Override
	public void onFinished(XmlType type, boolean success, Object object) {
		// Only TV wall setting results are handled. On success, when no TV wall target is set, the
		// source (preferred) or view is stored as TV wall data with DisplayMode.Unknow, and
		// deviceIdInCMS is overwritten with the scope id. Loading is then ended through
		// CreateDialogFragment and TvWallList opens for request code 0. Failure posts
		// CANCEL_LOAGING, which ends loading and shows the error.
		if (type == XmlType.TVWallSetting) {
			Message message = new Message();
			if (success) {
				TvWallIntentData dialogFragmentData = new TvWallIntentData();
				dialogFragmentData.fromActivity = TvWallSettingPlace.OverView;
				dialogFragmentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
				dialogFragmentData.streamId = getIntent().getStringExtra("StreamId");
				if (DataManager.isInstanceNull()) {
					dialogFragmentData.pageNumberInActivity = 0;
				}
				if (DataManager.getInstance().getTVWallTarget() == null) {
					Log.e("TvWallDebug", "getTVWallTargetnull:");
					if (getIntent().getStringExtra("SourceId") != null) {
						DataManager.getInstance().setTVWallData(
								DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId")),
								DisplayMode.Unknow);
						dialogFragmentData.deviceIdInCMS = getIntent().getStringExtra("SourceId");
					} else if (getIntent().getStringExtra("ViewId") != null) {
						Log.e("TvWallDebug", "getIntent().getStringExtra(ViewId):" + getIntent().getStringExtra("ViewId"));
						DataManager.getInstance().setTVWallData(
								DataManager.getInstance().getView(getIntent().getStringExtra("ViewId")),
								DisplayMode.Unknow);
						dialogFragmentData.deviceIdInCMS = getIntent().getStringExtra("ViewId");
					}
				}
				dialogFragmentData.hasDisplayMode = true;
				Bundle bundle = new Bundle();
				bundle.putParcelable("TVWall Data", dialogFragmentData);
				message.what = CreateDialogFragment;
				message.setData(bundle);
				// Posting instead of calling directly runs the loading change on the handler's
				// thread.
				myHandler.sendMessage(message);
				Intent intent = new Intent(this, TvWallList.class);
				intent.putExtra("TVWall Data", dialogFragmentData);
				startActivityForResult(intent, 0);
			} else {
				message.what = CANCEL_LOAGING;
				myHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Sends the same request as the Send_To_TV_Wall menu entry but skips its target and permission
	 * checks; onFinished receives the result.
	 */
	public void getTvWallSettingXml() {
		setLoadingEnable(true);
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData sitesListData = DataManager.getInstance().getSitesListData();
		action.setCMSSourceParameter(
				UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort),
				sitesListData.LoginAccount, sitesListData.LoginPassword, this);
		mXmlHandler.start(action);
	}

	@Override
	public void onDialogFragmentReturnListener(String TAG, Intent data) {
		// Only the TvWallList dialog's return ends the loading indicator.
		if (TAG.equals(DialogFragmentManager.FragmentType.TvWallList.name())) {
			setLoadingEnable(false);
		}
	}

	@Override
	public void onNotifySuccess() {

	}

	@Override
	public void onNotifyFail() {

	}

	@Override
	public void onAlarmSuccess() {

	}

	@Override
	public void onAlarmFail() {

	}

	/**
	 * Constant names are saved with name() and read back with valueOf in SetSwitchlayout, so
	 * renaming a constant makes a saved value unreadable.
	 */
	public enum SwitchMode {
        SIMPLE_MODE,
        DOUBLE_MODE,
        TRIPLE_MODE
    }

	/**
	 * Only onPageSelected is used; these two scroll callbacks are required by
	 * ViewPager.OnPageChangeListener.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
