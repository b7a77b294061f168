/*
 * Wraps a MapOnViewFilterFragmentDialog, passing the given click listener and filter data to it
 * and showing it through the Activity's FragmentManager. It also tracks a shown flag and the last
 * keyword read from the dialog.
 */
package acti.tool.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

public class GoogleMapFilterDialog_new {
	public boolean isShow = false;
	private Context context;
	private boolean[] isEventCheck;
	private MapOnViewFilterFragmentDialog dialog;
	private String keyword;
	private ClearableEditText keywordText;
	private FragmentManager fragmentManager;
	private FragmentTransaction ft;
	private int viewFrameVisibility;
	
	public GoogleMapFilterDialog_new(Context context, View.OnClickListener listener) {
		this.context = context;
		dialog = new MapOnViewFilterFragmentDialog();
		dialog.setfilterListener(listener);
		keyword = "";

	}

	public void show() {
		// The context passed in must be an Activity, because it is cast here to reach the
		// FragmentManager.
		fragmentManager = ((Activity) context).getFragmentManager();
		ft = fragmentManager.beginTransaction();
		dialog.show(ft, "dialog");
		isShow = true;
	}

	public void setData(boolean[] filter , String key) {
		dialog.setData(filter, key);
	}

	public void update() {
		dialog.upDateFilter();
	}

	public boolean[] getEventCheck() {
		return dialog.getEventCheck();

	}

	public String getKeyword() {
		// Keeps the last non-null keyword, so this returns "" until the dialog yields one.
		if (dialog.getKeyword() != null) {
			keyword = dialog.getKeyword();
		}
		return keyword;
	}
	
	public void setViewFrameVisibility(int visibility){
		dialog.setViewFrameVisibility(visibility);
	}

	public void dismiss() {
		if (dialog != null) {
			// The shown flag is cleared even when the dialog was not visible.
			if (dialog.isVisible()) {
				dialog.dismiss();
			}
			isShow = false;		
		}
	}

	public boolean isShow() {
		return isShow;

	}
	
	public boolean getIsShow(){
		return false;
	}

}
