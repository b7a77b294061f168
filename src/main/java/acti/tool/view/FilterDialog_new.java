/*
 * Keeps working copies of a Filter's event, time-track and per-item flags, and passes the
 * time-track flags to a CustomDialog_new. When sub items are shown, it builds one checkable row
 * per sub item. setSubItems has to run before setData, because setData copies the item maps only
 * when subItems is non-null. show() calls initView once and rebuilds the rows on every call.
 * Tapping a row flips that item's flag both in the local map and in the DataManager singleton, and
 * when rows are drawn the singleton's value takes precedence.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Filter;
import acti.data.struct.Item;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FilterDialog_new implements View.OnClickListener {
	protected Context context;
	protected CustomDialog_new filterDialog;
	protected boolean[] isEventFilterEnable, isTimeTrackFilterEnable;
	protected boolean isInit, isShowItem;
	protected HashMap<String, Boolean> isItemsFilterEnable;
	protected HashMap<String, boolean[]> isItemsEventFilterEnable;
	protected ArrayList<Item> subItems;
	protected RelativeLayout item_text_ll;
	protected LinearLayout itemList;
	protected View.OnClickListener cancelListener;
	protected TextView itemText;

	/**
	 * Finds the item from the row view's id and flips its flag. The local map must already hold an
	 * entry for the item id, because the stored Boolean is unboxed before it is negated.
	 */
	protected class ItemCheckedChangedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The row id is the item's index in subItems, set in updateItemFilter.
			final int position = v.getId();
			CheckBox checker = ((ViewTag) v.getTag()).check;
			final Item item = subItems.get(position);
			boolean isCheck = !getItemsFilter().get(item.getId());

			getItemsFilter().put(item.getId(), isCheck);
			DataManager.getInstance().setItemFilter(item.getId(),isCheck);
			checker.setChecked(isCheck);
		}
	}

	/**
	 * Holder stored as each row view's tag so the click listener can reach the row's checkbox.
	 */
	protected class ViewTag {
		public CheckBox check;
		public TextView text;
	}

	protected ItemCheckedChangedListener itemCheckedChangedListener;

	public FilterDialog_new(Context context, DialogInterface.OnClickListener cancelListener) {
		this.context = context;
		filterDialog = new CustomDialog_new(context);
		isInit = false;
		isShowItem = false;
	}

	public FilterDialog_new(Context context, View.OnClickListener cancelListener) {
		this.context = context;
		filterDialog = new CustomDialog_new(context);
		isInit = false;
		isShowItem = false;
	}

	/**
	 * The dialog is shown before initView runs. isInit limits initView to the first call, while
	 * the item rows are rebuilt on every call.
	 */
	public void show() {
		filterDialog.show();
		if (!isInit) {
			initView();
			isInit = true;
		}

		updateFilter();
	}

	public void dismiss() {
		if (filterDialog != null)
			filterDialog.dismiss();
	}

	public boolean isShow() {
		if (filterDialog != null) {

			return filterDialog.isShow();
		} else {
			return false;
		}

	}

	@Override
	public void onClick(View view) {

	}

	protected void initView() {

	}

	public void isLinkedItem(boolean isChecked, String itemId) {

	}

	public void setData(Filter filter) {
		// The arrays are copied, so edits made through this dialog do not change the Filter's own
		// arrays.
		isEventFilterEnable = Arrays.copyOf(filter.getEventFilterEnable(),
				filter.getEventFilterEnable().length);
		isTimeTrackFilterEnable = Arrays.copyOf(filter.getTimeTrackFilterEnable(),
				filter.getTimeTrackFilterEnable().length);

		filterDialog.setTimeTrackFilterEnable(isTimeTrackFilterEnable);
		// The item maps are replaced only when the filter has an item map and subItems is set;
		// otherwise the previous maps are kept. With isShowItem false, the item map starts empty.
		if (filter.getItemFilterEnable() != null && subItems != null) {
			if (isShowItem) {
				isItemsFilterEnable = new HashMap<String, Boolean>(
						filter.getItemFilterEnable());
			} else {
				isItemsFilterEnable = new HashMap<String, Boolean>();
			}

			if (filter.getItemEventFilterEnable() != null) {
				// The HashMap copy shares its boolean[] values with the filter's map; only the map
				// itself is new.
				isItemsEventFilterEnable = new HashMap<String, boolean[]>(filter.getItemEventFilterEnable());
			} else {
				isItemsEventFilterEnable = new HashMap<String, boolean[]>();
			}
		}

	}

	// time track filters of a sub item are stored under "<itemId>_Track"
	public void setSubItemTimeFilter(String item_ID){
		// For item id "A1" the key looked up is "A1_Track". If there is no entry,
		// isTimeTrackFilterEnable becomes null and the dialog keeps its current array.
		if (isItemsEventFilterEnable != null && subItems != null) {
			isTimeTrackFilterEnable = isItemsEventFilterEnable.get(item_ID+"_Track");
			if (isTimeTrackFilterEnable != null) {
				isTimeTrackFilterEnable = Arrays.copyOf(isTimeTrackFilterEnable, isTimeTrackFilterEnable.length);
				filterDialog.setTimeTrackFilterEnable(isTimeTrackFilterEnable);
			}
		}
	}

	/**
	 * Call this before setData, which checks subItems before copying the item maps.
	 */
	public void setSubItems(ArrayList<Item> subItems, boolean isShowItem) {
		this.subItems = subItems;
		this.isShowItem = isShowItem;

	}

	public CustomFragmentDialog getDialog() {
		return filterDialog.getDialog();
	}

	public boolean[] getEventFilter() {
		return isEventFilterEnable;

	}

	public boolean[] getTimeTrackFilter() {
		// Prefers the dialog's current array, so edits made in the dialog are returned; otherwise
		// returns the last array set here.
		if (filterDialog.getTimeTrackFilterEnable() != null) {
			isTimeTrackFilterEnable = filterDialog.getTimeTrackFilterEnable();
		}
		return isTimeTrackFilterEnable;
	}

	public void setTimeTrackFilter(boolean[] filterList) {
		filterDialog.setTimeTrackFilterEnable(filterList);
	}

	public HashMap<String, Boolean> getItemsFilter() {
		return isItemsFilterEnable;
	}

	public HashMap<String, boolean[]> getItemsEventFilter() {
		return isItemsEventFilterEnable;
	}

	protected void updateFilter() {
		updateItemFilter();
	}

	public void updateItemFilter() {
		// Rows are rebuilt only when items are shown and the list is non-empty. removeAllViews
		// stops repeated calls from adding duplicate rows.
		if (isShowItem && subItems != null && subItems.size() > 0) {
			itemText.setVisibility(View.VISIBLE);
			itemList.removeAllViews();

			for (int position = 0; position < subItems.size(); position++) {
				final Item item = subItems.get(position);
				View view = LayoutInflater.from(context).inflate(
						R.layout.device_list_item, null);
				ViewTag mViewTag = new ViewTag();
				mViewTag.text = (TextView) view.findViewById(R.id.text);
				mViewTag.check = (CheckBox) view.findViewById(R.id.ckecker);
				// The divider line is shown on every row except the first.
				if (position != 0) {
					view.findViewById(R.id.line).setVisibility(View.VISIBLE);
				}
				view.setTag(mViewTag);

				mViewTag.text.setText(item.getName());
				JUtil.setTextEllipsizeToEndForListView(mViewTag.text);
				// The checkbox does not take clicks itself, so the row's click listener does the
				// toggling.
				mViewTag.check.setClickable(false);
				// A value stored in DataManager wins; otherwise the local map's value is used, and
				// that map must hold the item id.
				if(DataManager.getInstance().getItemsFilterEnable() != null && DataManager.getInstance().getItemsFilterEnable().containsKey(item.getId())){
					mViewTag.check .setChecked(DataManager.getInstance().getItemsFilterEnable().get(item.getId()));
				}else{
					mViewTag.check.setChecked(isItemsFilterEnable.get(item.getId()));
				}

				// The id is the row's position, which ItemCheckedChangedListener uses to find the
				// item.
				view.setId(position);
				view.setOnClickListener(itemCheckedChangedListener);

				itemList.addView(view);
			}
		}
	}

	public void update() {
		updateFilter();
	}


}
