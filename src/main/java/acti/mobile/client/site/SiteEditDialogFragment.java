/*
 * Runs the form for adding a new site or editing a stored one. Fields come from the fragment
 * arguments, from the site database row named by SITE_ID, or from a saved-state bundle after
 * recreation, and setLayout then shows or hides rows to suit the chosen server type. The detect
 * button starts a chain of probes: product info, camera system info, ZNR device info, then the
 * ONVIF services, device information and media profiles requests. Each failure starts the next
 * probe, and MyHandler turns the final outcome into layout changes or error messages. Apply
 * validates the fields, checks for duplicates and hands off to NotificationHandler, whose
 * callbacks insert or update the row and finish the activity. Status selects adding or editing
 * throughout, and a preferences file named EditShare records which field had focus across
 * recreation.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.CommonFragment;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.ListDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.VideoServer;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.NotificationRegisteredListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.view.ClearableEditText;
import acti.xml.action.CamSystemInfoAction;
import acti.xml.action.ProductionInfoAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrDeviceInfoAction;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.util.HashMap;

/**
 * One object receives view clicks, list-dialog picks, XML action results, clearable-text edits,
 * notification-registration results and ONVIF request results. All of these callbacks read and
 * write the same fields, so the form's state depends on the order in which they arrive.
 */
public class SiteEditDialogFragment extends CommonFragment implements View.OnClickListener, OnActionFinishedListener, ClearableEditTextListener, NotificationRegisteredListener, DialogInterface.OnClickListener, OnvifRequestListener {

    /**
     * mOldServerType is the type the form was loaded with: MediaServer for a new site, or the
     * stored type when editing. serverType is the current choice. setLayout compares a new type
     * against mOldServerType to decide whether to uncheck the notification switch.
     */
    private ProductInfo.ServerType mOldServerType, serverType;
    private TextView product, type, channel, apply, detect, mProtocol, editTextModeTitle;
    private ClearableEditText name, host, port, timeout, account, password, mURI;
    private RelativeLayout typeFrame, channelFrame, localFrame, sslFrame, mNotificationFrame, mProtocolFrame, mURIFrame, mainFrame, mtitle_frame;
    private RelativeLayout detect_rl;
    private ImageView back;
    private Switch local, sslSwitch, mReceiveButton;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private String[] typeItem, channelList, mProtocolItem;
    private ScrollView mScrollView;
    /**
     * Records which list dialog was opened last: 1 for type, 2 for channel, 3 for protocol. The
     * one DialogInterface onClick uses it to decide how to read the picked index. Being static, it
     * holds one value for the whole class.
     */
    private static int dialogShow;
    /**
     * Status true means adding a new site and false means editing. mIsSuccessApply decides the
     * result code set in finish. isInitFinished gates the type reset in afterTextChanged.
     * mOldIsReceived is the notification flag as stored.
     */
    private boolean mIsSuccessApply, Status, isInitFinished, mOldIsReceived;
    private int dataCount;
    /**
     * The mOld values hold the row as loaded and are passed to applyForUpdate next to the edited
     * values. tempSiteID is null while adding, and beforeAccount is the account text from before
     * the latest edit.
     */
    private String beforeAccount, tempSiteID, mOldHost, mOldPort, mOldName, mOldAccount, beforePort, mOldTypeId, beforeHost, mSubscriptionArn, detectErrorCode;
    /**
     * These are the two message codes that MyHandler switches on: a finished detection, or a
     * failed one whose code travels in the message data.
     */
    private final int Success = 0, Cancel_Loading = 1;
    private MyHandler mMyHandler;
    /**
     * Protocol code stored in the PROTOCOL column. As setLayout maps it: 0 hides the protocol row,
     * 1 is TCP, 2 is RTP/RTSP UDP and 3 is RTP/RTSP TCP.
     */
    private byte mProtocolType;
    private Context mContext;
    private XmlHandler mXmlHandler;
    private SiteDBHelper mSiteDBHelper;
    private TextView mReceiveText, mNotificationText;
    private boolean mIsReceived;
    private NotificationHandler mNotificationHandler;

    public SiteEditDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this fragment with ListDialog through a static call, so that picks from any
        // list dialog shown later arrive in onClick(DialogInterface, int).
        ListDialog.setOnClickListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.site_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mContext = getActivity();
        // prefs and editor are assigned before super.onActivityCreated runs. reSetFocusStatus
        // writes through editor without creating one, so editor must exist by the time
        // onFirstTimeLaunched calls it.
        prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
        editor = prefs.edit();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFirstTimeLaunched() {
        super.onFirstTimeLaunched();
        // Without a DataManager instance the activity is closed at once, and none of the views,
        // handlers or helpers below are set up.
        if (DataManager.isInstanceNull()) {
            getActivity().finish();
        } else {
            mContext = getActivity();
            // A fresh launch marks only the name field as focused, so a later restore puts the
            // cursor on the name field.
            reSetFocusStatus();
            mNotificationHandler = NotificationHandler.getInstance();
            mNotificationHandler.init(mContext);
            mNotificationHandler.setRegisteredListener(this);
            mNotificationHandler.setBaseView(this);
            mIsSuccessApply = false;
            mMyHandler = new MyHandler();
            mSiteDBHelper = new SiteDBHelper(mContext);
            // Passing null makes initShow take its data from getArguments alone: add mode when
            // STATUS is true, otherwise the database row for SITE_ID.
            initShow(null);
        }
    }

