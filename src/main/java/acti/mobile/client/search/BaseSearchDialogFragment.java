/*
 * Runs a two-page search dialog: the user picks event types on one page and devices on the other,
 * with a ViewFlipper moving between them. Subclasses fill in the adapters, titles, the search
 * itself and whether only one device exists. Check arrays and their counters are kept in step by
 * the click handlers, and those counters decide whether Next and Search are enabled. Page, time
 * and check arrays travel in the arguments bundle, which onSaveInstanceState rewrites so the next
 * onCreateView restores them. onCreateView runs initData, then initShowView, then setAdapter.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchType;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnExpandableListCheckChangeListener;
import acti.tool.listener.SearchController;
import acti.tool.view.ClearableEditText;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.ExpandableListAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Abstract dialog that acts as its own click, date-time, animation and edit-text listener, so each
 * view and helper dialog is wired back to this one object.
 */
public abstract class BaseSearchDialogFragment extends DialogFragment implements View.OnClickListener, OnDateTimeChangedListener, Animation.AnimationListener,ClearableEditTextListener{

	protected ImageView						mCancel;
	protected TextView						mNext;
	protected ImageView						mPrevious;
	protected TextView						mSearch;
	protected TextView						deviceTxt;
	protected TextView						mSearchTitle;
	protected TextView						mSearchTitle2;
	protected TextView						mDateTimePicker;

	private Button							mEventTypeSelectOrClear;
	private Button							mDeviceSelectOrClear;
	private Button							mExtendedDeviceSelectOrClear;

	private ViewFlipper						mViewFlipper;

	protected ArrayList<Element>			mElementList;
	/**
	 * Number of true entries in mIsDeviceCheck; recomputed in initData and moved by one on each
	 * device toggle.
	 */
	protected int							mDeviceCheckCounter;

	/**
	 * One flag per event type, indexed like mEventTypeTextList; null when the arguments carried no
	 * array.
	 */
	protected boolean[]						mIsEventCheck;
	protected BaseAdapter					mEventListAdapter;
	protected ListView						mEventTypeListView;
	protected LinearLayout					mDeviceFrame;
	protected LinearLayout					mExtendedDeviceFrame;
	/**
	 * Checked-group count for the expandable device list, moved by group callbacks and reset or
	 * filled by the extended select-all button.
	 */
	protected long				            groupCheckCounter;
	
	private Animation						mInAnim, mOutAnim;

	protected CheckBoxChangedListener		mCheckBoxChangedListener;

	protected BaseAdapter					mDeviceListAdapter;
	protected ListView						mDeviceListView;
	protected ExpandableListAdapter			mExpandableDeviceListAdapter;
	protected ExpandableListView			mExpandableDeviceListView;

	private DateTimePickerDialog			mDateTimePickerDialog;

	protected LayoutInflater				mInflater;

	/**
	 * Search time in epoch milliseconds, shown in mDateTimePicker and changed by the date-time
	 * dialog.
	 */
	protected long							mSearchTime;
	/**
	 * Holds EventSearchParameter.EventSettingsPage or DeviceSettingsPage and decides which check
	 * array a row click toggles.
	 */
	protected int							mCurrentPage;
	protected int							mSearchType;
	protected int							mEventCheckCounter;
	protected boolean						mIsLinkedDevice;
	protected boolean[]						mIsDeviceCheck;
	protected ProductInfo.ServerType		mServerType;


	protected String[]						mEventTypeTextList;

	protected SearchController				mSearchController;

	/**
	 * Called from onCreateView after initData and initShowView, so the element list, check arrays
	 * and list views already exist.
	 */
	protected abstract void setAdapter();

	protected abstract void setTitleString();

	protected abstract void search();

