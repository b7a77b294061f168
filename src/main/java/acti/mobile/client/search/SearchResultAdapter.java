/*
 * Binds search results, read through a search database helper, into a RecyclerView as date section
 * titles, result rows and an optional loading footer. Each string in mDataList either holds a
 * comma, making it a result row whose text after the first comma is the key for mDBHelper, or has
 * none and is shown as a section title. onBindViewHolder picks a per-type binder from mSearchType;
 * it loads the event, fills texts and icons from DataManager lookups and, in card layout, shows a
 * snapshot. The snapshot comes from the helper's port table or is fetched over HTTP in an
 * AsyncTask. Helper, search type, sizes and column count must be set before rows are bound, and a
 * row click writes extras into the host Activity's intent and finishes it.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.AccessEvent;
import acti.data.struct.Bookmark;
import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.FaceEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POS;
import acti.data.struct.POSEvent;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlateEvent;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.db.AccessControlSearchDBHelper;
import acti.tool.db.BookmarkSearchDBHelper;
import acti.tool.db.CarParkSearchDBHelper;
import acti.tool.db.FaceSearchDBHelper;
import acti.tool.db.NetworkDIOSearchDBHelper;
import acti.tool.db.POSSearchDBHelper;
import acti.tool.db.PlateSearchDBHelper;
import acti.tool.db.SearchDBHelper;
import acti.tool.db.SearchEventDBHelper;
import acti.tool.onvif.OnvifDeviceModel;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.data.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every adapter instance shares one value: whatever was last passed to
     * setFragmentManager is what each ItemDetailClick uses to show the detail dialog.
     */
    private static FragmentManager mFragmentManager;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder. The list and
     * card types differ only in layout; only the card type triggers snapshot loading in the
     * binders.
     */
    public static final int TYPE_FOOTER = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_ITEM_LIST = 2;
    public static final int TYPE_ITEM_CARD = 3;

    private static final int UPDATE_SINGLE_ITEM = -1;

    /**
     * Used for resources and also cast to Activity in ItemClick, so the adapter must be built with
     * an Activity context for clicks to work.
     */
    private Context mContext;
    /**
     * A value of 1 selects the list layout for result rows; any other value, including the default
     * 0, selects the card layout.
     */
    private int itemColumns;
    /**
     * When true, getItemCount adds one position after the data for the footer. The setter does not
     * notify the RecyclerView, so callers must refresh it themselves.
     */
    private boolean showLoadMore;
    /**
     * Entries are either section titles (no comma) or result rows whose text after the first comma
     * is the database key passed to the helper's getDataFromBeforeTable.
     */
    private ArrayList<String> mDataList;
    /**
     * One_Cell_Hight is applied as the minimum height of each result row; PIC_Width and PIC_Hight
     * set the snapshot view's layout size in pixels and also feed UIAdjuster.getResolution to
     * choose the resolution requested from the server.
     */
    private int One_Cell_Hight, PIC_Hight, PIC_Width;
    /**
     * Holds a SearchType constant that selects the row binder, the icon mapping in setStatusIcon,
     * the extras written on click and whether fetched snapshots are stored back in the port table.
     */
    private int mSearchType;
    /**
     * Built by initData: the key "<event name> img" maps to an Integer drawable id and "<event
     * name> actionName" maps to the String shown as the action.
     */
    private HashMap<String, Object> events;
    /**
     * Each binder casts this to a specific helper subclass, so the helper must match mSearchType
     * or the cast throws ClassCastException on the first bind.
     */
    private SearchDBHelper mDBHelper;

    /**
     * initData runs here and reads DataManager's product info, so the product must already be
     * known when the adapter is created; a later product change is not reflected in the icon and
     * action tables.
     */
    SearchResultAdapter(Context context) {
        this.mContext = context;
        mDataList = new ArrayList<>();
        initData();
    }

    public void setDBHelper(SearchDBHelper dbHelper) {
        this.mDBHelper = dbHelper;
    }

    public void setOneCellHight(int height) {
        One_Cell_Hight = height;
    }

    public void setPICInfo(int width, int height) {
        PIC_Width = width;
        PIC_Hight = height;
    }

    public void setItemColumns(int itemColumns){
        this.itemColumns = itemColumns;
    }

    /**
     * Unlike setData, this notifies the RecyclerView itself, so the list empties on screen at
     * once.
     */
    public void resetData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list do
     * not affect it. No notify call is made; the caller must trigger a refresh after this.
     */
    public void setData(ArrayList<String> dataList) {
        mDataList.clear();
        mDataList.addAll(dataList);
    }

    public int getDataSize(){
        return mDataList.size();
    }

    /**
     * The extra position is the footer. Example: 10 entries with showLoadMore gives 11 positions,
     * and position 10 is the footer.
     */
    @Override
    public int getItemCount() {
        if (showLoadMore) {
            return mDataList.size() + 1;
        } else {
            return mDataList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a non-empty list the first test holds for every position. Example: entries ["d",
        // "x,5", "y,6"] with showLoadMore give 4 positions: 3 is the footer, 1 and 2 contain a
        // comma and are result rows, and 0 is a title. With an empty list the else branch returns
        // an item layout type chosen by itemColumns.
        if (mDataList.size() != 0 || position <= mDataList.size() - 1) {
            if (showLoadMore && (position + 1 == getItemCount())) {
                return TYPE_FOOTER;
            } else if (position < mDataList.size() && mDataList.get(position).contains(",")) {
                if(itemColumns == 1)
                    return TYPE_ITEM_LIST;
                else
                    return TYPE_ITEM_CARD;
            } else {
                return TYPE_TITLE;
            }
        } else {
            if(itemColumns == 1)
                return TYPE_ITEM_LIST;
            else
                return TYPE_ITEM_CARD;
        }
    }

    public void setShowLoadMore(boolean showLoadMore) {
        this.showLoadMore = showLoadMore;
    }

    public boolean getShowLoadMore() {
        return showLoadMore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // A viewType outside these four cases leaves holder null. List and card rows share
        // ItemViewHolder, which looks up every view id; a lookup that finds no view returns null.
        switch (viewType) {
            case TYPE_ITEM_LIST:
                View itemListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_list_item, parent, false);
                holder = new ItemViewHolder(itemListView);
                break;
            case TYPE_ITEM_CARD:
                View itemCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_card_item, parent, false);
                holder = new ItemViewHolder(itemCardView);
                break;
            case TYPE_TITLE:
                View titleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_section_title, parent, false);
                holder = new TitleViewHolder(titleView);
                // dip2px turns 23 density-independent pixels into device pixels so title rows keep
                // the same physical minimum height on every screen density.
                titleView.setMinimumHeight(JUtil.dip2px(mContext,  23));
                break;
            case TYPE_FOOTER:
                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_list_footer, parent, false);
                holder = new FooterViewHolder(footerView);
                break;
        }
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancelling the stored fetch task means AsyncTask calls onCancelled instead of
        // onPostExecute, so a late snapshot for the old result cannot be drawn into this holder
        // after it is reused for another row.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            if(itemViewHolder.asyncTask !=null){
                itemViewHolder.asyncTask.cancel(true);
            }
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Positions at or past the data size are the footer; nothing is bound there and its
        // progress bar stays as inflated.
        if (position < mDataList.size()) {
            if (holder instanceof ItemViewHolder) {
                final ItemViewHolder mItemViewHolder = (ItemViewHolder) holder;
                String tmp = mDataList.get(position);
                // Takes everything after the first comma as the database key. Example: "x,57"
                // gives "57", and "a,b,c" gives "b,c".
                final String DBIndex = tmp.substring(tmp.indexOf(",") + 1, tmp.length());

                // The three event-search types share one binder because they all read CameraEvent
                // rows through a SearchEventDBHelper.
                if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie || mSearchType == SearchType.EventSearch_Onvif) {
                    ServerEventSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.BookmarkSearch){
                    BookmarkSearch(mItemViewHolder, DBIndex,position);
                } else if (mSearchType == SearchType.NetworkDIOSearch){
                    NetworkDIOSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.CarParkSearch){
                    CarParkSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.AccessControlSearch){
                    AccessControlSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action){
                    POSSearch(mItemViewHolder,DBIndex, position);
                } else if (mSearchType == SearchType.PlateSearch) {
                    PlateSearch(mItemViewHolder, DBIndex, position);
                } else if (mSearchType == SearchType.FaceSearch) {
                    FaceSearch(mItemViewHolder, DBIndex, position);
                }

                // The listener is replaced on every bind so that it carries this row's position
                // and key; the position is fixed at bind time and is what ItemClick stores as the
                // clicked index.
                mItemViewHolder.itemView.setOnClickListener(new ItemClick(position, DBIndex));
            } else if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).dateTitle.setText(mDataList.get(position));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A non-empty payload is treated as a resize-and-refresh request; the payload objects
        // themselves are never read. Only card rows react, and texts are not rebound.
        if (payloads.isEmpty()){
            onBindViewHolder(holder, position);
        } else{
            if (holder instanceof ItemViewHolder && getItemViewType(position)==TYPE_ITEM_CARD) {
                ItemViewHolder mItemViewHolder = (ItemViewHolder) holder;
                String tmp = mDataList.get(position);
                final String DBIndex = tmp.substring(tmp.indexOf(",") + 1, tmp.length());
                ViewGroup.LayoutParams params = mItemViewHolder.snapshots.getLayoutParams();
                // setLayoutParams triggers a new layout pass, so it runs only when the stored size
                // differs from PIC_Width x PIC_Hight.
                if(params.width != PIC_Width || params.height != PIC_Hight) {
                    params.width = PIC_Width;
                    params.height = PIC_Hight;
                    mItemViewHolder.snapshots.setLayoutParams(params);
                }
                mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

                // Only server event and bookmark searches refresh from the port table here; other
                // search types get only the resize.
                if (mSearchType == SearchType.EventSearch_Server){
                    final CameraEvent event = (CameraEvent) ((SearchEventDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
                    byte[] snapshot = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
                    // Unlike a full bind, a missing cached snapshot starts no network fetch, so
                    // the view keeps whatever image it already showed.
                    if (snapshot != null) {
                        setImageBitamp(snapshot, mItemViewHolder.snapshots, mItemViewHolder.progressBars);
                    }
                } else if (mSearchType == SearchType.BookmarkSearch){
                    final Bookmark event = (Bookmark) ((BookmarkSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
                    byte[] snapshot = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
                    if (snapshot != null) {
                        setImageBitamp(snapshot, mItemViewHolder.snapshots, mItemViewHolder.progressBars);
                    }
                }

            }
        }
    }

    /**
     * Holds every view that any binder writes. asyncTask is the network snapshot task for this
     * row: it is replaced on each card bind that misses the cache and is cancelled in
     * onViewRecycled.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon, detail, snapshots;
        public TextView title, subheading, time, action, cardnum, eventNum, source;
        public ProgressBar progressBars;
        public AsyncTask<Void, Void, Bitmap> asyncTask;

        ItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            detail = (ImageView) itemView.findViewById(R.id.detail);
            source = (TextView) itemView.findViewById(R.id.source);
            title = (TextView) itemView.findViewById(R.id.title);
            subheading = (TextView) itemView.findViewById(R.id.subheading);
            time = (TextView) itemView.findViewById(R.id.time);
            action = (TextView) itemView.findViewById(R.id.action);
            snapshots = (ImageView) itemView.findViewById(R.id.result_image);
            progressBars = (ProgressBar) itemView.findViewById(R.id.progress);
            cardnum = (TextView) itemView.findViewById(R.id.info_card);
            eventNum = (TextView) itemView.findViewById(R.id.event_number);
        }
    }

    /**
     * Shows the raw title string from mDataList.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView dateTitle;

        TitleViewHolder(View itemView) {
            super(itemView);
            dateTitle = (TextView) itemView.findViewById(R.id.date_title);
        }
    }

    /**
     * The adapter only inflates this footer; it does not change the progress bar's state.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        FooterViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.loading);
        }
    }

    /**
     * These five product types use the camera_* arrays and all others use the server_* arrays. The
     * three arrays are read in parallel by index, so entry i of the event list pairs with icon i
     * and action name i. actionName must be at least as long as eventList or the loop throws
     * ArrayIndexOutOfBoundsException, and a missing icon resource yields the default id 0.
     */
    private void initData() {
        events = new HashMap<>();
        String eventList[];
        ProductInfo.ServerType product = DataManager.getInstance().getProductInfo().getProduct();
        if (product == ProductInfo.ServerType.Onvif || product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer || product == ProductInfo.ServerType.ERCServer || product == ProductInfo.ServerType.Cloud) {
            eventList = mContext.getResources().getStringArray(R.array.camera_event_list);
        } else {
            eventList = mContext.getResources().getStringArray(R.array.server_event_list);
        }
        TypedArray icon_list;
        if (product == ProductInfo.ServerType.Onvif || product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer || product == ProductInfo.ServerType.ERCServer || product == ProductInfo.ServerType.Cloud) {
            icon_list = mContext.getResources().obtainTypedArray(R.array.camera_event_list_icon_list);
        } else {
            icon_list = mContext.getResources().obtainTypedArray(R.array.server_event_list_icon_list);
        }
        String actionName[];
        if (product == ProductInfo.ServerType.Onvif || product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer || product == ProductInfo.ServerType.ERCServer || product == ProductInfo.ServerType.Cloud) {
            actionName = mContext.getResources().getStringArray(R.array.camera_event_action_name_list);
        } else {
            actionName = mContext.getResources().getStringArray(R.array.server_event_action_name_list);
        }

        // Example: if eventList[0] is "E", the map gets "E img" mapped to icon 0's resource id and
        // "E actionName" mapped to actionName[0].
        for (int i = 0; i < eventList.length; i++) {
            events.put(eventList[i] + " img", icon_list.getResourceId(i, 0));
            events.put(eventList[i] + " actionName", actionName[i]);
        }
        // The resource ids have already been copied into the map as Integers, so the TypedArray
        // can be returned to the pool here.
        icon_list.recycle();
    }

    /**
     * Looks up both entries by the event's id. An id missing from the map leaves the icon and
     * action text as they were, which on a recycled holder is the previous row's content.
     */
    private void setStatusIconAndAcionName(ImageView view, TextView actionView, String id) {
        if (events.get(id + " img") != null) {
            view.setBackgroundResource((Integer) events.get(id + " img"));
        }
        if (events.get(id + " actionName") != null) {
            // Under the Onvif product the action text gets the current recording token appended
            // after a space.
            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif) {
                actionView.setText((String) events.get(id + " actionName") + " " + OnvifDeviceModel.getInstance().getCurrentRecordingToken());
            } else {
                actionView.setText((String) events.get(id + " actionName"));
            }
        }
    }

    /**
     * A non-empty array is decoded off the main thread and then shown; an empty array shows the
     * placeholder at once. The binders pass new byte[0] to show the placeholder while a network
     * fetch runs. BitmapFactory.decodeByteArray returns null for data it cannot decode, and
     * setImageBitmap(null) then clears the image.
     */
    private void setImageBitamp(byte[] snapshot, final View image, final View progressView) {
        if (snapshot.length > 0) {
            AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    try {
                        return BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread, so the views can be changed here: the progress bar
                    // is hidden and the image shown.
                    super.onPostExecute(bitmap);
                        ((ImageView)image).setImageBitmap(bitmap);
                        progressView.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                }
            };
            asyncTask.execute();
        } else {
            ((ImageView)image).setImageResource(R.drawable.search_result_snapshot_no_image_2x);
            progressView.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Must be set before the first bind, since every binder, setStatusIcon and the click handler
     * branch on it; it does not notify the RecyclerView.
     */
    public void setSearchType(int type) {
        mSearchType = type;
    }

    /**
     * Fills a row for the three event-search types: icon and action from the events map, an event
     * number from the port or the id, and a title that depends on the product type. Card rows also
     * get a snapshot from the port table, or from the network on a cache miss.
     */
    private void ServerEventSearch(final ItemViewHolder mItemViewHolder, final String DBIndex, int position) {
        final CameraEvent event =  (CameraEvent) ((SearchEventDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);

        setStatusIconAndAcionName(mItemViewHolder.icon, mItemViewHolder.action, event.id);

        // Cleared first because holders are reused, so a row with no number does not show the
        // previous row's number.
        mItemViewHolder.eventNum.setText("");
        // The port is shown as the event number except for the listed codes. Codes "1" and "2" and
        // the others in the list keep the cleared text.
        if (event.port != null && !event.code.equals("1") && !event.code.equals("2") && !event.code.equals("50") && !event.code.equals("9") && !event.code.equals("20") && !event.code.equals("21") && !event.code.equals("63") && !event.code.equals("64")) {
            mItemViewHolder.eventNum.setText(event.port);
        }
        // These ids clear the number again even when a port was set. IncorrectVehicle must match
        // exactly, while the others match as substrings.
        if (event.id.contains("Network") || event.id.contains("FireDetection") || event.id.contains("StoppedVehicle") || event.id.equals("IncorrectVehicle") || event.id.contains("TemperatureDetection")) {
            mItemViewHolder.eventNum.setText("");
        }
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.time.setText(event.Time);

        ProductInfo.ServerType product =  DataManager.getInstance().getProductInfo().getProduct();
        // Looked up once here but used only in the CMS branch; other products look the device up
        // again by id for the title.
        Device device = DataManager.getInstance().getDevice(event.deviceId);
        if (product == ProductInfo.ServerType.Onvif || product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer) {
            if (event.port == null) {
                // With no port, the number comes from the id by stripping the markers. Example:
                // "MD2,on" gives "2", "DI1,off" gives "1" and "Recording3" gives "3".
                if (event.id.contains("MD") || event.id.contains("DI")) {
                    mItemViewHolder.eventNum.setText(event.id.replace("MD", "").replace("DI", "").replace(",on", "").replace(",off", ""));
                } else if (event.id.contains("Recording")) {
                    mItemViewHolder.eventNum.setText(event.id.replace("Recording", ""));
                }
            }
            mItemViewHolder.title.setText(DataManager.getInstance().getSitesListData().name);

        } else {
            String DeviceId = event.deviceId;
            // CMS rows also show the owning source as "<source id> <source name>" and make that
            // line visible; other products put "<device id> <device name>" in the title only.
            if (product == ProductInfo.ServerType.CMS) {
                Source source = DataManager.getInstance().getSource(device.getSourceId());
                mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                mItemViewHolder.source.setVisibility(View.VISIBLE);
                mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());

            } else {
                mItemViewHolder.title.setText(DeviceId + " " + DataManager.getInstance().getDevice(DeviceId).getName());
            }
        }

        // The subheading depends on the event code. Example: code "52" with plate "ABC123" and
        // confidence "87" shows "ABC123 (87%)"; code "81" with temperature "36.5" and unit "C"
        // shows "36.5C" with no space; all other codes clear it.
        if (event.code != null && event.code.equals("52")) {
            mItemViewHolder.subheading.setText(event.licensePlateNumber + " (" + event.confidence + "%)");
        } else if (event.code != null && event.code.equals("81")) {
            mItemViewHolder.subheading.setText(String.format("%s%s", event.temperature, event.unit));
        } else if (event.code != null && event.code.equals("67") && event.Identification_SN != null) {
            mItemViewHolder.subheading.setText(event.Identification_SN);
        } else {
            mItemViewHolder.subheading.setText("");
        }

        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

        // Only card rows show snapshots; list rows skip the cache lookup and the network entirely.
        if (getItemViewType(position)==TYPE_ITEM_CARD) {
            ViewGroup.LayoutParams params = mItemViewHolder.snapshots.getLayoutParams();
            // Resizes the snapshot view to PIC_Width x PIC_Hight. setLayoutParams is skipped when
            // both width and height already match.
            if (params.width != PIC_Width || params.height != PIC_Hight) {
                params.width = PIC_Width;
                params.height = PIC_Hight;
                mItemViewHolder.snapshots.setLayoutParams(params);
            }

            // The port table is keyed by device id and the event's UTC time, the same pair
            // getSnapshot stores under after a fetch.
            byte[] snapshot = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
            if (snapshot != null) {
                setImageBitamp(snapshot, mItemViewHolder.snapshots, mItemViewHolder.progressBars);
            } else {
                // Shows the placeholder at once so the row does not keep the previous row's image
                // while the fetch runs.
                setImageBitamp(new byte[0], mItemViewHolder.snapshots, mItemViewHolder.progressBars);
                // Cancels the holder's earlier fetch before replacing it, so an older result
                // cannot be drawn over this row.
                if(mItemViewHolder.asyncTask !=null && !mItemViewHolder.asyncTask.isCancelled()){
                    mItemViewHolder.asyncTask.cancel(true);
                }
                mItemViewHolder.asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        // Runs on a background thread because getSnapshot performs a blocking HTTP
                        // request.
                        return getSnapshot(event.deviceId, event.TimeInUTC, DBIndex);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A null bitmap means the fetch or decode failed, so the placeholder is
                        // shown in its place and the spinner hidden either way.
                        if(!isCancelled() && bitmap!= null){
                            mItemViewHolder.snapshots.setImageBitmap(bitmap);
                            mItemViewHolder.progressBars.setVisibility(View.GONE);
                            mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                        }else {
                            mItemViewHolder.snapshots.setImageResource(R.drawable.search_result_snapshot_no_image_2x);
                            mItemViewHolder.progressBars.setVisibility(View.GONE);
                            mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                        }
                    }
                };
                mItemViewHolder.asyncTask.execute();
            }
        }
    }

    /**
     * Downloads one event snapshot at a resolution derived from the card size, for example a
     * resolution of [320, 180] gives "320x180" in the URL. Any exception is caught and returns
     * null, and DBIndex is not read. Runs on AsyncTask background threads only, since it blocks on
     * the network.
     */
    private Bitmap getSnapshot(String deviceId, long InUTC, String DBIndex) {
        try {
            SitesListData sitesListData = DataManager.getInstance().getSitesListData();
            int[] resolution = UIAdjuster.getResolution( this.PIC_Width, this.PIC_Hight);
            String EVENT_SNAPSHOT_URL = UrlManager.getInstance().getEventSnapshotUrl(sitesListData.LoginHost, sitesListData.LoginPort, deviceId, String.valueOf(InUTC), String.valueOf(resolution[0]) + "x" + String.valueOf(resolution[1]));
            if (UrlManager.UseSSLConnection && !EVENT_SNAPSHOT_URL.contains("https")){
                EVENT_SNAPSHOT_URL=EVENT_SNAPSHOT_URL.replaceFirst("^http:", "https:");
            }
            android.util.Log.e("tester", "url:"+EVENT_SNAPSHOT_URL);
            HttpGet requestGet = new HttpGet(EVENT_SNAPSHOT_URL);
            HttpAuthenticate authenticate = new HttpAuthenticate(requestGet, sitesListData.LoginAccount, sitesListData.LoginPassword, true);
            HttpGet temp = null;
            // A request that already carries headers goes out unchanged; otherwise the request
            // returned by HttpAuthenticate, when not null, is used in its place.
            if (requestGet.getAllHeaders().length == 0 && (temp = (HttpGet) authenticate.getAuthHeader()) != null) {
                requestGet = temp;
            }

            // The site's timeout is multiplied by 1000 for milliseconds, so a value of 10 gives
            // 10000 ms for both the connect and socket timeouts.
            Long liTimeout = Long.valueOf(DataManager.getInstance().getSitesListData().TimeoutValue);
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = (int) (liTimeout * 1000);
            int timeoutSocket = (int) (liTimeout * 1000);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            requestGet.setParams(httpParameters);

            HttpClient httpClient = BaseConnection.getHttpClient(timeoutConnection, 3);
            HttpResponse response = httpClient.execute(requestGet);
            byte[] url_cameraReturn = null;
            // Only a 200 reply has its body read; any other status leaves the byte array null.
            if (response != null &&
                    response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream instream = entity.getContent();
                url_cameraReturn = readFully(instream);
            }

            // Only server event and bookmark searches store the result, null included after a
            // non-200 reply; face search results are not stored, so they are fetched again on each
            // card bind.
            if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.BookmarkSearch) {
                mDBHelper.addSnapshotToPortTable(deviceId, InUTC, url_cameraReturn);
            }
            // A null from decodeByteArray, for bytes that are not an image, is passed straight
            // back to the caller.
            if (url_cameraReturn != null) {
                return BitmapFactory.decodeByteArray(url_cameraReturn, 0, url_cameraReturn.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Buffers the whole body in memory in 8 KB chunks. A 20000-byte body takes at least three
     * reads, of up to 8192, 8192 and 3616 bytes; read may return fewer bytes per call. The stream
     * is closed after the loop ends.
     */
    private byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Hands the clicked result back by writing extras onto the hosting Activity's own intent, not
     * a result intent, and then finishing that Activity.
     */
    class ItemClick implements View.OnClickListener {
        private String DBIndex;
        private int index;

        public ItemClick(int position, String dbIndex) {
            index = position;
            DBIndex = dbIndex;
        }

        @Override
        public void onClick(View view) {
            // Re-reads the event from the helper at click time using the key captured when the row
            // was bound.
            Event event  = mDBHelper.getDataFromBeforeTable(DBIndex);

            ((Activity) mContext).getIntent().putExtra("evenetTime", event.TimeInUTC);
            ((Activity) mContext).getIntent().putExtra("blueLineTime", event.TimeInUTC);
            ((Activity) mContext).getIntent().putExtra("deviceId", (String) null);
            ((Activity) mContext).getIntent().putExtra("itemId", (String) null);
            ((Activity) mContext).getIntent().putExtra("io", (String) null);

            // Each search type writes a different id extra; the CameraEvent cast for the stream id
            // works only because these types load CameraEvent rows. The intent object lives across
            // clicks, so deviceId, itemId and io are reset to null beforehand to stop values from
            // an earlier click carrying over.
            if (mSearchType == SearchType.EventSearch_Devcie || mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.BookmarkSearch ||mSearchType == SearchType.FaceSearch) {
                ((Activity) mContext).getIntent().putExtra("deviceId", event.deviceId);
                if (mSearchType == SearchType.EventSearch_Devcie || mSearchType == SearchType.EventSearch_Server) {
                    ((Activity) mContext).getIntent().putExtra("playbackStreamId", ((CameraEvent) event).streamId);
                }

            } else if (mSearchType == SearchType.EventSearch_Onvif) {
                ((Activity) mContext).getIntent().putExtra("playbackStreamId", ((CameraEvent) event).streamId);
                ((Activity) mContext).getIntent().putExtra("deviceId", event.deviceId);

            } else if (mSearchType == SearchType.AccessControlSearch) {
                // The record's type string decides whether the id is written as an extended device
                // or a device; any other type writes neither.
                AccessEvent accessEvent = (AccessEvent) event;
                if (accessEvent.type.equals(Element.StructType.ExtendedDevice.toString())) {
                    ((Activity) mContext).getIntent().putExtra("extendedDeviceId",event.deviceId);
                } else if (accessEvent.type.equals(Element.StructType.Device.toString())) {
                    ((Activity) mContext).getIntent().putExtra("deviceId", event.deviceId);
                }
                if (event.itemId != null && !event.itemId.isEmpty()) {
                    Log.e("tester", "event.itemId:"+event.itemId);
                    ((Activity) mContext).getIntent().putExtra("itemId",event.itemId);
                }

            } else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action) {
                ((Activity) mContext).getIntent().putExtra("posDeviceId",event.deviceId);

            } else if (mSearchType == SearchType.CarParkSearch || mSearchType == SearchType.NetworkDIOSearch){
                ((Activity) mContext).getIntent().putExtra("extendedDeviceId",event.deviceId);
                // An empty or null item id is not written, so the itemId extra stays null from the
                // reset above.
                if (event.itemId != null && !event.itemId.isEmpty()) {
                    ((Activity) mContext).getIntent().putExtra("itemId",event.itemId);
                }
                // Network DIO rows also pass the io value, read through a NetworkDIOEvent cast.
                if (mSearchType == SearchType.NetworkDIOSearch) {
                    ((Activity) mContext).getIntent().putExtra("io",((NetworkDIOEvent)event).io);
                }
            } else if (mSearchType == SearchType.PlateSearch) {
                // Same device-kind choice as access control, keyed on the plate record's type
                // string.
                PlateEvent plateEvent = (PlateEvent) event;
                if (plateEvent.type.equals(Element.StructType.ExtendedDevice.toString())) {
                    ((Activity) mContext).getIntent().putExtra("extendedDeviceId",event.deviceId);
                } else if (plateEvent.type.equals(Element.StructType.Device.toString())) {
                    ((Activity) mContext).getIntent().putExtra("deviceId", event.deviceId);
                }
                if (event.itemId != null && !event.itemId.isEmpty()) {
                    ((Activity) mContext).getIntent().putExtra("itemId",event.itemId);
                }
             }

            // remember which result was clicked
            if (((Activity) mContext).getIntent().getBooleanExtra("isLinkedDevice", false)){
                // The clicked position goes to a separate preferences object for linked-device
                // searches, chosen by the isLinkedDevice extra, which defaults to false.
                // isItemClickBackToPlayback is then set before finish.
                DataManager.getInstance().getLinkedDeviceSearchResultPerferences().onItemClickIndex = index;
            }else {
                DataManager.getInstance().getSearchResultPerferences().onItemClickIndex = index;
            }

            ((Activity) mContext).getIntent().putExtra("isItemClickBackToPlayback", true);
            ((Activity) mContext).finish();
        }
    }

    /**
     * Fills a bookmark row and shares the card snapshot logic and port-table cache with
     * ServerEventSearch. Example: creator "A" with creator_src "B" shows "A (B)", and an empty
     * creator_src shows just "A".
     */
    private void BookmarkSearch(final ItemViewHolder mItemViewHolder, final String DBIndex, int position) {

        final Bookmark event = (Bookmark) ((BookmarkSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.time.setText(event.Time);
        if (event.creator_src.equals("")) {
            mItemViewHolder.subheading.setText(event.creator);
        } else {
            mItemViewHolder.subheading.setText(event.creator + " (" + event.creator_src + ")");
        }

        // Bookmarks have no per-event icon; every row gets the same drawable.
        mItemViewHolder.icon.setBackgroundResource(R.drawable.search_result_bookmark_2x);

        ProductInfo.ServerType product =  DataManager.getInstance().getProductInfo().getProduct();
        String DeviceId = event.deviceId;
        // CMS and BKS products also show the device's source line; other products show only
        // "<device id> <device name>" as the title.
        if (product == ProductInfo.ServerType.CMS || product == ProductInfo.ServerType.BKS) {
            Device device = DataManager.getInstance().getDevice(event.deviceId);
            Source source = DataManager.getInstance().getSource(device.getSourceId());
            mItemViewHolder.action.setText(event.name);
            mItemViewHolder.source.setText(source.getId() + " " + source.getName());
            mItemViewHolder.source.setVisibility(View.VISIBLE);
            mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());
        } else {
            mItemViewHolder.action.setText(event.name);
            mItemViewHolder.title.setText(DeviceId + " " + DataManager.getInstance().getDevice(DeviceId).getName());
        }

        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

        if (getItemViewType(position)==TYPE_ITEM_CARD) {
            ViewGroup.LayoutParams params = mItemViewHolder.snapshots.getLayoutParams();
            if (params.width != PIC_Width || params.height != PIC_Hight) {
                params.width = PIC_Width;
                params.height = PIC_Hight;
                mItemViewHolder.snapshots.setLayoutParams(params);
            }

            // Shares the ServerEventSearch snapshot flow: cache first, then a placeholder and a
            // cancellable fetch whose result getSnapshot stores for bookmark searches.
            byte[] snapshot = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
            if (snapshot != null) {
                setImageBitamp(snapshot, mItemViewHolder.snapshots, mItemViewHolder.progressBars);
            } else {
                setImageBitamp(new byte[0], mItemViewHolder.snapshots, mItemViewHolder.progressBars);
                if(mItemViewHolder.asyncTask !=null && !mItemViewHolder.asyncTask.isCancelled()){
                    mItemViewHolder.asyncTask.cancel(true);
                }
                mItemViewHolder.asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return getSnapshot(event.deviceId, event.TimeInUTC, DBIndex);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if(!isCancelled() && bitmap!= null){
                            mItemViewHolder.snapshots.setImageBitmap(bitmap);
                            mItemViewHolder.progressBars.setVisibility(View.GONE);
                            mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                        }else {
                            mItemViewHolder.snapshots.setImageResource(R.drawable.search_result_snapshot_no_image_2x);
                            mItemViewHolder.progressBars.setVisibility(View.GONE);
                            mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                        }
                    }
                };
                mItemViewHolder.asyncTask.execute();
            }
        }
    }

    /**
     * Fills a digital I/O row from a NetworkDIOEvent and its extended device config. The device
     * must be present in getExtendedDeviceConfig, or the title lookups throw. Example: io "input",
     * port "2", code "101" gives the action "DI 2 On".
     */
    private void NetworkDIOSearch(ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        NetworkDIOEvent event = (NetworkDIOEvent) ((NetworkDIOSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText("");
        mItemViewHolder.time.setText(event.Time);

        String io = "";
        String io_state = "";
        // An io or code outside these values leaves that part empty, so the action text may carry
        // spare spaces.
        if (event.io.equals("input")) {
            io = "DI";
        } else if (event.io.equals("output")) {
            io = "DO";
        }
        if (event.code.equals("101")) {
            io_state = "On";
        } else if (event.code.equals("102")) {
            io_state = "Off";
        }

        // Codes "4" and "5" take fixed labels that replace the I/O text.
        if (event.code.equals("4")){
            mItemViewHolder.action.setText("Network Recovery");
        } else if (event.code.equals("5")){
            mItemViewHolder.action.setText("Network Loss");
        } else {
            mItemViewHolder.action.setText(io + " " + event.port + " " + io_state);
        }

        // setStatusIcon builds its lookup key from these same values, but without spaces.
        setStatusIcon(mItemViewHolder.icon, event.code, event.io, event.port);
        mItemViewHolder.eventNum.setText("");
        if (event.port != null) {
            mItemViewHolder.eventNum.setText(event.port);
        }
        // On CMS the source line and title are set only when the device has a source id; otherwise
        // the title keeps its previous text.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
            if (extendedDevice.getSourceId() != null) {
                Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                mItemViewHolder.source.setVisibility(View.VISIBLE);
                // Codes "101" and "102" title the row with the item's name; other codes use the
                // device id and name.
                if (event.code.equals("101") || event.code.equals("102")) {
                    mItemViewHolder.title.setText(extendedDevice.getItem(event.itemId).getName());
                } else {
                    mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName());
                }
            }
        } else {
            if (event.code.equals("101") || event.code.equals("102")) {
                mItemViewHolder.title.setText(extendedDevice.getItem(event.itemId).getName());
            } else {
                mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
            }
        }
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

    }

    /**
     * Fills a car park row: the icon comes from the event code, the subheading is the plate number
     * or empty, and the title is the station, followed by the item name when an item id is
     * present.
     */
    private void CarParkSearch(ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        ParkEvent event = (ParkEvent) ((CarParkSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);

        setStatusIcon(mItemViewHolder.icon, event.code, "", "");
        String licensePlateNumber = "";
        if (event.number != null) {
            licensePlateNumber = event.number;
        }
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText(licensePlateNumber);
        String itemId = event.itemId;
        ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
        if (itemId != null) {
            mItemViewHolder.title.setText(event.station + " " + extendedDevice.getItem(itemId).getName());
        } else {
            mItemViewHolder.title.setText(event.station);
        }

        // setEventString fills event.EventString from the code; it must run before the string
        // resource is read on the next line.
        event.setEventString(event.code);
        mItemViewHolder.action.setText(mContext.getResources().getString(event.EventString));
        mItemViewHolder.time.setText(event.Time);

        // Only CMS shows the source line, taken from the extended device's source id.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
            Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
            mItemViewHolder.source.setText(source.getId() + " " + source.getName());
            mItemViewHolder.source.setVisibility(View.VISIBLE);
        }
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }


    /**
     * Fills an access control row. The title, subheading and card number are cleared first so a
     * reused holder shows none of the previous row's text, then they are filled according to
     * whether the event came from an extended device or a device.
     */
    private void AccessControlSearch(ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        AccessEvent event = (AccessEvent) ((AccessControlSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);

        setStatusIcon(mItemViewHolder.icon, event.code, "", "");
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText("");
        mItemViewHolder.title.setText("");
        mItemViewHolder.cardnum.setText("");

        ProductInfo.ServerType product =  DataManager.getInstance().getProductInfo().getProduct();

        if (event.type.equals(Element.StructType.ExtendedDevice.toString())) {
            ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
            // A row is titled by its item when it has an item id or a non-empty site; getItem is
            // then called with itemId, which may be null when only the site is set.
            if (event.itemId != null || (event.site != null && !event.site.equals(""))) {
                String itemId = event.itemId;
                if (extendedDevice.getItem(itemId) != null) {
                    mItemViewHolder.title.setText(extendedDevice.getItem(itemId).getName());
                }
                if (product == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                }

            } else {
                if (product == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                    // Codes "1004" and "1005", or any event with an interface, get an interface
                    // suffix. Example: id "3", name "Door", interface "2" gives "3 Door /
                    // Interface 2".
                    if (!event.code.equals("1004") && !event.code.equals("1005") && event.access_interface == null) {
                        mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName());
                    } else {
                        mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName() + " / Interface " + event.access_interface);
                    }
                } else {
                    if (!event.code.equals("1004") && !event.code.equals("1005") && event.access_interface == null) {
                        mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
                    } else {
                        mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName() + " / Interface " + event.access_interface);
                    }
                }
            }
        } else if (event.type.equals(Element.StructType.Device.toString())) {
            // A device missing from the config leaves the title empty instead of throwing.
            Device device = DataManager.getInstance().getDeviceConfig().get(event.deviceId);
            if (device != null) {
                if (product == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                    mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());
                } else {
                    mItemViewHolder.title.setText(device.getId() + " " + device.getName());
                }
            }
            if (event.IDNumber != null) {
                mItemViewHolder.subheading.setText(event.IDNumber);
            }
        }

        // Member details override an IDNumber set above: number and name together win, then name
        // alone, otherwise the earlier subheading stays.
        if (event.memberNum != null && event.memberName != null) {
            mItemViewHolder.subheading.setText(event.memberNum+" "+event.memberName);
        } else if (event.memberName != null){
            mItemViewHolder.subheading.setText(event.memberName);
        }

        if (event.CardNumber != null) {
            mItemViewHolder.cardnum.setText(event.CardNumber);
        }

        event.setEventString(event.code);
        mItemViewHolder.action.setText(mContext.getResources().getString(event.EventString));
        mItemViewHolder.time.setText(event.Time);
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    /**
     * Fills a POS row. The subheading depends on whether the event is an action or an invoice, and
     * the title comes from the POS config entry. This method does not call setEventString, so
     * action rows show EventString as the event was loaded from the helper.
     */
    private void POSSearch(ItemViewHolder mItemViewHolder, String DBIndex, int position) {
        POSEvent event = (POSEvent) (( POSSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        POS pos = DataManager.getInstance().getPOSConfig().get(event.deviceId);

        if (event.type.equals("Action")) {
            // For these action codes the cashier id follows the station id; other action codes
            // show the station id alone.
            if (event.code.equals("1108") || event.code.equals("1109") || event.code.equals("1202") || event.code.equals("1351") || event.code.equals("1352") ) {
                mItemViewHolder.subheading.setText(event.stationID + " " + event.cashierID);
            }  else {
                mItemViewHolder.subheading.setText(event.stationID);
            }
        } else if (event.type.equals("Invoice")) {
            mItemViewHolder.subheading.setText(event.stationID+" "+event.InvoiceNumber);
        }
        mItemViewHolder.time.setText(event.Time);

        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
            Source source = DataManager.getInstance().getSource(pos.getSourceId());
            mItemViewHolder.source.setText(source.getId()+" "+source.getName());
            mItemViewHolder.source.setVisibility(View.VISIBLE);
            mItemViewHolder.title.setText(pos.getDeviceId()+" "+pos.getName());
        } else {
            mItemViewHolder.title.setText(pos.getId()+" "+pos.getName());
        }

        if (event.type.equals("Invoice")) {
            mItemViewHolder.icon.setBackgroundResource(R.drawable.search_result_pos_completed_invoice_invoice_mode_2x);
            mItemViewHolder.action.setText(mContext.getString(R.string.invoice));
        } else {
            // Invoice rows get a fixed icon and label; action rows take their icon from the code
            // through setStatusIcon.
            setStatusIcon(mItemViewHolder.icon, event.code, "", "");
            mItemViewHolder.action.setText(mContext.getString(event.EventString));
        }

        // The detail button opens the detail dialog for this row's key, unlike other types, which
        // hide the detail button.
        mItemViewHolder.detail.setOnClickListener(new ItemDetailClick(DBIndex));

        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    /**
     * Opens SearchDetailViewFragment for one result key through the shared static FragmentManager,
     * tagged "Detail". The large_layout boolean resource tells the dialog whether to use its large
     * form.
     */
    class ItemDetailClick implements View.OnClickListener {
        private String DBIndex;

        public ItemDetailClick(String dbIndex) {
            DBIndex = dbIndex;
        }

        @Override
        public void onClick(View view) {
            SearchDetailViewFragment searchDetailViewFragment = new SearchDetailViewFragment();
            boolean isTablet = mContext.getResources().getBoolean(R.bool.large_layout);
            searchDetailViewFragment.setDBIndex(DBIndex);
            searchDetailViewFragment.setIsLarge(isTablet);
            searchDetailViewFragment.show(mFragmentManager, "Detail");
        }
    }

    /**
     * Fills a licence plate row: the icon is the same for every code, the title comes from the
     * extended device's item or the device, and the subheading shows the plate with its
     * confidence.
     */
    private void PlateSearch(final ItemViewHolder mItemViewHolder, final String DBIndex, int position) {
        final PlateEvent event = (PlateEvent) ((PlateSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);

        setStatusIcon(mItemViewHolder.icon, event.code, "", "");
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.subheading.setText("");
        mItemViewHolder.title.setText("");
        mItemViewHolder.cardnum.setText("");

        ProductInfo.ServerType product =  DataManager.getInstance().getProductInfo().getProduct();
        if (event.type.equals(Element.StructType.ExtendedDevice.toString())) {
            ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId);
            // Here only a non-null item id selects the item title; unlike access control, the site
            // field is not checked.
            if (event.itemId != null) {
                String itemId = event.itemId;
                if (extendedDevice.getItem(itemId) != null) {
                    mItemViewHolder.title.setText(extendedDevice.getItem(itemId).getName());
                }
                if (product == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                }
            } else {
                if (product == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                    mItemViewHolder.title.setText(extendedDevice.getDeviceId() + " " + extendedDevice.getName());
                } else {
                    mItemViewHolder.title.setText(extendedDevice.getId() + " " + extendedDevice.getName());
                }
            }
        } else if (event.type.equals(Element.StructType.Device.toString())) {
            Device device = DataManager.getInstance().getDeviceConfig().get(event.deviceId);
            if (device != null) {
                if (product == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                    mItemViewHolder.source.setVisibility(View.VISIBLE);
                    mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());
                } else {
                    mItemViewHolder.title.setText(device.getId() + " " + device.getName());
                }
            }
        }

        String plateText = "";
        if (event.licensePlateNumber != null) {
            plateText = event.licensePlateNumber;
        }
        // A confidence of "0" is left out. Example: "ABC123" with "90" gives "ABC123 (90%)", with
        // "0" gives "ABC123", and no plate with "90" gives " (90%)".
        if (event.confidence != null && !event.confidence.equals("0")) {
            plateText = plateText + " (" + event.confidence + "%)";
        }
        // An empty result keeps the subheading cleared at the top of the method.
        if (plateText.length() > 0) {
            mItemViewHolder.subheading.setText(plateText);
        }


        event.setEventString(event.code);
        // Plate rows swap the generic recognized string for a plate-specific one; all other event
        // strings pass through unchanged.
        if (event.EventString == R.string.recognized)
            event.EventString = R.string.plate_recognized_search_result;
        mItemViewHolder.action.setText(mContext.getResources().getString(event.EventString));

        mItemViewHolder.time.setText(event.Time);
        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);
    }

    /**
     * Fills a face recognition row and, in card layout, loads a snapshot. Fetched face snapshots
     * are not stored by getSnapshot, so a cache miss fetches again on each bind.
     */
    private void FaceSearch(ItemViewHolder mItemViewHolder, final String DBIndex, int position) {
        final FaceEvent event = (FaceEvent) ((FaceSearchDBHelper) mDBHelper).getDataFromBeforeTable(DBIndex);
        setStatusIcon(mItemViewHolder.icon, event.code, "", "");
        mItemViewHolder.detail.setVisibility(View.GONE);
        mItemViewHolder.time.setText(event.Time);

        ProductInfo.ServerType product = DataManager.getInstance().getProductInfo().getProduct();
        Device device = DataManager.getInstance().getDevice(event.deviceId);
        // Only Cam and VideoServer use the site name as the title here; Onvif falls to the device
        // branch, unlike in ServerEventSearch.
        if (product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer) {
            mItemViewHolder.title.setText(DataManager.getInstance().getSitesListData().name);
        } else {
            String DeviceId = event.deviceId;
            if (product == ProductInfo.ServerType.CMS) {
                Source source = DataManager.getInstance().getSource(device.getSourceId());
                mItemViewHolder.source.setText(source.getId() + " " + source.getName());
                mItemViewHolder.source.setVisibility(View.VISIBLE);
                mItemViewHolder.title.setText(device.getDeviceId() + " " + device.getName());

            } else {
                mItemViewHolder.title.setText(DeviceId + " " + DataManager.getInstance().getDevice(DeviceId).getName());
            }
        }

        event.setEventString(event.code);
        mItemViewHolder.action.setText(mContext.getResources().getString(event.EventString));
        mItemViewHolder.subheading.setText("");
        // Builds the subheading from its parts: the number, then the name after a space, then the
        // rounded confidence with no space. Example: "7", "X" and "87.6" give "7 X(88%)".
        if (event.SubjectNumber != null) {
            mItemViewHolder.subheading.setText(event.SubjectNumber);
        }
        if (event.SubjectName != null) {
            if(mItemViewHolder.subheading.getText().toString().length() > 0) {
                mItemViewHolder.subheading.setText(mItemViewHolder.subheading.getText().toString() + " " + event.SubjectName);
            } else {
                mItemViewHolder.subheading.setText(event.SubjectName);
            }
        }
        if (event.Confidence != null) {
            // Confidence must parse as a float or this throws NumberFormatException;
            // Math.round(87.6f) gives 88.
            mItemViewHolder.subheading.setText(mItemViewHolder.subheading.getText().toString().concat("(" + Math.round(Float.parseFloat(event.Confidence)) + "%)"));
        }

        mItemViewHolder.itemView.setMinimumHeight(One_Cell_Hight);

        if (getItemViewType(position)==TYPE_ITEM_CARD) {
            ViewGroup.LayoutParams params = mItemViewHolder.snapshots.getLayoutParams();
            if (params.width != PIC_Width || params.height != PIC_Hight) {
                params.width = PIC_Width;
                params.height = PIC_Hight;
                mItemViewHolder.snapshots.setLayoutParams(params);
            }

            byte[] snapshot = mDBHelper.getSnapshotFromPortTable(event.deviceId, event.TimeInUTC);
            if (snapshot != null) {
                setImageBitamp(snapshot, mItemViewHolder.snapshots, mItemViewHolder.progressBars);
            } else {
                setImageBitamp(new byte[0], mItemViewHolder.snapshots, mItemViewHolder.progressBars);
                if(mItemViewHolder.asyncTask !=null && !mItemViewHolder.asyncTask.isCancelled()){
                    mItemViewHolder.asyncTask.cancel(true);
                }

                mItemViewHolder.asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return getSnapshot(event.deviceId, event.TimeInUTC, DBIndex);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // On failure or cancellation nothing is changed here, so the placeholder
                        // shown before the fetch stays visible.
                        if(!isCancelled() && bitmap!= null){
                            mItemViewHolder.snapshots.setImageBitmap(bitmap);
                            mItemViewHolder.progressBars.setVisibility(View.GONE);
                            mItemViewHolder.snapshots.setVisibility(View.VISIBLE);
                        }
                    }
                };
                mItemViewHolder.asyncTask.execute();
            }
        }
    }


    /**
     * Picks a row icon from the event code for each search type. Event and bookmark searches are
     * not handled here because they set their icons elsewhere. In the fixed mappings an unknown
     * code leaves drawable at 0, and setBackgroundResource(0) removes the background.
     */
    private void setStatusIcon(ImageView view, String eventCode, String io, String port) {
        if (mSearchType == SearchType.NetworkDIOSearch) {
            String check = "";
            String io_name = "";
            String io_state = "";
            if (io.equals("input")) {
                io_name = "DI";
            } else if (io.equals("output")) {
                io_name = "DO";
            }
            if (eventCode.equals("101")) {
                io_state = "On";
            } else if (eventCode.equals("102")) {
                io_state = "Off";
            }
            // The key has no spaces. Example: io "input", port "2", code "101" gives "DI2On",
            // which must match an entry in networkdio_event_list exactly.
            check = io_name + port + io_state;

            if (eventCode.equals("4")){
                check = "Network Recovery";
            } else if (eventCode.equals("5")){
                check = "Network Loss";
            }
            String eventList[] = mContext.getResources().getStringArray(R.array.networkdio_event_list);
            TypedArray iconList = mContext.getResources().obtainTypedArray(R.array.networkdio_event_icon_list);
            // The icon list is read in parallel with the event list; with no match the icon is
            // left unchanged and the TypedArray is still recycled.
            for (int i = 0; i < eventList.length; i++) {
                if (check.equals(eventList[i])) {
                    view.setBackgroundResource(iconList.getResourceId(i, 0));
                    iconList.recycle();
                    return;
                }
            }
            iconList.recycle();
        }else if(mSearchType == SearchType.CarParkSearch){
            int drawable = 0;
            if (eventCode.equals("101")) {
                drawable = R.drawable.search_result_park_iu_detection_2x;
            } else if (eventCode.equals("201")) {
                drawable = R.drawable.search_result_park_fire_engine_2x;
            } else if (eventCode.equals("300")) {
                drawable = R.drawable.search_result_park_intercom_2x;
            } else if (eventCode.equals("301")) {
                drawable = R.drawable.search_result_park_open_gate_manually_2x;
            } else if (eventCode.equals("302")) {
                drawable = R.drawable.search_result_park_open_gate_remotely_2x;
            } else if (eventCode.equals("400")) {
                drawable = R.drawable.search_result_park_stop_2x;
            } else if (eventCode.equals("500")) {
                drawable = R.drawable.search_result_park_tailgate_2x;
            }
            view.setBackgroundResource(drawable);
        }else if (mSearchType == SearchType.AccessControlSearch) {
            int drawable = 0;

            if (eventCode.equals("1101")) {
                drawable = R.drawable.search_result_access_allowed_2x;
            } else if (eventCode.equals("1102") || eventCode.equals("1103")) {
                drawable = R.drawable.search_result_access_denied_2x;
            } else if (eventCode.equals("1104")) {
                drawable = R.drawable.search_result_access_unknown_2x;
            } else if (eventCode.equals("1105")) {
                drawable = R.drawable.search_result_access_egress_2x;
            } else if (eventCode.equals("1106")) {
                drawable = R.drawable.search_result_access_duress_2x;
            } else if (eventCode.equals("1107")) {
                drawable = R.drawable.search_result_access_deniedtimezone_2x;
            } else if (eventCode.equals("1108")) {
                drawable = R.drawable.search_result_access_expiration_2x;
            } else if (eventCode.equals("1200")) {
                drawable = R.drawable.search_result_access_alarm_2x;
            } else if (eventCode.equals("1202")) {
                drawable = R.drawable.search_result_access_arm_2x;
            } else if (eventCode.equals("1203")) {
                drawable = R.drawable.search_result_access_disarm_2x;
            } else if (eventCode.equals("1002")) {
                drawable = R.drawable.search_result_access_start_2x;
            } else if (eventCode.equals("1003")) {
                drawable = R.drawable.search_result_access_stop_2x;
            } else if (eventCode.equals("1004") || eventCode.equals("4")) {
                drawable = R.drawable.search_result_access_network_recovery_2x;
            } else if (eventCode.equals("1005") || eventCode.equals("5")) {
                drawable = R.drawable.search_result_access_network_loss_2x;
            } else if (eventCode.equals("2000")) {
                drawable = R.drawable.search_result_access_interface_status_2x;
            }
            view.setBackgroundResource(drawable);
        }else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action)  {
            int drawable = 0;
            // Integer.valueOf throws NumberFormatException for a non-numeric code; 1104 and 1106
            // share one icon, and 1301 and 1302 share another.
            switch (Integer.valueOf(eventCode)) {
                case 1100:
                    drawable = R.drawable.search_result_pos_add_2x;
                    break;
                case 1101:
                    drawable = R.drawable.search_result_pos_remove_2x;
                    break;
                case 1102:
                    drawable = R.drawable.search_result_pos_quanity_change_2x;
                    break;
                case 1103:
                    drawable = R.drawable.search_result_pos_price_change_2x;
                    break;
                case 1104:
                    drawable = R.drawable.search_result_pos_amount_discount_2x;
                    break;
                case 1105:
                    drawable = R.drawable.search_result_pos_payment_2x;
                    break;
                case 1106:
                    drawable = R.drawable.search_result_pos_amount_discount_2x;
                    break;
                case 1111:
                    drawable = R.drawable.search_result_pos_completed_invoice_2x;
                    break;
                case 1112:
                    drawable = R.drawable.search_result_pos_void_invoice_2x;
                    break;
                case 1113:
                    drawable = R.drawable.search_result_pos_new_invoice_2x;
                    break;
                case 1114:
                    drawable = R.drawable.search_result_pos_resume_invoice_2x;
                    break;
                case 1115:
                    drawable = R.drawable.search_result_pos_suspend_invoice_2x;
                    break;
                case 1108:
                    drawable = R.drawable.search_result_pos_clock_in_2x;
                    break;
                case 1109:
                    drawable = R.drawable.search_result_pos_clock_out_2x;
                    break;
                case 1202:
                    drawable = R.drawable.search_result_pos_drawer_opened_2x;
                    break;
                case 1251:
                    drawable = R.drawable.search_result_pos_cash_count_2x;
                    break;
                case 1301:
                case 1302:
                    drawable = R.drawable.search_result_pos_discount_2x;
                    break;
                case 1312:
                    drawable = R.drawable.search_result_pos_cancel_promotion_2x;
                    break;
                case 1351:
                    drawable = R.drawable.search_result_pos_cash_in_2x;
                    break;
                case 1352:
                    drawable = R.drawable.search_result_pos_cash_out_2x;
                    break;
            }
            view.setBackgroundResource(drawable);
        } else if (mSearchType == SearchType.PlateSearch) {
            // Plate rows use one icon whatever the code.
            view.setBackgroundResource(R.drawable.search_result_lpr_2x);

        } else if (mSearchType == SearchType.FaceSearch) {
            int drawable = 0;
            if (eventCode.equals("100")) {
                drawable = R.drawable.search_result_camera_face_detection_2x;
            } else if (eventCode.equals("103")) {
                drawable = R.drawable.search_result_camera_face_identified_2x;
            } else if (eventCode.equals("102")) {
                drawable = R.drawable.search_result_camera_face_unidentified_2x;
            }
            view.setBackgroundResource(drawable);
        }
    }

    /**
     * Writes the shared static field, so it must be called before any detail button is tapped; the
     * last adapter to call it sets the manager for every instance.
     */
    public void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
    }
}
