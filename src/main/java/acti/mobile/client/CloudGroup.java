/*
 * Shows cloud groups as paged lists in a view pager: one column per page in portrait and two in
 * landscape, with a row height fitted to the pager height. The list comes from one of three
 * sources: a group-then-device network request chain when a ProjectUID extra is given,
 * DataManager's cached group tree walked by a slash-separated index path, or the state saved in
 * onPause before a rotation. Searching filters DataManager's top-level group list by name. Tapping
 * a group either opens the channel preview or starts another instance of this activity one level
 * deeper in the tree.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.MyViewPager;
import acti.xml.action.CloudGetDeviceAction;
import acti.xml.action.CloudGetGroupAction;
import acti.xml.action.XmlHandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.Display;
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

import com.zendeza.data.UrlManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class CloudGroup extends JActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnActionFinishedListener {
	private ImageView mBack;
	private ImageView mGlobalMenu;
	private ClearableEditText mSearchView;
	private MyViewPager mPager;

	/**
	 * Row height in pixels, computed once the pager has been laid out.
	 */
	private int One_Cell_Hight;
	private ArrayList<acti.data.struct.CloudGroup> mGroupList;
	/**
	 * Rows per column on one page. It stays zero until the posted layout runnable in initShow
	 * runs, so paging code must not use it earlier.
	 */
	private int Cell_Count;
	private TextView mTitle;
	/**
	 * Page count for the current mGroupList, returned by ProjectSlidePagerAdapter.getCount.
	 */
	private int mTotalPage;
	private LinearLayout mMainFrame;
	private XmlHandler mXmlHandler;
	private MyHandler mMyHandler;
	/**
	 * State carried over a rotation through an intent extra; it is null on a fresh start.
	 */
	private RotationInfo mRotationInfo;

	private final int ADJUST_VIEW = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_group_view);

		// Without a DataManager instance the activity closes at once and none of its fields are
		// set up.
		if (DataManager.isInstanceNull()) {
			this.finish();
		} else {
			// Read before initShow, because initShow restores the search text from it.
			mRotationInfo = (RotationInfo) getIntent().getSerializableExtra("RotationInfo");
			initShow();
			// Reusing the saved handler lets a request that was started before the rotation keep
			// running; prepareData later reattaches this activity as its listener.
			if (mRotationInfo == null || mRotationInfo.xmlHandler == null) {
				mXmlHandler = new XmlHandler();
			} else {
				mXmlHandler = mRotationInfo.xmlHandler;
			}
			mMyHandler = new MyHandler();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UIAdjuster.restartInput(this, mSearchView.getEditText());
	}

	@Override
	public void onPause() {
		super.onPause();
		mRotationInfo = new RotationInfo();
		// Stores the absolute index of the first group on the visible page. For example, landscape
		// page 2 with Cell_Count 8 gives 2 * 8 * 2 = 32.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mRotationInfo.groupIndex = mPager.getCurrentItem() * Cell_Count;
		} else {
			mRotationInfo.groupIndex = mPager.getCurrentItem() * Cell_Count * 2;
		}

		mRotationInfo.xmlHandler = mXmlHandler;
		mRotationInfo.groupList = mGroupList;
		mRotationInfo.searchText = mSearchView.getText().toString();

		// Saved in this activity's own intent, where onCreate looks for it when the activity is
		// recreated.
		getIntent().putExtra("RotationInfo", mRotationInfo);
	}

	private void initShow() {
		mBack = (ImageView) findViewById(R.id.back);
		mGlobalMenu = (ImageView) findViewById(R.id.global_menu);
		mPager = (MyViewPager) findViewById(R.id.pager);
		mSearchView = (ClearableEditText) findViewById(R.id.SearchListViewBar);
		mMainFrame = (LinearLayout) findViewById(R.id.mainFrame);
		mTitle = (TextView) this.findViewById(R.id.title);
		String title = getIntent().getStringExtra("Title");
		if (title != null) {
			mTitle.setText(title);
		}
		if (mRotationInfo == null) {
			mSearchView.setText("");
		} else {
			mSearchView.setText(mRotationInfo.searchText);
		}
		// The field starts with input type TYPE_NULL; the editor listener switches it between
		// focusable and non-focusable.
		mSearchView.setInputType(InputType.TYPE_NULL);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		// On screens wider than 960dp the main frame is fixed at that width and centred; otherwise
		// it fills the width.
		int maxWidth = JUtil.dip2px(this, 960);
		LinearLayout.LayoutParams params;
		if (width > maxWidth) {
			params = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.FILL_PARENT);
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		}
		params.gravity = Gravity.CENTER_HORIZONTAL;
		mMainFrame.setLayoutParams(params);

		mSearchView.setListener(new ClearableEditTextListener() {
			private boolean firstClickSearch = true;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, ClearableEditText textView) {
			}

			@Override
			public void afterTextChanged(Editable s, ClearableEditText textView) {
			}
		});
		mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A search key-down while the box is empty only makes the field focusable again
				// and consumes the event without searching.
				if (mSearchView.getText() != null && mSearchView.getText().toString().equals("") && event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN
								&& (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					mSearchView.setFocusableInTouchMode(true);
					mSearchView.setFocusable(true);
					return true;
				} else if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && (event.getAction() == KeyEvent.KEYCODE_SEARCH
								|| event.getAction() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
								|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Hide virtual keyboard
					mSearchView.clearFocus();
					mSearchView.setFocusableInTouchMode(false);
					mSearchView.setFocusable(false);
					mSearchView.setSelected(false);
					UIAdjuster.closeKeyBoard(CloudGroup.this, mSearchView.getEditText());
					perFormSearch();
					return true;
				}
				return false;
			}
		});

		mBack.setOnClickListener(this);
		// Posted so it runs after layout, when getHeight returns the real size. Example with 2 px
		// per dp: a height of 1000 px and 112 px rows gives Cell_Count 8; the 104 px left over
		// adds 13 px per row (125), then 2 px are taken off, giving 123. Data is loaded only after
		// this, because paging needs Cell_Count.
		mPager.post(new Runnable() {
			@Override
			public void run() {
				int pagerHeight = mPager.getHeight();
				One_Cell_Hight = JUtil.dip2px(CloudGroup.this, 56);
				Cell_Count = pagerHeight / One_Cell_Hight;
				One_Cell_Hight = One_Cell_Hight + (pagerHeight % One_Cell_Hight) / Cell_Count;
				One_Cell_Hight = One_Cell_Hight - JUtil.dip2px(CloudGroup.this, 1);
				prepareData();
			}
		});
	}

	/**
	 * Case-insensitive substring match on group names over DataManager's top-level list. Empty
	 * text matches every group. The result replaces mGroupList and rebuilds the pages.
	 */
	private void perFormSearch() {
		ArrayList<acti.data.struct.CloudGroup> list = DataManager.getInstance().getCloudGroupList();
		ArrayList<acti.data.struct.CloudGroup> newList = new ArrayList<acti.data.struct.CloudGroup>();
		for (int i = 0; i < list.size(); i++) {
			if (StringUtils.containsIgnoreCase(list.get(i).getName(), mSearchView.getText().toString())) {
				newList.add(list.get(i));
			}
		}
		adjustView(newList);
	}

	private void prepareData() {
		// A request still running from before a rotation gets this activity as its listener and
		// keeps the loading indicator up until it finishes.
		if (mXmlHandler.isRunning()) {
			mXmlHandler.setListener(this);
			showLoading();
		} else {
			if (mRotationInfo == null) {
				// A ProjectUID starts the network chain; onFinished continues it once the group
				// request completes.
				String projectUID = getIntent().getStringExtra("ProjectUID");
				if (projectUID != null) {
					showLoading();
					SitesListData data = DataManager.getInstance().getSitesListData();
					CloudGetGroupAction action = new CloudGetGroupAction();
					action.setParameter(UrlManager.getInstance().getCloudItemGroupUrl(data.LoginHost, data.LoginPort, projectUID),
									data.LoginAccount, data.LoginPassword, this);
					mXmlHandler.start(action);
				} else {
					String parentGroupIndex = getIntent().getStringExtra("ParentGroupIndex");
					ArrayList<acti.data.struct.CloudGroup> groupList = DataManager.getInstance().getCloudGroupList();
					if (parentGroupIndex != null) {
						// Each segment indexes into the current level's list and steps down to
						// that group's children. For example, "2/0" gives the child list of child
						// 0 of top-level group 2.
						String indexArray[] = parentGroupIndex.split("/");
						for (int i = 0; i < indexArray.length; i++) {
							int index = Integer.valueOf(indexArray[i]);
							groupList = groupList.get(index).getChildGroupList();
						}
					}
					adjustView(groupList);
				}
			} else {
				// After a rotation the saved list is shown again, including a filtered search
				// result.
				adjustView(mRotationInfo.groupList);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void adjustView(ArrayList<?> list) {
		if (list != null) {
			mGroupList = (ArrayList<acti.data.struct.CloudGroup>) list;
			int cellCount = 0;
			int currentPage = 0;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				cellCount = Cell_Count;
				if (mRotationInfo != null) {
					// Turns the saved first-item index back into a page number. For example,
					// groupIndex 32 with portrait Cell_Count 8 gives page 4.
					currentPage = mRotationInfo.groupIndex / cellCount;
				}
			} else {
				cellCount = Cell_Count * 2;
				if (mRotationInfo != null) {
					currentPage = mRotationInfo.groupIndex / 2 / Cell_Count;
				}
			}

			// Rounds the page count up. For example, 17 groups at 8 per page gives 3 pages; an
			// empty list gives 0 pages.
			if (mGroupList.size() % cellCount == 0) {
				mTotalPage = mGroupList.size() / cellCount;
			} else {
				mTotalPage = mGroupList.size() / cellCount + 1;
			}
			ProjectSlidePagerAdapter pagerAdapter = new ProjectSlidePagerAdapter();
			mPager.setAdapter(pagerAdapter);
			mPager.setCurrentItem(currentPage);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			this.finish();
		}
	}

	/**
	 * Created in onCreate, so its messages are handled on the thread running onCreate. On
	 * ADJUST_VIEW it redraws from DataManager's cloud group list and hides the loading indicator.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADJUST_VIEW:
				adjustView(DataManager.getInstance().getCloudGroupList());
				cancelLoading();
				break;
			}
		}
	}

	/**
	 * Passed as a Serializable intent extra between onPause and the next onCreate.
	 */
	private class RotationInfo implements Serializable {
		public String searchText = "";
		public int groupIndex;
		public ArrayList<acti.data.struct.CloudGroup> groupList;
		public XmlHandler xmlHandler;
	}

	/**
	 * Row adapter for one column of one page. Rows are inflated once and reused through the
	 * ViewHolder kept in the view tag; only the name text is filled in.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<acti.data.struct.CloudGroup> groups;

		private MyAdapter(ArrayList<acti.data.struct.CloudGroup> groups) {
			this.groups = groups;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(CloudGroup.this.getApplicationContext());
				view = inflater.inflate(R.layout.viewselection_view_list_item, null);
				view.setMinimumHeight(One_Cell_Hight);
				viewHolder.img = (ImageView) view.findViewById(R.id.DefineGroupTypeImg);
				viewHolder.text = (TextView) view.findViewById(R.id.GroupNameStr);

				view.setTag(viewHolder);
				view.setId(position);

			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.text.setText(groups.get(position).getName());
			JUtil.setTextEllipsizeToEnd(viewHolder.text);
			return view;
		}

		private class ViewHolder {
			public ImageView img;
			public TextView text;
		}
	}

	/**
	 * Each page is inflated fresh in instantiateItem, and the page count comes from mTotalPage as
	 * set by adjustView.
	 */
	private class ProjectSlidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTotalPage;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			// Portrait pages hold one list with a consecutive slice; landscape pages hold two
			// lists that take alternate groups.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				LayoutInflater layoutInflater = LayoutInflater.from(CloudGroup.this.getApplicationContext());
				view = layoutInflater.inflate(R.layout.one_list_view, null);
				ListView listView = (ListView) view.findViewById(R.id.list_one);
				listView.setOnItemClickListener(CloudGroup.this);
				MyAdapter myAdapter = new MyAdapter(getOnePageList(position, mGroupList));
				listView.setAdapter(myAdapter);
				listView.setId(position);
			} else {
				LayoutInflater layoutInflater = LayoutInflater.from(CloudGroup.this.getApplicationContext());
				view = layoutInflater.inflate(R.layout.double_list_view, null);
				ListView listView1 = (ListView) view.findViewById(R.id.list_one);
				ListView listView2 = (ListView) view.findViewById(R.id.list_two);
				ArrayList<acti.data.struct.CloudGroup> listOne = getLeftPageList(position, mGroupList);
				ArrayList<acti.data.struct.CloudGroup> listTwo = getRightPageList(position, mGroupList);
				listView1.setOnItemClickListener(CloudGroup.this);
				listView2.setOnItemClickListener(CloudGroup.this);
				MyAdapter myAdapter1 = new MyAdapter(listOne);
				MyAdapter myAdapter2 = new MyAdapter(listTwo);
				listView1.setAdapter(myAdapter1);
				listView2.setAdapter(myAdapter2);
			}
			container.addView(view);
			return view;
		}
	}

	/**
	 * Returns the slice from Cell_Count * page up to the smaller of Cell_Count * (page + 1) and
	 * the list size. For example, Cell_Count 8, page 2 and 17 groups give only index 16.
	 */
	private ArrayList<acti.data.struct.CloudGroup> getOnePageList(int page, ArrayList<acti.data.struct.CloudGroup> list) {
		ArrayList<acti.data.struct.CloudGroup> groups = new ArrayList<acti.data.struct.CloudGroup>();

		int count = Cell_Count * (page + 1) > list.size() ? list.size() : Cell_Count * (page + 1);
		for (int i = Cell_Count * page; i < count; i++) {
			groups.add(list.get(i));
		}
		return groups;
	}

	private ArrayList<acti.data.struct.CloudGroup> getLeftPageList(int page, ArrayList<acti.data.struct.CloudGroup> list) {
		ArrayList<acti.data.struct.CloudGroup> groups = new ArrayList<acti.data.struct.CloudGroup>();

		// Takes the even offsets from the page start, up to Cell_Count of them. With Cell_Count 8,
		// page 1 takes indices 16, 18 and so on to 30, so reading across the two columns row by
		// row follows list order.
		for (int i = Cell_Count * page * 2, j = 0; j < Cell_Count && i < list.size(); i = i + 2, j++) {
			groups.add(list.get(i));
		}
		return groups;
	}

	private ArrayList<acti.data.struct.CloudGroup> getRightPageList(int page, ArrayList<acti.data.struct.CloudGroup> list) {
		ArrayList<acti.data.struct.CloudGroup> groups = new ArrayList<acti.data.struct.CloudGroup>();

		// Takes the odd offsets that pair with getLeftPageList. With Cell_Count 8, page 1 takes
		// indices 17 to 31.
		for (int i = Cell_Count * page * 2 + 1, j = 0; j < Cell_Count && i < list.size(); i = i + 2, j++) {
			groups.add(list.get(i));
		}
		return groups;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The group is looked up through the adapter of the list that was tapped, because position
		// counts only within that page's column.
		acti.data.struct.CloudGroup group = (acti.data.struct.CloudGroup) parent.getAdapter().getItem(position);
		// These two names lead to the channel preview: the group becomes DataManager's device list
		// and is passed on with an item of type All.
		if (group.getName().equals("No Group") || group.getName().equals("All Camera")) {
			Intent intent = new Intent(this, ChannelPreviewActivity.class);
			intent.putExtra("Title", group.getId());
			DataManager.getInstance().setDevicesList(group);
			UserDefinedItem allItem = new UserDefinedItem();
			allItem.setType(DataManager.Type.All);
			intent.putExtra("UserDefinedItem", allItem);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, CloudGroup.class);
			String parentGroupIndex = getIntent().getStringExtra("ParentGroupIndex");
			// Appends the group's position in mGroupList to the parent path. For example, parent
			// "2" and position 5 give "2/5". No ProjectUID is passed, so the new instance reads
			// from the cached tree.
			String index = mGroupList.indexOf(group) + "";
			if (parentGroupIndex != null) {
				index = parentGroupIndex + "/" + index;
			}
			intent.putExtra("Title", group.getName());
			intent.putExtra("ParentGroupIndex", index);
			startActivity(intent);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onFinished(XmlHandler.XmlType type, boolean success, Object obj) {
		if (type == XmlHandler.XmlType.CloudGetGroup) {
			if (success) {

				CloudGetDeviceAction nextAction = new CloudGetDeviceAction();
				SitesListData data = DataManager.getInstance().getSitesListData();
				nextAction.setParameter(UrlManager.getInstance().getCloudDeviceUrl(data.LoginHost, data.LoginPort,
								getIntent().getStringExtra("ProjectUID")), data.LoginAccount, data.LoginPassword, this);
				nextAction.setGroupMap((HashMap) obj);
				mXmlHandler.start(nextAction);
			} else {
				finish();
			}
		} else if (type == XmlHandler.XmlType.CloudGetDevice) {
			if (success) {
				Message msg = new Message();
				msg.what = ADJUST_VIEW;
				mMyHandler.sendMessage(msg);
			} else {
				finish();
			}
		}
	}
}
