/*
 * Car-park variant of the filter dialog with seven event toggles, each a checkbox inside a
 * clickable row frame. Array indexes map in a fixed order: 0 IU detection, 1 fire engine, 2
 * intercom, 3 open gate manually, 4 open gate remotely, 5 tailgate, 6 stop. isLinkedItem chooses
 * which boolean array backs the toggles. updateFilter copies that array into the checkboxes, and
 * onClick writes each toggle back into it. Both updateFilter and onClick index
 * mIsEventFilterEnable, so isLinkedItem must set it first and it must hold at least seven entries.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CarParkFilterDialog extends FilterDialog_new{
	private RelativeLayout iu_detection_frame;
	private CheckBox iu_detection;
	private RelativeLayout fire_engine_frame;
	private CheckBox fire_engine;
	private RelativeLayout intercom_frame;
	private CheckBox intercom;
	private RelativeLayout open_gate_manually_frame;
	private CheckBox open_gate_manually;
	private RelativeLayout open_gate_remotely_frame;
	private CheckBox open_gate_remotely;
	private RelativeLayout tailgate_frame;
	private CheckBox tailgate;
	private RelativeLayout stop_frame;
	private CheckBox stop;
	private boolean[] mIsEventFilterEnable;

	/**
	 * Both constructors use the same car-park layout; they differ only in the listener type and in
	 * whether the title is passed as a resource id or as an already resolved string.
	 */
	public CarParkFilterDialog(Context ctx,DialogInterface.OnClickListener listener) {
		super(ctx,listener);
		filterDialog.setParameters(R.string.filter, R.layout.carpark_list_filter_dialog, listener ,null,true,true);
	}
	
	public CarParkFilterDialog(Context ctx,View.OnClickListener listener) {
		super(ctx,listener);
		filterDialog.setParameters(ctx.getResources().getString(R.string.filter), R.layout.carpark_list_filter_dialog, listener ,true);
	}
	
	/**
	 * Looks up the rows of the car-park layout and fills fields inherited from FilterDialog_new
	 * such as itemList, itemText, item_text_ll and itemCheckedChangedListener.
	 */
	protected void initView(){
		View v = filterDialog.getV();
		iu_detection = (CheckBox) v.findViewById(R.id.iu_detection_check);
		fire_engine = (CheckBox) v.findViewById(R.id.fire_engine_check);
		intercom = (CheckBox) v.findViewById(R.id.intercom_check);
	    open_gate_manually = (CheckBox) v.findViewById(R.id.open_gate_manually_check);
	    open_gate_remotely = (CheckBox) v.findViewById(R.id.open_gate_remotely_check);
	    tailgate = (CheckBox) v.findViewById(R.id.tailgate_check);
	    stop = (CheckBox) v.findViewById(R.id.stop_check);
	    itemList = (LinearLayout) v.findViewById(R.id.item_list);
	    
		itemText = (TextView) v.findViewById(R.id.item_text);
		item_text_ll = (RelativeLayout) v.findViewById(R.id.item_text_ll);
		iu_detection_frame = (RelativeLayout) v.findViewById(R.id.iu_detection_frame);
		fire_engine_frame = (RelativeLayout) v.findViewById(R.id.fire_engine_frame);
		intercom_frame = (RelativeLayout) v.findViewById(R.id.intercom_frame);
		open_gate_manually_frame = (RelativeLayout) v.findViewById(R.id.open_gate_manually_frame);
	    open_gate_remotely_frame = (RelativeLayout) v.findViewById(R.id.open_gate_remotely_frame);
	    tailgate_frame = (RelativeLayout) v.findViewById(R.id.tailgate_frame);
	    stop_frame = (RelativeLayout) v.findViewById(R.id.stop_frame);
	    
	    // The boxes are made non-clickable so a tap reaches the surrounding frame, whose onClick
	    // is the only place that writes the array.
	    iu_detection.setClickable(false);
		fire_engine.setClickable(false);
		intercom.setClickable(false);
		open_gate_manually.setClickable(false);
		open_gate_remotely.setClickable(false);
		tailgate.setClickable(false);
		stop.setClickable(false);
	    
	    iu_detection_frame.setOnClickListener(this);
	    fire_engine_frame.setOnClickListener(this);
	    intercom_frame.setOnClickListener(this);
	    open_gate_manually_frame.setOnClickListener(this);
	    open_gate_remotely_frame.setOnClickListener(this);
	    tailgate_frame.setOnClickListener(this);
	    stop_frame.setOnClickListener(this);
	    
	    itemCheckedChangedListener = new ItemCheckedChangedListener();
	}
	
	/**
	 * The parent's update runs first, then each box is set from the chosen array by its fixed
	 * index.
	 */
	protected void updateFilter(){
		super.updateFilter();
		iu_detection.setChecked(mIsEventFilterEnable[0]);
		fire_engine.setChecked(mIsEventFilterEnable[1]);
		intercom.setChecked(mIsEventFilterEnable[2]);
		open_gate_manually.setChecked(mIsEventFilterEnable[3]);
		open_gate_remotely.setChecked(mIsEventFilterEnable[4]);
		tailgate.setChecked(mIsEventFilterEnable[5]);
		stop.setChecked(mIsEventFilterEnable[6]);
	}
	@Override
	public void onClick(View view){
		// A frame id outside the seven rows matches no branch and changes nothing.
		int id = view.getId();
		if(id == R.id.iu_detection_frame) {
			iu_detection.setChecked(!iu_detection.isChecked());
			// Writes into the array that isLinkedItem chose. That array is either the shared
			// isEventFilterEnable or the per-item entry, so the stored filter changes right away,
			// with no copy.
			mIsEventFilterEnable[0] = iu_detection.isChecked();
		} else if(id == R.id.fire_engine_frame) {
			fire_engine.setChecked(!fire_engine.isChecked());
			mIsEventFilterEnable[1] = fire_engine.isChecked();
		} else if(id == R.id.intercom_frame) {
			intercom.setChecked(!intercom.isChecked());
			mIsEventFilterEnable[2] = intercom.isChecked();
		} else if(id == R.id.open_gate_manually_frame) {
			open_gate_manually.setChecked(!open_gate_manually.isChecked());
			mIsEventFilterEnable[3] = open_gate_manually.isChecked();
		} else if(id == R.id.open_gate_remotely_frame) {
			open_gate_remotely.setChecked(!open_gate_remotely.isChecked());
			mIsEventFilterEnable[4] = open_gate_remotely.isChecked();
		} else if(id == R.id.tailgate_frame) {
			tailgate.setChecked(!tailgate.isChecked());
			mIsEventFilterEnable[5] = tailgate.isChecked();
		} else if(id == R.id.stop_frame) {
			stop.setChecked(!stop.isChecked());
			mIsEventFilterEnable[6] = stop.isChecked();
		}
		
	}

	@Override
	public void isLinkedItem(boolean isLinked, String itemId) {
		if(isLinked){
			// When the map has entries, the per-item array is used with no fallback to the shared
			// one, even if this item has no entry.
			if(isItemsEventFilterEnable != null && isItemsEventFilterEnable.size() > 0){
				mIsEventFilterEnable = isItemsEventFilterEnable.get(itemId);
			}else{
				mIsEventFilterEnable = isEventFilterEnable;
			}
		}else{
			mIsEventFilterEnable = isEventFilterEnable;
		}
		
	}
}