    /**
     * Repeats the setup of onFirstTimeLaunched, but passes the saved state so initShow restores
     * from SaveBundle. It then moves focus back to the field flagged in EditShare. The flags are
     * checked in order, so if more than one were true, the last one checked keeps the focus.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        mContext = getActivity();
        mNotificationHandler = NotificationHandler.getInstance();
        mNotificationHandler.init(mContext);
        mNotificationHandler.setRegisteredListener(this);
        mNotificationHandler.setBaseView(this);
        mIsSuccessApply = false;
        mMyHandler = new MyHandler();
        mSiteDBHelper = new SiteDBHelper(mContext);
        initShow(savedInstanceState);
        prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
        editor = prefs.edit();
        if (prefs.getBoolean("name", false))
            name.getEditText().requestFocus();
        if (prefs.getBoolean("host", false))
            host.getEditText().requestFocus();
        if (prefs.getBoolean("port", false))
            port.getEditText().requestFocus();
        if (prefs.getBoolean("timeout", false))
            timeout.getEditText().requestFocus();
        if (prefs.getBoolean("account", false))
            account.getEditText().requestFocus();
        if (prefs.getBoolean("password", false))
            password.getEditText().requestFocus();
        // Turns focus recording back on, so the next onSaveState stores which field is focused.
        // onDestroyView turns it off.
        editor.putBoolean("EditFocusBoolen", true).commit();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Every key here is read back by initShow's restore branch. isRotation is the marker that
        // sends initShow down that branch instead of reloading the database row.
        Bundle SaveBundle = new Bundle();
        SaveBundle.putBoolean("STATUS", Status);
        SaveBundle.putString("ActiStream", name.getText().toString());
        SaveBundle.putString("ServerType", name.getText().toString());
        SaveBundle.putString("NAME", name.getText().toString());
        SaveBundle.putString("HOST", host.getText().toString());
        SaveBundle.putString("PORT", port.getText().toString());
        SaveBundle.putString("TIMEOUT", timeout.getText().toString());
        SaveBundle.putString("ACCOUNT", account.getText().toString());
        SaveBundle.putString("PASSWORD", password.getText().toString());
        SaveBundle.putString("VIDEO_SERVER_SELECT", channel.getText().toString());
        SaveBundle.putString("SUBSCRIPTIONARN", mSubscriptionArn);
        SaveBundle.putBoolean("ISRECEIVED", mIsReceived);
        SaveBundle.putByte("PROTOCOL_TYPE", mProtocolType);
        SaveBundle.putString("URI", mURI.getText().toString());
        SaveBundle.putBoolean("SSL", sslSwitch.isChecked());
        if (channelList != null) {
            // The channel count is saved as text, e.g. "4" for a four-channel list, and parsed
            // back with Integer.valueOf. Nothing is saved when setLayout has not yet built a
            // channel list.
            SaveBundle.putString("VIDEO_SERVER_CHANNELS", String.valueOf(channelList.length));
        }
        // Saved in the same form as the TYPE_ID database column: the type's string form, a slash,
        // then true or false for the local switch. initShow later checks this text for "true" to
        // restore the switch.
        SaveBundle.putString("TYPE_ID", serverType + "/" + String.valueOf(local.isChecked()));
        SaveBundle.putBoolean("isRotation", true);
        // enableButton changes detect and apply together, so whether detect is enabled stands for
        // whether apply is available.
        SaveBundle.putBoolean("isApply", detect.isEnabled());
        if (tempSiteID != null)
            SaveBundle.putString("SITE_ID", tempSiteID);
        outState.putBundle("SaveBundle", SaveBundle);
        // The text fields are looked up again before their focus is read. The focus flags are
        // written only while EditFocusBoolen is true; onDestroyView clears it, so later saves
        // leave the stored flags as they are.
        name = (ClearableEditText) findViewById(R.id.name_edit);
        host = (ClearableEditText) findViewById(R.id.host_edit);
        port = (ClearableEditText) findViewById(R.id.port_edit);
        timeout = (ClearableEditText) findViewById(R.id.timeout_edit);
        account = (ClearableEditText) findViewById(R.id.account_edit);
        password = (ClearableEditText) findViewById(R.id.password_edit);
        if (prefs.getBoolean("EditFocusBoolen", true)) {
            editor.putBoolean("name", name.getEditText().isFocused()).commit();
            editor.putBoolean("host", host.getEditText().isFocused()).commit();
            editor.putBoolean("port", port.getEditText().isFocused()).commit();
            editor.putBoolean("timeout", timeout.getEditText().isFocused()).commit();
            editor.putBoolean("account", account.getEditText().isFocused()).commit();
            editor.putBoolean("password", password.getEditText().isFocused()).commit();
        }
    }

    /**
     * Writes the default focus flags: name true, every other field false. prefs is reloaded here,
     * but the writes go through the editor created in onActivityCreated.
     */
    private void reSetFocusStatus() {
        if (mContext == null) {
            mContext = getActivity();
        }
        prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
        editor.putBoolean("EditFocusBoolen", true).commit();
        editor.putBoolean("name", true).commit();
        editor.putBoolean("host", false).commit();
        editor.putBoolean("port", false).commit();
        editor.putBoolean("timeout", false).commit();
        editor.putBoolean("mNSPasswordB", false).commit();
        editor.putBoolean("account", false).commit();
        editor.putBoolean("password", false).commit();
    }

    /**
     * Binds every view and listener, then fills the form by one of three paths: defaults for a new
     * site, the stored row for an edit, or the SaveBundle values after recreation. Finally it
     * sizes the main frame to the screen width.
     */
    private void initShow(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // An XmlHandler found in the saved state under mXmlHandler is reused; otherwise a new
            // one is made. In both cases setListener points it at this fragment.
            mXmlHandler = (XmlHandler)savedInstanceState.getSerializable("mXmlHandler");
        }
        if(mXmlHandler == null){
            mXmlHandler = new XmlHandler();
        }
        mXmlHandler.setListener(this);

        mtitle_frame = (RelativeLayout)findViewById(R.id.title_frame);
        mainFrame = (RelativeLayout)findViewById(R.id.main_frame);

        editTextModeTitle = (TextView)findViewById(R.id.EditTextModeTitle);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        type = (TextView) findViewById(R.id.type);
        channel = (TextView) findViewById(R.id.channel);
        product = (TextView) findViewById(R.id.product_text);
        name = (ClearableEditText) findViewById(R.id.name_edit);
        host = (ClearableEditText) findViewById(R.id.host_edit);
        port = (ClearableEditText) findViewById(R.id.port_edit);
        timeout = (ClearableEditText) findViewById(R.id.timeout_edit);
        account = (ClearableEditText) findViewById(R.id.account_edit);
        password = (ClearableEditText) findViewById(R.id.password_edit);
        detect = (TextView) findViewById(R.id.detect);
        detect_rl = (RelativeLayout)findViewById(R.id.detect_rl);
        typeFrame = (RelativeLayout) findViewById(R.id.type_frame);
        back = (ImageView) findViewById(R.id.back);
        channelFrame = (RelativeLayout) findViewById(R.id.channel_frame);
        localFrame = (RelativeLayout) findViewById(R.id.local_frame);
        apply = (TextView) findViewById(R.id.apply);
        local = (Switch) findViewById(R.id.local);
        sslFrame = (RelativeLayout) findViewById(R.id.ssl_frame);
        sslSwitch = (Switch) findViewById(R.id.ssl_switch);
        mNotificationFrame = (RelativeLayout) findViewById(R.id.notification_receive_frame);
        mReceiveButton = (Switch) findViewById(R.id.allow_check);
        mReceiveText = (TextView) findViewById(R.id.notification_receive_text);
        mNotificationText = (TextView)findViewById(R.id.notification_text);
        mProtocol = (TextView) findViewById(R.id.protocol);
        mURI = (ClearableEditText) findViewById(R.id.uri_edit);
        mProtocolFrame = (RelativeLayout) findViewById(R.id.protocol_frame);
        mURIFrame = (RelativeLayout) findViewById(R.id.uri_frame);
        password.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        mReceiveButton.setOnClickListener(this);
        typeFrame.setOnClickListener(this);
        channelFrame.setOnClickListener(this);
        back.setOnClickListener(this);
        detect.setOnClickListener(this);
        apply.setOnClickListener(this);
        localFrame.setOnClickListener(this);
        sslFrame.setOnClickListener(this);
        mProtocol.setOnClickListener(this);

        // The order matters: index 0 is the device label, 1 the server label and 2 the cloud
        // label. Dialog picks, setLayout and afterTextChanged compare the type text against these
        // entries to map it back to a ServerType.
        typeItem = new String[3];
        typeItem[0] = getString(R.string.DevicelabelTitlestr);
        typeItem[1] = getString(R.string.ServerlabelTitlestr);
        typeItem[2] = getString(R.string.CloudlabelTitlestr);
        mProtocolItem = new String[3];
        mProtocolItem[0] = "TCP";
        mProtocolItem[1] = "RTP/RTSP TCP";
        mProtocolItem[2] = "RTP/RTSP UDP";
        // beforeHost and beforePort hold the text from before each edit; afterTextChanged compares against
        // them to see whether host or port really changed.
        beforeHost = "";
        beforePort = "";

