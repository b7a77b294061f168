package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.tool.db.SearchEventDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Search dialog for the events a camera, video server, ERC or cloud device keeps itself. Three
 * checks: 0 recordings, 1 motion, 2 digital input. The filter is a comma list of the camera's
 * event type names, with the event types first and "RECORDING" last.
 */
public class DeviceEventSearchDialogFragment extends BaseSearchDialogFragment {

	private static final String MOTION_TYPES = "MD1|MD2|MD3";
	private static final String DI_TYPES = "DI1|DI2";

	public static DeviceEventSearchDialogFragment newInstance(EventSearchParameter eSearchParameter) {
		DeviceEventSearchDialogFragment f = (DeviceEventSearchDialogFragment) eSearchParameter.fm.findFragmentByTag(eSearchParameter.tag);
		FragmentTransaction ft = eSearchParameter.fm.beginTransaction();

		Bundle args;
		if (f == null) {
			args = new Bundle();
		} else {
			args = f.getArguments();
		}

		args.putStringArrayList("DeviceList", eSearchParameter.deviceList);
		args.putLong("SearchTime", eSearchParameter.searchTime);
		args.putInt("SearchType", eSearchParameter.searchType);
		args.putInt("CurrentPage", eSearchParameter.mCurrentPage);
		args.putBooleanArray("isEventCheck", eSearchParameter.isEventCheck);
		args.putBooleanArray("isDeviceCheck", eSearchParameter.isDeviceCheck);

		if (f == null) {
			f = new DeviceEventSearchDialogFragment();
			f.setArguments(args);
			if (eSearchParameter.isLargeLayout) {
				f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
			} else {
				f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
			}
			f.show(eSearchParameter.fm, eSearchParameter.tag);
		} else {
			if (!f.isDetached()) {
				ft.detach(f);
			}
			ft.attach(f);
		}

		ft.commitAllowingStateLoss();
		eSearchParameter.fm.executePendingTransactions();

		return f;
	}

	@Override
	protected boolean onlyHasOneDevice() {
		return (mElementList.size() <= 1);
	}

	@Override
	protected void setTitleString() {
		mSearchTitle.setText(getString(R.string.event_Search));
		mSearchTitle2.setText(getString(R.string.event_Search));
		deviceTxt.setText(getString(R.string.cameras));
	}

	@Override
	protected void setAdapter() {
		mExtendedDeviceFrame.setVisibility(View.GONE);

		mEventTypeTextList = getResources().getStringArray(R.array.DeviceEventSearchEventList);
		mEventListAdapter = new EventListAdapter();
		mEventTypeListView.setAdapter(mEventListAdapter);

		if (mElementList.size() == 0 || mIsDeviceCheck == null) {
			mDeviceFrame.setVisibility(View.GONE);
		} else {
			mDeviceListAdapter = new DeviceListAdapter();
			mDeviceListView.setAdapter(mDeviceListAdapter);
		}
	}

	@Override
	protected void search() {
		String eventTypes = "";
		if (mIsEventCheck[1]) {
			eventTypes += MOTION_TYPES;
		}
		if (mIsEventCheck[2]) {
			if (!eventTypes.equals(""))
				eventTypes += "|";
			eventTypes += DI_TYPES;
		}
		String filter = eventTypes;
		if (mIsEventCheck[0]) {
			filter += filter.equals("") ? "RECORDING" : ",RECORDING";
		}

		// The device searched is the first checked one, else the device the search was opened
		// from, else the only one listed.
		String deviceId = null;
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length && i < mElementList.size(); i++) {
				if (mIsDeviceCheck[i]) {
					deviceId = mElementList.get(i).getId();
					break;
				}
			}
		}
		if (deviceId == null) {
			deviceId = getActivity().getIntent().getStringExtra("deviceId");
		}
		if (deviceId == null && mElementList.size() > 0) {
			deviceId = mElementList.get(0).getId();
		}

		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		SearchDeviceInfo deviceInfo = new SearchDeviceInfo();
		deviceInfo.NVR_deviceId = deviceId;
		deviceInfo.CMS_deviceId = "";
		deviceInfo.identify = "";
		deviceInfo.identify_OldCommand = "";
		deviceInfoList.add(deviceInfo);

		SearchResultPerferences srp = DataManager.getInstance().getSearchResultPerferences();
		if (srp == null) {
			srp = new SearchResultPerferences();
			srp.cameraDisplayStyle = DisplayStyle.List;
			srp.viewScale = 2;
		} else {
			srp.reset();
		}
		srp.displayStyle = DisplayStyle.List;
		srp.searchTime = mSearchTime;
		srp.startTime = mSearchTime - 1000;
		srp.endTime = mSearchTime;
		srp.deviceId = deviceId;
		srp.deviceInfoList = deviceInfoList;
		srp.isEventCheck = mIsEventCheck;
		srp.isDeviceCheck = mIsDeviceCheck;
		srp.filter = filter;
		srp.ENRfilter = "";
		srp.searchType = mSearchType;
		srp.DBHelper = new SearchEventDBHelper(getActivity());
		DataManager.getInstance().setSearchResultPerferences(srp);

		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);

		if (mSearchController != null) {
			mSearchController.onSearchCallback();
		}
		dismissAllowingStateLoss();
	}

	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mElementList.size();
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
			ViewTag viewTag;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
				viewTag = new ViewTag();
				viewTag.text = (TextView) convertView.findViewById(R.id.text);
				viewTag.check = (CheckBox) convertView.findViewById(R.id.ckecker);
				convertView.setTag(viewTag);
			} else {
				viewTag = (ViewTag) convertView.getTag();
			}

			Device device = (Device) mElementList.get(position);
			if (device != null) {
				viewTag.text.setText(device.getId() + " " + device.getName());
				viewTag.check.setClickable(false);
				viewTag.check.setChecked(mIsDeviceCheck[position]);
				viewTag.check.setTag(position);
				convertView.setOnClickListener(mCheckBoxChangedListener);
			}
			return convertView;
		}
	}
}
