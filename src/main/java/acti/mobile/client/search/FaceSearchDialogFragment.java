/*
 * Builds the face search dialog. newInstance shows a new fragment or reuses the one under the
 * given tag. initShowView swaps the event type frame for a panel with member name and number
 * fields, and setAdapter fills the event and device lists from it. search turns the checked events
 * into two filter strings and groups the checked devices into SearchDeviceInfo entries: one per
 * source on a CMS server, one combined entry otherwise. It stores these with the typed name and
 * number in the SearchResultPerferences held by DataManager, then notifies the search controller
 * and dismisses the dialog.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.data.struct.Source;
import acti.tool.db.FaceSearchDBHelper;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FaceSearchDialogFragment extends BaseSearchDialogFragment
{
	private ClearableEditText memberName;
	private ClearableEditText memberNumber;
	private ListView mEventTypeListView2;
	private LinearLayout mActionModeFrame;
	private LinearLayout mFaceFrame;
	private Button mEventTypeSelectOrClear;
	
	/**
	 * Looks up an existing dialog by tag so repeated calls reuse one fragment and overwrite its
	 * arguments instead of stacking dialogs.
	 */
	public static FaceSearchDialogFragment newInstance(EventSearchParameter eventSearchParameter)
	{
		FaceSearchDialogFragment retFragment = (FaceSearchDialogFragment) eventSearchParameter.fm.findFragmentByTag(eventSearchParameter.tag);
		FragmentTransaction trans = eventSearchParameter.fm.beginTransaction();
	    
		Bundle args = null;
		
	    if(retFragment == null)
	    {
	    	args = new Bundle();
	    }
	    else
	    {
	    	// The reused fragment's own Bundle is edited in place, so the new device list, time
	    	// and check arrays reach it without calling setArguments again.
	    	args = retFragment.getArguments();
	    }
		args.putStringArrayList("DeviceList", eventSearchParameter.deviceList);
		args.putLong("SearchTime", eventSearchParameter.searchTime);
		args.putInt("SearchType", eventSearchParameter.searchType);
		args.putInt("CurrentPage", eventSearchParameter.mCurrentPage);
		args.putBooleanArray("isEventCheck", eventSearchParameter.isEventCheck);
		args.putBooleanArray("isDeviceCheck", eventSearchParameter.isDeviceCheck);
		
		if(retFragment == null)
		{
			retFragment = new FaceSearchDialogFragment();
			retFragment.setArguments(args);
			if(eventSearchParameter.isLargeLayout)
	        {
				retFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
	        }
	        else
	        {
	        	retFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
	        }
			// show commits its own transaction, so for a new fragment the transaction begun above
			// stays empty.
			retFragment.show(eventSearchParameter.fm, eventSearchParameter.tag);
		}
		else
		{
			// Detaching and then attaching an existing fragment destroys and rebuilds its view, so
			// it redraws from the updated arguments.
			if(!retFragment.isDetached())
			{
				trans.detach(retFragment);
			}
			trans.attach(retFragment);
		}
		
		trans.commitAllowingStateLoss();			
		// Running pending transactions right away means the returned fragment is already shown or
		// reattached when the caller gets it.
		eventSearchParameter.fm.executePendingTransactions();
		
		return retFragment;
	}
	
	@Override
	protected void initShowView(ViewGroup container)
	{
		super.initShowView(container);
		
		mActionModeFrame = (LinearLayout) container.findViewById(R.id.event_type_frame);
		mActionModeFrame.setVisibility(View.GONE);
		
		mFaceFrame = (LinearLayout) container.findViewById(R.id.custom_requirement_frame);
		mFaceFrame.setVisibility(View.VISIBLE);
		
		// The face panel replaces whatever the custom frame held, so calling this again does not
		// add a second copy.
		ViewGroup actionModeLayout = (ViewGroup) mInflater.inflate(R.layout.face_search_event_type, null, false);
		
		memberName = (ClearableEditText) actionModeLayout.findViewById(R.id.face_member_name);
		memberName.setListener(this);
		memberNumber = (ClearableEditText) actionModeLayout.findViewById(R.id.face_member_number);
		memberNumber.setListener(this);
		
		mEventTypeListView2 = (ListView) actionModeLayout.findViewById(R.id.event_list);
		mEventTypeSelectOrClear = (Button) actionModeLayout.findViewById(R.id.event_type_select_or_clear);
		mEventTypeSelectOrClear.setOnClickListener(this);
		
		mFaceFrame.removeAllViews();
		mFaceFrame.addView(actionModeLayout);
		
		// Keeps the keyboard closed when the dialog opens, even though it now has two text fields.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected boolean onlyHasOneDevice()
	{
		return mElementList.size() == 1;
	}
		
	@Override
	protected void setTitleString()
	{
		mSearchTitle.setText(getString(R.string.face_Search));
		mSearchTitle2.setText(getString(R.string.face_Search));
	}
	
	@Override
	protected void setAdapter()
	{
		mExtendedDeviceFrame.setVisibility(View.GONE);

		mEventTypeTextList = getResources().getStringArray(R.array.FaceSearchEventList);
		
		mEventListAdapter = new EventListAdapter();
		
		// mEventTypeListView2 lives in the face panel, so initShowView must have run before this
		// or the list view is null.
		mEventTypeListView2.setAdapter(mEventListAdapter);
		
		mDeviceListAdapter = new DeviceListAdapter();
		
		mDeviceListView.setAdapter(mDeviceListAdapter);
	}
	
	@Override
	protected void search()
	{
		String filter = "";
		String ENRfilter = "";
		
		// Only the first event check adds a name to ENRfilter; with that one checked the result is
		// "FACEDETECTION" after the comma is trimmed.
		if(mIsEventCheck[0])
		{
			ENRfilter += "FACEDETECTION,";
		}
		if(ENRfilter.endsWith(","))
		{
			ENRfilter = ENRfilter.substring(0, ENRfilter.length() - 1);
		}
		
		
		// Each checked event adds its code and a comma, and the last comma is dropped: checks
		// [true,false,true] give "100,102", and no checks give "".
		if(mIsEventCheck[0])
		{
			filter += "100" + ",";
		}
		if(mIsEventCheck[1])
		{
			filter += "103" + ",";
		}
		if(mIsEventCheck[2])
		{
			filter += "102" + ",";
		}
		if(filter.endsWith(","))
		{
			filter = filter.substring(0, filter.length() - 1);
		}
		
		// An existing preferences object is reset and reused; either way the display is forced to
		// List with viewScale 2.
		SearchResultPerferences srp = DataManager.getInstance().getSearchResultPerferences();
		if(srp == null)
		{
			srp = new SearchResultPerferences();
			srp.displayStyle = DisplayStyle.List;
			srp.cameraDisplayStyle = DisplayStyle.List;
			srp.viewScale = 2;
		}
		else
		{
			srp.reset();
			srp.displayStyle = DisplayStyle.List;
			srp.cameraDisplayStyle = DisplayStyle.List;
			srp.viewScale = 2;
		}
		// A fresh map on each search, so ids from an earlier CMS search do not carry over.
		srp.deviceIdMap = new HashMap<String, String>();
		
		HashMap<String, SearchDeviceInfo> deviceInfoListMap = new HashMap<String, SearchDeviceInfo>();
		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		
		SearchDeviceInfo sdi = null;
		DataManager.getInstance().getProductInfo().getProduct();
		if(mIsDeviceCheck != null)
		{
			for(int i = 0; i < mIsDeviceCheck.length; ++i)
			{
				// Outside CMS one SearchDeviceInfo made at index 0 collects every checked device.
				// Under CMS each device starts a new one that is later merged by source.
				if(i == 0 || mServerType == ProductInfo.ServerType.CMS)
				{
					sdi = new SearchDeviceInfo();
					sdi.identify = "";
					sdi.NVR_deviceId = "";
					sdi.CMS_deviceId = "";
				}
				
				String id = "";
				Device deviceConfig = DataManager.getInstance().getDeviceConfig().get(mElementList.get(i).getId());
				if(mServerType != ProductInfo.ServerType.CMS)
				{
					id = deviceConfig.getId();
				}
				else
				{
					id = deviceConfig.getDeviceId();
					sdi.sourceId = deviceConfig.getSourceId();
					sdi.NVR_deviceId = deviceConfig.getDeviceId();
					sdi.CMS_deviceId = deviceConfig.getId();
				}
				// Each checked device adds "2-" plus its id and a comma: checked ids 7 and 9 build
				// "2-7,2-9,", which becomes "2-7,2-9" at the last index.
				if(mIsDeviceCheck[i])
				{
					sdi.identify += "2-"+id+",";
				}
				
				// An unchecked CMS device keeps an empty identify and is left out of both the id
				// map and the per-source grouping.
				if(mServerType == ProductInfo.ServerType.CMS && (!sdi.identify.equals("")))
				{
					srp.deviceIdMap.put(sdi.sourceId + "," + id, sdi.CMS_deviceId);
					
					String sourceId = sdi.sourceId;
					// The first checked device of a source becomes that source's entry. Later ones
					// only append their identify text to it, so the first device's NVR and CMS ids
					// stay on the entry.
					if(deviceInfoListMap.get(sourceId) == null)
					{
						deviceInfoListMap.put(sourceId, sdi);
					}
					else
					{
						SearchDeviceInfo value = deviceInfoListMap.get(sourceId);
						value.identify += sdi.identify;
						deviceInfoListMap.put(sourceId, value);
					}
				}
				
				// Results are gathered only on the last index; with an empty check array the loop
				// never runs and deviceInfoList stays empty.
				if(i == mIsDeviceCheck.length - 1)
				{
					if(mServerType != ProductInfo.ServerType.CMS)
					{
						if(!sdi.identify.equals(""))
						{
							sdi.identify = sdi.identify.substring(0, sdi.identify.length() - 1);
							deviceInfoList.add(sdi);
						}
					}
					else
					{
						// Each source's combined identify loses its trailing comma before the
						// entry is added; the list follows the HashMap key order.
						for(String sourceId : deviceInfoListMap.keySet())
						{
							if(deviceInfoListMap.containsKey(sourceId))
							{
								SearchDeviceInfo sdi2 = deviceInfoListMap.get(sourceId);
								if(!sdi2.identify.equals(""))
								{
									sdi2.identify = sdi2.identify.substring(0, sdi2.identify.length() - 1);
									deviceInfoList.add(sdi2);
								}
							}
						}
					}
				}
			}
		}
		
		srp.searchTime = mSearchTime;
		// The search window spans the 1000 units just before mSearchTime.
		srp.startTime = mSearchTime - 1000;
		srp.endTime = mSearchTime;
		srp.deviceInfoList = deviceInfoList;
		srp.isEventCheck = mIsEventCheck;
		srp.isDeviceCheck = mIsDeviceCheck;
		srp.filter = filter;
		srp.ENRfilter = ENRfilter;
		srp.searchType = mSearchType;
		srp.searchKeyword = getFaceSearchItemKeyWord();
		// Face results use FaceSearchDBHelper, unlike the event helper used by other search
		// dialogs.
		srp.DBHelper = new FaceSearchDBHelper(getActivity());
		DataManager.getInstance().setSearchResultPerferences(srp);
		
		// The choices are written back to the host activity's intent so later reads of that intent
		// see the last search settings.
		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);
		
		if(mSearchController != null)
		{
			mSearchController.onSearchCallback();
		}
		
		// Dismisses with state loss allowed, so the dialog closes even after the activity has
		// saved its state.
		dismissAllowingStateLoss();
	}
	
	/**
	 * Maps "subjectcode" to the member number field and "subjectname" to the name field; blank
	 * fields give empty strings, not missing keys.
	 */
	private HashMap<String, String> getFaceSearchItemKeyWord()
	{
		HashMap<String, String> searchItem = new HashMap<String, String>();
		
		searchItem.put("subjectcode", memberNumber.getText().toString());
		searchItem.put("subjectname", memberName.getText().toString());
		return searchItem;
	}
	
	private class DeviceListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return mElementList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled through the ViewTag holder so views are looked up only when a row is
		 * first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewTag viewTag = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
				viewTag = new ViewTag();
				viewTag.text = (TextView) convertView.findViewById(R.id.text);
				viewTag.check = (CheckBox) convertView.findViewById(R.id.ckecker);
				convertView.setTag(viewTag);
			}
			else
			{
				viewTag = (ViewTag) convertView.getTag();
			}
		
			Device deviceConfig = (Device) mElementList.get(position);
			if(deviceConfig != null)
			{
				ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
				
				// On CMS the row shows the source id and name before the device id and name;
				// otherwise only the device id and name.
				if(serverType == ProductInfo.ServerType.CMS)
				{
					Source sourceConfig = DataManager.getInstance().getSource(deviceConfig.getSourceId());
					viewTag.text.setText(sourceConfig.getId() + " " + sourceConfig.getName() + " " + deviceConfig.getDeviceId() + " " + deviceConfig.getName());
				}
				else
				{
					viewTag.text.setText(deviceConfig.getId() + " " + deviceConfig.getName());
				}					
				// The check box ignores direct taps. The whole row gets the shared listener, and
				// the check state always comes from mIsDeviceCheck, which must have an entry for
				// each element.
				viewTag.check.setClickable(false);
				viewTag.check.setChecked(mIsDeviceCheck[position]);
				// The row position is kept as the check box tag.
				viewTag.check.setTag(position);
				convertView.setOnClickListener(mCheckBoxChangedListener);
			}
			
			return convertView;
		}
	}
}
