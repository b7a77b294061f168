package acti.mobile.client.site;

import static acti.mobile.client.AppFlow.layout;
import static org.junit.Assert.assertEquals;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.SwipeMenuView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.tool.view.ClearableEditText;
import acti.tool.view.GlobalMenuList;

/**
 * What a user does on the site list and the site form, done through the real views.
 */
final class SiteScreens {

	private SiteScreens() {
	}

	static MainMobileClientActivity start() {
		ActivityController<MainMobileClientActivity> controller =
				Robolectric.buildActivity(MainMobileClientActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Taps "+" and opens the form with the intent the list started. */
	static ActivityController<SiteEdit> tapAdd(MainMobileClientActivity main) {
		tapListButton(main, R.id.channel_preview_search, true);
		return openForm(main);
	}

	/**
	 * The list ignores a tap on "+" that comes within 800 ms (by the wall clock) of its last tap
	 * on "+", the menu button or the map switch; a user's pause lets it through.
	 */
	private static void tapListButton(MainMobileClientActivity main, int id, boolean guarded) {
		long wait = sLastListTap + 850 - System.currentTimeMillis();
		if (guarded && wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		main.findViewById(id).performClick();
		sLastListTap = System.currentTimeMillis();
		ShadowLooper.idleMainLooper();
	}

	private static long sLastListTap;

	static ActivityController<SiteEdit> openForm(MainMobileClientActivity main) {
		Intent intent = nextScreen(main);
		assertEquals(SiteEdit.class.getName(), intent.getComponent().getClassName());
		ActivityController<SiteEdit> form = Robolectric.buildActivity(SiteEdit.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return form;
	}

	/** The next screen the activity started, past the permission requests of its start. */
	static Intent nextScreen(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return intent;
	}

	static void type(Activity form, int fieldId, String text) {
		((ClearableEditText) form.findViewById(fieldId)).getEditText().setText(text);
	}

	static void fill(Activity form, String name, String host, String port, String timeout, String account, String password) {
		type(form, R.id.name_edit, name);
		type(form, R.id.host_edit, host);
		type(form, R.id.port_edit, port);
		type(form, R.id.timeout_edit, timeout);
		type(form, R.id.account_edit, account);
		type(form, R.id.password_edit, password);
	}

	static String text(Activity form, int fieldId) {
		return ((ClearableEditText) form.findViewById(fieldId)).getText().toString();
	}

	/** Taps Save; a view that isn't clickable takes no tap, as on a device. */
	static void save(Activity form) {
		tap(form.findViewById(R.id.apply));
	}

	static void tap(View view) {
		if (view.isClickable() && view.isEnabled()) {
			view.performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Hands the form's result back to the list, as the system does when the form closes. */
	static void returnToList(MainMobileClientActivity main, Activity form) {
		assertTrue(form.isFinishing());
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Adds a site through "+", the form and Save. */
	static void addSite(MainMobileClientActivity main, String name, String host, String port) {
		Activity form = tapAdd(main).get();
		fill(form, name, host, port, "180", "admin", "123456");
		save(form);
		returnToList(main, form);
	}

	static List<String> rowNames(MainMobileClientActivity main) {
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		layout(main);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.ServerNameCellTitleStr);
			names.add(name.getText().toString());
		}
		return names;
	}

	/** Swipes row {@code position} open and taps the swipe button labelled {@code label}. */
	static void tapSwipeButton(MainMobileClientActivity main, int position, String label) {
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		layout(main);
		SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(position);
		row.smoothOpenRightMenu();
		ShadowLooper.idleMainLooper();
		SwipeMenuView menu = row.findViewById(R.id.swipe_right);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View button = menu.getChildAt(i);
			if (label.equals(firstText(button))) {
				button.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no swipe button " + label);
	}

	/** Opens the global menu and returns its entries as shown. */
	static List<String> menuEntries(MainMobileClientActivity main) {
		ListView menu = openMenu(main);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			entries.add(((TextView) menu.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
		}
		return entries;
	}

	static void tapMenu(MainMobileClientActivity main, String entry) {
		if (!AppFlow.tapEntry(openMenu(main), entry)) {
			throw new AssertionError("no menu entry " + entry);
		}
	}

	private static ListView openMenu(MainMobileClientActivity main) {
		WindowManager windowManager = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
		GlobalMenuList menu = findMenu(windowManager);
		if (menu == null) {
			tapListButton(main, R.id.global_menu, false);
			menu = findMenu(windowManager);
		}
		return menu;
	}

	private static GlobalMenuList findMenu(WindowManager windowManager) {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof GlobalMenuList) {
				return (GlobalMenuList) view;
			}
		}
		return null;
	}

	static AlertDialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static void tapDialogButton(int which) {
		latestDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = firstText(group.getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
