/*
 * Shows the user-defined views and sources from DataManager as paged lists in a ViewPager. It
 * filters them by the search bar text and opens ChannelPreviewActivity for a tapped item or for
 * all cameras. onCreate mounts ViewSelectionDialogFragment. initShow wires the widgets and, after
 * a delay, measures the pager so prepareData can size the rows and call perFormSearch or
 * adjustView. adjustView sets totalPage and the starting page before ScreenSlidePagerAdapter
 * builds, through MyAdapter, one list per page in portrait or two interleaved lists in landscape.
 * The activity's own Intent extras (SearchText, SearchViewList, FirstViewIndex, OnItemClickIndex,
 * isSearched) carry state between searches, item clicks and the return from the preview screen.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.AsyTaskDelegate;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.DataManager.Type;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MyViewPager;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is its own click, item-click, global-menu, search-bar and notification listener, so
 * widgets and list rows can register this one instance.
 */
public class ViewSelectionActivity extends JActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		GlobalMenuListListener, ClearableEditTextListener,
		NotificationSendedListener {
	/**
	 * Content frame whose width is capped and centred in initShow.
	 */
	private LinearLayout mainFrame;
	private LinearLayout allcameraSectionContainer;

	private ClearableEditText searchView;
	/**
	 * Items that matched the last search, or the list restored from the SearchViewList extra.
	 */
	private ArrayList<UserDefinedItem> searchViewList;
	private ImageView allcameraSectionImage;
	private TextView allcameraSectionText;
	private TextView viewSelectSection2Title;

	/**
	 * Full item list, reloaded from DataManager in prepareData.
	 */
	private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<UserDefinedItem>();
	private ImageView menu, viewSelectBackBtn;
	private GlobalMenuList mGlobalMenuList;
	private TextView viewsText;
	private MyViewPager pager;
	/**
	 * currentPage follows the selected pager page. totalPage is read by
	 * ScreenSlidePagerAdapter.getCount, so it must be set before a new adapter is attached.
	 */
	private int currentPage = 0, totalPage;
	/**
	 * isSearched marks that a filter is applied, which lets afterTextChanged restore the full list
	 * when the text is cleared. canAction gates the map chooser in onItemClick(int).
	 */
	private boolean isSearched, canAction;
	private ImageView lockImg;
	private final int PageCount = 10;
	private final int getDataSuccess = 0, getDataFall = 1;
	/**
	 * Row height in pixels and rows per list column, both computed from the pager height in the
	 * delayed runnable in initShow. All paging code divides or multiplies by Cell_Count, so it
	 * must be set before prepareData runs.
	 */
	private int One_Cell_Hight, Cell_Count;
	/**
	 * Monitor held while canAction is checked and the map chooser is shown.
	 */
	private Object canActionLock = new Object();
	/**
	 * Time in milliseconds of the last accepted click; 0 means no click has been accepted yet.
	 */
	private long lastClickTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragment_layout);
		// When DataManager has no instance, no fragment is mounted and the activity finishes.
		if (DataManager.isInstanceNull()) {
			finish();
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			ViewSelectionDialogFragment viewselectionFragment = new ViewSelectionDialogFragment();
			viewselectionFragment.setArguments(null);
			// The fragment was created on the line above, so isAdded is false and the replace
			// always runs. commitAllowingStateLoss lets the commit go ahead even after the
			// activity state has been saved.
			if (!viewselectionFragment.isAdded()) {
				fragmentTransaction.replace(R.id.fragment_container,
						viewselectionFragment,
						viewselectionFragment.getClass().getName());
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	private void initShow() {
		viewSelectBackBtn = (ImageView) findViewById(R.id.back);
		viewSelectBackBtn.setEnabled(false);
		menu = (ImageView) findViewById(R.id.global_menu);

		canAction = true;
		pager = (MyViewPager) findViewById(R.id.pager);
		searchView = (ClearableEditText) findViewById(R.id.SearchListViewBar);
		WindowManager mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = mWindowManager.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams linearLp;
		// On a display wider than 960dp the frame is held at 960dp and centred; otherwise it fills
		// the parent.
		if (width > JUtil.dip2px(this, 960)) {
			linearLp = new LinearLayout.LayoutParams(
					JUtil.dip2px(this, 960),
					LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			linearLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
		}
		linearLp.gravity = Gravity.CENTER_HORIZONTAL;
		// Restores from the launching Intent whether a filter was active.
		isSearched = getIntent().getBooleanExtra("isSearched", false);
		mainFrame.setLayoutParams(linearLp);

		searchView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Search or Done with non-empty text hides the keyboard, resets the start
						// index to 0 and refilters. Both actions are consumed even when the text
						// is empty; other actions return false for default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE) {
							if (!searchView.getText().toString().equals("")) {
								UIAdjuster.closeKeyBoard(
										ViewSelectionActivity.this,
										searchView.getEditText());
								isSearched = true;
								getIntent().putExtra("FirstViewIndex", 0);
								perFormSearch();
							}
							return true;
						}
						return false;
					}
				});
		viewSelectBackBtn.setOnClickListener(this);
		menu.setOnClickListener(this);
		pager.addOnPageChangeListener(new PageChangedListener());
		// Delayed 1000 ms so the pager has been laid out and getHeight returns its real size;
		// prepareData needs the row values this measurement produces.
		pager.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Fit as many rows as the pager height allows and spread the leftover pixels across them
				int View_Height = pager.getHeight();
				One_Cell_Hight = JUtil.dip2px(
						ViewSelectionActivity.this, 56);
				// Example: for a 1000 px pager at 2 px per dp, 56dp is 112 px and Cell_Count is
				// 1000 / 112 = 8. The 104 px remainder adds 104 / 8 = 13 px per row, giving 125,
				// and subtracting 1dp leaves 123 px.
				Cell_Count = View_Height / One_Cell_Hight;
				One_Cell_Hight += View_Height % One_Cell_Hight / Cell_Count;
				One_Cell_Hight -= JUtil.dip2px(
						ViewSelectionActivity.this, 1);
				prepareData();
			}
		}, 1000);
		if (changeGoogleMap != 0) {
			getIntent().putExtra("changeGoogleMapView", 0);
		}
	}

	private void prepareData() {
		String searchString = getIntent().getStringExtra("SearchText");
		// Puts any saved search text back into the bar with the cursor at its end.
		if (searchString != null) {
			searchView.setText(searchString);
			searchView.setSelection(searchString.length());
		}
		userDefinedList = DataManager.getInstance().getUserDefinedList(this);
		// A saved SearchViewList extra is paged as it is; otherwise perFormSearch filters
		// userDefinedList by the current bar text.
		if (userDefinedList != null && userDefinedList.size() > 0) {
			searchViewList = (ArrayList<UserDefinedItem>) getIntent()
					.getSerializableExtra("SearchViewList");
			if (searchViewList != null) {
				adjustView(searchViewList);
			} else {
				perFormSearch();
			}
			// The section title and views label show only when at least one item exists; INVISIBLE
			// keeps their space in the layout.
			viewSelectSection2Title.setVisibility(View.VISIBLE);
			viewsText.setVisibility(View.VISIBLE);
		} else {
			viewSelectSection2Title.setVisibility(View.INVISIBLE);
			viewsText.setVisibility(View.INVISIBLE);
		}
		// For a pending notification, a system notification, missing device data or an already
		// open ChannelPreviewActivity stops the ActivityDispatcher service instead of opening a
		// preview. The not-found toast appears only when device data is missing for a non-system
		// notification; otherwise the all-camera preview opens.
		if (DataManager.getInstance().getNotification()) {
			NotificationMessage nm = DataManager.getInstance()
					.getNotificationMsg();
			if (nm.channelType.contains("SystemNotification")
					|| !DataManager.getInstance().hasDeviceData()
					|| AppManager.hasActivity(ChannelPreviewActivity.class)) {
				if (!DataManager.getInstance().hasDeviceData()
						&& !nm.channelType.contains("SystemNotification")) {
					showToastShort(getString(R.string.not_found));
				}
				stopService(new Intent(this, ActivityDispatcher.class));
			} else {
				triggerAllCameraIntent();
			}
		}
	}

	private void perFormSearch() {
		// Drops the current pages before adjustView attaches a new adapter.
		pager.removeAllViews();
		if (userDefinedList != null) {
			searchViewList = new ArrayList<UserDefinedItem>();
			for (int countI = 0; countI < userDefinedList.size(); countI++) {
				String userDefinedItemName = userDefinedList.get(countI)
						.getName();
				// Source items are matched as "id name", the same text MyAdapter shows for CMS
				// sources, so a search can hit either the id or the name. With id "3" and name
				// "Lobby", the text "3 lo" matches.
				if (userDefinedList.get(countI).getType() == Type.Source) {
					userDefinedItemName = userDefinedList.get(countI).getId()
							+ " " + userDefinedItemName;
				}
				if (StringUtils.containsIgnoreCase(userDefinedItemName,
						searchView.getText().toString())) {
					// Stores the item's position in the full list on the item itself. onItemClick
					// later saves it as OnItemClickIndex so the list can reopen at that item's
					// page.
					userDefinedList.get(countI).setIndex(countI);
					searchViewList.add(userDefinedList.get(countI));
				}
			}
			adjustView(searchViewList);
		}
	}

	/**
	 * The parameter hides the userDefinedList field, so whichever list is passed, search results
	 * or the full list, is the one paged.
	 */
	private void adjustView(ArrayList<UserDefinedItem> userDefinedList) {
		int count;
		// Items per page are one column of Cell_Count rows in portrait and two columns in
		// landscape, and totalPage rounds up. With 17 items and Cell_Count 8 in landscape, count
		// is 16 and there are 2 pages; an empty list gives 0 pages.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			count = Cell_Count;
		} else {
			count = Cell_Count * 2;
		}
		if (userDefinedList.size() % count == 0) {
			totalPage = userDefinedList.size() / count;
		} else {
			totalPage = userDefinedList.size() / count + 1;
		}
		// totalPage is assigned above because the new adapter's getCount reads it.
		pager.setAdapter(new ScreenSlidePagerAdapter(userDefinedList));
		// Turns the FirstViewIndex item index into a page. In landscape a page holds 2 *
		// Cell_Count items, so index 19 with Cell_Count 8 gives 19 / 2 / 8 = 1, the page holding
		// indexes 16 to 31.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			currentPage = getIntent().getIntExtra("FirstViewIndex", 0)
					/ Cell_Count;
		} else {
			currentPage = getIntent().getIntExtra("FirstViewIndex", 0) / 2
					/ Cell_Count;
		}
		pager.setCurrentItem(currentPage);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Picks the search hint and section title by server product. NVR and ENR share one set of
	 * strings and ERCServer changes only the hint; other products, or missing product info, keep
	 * the current texts.
	 */
	private void adjustTitle() {
		if (DataManager.getInstance().getProductInfo() != null) {
			if (DataManager.getInstance().getProductInfo().getProduct() != null) {
				switch (DataManager.getInstance().getProductInfo().getProduct()) {
				case NVR:
				case ENR:
					searchView.setHint(R.string.NVR3SearchBarHintMessage);
					viewSelectSection2Title
							.setText(R.string.NVR3ViewSelectionSection2Title);
					break;
				case CMS:
					searchView.setHint(R.string.CMSSearchBarHintMessage);
					viewSelectSection2Title
							.setText(R.string.CMSViewSelectionSection2Title);
					break;
				case ERCServer:
					searchView
							.setHint(R.string.NVR3SearchGroupBarHintMessage);
					break;
				}
			}
		}
	}

	/**
	 * In landscape, page items are interleaved so even offsets go to the left column and odd
	 * offsets to the right, which keeps list order when read row by row. With Cell_Count 3, page 1
	 * starts at 6 and the left column gets 6, 8 and 10; the loop stops early at the end of the
	 * list.
	 */
	private ArrayList<UserDefinedItem> getLeftPageList(int position,
			ArrayList<UserDefinedItem> userDefinedList) {
		ArrayList<UserDefinedItem> changeList = new ArrayList<UserDefinedItem>();
		int appendCount = position * (Cell_Count * 2);
		for (int countI = 0; countI < Cell_Count
				&& appendCount < userDefinedList.size(); countI++, appendCount += 2) {
			changeList.add(userDefinedList.get(appendCount));
		}
		return changeList;
	}

	/**
	 * Same stride of 2, starting one item later, so page 1 with Cell_Count 3 gets 7, 9 and 11.
	 */
	private ArrayList<UserDefinedItem> getRightPageList(int page,
			ArrayList<UserDefinedItem> arrayList) {
		ArrayList<UserDefinedItem> changeList = new ArrayList<UserDefinedItem>();
		int appendCount = page * (Cell_Count * 2) + 1;
		for (int countI = 0; countI < Cell_Count
				&& appendCount < arrayList.size(); countI++, appendCount += 2) {
			changeList.add(arrayList.get(appendCount));
		}
		return changeList;
	}

	/**
	 * A portrait page is a contiguous slice starting at Cell_Count * page and clipped to the list
	 * size. With Cell_Count 8, page 2 of a 20-item list yields items 16 to 19.
	 */
	private ArrayList<UserDefinedItem> getOnePageList(int page,
			ArrayList<UserDefinedItem> userDefinedList) {
		ArrayList<UserDefinedItem> changeList = new ArrayList<UserDefinedItem>();
		int limitCount = Cell_Count * (page + 1) > userDefinedList.size() ? userDefinedList
				.size() : Cell_Count * (page + 1);
		for (int countI = Cell_Count * page; countI < limitCount; countI++) {
			changeList.add(userDefinedList.get(countI));
		}
		return changeList;
	}

	/**
	 * Builds each page on demand from the list given at construction. The page count comes from
	 * the activity's totalPage field, not from this list.
	 */
	private class ScreenSlidePagerAdapter extends PagerAdapter {
		private ArrayList<UserDefinedItem> definedList;

		public ScreenSlidePagerAdapter(ArrayList<UserDefinedItem> definedList) {
			this.definedList = definedList;
		}

		@Override
		public int getCount() {
			return totalPage;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem returns the page view itself as the key object, so that view is
			// removed directly.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// Reads the same orientation field that adjustView used for totalPage, so the page
			// count and the slicing stay in step.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.one_list_view, null);
				ListView listOne = (ListView) view.findViewById(R.id.list_one);
				listOne.setOnItemClickListener(ViewSelectionActivity.this);
				ArrayList<UserDefinedItem> appendList = getOnePageList(
						position, definedList);
				MyAdapter myAdapter = new MyAdapter(appendList);
				listOne.setAdapter(myAdapter);
				listOne.setId(position);
			} else {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.double_list_view, null);
				ListView listOne = (ListView) view.findViewById(R.id.list_one);
				ListView listTwo = (ListView) view.findViewById(R.id.list_two);
				ArrayList<UserDefinedItem> leftList = getLeftPageList(position,
						definedList);
				ArrayList<UserDefinedItem> rightList = getRightPageList(
						position, definedList);
				listOne.setOnItemClickListener(ViewSelectionActivity.this);
				listTwo.setOnItemClickListener(ViewSelectionActivity.this);
				MyAdapter leftAdapter = new MyAdapter(leftList);
				MyAdapter rightAdapter = new MyAdapter(rightList);
				listOne.setAdapter(leftAdapter);
				listTwo.setAdapter(rightAdapter);
			}
			// The inflated view is both added to the container and returned as the key that
			// isViewFromObject matches by identity.
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Row adapter for one column of one page. Positions here are local to that column; the item
	 * itself carries its full-list index.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<UserDefinedItem> definedList;

		private MyAdapter(ArrayList<UserDefinedItem> definedList) {
			this.definedList = definedList;
		}

		@Override
		public int getCount() {
			return definedList.size();
		}

		@Override
		public Object getItem(int position) {
			return definedList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the row's icon and label so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public ImageView img;
			public TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View targetView = null;
			// Only freshly inflated rows get the minimum height and the id; a recycled convertView
			// keeps those from when it was first created.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				targetView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.viewselection_view_list_item, null);
				targetView.setMinimumHeight(One_Cell_Hight);
				viewHolder.img = (ImageView) targetView
						.findViewById(R.id.DefineGroupTypeImg);
				viewHolder.text = (TextView) targetView
						.findViewById(R.id.GroupNameStr);
				targetView.setTag(viewHolder);
				targetView.setId(position);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				targetView = convertView;
			}
			// CMS sources show "id name", the same form perFormSearch searches.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
					&& definedList.get(position).getType() == Type.Source) {
				viewHolder.text.setText(definedList.get(position).getId() + " "
						+ definedList.get(position).getName());
			} else {
				viewHolder.text.setText(definedList.get(position).getName());
			}
			JUtil.setTextEllipsizeToEnd(viewHolder.text);
			// Items of type All always get the site camera icon. For NVR the view type selects the
			// private or public icon; for CMS, sources get the server icon and views get private
			// or public. Any other combination leaves the image view unchanged.
			if (definedList.get(position).getType() == Type.All) {
				viewHolder.img.setImageDrawable(getResources().getDrawable(
						R.drawable.site_camera2x));
			} else {
				switch (DataManager.getInstance().getProductInfo().getProduct()) {
				case NVR:
					if (definedList.get(position).getViewType()
							.contentEquals("Private")) {
						viewHolder.img.setImageDrawable(getResources()
								.getDrawable(R.drawable.private_view2x));
					} else if (definedList.get(position).getViewType()
							.contentEquals("Public")) {
						viewHolder.img.setImageDrawable(getResources()
								.getDrawable(R.drawable.public_view2x));
					}
					break;
				case CMS:
					switch (definedList.get(position).getType()) {
					case Source:
						viewHolder.img.setImageDrawable(getResources()
								.getDrawable(R.drawable.server_nvr2x));
						break;
					case View:
						if (definedList.get(position).getViewType()
								.equals("Private")) {
							viewHolder.img.setImageDrawable(getResources()
									.getDrawable(R.drawable.private_view2x));
						} else if (definedList.get(position).getViewType()
								.equals("Public")) {
							viewHolder.img.setImageDrawable(getResources()
									.getDrawable(R.drawable.public_view2x));
						}
						break;
					}
					break;
				}
			}
			return targetView;
		}
	}

	/**
	 * Only onPageSelected acts: a page change closes the global menu and records the new page.
	 */
	private class PageChangedListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mGlobalMenuList.dismiss();
			currentPage = position;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks within a second of the last accepted click are ignored, for the menu button and
		// the back button alike.
		if (!isFastDoubleClick()) {
			// The menu button toggles the global menu anchored to itself. Any other click closes
			// the menu, and only the back button also finishes the activity.
			if (id == R.id.global_menu) {
				if (!mGlobalMenuList.isShow()) {
					mGlobalMenuList.show(menu, true);
				} else {
					mGlobalMenuList.dismiss();
				}
			} else {
				mGlobalMenuList.dismiss();
				if (id == R.id.back) {
					finish();
				}
			}
		}
	}

	/**
	 * Returns true when less than 1000 ms have passed since the last accepted click. Only accepted
	 * clicks update lastClickTime, so taps 600 ms and 1200 ms after an accepted tap are rejected
	 * and accepted. The zero check lets the first click through.
	 */
	public boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 1000 && lastClickTime != 0) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * Loads the all-camera device list in doInBackgrounds and opens the preview, titled with the
	 * all-cameras string, in onPostExecutes.
	 */
	private void triggerAllCameraIntent() {
		new AsyTaskDelegate(new AsyTaskDelegate.AsyTaskListener() {

			@Override
			public void preExcutes() {

			}

			@Override
			public void onPostExecutes() {
				Intent intent = new Intent(ViewSelectionActivity.this, ChannelPreviewActivity.class);
				intent.putExtra("Title", getString(R.string.AllcameraSectionStr));
				startActivityForResult(intent, 0);
				// Stored as the String "0". onActivityResult reads this key with getIntExtra,
				// which returns its default 0 for a non-int value, so the list reopens at the
				// first page either way.
				getIntent().putExtra("OnItemClickIndex", "0");
			}

			@Override
			public void doInBackgrounds() {
				DataManager.getInstance().setDevicesList(Type.All, null);
			}
		}).execute();
	}

	/**
	 * The result code tells the caller whether DataManager still has an instance when the activity
	 * ends.
	 */
	@Override
	public void onFinish() {
		if (!DataManager.isInstanceNull()) {
			setResult(Activity.RESULT_OK, new Intent());
		} else {
			setResult(Activity.RESULT_CANCELED, new Intent());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while AppManager reports a ChannelPreviewActivity.
		if (!AppManager.hasActivity(ChannelPreviewActivity.class)) {
			// Disables the back button, the pager and the all-camera section while the device list
			// loads.
			setButtonEnable(false);
			triggerListIntent(parent, position);
			mGlobalMenuList.dismiss();
			UserDefinedItem userDefinedItem = (UserDefinedItem) parent
					.getAdapter().getItem(position);
			// Saves the item's full-list index so onActivityResult can bring back the page holding
			// it.
			getIntent().putExtra("OnItemClickIndex", userDefinedItem.getIndex());
		}
	}

	private void setButtonEnable(boolean enable) {
		allcameraSectionContainer.setEnabled(enable);
		viewSelectBackBtn.setEnabled(enable);
		pager.setEnabled(enable);
		pager.setClickable(enable);
	}

	/**
	 * Re-reads the tapped item from the adapter in each phase. The background step loads devices
	 * for its type and id, and the post step opens the preview titled with its name. Views pass
	 * ViewId and sources pass SourceId; an All item gets neither extra.
	 */
	private void triggerListIntent(final AdapterView<?> parent,
			final int position) {
		new AsyTaskDelegate(new AsyTaskDelegate.AsyTaskListener() {

			@Override
			public void preExcutes() {
				showLoading();
			}

			@Override
			public void onPostExecutes() {
				UserDefinedItem userDefinedItem = (UserDefinedItem) parent
						.getAdapter().getItem(position);
				cancelLoading();
				Intent intent = new Intent(ViewSelectionActivity.this, ChannelPreviewActivity.class);
				intent.putExtra("Title", userDefinedItem.getName());
				if (userDefinedItem.getType() == Type.View) {
					intent.putExtra("ViewId", userDefinedItem.getId());
				} else if (userDefinedItem.getType() == Type.Source) {
					intent.putExtra("SourceId", userDefinedItem.getId());
				}
				startActivityForResult(intent, 0);
			}

			@Override
			public void doInBackgrounds() {
				UserDefinedItem userDefinedItem = (UserDefinedItem) parent
						.getAdapter().getItem(position);
				DataManager.getInstance().setDevicesList(
						userDefinedItem.getType(), userDefinedItem.getId());
			}
		}).execute();
	}

	/**
	 * Handles global menu choices; only the Map and Push_Video entries act here.
	 */
	@Override
	public void onItemClick(int index) {
		if (index == GlobalMenuFactory.Map) {
			// The lock covers only the canAction check and the showing of the chooser. The dialog
			// callback runs later and clears canAction for either choice, so the chooser is not
			// offered again until canAction is set true, as initShow does.
			synchronized (canActionLock) {
				if (canAction) {
					String[] items = new String[2];
					items[0] = getString(R.string.google_map);
					items[1] = getString(R.string.baidu_map);
					SingleDialog singleDialog = new SingleDialog(this);
					// Preferences file named after the package plus " Preferences", holding the
					// saved map search state.
					final SharedPreferences sharedPreferences = getSharedPreferences(
							getPackageName() + " Preferences",
							Context.MODE_PRIVATE);
					singleDialog.showListDialog(R.string.choose_map, items,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									switch (which) {
									// The first choice clears any saved autocomplete text. When a
									// marker title is saved, it also removes that title and the
									// marker's lat, lng and type, then opens G_Map with
									// changeGoogleMapView set to 2.
									case 0:
										if (!sharedPreferences.getString(
												"searchAutoComplete", "")
												.equals("")) {
											sharedPreferences.edit()
													.remove("searchAutoComplete")
													.commit();
										}
										if (!sharedPreferences.getString(
												"searchMarkerTitle", "")
												.equals("")) {
											sharedPreferences.edit()
													.remove("searchMarkerTitle")
													.commit();
											sharedPreferences.edit()
													.remove("searchMarkerLat")
													.commit();
											sharedPreferences.edit()
													.remove("searchMarkerLng")
													.commit();
											sharedPreferences.edit()
													.remove("searchMarkerType")
													.commit();
										}
										Bundle bundleGM = new Bundle();
										bundleGM.putInt("changeGoogleMapView", 2);
										Intent intentGM = new Intent(
												ViewSelectionActivity.this,
												G_Map.class);
										intentGM.putExtras(bundleGM);
										ViewSelectionActivity.this
												.startActivity(intentGM);
										canAction = false;
										break;
									// The second choice starts no activity here; it only clears
									// canAction.
									case 1:
										canAction = false;
										break;
									}
								}
							});
				}
			}
		} else if (index == GlobalMenuFactory.Push_Video) {
			// With no SourceId extra the site-wide registration value is used, otherwise the value
			// for that source. PushVideo opens only for a value of 2 or more and receives the
			// SourceId, which may be null.
			String source = getIntent().getStringExtra("SourceId");
			int pushVideoRegistration = 0;
			if (source == null) {
				pushVideoRegistration = DataManager.getInstance()
						.getSitesListData().isPushVideoRegistration;
			} else {
				pushVideoRegistration = DataManager.getInstance()
						.getSource(source).isPushVideoRegistration;
			}
			if (pushVideoRegistration >= 2) {
				Intent intent = new Intent(this, PushVideo.class);
				intent.putExtra("SourceId", source);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Runs for any request code with RESULT_OK; any other result leaves the list, the search
		// and the extras untouched.
		if (resultCode == RESULT_OK) {
			int onItemClickIndex = getIntent().getIntExtra("OnItemClickIndex",
					0);
			// An index of 0 stands for both the first item and no saved click; either way the list
			// reopens at page 0.
			if (onItemClickIndex != 0) {
				getIntent().putExtra("FirstViewIndex", onItemClickIndex);
				getIntent().putExtra("OnItemClickIndex", 0);
			} else {
				getIntent().putExtra("FirstViewIndex", 0);
			}
			// Returns to the full, unfiltered list at the page for FirstViewIndex and makes
			// searchViewList a copy of it.
			if (userDefinedList != null && userDefinedList.size() > 0) {
				adjustView(userDefinedList);
				searchViewList = new ArrayList<UserDefinedItem>(userDefinedList);
				isSearched = false;
			}
			// Clears the bar and the saved search extras so a later prepareData does not restore
			// the old filter.
			searchView.setText("");
			getIntent().putExtra("SearchText", "");
			getIntent().putExtra("isSearched", false);
			getIntent().putExtra("SearchViewList", (Serializable) null);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText searchBar) {

	}

	@Override
	public void afterTextChanged(Editable s, ClearableEditText searchBar) {
		// Clearing the text restores the full list from page 0 only after a search has been
		// applied. Edits while no filter is active do nothing, and typing new text never refilters
		// until Search or Done is pressed.
		if (isSearched) {
			if (s.length() == 0) {
				if (userDefinedList != null && userDefinedList.size() > 0) {
					getIntent().putExtra("FirstViewIndex", 0);
					adjustView(userDefinedList);
					searchViewList = new ArrayList<UserDefinedItem>(
							userDefinedList);
					isSearched = false;
				}
			}
		}
	}

	/**
	 * The alarm and notification result callbacks take no action in this activity.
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

}
