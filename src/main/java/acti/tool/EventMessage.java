/*
 * Background service that repeatedly fetches a message stream through apiHandler on a worker
 * thread, and forces a logout when the server reports an active system event. The worker reads the
 * body line by line, gathers Message lines with the System id, and parses each complete one into a
 * MessageModel with Simple XML. An event whose active attribute is "on" clears isStart and posts a
 * non-cancelable overlay dialog to the main thread. The dialog's OK button relaunches
 * MainMobileClientActivity. The volatile isStart flag is the stop signal shared by the worker and
 * the lifecycle methods.
 */
package acti.tool;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.MessageParser;
import acti.xml.action.XmlHandler;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit2.Response;

public class EventMessage extends Service implements OnActionFinishedListener {

    /**
     * Created in onCreate; its getMessage result is what the worker reads, and a null result
     * counts as a failed attempt.
     */
    APIHandler apiHandler;
    /**
     * Set in onCreate and cleared by stopService or onDestroy, so null means the service is not running.
     */
    private static EventMessage instance;
    private LocalBinder mLocBin = new LocalBinder();
    Response<ResponseBody> response;
    /**
     * Captured once in onCreate; only its enum name is used, in the logout dialog text.
     */
    private ProductInfo.ServerType mServerType;
    Context mContext;
    private XmlHandler xmlHandler;
    Thread thread;
    /**
     * Written from the main thread and read by the worker on every pass, so volatile makes a stop
     * visible to the worker without other locking.
     */
    volatile boolean isStart = false;
    /**
     * Bound to the main looper so the worker can hand UI work such as the dialog to the main
     * thread.
     */
    Handler myHandler;
    HashMap<String, String> eventList;
    @Override
    public void onFinished(XmlHandler.XmlType type, boolean isExcuteActionSuccess, Object object) {
        if (isExcuteActionSuccess){
            HashMap<String, ?> map = (HashMap<String, ?>) object;
            MessageParser.MessageType messageType = (MessageParser.MessageType) map.get("Message Type");
        }
    };
    public static EventMessage getInstance(){
        return instance;
    }
    public static boolean isInstanceNull(){
        return instance == null;
    }

    /**
     * Sets the flag before starting the thread, because the worker's loop exits at once when
     * isStart is false.
     */
    public void restart() {
        isStart = true;
        thread = new MyThread();
        thread.start();
    }
    /**
     * Clears the flag, then blocks the caller in join until the worker leaves both loops; here it
     * is called on the main thread from the dialog runnable. An interrupt during the wait is only
     * printed, and the instance is still cleared and the service stopped.
     */
    public void stopService() {
        isStart = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        instance = null;
        stopSelf();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mLocBin;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mServerType = DataManager.getInstance().getProductInfo().getProduct();
        apiHandler = new APIHandler();
        myHandler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isStart = true;
        thread = new MyThread();
        thread.start();
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Clearing isStart lets the worker's loops end at their next check; the interrupt goes
        // only to the thread started last.
        super.onDestroy();
        instance = null;
        isStart = false;
        thread.interrupt();
    }

    /**
     * Gives a bound client in the same process a direct reference to this running service through
     * getService.
     */
    public class LocalBinder extends Binder {
        EventMessage getService(){
            return EventMessage.this;
        }
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Each pass requests a fresh response. For a 200 reply with a body, it reads until the stream
     * ends, isStart clears or an exception occurs, then requests again.
     */
    public class MyThread extends Thread implements Runnable {
        @Override
        public void run() {

            while (isStart){
                response = apiHandler.getMessage();
                if(response != null) {
                    // A null response, a non-200 code or a null body all fall through to
                    // Thread.yield and an immediate new request, with no delay between attempts.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            InputStream input = response.body().byteStream();
                            InputStreamReader in = new InputStreamReader(input);
                            String line = "";
                            try {
                                BufferedReader buff = new BufferedReader(in);
                                String message = "";
                                // isStart is checked before each read, so a stop ends reading
                                // after the current line.
                                while (isStart && (line = buff.readLine()) != null) {
                                    // collect system message lines until a complete Message element has been read
                                    if (line.startsWith("<Message") && line.contains("id=\"System\"") && !line.contains("src=")) {
                                        message = message.concat(line);
                                    }
                                    // message grows only from filtered lines, so an element
                                    // completes when an appended matching line ends with Message>.
                                    if (message.endsWith("Message>")) {
                                        Serializer serializer = new Persister();
                                        MessageModel messageModel;
                                        // A new Persister is built per message; a parse failure is
                                        // caught below, which ends reading of this response.
                                        messageModel = serializer.read(MessageModel.class, new StringReader(message));
                                        for (MessageModel.Events event : messageModel.event) {
                                            // Every active event posts its own dialog; isStart is
                                            // cleared at once so the reading loops end without
                                            // waiting for the dialog.
                                            if ("on".equals(event.active)){
                                                isStart = false;
                                                myHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(EventMessage.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                                        alertDialog.setCancelable(false);
                                                        alertDialog.setTitle(getString(R.string.loginFailErrorTitle));
                                                        // For example, code "103" gives "Memory Limit
                                                        // Exceeded, system need to logout from " plus the
                                                        // server type name and the OK prompt.
                                                        String errorMessage = getEvntNmaeByCode(event.code) + ", system need to logout from " + mServerType.name() + ". Click OK to logout";
                                                        alertDialog.setMessage(errorMessage);
                                                        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                AppManager.removeAllActivityStack();
                                                                DialogFragmentManager.setInstanceNull();
                                                                final Intent intent2 = new Intent(EventMessage.this, MainMobileClientActivity.class);
                                                                intent2.putExtra("NoAnim", 0);
                                                                // FLAG_ACTIVITY_NEW_TASK is required because the
                                                                // activity is started from a service context rather
                                                                // than an activity.
                                                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent2);
                                                            }
                                                        });
                                                        AlertDialog logoutDialog = alertDialog.create();
                                                        // A service has no window token, so the dialog needs an overlay window type;
                                                        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from O onward.
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                            logoutDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                                        } else {
                                                            logoutDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                                        }
                                                        // An overlay window needs the draw-over-other-apps
                                                        // permission; stopService runs right after show(),
                                                        // so the service stops without waiting for OK.
                                                        logoutDialog.show();
                                                        stopService();

                                                    }
                                                });
                                            }
                                        }
                                        message = "";
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Closes the streamed body whether reading ended normally, on stop
                                // or on an exception.
                                response.body().close();
                            }
                            // Skips the yield so a new stream is requested as soon as the previous
                            // one ends.
                            continue;
                        }
                    }
                    Thread.yield();
                }
                else {
                    Thread.yield();
                }
            }
        }
    }
    /**
     * Maps the eight known event code strings to readable names for the dialog; any other code
     * returns null.
     */
    private String getEvntNmaeByCode( String code){
        switch (code){
            case "100":
                return "CPU Limit Exceeded";
            case "103":
                return "Memory Limit Exceeded";
            case "104":
                return "Network Send Limit Exceeded";
            case "105":
                return "Network Receive Limit Exceeded";
            case "200":
                return "Media Server CPU Limit Exceeded";
            case "203":
                return "Media Server Memory Limit Exceeded";
            case "300":
                return "Schedule Service CPU Limit Exceeded";
            case "303":
                return "Schedule Service Memory Limit Exceeded";
            default:
                return null;
        }
    }
}
