/*
 * Shows the saved sites as a list inside a RelativeLayout sized to the measured width and height
 * passed in. The inner adapter draws each site's name and an icon chosen by its server type. In
 * edit mode each row instead shows a delete icon and an edit image, and row taps are not listened
 * to. Outside edit mode, a tap resets the shared DataManager and NotificationHandler singletons,
 * stores the chosen site and starts the login action on the fragment's loginConn that suits the
 * site's server type.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.VideoServer;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.SiteDBHelper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MainMobileClientActivityContent implements AdapterView.OnItemClickListener{
	
	private Context context;
	public ListView listView;
	private View contentView; 
	/**
	 * Holds the caller's list object itself, since assignment does not copy it; the adapter reads
	 * its size and entries on every bind, and onItemClick indexes it by the tapped position.
	 */
	private ArrayList<SitesListData> data;		
	/**
	 * Used as the minimum height of every row view at the moment it is first inflated.
	 */
	private int itemHeight;
	/**
	 * Fixed once the constructor runs; it decides both whether row taps are handled and how
	 * getView draws the icons.
	 */
	private boolean isEdit = false;
	private MainMobileClientDialogFragment fragment;
	private MyAdapter adapter;
	
	public MainMobileClientActivityContent(Context context , MainMobileClientDialogFragment fragment,
			ArrayList<SitesListData> data, int itemHeight , int onMeasuredWidth, int onMeasuredHeight ,boolean isEdite){
		
		this.context = context;
		this.itemHeight = itemHeight; 
		this.data  = data;
		isEdit = isEdite;
		this.fragment = fragment;
		contentView = new RelativeLayout(context);
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(onMeasuredWidth, onMeasuredHeight));
		
		// The list is inflated without a parent, so it gets its own LayoutParams below: it fills
		// the container and is centred in it.
		listView = (ListView) LayoutInflater.from(context).inflate(R.layout.list_view, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		listView.setLayoutParams(layoutParams);
		((RelativeLayout)contentView).addView(listView);
		
		// Row taps are only registered outside edit mode; in edit mode the per-row image listeners
		// set in getView take their place.
		if(!isEdit)
			listView.setOnItemClickListener(this);	
		
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}
	
	public View getContentView(){
		// Tags the view with this object, so code that only holds the view can get this instance
		// back through getTag.
		contentView.setTag(this);
		return contentView;
	}

	// Opens the selected site with the login action matching its server type
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		// Each guard drops the tap while the fragment's login or device connection is still
		// running, so a second tap cannot start another flow on the same loginConn.
		if(fragment == null)
			return;
		if(fragment.loginConn.isRunning())
			return;
		if(MainMobileClientDialogFragment.mDeviceConnectionHandler.isRunning())
			return;
		
		// Both singletons are reset before the chosen site is stored, so no state from an earlier
		// site carries over.
		DataManager.getInstance().init();
		NotificationHandler.getInstance().init(context);
		
		SitesListData item_data = data.get(position);
		fragment.setOnItemClickIndex(position);
		DataManager.getInstance().setSitesListData(item_data);
		ProductInfo.ServerType server_type = ProductInfo.ServerType.getType(item_data.type_id);
		NotificationHandler.getInstance().init(context);
		Intent serviceIntent = new Intent(context , GetModificationDataService.class);
		// The modification-data service is stopped before the new login starts.
		context.stopService(serviceIntent);
		
		switch(server_type)
		{
			case Cam:
			case Device:
			case VideoServer:
				// Only VideoServer reads extra data from the database; Cam and Device go straight
				// to setParameter.
				if(server_type == ProductInfo.ServerType.VideoServer)
				{
					SiteDBHelper siteHelper = new SiteDBHelper(context);
					Cursor cursor = siteHelper.selectWithJoin(item_data.SITE_ID);
					VideoServer videoServer = new VideoServer();
					// If the joined query finds no row, the empty VideoServer is stored anyway.
					if( cursor.getCount() > 0)
					{
						cursor.moveToPosition(0);
						videoServer.name = cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
						// The channel columns must hold decimal integer text, because
						// Integer.valueOf parses them.
						videoServer.channels = Integer.valueOf(cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
						videoServer.selectedChannel = Integer.valueOf(cursor.getString(cursor.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
					}
					cursor.close();
					siteHelper.close();
					
					DataManager.getInstance().setVideoServer(videoServer);
				}
				// This branch does not call startLoading, unlike the other branches.
				fragment.loginConn.setParameter(server_type , item_data);
				fragment.loginConn.startCamSystemInfoAction();				
				break;
			case ZNR:
				fragment.startLoading();
				fragment.loginConn.setParameter(server_type , item_data);
				fragment.loginConn.startZNRDeviceInfoAction();
				break;			
			case BKS:
			case MediaServer:
			case NVR:
			case ENR:
			case CMS:
				fragment.startLoading();
				fragment.loginConn.setParameter(server_type , item_data);
				fragment.loginConn.startProductionInfoAction();
				break;	
			case Cloud:
				fragment.startLoading();
				fragment.loginConn.setParameter(server_type , item_data);
				fragment.loginConn.startCloudInfoAction();
				break;	
			// Any other type, such as Onvif, takes the same production-info path as the NVR group.
			default:
				fragment.startLoading();
				fragment.loginConn.setParameter(server_type , item_data);
				fragment.loginConn.startProductionInfoAction();
				break;	
		}
	}
		
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			// Rows are bound straight from data by position, so getItem returns null and getItemId
			// is the position itself.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			View view;
			// Only a new row is inflated and given a holder; a recycled row reuses the child views
			// cached in its tag.
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.serversite_view_list_item, null);
				view.setMinimumHeight(itemHeight);
				viewHolder.icon = (ImageView) view.findViewById(R.id.SiteTypeImg);
				viewHolder.info = (TextView) view.findViewById(R.id.ServerNameCellTitleStr);
				viewHolder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
				viewHolder.edit = (ImageView) view.findViewById(R.id.EditCellImage);
				view.setTag(viewHolder);
				// The id is set only when the row is inflated, so a recycled row keeps the id of
				// the position it was first built for.
				view.setId(position);
			}
			else{
				view = convertView;
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.info.setText(data.get(position).name);
			
			if(isEdit)
			{
				viewHolder.edit.setVisibility(View.VISIBLE);
				viewHolder.icon.setImageResource(R.drawable.manage_site_delete2x);
				// New listeners are made on every bind and take the current position, so a
				// recycled row points at the site it now shows.
				viewHolder.icon.setOnClickListener(new ItemImageClick(position));
				viewHolder.edit.setOnClickListener(new ItemImageClick(position));
			}
			else{
				// ZNR and Cloud are not listed here, so they fall to the default and get the NVR
				// icon.
				switch(ProductInfo.ServerType.getType(data.get(position).type_id))
				{
					case BKS:
					case MediaServer:
					case NVR:
					case ENR:
						viewHolder.icon.setImageResource(R.drawable.server_nvr2x);
						break;
					case CMS:
						viewHolder.icon.setImageResource(R.drawable.server_cms2x);
						break;
					case Cam:
					case Onvif:
					case Device:
					case VideoServer:
						viewHolder.icon.setImageResource(R.drawable.site_camera2x);
						break;	
					default :
						viewHolder.icon.setImageResource(R.drawable.server_nvr2x);
						break;	
				}
			}
			
			JUtil.setTextEllipsizeToEnd(viewHolder.info);	
			return view;
		}			
	}
			
	private class ViewHolder{
		ImageView icon;			 
		TextView info;
		ProgressBar progress;
		ImageView edit;
	}
	
	/**
	 * One of these is bound to each row's icon and edit image in edit mode; onClick looks up the
	 * site at the stored position in the outer list.
	 */
	class ItemImageClick implements View.OnClickListener{
		private int position;		
		public ItemImageClick(int position) {
			super();
			this.position = position;		 
		}

		public void onClick(View v) {
			
			SitesListData data = MainMobileClientActivityContent.this.data.get(position);
		}
	}
}
