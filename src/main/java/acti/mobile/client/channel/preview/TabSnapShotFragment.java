package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.TabItem;
import acti.data.struct.UserDefinedItem;
import acti.data.struct.WebController;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.MapMatrixData;
import acti.tool.Adapter.ChannelPreviewAdapter;
import acti.tool.Adapter.PagerGridLayoutManager;
import acti.tool.Adapter.PagerGridSnapHelper;
import acti.tool.Adapter.RecyclerViewPositionHelper;
import acti.tool.DataSave.DataSave;
import acti.tool.listener.OnItemClickListener;
import acti.tool.listener.PageChangeListener;
import acti.tool.view.CustomRecyclerView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Serves as the adapter's click listener, which reports cell taps, and as the pager layout
 * manager's page listener, which reports the page count and the selected page.
 */
public class TabSnapShotFragment extends Fragment implements OnItemClickListener, PagerGridLayoutManager.PageListener {
    /**
     * Configuration last applied to the layout. It is set in initView and replaced in
     * onConfigurationChanged; setViewSwitch branches on its orientation, and onPause compares it
     * with the live configuration.
     */
    private Configuration mConfig;
    public CustomRecyclerView mRecyclerView;
    public static final String TITLE_TAG = "TabItemDeviceType";
    /**
     * Derived from the title argument by getTabItemDeviceType. Its enum name is the key under
     * which the page index for this tab is saved in DataSave.
     */
    public TabItem.TabItemDeviceType mTabItemDeviceType;
    private RelativeLayout fragment_container;
    public static final String USER_DEFINED_ITEM = "UserDefinedItem";
    private UserDefinedItem mUserDefinedItem;
    private PagerGridLayoutManager layoutManager;
    private ChannelPreviewAdapter mChannelPreviewAdapter;
    private ViewPager viewPager;
    private Context mContext;
    private MyHandler myHandler;
    /**
     * Message codes for MyHandler. It acts on START_SHOW, RESUME_SHOW, PAUSE and SCROLL_PAGE, and
     * onPause removes pending START_SHOW and CANCEL_LOAGING messages.
     */
    private final int START_SHOW = 0;
    private final int CANCEL_LOAGING = 1;
    private final int CreateDialogFragment = 2;
    private final int RESUME_SHOW = 3;
	private final int PAUSE = 4;
	private final int SCROLL_PAGE = 5;
    private SingleDialog singleDialog;
    private RelativeLayout mapLayout;
    /**
     * Cells shown by the adapter, replaced in initView. Adapter positions index straight into this
     * list, which is why setElementScroll and GetScrollItem can use them as list indexes.
     */
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<>();
    /**
     * Monitor held only while the map action dialog is built and shown; the dialog's click
     * callback runs later, outside it.
     */
    private Object canActionLock = new Object();
    /**
     * Set true by onResume and cleared after a map Live choice, so goToMapView runs at most once
     * until the fragment resumes again.
     */
    private boolean canAction;
    /**
     * Kept so setViewSwitch can remove the previous decoration before adding a new one; otherwise
     * the offsets of every earlier layout would stack up.
     */
    private GridSpacingItemDecoration mGridSpacingItemDecoration;
    private PageChangeListener mPageChangeListener;
    /**
     * One-based "current/total" text, such as "2/5" for page index 1 of 5. It stays null until a
     * page has been selected.
     */
    private String pageIndicator;
    /**
     * Puts the title and the item into the argument bundle rather than into fields, so they are
     * still there when the system recreates the fragment; onCreateView reads them back under the
     * same keys.
     */
    public static TabSnapShotFragment newInstance(String title, UserDefinedItem userDefinedItem) {
        Bundle bundle = new Bundle();
        TabSnapShotFragment tab = new TabSnapShotFragment();
        bundle.putString(TITLE_TAG, title);
        bundle.putParcelable(USER_DEFINED_ITEM, userDefinedItem);
        tab.setArguments(bundle);
        return tab;
    }

