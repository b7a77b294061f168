package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Event;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchTool;
import acti.data.struct.SearchType;
import acti.data.struct.Source;
import acti.tool.db.SearchDBHelper;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.SearchResultListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.sort.Sort;
import acti.tool.view.GridDividerItemDecoration;
import acti.xml.action.AccessSearchAfterAction;
import acti.xml.action.AccessSearchBeforeAction;
import acti.xml.action.Action;
import acti.xml.action.CarParkSearchAfterAction;
import acti.xml.action.CarParkSearchBeforeAction;
import acti.xml.action.DeviceNearEventTimeBackwardAction;
import acti.xml.action.DeviceNearEventTimeForwardAction;
import acti.xml.action.DeviceSearchEventAfterAction;
import acti.xml.action.DeviceSearchEventBeforeAction;
import acti.xml.action.FaceSearchAfterAction;
import acti.xml.action.FaceSearchBeforeAction;
import acti.xml.action.NearEventAfterAction;
import acti.xml.action.NearEventBeforeAction;
import acti.xml.action.NetworkDIOSearchAfterAction;
import acti.xml.action.NetworkDIOSearchBeforeAction;
import acti.xml.action.POSSearchAfterAction;
import acti.xml.action.POSSearchBeforeAction;
import acti.xml.action.PlateSearchAfterAction;
import acti.xml.action.PlateSearchBeforeAction;
import acti.xml.action.SearchBookmarkAfterAction;
import acti.xml.action.SearchBookmarkBeforeAction;
import acti.xml.action.SearchEventAfterAction;
import acti.xml.action.SearchEventBeforeAction;
import acti.xml.action.XmlHandler;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendeza.data.UrlManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Takes three roles at once. It receives XmlHandler results through onFinished, turns
 * pull-to-refresh into a request for older events, and receives Onvif replies that it posts back
 * to the main thread.
 */
