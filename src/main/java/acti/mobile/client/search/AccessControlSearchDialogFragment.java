package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.data.struct.Source;
import acti.tool.db.AccessControlSearchDBHelper;
import acti.tool.view.ExpandableListAdapter;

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
import java.util.HashMap;

/**
 * Search dialog for access control events: fifteen checks (allowed, denied, unknown card, egress,
 * duress, denied by time zone, card expired, alarm, armed, disarmed, service started, service
 * stopped, network recovery, network loss, interface status), the cameras with a card reader and
 * the doors and their readers. Every request carries the new identifiers ("2-camera",
 * "3-door[-reader]") and the old door command's ("door", "door-reader").
 */
public class AccessControlSearchDialogFragment extends BaseSearchDialogFragment {

	private static final String[] EVENT_CODES = { "1101", "1102,1103", "1104", "1105", "1106", "1107", "1108", "1200", "1202", "1203",
			"1002", "1003", "1004,4", "1005,5", "2000" };

	private ArrayList<Group> mExtendedDeviceCheck;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getArguments().putSerializable("isExtendedDeviceCheck", mExtendedDeviceCheck);
	}

	public static AccessControlSearchDialogFragment newInstance(EventSearchParameter parameter) {
		AccessControlSearchDialogFragment dialogFragment = (AccessControlSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
		FragmentTransaction ft = parameter.fm.beginTransaction();
		Bundle args;
		if (dialogFragment == null) {
			args = new Bundle();
		} else {
			args = dialogFragment.getArguments();
		}

		args.putStringArrayList("DeviceList", parameter.deviceList);
		args.putStringArrayList("ExtendedDeviceList", parameter.extenedDeviceList);
		args.putLong("SearchTime", parameter.searchTime);
		args.putInt("SearchType", parameter.searchType);
		args.putInt("CurrentPage", parameter.mCurrentPage);
		args.putBooleanArray("isEventCheck", parameter.isEventCheck);
		args.putBooleanArray("isDeviceCheck", parameter.isDeviceCheck);
		args.putString("DeviceId", parameter.deviceId);
		args.putString("ExtendedDeviceName", parameter.extendedDeviceName);
		args.putString("ItemName", parameter.itemName);
		args.putString("ItemId", parameter.itemId);
		args.putSerializable("isExtendedDeviceCheck", parameter.isExtendedDeviceCheck);

		if (dialogFragment == null) {
			dialogFragment = new AccessControlSearchDialogFragment();
			dialogFragment.setArguments(args);
			if (parameter.isLargeLayout) {
				dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
			} else {
				dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
			}
			dialogFragment.show(parameter.fm, parameter.tag);
		} else {
			if (!dialogFragment.isDetached())
				ft.detach(dialogFragment);
			ft.attach(dialogFragment);
		}
		ft.commitAllowingStateLoss();
		parameter.fm.executePendingTransactions();

		return dialogFragment;
	}

	@Override
	protected void setTitleString() {
		mSearchTitle.setText(getString(R.string.access_Search));
		mSearchTitle2.setText(getString(R.string.access_Search));
	}

	@Override
	protected void setAdapter() {
		Bundle args = getArguments();
		if (mElementList.size() == 0 || mIsDeviceCheck == null) {
			mDeviceFrame.setVisibility(View.GONE);
		} else {
			mDeviceListAdapter = new DeviceListAdapter();
			mDeviceListView.setAdapter(mDeviceListAdapter);
		}

		mEventTypeTextList = getResources().getStringArray(R.array.AccessControlSearchEventList);
		mEventListAdapter = new EventListAdapter();
		mEventTypeListView.setAdapter(mEventListAdapter);

		mExpandableDeviceListAdapter = new ExpandableListAdapter(getActivity(), mCheckBoxChangedListener);
		ArrayList<String> extendDeviceList = args.getStringArrayList("ExtendedDeviceList");
		if (extendDeviceList == null || extendDeviceList.size() == 0) {
			mExtendedDeviceFrame.setVisibility(View.GONE);
		}

		if (args.getSerializable("isExtendedDeviceCheck") != null) {
			ArrayList<Group> input = (ArrayList<Group>) args.getSerializable("isExtendedDeviceCheck");
			mExtendedDeviceCheck = new ArrayList<Group>();
			for (int i = 0; i < input.size(); i++)
				mExtendedDeviceCheck.add(new Group(input.get(i)));
			mExpandableDeviceListAdapter.groups = mExtendedDeviceCheck;
			mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);
		} else {
			mExtendedDeviceCheck = mExpandableDeviceListAdapter.setListGroup(extendDeviceList, mServerType);
			mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);
			preselect(args.getString("DeviceId"), args.getString("ItemId"), args.getString("ItemName"));
		}

		setEnableAlpha(mSearch, hasGroupCheck() || mDeviceCheckCounter > 0);
	}

	/**
	 * Checks the device (all of its items) or the single item the search was opened from.
	 */
	private void preselect(String deviceId, String itemId, String itemName) {
		if (deviceId == null)
			return;
		for (int i = 0; i < mExtendedDeviceCheck.size(); i++) {
			Group group = mExtendedDeviceCheck.get(i);
			if (!group.getId().equals(deviceId))
				continue;
			if (itemName == null || itemId == null) {
				if (group.getIsItem())
					continue;
				group.setChecked(true);
				for (int j = 0; j < group.getChildrenCount(); j++)
					group.getChildItem(j).setChecked(true);
				groupCheckCounter++;
				mExpandableDeviceListView.expandGroup(i);
				return;
			}
			for (int j = 0; j < group.getChildrenCount(); j++) {
				if (group.getChildItem(j).getUserid().equals(itemId)) {
					group.getChildItem(j).setChecked(true);
					if (group.getChildrenCount() == 1) {
						group.setChecked(true);
						groupCheckCounter++;
					}
					mExpandableDeviceListView.expandGroup(i);
					return;
				}
			}
		}
	}

	private boolean hasGroupCheck() {
		for (int i = 0; i < mExtendedDeviceCheck.size(); i++) {
			Group g = mExtendedDeviceCheck.get(i);
			if (g.getChecked())
				return true;
			for (int j = 0; j < g.getChildrenCount(); j++) {
				if (g.getChildItem(j).getChecked())
					return true;
			}
		}
		return false;
	}

	@Override
	protected boolean onlyHasOneDevice() {
		if ((mExtendedDeviceCheck == null || mExtendedDeviceCheck.size() == 0) && mElementList.size() == 1)
			return true;
		return mElementList.size() == 0 && mExtendedDeviceCheck != null && mExtendedDeviceCheck.size() == 1
				&& mExtendedDeviceCheck.get(0).getChildrenCount() <= 1;
	}

	@Override
	protected void search() {
		String filter = "";
		for (int i = 0; i < mIsEventCheck.length && i < EVENT_CODES.length; i++) {
			if (mIsEventCheck[i])
				filter += EVENT_CODES[i] + ",";
		}
		if (filter.endsWith(","))
			filter = filter.substring(0, filter.length() - 1);

		SearchResultPerferences srp = DataManager.getInstance().getSearchResultPerferences();
		if (srp == null) {
			srp = new SearchResultPerferences();
			srp.cameraDisplayStyle = DisplayStyle.List;
			srp.viewScale = 2;
		} else {
			srp.reset();
		}
		srp.displayStyle = DisplayStyle.List;
		srp.deviceIdMap = new HashMap<String, String>();

		// Each checked entry adds "3-<device>" or "3-<device>-<item>"; on CMS the entries are
		// grouped by source and the device is the source-side id.
		boolean onlyOne = onlyHasOneDevice();
		HashMap<String, SearchDeviceInfo> sourceTable = new HashMap<String, SearchDeviceInfo>();
		ArrayList<SearchDeviceInfo> sList = new ArrayList<SearchDeviceInfo>();
		SearchDeviceInfo single = null;
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length && i < mElementList.size(); i++) {
				if (!mIsDeviceCheck[i] && !onlyOne)
					continue;
				Device device = (Device) mElementList.get(i);
				String id = mServerType == ServerType.CMS ? device.getDeviceId() : device.getId();
				SearchDeviceInfo info;
				if (mServerType == ServerType.CMS) {
					String sourceId = device.getSourceId();
					srp.deviceIdMap.put(sourceId + "," + id, device.getId());
					info = sourceTable.get(sourceId);
					if (info == null) {
						info = newDeviceInfo();
						info.sourceId = sourceId;
						info.NVR_deviceId = id;
						info.CMS_deviceId = device.getId();
						sourceTable.put(sourceId, info);
						sList.add(info);
					}
				} else {
					if (single == null) {
						single = newDeviceInfo();
						sList.add(single);
					}
					info = single;
				}
				info.identify += "2-" + id + ",";
			}
		}
		for (int i = 0; i < mExtendedDeviceCheck.size(); i++) {
			Group group = mExtendedDeviceCheck.get(i);
			ExtendedDevice deviceConfig = DataManager.getInstance().getExtendedDeviceConfig().get(group.getId());
			if (deviceConfig == null)
				continue;
			String id = mServerType == ServerType.CMS ? deviceConfig.getDeviceId() : group.getId();

			String identify = "";
			String identifyOld = "";
			if (group.getChildrenCount() == 0) {
				if (group.getChecked() || onlyOne) {
					identify += group.getTypeNumber() + "-" + id + ",";
					identifyOld += id + ",";
				}
			} else {
				int checkCount = 0;
				for (int j = 0; j < group.getChildrenCount(); j++) {
					if (group.getChildItem(j).getChecked() || onlyOne) {
						identify += group.getTypeNumber() + "-" + id + "-" + group.getChildItem(j).getUserid() + ",";
						identifyOld += id + "-" + group.getChildItem(j).getUserid() + ",";
						checkCount++;
					}
				}
				if (checkCount > 0 && checkCount == group.getChildrenCount() && !group.getIsItem()) {
					identify += group.getTypeNumber() + "-" + id + ",";
					identifyOld = id + "," + identifyOld;
				}
			}
			if (identify.equals(""))
				continue;

			SearchDeviceInfo info;
			if (mServerType == ServerType.CMS) {
				String sourceId = deviceConfig.getSourceId();
				srp.deviceIdMap.put(sourceId + "," + id, deviceConfig.getId());
				info = sourceTable.get(sourceId);
				if (info == null) {
					info = newDeviceInfo();
					info.sourceId = sourceId;
					info.NVR_deviceId = id;
					info.CMS_deviceId = deviceConfig.getId();
					sourceTable.put(sourceId, info);
					sList.add(info);
				}
			} else {
				if (single == null) {
					single = newDeviceInfo();
					sList.add(single);
				}
				info = single;
			}
			info.identify += identify;
			info.identify_OldCommand += identifyOld;
		}
		for (int i = 0; i < sList.size(); i++) {
			SearchDeviceInfo info = sList.get(i);
			if (info.identify.endsWith(","))
				info.identify = info.identify.substring(0, info.identify.length() - 1);
			if (info.identify_OldCommand.endsWith(","))
				info.identify_OldCommand = info.identify_OldCommand.substring(0, info.identify_OldCommand.length() - 1);
		}

		srp.searchTime = mSearchTime;
		srp.startTime = mSearchTime - 1000;
		srp.endTime = mSearchTime;
		srp.deviceId = "";
		srp.deviceInfoList = sList;
		srp.isEventCheck = mIsEventCheck;
		srp.isDeviceCheck = mIsDeviceCheck;
		srp.isExtendedDeviceCheck = mExtendedDeviceCheck;
		srp.filter = filter;
		srp.searchType = mSearchType;
		srp.DBHelper = new AccessControlSearchDBHelper(getActivity());
		DataManager.getInstance().setSearchResultPerferences(srp);

		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("isExtendedDeviceCheck", mExtendedDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);

		if (mSearchController != null) {
			mSearchController.onSearchCallback();
		}
		this.dismissAllowingStateLoss();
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
				if (mServerType == ServerType.CMS) {
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					viewTag.text.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
				} else {
					viewTag.text.setText(device.getId() + " " + device.getName());
				}
				viewTag.check.setClickable(false);
				viewTag.check.setChecked(mIsDeviceCheck[position]);
				viewTag.check.setTag(position);
				convertView.setOnClickListener(mCheckBoxChangedListener);
			}
			return convertView;
		}
	}

	private SearchDeviceInfo newDeviceInfo() {
		SearchDeviceInfo info = new SearchDeviceInfo();
		info.identify = "";
		info.identify_OldCommand = "";
		info.NVR_deviceId = "";
		info.CMS_deviceId = "";
		return info;
	}
}