	/**
	 * When true, Next is relabelled as Search and runs search() directly, skipping the device
	 * page.
	 */
	protected abstract boolean onlyHasOneDevice();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State goes into the arguments rather than outState because onCreateView reads only
		// getArguments(), so the recreated view returns to the same page, time and selections.
		getArguments().putInt("CurrentPage", mCurrentPage);
		getArguments().putLong("SearchTime", mSearchTime);
		getArguments().putBooleanArray("isEventCheck", mIsEventCheck);
		getArguments().putBooleanArray("isDeviceCheck", mIsDeviceCheck);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
		// Without product info mServerType stays null, so the ERCServer checks in onCreateView and
		// onClick are false.
		if (DataManager.getInstance().getProductInfo() != null) {
			mServerType = DataManager.getInstance().getProductInfo().getProduct();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touches outside the window don't dismiss the dialog; the cancel view calls
		// dismissAllowingStateLoss.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.base_search_screen, container, false);
		Bundle mybundle = getArguments();
		// With no saved time the search starts at the current moment.
		mSearchTime = mybundle.getLong("SearchTime", System.currentTimeMillis());
		mCurrentPage = mybundle.getInt("CurrentPage");
		mSearchType = mybundle.getInt("SearchType");

		// Copies keep the dialog's toggles out of the bundle arrays until onSaveInstanceState puts
		// them back.
		if (mybundle.getBooleanArray("isEventCheck") != null)
			mIsEventCheck = Arrays.copyOf(mybundle.getBooleanArray("isEventCheck"), mybundle.getBooleanArray("isEventCheck").length);
		if (mybundle.getBooleanArray("isDeviceCheck") != null)
			mIsDeviceCheck = Arrays.copyOf(mybundle.getBooleanArray("isDeviceCheck"), mybundle.getBooleanArray("isDeviceCheck").length);

		mIsLinkedDevice = getActivity().getIntent().getBooleanExtra("isLinkedDevice", false);

		ArrayList<String> deviceIdList = mybundle.getStringArrayList("DeviceList");

		// Must come before initShowView, which enables Next and Search from the counters computed
		// here.
		initData(deviceIdList);

		initShowView(viewGroup);

		setAdapter();

		// Same condition onClick uses to make Next run search() instead of flipping pages.
		if (onlyHasOneDevice() || mServerType == ProductInfo.ServerType.ERCServer) {
			mNext.setText(R.string.search_event_dialog_search);
		}

		return viewGroup;
	}

	protected void initShowView(ViewGroup viewGroup) {
		mCancel = (ImageView) viewGroup.findViewById(R.id.cancel);
		mNext = (TextView) viewGroup.findViewById(R.id.next);
		mPrevious = (ImageView) viewGroup.findViewById(R.id.previous);
		mSearch = (TextView) viewGroup.findViewById(R.id.search);
		deviceTxt=(TextView)viewGroup.findViewById(R.id.device_text);
		mSearchTitle = (TextView) viewGroup.findViewById(R.id.search_title);
		mSearchTitle2 = (TextView) viewGroup.findViewById(R.id.search_title2);
		mDateTimePicker = (TextView) viewGroup.findViewById(R.id.date_time_picker);

		mEventTypeSelectOrClear = (Button) viewGroup.findViewById(R.id.event_type_select_or_clear);
		mDeviceSelectOrClear = (Button) viewGroup.findViewById(R.id.device_select_or_clear);
		mExtendedDeviceSelectOrClear = (Button) viewGroup.findViewById(R.id.extended_select_or_clear);

		mEventTypeListView = (ListView) viewGroup.findViewById(R.id.event_list);
		mDeviceListView = (ListView) viewGroup.findViewById(R.id.device_list);
		mExpandableDeviceListView = (ExpandableListView) viewGroup.findViewById(R.id.expandable_device_list);

		mViewFlipper = (ViewFlipper) viewGroup.findViewById(R.id.viewflipper);

		mDeviceFrame = (LinearLayout) viewGroup.findViewById(R.id.device_frame);
		mExtendedDeviceFrame = (LinearLayout) viewGroup.findViewById(R.id.extended_device_frame);
		// Same pattern onFinalDateTime parses, so the label and mSearchTime stay in one format.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date(mSearchTime);

		mDateTimePicker.setText(sdf.format(date));

		mDateTimePickerDialog = new DateTimePickerDialog(getActivity());
		mDateTimePickerDialog.setOnDateTimeChangedListener(this);
		mDateTimePicker.setOnClickListener(this);

		mCancel.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mPrevious.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mEventTypeSelectOrClear.setOnClickListener(this);
		mDeviceSelectOrClear.setOnClickListener(this);
		mExtendedDeviceSelectOrClear.setOnClickListener(this);



		// Default animations slide in the direction used by showPreviousPage; showNextPage
		// replaces them when it animates.
		mInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		mOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);

		mViewFlipper.setInAnimation(mInAnim);
		mViewFlipper.setOutAnimation(mOutAnim);

		// One listener serves both event and device rows; it picks the array by mCurrentPage.
		mCheckBoxChangedListener = new CheckBoxChangedListener();

		setTitleString();
		// Restoring onto the device page flips without animation, so the dialog opens already on
		// that page.
		if (mCurrentPage == EventSearchParameter.DeviceSettingsPage) {
			showNextPage(false);
		}

