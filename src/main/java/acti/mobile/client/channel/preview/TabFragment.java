/*
 * Shows one tab of a channel-preview list: a RecyclerView of UserDefinedItem rows that DataManager
 * builds from the tab's device type and the user-defined group passed in the arguments. Rows with
 * children open and close in place. The expandable listener finds the parent's position, then add
 * and remove splice the child rows into userDefinedList directly below it and notify the adapter
 * with the matching position range. A row tap builds a list of labels and a parallel list of
 * enabled flags from the element's kind, its permissions and the server product, and shows them
 * with SingleDialog. The chosen label either starts DetailView, MapLiveView or GoogleMapOnView, or
 * stores TV wall data and intent extras on the host activity and asks it to load TV wall settings.
 * The context is cast to Activity and to OverviewListMode, so the host must be both.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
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
import acti.tool.Adapter.ExtandLinearLayoutManager;
import acti.tool.Adapter.RecyclerViewPositionHelper;
import acti.tool.Adapter.TabFragmentAdapter;
import acti.tool.listener.ExpandableClickListener;
import acti.tool.listener.OnItemClickListener;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Implements OnItemClickListener so the adapter can report row taps to onItemClickListener, which
 * builds and shows the action menu for the tapped element.
 */
public class TabFragment extends Fragment implements OnItemClickListener{
    /**
     * Argument key for the tab title string; getTabItemDeviceType turns that title into the device
     * type used to filter rows.
     */
    public static final String TITLE_TAG = "TabItemDeviceType";
    /**
     * Argument key for the parcelable group item; its type and id choose which rows DataManager
     * returns and which view's child list goToGoogleMapView searches.
     */
    public static final String USER_DEFINED_ITEM = "UserDefinedItem";
    private Context mContext;
    private RecyclerView mRecyclerView;
    private TabFragmentAdapter mTabFragmentAdapter;
    private TabItem.TabItemDeviceType mTabItemDeviceType;
    /**
     * Rows currently shown, children included while expanded. add and remove change this list and
     * then notify the adapter by position, so its indexes must stay aligned with the adapter's
     * rows.
     */
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<>();
    private SingleDialog singleDialog;
    private UserDefinedItem mUserDefinedItem;
    /**
     * Gate for opening a map. onResume sets it to true and the map Live choice clears it, so a
     * second map cannot open until the fragment resumes again.
     */
    private boolean canAction;
    /**
     * Held only while the map menu is built and shown; the dialog's click callback runs later,
     * after the lock has been released.
     */
    private Object canActionLock = new Object();
    /**
     * Stores both values in the arguments bundle rather than in fields, so they are available
     * again in onCreateView when the framework re-creates the fragment.
     */
    public static TabFragment newInstance(String name, UserDefinedItem userDefinedItem) {
        Bundle args = new Bundle();
        TabFragment tabFragment = new TabFragment();
        args.putString(TITLE_TAG, name);
        args.putParcelable(USER_DEFINED_ITEM, userDefinedItem);
        tabFragment.setArguments(args);
        return tabFragment;
    }
    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment; use newInstance to supply the arguments.
     */
    public TabFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.channel_preview_fragment_tab, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.mrecyclerview);
        // Without arguments the view is returned with no adapter and no dialog helper. initView
        // needs both the device type and the group item, and must run after onCreateView has set
        // mRecyclerView.
        if (getArguments() != null) {
            mTabItemDeviceType = getTabItemDeviceType(getArguments().getString(TITLE_TAG));
            mUserDefinedItem = getArguments().getParcelable(USER_DEFINED_ITEM);
            initView();
        }
        return v;
    }
    private void initView() {
        // Context is cached here and used later by the adapter, the dialogs and the Activity and
        // OverviewListMode casts in the click handlers.
        mContext = getContext();
        // Replaces the empty initial list with the rows for this group and tab type; the final
        // argument is passed as it stands.
        userDefinedList = DataManager.getInstance().setChannelPreviewDevicesList(mUserDefinedItem.getType() , mTabItemDeviceType , mUserDefinedItem.getId(), true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext
                , LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.new_phone_zero_divider_horizontal_gray));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // Vertical, not reversed, so adapter position 0 is the top row; GetScrollItem and
        // setElementScroll rely on that ordering.
        mRecyclerView.setLayoutManager(new ExtandLinearLayoutManager(mContext ,LinearLayoutManager.VERTICAL, false));
        // One dialog helper is shared by every row tap in this fragment.
        singleDialog = new SingleDialog(mContext);
        adjustView(userDefinedList);
    }
    /**
     * Builds a new adapter over the given rows and wires both listeners to this fragment. View
     * mode is switched on only when the group's type is DataManager.Type.View.
     */
    private void adjustView(ArrayList<UserDefinedItem> userDefinedList) {
        mTabFragmentAdapter = new TabFragmentAdapter(mContext,userDefinedList);
        mTabFragmentAdapter.setOnItemClickListener(this);
        mTabFragmentAdapter.setExpandableClickListener(mExpandableClickListener);
        if (mUserDefinedItem.getType() == DataManager.Type.View){
            mTabFragmentAdapter.setIsView(true);
        }
        mRecyclerView.setAdapter(mTabFragmentAdapter);
    }
    /**
     * Expanding inserts a row's children directly after it. Hiding first closes any expanded child
     * and removes that child's own children, then removes the parent's direct children, which
     * leaves one contiguous block after the parent.
     */
    private ExpandableClickListener mExpandableClickListener =  new ExpandableClickListener() {
        @Override
        public void onExpandChildren(UserDefinedItem userDefinedItem) {
            // Returns -1 when the row is not in the list; add ignores -1, so the tap then does
            // nothing.
            int index = getCurrentPosition(userDefinedItem);
            ArrayList<UserDefinedItem> list = userDefinedItem.getChildItem();
            if(list == null)
                return;
            // The count passed is the number of rows inserted. Example: parent at position 3 with
            // 2 children, so the children land at 4 and 5 and the adapter is told about 2 rows
            // starting at 4.
            add(list, index, list.size());
        }
        @Override
        public void onHideChildren(UserDefinedItem userDefinedItem) {
            // Position is found before any removal; it stays valid because only rows after it are
            // removed.
            int index = getCurrentPosition(userDefinedItem);
            ArrayList<UserDefinedItem> list = userDefinedItem.getChildItem();
            if(list == null)
                return;
            // Handles one nested level. Example: parent at 2 with children A (expanded,
            // grandchildren g1 and g2) and B gives rows 2,A,g1,g2,B. g1 and g2 are removed at A's
            // position 3 (range 4..5), then A and B are removed at 3..4.
            for (UserDefinedItem item : list) {
                if(item.isExpand()){
                    item.setExpand(false);
                    // Looked up while the grandchildren are still present, so remove gets A's true
                    // position.
                    int expandIndex = getCurrentPosition(item);
                    // When an expanded child has a null child list, the method returns here and
                    // the parent's own children stay in the list.
                    if(item.getChildItem() == null)
                        return;
                    remove(item.getChildItem(), expandIndex, item.getChildItem().size());
                }
            }
            // Removes the parent's direct children; the range starts at index+1 and spans
            // list.size() rows.
            remove(list, index, list.size());
        }
    };
    /**
     * Returns the index, in DataManager's element list, of the element in the first completely
     * visible row. For a Source row the first child's element is used, and the result is 0 when
     * that source has no children. indexOf gives -1 when the element is absent, and so does a
     * list with no completely visible row.
     */
    public int GetScrollItem(){

        // The helper gives the adapter position of the first row that is entirely on screen, or a
        // negative value when none is.
        int firstVisibleItem =  new RecyclerViewPositionHelper(mRecyclerView).findFirstCompletelyVisibleItemPosition();
        int scrollPosition = 0;
        if (firstVisibleItem < 0)
            return -1;
        // Source rows report the element of their first child instead of one of their own.
        if(userDefinedList.get(firstVisibleItem).getType() == DataManager.Type.Source){
            if(userDefinedList.get(firstVisibleItem).getChildItem().size() > 0){
                // The result is an index into DataManager's global element list, not a row
                // position in this tab.
                scrollPosition =  DataManager.getInstance().getElementList().indexOf(userDefinedList.get(firstVisibleItem).getChildItem().get(0).getElement());
            }
        }else
            scrollPosition =  DataManager.getInstance().getElementList().indexOf(userDefinedList.get(firstVisibleItem).getElement());
        return scrollPosition;
    }
    /**
     * Scrolls to the row for an element. An Item targets the row holding its parent element and
     * expands that row first when it is collapsed; any other element targets the row whose own
     * element equals it. The first match wins, and with no match the scroll position does not
     * change.
     */
    public void setElementScroll(Element element){
        for (int i = 0 ; i < userDefinedList.size() ; i++){
            UserDefinedItem userDefinedItem = userDefinedList.get(i);
            // The element's kind is tested on every row, so an Item is only ever matched through
            // its parent.
            if(element.getStructType().equals(StructType.Item)){
                Item item = (Item)element;
                if(userDefinedItem.getElement() != null){
                    if(userDefinedItem.getElement().equals(item.getParent())){
                        if(!userDefinedItem.isExpand())
                            mExpandableClickListener.onExpandChildren(userDefinedItem);
                        mRecyclerView.scrollToPosition(i);
                        return;
                    }
                }
            }else {
                if(userDefinedItem.getElement() != null){
                    if(userDefinedItem.getElement().equals(element)){
                        mRecyclerView.scrollToPosition(i);
                        return;
                    }
                }
            }
        }
    }
    /**
     * The index must be the parent's current position. The parent is marked expanded and redrawn
     * first, then the children are inserted directly below it; -1 is treated as "not found" and
     * skipped.
     */
    public void add(ArrayList<UserDefinedItem> list , int index , int size) {
        if (index == -1){
            return;
        }
        userDefinedList.get(index).setExpand(true);
        // UPDATE_STATE payload: refresh only the expand state of the row
        mTabFragmentAdapter.notifyItemChanged(index, Integer.valueOf(TabFragmentAdapter.UPDATE_STATE));
        // Inserting at index+1 keeps the children contiguous under the parent, which remove and
        // onHideChildren depend on.
        userDefinedList.addAll(index + 1, list);
        // size must equal list.size(); otherwise the adapter's row count goes out of step with
        // userDefinedList.
        mTabFragmentAdapter.notifyItemRangeInserted(index + 1, size);
    }
    /**
     * Callers must pass a position that exists in the list; unlike add there is no -1 check, and
     * get(-1) throws IndexOutOfBoundsException.
     */
    protected void remove(ArrayList<UserDefinedItem> list , int index , int size) {
        userDefinedList.get(index).setExpand(false);
        mTabFragmentAdapter.notifyItemChanged(index, Integer.valueOf(TabFragmentAdapter.UPDATE_STATE));
        for(UserDefinedItem item : list ){
            Log.e("TabFragment","item:"+ item.getName());
            Log.e("TabFragment","item.getSourceId:"+ item.getSourceId());
            // remove(Object) drops the first equal element. The range notification below assumes
            // these items were the contiguous block right after index.
            userDefinedList.remove(item);
        }
        mTabFragmentAdapter.notifyItemRangeRemoved(index + 1, size);
    }
    /**
     * Linear scan using equals; returns the first matching position, or -1 when the item is
     * absent.
     */
    protected int getCurrentPosition(UserDefinedItem currentItem) {
        int currentPosition = -1;
        for (int i = 0; i < userDefinedList.size(); i++) {
            if (currentItem.equals(userDefinedList.get(i))) {
                if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && currentItem.getElement() != null && userDefinedList.get(i).getElement() != null ){
                    boolean isEqual = currentItem.getElement().getSourceId().equals(userDefinedList.get(i).getElement().getSourceId());
                }
                // The loop stops at the first match, so with duplicate equal rows the earliest
                // position is used.
                currentPosition = i;
                break;
            }
        }
        return currentPosition;
    }
    /**
     * Maps the tab title to a device type; titles outside the listed cases fall back to Camera. A
     * null name throws NullPointerException, because switch on a String dereferences it.
     */
    private TabItem.TabItemDeviceType getTabItemDeviceType(String name){
        TabItem.TabItemDeviceType tabItemDeviceType = TabItem.TabItemDeviceType.Camera;
        switch (name){
            case "Camera":
                tabItemDeviceType = TabItem.TabItemDeviceType.Camera;
                break;
            case "Network DIO":
                tabItemDeviceType = TabItem.TabItemDeviceType.NetworkDIO;
                break;
            case "Park":
                tabItemDeviceType = TabItem.TabItemDeviceType.Park;
                break;
            case "Plate":
                tabItemDeviceType = TabItem.TabItemDeviceType.LicensePlate;
                break;
            case "Access Control":
                tabItemDeviceType = TabItem.TabItemDeviceType.AccessControl;
                break;
            case "POS":
                tabItemDeviceType = TabItem.TabItemDeviceType.Pos;
                break;
        }
        return tabItemDeviceType;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-enables opening a map each time the fragment resumes, for example after returning
        // from MapLiveView.
        canAction = true;
    }
    @Override
    public void onItemClickListener(final Object clicked, int position) {
        if (clicked instanceof UserDefinedItem) {
            // DataManager's device list is set to this tab's group on every tap, before any menu
            // is built.
            DataManager.getInstance().setDevicesList(mUserDefinedItem.getType(), mUserDefinedItem.getId());
            final Element mElement;
            final UserDefinedItem clickedItem;
            clickedItem = (UserDefinedItem) clicked;
            mElement = clickedItem.getElement();
            // labels and functionFlags are parallel: the flag at index i enables or disables label
            // i. The callbacks pick an action by comparing label text, not by index, so the order
            // can differ between branches.
            ArrayList<String> labels = new ArrayList<>();
            final ArrayList<Boolean> functionFlags = new ArrayList<>();
            if (mElement.getStructType() == Element.StructType.Device) {
                final Device device = (Device) mElement;
                labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                functionFlags.add(device.getDevicePermission().getLive());
                labels.add(mContext.getResources().getString(R.string.playback));
                boolean isSupportPlayback;
                // Playback is disabled only when the device lacks playback permission and the
                // server is not ERCServer. Example: no permission on CMS gives false; no
                // permission on ERCServer gives true.
                if (!device.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer){
                    isSupportPlayback = false;
                }else{
                    isSupportPlayback = true;
                }
                functionFlags.add(isSupportPlayback);
                // The TV wall entry appears only on CMS with a TV wall list, and is enabled only
                // with TV wall permission plus the device's live permission.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                    if (JUtil.hasTvWallList()) {
                        labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                        functionFlags.add(JUtil.hasTvWallPermission()? device.getDevicePermission().getLive() : false );
                    }
                }
                // On BKS no menu is shown; the loading indicator starts and playback opens
                // directly.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                    ((OverviewListMode) mContext).showLoading();
                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
                } else {
                    // The dialog receives labels converted to an array, so labels and flags must
                    // have the same length when it is shown.
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    // The bounds check filters out dialog button codes, which
                                    // DialogInterface defines as negative, and any index outside
                                    // the label list.
                                    if (arg1 >= 0 && arg1 < labels.size()) {
                                        String selectedItem = labels.get(arg1);
                                        // Strings are resolved again from resources, so the label
                                        // text must match exactly what was added when the menu was
                                        // built.
                                        if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                            ((OverviewListMode) mContext).showLoading();
                                            goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                                        } else if (selectedItem.equals(mContext.getResources().getString(R.string.playback))) {
                                            ((OverviewListMode) mContext).showLoading();
                                            goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
                                        } else if (selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                                            // TV wall data is stored in DataManager and the device
                                            // id in the host's intent, which getTvWallSettingXml
                                            // then reads.
                                            DataManager.getInstance().setTVWallData(device, DisplayMode.Camera);
                                            ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", device.getId());
                                            // When a ViewId extra is present, the stream comes
                                            // from the row's Child; otherwise it is the device's
                                            // default live stream.
                                            if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
                                                Child mChild = clickedItem.getChild();
                                                ((Activity) mContext).getIntent().putExtra("StreamId", mChild.getDefaultStreamId());
                                            } else {
                                                ((Activity) mContext).getIntent().putExtra("StreamId", device.getDefaultLive());
                                            }
                                            ((OverviewListMode) mContext).getTvWallSettingXml();
                                        }
                                    }
                                }
                            });
                }
            } else if (mElement.getStructType() == StructType.Map) {
                // Maps get their own lock around building the menu; the canAction check happens
                // later, inside the click callback.
                synchronized (canActionLock){
                    final Map map = (Map) mElement;
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    // Live is always enabled for maps; no map permission is consulted.
                    functionFlags.add(true);
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                        if (JUtil.hasTvWallList()) {
                            labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                            functionFlags.add(JUtil.hasTvWallPermission());
                        }
                    }
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    if (arg1 >= 0 && arg1 < labels.size()) {
                                        String selectedItem = labels.get(arg1);
                                        if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                            // Only the first Live choice opens a map. canAction is
                                            // then cleared until onResume, so two quick choices
                                            // open one map.
                                            if (canAction){
                                                goToMapView(mElement);
                                            }
                                            canAction = false;
                                            // The first-entry flag is set even when the map was
                                            // not opened because canAction was false.
                                            MapMatrixData.getInstance().setIsFirstIn(true);
                                        } else if (selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                                            DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
                                            ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", map.getId());
                                            ((OverviewListMode) mContext).getTvWallSettingXml();
                                        }
                                    }
                                }
                            });
                }
            } else if (mElement.getStructType() == StructType.ExtendedDevice) {
                final ExtendedDevice extendedDevice = (ExtendedDevice) mElement;
                // Only these four extended device types get a menu; any other type shows nothing.
                if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO
                        || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park
                        || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door
                        || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    functionFlags.add(extendedDevice.getExtendedDevicePermission().Live);
                    labels.add(mContext.getResources().getString(R.string.playback));
                    functionFlags.add(extendedDevice.getExtendedDevicePermission().Playback);
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                        if (JUtil.hasTvWallList()) {
                            labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                            // The TV wall entry follows the same rule as for cameras: TV wall
                            // permission plus the extended device's live permission.
                            functionFlags.add(JUtil.hasTvWallPermission()? extendedDevice.getExtendedDevicePermission().Live : false );
                        }
                    }
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            if (arg1 >= 0 && arg1 < labels.size()) {
                                String selectedItem = labels.get(arg1);
                                if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                    goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                                } else if (selectedItem.equals(mContext.getResources().getString(R.string.playback))) {
                                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
                                } else if (selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                                    // Resolves the display mode for the TV wall. Start from Event,
                                    // take the Child's default mode under a ViewId or else the
                                    // device's, turn Map into Event, and turn Camera into Event
                                    // unless the first linked device exists in DataManager.
                                    DisplayMode mode;
                                    String streamId = null;
                                    Child child = null;
                                    mode = DisplayMode.Event;
                                    if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
                                        Child mChild = clickedItem.getChild();
                                        mode = mChild.getDefaultDisplayMode();
                                        child = mChild;
                                    } else {
                                        mode = extendedDevice.getDefaultDisplayMode();
                                    }
                                    // Example: default mode Camera with an empty linked list
                                    // becomes Event, so streamId stays null.
                                    if (mode == DisplayMode.Map)
                                        mode = DisplayMode.Event;
                                    else if(mode == DisplayMode.Camera && (extendedDevice.getLinkedDevices() == null || extendedDevice.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id) == null))
                                        mode = DisplayMode.Event;
                                    // Reached only when the first linked device resolved above, so
                                    // linkDevice is non-null here. The Child's default stream wins
                                    // when there is one; otherwise the linked device's default
                                    // live stream is used.
                                    if (mode == DisplayMode.Camera) {
                                        Device linkDevice = DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id);
                                        if (child == null || child.getDefaultStreamId() == null)
                                            streamId = linkDevice.getDefaultLive();
                                        else
                                            streamId = child.getDefaultStreamId();
                                    }
                                    // StreamId is written even when null, which replaces any
                                    // stream id left by an earlier selection.
                                    DataManager.getInstance().setTVWallData(extendedDevice, mode);
                                    ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", extendedDevice.getId());
                                    ((Activity) mContext).getIntent().putExtra("StreamId", streamId);

                                    ((OverviewListMode) mContext).getTvWallSettingXml();
                                }
                            }
                        }
                    });
                }
            } else if (mElement.getStructType() == StructType.Item) {
                final Item item = (Item) mElement;
                // Only these five item types get a menu; other item types show nothing.
                if ((item.getItemType() == Item.ItemType.DI
                        || item.getItemType() == Item.ItemType.DO
                        || item.getItemType() == Item.ItemType.Station
                        || item.getItemType() == Item.ItemType.Reader
                        || item.getItemType() == Item.ItemType.PlateCamera)) {
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    // Live and playback permissions come from the item's parent extended device,
                    // not from the item.
                    functionFlags.add(item.getParent().getExtendedDevicePermission().Live);
                    labels.add(mContext.getResources().getString(R.string.playback));
                    functionFlags.add(item.getParent().getExtendedDevicePermission().Playback);
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                        if (JUtil.hasTvWallList()) {
                            labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                            // The mode is resolved here, while the menu is built, only to decide
                            // whether the TV wall entry is enabled; the click callback resolves it
                            // again before sending.
                            DisplayMode mode = DisplayMode.Event;
                            if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
                                Child mChild = clickedItem.getChild();
                                mode = mChild.getDefaultDisplayMode();
                            } else {
                                mode = item.getDefaultDisplayMode();
                            }
                            if (mode == DisplayMode.Map) {
                                mode = DisplayMode.Event;
                            } else if(mode == DisplayMode.Camera && (item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null)) {
                                mode = DisplayMode.Event;
                            }
                            // Baseline enablement is TV wall permission and the parent's live
                            // permission.
                            boolean isSupported = JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live;
                            // In Camera mode the linked device's live permission is also required.
                            // The mode checks above guarantee getDevice returns a device here.
                            functionFlags.add(mode == DisplayMode.Camera ?  isSupported &&  DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id).getDevicePermission().getLive() : isSupported);
                        }
                    }
                    // Actions mirror the extended-device menu, but DetailView receives the item
                    // element itself.
                    singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            if (arg1 >= 0 && arg1 < labels.size()) {
                                String selectedItem = labels.get(arg1);
                                if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                    goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                                } else if (selectedItem.equals(mContext.getResources().getString(R.string.playback))) {
                                    goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
                                } else if (selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                                    DisplayMode mode;
                                    String streamId = null;
                                    mode = DisplayMode.Event;
                                    Child child = null;
                                    if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
                                        Child mChild = clickedItem.getChild();
                                        mode = mChild.getDefaultDisplayMode();
                                        child = mChild;
                                    } else {
                                        mode = item.getDefaultDisplayMode();
                                    }
                                    // Same fallback as at menu time: Map becomes Event, and Camera
                                    // becomes Event without a resolvable first linked device.
                                    if (mode == DisplayMode.Map)
                                        mode = DisplayMode.Event;
                                    else if (mode == DisplayMode.Camera && (item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null))
                                        mode = DisplayMode.Event;
                                    // Camera streams prefer the Child's default stream id over the
                                    // linked device's default live stream.
                                    if (mode == DisplayMode.Camera) {
                                        Device linkDevice = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
                                        if (child == null || child.getDefaultStreamId() == null)
                                            streamId = linkDevice.getDefaultLive();
                                        else
                                            streamId = child.getDefaultStreamId();
                                    }
                                    // The item itself is sent with the resolved mode, and its id
                                    // goes into the intent extra.
                                    DataManager.getInstance().setTVWallData(item, mode);
                                    ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", item.getId());
                                    ((Activity) mContext).getIntent().putExtra("StreamId", streamId);
                                    ((OverviewListMode) mContext).getTvWallSettingXml();
                                }
                            }
                        }
                    });
                }
            } else if (mElement.getStructType() == StructType.POS) {
                // POS rows take Live and Playback flags from the POS permission object itself.
                final POS pos = (POS) mElement;
                labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                functionFlags.add(pos.getPOSPermission().Live);
                labels.add(mContext.getResources().getString(R.string.playback));
                functionFlags.add(pos.getPOSPermission().Playback);
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                    if (JUtil.hasTvWallList()) {
                        labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                        // The mode is resolved at menu time as for items, only to enable or
                        // disable the TV wall entry.
                        DisplayMode mode = DisplayMode.Event;
                        if (((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
                            Child mChild = clickedItem.getChild();
                            mode = mChild.getDefaultDisplayMode();
                        } else {
                            mode = pos.getDefaultDisplayMode();
                        }
                        if (mode == DisplayMode.Map) {
                            mode = DisplayMode.Event;
                        } else if(mode == DisplayMode.Camera && (pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null)) {
                            mode = DisplayMode.Event;
                        }
                        // TV wall needs both TV wall permission and POS live permission.
                        boolean isSupported = JUtil.hasTvWallPermission() && pos.getPOSPermission().Live;
                        // In Camera mode the first linked device must also permit live; the
                        // earlier check ensures that device exists.
                        functionFlags.add(mode == DisplayMode.Camera ?  isSupported &&  DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id).getDevicePermission().getLive() : isSupported);
                    }
                }
                // The TV wall action repeats the mode and stream resolution used for items, using
                // POS data.
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        if (arg1 >= 0 && arg1 < labels.size()) {
                            String selectedItem = labels.get(arg1);
                            if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                                goToLiveView(DetailView.Mode.Live.ordinal(), mElement);
                            } else if (selectedItem.equals(mContext.getResources().getString(R.string.playback))) {
                                goToLiveView(DetailView.Mode.Playback.ordinal(), mElement);
                            } else if(selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))){
                                DisplayMode mode;
                                String streamId = null;
                                mode = DisplayMode.Event;
                                Child child = null;
                                if(((Activity) mContext).getIntent().getStringExtra("ViewId") != null) {
                                    Child mChild = clickedItem.getChild();
                                    mode = mChild.getDefaultDisplayMode();
                                    child = mChild;
                                }else{
                                    mode = pos.getDefaultDisplayMode();
                                }
                                if(mode == DisplayMode.Map)
                                    mode = DisplayMode.Event;
                                else if(mode == DisplayMode.Camera && (pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null))
                                    mode = DisplayMode.Event;
                                // Camera mode means a linked device was found, so linkDevice is
                                // non-null.
                                if(mode == DisplayMode.Camera){
                                    Device linkDevice = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
                                    if(child == null || child.getDefaultStreamId() == null)
                                        streamId = linkDevice.getDefaultLive();
                                    else
                                        streamId = child.getDefaultStreamId();
                                }
                                // The POS and resolved mode go to DataManager; its id and the
                                // stream id go to the host intent.
                                DataManager.getInstance().setTVWallData(pos, mode);
                                ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", pos.getId());
                                ((Activity) mContext).getIntent().putExtra("StreamId", streamId);
                                ((OverviewListMode) mContext).getTvWallSettingXml();
                            }
                        }
                    }
                });
            } else if (mElement.getStructType() == StructType.GoogleMap) {
                // In Tracking mode the flags follow the kind of the tracked element; in any other
                // mode Live and Playback are enabled. One dialog serves every case.
                final GoogleMapView googleMap = (GoogleMapView) mElement;
                if (googleMap.getGoogleMapMode() == GoogleMapMode.Tracking) {
                    Element element = googleMap.getTrackingTarget();
                    // The tracked element's kind selects the permission rules, which match the
                    // rules for tapping that kind of row directly.
                    if (element.getStructType() == StructType.Device) {
                        final Device device = (Device) element;
                        labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        functionFlags.add(device.getDevicePermission().getLive());
                        labels.add(mContext.getResources().getString(R.string.playback));
                        boolean isSupportPlayback;
                        if (!device.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer){
                            isSupportPlayback = false;
                        }else{
                            isSupportPlayback = true;
                        }
                        functionFlags.add(isSupportPlayback);
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                            if (JUtil.hasTvWallList()) {
                                labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                                functionFlags.add(JUtil.hasTvWallPermission()? device.getDevicePermission().getLive() : false );
                            }
                        }
                    } else if (element.getStructType() == StructType.ExtendedDevice) {
                        // The tracked device's permissions set the flags; the actions still open
                        // the Google map view.
                        final ExtendedDevice extendedDevice = (ExtendedDevice) element;
                        // Other extended device types add no labels, but the shared dialog below
                        // is still shown, then with an empty list.
                        if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO
                                || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park
                                || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door
                                || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                            labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                            functionFlags.add(extendedDevice.getExtendedDevicePermission().Live);
                            labels.add(mContext.getResources().getString(R.string.playback));
                            functionFlags.add(extendedDevice.getExtendedDevicePermission().Playback);
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                                if (JUtil.hasTvWallList()) {
                                    labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                                    functionFlags.add(JUtil.hasTvWallPermission()? extendedDevice.getExtendedDevicePermission().Live : false );
                                }
                            }
                        }
                    } else if (element.getStructType() == StructType.Item) {
                        final Item item = (Item) element;
                        // Same five item types as the direct item menu, with permissions read from
                        // the parent extended device.
                        if ((item.getItemType() == Item.ItemType.DO
                                || item.getItemType() == Item.ItemType.DI
                                || item.getItemType() == Item.ItemType.Station
                                || item.getItemType() == Item.ItemType.Reader
                                || item.getItemType() == Item.ItemType.PlateCamera)) {
                            labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                            functionFlags.add(item.getParent().getExtendedDevicePermission().Live);
                            labels.add(mContext.getResources().getString(R.string.playback));
                            functionFlags.add(item.getParent().getExtendedDevicePermission().Playback);
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                                if (JUtil.hasTvWallList()) {
                                    labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                                    functionFlags.add(JUtil.hasTvWallPermission()? item.getParent().getExtendedDevicePermission().Live : false );
                                }
                            }
                        }
                    } else if (element.getStructType() == StructType.POS) {
                        // POS permissions come from the tracked POS itself.
                        final POS pos = (POS) element;
                        labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        functionFlags.add(pos.getPOSPermission().Live);
                        labels.add(mContext.getResources().getString(R.string.playback));
                        functionFlags.add(pos.getPOSPermission().Playback);
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                            if (JUtil.hasTvWallList()) {
                                labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                                functionFlags.add(JUtil.hasTvWallPermission()? pos.getPOSPermission().Live : false );
                            }
                        }
                    }else if (element.getStructType() == StructType.Source) {
                        labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        // A Source target uses server-wide permissions, where a value of 1 means
                        // permitted.
                        functionFlags.add(DataManager.getInstance().getServerPermission().PermitLive == 1);
                        labels.add(mContext.getResources().getString(R.string.playback));
                        functionFlags.add(DataManager.getInstance().getServerPermission().PermitPlayback == 1);
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                            if (JUtil.hasTvWallList()) {
                                labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                                functionFlags.add(JUtil.hasTvWallPermission()? DataManager.getInstance().getServerPermission().PermitLive == 1 : false );
                            }
                        }
                    }
                } else {
                    // Outside Tracking mode nothing is checked except TV wall permission for the
                    // TV wall entry.
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    functionFlags.add(true);
                    labels.add(mContext.getResources().getString(R.string.playback));
                    functionFlags.add(true);
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                        if (JUtil.hasTvWallList()) {
                            labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                            functionFlags.add(JUtil.hasTvWallPermission());
                        }
                    }
                }
                // Live and Playback both open GoogleMapOnView; only the mode ordinal differs.
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        if(arg1 >= 0 && arg1 < labels.size()){
                            String selectedItem = labels.get(arg1);
                            if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))){
                                goToGoogleMapView(DetailView.Mode.Live.ordinal(), mElement);
                            } else if (selectedItem.equals(mContext.getResources().getString(R.string.playback))){
                                goToGoogleMapView(DetailView.Mode.Playback.ordinal(), mElement);
                            } else if (selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))){
                                // TV wall data is sent with Map display mode and the fixed device
                                // id "1".
                                DataManager.getInstance().setTVWallData(googleMap, DisplayMode.Map);
                                ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", "1");

                                ((OverviewListMode) mContext).getTvWallSettingXml();
                            }
                        }
                    }
                });
            } else if (mElement.getStructType() == StructType.WebController) {
                // Web controllers offer only the TV wall entry, and only on CMS with a TV wall
                // list; otherwise no dialog appears.
                final WebController webController = (WebController) mElement;
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                    if (JUtil.hasTvWallList()){
                        labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                        functionFlags.add(JUtil.hasTvWallPermission());
                        singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), functionFlags, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                if(arg1 >= 0 && arg1 < labels.size()){
                                    String selectedItem = labels.get(arg1);
                                    if (selectedItem.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))){

                                    } else if (selectedItem.equals(mContext.getResources().getString(R.string.send_to_tv_wall))){


                                        // The web controller is stored with DisplayMode.Unknow and
                                        // the fixed device id "1".
                                        DataManager.getInstance().setTVWallData(webController, DisplayMode.Unknow);
                                        ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", "1");
                                        ((OverviewListMode) mContext).getTvWallSettingXml();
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
     * Opens DetailView with the mode ordinal, the element's index in DataManager's element list as
     * the start page (-1 when absent), and the host's ViewId and SourceId extras, using request
     * code 0.
     */
    private void goToLiveView(int mode , Element element) {
        Intent intent = new Intent(mContext , DetailView.class);
        intent.putExtra("Mode Index", mode);
        intent.putExtra("Current Page", DataManager.getInstance().getElementList().indexOf(element));
        intent.putExtra("ViewId", ((Activity) mContext).getIntent().getStringExtra("ViewId"));
        intent.putExtra("SourceId", ((Activity) mContext).getIntent().getStringExtra("SourceId"));
        // A titleName extra in the host intent adds addViewSelect=1; the host intent must carry an
        // extras bundle.
        if( ((Activity) mContext).getIntent().getExtras().getString("titleName") != null){
            intent.putExtra("addViewSelect", 1);
        }
        ((Activity) mContext).startActivityForResult(intent,0);
    }
    /**
     * Opens MapLiveView with the element's name and id as extras, using request code 1.
     */
    private void goToMapView(Element element) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(mContext , MapLiveView.class);
        bundle.putString("mapTitle", element.getName());
        bundle.putString("mapId", element.getId());
        intent.putExtras(bundle);
        ((Activity) mContext).startActivityForResult(intent,1);
    }
    /**
     * Unlike goToLiveView, the start page is the element's index within this group's view child
     * list, not within the global element list.
     */
    private void goToGoogleMapView(int mode, Element element) {
        Intent intent = new Intent(mContext , GoogleMapOnView.class);
        intent.putExtra("Mode Index", mode);
        intent.putExtra("Current Page", getChildListIndex(mUserDefinedItem.getId(), element));
        intent.putExtra("ViewId", ((Activity) mContext).getIntent().getStringExtra("ViewId"));
        intent.putExtra("SourceId", ((Activity) mContext).getIntent().getStringExtra("SourceId"));
        ((Activity) mContext).startActivityForResult(intent,1);
    }
    /**
     * Scans the view's child list for a GoogleMapView equal to the given element. It returns 0
     * when nothing matches or when the element is not a GoogleMap, so the viewer then opens on the
     * first page.
     */
    private int getChildListIndex(String id, Element element) {
        // The view is looked up again on each pass, so the id must name an existing view.
        for(int i=0; i < DataManager.getInstance().getView(id).getChildList().size(); i++){
            Element tmpElement = DataManager.getInstance().getView(id).getChildList().get(i).getElement();
            // Only GoogleMap children are compared, and the comparison uses equals, not identity.
            if(element.getStructType() == StructType.GoogleMap){
                if(tmpElement.getStructType() == StructType.GoogleMap){
                    if(((GoogleMapView)element).equals(((GoogleMapView)tmpElement))){
                        return i;
                    }
                }
            }
        }
        return 0;
    }

}
