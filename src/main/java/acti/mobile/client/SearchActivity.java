/*
 * Filters a list of user-defined entries from DataManager by the text typed in an EditText and
 * shows the matches in a RecyclerView. Tapping a match either opens or returns to a channel
 * preview screen, or shows a per-type dialog offering live view, playback and sending to a TV
 * wall. Typed text and results are stored in this activity's own intent in onPause and read back
 * in prepareData. Sending to a TV wall also uses the intent: device and stream ids are put there,
 * an XML request runs through XmlHandler, and onFinished reads the ids back to open TvWallList. A
 * Handler subclass runs keyboard hiding and loading dismissal from posted message codes.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.AsyTaskDelegate;
import acti.com.util.AsyTaskDelegate.AsyTaskListener;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.DataManager.Type;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.MapMatrixData;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.Adapter.SearchAdapter;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnItemClickListener;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is itself the listener for the search bar's touch, key, text and editor events, for
 * adapter item clicks, for XmlHandler completion and for dialog fragment returns, so all of these
 * callbacks reach the same fields.
 */
public class SearchActivity extends JActivity implements View.OnClickListener, OnItemClickListener, TextWatcher, OnActionFinishedListener, View.OnTouchListener, View.OnKeyListener, DialogFragmentReturnListener {
    private Context mContext;
    private InputMethodManager keyboardManager;
    private XmlHandler mXmlHandler;
    private EditText searchView;
    private TextView no_result_tx;
    /**
     * Created in initShow on the thread running onCreate, so posted messages are handled there;
     * sendMessage and onFinished post to it.
     */
    private MyHandler myHandler;
    private SearchAdapter mSearchAdapter;
    /**
     * Message codes dispatched by MyHandler.handleMessage; the three values must stay distinct
     * because the switch chooses its case by them.
     */
    private final int closeKeyboard = 0;
    private final int CreateDialogFragment = 1;
    private final int CANCEL_LOAGING = 2;
    private RecyclerView mRecyclerView;
    /**
     * Starts empty and is replaced in prepareData by DataManager's list, which may be null; while
     * it is null perFormSearch does nothing.
     */
    private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<>();
    /**
     * Current filtered results; onPause stores this list in the intent as "SearchViewList".
     */
    private ArrayList<UserDefinedItem> searchViewList;
    /**
     * Used only for its intrinsic width, which sets the size of the tap area for clearing in
     * onTouch.
     */
    private Drawable clear;
    /**
     * Read from the "isSearched" extra, and set to true when the keyboard's search or done action
     * runs with non-empty text.
     */
    private boolean isSearched;
    /**
     * Time in milliseconds of the last click accepted by isFastDoubleClick; 0 means no click yet.
     */
    private long lastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // Without a DataManager instance the activity closes before any view is wired, because
        // initShow and the search code call DataManager.getInstance().
        if (DataManager.isInstanceNull()) {
            finish();
        } else {
            initShow();
        }
    }

    /**
     * Wires the search bar, list, divider and clear icon, then loads data last; prepareData may
     * call setText, which runs a search, so the views and listeners must exist first.
     */
    private void initShow() {
        mContext = this;
        myHandler = new MyHandler();
        searchView = (EditText) findViewById(R.id.search_bar);
        searchView.setOnTouchListener(this);
        searchView.setOnKeyListener(this);
        searchView.addTextChangedListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.result_recyclerview);
        DividerItemDecoration decoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.new_phone_zero_divider_horizontal_gray));
        mRecyclerView.addItemDecoration(decoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        clear = getResources().getDrawable(R.drawable.ic_controls_search_clear);
        // Gives the clear drawable bounds equal to its own intrinsic size.
        clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
        no_result_tx = (TextView) findViewById(R.id.no_result_tx);
        // Defaults to false when the extra is absent.
        isSearched = getIntent().getBooleanExtra("isSearched", false);

        // The search or done key with non-empty text closes the keyboard, resets the
        // "FirstViewIndex" extra to 0 and searches. Both actions are reported as consumed even
        // when the text is empty, so the editor then takes no default action.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH  || actionId == EditorInfo.IME_ACTION_DONE) {
                    if(!searchView.getText().toString().equals("")){
                        UIAdjuster.closeKeyBoard(SearchActivity.this,searchView);
                        isSearched = true;
                        getIntent().putExtra("FirstViewIndex", 0);
                        perFormSearch();
                    }
                    consumed = true;
                }
                return consumed;
            }
        });
        // Must run after the listener setup above, since restoring text goes through onTextChanged
        // and perFormSearch.
        prepareData();
    }

    private void prepareData() {
        // This restores the text saved in onPause. setText fires onTextChanged, which searches
        // the real list loaded just before.
        userDefinedList = DataManager.getInstance().getSearchUserDefinedList(this);
        // The saved result list is read back only when there are entries to search.
        if (userDefinedList != null && userDefinedList.size() > 0) {
            searchViewList = (ArrayList<UserDefinedItem>) getIntent().getSerializableExtra("SearchViewList");
        }
        // If the restored text is non-empty, the search it triggers builds a new searchViewList
        // and replaces the list read just above.
        String text = getIntent().getStringExtra("SearchText");
        if (text != null) {
            searchView.setText(text);
            // Puts the cursor after the restored text, so further typing appends to it.
            searchView.setSelection(text.length());
        }
    }

    /**
     * Builds a new adapter on every call instead of updating the old one; dataList must not be
     * null. An empty list shows the no-result text.
     */
    private void setAdpateView(ArrayList<UserDefinedItem> dataList) {
        if (dataList.size() == 0) {
            no_result_tx.setVisibility(View.VISIBLE);
        } else {
            no_result_tx.setVisibility(View.GONE);
        }
        mSearchAdapter = new SearchAdapter(mContext, dataList);
        mSearchAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mSearchAdapter);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    /**
     * Searches only while the text is non-empty, so deleting the last character keeps the previous
     * results on screen; clearing through the clear icon is handled in onTouch.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            perFormSearch();
        }
    }

    /**
     * Matching is a case-insensitive substring test against the current search text. On CMS and
     * BKS, entries that match mark the source id they belong to in isOpen, and adapter-type-0
     * entries are decided only afterwards. On other products there is a single pass straight into
     * searchViewList. setIndex records each match's position in userDefinedList.
     */
    private void perFormSearch() {
        if (userDefinedList != null) {
            ArrayList<UserDefinedItem> candidates = new ArrayList<UserDefinedItem>();
            searchViewList = new ArrayList<UserDefinedItem>();
            // Indexed by source id minus one, so source ids must be positive integers no larger
            // than the largest id in the source config. Example: ids 1 to 8 give an array of
            // length 8, and id 3 uses index 2.
            boolean[] isOpen = new boolean[getMaxSourceId()];
            for (int i = 0; i < userDefinedList.size(); i++) {
                String entryText = userDefinedList.get(i).getName();
                if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS) {
                    // On CMS and BKS, adapter-type-0 entries are not matched against the text
                    // here. They are held in candidates and decided in the second pass, after isOpen is
                    // complete.
                    if (userDefinedList.get(i).getAdapterType() == 0) {
                        candidates.add(userDefinedList.get(i));
                    } else {
                        // Source entries are matched on "id name". Example: id "3" and name
                        // "Lobby" give "3 Lobby", which the query "3 lo" matches.
                        if (userDefinedList.get(i).getType() == Type.Source) {
                            entryText = userDefinedList.get(i).getId() + " " + entryText;
                        }
                        if (StringUtils.containsIgnoreCase(entryText, searchView.getText().toString())) {
                            // An element's own source id is used when it has one; otherwise a
                            // Source entry marks its own id. Example: a match whose element has
                            // source id "2" sets isOpen[1].
                            if(userDefinedList.get(i).getElement()!=null && userDefinedList.get(i).getElement().getSourceId()!=null) {
                                isOpen[Integer.parseInt(userDefinedList.get(i).getElement().getSourceId()) - 1] = true;
                            }else if (userDefinedList.get(i).getType()==Type.Source){
                                isOpen[Integer.parseInt(userDefinedList.get(i).getId()) - 1] = true;
                            }
                            // Only matched entries get setIndex here; adapter-type-0 candidates
                            // are added without it.
                            userDefinedList.get(i).setIndex(i);
                            candidates.add(userDefinedList.get(i));
                        }
                    }
                } else {
                    if (StringUtils.containsIgnoreCase(entryText, searchView.getText().toString())) {
                        userDefinedList.get(i).setIndex(i);
                        searchViewList.add(userDefinedList.get(i));
                    }
                }
            }
            // This second pass keeps an adapter-type-0 entry only if some matched entry marked its
            // source id in isOpen, so an entry with no matching entry under it drops out. Entries
            // are added in their order in candidates, so the original list order is kept.
            if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS) {
                for (UserDefinedItem data : candidates) {
                    if (data.getAdapterType() == 0) {
                        // An adapter-type-0 entry's own id is the source id it is checked against.
                        // Example: such an entry with id "2" is kept only if isOpen[1] was set in
                        // the first pass.
                        if (isOpen[Integer.parseInt(data.getId()) - 1]) {
                            searchViewList.add(data);
                        }
                    } else {
                        searchViewList.add(data);
                    }
                }
            }
            // Always replaces the adapter, so a search with no matches shows the no-result text.
            setAdpateView(searchViewList);
        }
    }

    /**
     * Parses each source id in the config as an int and returns the largest. An empty config
     * returns 0, which gives a zero-length isOpen array.
     */
    private int getMaxSourceId(){
        int maxId =0;
        for(String key :DataManager.getInstance().getSourceConfig().keySet()){
            Source source = DataManager.getInstance().getSourceConfig().get(key);
            if(Integer.parseInt(source.getId())>maxId){
                maxId= Integer.parseInt(source.getId());
            }
        }
        return maxId;
    }

    /**
     * Reuses an XmlHandler passed in the "XmlHandler" extra if there is one, shows loading while
     * it is still running, and registers this activity so onFinished receives its results.
     */
    public void onResume() {
        super.onResume();
        mXmlHandler = (XmlHandler) ((Activity) mContext).getIntent().getSerializableExtra("XmlHandler");
        if (mXmlHandler == null)
            mXmlHandler = new XmlHandler();
        setLoadingEnable(mXmlHandler.isRunning());
        mXmlHandler.setListener(this);
        // Shows the back and clear icons again whenever text is already present, for example after
        // the text was restored.
        if(searchView!=null && !searchView.getText().toString().equals("")){
            searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_controls_search_back, 0, R.drawable.ic_controls_search_clear, 0);
        }
    }

    /**
     * Stops any running XML request and stores the text and results in this activity's intent, so
     * prepareData can read them back when an onCreate later receives this same intent.
     */
    public void onPause() {
        super.onPause();
        if (mXmlHandler != null)
            mXmlHandler.stop();
        getIntent().putExtra("SearchText", searchView.getText().toString());
        getIntent().putExtra("SearchViewList", searchViewList);
    }

    /**
     * On Enter release, posts closeKeyboard. keyboardManager is set only once the search bar has
     * been touched, so before that nothing is posted. Returns false so the EditText still handles
     * the key itself.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyboardManager != null && keyboardManager.isActive()) {
                    sendMessage(closeKeyboard);
                }
            }
        }
        return false;
    }

    public void onClick(View v) {
        isFastDoubleClick();

    }

    /**
     * Click data of any type other than UserDefinedItem is ignored.
     */
    @Override
    public void onItemClickListener(Object data, int position) {
        if (data instanceof UserDefinedItem) {
            UserDefinedItem item = (UserDefinedItem) data;
            Log.e("tester", "data:"+item.getType());
            triggerListIntent(item, position);
        }
    }


    /**
     * Returns true when the previous accepted click was less than 1000 ms ago. lastClickTime moves
     * only on a false result, so gaps are measured from the last accepted click. Example: clicks
     * at 1000, 1500 and 2100 ms return false, true and false, because 2100 is 1100 ms after 1000.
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
     * Shows loading, prepares DataManager's device list off the UI thread, then on completion
     * hides loading and either navigates or opens the action dialog for the entry's type.
     */
    private void triggerListIntent(UserDefinedItem item, int position) {
        new AsyTaskDelegate(new AsyTaskListener() {
            @Override
            public void preExcutes() {
                showLoading();
            }

            @Override
            public void doInBackgrounds() {
                // For DI, DO, Reader and PlateCamera the element must be an Item; its parent's id
                // and the entry's id are passed. Every other type passes the entry's id together
                // with the entry.
                if (item.getType() == Type.DI || item.getType() == Type.DO || item.getType() == Type.Reader || item.getType() == Type.PlateCamera) {
                    DataManager.getInstance().setDevicesList(item.getType(), ((Item) item.getElement()).getParent().getId(), item.getId());
                } else {
                    DataManager.getInstance().setDevicesList(item.getType(), item.getId(), item);
                }
            }

            @Override
            public void onPostExecutes() {
                cancelLoading();
                // When no ChannelPreviewActivity or OverviewListMode is running, All, View and
                // Source entries open a new preview with request code 0, passing the view or
                // source id to match the type.
                if (!AppManager.hasActivity(ChannelPreviewActivity.class) && !AppManager.hasActivity(OverviewListMode.class)) {
                    Intent intent = new Intent(mContext, ChannelPreviewActivity.class);
                    intent.putExtra("Title", item.getName());
                    intent.putExtra("UserDefinedItem", item);
                    if (item.getType() == Type.All) {
                        startActivityForResult(intent, 0);
                    } else if (item.getType() == Type.View) {
                        intent.putExtra("ViewId", item.getId());
                        startActivityForResult(intent, 0);
                    } else if (item.getType() == Type.Source) {
                        intent.putExtra("SourceId", item.getId());
                        startActivityForResult(intent, 0);
                    } else {
                        onClick(item.getType(), item);
                    }
                } else {
                    // When a preview screen is already running, All, View and Source entries are
                    // sent back to it as a RESULT_OK intent and this activity finishes. Every
                    // other type goes to the action dialog instead.
                    if (item.getType() == Type.All || item.getType() == Type.View || item.getType() == Type.Source) {
                        Intent backIntent = new Intent();
                        if (item.getType() == Type.View) {
                            backIntent.putExtra("ViewId", item.getId());
                        }
                        else if (item.getType() == Type.Source) {
                            backIntent.putExtra("SourceId", item.getId());
                        }
                        backIntent.putExtra("UserDefinedItem", item);
                        setResult(RESULT_OK, backIntent);
                        finish();
                    } else {
                        onClick(item.getType(), item);
                    }
                }
            }
        }).execute();

    }

    /**
     * Builds labels and enabledArray in step, so index i in one always matches index i in the
     * other. Choices are told apart by comparing the chosen label's text with the string
     * resources, not by position. "Send to TV wall" is offered only on CMS when JUtil reports a TV
     * wall list.
     */
    public void onClick(final DataManager.Type type, final UserDefinedItem data) {
        SingleDialog singleDialog = new SingleDialog(mContext);
        final ArrayList<String> labels = new ArrayList<String>();
        ArrayList<Boolean> enabledArray = new ArrayList<Boolean>();
        if (type == DataManager.Type.Device) {
            final Device device = (Device) data.getElement();
            labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
            enabledArray.add(device.getDevicePermission().getLive());
            labels.add(mContext.getResources().getString(R.string.playback));
            // Playback stays enabled on ERCServer even without the device's playback permission.
            if (!device.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ServerType.ERCServer) {
                enabledArray.add(false);
            } else {
                enabledArray.add(true);
            }
            if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                enabledArray.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
            }
            // On BKS no dialog is shown; playback opens directly with loading shown.
            if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS) {
                showLoading();
                goToLiveView(DetailView.Mode.Playback.ordinal(), data);
            } else {
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), enabledArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An index outside the label list does nothing beyond closing the dialog.
                        if (which < 0 || which >= labels.size())
                            return;
                        String label = labels.get(which);
                        if (label.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                            showLoading();
                            goToLiveView(DetailView.Mode.Live.ordinal(), data);
                        } else if (label.equals(mContext.getResources().getString(R.string.playback))) {
                            showLoading();
                            goToLiveView(DetailView.Mode.Playback.ordinal(), data);
                        } else if (label.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                            // The device id and its default live stream are put in the intent
                            // here; onFinished reads both back after the TV wall setting request
                            // completes.
                            DataManager.getInstance().setTVWallData(device, DisplayMode.Camera);
                            ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", device.getId());
                            ((Activity) mContext).getIntent().putExtra("StreamId", device.getDefaultLive());
                            getTvWallSettingXml();
                        }
                    }
                });
            }
        } else if (type == DataManager.Type.Door || type == DataManager.Type.NetworkDIO || type == DataManager.Type.LicensePlate) {
            final ExtendedDevice extendedDevice = (ExtendedDevice) data.getElement();
            // Only these four extended device types get a dialog; for any other extended type
            // nothing is shown.
            if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                enabledArray.add(extendedDevice.getExtendedDevicePermission().Live);
                labels.add(mContext.getResources().getString(R.string.playback));
                enabledArray.add(extendedDevice.getExtendedDevicePermission().Playback);
                if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                    labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                    enabledArray.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
                }
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), enabledArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which < 0 || which >= labels.size())
                            return;
                        String label = labels.get(which);
                        if (label.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                            goToLiveView(DetailView.Mode.Live.ordinal(), data);
                        } else if (label.equals(mContext.getResources().getString(R.string.playback))) {
                            goToLiveView(DetailView.Mode.Playback.ordinal(), data);
                        } else if (label.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                            // Extended devices are sent in Event mode with no stream id.
                            DataManager.getInstance().setTVWallData(extendedDevice, DisplayMode.Event);
                            ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", extendedDevice.getId());
                            ((Activity) mContext).getIntent().putExtra("StreamId", (String) null);
                            getTvWallSettingXml();
                        }
                    }
                });
            }
        } else if (type == DataManager.Type.DI || type == DataManager.Type.DO || type == DataManager.Type.Reader || type == DataManager.Type.PlateCamera) {

            final Item item = (Item) data.getElement();
            // The PlateCamera case is checked through the DataManager type, while the other cases
            // use the item's own type.
            if (item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO || item.getItemType() == ItemType.Station || item.getItemType() == ItemType.Reader || type == DataManager.Type.PlateCamera) {
                labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                enabledArray.add(item.getParent().getExtendedDevicePermission().Live);
                labels.add(mContext.getResources().getString(R.string.playback));
                enabledArray.add(item.getParent().getExtendedDevicePermission().Playback);

                if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                    labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));

                    // Derives the mode used for the TV wall: Map becomes Event, and Camera becomes
                    // Event when there is no linked device or DataManager does not know the first
                    // one. Example: a Camera default with an empty linked list becomes Event, so
                    // the check below skips the linked device's permission.
                    DisplayMode defaultDisplayMode = item.getDefaultDisplayMode();
                    if (defaultDisplayMode == DisplayMode.Map) {
                        defaultDisplayMode = DisplayMode.Event;
                    } else if (defaultDisplayMode == DisplayMode.Camera) {
                        if (item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null) {
                            defaultDisplayMode = DisplayMode.Event;
                        }
                    }

                    // If the mode is still Camera, the first linked device's live permission is
                    // also required, besides TV wall permission and the parent's live permission.
                    enabledArray.add(JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live && (defaultDisplayMode != DisplayMode.Camera || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id).getDevicePermission().getLive()));
                }
                singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), enabledArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which < 0 || which >= labels.size())
                            return;
                        String label = labels.get(which);
                        if (label.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                            goToLiveView(DetailView.Mode.Live.ordinal(), data);
                        } else if (label.equals(mContext.getResources().getString(R.string.playback))) {
                            goToLiveView(DetailView.Mode.Playback.ordinal(), data);
                        } else if (label.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                            // The mode is derived again at click time by the same rules. A stream
                            // id is taken from the first linked device's default live stream only
                            // when the mode stays Camera; otherwise it remains null.
                            String streamId = null;
                            DisplayMode originDefaultDisplayMode = item.getDefaultDisplayMode();
                            if (originDefaultDisplayMode == DisplayMode.Map) {
                                originDefaultDisplayMode = DisplayMode.Event;
                            } else if (originDefaultDisplayMode == DisplayMode.Camera) {
                                if (item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null) {
                                    originDefaultDisplayMode = DisplayMode.Event;
                                }
                            }

                            if (originDefaultDisplayMode == DisplayMode.Camera) {
                                streamId = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id).getDefaultLive();
                            }
                            DataManager.getInstance().setTVWallData(item, originDefaultDisplayMode);
                            ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", item.getId());
                            ((Activity) mContext).getIntent().putExtra("StreamId", streamId);
                            getTvWallSettingXml();
                        }
                    }
                });
            }
        } else if (type == DataManager.Type.POS) {
            final POS pos = (POS) data.getElement();
            labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
            enabledArray.add(pos.getPOSPermission().Live);
            labels.add(mContext.getResources().getString(R.string.playback));
            enabledArray.add(pos.getPOSPermission().Playback);
            if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                // The default comes from the POS itself, with the same Map and Camera fallback
                // rules as for items.
                DisplayMode defaultDisplayMode = pos.getDefaultDisplayMode();
                if (defaultDisplayMode == DisplayMode.Map) {
                    defaultDisplayMode = DisplayMode.Event;
                } else if (defaultDisplayMode == DisplayMode.Camera) {
                    if (pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null) {
                        defaultDisplayMode = DisplayMode.Event;
                    }
                }
                // Same rule as for items: a Camera mode also needs the first linked device's live
                // permission.
                enabledArray.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live && (defaultDisplayMode != DisplayMode.Camera || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id).getDevicePermission().getLive()));
            }
            singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), enabledArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which < 0 || which >= labels.size())
                        return;
                    String label = labels.get(which);
                    if (label.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                        goToLiveView(DetailView.Mode.Live.ordinal(), data);
                    } else if (label.equals(mContext.getResources().getString(R.string.playback))) {
                        goToLiveView(DetailView.Mode.Playback.ordinal(), data);
                    } else if (label.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                        // Derives the mode again at click time by the same rules, and takes a
                        // stream id only for Camera.
                        String streamId = null;
                        DisplayMode defaultDisplayMode = pos.getDefaultDisplayMode();
                        if (defaultDisplayMode == DisplayMode.Map) {
                            defaultDisplayMode = DisplayMode.Event;
                        } else if (defaultDisplayMode == DisplayMode.Camera) {
                            if (pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null) {
                                defaultDisplayMode = DisplayMode.Event;
                            }
                        }
                        if (defaultDisplayMode == DisplayMode.Camera) {
                            streamId = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id).getDefaultLive();
                        }
                        DataManager.getInstance().setTVWallData(pos, defaultDisplayMode);
                        ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", pos.getId());
                        ((Activity) mContext).getIntent().putExtra("StreamId", streamId);
                        getTvWallSettingXml();
                    }
                }
            });
        } else if (type == DataManager.Type.GoogleMap) {
            // In Tracking mode the options and their enabled flags come from the tracked element's
            // struct type. Other Google map modes enable live and playback without any permission
            // check.
            final GoogleMapView googleMapView = (GoogleMapView) data.getElement();
            if (googleMapView.getGoogleMapMode() == GoogleMapMode.Tracking) {
                Element trackingTarget = googleMapView.getTrackingTarget();
                if (trackingTarget.getStructType() == StructType.Device) {
                    Device device = (Device) trackingTarget;
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    enabledArray.add(device.getDevicePermission().getLive());
                    labels.add(mContext.getResources().getString(R.string.playback));
                    if (!device.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ServerType.ERCServer) {
                        enabledArray.add(false);
                    } else {
                        enabledArray.add(true);
                    }
                    if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                        labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                        enabledArray.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
                    }
                } else if (trackingTarget.getStructType() == StructType.ExtendedDevice) {
                    final ExtendedDevice extendedDevice = (ExtendedDevice) trackingTarget;
                    if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                        labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        enabledArray.add(extendedDevice.getExtendedDevicePermission().Live);
                        labels.add(mContext.getResources().getString(R.string.playback));
                        enabledArray.add(extendedDevice.getExtendedDevicePermission().Playback);
                        if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                            labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                            enabledArray.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
                        }
                    }
                } else if (trackingTarget.getStructType() == StructType.Item) {
                    final Item item = (Item) trackingTarget;
                    // Unlike the Item branch above, PlateCamera is matched here through the item's
                    // own type.
                    if (item.getItemType() == ItemType.DO || item.getItemType() == ItemType.DI || item.getItemType() == ItemType.Station || item.getItemType() == ItemType.Reader || item.getItemType() == ItemType.PlateCamera) {
                        labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                        enabledArray.add(item.getParent().getExtendedDevicePermission().Live);
                        labels.add(mContext.getResources().getString(R.string.playback));
                        enabledArray.add(item.getParent().getExtendedDevicePermission().Playback);
                        if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                            labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                            enabledArray.add(JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live);
                        }
                    }
                } else if (trackingTarget.getStructType() == StructType.POS) {
                    final POS pos = (POS) trackingTarget;
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    enabledArray.add(pos.getPOSPermission().Live);
                    labels.add(mContext.getResources().getString(R.string.playback));
                    enabledArray.add(pos.getPOSPermission().Playback);
                    if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                        labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                        enabledArray.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live);
                    }
                }else if(trackingTarget.getStructType() == StructType.Source){
                    labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                    enabledArray.add(DataManager.getInstance().getServerPermission().PermitLive == 1);
                    labels.add(mContext.getResources().getString(R.string.playback));
                    enabledArray.add(DataManager.getInstance().getServerPermission().PermitPlayback == 1);

                    if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                        labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                        enabledArray.add(JUtil.hasTvWallPermission() && DataManager.getInstance().getServerPermission().PermitLive == 1);
                    }
                }
            } else {
                labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
                enabledArray.add(true);

                labels.add(mContext.getResources().getString(R.string.playback));
                enabledArray.add(true);

                if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                    labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                    enabledArray.add(JUtil.hasTvWallPermission());
                }
            }
            singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), enabledArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which < 0 || which >= labels.size())
                        return;
                    String label = labels.get(which);
                    if (label.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {

                        // The Google map view opens with the mode chosen here; sending to a TV
                        // wall uses the map in Map mode.
                        goToGoogleMapView(data, DetailView.Mode.Live.ordinal());
                    } else if (label.equals(mContext.getResources().getString(R.string.playback))) {
                        goToGoogleMapView(data, DetailView.Mode.Playback.ordinal());
                    } else if (label.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                        DataManager.getInstance().setTVWallData(googleMapView, DisplayMode.Map);
                        ((Activity) mContext).getIntent().putExtra("TVWallDeviceId", "1");
                        getTvWallSettingXml();
                    }
                }
            });
        } else if (type == DataManager.Type.Map) {
            // Maps offer only live view and, on CMS with a TV wall list, sending to a TV wall.
            final Map map = (Map) data.getElement();
            labels.add(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr));
            enabledArray.add(true);

            if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
                labels.add(mContext.getResources().getString(R.string.send_to_tv_wall));
                enabledArray.add(JUtil.hasTvWallPermission());
            }
            singleDialog.showListDialog(R.string.ListAlertDialogTitle, labels.toArray(new String[0]), enabledArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which < 0 || which >= labels.size())
                        return;
                    String label = labels.get(which);
                    if (label.equals(mContext.getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                        goToMapView(data);
                        // MapMatrixData's first-in flag is set right after the map view is
                        // started.
                        MapMatrixData.getInstance().setIsFirstIn(true);
                    } else if (label.equals(mContext.getResources().getString(R.string.send_to_tv_wall))) {
                        DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
                        getIntent().putExtra("TVWallDeviceId", map.getId());
                        getTvWallSettingXml();
                    }
                }
            });
        }

    }

    /**
     * Shows loading and builds the TV wall setting URL from the login host and port, with the
     * login account and password. The result arrives in onFinished. mXmlHandler is set in
     * onResume, which must have run first.
     */
    public void getTvWallSettingXml() {
        setLoadingEnable(true);
        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData data = DataManager.getInstance().getSitesListData();
        String url = UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort);
        action.setCMSSourceParameter(url, data.LoginAccount, data.LoginPassword, this);
        mXmlHandler.start(action);
    }

    /**
     * Clears DataManager's single channel setting list before opening DetailView with the given
     * mode and the entry's view and source ids, using request code 2. This activity's intent must
     * carry extras, because getExtras() is read directly; "addViewSelect" is set when a
     * "titleName" extra exists.
     */
    private void goToLiveView(int mode, UserDefinedItem item) {
        DataManager.getInstance().setSingleChannelSettingList(null);
        Intent intent = new Intent(mContext, DetailView.class);
        intent.putExtra("Mode Index", mode);
        intent.putExtra("noOverView", true);
        intent.putExtra("ViewId", item.getViewId());
        intent.putExtra("SourceId", item.getSourceId());
        if (((Activity) mContext).getIntent().getExtras().getString("titleName") != null) {
            intent.putExtra("addViewSelect", 1);
        }
        ((Activity) mContext).startActivityForResult(intent, 2);
    }

    /**
     * "Current Page" is passed only when the entry has a view id and its element is found in that
     * view's child list. The map's name and id always go in a bundle; request code 1.
     */
    private void goToMapView(UserDefinedItem item) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(mContext, MapLiveView.class);
        int currentPage = -1;

        String viewId = item.getViewId();
        if (viewId != null) {
            currentPage = getChildListIndex(viewId, item.getElement());
            if (currentPage != -1) {
                intent.putExtra("Current Page", currentPage);
            }
        }
        bundle.putString("mapTitle", item.getElement().getName());
        bundle.putString("mapId", item.getElement().getId());
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * The source id comes from this activity's intent, not from the entry. The view id is passed
     * even when it is null, and "Current Page" only when a match is found.
     */
    private void goToGoogleMapView(UserDefinedItem item, int mode) {
        Intent intent = new Intent(mContext, GoogleMapOnView.class);
        int currentPage = -1;
        String viewId = item.getViewId();

        if (viewId != null) {
            currentPage = getChildListIndex(viewId, item.getElement());
            if (currentPage != -1) {
                intent.putExtra("Current Page", currentPage);
            }
        }
        intent.putExtra("Mode Index", mode);
        intent.putExtra("ViewId", viewId);
        intent.putExtra("SourceId", getIntent().getStringExtra("SourceId"));
        startActivityForResult(intent, 1);
    }

    /**
     * Returns the position of element in the view's child list, or -1. Google map elements are
     * compared with equals; others must match on id, name and struct type. getView(viewId) must
     * not return null. Example: a child at index 4 with the same id, name and type returns 4.
     */
    private int getChildListIndex(String viewId, Element element) {
        for (int i = 0; i < DataManager.getInstance().getView(viewId).getChildList().size(); i++) {
            Element ele = DataManager.getInstance().getView(viewId).getChildList().get(i).getElement();
            if (ele != null && element.getStructType() == StructType.GoogleMap && ele.getStructType() == StructType.GoogleMap) {
                if (((GoogleMapView) element).equals(((GoogleMapView) ele))) {
                    return i;
                }
            } else if (ele == null || ele.getId() == null || element.getId() == null) {
                // nothing to compare against, skip this child
            } else {
                if (ele.getId().equals(element.getId())
                        && ele.getName().equals(element.getName())
                        && ele.getStructType() == element.getStructType()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Maps a flag onto showLoading or cancelLoading.
     */
    private void setLoadingEnable(boolean enable) {
        if (!enable) {
            cancelLoading();
        } else {
            showLoading();
        }
    }


    /**
     * Only TV wall setting results are handled. On success the ids stored in the intent before the
     * request are packed into TvWallIntentData, a message hides loading and TvWallList opens with
     * request code 0. On failure a message hides loading and shows an error.
     */
    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object result) {
        if (type == XmlHandler.XmlType.TVWallSetting) {
            Message msg = new Message();
            if (isSuccess) {
                TvWallIntentData data = new TvWallIntentData();
                data.fromActivity = TvWallSettingPlace.OverView;
                data.deviceIdInCMS = ((Activity) mContext).getIntent().getStringExtra("TVWallDeviceId");
                data.streamId = ((Activity) mContext).getIntent().getStringExtra("StreamId");
                data.hasDisplayMode = true;
                Bundle b = new Bundle();
                b.putParcelable("TVWall Data", data);

                msg.what = CreateDialogFragment;
                msg.setData(b);
                myHandler.sendMessage(msg);
                Intent intent = new Intent(this, TvWallList.class);
                intent.putExtra("TVWall Data", data);
                startActivityForResult(intent,0);
            } else {
                msg.what = CANCEL_LOAGING;
                myHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onFinish() {
    }

    /**
     * Runs on the thread that created it in initShow, so the keyboard, loading and error dialog
     * calls below run on that thread.
     */
    private class MyHandler extends Handler {
        public void stop() {
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case closeKeyboard:
                    if (keyboardManager != null) {
                        // Hides the keyboard using the window token of the activity's content
                        // root.
                        keyboardManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                    }
                    break;
                // A successful TV wall request only needs loading hidden here; TvWallList itself
                // is started in onFinished.
                case CreateDialogFragment:
                    setLoadingEnable(false);
                    break;
                case CANCEL_LOAGING:
                    setLoadingEnable(false);
                    showErrorMessage(getString(R.string.loginFailErrorTitle), getResources().getString(R.string.unable_to_retrieve_tv_wall_list), null);
                    break;
            }
        }
    }

    /**
     * Any touch on the search bar shows the back and clear icons and gets the keyboard service. A
     * release counts for clearing if it lies in the right edge region, which is as wide as the
     * clear icon plus the right padding. Example: with width 600, right padding 20 and icon width
     * 48, any x above 532 counts. A release on the left icon, compared in raw screen X, closes the
     * activity. Returns false so the EditText still handles the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.search_bar) {
            searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_controls_search_back, 0, R.drawable.ic_controls_search_clear, 0);
            keyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Index 2 is the right-hand compound drawable, which was set just above.
            if (searchView.getCompoundDrawables()[2] == null)
                return false;
            if (event.getAction() != MotionEvent.ACTION_UP)
                return false;
            Drawable drawable = searchView.getCompoundDrawables()[0];
            if (event.getX() > searchView.getWidth() - searchView.getPaddingRight() - clear.getIntrinsicWidth()) {
                if (searchView.getText().length() > 0) {
                    // Emptying the text fires onTextChanged with length 0, which does not search,
                    // so the results are reset by hand below.
                    searchView.setText("");
                    searchViewList = new ArrayList<>();
                    setAdpateView(searchViewList);
                    // Runs after setAdpateView, which shows the no-result text for an empty list;
                    // an empty search field shows a blank list without that message.
                    no_result_tx.setVisibility(View.GONE);
                } else {
                    // With nothing left to clear, the clear icon is removed and the keyboard is
                    // hidden.
                    searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_controls_search_back, 0, 0, 0);
                    if (keyboardManager != null && keyboardManager.isActive()) {
                        sendMessage(closeKeyboard);
                    }
                }
            } else if (drawable != null) {
                // Raw screen X is compared with the view's left edge plus the icon's width and the
                // left padding.
                if (event.getRawX() <= searchView.getLeft() + drawable.getBounds().width() + searchView.getPaddingLeft()) {
                    finish();
                }
            }
        }
        return false;
    }

    /**
     * Posts a message carrying only a code to MyHandler.
     */
    private void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        myHandler.sendMessage(msg);
    }

    @Override
    public void onDialogFragmentReturnListener(String tag, Intent intent) {
        // When the TV wall list dialog fragment returns, loading is cancelled on
        // DialogFragmentManager's current fragment.
        if(tag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
            DialogFragmentManager.getInstance().getuCrrentCommonFragment().cancelLoading();
        }
    }
}
