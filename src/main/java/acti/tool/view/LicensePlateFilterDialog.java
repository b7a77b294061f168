/*
 * A license-plate filter dialog built on `FilterDialog_new`: it sets the dialog's title, layout
 * and click listener, and binds its views only when a fragment tagged with the filter title
 * already exists. A "select or clear" button turns every item filter on or off together and writes
 * each change to `DataManager`. `isLinkedItem` chooses which event-filter flags
 * `mIsEventFilterEnable` holds.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LicensePlateFilterDialog extends FilterDialog_new {

    private Button selectOrClear_Sub;
    /**
     * The event-filter flags chosen by `isLinkedItem`, either from the per-item map, the shared
     * array or data left in `DataManager`.
     */
    private boolean[] mIsEventFilterEnable;

    public LicensePlateFilterDialog(Context context, View.OnClickListener listener) {
        super(context, listener);
        filterDialog.setParameters(
                context.getResources().getString(R.string.filter),
                R.layout.license_plate_list_filter_dialog,
                listener, true);
        // Views are bound here only if the fragment is found under the filter-title tag; otherwise
        // `initView` is not called from this constructor.
        FragmentFilterDialog frag = (FragmentFilterDialog) ((Activity) context).getFragmentManager().findFragmentByTag(
                context.getResources().getString(R.string.filter));
        if (frag != null) {
            initView();
        }
    }

    @Override
    protected void initView() {
        View view = filterDialog.getV();
        itemList = (LinearLayout) view.findViewById(R.id.item_list);
        itemText = (TextView) view.findViewById(R.id.item_text);
        item_text_ll = (RelativeLayout) view.findViewById(R.id.item_text_ll);

        selectOrClear_Sub = (Button) view.findViewById(R.id.select_or_clear_sub);
        selectOrClear_Sub.setOnClickListener(this);

        itemCheckedChangedListener = new ItemCheckedChangedListener();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_or_clear_sub) {
            if (isItemsFilterEnable == null) {
                return;
            }
            int checkedCount = 0;
            // Counts the enabled items. An empty map gives checkedCount == 0 == size, so nothing changes.
            for (String s : isItemsFilterEnable.keySet()) {
                if (isItemsFilterEnable.get(s)) {
                    checkedCount += 1;
                }
            }
            // select all unless every item is already selected, then clear all
            boolean selectAll = checkedCount != isItemsFilterEnable.size();
            for (String s : isItemsFilterEnable.keySet()) {
                isItemsFilterEnable.put(s, selectAll);
                // The local map and `DataManager` are updated in the same loop so they stay in
                // step.
                DataManager.getInstance().setItemFilter(s, selectAll);
            }

            //更新selectOrClear按钮
            this.updateItemFilter();
        }
    }

    @Override
    public void updateItemFilter() {
        super.updateItemFilter();
        // The sub button is shown or hidden together with the item section, following
        // `isShowItem`.
        if (!isShowItem) {
            selectOrClear_Sub.setVisibility(View.GONE);
        } else {
            selectOrClear_Sub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void isLinkedItem(boolean isLinked,String itemId) {
        if (isLinked) {
            if(isItemsEventFilterEnable != null && isItemsEventFilterEnable.size() > 0){
                mIsEventFilterEnable = isItemsEventFilterEnable.get(itemId);
                DataManager.getInstance().setExtendedItemFilterData(isItemsEventFilterEnable.get(itemId));
            }else{
                mIsEventFilterEnable = isEventFilterEnable;
                DataManager.getInstance().setExtendedItemFilterData(isEventFilterEnable);
            }
        } else {
            // When unlinked, pending extended filter data is taken once and then cleared in
            // `DataManager`, so a second unlinked call falls back to `isEventFilterEnable`.
            if (DataManager.getInstance().getExtendedFilterData() != null) {
                mIsEventFilterEnable = DataManager.getInstance().getExtendedFilterData();
                DataManager.getInstance().clearnExtendedFilterData();
            } else {
                mIsEventFilterEnable = isEventFilterEnable;
            }
        }
    }
}
