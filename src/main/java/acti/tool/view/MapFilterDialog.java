/*
 * Wraps MapFilterFragmentDialog. The constructor creates the fragment and hands it the button
 * listener and page string; show commits it through the activity's FragmentManager under the tag
 * "map_dialog". isShow reflects only calls made through this class.
 */
package acti.tool.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

public class MapFilterDialog {
	public boolean isShow;
	private MapFilterFragmentDialog filterDialog;
	private Context context;
	private FragmentManager fragmentManager;
	private FragmentTransaction ft;
	private String mapPage = null;


	public MapFilterDialog(Context context, View.OnClickListener listener, String mapPage){
		this.isShow = false;
		this.context = context;
		this.mapPage = mapPage;
		filterDialog = new MapFilterFragmentDialog();
		filterDialog.setfilterListener(listener);
		filterDialog.setPage(mapPage);
	}

	public void show(){
		// Assumes the context is an Activity; any other context fails this cast.
		fragmentManager = ((Activity) context).getFragmentManager();
		ft = fragmentManager.beginTransaction();
		filterDialog.show(ft, "map_dialog");
		isShow = true;
	}

	public void dismiss(){
		if (filterDialog != null) {
			filterDialog.dismiss();
			isShow = false;
		}
	}

	public boolean isShow() {
		return isShow;
	}

	public void setData(boolean[] filterEnable){
		filterDialog.setData(filterEnable);
	}
}