    /**
     * onCreateView passes this pager to the recycler, so it has to be set before the view is
     * created. Otherwise the recycler gets whatever the field holds at that moment, null at first.
     */
    public void setViewPager(ViewPager mViewPager) {
        this.viewPager = mViewPager;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.channel_preview_snapshot_fragment_tab, container, false);
        fragment_container = view.findViewById(R.id.fragment_container);
        mRecyclerView = view.findViewById(R.id.mrecyclerview);
        mRecyclerView.setViewPager(viewPager);
        mapLayout = view.findViewById(R.id.map_layout);
        // Setup runs only when arguments are present. Without them there is no handler, cell list
        // or layout manager.
        if ((getArguments() != null)) {
            mTabItemDeviceType = getTabItemDeviceType(getArguments().getString(TITLE_TAG));
            mUserDefinedItem = getArguments().getParcelable(USER_DEFINED_ITEM);
            initView();
        }
        return view;
    }

    /**
     * The handler is created before caculateRecyclerViewSize, because the layout that method
     * triggers ends by sending START_SHOW to myHandler.
     */
    private void initView() {
        mContext = getContext();
        myHandler = new MyHandler();
        mConfig = getResources().getConfiguration();
		// Fetches this tab's cells for the item's type, the tab's device type and the item's id.
		// The value false is passed through unchanged to DataManager.
		userDefinedList = DataManager.getInstance().setChannelPreviewDevicesList(mUserDefinedItem.getType(), mTabItemDeviceType, mUserDefinedItem.getId(), false);
		// Attached before any layout manager exists; setViewSwitch installs the layout manager
		// later.
		PagerGridSnapHelper pagerGridSnapHelper = new PagerGridSnapHelper();
		pagerGridSnapHelper.attachToRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// A drag or a settle sets ScrollCheck. When scrolling then goes idle, one
				// START_SHOW is sent 500 ms later and the flag is cleared, so previews restart
				// once after a real scroll and not on every idle report.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (ScrollCheck) {
						myHandler.sendEmptyMessageDelayed(START_SHOW,500);
						ScrollCheck = false;
					}
				} else if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
					ScrollCheck = true;
				}
			}
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
        // Reused for every action dialog opened by onItemClickListener.
        singleDialog = new SingleDialog(mContext);
		// Sizing is deferred to the first pre-draw, since the container's measured width and
		// height are still zero at this point.
		caculateRecyclerViewSize();
    }

	/**
	 * Scrolls to the first cell whose element equals the given one. Cells with no element are
	 * skipped, and when nothing matches the grid does not move.
	 */
	public void setElementScroll(Element element) {
		for (int i = 0; i < userDefinedList.size(); i++){
        	UserDefinedItem userDefinedItem = userDefinedList.get(i);
        	if (userDefinedItem.getElement() != null) {
        		if (userDefinedItem.getElement().equals(element)) {
        			mRecyclerView.scrollToPosition(i);
        			break;
				}
			}
		}
	}

	/**
	 * Maps the first fully visible cell to that element's index in the global element list. The
	 * result is -1 when the element is not in that list or no cell is fully visible.
	 */
	public int GetScrollItem() {
    	RecyclerViewPositionHelper helper = new RecyclerViewPositionHelper(mRecyclerView);
		int index = helper.findFirstCompletelyVisibleItemPosition();
		if (index < 0)
			return -1;
		// The visible position is used as an index into userDefinedList, which holds because the
		// adapter is built over that same list.
		Element element = userDefinedList.get(index).getElement();
		return DataManager.getInstance().getElementList().indexOf(element);
	}

    /**
     * Registers a one-shot pre-draw listener. It removes itself before doing any work, so the
     * layout is built only once, and it returns true so that frame is still drawn.
     */
    private void caculateRecyclerViewSize() {
        fragment_container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            	fragment_container.getViewTreeObserver().removeOnPreDrawListener(this);
				SetSwitchlayout(ChannelPreviewActivity.mSwitchMode);
                return true;
            }
        });
    }

    /**
     * Picks the grid dimensions from the static ChannelPreviewActivity.mSwitchMode: 2 and 3 for
     * SIMPLE_MODE, 3 and 4 for DOUBLE_MODE, 4 and 5 for TRIPLE_MODE. Any other mode makes no call,
     * and the existing layout stays.
     */
    private void SetSwitchlayout(ChannelPreviewActivity.SwitchMode mode) {
        switch (ChannelPreviewActivity.mSwitchMode) {
            case SIMPLE_MODE:
                setViewSwitch(2, 3);
                break;
            case DOUBLE_MODE:
                setViewSwitch(3, 4);
                break;
            case TRIPLE_MODE:
                setViewSwitch(4, 5);
                break;
        }
    }

    /**
     * In landscape pagerows is the number of rows and pagecolumn the number of cells across. In
     * portrait the roles swap: the width is divided into pagerows cells and pagecolumn lines are
     * stacked. Each cell keeps a 4:3 image, a 2 dp gap lies between cells, and a 24 dp band is
     * added for each line. The cell fits the limiting side first, and the recycler is then shrunk
     * on the other side.
     */
    public void setViewSwitch(int pagerows, int pagecolumn) {
		// Returns when there is no view yet. When this runs from onConfigurationChanged it depends
		// on the container already existing.
		if (fragment_container == null) return;
		
		int height = fragment_container.getMeasuredHeight();
		int width = fragment_container.getMeasuredWidth();

		int itemheight = 0, itemwidth = 0;

		// In landscape, when the container is shorter than 480 dp, TRIPLE_MODE is forced down to
		// DOUBLE_MODE (3 rows by 4 columns). The static mode is rewritten, so other readers see
		// the change, and the saved page index for this tab is cleared, because page numbers from
		// a 20-cell grid don't fit a 12-cell grid. The listener then gets false with the current
		// mode.
		if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int hight_dip = JUtil.px2dip(mContext, height);
			if (hight_dip < 480) {
				if ( ChannelPreviewActivity.mSwitchMode == ChannelPreviewActivity.SwitchMode.TRIPLE_MODE) {
					DataSave.getInstance(mContext).setChannelPreviewPagerIndex(mTabItemDeviceType.name(),-1);
					ChannelPreviewActivity.mSwitchMode = ChannelPreviewActivity.SwitchMode.DOUBLE_MODE;
					pagecolumn = 4;
					pagerows = 3;
				}
				if (mPageChangeListener != null) {
					mPageChangeListener.onHide20SwitchListener(false, ChannelPreviewActivity.mSwitchMode);
				}
			}


			// Height-bound first. With height 1000 px, 3 rows, 2 dp = 4 px and 24 dp = 48 px,
			// itemheight is (1000-8-144)/3 = 282, itemwidth is 376, and 4 columns need 376*4+12 =
			// 1516 px.
			itemheight = (height - JUtil.dip2px(mContext, 2) * (pagerows - 1) - JUtil.dip2px(mContext, 24) * pagerows) / pagerows;
			itemwidth = itemheight * 4 / 3;
			int ItemTotalwidth = itemwidth * pagecolumn + JUtil.dip2px(mContext, 2) * (pagecolumn - 1);


			// If the row is too wide, the cells are refit by width. With width 1400 in the
			// example, itemwidth is (1400-12)/4 = 347 and itemheight is 260, so the recycler
			// height becomes 260*3+144+8 = 932. Otherwise only the recycler width is narrowed to
			// the row width.
			if (width < ItemTotalwidth) {
				itemwidth = (width - JUtil.dip2px(mContext, 2) * (pagecolumn - 1)) / pagecolumn;
				itemheight = itemwidth * 3 / 4;
				int ItemTotalHeight = itemheight * pagerows + JUtil.dip2px(mContext, 24) * pagerows + JUtil.dip2px(mContext, 2) * (pagerows - 1);
				ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
				params.height = ItemTotalHeight;
				mRecyclerView.setLayoutParams(params);
			} else {
				ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
				params.width = ItemTotalwidth;
				mRecyclerView.setLayoutParams(params);
			}
			layoutManager = new PagerGridLayoutManager(pagerows, pagecolumn, PagerGridLayoutManager.HORIZONTAL);
		} else if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait the listener always gets true, and no mode is forced down.
			if (mPageChangeListener != null) {
				mPageChangeListener.onHide20SwitchListener(true, ChannelPreviewActivity.mSwitchMode);
			}
            // Width-bound first. With width 1080 px, pagerows 3, 2 dp = 6 px and 24 dp = 72 px,
            // itemwidth is 1068/3 = 356 and itemheight is 267, so 4 lines need 267*4+288+18 = 1374
            // px.
            itemwidth = (width - JUtil.dip2px(mContext, 2) * (pagerows - 1)) / pagerows;
			itemheight = itemwidth * 3 / 4;
			int ItemTotalHeight = itemheight * pagecolumn + JUtil.dip2px(mContext, 24) * pagecolumn + JUtil.dip2px(mContext, 2) * (pagecolumn - 1);

			// If the lines are too tall, the cells are refit by height. With height 1300 in the
			// example, itemheight is (1300-288-18)/4 = 248 and itemwidth is 330, so the recycler
			// width becomes 330*3+12 = 1002. Otherwise only the recycler height is set.
			if (height < ItemTotalHeight) {
				itemheight = (height - JUtil.dip2px(mContext, 24) * pagecolumn - JUtil.dip2px(mContext, 2) * (pagecolumn - 1)) / pagecolumn;
				itemwidth = itemheight * 4 / 3;
				int ItemTotalwidth = itemwidth * pagerows + JUtil.dip2px(mContext, 2) * (pagerows - 1);
				ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
				params.width = ItemTotalwidth;
				mRecyclerView.setLayoutParams(params);
			} else {
				ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
				params.height = ItemTotalHeight;
				mRecyclerView.setLayoutParams(params);
			}
            // Arguments are given in the reverse order of the landscape call, to match the
            // portrait grid that has pagerows cells across.
            layoutManager = new PagerGridLayoutManager(pagecolumn, pagerows, PagerGridLayoutManager.HORIZONTAL);
        }

		if (mGridSpacingItemDecoration != null) {
			mRecyclerView.removeItemDecoration(mGridSpacingItemDecoration);
		}
		// The decoration's first argument is the number of cells across, which the decoration uses
		// as its column count: pagecolumn in landscape and pagerows in portrait.
		if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGridSpacingItemDecoration = new GridSpacingItemDecoration(pagecolumn, pagerows, JUtil.dip2px(mContext, 2), false);
		} else {
			mGridSpacingItemDecoration = new GridSpacingItemDecoration(pagerows, pagecolumn, JUtil.dip2px(mContext, 2), false);
		}
		mRecyclerView.addItemDecoration(mGridSpacingItemDecoration);
		// A new adapter is built on every layout, so it carries the cell size just computed. Any
		// adapter state from an earlier layout is dropped.
		mChannelPreviewAdapter = new ChannelPreviewAdapter(mContext, userDefinedList, mUserDefinedItem);
		mChannelPreviewAdapter.setChannelPreviewHight(itemheight);
        mChannelPreviewAdapter.setChannelPreviewWidth(itemwidth);
        mChannelPreviewAdapter.setOnItemClickListener(this);
        // With no offscreen cache, views that scroll off are recycled at once. The previews walked
        // by show, pauseShow and stopShow are then only the attached cells.
        mRecyclerView.setItemViewCacheSize(0);
        mRecyclerView.setAdapter(mChannelPreviewAdapter);
        layoutManager.setAllowContinuousScroll(false);
        layoutManager.setPageListener(this);
        layoutManager.prePage();
        mRecyclerView.setLayoutManager(layoutManager);
        // Starts the previews of the first page laid out. show posts its work, so the children are
        // walked after the recycler has laid them out.
        myHandler.sendEmptyMessage(START_SHOW);
    }

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		mConfig = newConfig;
		Log.e("tessa","onConfigurationChanged:");
		if (pageIndex != -1) {
			DataSave.getInstance(mContext).setChannelPreviewPagerIndex(mTabItemDeviceType.name(), pageIndex);
		}
		// A 0 by 0 overlay below the divider is set invisible, so it does not show at its
		// old-orientation position while the grid is rebuilt. show later gives it the size of the
		// first cell.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.divder);
		mapLayout.setLayoutParams(layoutParams);
		mapLayout.setVisibility(View.INVISIBLE);
		mRecyclerView.removeAllViewsInLayout();
		// The rebuild runs on a later main-thread turn rather than inside the configuration
		// callback, and setViewSwitch measures the container there.
		mRecyclerView.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				} else {
					layoutParams.addRule(RelativeLayout.BELOW, R.id.divder);
				}
				// The grid stays hidden and unscrollable while it is resized. Both are restored
				// either in the branch below or by the SCROLL_PAGE message, and
				// ChannelPreviewActivity.canScroll is set true in both paths.
				mRecyclerView.setVisibility(View.INVISIBLE);
				mRecyclerView.setLayoutParams(layoutParams);
				mRecyclerView.setcanScroll(false);
				SetSwitchlayout(ChannelPreviewActivity.mSwitchMode);
				mapLayout.setVisibility(View.VISIBLE);
				// SCROLL_PAGE is sent only when a saved page index exists; otherwise the grid is
				// revealed and scrolling re-enabled here.
				if (DataSave.getInstance(mContext).getChannelPreviewPagerIndex(mTabItemDeviceType.name()) != -1) {
					myHandler.sendEmptyMessage(SCROLL_PAGE);
				} else {
					mRecyclerView.setVisibility(View.VISIBLE);
					mRecyclerView.setcanScroll(true);
					ChannelPreviewActivity.canScroll = true;
				}
			}
		});
		super.onConfigurationChanged(newConfig);
	}

	public void setPageChangeListener(PageChangeListener mPageChangeListener) {
		this.mPageChangeListener = mPageChangeListener;
	}

	/**
	 * -1 until onPageSelect first runs; onConfigurationChanged saves the index only when it is not
	 * -1.
	 */
	private int pageIndex = -1;
	private int TotalPage = 0;
    @Override
    public void onPageSizeChanged(int pageSize) {
		if (TotalPage != pageSize) {
			TotalPage = pageSize;
			if (pageIndex != -1) {
				pageIndicator = String.valueOf(pageIndex + 1) + "/" + String.valueOf(TotalPage);
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageChangeListener(pageIndicator);
				}
			}
		}
    }

	@Override
	public void onPageSelect(int pageIndex) {
		if (this.pageIndex != pageIndex) {
			this.pageIndex = pageIndex;
			pageIndicator = String.valueOf(pageIndex + 1) + "/" + String.valueOf(TotalPage);
			if (mPageChangeListener != null) {
				mPageChangeListener.onPageChangeListener(pageIndicator);
				myHandler.removeMessages(START_SHOW);
				myHandler.sendEmptyMessage(START_SHOW);
			}
		}
	}

	public String getPageIndicator() {
    	return pageIndicator;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			myHandler.sendEmptyMessage(START_SHOW);
		}
		canAction = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (myHandler != null) {
			myHandler.removeMessages(START_SHOW);
			myHandler.removeMessages(CANCEL_LOAGING);
			myHandler.sendEmptyMessage(PAUSE);
			if (getResources().getConfiguration().orientation == mConfig.orientation) {
				myHandler.sendEmptyMessage(PAUSE);
			}
		}
	}

	@Override
    public void onItemClickListener(Object object, int position) {
        if (object instanceof UserDefinedItem) {
        	// Runs for every UserDefinedItem tap, before any dialog opens, with this tab's item
        	// type and id.
        	DataManager.getInstance().setDevicesList(mUserDefinedItem.getType(), mUserDefinedItem.getId());
            UserDefinedItem clickedItem = (UserDefinedItem) object;
            Element mElement = clickedItem.getElement();
            final ArrayList<String> list = new ArrayList<>();
            final ArrayList<Boolean> functionFlags = new ArrayList<>();
            // Live follows the device's live permission. Playback is enabled by playback
            // permission or on ERCServer. The TV wall entry appears only on CMS with a TV wall
            // list, and is enabled only with TV wall permission and live permission.
            if (mElement.getStructType() == Element.StructType.Device) {
                Device mDevice = (Device) mElement;
                list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                functionFlags.add(mDevice.getDevicePermission().getLive());
                list.add(mContext.getResources().getString(R.string.playback));
                if (mDevice.getDevicePermission().getPlayback() || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer) {
                    functionFlags.add(true);
                } else {
                    functionFlags.add(false);
				}
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
					if (JUtil.hasTvWallList()) {
						list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
						functionFlags.add(JUtil.hasTvWallPermission() && mDevice.getDevicePermission().getLive());
					}
				}
                // On BKS there is no dialog; the loading view is shown and the cell opens straight
                // into playback.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                    ((ChannelPreviewActivity)mContext).showLoading();
                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
                } else {
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Positions outside the list are ignored, so a stray index cannot
                            // reach list.get.
                            if (which >= 0 && which < list.size()) {
                                String item = list.get(which);
                                if (item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                    ((ChannelPreviewActivity)mContext).showLoading();
                                    goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                                } else if (item.equals(mContext.getResources().getString(R.string.playback))) {
                                    ((ChannelPreviewActivity)mContext).showLoading();
                                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
								} else if (item.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
									// The TV wall target is written into the host activity's own
									// intent extras before getTvWallSettingXml is called. The
									// stream comes from the clicked child's default stream when
									// the host intent has a ViewId, and from the device's default
									// live stream otherwise.
									DataManager.getInstance().setTVWallData(mDevice, DisplayMode.Camera);
									((Activity) mContext).getIntent().putExtra("TVWallDeviceId", mDevice.getId());
									if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
										Child mChild = clickedItem.getChild();
										((Activity) mContext).getIntent().putExtra("StreamId", mChild.getDefaultStreamId());
									} else {
										((Activity) mContext).getIntent().putExtra("StreamId", mDevice.getDefaultLive());
									}
									((ChannelPreviewActivity)mContext).getTvWallSettingXml();
								}
                            }
                        }
                    });
                }
            } else if (mElement.getStructType() == Element.StructType.Map) {
                synchronized (canActionLock) {
                    // A map cell offers Live, always enabled, and on CMS with a TV wall list also
                    // a TV wall entry gated by TV wall permission.
                    Map mMap = (Map) mElement;
                    list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    functionFlags.add(true);
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
						if (JUtil.hasTvWallList()) {
							list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
							functionFlags.add(JUtil.hasTvWallPermission());
						}
					}
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
							if (which >= 0 && which < list.size()) {
								String item = list.get(which);
								if (item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
									// Only the first Live choice after a resume opens the map.
									// canAction is cleared even when no view opens, and
									// MapMatrixData is flagged as first entry on every Live
									// choice.
									if (canAction) {
										goToMapView(mElement);
									}
									canAction = false;
									MapMatrixData.getInstance().setIsFirstIn(true);
								}else if (item.equals(mContext.getResources().getString(R.string.send_to_tv_wall)))
								{
									// The StreamId extra is removed so a stream left by an earlier
									// device send is not reused for the map.
									DataManager.getInstance().setTVWallData(mMap, DisplayMode.Map);
									((Activity) mContext).getIntent().putExtra("TVWallDeviceId", mMap.getId());
									((Activity) mContext).getIntent().removeExtra("StreamId");
									((ChannelPreviewActivity)mContext).getTvWallSettingXml();
								}
							}
                        }
                    });
                }
            } else if (mElement.getStructType() == Element.StructType.ExtendedDevice) {
                ExtendedDevice mExtendedDevice = (ExtendedDevice) mElement;
                // Only NetworkDIO, Park, Door and LicensePlate devices get a dialog; taps on other
                // extended device types do nothing.
                if (mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO
                        || mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park
                        || mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door
                        || mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                    list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    functionFlags.add(mExtendedDevice.getExtendedDevicePermission().Live);
                    list.add(mContext.getResources().getString(R.string.playback));
                    functionFlags.add(mExtendedDevice.getExtendedDevicePermission().Playback);
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
						if (JUtil.hasTvWallList()) {
							list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
							functionFlags.add(JUtil.hasTvWallPermission() && mExtendedDevice.getExtendedDevicePermission().Live);
						}
					}
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which >= 0 && which < list.size()) {
                                String item = list.get(which);
                                if (item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                    goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                                } else if (item.equals(mContext.getResources().getString(R.string.playback))) {
                                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
								} else if (item.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
									// The display mode starts as Event and is replaced by the
									// child's default when the host intent has a ViewId, otherwise
									// by the device's default. Map becomes Event. Camera becomes
									// Event unless the first linked device is known to
									// DataManager; for example, an empty linked list gives Event.
									// A stream id is set only for Camera: the child's default
									// stream if it has one, else the linked device's default live
									// stream.
									DisplayMode mDisplayMode = DisplayMode.Event;
									Child mChild = null;
									if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
										mChild = clickedItem.getChild();
										mDisplayMode = mChild.getDefaultDisplayMode();
									} else {
										mDisplayMode = mExtendedDevice.getDefaultDisplayMode();
									}

									if (mDisplayMode == DisplayMode.Map) {
										mDisplayMode = DisplayMode.Event;
									} else if (mDisplayMode == DisplayMode.Camera) {
										if (mExtendedDevice.getLinkedDevices() == null || mExtendedDevice.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice((mExtendedDevice.getLinkedDevices().get(0)).id) == null) {
											mDisplayMode = DisplayMode.Event;
										}
									}
									String StreamId = null;
									if (mDisplayMode == DisplayMode.Camera) {
										Device mDevice = DataManager.getInstance().getDevice(mExtendedDevice.getLinkedDevices().get(0).id);
										StreamId = (mChild == null || mChild.getDefaultStreamId() == null) ? mDevice.getDefaultLive() : mChild.getDefaultStreamId();
									}
									DataManager.getInstance().setTVWallData(mExtendedDevice, mDisplayMode);
									((Activity) mContext).getIntent().putExtra("TVWallDeviceId", mExtendedDevice.getId());
									((Activity) mContext).getIntent().putExtra("StreamId", StreamId);
									((ChannelPreviewActivity)mContext).getTvWallSettingXml();
								}
                            }
                        }
                    });
                }
            } else if (mElement.getStructType() == Element.StructType.Item) {
                Item mItem = (Item) mElement;
                // Only DI, DO, Station, Reader and PlateCamera items get a dialog. Their
                // permissions come from the parent extended device.
                if (mItem.getItemType() == Item.ItemType.DI || mItem.getItemType() == Item.ItemType.DO ||
                        mItem.getItemType() == Item.ItemType.Station || mItem.getItemType() == Item.ItemType.Reader ||
                        mItem.getItemType() == Item.ItemType.PlateCamera) {
                    list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    functionFlags.add(mItem.getParent().getExtendedDevicePermission().Live);
                    list.add(mContext.getResources().getString(R.string.playback));
                    functionFlags.add(mItem.getParent().getExtendedDevicePermission().Playback);
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
						if (JUtil.hasTvWallList()) {
							list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
							// The display mode is resolved here the same way as in the click
							// handler, so that the enabled flag can require live permission on the
							// linked camera whenever the mode stays Camera.
							DisplayMode mDisplayMode = DisplayMode.Event;
							if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
								mDisplayMode = clickedItem.getChild().getDefaultDisplayMode();
							} else {
								mDisplayMode = mItem.getDefaultDisplayMode();
							}

							if (mDisplayMode == DisplayMode.Map) {
								mDisplayMode = DisplayMode.Event;
							} else if (mDisplayMode == DisplayMode.Camera) {
								if (mItem.getLinkedDevices() == null || mItem.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice((mItem.getLinkedDevices().get(0)).id) == null) {
									mDisplayMode = DisplayMode.Event;
								}
							}
							boolean isEnable = JUtil.hasTvWallPermission() && mItem.getParent().getExtendedDevicePermission().Live;
							if (mDisplayMode == DisplayMode.Camera) {
								isEnable = isEnable && DataManager.getInstance().getDevice((mItem.getLinkedDevices().get(0)).id).getDevicePermission().getLive();
							}
							functionFlags.add(isEnable);
						}
					}
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which >= 0 && which < list.size()) {
                                String item = list.get(which);
                                if (item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                    goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                                } else if (item.equals(mContext.getResources().getString(R.string.playback))) {
                                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
								}else if (item.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
									// This repeats the resolution above, at click time, to pick
									// the display mode and stream sent to the TV wall.
									DisplayMode mDisplayMode = DisplayMode.Event;
									Child mChild = null;
									if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
										mChild = clickedItem.getChild();
										mDisplayMode = mChild.getDefaultDisplayMode();
									} else {
										mDisplayMode = mItem.getDefaultDisplayMode();
									}

									if (mDisplayMode == DisplayMode.Map) {
										mDisplayMode = DisplayMode.Event;
									} else if (mDisplayMode == DisplayMode.Camera) {
										if (mItem.getLinkedDevices() == null || mItem.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice((mItem.getLinkedDevices().get(0)).id) == null) {
											mDisplayMode = DisplayMode.Event;
										}
									}
									String StreamId = null;
									if (mDisplayMode == DisplayMode.Camera) {
										Device mDevice = DataManager.getInstance().getDevice(mItem.getLinkedDevices().get(0).id);
										StreamId = (mChild == null || mChild.getDefaultStreamId() == null) ? mDevice.getDefaultLive() : mChild.getDefaultStreamId();
									}
									DataManager.getInstance().setTVWallData(mItem, mDisplayMode);
									((Activity) mContext).getIntent().putExtra("TVWallDeviceId", mItem.getId());
									((Activity) mContext).getIntent().putExtra("StreamId", StreamId);
									((ChannelPreviewActivity)mContext).getTvWallSettingXml();
								}
                            }
                        }
                    });
                }
            } else if (mElement.getStructType() == Element.StructType.POS) {
                POS mPOS = (POS) mElement;
                // POS cells always get a dialog, with Live and Playback taken from the POS
                // permission.
                list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                functionFlags.add(mPOS.getPOSPermission().Live);
                list.add(mContext.getResources().getString(R.string.playback));
				functionFlags.add(mPOS.getPOSPermission().Playback);
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
					if (JUtil.hasTvWallList()) {
						list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
						// The TV wall flag is worked out like the item case: it needs TV wall
						// permission and POS live permission, plus live permission on the linked
						// camera when the mode stays Camera.
						DisplayMode mDisplayMode = DisplayMode.Event;
						if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
							mDisplayMode = clickedItem.getChild().getDefaultDisplayMode();
						} else {
							mDisplayMode = mPOS.getDefaultDisplayMode();
						}

						if (mDisplayMode == DisplayMode.Map) {
							mDisplayMode = DisplayMode.Event;
						} else if (mDisplayMode == DisplayMode.Camera) {
							if (mPOS.getLinkedDevices() == null || mPOS.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice((mPOS.getLinkedDevices().get(0)).id) == null) {
								mDisplayMode = DisplayMode.Event;
							}
						}
						boolean isEnable = JUtil.hasTvWallPermission() && mPOS.getPOSPermission().Live;
						if (mDisplayMode == DisplayMode.Camera) {
							isEnable = isEnable && DataManager.getInstance().getDevice((mPOS.getLinkedDevices().get(0)).id).getDevicePermission().getLive();
						}
						functionFlags.add(isEnable);
					}
				}
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < list.size()) {
                            String item = list.get(which);
                            if (item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                            } else if (item.equals(mContext.getResources().getString(R.string.playback))) {
                                goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
							} else if (item.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
								DisplayMode mDisplayMode = DisplayMode.Event;
								Child mChild = null;
								if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
									mChild = clickedItem.getChild();
									mDisplayMode = mChild.getDefaultDisplayMode();
								} else {
									mDisplayMode = mPOS.getDefaultDisplayMode();
								}

								if (mDisplayMode == DisplayMode.Map) {
									mDisplayMode = DisplayMode.Event;
								} else if (mDisplayMode == DisplayMode.Camera) {
									if (mPOS.getLinkedDevices() == null || mPOS.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice((mPOS.getLinkedDevices().get(0)).id) == null) {
										mDisplayMode = DisplayMode.Event;
									}
								}
								String StreamId = null;
								if (mDisplayMode == DisplayMode.Camera) {
									Device mDevice = DataManager.getInstance().getDevice(mPOS.getLinkedDevices().get(0).id);
									StreamId = (mChild == null || mChild.getDefaultStreamId() == null) ? mDevice.getDefaultLive() : mChild.getDefaultStreamId();
								}
								DataManager.getInstance().setTVWallData(mPOS, mDisplayMode);
								((Activity) mContext).getIntent().putExtra("TVWallDeviceId", mPOS.getId());
								((Activity) mContext).getIntent().putExtra("StreamId", StreamId);
								((ChannelPreviewActivity)mContext).getTvWallSettingXml();
							}
                        }
                    }
                });
            } else if (mElement.getStructType() == Element.StructType.GoogleMap) {
                GoogleMapView mGoogleMap = (GoogleMapView) mElement;
                // In tracking mode the options follow the tracked target's type and permissions.
                // If the target matches none of the listed types, or is an extended device or item
                // of another kind, both lists stay empty and the dialog still opens.
                if (mGoogleMap.getGoogleMapMode() == GoogleMapMode.Tracking) {
                    Element mTrackingTargetElement = mGoogleMap.getTrackingTarget();
                    if (mTrackingTargetElement.getStructType() == Element.StructType.Device) {
                        Device device = (Device) mTrackingTargetElement;
                        list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        functionFlags.add(device.getDevicePermission().getLive());
                        list.add(mContext.getResources().getString(R.string.playback));
                        if (device.getDevicePermission().getPlayback() || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer) {
                            functionFlags.add(true);
                        } else {
                            functionFlags.add(false);
						}
						if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
							if (JUtil.hasTvWallList()) {
								list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
								functionFlags.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
							}
						}
                    } else if (mTrackingTargetElement.getStructType() == Element.StructType.ExtendedDevice) {
                        ExtendedDevice extendedDevice = (ExtendedDevice) mTrackingTargetElement;
                        if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO
                                || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park
                                || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door
                                || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
                            list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                            functionFlags.add(extendedDevice.getExtendedDevicePermission().Live);
                            list.add(mContext.getResources().getString(R.string.playback));
                            functionFlags.add(extendedDevice.getExtendedDevicePermission().Playback);
							if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
								if (JUtil.hasTvWallList()) {
									list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
									functionFlags.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
								}
							}
                        }
                    } else if (mTrackingTargetElement.getStructType() == Element.StructType.Item) {
                        Item item = (Item) mTrackingTargetElement;
                        if (item.getItemType() == Item.ItemType.DO || item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.Station || item.getItemType() == Item.ItemType.Reader || item.getItemType() == Item.ItemType.PlateCamera) {
                            list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                            functionFlags.add(item.getParent().getExtendedDevicePermission().Live);
                            list.add(mContext.getResources().getString(R.string.playback));
                            functionFlags.add(item.getParent().getExtendedDevicePermission().Playback);
							if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
								if (JUtil.hasTvWallList()) {
									list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
									functionFlags.add(JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live);
								}
							}
                        }
                    } else if (mTrackingTargetElement.getStructType() == Element.StructType.POS) {
                        POS pos = (POS) mTrackingTargetElement;
                        list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        functionFlags.add(pos.getPOSPermission().Live);
                        list.add(mContext.getResources().getString(R.string.playback));
						functionFlags.add(pos.getPOSPermission().Playback);
						if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
							if (JUtil.hasTvWallList()) {
								list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
								functionFlags.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live);
							}
						}
                    } else if (mTrackingTargetElement.getStructType() == Element.StructType.Source) {
                        list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        // A Source target uses server-wide permissions, where a value of 1 means
                        // permitted.
                        functionFlags.add(DataManager.getInstance().getServerPermission().PermitLive == 1);
                        list.add(mContext.getResources().getString(R.string.playback));
                        functionFlags.add(DataManager.getInstance().getServerPermission().PermitPlayback == 1);
						if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
							if (JUtil.hasTvWallList()) {
								list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
								functionFlags.add(JUtil.hasTvWallPermission() && DataManager.getInstance().getServerPermission().PermitLive == 1);
							}
						}
                    }
                } else {
                    // Outside tracking mode Live and Playback are always enabled, and the TV wall
                    // entry needs only TV wall permission.
                    list.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    functionFlags.add(true);
                    list.add(mContext.getResources().getString(R.string.playback));
                    functionFlags.add(true);
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
						if (JUtil.hasTvWallList()) {
							list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
							functionFlags.add(JUtil.hasTvWallPermission());
						}
					}
                }
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which >= 0 && which < list.size()) {
                            String item = list.get(which);
                            if (item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                // Both choices open the Google map screen, with the mode index
                                // passed through.
                                goToGoogleMapView(DetailView.Mode.Live.ordinal(), mElement);
                            } else if (item.equals(mContext.getResources().getString(R.string.playback))) {
                                goToGoogleMapView(DetailView.Mode.Playback.ordinal(), mElement);
							} else if (item.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
								// The TV wall target id is the fixed text "1", and the StreamId
								// extra is cleared.
								DataManager.getInstance().setTVWallData(mGoogleMap, DisplayMode.Map);
								((Activity) mContext).getIntent().putExtra("TVWallDeviceId", "1");
								((Activity) mContext).getIntent().removeExtra("StreamId");
								((ChannelPreviewActivity)mContext).getTvWallSettingXml();
							}
                        }
                    }
                });
            } else if (mElement.getStructType() == Element.StructType.WebController) {
                WebController mWebController = (WebController) mElement;
				// A web controller offers only the TV wall action, and the dialog opens only on
				// CMS with a TV wall list; otherwise a tap does nothing.
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
					if (JUtil.hasTvWallList()) {
						list.add(mContext.getResources().getString(R.string.send_to_tv_wall));
						functionFlags.add(JUtil.hasTvWallPermission());
						singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), functionFlags,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (which >= 0 && which < list.size()) {
											String item = list.get(which);
											if (!item.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))
													&& item.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
												DataManager.getInstance().setTVWallData(mWebController, DisplayMode.Unknow);
												((Activity) mContext).getIntent().putExtra("TVWallDeviceId", "1");
												((Activity) mContext).getIntent().removeExtra("StreamId");
												((ChannelPreviewActivity)mContext).getTvWallSettingXml();
											}
										}
									}
								});
					}
				}
            }
        }
    }
    /**
     * PAUSE is queued before the detail activity starts, and stopShow is posted after it. "Current
     * Page" is the element's index in DataManager's global element list, and is -1 if the element
     * is absent. ViewId or SourceId is added according to the tab item's type. addViewSelect is
     * set when the host intent carries a titleName.
     */
    private void goToLiveView(int index, Element mElement) {
        myHandler.sendEmptyMessage(PAUSE);
        Intent intent = new Intent(mContext, DetailView.class);
        intent.putExtra("Mode Index", index);
        intent.putExtra("Current Page", DataManager.getInstance().getElementList().indexOf(mElement));
        if (mUserDefinedItem.getType() == DataManager.Type.View) {
            intent.putExtra("ViewId", mUserDefinedItem.getId());
        } else if (mUserDefinedItem.getType() == DataManager.Type.Source) {
            intent.putExtra("SourceId", mUserDefinedItem.getId());
        }
        if (((Activity) mContext).getIntent().getExtras().getString("titleName") != null) {
            intent.putExtra("addViewSelect", 1);
        }
        ((Activity) mContext).startActivityForResult(intent, 0);
        stopShow();
    }
    /**
     * Opens the map screen with the map's name and id, using request code 1. Previews are stopped,
     * with no PAUSE sent first.
     */
    private void goToMapView(Element mElement) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(mContext, MapLiveView.class);
        bundle.putString("mapTitle", mElement.getName());
        bundle.putString("mapId", mElement.getId());
        intent.putExtras(bundle);
        ((Activity) mContext).startActivityForResult(intent, 1);
        stopShow();
    }

    /**
     * "Current Page" here is the element's position in the view's child list found by
     * getChildListIndex, not its index in the global element list.
     */
    private void goToGoogleMapView(int index, Element mElement) {
        Intent intent = new Intent(mContext, GoogleMapOnView.class);
        intent.putExtra("Mode Index", index);
        intent.putExtra("Current Page", getChildListIndex(mUserDefinedItem.getId(), mElement));
        if (mUserDefinedItem.getType() == DataManager.Type.View) {
            intent.putExtra("ViewId", mUserDefinedItem.getId());
        } else if (mUserDefinedItem.getType() == DataManager.Type.Source) {
            intent.putExtra("SourceId", mUserDefinedItem.getId());
        }
        ((Activity) mContext).startActivityForResult(intent, 1);
        stopShow();
    }
    /**
     * Maps the tab title to a device type, and any unlisted title falls back to Camera. A null
     * title makes the string switch throw NullPointerException.
     */
    private TabItem.TabItemDeviceType getTabItemDeviceType(String title) {
        switch (title) {
            case "Camera":
                return TabItem.TabItemDeviceType.Camera;
            case "Plate":
                return TabItem.TabItemDeviceType.LicensePlate;
            case "Park":
                return TabItem.TabItemDeviceType.Park;
            case "POS":
                return TabItem.TabItemDeviceType.Pos;
            case "Network DIO":
                return TabItem.TabItemDeviceType.NetworkDIO;
            case "Access Control":
                return TabItem.TabItemDeviceType.AccessControl;
            default:
                return TabItem.TabItemDeviceType.Camera;
        }
    }

    /**
     * Returns the position of the first child of the given view whose element is a Google map
     * equal to mElement. It returns 0 when there is none, which cannot be told apart from a match
     * at position 0.
     */
    private int getChildListIndex(String mViewId, Element mElement) {
        for (int i = 0; i < DataManager.getInstance().getView(mViewId).getChildList().size(); i++) {
            Element element = DataManager.getInstance().getView(mViewId).getChildList().get(i).getElement();
            if (mElement.getStructType() == Element.StructType.GoogleMap && element.getStructType() == Element.StructType.GoogleMap) {
                if (((GoogleMapView) mElement).equals((GoogleMapView) element))
                    return i;
            }
        }
        return 0;
    }
    /**
     * Starts every attached cell's preview, passing the child index on screen, not the adapter
     * position. The first child's size is read on a further post, after that cell has been laid
     * out, and the map overlay is given that size below the divider with a 24 dp top margin.
     */
    private void show(final RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
				for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
					View view = mRecyclerView.getChildAt(i);
					if (view != null) {
						// Each attached child is taken to be an ElementViewHolder, which holds
						// while ChannelPreviewAdapter is the only adapter set.
						final ChannelPreviewAdapter.ElementViewHolder holder = (ChannelPreviewAdapter.ElementViewHolder) mRecyclerView.getChildViewHolder(view);
						if (i == 0){
							holder.mChannelPreviewlayout.post(new Runnable() {
								@Override
								public void run() {
									RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(holder.mChannelPreviewlayout.getWidth(), holder.mChannelPreviewlayout.getHeight());
									layoutParams.addRule(RelativeLayout.BELOW, R.id.divder);
									layoutParams.topMargin = JUtil.dip2px(mContext, 24);
									mapLayout.setLayoutParams(layoutParams);
								}
							});
						}
						holder.getChannelPreview().startShow(i);
					}
				}
            }
        });
    }

    /**
     * Resumes each attached cell's preview on a posted runnable. Cells whose preview is null are
     * skipped.
     */
    private void resumeShow(final RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    View view = mRecyclerView.getChildAt(i);
                    if (view != null) {
                        ChannelPreviewAdapter.ElementViewHolder mElementViewHolder = (ChannelPreviewAdapter.ElementViewHolder) mRecyclerView.getChildViewHolder(view);
                        if (mElementViewHolder.getChannelPreview() != null) {
                            mElementViewHolder.getChannelPreview().resumeShow(i);
                        }
                    }
                }
            }
        });
    }

    /**
     * Pauses each attached cell's preview on a posted runnable.
     */
    private void pauseShow(final RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    View view = mRecyclerView.getChildAt(i);
                    if (view != null) {
                        ChannelPreviewAdapter.ElementViewHolder mElementViewHolder = (ChannelPreviewAdapter.ElementViewHolder) mRecyclerView.getChildViewHolder(view);
                        mElementViewHolder.getChannelPreview().pause();
                    }
                }
            }
        });
    }

    /**
     * Stops every attached cell on a posted runnable. Google map previews remove their fragment
     * instead of calling stop. This is public, so other code can end the previews, and it returns
     * quietly before the view exists.
     */
    public void stopShow() {
        if (mRecyclerView == null) {
            return;
        }
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    View view = mRecyclerView.getChildAt(i);
                    if (view != null) {
                        ChannelPreviewAdapter.ElementViewHolder mElementViewHolder = (ChannelPreviewAdapter.ElementViewHolder) mRecyclerView.getChildViewHolder(view);
                        if (mElementViewHolder.getChannelPreview() instanceof GoogleMapChannelPreview) {
							((GoogleMapChannelPreview) mElementViewHolder.getChannelPreview()).RemoveFragment();
						} else {
                            mElementViewHolder.getChannelPreview().stop();
                        }

                    }
                }
            }
        });
    }

	/**
	 * Adds gaps between grid cells. spanCount is the number of cells across, and pageTotal is the
	 * number of cells on one page.
	 */
	public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

		private int spanCount;
		private int pagecolumn;
		private int spacing;
		private boolean includeEdge;
		private int pageTotal;

		public GridSpacingItemDecoration(int spanCount, int pagecolumn, int spacing, boolean includeEdge) {
			this.spanCount = spanCount;
			this.pagecolumn = pagecolumn;
			this.spacing = spacing;
			this.includeEdge = includeEdge;
			// The product of the two counts, for example 4 across and 3 down gives 12 cells per
			// page.
			pageTotal = spanCount * pagecolumn;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view); // item position
			int column = position % spanCount; // item column

			if (includeEdge) {
				outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
				outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

				if (position < spanCount) { // top edge
					outRect.top = spacing;
				}
				outRect.bottom = spacing; // item bottom
			} else {
				// Each column's left and right insets together always leave a full spacing between
				// neighbours. With spanCount 4 and spacing 4, the left and right insets are 0 and
				// 3, 1 and 2, 2 and 1, then 3 and 0, so each gap adds up to 4 and the outer edges
				// get none.
				outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
				outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
				// The expression equals position modulo pageTotal for non-negative positions.
				// Cells whose index within their page-sized block is spanCount or more get top
				// spacing. With 12 per page and 4 across, position 13 (index 1) gets none and
				// position 17 (index 5) gets spacing.
				if ((position + pageTotal) % pageTotal > spanCount - 1) { // item top
					outRect.top = spacing;
				}
			}
		}
	}

    /**
     * Set by the scroll listener while the grid is dragged or settling, and cleared when the
     * delayed START_SHOW is sent.
     */
    private boolean ScrollCheck = false;

    /**
     * Built with the no-argument Handler constructor in onCreateView, so its messages run on the
     * main thread and may touch the views. Each case hands its work to a method that posts again
     * to the recycler.
     */
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				// Restores the page saved before the rotation and reveals the grid. The stored
				// index is then reset to -1 so it is used only once, and scrolling is re-enabled
				// on the recycler and the activity.
				case SCROLL_PAGE:
					// The jump to the saved page happens before show, so the previews that start
					// are those of the restored page.
					layoutManager.scrollToPage(DataSave.getInstance(mContext).getChannelPreviewPagerIndex(mTabItemDeviceType.name()));
					show(mRecyclerView);
					mRecyclerView.setVisibility(View.VISIBLE);
					mRecyclerView.setcanScroll(true);
					DataSave.getInstance(mContext).setChannelPreviewPagerIndex(mTabItemDeviceType.name(), -1);
					ChannelPreviewActivity.canScroll = true;
					break;
				case START_SHOW:
                    show(mRecyclerView);
                    break;
                case RESUME_SHOW:
                    resumeShow(mRecyclerView);
                    break;
                case PAUSE:
                    pauseShow(mRecyclerView);
                    break;
            }
        }
    }
}
