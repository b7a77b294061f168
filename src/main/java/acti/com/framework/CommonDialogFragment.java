/*
 * Shows a full-window dialog whose content comes from DialogFragmentManager. On first creation it
 * registers itself as the refresh target and asks the manager to load the fragment for
 * mFragmentType, passing this dialog's arguments. setFragmentType must therefore run before the
 * dialog is shown, since onCreateView and onActivityCreated both read it. Back key presses go to
 * the CommonFragment set through setCurrentCommonFragment, and dismiss tells the manager before
 * closing. It also offers a tagged loading spinner in its child fragment manager and error dialogs
 * chosen by HTTP status code.
 */
package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;

public class CommonDialogFragment extends DialogFragment implements
		DialogInterface.OnKeyListener {

	protected ProgressDialogFragment loading = null;

	protected SingleDialog singleErrorDialog = null;

	private DialogFragmentManager.FragmentType mFragmentType;

	private Configuration mConfig;
	/**
	 * Static and shared by every instance through getDialogWidth; it holds the width from
	 * whichever instance last ran onActivityCreated, and 0 before any has.
	 */
	private static int screenWidth;

	/**
	 * Resolved once when the class loads; stays null when the field does not exist, and the detach
	 * and destroy hooks then skip the reset.
	 */
	private static final Field sChildFragmentManagerField;

	private CommonFragment currentCommonFragment;

	// Reflective access to the child fragment manager so it can be cleared on detach
	static {
		Field f = null;
		try {
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}
		sChildFragmentManagerField = f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View fragmentView = inflater.inflate(
				R.layout.common_fragment_layout, container, false);

		getDialog().setCanceledOnTouchOutside(true);
		// This call runs after setCanceledOnTouchOutside, so the dialog ends up not cancelable at
		// all; back presses are handled in onKey instead.
		getDialog().setCancelable(false);

		// Must come before the dialog gets its content view, which DialogFragment sets only after
		// onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getDialog().getWindow();

		window.setBackgroundDrawableResource(android.R.color.background_light);
		// Only TvWallList and MainMoblieClient get a custom window animation; a null or any other
		// type keeps the style's default.
		if ((mFragmentType != null)
				&& (mFragmentType.equals(DialogFragmentManager.FragmentType.TvWallList))) {
			window.getAttributes().windowAnimations = R.style.dialogTVwallAnim;
		} else if ((mFragmentType != null)
				&& (mFragmentType
						.equals(DialogFragmentManager.FragmentType.MainMoblieClient))) {
			window.getAttributes().windowAnimations = R.style.dialogmainAnim;
		}

		window.getDecorView().setPadding(0, 0, 0, 0);

		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		// FLAG_DIM_BEHIND with a dim amount of 0 keeps the dim layer but leaves what is behind
		// fully visible.
		lp.dimAmount = 0f;
		lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(lp);

		return fragmentView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		Log.e("debugtag", "vHeight" + vHeight);

		// In landscape the window takes the display's exact pixel size, e.g. 1920 by 1080. In
		// portrait it returns to MATCH_PARENT in both directions.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getDialog() != null && getDialog().getWindow() != null) {
				getDialog().getWindow().getDecorView()
						.setClipToOutline(false);

				getDialog().getWindow().setLayout(vWidth, vHeight);

			}
		} else {
			if (getDialog() != null && getDialog().getWindow() != null) {

				getDialog().getWindow().setLayout(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);


			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();

		// The style is chosen only once, from the orientation at creation; a later rotation
		// changes only the window size, in onConfigurationChanged.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setStyle(DialogFragment.STYLE_NORMAL,
					R.style.FullScreenDialogStyle);
		} else {
			setStyle(DialogFragment.STYLE_NORMAL,
					R.style.BaseDialogFragmentTheme);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		singleErrorDialog = new SingleDialog(getActivity());
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// Only a fresh creation loads the first inner fragment. After recreation the restored
		// child fragments are kept and the dialog is only registered again.
		if (savedInstanceState == null) {
			DialogFragmentManager.getInstance().setRefreshDialogFragment(this);
			DialogFragmentManager.getInstance().changeFragment(mFragmentType,
					null, this.getArguments());

		} else {
			DialogFragmentManager.getInstance().setRefreshDialogFragment(this);
		}
	}

	public void setFragmentType(DialogFragmentManager.FragmentType fragmentType) {
		this.mFragmentType = fragmentType;
	}

	public static int getDialogWidth() {
		return screenWidth;
	}

	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogFragmentManager.getInstance().setRefreshDialogFragment(this);
		// The key listener is set here and cleared in onPause, so onKey receives back presses only
		// while the dialog is resumed.
		getDialog().setOnKeyListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getDialog() != null) {
			getDialog().setOnKeyListener(null);
		}
	}

	public void showLoading() {
		// The tag lookup makes repeated calls reuse a spinner that is already showing instead of
		// stacking a second one. executePendingTransactions commits the show at once, so an
		// immediate cancelLoading finds it by tag.
		loading = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag("ProgressDialogFragment");
		if (loading == null) {
			loading = ProgressDialogFragment.newInstance("", false);
			loading.show(getChildFragmentManager(), "ProgressDialogFragment");
			getChildFragmentManager().executePendingTransactions();
		}
	}

	public void cancelLoading() {
		loading = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag("ProgressDialogFragment");
		if (loading != null) {
			// dismissAllowingStateLoss lets this run even after the state has been saved.
			loading.dismissAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
	}

	protected void handleError(int errorCode) {
		handleError(errorCode, null);
	}

	protected void handleError(String message,
			final DialogInterface.OnClickListener listener) {
		showErrorMessage(message, listener);
	}

	protected void handleError(String title, String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnClickListener cancelListener) {

		// Each button runs the caller's listener first, if one was given, and then dismisses the
		// dialog, so callers never dismiss it themselves.
		singleErrorDialog.showMessage(title, message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				if (listener != null) {
					listener.onClick(di, which);
				}
				di.dismiss();
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				if (cancelListener != null) {
					cancelListener.onClick(di, which);
				}
				di.dismiss();
			}
		});
	}

	protected void handleError(int errorCode,
			final DialogInterface.OnClickListener listener) {

		// Only 401 has its own message. A 400 and every other code, e.g. 500, show the network
		// failure text.
		switch (errorCode) {
		case HttpURLConnection.HTTP_BAD_REQUEST:
			showErrorMessage(getString(R.string.loginNetworkfailMsgStr),
					listener);
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			showErrorMessage(getString(R.string.loginfailContentMsgStr),
					listener);
			break;
		default:
			showErrorMessage(getString(R.string.loginNetworkfailMsgStr),
					listener);
			break;
		}
	}

	protected void showErrorMessage(String message,
			final DialogInterface.OnClickListener listener) {
		// If showing fails, a SingleDialog is created when missing and the call is repeated once.
		try {
			showErrorMessageInner(message, listener);
		} catch (Exception e) {
			if (singleErrorDialog == null) {
				singleErrorDialog = new SingleDialog(getActivity());
			}
			try {
				showErrorMessageInner(message, listener);
			} catch (Exception retryError) {
				retryError.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	private void showErrorMessageInner(String message,
			final DialogInterface.OnClickListener listener) {

		// The title is always loginFailErrorTitle; only the message varies.
		singleErrorDialog.showMessage(R.string.loginFailErrorTitle, message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {
						if (listener != null) {
							listener.onClick(di, which);
						}
						di.dismiss();
					}
				});

	}

	@Override
	public void dismiss() {
		DialogFragmentManager.getInstance().clearStatus(this);
		super.dismiss();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (sChildFragmentManagerField != null) {
			try {
				// Dropping the framework's reference makes the next getChildFragmentManager call
				// build a new manager. A failure here is ignored.
				sChildFragmentManagerField.set(this, null);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (sChildFragmentManagerField != null) {
			try {
				sChildFragmentManagerField.set(this, null);
			} catch (Exception e) {
			}
		}
	}

	public void setCurrentCommonFragment(CommonFragment commonFragment) {
		currentCommonFragment = commonFragment;

	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed, and it is consumed even when no inner
		// fragment is set. Its key-up and all other keys return false and get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (currentCommonFragment != null) {
				currentCommonFragment.OnKeyBackistener(keyCode, event);
			}
			return true;
		} else {

			return false;
		}
	}
}
