package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Filter of access control events: fifteen event kinds (indexes 0 allowed, 1 denied, 2 not found,
 * 3 unknown, 4 expiration, 5 denied by time zone, 6 egress, 7 duress, 8 alarm, 9 arm, 10 disarm,
 * 11 interface network loss, 12 interface network recovery, 13 network loss, 14 network recovery)
 * and, when the door has readers, one box per reader.
 */
public class AccessFilterDialog extends FilterDialog_new {

	private CheckBox[] eventChecks;
	private Button selectOrClear_Sub;
	private boolean[] mIsEventFilterEnable;

	public AccessFilterDialog(Context context, View.OnClickListener listener, boolean hasItem) {
		super(context, listener);
		filterDialog.setParameters(context.getResources().getString(R.string.filter),
				R.layout.access_filter_dialog, listener, hasItem);
		// A restored fragment already shows its content, so the views are bound at once.
		FragmentFilterDialog frag = (FragmentFilterDialog) ((Activity) context).getFragmentManager().findFragmentByTag(
				context.getResources().getString(R.string.filter));
		if (frag != null) {
			initView();
			isInit = true;
		}
	}

	@Override
	protected void initView() {
		View v = filterDialog.getV();
		eventChecks = new CheckBox[] {
				(CheckBox) v.findViewById(R.id.allowed_check),
				(CheckBox) v.findViewById(R.id.denied_check),
				(CheckBox) v.findViewById(R.id.not_forund_check),
				(CheckBox) v.findViewById(R.id.unknown_check),
				(CheckBox) v.findViewById(R.id.expiration_check),
				(CheckBox) v.findViewById(R.id.denied_time_zone_check),
				(CheckBox) v.findViewById(R.id.egress_check),
				(CheckBox) v.findViewById(R.id.duress_check),
				(CheckBox) v.findViewById(R.id.alarm_check),
				(CheckBox) v.findViewById(R.id.arm_check),
				(CheckBox) v.findViewById(R.id.disarm_check),
				(CheckBox) v.findViewById(R.id.interface_network_loss_check),
				(CheckBox) v.findViewById(R.id.interface_network_recovery_check),
				(CheckBox) v.findViewById(R.id.network_loss_check),
				(CheckBox) v.findViewById(R.id.network_recovery_check) };
		itemList = (LinearLayout) v.findViewById(R.id.item_list);
		itemText = (TextView) v.findViewById(R.id.item_text);
		item_text_ll = (RelativeLayout) v.findViewById(R.id.item_text_ll);
		selectOrClear_Sub = (Button) v.findViewById(R.id.select_or_clear_sub);
		if (selectOrClear_Sub != null)
			selectOrClear_Sub.setOnClickListener(this);

		// The boxes ignore taps; their rows toggle them, so the box and the array change together.
		for (int i = 0; i < eventChecks.length; i++) {
			eventChecks[i].setClickable(false);
			View row = (View) eventChecks[i].getParent();
			row.setTag(i);
			row.setOnClickListener(this);
		}

		itemCheckedChangedListener = new ItemCheckedChangedListener();
	}

	@Override
	protected void updateFilter() {
		super.updateFilter();
		if (eventChecks == null || mIsEventFilterEnable == null)
			return;
		for (int i = 0; i < eventChecks.length && i < mIsEventFilterEnable.length; i++)
			eventChecks[i].setChecked(mIsEventFilterEnable[i]);
	}

	@Override
	public void updateItemFilter() {
		super.updateItemFilter();
		if (!isShowItem && selectOrClear_Sub != null)
			selectOrClear_Sub.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_or_clear_sub) {
			if (isItemsFilterEnable == null)
				return;
			int checkedCount = 0;
			for (String s : isItemsFilterEnable.keySet()) {
				if (isItemsFilterEnable.get(s))
					checkedCount++;
			}
			// Select all unless every reader is already selected, then clear all.
			boolean selectAll = checkedCount != isItemsFilterEnable.size();
			for (String s : isItemsFilterEnable.keySet()) {
				isItemsFilterEnable.put(s, selectAll);
				DataManager.getInstance().setItemFilter(s, selectAll);
			}
			updateItemFilter();
		} else if (v.getTag() instanceof Integer && mIsEventFilterEnable != null) {
			int index = (Integer) v.getTag();
			if (index < mIsEventFilterEnable.length) {
				mIsEventFilterEnable[index] = !mIsEventFilterEnable[index];
				eventChecks[index].setChecked(mIsEventFilterEnable[index]);
			}
		}
	}

	@Override
	public boolean[] getEventFilter() {
		return mIsEventFilterEnable != null ? mIsEventFilterEnable : isEventFilterEnable;
	}

	@Override
	public void isLinkedItem(boolean isLinked, String itemId) {
		if (isLinked) {
			if (isItemsEventFilterEnable != null && isItemsEventFilterEnable.size() > 0) {
				mIsEventFilterEnable = isItemsEventFilterEnable.get(itemId);
				DataManager.getInstance().setExtendedItemFilterData(isItemsEventFilterEnable.get(itemId));
			} else {
				mIsEventFilterEnable = isEventFilterEnable;
				DataManager.getInstance().setExtendedItemFilterData(isEventFilterEnable);
			}
		} else {
			if (DataManager.getInstance().getExtendedFilterData() != null) {
				mIsEventFilterEnable = DataManager.getInstance().getExtendedFilterData();
				DataManager.getInstance().clearnExtendedFilterData();
			} else {
				mIsEventFilterEnable = isEventFilterEnable;
			}
		}
	}
}
