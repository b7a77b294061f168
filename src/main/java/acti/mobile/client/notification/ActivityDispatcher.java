package acti.mobile.client.notification;

import acti.mobile.client.site.MainMobileClientActivity;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the user opens a notification (the system notification, the in-app banner or the
 * lock-screen list) with isFromNotifi, Site_id, NotifyDBIndex and, from the banner and the list,
 * NotificationID. It brings the site list back to the front with those extras, closing the
 * screens above it; the list then logs in to that site and opens at the event. It keeps running
 * until the screen that handles the event, or gives up on it, stops it.
 */
public class ActivityDispatcher extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || !intent.getBooleanExtra("isFromNotifi", false)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		if (intent.hasExtra("NotificationID")) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(intent.getIntExtra("NotificationID", 0));
			}
		}

		Intent siteList = new Intent(this, MainMobileClientActivity.class);
		siteList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		siteList.putExtra("isFromNotifi", true);
		siteList.putExtra("Site_id", intent.getStringExtra("Site_id"));
		siteList.putExtra("NotifyDBIndex", intent.getStringExtra("NotifyDBIndex"));
		if (intent.hasExtra("NotificationID")) {
			siteList.putExtra("NotificationID", intent.getIntExtra("NotificationID", 0));
		}
		startActivity(siteList);
		return START_NOT_STICKY;
	}
}
