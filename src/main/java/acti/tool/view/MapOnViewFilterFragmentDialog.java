/*
 * Event filter panel placed inside CustomFragmentDialog's content area. It holds seven event
 * checkboxes in tappable frames, a keyword field and a button that checks or clears every box.
 * setData copies the caller's flags and keyword, and initView reads both, so it must be called
 * first. upDateFilter later pushes the stored values back into the widgets. Back and apply go to
 * the external filterListener, which reads the results through getEventCheck and getKeyword.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class MapOnViewFilterFragmentDialog extends CustomFragmentDialog implements View.OnClickListener{

	private RelativeLayout cameraFrame,dioFrame,parkFrame,accessFrame,posFrame,viewFrame,plateFrame;
	private LinearLayout sourceFrame;
	private CheckBox cameraCheck,dioCheck,parkCheck,accessCheck,posCheck,viewCheck,plateCheck;
	private ClearableEditText keywordText;
	private ListView list;
	private Button selectOrClear,selectOrClear_Sub;
	/**
	 * Private copy of the flags: 0 camera, 1 dio, 2 park, 3 access, 4 pos, 5 view, 6 plate.
	 */
	private boolean[] isEventCheck;
	/**
	 * Set at the end of initView; upDateFilter does nothing until then.
	 */
	private boolean isInit;
	private String keyword;
	public View.OnClickListener filterListener;
	/**
	 * Kept so that a visibility set before the views exist is applied in initView. The default is
	 * 0, which equals View.VISIBLE.
	 */
	private int viewFrameVisibility;

	public void setfilterListener(View.OnClickListener listener){
		this.filterListener = listener;
	}

	
	protected void initView(){
		super.initView();
		titleName.setText(R.string.filter);
		View mLayout = LayoutInflater.from(getActivity()).inflate(R.layout.google_map_filter, null, false);
		contentLayout.addView(mLayout);

		// Looked up through contentLayout, which now contains the inflated layout.
		keywordText = (ClearableEditText) contentLayout.findViewById(R.id.keyword);
		list = (ListView) contentLayout.findViewById(R.id.sub_list);
		sourceFrame = (LinearLayout) contentLayout.findViewById(R.id.source_frame);
		cameraFrame = (RelativeLayout) contentLayout.findViewById(R.id.camera_frame);
		dioFrame = (RelativeLayout) contentLayout.findViewById(R.id.dio_frame);
		parkFrame = (RelativeLayout) contentLayout.findViewById(R.id.park_frame);
		accessFrame = (RelativeLayout) contentLayout.findViewById(R.id.access_frame);
		posFrame = (RelativeLayout) contentLayout.findViewById(R.id.pos_frame);
		viewFrame = (RelativeLayout) contentLayout.findViewById(R.id.view_frame);
		plateFrame = (RelativeLayout) contentLayout.findViewById(R.id.plate_frame);
		cameraCheck = (CheckBox) contentLayout.findViewById(R.id.camera_check);
		dioCheck = (CheckBox) contentLayout.findViewById(R.id.dio_check);
		parkCheck = (CheckBox) contentLayout.findViewById(R.id.park_check);
		accessCheck = (CheckBox) contentLayout.findViewById(R.id.access_check);
		posCheck = (CheckBox) contentLayout.findViewById(R.id.pos_check);
		viewCheck = (CheckBox) contentLayout.findViewById(R.id.view_check);
		plateCheck = (CheckBox) contentLayout.findViewById(R.id.plate_check);
		selectOrClear = (Button) contentLayout.findViewById(R.id.select_or_clear);
		selectOrClear_Sub = (Button) contentLayout.findViewById(R.id.select_or_clear_sub);
		
		cameraFrame.setOnClickListener(this);
		dioFrame.setOnClickListener(this);
		parkFrame.setOnClickListener(this);
		accessFrame.setOnClickListener(this);
		posFrame.setOnClickListener(this);
		viewFrame.setOnClickListener(this);
		plateFrame.setOnClickListener(this);
		selectOrClear.setOnClickListener(this);
		selectOrClear_Sub.setOnClickListener(this);

		// The boxes ignore direct taps; their frames toggle them in onClick.
		cameraCheck.setClickable(false);
		dioCheck.setClickable(false);
		parkCheck.setClickable(false);
		accessCheck.setClickable(false);
		posCheck.setClickable(false);
		viewCheck.setClickable(false);
		plateCheck.setClickable(false);

		cameraCheck.setChecked(isEventCheck[0]);
		dioCheck.setChecked(isEventCheck[1]);
		parkCheck.setChecked(isEventCheck[2]);
		accessCheck.setChecked(isEventCheck[3]);
		posCheck.setChecked(isEventCheck[4]);
		viewCheck.setChecked(isEventCheck[5]);
		plateCheck.setChecked(isEventCheck[6]);

		keywordText.setText(keyword);
		// Puts the cursor at the end of the text. This needs a non-null keyword, so setData must
		// have supplied one.
		keywordText.setSelection(keyword.length());
		
		sourceFrame.setVisibility(View.GONE);
		viewFrame.setVisibility(viewFrameVisibility);

		// Back and apply are handled by the caller's listener, not here.
		back.setOnClickListener(filterListener);
		apply.setOnClickListener(filterListener);

		isInit = true;
	}

	@Override
	public void onClick(View v) {
		boolean isChecked;
		int id = v.getId();
		if (id == R.id.camera_frame) {
			isChecked = !cameraCheck.isChecked();
			cameraCheck.setChecked(isChecked);
			isEventCheck[0] = isChecked;
		} else if (id == R.id.dio_frame) {
			isChecked = !dioCheck.isChecked();
			dioCheck.setChecked(isChecked);
			isEventCheck[1] = isChecked;
		} else if (id == R.id.park_frame) {
			isChecked = !parkCheck.isChecked();
			parkCheck.setChecked(isChecked);
			isEventCheck[2] = isChecked;
		} else if (id == R.id.access_frame) {
			isChecked = !accessCheck.isChecked();
			accessCheck.setChecked(isChecked);
			isEventCheck[3] = isChecked;
		} else if (id == R.id.pos_frame) {
			isChecked = !posCheck.isChecked();
			posCheck.setChecked(isChecked);
			isEventCheck[4] = isChecked;
		} else if (id == R.id.view_frame) {
			isChecked = !viewCheck.isChecked();
			viewCheck.setChecked(isChecked);
			isEventCheck[5] = isChecked;
		} else if (id == R.id.plate_frame) {
			isChecked = !plateCheck.isChecked();
			plateCheck.setChecked(isChecked);
			isEventCheck[6] = isChecked;
		} else if (id == R.id.select_or_clear) {
			// Counts checked flags to choose the action. With all 7 set, isAll is false and
			// everything is cleared; with 5 of 7 set, isAll is true and everything is checked.
			int count = 0;
			for(int i=0; i<isEventCheck.length; i++){
				if (isEventCheck[i]) {
					count ++;
				}
			}
			
			// clear everything when all are checked, otherwise check all
			boolean isAll = (count != isEventCheck.length);

			cameraCheck.setChecked(isAll);
			isEventCheck[0] = isAll;
			dioCheck.setChecked(isAll);
			isEventCheck[1] = isAll;
			parkCheck.setChecked(isAll);
			isEventCheck[2] = isAll;
			accessCheck.setChecked(isAll);
			isEventCheck[3] = isAll;
			posCheck.setChecked(isAll);
			isEventCheck[4] = isAll;
			viewCheck.setChecked(isAll);
			isEventCheck[5] = isAll;
			plateCheck.setChecked(isAll);
			isEventCheck[6] = isAll;
		}
	}

	/**
	 * Reads the field when the view exists; otherwise returns the last stored keyword.
	 */
	public String getKeyword(){
		if (keywordText != null) {
			keyword = keywordText.getText().toString();
		}
		return keyword;
	}

	/**
	 * Applies the value immediately if the frame exists and stores it for the next initView.
	 */
	public void setViewFrameVisibility(int v){
		viewFrameVisibility = v;
		if(viewFrame != null){
			viewFrame.setVisibility(v);
		}
	}

	/**
	 * Each null check lets this run before initView, in which case it returns the values copied by
	 * setData. It returns the internal array itself, not a copy.
	 */
	public boolean[] getEventCheck(){
		if (cameraCheck != null) {
			isEventCheck[0] =  cameraCheck.isChecked();
		}
		if (dioCheck != null) {
			isEventCheck[1] = dioCheck.isChecked();
		}
		if (parkCheck != null) {
			isEventCheck[2] = parkCheck.isChecked();
		}
		if (accessCheck != null) {
			isEventCheck[3] = accessCheck.isChecked();
		}
		if (posCheck != null) {
			isEventCheck[4] = posCheck.isChecked();
		}
		if (viewCheck != null) {
			isEventCheck[5] = viewCheck.isChecked();
		}
		if (plateCheck != null) {
			isEventCheck[6] = plateCheck.isChecked();
		}
		return isEventCheck;
	}

	public void setData(boolean[] filterEvents, String keyWord) {
		// The copy keeps later toggles out of the caller's array until getEventCheck hands the
		// result back.
		this.isEventCheck = Arrays.copyOf(filterEvents, filterEvents.length);
		// A null keyword keeps the previous one.
		if (keyWord != null) {
			this.keyword = keyWord;
		}
	}

	/**
	 * Writes the stored keyword and flags into existing widgets. It leaves the cursor position and
	 * the view frame's visibility untouched.
	 */
	public void upDateFilter(){
		if (isInit) {
			keywordText.setText(keyword);
			cameraCheck.setChecked(isEventCheck[0]);
			dioCheck.setChecked(isEventCheck[1]);
			parkCheck.setChecked(isEventCheck[2]);
			accessCheck.setChecked(isEventCheck[3]);
			posCheck.setChecked(isEventCheck[4]);
			viewCheck.setChecked(isEventCheck[5]);
			plateCheck.setChecked(isEventCheck[6]);
		}
	}




}
