package acti.mobile.client.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.TabSnapShotFragment;
import acti.mobile.client.detail.view.DetailView;
import standin.Media;

/** Audio talk, snapshot and manual record on a recorder's live view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkSnapshotRecordTest {

	private AppFlow app;

	@After
	public void stop() {
		ShadowAudioRecord.clearSource();
		app.stop();
	}

	@Test
	public void talkSendsTheMicrophoneToTheRecorder() throws Exception {
		app = new AppFlow();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				pause();
				return sizeInBytes;
			}
		});
		DetailView detail = live(app, "admin", "123456", "Lobby");
		View talk = shown(detail, R.id.audio_talk);
		AppFlow.waitFor(talk::isEnabled);
		talk.performClick();
		assertTrue(talk.isActivated());
		AppFlow.idle(1500);
		talk.performClick();
		assertTrue(!talk.isActivated());
		Media.Received got = Media.received(app.server.world().device("NVR1"), "talk", "2");
		AppFlow.waitFor(() -> got.packets.get() >= 5);
		assertTrue("talk packets: " + got.packets.get(), got.packets.get() >= 5);
		assertEquals(4000 * got.packets.get(), got.bytes.get());
	}

	@Test
	public void snapshotSavesTheFrameOnScreen() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "admin", "123456", "Lobby");
		ImageView liveView = (ImageView) shown(detail, R.id.live_view);
		AppFlow.waitFor(() -> liveView.getDrawable() instanceof BitmapDrawable);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ShadowContentResolver resolver = shadowOf(detail.getContentResolver());
		Uri first = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		resolver.setNextDatabaseIdForInserts(1);
		resolver.registerOutputStream(first, saved);
		View button = shown(detail, R.id.snapshot);
		AppFlow.waitFor(button::isEnabled);
		button.performClick();
		AppFlow.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(detail.getString(R.string.SavePhotoSuccessMsg), ShadowToast.getTextOfLatestToast());
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpg"));
		Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
		assertNotNull("no image written", picture);
		int centre = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		int expected = standin.Images.color(2).getRGB();
		assertTrue(String.format("centre %08x, channel %08x", centre, expected), near(centre, expected));
	}

	@Test
	public void manualRecordFollowsTheRecorder() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "admin", "123456", "Lobby");
		View record = shown(detail, R.id.manual_record);
		AppFlow.waitFor(record::isEnabled);
		assertTrue(!record.isActivated());
		record.performClick();
		AppFlow.waitFor(() -> app.server.world().device("NVR1").commands.contains("ManualRecord 2 start"));
		assertTrue(app.server.world().device("NVR1").commands.toString(), app.server.world().device("NVR1").commands.contains("ManualRecord 2 start"));
		AppFlow.waitFor(record::isActivated);
		assertTrue("light not on", record.isActivated());
		record.performClick();
		AppFlow.waitFor(() -> !record.isActivated());
		assertTrue(app.server.world().device("NVR1").commands.contains("ManualRecord 2 stop"));
		assertTrue("light not off", !record.isActivated());
	}

	@Test
	public void withoutTheRightsTalkIsHiddenAndRecordAndNotifyAreOff() throws Exception {
		app = new AppFlow();
		DetailView detail = live(app, "guest", "guest1", "Lobby");
		View record = shown(detail, R.id.manual_record);
		AppFlow.idle(500);
		assertTrue("record enabled", !record.isEnabled());
		assertTrue("talk shown", AppFlow.shown(detail.getWindow().getDecorView(), R.id.audio_talk) == null);
		View notify = AppFlow.shown(detail.getWindow().getDecorView(), R.id.send_notification);
		assertTrue("notify enabled", notify == null || !notify.isEnabled());
		record.performClick();
		AppFlow.idle(300);
		assertTrue(app.server.world().device("NVR1").commands.stream().noneMatch(c -> c.startsWith("ManualRecord")));
	}

	/** Logs in, chooses All, taps the named camera's cell, chooses Live and opens the detail view. */
	static DetailView live(AppFlow app, String account, String password, String camera) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ChannelPreviewActivity cp = app.all("NVR1", account, password);
		return (DetailView) open(cp, camera, 0);
	}

	/** Taps the cell whose title ends with the given name in the tab showing and makes a choice (0 Live, 1 Playback). */
	static Activity open(ChannelPreviewActivity cp, String name, int choice) {
		ViewPager pager = cp.findViewById(R.id.pager);
		TabSnapShotFragment tab = (TabSnapShotFragment) cp.getSupportFragmentManager().getFragments().get(pager.getCurrentItem());
		AppFlow.waitFor(() -> {
			AppFlow.layout(cp);
			return tab.mRecyclerView.getChildCount() > 0;
		});
		RecyclerView grid = tab.mRecyclerView;
		View cell = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView t = grid.getChildAt(i).findViewById(R.id.channel_preview_tx);
			if (t.getText().toString().endsWith(name)) {
				cell = grid.getChildAt(i);
			}
		}
		assertNotNull(name + " not in the grid", cell);
		cell.findViewById(R.id.channel_preview_item).performClick();
		ShadowLooper.idleMainLooper();
		AppFlow.choose(choice);
		Intent intent = AppFlow.next(cp);
		return AppFlow.open(intent, DetailView.class);
	}

	/** The view with the id that the page showing shows, once laid out. */
	static View shown(Activity activity, int id) {
		View[] found = new View[1];
		AppFlow.waitFor(() -> {
			AppFlow.layout(activity);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			found[0] = AppFlow.shown(activity.getWindow().getDecorView(), id);
			return found[0] != null;
		});
		assertNotNull("not shown: " + activity.getResources().getResourceEntryName(id), found[0]);
		return found[0];
	}

	private static boolean near(int a, int b) {
		return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) < 24 && Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) < 24
				&& Math.abs((a & 255) - (b & 255)) < 24;
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
