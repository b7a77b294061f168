/*
 * Dialog fragment showing a title and message from its arguments, with one OK button that calls
 * the listener given to newInstance(). The listener is kept in a static field, so each call to
 * newInstance() replaces it for every existing instance too. The OK button is made non-focusable
 * once the dialog is shown.
 */
package acti.com.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.gms.common.ErrorDialogFragment;

public class ErrorMessageDialog extends ErrorDialogFragment {

    AlertDialog mdialog;
    private static DialogInterface.OnClickListener listener;

    public static ErrorMessageDialog newInstance(String title, String msg, DialogInterface.OnClickListener pos_listener) {

        ErrorMessageDialog frag = new ErrorMessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        listener = pos_listener;
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);


        mdialog = builder.create();
        // Outside touches do not close the dialog; the OK button or the back key do.
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button button = mdialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setFocusable(false);
                button.clearFocus();

                if (mdialog.getCurrentFocus()!=null) {
                    mdialog.getCurrentFocus().setFocusable(false);
                }
            }
        });

        return mdialog;
    }

    /**
     * Adds the fragment with commitAllowingStateLoss(), so showing it after the activity has saved
     * its state does not throw.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
