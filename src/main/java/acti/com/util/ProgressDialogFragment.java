/*
 * Wraps a progress dialog built by JDialog in a DialogFragment, keeping the message and the
 * cancelable flag in the arguments. The optional cancel listener lives in a static field:
 * newInstance clears it, newCancelInstance sets it, and dismiss clears it again.
 */
package acti.com.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment newInstance(String msg,boolean pcancelable) {
		ProgressDialogFragment f = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putString("msg", msg);
		args.putBoolean("cancelable", pcancelable);
		f.setArguments(args);
		f.setCancelable(pcancelable);
		listener=null;
		return f;
	}
	public static ProgressDialogFragment newCancelInstance(String msg,boolean pcancelable,View.OnClickListener pListener) {
		ProgressDialogFragment f = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putString("msg", msg);
		args.putBoolean("cancelable", pcancelable);
		f.setArguments(args);
		f.setCancelable(pcancelable);
		listener=pListener;
		return f;
	}
public static View.OnClickListener listener;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A non-null listener selects JDialog.showCancelProgressDialog; because the field is
		// static, it reflects the last factory call rather than necessarily this instance's.
		if(listener==null)
			return JDialog.showProgressDialog(getActivity(),getArguments().getString("msg"),getArguments().getBoolean("cancelable"));
		else
			return JDialog.showCancelProgressDialog(getActivity(),getArguments().getString("msg"),getArguments().getBoolean("cancelable"),listener);
	}


	@Override
	public void dismiss() {
		super.dismiss();
		listener=null;
	}
}