public class SearchResultFragment extends Fragment implements OnActionFinishedListener,
                                                                SwipeRefreshLayout.OnRefreshListener,
                                                                OnvifRequestListener{
    /**
     * Width of one event-search window in milliseconds. The after pass queries [endTime, endTime +
     * Query_Duration] and the before pass queries [startTime - Query_Duration, startTime]. Camera
     * and video-server URLs divide both ends by 1000 to get seconds; for example, endTime
     * 1,000,000,000,000 gives 1,000,000,000 to 1,000,007,200.
     */
    private final long Query_Duration = 7200000; //2hr
    /**
     * Does two jobs. It is the per-direction event count at which the event-search loop stops
     * asking for more, and it is the page size sent to servers for bookmark, DIO, car park,
     * access, plate, face and POS searches.
     */
    private final int SearchLimit = 100;
    /**
     * initStatus starts at Not_Init (-1), and each direction that finishes during the first load
     * adds one. The second finishing direction brings it to Two_Way_Finish (1), which is when the
     * grid is filled and the callback fires.
     */
    private final int Not_Init = -1;
    private final int Two_Way_Finish = 1;
    /**
     * Events received by each direction in its current fill. They are compared against
     * SearchLimit. startSearch resets both, onRefresh resets the before count, and the load-more
     * scroll resets the after count.
     */
    private int mBeforeEventCount;
    private int mAfterEventCount;
    /**
     * Must be set before onCreateView, because the adapter is given the value there; the query
     * methods branch on it for every request.
     */
    private int mSearchType;
    /**
     * Span count of the grid. onCreateView builds the GridLayoutManager from whatever value has
     * been stored by then, and setItemColumns changes it later.
     */
    private int itemColumns;
    /**
     * Login host, port, account and password of the site. They are copied into locals for each
     * device, and the CMS and ERCServer branches override those locals per device without touching
     * these fields.
     */
    private String mIP;
    private String mPort;
    private String mUserId;
    private String mPassword;
    /**
     * Hold the most recently built URL for each direction. Every loop iteration overwrites them,
     * and the Access-search retry in onFinished overwrites them too.
     */
    private String mBeforeUrl;
    private String mAfterUrl;
    /**
     * Comma-separated event filter copied from the preferences. mENRFilter replaces it only in
     * server event searches against products whose id contains "ENR".
     */
    private String mFilter;
    private String mENRFilter;
    /**
     * Set by goToSearchTime when the target row lay past the visible range. The scroll listener
     * then calls goToSearchTime again once scrolling goes idle, so the row can be aligned after
     * the smooth scroll.
     */
    private boolean mShouldScroll;
    private RecyclerView mRecyclerView;
    private SearchResultAdapter mSearchResultAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Created in onCreateView but attached only by setItemColumns when more than one column is
     * requested.
     */
    private GridDividerItemDecoration mGridDividerItemDecoration;
    /**
     * Overlay shown during the first load and while handlers found by hasHandleRun are still
     * working.
     */
    private RelativeLayout mProgressFrame;
    /**
     * Product type of the logged-in server. It chooses per-device credentials, URL builders and
     * the Onvif path.
     */
    private ProductInfo.ServerType serverType;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Receives OnSearchResultSuccess or OnSearchResultNoFound. It must be set before a search or
     * initAdapter runs, since those calls dereference it without a null check.
     */
    private SearchResultListener searchResultCallBack;
    /**
     * Table holding all results of the current search. getTotalListData feeds the adapter and
     * getNearestEventIndex picks the row closest to the search time.
     */
    private SearchDBHelper mDBHelper;
    /**
     * One entry per device or source queried. Its size is the length of each SearchTool handler
     * array and the serverCount target that ends a round.
     */
    private ArrayList<SearchDeviceInfo> mDeviceInfoList;
    /**
     * Per-direction state: isRunning blocks overlapping rounds, serverCount counts replies,
     * nearTime collects the nearest time reported, data accumulates events, and xmlHandler holds
     * one handler per device. onPause stores both back into the preferences.
     */
    private SearchTool mSearchTool_before;
    private SearchTool mSearchTool_after;
    /**
     * Created in onCreateView. onFinished synchronizes on it, so the counters and lists in the
     * SearchTools are updated by one callback at a time.
     */
    private Object mLock;
    /**
     * Search-specific inputs read by key, such as exact_match, creator, keyword, PlateNumber,
     * subjectcode and invoice, depending on mSearchType.
     */
    private HashMap<String, String> searchKeyword;

    /**
     * Shared search state taken from DataManager. It holds the time bounds, filters, tools and
     * progress flags that outlive this fragment instance.
     */
    private SearchResultPerferences searchResultPerferences;

    /**
     * Static, so it keeps the manager passed to the latest newInstance call for all instances; the
     * adapter is given this same manager.
     */
    private static FragmentManager mFragmentManager;

    /**
     * Cell and picture sizes stored here so initAdapter can pass them to an adapter created after
     * the setters ran.
     */
    private int One_Cell_Hight, PIC_Width, PIC_Hight;

    /**
     * Looks the fragment up by tag and either adds a new one into viewId or detaches and
     * reattaches the existing one so its view is rebuilt. The transaction is committed allowing
     * state loss and run at once with executePendingTransactions, so the returned fragment is
     * already added or reattached.
     */
    public static SearchResultFragment newInstance(FragmentManager fm, int viewId, final String tag){
        mFragmentManager = fm;
        // 檢查是否存在
        SearchResultFragment fragment =
                (SearchResultFragment) mFragmentManager.findFragmentByTag(tag);
        final FragmentTransaction ft = mFragmentManager.beginTransaction();
        // An existing fragment keeps its own arguments bundle, which onSaveInstanceState uses to
        // store the layout-manager state that initAdapter later restores.
        final Bundle bundle = (fragment == null ? new Bundle(): fragment.getArguments());

        if(fragment == null) {
            fragment = new SearchResultFragment();
            fragment.setArguments(bundle);
            ft.add(viewId,fragment, tag);
        } else {
            // Detaching first makes the following attach recreate the view, even when the fragment
            // was still attached.
            if(!fragment.isDetached()) {
                ft.detach(fragment);
            }
            ft.attach(fragment);
        }
        ft.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
        return fragment;
    }

    /**
     * Writes the grid's scroll state into the arguments bundle rather than outState. The arguments
     * stay with the fragment across detach and attach, and initAdapter reads the key
     * SAVED_LAYOUT_MANAGER from getArguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        getArguments().putParcelable("SAVED_LAYOUT_MANAGER", mRecyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.search_result_fragment, container, false);
        // Without DataManager or product info the fragment returns no view. Then every view field
        // stays null, which is why showLoading checks mProgressFrame.
        if(DataManager.isInstanceNull() || DataManager.getInstance().getProductInfo() == null){
            return null;
        }

        /** init View */
        mSwipeRefreshLayout = root.findViewById(R.id.refresh_layout);
        mRecyclerView = root.findViewById(R.id.recycler_view);
        mProgressFrame = root.findViewById(R.id.progress_bar_frame);
        mSwipeRefreshLayout.setColorSchemeColors(Color.GRAY);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Created here, so onFinished must not run before onCreateView has completed.
        mLock = new Object();
        serverType = DataManager.getInstance().getProductInfo().getProduct();

        // Uses the stored itemColumns. If setItemColumns was never called, the field is still 0 at
        // this point.
        mLayoutManager = new GridLayoutManager(getActivity(), itemColumns);
        mLayoutManager.setSpanCount(itemColumns);
        // Footer and title rows take all itemColumns spans; every other row takes one. With 3
        // columns a title fills a whole row and results sit three per row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mSearchResultAdapter.getItemViewType(position);
                // the footer and title span the full row
                if (viewType == SearchResultAdapter.TYPE_FOOTER || viewType == SearchResultAdapter.TYPE_TITLE) {
                    return itemColumns;
                }
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSearchResultAdapter = new SearchResultAdapter(getActivity());
        mSearchResultAdapter.setSearchType(mSearchType);
        mSearchResultAdapter.setFragmentManager(mFragmentManager);
        mRecyclerView.setAdapter(mSearchResultAdapter);
        // The decoration has a 1 dp line in the given colour and is not added here; setItemColumns
        // adds it or removes it depending on the column count.
        mGridDividerItemDecoration = new GridDividerItemDecoration(JUtil.dip2px(getActivity(), 1), Color.parseColor("#0000FF"));

        // Handles three cases on every scroll-state change: it reveals the load-more footer at the
        // bottom, loads newer events when scrolling stops at the bottom, and finishes a pending
        // goToSearchTime alignment.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                //滑到最底端顯示footer(loadmore)
                if(!mSearchResultAdapter.getShowLoadMore() && (lastVisibleItem + 1 == mSearchResultAdapter.getItemCount()) && mSearchResultAdapter.getItemCount()!=0){
                    // The footer is shown only once the last position is visible and the list is
                    // not empty, and only if it is not already shown.
                    mSearchResultAdapter.setShowLoadMore(true);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }

                //loadmore 滑到載入loading成功
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem + 1) == mSearchResultAdapter.getItemCount()) {
                    // Onvif results arrive in a single reply, so the footer is hidden again
                    // instead of waiting for more pages.
                    if (serverType == ProductInfo.ServerType.Onvif) {
                        mSearchResultAdapter.setShowLoadMore(false);
                        mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    }
                    // The after tool exists only after a search has started, and isRunning
                    // prevents a second round from overlapping one already in flight. The count
                    // reset lets the loop gather up to another SearchLimit newer events.
                    if (mSearchTool_after != null && !mSearchTool_after.isRunning) {
                        mAfterEventCount = 0;
                        queryAfterNearEvent();
                    }
                }

                //去搜尋跳轉 結束滾動後快速滑出這頁不會應用
                if (mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // mShouldScroll is cleared after the call. If the target row is still off
                    // screen, goToSearchTime sets the flag again and the alignment repeats on the
                    // next idle state.
                    goToSearchTime();
                    mShouldScroll = false;
                }
            }
        });
        return root;
    }

    /**
     * Call before onCreateView so the adapter receives the type when it is created.
     */
    public void setSearchType(int mSearchType) {
        this.mSearchType = mSearchType;
    }

    /**
     * Must be set before startSearch or initAdapter, because the result paths call it without a
     * null check.
     */
    public void setSearchResultCallBackListener(SearchResultListener searchResultListener){
        this.searchResultCallBack = searchResultListener;
    }

    /**
     * Starts a new search from the stored preferences and clears any earlier results. It requires
     * onCreateView to have produced the adapter, layout manager and lock, because it resets the
     * adapter and its callbacks use them.
     */
    public void startSearch() {
        /**
         * start updating list
         */
        showLoading(true);
        // The intent extra picks between two independent preference sets, and onPause and
        // initAdapter must use the same choice to find the state again.
        boolean isLinkedDevice = getActivity().getIntent().getBooleanExtra("isLinkedDevice", false);
        if(isLinkedDevice){
            this.searchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
        } else {
            this.searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
        }
        // The shared handlers may still be running from an earlier fragment instance, so their
        // replies are redirected to this one.
        if(searchResultPerferences.xmlHandlerBefore != null) {
            searchResultPerferences.xmlHandlerBefore.setListener(this);
        }
        if(searchResultPerferences.xmlHandlerAfter != null) {
            searchResultPerferences.xmlHandlerAfter.setListener(this);
        }

        /* set other parameter */
        mDBHelper = searchResultPerferences.DBHelper;
        // The SearchTools come from the preferences and may be null, in which case the query
        // methods create them on first use.
        mDeviceInfoList = searchResultPerferences.deviceInfoList;
        mFilter = searchResultPerferences.filter;
        mENRFilter = searchResultPerferences.ENRfilter;
        mSearchTool_after = searchResultPerferences.searchTool_after;
        mSearchTool_before = searchResultPerferences.searchTool_before;
        searchKeyword = searchResultPerferences.searchKeyword;

        // Starts the two-pass count at -1 and clears both finish flags, so the first completion of
        // each direction counts toward showing results.
        searchResultPerferences.initStatus = Not_Init;
        searchResultPerferences.isBeforeFinish = false;
        searchResultPerferences.isAfterFinish = false;

        // The adapter is emptied before the table is rebuilt, so no stale rows remain on screen
        // while new results load.
        mSearchResultAdapter.setDBHelper(mDBHelper);
        mSearchResultAdapter.resetData();
        // Default credentials for every device request; CMS and ERCServer requests replace them
        // per device.
        mIP = DataManager.getInstance().getSitesListData().LoginHost;
        mPort = DataManager.getInstance().getSitesListData().LoginPort;
        mUserId = DataManager.getInstance().getSitesListData().LoginAccount;
        mPassword = DataManager.getInstance().getSitesListData().LoginPassword;
        // Dropping and recreating the table discards the results of any earlier search before new
        // rows are added.
        mDBHelper.truncateTable();
        mDBHelper.createTable();
        mAfterEventCount = 0;
        mBeforeEventCount = 0;
        // Gives the table the search time; getNearestEventIndex later uses it to choose the row
        // the grid scrolls to.
        mDBHelper.reSetTotalListData(searchResultPerferences.searchTime);

        // Onvif recordings are searched with findEvents from the recording start instead of the
        // two-pass loop; the reply arrives in onOnvifRequestFinishListener.
        if (serverType == ProductInfo.ServerType.Onvif) {
            // Turns an ISO time such as 2020-01-02T03:04:05Z into "2020-01-02 03:04:05 ".
            // DateFormat.parse(String) stops after the pattern and ignores the trailing space.
            String startTime = OnvifDeviceModel.getInstance().getRecordStartTime().replace("Z", " ").replace("T", " ");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date date = format.parse(startTime);
                // startTime is moved to the recording start when it lies before the recording or
                // in the future, so the stored range begins inside the recording.
                if(date.getTime() > searchResultPerferences.startTime || searchResultPerferences.startTime > System.currentTimeMillis()){
                    searchResultPerferences.startTime = date.getTime();
                }
                // findEvents is given the recording start in seconds, not the adjusted startTime.
                OnvifDeviceConnectionHandler.getInstance().findEvents(this, OnvifDeviceModel.getInstance().getCurrentRecordingToken(), date.getTime()/1000, 0);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Other server types start both directions together. For event searches
            // queryAfterNearEvent performs a near-time lookup first; for the other types it goes
            // straight to queryAfterEventData.
            queryBeforeEventData();
            queryAfterNearEvent();
        }
    }

    /**
     * Runs one data round toward newer events by starting an action per device from endTime.
     * Replies go through onFinished to ReceiveAfterEventData or ReceiveAfterEventDataFail, which
     * decide whether another round follows.
     */
    private void queryAfterEventData() {
        // The handler array is sized to the device list when the tool is created; later rounds
        // reuse it, so the list must not grow while the tool exists.
        if(mSearchTool_after == null) {
            mSearchTool_after = new SearchTool();
            mSearchTool_after.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }
        // A round already in flight makes this call do nothing. The reset of serverCount, nearTime
        // and data starts a fresh reply count for this round.
        if(!mSearchTool_after.isRunning) {
            mSearchTool_after.isRunning = true;
            mSearchTool_after.serverCount = 0;
            mSearchTool_after.nearTime = 0;
            mSearchTool_after.data = new ArrayList<Event>();

            // One request per device. Each reply adds one to serverCount, and the round ends when
            // the count reaches the list size.
            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                if(mSearchTool_after.xmlHandler[i] == null) {
                    mSearchTool_after.xmlHandler[i] = new XmlHandler();
                }
                // Locals shadow the fields so per-device overrides apply only to this iteration.
                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;
                // productId is tested only for "ENR" in the server event search below. CMS
                // replaces it with the product id of each source.
                String productId = ProductInfo.ServerType.getTypeId(serverType).toUpperCase();
                String sourceId = null;
                String deviceId = null;

                // A CMS reaches each device through its own source, so address, port, credentials
                // and source id come from that source instead of the login.
                if (serverType == ProductInfo.ServerType.CMS) {
                    Source sourceTemp = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = sourceTemp.getIP();
                    mPort = sourceTemp.getHTTPPort();
                    mUserId = sourceTemp.getAccount();
                    mPassword = sourceTemp.getPassword();
                    sourceId = sourceTemp.getId();
                    productId = sourceTemp.getProductId().toUpperCase();
                } else if (serverType == ProductInfo.ServerType.ERCServer) {
                    // ERCServer requests all go to the single device named by the preferences,
                    // whichever list entry is being processed.
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                } else if (serverType == ProductInfo.ServerType.VideoServer){
                    // A video server is addressed by its selected channel, which becomes the
                    // deviceId in the URL.
                    int channelNumber = DataManager.getInstance().getVideoServer().selectedChannel;
                    deviceId = String.valueOf(channelNumber);
                }

                // mSearchType has to match one of the branches below, since the action is used
                // without a check once the chain ends.
                Action action = null;
                // Server event search covers the window from endTime to endTime + Query_Duration
                // in milliseconds. ENR products get the older URL builder with the ENR filter, all
                // others the _New builder with the normal filter.
                if (mSearchType == SearchType.EventSearch_Server) {
                    action = new SearchEventAfterAction();
                    if(productId.contains("ENR")){
                        mAfterUrl = UrlManager.getInstance().getSearchEventUrl(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, mENRFilter, String.valueOf(searchResultPerferences.endTime), String.valueOf(searchResultPerferences.endTime + Query_Duration));
                    } else {
                        mAfterUrl = UrlManager.getInstance().getSearchEventUrl_New(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, mFilter, String.valueOf(searchResultPerferences.endTime), String.valueOf(searchResultPerferences.endTime + Query_Duration));
                    }
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((SearchEventAfterAction) action).set_sourceId(sourceId);
                    }
                } else if (mSearchType == SearchType.EventSearch_Devcie) {
                    action = new DeviceSearchEventAfterAction();
                    // Each comma-separated filter token is passed on: RECORDING goes to
                    // setRecordingType and any other token to setEventType.
                    String[] typeArray = searchResultPerferences.filter.split(",");
                    for(int j=0 ; j<typeArray.length ; j++) {
                        if(typeArray[j].equals("RECORDING")) {
                            ((DeviceSearchEventAfterAction) action).setRecordingType(typeArray[j]);
                        } else {
                            ((DeviceSearchEventAfterAction) action).setEventType(typeArray[j]);
                        }
                    }
                    // Device URLs take the same window in seconds, built from endTime / 1000 and
                    // (endTime + Query_Duration) / 1000.
                    if (serverType == ProductInfo.ServerType.Cam) {
                        mAfterUrl = UrlManager.getInstance().getCamSearchEventUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000) , String.valueOf((searchResultPerferences.endTime + Query_Duration)/1000), searchResultPerferences.filter);
                    } else if (serverType == ProductInfo.ServerType.VideoServer){
                        mAfterUrl = UrlManager.getInstance().getVSSearchEventUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000) , String.valueOf((searchResultPerferences.endTime + Query_Duration)/1000), searchResultPerferences.filter);
                    }else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                        ((DeviceSearchEventAfterAction) action).setDeviceId(searchResultPerferences.deviceId);
                        // deviceId is set only in the VideoServer branch above, so the choice here
                        // depends on that assignment.
                        if(deviceId == null) {
                            mAfterUrl = UrlManager.getInstance().getCamSearchEventUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000) , String.valueOf((searchResultPerferences.endTime + Query_Duration)/1000), searchResultPerferences.filter);
                        } else {
                            mAfterUrl = UrlManager.getInstance().getVSSearchEventUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000) , String.valueOf((searchResultPerferences.endTime + Query_Duration)/1000), searchResultPerferences.filter);
                        }
                        action.setToLowerCase(false); // Channel_event_recording don't use lowerCase.
                    }
                    ((DeviceSearchEventAfterAction) action).setTime(searchResultPerferences.endTime/1000 , (searchResultPerferences.endTime + Query_Duration)/1000);
                } else if (mSearchType == SearchType.BookmarkSearch) {
                    action = new SearchBookmarkAfterAction();
                    // exact_match must be present and equal to "true" to send "1"; a missing key
                    // or any other value sends "0". Newer bookmarks are requested from endTime
                    // with no upper bound and at most SearchLimit results.
                    if(searchKeyword.containsKey("exact_match") && searchKeyword.get("exact_match").equals("true")){
                        mAfterUrl = UrlManager.getInstance().getNewSearchBookmark(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, searchKeyword.get("creator"), searchKeyword.get("keyword"), String.valueOf(searchResultPerferences.endTime), null, String.valueOf(SearchLimit), "1");
                    } else {
                        mAfterUrl = UrlManager.getInstance().getNewSearchBookmark(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, searchKeyword.get("creator"), searchKeyword.get("keyword"), String.valueOf(searchResultPerferences.endTime), null, String.valueOf(SearchLimit), "0");
                    }
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((SearchBookmarkAfterAction) action).set_sourceId(sourceId);
                        ((SearchBookmarkAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.NetworkDIOSearch) {
                    // DIO results are paged from endTime with at most SearchLimit entries and use
                    // the device's identify value instead of NVR_deviceId.
                    action = new NetworkDIOSearchAfterAction();
                    mAfterUrl = UrlManager.getInstance().getNetworkDIOAfterSearch(mIP, mPort, mDeviceInfoList.get(i).identify, String.valueOf(searchResultPerferences.endTime), String.valueOf(SearchLimit), mFilter);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((NetworkDIOSearchAfterAction) action).set_sourceId(sourceId);
                        ((NetworkDIOSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.CarParkSearch ) {
                    // Car-park search passes endTime as the lower bound and null as the upper
                    // bound, plus the filter and the page size.
                    action = new CarParkSearchAfterAction();
                    mAfterUrl = UrlManager.getInstance().getCarParkSearch(mIP, mPort, mDeviceInfoList.get(i).identify, String.valueOf(searchResultPerferences.endTime), null, mFilter, String.valueOf(SearchLimit));
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((CarParkSearchAfterAction) action).set_sourceId(sourceId);
                        ((CarParkSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.AccessControlSearch) {
                    // The stored flag is a string parsed with Boolean.valueOf, so only "true" in
                    // any letter case selects the older DOOR command with identify_OldCommand.
                    action = new AccessSearchAfterAction();
                    boolean isOldCommand = Boolean.valueOf(DataManager.getInstance().getAccessCommandIsOld(serverType.toString()));
                    if(isOldCommand){
                        mAfterUrl = UrlManager.getInstance().getAccessSearch_DOOR(mIP, mPort, mDeviceInfoList.get(i).identify_OldCommand, String.valueOf(searchResultPerferences.endTime), null, mFilter, String.valueOf(SearchLimit));
                    } else {
                        mAfterUrl = UrlManager.getInstance().getAccessSearch(mIP, mPort, mDeviceInfoList.get(i).identify, String.valueOf(searchResultPerferences.endTime), null, mFilter, String.valueOf(SearchLimit));
                    }
                    // Besides the source id, CMS access actions get their list index, so a failure
                    // can tell onFinished which device to retry.
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((AccessSearchAfterAction) action).set_sourceId(sourceId);
                        ((AccessSearchAfterAction) action).set_deviceInfoIndex(i);
                        ((AccessSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }  else if (mSearchType == SearchType.PlateSearch) {
                    // Plate search sends the plate number and confidence taken from searchKeyword,
                    // together with endTime and the page size.
                    action = new PlateSearchAfterAction();
                    mAfterUrl = UrlManager.getInstance().getPlateSearch(mIP, mPort, mDeviceInfoList.get(i).identify, String.valueOf(searchResultPerferences.endTime), null, String.valueOf(SearchLimit), searchKeyword.get("PlateNumber"), searchKeyword.get("PlateConfidence"));
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((PlateSearchAfterAction) action).set_sourceId(sourceId);
                        ((PlateSearchAfterAction) action).set_deviceInfoIndex(i);
                        ((PlateSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.FaceSearch) {
                    // Face search sends the filter plus the subject code and name taken from
                    // searchKeyword.
                    action = new FaceSearchAfterAction();
                    mAfterUrl = UrlManager.getInstance().getFaceSearch(mIP, mPort, mDeviceInfoList.get(i).identify, String.valueOf(searchResultPerferences.endTime), null, String.valueOf(SearchLimit), mFilter, searchKeyword.get("subjectcode"), searchKeyword.get("subjectname"));
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((FaceSearchAfterAction) action).set_sourceId(sourceId);
                        ((FaceSearchAfterAction) action).set_deviceInfoIndex(i);
                        ((FaceSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.POSSearch_Invoice) {
                    // Invoice and action POS searches share one action class; setSearchMode(true)
                    // marks the invoice form and setSearchMode(false) marks the action form.
                    action = new POSSearchAfterAction();
                    mAfterUrl = UrlManager.getInstance().getPOSSearch_Invoice(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, String.valueOf(searchResultPerferences.endTime), null, searchKeyword.get("invoice"), searchKeyword.get("cashier"), searchKeyword.get("stationId"), searchKeyword.get("grandTotalLeft"), searchKeyword.get("grandTotalRight"), searchKeyword.get("content"), String.valueOf(SearchLimit));
                    ((POSSearchAfterAction) action).setSearchMode(true);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((POSSearchAfterAction) action).set_sourceId(sourceId);
                        ((POSSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.POSSearch_Action) {
                    action = new POSSearchAfterAction();
                    mAfterUrl = UrlManager.getInstance().getPOSSearch(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, String.valueOf(searchResultPerferences.endTime), null, mFilter, String.valueOf(SearchLimit));
                    ((POSSearchAfterAction) action).setSearchMode(false);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((POSSearchAfterAction) action).set_sourceId(sourceId);
                        ((POSSearchAfterAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }

                // Each action reports to this fragment through onFinished.
                action.setParameter(mAfterUrl, mUserId, mPassword, this);
                mSearchTool_after.xmlHandler[i].start(action);
            }
        }
    }

    /**
     * Mirror of queryAfterEventData toward older events. Event searches cover startTime -
     * Query_Duration to startTime, and paged searches pass startTime as the upper bound with no
     * lower bound.
     */
    private void queryBeforeEventData() {
        if(mSearchTool_before == null) {
            mSearchTool_before = new SearchTool();
            mSearchTool_before.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }
        // As in the after direction, an active round makes the call a no-op, and the fields are
        // reset for a fresh reply count.
        if(!mSearchTool_before.isRunning) {
            mSearchTool_before.isRunning = true;
            mSearchTool_before.serverCount = 0;
            mSearchTool_before.nearTime = 0;
            mSearchTool_before.data = new ArrayList<Event>();

            // One request per device. The round completes when serverCount reaches the list size
            // in ReceiveBeforeEventData or ReceiveBeforeEventDataFail.
            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                if(mSearchTool_before.xmlHandler[i] == null) {
                    mSearchTool_before.xmlHandler[i] = new XmlHandler();
                }
                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;
                String productId = ProductInfo.ServerType.getTypeId(serverType).toUpperCase();
                String sourceId = null;
                String deviceId = null;

                // Same credential override as the after direction, taken from the CMS source, the
                // ERCServer device or the video-server channel.
                if (serverType == ProductInfo.ServerType.CMS) {
                    Source sourceTemp = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = sourceTemp.getIP();
                    mPort = sourceTemp.getHTTPPort();
                    mUserId = sourceTemp.getAccount();
                    mPassword = sourceTemp.getPassword();
                    sourceId = sourceTemp.getId();
                    productId = sourceTemp.getProductId().toUpperCase();
                } else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                } else if (serverType == ProductInfo.ServerType.VideoServer){
                    int channelNumber = DataManager.getInstance().getVideoServer().selectedChannel;
                    deviceId = String.valueOf(channelNumber);
                }

                Action action = null;
                // Window of 7,200,000 ms ending at startTime. For example, startTime
                // 1,000,007,200,000 gives 1,000,000,000,000 to 1,000,007,200,000.
                if (mSearchType == SearchType.EventSearch_Server) {
                    action = new SearchEventBeforeAction();
                    if(productId.contains("ENR")){
                        mBeforeUrl = UrlManager.getInstance().getSearchEventUrl(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, mENRFilter, String.valueOf(searchResultPerferences.startTime - Query_Duration), String.valueOf(searchResultPerferences.startTime));
                    } else {
                        mBeforeUrl = UrlManager.getInstance().getSearchEventUrl_New(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, mFilter, String.valueOf(searchResultPerferences.startTime - Query_Duration), String.valueOf(searchResultPerferences.startTime));
                    }
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((SearchEventBeforeAction) action).set_sourceId(sourceId);
                    }
                } else if (mSearchType == SearchType.EventSearch_Devcie) {
                    action = new DeviceSearchEventBeforeAction();
                    // Filter tokens are split the same way as in the after direction, with
                    // RECORDING separated from the event types.
                    String[] typeArray = searchResultPerferences.filter.split(",");
                    for(int j=0 ; j<typeArray.length ; j++) {
                        if(typeArray[j].equals("RECORDING")) {
                            ((DeviceSearchEventBeforeAction) action).setRecordingType(typeArray[j]);
                        } else {
                            ((DeviceSearchEventBeforeAction) action).setEventType(typeArray[j]);
                        }
                    }
                    // Window edges are converted to seconds for device URLs.
                    if (serverType == ProductInfo.ServerType.Cam) {
                        mBeforeUrl = UrlManager.getInstance().getCamSearchEventUrl(mIP, mPort, String.valueOf((searchResultPerferences.startTime - Query_Duration)/1000) , String.valueOf(searchResultPerferences.startTime/1000), searchResultPerferences.filter);
                    } else if (serverType == ProductInfo.ServerType.VideoServer){
                        mBeforeUrl = UrlManager.getInstance().getVSSearchEventUrl(mIP, mPort, deviceId, String.valueOf((searchResultPerferences.startTime - Query_Duration)/1000) , String.valueOf(searchResultPerferences.startTime/1000), searchResultPerferences.filter);
                    }else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                        ((DeviceSearchEventBeforeAction) action).setDeviceId(searchResultPerferences.deviceId);
                        if(deviceId == null) {
                            mBeforeUrl = UrlManager.getInstance().getCamSearchEventUrl(mIP, mPort, String.valueOf((searchResultPerferences.startTime - Query_Duration)/1000) , String.valueOf(searchResultPerferences.startTime/1000), searchResultPerferences.filter);
                        } else {
                            mBeforeUrl = UrlManager.getInstance().getVSSearchEventUrl(mIP, mPort, deviceId, String.valueOf((searchResultPerferences.startTime - Query_Duration)/1000) , String.valueOf(searchResultPerferences.startTime/1000), searchResultPerferences.filter);
                        }
                        action.setToLowerCase(false); // Channel_event_recording don't use lowerCase.
                    }
                    ((DeviceSearchEventBeforeAction) action).setTime((searchResultPerferences.startTime - Query_Duration)/1000 , (searchResultPerferences.startTime)/1000);
                } else if (mSearchType == SearchType.BookmarkSearch) {
                    // Older bookmarks use null as the lower bound and startTime as the upper
                    // bound, the opposite of the after request.
                    action = new SearchBookmarkBeforeAction();
                    if(searchKeyword.containsKey("exact_match") && searchKeyword.get("exact_match").equals("true")){
                        mBeforeUrl = UrlManager.getInstance().getNewSearchBookmark(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, searchKeyword.get("creator"), searchKeyword.get("keyword"), null, String.valueOf(searchResultPerferences.startTime), String.valueOf(SearchLimit), "1");
                    } else {
                        mBeforeUrl = UrlManager.getInstance().getNewSearchBookmark(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, searchKeyword.get("creator"), searchKeyword.get("keyword"), null, String.valueOf(searchResultPerferences.startTime), String.valueOf(SearchLimit), "0");
                    }
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((SearchBookmarkBeforeAction) action).set_sourceId(sourceId);
                        ((SearchBookmarkBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.NetworkDIOSearch) {
                    // DIO uses a dedicated before URL builder instead of swapping the bounds.
                    action = new NetworkDIOSearchBeforeAction();
                    mBeforeUrl = UrlManager.getInstance().getNetworkDIOBeforeSearch(mIP, mPort, mDeviceInfoList.get(i).identify, String.valueOf(searchResultPerferences.startTime), String.valueOf(SearchLimit), mFilter);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((NetworkDIOSearchBeforeAction) action).set_sourceId(sourceId);
                        ((NetworkDIOSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.CarParkSearch ) {
                    action = new CarParkSearchBeforeAction();
                    // The car-park bounds are swapped: null first and startTime second.
                    mBeforeUrl = UrlManager.getInstance().getCarParkSearch(mIP, mPort, mDeviceInfoList.get(i).identify, null, String.valueOf(searchResultPerferences.startTime), mFilter, String.valueOf(SearchLimit));
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((CarParkSearchBeforeAction) action).set_sourceId(sourceId);
                        ((CarParkSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.AccessControlSearch) {
                    // Same old-or-new access command choice as in the after direction, with
                    // startTime as the upper bound.
                    action = new AccessSearchBeforeAction();
                    boolean isOldCommand = Boolean.valueOf(DataManager.getInstance().getAccessCommandIsOld(serverType.toString()));
                    if(isOldCommand){
                        mBeforeUrl = UrlManager.getInstance().getAccessSearch_DOOR(mIP, mPort, mDeviceInfoList.get(i).identify_OldCommand, null, String.valueOf(searchResultPerferences.startTime), mFilter, String.valueOf(SearchLimit));
                    } else {
                        mBeforeUrl = UrlManager.getInstance().getAccessSearch(mIP, mPort, mDeviceInfoList.get(i).identify, null, String.valueOf(searchResultPerferences.startTime), mFilter, String.valueOf(SearchLimit));
                    }
                    // The list index lets onFinished retry this device with the older command if
                    // the request fails.
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((AccessSearchBeforeAction) action).set_sourceId(sourceId);
                        ((AccessSearchBeforeAction) action).set_deviceInfoIndex(i);
                        ((AccessSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.PlateSearch) {
                    // Plate search with the upper bound at startTime.
                    action = new PlateSearchBeforeAction();
                    mBeforeUrl = UrlManager.getInstance().getPlateSearch(mIP, mPort, mDeviceInfoList.get(i).identify, null, String.valueOf(searchResultPerferences.startTime), String.valueOf(SearchLimit),searchKeyword.get("PlateNumber"), searchKeyword.get("PlateConfidence"));
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((PlateSearchBeforeAction) action).set_sourceId(sourceId);
                        ((PlateSearchBeforeAction) action).set_deviceInfoIndex(i);
                        ((PlateSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.FaceSearch) {
                    // Face search with the upper bound at startTime.
                    action = new FaceSearchBeforeAction();
                    mBeforeUrl = UrlManager.getInstance().getFaceSearch(mIP, mPort, mDeviceInfoList.get(i).identify, null, String.valueOf(searchResultPerferences.startTime), String.valueOf(SearchLimit), mFilter, searchKeyword.get("subjectcode"), searchKeyword.get("subjectname"));
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((FaceSearchBeforeAction) action).set_sourceId(sourceId);
                        ((FaceSearchBeforeAction) action).set_deviceInfoIndex(i);
                        ((FaceSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.POSSearch_Invoice) {
                    // Invoice POS search toward older records, in invoice mode.
                    action = new POSSearchBeforeAction();
                    mBeforeUrl = UrlManager.getInstance().getPOSSearch_Invoice(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, null, String.valueOf(searchResultPerferences.startTime), searchKeyword.get("invoice"), searchKeyword.get("cashier"), searchKeyword.get("stationId"), searchKeyword.get("grandTotalLeft"), searchKeyword.get("grandTotalRight"), searchKeyword.get("content"), String.valueOf(SearchLimit));
                    ((POSSearchBeforeAction) action).setSearchMode(true);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((POSSearchBeforeAction) action).set_sourceId(sourceId);
                        ((POSSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                } else if (mSearchType == SearchType.POSSearch_Action) {
                    // Action POS search toward older records, in action mode.
                    action = new POSSearchBeforeAction();
                    mBeforeUrl = UrlManager.getInstance().getPOSSearch(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, null, String.valueOf(searchResultPerferences.startTime), mFilter, String.valueOf(SearchLimit));
                    ((POSSearchBeforeAction) action).setSearchMode(false);
                    if (serverType == ProductInfo.ServerType.CMS) {
                        ((POSSearchBeforeAction) action).set_sourceId(sourceId);
                        ((POSSearchBeforeAction) action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                    }
                }

                // Reports to this fragment through onFinished.
                action.setParameter(mBeforeUrl, mUserId, mPassword, this);
                mSearchTool_before.xmlHandler[i].start(action);
            }
        }
    }

    /**
     * Routes each XmlHandler result by its type and by success or failure. Event lists go to the
     * ReceiveXxxEventData methods and near times, sent as strings, go to the ReceiveXxxNearTime
     * methods; failures go to the matching Fail methods, which count the reply without adding
     * data. The lock keeps two replies from changing serverCount or the accumulated lists at the
     * same time.
     */
    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean success, Object o) {
        synchronized (mLock) {
            if (success) {
                if (xmlType == XmlHandler.XmlType.SearchEventAfter || xmlType == XmlHandler.XmlType.SearchEventBefore
                        || xmlType == XmlHandler.XmlType.SearchBookmarkAfter || xmlType == XmlHandler.XmlType.SearchBookmarkBefore
                        || xmlType == XmlHandler.XmlType.NetworkDIOSearchAfter || xmlType == XmlHandler.XmlType.NetworkDIOSearchBefore
                        || xmlType == XmlHandler.XmlType.CarParkSearchAfter || xmlType == XmlHandler.XmlType.CarParkSearchBefore
                        || xmlType == XmlHandler.XmlType.POSSearchAfter || xmlType == XmlHandler.XmlType.POSSearchBefore
                        || xmlType == XmlHandler.XmlType.AccessSearchAfter || xmlType == XmlHandler.XmlType.AccessSearchBefore
                        || xmlType == XmlHandler.XmlType.DeviceSearchEventAfter || xmlType == XmlHandler.XmlType.DeviceSearchEventBefore
                        || xmlType == XmlHandler.XmlType.PlateSearchAfter || xmlType == XmlHandler.XmlType.PlateSearchBefore
                        || xmlType == XmlHandler.XmlType.FaceSearchAfter || xmlType == XmlHandler.XmlType.FaceSearchBefore) {
                    // For every data type listed above, the payload is read as a list of events.
                    ArrayList<Event> event = (ArrayList<Event>) o;
                    if (xmlType == XmlHandler.XmlType.SearchEventAfter
                            || xmlType == XmlHandler.XmlType.SearchBookmarkAfter
                            || xmlType == XmlHandler.XmlType.NetworkDIOSearchAfter
                            || xmlType == XmlHandler.XmlType.CarParkSearchAfter
                            || xmlType == XmlHandler.XmlType.POSSearchAfter
                            || xmlType == XmlHandler.XmlType.AccessSearchAfter
                            || xmlType == XmlHandler.XmlType.DeviceSearchEventAfter
                            || xmlType == XmlHandler.XmlType.PlateSearchAfter
                            || xmlType == XmlHandler.XmlType.FaceSearchAfter) {
                        ReceiveAfterEventData(event);
                    } else if (xmlType == XmlHandler.XmlType.SearchEventBefore
                            || xmlType == XmlHandler.XmlType.SearchBookmarkBefore
                            || xmlType == XmlHandler.XmlType.NetworkDIOSearchBefore
                            || xmlType == XmlHandler.XmlType.CarParkSearchBefore
                            || xmlType == XmlHandler.XmlType.POSSearchBefore
                            || xmlType == XmlHandler.XmlType.AccessSearchBefore
                            || xmlType == XmlHandler.XmlType.PlateSearchBefore
                            || xmlType == XmlHandler.XmlType.FaceSearchBefore
                            || xmlType == XmlHandler.XmlType.DeviceSearchEventBefore) {
                        ReceiveBeforeEventData(event);
                    }
                } else if (xmlType == XmlHandler.XmlType.GetNearEventAfter || xmlType == XmlHandler.XmlType.DeviceNearEventTimeForward) {
                    // Near-time payloads are decimal strings; Long.valueOf throws if one is
                    // malformed.
                    ReceiveAfterNearTime(Long.valueOf((String) o));
                } else if (xmlType == XmlHandler.XmlType.GetNearEventBefore || xmlType == XmlHandler.XmlType.DeviceNearEventTimeBackward) {
                    // Backward near times go to ReceiveBeforeNearTime, which keeps the largest
                    // value reported.
                    ReceiveBeforeNearTime(Long.valueOf((String) o));
                }
            } else {
                // A failed access search with a non-null payload is retried with the older DOOR
                // command instead of being counted as finished. The retry does not add to
                // serverCount, so the round keeps waiting for the retry's own reply.
                if ((xmlType == XmlHandler.XmlType.AccessSearchAfter || xmlType == XmlHandler.XmlType.AccessSearchBefore) && o != null){
                    // The payload is unboxed to an int and used as the index into mDeviceInfoList
                    // and the handler array.
                    int index = (int) o;
                    if (xmlType == XmlHandler.XmlType.AccessSearchAfter){
                        if (serverType == ProductInfo.ServerType.CMS){
                            // For CMS the failed device's handler is replaced and the request is
                            // rebuilt from that device's source, using identify_OldCommand and the
                            // same endTime bound.
                            mSearchTool_after.xmlHandler[index] = new XmlHandler();
                            Source sourceTemp = DataManager.getInstance().getSource(mDeviceInfoList.get(index).sourceId);
                            Action action = new AccessSearchAfterAction();
                            mAfterUrl = UrlManager.getInstance().getAccessSearch_DOOR(sourceTemp.getIP(), sourceTemp.getHTTPPort(), mDeviceInfoList.get(index).identify_OldCommand, String.valueOf(searchResultPerferences.endTime), null, mFilter, String.valueOf(SearchLimit));
                            ((AccessSearchAfterAction)action).set_sourceId(sourceTemp.getId());
                            ((AccessSearchAfterAction)action).set_deviceInfoIndex(index);
                            ((AccessSearchAfterAction)action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                            action.setParameter(mAfterUrl, sourceTemp.getAccount(), sourceTemp.getPassword(), this);
                            mSearchTool_after.xmlHandler[index].start(action);
                        } else {
                            // Other servers retry through the shared after handler in the
                            // preferences. They use list entry 0 and the login credentials,
                            // creating the handler first if none exists.
                            if (searchResultPerferences.xmlHandlerAfter == null) {
                                searchResultPerferences.xmlHandlerAfter = new XmlHandler();
                            }
                            Action action = new AccessSearchAfterAction();
                            // The fields mIP and mPort are named explicitly here because no local
                            // copies exist in this method.
                            mAfterUrl = UrlManager.getInstance().getAccessSearch_DOOR(this.mIP, this.mPort, mDeviceInfoList.get(0).identify_OldCommand, String.valueOf(searchResultPerferences.endTime), null, mFilter, String.valueOf(SearchLimit));
                            action.setParameter(mAfterUrl, mUserId, mPassword, this);
                            searchResultPerferences.xmlHandlerAfter.start(action);
                        }
                    } else if (xmlType == XmlHandler.XmlType.AccessSearchBefore){
                        if (serverType == ProductInfo.ServerType.CMS){
                            // Same retry for the before direction: the handler at index is
                            // replaced and startTime is used as the upper bound.
                            mSearchTool_before.xmlHandler[index] = new XmlHandler();
                            Source sourceTemp = DataManager.getInstance().getSource(mDeviceInfoList.get(index).sourceId);
                            Action action = new AccessSearchBeforeAction();
                            mBeforeUrl = UrlManager.getInstance().getAccessSearch_DOOR(sourceTemp.getIP(), sourceTemp.getHTTPPort(), mDeviceInfoList.get(index).identify_OldCommand, null, String.valueOf(searchResultPerferences.startTime), mFilter, String.valueOf(SearchLimit));
                            ((AccessSearchBeforeAction)action).set_sourceId(sourceTemp.getId());
                            ((AccessSearchBeforeAction)action).set_deviceInfoIndex(index);
                            ((AccessSearchBeforeAction)action).setDeviceIdMap(searchResultPerferences.deviceIdMap);
                            action.setParameter(mBeforeUrl, sourceTemp.getAccount(), sourceTemp.getPassword(), this);
                            mSearchTool_before.xmlHandler[index].start(action);
                        } else {
                            // Shared before handler for non-CMS retries, created on first use.
                            if (searchResultPerferences.xmlHandlerBefore == null) {
                                searchResultPerferences.xmlHandlerBefore = new XmlHandler();
                            }
                            Action action = new AccessSearchBeforeAction();
                            mBeforeUrl = UrlManager.getInstance().getAccessSearch_DOOR(this.mIP, this.mPort, mDeviceInfoList.get(0).identify_OldCommand, null, String.valueOf(searchResultPerferences.startTime), mFilter, String.valueOf(SearchLimit));
                            action.setParameter(mBeforeUrl, mUserId, mPassword, this);
                            searchResultPerferences.xmlHandlerBefore.start(action);
                        }
                    }
                } else if (xmlType == XmlHandler.XmlType.SearchEventAfter
                        || xmlType == XmlHandler.XmlType.SearchBookmarkAfter
                        || xmlType == XmlHandler.XmlType.NetworkDIOSearchAfter
                        || xmlType == XmlHandler.XmlType.CarParkSearchAfter
                        || xmlType == XmlHandler.XmlType.POSSearchAfter
                        || xmlType == XmlHandler.XmlType.AccessSearchAfter
                        || xmlType == XmlHandler.XmlType.PlateSearchAfter
                        || xmlType == XmlHandler.XmlType.FaceSearchAfter
                        || xmlType == XmlHandler.XmlType.DeviceSearchEventAfter) {
                    // Access-search failures with a null payload also land here, because
                    // AccessSearchAfter is in this list.
                    ReceiveAfterEventDataFail();
                } else if (xmlType == XmlHandler.XmlType.SearchEventBefore
                        || xmlType == XmlHandler.XmlType.SearchBookmarkBefore
                        || xmlType == XmlHandler.XmlType.NetworkDIOSearchBefore
                        || xmlType == XmlHandler.XmlType.CarParkSearchBefore
                        || xmlType == XmlHandler.XmlType.POSSearchBefore
                        || xmlType == XmlHandler.XmlType.AccessSearchBefore
                        || xmlType == XmlHandler.XmlType.PlateSearchBefore
                        || xmlType == XmlHandler.XmlType.FaceSearchBefore
                        || xmlType == XmlHandler.XmlType.DeviceSearchEventBefore) {
                    // Failed before requests count as finished devices without adding data.
                    ReceiveBeforeEventDataFail();
                } else if (xmlType == XmlHandler.XmlType.GetNearEventAfter || xmlType == XmlHandler.XmlType.DeviceNearEventTimeForward) {
                    // Failed near-time lookups count as replies, so one unreachable device cannot
                    // stall the round.
                    ReceiveAfterNearTimeFail();
                } else if (xmlType == XmlHandler.XmlType.GetNearEventBefore || xmlType == XmlHandler.XmlType.DeviceNearEventTimeBackward) {
                    ReceiveBeforeNearTimeFail();
                }
            }
        }
    }

    /**
     * Counts a failed forward near-time lookup. When every device has replied, a near time from
     * any other device still moves endTime there and fetches data; if none reported a time, the
     * after direction has nothing more.
     */
    public void ReceiveAfterNearTimeFail(){
        mSearchTool_after.serverCount += 1;
        // The round closes when failures plus successes reach the device count.
        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {
            mSearchTool_after.isRunning = false;
            // A nonzero nearTime means at least one device found a later event.
            if (mSearchTool_after.nearTime != 0) {
                searchResultPerferences.endTime = mSearchTool_after.nearTime;
                queryAfterEventData();
            }else {
                nearAfterDataIsNull();
            }
        }
    }

    /**
     * Backward counterpart: once all devices have replied, startTime moves to the latest near time
     * found, or the before direction ends.
     */
    public void ReceiveBeforeNearTimeFail() {
        mSearchTool_before.serverCount += 1;
        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {
            mSearchTool_before.isRunning = false;
            if (mSearchTool_before.nearTime != 0) {
                searchResultPerferences.startTime = mSearchTool_before.nearTime;
                queryBeforeEventData();
            }else{
                nearBeforeDataIsNull();
            }
        }
    }

    /**
     * Ends the after direction when no newer event exists. During the first load it counts toward
     * Two_Way_Finish and, if this is the second direction to finish, fills the grid or reports no
     * results. On load more it shows any events gathered in this round and hides the footer.
     */
    public void nearAfterDataIsNull() {
        // initStatus below Two_Way_Finish means the first load is still in progress.
        if(searchResultPerferences.initStatus < Two_Way_Finish) {
            ++searchResultPerferences.initStatus;
            // Reaching Two_Way_Finish means the before direction has already finished, so the grid
            // can be filled now.
            if (searchResultPerferences.initStatus == Two_Way_Finish) {
                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    // Scrolls to the row closest to the search time; setIsNewSearch(false) then
                    // marks the first load as done for the table.
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);
                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }
                showLoading(false);
            }
        } else {
            // mAfterEventCount is nonzero when earlier rounds of this load more added rows before
            // the lookup ran dry.
            if(mAfterEventCount != 0){
                int itemCount = mSearchResultAdapter.getItemCount();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.setShowLoadMore(false);
                // Refreshes from one before the old item count through the new count. For example,
                // going from 41 to 56 items refreshes positions 40 onward.
                mSearchResultAdapter.notifyItemRangeChanged(itemCount-1, mSearchResultAdapter.getItemCount());
            } else {
                mSearchResultAdapter.setShowLoadMore(false);
                mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
            }
        }
    }

    /**
     * Ends the before direction when no older event exists. isBeforeFinish tells onRefresh not to
     * ask again.
     */
    public void nearBeforeDataIsNull() {
        searchResultPerferences.isBeforeFinish = true;
        if (searchResultPerferences.initStatus < Two_Way_Finish) {
            ++searchResultPerferences.initStatus;
            if (searchResultPerferences.initStatus == Two_Way_Finish) {
                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    mSearchResultAdapter.notifyDataSetChanged();
                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);
                }
                showLoading(false);
            }
        } else{
            // When this refresh added older rows, they are inserted at the top. For example, 40
            // shown and 55 in the table gives notifyItemRangeInserted(0, 15).
            if(mBeforeEventCount != 0){
                int originalCount = mSearchResultAdapter.getDataSize();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.notifyItemRangeInserted(0, mDBHelper.getTotalListData().size() - originalCount);
            }
        }
        // Stops a pull-to-refresh spinner whichever branch ran.
        if(mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Counts a failed data request. When every device has replied, events from the others are
     * still sorted and delivered; an event search with nothing gathered looks for the next near
     * time, and other types end the after direction.
     */
    public void ReceiveAfterEventDataFail() {
        mSearchTool_after.serverCount += 1;
        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {
            mSearchTool_after.isRunning = false;
            // Data from the devices that did answer is still sorted and shown, so one failed
            // device does not lose the others' results.
            if (mSearchTool_after.data.size() > 0) {
                Sort.EventSort(mSearchTool_after.data);
                receiveAfterData(mSearchTool_after.data);
                searchResultPerferences.hasResult = true;
            } else if(mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                // The after lookup starts again from the current endTime.
                queryAfterNearEvent();
            } else {
                afterDataIsNull();
            }

        }
    }

    /**
     * Backward counterpart of ReceiveAfterEventDataFail.
     */
    public void ReceiveBeforeEventDataFail() {
        mSearchTool_before.serverCount += 1;
        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {
            mSearchTool_before.isRunning = false;
            if (mSearchTool_before.data.size() > 0) {
                Sort.EventSort(mSearchTool_before.data);
                receiveBeforeData(mSearchTool_before.data);
                searchResultPerferences.hasResult = true;
            } else if(mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                 // Unlike ReceiveBeforeEventData, this path leaves startTime unchanged before the
                 // backward lookup.
                 queryBeforeNearEvent();
            } else {
                beforeDataIsNull();
            }
        }
    }

    /**
     * Collects forward near times. It keeps the smallest nonzero value, the earliest next event
     * across devices; for example replies 0, 5000 and 3000 leave 3000.
     */
    public void ReceiveAfterNearTime(long nearTime){
        if (nearTime != 0) {
            // A zero reply means that device has nothing newer, so it is ignored. The first
            // nonzero reply is taken as is.
            if (mSearchTool_after.nearTime == 0 || nearTime < mSearchTool_after.nearTime) {
                mSearchTool_after.nearTime = nearTime;
            }
        }
        // When all devices have replied, endTime jumps to the chosen time and the data window is
        // fetched from there; otherwise the after direction ends.
        mSearchTool_after.serverCount += 1;
        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {
            mSearchTool_after.isRunning = false;
            if (mSearchTool_after.nearTime != 0) {
                searchResultPerferences.endTime = mSearchTool_after.nearTime;
                queryAfterEventData();
            }else{
                nearAfterDataIsNull();
            }
        }
    }

    /**
     * Collects backward near times, keeping the largest, the latest earlier event. For example
     * replies 0, 2000 and 4000 leave 4000.
     */
    public void ReceiveBeforeNearTime(long nearTime) {
        // Because nearTime starts at 0 each round, zero replies never win and need no separate
        // check.
        if (nearTime > mSearchTool_before.nearTime) {
            mSearchTool_before.nearTime = nearTime;
        }
        mSearchTool_before.serverCount += 1;
        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {
            mSearchTool_before.isRunning = false;
            if (mSearchTool_before.nearTime != 0) {
                searchResultPerferences.startTime = mSearchTool_before.nearTime;
                queryBeforeEventData();
            }else{
                nearBeforeDataIsNull();
            }
        }
    }

    /**
     * Appends one device's newer events and counts the reply. When all devices are in, the merged
     * list is delivered, or an empty event-search window leads to another near-time lookup.
     */
    public void ReceiveAfterEventData(ArrayList<Event> data){
        // Events from all devices of this round collect in the tool's list until the last reply
        // arrives.
        mSearchTool_after.data.addAll(data);
        mSearchTool_after.serverCount += 1;
        if (mSearchTool_after.serverCount == mDeviceInfoList.size()) {
            mSearchTool_after.isRunning = false;
            if (mSearchTool_after.data.size() > 0) {
                // Only CMS merges events from several sources, so only CMS results are sorted
                // before delivery.
                if(serverType == ProductInfo.ServerType.CMS) {
                    Sort.EventSort(mSearchTool_after.data);
                }
                receiveAfterData(mSearchTool_after.data);
                searchResultPerferences.hasResult = true;
            } else if(mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                queryAfterNearEvent();
            } else {
                afterDataIsNull();
            }

        }
    }

    /**
     * Prepends one device's older events and counts the reply. When all devices are in, the merged
     * list is delivered, or an empty event-search window moves further back.
     */
    public void ReceiveBeforeEventData(ArrayList<Event> data){
        // Each device's list is inserted at the front, ahead of the lists already collected.
        mSearchTool_before.data.addAll(0,data);
        mSearchTool_before.serverCount += 1;
        if (mSearchTool_before.serverCount == mDeviceInfoList.size()) {
            mSearchTool_before.isRunning = false;
            if (mSearchTool_before.data.size() > 0) {
                // As in the after direction, only CMS results are sorted.
                if(serverType == ProductInfo.ServerType.CMS){
                    Sort.EventSort(mSearchTool_before.data);
                }

                receiveBeforeData(mSearchTool_before.data);
                searchResultPerferences.hasResult = true;
            } else if(mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie) {
                // The window just searched was empty, so startTime moves back by one
                // Query_Duration. The backward nearest-event lookup then starts from the older
                // edge of that window.
                searchResultPerferences.startTime -= Query_Duration;
                queryBeforeNearEvent();
            } else {
                beforeDataIsNull();
            }
        }
    }

    /**
     * Starts a forward near-time round so the next data window begins at the first event after
     * endTime. Non-event search types have no such lookup and go straight to a data request.
     */
    private void queryAfterNearEvent() {
        // Non-event types fetch pages directly, so this method also acts as the load-more entry
        // for them.
        if (mSearchType != SearchType.EventSearch_Server && mSearchType != SearchType.EventSearch_Devcie) {
            queryAfterEventData();
            return;
        }
        // Creates the tool with a handler per device on first use, as the data query does.
        if(mSearchTool_after == null) {
            mSearchTool_after = new SearchTool();
            mSearchTool_after.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }
        // Rounds never overlap; a call made while one is running is dropped.
        if(!mSearchTool_after.isRunning) {
            mSearchTool_after.isRunning = true;
            mSearchTool_after.serverCount = 0;
            mSearchTool_after.nearTime = 0;

            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;
                String deviceId = null;
                String nearTimeUrl = null;
                String eventposUrl = null;
                if (serverType == ProductInfo.ServerType.CMS) {
                    Source sourceTemp = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = sourceTemp.getIP();
                    mPort = sourceTemp.getHTTPPort();
                    mUserId = sourceTemp.getAccount();
                    mPassword = sourceTemp.getPassword();
                } else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                } else if (serverType == ProductInfo.ServerType.VideoServer){
                    int channelNumber = DataManager.getInstance().getVideoServer().selectedChannel;
                    deviceId = String.valueOf(channelNumber);
                }

                // A fresh handler is made for each device every round, replacing the one left by
                // the previous data round.
                mSearchTool_after.xmlHandler[i] = new XmlHandler();
                if (mSearchType == SearchType.EventSearch_Server) {
                    NearEventAfterAction action = new NearEventAfterAction();
                    // The server lookup is in milliseconds, with "forward" from endTime.
                    nearTimeUrl = UrlManager.getInstance().getGetNearEventUrl(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, "forward", String.valueOf(searchResultPerferences.endTime));
                    action.setParameter(nearTimeUrl, mUserId, mPassword, this);
                    mSearchTool_after.xmlHandler[i].start(action);
                } else if (mSearchType == SearchType.EventSearch_Devcie) {
                    DeviceNearEventTimeForwardAction action = new DeviceNearEventTimeForwardAction();
                    // With RECORDING in the filter the lookup asks for the next recording time;
                    // the after lookup passes "1" where the before lookup passes "0".
                    if(searchResultPerferences.filter.contains("RECORDING")){
                        if (serverType == ProductInfo.ServerType.Cam) {
                            // The old method. It only could search "RECORDING" event type.
                            nearTimeUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000), "1", "RECORDING");
                        } else if (serverType == ProductInfo.ServerType.VideoServer) {
                            nearTimeUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000), "1", "RECORDING");
                        } else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                            if(deviceId == null) {
                                nearTimeUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000), "1", "RECORDING");
                            } else {
                                nearTimeUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000), "1", "RECORDING");
                            }
                            action.setToLowerCase(false);
                        }

                        // The result of searching "RECORDING" time don't show any event type.
                        // need to know its other events searching the nearest events which are after device recording time.
                        if(searchResultPerferences.filter.contains(",")){
                            // With several filter tokens, a second lookup for the first token is
                            // sent along as eventposUrl, so events next to the recording time can
                            // be found.
                            String[] eventType;
                            eventType = searchResultPerferences.filter.split(",");
                            if (serverType == ProductInfo.ServerType.Cam) {
                                eventposUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000), "1", eventType[0]);
                            } else if (serverType == ProductInfo.ServerType.VideoServer) {
                                eventposUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000), "1", eventType[0]);
                            } else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                                if(deviceId == null) {
                                    eventposUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000), "1", eventType[0]);
                                } else {
                                    eventposUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000), "1", eventType[0]);
                                }
                                action.setToLowerCase(false);
                            }
                        }

                    } else {
                        if (serverType == ProductInfo.ServerType.Cam) {
                            nearTimeUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000), "1", searchResultPerferences.filter);
                        } else if (serverType == ProductInfo.ServerType.VideoServer) {
                            nearTimeUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000), "1", searchResultPerferences.filter);
                        }else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                            if(deviceId == null) {
                                nearTimeUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.endTime/1000), "1", searchResultPerferences.filter);
                            } else {
                                nearTimeUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.endTime/1000), "1", searchResultPerferences.filter);
                            }
                            action.setToLowerCase(false); // Channel_event_recording don't use lowerCase.
                        }
                    }
                    // The device action gets both URLs. eventposUrl stays null when the filter has
                    // no comma or no RECORDING token.
                    action.setParameter(nearTimeUrl, eventposUrl, mUserId, mPassword, this);
                    mSearchTool_after.xmlHandler[i].start(action);
                }
            }
        }
    }

    /**
     * Backward counterpart of queryAfterNearEvent, starting from startTime. Unlike the after
     * method, it has no shortcut for non-event types; it is only called from event-search paths.
     */
    private void queryBeforeNearEvent() {
        if(mSearchTool_before == null) {
            mSearchTool_before = new SearchTool();
            mSearchTool_before.xmlHandler = new XmlHandler[mDeviceInfoList.size()];
        }
        if(!mSearchTool_before.isRunning) {
            mSearchTool_before.isRunning = true;
            mSearchTool_before.serverCount = 0;
            mSearchTool_before.nearTime = 0;

            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                String deviceId = null;
                String mIP = this.mIP;
                String mPort = this.mPort;
                String mUserId = this.mUserId;
                String mPassword = this.mPassword;
                String nearTimeUrl = null;
                String eventposUrl = null;
                if (serverType == ProductInfo.ServerType.CMS) {
                    Source sourceTemp = DataManager.getInstance().getSource(mDeviceInfoList.get(i).sourceId);
                    mIP = sourceTemp.getIP();
                    mPort = sourceTemp.getHTTPPort();
                    mUserId = sourceTemp.getAccount();
                    mPassword = sourceTemp.getPassword();
                } else if (serverType == ProductInfo.ServerType.ERCServer) {
                    Device device = DataManager.getInstance().getDevice(searchResultPerferences.deviceId);
                    mIP = device.getIP();
                    mPort = device.getHTTPPort();
                    mUserId = device.getAccount();
                    mPassword = device.getPassword();
                } else if (serverType == ProductInfo.ServerType.VideoServer){
                    int channelNumber = DataManager.getInstance().getVideoServer().selectedChannel;
                    deviceId = String.valueOf(channelNumber);
                }

                mSearchTool_before.xmlHandler[i] = new XmlHandler();
                if (mSearchType == SearchType.EventSearch_Server) {
                    NearEventBeforeAction action = new NearEventBeforeAction();
                    // The server lookup uses "backward" and startTime in milliseconds.
                    nearTimeUrl = UrlManager.getInstance().getGetNearEventUrl(mIP, mPort, mDeviceInfoList.get(i).NVR_deviceId, "backward", String.valueOf(searchResultPerferences.startTime));
                    action.setParameter(nearTimeUrl, mUserId, mPassword, this);
                    mSearchTool_before.xmlHandler[i].start(action);
                } else if (mSearchType == SearchType.EventSearch_Devcie) {

                    DeviceNearEventTimeBackwardAction action = new DeviceNearEventTimeBackwardAction();
                    // Recording and event lookups mirror the forward ones, with "0" passed where
                    // the forward lookup passes "1".
                    if(searchResultPerferences.filter.contains("RECORDING")){
                        if (serverType == ProductInfo.ServerType.Cam) {
                            // The old method. It only could search "RECORDING" event type.
                            nearTimeUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.startTime/1000), "0", "RECORDING");
                        } else if (serverType == ProductInfo.ServerType.VideoServer) {
                            nearTimeUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.startTime/1000), "0", "RECORDING");
                        } else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                            if(deviceId == null) {
                                nearTimeUrl = UrlManager.getInstance().getCamNearRecordingTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.startTime/1000), "0", "RECORDING");
                            } else {
                                nearTimeUrl = UrlManager.getInstance().getVSNearRecordingTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.startTime/1000), "0", "RECORDING");
                            }
                            action.setToLowerCase(false);
                        }

                        // The result of searching "RECORDING" time don't show any event type.
                        // need to know its other events searching the nearest events which are before device recording time.
                        if(searchResultPerferences.filter.contains(",")){
                            String[] eventType;
                            eventType = searchResultPerferences.filter.split(",");
                            if (serverType == ProductInfo.ServerType.Cam) {
                                eventposUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.startTime/1000), "0", eventType[0]);
                            } else if (serverType == ProductInfo.ServerType.VideoServer) {
                                eventposUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.startTime/1000), "0", eventType[0]);
                            } else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                                if(deviceId == null) {
                                    eventposUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.startTime/1000), "0", eventType[0]);
                                } else {
                                    eventposUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.startTime/1000), "0", eventType[0]);
                                }
                                action.setToLowerCase(false); // Channel event_recording time don't' use lowerCase.
                            }
                        }

                    } else {
                        if (serverType == ProductInfo.ServerType.Cam) {
                            nearTimeUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.startTime/1000), "0", searchResultPerferences.filter);
                        } else if (serverType == ProductInfo.ServerType.VideoServer) {
                            nearTimeUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.startTime/1000), "0", searchResultPerferences.filter);
                        }else if (serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud) {
                            if(deviceId == null) {
                                nearTimeUrl = UrlManager.getInstance().getCamNearEventTimeUrl(mIP, mPort, String.valueOf(searchResultPerferences.startTime/1000), "0", searchResultPerferences.filter);
                            } else {
                                nearTimeUrl = UrlManager.getInstance().getVSNearEventTimeUrl(mIP, mPort, deviceId, String.valueOf(searchResultPerferences.startTime/1000), "0", searchResultPerferences.filter);
                            }
                            action.setToLowerCase(false); // Channel event_recording time don't' use lowerCase.
                        }
                    }
                    // Starts the device lookup with its one or two URLs.
                    action.setParameter(nearTimeUrl, eventposUrl, mUserId, mPassword, this);
                    mSearchTool_before.xmlHandler[i].start(action);
                }
            }
        }
    }

    /**
     * Stores one round of newer events, moves endTime past them and decides whether to keep
     * collecting. Callers pass a non-empty list, because the last element is read.
     */
    private void receiveAfterData(ArrayList<Event> data) {
        // The false flag marks these rows as after data; receiveBeforeData passes true.
        mDBHelper.addDataToTable(data, false);
        mAfterEventCount += data.size();
        // The last element is treated as the newest event, and the next search starts one second
        // after it so that event is not fetched again. For example, 1,700,000,000,000 becomes
        // 1,700,000,001,000.
        searchResultPerferences.endTime = data.get(data.size() - 1).TimeInUTC + 1000;
        // Event searches continue until SearchLimit events are gathered in this fill; the other
        // types return a whole page per request and stop after one.
        if (mAfterEventCount < SearchLimit && (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie)) {
            queryAfterNearEvent();
        } else {
            // During the first load this completes the after direction; after that the new rows
            // are appended.
            if (searchResultPerferences.initStatus < Two_Way_Finish) {
                ++searchResultPerferences.initStatus;
                if (searchResultPerferences.initStatus == Two_Way_Finish) {
                    if (mDBHelper.getTotalListData().size() != 0) {
                        mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                        mSearchResultAdapter.notifyDataSetChanged();
                        mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                        mDBHelper.setIsNewSearch(false);
                        searchResultPerferences.hasResult = true;
                        searchResultCallBack.OnSearchResultSuccess();
                    } else {
                        searchResultPerferences.hasResult = false;
                        searchResultCallBack.OnSearchResultNoFound(true);
                        mSearchResultAdapter.setShowLoadMore(false);
                        mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    }
                    showLoading(false);
                }
            } else {
                // Rows are refreshed from the old end of the list to the new item count.
                int itemCount = mSearchResultAdapter.getItemCount();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.setShowLoadMore(false);
                mSearchResultAdapter.notifyItemRangeChanged(itemCount-1, mSearchResultAdapter.getItemCount());
            }
        }
    }

    /**
     * Stores one round of older events, moves startTime before them and decides whether to keep
     * collecting. Callers pass a non-empty list, because the first element is read.
     */
    private void receiveBeforeData(ArrayList<Event> data) {
        mDBHelper.addDataToTable(data, true);
        mBeforeEventCount += data.size();
        // A successful backward round clears any recorded near-time failure.
        if (searchResultPerferences.beforeNearFailTime != 0){
            searchResultPerferences.beforeNearFailTime = 0;
        }
        // dividingTime is set only once per search, to one second after the first startTime that
        // produced data.
        if(searchResultPerferences.dividingTime == 0){
            searchResultPerferences.dividingTime = searchResultPerferences.startTime + 1000;
        }
        // The first element is treated as the oldest event, and the next window ends one second
        // before it. For example, 1,600,000,000,000 becomes 1,599,999,999,000.
        searchResultPerferences.startTime = data.get(0).TimeInUTC - 1000;
        // Continues backward until SearchLimit older events are gathered, but only for event
        // searches.
        if (mBeforeEventCount < SearchLimit && (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie)) {
            queryBeforeNearEvent();
        } else {
            if (searchResultPerferences.initStatus < Two_Way_Finish) {
                ++searchResultPerferences.initStatus;
                if (searchResultPerferences.initStatus == Two_Way_Finish) {
                    if (mDBHelper.getTotalListData().size() != 0) {
                        mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                        mSearchResultAdapter.notifyDataSetChanged();
                        mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                        mDBHelper.setIsNewSearch(false);
                        searchResultPerferences.hasResult = true;
                        searchResultCallBack.OnSearchResultSuccess();
                    } else {
                        searchResultPerferences.hasResult = false;
                        searchResultCallBack.OnSearchResultNoFound(true);
                        mSearchResultAdapter.setShowLoadMore(false);
                        mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                    }
                    showLoading(false);
                }
            } else {
                // A refresh inserts the new older rows at the top, then stops the spinner.
                int originalCount = mSearchResultAdapter.getDataSize();
                mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                mSearchResultAdapter.notifyItemRangeInserted(0, mDBHelper.getTotalListData().size() - originalCount);
                if(mSwipeRefreshLayout.isRefreshing()){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Marks the after direction finished when a round returned nothing. It completes the first
     * load if this was the second direction, or just hides the footer on load more.
     */
    private void afterDataIsNull() {
        searchResultPerferences.isAfterFinish = true;
        if (searchResultPerferences.initStatus < Two_Way_Finish) {
            ++searchResultPerferences.initStatus;
            if (searchResultPerferences.initStatus == Two_Way_Finish) {
                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);
                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }
                showLoading(false);
            }
        } else {
            // After the first load, an empty load more only hides the footer.
            mSearchResultAdapter.setShowLoadMore(false);
            mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
        }
    }

    /**
     * Marks the before direction finished, fills dividingTime if no older data ever set it, and
     * completes the first load or stops the refresh spinner.
     */
    private void beforeDataIsNull() {
        searchResultPerferences.isBeforeFinish = true;
        // dividingTime is capped at the current time. A startTime in the future gives the current
        // time instead of startTime + 1000.
        if(searchResultPerferences.dividingTime == 0){
            if(searchResultPerferences.startTime + 1000 > System.currentTimeMillis()) {
                searchResultPerferences.dividingTime = System.currentTimeMillis();
            } else{
                searchResultPerferences.dividingTime = searchResultPerferences.startTime + 1000;
            }
        }
        if (searchResultPerferences.initStatus < Two_Way_Finish) {
            ++searchResultPerferences.initStatus;
            if (searchResultPerferences.initStatus == Two_Way_Finish) {
                if (mDBHelper.getTotalListData().size() != 0) {
                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                    mSearchResultAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                    mDBHelper.setIsNewSearch(false);
                    searchResultPerferences.hasResult = true;
                    searchResultCallBack.OnSearchResultSuccess();
                } else {
                    searchResultPerferences.hasResult = false;
                    searchResultCallBack.OnSearchResultNoFound(true);
                    mSearchResultAdapter.setShowLoadMore(false);
                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                }
                showLoading(false);
            }
        } else {
            // When a refresh finds no older data, only the spinner is stopped.
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

    }

    /**
     * show ProgressBar
     *
     * @param show
     */
    private void showLoading(boolean show) {
        // mProgressFrame is null when onCreateView returned early, and then nothing is shown.
        if (mProgressFrame != null) {
            if (show) {
                mProgressFrame.setVisibility(View.VISIBLE);
            } else {
                mProgressFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pull-to-refresh loads older events by running a before data round from the current
     * startTime. For Onvif the spinner is stopped first, but the checks below still run.
     */
    @Override
    public void onRefresh() {
        if(serverType == ProductInfo.ServerType.Onvif){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // When the before direction is already exhausted, the gesture only hides the spinner.
        if(searchResultPerferences != null && searchResultPerferences.isBeforeFinish) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else if (mSearchTool_before != null && !mSearchTool_before.isRunning) {
            // The count is reset so this refresh can gather another SearchLimit older events. If
            // the before tool is running or missing, nothing starts and the spinner stays until
            // the current round ends.
            mBeforeEventCount = 0;
            queryBeforeEventData();
        }
    }

    /**
     * Saves the current tools into the preferences and hands the preferences to DataManager.
     * initAdapter and hasHandleRun on a recreated fragment read them from there.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(searchResultPerferences != null){
            // The tools may have been created locally since startSearch, so they are written back
            // here.
            searchResultPerferences.searchTool_after = mSearchTool_after;
            searchResultPerferences.searchTool_before = mSearchTool_before;
            boolean isLinkedDevice = getActivity().getIntent().getBooleanExtra("isLinkedDevice", false);
            if(isLinkedDevice){
                DataManager.getInstance().setLinkedDeviceSearchResultPerferences(searchResultPerferences);
            } else {
                DataManager.getInstance().setSearchResultPerferences(searchResultPerferences);
            }
        }
    }

    /**
     * Hides the progress overlay when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        showLoading(false);
    }

    /**
     * Stops every handler in the tools held by the preferences and clears its slot. Tools created
     * after the last onPause or startSearch are not reached unless they are the same objects.
     */
    public void stopHandler(){
        if(searchResultPerferences != null && searchResultPerferences.searchTool_before != null){
            int length = searchResultPerferences.searchTool_before.xmlHandler.length;
            for(int i=0 ; i<length ; i++){
                if(searchResultPerferences.searchTool_before.xmlHandler[i] != null){
                    searchResultPerferences.searchTool_before.xmlHandler[i].stop();
                    searchResultPerferences.searchTool_before.xmlHandler[i] = null;
                }
            }
        }
        if(searchResultPerferences != null && searchResultPerferences.searchTool_after != null){
            int length = searchResultPerferences.searchTool_after.xmlHandler.length;
            for(int i=0 ; i<length ; i++){
                if(searchResultPerferences.searchTool_after.xmlHandler[i] != null){
                    searchResultPerferences.searchTool_after.xmlHandler[i].stop();
                    searchResultPerferences.searchTool_after.xmlHandler[i] = null;
                }
            }
        }
    }

    /**
     * Reports whether any handler in the stored tools is still running. It also points each
     * running handler's listener at this instance, so a recreated fragment receives the replies of
     * requests started by an earlier one.
     */
    public boolean hasHandleRun(){
        boolean isRun = false;
        if(searchResultPerferences != null && searchResultPerferences.searchTool_before != null){
            int length = searchResultPerferences.searchTool_before.xmlHandler.length;
            for(int i=0 ; i<length ; i++){
                if(searchResultPerferences.searchTool_before.xmlHandler[i] != null && searchResultPerferences.searchTool_before.xmlHandler[i].isRunning()){
                    searchResultPerferences.searchTool_before.xmlHandler[i].setListener(this);
                    isRun = true;
                }
            }
        }
        if(searchResultPerferences != null && searchResultPerferences.searchTool_after != null){
            int length = searchResultPerferences.searchTool_after.xmlHandler.length;
            for(int i=0 ; i<length ; i++){
                if(searchResultPerferences.searchTool_after.xmlHandler[i] != null && searchResultPerferences.searchTool_after.xmlHandler[i].isRunning()){
                    searchResultPerferences.searchTool_after.xmlHandler[i].setListener(this);
                    isRun = true;
                }
            }
        }
        return isRun;
    }

    /**
     * Before the view exists only the field is stored; onCreateView and initAdapter pick it up
     * later. With one column the divider is removed. With more, it is added unless it is already
     * the decoration at index 0.
     */
    public void setItemColumns(int itemColumns) {
        this.itemColumns = itemColumns;
        if (mSearchResultAdapter != null) {
            // for one column remove item divider
            if (this.itemColumns == 1) {
                mRecyclerView.removeItemDecoration(mGridDividerItemDecoration);
            } else {
                // The divider is added only if it is not already at index 0, so repeated calls do
                // not stack copies.
                if (mRecyclerView.getItemDecorationCount() == 0
                        || mRecyclerView.getItemDecorationAt(0) != mGridDividerItemDecoration) {
                    mRecyclerView.addItemDecoration(mGridDividerItemDecoration);
                }
            }

            // The adapter receives the raw value, including 0.
            mSearchResultAdapter.setItemColumns(itemColumns);
            // item single width
            if (itemColumns == 0) {
                // A value of 0 becomes one span, since the layout manager needs at least one.
                this.itemColumns = 1;
            }

            mLayoutManager.setSpanCount(this.itemColumns);

            // refresh
            mSearchResultAdapter.notifyItemRangeChanged(0, mSearchResultAdapter.getItemCount());
        }
    }

    /**
     * Stores the cell height, and passes it to the adapter if one exists; initAdapter supplies it
     * otherwise.
     */
    public void setOneCellHight(int one_Cell_Hight) {
        One_Cell_Hight = one_Cell_Hight;
        if (mSearchResultAdapter != null) {
            mSearchResultAdapter.setOneCellHight(One_Cell_Hight);
        }
    }

    /**
     * Stores the picture size, and passes it to the adapter if one exists; initAdapter supplies it
     * otherwise.
     */
    public void setPICInfo(int PIC_Width_, int PIC_Hight_) {
        PIC_Width = PIC_Width_;
        PIC_Hight = PIC_Hight_;
        if (mSearchResultAdapter != null) {
            mSearchResultAdapter.setPICInfo(PIC_Width, PIC_Hight);
        }
    }

    /**
     * Scrolls so the row nearest to the search time reaches the top of the grid. It picks the
     * method by where that row lies relative to the visible range.
     */
    public void goToSearchTime() {
        if (mRecyclerView != null) {
            //需求位置
            int nearestIndex = mDBHelper.getNearestEventIndex();
            int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
            int lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
            int lastCompletePosition = mLayoutManager.findLastCompletelyVisibleItemPosition();

            // A row above the screen is brought in with smoothScrollToPosition.
            if (nearestIndex < firstItemPosition) {
                mRecyclerView.smoothScrollToPosition(nearestIndex);
            } else if (nearestIndex == firstItemPosition) {
                // When the target is the first visible row, scrolling by its top offset aligns it,
                // which also covers a partly hidden first row.
                int top = mRecyclerView.getChildAt(0).getTop();
                // 此为滑动指定的距离
                mRecyclerView.smoothScrollBy(0, top);
            } else if (nearestIndex <= lastItemPosition) {
                // moveToTop is the target's index among the attached children. For example, first
                // visible 10 and target 13 give child 3.
                int moveToTop = nearestIndex - firstItemPosition;
                //底部
                if (moveToTop + lastCompletePosition >= mSearchResultAdapter.getDataSize()) {
                    // When the rows after the target cannot fill the screen, it scrolls to the
                    // last data row instead. For example, 3 + 18 >= 20 scrolls to 19.
                    mRecyclerView.smoothScrollToPosition(mSearchResultAdapter.getDataSize() - 1);
                } else if (moveToTop < mRecyclerView.getChildCount()) {
                    // Otherwise the grid scrolls by the child's top offset, so the target lands at
                    // the top.
                    int top = mRecyclerView.getChildAt(moveToTop).getTop();
                    // 此为滑动指定的距离
                    mRecyclerView.smoothScrollBy(0, top);
                }
            } else {
                // Below the screen, smoothScrollToPosition only brings the row into view, so
                // mShouldScroll makes the scroll listener align it once scrolling stops.
                mRecyclerView.smoothScrollToPosition(nearestIndex);
                //快速滑動 需要滑動過後移動到指定位置
                mShouldScroll = true;
            }
        }
    }

    /**
     * Rebuilds a recreated view from the shared preferences instead of searching again. It
     * requires onCreateView to have created the adapter, and the callback to be set.
     */
    public void initAdapter() {
        mSearchResultAdapter.setItemColumns(itemColumns);
        mSearchResultAdapter.setOneCellHight(One_Cell_Hight);
        mSearchResultAdapter.setPICInfo(PIC_Width, PIC_Hight);

        // Uses the same linked-device choice as startSearch and onPause so it finds the same
        // preferences.
        boolean isLinkedDevice = getActivity().getIntent().getBooleanExtra("isLinkedDevice", false);
        if(isLinkedDevice){
            this.searchResultPerferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
        } else {
            this.searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
        }

        // A missing DBHelper means no search has run yet, so nothing is restored.
        if (searchResultPerferences != null && searchResultPerferences.DBHelper != null) {
            if (searchResultPerferences.xmlHandlerBefore != null) {
                searchResultPerferences.xmlHandlerBefore.setListener(this);
            }
            if (searchResultPerferences.xmlHandlerAfter != null) {
                searchResultPerferences.xmlHandlerAfter.setListener(this);
            }

            // Copies the same fields as startSearch but keeps the table contents and the progress
            // flags.
            mDBHelper = searchResultPerferences.DBHelper;
            mDeviceInfoList = searchResultPerferences.deviceInfoList;
            mFilter = searchResultPerferences.filter;
            mENRFilter = searchResultPerferences.ENRfilter;
            mSearchTool_after = searchResultPerferences.searchTool_after;
            mSearchTool_before = searchResultPerferences.searchTool_before;
            searchKeyword = searchResultPerferences.searchKeyword;
            mSearchResultAdapter.setDBHelper(mDBHelper);
            // Login credentials are reloaded so later rounds can build URLs.
            mIP = DataManager.getInstance().getSitesListData().LoginHost;
            mPort = DataManager.getInstance().getSitesListData().LoginPort;
            mUserId = DataManager.getInstance().getSitesListData().LoginAccount;
            mPassword = DataManager.getInstance().getSitesListData().LoginPassword;
            // The table rows are shown at once, and setIsNewSearch(false) marks the restore as a
            // continuation.
            mSearchResultAdapter.setData(mDBHelper.getTotalListData());
            mSearchResultAdapter.notifyDataSetChanged();
            mDBHelper.setIsNewSearch(false);

            // restore layoutManager status;
            Bundle savedState = getArguments();
            // Scroll position is restored in order of preference: the saved layout state, then the
            // last clicked item when onItemClickIndex is not -1, then the row nearest the search
            // time.
            if(savedState.getParcelable("SAVED_LAYOUT_MANAGER") != null){
                mLayoutManager.onRestoreInstanceState(savedState.getParcelable("SAVED_LAYOUT_MANAGER"));
            } else if(searchResultPerferences.onItemClickIndex != -1){
                mRecyclerView.scrollToPosition(searchResultPerferences.onItemClickIndex);
            } else{
                // go to the location of search time.
                mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
            }
        }

        // If hasHandleRun finds a request still in flight, the overlay stays until that request
        // reports back; otherwise the callback learns at once whether rows exist.
        if (hasHandleRun()){
            showLoading(true);
        } else {
            //if after view recreate,if search core data is null ,it will show nodata
            if (searchResultPerferences != null && searchResultPerferences.DBHelper != null) {
                // The false argument separates this restore case from the true passed after a real
                // search.
                if (mDBHelper.getTotalListData().size() == 0) {
                    searchResultCallBack.OnSearchResultNoFound(false);
                }else{
                    searchResultCallBack.OnSearchResultSuccess();
                }
            }
        }
    }

    /**
     * Handles Onvif replies on the main thread, since they update views. "FindEvents" with code
     * 200 requests the results; "GetSearchResult" with code 200 turns them into recording events.
     * Other types or codes change nothing, including the overlay.
     */
    @Override
    public void onOnvifRequestFinishListener(String type, int code, Object result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case "GetSearchResult":
                        if (code == 200) {
                            // Keys are recording times and values are "true" or something else;
                            // only "true" entries become events, in the map's iteration order.
                            LinkedHashMap<String, String> resultMap = (LinkedHashMap<String, String>) result;
                            ArrayList<Event> data = new ArrayList<>();
                            SimpleDateFormat formatToUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat formatToDefault = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            if (resultMap.size() > 0) {
                                for (Map.Entry<String, String> entry : (resultMap.entrySet())) {
                                    // Each "true" entry becomes a CameraEvent with id "Recording"
                                    // and empty text fields.
                                    if (entry.getValue().equals("true")) {
                                        // Keys are UTC times, parsed in UTC and formatted in
                                        // the phone's default zone. TimeInUTC holds the
                                        // absolute instant.
                                        String time = entry.getKey().replace("T", " ").replace("Z", "");
                                        //格式 yyyy-MM-dd HH:mm:ss
                                        formatToUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        Date date = null;
                                        try {
                                            // The key is parsed as UTC so TimeInUTC is the
                                            // absolute instant, whatever the phone's zone.
                                            date = formatToUTC.parse(time);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // The parser's zone is reset here, and the next entry sets
                                        // it back to UTC before parsing.
                                        formatToUTC.setTimeZone(TimeZone.getDefault());
                                        formatToDefault.setTimeZone(TimeZone.getDefault());
                                        CameraEvent cameraEvent = new CameraEvent();
                                        cameraEvent.id = "Recording";
                                        cameraEvent.active = "";
                                        cameraEvent.code = "";
                                        cameraEvent.port = "";
                                        cameraEvent.Bias = "";
                                        cameraEvent.DaylightBias = "";
                                        // streamId is the current recording token, so each event
                                        // points to the recording that was searched.
                                        cameraEvent.streamId = OnvifDeviceModel.getInstance().getCurrentRecordingToken();
                                        cameraEvent.licensePlateNumber = "";
                                        cameraEvent.confidence = "";
                                        cameraEvent.Identification_SN = "";
                                        cameraEvent.sender = "";
                                        cameraEvent.deviceId = "0";
                                        // Time holds the local display text, for example
                                        // 2020/01/02 11:04:05 in a UTC+8 zone for 03:04:05 UTC.
                                        cameraEvent.Time = formatToDefault.format(date);
                                        cameraEvent.TimeInUTC = date.getTime();
                                        data.add(cameraEvent);
                                    }
                                }
                                // All events go in as after data in one step; no second pass
                                // follows, so the grid is filled here.
                                mDBHelper.addDataToTable(data, false);
                                if (mDBHelper.getTotalListData().size() != 0) {
                                    mSearchResultAdapter.setData(mDBHelper.getTotalListData());
                                    mSearchResultAdapter.notifyDataSetChanged();
                                    mRecyclerView.scrollToPosition(mDBHelper.getNearestEventIndex());
                                    mDBHelper.setIsNewSearch(false);
                                    searchResultPerferences.hasResult = true;
                                    searchResultCallBack.OnSearchResultSuccess();
                                } else {
                                    searchResultPerferences.hasResult = false;
                                    searchResultCallBack.OnSearchResultNoFound(true);
                                    mSearchResultAdapter.setShowLoadMore(false);
                                    mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                                }
                            } else {
                                // An empty reply map is reported as no results and hides the
                                // footer.
                                searchResultPerferences.hasResult = false;
                                searchResultCallBack.OnSearchResultNoFound(true);
                                mSearchResultAdapter.setShowLoadMore(false);
                                mSearchResultAdapter.notifyItemChanged(mSearchResultAdapter.getItemCount());
                            }
                            showLoading(false);
                        }
                        break;
                    // FindEvents returns a string that getSearchResult takes to fetch the matching
                    // results, whose reply comes back as GetSearchResult.
                    case "FindEvents":
                        if (code == 200) {
                            OnvifDeviceConnectionHandler.getInstance().getSearchResult(SearchResultFragment.this, (String) result);
                        }
                    default:
                        break;
                }
            }
        });
    }
}
