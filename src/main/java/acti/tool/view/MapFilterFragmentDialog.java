/*
 * Filter panel placed inside CustomFragmentDialog's content area. Eight checkboxes each sit in a
 * row frame, and tapping the frame toggles its box and mirrors the state into isFilterEnable.
 * setData and setPage must be called before initView, which reads both of them. Page "1" shows
 * only the server and device rows; any other page shows the remaining six. Back and apply go to
 * the external filterListener, which can read the result through getFilterEnable.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MapFilterFragmentDialog extends CustomFragmentDialog implements View.OnClickListener{
	private CheckBox all, DIO, park, access, pos, plate;
	private CheckBox server, device;
	private RelativeLayout all_frame, DIO_frame, park_frame, access_frame, pos_frame, plate_frame;
	private RelativeLayout server_frame, device_frame;
	/**
	 * Index map: 0 all, 1 DIO, 2 park, 3 server, 4 device, 5 access, 6 pos, 7 plate. It defaults
	 * to eight false values.
	 */
	public boolean[] isFilterEnable = new boolean[8];
	public View.OnClickListener filterListener;
	public boolean isShow = false;
	private String mapPage = null;

	public void setfilterListener(View.OnClickListener listener){
		this.filterListener = listener;
	}

	
	protected void initView(){
		super.initView();
		titleName.setText(R.string.filter);
		LinearLayout mLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.map_filter_dialog, null, false);
		contentLayout.addView(mLayout);
		all = (CheckBox) mLayout.findViewById(R.id.all_check);
		all_frame = (RelativeLayout) mLayout.findViewById(R.id.all_frame);
		all.setChecked(isFilterEnable[0]);
		// The box itself ignores taps so that only the frame's handler toggles it, keeping the
		// array in step with the box.
		all.setClickable(false);
		all_frame.setOnClickListener(this);

		DIO = (CheckBox) mLayout.findViewById(R.id.dio_check);
		DIO_frame = (RelativeLayout) mLayout.findViewById(R.id.dio_frame);
		DIO.setChecked(isFilterEnable[1]);
		DIO.setClickable(false);
		DIO_frame.setOnClickListener(this);

		park = (CheckBox) mLayout.findViewById(R.id.park_check);
		park_frame = (RelativeLayout) mLayout.findViewById(R.id.park_frame);
		park.setChecked(isFilterEnable[2]);
		park.setClickable(false);
		park_frame.setOnClickListener(this);

		access = (CheckBox) mLayout.findViewById(R.id.access_check);
		access_frame = (RelativeLayout) mLayout.findViewById(R.id.access_frame);
		access.setChecked(isFilterEnable[5]);
		access.setClickable(false);
		access_frame.setOnClickListener(this);

		plate = (CheckBox) mLayout.findViewById(R.id.plate_check);
		plate_frame = (RelativeLayout) mLayout.findViewById(R.id.plate_frame);
		plate.setChecked(isFilterEnable[7]);
		plate.setClickable(false);
		plate_frame.setOnClickListener(this);

		pos = (CheckBox) mLayout.findViewById(R.id.pos_check);
		pos_frame = (RelativeLayout) mLayout.findViewById(R.id.pos_frame);
		pos.setChecked(isFilterEnable[6]);
		pos.setClickable(false);
		pos_frame.setOnClickListener(this);
		
		server = (CheckBox) mLayout.findViewById(R.id.server_check);
		server_frame = (RelativeLayout) mLayout.findViewById(R.id.server_frame);
		server.setChecked(isFilterEnable[3]);
		server.setClickable(false);
		server_frame.setOnClickListener(this);
		
		device = (CheckBox) mLayout.findViewById(R.id.device_check);
		device_frame = (RelativeLayout) mLayout.findViewById(R.id.device_frame);
		device.setChecked(isFilterEnable[4]);
		device.setClickable(false);
		device_frame.setOnClickListener(this);
		
		// A null page, or any value other than "1", falls into the else branch.
		if (mapPage != null && mapPage.equals("1")) {
			all_frame.setVisibility(View.GONE);
			DIO_frame.setVisibility(View.GONE);
			park_frame.setVisibility(View.GONE);
			access_frame.setVisibility(View.GONE);
			pos_frame.setVisibility(View.GONE);
			plate_frame.setVisibility(View.GONE);
		}else{
			server_frame.setVisibility(View.GONE);
			device_frame.setVisibility(View.GONE);
		}

		// This class does not handle back and apply; the caller's listener decides what they do.
		back.setOnClickListener(filterListener);
		apply.setOnClickListener(filterListener);
	}

	public void setData(boolean[] isFilterEnable) {
		// Stores the caller's array reference, so later toggles write straight into the caller's
		// array.
		this.isFilterEnable = isFilterEnable;
	}

	public void setPage(String page){
		this.mapPage = page;
	}

	/**
	 * Re-reads all eight boxes into the array and returns that same instance. initView must have
	 * run first, or the checkbox fields are still null.
	 */
	public boolean[] getFilterEnable(){
		isFilterEnable[0] = all.isChecked();
		isFilterEnable[1] = DIO.isChecked();
		isFilterEnable[2] = park.isChecked();
		isFilterEnable[3] = server.isChecked();
		isFilterEnable[4] = device.isChecked();
		isFilterEnable[5] = access.isChecked();
		isFilterEnable[6] = pos.isChecked();
		isFilterEnable[7] = plate.isChecked();
		return isFilterEnable;
	}

	@Override
	public void onClick(View v) {
		// Ids that match no frame are ignored.
		int id = v.getId();
		if (id == R.id.all_frame) {
			all.setChecked(!all.isChecked());
			isFilterEnable[0] = all.isChecked();
		} else if (id == R.id.dio_frame) {
			DIO.setChecked(!DIO.isChecked());
			isFilterEnable[1] = DIO.isChecked();
		} else if (id == R.id.plate_frame) {
			plate.setChecked(!plate.isChecked());
			isFilterEnable[7] = plate.isChecked();
		} else if (id == R.id.park_frame) {
			park.setChecked(!park.isChecked());
			isFilterEnable[2] = park.isChecked();
		} else if (id == R.id.server_frame) {
			server.setChecked(!server.isChecked());
			isFilterEnable[3] = server.isChecked();
		} else if (id == R.id.device_frame) {
			device.setChecked(!device.isChecked());
			isFilterEnable[4] = device.isChecked();
		} else if (id == R.id.access_frame) {
			access.setChecked(!access.isChecked());
			isFilterEnable[5] = access.isChecked();
		} else if (id == R.id.pos_frame) {
			pos.setChecked(!pos.isChecked());
			isFilterEnable[6] = pos.isChecked();
		}
	}
}
