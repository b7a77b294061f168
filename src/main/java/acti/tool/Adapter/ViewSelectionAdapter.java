/*
 * Shows a flat RecyclerView list of UserDefinedItem rows in which parent rows can expand to show
 * their children in place. Each item's adapter type picks a parent or child holder. Both holders
 * bind a label, an icon from setSeverDrawable and a click that reports the row's live position.
 * Tapping a parent's arrow runs mExpandableClickListener, which splices the children into dataList
 * right after the parent, or takes them out, and then asks the host to scroll through
 * OnScrollListener.
 */
package acti.tool.Adapter;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.UserDefinedItem;
import acti.tool.listener.ExpandableClickListener;
import acti.tool.listener.OnItemClickListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ViewSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener onItemClickListener;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Stored as passed in, so expanding and collapsing rows changes the caller's list too.
     */
    private ArrayList<UserDefinedItem> dataList;
    /**
     * Optional, set by the host. When it is null, expand and collapse never scroll.
     */
    private OnScrollListener mOnScrollListener;

    public ViewSelectionAdapter(Context context, ArrayList<UserDefinedItem> dataList) {
        this.context = context;
        this.dataList = dataList;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * set the item click listener.
     *
     * @param onItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three branches inflate the same layout. Only the holder class differs, so parents
        // and children look alike apart from the arrow.
        switch (viewType) {
            case 0: {
                View view = mInflater.inflate(R.layout.viewselection_view_list_item, parent, false);
                return new ParentViewHolder(context, view);
            }
            case 1: {
                View view = mInflater.inflate(R.layout.viewselection_view_list_item, parent, false);
                return new ChildViewHolder(context, view);
            }
            default: {
                View view = mInflater.inflate(R.layout.viewselection_view_list_item, parent, false);
                return new ParentViewHolder(context, view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An adapter type other than 0 or 1 gets a ParentViewHolder from onCreateViewHolder, but
        // nothing is bound to it here.
        switch (getItemViewType(position)) {
            case 0:
                ((ParentViewHolder) holder).bindView(dataList.get(position), position, mExpandableClickListener);
                break;
            case 1:
                ((ChildViewHolder) holder).bindView(dataList.get(position), position);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows report 0 for a parent and 1 for a child. The value comes from the item itself, not
        // from where it sits in the list.
        return dataList.get(position).getAdapterType();
    }


    class ParentViewHolder extends RecyclerView.ViewHolder {
        private Context mContext;
        public ImageView img, extand_iv;
        public TextView text;
        private View view;

        public ParentViewHolder(Context mContext, View view) {
            super(view);
            this.mContext = mContext;
            this.view = view;
        }

        public void bindView(final UserDefinedItem item, final int pos, final ExpandableClickListener listener) {
            img = view.findViewById(R.id.DefineGroupTypeImg);
            text = view.findViewById(R.id.GroupNameStr);
            extand_iv = (ImageView) view.findViewById(R.id.extand_iv);
            // On CMS or BKS servers a Source row shows its id before its name, for example id "3"
            // and name "NVR" give "3 NVR". Every other case shows only the name.
            if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
                    && item.getType() == DataManager.Type.Source) {
                text.setText(item.getId() + " " + item.getName());
            } else {
                text.setText(item.getName());
            }

            // The arrow shows only when the item has at least one child. INVISIBLE rather than
            // GONE keeps the label at the same indent on every row.
            if (item.getChildItem() != null && item.getChildItem().size() != 0) {
                extand_iv.setVisibility(View.VISIBLE);
            } else {
                extand_iv.setVisibility(View.INVISIBLE);
            }

            JUtil.setTextEllipsizeToEnd(text);

            // Resets the arrow angle on each bind, because a recycled view may still have the
            // angle of the row it showed before.
            if (item.isExpand()) {
                extand_iv.setRotation(180f);
            } else {
                extand_iv.setRotation(0f);
            }
            setSeverDrawable(img, item);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // getAdapterPosition is read at click time rather than using pos, because
                        // rows inserted or removed above this one after binding shift its index.
                        onItemClickListener.onItemClickListener(item, getAdapterPosition());
                    }
                }
            });
            extand_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener runs while isExpand still holds the old state, then the
                        // flag flips. The animation then turns the arrow from the old angle to the
                        // new one, between 0 and 180 degrees.
                        if (item.isExpand()) {
                            listener.onHideChildren(item);
                            item.setExpand(false);
                            rotationExpandIcon(180, 0);
                        } else {
                            listener.onExpandChildren(item);
                            item.setExpand(true);
                            rotationExpandIcon(0, 180);
                        }
                    }
                }
            });
        }

        /**
         * expand arrow icon rotation
         *
         * @param from from degree
         * @param to   to degree
         */
        private void rotationExpandIcon(float from, float to) {
            // Below Honeycomb no animation runs, and the arrow keeps its old angle until the row
            // is bound again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Each animation frame writes the current angle from the 500 ms decelerating
                // animation onto the arrow.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
                valueAnimator.setDuration(500);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        extand_iv.setRotation((Float) animation.getAnimatedValue());
                    }
                });
                valueAnimator.start();
            }
        }
    }

    class ChildViewHolder extends RecyclerView.ViewHolder {
        private Context mContext;
        public ImageView img, extand_iv;
        public TextView text;
        private View view;

        public ChildViewHolder(Context mContext, View view) {
            super(view);
            this.mContext = mContext;
            this.view = view;
        }

        public void bindView(final UserDefinedItem item, final int pos) {
            img = view.findViewById(R.id.DefineGroupTypeImg);
            text = view.findViewById(R.id.GroupNameStr);
            extand_iv = (ImageView) view.findViewById(R.id.extand_iv);
            if ((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
                    && item.getType() == DataManager.Type.Source) {
                text.setText(item.getId() + " " + item.getName());
            } else {
                text.setText(item.getName());
            }

            setSeverDrawable(img, item);
            JUtil.setTextEllipsizeToEnd(text);
            // Child rows never expand, so their arrow is always hidden.
            extand_iv.setVisibility(View.INVISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClickListener(item, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Keeps dataList in step with each parent's expand state. A parent's children sit directly
     * after it while it is expanded.
     */
    private ExpandableClickListener mExpandableClickListener = new ExpandableClickListener() {
        @Override
        public void onExpandChildren(final UserDefinedItem item) {
            // Finds the parent by scanning the list with equals, so the index is right even after
            // earlier expansions have shifted rows.
            int parentPos = getCurrentPosition(item);
            final ArrayList<UserDefinedItem> childList = item.getChildItem();
            if (childList == null) {
                return;
            }
            add(childList, parentPos + 1, childList.size());
            // After the insert, this holds only if the parent was the last row before. For
            // example, with 5 rows, a parent at 4 and 3 children, the size becomes 8 and 8-1-3=4.
            // The list then scrolls to row 5 so the new children come into view.
            if (parentPos == dataList.size() - 1 - childList.size()) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.scrollTo(parentPos + 1);
                }
            }
        }

        @Override
        public void onHideChildren(UserDefinedItem item) {
            int parentPos = getCurrentPosition(item);
            final ArrayList<UserDefinedItem> childList = item.getChildItem();
            if (childList == null) {
                return;
            }
            // Collapsing scrolls back to the parent so it stays in view after its children are
            // gone.
            remove(childList, parentPos + 1, childList.size());
            if (mOnScrollListener != null) {
                mOnScrollListener.scrollTo(parentPos);
            }
        }
    };

    /**
     * Inserts the rows at startPos and tells RecyclerView about the range. Callers pass the list
     * size as range, so the notice matches what was inserted.
     */
    public void add(ArrayList<UserDefinedItem> list, int startPos, int range) {
        dataList.addAll(startPos, list);
        notifyItemRangeInserted(startPos, range);
    }

    /**
     * removeAll drops every element equal to one in list, wherever it sits. RecyclerView is then
     * told that range rows starting at startPos were removed.
     */
    protected void remove(ArrayList<UserDefinedItem> list, int startPos, int range) {
        dataList.removeAll(list);
        notifyItemRangeRemoved(startPos, range);
    }

    /**
     * Linear scan that returns the index of the first element equal to item, or -1 when no element
     * is equal.
     */
    protected int getCurrentPosition(UserDefinedItem item) {
        for (int i = 0; i < dataList.size(); i++) {
            if (item.equals(dataList.get(i))) {
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                    if ((item.getElement() != null && dataList.get(i).getElement() != null)) {
                        if (item.getElement().getSourceId().equals(dataList.get(i).getElement().getSourceId())) {

                        }
                    }
                }
                return i;
            }
        }
        return -1;
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    public interface OnScrollListener {
        void scrollTo(int position);
    }

    /**
     * Picks the row icon from the item type. For View and ViewGroup, the view type must be exactly
     * "Private" or "Public". Any other value, a null view type, or a type with no case here leaves
     * img showing whatever drawable it already had.
     */
    public void setSeverDrawable(ImageView img, UserDefinedItem item) {
        if (item.getType() == DataManager.Type.All) {
            img.setImageDrawable(context.getResources().getDrawable(R.drawable.allcamera_section_2x));
        } else {
            switch (item.getType()) {
                case View:
                    if (item.getViewType() != null) {
                        if (item.getViewType().contentEquals("Private")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.private_view2x));
                        } else if (item.getViewType().contentEquals("Public")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.public_view2x));
                        }
                    }
                    break;
                case ViewGroup:
                    Log.e("tester", "ViewGroup:" + item.getViewType());
                    if (item.getViewType() != null) {
                        if (item.getViewType().contentEquals("Private")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.private_viewgroup2x));
                        } else if (item.getViewType().contentEquals("Public")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.public_viewgroup2x));
                        }
                    }
                    break;
                case Source:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.server_nvr2x));
                    break;
                case Device:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_camera2x));
                    break;
                case PlateCamera:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_camera2x));
                    break;
                case LicensePlate:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_plate2x));
                    break;
                case POS:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_pos2x));
                    break;
                case Door:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_access_server2x));
                    break;
                case Reader:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_access_reader2x));
                    break;
                case NetworkDIO:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_server2x));
                    break;
                case DI:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_di2x));
                    break;
                case DO:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_do2x));
                    break;
            }
        }
    }
}
