/*
 * Main site list screen: on creation it stores a generated client UUID and the front and back
 * camera presence in SharedPreferences, mirrors them into the DataManager singleton, and hosts
 * MainMobileClientDialogFragment. Sites are read from SiteDBHelper into allSitesListData, sorted,
 * and split into pager pages of Cell_Count rows, where PagerRunnable derives Cell_Count from the
 * pager height before calling prepareData. A launch from a notification finds the matching site's
 * page and row and marks the message read. Deleting a site that receives notifications may first
 * send an unsubscribe through XmlHandler; onFinished reports the result to MyHandler, which also
 * turns login outcome codes into the next screen or an error dialog.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.NotificationMessage;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.mobile.client.CloudProject;
import acti.mobile.client.G_Map;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.EventMessage;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.sort.Sort;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.MyViewPager;
import acti.xml.action.UnsubscribeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.UUID;

public class MainMobileClientActivity extends JActivity implements View.OnClickListener, GlobalMenuListListener,
        OnActionFinishedListener, DialogFragmentReturnListener {
    private static boolean showPermission = true;
    /**
     * Static, so every instance of this activity shares the same handler object.
     */
    public static DeviceConnectionHandler mDeviceConnectionHandler;
    /**
     * MyHandler reads the current site from this connection and saves it with updateData before it
     * opens the next screen.
     */
    public LoginConnection loginConn;
    /**
     * These are Message.what codes handled by MyHandler; ChangeToViewSelection is also the request
     * code for every screen MyHandler starts, and onActivityResult checks for it.
     */
    private final int SettingError = 0;
    private final int ChangeToViewSelection = 1;
    private final int ChangeToLiveView = 2;
    private final int UnsubscribeSuccessed = 3;
    private final int UnsubscribeFailed = 4;
    private final int NO_UNIT_TYPE = 5;
    private final int ChangeToCloudProject = 6;
    private final int DeviceConnectedFail = 7;
    /**
     * Site whose deletion waits for the unsubscribe result; MyHandler deletes it when
     * UnsubscribeSuccessed arrives.
     */
    private String mDeleteSiteID;
    /**
     * Rows per pager page, computed once by PagerRunnable from the pager height; every page and
     * index calculation divides or multiplies by it, so it must be nonzero before prepareData or
     * adjustTotalPage run.
     */
    private int Cell_Count;
    private int One_Cell_Hight;
    private TextView title;
    private MyHandler handler = new MyHandler();
    private ImageView addSiteBtn;
    /**
     * Popup that prompts the user to add a first site; mRunnable shows it and closeAddSiteTip
     * hides it.
     */
    private ViewGroup tiplayout;
    private Animation showAddSiteTip, closeAddSiteTip;
    /**
     * True while the site manager (edit) mode is shown; it changes what the add button does and
     * how prepareData rebuilds the pager.
     */
    private boolean isEdit = false;
    /**
     * Page count, the ceiling of dataCount / Cell_Count, which the pager adapter returns as its
     * item count.
     */
    private int totalPage;
    private int dataCount;
    private PagerRunnable pagerRunnable;
    /**
     * 1 in edit mode and 0 otherwise; in edit mode onClick lets the close button past the
     * double-click guard.
     */
    private byte mCurrentStatus;
    private Handler mHandler = new Handler();
    private ScreenSlidePagerAdapter adapter;
    /**
     * Sites in display order, cleared and refilled by each prepareData call; page N covers indexes
     * N*Cell_Count up to (N+1)*Cell_Count.
     */
    private ArrayList<SitesListData> allSitesListData = new ArrayList();
    private MyViewPager pager;
    private TextView siteManagerTitle;
    private int currentPage = 0;
    /**
     * 0 means no click has been accepted yet, which isFastDoubleClick treats as never a double
     * click.
     */
    private long lastClickTime = 0;
    private ImageView menu;
    private XmlHandler mXmlHandler;
    private SiteDBHelper mSiteDBHelper;
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
    /**
     * Row within the current page of the site that matches an opened notification, or -1 when
     * there is none.
     */
    private int notifyItemIndex = -1;
    private GlobalMenuList mGlobalMenuList;
    private SharedPreferences sortModeSetting;
    /**
     * Row picked in the sort dialog; it is saved to preferences only when OK is pressed.
     */
    private int choiceSortMode = 0;
    private MainMobileClientDialogFragment mMainMobileClientDialogFragment;
    private RelativeLayout titleFrame;
    private String versionName;
    private boolean mIsInitOrientation;
    /**
     * Shows the add-site tip with its enter animation; prepareData posts it 500 ms later when no
     * sites exist outside edit mode.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            tiplayout.setVisibility(View.VISIBLE);
            tiplayout.startAnimation(showAddSiteTip);
        }
    };

    //----------------------------------------Override---------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_layout);

        // This private preferences file holds the client UUID and the cached camera flags.
        SharedPreferences sharedPreferences = getSharedPreferences("Acti_Push_Video_Camera_Setting", Context.MODE_PRIVATE);

        String uuid = "";
        // The UUID is created only on the first run and then persisted, so later launches reuse
        // the same value; DataManager receives it on both paths.
        if (!sharedPreferences.contains("ACTi_Mobile_Client_UUID")) {
            uuid = UUID.randomUUID().toString();
            Editor editor = sharedPreferences.edit();
            editor.putString("ACTi_Mobile_Client_UUID", uuid);
            editor.commit();
            if (!uuid.isEmpty()) {
                DataManager.getInstance().setUUID(uuid);
            }
        } else {
            uuid = sharedPreferences.getString("ACTi_Mobile_Client_UUID", "");
            DataManager.getInstance().setUUID(uuid);
        }
        // Logs the stored value, which after the first run equals the generated UUID.
        Log.d("UUID", sharedPreferences.getString("ACTi_Mobile_Client_UUID", ""));

        // Camera presence is probed only when the key is missing; later launches read the cached
        // flag, with false as the default.
        if (!sharedPreferences.contains("ACTi_Mobile_Client_Front_facing_Camera")) {
            boolean hasCamera = hasFrontFacingCamera();
            Editor editor = sharedPreferences.edit();
            editor.putBoolean("ACTi_Mobile_Client_Front_facing_Camera", hasCamera);
            editor.commit();
            DataManager.getInstance().setFrontFacingCamera(hasCamera);
        } else {
            DataManager.getInstance().setFrontFacingCamera(sharedPreferences.getBoolean("ACTi_Mobile_Client_Front_facing_Camera", false));
        }

        if (!sharedPreferences.contains("ACTi_Mobile_Client_Back_facing_Camera")) {
            boolean hasCamera = hasBackFacingCamera();
            Editor editor = sharedPreferences.edit();
            editor.putBoolean("ACTi_Mobile_Client_Back_facing_Camera", hasCamera);
            editor.commit();
            DataManager.getInstance().setBackFacingCamera(hasCamera);
        } else {
            DataManager.getInstance().setBackFacingCamera(sharedPreferences.getBoolean("ACTi_Mobile_Client_Back_facing_Camera", false));
        }

        // A repeat launch finishes here, after the preferences and DataManager have already been
        // updated, so nothing else in this instance is set up.
        if (isRepeatActivity()) {
            this.finish();
            return;
        }
        // The UI lives in the fragment, placed in fragment_container under its class name;
        // commitAllowingStateLoss lets the commit go ahead even if the activity state was already
        // saved.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        mMainMobileClientDialogFragment = new MainMobileClientDialogFragment();
        mMainMobileClientDialogFragment.setArguments(null);
        if (!mMainMobileClientDialogFragment.isAdded()) {
            fragmentTransaction.replace(R.id.fragment_container, mMainMobileClientDialogFragment,
                    mMainMobileClientDialogFragment.getClass().getName());
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFinish() {
        // Clears the registered MainMoblieClient fragment's status only when DialogFragmentManager
        // still holds one.
        if (DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null) {
            DialogFragmentManager.getInstance().clearStatus(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient));
            Log.e("peter", "clearStatusclearStatus");
        }
    }

    /**
     * Checks each camera and returns true as soon as one has the requested facing; below
     * Gingerbread the camera info API is not available, so it returns false. Example: a device
     * with one back camera gives count 1 and facing BACK, so the back check is true and the front
     * check is false.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean checkCameraFacing(final int facing) {
        if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        final int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (facing == info.facing) {
                return true;
            }
        }
        return false;
    }

    private void fullScreenDisplay() {
        // Immersive sticky mode hides both the navigation and status bars; a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private boolean hasBackFacingCamera() {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasFrontFacingCamera() {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Repeat means the intent brought an existing task to the front without
     * FLAG_ACTIVITY_CLEAR_TOP. Example: flags BROUGHT_TO_FRONT alone give true, and
     * BROUGHT_TO_FRONT with CLEAR_TOP give false.
     */
    private boolean isRepeatActivity() {
        boolean isRepeatActivity = false;
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                isRepeatActivity = true;
            }
        }
        return isRepeatActivity;
    }

    public void createSiteTable() {
        // Runs both site table statements and then the notification helper's onCreate on its
        // writable database.
        mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlMainTable);
        mSiteDBHelper.getWritableDatabase().execSQL(SiteDBHelper.SqlSecondTable);

        NotificationMsgDBHelper mNotificationMsgDBHelper = NotificationMsgDBHelper.getInstance(this);
        mNotificationMsgDBHelper.onCreate(mNotificationMsgDBHelper.getWritableDatabase());
    }

    private void initShow() {
        // Loads the tip animations and looks up the views used by onClick, prepareData and the
        // pager listener, so it has to run before any of them.
        showAddSiteTip = AnimationUtils.loadAnimation(this, R.anim.popup_enter);
        closeAddSiteTip = AnimationUtils.loadAnimation(this, R.anim.popup_exit);
        addSiteBtn = (ImageView) findViewById(R.id.channel_preview_search);
        menu = (ImageView) findViewById(R.id.global_menu);
        siteManagerTitle = (TextView) findViewById(R.id.title);
        pager = (MyViewPager) findViewById(R.id.pager);
        tiplayout = (ViewGroup) findViewById(R.id.Tiplayout);
        // The status comes from the launching intent and defaults to 0, meaning not in edit mode.
        mCurrentStatus = getIntent().getByteExtra("currentStatus", (byte) 0);
        adjustBtn(true);
        pager.setOnPageChangeListener(new PageChangedListener());
        pager.setScroll(true);
        // The exit animation sets the tip to GONE only when it ends, so the tip stays visible
        // while it animates out.
        closeAddSiteTip.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                tiplayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops the event service on resume, and only when an EventMessage instance already
        // exists, so no instance is created just to stop it.
        if (!EventMessage.isInstanceNull()) {
            EventMessage.getInstance().stopService();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ceiling division of the stored site count. Example: 25 sites with Cell_Count 10 give 2 with
     * remainder 5, so 3 pages; 20 sites give exactly 2, and 0 sites give 0.
     */
    public void adjustTotalPage() {
        Cursor cursor = mSiteDBHelper.selectAll();
        dataCount = cursor.getCount();
        if (dataCount % Cell_Count == 0) {
            totalPage = dataCount / Cell_Count;
        } else {
            totalPage = (dataCount / Cell_Count) + 1;
        }
        cursor.close();
    }

    private void prepareData() {
        allSitesListData.clear();
        // LastToOld uses the descending database query; A to Z and Z to A are sorted in memory
        // after loading; any other mode keeps the ascending query order.
        int sortModeInt = sortModeSetting.getInt("SortMode", 0);

        Cursor cursor = null;
        if (Sort.SortMode.getStatus(sortModeInt) == Sort.SortMode.LastToOld) {
            cursor = mSiteDBHelper.selectAll_DESC();
        } else {
            cursor = mSiteDBHelper.selectAll();
        }

        dataCount = cursor.getCount();
        // With no sites the menu is built with false; edit mode clears the pager views, and
        // otherwise the add-site tip is scheduled.
        if (dataCount == 0) {
            mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(this, this, false);
            if (isEdit) {
                pager.removeAllViews();
            } else {
                mHandler.postDelayed(mRunnable, 500);
            }
        } else {
            mGlobalMenuList = GlobalMenuFactory.getInstance().createLoginMenu(this, this, true);
            SitesListData siteslistdata = null;
            // Copies each row into a SitesListData; nullable columns such as SUBSCRIPTIONARN and
            // URI are turned into "" so the contains and equals calls later do not meet null.
            for (int i = 0; i < dataCount; i++) {
                cursor.moveToPosition(i);
                siteslistdata = new SitesListData();
                siteslistdata.SITE_ID = cursor.getString(cursor.getColumnIndex("SITE_ID"));
                siteslistdata.name = cursor.getString(cursor.getColumnIndex("NAME"));
                siteslistdata.type_id = cursor.getString(cursor.getColumnIndex("TYPE_ID"));
                siteslistdata.LoginHost = cursor.getString(cursor.getColumnIndex("HOST"));
                siteslistdata.LoginPort = cursor.getString(cursor.getColumnIndex("PORT"));
                siteslistdata.LoginAccount = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
                siteslistdata.LoginPassword = cursor.getString(cursor.getColumnIndex("PASSWORD"));
                siteslistdata.TimeoutValue = cursor.getString(cursor.getColumnIndex("TIMEOUT"));
                siteslistdata.latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
                siteslistdata.longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
                siteslistdata.SubscriptionArn = cursor.getString(cursor.getColumnIndex("SUBSCRIPTIONARN"));
                if (siteslistdata.SubscriptionArn == null) {
                    siteslistdata.SubscriptionArn = "";
                }
                // When PROTOCOL is null it is derived from the server type: 0 for the six listed
                // types and 1 for any other. A stored value is parsed with Byte.valueOf, which
                // throws NumberFormatException on non-numeric text.
                String tmpProtocol = cursor.getString(cursor.getColumnIndex("PROTOCOL"));
                if (tmpProtocol == null) {
                    final ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(siteslistdata.type_id);
                    if (serverType == ProductInfo.ServerType.MediaServer || serverType == ProductInfo.ServerType.ENR ||
                            serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.NVR ||
                            serverType == ProductInfo.ServerType.CMS || serverType == ProductInfo.ServerType.Cloud) {
                        siteslistdata.protocol = 0;
                    } else {
                        siteslistdata.protocol = 1;
                    }
                } else {
                    siteslistdata.protocol = Byte.valueOf(tmpProtocol);
                }
                siteslistdata.uri = cursor.getString(cursor.getColumnIndex("URI"));
                if (siteslistdata.uri == null) {
                    siteslistdata.uri = "";
                }
                // Only null or the exact text "false" turn notifications off; any other stored
                // value counts as receiving.
                if (cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")) == null ||
                        cursor.getString(cursor.getColumnIndex("ALLOW_NOTIFI")).equals("false")) {
                    siteslistdata.isReceived = false;
                } else {
                    siteslistdata.isReceived = true;
                }

                // updateData writes type_id as the type id, "/", then isLocal, so a type_id ending
                // in "/true" restores isLocal as "true" here.
                if (siteslistdata.type_id.contains("true")) {
                    siteslistdata.isLocal = "true";
                } else {
                    siteslistdata.isLocal = "false";
                }
                allSitesListData.add(siteslistdata);
            }

            // Sorts the whole list in place, from index 0 to size - 1, in the chosen alphabetical
            // direction.
            if (Sort.SortMode.getStatus(sortModeInt) == Sort.SortMode.AtoZ ||
                    Sort.SortMode.getStatus(sortModeInt) == Sort.SortMode.ZtoA) {
                Sort.SiteSort(allSitesListData, 0, allSitesListData.size() - 1,
                        Sort.SortMode.getStatus(sortModeInt));
            }

            if (dataCount % Cell_Count == 0) {
                totalPage = dataCount / Cell_Count;
            } else {
                totalPage = (dataCount / Cell_Count) + 1;
            }

            // Turns a saved absolute site index into its page. Example: CurrentSiteFirstIndex 23
            // with Cell_Count 10 opens page 2.
            currentPage = getIntent().getIntExtra("CurrentSiteFirstIndex", 0) / Cell_Count;
            notifyItemIndex = -1;

            // On a notification launch, looks for the site with the notified ID whose
            // SubscriptionArn contains the message's sourceKey (when channelType is non-empty) or
            // else its sourceArn. Example: a match at i = 14 with Cell_Count 10 gives page 1 and
            // row 4, and that message is marked Read.
            if (getIntent().getBooleanExtra("isFromNotifi", false)) {
                boolean error = false;
                String Site_id = getIntent().getStringExtra("Site_id");
                String notifyDBIndex = getIntent().getStringExtra("NotifyDBIndex");
                String sourceArn = "";
                NotificationMsgDBHelper notifiDBHelper = NotificationMsgDBHelper.getInstance(this);
                NotificationMessage msg = notifiDBHelper.selectNotifiMsg(notifyDBIndex);
                sourceArn = !msg.channelType.equals("") ? msg.sourceKey : msg.sourceArn;
                for (int i = 0; i < allSitesListData.size(); i++) {
                    if (allSitesListData.get(i).SITE_ID.equals(Site_id) &&
                            allSitesListData.get(i).SubscriptionArn.contains(sourceArn)) {
                        currentPage = i / Cell_Count;
                        notifyItemIndex = i % Cell_Count;
                        ContentValues record = new ContentValues();
                        record.put("Read", String.valueOf(true));
                        notifiDBHelper.updateData(notifyDBIndex, record);
                        break;
                    }
                    // The error is flagged only when the last index is checked without a break,
                    // that is, when no site matched.
                    if (i == allSitesListData.size() - 1) {
                        error = true;
                    }
                }
                if (error) {
                    showErrorMessage(getString(R.string.error), getString(R.string.not_found), null);
                    stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                }
            }

            // Edit mode goes through editSiteEvent, which builds its own adapter; otherwise a
            // fresh adapter shows the computed page.
            if (isEdit) {
                editSiteEvent();
            } else {
                adapter = new ScreenSlidePagerAdapter();
                pager.setAdapter(adapter);
                pager.setCurrentItem(currentPage);
            }
        }
        cursor.close();
    }

    /**
     * Copies the half-open range from startPosition up to endPosition, so the caller must keep
     * endPosition at or below the list size. Example: page 1 with 10 rows uses 10 to 20.
     */
    public ArrayList<SitesListData> getOnePageData(int startPosition, int endPosition) {
        ArrayList<SitesListData> arrayList = new ArrayList<SitesListData>();
        for (int i = startPosition; i < endPosition; i++) {
            arrayList.add(allSitesListData.get(i));
        }
        return arrayList;
    }

    private void updateData(SitesListData Data, ProductInfo.ServerType type) {
        ContentValues record = new ContentValues();
        // Rewrites type_id on the passed object as well as in the record, so the in-memory site
        // matches what is stored.
        Data.type_id = ProductInfo.ServerType.getTypeId(type) + "/" + Data.isLocal;
        record.put("SITE_ID", Data.SITE_ID);
        record.put("NAME", Data.name);
        record.put("TYPE_ID", Data.type_id);
        record.put("HOST", Data.LoginHost);
        record.put("PORT", Data.LoginPort);
        record.put("ACCOUNT", Data.LoginAccount);
        record.put("PASSWORD", Data.LoginPassword);
        record.put("TIMEOUT", Data.TimeoutValue);
        record.put("LATITUDE", Data.latitude);
        record.put("LONGITUDE", Data.longitude);
        record.put("SUBSCRIPTIONARN", Data.SubscriptionArn);
        // Video servers are updated with the extra value from DataManager; every other type uses
        // the two-argument update.
        if (type == ProductInfo.ServerType.VideoServer) {
            mSiteDBHelper.update(record, Data.SITE_ID, DataManager.getInstance().getVideoServer());
        } else {
            mSiteDBHelper.update(record, Data.SITE_ID);
        }
    }

    public void showMessage(String str) {
        // Pressing the dialog button also turns pager scrolling back on.
        showErrorMessage(getString(R.string.loginFailErrorTitle), str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pager.setScroll(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The menu button always passes, and the close button passes in edit mode; other clicks
        // pass only when not a double click. isFastDoubleClick runs first in every case, so even
        // menu clicks update lastClickTime.
        if (!isFastDoubleClick()
                || (id == R.id.channel_preview_search && mCurrentStatus == 1) || id == R.id.global_menu) {
            if (id == R.id.global_menu) {
                if (!mGlobalMenuList.isShow()) {
                    mGlobalMenuList.show(menu, true);
                } else {
                    mGlobalMenuList.dismiss();
                }
            } else if (id == R.id.channel_preview_search) {
                if (!isEdit) {
                    addSiteEvent();
                } else {
                    exitFromEdit();
                }
            }
        }
    }

    /**
     * Within 800 ms of the last accepted click it returns true and leaves lastClickTime unchanged,
     * so the window counts from the last accepted click. Example: clicks at 1000, 1500 and 1900 ms
     * are accepted, rejected and accepted.
     */
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 800 && lastClickTime != 0) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public void addSiteEvent() {
        closeAddSitePopup();
        // Adding is allowed only below 256 stored sites; SiteEdit receives the current count and
        // returns with request code 0.
        if (dataCount < 256) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromAddSite", true);
            bundle.putBoolean("STATUS", true);
            bundle.putInt("DB_SIZE", dataCount);
            Intent intent = new Intent(MainMobileClientActivity.this, SiteEdit.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else {
            showErrorMessage(getString(R.string.InvalidSiteNumberSizeWarningTitle),
                    getString(R.string.InvalidSitesNumberSizeMsg), null);
        }
    }

    private void closeAddSitePopup() {
        // Starts the exit animation only while the tip is visible, so a hidden tip is not animated
        // again.
        if (tiplayout.getVisibility() != View.GONE && tiplayout.getVisibility() != View.INVISIBLE) {
            tiplayout.startAnimation(closeAddSiteTip);
        }
    }

    /**
     * Switches to site manager mode: a fresh adapter on the same page, the manager title, a hidden
     * menu, and the close icon in place of add.
     */
    public void editSiteEvent() {
        isEdit = true;
        adapter = new ScreenSlidePagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);
        siteManagerTitle.setText(R.string.SitesManagerTitleStr);
        menu.setVisibility(View.INVISIBLE);
        addSiteBtn.setImageResource(R.drawable.close_icon2x);
        mCurrentStatus = 1;
    }

    public void exitFromEdit() {
        isEdit = false;
        // Saves the first index of the current page so prepareData returns to it. Example: item 2
        // with Cell_Count 10 stores 20, which maps back to page 2.
        getIntent().putExtra("CurrentSiteFirstIndex", pager.getCurrentItem() * Cell_Count);
        prepareData();
        addSiteBtn.setImageResource(R.drawable.global_menu_addsite_2x);
        mCurrentStatus = 0;
        siteManagerTitle.setText(R.string.SitesLoginStr);
        menu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ChangeToViewSelection is the request code used for view selection, live view and the
        // cloud project screen. On their return, the notification flag is restored from
        // DataManager.
        if (requestCode == ChangeToViewSelection && resultCode == Activity.RESULT_OK) {
            Log.e("peter", "RESULT_OK");
            getIntent().putExtra("isFromNotifi", DataManager.getInstance().getNotification());
            cancelLoading();
        }
        // Any OK result reloads the fragment's data, including results from SiteEdit (request code
        // 0) and the map (code 2).
        if (resultCode == Activity.RESULT_OK) {
            Log.e("peter", "RESULT_OK");
            mMainMobileClientDialogFragment.prepareData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void adjustBtn(boolean enable) {
        // Registering or clearing both listeners together turns the header buttons on or off as a
        // pair.
        if (enable) {
            addSiteBtn.setOnClickListener(this);
            menu.setOnClickListener(this);
        } else {
            addSiteBtn.setOnClickListener(null);
            menu.setOnClickListener(null);
        }
    }

    public void startLoading() {
        showLoading();
    }

    public void delectDialog(final SitesListData siteData) {
        JDialog.showDialog(this, getString(R.string.EditDeleteAlertDialogTitle),
                getString(R.string.EditDeleteAlertDialogMsg) + " " + siteData.name + "?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // A site without notifications is deleted at once. A video server whose
                        // SubscriptionArn hasRegisterVideoServer reports is also deleted at once.
                        // Other video servers, cameras and devices are unsubscribed first, and
                        // MyHandler deletes them when the unsubscribe succeeds. Every other type
                        // is deleted directly.
                        final ServerType serverType = ProductInfo.ServerType.getType(siteData.type_id);
                        if (siteData.isReceived) {
                            if (serverType == ServerType.VideoServer) {
                                if (mSiteDBHelper.hasRegisterVideoServer(siteData.SubscriptionArn)) {
                                    deleteSite(siteData.SITE_ID);
                                } else {
                                    mDeleteSiteID = siteData.SITE_ID;
                                    unsubscribeCamera(siteData.SubscriptionArn);
                                }
                            } else if (serverType == ServerType.Cam || serverType == ServerType.Device) {
                                mDeleteSiteID = siteData.SITE_ID;
                                unsubscribeCamera(siteData.SubscriptionArn);
                            } else {
                                deleteSite(siteData.SITE_ID);
                            }
                        } else {
                            deleteSite(siteData.SITE_ID);
                        }
                        arg0.dismiss();
                    }
                });
    }

    private void deleteSite(final String SITE_ID) {
        // Saves the current page's first index before reloading, so the list stays on the same
        // page after the row is removed.
        mSiteDBHelper.delete(SITE_ID);
        getIntent().putExtra("CurrentSiteFirstIndex", pager.getCurrentItem() * Cell_Count);
        prepareData();
    }

    private void unsubscribeCamera(final String SubscriptionArn) {
        showLoading();
        UnsubscribeAction action = new UnsubscribeAction();
        action.setIsRegisterNotificationServer(true);

        // Reads the server address, registration id, account and password from the first
        // notification table row, so that table must hold at least one row.
        Cursor cursor = mSiteDBHelper.selectNotifiTable_All();
        cursor.moveToPosition(0);
        final String serverAddress = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[1]));
        final String regid = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[2]));
        final String account = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[3]));
        final String password = cursor.getString(cursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[4]));
        cursor.close();
        // The unsubscribe URL is built from address and registration id; passing this as the
        // listener sends the result to onFinished.
        action.setParameter(UrlManager.getInstance().getUnsubscriptionUrl(serverAddress, regid), account, password, this);
        action.setSubscriptionArn(SubscriptionArn);
        mXmlHandler.start(action);
    }

    public void editItem(final SitesListData siteData) {
        Bundle bundle = new Bundle();
        // Opens SiteEdit for an existing site with STATUS false and request code 0, then records
        // the current page's first index for the reload.
        Intent intent = new Intent(MainMobileClientActivity.this, SiteEdit.class);
        bundle.putBoolean("STATUS", false);
        bundle.putBoolean("isFromAddSite", false);
        bundle.putString("SITE_ID", siteData.SITE_ID);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
        getIntent().putExtra("CurrentSiteFirstIndex", pager.getCurrentItem() * Cell_Count);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both singletons are cleared after the default back handling.
        DataManager.setInstanceNull();
        DialogFragmentManager.setInstanceNull();
    }

    @Override
    public void onItemClick(int item) {
        if (item == GlobalMenuFactory.Map) {
            // Only choice 0 opens G_Map, with request code 2; choice 1 only dismisses the dialog
            // here.
            String[] mapSource = new String[]{getString(R.string.google_map), getString(R.string.baidu_map)};
            SingleDialog singleDialog = new SingleDialog(this);
            final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE);
            singleDialog.showListDialog(R.string.choose_map, mapSource, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    if (arg1 == 0) {
                        // Clears any saved search text and search marker entries first, so the map
                        // opens without them.
                        if (!sharedPreferences.getString("searchAutoComplete", "").equals("")) {
                            sharedPreferences.edit().remove("searchAutoComplete").commit();
                        }
                        if (!sharedPreferences.getString("searchMarkerTitle", "").equals("")) {
                            sharedPreferences.edit().remove("searchMarkerTitle").commit();
                            sharedPreferences.edit().remove("searchMarkerLat").commit();
                            sharedPreferences.edit().remove("searchMarkerLng").commit();
                            sharedPreferences.edit().remove("searchMarkerType").commit();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("changeGoogleMapView", 1);
                        Intent intent = new Intent(MainMobileClientActivity.this, G_Map.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                    }
                }
            });
        } else if (item == GlobalMenuFactory.ManageSite) {
            editSiteEvent();
        } else if (item == GlobalMenuFactory.Sorting) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sort_dialog_title);
            // The sort choice is saved only on OK, and the list restarts at index 0 because the
            // old position no longer points to the same sites.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    sortModeSetting.edit().putInt("SortMode", choiceSortMode).commit();
                    getIntent().putExtra("CurrentSiteFirstIndex", 0);
                    prepareData();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // The dialog preselects the saved mode; each tap only updates choiceSortMode.
            builder.setSingleChoiceItems(R.array.SiteSortItem,
                    sortModeSetting.getInt("SortMode", 0),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            choiceSortMode = arg1;
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else if (item == GlobalMenuFactory.Version) {
            JDialog.showMessage(this, getString(R.string.VersionInfoStr), getString(R.string.VersionMsgStr) + " " + versionName);
        } else if (item == GlobalMenuFactory.Notification_Server) {
            startActivity(new Intent(this, NotificationServerSetting.class));
        }
    }

    @Override
    public void onFinished(XmlType xmlType, boolean isSuccess, Object output) {
        // Moves the result onto MyHandler, which was created with the activity and so handles it
        // on that thread; a failure must carry an Integer error code as output.
        if (xmlType == XmlType.UnsubscribeAction) {
            if (isSuccess) {
                Message message = new Message();
                message.what = UnsubscribeSuccessed;
                handler.sendMessage(message);
            } else {
                int errorCode = (Integer) output;
                Message message = new Message();
                Bundle data = new Bundle();
                data.putInt("errorCode", errorCode);
                message.setData(data);
                message.what = UnsubscribeFailed;
                handler.sendMessage(message);
            }
        }
    }

    public void setOnItemClickIndex(int index) {
        // Stores the absolute index of a tapped row. Example: page 2, row 3 and Cell_Count 10
        // store 23.
        getIntent().putExtra("OnItemClickIndex", pager.getCurrentItem() * Cell_Count + index);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls read the new extras, such as the
        // notification fields.
        setIntent(intent);
    }

    @Override
    public void onDialogFragmentReturnListener(String fragmentType, Intent data) {
        // Only a TvWallList return acts here: it cancels the loading indicator on the current
        // fragment.
        if (fragmentType.equals(DialogFragmentManager.FragmentType.TvWallList.name())) {
            DialogFragmentManager.getInstance().getuCrrentCommonFragment().cancelLoading();
        }
    }

    private class PageChangedListener implements OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Every page change closes the global menu. If no view has the page number as its id, the
         * change is ignored; a position at or past totalPage resets currentPage to 0.
         */
        @Override
        public void onPageSelected(int position) {
            mGlobalMenuList.dismiss();
            View view = pager.findViewById(position);
            if (view == null) {
                return;
            }
            currentPage = position;
            if (currentPage >= totalPage) {
                currentPage = 0;
            }
        }
    }

    private class ScreenSlidePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat each page as changed, so a data set change
            // rebuilds every page.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The page count comes from totalPage, which prepareData recomputes.
            return totalPage;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    public class MyHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // The loading indicator is cancelled before any branch runs, whatever the message
            // code.
            cancelLoading();
            switch (msg.what) {
                case SettingError:
                    stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                    showMessage(getString(R.string.InvalidServerType));
                    break;
                case ChangeToViewSelection:
                    // With a notification launch and product info present, the notification
                    // message goes into DataManager before the screen opens; with no product info
                    // the dispatcher service is stopped and no screen opens. Every
                    // ChangeToViewSelection message then starts GetModificationDataService.
                    boolean isFromNotifi = getIntent().getBooleanExtra("isFromNotifi", false);
                    if (isFromNotifi) {
                        ProductInfo info = DataManager.getInstance().getProductInfo();
                        if (info != null) {
                            String mNotifyDBIndex = getIntent().getStringExtra("NotifyDBIndex");
                            NotificationMsgDBHelper mNotifDBHelper = NotificationMsgDBHelper.getInstance(MainMobileClientActivity.this);
                            NotificationMessage notifyMsg = mNotifDBHelper.selectNotifiMsg(mNotifyDBIndex);
                            DataManager.getInstance().setNotification(isFromNotifi);
                            DataManager.getInstance().setNotificationMsg(notifyMsg);
                            updateData(loginConn.getSitesListData(), (DataManager.getInstance().getProductInfo().getProduct()));
                            startActivityForResult(new Intent(MainMobileClientActivity.this, ViewSelectionActivity.class), ChangeToViewSelection);
                            // Remembers the tapped site's index, or currentPage if none was
                            // stored, so the list comes back to that page.
                            getIntent().putExtra("CurrentSiteFirstIndex", getIntent().getIntExtra("OnItemClickIndex", currentPage));
                        } else {
                            stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                        }
                    } else {
                        updateData(loginConn.getSitesListData(), (DataManager.getInstance().getProductInfo().getProduct()));
                        startActivityForResult(new Intent(MainMobileClientActivity.this, ViewSelectionActivity.class), ChangeToViewSelection);
                        getIntent().putExtra("CurrentSiteFirstIndex", getIntent().getIntExtra("OnItemClickIndex", currentPage));
                    }
                    startService(new Intent(MainMobileClientActivity.this, GetModificationDataService.class));
                    break;
                case ChangeToLiveView:
                    // As in the view selection case, notification data goes into DataManager
                    // first, but this branch always saves the site and opens DetailView.
                    isFromNotifi = getIntent().getBooleanExtra("isFromNotifi", false);
                    if (isFromNotifi) {
                        String mNotifyDBIndex = getIntent().getStringExtra("NotifyDBIndex");
                        NotificationMsgDBHelper mNotifDBHelper = NotificationMsgDBHelper.getInstance(MainMobileClientActivity.this);
                        NotificationMessage notifyMsg = mNotifDBHelper.selectNotifiMsg(mNotifyDBIndex);
                        DataManager.getInstance().setNotification(isFromNotifi);
                        DataManager.getInstance().setNotificationMsg(notifyMsg);
                    }
                    updateData(loginConn.getSitesListData(), (DataManager.getInstance().getProductInfo().getProduct()));
                    startActivityForResult(new Intent(MainMobileClientActivity.this, DetailView.class), ChangeToViewSelection);
                    getIntent().putExtra("CurrentSiteFirstIndex", getIntent().getIntExtra("OnItemClickIndex", currentPage));
                    break;
                case UnsubscribeSuccessed:
                    // Deletes the site that delectDialog set aside for the unsubscribe.
                    deleteSite(mDeleteSiteID);
                    break;
                case UnsubscribeFailed:
                    // The server's error code is shown in parentheses after the message.
                    int errorCode = msg.getData().getInt("errorCode");
                    String error = getString(R.string.connect_to_notification_server_failed) + "(" + errorCode + ")";
                    showErrorMessage(getString(R.string.error), error, null);
                    break;
                case NO_UNIT_TYPE:
                    stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                    showMessage(getString(R.string.NoUnitType));
                    break;
                case ChangeToCloudProject:
                    // Saves the site and opens CloudProject, using the shared request code for the
                    // return.
                    updateData(loginConn.getSitesListData(), (DataManager.getInstance().getProductInfo().getProduct()));
                    startActivityForResult(new Intent(MainMobileClientActivity.this, CloudProject.class), ChangeToViewSelection);
                    break;
                case DeviceConnectedFail:
                    stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                    break;
                case 400:
                    // Login failed; the server error code comes as a string
                    stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                    // String.valueOf turns a missing ErrorCode into the text "null", which selects
                    // the message without a code. Example: "1006" shows the maximum-connections
                    // message, and "500" shows the network message with "(500)".
                    String code = String.valueOf(msg.getData().getString("ErrorCode"));
                    if (code.equals("1006")) {
                        showMessage(getString(R.string.loginMaximumConnectionsfailMsgStr) + " (" + code + ")");
                    } else if (!code.equals("null")) {
                        showMessage(getString(R.string.loginNetworkfailMsgStr) + " (" + code + ")");
                    } else {
                        showMessage(getString(R.string.loginNetworkfailMsgStr));
                    }
                    break;
                case 401:
                    // Login rejected
                    stopService(new Intent(MainMobileClientActivity.this, ActivityDispatcher.class));
                    showMessage(getString(R.string.loginfailContentMsgStr));
                    break;
                default:
                    break;
            }
            // The notification flag is cleared after every message, so only the first message
            // after a notification launch treats it as one.
            getIntent().putExtra("isFromNotifi", false);
            super.handleMessage(msg);
        }
    }

    private class PagerRunnable implements Runnable {
        @Override
        public void run() {
            // Computes the layout only once, while Cell_Count is still 0. Example: a height of 600
            // px with 56 dp as 56 px gives 10 rows, and the 40 px left over adds 4 px per row,
            // giving 60, minus 1 dp gives 59. The pager must be at least one row tall, since the
            // remainder is divided by Cell_Count.
            if (Cell_Count == 0) {
                int PagerHight = pager.getHeight();
                One_Cell_Hight = JUtil.dip2px(MainMobileClientActivity.this, 56);
                Cell_Count = PagerHight / One_Cell_Hight;
                One_Cell_Hight += PagerHight % One_Cell_Hight / Cell_Count;
                One_Cell_Hight -= JUtil.dip2px(MainMobileClientActivity.this, 1);
            }
            prepareData();
        }
    }
}
