package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * A titled single-choice list in a dialog that survives recreation. A pick reports the item's
 * index to the listener set with setOnClickListener; Cancel reports
 * DialogInterface.BUTTON_NEGATIVE. The listener dismisses the dialog.
 */
public class ListDialog extends DialogFragment {
	private static final String TITLE = "title";
	private static final String ITEMS = "items";

	// Held weakly, so a closed screen that set itself as the listener is not kept in memory.
	private static WeakReference<DialogInterface.OnClickListener> sListener;

	public static void setOnClickListener(DialogInterface.OnClickListener listener) {
		sListener = new WeakReference<DialogInterface.OnClickListener>(listener);
	}

	public static ListDialog newInstance(String title, String[] items) {
		ListDialog dialog = new ListDialog();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putStringArray(ITEMS, items);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args != null ? args.getString(TITLE) : null;
		String[] items = args != null ? args.getStringArray(ITEMS) : null;
		if (items == null) {
			items = new String[0];
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogInterface.OnClickListener listener = sListener != null ? sListener.get() : null;
				if (listener != null) {
					listener.onClick(dialog, which);
				} else {
					dialog.dismiss();
				}
			}
		};

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setItems(items, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.create();
	}
}