        // These defaults hold when there is no device-server row or no bundle value: no channels,
        // empty selection, SSL off and apply on.
        int channels = 0;
        String selectChannel = "";
        String columnText = "";
        boolean isSsl = false;
        boolean isRotation;
        boolean isApplyOn = true;
        // On first launch the arguments supply STATUS, DB_SIZE and SITE_ID. After recreation the
        // SaveBundle replaces them, and it carries isRotation set to true.
        Bundle mBundle = getArguments();
        if (savedInstanceState != null) {
            mBundle = savedInstanceState.getBundle("SaveBundle");
        }
        if (mBundle != null) {
            Status = mBundle.getBoolean("STATUS");
            // dataCount is the number of sites already stored. Apply refuses to add another once
            // it exceeds 256, so 256 still passes and 257 is refused.
            dataCount = mBundle.getInt("DB_SIZE", 0);
            isRotation = mBundle.getBoolean("isRotation", false);
            // Add mode with no prior state starts from defaults: port 80, timeout 180, MediaServer
            // with protocol code 0, an empty subscription and notifications off. setLayout is not
            // called on this path.
            if (Status && !isRotation) {
                DataManager.getInstance().init();
                port.setText("80");
                timeout.setText("180");
                editTextModeTitle.setText(R.string.AddSiteStatusStr);
                tempSiteID = null;
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);
                name.getEditText().requestFocus();
                mOldServerType = ProductInfo.ServerType.MediaServer;
                mNotificationFrame.setVisibility(View.GONE);
                mNotificationText.setVisibility(View.GONE);
                serverType = ProductInfo.ServerType.MediaServer;
                detect.setText(getString(R.string.get_server_setting));
                mSubscriptionArn = "";
                mOldIsReceived = false;
                mIsReceived = false;
                mProtocolType = 0;
                local.setChecked(false);
                // Detect and apply stay off until afterTextChanged sees all six required fields
                // non-empty.
                enableButton(false);

            } else {
                Cursor mCursor = null;
                editTextModeTitle.setText(R.string.EditSiteStatusStr);
                // SITE_ID may be absent. One case is after recreation in add mode, where no
                // SITE_ID is saved; then nothing is read from the database and the subscription
                // and notification flag start empty.
                tempSiteID = (String) mBundle.get("SITE_ID");
                if (tempSiteID != null) {
                    // Only the first row of the site query is used. Its values become the mOld
                    // baseline that apply compares against.
                    mCursor = mSiteDBHelper.selectSiteTable(tempSiteID);
                    mCursor.moveToPosition(0);
                    mOldTypeId = mCursor.getString(mCursor.getColumnIndex("TYPE_ID"));
                    mOldServerType = ProductInfo.ServerType.getType(mOldTypeId);
                    mOldHost = mCursor.getString(mCursor.getColumnIndex("HOST"));
                    mOldPort = mCursor.getString(mCursor.getColumnIndex("PORT"));
                    mOldName = mCursor.getString(mCursor.getColumnIndex("NAME"));
                    mOldAccount = mCursor.getString(mCursor.getColumnIndex("ACCOUNT"));
                    // ALLOW_NOTIFI is stored as text. Any non-null value other than "false" counts
                    // as on, so "true" gives true while null or "false" gives false.
                    if (mCursor.getString(mCursor.getColumnIndex("ALLOW_NOTIFI")) != null && !mCursor.getString(mCursor.getColumnIndex("ALLOW_NOTIFI")).equals("false")) {
                        mOldIsReceived = true;
                    } else {
                        mOldIsReceived = false;
                    }
                    mSubscriptionArn = mCursor.getString(mCursor.getColumnIndex("SUBSCRIPTIONARN"));
                    // A missing SUBSCRIPTIONARN becomes "", so getContentValues and applyForUpdate
                    // always receive a string.
                    if (mSubscriptionArn == null) {
                        mSubscriptionArn = "";
                    }
                } else {
                    mOldIsReceived = false;
                    mSubscriptionArn = "";
                }
                // After recreation every field comes from the bundle. mOldTypeId is replaced by
                // the saved TYPE_ID, so the local switch follows the form's state rather than the
                // stored row.
                if (isRotation) {
                    host.setText(mBundle.get("HOST").toString());
                    port.setText(mBundle.get("PORT").toString());
                    timeout.setText(mBundle.get("TIMEOUT").toString());
                    account.setText(mBundle.get("ACCOUNT").toString());
                    password.setText(mBundle.get("PASSWORD").toString());
                    name.setText(mBundle.get("NAME").toString());
                    mURI.setText(mBundle.getString("URI"));
                    mIsReceived = mBundle.getBoolean("ISRECEIVED");
                    sslSwitch.setChecked(mBundle.getBoolean("SSL"));
                    mOldTypeId = mBundle.get("TYPE_ID").toString();
                    serverType = ProductInfo.ServerType.getType(mOldTypeId);
                    selectChannel = mBundle.get("VIDEO_SERVER_SELECT").toString();
                    if (mBundle.get("VIDEO_SERVER_CHANNELS") != null) {
                        channels = Integer.valueOf(mBundle.get("VIDEO_SERVER_CHANNELS").toString());
                    }
                    // Status survives recreation in the bundle, so an add that is still in
                    // progress gets back its add title.
                    if (Status) {
                        editTextModeTitle.setText(R.string.AddSiteStatusStr);
                    }
                    // Restores whether detect and apply were available, instead of recomputing it
                    // from the fields.
                    isApplyOn = mBundle.getBoolean("isApply");
                    enableButton(isApplyOn);
                    mProtocolType = mBundle.getByte("PROTOCOL_TYPE");
                } else {
                    host.setText(mOldHost);
                    port.setText(mOldPort);
                    serverType = mOldServerType;
                    account.setText(mOldAccount);
                    password.setText(mCursor.getString(mCursor.getColumnIndex("PASSWORD")));
                    timeout.setText(mCursor.getString(mCursor.getColumnIndex("TIMEOUT")));
                    name.setText(mOldName);
                    String uri = mCursor.getString(mCursor.getColumnIndex("URI"));
                    if(uri != null){
                        mURI.setText(uri);
                    }else{
                        mURI.setText("");
                    }
                    // The SSL column is an integer flag; only 1 turns the switch on.
                    isSsl = mCursor.getInt(mCursor.getColumnIndex("SSL")) == 1;
                    sslSwitch.setChecked(isSsl);
                    columnText = mCursor.getString(mCursor.getColumnIndex("PROTOCOL"));
                    // A null PROTOCOL gets a default from the type: MediaServer, ENR, ERCServer,
                    // NVR, CMS, BKS and Cloud get 0, with no protocol row, and any other type gets
                    // 1 (TCP). Stored text is parsed as a byte, so "3" gives RTP/RTSP TCP.
                    if(columnText == null){
                        if(serverType == ProductInfo.ServerType.MediaServer || serverType == ProductInfo.ServerType.ENR ||
                                serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.NVR ||
                                serverType == ProductInfo.ServerType.CMS || serverType == ProductInfo.ServerType.BKS || serverType == ProductInfo.ServerType.Cloud){
                            mProtocolType = 0;
                        }else{
                            mProtocolType = 1;
                        }
                    }else{
                        mProtocolType = Byte.valueOf(columnText);
                    }
                    // The site cursor is closed before the variable is reused for the
                    // device-server query. That second cursor is closed after the if-else.
                    mCursor.close();
                    mCursor = mSiteDBHelper.selectDeviceServerTable(tempSiteID);
                    // A device-server row supplies the selected channel and the channel total. A
                    // null or empty total gives 0 channels, which makes setLayout build an empty
                    // channel list.
                    if(mCursor.getCount() > 0){
                        mCursor.moveToPosition(0);
                        selectChannel = mCursor.getString(mCursor.getColumnIndex("SelectChannel"));
                        columnText = mCursor.getString(mCursor.getColumnIndex("TotalChannel"));
                        if(columnText != null && !columnText.equals("")){
                            channels = Integer.valueOf(columnText);
                        }else{
                            channels = 0;
                        }
                    }else{
                        channels = 0;
                        selectChannel = "";
                    }
                    mIsReceived = mOldIsReceived;
                    DataManager.getInstance().init();
                    enableButton(true);
                }
                if (mCursor != null) {
                    mCursor.close();
                }
                // Every call to setLayout in this file is preceded by resetServerRegisteredStatus.
                mNotificationHandler.resetServerRegisteredStatus();
                name.getEditText().requestFocus();
                // Done after setLayout because setLayout writes its own values: it unchecks local
                // for CMS and sets the channel to "1" for VideoServer. The lines that follow then
                // put back the saved local state and the selected channel.
                setLayout(serverType, channels);
                if (mOldTypeId.contains("true")) {
                    local.setChecked(true);
                } else {
                    local.setChecked(false);
                }
                channel.setText(selectChannel);
                // The notification switch is only ever set to on here. When mIsReceived is false,
                // the switch keeps whatever setLayout left.
                if (mIsReceived) {
                    mReceiveButton.setChecked(true);
                }


            }
        } else {
            // With neither arguments nor a bundle, the only change made is turning SSL off.
            sslSwitch.setChecked(false);
        }
        // Above 960 dp, e.g. more than 1920 px at density 2, the form becomes a centred 960 dp
        // column.
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The limit is converted to pixels because Display.getWidth reports pixels. The centring
        // and below-title rules apply at every width.
        int number = JUtil.dip2px(mContext, 960);
        android.widget.RelativeLayout.LayoutParams layoutParams;
        // if display with > 960 dp, make layout at center.
        if (display.getWidth() > number) {
            layoutParams = new RelativeLayout.LayoutParams(number,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.title_frame);
        mainFrame.setLayoutParams(layoutParams);
    }

    /**
     * The text listeners are attached on every resume. isInitFinished is false while they are
     * being attached and true afterwards, and the host and port type reset in afterTextChanged
     * only runs once it is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        isInitFinished = false;
        name.setListener(this);
        host.setListener(this);
        port.setListener(this);
        account.setListener(this);
        timeout.setListener(this);
        password.setListener(this);
        mURI.setListener(this);
        isInitFinished = true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void OnKeyBackistener(int keyCode, KeyEvent event) {
        super.OnKeyBackistener(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish(false);
        }
    }

    /**
     * Detect and apply are switched together. The detect text colour shows the state, and detect's
     * enabled flag is what onSaveState saves as isApply.
     */
    private void enableButton(boolean isEnable) {
        if (isEnable) {
            detect.setTextColor(getResources().getColor(R.color.default_orange_text_color));
            apply.setAlpha(1);
            detect.setEnabled(true);
            apply.setClickable(true);
        } else {
            detect.setTextColor(getResources().getColor(R.color.enable_orange_text_color));
            detect.setEnabled(false);
            apply.setClickable(false);
        }
    }

    /**
     * Both notification rows always become visible. The argument only decides whether the switch
     * can be toggled and which colour its label uses.
     */
    private void enableNotification(boolean enable){
        mNotificationText.setVisibility(View.VISIBLE);
        mNotificationFrame.setVisibility(View.VISIBLE);
        if(enable){
            mReceiveText.setTextColor(Color.WHITE);
            mReceiveButton.setEnabled(true);
        }else{
            mReceiveText.setTextColor(getResources().getColor(R.color.disable_text_color));
            mReceiveButton.setEnabled(false);
        }
    }

    /**
     * dialogShow says which list the index belongs to. A negative index is ignored, but the dialog
     * is still dismissed. For the type list: index 0 gives Device with protocol 1, index 1 gives
     * MediaServer with 0, index 2 gives Cloud with 0, and setLayout then runs with no channels.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialogShow == 1) {
            if (which >= 0) {
                type.setText(typeItem[which]);
                product.setText(typeItem[which]);
                if (which == 0) {
                    mProtocolType = 1;
                    serverType = ProductInfo.ServerType.Device;
                } else if (which == 1) {
                    mProtocolType = 0;
                    serverType = ProductInfo.ServerType.MediaServer;
                } else if(which == 2){
                    mProtocolType = 0;
                    serverType = ProductInfo.ServerType.Cloud;
                }
                mNotificationHandler.resetServerRegisteredStatus();
                setLayout(serverType, 0);
            }
        } else if (dialogShow == 2) {
            if (which >= 0) {
                channel.setText(channelList[which]);
            }
        } else if (dialogShow == 3) {
            if (which >= 0) {
                mProtocol.setText(mProtocolItem[which]);
                if (which == 0) {
                    mProtocolType = 1;
                    mURIFrame.setVisibility(View.GONE);
                    if (serverType == ProductInfo.ServerType.VideoServer) {
                        channelFrame.setVisibility(View.VISIBLE);
                    }
                } else if (which == 1) {
                    mProtocolType = 3;
                    mURIFrame.setVisibility(View.VISIBLE);
                    mURI.setText("");
                    channelFrame.setVisibility(View.GONE);
                } else if (which == 2) {
                    mProtocolType = 2;
                    mURIFrame.setVisibility(View.VISIBLE);
                    mURI.setText("");
                    channelFrame.setVisibility(View.GONE);
                }
            }
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.type_frame) {
            // dialogShow is set right after show is called. The pick arrives later through the
            // dialog callback, by which time the flag is already in place.
            ListDialog.newInstance(getString(R.string.choose_type), typeItem).show(getFragmentManager(), "dialog");
            dialogShow = 1;
        } else if (v.getId() == R.id.channel_frame) {
            ListDialog.newInstance("Channel Selection", channelList).show(getFragmentManager(), "dialog");
            dialogShow = 2;
        } else if (v.getId() == R.id.back) {
            cancelAction();
        } else if (v.getId() == R.id.detect) {
            // Detection checks every field except the name. It then shows a loading view whose
            // cancel action stops the XmlHandler. The first probe asks for product info, and later
            // steps continue in onFinished.
            if (checkFieldCorrect(false)) {

                showCancelLoading(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelLoading();
                        mXmlHandler.stop();
                    }
                });

                // The SSL switch is copied into UrlManager's static flags before any URL for this
                // probe is requested.
                UrlManager.UseSSLConnection = sslSwitch.isChecked();
                UrlManager.UseSSLSourceConnection = sslSwitch.isChecked();
                ProductionInfoAction action = new ProductionInfoAction();
                action.setParameter(UrlManager.getInstance().getProductInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()), account.getText().toString().trim(), password.getText().toString().trim(), this);
                mXmlHandler.start(action);
                UIAdjuster.closeKeyBoard((Activity) mContext);

            }
        } else if (v.getId() == R.id.apply) {

            // Apply runs the full check, including the name. When adding, a duplicate host, port
            // and channel is searched with an empty site id. When editing, the name is checked
            // only if it changed, and the current site id is passed to the host and port search.
            // NotificationHandler then answers through callbacks that call addSite or updateSite.
            // The password is passed without trimming, as it is stored.
            if (checkFieldCorrect(true)) {

                if (Status) {
                    if (dataCount > 256) {
                        JDialog.showMessage(mContext, R.string.InvalidSiteNumberSizeWarningTitle, R.string.InvalidSitesNumberSizeMsg);
                    } else {
                        if (mSiteDBHelper.hasDuplicateName(name.getText().toString().trim())) {
                            showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateErrorMsg), null);
                        } else if (mSiteDBHelper.hasDuplicateHostPort(host.getText().toString().trim(), port.getText().toString().trim(), channel.getText().toString().trim(), "")) {
                            showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateHostPortErrorMsg), null);
                        } else {
                            mNotificationHandler.applyForAdd(host.getText().toString().trim(), port.getText().toString().trim(), account.getText().toString().trim(), password.getText().toString(), mIsReceived, serverType);
                        }
                    }
                } else {
                    if (!mOldName.equals(name.getText().toString().trim())) {
                        if (mSiteDBHelper.hasDuplicateName(name.getText().toString().trim())) {
                            showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateErrorMsg), null);
                            return;
                        }
                    }
                    if (mSiteDBHelper.hasDuplicateHostPort(host.getText().toString().trim(), port.getText().toString().trim(), channel.getText().toString().trim(), tempSiteID)) {
                        showErrorMessage(getString(R.string.error), getString(R.string.InvalidDuplicateHostPortErrorMsg), null);
                    } else {
                        mNotificationHandler.applyForUpdate(host.getText().toString().trim(), mOldHost, port.getText().toString().trim(), mOldPort, account.getText().toString().trim(), mOldAccount, password.getText().toString(), mSubscriptionArn, mIsReceived, mOldIsReceived, serverType, mOldServerType);
                    }
                }

            }
        } else if (v.getId() == R.id.local_frame) {
            // Tapping the whole row toggles the switch inside it.
            local.setChecked(!local.isChecked());
        } else if (v.getId() == R.id.ssl_frame) {
            sslSwitch.setChecked(!sslSwitch.isChecked());
        } else if (v.getId() == R.id.allow_check) {
            // mIsReceived is flipped first, and the switch is then set to match it, so the flag
            // and the switch stay in step whatever the switch did on its own tap.
            if ((mIsReceived = !mIsReceived)) {
                mReceiveButton.setChecked(true);
            } else {
                mReceiveButton.setChecked(false);
            }
        } else if (v.getId() == R.id.protocol) {
            ListDialog.newInstance(getString(R.string.choose_protocol), mProtocolItem).show(getFragmentManager(), "dialog");
            dialogShow = 3;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Hides the keyboard for each of the six text fields before the activity closes.
     */
    private void closeKeyBoard() {
        UIAdjuster.closeKeyBoard(getActivity(), name.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), host.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), port.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), timeout.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), account.getEditText());
        UIAdjuster.closeKeyBoard(getActivity(), password.getEditText());
    }

    /**
     * If nothing was applied, the result is RESULT_CANCELED with Result CANCEL, plus isFromAddSite
     * copied from the starting intent. If something was applied, it is RESULT_OK with Result
     * APPLY, and isFromAddSite is added only in add mode. The database helper is closed just
     * before the activity finishes, so nothing may use it after this.
     */
    private void finish(boolean isFromBackKey) {
        closeKeyBoard();
        if (!mIsSuccessApply) {
            Bundle bundle = new Bundle();
            bundle.putString("Result", "CANCEL");
            bundle.putBoolean("isFromAddSite", getActivity().getIntent().getBooleanExtra("isFromAddSite", false));
            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_CANCELED, intent);
        } else {
            if (Status) {
                Log.e("SiteEdit", "StatusStatus");
                Bundle bundle = new Bundle();
                bundle.putString("Result", "APPLY");
                bundle.putBoolean("isFromAddSite", getActivity().getIntent().getBooleanExtra("isFromAddSite", false));
                Intent intent = new Intent(getActivity(), MainMobileClientActivity.class);
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
            } else {
                Log.e("SiteEdit", "StatusStatus");
                Bundle bundle = new Bundle();
                bundle.putString("Result", "APPLY");
                Intent intent = new Intent(getActivity(), MainMobileClientActivity.class);
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
        }
        mSiteDBHelper.close();
        getActivity().finish();
    }

    /**
     * Processes detection outcomes in the order of the messages sent to it. Success reads the
     * product info that the probes left in DataManager. Cancel_Loading reads an error code from
     * the message data.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case Success:
                    // A missing product info, the NONE type, or an EMS or SMS type each show an
                    // error and set serverType to NONE. Anything else passes to the layout update.
                    if (DataManager.getInstance().getProductInfo() == null) {
                        JDialog.showMessage(mContext, R.string.error, R.string.NoUnitType);
                        serverType = ProductInfo.ServerType.NONE;
                    } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NONE) {
                        showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), null);
                        serverType = ProductInfo.ServerType.NONE;
                    } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.EMS
                            || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.SMS) {
                        showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.InvalidServerType), null);
                        serverType = ProductInfo.ServerType.NONE;
                    } else {

                        // With no video-server data, the protocol is defaulted from the detected
                        // type, using the same server list as initShow plus ZNR, and setLayout
                        // runs with no channels. With video-server data, the protocol is TCP and
                        // the channel count comes from that data. The local serverType hides the
                        // field, and setLayout then assigns the field from it.
                        if (DataManager.getInstance().getVideoServer() == null) {
                            ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
                            if(serverType == ProductInfo.ServerType.MediaServer || serverType == ProductInfo.ServerType.ZNR ||
                                    serverType == ProductInfo.ServerType.ENR || serverType == ProductInfo.ServerType.ERCServer ||
                                    serverType == ProductInfo.ServerType.NVR || serverType == ProductInfo.ServerType.CMS ||
                                    serverType == ProductInfo.ServerType.BKS || serverType == ProductInfo.ServerType.Cloud){
                                mProtocolType = 0;
                            }else{
                                mProtocolType = 1;
                            }
                            mNotificationHandler.resetServerRegisteredStatus();
                            setLayout(serverType, 0);
                        } else {
                            mProtocolType = 1;
                            mNotificationHandler.resetServerRegisteredStatus();
                            setLayout(DataManager.getInstance().getProductInfo().getProduct(), DataManager.getInstance().getVideoServer().channels);
                        }
                    }
                    // The loading view is removed on every Success path, after any error dialog
                    // has been shown.
                    cancelLoading();
                    break;
                case Cancel_Loading:
                    String errorCode = msg.getData().getString("errorCode");
                    cancelLoading();
                    if (errorCode != null && !errorCode.equals("")) {
                        // A "404" counts as the wrong server type only when some product info
                        // exists and differs from the current serverType. Other codes are appended
                        // to the network message, e.g. " (401)", and an empty or missing code
                        // shows the bare message.
                        if (errorCode.equals("404") && DataManager.getInstance().getProductInfo() != null && serverType != DataManager.getInstance().getProductInfo().getProduct()) {
                            showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.InvalidServerType), null);
                            serverType = ProductInfo.ServerType.NONE;
                        } else {
                            showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr) + " (" + errorCode + ")", null);
                        }
                    } else {
                        showErrorMessage(getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), null);
                    }
                    break;
            }
        }
    }

    /**
     * Video-server details are saved only when the last detection found a VideoServer. The channel
     * text is then parsed, e.g. "3" gives selected channel 3. Otherwise empty details are
     * inserted. Success is marked before finish so that the activity returns RESULT_OK.
     */
    private void addSite() {
        VideoServer selectVideSevers = new VideoServer();
        if (DataManager.getInstance().getProductInfo() != null && DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
            selectVideSevers.name = DataManager.getInstance().getVideoServer().name;
            selectVideSevers.channels = DataManager.getInstance().getVideoServer().channels;
            selectVideSevers.selectedChannel = Integer.valueOf(channel.getText().toString());
        } else {
            selectVideSevers.name = "";
            selectVideSevers.channels = 0;
            selectVideSevers.selectedChannel = 0;
        }
        mSiteDBHelper.insert(getContentValues(), selectVideSevers);
        mIsSuccessApply = true;
        finish(true);
    }

    @Override
    public void onAddSite() {
        addSite();
    }

    /**
     * There are three sources for video-server details. A fresh VideoServer detection supplies
     * them from DataManager. A site that is still a VideoServer without a fresh detection reuses
     * the stored name and channel total with the current channel choice. Every other case stores
     * empty details.
     */
    private void updateSite() {
        String totalChannel="";
        VideoServer selectVideoServers = new VideoServer();
        if (DataManager.getInstance().getProductInfo() != null && DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
            selectVideoServers.name = DataManager.getInstance().getVideoServer().name;
            selectVideoServers.channels = DataManager.getInstance().getVideoServer().channels;
            selectVideoServers.selectedChannel = Integer.valueOf(channel.getText().toString());
        } else if (serverType == ProductInfo.ServerType.VideoServer) {
            Cursor mCursor = mSiteDBHelper.selectDeviceServerTable(tempSiteID);
            if(mCursor.getCount() > 0){
                mCursor.moveToPosition(0);
                totalChannel = mCursor.getString(mCursor.getColumnIndex("TotalChannel"));
                if(totalChannel != null && !totalChannel.equals("")){
                    selectVideoServers.name = mCursor.getString(mCursor.getColumnIndex("Name"));
                    selectVideoServers.channels = Integer.valueOf(totalChannel);
                    selectVideoServers.selectedChannel = Integer.valueOf(channel.getText().toString());
                }else{
                    selectVideoServers.name = "";
                    selectVideoServers.channels = 0;
                    selectVideoServers.selectedChannel = 0;
                }
            }else{
                selectVideoServers.name = "";
                selectVideoServers.channels = 0;
                selectVideoServers.selectedChannel = 0;
            }
            mCursor.close();
        } else {
            selectVideoServers.name = "";
            selectVideoServers.channels = 0;
            selectVideoServers.selectedChannel = 0;
        }

        mSiteDBHelper.update(getContentValues(), tempSiteID, selectVideoServers);
        mIsSuccessApply = true;
        finish(true);
    }

    /**
     * Column names match those read in initShow. PASSWORD is the only text value not trimmed.
     * TYPE_ID joins the type and the local switch with a slash, and SSL is stored as 1 or 0.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("NAME", name.getText().toString().trim());
        values.put("HOST", host.getText().toString().trim());
        values.put("PORT", port.getText().toString().trim());
        values.put("TIMEOUT", timeout.getText().toString().trim());
        values.put("ACCOUNT", account.getText().toString().trim());
        values.put("PASSWORD", password.getText().toString());
        values.put("TYPE_ID", serverType + "/" + String.valueOf(local.isChecked()));
        values.put("ALLOW_NOTIFI", String.valueOf(mIsReceived));
        values.put("SUBSCRIPTIONARN", mSubscriptionArn);
        values.put("PROTOCOL", mProtocolType);
        values.put("URI", mURI.getText().toString().trim());
        values.put("SSL", sslSwitch.isChecked() ? 1 : 0);
        // add default longitude & latitude
        if (Status) {
            values.put("LATITUDE", "410");
            values.put("LONGITUDE", "410");
        }

        return values;
    }

    /**
     * The first failing rule shows its message and returns false. The rules are: name at most 32
     * characters and matching SiteNameRg; host at most 255 characters and matching HostRg; port
     * 1–65535; timeout 1–300; account at most 64 characters and passing three account checks;
     * password at most 127 characters. When checkName is false only the name rules are skipped.
     */
    private boolean checkFieldCorrect(boolean checkName) {
        // The checks are chained with else-if, so only one message appears. For port and timeout,
        // the digit pattern runs before Integer.valueOf. Text like "abc" stops at the pattern,
        // while "0" passes the pattern and fails the range check.
        if (name.getText().toString().trim().length() > 32 && checkName) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidServerNameLengthMsg), null);
        } else if (!JUtil.isRightInput(name.getText().toString().trim(), JUtil.SiteNameRg) && checkName) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidNameFormatMsg), null);
        } else if (host.getText().toString().trim().length() > 255) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostLengthMsg), null);
        } else if (!JUtil.isRightInput(host.getText().toString().trim(), JUtil.HostRg)) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidHostFormatMsg), null);
        } else if (!JUtil.isRightInput(port.getText().toString(), JUtil.numberRg) || Integer.valueOf(port.getText().toString()) < 1 || Integer.valueOf(port.getText().toString()) > 65535) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidPortFormatMsg), null);
        } else if (!JUtil.isRightInput(timeout.getText().toString(), JUtil.numberRg) || Integer.valueOf(timeout.getText().toString()) < 1 || Integer.valueOf(timeout.getText().toString()) > 300) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidTimeoutFormatMsg), null);
        } else if (account.getText().toString().trim().length() > 64) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidAccountLengthMsg), null);
        } else if (!JUtil.isHalfWidth(account.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
        } else if (!JUtil.checkAccountChar(account.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)), null);
        } else if (!JUtil.checkAccountWord(account.getText().toString().trim())) {
            showErrorMessage(getString(R.string.error), getString(R.string.InputFormatError), null);
        } else if (password.getText().toString().length() > 127) {
            showErrorMessage(getString(R.string.error), getString(R.string.InvalidPasswordLengthMsg), null);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Clears the success flag before finishing, so a cancel always reports CANCEL.
     */
    private void cancelAction() {
        mIsSuccessApply = false;
        finish(false);
    }

    @Override
    public void onUpdateSite() {
        updateSite();
    }

    /**
     * If the new type differs from the type loaded at start, the notification switch is unchecked.
     * Host and port are enabled again on every call because the Cloud branch disables them.
     */
    private void setLayout(ProductInfo.ServerType newType, int channels) {
        if (newType != mOldServerType) {
            mReceiveButton.setChecked(false);
            mReceiveButton.setOnClickListener(this);
        }
        serverType = newType;
        host.setEnabled(true);
        port.setEnabled(true);
        if (host.isFocused() && !host.getText().toString().equals("")) {
            host.setVisibility(View.VISIBLE);
        }
        if (port.isFocused() && !port.getText().toString().equals("")) {
            port.setVisibility(View.INVISIBLE);
        }

        // Maps the protocol code to the row: 0 hides both the protocol and URI rows, 1 shows TCP
        // without a URI, 2 shows RTP/RTSP UDP with a URI, and 3 shows RTP/RTSP TCP with a URI.
        switch (mProtocolType) {
            case 0:
                mProtocolFrame.setVisibility(View.GONE);
                mURIFrame.setVisibility(View.GONE);
                break;
            case 1:
                mProtocolFrame.setVisibility(View.VISIBLE);
                mProtocol.setText(mProtocolItem[0]);
                mURIFrame.setVisibility(View.GONE);
                break;
            case 2:
                mProtocolFrame.setVisibility(View.VISIBLE);
                mProtocol.setText(mProtocolItem[2]);
                mURIFrame.setVisibility(View.VISIBLE);
                break;
            case 3:
                mProtocolFrame.setVisibility(View.VISIBLE);
                mProtocol.setText(mProtocolItem[1]);
                mURIFrame.setVisibility(View.VISIBLE);
                break;
        }

        switch (newType) {
            case VideoServer:

                // Labels the channels from 1, so 4 channels give "1", "2", "3", "4" and 0 channels
                // give an empty list. The channel row appears only with protocol code 1, and the
                // channel resets to "1" unless a caller sets it again afterwards.
                channelList = new String[channels];

                for (int i = 0; i < channels; i++) {
                    channelList[i] = String.valueOf(i + 1);
                }
                if(mProtocolType == 1){
                    channelFrame.setVisibility(View.VISIBLE);
                }else{
                    channelFrame.setVisibility(View.GONE);
                }
                localFrame.setVisibility(View.GONE);
                channel.setText("1");
                type.setText(typeItem[0]);
                product.setText(typeItem[0]);
                detect.setVisibility(View.VISIBLE);
                sslFrame.setVisibility(View.GONE);
                detect.setText(getString(R.string.get_device_setting));
                // A non-empty mobile ARN lets the notification switch be toggled; without one, the
                // rows are shown but the switch is disabled.
                if(!mNotificationHandler.getMobileArn().equals("")){
                    enableNotification(true);
                }else{
                    enableNotification(false);
                }
                break;
            // Local and channel rows are hidden first, and only CMS shows the local row again.
            default:
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);

                switch (newType) {
                    // CMS shows both the SSL and local rows, but it resets local to off. initShow
                    // puts back the stored local value after calling here.
                    case CMS:
                        sslFrame.setVisibility(View.VISIBLE);
                        localFrame.setVisibility(View.VISIBLE);
                        channelFrame.setVisibility(View.GONE);
                        local.setChecked(false);
                        type.setText(typeItem[1]);
                        product.setText(typeItem[1]);
                        detect.setVisibility(View.VISIBLE);
                        detect.setText(getString(R.string.get_server_setting));
                        mNotificationText.setVisibility(View.GONE);
                        mNotificationFrame.setVisibility(View.GONE);
                        break;
                    case MediaServer:
                    case NVR:
                    case BKS:
                    case ZNR:
                    case ENR:
                    case ERCServer:
                    // NONE, the type set after a failed detection, gets the same server label and
                    // rows as the listed server types.
                    case NONE:
                        type.setText(typeItem[1]);
                        product.setText(typeItem[1]);
                        detect.setVisibility(View.VISIBLE);
                        detect.setText(getString(R.string.get_server_setting));
                        mNotificationText.setVisibility(View.GONE);
                        mNotificationFrame.setVisibility(View.GONE);
                        sslFrame.setVisibility(View.VISIBLE);
                        break;
                    // Cloud hides detect, so a cloud site is saved without probing. Host and port
                    // are locked and filled from the Cloud_Setting preferences or these defaults,
                    // and account and password get fixed text.
                    case Cloud:
                        type.setText(typeItem[2]);
                        product.setText(typeItem[2]);
                        detect.setVisibility(View.GONE);
                        host.setEnabled(false);
                        port.setEnabled(false);
                        host.setCleanVisibility(View.GONE);
                        port.setCleanVisibility(View.GONE);
                        // The cloud service's address, unless the "Cloud_Setting" preferences
                        // point it elsewhere.
                        host.setText(mContext.getSharedPreferences("Cloud_Setting", Context.MODE_PRIVATE).getString("HOST", "172.16.18.18"));
                        port.setText(mContext.getSharedPreferences("Cloud_Setting", Context.MODE_PRIVATE).getString("PORT", "80"));
                        account.setText("user@service.example");
                        password.setText("PASSWORD_PLACEHOLDER");
                        account.setCleanVisibility(View.INVISIBLE);
                        password.setCleanVisibility(View.INVISIBLE);
                        mNotificationText.setVisibility(View.GONE);
                        mNotificationFrame.setVisibility(View.GONE);
                        break;
                    // Any other type counts as a device. The notification flag returns to the
                    // stored value, discarding any toggles made since loading, and the switch
                    // follows it.
                    default:
                        type.setText(typeItem[0]);
                        product.setText(typeItem[0]);
                        sslFrame.setVisibility(View.GONE);
                        detect.setVisibility(View.VISIBLE);
                        detect.setText(getString(R.string.get_device_setting));
                        if (mOldIsReceived) {
                            mReceiveButton.setChecked(true);
                            mReceiveButton.setOnClickListener(this);
                            mIsReceived = mOldIsReceived;
                        } else {
                            mReceiveButton.setChecked(false);
                            mReceiveButton.setOnClickListener(this);
                            mIsReceived = mOldIsReceived;
                        }
                        if(!mNotificationHandler.getMobileArn().equals("")){
                            enableNotification(true);
                        }else{
                            enableNotification(false);
                        }
                        break;
                }
        }
    }

    /**
     * Any successful action goes straight to MyHandler as Success. A failure starts the next
     * probe: product info, then camera system info together with its OEM info URL, then ZNR device
     * info, then ONVIF. Inside this method the parameter named type hides the field, so this.type
     * is the TextView.
     */
    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object object) {

        if (isSuccess) {
            Message msg = new Message();
            msg.what = Success;
            mMyHandler.sendMessage(msg);

        } else {

            if (type == XmlHandler.XmlType.GetProductInfo) {

                if (this.type.getText().toString().equals(typeItem[1])) {
                    detectErrorCode = String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR);
                }
                CamSystemInfoAction action = new CamSystemInfoAction();
                action.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()), account.getText().toString().trim(), password.getText().toString().trim(), this);
                action.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()));
                mXmlHandler.start(action);

            } else if (type == XmlHandler.XmlType.GetCamSystemInfo) {

                String errorCode = (String) ((HashMap<String, Object>) object).get("errorCode");
                if (this.type.getText().toString().equals(typeItem[0])) {
                    detectErrorCode = errorCode;
                }
                ZnrDeviceInfoAction action = new ZnrDeviceInfoAction();
                action.setParameter(UrlManager.getInstance().getDeviceInfoUrl(host.getText().toString().trim(), port.getText().toString().trim()), account.getText().toString().trim(), password.getText().toString().trim(), this);
                mXmlHandler.start(action);

            } else if (type == XmlHandler.XmlType.GetZNRDeviceInfo) {

                HashMap<String, Object> map = (HashMap<String, Object>) object;
                String errorCode = (String) map.get("errorCode");
                String httpStatusCode = (String) map.get("httpStatusCode");

                // These three ZNR error codes count as a detected product. The code stores a
                // ProductInfo with product "11" and reports Success without trying ONVIF.
                if (errorCode != null && (errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50801"))) {
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.setProduct("11");
                    DataManager.getInstance().setProductInfo(productInfo);
                    Message msg = new Message();
                    msg.what = Success;
                    mMyHandler.sendMessage(msg);
                } else {
                    if (httpStatusCode.equals("599") || (httpStatusCode.equals("200") && errorCode.equals("notServer"))) {
                        detectErrorCode = String.valueOf(CodeTable.GET_ZnrGetDeviceInfo_ERROR);
                    }
                    // Any other ZNR result hands the trimmed host, port, account and password to
                    // the ONVIF handler and asks for its services. The answer comes back in
                    // onOnvifRequestFinishListener.
                    OnvifDeviceConnectionHandler.getInstance().init(host.getText().toString().trim(), port.getText().toString().trim(), account.getText().toString().trim(), password.getText().toString().trim());
                    OnvifDeviceConnectionHandler.getInstance().getDeviceServices(this);
                }
            }
        }
    }

    /**
     * The three ONVIF requests run in sequence, and each must return 200 before the next is sent.
     * Any other result ends the chain with Cancel_Loading carrying that number, e.g. 401 shows the
     * network message with " (401)". Unknown request names are ignored.
     */
    @Override
    public void onOnvifRequestFinishListener(String type, int result, Object object) {
        switch (type) {
            case "GetServices":
                if (result == 200) {
                    OnvifDeviceConnectionHandler.getInstance().getDeviceInformation(this);
                } else {
                    Message msg = new Message();
                    msg.what = Cancel_Loading;
                    Bundle bundle = new Bundle();
                    bundle.putString("errorCode", String.valueOf(result));
                    msg.setData(bundle);
                    mMyHandler.sendMessage(msg);
                }
                break;
            case "GetDeviceInformation":
                if (result == 200) {
                    OnvifDeviceConnectionHandler.getInstance().getDeviceMediaProfile(this);
                } else {
                    Message msg = new Message();
                    msg.what = Cancel_Loading;
                    Bundle bundle = new Bundle();
                    bundle.putString("errorCode", String.valueOf(result));
                    msg.setData(bundle);
                    mMyHandler.sendMessage(msg);
                }
                break;
            case "GetMediaProfiles":
                // A full ONVIF success records product "Onvif", sets the OnvifDevice list to null
                // in DataManager, and reports Success. MyHandler then lays the form out by that
                // product type.
                if (result == 200) {
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.setProduct("Onvif");
                    DataManager.getInstance().setProductInfo(productInfo);
                    DataManager.getInstance().setDevicesList(DataManager.Type.OnvifDevice, null);
                    Message msg = new Message();
                    msg.what = Success;
                    mMyHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = Cancel_Loading;
                    Bundle bundle = new Bundle();
                    bundle.putString("errorCode", String.valueOf(result));
                    msg.setData(bundle);
                    mMyHandler.sendMessage(msg);
                }
                break;
        }
    }

    /**
     * Stores the ARN returned by the subscription so getContentValues writes it, removes the
     * loading view, then adds or updates according to Status.
     */
    @Override
    public void onSubscribedSuccess(String subscriptionArn) {
        mSubscriptionArn = subscriptionArn;
        cancelLoading();
        if (Status) {
            addSite();
        } else {
            updateSite();
        }
    }

    @Override
    public void onSubscribedFail(Integer key) {
    }

    /**
     * Unsubscribing leads straight to the update; mSubscriptionArn keeps whatever value it already
     * had.
     */
    @Override
    public void onUnsubscributeSuccess() {
        updateSite();
    }

    @Override
    public void onUnsubscributeFail(Integer key) {
    }

    /**
     * The update is written with mSubscriptionArn as it stands; the argument passed in is not
     * stored.
     */
    @Override
    public void onReplacedTopicSuccess(String subscriptionArn) {
        updateSite();
    }

    @Override
    public void onReplacedTopicFail(Integer errorMessage) {

    }

    /**
     * Clears both the flag and the switch. onMobileIsRegistered sets only the flag, and
     * onCheckRegisteredFail clears only the flag, so in those two cases the switch is left as it
     * was.
     */
    @Override
    public void onMobileNotRegistered() {
        mIsReceived = false;
        mReceiveButton.setChecked(false);
    }

    @Override
    public void onGetCameraTopicFail() {

    }

    @Override
    public void onMobileIsRegistered() {
        mIsReceived = true;
    }

    @Override
    public void onCheckRegisteredFail() {
        mIsReceived = false;
    }

    /**
     * Same as onSubscribedSuccess except that it does not call cancelLoading.
     */
    @Override
    public void onRegisteredSuccess(String subscriptionArn) {
        mSubscriptionArn = subscriptionArn;
        if (Status) {
            addSite();
        } else {
            updateSite();
        }
    }

    @Override
    public void onRegisteredFail(HashMap<String, Integer> map) {
    }

    @Override
    public void afterTextChanged(Editable s, ClearableEditText editText) {
        // Detect and apply are enabled only when all six fields are non-empty after trimming; the
        // URI is not checked. A password made only of spaces keeps both buttons off.
        if (name.getText().toString().trim().length() == 0 || host.getText().toString().trim().length() == 0 || port.getText().toString().trim().length() == 0 || timeout.getText().toString().trim().length() == 0 || account.getText().toString().trim().length() == 0 || password.getText().toString().trim().length() == 0) {
            enableButton(false);
        } else {
            enableButton(true);
        }
        if (editText.getId() == R.id.host_edit) {
            // A real host change resets specific detected types to the generic type for the label,
            // unless serverType is already MediaServer or Device. For example, a detected NVR with
            // the server label becomes MediaServer, so detection has to run again. The local and
            // channel rows are hidden as well.
            if (!beforeHost.equals(host.getText().toString().trim()) && (serverType != ProductInfo.ServerType.MediaServer && serverType != ProductInfo.ServerType.Device) && isInitFinished) {
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);
                if (type.getText().toString().equals(typeItem[0])) {
                    serverType = ProductInfo.ServerType.Device;
                } else if (type.getText().toString().equals(typeItem[1])) {
                    serverType = ProductInfo.ServerType.MediaServer;
                } else if (type.getText().toString().equals(typeItem[2])) {
                    serverType = ProductInfo.ServerType.Cloud;
                }
            }
        } else if (editText.getId() == R.id.timeout_edit) {
            // Clamps the timeout: "0" becomes "1", "500" becomes "300", and "050" becomes "50".
            // The setText call fires this method again with an in-range value, so it settles after
            // one more pass.
            if (timeout.getText().toString().length() > 0) {
                int timeOutNumber = Integer.valueOf(timeout.getText().toString());
                if (timeOutNumber < 1) {
                    timeout.setText("1");
                    timeout.setSelection(timeout.getText().toString().length());
                } else if (timeOutNumber > 300) {
                    timeout.setText("300");
                    timeout.setSelection(timeout.getText().toString().length());
                } else {
                    if (timeout.getText().toString().startsWith("0")) {
                        timeout.setText(String.valueOf(timeOutNumber));
                    }
                }
            }
        } else if (editText.getId() == R.id.port_edit) {
            if (port.getText().toString().length() > 0) {
                int portNumber;
                // A value too large for an int, e.g. "99999999999", throws. It is treated as the
                // largest int and clamped to "65535". "0" becomes "1" and "0080" becomes "80".
                try {
                    portNumber = Integer.valueOf(port.getText().toString());
                } catch (NumberFormatException e) {
                    portNumber = Integer.MAX_VALUE;
                }
                if (portNumber < 1) {
                    port.setText("1");
                    port.setSelection(port.getText().toString().length());
                } else if (portNumber > 65535) {
                    port.setText("65535");
                    port.setSelection(port.getText().toString().length());
                } else {
                    if (port.getText().toString().startsWith("0")) {
                        port.setText(String.valueOf(portNumber));
                    }
                }
            }
            // A real port change resets the type from the label, under the same rule as for the
            // host.
            if (!beforePort.equals(port.getText().toString().trim()) && (serverType != ProductInfo.ServerType.MediaServer && serverType != ProductInfo.ServerType.Device) && isInitFinished) {
                localFrame.setVisibility(View.GONE);
                channelFrame.setVisibility(View.GONE);
                if (type.getText().toString().equals(typeItem[0])) {
                    serverType = ProductInfo.ServerType.Device;
                } else if (type.getText().toString().equals(typeItem[1])) {
                    serverType = ProductInfo.ServerType.MediaServer;
                } else if (type.getText().toString().equals(typeItem[2])) {
                    serverType = ProductInfo.ServerType.Cloud;
                }
            }
        } else if (editText.getId() == R.id.account_edit) {
            // Only one backslash is allowed in the account. A second one puts back the text from
            // before the edit, so "a\b" stays and typing "a\b\c" returns to "a\b".
            if (account.getText().toString().indexOf("\\") != -1) {
                if (account.getText().toString().indexOf("\\") != account.getText().toString().lastIndexOf("\\")) {
                    account.setText(beforeAccount);
                    account.setSelection(account.getText().toString().length());
                }
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, ClearableEditText editText) {
        // Records each field's text before the edit, for afterTextChanged to compare against. The
        // account keeps the raw text it is given, while host and port store their field's trimmed
        // text.
        if (editText.getId() == R.id.account_edit) {
            beforeAccount = s.toString();
        } else if (editText.getId() == R.id.host_edit) {
            beforeHost = host.getText().toString().trim();
        } else if (editText.getId() == R.id.port_edit) {
            beforePort = port.getText().toString().trim();
        }
    }

    @Override
    public void onDestroyView() {
        // Turns off focus recording before the view goes away, so later saves do not overwrite the
        // stored focus flags. onRestoreState turns it back on.
        editor.putBoolean("EditFocusBoolen", false).commit();
        super.onDestroyView();
    }


}
