/*
 * Wraps an AlertDialog built from a title resource, an inflated layout and optional OK and Cancel
 * buttons. setParameters must run before show, setCancelable, or getDialog and getView return
 * anything non-null; dismiss and isShow tolerate a missing dialog. Each setParameters call builds
 * a new view and dialog.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class CustomDialog{
	private View convertView;
	private Context context;
	private Dialog dialog;
	public CustomDialog(Context context) {
		this.context = context;
	}
	public void setParameters(int TitleID,int layoutID,DialogInterface.OnClickListener okListener,DialogInterface.OnClickListener cancelListener,Boolean isSetPositiveButton,Boolean isSetNegativeButton){
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
		adBuilder.setTitle(TitleID);
		
		// The flags are Boolean objects, so a null flag throws on unboxing.
		if (isSetPositiveButton) {
			adBuilder.setPositiveButton(R.string.okStr,okListener);
		}
		if (isSetNegativeButton) {
			adBuilder.setNegativeButton(R.string.cancelStr,cancelListener);
		}
		convertView = LayoutInflater.from(context).inflate(layoutID,null);
		adBuilder.setView(convertView);
		this.dialog = adBuilder.create();
		// The keyboard starts hidden, and a touch outside the dialog does not close it.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.setCanceledOnTouchOutside(false);
	}
	public void show(){
		dialog.show();
	}
	public void dismiss(){
		if(dialog != null)
			dialog.dismiss();
	}
	public Dialog getDialog(){
		return this.dialog;
	}
	public boolean isShow(){
		if (dialog != null) {
			return dialog.isShowing();
		}else{
			return false;			
		}
	}
	public void setCancelable(boolean bool){
		dialog.setCancelable(bool);
	}
	public View getView(){
		return this.convertView;
	}
}
