package acti.mobile.client.login;

import static acti.mobile.client.AppFlow.dialogMessage;
import static acti.mobile.client.AppFlow.next;
import static acti.mobile.client.AppFlow.open;
import static acti.mobile.client.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.CloudGroup;
import acti.mobile.client.CloudProject;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.tool.view.ClearableEditText;
import standin.StandInServer;
import standin.World;

/**
 * Logging in to a cloud site, added through the site form, to its projects, a project's groups and
 * a group's overview.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(World.load(Paths.get("stubs/standin/world.txt")), true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void cloudSiteShowsProjectsGroupsAndAGroupsOverview() {
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		addCloudSite(main, "Cloud", "admin", "123456");

		Intent next = tapRow(main, 0);
		assertNotNull("no screen opened; dialog: " + dialogMessage(), next);
		assertEquals(CloudProject.class.getName(), next.getComponent().getClassName());
		Activity projects = Robolectric.buildActivity(CloudProject.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Head office", "Branch"), rows(projects));

		next = tapListRow(projects, "Head office");
		assertEquals(CloudGroup.class.getName(), next.getComponent().getClassName());
		Activity groups = Robolectric.buildActivity(CloudGroup.class, next).setup().get();
		waitFor(() -> !rows(groups).isEmpty());
		assertEquals("Head office", ((TextView) groups.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("All Camera", "Building A", "Outdoor", "No Group"), rows(groups));
		assertTrue(server.log("CLOUD1").stream().anyMatch(
				l -> l.uri.equals("/Cloud/Devices?projectuid=prj-1") && l.status == 200 && "admin".equals(l.user)));

		next = tapListRow(groups, "All Camera");
		assertEquals(ChannelPreviewActivity.class.getName(), next.getComponent().getClassName());
		Activity overview = Robolectric.buildActivity(ChannelPreviewActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("All Camera", ((TextView) overview.findViewById(R.id.title)).getText().toString());
		List<String> shown = texts(overview.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1 Gate camera", "2 Yard channel 1", "3 Yard channel 2")));
	}

	@Test
	public void aGroupsOverviewShowsTheGroupsCameras() {
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		addCloudSite(main, "Cloud", "admin", "123456");
		Activity projects = Robolectric.buildActivity(CloudProject.class, tapRow(main, 0)).setup().get();
		ShadowLooper.idleMainLooper();
		Activity groups = Robolectric.buildActivity(CloudGroup.class, tapListRow(projects, "Head office")).setup().get();
		waitFor(() -> !rows(groups).isEmpty());

		Activity overview = Robolectric.buildActivity(ChannelPreviewActivity.class, tapListRow(groups, "No Group")).setup().get();
		ShadowLooper.idleMainLooper();
		List<String> shown = texts(overview.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("3 Yard channel 2"));
		assertFalse(shown.toString(), shown.contains("1 Gate camera") || shown.contains("2 Yard channel 1"));
	}

	@Test
	public void aGroupInTheRightColumnOpensItsOwnSubgroups() {
		MainMobileClientActivity main = Robolectric.buildActivity(MainMobileClientActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		addCloudSite(main, "Cloud", "admin", "123456");
		Activity projects = Robolectric.buildActivity(CloudProject.class, tapRow(main, 0)).setup().get();
		ShadowLooper.idleMainLooper();
		RuntimeEnvironment.setQualifiers("+land");
		Activity groups = Robolectric.buildActivity(CloudGroup.class, tapListRow(projects, "Head office")).setup().get();
		waitFor(() -> !rows(groups).isEmpty());

		Activity subgroups = Robolectric.buildActivity(CloudGroup.class, tapListRow(groups, "Building A")).setup().get();
		waitFor(() -> !rows(subgroups).isEmpty());
		assertEquals(Arrays.asList("All Camera", "Floor 1"), rows(subgroups));
	}

	/** Adds a cloud site through "+" and the form's type list, the service pointed at the stand-in by its setting. */
	private void addCloudSite(MainMobileClientActivity main, String name, String account, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Cloud_Setting", 0).edit()
				.putString("HOST", server.host()).putString("PORT", String.valueOf(server.port("CLOUD1"))).commit();
		main.findViewById(R.id.channel_preview_search).performClick();
		Activity form = open(next(main), SiteEdit.class);
		form.findViewById(R.id.type_frame).performClick();
		ShadowLooper.idleMainLooper();
		ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Cloud", types.getAdapter().getItem(2));
		types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
		ShadowLooper.idleMainLooper();
		((ClearableEditText) form.findViewById(R.id.name_edit)).getEditText().setText(name);
		((ClearableEditText) form.findViewById(R.id.account_edit)).getEditText().setText(account);
		((ClearableEditText) form.findViewById(R.id.password_edit)).getEditText().setText(password);
		form.findViewById(R.id.apply).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row of the site list and waits for the login to end; returns the screen it opened, or null. */
	private static Intent tapRow(MainMobileClientActivity main, int position) {
		RecyclerView list = main.findViewById(R.id.main_recyclerview);
		layout(main);
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the permission request of the start
		}
		list.getChildAt(position).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || dialogMessage() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The names on the rows of a project or group list, as shown. */
	private static List<String> rows(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (ListView list : lists(activity)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.GroupNameStr)).getText().toString());
			}
		}
		return names;
	}

	private static Intent tapListRow(Activity activity, String name) {
		for (ListView list : lists(activity)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (name.equals(((TextView) row.findViewById(R.id.GroupNameStr)).getText().toString())) {
					list.performItemClick(row, i, list.getItemIdAtPosition(i));
					ShadowLooper.idleMainLooper();
					return shadowOf(activity).getNextStartedActivity();
				}
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static List<ListView> lists(Activity activity) {
		layout(activity);
		List<ListView> lists = new ArrayList<ListView>();
		collect(activity.findViewById(R.id.pager), ListView.class, lists);
		return lists;
	}

	private static List<String> texts(View root) {
		List<TextView> views = new ArrayList<TextView>();
		collect(root, TextView.class, views);
		List<String> texts = new ArrayList<String>();
		for (TextView view : views) {
			if (view.isShown()) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, out);
			}
		}
	}

	private static void layout(Activity activity) {
		ShadowLooper.idleMainLooper();
		AppFlow.layout(activity);
	}
}
