/*
 * Static helpers that build and show progress dialogs, bottom-anchored dialogs, item lists,
 * toasts, and message or confirm dialogs. Message and confirm dialogs go through avoidDismiss(),
 * so back presses and outside touches cannot close them; only their buttons can. Most helpers show
 * the dialog before returning it, so the caller gets a dialog already on screen and keeps it to
 * dismiss later.
 */
package acti.com.util;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.view.ChannelSelector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class JDialog{

	/**
	 * isCancel controls both the back key and outside touches.
	 */
	public static ProgressDialog showProgressDialog(Context context, String msg, final boolean isCancel){
		
		ProgressDialog dialogs = new ProgressDialog(context,R.style.Theme_DeviceDefault_Transparent_Dialog );
		
        dialogs.setCancelable(isCancel);
        
        dialogs.setCanceledOnTouchOutside(isCancel);
        
        dialogs.setMessage(msg);
        
        dialogs.show();
		
		return dialogs;
        
    }

    public static ProgressDialog showCancelProgressDialog(Context context, String msg, final boolean isCancel, View.OnClickListener listener){

        ProgressDialog dialogs = new ProgressDialog(context,R.style.Theme_DeviceDefault_Transparent_Dialog );

        dialogs.setCancelable(isCancel);

        dialogs.setCanceledOnTouchOutside(isCancel);

        dialogs.setMessage(msg);

        dialogs.show();

        // setContentView() comes after show() because ProgressDialog builds its own layout when
        // first shown, which would replace a layout set earlier. The progress_cancel view of the
        // custom layout then gets the click listener.
        dialogs.setContentView(R.layout.progress_dialog);
        TextView winow_cancel = (TextView)dialogs.findViewById(R.id.progress_cancel);

        winow_cancel.setOnClickListener(listener);

        return dialogs;

    }

    /**
     * The window's layout params exist only once the dialog is shown, so show() comes first. The
     * window then slides in from the bottom at full width, and updateViewLayout() applies the
     * changed size.
     */
    public static void showBottomDialog(Dialog dialog){
        dialog.show();

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.phone_Animation_Dialog_BottomIn300);
        window.getDecorView().getLayoutParams().width = LayoutParams.MATCH_PARENT;
        window.getDecorView().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        window.getWindowManager().updateViewLayout(window.getDecorView(), window.getDecorView().getLayoutParams());

    }

	public static Dialog showMessage(Context context, int title_id, int msg_id) {
		
		// With a null listener, the OK button just closes the dialog.
		return showMessage(context,title_id,msg_id, null);
		
	}
    public static void showToast(Context context, int msg_id){
        Toast.makeText(context,context.getString(msg_id),Toast.LENGTH_LONG).show();
    }
	
	public static Dialog showMessage(Context context, String title, String msg){
		
		return showMessage(context,title,msg, null);
		
	}
	
	// Shows a list of items with a cancel button.
	public static Dialog showListDialog(Context context, int titleId, final String[] data,  final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener oncancelListener){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setItems(data,listener);	
	    
	    builder.setTitle(titleId);

	    //Set negativeButton.
	    builder.setNegativeButton(android.R.string.cancel, listener);

		if (oncancelListener != null) {
			builder.setOnCancelListener(oncancelListener);
	    }
	    
	    Dialog dialog = builder.create();
		
	    dialog.show();
		
		return dialog;
		
	}
	
	public static Dialog showListDialog(Context context, int titleId, final String[] data,  final DialogInterface.OnClickListener listener){
		
		return showListDialog(context, titleId, data, listener, null);
		
	}
	// Shows a list of items with a cancel button.
	public static Dialog showListDialog(Context context, String title, final String[] data,  final DialogInterface.OnClickListener listener){
			
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setItems(data,listener);	
	    
	    builder.setTitle(title);
		
	    //Set negativeButton.
	    builder.setNegativeButton(android.R.string.cancel, listener);
	    
	    Dialog dialog = builder.create();
	    
	    dialog.setCanceledOnTouchOutside(false);
	    
	    dialog.show();
		
		return dialog;
		
	}

    /**
     * The adapter-backed list is handed to ChannelSelector, and the result of its show() is
     * returned.
     */
    public static Dialog showListDialogByAdapter(Activity activity, String title, BaseAdapter adapter, final DialogInterface.OnClickListener listener){

        ChannelSelector channelSelector = new ChannelSelector(activity ,listener);
        channelSelector.setTitle(title);
        channelSelector.setAdapter(adapter);

        return channelSelector.show();

    }
	
	/**
	 * Show message to user
	 * @param context
	 * 				context
	 * @param title
	 * 				title
	 * @param msg
	 * 				message
	 */
	public static Dialog showMessage(Context context, int title, String msg, DialogInterface.OnClickListener listener){
		// The title comes from a string resource and the message is plain text. The user can close
		// the dialog only with the OK button, which calls listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
        
        builder.setPositiveButton(android.R.string.ok, listener);
		
        Dialog dialog = avoidDismiss(builder.create());
		
		dialog.show();
		
		return dialog;
		
	}
	/**
	 * Show message to user
	 * @param context
	 * 				context
	 * @param title
	 * 				title
	 * @param msg_id
	 * 				message
	 */
	public static Dialog showMessage(Context context, int title, int msg_id, DialogInterface.OnClickListener listener){
		// Both the title and the message come from string resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg_id);
        
        builder.setPositiveButton(android.R.string.ok, listener);
		
        Dialog dialog = avoidDismiss(builder.create());
		
		dialog.show();
		
		return dialog;
		
	}
	
	/**
	 * Show message to user
	 * @param context
	 * 				context
	 * @param title
	 * 				title
	 * @param msg
	 * 				message
	 */
	public static Dialog showMessage(Context context, String title, String msg, DialogInterface.OnClickListener listener){

		// Same dialog with no dismiss listener.
		return showMessage(context, title, msg, listener, null);

	}

	/**
	 * Show message to user
	 * @param context
	 * 				context
	 * @param title
	 * 				title
	 * @param msg
	 * 				message
	 */
	public static Dialog showMessage(Context context, String title, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener OnDismissListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
		
        // avoidDismiss() runs before show(), so back presses are blocked from the start. The
        // dismiss listener runs after any dismissal, including one from the OK button.
        Dialog dialog = avoidDismiss(builder.create());
		
        if(OnDismissListener!=null) dialog.setOnDismissListener(OnDismissListener);
       
        dialog.show();
        
		return dialog;
		
	}

    /**
     * Builds the same non-cancelable OK dialog as the four-argument String version, without a
     * dismiss listener.
     */
    public static Dialog showMessage(Context context, String title, String msg, DialogInterface.OnClickListener listener, boolean flag){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
        
        builder.setPositiveButton(android.R.string.ok, listener);
        Dialog dialog = avoidDismiss(builder.create());
		
		dialog.show();
        
		return dialog;
		
	}
    
    public static Dialog showDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
        
        builder.setPositiveButton(android.R.string.ok, listener);
        
        // The built-in cancel button only dismisses, so only OK reaches listener.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				
			}

        });
		
        Dialog dialog = avoidDismiss(builder.create());
        
        dialog.show();
        
        return dialog;
        
    }
    
    public static Dialog showDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener onCancelListener){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
        
        builder.setPositiveButton(android.R.string.ok, listener);
        // Here the caller's onCancelListener handles the cancel button. AlertDialog closes after
        // either button's listener runs, even when that listener is null.
        builder.setNegativeButton(android.R.string.cancel, onCancelListener);
		
        Dialog dialog = avoidDismiss(builder.create());
		
		dialog.show();
		
		return dialog;
		
	}
    
	/**
	 * setCancelable(false) stops the back key and outside touches from closing the dialog. The key
	 * listener consumes the first press of the search key (repeat count 0) so it skips the
	 * dialog's default handling, and other keys pass through. The same instance is returned so the
	 * call can wrap builder.create().
	 */
	public static <T extends Dialog> T avoidDismiss(T dialog){
		
		dialog.setCancelable(false);
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
					return true;
				}
				return false;
			}
			});
		
		return dialog;
		
	}
}
