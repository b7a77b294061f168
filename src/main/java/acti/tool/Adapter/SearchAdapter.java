/*
 * Shows search results as one flat RecyclerView list in which each UserDefinedItem picks its own
 * row kind through getAdapterType: 0 gives a section title row bound by ParentViewHolder, and 1
 * gives a clickable result row bound by ChildViewHolder. Both holders look up their child views on
 * every bind. Both also read the product type from the DataManager singleton to decide whether a
 * name gets an id prefix. Result rows take a type icon from setSeverDrawable and report taps, with
 * the item and its bind-time position, to the listener set through setOnItemClickListener, which
 * may stay null.
 */
package acti.tool.Adapter;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.UserDefinedItem;
import acti.tool.listener.OnItemClickListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The field keeps the caller's list reference, and getItemCount and getItemViewType read it
     * directly, so changes the caller makes appear only after the caller notifies the adapter.
     */
    private ArrayList<UserDefinedItem> dataList;
    private LayoutInflater mInflater;
    /**
     * Null until setOnItemClickListener is called; rows check it at tap time, so a listener set
     * after rows were bound still receives their clicks.
     */
    private OnItemClickListener onItemClickListener;
    private OnScrollListener mOnScrollListener;

    public SearchAdapter(Context context, ArrayList<UserDefinedItem> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.mInflater = LayoutInflater.from(this.context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType is the value getItemViewType returned, that is the item's adapter type, with 0
        // selecting the title layout and 1 the result layout.
        switch (viewType) {
            case 0:
                view = mInflater.inflate(R.layout.search_title_layout, parent, false);
                return new ParentViewHolder(this.context, view);
            case 1:
                view = mInflater.inflate(R.layout.search_view_list_item, parent, false);
                return new ChildViewHolder(this.context, view);
            default:
                view = mInflater.inflate(R.layout.search_view_list_item, parent, false);
                return new ParentViewHolder(this.context, view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the same position, so each cast matches the holder that
        // onCreateViewHolder built for that type; only types 0 and 1 are bound here.
        switch (getItemViewType(position)) {
            case 0:
                ((ParentViewHolder) holder).bindView(dataList.get(position),position);
                break;
            case 1:
                ((ChildViewHolder) holder).bindView(dataList.get(position),position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the item itself, so the order of the list alone decides where
        // title rows and result rows appear.
        return dataList.get(position).getAdapterType();
    }

    public void setOnScrollListener(OnScrollListener mOnScrollListener) {
        this.mOnScrollListener = mOnScrollListener;
    }

    public interface OnScrollListener {
        void scrollTo(int position);
    }

    /**
     * Picks a result row's icon from the item's DataManager.Type, with the All type handled before
     * the switch. For View and ViewGroup the icon depends on the item's view type text, matched
     * exactly against Private or Public. A null or different text, and any type not listed, leave
     * the ImageView's current drawable in place, which in a recycled row is the icon of the item
     * bound before.
     */
    public void setSeverDrawable(ImageView view, UserDefinedItem item){
        if(item.getType() == DataManager.Type.All){
            view.setImageDrawable(context.getResources().getDrawable(R.drawable.allcamera_section_2x));
        }
        else{
            switch (item.getType()) {
                case Source:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.server_nvr2x));
                    break;
                case View:
                    if(item.getViewType() != null){
                        if(item.getViewType().contentEquals("Private")){
                            view.setImageDrawable(context.getResources().getDrawable(R.drawable.private_view2x));
                        }
                        else if(item.getViewType().contentEquals("Public")){
                            view.setImageDrawable(context.getResources().getDrawable(R.drawable.public_view2x));
                        }
                    }
                    break;
                case ViewGroup:
                    if(item.getViewType() != null){
                        if(item.getViewType().contentEquals("Private")){
                            view.setImageDrawable(context.getResources().getDrawable(R.drawable.private_viewgroup2x));
                        }
                        else if(item.getViewType().contentEquals("Public")){
                            view.setImageDrawable(context.getResources().getDrawable(R.drawable.public_viewgroup2x));
                        }
                    }
                    break;
                case Device:
                case PlateCamera:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_camera2x));
                    break;
                case Door:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_access_server2x));
                    break;
                case NetworkDIO:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_server2x));
                    break;
                case LicensePlate:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_plate2x));
                    break;
                case Reader:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_access_reader2x));
                    break;
                case DI:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_di2x));
                    break;
                case DO:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_networkdio_do2x));
                    break;
                case POS:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_pos2x));
                    break;
                case GoogleMap:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_google_maps));
                    break;
                case Map:
                    view.setImageDrawable(context.getResources().getDrawable(R.drawable.item_emap));
                    break;
                default:
                    break;
            }
        }
    }

    class ChildViewHolder extends RecyclerView.ViewHolder {

        private Context mContext;
        public ImageView img;
        public TextView device_name;
        public TextView parentDeviceName;
        private View view;



        public ChildViewHolder(Context mContext, View view) {
            super(view);
            this.mContext = mContext;
            this.view = view;
        }

        /**
         * Chooses the name text in four cases, tested in order. Map, GoogleMap and UserGroup
         * elements, and then View-type items, show the bare name with the parent line hidden. Item
         * elements show the name plus a parent line. Anything else shows an id and the name on one
         * line with the parent line hidden.
         */
        public void bindView(final UserDefinedItem item, final int pos) {
            img = (ImageView) view.findViewById(R.id.DefineGroupTypeImg);
            device_name = (TextView) view.findViewById(R.id.device_name);
            parentDeviceName = (TextView) view.findViewById(R.id.parent_device_name);

            if(item.getElement() != null &&
                (item.getElement().getStructType() == Element.StructType.GoogleMap
                || item.getElement().getStructType() == Element.StructType.Map
                || item.getElement().getStructType() == Element.StructType.UserGroup))
            {
                device_name.setText(item.getName());
                parentDeviceName.setVisibility(View.GONE);
            }
            else if(item.getType() == DataManager.Type.View)
            {
                device_name.setText(item.getName());
                parentDeviceName.setVisibility(View.GONE);
            }
            else if(item.getElement() != null && item.getElement().getStructType() == Element.StructType.Item)//get parent source for item
            {

                parentDeviceName.setVisibility(View.VISIBLE);

                Item tmp_item = ((Item) item.getElement());


                device_name.setText(item.getName());
                if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
                {
                    parentDeviceName.setText(tmp_item.getParent().getDeviceId()+ " " + tmp_item.getParent().getName());
                }
                else
                    parentDeviceName.setText(tmp_item.getParent().getId()+ " " + tmp_item.getParent().getName());
            }
            else
            {
                // The element's device id is the prefix only under CMS with an element present.
                // Otherwise, including a CMS item without an element, the item's own id is used;
                // for example, id 5 named Gate reads 5 Gate.
                if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && item.getElement() != null)
                    device_name.setText(item.getElement().getDeviceId()+ " " +  item.getName());
                else
                    device_name.setText(item.getId() + " " +  item.getName());

                parentDeviceName.setVisibility(View.GONE);
            }



            setSeverDrawable(img, item);

            // Each bind sets a new listener on the row view, replacing the one from the row's
            // previous item. pos is captured when the row is bound rather than read from the
            // holder at click time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickListener!=null){
                        onItemClickListener.onItemClickListener(item, pos);
                    }

                }
            });

            JUtil.setTextEllipsizeToEnd(device_name);
            JUtil.setTextEllipsizeToEnd(parentDeviceName);
        }
    }

    class ParentViewHolder extends RecyclerView.ViewHolder{
        public TextView source_name;
        private View view;
        private ImageView extand_iv;
        private Context mContext;

        public ParentViewHolder(Context mContext, View view) {
            super(view);
            this.mContext = mContext;
            this.view = view;
        }

        /**
         * Only Source items get an id prefix, and only when the product is CMS or BKS. For
         * example, a source with id 2 named HQ reads 2 HQ under those products, and HQ otherwise
         * or for any other item type.
         */
        public void bindView(final UserDefinedItem item, int i) {
            source_name = (TextView) view.findViewById(R.id.source_name);
            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS
                    || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS)
            {
                if(item.getType() == DataManager.Type.Source)
                    source_name.setText(item.getId()+" " + item.getName());
                else
                    source_name.setText(item.getName());
            }
            else
                source_name.setText(item.getName());


            // The expand indicator in the title layout is hidden on every bind, and title rows set
            // no click listener.
            extand_iv = (ImageView) view.findViewById(R.id.extand_iv);
            extand_iv.setVisibility(View.GONE);

            JUtil.setTextEllipsizeToEnd(source_name);

        }
    }
}
