/*
 * Wraps a FragmentFilterDialog so that a caller holding an Activity context can configure, show
 * and dismiss it by title. setParameters either builds the fragment with its arguments in a Bundle
 * or, in the four-argument form, reuses one that the Activity's FragmentManager already holds
 * under the title tag; show then adds it under that same tag. The other setters and getters
 * forward to the current dialog, so setParameters must run before any of them.
 */
package acti.tool.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class CustomDialog_new {
	private Context context;
	private View convertView,contentView;
	
	private String title;
	/**
	 * Null until a setParameters call, and replaced on each call.
	 */
	private FragmentFilterDialog dialog;
	private FragmentTransaction ft;
	private int layout;
	private boolean [] isTimeTrackFilterEnable;
	
	public CustomDialog_new(Context context){
		this.context=context;
	}

	/**
	 * Stores layoutId under "layout"; the other arguments are not kept.
	 */
	public void setParameters(int titleId, int layoutId,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnClickListener cancelListener, Boolean hasTitle,
			Boolean needConfirm) {
		dialog = new FragmentFilterDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("layout", layoutId);
		dialog.setArguments(bundle);
	}
	
	public void setApplyVisibility(int visibility) {
		dialog.setApplyVisibility(visibility);
	}

	public void setApply(boolean isApply) {
		dialog.setApply(isApply);
	}

	public void setParameters(String title, int layout,
			View.OnClickListener Listener, boolean hasItem) {
		this.title=title;
		// Reusing a fragment already registered under this title keeps that instance and avoids
		// adding a second one with the same tag; the context must be an Activity for this cast to
		// succeed.
		FragmentFilterDialog fragmentFilterDialog = (FragmentFilterDialog) ((Activity) context).getFragmentManager().findFragmentByTag(title);
		if(fragmentFilterDialog ==null){
			dialog=new FragmentFilterDialog();
			Bundle bundle=new Bundle();
			bundle.putInt("layout", layout);
			bundle.putString("title", title);
			bundle.putBoolean("hasItem", hasItem);
			dialog.setOnclickListener(Listener);
			dialog.setArguments(bundle);
		}else {
			// A reused fragment keeps its own arguments, so the layout, hasItem and listener
			// passed to this call are not applied to it.
			dialog = fragmentFilterDialog;
		}
	}	
	
	public void show(){
		FragmentManager manager = ((Activity) context).getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// The title doubles as the fragment tag, which matches the lookup in setParameters.
		dialog.show(ft, title);
	}
	
	public void dismiss(){
		if(dialog !=null)dialog.dismiss();
	}
	
	/**
	 * The return type compiles only because FragmentFilterDialog is a CustomFragmentDialog.
	 */
	public CustomFragmentDialog getDialog(){
		return dialog;
	}
	
	public View getContentView(){
		return convertView;
	}

	public boolean isShow(){
		// Returns false before setParameters has run; otherwise it returns the fragment's
		// isVisible.
		return dialog !=null? dialog.isVisible(): false;
	}

	public void setCancelable(boolean isCan){
		dialog.setCancelable(isCan);
	}

	public View getV(){
		return dialog.getV(context);
	}

	public void setTimeTrackFilterEnable(boolean[] isTimeTrackFilterEnable){
		this.isTimeTrackFilterEnable = isTimeTrackFilterEnable;
	}

	public boolean[] getTimeTrackFilterEnable(){
		return isTimeTrackFilterEnable;
	}

	public View getContent() {
		return dialog.getContentLayout();
	}
}
