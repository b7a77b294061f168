package acti.mobile.client.notification;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.SwipeMenuView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.NotificationServerSetting;
import acti.mobile.client.site.SiteEdit;
import acti.tool.view.ClearableEditText;
import standin.StandInServer;

/** What a user does on the site list, the site form and the notification server form. */
final class NotifyScreens {

	private NotifyScreens() {
	}

	/** Registers the phone with the stand-in notification server NS1 from the global menu. */
	static void registerPhone(MainMobileClientActivity main, StandInServer server) {
		tapMenu(main, main.getString(R.string.notification_server));
		Activity form = Robolectric.buildActivity(NotificationServerSetting.class, nextScreen(main)).setup().get();
		ShadowLooper.idleMainLooper();
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port("NS1")));
		type(form, R.id.account_edit, "mobile");
		type(form, R.id.password_edit, "push123");
		type(form, R.id.device_name_edit, "Front desk phone");
		form.findViewById(R.id.apply).performClick();
		waitFor(form::isFinishing);
		assertTrue("registration: " + dialogMessage(), form.isFinishing());
	}

	/** Opens the form with "+", fills it, detects the device and, if asked, turns notifications on. */
	static Activity fillNewSite(MainMobileClientActivity main, StandInServer server, String device, String name, String account,
			String password, boolean receive) {
		pause();
		main.findViewById(R.id.channel_preview_search).performClick();
		Intent intent = nextScreen(main);
		assertTrue("no form opened: " + dialogMessage(), intent != null);
		Activity form = Robolectric.buildActivity(SiteEdit.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port(device)));
		type(form, R.id.account_edit, account);
		type(form, R.id.password_edit, password);
		int before = server.log(device).size();
		form.findViewById(R.id.detect).performClick();
		waitFor(() -> server.log(device).size() > before && form.findViewById(R.id.apply).isEnabled() && dialogMessage() == null
				&& !loading(form));
		if (receive) {
			waitFor(() -> form.findViewById(R.id.notification_receive_frame).getVisibility() == View.VISIBLE && !loading(form));
			View toggle = form.findViewById(R.id.allow_check);
			assertTrue("notification switch disabled", toggle.isEnabled());
			toggle.performClick();
			ShadowLooper.idleMainLooper();
		}
		return form;
	}

	/** Adds a site through the form and Save, and hands the result back to the list. */
	static void addSite(MainMobileClientActivity main, StandInServer server, String device, String name, String account,
			String password, boolean receive) {
		save(main, fillNewSite(main, server, device, name, account, password, receive));
	}

	/** Taps Save, waits for the form to close and hands its result back to the list. */
	static void save(MainMobileClientActivity main, Activity form) {
		form.findViewById(R.id.apply).performClick();
		waitFor(() -> form.isFinishing() || dialogMessage() != null);
		assertTrue("form still open: " + dialogMessage(), form.isFinishing());
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Swipes row {@code position} open, taps edit and opens the form. */
	static Activity edit(MainMobileClientActivity main, int position) {
		pause();
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		AppFlow.layout(main);
		SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(position);
		row.smoothOpenRightMenu();
		ShadowLooper.idleMainLooper();
		SwipeMenuView menu = row.findViewById(R.id.swipe_right);
		menu.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		Activity form = Robolectric.buildActivity(SiteEdit.class, nextScreen(main)).setup().get();
		ShadowLooper.idleMainLooper();
		return form;
	}

	/** Taps a row of the site list. */
	static void tapRow(MainMobileClientActivity main, int position) {
		pause();
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		AppFlow.layout(main);
		list.getChildAt(position).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the next screen a login opens from the activity; null if a message came instead. */
	static Intent awaitScreen(Activity activity) {
		Intent[] screen = new Intent[1];
		waitFor(() -> {
			for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && screen[0] == null; i = shadowOf(activity)
					.getNextStartedActivity()) {
				screen[0] = i.getComponent() == null ? null : i;
			}
			return screen[0] != null || dialogMessage() != null;
		});
		return screen[0];
	}

	/** Hands the messaging service a push, as the push service does. */
	static void push(String message, String alert) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("message", message);
		data.put("alert", alert);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActiFcmListenerService.class);
		for (Map.Entry<String, String> e : data.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		Robolectric.buildService(ActiFcmListenerService.class, intent).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	/** A push message of an event on a channel of a site known by its source ARN or key. */
	static String eventXml(String eventId, String code, String channelType, String channel, String channelName, String sourceTag,
			String source, long timeMs, String description) {
		String time = (timeMs / 1000) + "." + String.format("%03d", timeMs % 1000);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Message time=\"" + time + "\"><Identification><Event id=\"" + eventId
				+ "\" code=\"" + code + "\" port=\"1\" active=\"on\">"
				+ (channelType == null ? "" : "<Channel type=\"" + channelType + "\" id=\"" + channel + "\" name=\"" + channelName + "\"/>")
				+ "</Event></Identification><" + sourceTag + ">" + source + "</" + sourceTag + "><Reaction>Playback</Reaction>"
				+ "<Description>" + description + "</Description></Message>";
	}

	/** A user's pause between taps, longer than the site list's double-tap guard (which reads the wall clock). */
	static void pause() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		try {
			Thread.sleep(850);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity form, int fieldId, String text) {
		((ClearableEditText) form.findViewById(fieldId)).getEditText().setText(text);
	}

	static Intent nextScreen(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return intent;
	}

	/** The next activity (or service) started anywhere in the app that is of the given class, or null. */
	static Intent nextStarted(Class<?> cls, boolean service) {
		org.robolectric.shadows.ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent i = service ? shadow.getNextStartedService() : shadow.getNextStartedActivity(); i != null;
				i = service ? shadow.getNextStartedService() : shadow.getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	static void layout(Dialog dialog) {
		View decor = dialog.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		decor.layout(0, 0, 1080, decor.getMeasuredHeight());
	}

	private static boolean loading(Activity form) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof AlertDialog);
	}

	static void tapMenu(Activity activity, String entry) {
		pause();
		AppFlow.tapMenu(activity, entry);
	}

	/** The overlay views of the activity's window, other than the global menu. */
	static View overlay(Activity activity, int childId) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			View child = view.findViewById(childId);
			if (child != null && !(view instanceof ViewGroup && view == activity.getWindow().getDecorView())) {
				return child;
			}
		}
		return null;
	}
}
