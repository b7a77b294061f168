package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Host activity for SiteEditDialogFragment, the add and edit form of a site. The extras the site
 * list passes (isFromAddSite, STATUS, DB_SIZE or SITE_ID) become the fragment's arguments, and the
 * fragment sets the result the list reads and finishes. The Back key goes to the fragment, so it
 * leaves the form the same way as its back button.
 */
public class SiteEdit extends JActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragment_layout);

		if (savedInstanceState == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			SiteEditDialogFragment siteEditDialogFragment = new SiteEditDialogFragment();
			Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
			siteEditDialogFragment.setArguments(arguments);
			transaction.replace(R.id.fragment_container, siteEditDialogFragment, siteEditDialogFragment.getClass().getName());
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Fragment fragment = getFragmentManager().findFragmentByTag(SiteEditDialogFragment.class.getName());
			if (fragment instanceof SiteEditDialogFragment && fragment.isAdded()) {
				((SiteEditDialogFragment) fragment).OnKeyBackistener(keyCode, event);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
