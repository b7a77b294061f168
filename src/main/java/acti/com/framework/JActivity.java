/*
 * Abstract base screen that subclasses inherit for shared lifecycle work: screen and keyboard
 * setup, transition animations, error and loading dialogs, network checks and an in-app
 * notification banner. onCreate picks an entry animation from intent extras and registers the
 * screen with AppManager, while finish and innerFinish pick the exit animation and unregister it.
 * onResume registers a receiver that feeds onReceiveMsg, which stores the event fields and shows
 * the banner; onPause unregisters it and stops the location service that onResume started. Loading
 * and permission dialogs are fragments looked up by tag, so repeated show calls reuse them and
 * cancel calls can find them.
 */
package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.ErrorMessageDialog;
import acti.com.util.JDialog;
import acti.com.util.JUtil;
import acti.com.util.PermissionDialog;
import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.mobile.client.LocationListenerService;
import acti.mobile.client.notification.ActiFcmListenerService;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationBanner;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.EventMessage;
import acti.tool.listener.NotificationBannerListener;
import acti.tool.view.BaseView;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

@SuppressLint("Registered")
@SuppressWarnings("unused")
public abstract class JActivity extends FragmentActivity implements BaseView, NotificationBannerListener {

    private static final int REQUEST_CODE_WRITE_SETTINGS = 999;
    /**
     * Holds the "orientation" intent extra (-1 when absent) only while onCreate chooses the entry
     * animation, then the current configuration orientation.
     */
    protected int orientation;
    protected ProgressDialogFragment loading = null;
    protected PermissionDialog permissionDialog = null;
    protected SingleDialog singleErrorDialog = null;

    /**
     * Marks that this screen's no-network dialog from hasInternet is open.
     */
    private boolean isDialogShowing;
    /**
     * Read from the "changeGoogleMapView" extra; 0 means no map change, -1 selects the left slide
     * and any other non-zero value selects the bottom slide, both on entry and on exit.
     */
    protected int changeGoogleMap;
    /**
     * Static, so it is shared by every JActivity: the startup permission request runs once until
     * any permission result sets it back to true.
     */
    private static boolean showPermission = true;

    protected NotificationBanner mNotificationBanner;
    /**
     * Set once request 99 has returned, so this instance stops asking for notification permission
     * on later resumes after a denial.
     */
    private boolean firstNoticeAsk = false;
    protected MsgReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //keep the screen on
        UIAdjuster.keepScreenOn(this);
        UIAdjuster.hideStatusBar(this);
        singleErrorDialog = new SingleDialog(this);
        AppManager.addActivity(this);
        JUtil.allowNetWorkRunOnUI();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only these two screens, matched by simple class name, trigger the location and
        // notification permission request.
        if (this.getClass().getSimpleName().equals("MainMobileClientActivity") || this.getClass().getSimpleName().equals("G_Map")) {
            if (showPermission) {
                JActivityPermissionsDispatcher.askPermissionWithCheck(this); //request location and notification permissions via permission dispatcher
                showPermission = false;
            }
        }
        //hide the key board
        UIAdjuster.closeKeyBoard(this);
        // On a first launch the extra is missing and the value is -1; after the put further down,
        // a recreated screen with the same intent reads the stored orientation instead.
        orientation = getIntent().getIntExtra("orientation", -1);
        changeGoogleMap = 0;
        Bundle data = null;
        int noAnim = -1;
        // getExtras gives null when the intent has no extras. The exception is swallowed, which
        // leaves changeGoogleMap at 0 and noAnim at -1.
        try {
            data = getIntent().getExtras();
            if (data.getInt("changeGoogleMapView") != 0) {
                changeGoogleMap = data.getInt("changeGoogleMapView");
                // Removed from the extras copy after reading; the intent's own extra is left in
                // place.
                data.remove("changeGoogleMapView");
            }
            if (data.containsKey("NoAnim")) {
                noAnim = data.getInt("NoAnim");
            }
        } catch (Exception ignored) {
        }
        //here is override the sliding animation
        if (noAnim == 0)
            overridePendingTransition(0, 0);
        else if (orientation == -1 && changeGoogleMap == 0)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        else if (changeGoogleMap == -1)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (changeGoogleMap != 0)
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

