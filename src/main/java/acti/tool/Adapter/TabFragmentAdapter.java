/*
 * A RecyclerView adapter that shows a flat list of UserDefinedItem entries as expandable rows.
 * Each item's adapter type picks the row kind: type 0 is a header row, and types 1 and 2 are child
 * rows. The arrow on a row flips the item's expand flag, tells the ExpandableClickListener, and
 * animates the arrow. A bind that carries the UPDATE_STATE payload only resets the arrow angle on
 * child rows. Row labels depend on the product type, the element behind the item and the isView
 * flag, and row icons come from the item's type.
 */
package acti.tool.Adapter;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.tool.listener.ExpandableClickListener;
import acti.tool.listener.OnItemClickListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed into every bindView call. While it is null, taps on the arrow do nothing and the
     * expand flag stays unchanged.
     */
    private ExpandableClickListener mExpandableClickListener;
    /**
     * The constructor stores the caller's list reference. Item count and binding read it directly,
     * so the caller must send the matching notify calls after it changes the list.
     */
    private ArrayList<UserDefinedItem> dataList;
    /**
     * When true, child labels get the parent device or source id and name in front. It is read at
     * bind time, so rows show a change only after they are bound again.
     */
    private boolean isView = false ;

    private Context context;

    private LayoutInflater mInflater;

    private OnScrollListener mOnScrollListener ;

    /**
     * Payload value for notifyItemChanged(position, payload). It makes the payload overload
     * refresh only the arrow rotation instead of doing a full bind.
     */
    public final static int UPDATE_STATE = 101 ;
    public final static int UPDATE_NAME = 102 ;

    private OnItemClickListener onItemClickListener ;

    public TabFragmentAdapter(Context context, ArrayList<UserDefinedItem> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.mInflater = LayoutInflater.from(context);

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setIsView(boolean view){
        isView = view ;
    }

    public void setExpandableClickListener(ExpandableClickListener mExpandableClickListener) {
        this.mExpandableClickListener = mExpandableClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = mInflater.inflate(R.layout.search_title_layout, parent, false);
                return new ParentViewHolder(context, view);
            case 1:
                view = mInflater.inflate(R.layout.viewselection_view_list_item, parent, false);
                return new ChildViewHolder(context, view);
            case 2:
                view = mInflater.inflate(R.layout.viewselection_view_list_item, parent, false);
                return new ChildViewHolder(context, view);
            default:
                view = mInflater.inflate(R.layout.viewselection_view_list_item, parent, false);
                return new ParentViewHolder(context, view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the same adapter type used in onCreateViewHolder, so each cast matches the
        // holder created for that type.
        switch (getItemViewType(position)) {
            case 0:
                ((ParentViewHolder) holder).bindView(dataList.get(position), position, mExpandableClickListener);
                break;
            case 1:
                ((ChildViewHolder) holder).bindView(dataList.get(position), position, mExpandableClickListener);
            case 2:
                ((ChildViewHolder) holder).bindView(dataList.get(position), position, mExpandableClickListener);
                break;
            default:
                break;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // With no payloads this falls back to a full bind. Otherwise only the first payload is
        // checked; anything other than UPDATE_STATE binds nothing.
        if(payloads.isEmpty()){
            onBindViewHolder(holder,position);
        }else{
            if(payloads.get(0) instanceof Integer && (int)payloads.get(0) == UPDATE_STATE){
                UserDefinedItem item = dataList.get(position);
                // Header holders are left untouched by an UPDATE_STATE payload. Only child rows
                // get their arrow angle reset from item.isExpand().
                if(holder instanceof ChildViewHolder){
                    ChildViewHolder childViewHolder = (ChildViewHolder) holder ;
                    if (item.isExpand()) {
                        childViewHolder.extand_iv.setRotation(180f);
                    } else {
                        childViewHolder.extand_iv.setRotation(0f);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's getAdapterType value drives both holder creation and binding. An item whose
        // type changes needs a full rebind, so the row gets a holder of the new kind.
        return dataList.get(position).getAdapterType();
    }

    /**
     * Holder for header rows (adapter type 0), laid out with search_title_layout.
     */
    class ParentViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView extand_iv;
        private View view;
        private Context mContext;

        public ParentViewHolder(Context context, View view) {
            super(view);
            mContext = context;
            this.view = view;
        }

        /**
         * Looks up the child views again on every bind. For CMS or BKS products, a Source item is
         * labelled with its id first; for example, id "3" and name "NVR" give "3 NVR". Every other
         * item shows only its name.
         */
        public void bindView(final UserDefinedItem item, final int position, final ExpandableClickListener listener) {
            text = (TextView) view.findViewById(R.id.source_name);
            extand_iv = (ImageView) view.findViewById(R.id.extand_iv);

            if((DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) &&
                    item.getType() == DataManager.Type.Source){
                text.setText(item.getId() + " " +item.getName());
            }else{
                text.setText(item.getName());
            }

            // A header with a null or empty child list is set to GONE, but it still takes a
            // position in the adapter.
            if (item.getChildItem() == null || item.getChildItem().size() == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            JUtil.setTextEllipsizeToEnd(text);
            // An angle of 180 means expanded and 0 means collapsed. The UPDATE_STATE payload path
            // uses the same convention.
            if (item.isExpand()) {
                extand_iv.setRotation(180f);
            } else {
                extand_iv.setRotation(0f);
            }

            // A new listener is attached on each bind so it holds the item now shown. The listener
            // is called before setExpand, so onHideChildren and onExpandChildren still see the old
            // expand state.
            extand_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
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
         * Turns the arrow from one angle to the other over 500 ms, slowing toward the end. Below
         * the HONEYCOMB API level nothing changes, and the arrow keeps its old angle.
         */
        private void rotationExpandIcon(float from, float to) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
                valueAnimator.setDuration(500);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        extand_iv.setRotation(value);
                    }
                });
                valueAnimator.start();
            }
        }
    }

    /**
     * Holder for child rows (adapter types 1 and 2), laid out with viewselection_view_list_item.
     */
    class ChildViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView img;
        public ImageView extand_iv;
        private View view;
        private Context mContext;

        public ChildViewHolder(Context context, View view) {
            super(view);
            mContext = context;
            this.view = view;
        }

        /**
         * The label is chosen by the first matching case: a Google Map element, an Item element,
         * another element that has a source id while isView is on, an item with an id that is not
         * a Map, and finally the plain name.
         */
        public void bindView(final UserDefinedItem item, int pos, final ExpandableClickListener listener) {
            img = (ImageView) view.findViewById(R.id.DefineGroupTypeImg);
            text = (TextView) view.findViewById(R.id.GroupNameStr);
            extand_iv = (ImageView) view.findViewById(R.id.extand_iv);

            //判斷Google Map畫面來設置Name
            if(item.getElement() != null && item.getElement().getStructType() == Element.StructType.GoogleMap){
                GoogleMapView googleMap = (GoogleMapView) item.getElement();
                String nameStr = googleMap.getName();
                // Only a map in Tracking mode with a target changes the label. With a source id,
                // the map name is replaced by the source's id and name. Without one, the target is
                // appended to the map name. For example, map "Lobby" tracking item "Ch1" on device
                // 5 "Cam" with no source gives "Lobby-5 Cam Ch1".
                if(googleMap.getGoogleMapMode() == GoogleMapMode.Tracking && googleMap.getTrackingTarget() != null){
                    Element trackingTarget = googleMap.getTrackingTarget();
                    if(trackingTarget.getStructType() == Element.StructType.Item){
                        Item itemTarget = (Item) trackingTarget;
                        if(trackingTarget.getSourceId() != null){
                            Source source = DataManager.getInstance().getSource(trackingTarget.getSourceId());
                            nameStr = source.getId() + " " + source.getName();
                            // For a sourced target, the parent's device id is used here instead of
                            // its plain id, which the unsourced branch uses.
                            nameStr += "-" + itemTarget.getParent().getDeviceId() + " " + itemTarget.getParent().getName() + " " +itemTarget.getName();
                        }else{
                            nameStr += "-" + itemTarget.getParent().getId() + " " + itemTarget.getParent().getName() + " " +itemTarget.getName();
                        }
                    }else{
                        if(trackingTarget.getSourceId() != null){
                            Source source = DataManager.getInstance().getSource(trackingTarget.getSourceId());
                            nameStr = source.getId() + " " + source.getName();
                            nameStr += "-" + trackingTarget.getDeviceId() + " " + trackingTarget.getName();
                        }else{
                            nameStr += "-" + trackingTarget.getId() + " " + trackingTarget.getName();
                        }
                    }
                }
                text.setText(nameStr);
            }else if(item.getElement() != null && item.getElement().getStructType() == Element.StructType.Item){
                // For an Item element, the label is the item's own name unless isView is on. With
                // isView on, the parent id and name come first; for example, parent 2 "Gate" and
                // item "Ch1" give "2 Gate Ch1".
                ExtendedDevice parent = ((Item)item.getElement()).getParent() ;
                String showName = item.getName();
                if(isView){
                    showName = parent.getId() + " " + parent.getName() + " " + item.getName();
                }
                text.setText(showName);
            }else if(item.getElement() != null && item.getElement().getSourceId() != null && isView){
                Source source = DataManager.getInstance().getSource(item.getElement().getSourceId()) ;
                String showName = source.getId() + " " + source.getName() + " " + item.getElement().getDeviceId() + " " + item.getElement().getName();
                text.setText(showName);
            }else if(item.getId() != null && item.getType() != DataManager.Type.Map){
                text.setText(item.getId() + " " +item.getName());
            }else{
                text.setText(item.getName());
            }

            setSeverDrawable(img, item);
            JUtil.setTextEllipsizeToEnd(text);
            // A row without children makes its arrow INVISIBLE rather than GONE, so the arrow
            // still takes its space in the layout.
            if (item.getChildItem() == null || item.getChildItem().size() == 0) {
                extand_iv.setVisibility(View.INVISIBLE);
            } else {
                extand_iv.setVisibility(View.VISIBLE);
            }
            if (item.isExpand()) {
                extand_iv.setRotation(180f);
            } else {
                extand_iv.setRotation(0f);
            }
            extand_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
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
            // The pos passed on is the position at bind time, not a position fetched fresh from
            // the adapter when the row is clicked.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickListener != null){
                        onItemClickListener.onItemClickListener(item , pos);
                    }

                }
            });
        }

        /**
         * Same 500 ms slowing rotation as the header holder. It acts on this holder's own arrow
         * view.
         */
        private void rotationExpandIcon(float from, float to) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
                valueAnimator.setDuration(500);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        extand_iv.setRotation(value);
                    }
                });
                valueAnimator.start();
            }
        }
    }

    /**
     * Callback type for requesting a jump to a page number. setOnScrollListener stores it.
     */
    public interface OnScrollListener{
        void scrollTo(int page);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }


    /**
     * A null type returns at once, leaving img untouched. The early return also keeps the switch
     * below from running on a null enum.
     */
    public void setSeverDrawable(ImageView img, UserDefinedItem item) {
        if (item.getType() == null) {
            return;
        }
        // The All type is handled before the switch and gets the all-camera section icon.
        if (item.getType() == DataManager.Type.All) {
            img.setImageDrawable(context.getResources().getDrawable(R.drawable.allcamera_section_2x));
        } else {
            switch (item.getType()) {
                case ViewGroup:
                    // View groups and views pick the private or public icon by an exact,
                    // case-sensitive match on the view type string. A null view type or any other
                    // value leaves img unchanged.
                    if (item.getViewType() != null) {
                        if (item.getViewType().contentEquals("Private")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.private_viewgroup2x));
                        } else if (item.getViewType().contentEquals("Public")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.public_viewgroup2x));
                        }
                    }
                    break;
                case View:
                    if (item.getViewType() != null) {
                        if (item.getViewType().contentEquals("Private")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.private_view2x));
                        } else if (item.getViewType().contentEquals("Public")) {
                            img.setImageDrawable(context.getResources().getDrawable(R.drawable.public_view2x));
                        }
                    }
                    break;
                case Source:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.server_nvr2x));
                    break;
                case NetworkDIO:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_server2x));
                    break;
                case Device:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_camera2x));
                    break;
                case LicensePlate:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_plate2x));
                    break;
                case GoogleMap:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_google_maps));
                    break;
                case Map:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_emap));
                    break;
                case WebController:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_web_2x));
                    break;
                case Door:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_access_server2x));
                    break;
                case Reader:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_access_reader2x));
                    break;
                case DI:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_di2x));
                    break;
                case DO:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_do2x));
                    break;
                case Park:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_carpark_server_2x));
                    break;
                // Plate cameras reuse the same camera icon as Device items.
                case PlateCamera:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_camera2x));
                    break;
                case Station:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_carpark_station_2x));
                    break;
                case POS:
                    img.setImageDrawable(context.getResources().getDrawable(R.drawable.item_pos2x));
                    break;
                // Types not listed here leave img unchanged, so a recycled row keeps its previous
                // icon.
                default:
                    break;
            }
        }
    }

}
