/*
 * Receives Firebase push messages that carry an XML event, adds the stored site the event came
 * from, saves it to the notification database and alerts the user. onMessageReceived parses and
 * fills in the event, takes a notification slot, then either opens the lock-screen dialog or
 * broadcasts to the app's own screens, and finally starts a snapshot download. That download's
 * callback, onSnapshotDataReceived, posts the system notification with the image. A screen-waking
 * wake lock is taken when the download starts and released on destroy. MyHandler shows a custom
 * toast for messages whose what equals show.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.NotificationMessage;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.NotificationSnapshotListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.parser.NotificationEventXMLPullParser;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zendeza.connection.NotificationSnapShotDownloadTool;
import com.zendeza.data.UrlManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.UUID;

public class ActiFcmListenerService extends FirebaseMessagingService implements
		OnDataReceivedListener,NotificationSnapshotListener
{
	/**
	 * Static, so it is shared by every instance; MyHandler creates it once with its position and
	 * duration and gives it a new view for each message.
	 */
	public static Toast toast;
	private MyHandler myHandler;
	private final int show = 0x000;
  private NotificationChannel channel;
  /**
   * Assigned in onMessageReceived only for events whose site is found.
   */
  SharedPreferences settings;
	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		myHandler = new MyHandler();
		PowerManager pm = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
		// A bright-screen lock that also turns the screen on when acquired, so the display lights
		// up once a push with a known site arrives.
		mWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
		// Not reference counted: the acquire made for each push adds no count, so the single
		// release in onDestroy frees it however many pushes came in.
		mWakeLock.setReferenceCounted(false);


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a held lock is released, and the field is then nulled, so a second call does
		// nothing.
		if(mWakeLock!=null&&mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	public void handleIntent(Intent intent)
	{
		super.handleIntent(intent);
		
	}
	
	/**
	 * Holds the most recently parsed event. The snapshot download carries its own event to
	 * onSnapshotDataReceived, so a second push does not change the first one's slot.
	 */
	NotificationMessage event;
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);
		// The data payload carries the XML event under "message" and the display text under
		// "alert"; when the XML does not parse, nothing else happens.
		String message = remoteMessage.getData().get("message");
		NotificationEventXMLPullParser parser = new NotificationEventXMLPullParser();
		if (parser.parse(message))
		{
			event = parser.getNotificationMessage();
			String alert = remoteMessage.getData().get("alert");
			// Only the first line of the alert becomes the title, e.g. "Motion\nCam 3" gives
			// "Motion".
			event.title = alert.split("\n")[0].trim();
			SiteDBHelper site_ctrl = new SiteDBHelper(this);
			Cursor LoginSite_Cursor;
			// Sites are looked up by source key when it is non-empty, otherwise by source ARN,
			// both together with the event's channel; this runs before system events have their
			// channel cleared below.
			if(event.sourceKey != null && !event.sourceKey.equals(""))
			{
				LoginSite_Cursor = site_ctrl.selectSite(event.sourceKey,event.channel);
			}else{
				LoginSite_Cursor = site_ctrl.selectSite(event.sourceArn,event.channel);
			}
			// Spaces are removed and the case is folded, so "Disk Full" becomes "diskfull" and
			// matches the list.
			String id = event.id.replace(" ", "").trim().toLowerCase();
			// Disk, schedule, network and system events with no channel type are filed as system
			// notifications with no channel, which later steers both the display name and the
			// snapshot URL.
			if(event.channelType==null&&(id.equals("disksmartpass")||id.equals("disksmartbad")||id.equals("diskfull")||
					id.equals("diskavailable")||id.equals("nodisk")||id.equals("system")||id.equals("scheduleservicestart")||
					id.equals("scheduleservicestop")||id.equals("networkloss")||id.equals("networkrecovery")))
			{
				event.channelType = "SystemNotification";
				event.channel = "";
				event.channelName = "";
			}
			try {
			// An event whose site is not stored is dropped: nothing is saved, shown or downloaded,
			// but the finally block still closes the cursor and the helper.
			if (LoginSite_Cursor.getCount() > 0)
			{
				LoginSite_Cursor.moveToPosition(0);
				// Only the first matching row is used, and fields are read by their position in
				// MAIN_TABLE_FIELDS (0, 1, 2, 3, 5, 6, 7 and 15).
				event.siteID = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[0]));
				event.siteName = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[1]));
				event.siteIP = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[2]));
				event.sitePort = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[3]));
				event.siteAccount = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[5]));
				event.sitePassword = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[6]));
				event.siteServerType = LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[7]));
				// SSL is on only when the column holds exactly "1"; null or any other text means a
				// plain connection.
				if ("1".equals(LoginSite_Cursor.getString(LoginSite_Cursor.getColumnIndex(SiteDBHelper.MAIN_TABLE_FIELDS[15]))))
				{
					event.isSSL = true;
				} else
				{
					event.isSSL = false;
				}
				settings = getSharedPreferences("ACTi_Notification", Context.MODE_PRIVATE);
				// This is the notification slot for the event. It moves on through 0..9 as it is taken,
				// so a push that comes before an earlier one's snapshot gets a slot of its own, and
				// each new event replaces the one posted ten events earlier.
				int notificationId = settings.getInt("NotificationID", 0);
				settings.edit().putInt("NotificationID", (notificationId+1)%10).apply();
				// For these two titles the sender stands in as the identifying line shown under
				// the site.
				if (event.title.equals("Notification") || event.title.equals("User Alarm"))
					event.identifyInfo = event.sender;
				String channel_name = "";
				// System notifications show the source name and others show the channel name.
				// Because system events had channelName cleared above, they end with "" when
				// sourceName is empty.
				if(event.channelType != null && event.channelType.equals("SystemNotification") && event.sourceName != null && !event.sourceName.equals(""))
				{
					channel_name = event.sourceName;
				}else if (event.channelName != null && !event.channelName.equals(""))
				{
					channel_name = event.channelName;
				}
				// Written back before the insert below, so the stored row and every later display
				// use the same name.
				event.channelName = channel_name;
				String message_box_title = event.siteName;
				if(!channel_name.equals(""))
					message_box_title = message_box_title + " / " + channel_name;

				// The slot and the database row index are set on the event before any screen is
				// told, because the broadcast and the notification tap both carry them.
				event.notificationID = notificationId;
				event.notifyDBIndex = NotificationMsgDBHelper.getInstance(this).insertTable(event);
		        // 判斷手機是否有在最上層活動
		        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		        // getRunningTasks(1) returns at most the front task; an empty list leaves
		        // componentInfo null, which counts as the app not being in front.
		        List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager
		                .getRunningTasks(1);
		        ComponentName componentInfo = runningTaskInfos.isEmpty() ? null : runningTaskInfos.get(0).topActivity;
		        
		        //判斷手機是不是螢幕鎖定
		        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		        boolean isKeyguardOn = km.inKeyguardRestrictedInputMode();
		        // On the lock screen the list of unread messages opens; with one of this app's
		        // screens in front, the banner shows the message.
		        if (isKeyguardOn)
		        	startActivity(new Intent(this, NotificationDialogOnScreenLock.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		        else if (componentInfo != null && componentInfo.getPackageName().equals(getPackageName()))
		        	sendBroadcast(new Intent(getString(R.string.received_msg)).setPackage(getPackageName())
		        			.putExtra("eventName", event.title).putExtra("siteName", event.siteName)
		        			.putExtra("deviceName", event.channelName).putExtra("senderName", event.identifyInfo)
		        			.putExtra("description", event.description).putExtra("eventTime", event.eventTime)
		        			.putExtra("Site_id", event.siteID).putExtra("NotifyDBIndex", event.notifyDBIndex)
		        			.putExtra("NotificationID", event.notificationID));
		        // channelLink, ItemID and channelType are made non-null here because the URL
		        // choice below calls equals and contains on them.
		        if(event.channelLink == null)
		        	event.channelLink ="";
		        if(event.ItemID == null)
		        	event.ItemID ="";
		        if(event.channelType == null)
		        	event.channelType ="";
		        String url = null;
		        // Camera, video server and ERC sites use the ERC snapshot URL with the site's
		        // credentials and channel. Other servers get a 1024x720 snapshot at the event
		        // time, from a source chosen by channel type.
		        if(event.siteServerType.contains("Cam")||event.siteServerType.contains("VideoServer")||event.siteServerType.contains("ERC"))
		        {
		        	url = UrlManager.getInstance().getERCSnapshotUrl(event.siteIP, event.sitePort, event.siteAccount, event.sitePassword, event.channel);
		        }else
		        {
		        	if(event.channelType.contains("Camera"))
		        	{
		        		url = UrlManager.getInstance().getNotifiSnapshotUrl(event.siteIP, event.sitePort, event.channel,String.valueOf(event.eventTime), "1024x720");
		        	}else if(event.channelType.contains("POS")&&!event.channelLink.equals(""))
		        	{
		        		url = UrlManager.getInstance().getNotifiSnapshotUrl(event.siteIP, event.sitePort, event.channelLink,String.valueOf(event.eventTime), "1024x720");
		        	}else if(event.channelType.contains("ExtendedDevice")&&!event.ItemID.equals(""))
		        	{
		        		// An extended device without an item link leaves url null, and the
		        		// fallback below then turns it into a "-1" snapshot.
		        		if(event.ItemLink != null && !event.ItemLink.equals(""))
		        			url = UrlManager.getInstance().getNotifiSnapshotUrl(event.siteIP, event.sitePort, event.ItemLink,String.valueOf(event.eventTime), "1024x720");
		        	}else if(!event.channelType.equals("ExtendedDevice")&&event.channelLink.equals(""))
		        	{
		        		// Worked case: channelType "POS" with an empty link fails the POS test and
		        		// lands here, so the "-1" source is used. An "ExtendedDevice" with an
		        		// empty ItemID fails this test as well and uses channelLink in the else.
		        		url = UrlManager.getInstance().getNotifiSnapshotUrl(event.siteIP, event.sitePort, "-1",String.valueOf(event.eventTime), "1024x720");
		        	}else
		        		url = UrlManager.getInstance().getNotifiSnapshotUrl(event.siteIP, event.sitePort, event.channelLink,String.valueOf(event.eventTime), "1024x720");
		        }
		        if(url==null)
		        {
		        	url = UrlManager.getInstance().getNotifiSnapshotUrl(event.siteIP, event.sitePort, "-1",String.valueOf(event.eventTime), "1024x720");
		        }
				// The tool gets this service as its listener, together with the row index and the
				// event; its callback is where the notification is finally posted.
				snapShotDownloadTool =new NotificationSnapShotDownloadTool(event.isSSL, url, event.siteAccount, event.sitePassword, this,event.notifyDBIndex,event);
				snapShotDownloadTool.start();
				// Acquired after the download starts and with no timeout, so it stays held until
				// onDestroy releases it.
				mWakeLock.acquire();
			}
			} finally {
			// Closed on every path, including an empty cursor or an exception while the columns
			// are read.
			LoginSite_Cursor.close();
			site_ctrl.close();
			}
		}
	}

	NotificationSnapShotDownloadTool snapShotDownloadTool;


	

	/**
	 * Builds and posts the system notification once the snapshot arrives. If imageData is null, no
	 * large icon is set.
	 */
	@Override
	public void onSnapshotDataReceived(byte[] imageData,  String notifyDBIndex,
			 NotificationMessage notif_event) {

		// A tap starts ActivityDispatcher through PendingIntent.getService, passing the site ID
		// and database row index with isFromNotifi set.
		Intent intent = new Intent(ActiFcmListenerService.this, ActivityDispatcher.class);
		intent.putExtra("isFromNotifi", true);
        intent.putExtra("Site_id", notif_event.siteID);
		intent.putExtra("NotifyDBIndex", notif_event.notifyDBIndex);
		// A random request code gives each notification its own PendingIntent. With a shared code,
		// Android treats intents that differ only in extras as one, and FLAG_UPDATE_CURRENT would
		// rewrite the earlier notification's extras.
		PendingIntent pendingIntent = PendingIntent.getService(this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the NotificationChannel
		channel = mNotificationManager.getNotificationChannel("defaultID");
		// The "defaultID" channel is created once, named after the title of the first event that
		// needed it; later calls reuse the existing channel.
		if (channel == null) {
			channel = new NotificationChannel("defaultID", notif_event.title, NotificationManager.IMPORTANCE_HIGH);
			channel.setShowBadge(true);
		}
		mNotificationManager.createNotificationChannel(channel);

		// Joins the non-empty site name, channel name, identify info and description with " \n".
		// For example, site "HQ", an empty channel, identify "Gate" and an empty description give
		// "HQ \nGate".
		String description = "";
		if (notif_event.siteName != null && !notif_event.siteName.equals(""))
			description = description + notif_event.siteName;

		if (notif_event.channelName != null && !notif_event.channelName.equals(""))
		{
			if (description.equals(""))
				description = description + notif_event.channelName;
			else
				description = description + " \n" + notif_event.channelName;
		}
		if (notif_event.identifyInfo != null && !notif_event.identifyInfo.equals(""))
		{
			if (description.equals(""))
				description = description + notif_event.identifyInfo;
			else
				description = description + " \n" + notif_event.identifyInfo;
		}
		if(notif_event.description != null && !notif_event.description.equals(""))
		{
			if (description.equals(""))
				description = description + notif_event.description;
			else
				description = description + " \n" + notif_event.description;
		}
		Log.d("description",description);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "defaultID")
				.setSmallIcon(R.drawable.ic_launcher_notification).setContentTitle(notif_event.title)
				.setContentText(description).setPriority(NotificationCompat.PRIORITY_MAX).setSound(soundUri)
				.setContentIntent(pendingIntent).setWhen(notif_event.eventTime)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(description));

		if(imageData != null)
			mBuilder.setLargeIcon(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
		// Calling cancel and then notify replaces whatever notification sat in that slot.
		mNotificationManager.cancel(notif_event.notificationID);
		mNotificationManager.notify(notif_event.notificationID, mBuilder.build());

	}


	  /**
	   * Builds the toast layout from the message Bundle's eventTitle, siteName, deviceName,
	   * senderName and description strings, hiding each of the last three rows when its string is
	   * empty.
	   */
	  private class MyHandler extends Handler
      {

          @Override
          public void handleMessage(Message msg)
          {
              switch (msg.what)
              {
              
              case show:
          		View toastRoot = LayoutInflater
						.from(ActiFcmListenerService.this.getApplicationContext()).inflate(
								R.layout.notification_toast, null);

				TextView event_name = (TextView) toastRoot.findViewById(R.id.event_name);
				TextView site_name = (TextView) toastRoot.findViewById(R.id.site_name);
				TextView device_name = (TextView) toastRoot.findViewById(R.id.device_name);
				TextView sender_name = (TextView) toastRoot.findViewById(R.id.sender_name);
				TextView description = (TextView) toastRoot.findViewById(R.id.description);
				String eventTitle = msg.getData().getString("eventTitle");
				String siteName = msg.getData().getString("siteName");
				String deviceName = msg.getData().getString("deviceName");
				String senderName = msg.getData().getString("senderName");
				String descriptionStr = msg.getData().getString("description");

				event_name.setText(eventTitle);
				site_name.setText(siteName);
				// deviceName, senderName and description must be non-null, since each is tested
				// with equals.
				if(deviceName.equals(""))
					device_name.setVisibility(View.GONE);
				else
					device_name.setText(deviceName);
				if(senderName.equals(""))
					sender_name.setVisibility(View.GONE);
				else
					sender_name.setText(senderName);
				if(descriptionStr.equals(""))
					description.setVisibility(View.GONE);
				else
					description.setText(descriptionStr);
				// The static toast is created once, set full width at the top, 100 px down, for a
				// long duration; each later message only swaps its view.
				if(toast==null)
				{
					toast = new Toast(ActiFcmListenerService.this.getApplicationContext());
					toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, 100);
					toast.setDuration(Toast.LENGTH_LONG);
				}
			
				toast.setView(toastRoot);
               toast.show();
              
                  break;
              
              
              }
          }
      }
	  
	  
	  
	    
		@Override
		public void onBitmapReceived(Bitmap bitmap, byte streamId,
				byte rotation) {
			
		}

		@Override
		public void onBitmapReceived(Bitmap bitmap, boolean onScreen,
				byte rotation) {
			
		}

		@Override
		public void onBitmapReceived(Bitmap bitmap, String sourceId) {
			
		}

		@Override
		public void onImageDataReceived(byte[] imageData, String sourceId) 
		{
			
			
		}
		
}
