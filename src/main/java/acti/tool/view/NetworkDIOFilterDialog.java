/*
 * A filter dialog with "on" and "off" checkboxes whose frames toggle flags 0 and 1 of
 * mIsEventFilterEnable. isLinkedItem chooses which boolean array those flags live in: a per-item
 * entry, the general array, or data held by DataManager. updateFilter copies the flags into the
 * boxes. isLinkedItem has to run before updateFilter or onClick, since both index
 * mIsEventFilterEnable, which starts null.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NetworkDIOFilterDialog extends FilterDialog_new {
    private CheckBox on;
    private CheckBox off;

    private RelativeLayout on_frame;
    private RelativeLayout off_frame;

    /**
     * Index 0 is "on" and index 1 is "off". The field holds a reference to the chosen array rather
     * than a copy, so every toggle writes into that array.
     */
    private boolean[] mIsEventFilterEnable;


    public NetworkDIOFilterDialog(Context context,
                                  DialogInterface.OnClickListener btnListener) {
        super(context, btnListener);
        filterDialog.setParameters(R.string.filter,
                R.layout.networkdio_filter_dialog,
                btnListener,
                null,
                true,
                true);
    }

    public NetworkDIOFilterDialog(Context context,
                                  View.OnClickListener btnListener) {
        super(context, btnListener);
        filterDialog.setParameters(context.getResources().getString(R.string.filter),
                R.layout.networkdio_filter_dialog,
                btnListener, false);
    }

    protected void initView() {
        View v = filterDialog.getV();
        on = (CheckBox) v.findViewById(R.id.digital_on_check);
        off = (CheckBox) v.findViewById(R.id.digital_off_check);
        on_frame = (RelativeLayout) v.findViewById(R.id.on_frame);
        off_frame = (RelativeLayout) v.findViewById(R.id.off_frame);
        itemList = (LinearLayout) v.findViewById(R.id.item_list);
        itemText = (TextView) v.findViewById(R.id.item_text);
        item_text_ll = (RelativeLayout) v.findViewById(R.id.item_text_ll);

        // The boxes ignore taps, so a tap goes to the surrounding frame; onClick flips the flag
        // and sets the box, which keeps the two in step.
        on.setClickable(false);
        off.setClickable(false);
        on_frame.setOnClickListener(this);
        off_frame.setOnClickListener(this);

        itemCheckedChangedListener = new ItemCheckedChangedListener();
    }

    /**
     * The superclass update runs first; the two boxes are then set from the flags chosen by
     * isLinkedItem.
     */
    protected void updateFilter() {
        super.updateFilter();
        on.setChecked(mIsEventFilterEnable[0]);
        off.setChecked(mIsEventFilterEnable[1]);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.on_frame) {
            mIsEventFilterEnable[0] = !mIsEventFilterEnable[0];
            on.setChecked(mIsEventFilterEnable[0]);
        } else if (id == R.id.off_frame) {
            mIsEventFilterEnable[1] = !mIsEventFilterEnable[1];
            off.setChecked(mIsEventFilterEnable[1]);
        }
    }

    public void isLinkedItem(boolean isLink, String itemId) {
        if (isLink) {
            if ((isItemsEventFilterEnable != null) && (isItemsEventFilterEnable.size() > 0)) {
                // A non-empty per-item map wins: the entry for itemId is used and also handed to
                // DataManager.
                mIsEventFilterEnable = isItemsEventFilterEnable.get(itemId);
                DataManager.getInstance().setExtendedItemFilterData(isItemsEventFilterEnable.get(itemId));

            } else {
                // With no per-item entries, the general array is used, and the same array object
                // is passed to DataManager.
                mIsEventFilterEnable = isEventFilterEnable;
                DataManager.getInstance().setExtendedItemFilterData(isEventFilterEnable);
            }

        } else {
            // When not linked, filter data held by DataManager is taken once and then cleared, so
            // a later call finds null and falls back to isEventFilterEnable.
            if (DataManager.getInstance().getExtendedFilterData() != null) {
                mIsEventFilterEnable = DataManager.getInstance().getExtendedFilterData();
                DataManager.getInstance().clearnExtendedFilterData();
            } else {
                mIsEventFilterEnable = isEventFilterEnable;
            }
        }
    }


}
