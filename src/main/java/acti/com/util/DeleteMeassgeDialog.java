/*
 * Dialog fragment that asks to confirm a deletion, showing the message from its arguments with a
 * delete button and a cancel button. The delete listener is a static field set through the static
 * setOnClickListener(), so it applies to every instance. The cancel listener belongs to one
 * instance. Neither the window nor the buttons take focus, and show() commits with state loss
 * allowed.
 */
package acti.com.util;

import acti.android.ActiveMobileClient.libary.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.common.ErrorDialogFragment;

public class DeleteMeassgeDialog extends ErrorDialogFragment {

    AlertDialog mdialog;
    /**
     * Static, so the last listener set is used by every instance shown afterwards.
     */
    private static DialogInterface.OnClickListener okOnClickListener;
    private DialogInterface.OnClickListener mCancelOnClickListener;

    /**
     * Holds the instance most recently made by newInstance().
     */
    static DeleteMeassgeDialog frag;
    
    /**
     * Fragments need a public no-argument constructor so the system can recreate them, which is
     * why data goes through the arguments bundle instead.
     */
    public DeleteMeassgeDialog() {

    }
    
    public static DeleteMeassgeDialog newInstance(String title, String msg) {

    	frag = new DeleteMeassgeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg",msg);
        frag.setArguments(bundle);

        return frag;
    }


    public static void setOnClickListener(DialogInterface.OnClickListener listener){
    	okOnClickListener = listener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        mCancelOnClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle){

    	getArguments().getString("title");
        String msg = getArguments().getString("msg");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.del_sites, okOnClickListener);

        builder.setNegativeButton(android.R.string.cancel, mCancelOnClickListener);
        mdialog = builder.create();
        Window thisWindow = mdialog.getWindow();
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
        thisWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        mdialog.setCanceledOnTouchOutside(false);
        // The buttons exist only once the dialog is shown, so their focus is removed here rather
        // than right after create().
        mdialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button okbutton = mdialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okbutton.setFocusable(false);
                okbutton.clearFocus();

                Button cancelButton = mdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setFocusable(false);
                cancelButton.clearFocus();

                if (mdialog.getCurrentFocus()!=null) {
                    mdialog.getCurrentFocus().setFocusable(false);
                }
            }
        });

        return mdialog;
    }

    /**
     * commitAllowingStateLoss() lets the dialog be added even after the activity has saved its
     * state, where a plain commit would throw.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
