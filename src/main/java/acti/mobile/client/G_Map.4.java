package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Door;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.POS;
import acti.data.struct.Park;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Reader;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import android.graphics.Bitmap;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map extends JActivity implements View.OnClickListener,OnActionFinishedListener,GoogleMap.OnMarkerClickListener,OnActionItemClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,View.OnKeyListener,TextWatcher,GlobalMenuListListener,LocationListener,GoogleMap.OnMyLocationChangeListener, NotificationSendedListener,OnMapReadyCallback,DialogFragmentReturnListener {
	/** Google Map Part **/
	private ArrayList<MarkerData> searchList;
	private int mapPage;
	/**
	 * Shadowed inside getOverViewToMap by local LatLng variables of the same name.
	 */
	private Double lng;
	/**Layer************/
	private List<HashMap<String, Object>> data;
	/**
	 * Markers grouped by identical coordinates. Cleared on every rebuild and filled through
	 * setSameGPSDialogData.
	 */
	private HashMap<LatLng,ArrayList<MarkerData>> sameGPSGroup;
	private boolean[] initFilter;
	/**Event State************/
	private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
	private ConcurrentHashMap<String,ConcurrentHashMap<String,String>> networkEvent;
	private ConcurrentHashMap<String,ConcurrentHashMap<String,String>> parkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String,TimeOutMsg>> parkTimeOutEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String,TimeOutMsg>> accessEvent;
	private ConcurrentHashMap<String, TimeOutMsg> plateEvent;
	/**Element store************/
	
	private HashMap<String,acti.data.struct.Element> ExtendedDeviceHashMap;
	private HashMap<String, acti.data.struct.Element> DeviceHashMap;
	private HashMap<String,Marker> deviceMarker;
	private HashMap<String,Marker> ExtendedMarker;
	private HashMap<String,Marker> POSMarker;
	private HashMap<String,Marker> PlateMarker;
	private HashMap<String,Boolean> recordStatus;
	private HashMap<String,Boolean> VideoLoss;
	
	/**
	 * One search and same-GPS entry per placed marker. markKey is the key used in the marker and
	 * element maps, and index is the position in the overview list.
	 */
	public class MarkerData{
		public LatLng node;
		public int index;
		public String name;
		public String type;
		public String markKey;
	}

	private class TimeOutMsg{
		String code;
		long time;
	}

	/**
	 * Rebuilds the map markers and the search list from the overview. The search list and same-GPS
	 * groups are cleared first, so when OverView is null or mapPage is not 3 they stay empty and
	 * nothing is placed. Each index i in OverView becomes the marker id string and
	 * MarkerData.index.
	 */
	public void getOverViewToMap(ArrayList<Element> OverView) {
		searchList.clear();
		sameGPSGroup.clear();
		
  		// initFilter slots as used here: 0 devices, 1 DI/DO and NetworkDIO, 2 Park and Station, 5
  		// Door and Reader, 6 POS, 7 LicensePlate and PlateCamera.
  		if (OverView != null && mapPage == 3) {
			for ( int i = 0 ; i < OverView.size() ; ++i ) {
				if ( OverView.get(i).getStructType() == StructType.Device && initFilter[0] ) {
					Device de = (Device) OverView.get(i);
					String sourceId = null ,deviceId = null ,sourceName = null ,channel = null;
					
					if (de.getSourceId()!= null) {
						sourceId = de.getSourceId();
						Source s = DataManager.getInstance().getSource(sourceId);
				        sourceName = s.getName();
				        channel = de.getDeviceId();
				        // Label example: source id "S1", name "Lobby", channel "2" gives "S1 Lobby
				        // 2", and with device name "Cam" the marker text is "S1 Lobby 2 Cam".
				        deviceId =  sourceId +" "+sourceName+" "+channel;
					} 
					else {
						sourceId = de.getId();
						deviceId = sourceId;
					}
					
					HashMap<String, Device>dvc = new HashMap<String, Device>();
					dvc = DataManager.getInstance().getDeviceConfig();				
					// Every device in OverView needs an entry in the device config, because the
					// lookup result is dereferenced directly. The coordinates must parse as
					// doubles once GPS is enabled.
					String latitude = checkPoint(dvc.get(de.getId()).getLatitude());
					String longitude = checkPoint(dvc.get(de.getId()).getLongitude());
	    			boolean GPSEnable = dvc.get(de.getId()).getGPSEnable();
	    			if (latitude!=null &&longitude!=null &&GPSEnable) {
						LatLng lng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						String Devicekey;
						// Under CMS or BKS the key gets a "Device:" prefix. The same key reads
						// devcieEvent, recordStatus and VideoLoss and stores into DeviceHashMap
						// and deviceMarker, so it must match how those maps are filled.
						if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS ||DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS ) {
							Devicekey = "Device:"+de.getId();
						}
						else {
							Devicekey = de.getId();
						}
						Marker marker;
						if (devcieEvent != null&& devcieEvent.get(Devicekey)!=null && devcieEvent.get(Devicekey).size()>0 ) {
	  						marker = makeMark(lng,String.valueOf(i),"DeviceEvent",deviceId +" "+ de.getName(),true);
	  						//set device record status
	  	  		    		if (recordStatus!= null && recordStatus.get(Devicekey) != null&& recordStatus.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("Device"), deviceId +" "+ de.getName(),true,"NetworkLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}else if (VideoLoss != null && VideoLoss.get(Devicekey) != null&& VideoLoss.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent"), deviceId +" "+ de.getName(),true,"VideoLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}
  					}
					else {
						// With no pending event the VideoLoss icon uses the plain "Device" image;
						// with an event it uses "DeviceEvent".
						marker = makeMark(lng,String.valueOf(i),String.valueOf(ServerType.Device),deviceId +" "+ de.getName(),true);
	  					//set device record status
	  	  		    		if (recordStatus!= null && recordStatus.get(Devicekey) != null&& recordStatus.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("Device"), deviceId +" "+ de.getName(),true,"NetworkLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}else if (VideoLoss != null && VideoLoss.get(Devicekey) != null&& VideoLoss.get(Devicekey)) {
	  	  		    			final Bitmap bitMap= convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null),MapIcon.getInstance().googleMapDeviceIcon("Device"), deviceId +" "+ de.getName(),true,"VideoLoss");
	  	  		    			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitMap));
	  	  		    		}
					}
					// A repeated key overwrites the element and marker here. The earlier marker
					// stays on the map and in searchList.
					DeviceHashMap.put(Devicekey, de);
					deviceMarker.put(Devicekey,marker);
				  	//search Record
					MarkerData md = new MarkerData();
					md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
					md.name = deviceId +" "+ de.getName();
					md.type = String.valueOf(ServerType.Device);
					md.index = i;	
					md.markKey = Devicekey;
					searchList.add(md);
					this.setSameGPSDialogData(md);
	    		}
			}
			else if (OverView.get(i).getStructType() == StructType.ExtendedDevice) {
				ExtendedDevice ed = (ExtendedDevice) OverView.get(i);
				HashMap ed_hashmap = new HashMap();
				ed_hashmap	= DataManager.getInstance().getExtendedDeviceConfig();				
				// Every extended device needs an entry in the extended device config; its type
				// decides both the filter slot and the icon.
				ExtendedDeviceType type = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getExtendedDeviceType();
				if ((type == ExtendedDeviceType.NetworkDIO && initFilter[1])|| (type == ExtendedDeviceType.Park && initFilter[2]) || 
						(type == ExtendedDeviceType.Door && initFilter[5]) || (type == ExtendedDeviceType.LicensePlate && initFilter[7])) {
					
		    		String latitude = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getLatitude();
	    			String longitude = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getLongitude();
	    			boolean GPSEnable = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getGPSEnable();
	    			String sourceId = null ,deviceId = null ,sourceName = null ;
					if (((ExtendedDevice)ed_hashmap.get(ed.getId())).getSourceId() != null) {
						sourceId = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getSourceId();
						Source s = DataManager.getInstance().getSource(sourceId);
				        sourceId = s.getId();
				        sourceName = s.getName();
				        deviceId = ((ExtendedDevice)ed_hashmap.get(ed.getId())).getDeviceId();
	         	        deviceId =  sourceId +" "+ sourceName+" "+ deviceId +" "+ OverView.get(i).getName();
					} 
					else {
		         	        deviceId = OverView.get(i).getId()+" "+ ed.getName();
					}
	    			
	    			if (latitude!=null &&longitude!=null &&GPSEnable) {
		    			// Devicekey is the icon category passed to makeMark; DevicePointkey is the
		    			// key in the element and marker maps.
		    			String Devicekey;
		    			//****set device Key **************
						if (type == ExtendedDeviceType.NetworkDIO) {
							Devicekey = "NetworkDIO";
						}
						else if (type == ExtendedDeviceType.Park) {
			    			Devicekey = "Park";
			    		}else if (type == ExtendedDeviceType.LicensePlate) {
			    			Devicekey = "LicensePlate";
			    		}
						else {
			    			Devicekey = "Door";
			    		}
		    			LatLng lng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		    			String DevicePointkey = ed.getId();
			    		if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
			    			DevicePointkey = "Device:"+DevicePointkey;
						}
			    		final Marker marker;
				    	marker = makeMark(lng,String.valueOf(i),Devicekey,deviceId,true);
				    	ExtendedDeviceHashMap.put(DevicePointkey, ed);
				    	// License plate markers go to PlateMarker, and every other extended device
				    	// marker goes to ExtendedMarker.
				    	if (type == ExtendedDeviceType.LicensePlate) {
			    			PlateMarker.put(DevicePointkey,marker);
			    		}
						else {
							ExtendedMarker.put(DevicePointkey,marker);
			    		}
	    				//list Recored
			    		MarkerData md = new MarkerData();
						md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
						md.name = deviceId;
						md.type = Devicekey;
						md.index = i;	
						md.markKey = DevicePointkey;
						searchList.add(md);
						this.setSameGPSDialogData(md);
	    			}
				}
			}
			else if (((OverView.get(i).getStructType())) == StructType.Item) {
				Item temp = (Item) OverView.get(i);
				if (((temp.getItemType() == ItemType.DI||temp.getItemType() == ItemType.DO) && initFilter[1])
						|| (temp.getItemType() == ItemType.Station && initFilter[2])
						|| (temp.getItemType() == ItemType.Reader && initFilter[5])
						|| (temp.getItemType() == ItemType.PlateCamera && initFilter[7])) {
					String latitude = temp.getLatitude();
					String longitude = temp.getLongitude();
					boolean GPSEnable = temp.getGPSEnable();
					ExtendedDevice ext  = temp.getParent();
					// Parsed before the type branches, so a DI or DO item also needs a numeric id
					// even though only Station, Reader and PlateCamera use io_Id.
					int io_Id = Integer.parseInt(temp.getId());
					String sourceId = null ,deviceId = null ,sourceName = null ;
					if (ext.getSourceId() != null) {
						sourceId = ext.getSourceId();
						Source s = DataManager.getInstance().getSource(sourceId);
				        sourceId = s.getId();
				        sourceName = s.getName();
				        deviceId = ext.getDeviceId();
	         	        deviceId =  sourceId +" "+ sourceName+" "+ deviceId +" "+ ext.getName()+" "+ temp.getName();
					} 
					else {
		         	        deviceId = ext.getId()+" " + ext.getName()+" "+ temp.getName();
					}
				    if (latitude!=null &&longitude!=null && GPSEnable) {
				    	LatLng lng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				    	ItemType type1 = temp.getItemType();
				    	String DevicePointkey = null , Devicekey = null ;
				    	//****set device Key **************
				    	if (type1 == ItemType.DI) {
				    		Devicekey = "NetworkDI";
				    		String port = ((DI)temp).getPort();
				    		// Example: parent id "5" and port "1" give "5input1", or
				    		// "Device:5input1" under CMS or BKS. DO uses "output" the same way, so
				    		// an input and an output on one port get distinct keys.
				    		DevicePointkey = ext.getId()+"input"+port;
				    		if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
				    			DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}else if (temp.getItemType() == ItemType.DO) {
			    			Devicekey = "NetworkDO";
			    			String port = ((DO)temp).getPort();
			    			DevicePointkey = ext.getId()+"output"+port;
			    			if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
			    				DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}
			    		else if (temp.getItemType() == ItemType.Station) {
			    			Devicekey = "Station";
			    			DevicePointkey = ext.getId()+"station"+io_Id;
		    				if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS ) {
		    					DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}
			    		else if (temp.getItemType() == ItemType.Reader) {
			    			Devicekey = "Reader";
			    			DevicePointkey = ext.getId()+"reader"+io_Id;
		    				if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
		    					DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}else if (temp.getItemType() == ItemType.PlateCamera) {
			    			Devicekey = "PlateCamera";
			    			DevicePointkey = ext.getId()+"PlateCamera"+io_Id;
		    				if (DataManager.getInstance().getProductInfo().getProduct() ==ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() ==ServerType.BKS) {
		    					DevicePointkey = "Device:"+DevicePointkey;
							}
			    		}
			    		
			    		final Marker marker;
			    		
				    	marker = makeMark(lng,String.valueOf(i),Devicekey,deviceId,true);
				    	// Items share ExtendedDeviceHashMap with whole extended devices, so values
				    	// may be either ExtendedDevice or Item.
				    	ExtendedDeviceHashMap.put(DevicePointkey, temp);
				    	if (type1 == ItemType.PlateCamera) {
			    			PlateMarker.put(DevicePointkey,marker);
			    		}
						else {
							ExtendedMarker.put(DevicePointkey,marker);
			    		}
				    	
				    	MarkerData md = new MarkerData();
						md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));											
						md.name = deviceId;
						md.type = Devicekey;
						md.markKey = DevicePointkey;
						md.index = i;	
						searchList.add(md);								
						this.setSameGPSDialogData(md);
		    		}
				}
			}
			else if (OverView.get(i).getStructType() == StructType.POS) {
				POS pos = (POS) OverView.get(i);
				HashMap pos_hashmap = new HashMap();
				pos_hashmap	= DataManager.getInstance().getPOSConfig();		
				// The POS filter is tested only after the config map is fetched. Every POS that
				// passes needs a config entry, because it is cast and dereferenced directly.
				if (!initFilter[6]) 
					continue;
			    String latitude =  ((POS)pos_hashmap.get(pos.getId())).getLatitude();
	    		String longitude = ((POS)pos_hashmap.get(pos.getId())).getLongitude();
	    		boolean GPSEnable = ((POS)pos_hashmap.get(pos.getId())).getGPSEnable();
	    		
			 	String sourceId = null ,deviceId = null ,sourceName = null ,channel = null;
			
				if (((POS)pos_hashmap.get(pos.getId())).getSourceId()!= null) {
					sourceId = ((POS)pos_hashmap.get(pos.getId())).getSourceId();
					Source s = DataManager.getInstance().getSource(sourceId);
					sourceId = s.getId();
			        sourceName = s.getName();
			        channel = ((POS)pos_hashmap.get(pos.getId())).getDeviceId();
			        deviceId =  sourceId + " " + sourceName + " " + channel+" "+OverView.get(i).getName();
				}
				else {
					sourceId = OverView.get(i).getId();
					deviceId = sourceId + " " + pos.getName();
				}
			
	    		if (latitude!=null && longitude!=null && GPSEnable) {
	    			LatLng lng = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));
	    			String IdentityKey;
	    			// makeMark's result is null-checked for the snippet, but the value is stored
	    			// in POSMarker either way.
	    			Marker mark = makeMark(lng,String.valueOf(i),"POS",deviceId,true);
	    			if (mark != null) {
						mark.setSnippet(deviceId);
					}
	    			// POS keys never get the "Device:" prefix, whatever the server type.
	    			IdentityKey = pos.getId();
	    			MarkerData md = new MarkerData();
					md.node = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
					md.name = deviceId;
					md.type = String.valueOf("POS");
					POSMarker.put(IdentityKey,mark);
					md.index = i;	
					md.markKey = IdentityKey;
					searchList.add(md);
					this.setSameGPSDialogData(md);
	    		}
			}
			}
			// These messages are sent only after every marker has been placed, so the marker maps
			// are complete by then. Message 9 is always sent; the others need non-empty event
			// maps, and park needs both parkEvent and parkTimeOutEvent.
			if (networkEvent!=null &&networkEvent.size()>0)
				this.sendMessage(8);
			this.sendMessage(9);
			if (parkEvent!=null && parkEvent.size()>0 && parkTimeOutEvent!=null && parkTimeOutEvent.size()>0)
				this.sendMessage(28);
			if (accessEvent!=null && accessEvent.size()>0)
				this.sendMessage(18);
			if (plateEvent!=null && plateEvent.size()>0)
				this.sendMessage(32);
			// Called last so the list is built from the fully filled searchList.
			this.reflashSearchList();
  		}
	}
}
