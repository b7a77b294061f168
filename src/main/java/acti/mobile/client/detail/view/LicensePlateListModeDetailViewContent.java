package acti.mobile.client.detail.view;

import acti.tool.view.FilterDialog_new;
import acti.tool.view.LicensePlateFilterDialog;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

/**
 * Event page of a license plate device or plate camera: PlateListModeMonitor lists its live plates, or in playback the plates at the timeline's time.
 */
public class LicensePlateListModeDetailViewContent extends EventListModeDetailViewContent
{
	public static LicensePlateListModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag)
	{
		LicensePlateListModeDetailViewContent content = (LicensePlateListModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
		return show(content == null ? new LicensePlateListModeDetailViewContent() : content, content == null, context, layoutId, fragmentManager, containerId, Tag);
	}

	@Override
	protected MonitorFragment newMonitor(View view)
	{
		return new PlateListModeMonitor(view);
	}

	@Override
	protected FilterDialog_new newFilterDialog(View.OnClickListener applyListener)
	{
		FilterDialog_new dialog = new LicensePlateFilterDialog(context, applyListener);
		dialog.setSubItems(extendedDevice.getItems(), item == null && extendedDevice.getItems().size() > 0);
		return dialog;
	}

	@Override
	protected void setListFilter(boolean[] events, HashMap<String, Boolean> items)
	{
		((PlateListModeMonitor) monitorF).setFilter(events, items);
	}
}
