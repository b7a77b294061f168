/*
 * Builds the ONVIF event search dialog, which reuses its fragment by tag the same way the face
 * search dialog does and lists event types only. search builds a single SearchDeviceInfo from the
 * "deviceId" extra on the activity intent. It stores the check arrays and time window in the
 * shared SearchResultPerferences with an empty filter and the event database helper, then notifies
 * the controller and dismisses.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.tool.db.SearchEventDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class OnvifSearchDialogFragment extends BaseSearchDialogFragment
{
	/**
	 * Reuses the tagged fragment and rewrites its arguments, detaching and reattaching it so the
	 * view rebuilds; a new fragment is shown with a style chosen by isLargeLayout.
	 */
	public static OnvifSearchDialogFragment newInstance(EventSearchParameter eventSearchParameter)
	{
		OnvifSearchDialogFragment retFragment = (OnvifSearchDialogFragment) eventSearchParameter.fm.findFragmentByTag(eventSearchParameter.tag);
		FragmentTransaction trans = eventSearchParameter.fm.beginTransaction();
	    
		Bundle args = null;
		
	    if(retFragment == null)
	    {
	    	args = new Bundle();
	    }
	    else
	    {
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
			retFragment = new OnvifSearchDialogFragment();
			retFragment.setArguments(args);
			if(eventSearchParameter.isLargeLayout)
	        {
				retFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
	        }
	        else
	        {
	        	retFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
	        }
			retFragment.show(eventSearchParameter.fm, eventSearchParameter.tag);
		}
		else
		{
			if(!retFragment.isDetached())
			{
				trans.detach(retFragment);
			}
			trans.attach(retFragment);
		}
		
		trans.commitAllowingStateLoss();			
		// Runs pending transactions at once, so the dialog is already shown or rebuilt when it is
		// returned.
		eventSearchParameter.fm.executePendingTransactions();
		
		return retFragment;
	}

	@Override
	protected boolean onlyHasOneDevice()
	{
		return mElementList.size() == 1;
	}
	
	@Override
	protected void setTitleString()
	{
		mSearchTitle.setText(getString(R.string.search_title));
		mSearchTitle2.setText(getString(R.string.search_title));
		// Also labels the device section as cameras.
		deviceTxt.setText(getString(R.string.cameras));
	}
	
	@Override
	protected void setAdapter()
	{
		mExtendedDeviceFrame.setVisibility(View.GONE);

		// Only the event list gets an adapter here; no device list adapter is set.
		mEventTypeTextList = getResources().getStringArray(R.array.OnvifEventSearchEventList);
		
		mEventListAdapter = new EventListAdapter();
		mEventTypeListView.setAdapter(mEventListAdapter);
	}
	
	@Override
	protected void search()
	{
		// The device to search comes from the host activity's intent rather than from the device
		// check list; it goes into NVR_deviceId, and CMS_deviceId stays empty.
		String deviceId = getActivity().getIntent().getStringExtra("deviceId");
		
		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		SearchDeviceInfo sdi = new SearchDeviceInfo();
		sdi.CMS_deviceId = "";
		sdi.NVR_deviceId = deviceId;
		deviceInfoList.add(sdi);
		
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
			// On reuse the display style first takes the camera style, but the later assignment
			// sets it to List on both paths.
			srp.displayStyle = srp.cameraDisplayStyle;
		}
		srp.searchTime = mSearchTime;
		// As in the face search, the window covers the 1000 units just before mSearchTime.
		srp.startTime = mSearchTime - 1000;
		srp.endTime = mSearchTime;
		srp.deviceId = deviceId;
		srp.deviceInfoList = deviceInfoList;
		srp.isEventCheck = mIsEventCheck;
		srp.isDeviceCheck = mIsDeviceCheck;
		// An empty filter means no event codes are put into the query string.
		srp.filter = "";
		srp.displayStyle = DisplayStyle.List;
		srp.searchType = mSearchType;
		// A new event database helper is created for every search.
		srp.DBHelper = new SearchEventDBHelper(getActivity());
		DataManager.getInstance().setSearchResultPerferences(srp);
		
		// The checks and search time are saved on the activity intent so later reads of that
		// intent see the last search.
		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);
		
		if(mSearchController != null)
		{
			mSearchController.onSearchCallback();
		}
		
		dismissAllowingStateLoss();
	}
}
