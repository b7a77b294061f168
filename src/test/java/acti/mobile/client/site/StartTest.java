package acti.mobile.client.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import acti.android.ActiveMobileClient.libary.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheEmptySiteListWithItsHint() {
		ActivityController<MainMobileClientActivity> controller =
				Robolectric.buildActivity(MainMobileClientActivity.class).setup();
		ShadowLooper.idleMainLooper();
		MainMobileClientActivity activity = controller.get();
		TextView title = activity.findViewById(R.id.title);
		assertEquals(activity.getString(R.string.SitesLoginStr), title.getText().toString());
		View hint = activity.findViewById(R.id.tips_tx);
		assertTrue(hint.isShown());
	}
}
