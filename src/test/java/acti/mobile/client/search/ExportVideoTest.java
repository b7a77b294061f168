package acti.mobile.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ExportVideoActivity;
import acti.mobile.client.detail.view.DetailView;

/** Export a camera's video to a file, from the detail view's menu; the checks and cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportVideoTest {

	private AppFlow app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void twelveSecondsOfRecordingAreExportedToAFile() throws Exception {
		app = new AppFlow();
		ExportVideoActivity export = export(SearchScreens.playback(app, "NVR1", 0).get());
		List<String> asked = SearchScreens.received(app, "NVR1", "/Media/Export?deviceid=1&");
		assertEquals(1, asked.size());
		List<ShadowContentResolver.InsertStatement> saved = shadowOf(export.getContentResolver()).getInsertStatements();
		assertEquals(1, saved.size());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved.get(0).getUri());
		assertTrue(saved.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"));
	}

	@Test
	public void anOnvifCamerasRecordingIsExportedFromItsReplayAddress() throws Exception {
		app = new AppFlow();
		ExportVideoActivity export = export(SearchScreens.cameraPlayback(app, "ONVIF1"));
		assertEquals(1, shadowOf(export.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void aVideoServersChannelIsExportedWithItsRecordingCommand() throws Exception {
		app = new AppFlow();
		ExportVideoActivity export = export(SearchScreens.cameraPlayback(app, "VS1"));
		assertEquals(1, SearchScreens.received(app, "VS1", "/cgi-bin/cmd/system?CHANNEL=1&GET_RECORDING=").size());
		assertEquals(1, shadowOf(export.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void exportWantsBothTimesAndFromTenSecondsToAYear() throws Exception {
		app = new AppFlow();
		ExportVideoActivity export = screen(SearchScreens.playback(app, "NVR1", 0).get());
		View screen = export.getWindow().getDecorView();
		SearchScreens.click(screen, R.id.start_time_edit);
		AppFlow.pick(System.currentTimeMillis() - 3600_000L);
		assertFalse(screen.findViewById(R.id.apply).isEnabled());
		span(export, 0, 9);
		assertEquals("The time range is too short.", AppFlow.dialogMessage());
		SearchScreens.click(screen, R.id.start_time_edit);
		AppFlow.pick(System.currentTimeMillis() - 366 * 24 * 3600_000L);
		SearchScreens.click(screen, R.id.apply);
		assertEquals("The time range is too long.", AppFlow.dialogMessage());
		assertTrue(SearchScreens.received(app, "NVR1", "/Media/Export").isEmpty());
	}

	@Test
	public void anAccountWithoutTheExportRightIsRefused() throws Exception {
		app = new AppFlow();
		ExportVideoActivity export = screen(SearchScreens.playback(app.all("NVR1", "guest", "guest1"), "Camera", 0).get());
		span(export, 0, 12);
		assertEquals("The export failed: this account may not export video.", AppFlow.dialogMessage());
		assertTrue(SearchScreens.received(app, "NVR1", "/Media/Export").isEmpty());
	}

	@Test
	public void cancelStopsTheExportAndKeepsNoFile() throws Exception {
		app = new AppFlow();
		ExportVideoActivity export = screen(SearchScreens.playback(app, "NVR1", 0).get());
		span(export, 1, 0);
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		AppFlow.waitFor(() -> !percent(progress).equals("0%"));
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppFlow.idle(1000);
		String stopped = percent(progress);
		AppFlow.idle(2000);
		assertEquals(stopped, percent(progress));
		assertTrue(shadowOf(export.getContentResolver()).getInsertStatements().isEmpty());
		assertEquals(0, new File(export.getExternalFilesDir(null), "MobileClient").list().length);
	}

	/** From playback: Export video; the export screen. */
	private static ExportVideoActivity screen(DetailView detail) {
		AppFlow.tapMenu(detail, "Export video");
		return AppFlow.open(AppFlow.next(detail), ExportVideoActivity.class);
	}

	/** From an hour back to that many hours and seconds after it, then Export. */
	private static void span(ExportVideoActivity export, int hours, int seconds) {
		View screen = export.getWindow().getDecorView();
		long start = System.currentTimeMillis() - 3600_000L;
		SearchScreens.click(screen, R.id.start_time_edit);
		AppFlow.pick(start);
		SearchScreens.click(screen, R.id.end_time_edit);
		AppFlow.pick(start + hours * 3600_000L + seconds * 1000L);
		SearchScreens.click(screen, R.id.apply);
	}

	/** The progress dialog's percent. */
	private static String percent(AlertDialog progress) {
		for (String text : SearchScreens.texts(progress.getWindow().getDecorView())) {
			if (text.endsWith("%")) {
				return text;
			}
		}
		return "";
	}

	/** From playback: Export video, from an hour back to twelve seconds after it; the export screen, once it reports the file written. */
	private static ExportVideoActivity export(DetailView detail) {
		ExportVideoActivity export = screen(detail);
		span(export, 0, 12);
		// The stand-in serves the recording as fast as it is read; writing and copying it takes a while.
		for (int i = 0; i < 3 && !"The video was exported.".equals(AppFlow.dialogMessage()); i++) {
			AppFlow.waitFor(() -> "The video was exported.".equals(AppFlow.dialogMessage()));
		}
		assertEquals("The video was exported.", AppFlow.dialogMessage());
		return export;
	}

}
