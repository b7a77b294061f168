package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.tool.listener.OnExpandableListCheckChangeListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Checkable two-level list of extended devices (groups) and their items (children) for the search
 * dialogs. Entries of the input list read "ExtendedDevice,<id>" for a whole device or
 * "Item,<parentId>,<itemId>" for a single item.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	public static final int EXTENDED_DEVICE_TYPE = 3;

	public ArrayList<Group> groups = new ArrayList<Group>();

	private Context mContext;
	private OnExpandableListCheckChangeListener mListener;

	public ExpandableListAdapter(Context context, OnExpandableListCheckChangeListener listener) {
		mContext = context;
		mListener = listener;
	}

	public ArrayList<Group> setListGroup(ArrayList<String> extendedDeviceList, ServerType serverType) {
		groups = new ArrayList<Group>();
		if (extendedDeviceList == null)
			return groups;
		for (int i = 0; i < extendedDeviceList.size(); i++) {
			String[] keys = extendedDeviceList.get(i).split(",");
			if (keys.length < 2)
				continue;
			ExtendedDevice device = DataManager.getInstance().getExtendedDeviceConfig().get(keys[1]);
			if (device == null)
				continue;
			String title = getDeviceTitle(device, serverType);
			if (keys[0].equals(ExtendedDevice.StructType.Item.toString()) && keys.length > 2) {
				Item item = device.getItem(keys[2]);
				if (item == null)
					continue;
				Group group = new Group(device.getId(), title + " " + item.getName(), EXTENDED_DEVICE_TYPE, true);
				group.addChildItem(new Group.ChildItem(item.getId(), item.getName()));
				groups.add(group);
			} else {
				Group group = new Group(device.getId(), title, EXTENDED_DEVICE_TYPE, false);
				if (device.getItems() != null) {
					for (int j = 0; j < device.getItems().size(); j++) {
						Item item = device.getItems().get(j);
						group.addChildItem(new Group.ChildItem(item.getId(), item.getName()));
					}
				}
				groups.add(group);
			}
		}
		return groups;
	}

	private String getDeviceTitle(ExtendedDevice device, ServerType serverType) {
		if (serverType == ServerType.CMS) {
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			if (source != null)
				return source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName();
			return device.getDeviceId() + " " + device.getName();
		}
		return device.getId() + " " + device.getName();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildrenCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.group_layout, null);
			holder = new GroupHolder();
			holder.text = (TextView) convertView.findViewById(R.id.tvGroup);
			holder.check = (CheckBox) convertView.findViewById(R.id.chbGroup);
			holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		final Group group = groups.get(groupPosition);
		holder.text.setText(group.getTitle());
		holder.check.setChecked(group.getChecked());
		if (group.getChildrenCount() == 0) {
			holder.indicator.setVisibility(View.INVISIBLE);
		} else {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setRotation(isExpanded ? 90 : 0);
		}
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = !group.getChecked();
				group.setChecked(checked);
				for (int j = 0; j < group.getChildrenCount(); j++)
					group.getChildItem(j).setChecked(checked);
				if (mListener != null) {
					mListener.onGroupCheckCounterChangeListener(checked);
					mListener.OnCheckBoxChangeListener();
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, null);
			holder = new ChildHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.check = (CheckBox) convertView.findViewById(R.id.ckecker);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		final Group group = groups.get(groupPosition);
		final Group.ChildItem child = group.getChildItem(childPosition);
		holder.text.setText(child.getUserid() + " " + child.getName());
		holder.check.setClickable(false);
		holder.check.setChecked(child.getChecked());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				child.setChecked(!child.getChecked());
				boolean allChecked = true;
				for (int j = 0; j < group.getChildrenCount(); j++) {
					if (!group.getChildItem(j).getChecked()) {
						allChecked = false;
						break;
					}
				}
				if (allChecked != group.getChecked()) {
					group.setChecked(allChecked);
					if (mListener != null)
						mListener.onGroupCheckCounterChangeListener(allChecked);
				}
				if (mListener != null)
					mListener.OnCheckBoxChangeListener();
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	private static class GroupHolder {
		TextView text;
		CheckBox check;
		ImageView indicator;
	}

	private static class ChildHolder {
		TextView text;
		CheckBox check;
	}
}
