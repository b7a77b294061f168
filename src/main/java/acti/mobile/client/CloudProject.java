package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.tool.view.ClearableEditText;
import acti.tool.view.MyViewPager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Lists the projects of a cloud site that the login stored in DataManager, across ViewPager pages
 * of Cell_Count rows (one column in portrait, two interleaved in landscape). The search field
 * filters them by name. Tapping a project opens CloudGroup with its name as Title and its uid as
 * ProjectUID. Leaving returns RESULT_OK to the site list while the login data still exists.
 */
public class CloudProject extends JActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView mBack;
	private ImageView mGlobalMenu;
	private ClearableEditText mSearchView;
	private MyViewPager mPager;
	private TextView mTitle;

	private int One_Cell_Hight;
	private int Cell_Count;
	private int mTotalPage;
	private ArrayList<acti.data.struct.CloudProject> mProjectList = new ArrayList<acti.data.struct.CloudProject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_group_view);

		if (DataManager.isInstanceNull()) {
			this.finish();
		} else {
			initShow();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The index of the first project on the current page, so the page is found again in
		// either orientation.
		int perPage = orientation == Configuration.ORIENTATION_PORTRAIT ? Cell_Count : Cell_Count * 2;
		getIntent().putExtra("ProjectIndex", mPager.getCurrentItem() * perPage);
		getIntent().putExtra("SearchText", mSearchView.getText() == null ? "" : mSearchView.getText().toString());
	}

	private void initShow() {
		mBack = (ImageView) findViewById(R.id.back);
		mGlobalMenu = (ImageView) findViewById(R.id.global_menu);
		mPager = (MyViewPager) findViewById(R.id.pager);
		mSearchView = (ClearableEditText) findViewById(R.id.SearchListViewBar);
		mTitle = (TextView) findViewById(R.id.title);

		SitesListData site = DataManager.getInstance().getSitesListData();
		if (site != null && site.name != null) {
			mTitle.setText(site.name);
		}
		mGlobalMenu.setVisibility(View.INVISIBLE);

		String searchText = getIntent().getStringExtra("SearchText");
		mSearchView.setText(searchText == null ? "" : searchText);
		mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN
								&& (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					mSearchView.clearFocus();
					UIAdjuster.closeKeyBoard(CloudProject.this, mSearchView.getEditText());
					getIntent().putExtra("ProjectIndex", 0);
					adjustView(filter());
					return true;
				}
				return false;
			}
		});

		mBack.setOnClickListener(this);
		// Posted so the pager has been laid out and has a height.
		mPager.post(new Runnable() {
			@Override
			public void run() {
				int pagerHeight = mPager.getHeight();
				One_Cell_Hight = JUtil.dip2px(CloudProject.this, 56);
				Cell_Count = Math.max(1, pagerHeight / One_Cell_Hight);
				One_Cell_Hight = One_Cell_Hight + (pagerHeight % One_Cell_Hight) / Cell_Count;
				One_Cell_Hight = One_Cell_Hight - JUtil.dip2px(CloudProject.this, 1);
				adjustView(filter());
			}
		});
	}

	/**
	 * The stored projects whose name contains the search text, ignoring case; all of them when
	 * the text is empty.
	 */
	private ArrayList<acti.data.struct.CloudProject> filter() {
		ArrayList<acti.data.struct.CloudProject> list = DataManager.getInstance().getCloudProjectList();
		ArrayList<acti.data.struct.CloudProject> result = new ArrayList<acti.data.struct.CloudProject>();
		if (list == null) {
			return result;
		}
		String text = mSearchView.getText() == null ? "" : mSearchView.getText().toString();
		for (acti.data.struct.CloudProject project : list) {
			if (text.length() == 0 || StringUtils.containsIgnoreCase(project.getName(), text)) {
				result.add(project);
			}
		}
		return result;
	}

	private void adjustView(ArrayList<acti.data.struct.CloudProject> list) {
		mProjectList = list;
		int perPage = orientation == Configuration.ORIENTATION_PORTRAIT ? Cell_Count : Cell_Count * 2;
		mTotalPage = (mProjectList.size() + perPage - 1) / perPage;
		int page = getIntent().getIntExtra("ProjectIndex", 0) / perPage;
		mPager.setAdapter(new ProjectSlidePagerAdapter());
		mPager.setCurrentItem(Math.min(page, Math.max(0, mTotalPage - 1)));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			this.finish();
		}
	}

	@Override
	public void onFinish() {
		if (!DataManager.isInstanceNull()) {
			setResult(Activity.RESULT_OK, new Intent());
		} else {
			setResult(Activity.RESULT_CANCELED, new Intent());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListAdapter adapter = (ListAdapter) parent.getAdapter();
		acti.data.struct.CloudProject project = (acti.data.struct.CloudProject) adapter.getItem(position);
		Intent intent = new Intent(this, CloudGroup.class);
		intent.putExtra("Title", project.getName());
		intent.putExtra("ProjectUID", project.getUID() != null ? project.getUID() : project.getId());
		startActivity(intent);
	}

	private class MyAdapter extends BaseAdapter {
		private ArrayList<acti.data.struct.CloudProject> projects;

		private MyAdapter(ArrayList<acti.data.struct.CloudProject> projects) {
			this.projects = projects;
		}

		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public Object getItem(int position) {
			return projects.get(position);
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
				view = LayoutInflater.from(CloudProject.this).inflate(R.layout.viewselection_view_list_item, null);
				view.setMinimumHeight(One_Cell_Hight);
				viewHolder.img = (ImageView) view.findViewById(R.id.DefineGroupTypeImg);
				viewHolder.text = (TextView) view.findViewById(R.id.GroupNameStr);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.text.setText(projects.get(position).getName());
			JUtil.setTextEllipsizeToEnd(viewHolder.text);
			return view;
		}

		private class ViewHolder {
			public ImageView img;
			public TextView text;
		}
	}

	private class ProjectSlidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTotalPage;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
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
			LayoutInflater layoutInflater = LayoutInflater.from(CloudProject.this);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				view = layoutInflater.inflate(R.layout.one_list_view, null);
				ListView listView = (ListView) view.findViewById(R.id.list_one);
				listView.setOnItemClickListener(CloudProject.this);
				listView.setAdapter(new MyAdapter(getPageList(position * Cell_Count, 1)));
			} else {
				view = layoutInflater.inflate(R.layout.double_list_view, null);
				ListView listView1 = (ListView) view.findViewById(R.id.list_one);
				ListView listView2 = (ListView) view.findViewById(R.id.list_two);
				listView1.setOnItemClickListener(CloudProject.this);
				listView2.setOnItemClickListener(CloudProject.this);
				listView1.setAdapter(new MyAdapter(getPageList(position * Cell_Count * 2, 2)));
				listView2.setAdapter(new MyAdapter(getPageList(position * Cell_Count * 2 + 1, 2)));
			}
			container.addView(view);
			return view;
		}
	}

	/**
	 * Cell_Count projects from start, taking every step-th one: one column uses step 1, the two
	 * interleaved landscape columns step 2.
	 */
	private ArrayList<acti.data.struct.CloudProject> getPageList(int start, int step) {
		ArrayList<acti.data.struct.CloudProject> projects = new ArrayList<acti.data.struct.CloudProject>();
		for (int i = start, j = 0; j < Cell_Count && i < mProjectList.size(); i = i + step, j++) {
			projects.add(mProjectList.get(i));
		}
		return projects;
	}
}
