/*
 * Shows the elements of the current scope as a tabbed list. There is one ViewPager page for each
 * device category found in DataManager's element list, or a single View page when the chosen item
 * is a view. onCreate reads the UserDefinedItem and an optional element index from the intent;
 * initShow then wires the header buttons, builds the global menu and calls initTabLayout, which
 * creates the TabFragments and the adapter that setElementPosition uses to jump to one element.
 * Between onPause and onResume the activity parks its XmlHandler, current page and error-dialog
 * state in its own Intent extras. Search results return through onActivityResult with request code
 * 1 and can rebuild the screen for a new source or view, while Send to TV wall runs
 * getTvWallSettingXml, whose result arrives in onFinished and goes through MyHandler before
 * TvWallList opens.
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
import acti.data.struct.Item;
import acti.data.struct.SitesListData;
import acti.data.struct.TabItem;
import acti.data.struct.TabItem.TabItemDeviceType;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.G_Map;
import acti.mobile.client.PushVideo;
import acti.mobile.client.SearchActivity;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendeza.data.UrlManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for several roles: page changes keep mCurrentFragment current, XML
 * results arrive in onFinished, global menu picks arrive in onItemClick, and dialog fragment
 * returns arrive in onDialogFragmentReturnListener.
 */
public class OverviewListMode extends JActivity implements View.OnClickListener, GlobalMenuListListener, ViewPager.OnPageChangeListener, OnActionFinishedListener, NotificationSendedListener, DialogFragmentReturnListener{

