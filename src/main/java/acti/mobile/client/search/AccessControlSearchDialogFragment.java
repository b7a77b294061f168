package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.db.AccessControlSearchDBHelper;
import acti.tool.db.SearchDBHelper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Search dialog for access control events: fifteen checks (allowed, denied, unknown card, egress,
 * duress, denied by time zone, card expired, alarm, armed, disarmed, service started, service
 * stopped, network recovery, network loss, interface status), the cameras with a card reader and
 * the doors and their readers. Every request carries the new identifiers ("2-camera",
 * "3-door[-reader]") and the old door command's ("door", "door-reader").
 */
public class AccessControlSearchDialogFragment extends ExtendedDeviceSearchDialogFragment {

	private static final String[] EVENT_CODES = { "1101", "1102,1103", "1104", "1105", "1106", "1107", "1108", "1200", "1202", "1203",
			"1002", "1003", "1004,4", "1005,5", "2000" };

	public static AccessControlSearchDialogFragment newInstance(EventSearchParameter parameter) {
		AccessControlSearchDialogFragment dialogFragment = (AccessControlSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
		return show(dialogFragment == null ? new AccessControlSearchDialogFragment() : dialogFragment, dialogFragment == null, parameter);
	}

	@Override
	protected int getTitleId() {
		return R.string.access_Search;
	}

	@Override
	protected int getEventListId() {
		return R.array.AccessControlSearchEventList;
	}

	@Override
	protected String[] getEventCodes() {
		return EVENT_CODES;
	}

	@Override
	protected SearchDBHelper newDBHelper() {
		return new AccessControlSearchDBHelper(getActivity());
	}

	@Override
	protected void setDeviceAdapter() {
		if (mElementList.size() == 0 || mIsDeviceCheck == null) {
			mDeviceFrame.setVisibility(View.GONE);
		} else {
			mDeviceListAdapter = new DeviceListAdapter();
			mDeviceListView.setAdapter(mDeviceListAdapter);
		}
	}

	@Override
	protected boolean hasSearchCheck() {
		return super.hasSearchCheck() || mDeviceCheckCounter > 0;
	}

	@Override
	protected boolean onlyHasOneDevice() {
		if ((mExtendedDeviceCheck == null || mExtendedDeviceCheck.size() == 0) && mElementList.size() == 1)
			return true;
		return mElementList.size() == 0 && super.onlyHasOneDevice();
	}

	@Override
	protected boolean hasOldCommand() {
		return true;
	}

	/**
	 * Each checked camera adds "2-<camera>".
	 */
	@Override
	protected void addDeviceIdentifies(DeviceInfoList infos, boolean onlyOne) {
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length && i < mElementList.size(); i++) {
				if (!mIsDeviceCheck[i] && !onlyOne)
					continue;
				Device device = (Device) mElementList.get(i);
				String id = mServerType == ServerType.CMS ? device.getDeviceId() : device.getId();
				infos.get(device.getSourceId(), id, device.getId()).identify += "2-" + id + ",";
			}
		}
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
}
