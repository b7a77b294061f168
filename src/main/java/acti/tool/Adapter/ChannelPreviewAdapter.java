/*
 * Binds each user-defined item in a list to a RecyclerView cell that holds a channel preview and a
 * title. The adapter inflates one layout per cell. The holder's bindView sizes the preview area
 * from the adapter's stored width and height. setParameter then picks a ChannelPreview subclass
 * from the element's struct type, and for some types from a display mode, initialises it with the
 * element and builds the title. If the activity's "ViewId" intent extra is present, the display
 * mode and camera stream come from the matching child of that view; otherwise they come from the
 * element itself. When a cell is recycled, its preview is stopped.
 */
package acti.tool.Adapter;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.TVWallController;
import acti.data.struct.UserDefinedItem;
import acti.data.struct.WebController;
import acti.mobile.client.channel.preview.AccessChannelPreview;
import acti.mobile.client.channel.preview.CameraChannelPreview;
import acti.mobile.client.channel.preview.ChannelPreview;
import acti.mobile.client.channel.preview.GoogleMapChannelPreview;
import acti.mobile.client.channel.preview.LicensePlateChannelPreview;
import acti.mobile.client.channel.preview.MapView;
import acti.mobile.client.channel.preview.NetworkDIOChannelPreview;
import acti.mobile.client.channel.preview.POSChannelPreview;
import acti.mobile.client.channel.preview.ParkChannelPreview;
import acti.mobile.client.channel.preview.TVWallControllerChannelPreview;
import acti.mobile.client.channel.preview.WebControllerChannelPreview;
import acti.tool.listener.OnItemClickListener;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChannelPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Must be an Activity, because setParameter casts it to Activity to read the intent extras.
	 */
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Stored as passed, not copied, so changes made to the list elsewhere show up on the next
	 * count or bind.
	 */
	private ArrayList<UserDefinedItem> elementList;
	/**
	 * Width and height default to zero, and setSize ignores values that are not positive, so until
	 * they are set the layout's own size is kept.
	 */
	private int ChannelPreviewWidth;
	private int ChannelPreviewHight;
	private OnItemClickListener onItemClickListener;
    /**
     * Describes the current view selection. When its type is Source, titles leave out the source
     * id and name prefix.
     */
    private UserDefinedItem mViewSelectionUserDefinedItem;

	public ChannelPreviewAdapter(Context context, ArrayList<UserDefinedItem> elementList , UserDefinedItem mUserDefinedItem) {
		this.context = context;
		this.elementList = elementList;
	    this.mViewSelectionUserDefinedItem = mUserDefinedItem;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Read on each bind, so cells that are already bound keep their old size until they are bound
	 * again.
	 */
	public void setChannelPreviewHight(int hight) {
		this.ChannelPreviewHight = hight;
	}

	public void setChannelPreviewWidth(int width) {
		this.ChannelPreviewWidth = width;
	}
	
	public int getChannelPreviewHight() {
		return ChannelPreviewHight ;
	}

	public int getChannelPreviewWidth() {
		return ChannelPreviewWidth;
	}

	/**
	 * Read at click time, so it may be set after cells are bound. While it is null, taps do
	 * nothing.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the returned item view itself.
		View view = mInflater.inflate(R.layout.channel_preview_item_layout, parent, false);
		return new ElementViewHolder(context, view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((ElementViewHolder) holder).bindView(elementList.get(position), position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// The preview exists only after bindView has run on this holder. Stopping it here keeps a
		// recycled cell from running its old preview.
		if(holder instanceof ElementViewHolder){
			((ElementViewHolder) holder).getChannelPreview().stop();
		}
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		return elementList.size();
	}

	/**
	 * Ids are positions, so an id follows the slot, not the item in it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each bind builds a new preview into the same layout and replaces mChannelPreview.
	 * onViewRecycled is where the previous one gets stopped.
	 */
	public class ElementViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		private UserDefinedItem mUserDefinedItem;
		private Context mContext;
		private ChannelPreview mChannelPreview;
		private View view;
		/**
		 * Position captured at bind time and passed to the listener. It is not updated if items
		 * move without a rebind.
		 */
		private int pos;
		private RelativeLayout channel_preview_item;
		public TextView channel_preview_title;
		public View mChannelPreviewlayout;

		public ElementViewHolder(Context context, View view) {
			super(view);
			this.mContext = context;
			this.view = view;
		}

		public ChannelPreview getChannelPreview() {
			return mChannelPreview;
		}

		/**
		 * Only reached for cell types whose branch in setParameter registers this holder as the
		 * click listener.
		 */
		@Override
		public void onClick(View v) {
			if(onItemClickListener != null){
				onItemClickListener.onItemClickListener(mUserDefinedItem, pos);
			}
		}

		public void bindView(UserDefinedItem mUserDefinedItem , int position) {
			this.mUserDefinedItem = mUserDefinedItem;
			pos = position;
			// The child views are looked up again on every bind rather than cached in the
			// constructor.
			channel_preview_item = (RelativeLayout) view
					.findViewById(R.id.channel_preview_item);
			channel_preview_title = (TextView) view
					.findViewById(R.id.channel_preview_tx);
			mChannelPreviewlayout = view.findViewById(R.id.channel_preview_view);
			setSize(mChannelPreviewlayout, getChannelPreviewWidth(), getChannelPreviewHight());

			Element mElement = mUserDefinedItem.getElement();
			setParameter(mElement);
		}
		
		/**
		 * Scans the child list of the view named viewId and returns the index of the first child
		 * whose element matches on id, name and struct type, or -1 if none matches. Children with
		 * a null element or null id are skipped, and an element with a null id never matches.
		 */
		private int getChildListIndex(String viewId, Element mElement) {
			int listIndex = -1;
			for(int e=0;e < DataManager.getInstance().getView(viewId).getChildList().size(); e++){
				 Element child_element = DataManager.getInstance().getView(viewId).getChildList().get(e).getElement();
				 if(child_element != null && child_element.getId() != null && mElement.getId() != null 
						 && child_element.getId().equals(mElement.getId()) 
						 && child_element.getName().equals(mElement.getName())
						 && child_element.getStructType() == mElement.getStructType()
						 ){
					 listIndex =  e;
					 break;
				 }
			}
			return listIndex;
		}
		

		/** A plain preview of the element, with no title and no tap. */
		private void showPlainPreview(Element mElement) {
			mChannelPreview = new ChannelPreview(mChannelPreviewlayout);
			mChannelPreview.initView(mElement);
			// Clearing the listener matters because holders are reused, and an earlier bind of
			// this holder may have set it.
			channel_preview_item.setOnClickListener(null);
			channel_preview_title.setVisibility(View.GONE);
		}

		/**
		 * One branch per struct type. The branches run in order and are exclusive, and a null
		 * element falls through to the final else.
		 */
		public void setParameter(Element mElement) {
			String title = "";
			// Camera
			if (mElement != null
					&& mElement.getStructType() == Element.StructType.Device) {
				Device mDevice = (Device) mElement;
				mChannelPreview = new CameraChannelPreview(
						mChannelPreviewlayout);
				String device_id = mDevice.getId();
				if (device_id.equals("49")) {
					device_id = "49";
				}
				mChannelPreview.initView(mDevice);
				// When the extra is present, the stream id comes from the view's child for this
				// element. Otherwise it comes from the device's default live stream.
				String mViewId = (((Activity)context).getIntent().getStringExtra("ViewId"));
				if(mViewId != null){
					Child child = (DataManager.getInstance().getView(mViewId).getChildList().get(getChildListIndex(mViewId, mElement)));
					((CameraChannelPreview) mChannelPreview).setDefaultStreamId(child.getDefaultStreamId());
				}else{
					((CameraChannelPreview) mChannelPreview).setDefaultStreamId(mDevice.getDefaultLive());
				}
				
				// With a source id, and a selection that is not a Source, the title is "sourceId
				// sourceName deviceId name": for example source 2 "Main" and device 5 "Lobby" give
				// "2 Main 5 Lobby". Otherwise a CMS server shows deviceId and any other server
				// shows id.
				if (mDevice.getSourceId() != null
						&& mViewSelectionUserDefinedItem.getType() != DataManager.Type.Source) {
					Source source = DataManager.getInstance().getSource(
							mDevice.getSourceId());
					title = source.getId() + " " + source.getName() + " "
							+ mDevice.getDeviceId() + " " + mDevice.getName();
				} else {
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
	        			title = mDevice.getDeviceId() + " " + mDevice.getName();
	        		}else{
	        			title = mDevice.getId() + " " + mDevice.getName();
	        		}
				}

				// Camera cells show the title and forward taps to onClick.
				channel_preview_title.setVisibility(View.VISIBLE);
				channel_preview_item.setOnClickListener(this);
				channel_preview_title.setText(title);
				JUtil.setTextEllipsizeToEnd(channel_preview_title);

			}
			// Map
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.Map) {
				// Map cells take their title from the element name only, with no source prefix.
				mChannelPreview = new MapView(mChannelPreviewlayout);
				mChannelPreview.initView(mElement);
				title = mElement.getName();

				channel_preview_title.setVisibility(View.VISIBLE);
				channel_preview_item.setOnClickListener(this);
				channel_preview_title.setText(title);
				JUtil.setTextEllipsizeToEnd(channel_preview_title);
			}
			// Controller
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.ExtendedDevice) {
				ExtendedDevice mExtendedDevice = (ExtendedDevice) mElement;
				// Only these four extended device types get a typed preview and a title. Any other
				// type falls through to the plain preview.
				if (mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO
						|| mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park
						|| mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door
						|| mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
					if (mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
						mChannelPreview =new ParkChannelPreview(
								mChannelPreviewlayout);
						mChannelPreview.initView(mExtendedDevice);
					} else if (mExtendedDevice
							.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
						mChannelPreview = new NetworkDIOChannelPreview(mChannelPreviewlayout);
						mChannelPreview.initView(mExtendedDevice);
					}
					else if(mExtendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate){
						// mChild stays null unless a ViewId extra is present. It decides later
						// whether the stream id comes from the view's child or from the linked
						// device.
						Child mChild = null;
						DisplayMode mDisplayMode; 
						String mViewId = (((Activity)context).getIntent().getStringExtra("ViewId"));
						if(mViewId != null){
							mChild = (DataManager.getInstance().getView(mViewId).getChildList().get(getChildListIndex(mViewId, mElement)));
							mDisplayMode = mChild.getDefaultDisplayMode();
						}else{
							mDisplayMode = mExtendedDevice.getDefaultDisplayMode();
						}
						// Map mode is shown as Event. Camera is kept only when the first linked
						// device is known to DataManager: with no linked devices, or an unknown
						// first one, the mode becomes Event and a LicensePlateChannelPreview is
						// used.
						if(mDisplayMode == DisplayMode.Map)
						{
							mDisplayMode = DisplayMode.Event;
							
						}else if (mDisplayMode == DisplayMode.Camera) {
							if(mExtendedDevice.getLinkedDevices() == null
									|| mExtendedDevice.getLinkedDevices().size() == 0
									|| DataManager.getInstance().getDevice(mExtendedDevice.getLinkedDevices().get(0).id) == null){
								mDisplayMode = DisplayMode.Event;
								}					
						}
						if (mDisplayMode != DisplayMode.Camera) {
							mChannelPreview = new LicensePlateChannelPreview(mChannelPreviewlayout);
							mChannelPreview.initView(mExtendedDevice);
						} else if (mDisplayMode == DisplayMode.Camera) {
							// The checks above ensure the first linked device exists in
							// DataManager when this line runs.
							Device linked_device = DataManager.getInstance().getDevice(mExtendedDevice.getLinkedDevices().get(0).id);
							mChannelPreview = new CameraChannelPreview(mChannelPreviewlayout);
							mChannelPreview.initView(linked_device);
							if(mChild != null){
								((CameraChannelPreview) mChannelPreview).setDefaultStreamId(mChild.getDefaultStreamId());
							}else{
								((CameraChannelPreview) mChannelPreview).setDefaultStreamId(linked_device.getDefaultLive());
							}		
						}
					}
					else {
						// Reached only for Door, since the outer test allows four types and the
						// other three are handled above.
						mChannelPreview = new AccessChannelPreview(mChannelPreviewlayout);
						mChannelPreview.initView(mExtendedDevice);
					}

					// The title follows the same source, CMS and id rules as a camera cell.
					if (mExtendedDevice.getSourceId() != null
							&& mViewSelectionUserDefinedItem.getType() != DataManager.Type.Source) {
						Source source = DataManager.getInstance()
								.getSource(mExtendedDevice.getSourceId());
						title = source.getId() + " " + source.getName() + " "
								+ mExtendedDevice.getDeviceId() + " "
								+ mExtendedDevice.getName();
					} else {
						if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
		        			title = mExtendedDevice.getDeviceId() + " " + mExtendedDevice.getName();
		        		}else{
		        			title = mExtendedDevice.getId() + " " + mExtendedDevice.getName();
		        		}
					}

					channel_preview_title.setVisibility(View.VISIBLE);
					channel_preview_item.setOnClickListener(this);
					channel_preview_title.setText(title);
					JUtil.setTextEllipsizeToEnd(channel_preview_title);
				} else {
					// Other extended device types get no title and no tap.
					showPlainPreview(mElement);
				}
			}
			// Item
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.Item) {
				Item mItem = (Item) mElement;
				// These five item types get a typed preview and a title. Any other item type gets
				// the plain preview.
				if(mItem.getItemType() == Item.ItemType.DI || mItem.getItemType() == Item.ItemType.DO
						|| mItem.getItemType() == Item.ItemType.Station
						|| mItem.getItemType() == Item.ItemType.Reader
						|| mItem.getItemType() == Item.ItemType.PlateCamera){
					
					// The parent device supplies the source, id and name parts of the title, and
					// the item's own name is appended.
					ExtendedDevice mParent = mItem.getParent();
					String name = "";
					Child mChild = null;
					DisplayMode mDisplayMode;
					String mViewId = (((Activity)context).getIntent().getStringExtra("ViewId"));
					if(mViewId != null){
						mChild = (DataManager.getInstance().getView(mViewId).getChildList().get(getChildListIndex(mViewId, mElement)));
						mDisplayMode = mChild.getDefaultDisplayMode();
					}else{
						mDisplayMode = mItem.getDefaultDisplayMode();
					}
					// The display mode is resolved the same way as for license plate devices: Map
					// becomes Event, and Camera needs a known first linked device.
					if(mDisplayMode == DisplayMode.Map)
					{
						mDisplayMode = DisplayMode.Event;
						
					}else if (mDisplayMode == DisplayMode.Camera) {
						if(mItem.getLinkedDevices() == null
								|| mItem.getLinkedDevices().size() == 0
								|| DataManager.getInstance().getDevice(mItem.getLinkedDevices().get(0).id) == null){
							mDisplayMode = DisplayMode.Event;
							}					
					}
					if (mDisplayMode != DisplayMode.Camera) {
						// Station maps to Park, DI and DO map to NetworkDIO, PlateCamera maps to
						// LicensePlate, and Reader falls to Access.
						if (mItem.getItemType() == Item.ItemType.Station) {
							mChannelPreview = new ParkChannelPreview(mChannelPreviewlayout);
							mChannelPreview.initView(mItem);
						} else if (mItem.getItemType() == Item.ItemType.DI
								|| mItem.getItemType() == Item.ItemType.DO) {
							mChannelPreview = new NetworkDIOChannelPreview(mChannelPreviewlayout);
							mChannelPreview.initView(mItem);
						} else if (mItem.getItemType() == Item.ItemType.PlateCamera) {
							mChannelPreview = new LicensePlateChannelPreview(mChannelPreviewlayout);
							mChannelPreview.initView(mItem);
						} else {
							mChannelPreview = new AccessChannelPreview(mChannelPreviewlayout);
							mChannelPreview.initView(mItem);
						}
					} else if (mDisplayMode == DisplayMode.Camera) {
						Device linked_device = DataManager.getInstance().getDevice(mItem.getLinkedDevices().get(0).id);
						mChannelPreview = new CameraChannelPreview(mChannelPreviewlayout);
						mChannelPreview.initView(linked_device);
						if(mChild != null){
							((CameraChannelPreview) mChannelPreview).setDefaultStreamId(mChild.getDefaultStreamId());
						}else{
							((CameraChannelPreview) mChannelPreview).setDefaultStreamId(linked_device.getDefaultLive());
						}
					}

					// For example, source 2 "Main", parent device 5 "Gate" and item "DI1" give "2
					// Main 5 Gate DI1". Without the source prefix, a CMS server gives "5 Gate DI1"
					// using deviceId.
					if (mParent.getSourceId() != null
							&& mViewSelectionUserDefinedItem.getType() != DataManager.Type.Source) {
						Source source = DataManager.getInstance().getSource(
								mParent.getSourceId());
						
						name = source.getId() + " " + source.getName() + " "
								+ mParent.getDeviceId() + " "
								+ mParent.getName() + " " + mItem.getName();
					} else {
						if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
		        			name = mParent.getDeviceId() + " " + mParent.getName() + " " + mItem.getName();
		        		}else{
		        			name = mParent.getId() + " " + mParent.getName() + " " + mItem.getName();
		        		}
					}

					channel_preview_title.setVisibility(View.VISIBLE);
					channel_preview_item.setOnClickListener(this);
					channel_preview_title.setText(name);
					JUtil.setTextEllipsizeToEnd(channel_preview_title);
				} else {
					showPlainPreview(mElement);
				}
			}
			// POS
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.POS) {
				// POS cells use the same display mode resolution as items. Any mode other than
				// Camera shows the POS preview itself.
				POS mPOS = (POS) mElement;

				Child mChild = null;
				DisplayMode mDisplayMode;
				String mViewId = (((Activity)context).getIntent().getStringExtra("ViewId"));
				if(mViewId != null){
					mChild = (DataManager.getInstance().getView(mViewId).getChildList().get(getChildListIndex(mViewId, mElement)));
					mDisplayMode = mChild.getDefaultDisplayMode();
				}else{
					mDisplayMode = mPOS.getDefaultDisplayMode();
				}
				if(mDisplayMode == DisplayMode.Map)
				{
					mDisplayMode = DisplayMode.Event;
					
				}else if (mDisplayMode == DisplayMode.Camera) {
						if(mPOS.getLinkedDevices() == null
								|| mPOS.getLinkedDevices().size() == 0
								|| DataManager.getInstance().getDevice(mPOS.getLinkedDevices().get(0).id) == null){
							mDisplayMode = DisplayMode.Event;
							}					
				}
				if (mDisplayMode != DisplayMode.Camera) {
					mChannelPreview = new POSChannelPreview(mChannelPreviewlayout);
					mChannelPreview.initView(mPOS);
				} else if (mDisplayMode == DisplayMode.Camera) {
					Device linked_device = DataManager.getInstance().getDevice(mPOS.getLinkedDevices().get(0).id);
					mChannelPreview = new CameraChannelPreview(mChannelPreviewlayout);
					mChannelPreview.initView(linked_device);
					if(mChild != null){
						((CameraChannelPreview) mChannelPreview).setDefaultStreamId(mChild.getDefaultStreamId());
					}else{
						((CameraChannelPreview) mChannelPreview).setDefaultStreamId(linked_device.getDefaultLive());
					}
				}
				
				
				// The title rules are the same as for cameras, using the POS's own ids and name.
				if (mPOS.getSourceId() != null
						&& mViewSelectionUserDefinedItem.getType() != DataManager.Type.Source) {
					Source source = DataManager.getInstance().getSource(
							mPOS.getSourceId());
					title = source.getId() + " " + source.getName() + " "
							+ mPOS.getDeviceId() + " " + mPOS.getName();
				} else {
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
	        			title = mPOS.getDeviceId() + " " + mPOS.getName();
	        		}else{
	        			title = mPOS.getId() + " " + mPOS.getName();
	        		}
				}

				channel_preview_title.setVisibility(View.VISIBLE);
				channel_preview_item.setOnClickListener(this);
				channel_preview_title.setText(title);
				JUtil.setTextEllipsizeToEnd(channel_preview_title);
			}
			// GoogleMap
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.GoogleMap) {
				GoogleMapView mGoogleMapView = (GoogleMapView) mElement;
				mChannelPreview = new GoogleMapChannelPreview(mChannelPreviewlayout);
				mChannelPreview.initView(mGoogleMapView);
				title = mGoogleMapView.getName();
				
				// Only a tracking map with a target changes the title. With no source, the target
				// is appended to the map name, so "Route" and target 7 "Truck" give "Route-7
				// Truck". With a source, the map name is replaced, giving "3 Site-12 Truck" with
				// deviceId 12.
				if(mGoogleMapView.getGoogleMapMode() == GoogleMapMode.Tracking && mGoogleMapView.getTrackingTarget()!= null){
					Element tracking_target_element = mGoogleMapView.getTrackingTarget();
					// For an Item target, the ids and name come from the item's parent, and the
					// item name is appended.
					if(tracking_target_element.getStructType() == Element.StructType.Item){
						Item item = (Item) tracking_target_element;
						if(tracking_target_element.getSourceId() != null){
		        			Source source = DataManager.getInstance().getSource(tracking_target_element.getSourceId());
		        			title = source.getId() + " " + source.getName();
		        			title += "-" + item.getParent().getDeviceId() + " " + item.getParent().getName() + " " + item.getName();
		        		}else{
		        			title += "-" + item.getParent().getId() + " " + item.getParent().getName() + " " + item.getName();
		        		}
					}else{
						if(tracking_target_element.getSourceId() != null){
		        			Source source = DataManager.getInstance().getSource(tracking_target_element.getSourceId());
		        			title = source.getId() + " " + source.getName();
		        			title += "-" + tracking_target_element.getDeviceId() + " " + tracking_target_element.getName();
		        		}else{
		        			title += "-" + tracking_target_element.getId() + " " + tracking_target_element.getName();
		        		}
					}
				}

				channel_preview_title.setVisibility(View.VISIBLE);
				channel_preview_item.setOnClickListener(this);
				channel_preview_title.setText(title);
				JUtil.setTextEllipsizeToEnd(channel_preview_title);
			}
			//Web Controller
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.WebController) {
				// Web controller cells show the controller name and accept taps.
				WebController mWebController = (WebController) mElement;
				mChannelPreview = new WebControllerChannelPreview(mChannelPreviewlayout);
				mChannelPreview.initView(mWebController);
				title = mWebController.getName();

				channel_preview_title.setVisibility(View.VISIBLE);
				channel_preview_item.setOnClickListener(this);
				channel_preview_title.setText(title);
				JUtil.setTextEllipsizeToEnd(channel_preview_title);
			}
			//TVWall Controller
			else if (mElement != null
					&& mElement.getStructType() == Element.StructType.TVWallController) {
				// TVWall cells show a title but clear the click listener, so taps do nothing.
				TVWallController mTVWallController = (TVWallController) mElement;
				mChannelPreview = new TVWallControllerChannelPreview(mChannelPreviewlayout);
				mChannelPreview.initView(mTVWallController);
				title = mTVWallController.getName();

				channel_preview_title.setVisibility(View.VISIBLE);
				channel_preview_item.setOnClickListener(null);
				channel_preview_title.setText(title);
				JUtil.setTextEllipsizeToEnd(channel_preview_title);
			}
			else {
				// Covers null elements and any struct type not handled above. These cells also get
				// a fixed background.
				showPlainPreview(mElement);
				channel_preview_item.setBackgroundResource(R.drawable.bg2x);
			}

		}
	}

	/**
	 * Edits the view's existing layout params object in place. A width or height that is not
	 * positive leaves that dimension unchanged, so (300, 0) sets only the width.
	 */
	public static void setSize(View v, int width, int heght) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (width > 0) {
			lp.width = width;
		}
		if (heght > 0) {
			lp.height = heght;
		}

	}
}