        // A pending notification flag in DataManager overrides any animation chosen above.
        if (!DataManager.isInstanceNull() && DataManager.getInstance().getNotification()) {
            overridePendingTransition(0, 0);
        }

        orientation = getResources().getConfiguration().orientation;
        // Storing the orientation is what makes a recreation skip the default slide-in chosen
        // above.
        getIntent().putExtra("orientation", orientation);
        mNotificationBanner = NotificationBanner.newInstance(getFragmentManager());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape goes fullscreen; portrait drops fullscreen and pans the window so the soft
        // keyboard does not resize the layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {// land
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        super.onConfigurationChanged(newConfig);
    }

    public void setChangeGoogleMap(int mapView) {
        // Only writes the intent extra; the changeGoogleMap field changes only when onCreate reads
        // that extra again.
        this.getIntent().putExtra("changeGoogleMapView", mapView);
    }

    public int getChangeGoogleMap() {
        return changeGoogleMap;
    }

    protected void handleError(int error) {
        handleError(error, null);
    }

    protected void handleError(String msg, DialogInterface.OnClickListener listener) {
        showErrorMessage(msg, listener);
    }

    protected void handleError(String title, String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancel) {
        // Both wrappers run the caller's listener, if any, and then always dismiss the dialog, so
        // callers need not dismiss it themselves.
        singleErrorDialog.showMessage(title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClick(dialog, which);
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancel != null)
                    cancel.onClick(dialog, which);
                dialog.dismiss();
            }
        });
    }

    protected void handleError(int error, final DialogInterface.OnClickListener listener) {
        String errorMessage;
        // HTTP 401 shows the login-failure text; 400 and every other code show the network-failure
        // text.
        switch (error) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorMessage = this.getString(R.string.loginfailContentMsgStr);
                showErrorMessage(errorMessage, listener);
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                errorMessage = this.getString(R.string.loginNetworkfailMsgStr);
                showErrorMessage(errorMessage, listener);
                break;
            default:
                errorMessage = this.getString(R.string.loginNetworkfailMsgStr);
                showErrorMessage(errorMessage, listener);
        }

    }

    protected void showErrorMessage(String msg, final DialogInterface.OnClickListener listener) {
        try {
            showErrorMessageInner(msg, listener);
        } catch (Exception e) {
            // Retries only when the dialog was null: it builds a new dialog and calls itself once.
            // Other failures are just printed, and no message is shown.
            if (singleErrorDialog == null) {
                singleErrorDialog = new SingleDialog(this);
                showErrorMessage(msg, listener);
            }
            e.printStackTrace();
        }
    }

    private void showErrorMessageInner(String msg, final DialogInterface.OnClickListener listener) {
        singleErrorDialog.showMessage(R.string.loginFailErrorTitle, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClick(dialog, which);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIAdjuster.closeKeyBoard(this);
        if (ActiFcmListenerService.toast != null) {
            ActiFcmListenerService.toast.cancel();
        }
        mNotificationBanner.setNotificationBannerListener(this);
        // A new receiver is created on each resume and is paired with the unregister in onPause;
        // the action string comes from a resource.
        IntentFilter filter = new IntentFilter(this.getString(R.string.received_msg));
        mReceiver = new MsgReceiver();
        // Not exported, so only broadcasts from inside this app reach the banner.
        // androidx.core's registerReceiver(..., RECEIVER_NOT_EXPORTED) needs core 1.9, which this build's aapt can't take.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(mReceiver, filter);
        // The location service runs only between resume and pause, and only when GPS permission is
        // held.
        if (JUtil.checkGPSPermissions(this)) {
            startService(new Intent(getApplicationContext(), LocationListenerService.class));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!firstNoticeAsk) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                            99);
                }
            }
        }
        //for NVR and CMS servers, trigger EventMessage restart
        if (!EventMessage.isInstanceNull()) {
            if (!EventMessage.getInstance().isStart()) {
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                    EventMessage.getInstance().restart();
                }
            }
        }
        NotificationHandler.getInstance().removeAllNotificationSenderID(this); // remove all the notifications while the app is in the foreground
    }

    @Override
    protected void onPause() {
        super.onPause();
        UIAdjuster.closeKeyBoard(this);
        // Stopping here matches the start in onResume, so the location service runs only while a
        // screen is in the foreground.
        stopService(new Intent(getApplicationContext(), LocationListenerService.class));
        if (mNotificationBanner.isVisible()) {
            mNotificationBanner.dismiss();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        UIAdjuster.closeScreenOn(this);
        UIAdjuster.closeKeyBoard(this);
        // Open dialogs are dismissed before super.onDestroy so they do not outlive the window.
        if (singleErrorDialog.isAlertShowing()) {
            singleErrorDialog.dissmissAlert();
        }
        if (singleErrorDialog.isListShowing()) {
            singleErrorDialog.dissmissList();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        NotificationHandler.getInstance().stopXMLHandler();
        innerFinish();
    }

    /**
     * Order: the onFinish hook runs before super.finish; then changeGoogleMap 400 or -1 is reset
     * to 0, so those values exit with the left slide; any other non-zero value exits sliding from
     * the bottom. The task's root screen gets no exit animation.
     */
    private void innerFinish() {
        onFinish();
        super.finish();
        if (changeGoogleMap == 400 || changeGoogleMap == -1)
            changeGoogleMap = 0;
        if (!isTaskRoot() && changeGoogleMap == 0)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (!isTaskRoot() && changeGoogleMap != 0)
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

        AppManager.removeActivity(this);
    }

    /**
     * With false, this skips innerFinish, so there is no exit animation and no AppManager removal,
     * and finish's stopXMLHandler call is skipped in both cases.
     */
    public void finishWithAnimation(boolean animation) {
        if (animation) {
            innerFinish();
        } else {
            onFinish();
            super.finish();
        }
    }

    public boolean isLastOneActivity() {
        ActivityManager mManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top running task is requested; the result is true when that task holds exactly
        // one activity and false when the list is empty.
        @SuppressWarnings("deprecation") List<ActivityManager.RunningTaskInfo> runningTaskInfos = mManager.getRunningTasks(1);

        return !runningTaskInfos.isEmpty() && runningTaskInfos.get(0).numActivities == 1;
    }

    @Override
    public void showLoading() {
        // The tag lookup reuses a dialog that is already shown; executePendingTransactions commits
        // the show at once, so an immediate cancelLoading can find it by tag.
        loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (loading == null) {
            loading = ProgressDialogFragment.newInstance("", false);
            loading.show(getFragmentManager(), "ProgressDialogFragment");
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void showCancelLoading(View.OnClickListener listener) {
        loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("CancelProgressDialogFragment");
        if (loading == null) {
            loading = ProgressDialogFragment.newCancelInstance("", false, listener);
            loading.show(getFragmentManager(), "CancelProgressDialogFragment");
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean hasInternet() {
        return hasInternet(true, R.string.loginNetworkfailMsgStr);
    }

    public boolean hasInternet(int errorStringID) {
        return hasInternet(true, errorStringID);
    }

    public boolean hasInternet(boolean showDialog, int errorStringID) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        // A null active network, or one that is not connected or not available, counts as offline.
        if (networkinfo == null || !networkinfo.isConnected() || !networkinfo.isAvailable()) {
            if (showDialog) {
                // isDialogShowing blocks a second dialog until the first is clicked; the method
                // still returns false for each offline call.
                if (isDialogShowing) return false;
                isDialogShowing = true;
                JDialog.showMessage(this, getString(R.string.loginFailErrorTitle), getString(errorStringID), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onErrorMessageClick();
                        dialog.dismiss();
                        isDialogShowing = false;
                    }
                });
            }
            return false;
        }

        return true;
    }

    protected boolean showLoadingAndCheckInternet(Context context) {
        // Checks without hasInternet's own dialog and shows this dialog on the given context
        // instead; on success it always adds a new loading fragment without the tag lookup that
        // showLoading uses.
        if (!this.hasInternet(false, R.string.loginNetworkfailMsgStr)) {
            JDialog.showMessage(context, getString(R.string.loginFailErrorTitle), getString(R.string.loginNetworkfailMsgStr), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return false;
        } else {
            loading = ProgressDialogFragment.newInstance("", false);
            loading.show(getFragmentManager(), "ProgressDialogFragment");
            return true;
        }
    }

    @Override
    public void cancelLoading() {
        // Both tags are cleared, so one call dismisses whichever of the plain or cancelable
        // loading dialogs is up.
        loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (loading != null) {
            loading.dismissAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
        loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("CancelProgressDialogFragment");
        if (loading != null) {
            loading.dismissAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    public void onFinish() {
    }

    protected void onError() {
        backPress();
    }

    protected void onErrorMessageClick() {
    }

    protected boolean backPress() {
        finish();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both conditions lead to backAction; super.onKeyDown still runs afterwards, so the
        // default back handling also happens.
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() == 4) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showErrorMessage(String title, String msg, DialogInterface.OnClickListener listener) {
        ErrorMessageDialog errorDialog = ErrorMessageDialog.newInstance(title, msg, listener);
        errorDialog.show(getFragmentManager(), "dialog");
    }

    public void backAction() {
        //Hook for subclasses, called on the Android back key event.
    }

    public void showPermissionMessage(String title, String msg, View.OnClickListener listener) {
        // Cancelling first means that showing a message while a permission dialog is already up
        // dismisses the old dialog and restarts the app before the new one appears.
        cancelPermissionDialog();
        PermissionDialog dialog = PermissionDialog.newInstance(title, msg, listener);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "PermissionMessage");
    }

    public void cancelPermissionDialog() {
        // The lookup uses the same tag that showPermissionMessage shows under; the field is
        // overwritten with the result.
        permissionDialog = (PermissionDialog) getFragmentManager().findFragmentByTag("PermissionMessage");
        if (permissionDialog != null) {
            permissionDialog.dismissAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            // The restart happens only when a permission dialog was found and dismissed.
            JUtil.restartApp(this);
        }
    }

    @Override
    public void showToastLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onNotificationBannerClick() {
        // Uses the fields stored by the last onReceiveMsg; before any broadcast they are null, and
        // notificationID is 0. The dispatcher is started as a service, and then this screen
        // finishes.
        Intent intent = new Intent(this, ActivityDispatcher.class);
        intent.putExtra("isFromNotifi", true);
        intent.putExtra("Site_id", siteID);
        intent.putExtra("NotifyDBIndex", notifyDBIndex);
        intent.putExtra("NotificationID", notificationID);
        startService(intent);
        finish();
    }

    public void showNotificationBanner() {
        mNotificationBanner.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resets for any request code, so the next MainMobileClientActivity or G_Map creation may
        // ask again.
        showPermission = true;
        if (requestCode == 99) {
            firstNoticeAsk = true;
        }
    }

    protected class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveMsg(intent);
        }
    }

    public void onReceiveMsg(Intent intent) {
        // Missing extras become null strings, and eventTime and notificationID default to 0; these
        // fields persist until the next broadcast and are read by onNotificationBannerClick.
        uid = intent.getStringExtra("uid");
        eventName = intent.getStringExtra("eventName");
        siteName = intent.getStringExtra("siteName");
        deviceName = intent.getStringExtra("deviceName");
        senderName = intent.getStringExtra("senderName");
        description = intent.getStringExtra("description");
        eventTime = intent.getLongExtra("eventTime", 0);
        siteID = intent.getStringExtra("Site_id");
        notifyDBIndex = intent.getStringExtra("NotifyDBIndex");
        notificationID = intent.getIntExtra("NotificationID", 0);

        mNotificationBanner.setData(eventName, siteName, deviceName, senderName, description, eventTime);
        mNotificationBanner.show();
    }

    protected String deviceName, senderName, description, siteName, uid,eventName, siteID, notifyDBIndex;
    @SuppressWarnings("FieldCanBeLocal")
    protected int notificationID;
    @SuppressWarnings("FieldCanBeLocal")
    protected long eventTime;
    void askPermission() {
    }

    void onShowRationale(final PermissionRequest request) {
    }
}
