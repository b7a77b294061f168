package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.tool.db.SearchDBHelper;
import acti.tool.view.ExpandableListAdapter;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search dialog for the events of extended devices: the event checks and the devices and their
 * items. Subclasses give the title, the event list and codes and the result table.
 */
public abstract class ExtendedDeviceSearchDialogFragment extends BaseSearchDialogFragment {

	protected ArrayList<Group> mExtendedDeviceCheck;

	/**
	 * The title's string id.
	 */
	protected abstract int getTitleId();

	/**
	 * The string array id of the event checks.
	 */
	protected abstract int getEventListId();

	/**
	 * The filter codes of the event checks, in their order.
	 */
	protected abstract String[] getEventCodes();

	/**
	 * The table the search results go into.
	 */
	protected abstract SearchDBHelper newDBHelper();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getArguments().putSerializable("isExtendedDeviceCheck", mExtendedDeviceCheck);
	}

	/**
	 * Shows the new dialog, or detaches and attaches again the one found under the tag, with the
	 * parameter's arguments.
	 */
	protected static <T extends ExtendedDeviceSearchDialogFragment> T show(T dialogFragment, boolean isNew, EventSearchParameter parameter) {
		FragmentTransaction ft = parameter.fm.beginTransaction();
		Bundle args;
		if (isNew) {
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

		if (isNew) {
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
		mSearchTitle.setText(getString(getTitleId()));
		mSearchTitle2.setText(getString(getTitleId()));
	}

	/**
	 * The device list: none by default.
	 */
	protected void setDeviceAdapter() {
		mDeviceFrame.setVisibility(View.GONE);
	}

	/**
	 * Whether anything is checked to search in.
	 */
	protected boolean hasSearchCheck() {
		return hasGroupCheck();
	}

	@Override
	protected void setAdapter() {
		Bundle args = getArguments();
		setDeviceAdapter();

		mEventTypeTextList = getResources().getStringArray(getEventListId());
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

		setEnableAlpha(mSearch, hasSearchCheck());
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
		return mExtendedDeviceCheck != null && mExtendedDeviceCheck.size() == 1
				&& mExtendedDeviceCheck.get(0).getChildrenCount() <= 1;
	}

	/**
	 * Whether the requests also carry the old command's identifiers ("device", "device-item").
	 */
	protected boolean hasOldCommand() {
		return false;
	}

	/**
	 * Adds the identifiers of what is checked besides the extended devices: nothing by default.
	 */
	protected void addDeviceIdentifies(DeviceInfoList infos, boolean onlyOne) {
	}

	@Override
	protected void search() {
		String[] eventCodes = getEventCodes();
		String filter = "";
		for (int i = 0; i < mIsEventCheck.length && i < eventCodes.length; i++) {
			if (mIsEventCheck[i])
				filter += eventCodes[i] + ",";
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
		DeviceInfoList infos = new DeviceInfoList(srp);
		addDeviceIdentifies(infos, onlyOne);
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

			SearchDeviceInfo info = infos.get(deviceConfig.getSourceId(), id, deviceConfig.getId());
			info.identify += identify;
			if (hasOldCommand())
				info.identify_OldCommand += identifyOld;
		}
		ArrayList<SearchDeviceInfo> sList = infos.list;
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
		srp.DBHelper = newDBHelper();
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

	/**
	 * The request entries of a search: on CMS one per source, otherwise a single one.
	 */
	protected class DeviceInfoList {
		private final SearchResultPerferences srp;
		private final HashMap<String, SearchDeviceInfo> sourceTable = new HashMap<String, SearchDeviceInfo>();
		final ArrayList<SearchDeviceInfo> list = new ArrayList<SearchDeviceInfo>();
		private SearchDeviceInfo single;

		DeviceInfoList(SearchResultPerferences srp) {
			this.srp = srp;
		}

		/**
		 * The entry a device goes into; on CMS it maps the source and source-side id to the
		 * device's own id.
		 */
		SearchDeviceInfo get(String sourceId, String id, String cmsId) {
			SearchDeviceInfo info;
			if (mServerType == ServerType.CMS) {
				srp.deviceIdMap.put(sourceId + "," + id, cmsId);
				info = sourceTable.get(sourceId);
				if (info == null) {
					info = newDeviceInfo();
					info.sourceId = sourceId;
					info.NVR_deviceId = id;
					info.CMS_deviceId = cmsId;
					sourceTable.put(sourceId, info);
					list.add(info);
				}
			} else {
				if (single == null) {
					single = newDeviceInfo();
					list.add(single);
				}
				info = single;
			}
			return info;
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
}
