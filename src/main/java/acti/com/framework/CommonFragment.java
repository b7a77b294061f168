/*
 * Serves as the base for inner screens, implementing BaseView with loading spinners, a
 * connectivity check with an error dialog, HTTP error mapping and toasts. Subclass state lives in
 * the arguments Bundle rather than the saved instance state. onSaveInstanceState and onDestroyView
 * store the bundle filled by onSaveState. onActivityCreated then hands it back through
 * onRestoreState, or calls onFirstTimeLaunched when no bundle is stored. onResume reports the
 * fragment to DialogFragmentManager as the current one, and OnKeyBackistener is the hook that
 * CommonDialogFragment calls on back presses.
 */
package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.ErrorMessageDialog;
import acti.com.util.JDialog;
import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;
import acti.tool.view.BaseView;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;

public class CommonFragment extends Fragment implements BaseView {

	protected ProgressDialogFragment loading = null;

	protected SingleDialog singleErrorDialog = null;

	/**
	 * Static, so shared by all instances: set true while a no-network dialog is open and reset to
	 * false when its button is pressed.
	 */
	private static boolean isDialogShowing = false;

	/**
	 * Last snapshot from onSaveState. It is kept both here and in the arguments, so it outlives
	 * the view while the fragment instance stays alive.
	 */
	Bundle savedState;
	private static final String restoreStateFromArgumentsKey = "restoreStateFromArgumentsKey";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Subclasses supply the view; this base returns null, which means no UI.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onFirstTimeLaunched runs only when the arguments hold no stored bundle.
		boolean restored = restoreStateFromArguments();
		if (!restored) {
			onFirstTimeLaunched();
		}
		Log.e("debugtag", "onActivityCreated");
		singleErrorDialog = new SingleDialog(getActivity());
	}

	protected void onFirstTimeLaunched() {
	}

	protected void onSaveState(Bundle outState) {

	}

	protected void onRestoreState(Bundle savedInstanceState) {

	}

	protected void OnKeyBackistener(int keyCode, KeyEvent event) {

	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		saveStateToArguments();
	}

	private void saveStateToArguments() {
		// A new snapshot is taken only while a view exists. After onDestroyView the earlier
		// snapshot is written again rather than an empty bundle.
		if (getView() != null)
			savedState = saveState();
		if (savedState != null) {
			Bundle b = getArguments();
			// Without arguments nothing is stored, so a fragment that must keep state needs a
			// non-null arguments Bundle before it is added.
			if (b != null)
				b.putBundle(restoreStateFromArgumentsKey, savedState);
		}
	}

	private boolean restoreStateFromArguments() {
		Bundle b = getArguments();
		if (b != null) {
			savedState = b.getBundle(restoreStateFromArgumentsKey);
			if (savedState != null) {
				restoreState();
				// Returns true even when onRestoreState does nothing, so onFirstTimeLaunched is
				// skipped for any fragment saved at least once.
				return true;
			}
		}
		return false;
	}

	private void restoreState() {
		if (savedState != null) {
			onRestoreState(savedState);
		}
	}

	private Bundle saveState() {
		Bundle state = new Bundle();
		onSaveState(state);
		return state;
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogFragmentManager.getInstance().setCrrentCommonFragment(this);

	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	@Override
	public void showLoading() {
		loading = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag("ProgressDialogFragment");
		if (loading == null) {
			loading = ProgressDialogFragment.newInstance("", false);
			loading.show(getChildFragmentManager(), "ProgressDialogFragment");
			getChildFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void showCancelLoading(View.OnClickListener cancelClick) {
		loading = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag("CancelProgressDialogFragment");
		if (loading == null) {
			loading = ProgressDialogFragment
					.newCancelInstance("", false,cancelClick);
			loading.show(getChildFragmentManager(),
					"CancelProgressDialogFragment");
			getChildFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void cancelLoading() {
		loading = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag("ProgressDialogFragment");
		if (loading != null) {
			loading.dismissAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
		
		loading = (ProgressDialogFragment) getChildFragmentManager()
				.findFragmentByTag("CancelProgressDialogFragment");
		if (loading != null) {
			loading.dismissAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
	}

	public boolean hasInternet(int errorStringID) {
		return hasInternet(true, errorStringID);
	}

	public boolean hasInternet(boolean needShow, int errorStringID) {
		ConnectivityManager manager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// Counts as offline when there is no active network or it is not connected or not
		// available, e.g. Wi-Fi still connecting. Either way the method returns false; the dialog
		// appears only if needShow is set and the fragment is attached.
		if (networkinfo == null || !networkinfo.isConnected() || !networkinfo.isAvailable()) {

			if (needShow) {
				isDialogShowing = false;
				if (getActivity() != null) {
					isDialogShowing = true;

					JDialog.showMessage(getActivity(),
							this.getString(R.string.loginFailErrorTitle),
							this.getString(errorStringID),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onErrorMessageClick();
									dialog.dismiss();
									isDialogShowing = false;

								}
							});

				}
			}
			return false;
		}
		return true;
	}

	protected void onErrorMessageClick() {

	}
	protected void handleError(String title, String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnClickListener cancelListener) {

		// Each button runs the caller's listener first, if given, then dismisses the dialog.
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

		// Every case uses the same title. Only 401 gets the credential message; 400 and all other
		// codes get the network failure text.
		switch (errorCode) {
		case HttpURLConnection.HTTP_BAD_REQUEST:
			showErrorMessage(this.getString(R.string.loginFailErrorTitle),
					this.getString(R.string.loginNetworkfailMsgStr), listener);
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			showErrorMessage(this.getString(R.string.loginFailErrorTitle),
					this.getString(R.string.loginfailContentMsgStr), listener);
			break;
		default:
			showErrorMessage(this.getString(R.string.loginFailErrorTitle),
					this.getString(R.string.loginNetworkfailMsgStr), listener);
			break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.e("debugtag", "onDetach()");
		try {
			// If the field is missing or cannot be written, this throws a RuntimeException rather
			// than ignoring the error.
			Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
			f.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("debugtag", "onDestroyViewonDestroyView");
		// The state is stored before the child manager is cleared, so the arguments hold a
		// snapshot while the fragment waits without a view.
		saveStateToArguments();
		try {
			Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
			f.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void showErrorMessage(String title, String message,
			DialogInterface.OnClickListener listener) {
		// Shown through the parent fragment manager under the tag "dialog", not through the child
		// manager that holds the spinners.
		ErrorMessageDialog.newInstance(title, message, listener).show(
				getFragmentManager(), "dialog");
	}

	@Override
	public void showToastLong(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showToastShort(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
