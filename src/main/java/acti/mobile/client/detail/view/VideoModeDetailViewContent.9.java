package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.FragmentFilterDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

public class VideoModeDetailViewContent extends DetailViewContent implements
		OnActionFinishedListener, OnvifRequestListener {
	private Element element;
	private FilterDialog_new eventFilterDialog2;
	private FilterDialog_new timeTrackFilterDialog;


	
	public class EventFilterListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Filter filter = getFilter();
			// Per-item event filters are used only when the element is an Item and the per-item
			// map exists. Otherwise the global event filter is updated.
			if (element.getStructType() == Element.StructType.Item
					&& filter.getItemEventFilterEnable() != null) {
				if (eventFilterDialog2 != null){
					filter.setItemEventFilterEnable(eventFilterDialog2.getItemsEventFilter());
				}
					
				// The filter is stored first, and the monitor is then fed from getFilter(), which
				// reads it back.
				setFilter(filter);
				// A non-empty per-item map takes priority, and this item's entry is looked up by
				// its id. An empty map falls back to the global event filter.
				if (getFilter().getItemEventFilterEnable() != null
						&& getFilter().getItemEventFilterEnable().size() > 0)
					((CameraMonitorFragment) monitorF).setFilter(getFilter()
							.getItemEventFilterEnable().get(((Item) element).getId()));
				else
					((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable());
			} else {
				if (eventFilterDialog2 != null){
					filter.setEventFilterEnable(eventFilterDialog2.getEventFilter());
					filter.setItemFilterEnable(eventFilterDialog2.getItemsFilter());
				}
				setFilter(filter);

				// Extended devices get both the event filter and the item filter.
				if(element.getStructType() == Element.StructType.ExtendedDevice){
					((CameraMonitorFragment) monitorF).setFilter(
							getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
				} else if (getFilter().getItemEventFilterEnable() != null
						&& getFilter().getItemEventFilterEnable().size() > 0)
					((CameraMonitorFragment) monitorF).setFilter((getFilter()
							.getItemEventFilterEnable().get(((Item) element).getId())));
				else
					((CameraMonitorFragment) monitorF).setFilter(getFilter()
							.getEventFilterEnable());
			}
		}
	}

	public class FilterListener2 implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.apply) {
				Filter filter = getFilter();
				if (eventFilterDialog2 != null && filter != null) {
					
					
					if (element.getStructType() == Element.StructType.Item
							&& filter.getItemEventFilterEnable() != null) {
						filter.setItemEventFilterEnable(eventFilterDialog2
								.getItemsEventFilter());
						setFilter(filter);
						if (getFilter().getItemEventFilterEnable() != null
								&& getFilter()
										.getItemEventFilterEnable().size() > 0)
							((CameraMonitorFragment) monitorF).setFilter(
									getFilter().getItemEventFilterEnable()
											.get(element.getId()),
									getFilter().getItemFilterEnable());
		
						else
							((CameraMonitorFragment) monitorF).setFilter(
									getFilter().getEventFilterEnable(),
									getFilter().getItemFilterEnable());
		
					} else {
						filter.setEventFilterEnable(eventFilterDialog2
								.getEventFilter());
						// The open filter dialog is found by the tag held in R.string.filter. If
						// no dialog carries that tag, the event filter keeps the value from
						// eventFilterDialog2.
						if(getActivity()!=null && getActivity().getFragmentManager()!=null && (FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag( getResources().getString(R.string.filter))!=null){
						
							FragmentFilterDialog dialog = (FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag( getResources().getString(R.string.filter));
							if( dialog.getVcontext().findViewById(R.id.allowed_check)!= null){
								// Each index is tied to one checkbox, in this fixed order. The
								// same array goes to DataManager and to the filter, so anything
								// reading it must use the same index order.
								boolean [] array = new boolean[15];
								array[0] = ((CheckBox)dialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
								array[1] = ((CheckBox)dialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
								array[2] = ((CheckBox)dialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
								array[3] = ((CheckBox)dialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();
								array[4] = ((CheckBox)dialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
								array[5] = ((CheckBox)dialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
								array[6] = ((CheckBox)dialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
								array[7] = ((CheckBox)dialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
								array[8] = ((CheckBox)dialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();
								array[9] = ((CheckBox)dialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
								array[10] = ((CheckBox)dialog.getVcontext().findViewById(R.id.disarm_check)).isChecked();
								array[11] = ((CheckBox)dialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked();
								array[12] = ((CheckBox)dialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();
								array[13] = ((CheckBox)dialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
								array[14] = ((CheckBox)dialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();
								
								DataManager.getInstance().setExtendedFilterData(array);
								
								dialog.dismiss();
								filter.setEventFilterEnable(array);
							}else if(dialog.getVcontext().findViewById(R.id.digital_on_check)!=null){
								// The digital input variant has only two entries: index 0 is "on"
								// and index 1 is "off".
								boolean[] array = new boolean[2];
								array[0] = ((CheckBox)dialog.getVcontext().findViewById(R.id.digital_on_check)).isChecked();
								array[1] = ((CheckBox)dialog.getVcontext().findViewById(R.id.digital_off_check)).isChecked();
								dialog.dismiss();
								DataManager.getInstance().setExtendedFilterData(array);
								filter.setEventFilterEnable(array);
							}
							
							
						}
		
						filter.setItemFilterEnable(eventFilterDialog2
								.getItemsFilter());
						setFilter(filter);
						if (element.getStructType() == Element.StructType.Item) {
							if (getFilter().getItemEventFilterEnable() != null
									&& getFilter().getItemEventFilterEnable()
											.size() > 0)
								((CameraMonitorFragment) monitorF).setFilter(
										getFilter().getItemEventFilterEnable()
												.get(((Item) element).getId()),
										getFilter().getItemFilterEnable());
							else
								((CameraMonitorFragment) monitorF).setFilter(
										getFilter().getEventFilterEnable(),
										getFilter().getItemFilterEnable());
						} else {
							((CameraMonitorFragment) monitorF).setFilter(
									getFilter().getEventFilterEnable(),
									getFilter().getItemFilterEnable());
						}
					}
				}
			}else{
				// Not applied: copy the saved item filter data back into the item's event filter
				if( element!= null && element.getStructType() == Element.StructType.Item && DataManager.getInstance().getExtendedItemFilterData()!=null){
					// Copies the saved item filter values back element by element. The saved array
					// must have at least as many entries as the item's array.
					for(int i=0; i<getFilter().getItemEventFilterEnable().get( ((Item) element).getId()).length;i++){
						getFilter().getItemEventFilterEnable().get( ((Item) element).getId())[i] = DataManager.getInstance().getExtendedItemFilterData()[i];
					}
				}
			}
			// Closes whichever dialog is in use. The shared state reset after this runs for the
			// apply button and for every other button.
			if (eventFilterDialog2 != null)
				eventFilterDialog2.dismiss();
			else {
				FragmentFilterDialog dialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
				if(dialog!=null) dialog.dismiss();
			}
			// Clears the filter state held in DataManager so the next time the dialog opens it
			// does not start from stale selections.
			DataManager.getInstance().cleanItemsFilterEnable();
			DataManager.getInstance().setIsFilterOPEN(false);
			DataManager.getInstance().clearnExtendedFilterData();
		}
	}

	public class TimeTrackFilterListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Filter filter = getFilter();
			if (element.getStructType() == Element.StructType.Item
					&& filter.getItemEventFilterEnable() != null
					)
				filter.getItemEventFilterEnable().put(
						element.getId() + "_Track",
						timeTrackFilterDialog.getTimeTrackFilter());
			else
			{
				filter.setTimeTrackFilterEnable(timeTrackFilterDialog
						.getTimeTrackFilter());				
			}
			setFilter(filter);
			// Playback always gets the new time track filter, whichever branch stored it.
			playbackTool.setEnableFilter(timeTrackFilterDialog.getTimeTrackFilter());
		}
	}
	
	enum ControlStatus {
		DI1_DISABLE, DI1_ENABLE, 
		DI2_DISABLE, DI2_ENABLE, 
		DI3_DISABLE, DI3_ENABLE,  
		DI4_DISABLE, DI4_ENABLE,
		SUCCESS, VIDEO_LOSS, Occupy, DISCONNECTION, NO_CONTENT, Bookmark_Faill, Manual_Record_On, Manual_Record_Off, DIO_FRAME_GONE, UPDATE_DIO, DIO_Connect_Loss, SHOW_AUDIO_OUT_ERROR, UPDATE_PRESET_TOUR, UPDATE_TIME_TRACK_FILTER, Clearn_BookMark, UPDATE_BOOKMARK, UpdateFilter;

		/**
		 * Maps an int back to a constant by its position in values(). Reordering or inserting
		 * constants changes which constant each index means. An index outside 0..values().length-1
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static ControlStatus getStatus(int index) {
			return ControlStatus.values()[index];
		}
	}
}
