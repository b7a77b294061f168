/*
 * Android screen that shows the results of one kind of event, bookmark, I/O, car park, access,
 * POS, plate or face search in a SearchResultFragment, with a toolbar for list or card display,
 * column count, jumping to the search time and picking a new date and time. onCreate checks
 * DataManager and then runs initShow. initShow reads the intent extras, seeds the selection arrays
 * from the intent, the stored preferences or per-type defaults, creates the fragment, and posts a
 * layout pass that sizes columns and cells once the width is known. showSearchDialog builds the
 * search dialog fragment for the current type and registers this activity as its SearchController;
 * after recreation onCreate re-attaches the existing dialog by tag. onSearchCallback starts a
 * search, and the fragment's result callbacks re-enable the toolbar. The preference object from
 * DataManager is shared state, written directly by the toolbar, the scale panel and the date
 * picker.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.data.struct.SearchType;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.SearchController;
import acti.tool.listener.SearchResultListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.SlideableToolBar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as listener for its own views, the global menu, the scale panel, the date picker and the
 * result fragment, so most behaviour arrives as callbacks on this one instance.
 */
public class SearchResult extends JActivity implements View.OnClickListener, GlobalMenuListListener,
		OnSlideableToolBarChangedListener, SearchController, OnActionItemClickListener, View.OnTouchListener, SearchResultListener, OnDateTimeChangedListener {

	private GlobalMenuList mGlobalMenuList;
	private SlideableToolBar mToolbar;
	private ImageView mViewScale;
	private ImageView mDisplayListMode;
	private ImageView mDisplayCardMode;
	private ImageView mCalendar;
	private ImageView mGoToSearhTime;
	private ImageView mGlobalMenu;
	private ImageView mBack;
	private ImageView search;
	private ImageView switcher;
	private TextView title;
	private RelativeLayout mSearchResultFragmentLayout;

    private RelativeLayout titleFrame;
	private QuickAction mViewScalePanel;
	/**
	 * Result list or grid fragment, created in initShow under the tag "SearchResult"; finish()
	 * checks it for null because onCreate may exit before it exists.
	 */
	private SearchResultFragment mSearchResult;
	private DateTimePickerDialog dateTimePickerDialog;
	/**
	 * Object returned by DataManager, the linked-device one when the intent says so; display
	 * style, column count and times are written straight into it.
	 */
	private SearchResultPerferences mSearchResultPerferences;
	/**
	 * Id given to the scale panel so onItemClick(QuickAction, ...) can tell its events apart from
	 * other panels.
	 */
	private final int VIEW_SCALE = 0;
	/**
	 * Largest column count that fits, set only inside the posted layout runnable, so it stays 0
	 * until the first layout pass.
	 */
	private int Cell_Count;

	private boolean mIsLargeLayout;
	private ArrayList<String> mDeviceList;
	private ArrayList<String> mExtenedDeviceList;
	/**
	 * Per-type event flags, sized by searchType in initShow or taken from the intent or
	 * preferences, and handed to the search dialog.
	 */
	private boolean[] isEventCheck;
	/**
	 * One flag per entry of mDeviceList, marking which devices are selected for the search.
	 */
	private boolean[] isDeviceCheck;
	private boolean isExtended;
	private ArrayList<Group> mExtendedDeviceCheck; 
	private HashMap<String, String>mSearchKeyWord;
	private long mSearchTime;
	private int searchType;
	private boolean isFromSearchResult;
    private View popWindowOutsidView;
    private View toolbarTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without DataManager nothing below can run, so the activity just closes; finish() copes
		// because mSearchResult is still null.
		if (DataManager.isInstanceNull()) {
			finish();
		} else if (DataManager.getInstance().getProductInfo() != null){
			// Read before initShow, which uses it to decide whether stored selections may be
			// reused.
			isFromSearchResult = getIntent().getBooleanExtra("isFromSearchResult", false);
			setContentView(R.layout.search_result);
			initShow();
			// Recreation, for example after rotation: the dialog fragment restored by the
			// FragmentManager must be pointed at this new activity instance, so it is found by the
			// same tag that showSearchDialog gave it.
			if (savedInstanceState != null) {
				String tag = "";
				if (searchType == (SearchType.EventSearch_Onvif)) {
					tag = "OnvifEventSearch";
				} else if (searchType == (SearchType.EventSearch_Devcie)) {
					tag = "DeviceEventSearch";
				} else if (searchType == (SearchType.EventSearch_Server)) {
					tag = "ServerEventSearch";
				} else if (searchType == (SearchType.BookmarkSearch)) {
					tag = "BookmarkSearch";
				} else if (searchType == (SearchType.NetworkDIOSearch)) {
					tag = "NetworkDIOSearch";
				} else if (searchType == (SearchType.CarParkSearch)) {
					tag = "CarParkSearch";
				} else if (searchType == (SearchType.AccessControlSearch)) {
					tag = "AccessControlSearch";
				} else if (searchType == (SearchType.POSSearch_Action) || searchType == (SearchType.POSSearch_Invoice)) {
					tag = "POSSearch";
				} else if (searchType == (SearchType.PlateSearch)) {
					tag = "PlateSearch";
				} else if (searchType == (SearchType.FaceSearch)) {
					tag = "FaceSearch";
				}
				BaseSearchDialogFragment searchDialogFragment = (BaseSearchDialogFragment)getFragmentManager().findFragmentByTag(tag);
				if (searchDialogFragment != null) {
					searchDialogFragment.setSearchController(this);
				}
			}else {
				// Fresh start that did not come from another result screen: clear the stored
				// preferences and open the search dialog right away.
				if (!isFromSearchResult) {
					if(mSearchResultPerferences!=null){
						if(getIntent().getBooleanExtra("isLinkedDevice", false)){
							DataManager.getInstance().getLinkedDeviceSearchResultPerferences().reset();
						}else{
							DataManager.getInstance().getSearchResultPerferences().reset();
						}
					}
					showSearchDialog();
				}
			}
		} else {
			// No product info available: clear the activity stack and restart from the main activity.
			AppManager.removeAllActivityStack();
			Intent intent = new Intent(this,MainMobileClientActivity.class);
			// Together with removeAllActivityStack this starts the main activity as the new root
			// of the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}		
	}

	/**
	 * Binds views and listeners, reads the search inputs from the intent, seeds selection arrays,
	 * creates the result fragment and defers size-dependent setup to a posted runnable.
	 */
	private void initShow() {
        titleFrame = (RelativeLayout) findViewById(R.id.title_frame);
        title = (TextView) findViewById(R.id.title);
        switcher = (ImageView) findViewById(R.id.channel_preview_switch);
        search = (ImageView) findViewById(R.id.channel_preview_search);

		mBack = (ImageView) findViewById(R.id.back);
		mGlobalMenu = (ImageView) findViewById(R.id.global_menu);
		mToolbar = (SlideableToolBar) findViewById(R.id.tool_bar);
		mDisplayListMode = (ImageView) findViewById(R.id.display_list_mode);
		mDisplayCardMode = (ImageView) findViewById(R.id.display_card_mode);
		mCalendar = (ImageView) findViewById(R.id.calendar);
		mGoToSearhTime = (ImageView) findViewById(R.id.go_to_search_time);
		mViewScale = (ImageView) findViewById(R.id.view_scale);
		mSearchResultFragmentLayout = (RelativeLayout) findViewById(R.id.search_result_fragment);
        toolbarTip = findViewById(R.id.toolbar_tip);
        popWindowOutsidView = findViewById(R.id.pop_window_outside_view);

		mViewScalePanel = new QuickAction(this, 1);
		dateTimePickerDialog = new DateTimePickerDialog(this);
		
		if (mBack != null) {
			mBack.setOnClickListener(this);
		}
		mGlobalMenu.setOnClickListener(this);
		mToolbar.setOnStatusChangeListener(this);
		mDisplayListMode.setOnClickListener(this);
		mDisplayCardMode.setOnClickListener(this);
		mCalendar.setOnClickListener(this);
		mGoToSearhTime.setOnClickListener(this);
		mViewScale.setOnClickListener(this);
		mViewScalePanel.setOnActionItemClickListener(this);
		mToolbar.setOnTouchListener(this);
        toolbarTip.setOnClickListener(this);
        popWindowOutsidView.setOnTouchListener(this);
        dateTimePickerDialog.setOnDateTimeChangedListener(this);

		mViewScalePanel.setId(VIEW_SCALE);
		int panelType;
		// In portrait the title text is set and the channel switcher and search icons are hidden;
		// the panel animation style differs by orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			panelType = 2;
		}else {
            String resultTitle = this.getResources().getString(R.string.search_result_title);
            title.setText(resultTitle);
            switcher.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
			panelType = 3;
		}
		mViewScalePanel.setAnimStyle(panelType);

		// Tip visibility is kept per orientation under the key
		// "<orientation>:isToolBarTipVisible"; it defaults to shown until the tip is tapped in
		// onClick.
		SharedPreferences perferences = getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE);
		if(perferences.getBoolean(String.valueOf(orientation) + ":isToolBarTipVisible", true)){
			toolbarTip.setVisibility(View.VISIBLE);
		}else{
			toolbarTip.setVisibility(View.GONE);
		}

		mGlobalMenuList = GlobalMenuFactory.getInstance().createSearchResultMenu(this, this);
		// Toolbar buttons stay disabled until the fragment reports a result through
		// OnSearchResultSuccess or OnSearchResultNoFound.
		setButtonEnable(false);
		mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
		// Without a "SearchType" extra the screen behaves as a server event search.
		searchType = getIntent().getIntExtra("SearchType", SearchType.EventSearch_Server);
		mDeviceList = getIntent().getStringArrayListExtra("searchDeviceList");
		mExtenedDeviceList = getIntent().getStringArrayListExtra("searchExtenedDeviceList");
		isEventCheck = getIntent().getBooleanArrayExtra("isEventCheck");
		isDeviceCheck = getIntent().getBooleanArrayExtra("isDeviceCheck");
		mExtendedDeviceCheck = (ArrayList<Group>) getIntent().getSerializableExtra("isExtendedDeviceCheck");
		mSearchKeyWord = (HashMap<String, String>)getIntent().getSerializableExtra("searchKeyWord");
		mSearchTime = getIntent().getLongExtra("currentTime", System.currentTimeMillis());
		String deviceId = getIntent().getStringExtra("deviceId");
		String itemId = getIntent().getStringExtra("itemId");
		isExtended = getIntent().getBooleanExtra("isExtended", false);
		if(getIntent().getBooleanExtra("isLinkedDevice", false)){
			mSearchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
		}else{
			mSearchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
		}
		// device list selection initialization
		if(isDeviceCheck == null){
			if (mSearchResultPerferences!=null && mSearchResultPerferences.searchType == searchType && isFromSearchResult) {
				isDeviceCheck = mSearchResultPerferences.isDeviceCheck;
			}else if (mDeviceList != null) {
				isDeviceCheck = new boolean[mDeviceList.size()];
				if (deviceId != null && !isExtended) {
					if (itemId != null) {
						deviceId = deviceId + "," + itemId;
					}
					if (mDeviceList.indexOf(deviceId) != -1) {
						isDeviceCheck[mDeviceList.indexOf(deviceId)] = true;
					}
				} else {
					// With exactly one device and no extended devices, that device is preselected.
					if (mDeviceList.size() == 1 && (mExtenedDeviceList==null || mExtenedDeviceList.size() == 0)) {
						isDeviceCheck[0] = true;
					}
				}
			}
		}
		
		if(mExtendedDeviceCheck == null){
			if(mSearchResultPerferences!=null && mSearchResultPerferences.searchType == searchType && isFromSearchResult){
				mExtendedDeviceCheck = mSearchResultPerferences.isExtendedDeviceCheck;
			}
		}
		
		// Unlike the device flags, stored event flags are reused whenever the type matches, even
		// on a fresh start. Bookmark and plate searches get no default array here, so their flags
		// stay null unless supplied.
		if(isEventCheck == null){
			// event list selection initialization
			if (mSearchResultPerferences!=null && mSearchResultPerferences.searchType == searchType) {
				isEventCheck = mSearchResultPerferences.isEventCheck;
			} else if (searchType == SearchType.EventSearch_Server) {
				isEventCheck = new boolean[27];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.EventSearch_Onvif) {
				isEventCheck = new boolean[1];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.EventSearch_Devcie) {
				isEventCheck = new boolean[3];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.NetworkDIOSearch) {
				isEventCheck = new boolean[2];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.CarParkSearch) {
				isEventCheck = new boolean[7];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.AccessControlSearch) {
				isEventCheck = new boolean[15];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.POSSearch_Action || searchType ==SearchType.POSSearch_Invoice) {
				isEventCheck = new boolean[19];
				Arrays.fill(isEventCheck, true);
			} else if (searchType == SearchType.FaceSearch) {
				isEventCheck = new boolean[3];
				Arrays.fill(isEventCheck, true);
			}
		}
		mSearchResult = SearchResultFragment.newInstance(getSupportFragmentManager(), R.id.search_result_fragment, "SearchResult");
		mSearchResult.setSearchResultCallBackListener(this);
		mSearchResult.setSearchType(searchType);
		adjustToolBar();
		// Posted so it runs after layout, when getWidth returns the real width. Example: 1080 px
		// wide with 140 dp equal to 420 px gives 1080 / 420 = 2 columns; at most 8 are allowed and
		// a larger stored viewScale is lowered to fit.
		mSearchResultFragmentLayout.post(new Runnable() {

			@Override
			public void run() {
				int fragmentWidth = mSearchResultFragmentLayout.getWidth();
				Cell_Count = fragmentWidth / JUtil.dip2px(SearchResult.this, 140);
				if (Cell_Count > 8) {
					Cell_Count = 8;
				}
				if(mSearchResultPerferences!=null && mSearchResultPerferences.viewScale>Cell_Count){
					mSearchResultPerferences.viewScale = Cell_Count;
				}
				if(mSearchResult!=null && mSearchResultPerferences!=null && mSearchResultPerferences.displayStyle == DisplayStyle.Card){
					mSearchResult.setItemColumns(mSearchResultPerferences.viewScale);
				}
				mViewScalePanel.removeAllActionItem();
				mViewScalePanel.setColumn(Cell_Count);
				// One item per column count from 2 up to Cell_Count, so the item for n columns
				// sits at index n − 2, which onItemClick and onSearchCallback rely on. With
				// Cell_Count below 2 the panel stays empty.
				for (int i = 2; i <= Cell_Count; i++) {
					ActionItem actionItem;
					int icon;
					if(mSearchResultPerferences!=null && mSearchResultPerferences.viewScale==i){
						// Icons are looked up by resource name: the current column count gets its
						// "focus" drawable and the others their "enable" drawable.
						icon = getResources().getIdentifier("viewscale_"+String.valueOf(i)+"_focus_2x", "drawable", getPackageName());
					}else{
						icon = getResources().getIdentifier("viewscale_"+String.valueOf(i)+"_enable_2x", "drawable", getPackageName());

					}
					actionItem = new ActionItem(i, icon, R.drawable.icon_bg_2x);
					mViewScalePanel.addActionItem(actionItem);
				}
				// Cell height depends on the measured width, so it is set here, before the adapter
				// is created.
				adjustOneCellHight();
				mSearchResult.initAdapter();
			}
		});
	}

	/**
	 * Computes the height of one result cell for the current display style.
	 */
	private void adjustOneCellHight(){
		int fragmentWidth = mSearchResultFragmentLayout.getWidth();
		int oneCellHight = 0;
		if(mSearchResultPerferences!=null && mSearchResultPerferences.displayStyle == DisplayStyle.Card){
			int picWidth = fragmentWidth / mSearchResultPerferences.viewScale;
			int picHight = picWidth / 4 * 3;
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS){
				oneCellHight = picHight + JUtil.dip2px(this, 110);
			} else {
				oneCellHight = picHight + JUtil.dip2px(this, 96);
			}
			mSearchResult.setPICInfo(picWidth, picHight);
		}else{
			if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS) {
				oneCellHight = JUtil.dip2px(this, 94);
			} else {
				oneCellHight = JUtil.dip2px(this, 80);
			}
		}
		mSearchResult.setOneCellHight(oneCellHight);
	}

	/**
	 * Shows the button that switches to the other style: card mode shows the list button and the
	 * scale button and uses viewScale columns; list mode shows the card button, uses one column
	 * and closes popups.
	 */
	private void adjustToolBar() {
		if(mSearchResultPerferences!= null && mSearchResultPerferences.displayStyle == DisplayStyle.Card){
			mDisplayListMode.setVisibility(View.VISIBLE);
			mDisplayCardMode.setVisibility(View.GONE);
			mViewScale.setVisibility(View.VISIBLE);
			if (mSearchResult != null) {
				mSearchResult.setItemColumns(mSearchResultPerferences.viewScale);
			}
		} else {
			mDisplayListMode.setVisibility(View.GONE);
			mDisplayCardMode.setVisibility(View.VISIBLE);
			mViewScale.setVisibility(View.GONE);
			if (mSearchResult != null) {
				mSearchResult.setItemColumns(1);
			}
			closePopWindow();
		}
		//Presently only bookmark serch and server ivent search support card mode.
		if(searchType != SearchType.EventSearch_Server && searchType != SearchType.BookmarkSearch){
			mDisplayCardMode.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
        if (id == R.id.back) {
            SearchResult.this.finish();
        } else if (id == R.id.toolbar_tip) {
            SharedPreferences perferences = getSharedPreferences(getPackageName() + " Preferences", MODE_PRIVATE);
            // Hiding is stored with apply() under the orientation-specific key that initShow
            // reads.
            perferences.edit().putBoolean(String.valueOf(orientation) + ":isToolBarTipVisible", false).apply();
            toolbarTip.setVisibility(View.GONE);
        } else if (id == R.id.global_menu) {
            closePopWindow();
            if (!mGlobalMenuList.isShow()) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mGlobalMenuList.show(titleFrame, false);
                } else {
                    mGlobalMenuList.show(mGlobalMenu, false);
                }
            } else {
                mGlobalMenuList.dismiss();
            }
        } else if (id == R.id.display_list_mode) {
            // Both display styles are switched together; the cell height is recomputed before
            // adjustToolBar resets the column count.
            mSearchResultPerferences.displayStyle = DisplayStyle.List;
            mSearchResultPerferences.cameraDisplayStyle = DisplayStyle.List;
            adjustOneCellHight();
            adjustToolBar();
        } else if (id == R.id.display_card_mode) {
            mSearchResultPerferences.displayStyle = DisplayStyle.Card;
            mSearchResultPerferences.cameraDisplayStyle = DisplayStyle.Card;
            adjustOneCellHight();
            adjustToolBar();
		} else if (id == R.id.view_scale) {
			// Read before closePopWindow dismisses it, so tapping while the panel is open only
			// closes it.
			boolean isShow = mViewScalePanel.isShow();
			closePopWindow();
			if (!isShow) {
				mViewScalePanel.show(v);
			}
        } else if (id == R.id.go_to_search_time) {
            if (mSearchResult != null) {
                mSearchResult.goToSearchTime();
            }
        } else if (id == R.id.calendar) {
            closePopWindow();
            if (dateTimePickerDialog.isShowing()) {
                dateTimePickerDialog.dismiss();
            } else {
                // Opens at the time stored in preferences, which onFinalDateTime updates.
                dateTimePickerDialog.show(mSearchResultPerferences.searchTime);
            }
        }
	}

	/**
	 * Only the Search entry of the global menu is handled; it reopens the search dialog.
	 */
	@Override
	public void onItemClick(int item) {
		if (item == GlobalMenuFactory.Search) {
			showSearchDialog();
		}
	}

	/**
	 * Builds one EventSearchParameter holding the shared inputs, then adjusts it per search type
	 * and creates the matching dialog fragment. Its tag must match the tags in onCreate for
	 * restoration to find it. Types with no branch create no dialog.
	 */
	private void showSearchDialog(){
		
		EventSearchParameter param = new EventSearchParameter();
		param.fm = getFragmentManager();
		param.isLargeLayout = mIsLargeLayout;
		param.searchTime = mSearchTime;
		param.searchType = searchType;
		param.mCurrentPage = EventSearchParameter.EventSettingsPage;
		param.deviceList = mDeviceList;
		param.extenedDeviceList = mExtenedDeviceList;
		param.isEventCheck = isEventCheck;
		param.isDeviceCheck = isDeviceCheck;
		
		BaseSearchDialogFragment searchDialogFragment = null;
		
		if (searchType == SearchType.EventSearch_Onvif) {
			param.tag = "OnvifEventSearch";
			searchDialogFragment = OnvifSearchDialogFragment.newInstance(param);
		} else if (searchType == SearchType.EventSearch_Devcie) {
			param.tag = "DeviceEventSearch";
			searchDialogFragment = DeviceEventSearchDialogFragment.newInstance(param);
		} else if (searchType == SearchType.EventSearch_Server) {
			param.tag = "ServerEventSearch";
			searchDialogFragment = ServerEventSearchDialogFragment.newInstance(param);
		} else if (searchType == SearchType.BookmarkSearch) {
			// Bookmark search sends no event flags; creator and keyword fall back to empty strings
			// when the stored keyword map lacks them.
			param.isEventCheck = null;
			param.tag = "BookmarkSearch";
			param.creator = "";
			param.keyword = "";
			if(mSearchKeyWord!=null){
				if(mSearchKeyWord.get("creator")!=null){
					param.creator = mSearchKeyWord.get("creator");
				}
				if(mSearchKeyWord.get("keyword")!=null){
					param.keyword = mSearchKeyWord.get("keyword");
				}
			}
			searchDialogFragment = BookmarkSearchDialogFragment.newInstance(param);
		}  else if (searchType == SearchType.NetworkDIOSearch) {
			// I/O and car park searches drop device flags and instead pass the extended-device
			// selection and item identity from the intent.
			param.isDeviceCheck = null;
			param.deviceId = getIntent().getStringExtra("deviceId");
			param.extendedDeviceName = getIntent().getStringExtra("Name");
			param.itemName = getIntent().getStringExtra("itemName");
			param.itemId = getIntent().getStringExtra("itemId");
			param.isExtendedDeviceCheck = mExtendedDeviceCheck;
			param.tag = "NetworkDIOSearch";
			searchDialogFragment = NetworkDIOSearchDialogFragment.newInstance(param);
		} else if (searchType == SearchType.CarParkSearch) {
			param.isDeviceCheck = null;
			param.deviceId = getIntent().getStringExtra("deviceId");
			param.extendedDeviceName = getIntent().getStringExtra("Name");
			param.itemName = getIntent().getStringExtra("itemName");
			param.itemId = getIntent().getStringExtra("itemId");
			param.isExtendedDeviceCheck = mExtendedDeviceCheck;
			param.tag = "CarParkSearch";
			searchDialogFragment = CarParkSearchDialogFragment.newInstance(param);
		} else if (searchType == SearchType.AccessControlSearch) {
			param.deviceId = getIntent().getStringExtra("deviceId");
			param.extendedDeviceName = getIntent().getStringExtra("Name");
			param.itemName = getIntent().getStringExtra("itemName");
			param.itemId = getIntent().getStringExtra("itemId");
			param.isExtendedDeviceCheck = mExtendedDeviceCheck;
			param.tag = "AccessControlSearch";
			searchDialogFragment = AccessControlSearchDialogFragment.newInstance(param);
		} else if (searchType == SearchType.POSSearch_Action || searchType ==SearchType.POSSearch_Invoice) {
			// Each POS field defaults to an empty string and is replaced by the saved keyword
			// value when present.
			param.tag = "POSSearch";
			param.grandTotalLeft = "";
			param.grandTotalRight = "";
			param.cashier = "";
			param.invoice = "";
			param.content = "";
			param.stationId = "";
			if(mSearchKeyWord!=null){
				if(mSearchKeyWord.get("grandTotalLeft")!=null){
					param.grandTotalLeft = mSearchKeyWord.get("grandTotalLeft");
				}
				if(mSearchKeyWord.get("grandTotalRight")!=null){
					param.grandTotalRight = mSearchKeyWord.get("grandTotalRight");
				}
				if(mSearchKeyWord.get("cashier")!=null){
					param.cashier = mSearchKeyWord.get("cashier");
				}
				if(mSearchKeyWord.get("invoice")!=null){
					param.invoice = mSearchKeyWord.get("invoice");
				}
				if(mSearchKeyWord.get("content")!=null){
					param.content = mSearchKeyWord.get("content");
				}
				if(mSearchKeyWord.get("stationId")!=null){
					param.stationId = mSearchKeyWord.get("stationId");
				}
			}
			searchDialogFragment = POSSearchDialogFragment.newInstance(param);
		}  else if (searchType == SearchType.PlateSearch) {
            param.deviceId = getIntent().getStringExtra("deviceId");
            param.extendedDeviceName = getIntent().getStringExtra("Name");
            param.itemName = getIntent().getStringExtra("itemName");
            param.itemId = getIntent().getStringExtra("itemId");
            param.isExtendedDeviceCheck = mExtendedDeviceCheck;
			param.tag = "PlateSearch";
			searchDialogFragment = PlateSearchDialogFragment.newInstance(param);
		}  else if (searchType == SearchType.FaceSearch) {
			param.tag = "FaceSearch";
			searchDialogFragment = FaceSearchDialogFragment.newInstance(param);
		}
		
		// The dialog reports back through SearchController, which ends in onSearchCallback here.
		if(searchDialogFragment!=null){
			searchDialogFragment.setSearchController(this);
		}
	}

	/**
	 * Dismisses the global menu and the scale panel when showing; called before any other popup
	 * opens and on scroll, touch and pause.
	 */
	private void closePopWindow() {
		if ((mGlobalMenuList != null) && (mGlobalMenuList.isShow())) {
			mGlobalMenuList.dismiss();
		}
		if ((mViewScalePanel != null) && (mViewScalePanel.isShow())) {
			mViewScalePanel.dismiss();
		}
	}
	
	/**
	 * Covers only the five result toolbar buttons; back and the global menu stay usable.
	 */
	private void setButtonEnable(boolean enabled){
		mDisplayListMode.setEnabled(enabled);
		mDisplayCardMode.setEnabled(enabled);
		mCalendar.setEnabled(enabled);
		mGoToSearhTime.setEnabled(enabled);
		mViewScale.setEnabled(enabled);
	}

	@Override
	public void onStartScroll() {
		closePopWindow();
	}

	@Override
	public void onSearchCallback() {
		isEventCheck = getIntent().getBooleanArrayExtra("isEventCheck");
		isDeviceCheck = getIntent().getBooleanArrayExtra("isDeviceCheck");
		mExtendedDeviceCheck = (ArrayList<Group>) getIntent().getSerializableExtra("isExtendedDeviceCheck");
		mSearchKeyWord = (HashMap<String, String>)getIntent().getSerializableExtra("searchKeyWord");
		mSearchTime = getIntent().getLongExtra("searchTime", mSearchTime);
		if(getIntent().getBooleanExtra("isLinkedDevice", false)){
			mSearchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
		}else{
			mSearchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
		}
		adjustOneCellHight();	
		adjustToolBar();
		int icon = getResources().getIdentifier("viewscale_"+String.valueOf(mSearchResultPerferences.viewScale)+"_focus_2x", "drawable", getPackageName());
		// Focuses the current column icon at index viewScale − 2, matching the panel layout from
		// initShow; a viewScale of 0 is skipped.
		if(mSearchResultPerferences.viewScale != 0){
			mViewScalePanel.setActionItemIcon(mSearchResultPerferences.viewScale - 2, icon);
		}
		// The fragment takes the type stored in preferences, not the local searchType.
		mSearchResult.setSearchType(mSearchResultPerferences.searchType);
		mSearchResult.startSearch();
		// Buttons are disabled again until the new search reports back.
		setButtonEnable(false);
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if ((source.getId() == VIEW_SCALE) && (mSearchResultPerferences.viewScale != actionId)) {
			int icon = getResources().getIdentifier("viewscale_"+String.valueOf(mSearchResultPerferences.viewScale)+"_enable_2x", "drawable", getPackageName());
			mViewScalePanel.setActionItemIcon(mSearchResultPerferences.viewScale-2, icon);
			icon = getResources().getIdentifier("viewscale_"+String.valueOf(actionId)+"_focus_2x", "drawable", getPackageName());
			mViewScalePanel.setActionItemIcon(actionId - 2, icon);
			mSearchResultPerferences.viewScale = actionId;
			adjustOneCellHight();
			mSearchResult.setItemColumns(mSearchResultPerferences.viewScale);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		closePopWindow();
		return false;
	}
	
	@Override
	public void onFinish() {
		if(getIntent().getBooleanExtra("isItemClickBackToPlayback", false)){
			String deviceId = getIntent().getStringExtra("deviceId");
			String extendedDeviceId = getIntent().getStringExtra("extendedDeviceId");
			String posDeviceId = getIntent().getStringExtra("posDeviceId");
			String io = getIntent().getStringExtra("io");
			String itemId = getIntent().getStringExtra("itemId");
			String playbackStreamId = getIntent().getStringExtra("playbackStreamId");
			long eventTime = getIntent().getLongExtra("evenetTime", 0);
			long blueLineTime = getIntent().getLongExtra("blueLineTime", 0);
			if(deviceId!=null ||extendedDeviceId!= null ||posDeviceId!=null){
				Intent intent = new Intent();
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("extendedDeviceId", extendedDeviceId);
				intent.putExtra("posDeviceId", posDeviceId);
				intent.putExtra("evenetTime", eventTime);
				intent.putExtra("blueLineTime", blueLineTime);
				intent.putExtra("io", io);
				intent.putExtra("itemId", itemId);
				// The stream id is added only when the intent carried one.
				if(playbackStreamId!=null){
					intent.putExtra("playbackStreamId", playbackStreamId);
				}
				setResult(RESULT_OK, intent);
			}else{
                setResult(RESULT_OK, null);
            }
		}else{
			setResult(RESULT_OK, null);
		}
	}

	@Override
	public void OnSearchResultSuccess() {
		setButtonEnable(true);
	}

	@Override
	public void OnSearchResultNoFound(boolean isUserLeft) {
		setButtonEnable(true);
		mGoToSearhTime.setEnabled(false);
		if (isUserLeft) {
			Toast.makeText(this, getString(R.string.no_result_found), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			Date dateTime = sdf.parse(date + " " + time);
			mSearchTime = dateTime.getTime();
			mSearchResultPerferences.searchTime = mSearchTime;
			mSearchResultPerferences.startTime = mSearchTime - 1000;
			mSearchResultPerferences.endTime = mSearchTime;
			mSearchResult.startSearch();
		} catch (ParseException ex) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closePopWindow();
	}

	@Override
	public void finish() {
		if(mSearchResult!=null){
			mSearchResult.stopHandler();
		}
		super.finish();
	}	
}
