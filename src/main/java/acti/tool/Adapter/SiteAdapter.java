/*
 * Lists sites in a RecyclerView, one row per site with a type icon and a name, and reports taps to
 * an optional listener with the tapped site and its position. The icon comes from mapping each
 * site's type_id to a ProductInfo.ServerType. A payload bind can refresh only the name without
 * redrawing the icon.
 */
package acti.tool.Adapter;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.tool.listener.RecyclerViewOnItemClickListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter<SiteViewHolder> {
    private LayoutInflater mInflate;
    private Context mContext;
    private ArrayList<SitesListData> data;
    private RecyclerViewOnItemClickListener mRecyclerViewOnItemClickListener;
    /**
     * Integer tokens for partial rebinds; the payload bind compares the first payload against
     * them.
     */
    public static final int UPDATE_STATE = 0x65;
    public static final int UPDATE_NAME = 0x66;

    public SiteAdapter(Context mContext, LayoutInflater mInflate, ArrayList<SitesListData> data){
        this.mContext = mContext;
        this.mInflate = mInflate;
        this.data = data;
    }

    /**
     * Replaces the list reference without notifying the adapter, so the caller must follow with a
     * notify call before the rows show the new data.
     */
    public void setSitesListDataList(ArrayList<SitesListData> data){
        this.data = data;
    }

    public ArrayList<SitesListData> getSitesListDataList(){
        return data;
    }


    public void setRecyclerViewOnItemClickListener(RecyclerViewOnItemClickListener mRecyclerViewOnItemClickListener){
        this.mRecyclerViewOnItemClickListener = mRecyclerViewOnItemClickListener;
    }

    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflate.inflate(R.layout.serversite_view_list_item, parent, false);
        return new SiteViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(final SiteViewHolder holder, final int position) {

        // Device, Cam, Onvif and VideoServer share the camera icon, and CMS has its own icon.
        // MediaServer, NVR, ENR and any type without a case fall through to the NVR icon.
        switch (ProductInfo.ServerType.getType(data.get(position).type_id))
        {
            case Device:
            case Cam:
            case Onvif:
            case VideoServer:
                holder.icon.setImageResource(R.drawable.site_camera2x);
                break;
            case CMS:
                holder.icon.setImageResource(R.drawable.server_cms2x);
                break;
            case MediaServer:
            case NVR:
            case ENR:
            default:
                holder.icon.setImageResource(R.drawable.server_nvr2x);
                break;
        }
        holder.info.setText(data.get(position).name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read from the holder at click time, so the item comes from the
                // current list at the row's current adapter position.
                int clickedPosition = holder.getAdapterPosition();
                if(mRecyclerViewOnItemClickListener != null && clickedPosition != RecyclerView.NO_POSITION)
                    mRecyclerViewOnItemClickListener.onItemClickListener(data.get(clickedPosition), clickedPosition);
            }
        });

    }

    @Override
    public void onBindViewHolder(SiteViewHolder holder, int position, List<Object> payloads) {
        // With no payload the full bind runs. Otherwise only the first payload is examined, and
        // only UPDATE_NAME changes the row by rereading the name at the given position. Any other
        // payload value leaves the icon and text as they were.
        if(payloads.isEmpty())
            onBindViewHolder(holder, position);
        else
        {
            // partial update: only the name is refreshed
            if(payloads.get(0) instanceof Integer)
            {
                switch ((int) payloads.get(0))
                {
                    case UPDATE_NAME:
                        holder.info.setText(data.get(position).name);
                        break;
                }

            }
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Ids equal positions, so an id does not stay with a site when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
