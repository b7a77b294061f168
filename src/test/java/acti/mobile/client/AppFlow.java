package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.TabSnapShotFragment;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuList;
import standin.StandInServer;
import standin.World;

/** The program's start for job tests: the stand-in server, the site list, a site added through its form, the login, and the steps past it that jobs share. */
public final class AppFlow {

	public final StandInServer server;

	public AppFlow() throws Exception {
		this(null, null);
	}

	/** With the data file's lines, plus the given lines added after the line that starts with {@code after}. */
	public AppFlow(String after, String lines) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("stubs/standin/world.txt")), StandardCharsets.UTF_8);
		if (after != null) {
			int at = text.indexOf('\n', text.indexOf("\n" + after) + 1);
			text = text.substring(0, at + 1) + lines + "\n" + text.substring(at + 1);
		}
		server = StandInServer.start(World.parse(text, System.currentTimeMillis()), true);
	}

	/** Stops the server and forgets the screens the app's static activity stack still holds. */
	public void stop() {
		AppManager.removeAllActivityStack();
		if (!server.stopped()) {
			server.stop();
		}
	}

	/** Starts the app, adds the site through its form, taps it and opens the screen the login leads to. */
	public <T extends Activity> T login(String device, String account, String password, Class<T> screen) {
		MainMobileClientActivity main = start();
		addSite(main, device, account, password);
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		layout(main);
		list.getChildAt(list.getChildCount() - 1).performClick();
		return open(next(main), screen);
	}

	/** Logs in to a recorder site and opens All in view selection: the channel preview it opens. */
	public ChannelPreviewActivity all(String device, String account, String password) {
		ViewSelectionActivity vs = login(device, account, password, ViewSelectionActivity.class);
		layout(vs);
		ShadowLooper.idleMainLooper();
		layout(vs);
		((RecyclerView) vs.findViewById(R.id.vs_recyclerview)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		return open(next(vs), ChannelPreviewActivity.class);
	}

	/** Taps a camera's cell in the channel preview's tab showing, once laid out. */
	public static void tapCell(ChannelPreviewActivity cp, int cell) {
		ViewPager pager = cp.findViewById(R.id.pager);
		TabSnapShotFragment tab = (TabSnapShotFragment) cp.getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
		waitFor(() -> {
			layout(cp);
			return tab.mRecyclerView.getChildCount() > cell;
		});
		tab.mRecyclerView.getChildAt(cell).findViewById(R.id.channel_preview_item).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the app as a user who granted the location and notification permissions it asks for. */
	public static MainMobileClientActivity start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Adds a site through "+", the form's Detect and Save, as a user does. */
	public void addSite(MainMobileClientActivity main, String name, String account, String password) {
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, server.host());
		type(form, R.id.port_edit, String.valueOf(server.port(name)));
		type(form, R.id.account_edit, account);
		type(form, R.id.password_edit, password);
		form.findViewById(R.id.detect).performClick();
		android.app.FragmentManager fragments = form.getFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
		waitFor(() -> !server.log(name).isEmpty() && fragments.findFragmentByTag("CancelProgressDialogFragment") == null
				&& form.findViewById(R.id.apply).isEnabled() && dialogMessage() == null);
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity form, int id, String text) {
		((ClearableEditText) form.findViewById(id)).getEditText().setText(text);
	}

	/** Waits for the next screen an activity starts (skipping intents without a component); fails if none. */
	public static Intent next(Activity activity) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null;) {
				found[0] = i.getComponent() == null ? null : i;
			}
			return found[0] != null;
		});
		assertNotNull("no screen opened; dialog: " + dialogMessage(), found[0]);
		return found[0];
	}

	/** Builds the screen an intent names, after checking it is the one expected. */
	public static <T extends Activity> T open(Intent intent, Class<T> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Lays a screen out on a 1080x1920 phone. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	/** The view with the id under v that is shown, or null. */
	public static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = shown(((ViewGroup) v).getChildAt(i), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Waits for the live view to show a frame other than the one given; returns a copy. */
	public static Bitmap frame(ImageView live, Bitmap other) {
		Bitmap[] shown = new Bitmap[1];
		waitFor(() -> {
			Drawable d = live.getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				Bitmap b = ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
				if (other == null || !b.sameAs(other)) {
					shown[0] = b;
				}
			}
			return shown[0] != null;
		});
		assertNotNull(other == null ? "no frame shown" : "the picture does not move", shown[0]);
		return shown[0];
	}

	/** The first view under v of the type, or null. */
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Adds the number pickers (a date-time picker's wheels) under v to out, in order. */
	public static void wheels(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) {
			out.add((NumberPicker) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				wheels(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Turns the date-time picker showing to a time, as a user spins its wheels, and presses OK. */
	public static void pick(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		View root = picker.getWindow().getDecorView();
		find(root, DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		List<NumberPicker> wheels = new ArrayList<>();
		wheels(root, wheels);
		wheels = wheels.subList(wheels.size() - 3, wheels.size());
		wheels.get(0).setValue(c.get(Calendar.HOUR_OF_DAY));
		wheels.get(1).setValue(c.get(Calendar.MINUTE));
		wheels.get(2).setValue(c.get(Calendar.SECOND));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen's global menu and taps the entry with this text. */
	public static void tapMenu(Activity activity, String entry) {
		activity.findViewById(R.id.global_menu).performClick();
		ShadowLooper.idleMainLooper();
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof GlobalMenuList && view.isShown() && tapEntry((ListView) view, entry)) {
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Taps the row of a menu list whose name is this text; whether it had one. */
	public static boolean tapEntry(ListView menu, String entry) {
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (entry.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
				row.performClick();
				ShadowLooper.idleMainLooper();
				return true;
			}
		}
		return false;
	}

	/** Taps an entry of the list dialog showing. */
	public static void choose(int index) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		ShadowLooper.idleMainLooper();
	}

	/** The message of the alert dialog showing, or null. */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Runs the main looper for a while of real time. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Runs the main looper, its clock following real time, until done holds, for at most 20 s. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
