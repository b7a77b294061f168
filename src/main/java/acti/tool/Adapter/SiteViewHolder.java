/*
 * Holds the icon and name views of one site row, looking each up once when the holder is created
 * so that binds can set them directly.
 */
package acti.tool.Adapter;

import acti.android.ActiveMobileClient.libary.R;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class SiteViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView info;

    SiteViewHolder(View itemView , Context context) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.SiteTypeImg);
        info = (TextView) itemView.findViewById(R.id.ServerNameCellTitleStr);
    }
}