	/**
	 * Snapshot of DataManager's element list taken in initShow. The CHANNEL_PREVIEW_LINK index
	 * from the intent and the RETURN_ELEMENT extra from a result are both positions in this list.
	 */
	private ArrayList<Element> elementList;
	private ImageView back,search,switchbtn;
	private ImageView menu;
	private TextView title;
	private Context mContext;
	private MyHandler myHandler;
	/**
	 * Message.what codes for MyHandler. CANCEL_LOAGING hides loading and shows the TV wall error,
	 * and CreateDialogFragment only hides loading.
	 */
	private final int START_SHOW = 0, CANCEL_LOAGING = 1, CreateDialogFragment = 2;
	private ViewPager pager;
	/**
	 * Scope being listed. Its type decides whether tabs come from elementList or from a single
	 * View tab, and which id extra the snapshot switch passes on.
	 */
	private UserDefinedItem mUserDefinedItem;
	public static final int MOVABLE_COUNT = 3;
	/**
	 * Position in elementList to reveal once the tabs exist. The value -1 means none, and it is
	 * reset to -1 when a search result rebuilds the screen.
	 */
	private int mLinkUserItemIndex;
	private RelativeLayout channel_preview_titlecontainer;
	private RelativeLayout mTabLayout_contnt;
	private TabLayout mTabLayout;
	/**
	 * Runs TV wall setting requests. It is carried across pause and resume in the Intent extra
	 * "XmlHandler", so a request started before a pause still reports to this activity.
	 */
	private XmlHandler mXmlHandler;
	private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
	/**
	 * Header menu whose entries are built from the SourceId and ViewId extras. It is rebuilt
	 * whenever those extras change.
	 */
	private GlobalMenuList mGlobalMenuList;
	/**
	 * Page currently shown, updated in onPageSelected. It is null when no tab was built, and in
	 * that case the snapshot switch passes -1 as the link index.
	 */
	private TabFragment mCurrentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_list_mode_layout);
		// Without a DataManager instance there is nothing to list, so the activity closes; a null
		// element list triggers an app restart instead.
		if(DataManager.isInstanceNull()){
			finish();
		}else{
			if(DataManager.getInstance().getElementList()==null){
				JUtil.restartApp(this);
			}
			mUserDefinedItem = getIntent().getParcelableExtra("UserDefinedItem");
			mLinkUserItemIndex = getIntent().getIntExtra(ChannelPreviewActivity.CHANNEL_PREVIEW_LINK, -1);
			initShow();
			
		}
		// Created in both branches. Handler's default constructor binds it to the looper of the
		// thread running onCreate.
		myHandler = new MyHandler();
	}
	
	private void initShow() {
		// The menu reflects whichever SourceId or ViewId the intent carries at this moment.
		this.mGlobalMenuList = GlobalMenuFactory.getInstance().createOverViewMenu(this, this,getIntent().getStringExtra("SourceId"),getIntent().getStringExtra("ViewId"));
		mContext = this;
		elementList = DataManager.getInstance().getElementList();

		title = (TextView) findViewById(R.id.title);

		this.pager = (ViewPager) this.findViewById(R.id.pager);
		this.pager.addOnPageChangeListener(this);
		this.mTabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
		this.channel_preview_titlecontainer = (RelativeLayout) this.findViewById(R.id.channel_preview_titlecontainer);
		back = (ImageView) this.findViewById(R.id.channel_preview_back_btn);
		back.setOnClickListener(this);
		search = (ImageView) this.findViewById(R.id.channel_preview_search);
		switchbtn = (ImageView) this.findViewById(R.id.channel_preview_switch);
		search.setOnClickListener(this);
		switchbtn.setOnClickListener(this);
		menu = (ImageView)this.findViewById(R.id.channel_preview_global);
		menu.setOnClickListener(this);
		// With no entries the menu button is hidden. With exactly one entry the button shows that
		// entry's icon, and onClick runs the entry directly instead of opening the list.
		if(mGlobalMenuList.getData() == null || mGlobalMenuList.getData().size() == 0){
			menu.setVisibility(View.GONE);
		}else{
			if(mGlobalMenuList.getData().size() == 1){
				menu.setBackgroundResource(mGlobalMenuList.getData().get(0).icon);
			}
		}
		
		this.mTabLayout_contnt = (RelativeLayout) this.findViewById(R.id.tab_layout_content);
		title.setText(getIntent().getStringExtra("Title"));
		// initTabLayout needs mUserDefinedItem, elementList, the pager and the tab views, all set
		// above.
		this.initTabLayout();
		// reset the map view switch flag
		if(changeGoogleMap != 0)
			getIntent().putExtra("changeGoogleMapView", 0);
		
		// Selecting the linked element must come after initTabLayout, because setElementPosition
		// walks the adapter's tab items and fragments.
		if(this.mLinkUserItemIndex != -1){
			Element element = this.elementList.get(this.mLinkUserItemIndex);
			this.setElementPosition(element);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Landscape goes full screen and portrait clears the flag. In both cases the currently
        // selected tab is selected again, guarded so that its position is below the tab count.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            this. getWindow().setFlags(
            		WindowManager.LayoutParams.FLAG_FULLSCREEN,
            		WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            if(this.mTabLayout.getTabCount() > this.mTabLayout.getSelectedTabPosition())
        		this.mTabLayout.getTabAt(this.mTabLayout.getSelectedTabPosition()).select();
        }else{
        	this. getWindow().clearFlags(
            		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	if(this.mTabLayout.getTabCount() > this.mTabLayout.getSelectedTabPosition())
        		this.mTabLayout.getTabAt(this.mTabLayout.getSelectedTabPosition()).select();
        }
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds one TabItem per category present and sorts them with TabItem's own ordering; each
	 * category gets a fixed sequence: Camera 1, AccessControl 2, NetworkDIO 3, LicensePlate 4, Pos
	 * 5, Park 6. For example, elements Device, POS, Door, Device produce Camera, Pos and
	 * AccessControl, because the contains check, which relies on TabItem equality, drops the
	 * second Camera.
	 */
	private void initTabLayout(){
		ArrayList<TabItem> tabs = new ArrayList<TabItem>();
		// A View scope gets a single View tab, and the tab strip is hidden because there is
		// nothing to switch between.
		if(this.mUserDefinedItem.getType() == Type.View){
			TabItem item = new TabItem();
			item.setTabItemDeviceType(TabItemDeviceType.View);
			tabs.add(item);
			this.mTabLayout_contnt.setVisibility(View.GONE);
		}else{
			
			// ExtendedDevice elements of any other subtype, and every other struct type, add no
			// tab, so a list without these categories leaves tabs empty.
			for(Element ele: elementList){
				TabItem item = new TabItem();
				switch (ele.getStructType()) {
				case Device:
					item.setSequence(1);
					item.setTabItemDeviceType(TabItemDeviceType.Camera);
					if(!tabs.contains(item))
						tabs.add(item);
					break;
				case POS:
					item.setSequence(5);
					item.setTabItemDeviceType(TabItemDeviceType.Pos);
					if(!tabs.contains(item))
						tabs.add(item);
					break;
				case ExtendedDevice:
					ExtendedDevice exd = (ExtendedDevice) ele;
					
					if(exd.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate){
						item.setSequence(4);
						item.setTabItemDeviceType(TabItemDeviceType.LicensePlate);
						if(!tabs.contains(item))
							tabs.add(item);
					}else if(exd.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO){
						item.setSequence(3);
						item.setTabItemDeviceType(TabItemDeviceType.NetworkDIO);
						if(!tabs.contains(item))
							tabs.add(item);
					}else if(exd.getExtendedDeviceType() == ExtendedDeviceType.Door){
						item.setSequence(2);
						item.setTabItemDeviceType(TabItemDeviceType.AccessControl);
						if(!tabs.contains(item))
							tabs.add(item);
					}else if(exd.getExtendedDeviceType() == ExtendedDeviceType.Park){
						item.setSequence(6);
						item.setTabItemDeviceType(TabItemDeviceType.Park);
						if(!tabs.contains(item))
							tabs.add(item);
					}
					break;
				default:
					break;
				}
			}
		}
		
		Collections.sort(tabs);
		// fragments stays index-aligned with tabs. The adapter and setElementPosition rely on
		// position i meaning the same category in both lists.
		List<Fragment> fragments = new ArrayList<Fragment>();
		for(TabItem tab:tabs){
			fragments.add(TabFragment.newInstance(tab.toString(), this.mUserDefinedItem));
		}
		
		this.mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), this, tabs, fragments); 
		this.pager.setAdapter(mMyFragmentPagerAdapter);
		// Keeps every page alive offscreen, so swiping does not tear fragments down. With an empty
		// list, ViewPager raises a limit below 1 to its default of 1.
		this.pager.setOffscreenPageLimit(tabs.size());
		// With no tabs there is no page to read, so the current fragment starts as null.
		this.mCurrentFragment = fragments.isEmpty() ? null : (TabFragment) mMyFragmentPagerAdapter.getItem(pager.getCurrentItem());
		// 设置TabLayout的模式
		this.mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		this.mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.default_orange_text_color));
		mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// setupWithViewPager creates the tabs from the adapter's page titles. The loop after it
		// replaces each tab's view with tab_item_layout showing the same text.
		mTabLayout.setupWithViewPager(pager);
		for (int i = 0; i < tabs.size(); i++) {
			TabLayout.Tab tab = mTabLayout.getTabAt(i);
			if (tab != null) {
				View view = LayoutInflater.from(this).inflate(R.layout.tab_item_layout, mTabLayout, false);
				TextView textView = (TextView) view.findViewById(R.id.tab_tx);
				textView.setText(tabs.get(i).toString());
				tab.setCustomView(view);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Tracks the visible page so the snapshot switch can pass that page's scroll item to
		// ChannelPreviewActivity.
		this.mCurrentFragment = (TabFragment) this.mMyFragmentPagerAdapter.getItem(position);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The current page, the XmlHandler and whether the error dialog is up are stored in this
		// activity's own Intent, so onResume can restore them.
		getIntent().putExtra("Current Page", pager.getCurrentItem());
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("isShowError", singleErrorDialog.isAlertShowing());
		mGlobalMenuList.dismiss();
	}
	@Override
	public void onFinish() {
		// Only when a DataManager exists is the channel setting list cleared and the XML handler
		// stopped. The result code tells the caller which branch ran.
		if(!DataManager.isInstanceNull()){
			DataManager.getInstance().setSingleChannelSettingList(null);
			mXmlHandler.stop();
			setResult(RESULT_OK);
		}else{
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A handler saved in onPause is reused so a running request keeps reporting here;
		// otherwise a fresh one is made. The loading indicator mirrors whether it is still
		// running.
		this.mXmlHandler = (XmlHandler) getIntent().getSerializableExtra("XmlHandler");
		if(this.mXmlHandler == null)
			this.mXmlHandler = new XmlHandler();
		setLoadingEnable(this.mXmlHandler.isRunning());
		this.mXmlHandler.setListener(this);
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
		
		// An error dialog that was showing at pause time is shown again, with the TV wall list
		// error text.
		if(getIntent().getBooleanExtra("isShowError", false))
			handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
		
		// A titleName extra overrides the title that initShow took from the Title extra.
		String newTitle = getIntent().getExtras().getString("titleName");
		if(newTitle != null)
			title.setText(newTitle);
	}
	
	/**
	 * Walks the tab items, and for each tab whose category covers the element, selects that tab
	 * and asks its TabFragment to scroll to the element. Camera takes Device; AccessControl takes
	 * Door devices or Reader items; NetworkDIO takes NetworkDIO devices or DI/DO items;
	 * LicensePlate takes plate devices or PlateCamera items; Park takes Park devices or Station
	 * items; Pos takes POS. A View tab matches nothing, and a null element does nothing.
	 */
	private void setElementPosition(Element element) throws IllegalArgumentException{
		if(element == null)
			return;
		//find the TabPosition
		for(int tabFragPosition=0; tabFragPosition< this.mMyFragmentPagerAdapter.getTabItems().size();tabFragPosition++){
			TabItem tabItem = this.mMyFragmentPagerAdapter.getTabItems().get(tabFragPosition);
			switch (tabItem.getTabItemDeviceType()) {
			case Camera:
				if(element.getStructType().equals(StructType.Device)){
					// getTabAt can return null, so only the selection is guarded; the fragment is
					// told to scroll either way.
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}
				break;
			case AccessControl:
				if(element.getStructType().equals(StructType.ExtendedDevice) && ((ExtendedDevice)element).getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.Door)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}else if(element.getStructType().equals(StructType.Item) && ((Item)element).getItemType().equals(Item.ItemType.Reader)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}
				break;
			case NetworkDIO:
				if(element.getStructType().equals(StructType.ExtendedDevice) && ((ExtendedDevice)element).getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.NetworkDIO)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}else if(element.getStructType().equals(StructType.Item)){
					Item item = (Item)element;
					if(item.getItemType().equals(Item.ItemType.DI) || item.getItemType().equals(Item.ItemType.DO)){
						if(this.mTabLayout.getTabAt(tabFragPosition) != null)
							this.mTabLayout.getTabAt(tabFragPosition).select();
						TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
						tabFrag.setElementScroll(element);
					}
				}
				break;
			case LicensePlate:
				if(element.getStructType().equals(StructType.ExtendedDevice) && ((ExtendedDevice)element).getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.LicensePlate)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}else if(element.getStructType().equals(StructType.Item) && ((Item)element).getItemType().equals(Item.ItemType.PlateCamera)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}
				break;
			case Park:
				if(element.getStructType().equals(StructType.ExtendedDevice) && ((ExtendedDevice)element).getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.Park)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}else if(element.getStructType().equals(StructType.Item) && ((Item)element).getItemType().equals(Item.ItemType.Station)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}
				break;
			case Pos:
				if(element.getStructType().equals(StructType.POS)){
					if(this.mTabLayout.getTabAt(tabFragPosition) != null)
						this.mTabLayout.getTabAt(tabFragPosition).select();
					TabFragment tabFrag = (TabFragment) this.mMyFragmentPagerAdapter.getItem(tabFragPosition);
					tabFrag.setElementScroll(element);
				}
				break;
			default:
				break;
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		Log.e("OverviewListMode", "requestCode" + requestCode);
		Log.e("OverviewListMode", "resultCode" + resultCode);
		// A result without data is ignored entirely, and the request code check below is skipped
		// as well.
		if(result == null)
			return;
		Intent intent = getIntent();
		// The page reported by the child activity is copied into this intent, defaulting to 0.
		intent.putExtra("Current Page", result.getIntExtra("Current Page", 0));
		setLoadingEnable(false);
		// The returned position indexes elementList; nothing is selected when the extra is absent.
		int choosePos = result.getIntExtra("RETURN_ELEMENT", -1);
		if(choosePos >= 0 && choosePos < this.elementList.size()){
			Element element = this.elementList.get(choosePos);
			this.setElementPosition(element);
		}
		// Request code 1 is the search started from the search button. Only a successful search
		// that returns a ViewId or a SourceId changes the scope.
		if(requestCode == 1 && resultCode == RESULT_OK){
			if(result.getStringExtra("ViewId") != null || result.getStringExtra("SourceId") != null){
				getIntent().putExtra("ViewId", result.getStringExtra("ViewId"));
				getIntent().putExtra("SourceId", result.getStringExtra("SourceId"));
				// Both ids are copied first. When SourceId is present, ViewId is removed so that
				// only the source defines the scope.
				if(result.getStringExtra("SourceId") != null)
					getIntent().removeExtra("ViewId");
				this.mUserDefinedItem = result.getParcelableExtra("UserDefinedItem");
				Log.e("OverviewListMode", "resettttttt");
				if(this.mUserDefinedItem != null){
					// DI, DO, Reader and PlateCamera items are located through the id of their
					// Item's parent plus their own id; every other type needs only its id.
					if(this.mUserDefinedItem.getType() == Type.DI || this.mUserDefinedItem.getType() == Type.DO || this.mUserDefinedItem.getType() == Type.Reader || this.mUserDefinedItem.getType() == Type.PlateCamera){
						DataManager.getInstance().setDevicesList(this.mUserDefinedItem.getType(), ((Item)this.mUserDefinedItem.getElement()).getParent().getId(), this.mUserDefinedItem.getId());
					}else{
						DataManager.getInstance().setDevicesList(this.mUserDefinedItem.getType(), this.mUserDefinedItem.getId());
					}
					// The old link index points into the previous element list, so it is dropped
					// before initShow re-reads DataManager's list and rebuilds the menu and tabs.
					this.mLinkUserItemIndex = -1;
					this.initShow();
					// Old page views are cleared from the pager, and the tabs are built once more
					// for the new scope.
					this.pager.removeAllViews();
					this.initTabLayout();
					this.title.setText(mUserDefinedItem.getName());
				}
				// The menu is rebuilt for the new ids even when no UserDefinedItem came back.
				this.mGlobalMenuList = GlobalMenuFactory.getInstance().createOverViewMenu(this, this,getIntent().getStringExtra("SourceId"),getIntent().getStringExtra("ViewId"));
			}
			
		}
		super.onActivityResult(requestCode, resultCode, result);
	}
	
	private void setLoadingEnable(boolean enable){
		if(!enable)
			cancelLoading();
		else
			showLoading();
	}
	

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.channel_preview_back_btn){
			mGlobalMenuList.dismiss();
			finish();
		}else if(view.getId() == R.id.channel_preview_search) {
			// The new search activity is started with request code 1, which routes its result to
			// the rebuild branch in onActivityResult.
			AppManager.finishActivity(SearchActivity.class, false);
			Intent intent = new Intent(mContext, SearchActivity.class);
			startActivityForResult(intent, 1);
			
		}else if(view.getId() == R.id.channel_preview_switch) {
			SingleDialog dialog = new SingleDialog(mContext);
			final ArrayList<String> list = new ArrayList<String>();
			// The snapshot entry is left out for YVR products, so positions in the dialog differ
			// between products; choices are therefore matched by their text, not by index.
			if(!DataManager.getInstance().getProductInfo().isYVR())
				list.add(mContext.getResources().getString(R.string.channel_preview_snapshot));
			list.add(mContext.getResources().getString(R.string.channel_preview_map));
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (which >= 0 && which < list.size()) {
						String choice = list.get(which);
						if(choice.equals(mContext.getResources().getString(R.string.channel_preview_map))){
							// Saved search state is removed from the preferences before the map
							// opens. Each removal is committed on its own, and the four marker
							// keys go only when a marker title is stored.
							SharedPreferences pref =
									getSharedPreferences(getPackageName()+" Preferences", MODE_PRIVATE);
				    		if(!pref.getString("searchAutoComplete", "").equals("")){
				    			pref.edit().remove("searchAutoComplete").commit();
				    		}
				    		if(!pref.getString("searchMarkerTitle", "").equals("")){
				    			pref.edit().remove("searchMarkerTitle").commit();
				    			pref.edit().remove("searchMarkerLat").commit();
				    			pref.edit().remove("searchMarkerLng").commit();
				    			pref.edit().remove("searchMarkerType").commit();
				    		}
				    		
				    		Bundle bundle = new Bundle();
							// Opens G_Map with changeGoogleMapView 3, the current title and the
							// scope. ViewId takes precedence over SourceId when both extras exist.
							bundle.putInt("changeGoogleMapView", 3);
							bundle.putString("titleName", title.getText().toString());
							Intent intent = new Intent(OverviewListMode.this, G_Map.class);
							intent.putExtra("UserDefinedItem", OverviewListMode.this.mUserDefinedItem);
							if(getIntent().getStringExtra("ViewId") != null){
								intent.putExtra("ViewId", getIntent().getStringExtra("ViewId"));
							}else if(getIntent().getStringExtra("SourceId") != null){
								intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
							}
							intent.putExtras(bundle);
							startActivity(intent);
							
						}else if(choice.equals(mContext.getResources().getString(R.string.channel_preview_snapshot))){
							Bundle bundle = new Bundle();
							// Opens ChannelPreviewActivity with changeGoogleMapView 1 and the
							// current page's scroll item as CHANNEL_PREVIEW_LINK. Only the All,
							// View and Source scopes launch it, and View and Source also pass
							// their id.
							bundle.putInt("changeGoogleMapView", 1);
							Intent intent = new Intent(mContext, ChannelPreviewActivity.class);
							intent.putExtras(bundle);
							intent.putExtra("Title", title.getText().toString());
							intent.putExtra("UserDefinedItem", OverviewListMode.this.mUserDefinedItem);
							intent.putExtra(ChannelPreviewActivity.CHANNEL_PREVIEW_LINK, OverviewListMode.this.mCurrentFragment == null ? -1 : OverviewListMode.this.mCurrentFragment.GetScrollItem());
							if(OverviewListMode.this.mUserDefinedItem.getType() == DataManager.Type.All)
								startActivityForResult(intent, 0);
							else if(OverviewListMode.this.mUserDefinedItem.getType() == DataManager.Type.View){
								intent.putExtra("ViewId", OverviewListMode.this.mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							}else if(OverviewListMode.this.mUserDefinedItem.getType() == DataManager.Type.Source){
								intent.putExtra("SourceId", OverviewListMode.this.mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							}
						}
						// Any valid choice closes this list, even when the scope type launched
						// nothing.
						finish();
					}
				}
			};
			dialog.showListDialog(R.string.channel_preview_switch_title, list.toArray(new String[0]),click);  
		}else if(view.getId() == R.id.channel_preview_global) {
			Log.e("OverviewListMode", "channel_preview_global");
			// With a single entry, that entry runs directly. Otherwise the popup toggles, anchored
			// to the title container.
			if(mGlobalMenuList.getData().size() == 1){
				this.onItemClick(mGlobalMenuList.getData().get(0).itemId);
			}else{
				if(!mGlobalMenuList.isShow()){
					mGlobalMenuList.show(channel_preview_titlecontainer, true);
				}else{
					mGlobalMenuList.dismiss();
				}
			}
		}
	}
	
	/**
	 * After the next layout pass, checks once whether the title overlaps the back button. If it
	 * does, the title is stretched between back and menu, centered, and ellipsized at the end to
	 * the screen width minus JUtil.dip2px(100) minus 5. For example, on a 1080 px screen where
	 * dip2px gives 300, the budget is 775 px. The title stays invisible while this runs.
	 */
	private void titleSet(final TextView title){
    	ViewTreeObserver observer = title.getViewTreeObserver();
    	observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the adjustment applies to a single layout
				// pass only.
				title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				title.setVisibility(View.INVISIBLE);
				int maxLength = getResources().getDisplayMetrics().widthPixels - JUtil.dip2px(OverviewListMode.this,100);
				if(title.getLeft()<back.getRight()){
					RelativeLayout.LayoutParams lp = (LayoutParams) title.getLayoutParams();
					lp.width = LayoutParams.FILL_PARENT;
					lp.addRule(RelativeLayout.RIGHT_OF,back.getId());
					lp.addRule(RelativeLayout.LEFT_OF,menu.getId());
					CharSequence channelMonitorText = title.getText();
					CharSequence ellipsizeText = TextUtils.ellipsize(
							channelMonitorText,
							title.getPaint(),
							maxLength - 5,
							TruncateAt.END);
					title.setGravity(Gravity.CENTER);
					title.setText(ellipsizeText);
					title.setLayoutParams(lp);
				}
				title.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int p_iKeyCode, KeyEvent p_oKeyEvent) {
		// Back finishes the activity like the back button does. Other keys return false and are
		// not passed to super.
		switch(p_iKeyCode){
		case KeyEvent.KEYCODE_BACK: {
			finish();
			return true;
		}
		}
		return false;
	}

	/**
	 * Alarm and notification send results need no handling on this screen.
	 */
	@Override
	public void onAlarmSuccess() {

	}

	@Override
	public void onAlarmFail() {

	}

	@Override
	public void onNotifySuccess() {

	}

	@Override
	public void onNotifyFail() {

	}
	
	/**
	 * Runs UI reactions to onFinished outcomes. Both cases end the loading indicator, and only a
	 * failure adds the error dialog.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case CANCEL_LOAGING:
					setLoadingEnable(false);
					handleError(getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
					break;
				case CreateDialogFragment:
					setLoadingEnable(false);
					break;
			}
		}
	}
	
	@Override
	public void onItemClick(int menuId) {
		// Same map launch as the switch dialog, but without the UserDefinedItem extra.
		if(menuId == GlobalMenuFactory.Map){
			SingleDialog singleDialog = new SingleDialog(OverviewListMode.this);
						SharedPreferences pref =
								getSharedPreferences(getPackageName()+" Preferences", MODE_PRIVATE);
			    		if(!pref.getString("searchAutoComplete", "").equals("")){
			    			pref.edit().remove("searchAutoComplete").commit();
			    		}
			    		if(!pref.getString("searchMarkerTitle", "").equals("")){
			    			pref.edit().remove("searchMarkerTitle").commit();
			    			pref.edit().remove("searchMarkerLat").commit();
			    			pref.edit().remove("searchMarkerLng").commit();
			    			pref.edit().remove("searchMarkerType").commit();
			    		}
						Bundle bundle = new Bundle();
						bundle.putInt("changeGoogleMapView", 3);
						bundle.putString("titleName", OverviewListMode.this.title.getText().toString());
						Intent intent = new Intent(OverviewListMode.this, G_Map.class);
						if(OverviewListMode.this.getIntent().getStringExtra("ViewId") != null)
							intent.putExtra("ViewId", OverviewListMode.this.getIntent().getStringExtra("ViewId"));
						else if(OverviewListMode.this.getIntent().getStringExtra("SourceId") != null)
							intent.putExtra("SourceId", OverviewListMode.this.getIntent().getStringExtra("SourceId"));
						intent.putExtras(bundle);
						OverviewListMode.this.startActivity(intent);
		}else if(menuId == GlobalMenuFactory.Push_Video) {
			String sourceId = getIntent().getStringExtra("SourceId");
			// Without a SourceId, the registration flag comes from the sites data. With a SourceId
			// it is fixed at 2, so PushVideo always opens for a source; values below 2 open
			// nothing.
			byte pushVideoRegistration = sourceId==null? 
					DataManager.getInstance().getSitesListData().isPushVideoRegistration:2;
			if(pushVideoRegistration >= 2){
				Intent intent = new Intent(this, PushVideo.class);
				intent.putExtra("SourceId", sourceId);
				startActivity(intent);
			}
			
		}else if(menuId == GlobalMenuFactory.Send_To_TV_Wall) {
			// The setting XML is fetched only when no TV wall target is set and the current source
			// or view allows sending.
			if(DataManager.getInstance().getTVWallTarget() == null 
					&& ((getIntent().getStringExtra("SourceId") != null && DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId")).getCanSendToTVWall()) 
							|| (getIntent().getStringExtra("ViewId") != null && DataManager.getInstance().getView(getIntent().getStringExtra("ViewId")).getCanSendToTVWall()))){
				this.getTvWallSettingXml();
			}
		}
	}
	
	/**
	 * Shows loading, then starts a TVWallSettingAction built from the login host, port, account
	 * and password. The result arrives in onFinished through the listener set in onResume, so
	 * mXmlHandler must already exist.
	 */
	public void getTvWallSettingXml(){
		setLoadingEnable(true);
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData data = DataManager.getInstance().getSitesListData();
		action.setCMSSourceParameter(UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort), data.LoginAccount, data.LoginPassword, this);
		mXmlHandler.start(action);
	}

	@Override
	public void onFinished(XmlType type, boolean success, Object object) {
		// Results of other XML types are ignored.
		if(type == XmlType.TVWallSetting){
			Message msg = new Message();
			if(success){
					TvWallIntentData intentData = new TvWallIntentData();
					intentData.fromActivity = TvWallSettingPlace.OverView;
					intentData.deviceIdInCMS = getIntent().getStringExtra("TVWallDeviceId");
					intentData.streamId = getIntent().getStringExtra("StreamId");
					// Without a DataManager the page number falls back to 0; otherwise it is the
					// pager's current item.
					if(DataManager.isInstanceNull())
						intentData.pageNumberInActivity = 0;
					else 
						intentData.pageNumberInActivity = this.pager.getCurrentItem();
					// With no target yet, the current source (or else the view) becomes the TV
					// wall data with DisplayMode.Unknow, and its id replaces the TVWallDeviceId
					// extra as deviceIdInCMS.
					if(DataManager.getInstance().getTVWallTarget() == null)
					{
						if(getIntent().getStringExtra("SourceId") != null ){
							DataManager.getInstance().setTVWallData(DataManager.getInstance().getSource(getIntent().getStringExtra("SourceId")), DisplayMode.Unknow);
							intentData.deviceIdInCMS = getIntent().getStringExtra("SourceId");
						}else if(getIntent().getStringExtra("ViewId") != null ){
							DataManager.getInstance().setTVWallData(DataManager.getInstance().getView(getIntent().getStringExtra("ViewId")), DisplayMode.Unknow);
							intentData.deviceIdInCMS = getIntent().getStringExtra("ViewId");
						}
					}
					intentData.hasDisplayMode = true;
					
					Bundle bundle = new Bundle();
					bundle.putParcelable("TVWall Data", intentData);
					// The CreateDialogFragment message makes MyHandler hide loading, and
					// TvWallList then opens with the same data under request code 0.
					msg.what = CreateDialogFragment;
					msg.setData(bundle);
					myHandler.sendMessage(msg);
					
					Intent intent = new Intent(OverviewListMode.this, TvWallList.class);
					intent.putExtra("TVWall Data", intentData);
					startActivityForResult(intent, 0);
				
			}else{
				// On failure, CANCEL_LOAGING hides loading and shows the TV wall list error.
				msg.what = CANCEL_LOAGING;
				myHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onDialogFragmentReturnListener(String id, Intent intent) {
		// Closing the TvWallList dialog fragment ends the loading indicator.
		if(id.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			setLoadingEnable(false);
			
		}
	}
	
	/**
	 * Serves the prebuilt fragments by position, with titles taken from tabItems. Both lists must
	 * be the same length, because getCount uses tabItems while getItem indexes the fragment list.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<TabItem> tabItems;
		private Context context;
		private List<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm, Context context, ArrayList<TabItem> tabItems, List<Fragment> fragments) {
			super(fm);
			this.context = context;
			this.tabItems = tabItems;
			this.list = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return tabItems.size();
		}

		@Override
		public long getItemId(int position) {
			// FragmentPagerAdapter tags and looks up fragments by this id. Using the fragment's
			// hash code keeps a rebuilt adapter from getting an old fragment back for the same
			// position.
			return list.get(position).hashCode();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabItems.get(position).toString();
		}

		public ArrayList<TabItem> getTabItems(){
			return this.tabItems;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged
			// and create it again.
			return PagerAdapter.POSITION_NONE;
		}
	}

}
