package acti.com.tvwall;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.CommonFragment;
import acti.com.genview.GeneralPageAdapter;
import acti.com.genview.PagerAdapterListener;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.SitesListData;
import acti.data.struct.TvWall;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.mobile.client.tvwallmapper.TvWallScreenSelect;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.MyViewPager;
import acti.tool.view.ViewPageIndicator;
import acti.xml.action.TVWallScreenListAction;
import acti.xml.action.XmlHandler;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zendeza.data.UrlManager;

/**
 * The TV walls of the server, in pages. Tapping a wall that allows live video asks the server for
 * its screens and, once they are stored in DataManager, opens TvWallScreenSelect with the same
 * "TVWall Data"; other walls, a failed request or no connection show unable_to_retrieve_screen_layouts.
 * The page shown is kept in TvWallList's static paging fields across recreation.
 */
public class TvWallListDialogFragment extends CommonFragment implements OnActionFinishedListener {
	public static final String TAG = TvWallListDialogFragment.class.getSimpleName();

	private final int Success = 0, Fail = 1;

	private Context mContext;
	private TvWallIntentData intentData;
	private XmlHandler mXmlHandler;
	private MyHandler mMyHandler;
	private Long invokeListenerTime = 0L;

	private TextView back;
	private MyViewPager pager;
	private ViewPageIndicator indicator;
	private TvWallListContent listContent;
	private GeneralPageAdapter pagerAdapter;
	private final SparseArray<TvWallListData> pagerData = new SparseArray<TvWallListData>();
	private int itemNumber = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Context context = inflater.getContext();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout titleFrame = new RelativeLayout(context);
		titleFrame.setBackgroundColor(Color.rgb(48, 48, 48));
		int titleHeight = JUtil.dip2px(context, 48);
		root.addView(titleFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));

		back = new TextView(context);
		back.setText("\u2039");
		back.setTextColor(Color.WHITE);
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		back.setGravity(Gravity.CENTER);
		back.setContentDescription(context.getString(R.string.send_to_tv_wall));
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(titleHeight, titleHeight);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleFrame.addView(back, backParams);

		TextView title = new TextView(context);
		title.setText(context.getString(R.string.send_to_tv_wall));
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleFrame.addView(title, titleParams);

		pager = new MyViewPager(context);
		root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		indicator = new ViewPageIndicator(context);
		root.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				JUtil.dip2px(context, 24)));
		indicator.setBackgroundColor(Color.rgb(48, 48, 48));
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DataManager.isInstanceNull()) {
			getActivity().finish();
			return;
		}
		mContext = getActivity();
		Bundle args = getArguments();
		if (args != null) {
			intentData = args.getParcelable("TVWall Data");
		}
		if (intentData == null) {
			intentData = new TvWallIntentData();
		}
		mMyHandler = new MyHandler();
		listContent = new TvWallListContent(mContext, itemClickListener);
		back.setOnClickListener(backListener);
		pager.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && pager.getHeight() > 0) {
					fillPages(countItems());
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() == null || DataManager.isInstanceNull()) {
			return;
		}
		mXmlHandler = (XmlHandler) getActivity().getIntent().getSerializableExtra("XmlHandler");
		if (mXmlHandler == null) {
			mXmlHandler = new XmlHandler();
		}
		mXmlHandler.setListener(this);
		if (!mXmlHandler.isRunning()) {
			adjustListStatus(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			getActivity().getIntent().putExtra("XmlHandler", mXmlHandler);
		}
	}

	/**
	 * Rows of 55dp, with 1dp between them, that fit in the pager.
	 */
	private int countItems() {
		int rowHeight = JUtil.dip2px(mContext, 55);
		int gap = JUtil.dip2px(mContext, 1);
		return Math.max(1, (pager.getHeight() + gap) / (rowHeight + gap));
	}

	/**
	 * Stretches the 55dp rows so that itemNum of them fill the pager.
	 */
	private int getItemHeight(int itemNum) {
		int gap = JUtil.dip2px(mContext, 1);
		return (pager.getHeight() - (itemNum - 1) * gap) / itemNum;
	}

	private void fillPages(int number) {
		itemNumber = number;
		listContent.setListHeight(getItemHeight(itemNumber));

		pagerData.clear();
		if (DataManager.getInstance().getTvWallList() != null) {
			listContent.prepareListData(pagerData, itemNumber);
		}

		pagerAdapter = new GeneralPageAdapter(pagerData, adapterListener);
		pager.setAdapter(pagerAdapter);
		indicator.setViewPager(pager);
		indicator.initPageIndex();

		revertPageNumberByFirstItem();
		if (TvWallList.currentPageNumber >= pagerData.size()) {
			TvWallList.currentPageNumber = Math.max(0, pagerData.size() - 1);
		}
		pager.setCurrentItem(TvWallList.currentPageNumber);
		indicator.adjustPageIndicator(TvWallList.currentPageNumber);
		indicator.setOnPageChangeListener(onPageChangeListener);
	}

	private int getItemsPerPage() {
		int ori = mContext.getResources().getConfiguration().orientation;
		return ori == Configuration.ORIENTATION_LANDSCAPE ? itemNumber * 2 : itemNumber;
	}

	private void revertPageNumberByFirstItem() {
		if (itemNumber > 0) {
			TvWallList.currentPageNumber = TvWallList.pageFirstIndexInList / getItemsPerPage();
		} else {
			TvWallList.currentPageNumber = 0;
		}
	}

	private void settingResumePageNumber() {
		TvWallList.pageFirstIndexInList = getItemsPerPage() * TvWallList.currentPageNumber;
	}

	private void adjustListStatus(boolean status) {
		pager.setScroll(status);
		UIAdjuster.adjustListStatus(pager, status);
		if (status) {
			UIAdjuster.enableViewClick(back, backListener);
		} else {
			UIAdjuster.disableViewClick(back);
		}
	}

	private final PagerAdapterListener adapterListener = new PagerAdapterListener() {
		@Override
		public Object instantiateItems(View container, int position) {
			View view = listContent.getContentView(pagerData, position);
			pager.addView(view);
			return view;
		}
	};

	private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			TvWallList.currentPageNumber = position;
			settingResumePageNumber();
		}
	};

	private final View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TVWallItemInList item = (TVWallItemInList) parent.getAdapter().getItem(position);
			TvWall wall = DataManager.getInstance().getTvWallList().get(item.id + "");
			if (wall == null || mXmlHandler == null || mXmlHandler.isRunning()) {
				return;
			}
			if (wall.live == 1 && System.currentTimeMillis() - invokeListenerTime > 500) {
				if (JUtil.hasInternet(mContext)) {
					showLoading();
					adjustListStatus(false);

					intentData.selectIndexInTotal = item.indexInTotal;
					intentData.tvWallId = item.id + "";

					SitesListData siteListData = DataManager.getInstance().getSitesListData();
					TVWallScreenListAction action = new TVWallScreenListAction();
					action.setParameter(
							UrlManager.getInstance().getTVWallScreenListUrl(siteListData.LoginHost, siteListData.LoginPort, intentData.tvWallId),
							siteListData.LoginAccount, siteListData.LoginPassword, TvWallListDialogFragment.this);
					mXmlHandler.start(action);
				} else {
					showErrorMessage(getString(R.string.loginFailErrorTitle),
							getString(R.string.unable_to_retrieve_screen_layouts), null);
					adjustListStatus(true);
				}
				invokeListenerTime = System.currentTimeMillis();
			} else if (wall.live != 1) {
				JDialog.showMessage(mContext, R.string.loginFailErrorTitle, R.string.unable_to_retrieve_screen_layouts);
			}
		}
	};

	@Override
	public void onFinished(XmlHandler.XmlType actionType, boolean success, Object actionData) {
		if (mMyHandler == null) {
			return;
		}
		Message message = new Message();
		message.what = success ? Success : Fail;
		mMyHandler.sendMessage(message);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
				case Success:
					adjustListStatus(true);
					getActivity().getIntent().removeExtra("XmlHandler");
					Intent intent = new Intent(getActivity(), TvWallScreenSelect.class);
					intent.putExtra("TVWall Data", intentData);
					startActivityForResult(intent, 0);
					cancelLoading();
					break;

				case Fail:
					indicator.adjustPageIndicator(TvWallList.currentPageNumber);
					adjustListStatus(true);
					DataManager.getInstance().setScreenInList(null);
					cancelLoading();
					showErrorMessage(getString(R.string.loginFailErrorTitle),
							getString(R.string.unable_to_retrieve_screen_layouts), null);
					break;
			}
		}
	}
}
