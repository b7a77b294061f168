/*
 * Wraps two reusable AlertDialog builders, one for a list of choices and one for an OK or
 * OK/Cancel message, and shows at most one dialog of each kind at a time per instance. Each show
 * method does nothing while its showing flag is set. The flag is taken from isShowing after show
 * and cleared by the dismiss or cancel listeners. The message passed to showMessage is kept as
 * errorMessage until the alert closes, and the int overloads resolve string resources from the
 * stored Context before delegating to the String versions.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SingleDialog {
	private Context context;
	/**
	 * Created once in the constructor and then reused, so settings from an earlier show call, such
	 * as a Cancel button, stay on the builder and carry over to later dialogs.
	 */
	private AlertDialog.Builder listBuilder, alertBuilder;
	private String errorMessage;
	private boolean isAlertShowing;
	/**
	 * The most recently created dialogs, which dissmissAlert and dissmissList act on.
	 */
	private Dialog alertDialog,listDialog;
	private boolean isListShowing = false;

	public SingleDialog(Context context) {
		this.context = context;

		if (listBuilder == null) {
			listBuilder = new AlertDialog.Builder(this.context);
		}

		if (alertBuilder == null) {
			alertBuilder = new AlertDialog.Builder(this.context);
		}
	}

	public boolean isListShowing() {
		return isListShowing;
	}

	/**
	 * Lets a caller reset the flag directly; while it is true, every showListDialog call is
	 * ignored.
	 */
	public void setListShowing(boolean listShowing) {
		isListShowing = listShowing;
	}


	public boolean isAlertShowing() {
		return isAlertShowing;
	}

	public void showListDialog(int titleId, String[] messages, ArrayList<Boolean> isEnableList, DialogInterface.OnClickListener onClickListener) {
		// These overloads pass listCancelListener, so the list gets a Cancel button and cancelling
		// clears isListShowing.
		showListDialog(context.getResources().getString(titleId), messages, isEnableList, onClickListener, listCancelListener);
	}

	public void showListDialog(int titleId, String[] messages, DialogInterface.OnClickListener onClickListener) {
		showListDialog(context.getResources().getString(titleId), messages, onClickListener, listCancelListener);
	}

	public void showListDialog(int titleId, int messageId, DialogInterface.OnClickListener onClickListener) {
		showListDialog(context.getResources().getString(titleId), new String[]{context.getResources().getString(messageId)}, onClickListener, listCancelListener);
	}

	public void showListDialog(int titleId, int messageId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		showListDialog(context.getResources().getString(titleId), new String[]{context.getResources().getString(messageId)}, onClickListener, cancelListener);
	}

	public void showListDialog(int titleId, String[] messages, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		showListDialog(context.getResources().getString(titleId), messages, onClickListener, cancelListener);
	}


	/**
	 * When isEnableList is non-null it must hold at least as many entries as messages, and a false
	 * entry disables that row in MyArrayAdapter.
	 */
	public void showListDialog(String title, String[] messages, ArrayList<Boolean> isEnableList, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		if (!isListShowing) {
			listBuilder.setAdapter(new MyArrayAdapter(context, android.R.layout.simple_list_item_1, messages, isEnableList), onClickListener);

			listBuilder.setTitle(title);

			// The Cancel button reports to onClickListener with DialogInterface.BUTTON_NEGATIVE as
			// the index, so that listener must tell it apart from a row position.
			if (cancelListener != null) {
				listBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
				listBuilder.setOnCancelListener(cancelListener);
			}

			listDialog = listBuilder.create();
			listDialog.setOnDismissListener(listDismissListener);
			listDialog.setCanceledOnTouchOutside(false);
			listDialog.show();
			// Using isShowing rather than true keeps the flag false if show did not make the
			// dialog visible.
			isListShowing = listDialog.isShowing();
		}
	}


	public void showListDialog(String title, String[] messages, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		if (!isListShowing) {
			// Passing null for isEnableList leaves every row enabled.
			listBuilder.setAdapter(new MyArrayAdapter(context, android.R.layout.simple_list_item_1, messages, null), onClickListener);

			listBuilder.setTitle(title);

			if (cancelListener != null) {
				listBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
				listBuilder.setOnCancelListener(cancelListener);
			}

			listDialog = listBuilder.create();
			listDialog.setOnDismissListener(listDismissListener);
			listDialog.setCanceledOnTouchOutside(false);
			listDialog.show();
			isListShowing = listDialog.isShowing();
		}
	}

	public void showMessage(String title, String message, DialogInterface.OnClickListener onClickListener) {
		if (!isAlertShowing) {
			// Kept for getErrorMessage until alertDismissListener clears it.
			this.errorMessage = message;
			alertBuilder.setTitle(title);
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);

			// avoidDismiss makes the alert non-cancelable, so Back cannot close it; only a button
			// or dissmissAlert can.
			alertDialog = avoidDismiss(alertBuilder.create());

			alertDialog.setOnDismissListener(alertDismissListener);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			isAlertShowing = alertDialog.isShowing();
		}
	}

	public void showMessage(String title, String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onCancelListener) {
		if (!isAlertShowing) {
			this.errorMessage = message;
			alertBuilder.setTitle(title);
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);
			// onCancelListener is a click listener for the Cancel button, not an OnCancelListener.
			alertBuilder.setNegativeButton(android.R.string.cancel, onCancelListener);

			alertDialog =avoidDismiss( alertBuilder.create());

			alertDialog.setOnDismissListener(alertDismissListener);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			isAlertShowing = alertDialog.isShowing();
		}
	}

	/**dismiss发出错误提示的对话框*/
	public void dissmissAlert() {
		// Dismissing triggers alertDismissListener, which resets isAlertShowing and errorMessage.
		if (alertDialog != null) alertDialog.dismiss();
	}

	/**dismiss列表对话框*/
	public void dissmissList() {
		if (listDialog != null) listDialog.dismiss();
	}

	public void showMessage(int msgTitle, int msgContent, DialogInterface.OnClickListener onClickListener) {
		showMessage(context.getResources().getString(msgTitle), context.getResources().getString(msgContent), onClickListener);
	}

	public void showMessage(int msgTitle, String msgContent, DialogInterface.OnClickListener onClickListener) {
		showMessage(context.getResources().getString(msgTitle), msgContent, onClickListener);
	}

	/**
	 * Returns the same dialog, so it can wrap a create call inline.
	 */
	public <T extends Dialog> T avoidDismiss(T dialog) {
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the first search-key event, the one with repeat count zero, keeps it
				// from reaching the dialog's default handling; every other key passes through.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) { //拦截搜索键
					return true;
				} else {
					return false;
				}
			}
		});
		return dialog;
	}

	private DialogInterface.OnDismissListener alertDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			isAlertShowing = false;
			// errorMessage is cleared when the alert closes. The list dialog, which never sets it,
			// clears it only while no alert is showing.
			errorMessage = null;
		}
	};

	private DialogInterface.OnDismissListener listDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialog.dismiss();
			isListShowing = false;
			if (!isAlertShowing) errorMessage = null;
		}
	};


	private DialogInterface.OnCancelListener listCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling also ends in onDismiss, so isListShowing is cleared here and again in
			// listDismissListener.
			dialog.dismiss();
			isListShowing = false;
		}
	};

	public String getErrorMessage() {
		return errorMessage;
	}


	/**
	 * Inflates a fresh row for every position rather than reusing convertView, so a row disabled
	 * for one position never carries over to another.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		private String[] mData;
		private ArrayList<Boolean> isEnableList;

		public MyArrayAdapter(Context context, int textViewResourceId, String[] messages, ArrayList<Boolean> isEnableListTAG) {
			super(context, textViewResourceId, messages);
			mData = messages;
			isEnableList = isEnableListTAG;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

			//get text view
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

			//set text
			textView.setText(mData[position]);

			// Long entries stay on one line and are cut with an ellipsis at the end.
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			// Only a non-null list with false at this position disables the row; a true entry
			// leaves it enabled.
			if (isEnableList != null && !isEnableList.get(position)) {
				convertView.setEnabled(false);
				convertView.setOnClickListener(null);
			}
			return convertView;
		}
	}
}
