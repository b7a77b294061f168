/*
 * Shows an alert with a title, a message and one OK button whose click goes to a caller-supplied
 * listener; touching outside does not close it. newInstance keeps the title and message in the
 * fragment arguments but the listener in a static field, so the latest newInstance call decides
 * the listener for every instance. show adds the fragment with commitAllowingStateLoss.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ErrorDialogFragment;

public class PermissionDialog extends ErrorDialogFragment {

	AlertDialog mdialog;
	private static View.OnClickListener listener;
	public static PermissionDialog newInstance(String title, String msg, View.OnClickListener buttonListener) {
		PermissionDialog f = new PermissionDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		listener=buttonListener;
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String msg = getArguments().getString("msg");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok,null);

		 mdialog=builder.create();
		mdialog.setCanceledOnTouchOutside(false);
		// The positive button only exists once the dialog is shown. Replacing its click listener
		// here makes a tap run the caller's listener in place of the default handler that
		// dismisses the dialog.
		mdialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				Button button = mdialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setFocusable(false);
				button.clearFocus();
				button.setOnClickListener(listener);
				if(mdialog.getCurrentFocus() != null)
				{
					mdialog.getCurrentFocus().setFocusable(false);
				}

			}
		});
		return mdialog;
	}

	public void show(android.app.FragmentManager manager, String tag) {
		android.app.FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

}
