package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.tvwall.TvWallListDialogFragment;
import acti.mobile.client.site.MainMobileClientDialogFragment;
import acti.mobile.client.tvwallmapper.TvWallScreenSelectDialogFragment;

import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Switches the CommonFragment shown inside a full-window CommonDialogFragment, and remembers which
 * dialog hosts each fragment type, which dialog is in front and which fragment is current (the one
 * that gets the Back key).
 */
public class DialogFragmentManager {

	public enum FragmentType {
		MainMoblieClient, TvWallList, TvWallScreenSelect
	}

	public enum Animator {
		PREVIOUS
	}

	/**
	 * The page a navigation menu choice goes back to: 1 the site list, 2 the view selection, 0 none.
	 */
	public static int needChangePage = 0;

	private static DialogFragmentManager instance;

	private final EnumMap<FragmentType, CommonDialogFragment> dialogFragments =
			new EnumMap<FragmentType, CommonDialogFragment>(FragmentType.class);
	private CommonDialogFragment refreshDialogFragment;
	private CommonFragment currentCommonFragment;

	private DialogFragmentManager() {
	}

	public static synchronized DialogFragmentManager getInstance() {
		if (instance == null) {
			instance = new DialogFragmentManager();
		}
		return instance;
	}

	public static synchronized void setInstanceNull() {
		instance = null;
	}

	/**
	 * The dialog now in front; the next changeFragment shows its fragment in it.
	 */
	public void setRefreshDialogFragment(CommonDialogFragment dialogFragment) {
		refreshDialogFragment = dialogFragment;
		if (dialogFragment != null && currentCommonFragment != null
				&& currentCommonFragment.getParentFragment() == dialogFragment) {
			dialogFragment.setCurrentCommonFragment(currentCommonFragment);
		}
	}

	public void setCrrentCommonFragment(CommonFragment commonFragment) {
		currentCommonFragment = commonFragment;
		if (commonFragment != null && commonFragment.getParentFragment() instanceof CommonDialogFragment) {
			((CommonDialogFragment) commonFragment.getParentFragment()).setCurrentCommonFragment(commonFragment);
		}
	}

	public CommonFragment getuCrrentCommonFragment() {
		return currentCommonFragment;
	}

	public CommonDialogFragment getCommonDialogFragment(FragmentType fragmentType) {
		return dialogFragments.get(fragmentType);
	}

	/**
	 * Forgets a dialog that is going away, with every fragment type it hosted.
	 */
	public void clearStatus(CommonDialogFragment dialogFragment) {
		Iterator<Map.Entry<FragmentType, CommonDialogFragment>> iterator = dialogFragments.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getValue() == dialogFragment) {
				iterator.remove();
			}
		}
		if (refreshDialogFragment == dialogFragment) {
			refreshDialogFragment = null;
		}
		if (currentCommonFragment != null && currentCommonFragment.getParentFragment() == dialogFragment) {
			currentCommonFragment = null;
		}
	}

	/**
	 * Shows a new fragment of the type, with the arguments, in the dialog in front, going back
	 * with an animation when one is given. Does nothing without a dialog or a type.
	 */
	public void changeFragment(FragmentType fragmentType, Animator animator, Bundle args) {
		CommonDialogFragment host = refreshDialogFragment;
		if (host == null || fragmentType == null || host.getActivity() == null) {
			return;
		}
		CommonFragment fragment = createFragment(fragmentType);
		fragment.setArguments(args != null ? args : new Bundle());
		dialogFragments.put(fragmentType, host);

		FragmentTransaction transaction = host.getChildFragmentManager().beginTransaction();
		if (animator == Animator.PREVIOUS) {
			transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		}
		transaction.replace(R.id.fragment_container, fragment, fragmentType.name());
		transaction.commitAllowingStateLoss();
	}

	private CommonFragment createFragment(FragmentType fragmentType) {
		switch (fragmentType) {
			case TvWallList:
				return new TvWallListDialogFragment();
			case TvWallScreenSelect:
				return new TvWallScreenSelectDialogFragment();
			case MainMoblieClient:
			default:
				return new MainMobileClientDialogFragment();
		}
	}
}
