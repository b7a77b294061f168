package acti.mobile.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import acti.android.ActiveMobileClient.libary.R;
import acti.mobile.client.AppFlow;
import acti.mobile.client.ExportVideoActivity;
import acti.mobile.client.detail.view.DetailView;

/** R2: export a recorder camera's video to a file, from the detail view's menu. */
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

	/** From playback: Export video, from an hour back to twelve seconds into this hour; the export screen, once it reports the file written. */
	private static ExportVideoActivity export(DetailView detail) {
		AppFlow.tapMenu(detail, "Export video");
		ExportVideoActivity export = AppFlow.open(AppFlow.next(detail), ExportVideoActivity.class);
		View screen = export.getWindow().getDecorView();
		SearchScreens.click(screen, R.id.start_time_edit);
		pick(-1, 0, 0);
		SearchScreens.click(screen, R.id.end_time_edit);
		pick(0, 0, 12);
		SearchScreens.click(screen, R.id.apply);
		// The stand-in serves the recording as fast as it is read; writing and copying it takes a while.
		for (int i = 0; i < 3 && !"The video was exported.".equals(AppFlow.dialogMessage()); i++) {
			AppFlow.waitFor(() -> "The video was exported.".equals(AppFlow.dialogMessage()));
		}
		assertEquals("The video was exported.", AppFlow.dialogMessage());
		return export;
	}

	/** In the date-time picker showing, moves the hour and minute by these steps, sets the second and presses OK. */
	private static void pick(int hours, int minutes, int second) {
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<NumberPicker> all = new ArrayList<>();
		AppFlow.wheels(picker.getWindow().getDecorView(), all);
		NumberPicker hour = all.get(all.size() - 3);
		NumberPicker minute = all.get(all.size() - 2);
		hour.setValue(hour.getValue() + hours);
		minute.setValue(minute.getValue() + minutes);
		all.get(all.size() - 1).setValue(second);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