		// Without an event flag array Next stays enabled; otherwise it needs at least one checked
		// event type.
		if (mIsEventCheck != null) {
			if (mEventCheckCounter > 0) {
				setEnableAlpha(mNext,true);
			} else {
				setEnableAlpha(mNext,false);
			}
		}else{
			setEnableAlpha(mNext,true);			
		}
		// Without a device flag array Search keeps the enabled state from the layout.
		if (mIsDeviceCheck != null) {
			if (mDeviceCheckCounter > 0) {
				setEnableAlpha(mSearch,true);
			}else{
				setEnableAlpha(mSearch,false);
			}
		}
	}

	/**
	 * Disabled views are shown at half opacity as well as being unclickable.
	 */
	public void setEnableAlpha(TextView view,boolean isEnable){
		view.setEnabled(isEnable);
		if (isEnable) {
			view.setAlpha(1.0f);
		}else{
			view.setAlpha(0.5f);
		}
		
	}

	protected void initData(ArrayList<String> deviceIdList) {
		mElementList = new ArrayList<Element>();
		if (deviceIdList != null) {
			// Device-based search types: each id is resolved through DataManager, and devices from
			// a source whose product id is "VMSC" are dropped.
			if (mSearchType == SearchType.EventSearch_Server || mSearchType == SearchType.EventSearch_Devcie
					|| mSearchType == SearchType.BookmarkSearch || mSearchType == SearchType.AccessControlSearch
					|| mSearchType == SearchType.PlateSearch || mSearchType == SearchType.FaceSearch) {
				for (int i = 0; i < deviceIdList.size(); i++) {
					Device device = DataManager.getInstance().getDevice(deviceIdList.get(i));
					// devices coming from a VMSC source are left out
					if (device.getSourceId() == null
							|| !DataManager.getInstance().getSource(device.getSourceId()).getProductId().equals("VMSC")) {
						mElementList.add(DataManager.getInstance().getDevice(deviceIdList.get(i)));
					}
				}
			} else if (mSearchType == SearchType.POSSearch_Invoice || mSearchType == SearchType.POSSearch_Action) {
				for (int i = 0; i < deviceIdList.size(); i++) {
					// POS search types look ids up in the POS config map and add those entries as
					// elements.
					mElementList.add((Element) DataManager.getInstance().getPOSConfig().get(deviceIdList.get(i)));
				}
			} else if (mSearchType == SearchType.EventSearch_Onvif) {
				// ONVIF search adds only the device with id "0", whatever the list holds, as long
				// as the list is non-null.
				mElementList.add(DataManager.getInstance().getDevice("0"));
			}
		}
		// Counters are rebuilt from the restored arrays; for example {true, false, true} gives 2.
		mEventCheckCounter = 0;
		if (mIsEventCheck != null) {
			for (int i = 0; i < mIsEventCheck.length; i++) {
				if (mIsEventCheck[i])
					mEventCheckCounter++;
			}
		}
		mDeviceCheckCounter = 0;
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length; i++) {
				if (mIsDeviceCheck[i])
					mDeviceCheckCounter++;
			}
		}
	}
	
	public void setSearchController(SearchController controller) {
		mSearchController = controller;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cancel) {
			dismissAllowingStateLoss();
		} else if (id == R.id.next) {
			// Matches the relabelling in onCreateView: one device or an ERC server searches
			// straight from the first page.
			if (onlyHasOneDevice() || mServerType == ProductInfo.ServerType.ERCServer) {
				search();
			} else {
				if (mCurrentPage != EventSearchParameter.DeviceSettingsPage)
					showNextPage(true);
			}
		} else if (id == R.id.previous) {
			if (mCurrentPage != EventSearchParameter.EventSettingsPage)
				showPreviousPage();
		} else if (id == R.id.search) {
			search();
		} else if (id == R.id.date_time_picker) {
			mDateTimePickerDialog.show(mSearchTime);
		} else if (id == R.id.event_type_select_or_clear) {
			// Acts as a toggle: if every event is checked all are cleared and Next is disabled,
			// otherwise all are checked; for example 3 of 5 checked becomes 5 of 5 with the
			// counter at 5.
			if (mEventCheckCounter == mIsEventCheck.length) {
				mEventCheckCounter = 0;
				setEnableAlpha(mNext,false);
				for (int i = 0; i < mIsEventCheck.length; i++)
					mIsEventCheck[i] = false;
			} else {
				mEventCheckCounter = mIsEventCheck.length;
				setEnableAlpha(mNext,true);
				for (int i = 0; i < mIsEventCheck.length; i++)
					mIsEventCheck[i] = true;
			}
			mEventListAdapter.notifyDataSetChanged();
		} else if (id == R.id.device_select_or_clear) {
			if (mDeviceListAdapter != null && mIsDeviceCheck != null) {
				if (mDeviceCheckCounter == mIsDeviceCheck.length) {
					mDeviceCheckCounter = 0;
					for (int i = 0; i < mIsDeviceCheck.length; i++)
						mIsDeviceCheck[i] = false;
					// After clearing the flat list, Search stays enabled if a child in the
					// expandable list is still checked.
					if(!hasDeviceCheck()){
						setEnableAlpha(mSearch,false);
					}
				} else {
					mDeviceCheckCounter = mIsDeviceCheck.length;
					setEnableAlpha(mSearch,true);
					for (int i = 0; i < mIsDeviceCheck.length; i++)
						mIsDeviceCheck[i] = true;
				}
				mDeviceListAdapter.notifyDataSetChanged();
			}
		} else if (id == R.id.extended_select_or_clear) {
			if (mExpandableDeviceListAdapter != null) {
				// Adds one per checked group and subtracts one per unchecked group, so count
				// equals the group count only when every group is checked; for example 3 groups
				// with 2 checked give 1, so all get checked.
				int count = 0;
				for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
					if (((Group) mExpandableDeviceListAdapter.getGroup(i)).getChecked()) {
						count++;
					} else {
						count--;
					}
				}
				if (count == mExpandableDeviceListAdapter.getGroupCount()) {
					for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
						Group g = ((Group) mExpandableDeviceListAdapter.getGroup(i));
						g.setChecked(false);
						for (int j = 0; j < g.getChildrenCount(); j++) {
							g.getChildItem(j).setChecked(false);
						}
					}
					groupCheckCounter = 0;
					setEnableAlpha(mSearch,false);
				} else {
					for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
						Group g = ((Group) mExpandableDeviceListAdapter.getGroup(i));
						g.setChecked(true);
						for (int j = 0; j < g.getChildrenCount(); j++) {
							g.getChildItem(j).setChecked(true);
						}
					}
					groupCheckCounter = mExpandableDeviceListAdapter.getGroupCount();
					setEnableAlpha(mSearch,true);
				}
				mExpandableDeviceListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Resets the animations to the previous direction, since showNextPage may have swapped or
	 * cleared them.
	 */
	protected void showPreviousPage() {
		mInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		mOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		mViewFlipper.setInAnimation(mInAnim);
		mViewFlipper.setOutAnimation(mOutAnim);
		mViewFlipper.showPrevious();
		mCurrentPage = EventSearchParameter.EventSettingsPage;
	}

	protected void showNextPage(boolean isUseAnimation) {
		// Hides the soft keyboard before leaving the event page.
		closeKeyboard();

		if (isUseAnimation) {
			mInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			mOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			mViewFlipper.setInAnimation(mInAnim);
			mViewFlipper.setOutAnimation(mOutAnim);
		} else {
			mViewFlipper.setInAnimation(null);
			mViewFlipper.setOutAnimation(null);
		}
		// Also calls showPrevious; ViewAnimator wraps around, so on a flipper with two pages this
		// reaches the other page.
		mViewFlipper.showPrevious();
		mCurrentPage = EventSearchParameter.DeviceSettingsPage;
	}

	private void closeKeyboard() {
		// peekDecorView returns null when the window has no decor yet, and then nothing is hidden.
		View v = this.getDialog().getWindow().peekDecorView();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		// The joined text must match yyyy/MM/dd HH:mm:ss; if parsing fails mSearchTime keeps its
		// old value while the label still shows the new text.
		String dateString = date + " " + time;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			mSearchTime = sdf.parse(dateString).getTime();
		} catch (ParseException e) {

		}
		mDateTimePicker.setText(dateString);
	}



	@Override
	public void onAnimationStart(Animation animation) {
		// Buttons stop taking taps while an animation reported here runs, so a page flip can't
		// start twice.
		setButtonClcikable(false);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		setButtonClcikable(true);
	}

	private void setButtonClcikable(boolean isClickable) {
		mCancel.setClickable(isClickable);
		mNext.setClickable(isClickable);
		mPrevious.setClickable(isClickable);
		mSearch.setClickable(isClickable);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * One row per event type, with the check state read from mIsEventCheck at the same position.
	 */
	protected class EventListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mEventTypeTextList.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listItem = null;
			ViewTag tag;
			// Holder pattern: a fresh row stores its views in a ViewTag, and a recycled row reuses
			// them.
			if (convertView == null) {
				listItem = (LayoutInflater.from(getActivity())).inflate(R.layout.device_list_item, null);
				tag = new ViewTag();
				tag.text = (TextView) listItem.findViewById(R.id.text);
				tag.check = (CheckBox) listItem.findViewById(R.id.ckecker);
				listItem.setTag(tag);
			} else {
				listItem = convertView;
				tag = (ViewTag) listItem.getTag();
			}
			tag.text.setText(mEventTypeTextList[position]);
			// The checkbox is not clickable, so taps reach the row's listener; its tag holds the
			// position that listener toggles.
			tag.check.setClickable(false);
			tag.check.setChecked(mIsEventCheck[position]);
			tag.check.setTag(position);
			listItem.setOnClickListener(mCheckBoxChangedListener);
			return listItem;
		}

	}

	/**
	 * Groups without children count by their own check, groups with children only by their
	 * children; the flat list counts through mDeviceCheckCounter.
	 */
	private boolean hasDeviceCheck() {
		if (mExpandableDeviceListAdapter != null) {
			for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
				Group g = ((Group) mExpandableDeviceListAdapter.getGroup(i));
				if (g.getChildrenCount() == 0) {
					if (g.getChecked())
						return true;
				} else {
					for (int j = 0; j < g.getChildrenCount(); j++) {
						if (g.getChildItem(j).getChecked())
							return true;
					}
				}
			}
		}
		if ((mDeviceListAdapter != null) && (mIsDeviceCheck != null)) {
			return (mDeviceCheckCounter > 0);
		}
		return false;
	}

	/**
	 * Handles row taps on both pages and check callbacks from the expandable device list.
	 */
	private class CheckBoxChangedListener implements View.OnClickListener, OnExpandableListCheckChangeListener {

		@Override
		public void onClick(View v) {
			CheckBox cb;
			// Accepts either the checkbox itself or a row whose tag is a ViewTag, then reads the
			// position from the checkbox's tag.
			if (v instanceof CheckBox)
				cb = (CheckBox) v;
			else
				cb = ((ViewTag) v.getTag()).check;
			int position = (Integer) cb.getTag();
			// The page decides which array is toggled, since both lists share this listener.
			if (mCurrentPage == EventSearchParameter.EventSettingsPage) {
				mIsEventCheck[position] = !mIsEventCheck[position];

				cb.setChecked(mIsEventCheck[position]);
				if (mIsEventCheck[position]) {
					mEventCheckCounter++;
				} else {
					mEventCheckCounter--;
				}
				if (mEventCheckCounter > 0) {
					setEnableAlpha(mNext,true);
				} else {
					setEnableAlpha(mNext,false);
				}
			} else if (mCurrentPage == EventSearchParameter.DeviceSettingsPage) {
				mIsDeviceCheck[position] = !mIsDeviceCheck[position];

				cb.setChecked(mIsDeviceCheck[position]);
				if (mIsDeviceCheck[position]) {
					mDeviceCheckCounter++;
				} else {
					mDeviceCheckCounter--;
				}
				// Uses hasDeviceCheck rather than the counter, so a checked item in the expandable
				// list also keeps Search enabled.
				if (hasDeviceCheck()) {
					setEnableAlpha(mSearch,true);
				} else {
					setEnableAlpha(mSearch,false);
				}
			}
		}

		@Override
		public void OnCheckBoxChangeListener() {
			// Called after the expandable adapter changes a check; Search is enabled again from
			// the full check state.
			if (hasDeviceCheck()) {
				setEnableAlpha(mSearch,true);
			} else {
				setEnableAlpha(mSearch,false);
			}
		}

		@Override
		public void onGroupCheckCounterChangeListener(boolean isGroupCheck) {
			if (isGroupCheck) {
				groupCheckCounter++;
			} else {
				groupCheckCounter--;
			}
		}
	}

	/**
	 * Holder for a row's text and checkbox, stored as the row view's tag.
	 */
	protected class ViewTag {
		public TextView text;
		public CheckBox check;
	}

	/**
	 * Empty ClearableEditTextListener callbacks; the base dialog does nothing on focus or text
	 * changes.
	 */
	@Override
	public void onFocusChange(View v,boolean hasFocus) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText view) {
	}

	@Override
	public void afterTextChanged(Editable s, ClearableEditText view) {
	}

}
