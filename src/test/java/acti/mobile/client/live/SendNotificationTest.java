package acti.mobile.client.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.detail.view.DetailView;

/** A notification sent from the live view reaches the recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendNotificationTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void theCheckedTopicAndTheTextReachTheRecorder() throws Exception {
		app = new AppFlow();
		DetailView detail = TalkSnapshotRecordTest.live(app, "admin", "123456", "Lobby");
		TalkSnapshotRecordTest.shown(detail, R.id.send_notification).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) detail.getFragmentManager().findFragmentByTag("NotificationSendDialog");
		View root = dialog.getView();
		ListView list = root.findViewById(R.id.list);
		TextView next = root.findViewById(R.id.next);
		assertTrue("next enabled with nothing checked", !next.isEnabled());
		List<String> rows = new ArrayList<>();
		int topic = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String text = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString();
			rows.add(text);
			topic = text.equals("Night shift") ? i : topic;
		}
		assertTrue(rows.toString(), topic >= 0);
		list.getAdapter().getView(topic, null, list).performClick();
		assertTrue(next.isEnabled());
		next.performClick();
		((EditText) root.findViewById(R.id.description)).setText("Parcel left at the lobby");
		root.findViewById(R.id.send).performClick();
		List<String> commands = app.server.world().device("NVR1").commands;
		AppFlow.waitFor(() -> commands.stream().anyMatch(c -> c.startsWith("Notify ")));
		String sent = commands.stream().filter(c -> c.startsWith("Notify ")).findFirst().orElse("none");
		assertTrue(sent, sent.contains("<Targets><Target type=\"Topic\" id=\"\" uid=\"T1\"/></Targets>") && sent.contains("<Device type=\"Camera\" id=\"2\"")
				&& sent.contains("<Description>Parcel left at the lobby</Description>"));
		assertEquals(rows.toString(), 1, commands.stream().filter(c -> c.startsWith("Notify ")).count());
	}
}
