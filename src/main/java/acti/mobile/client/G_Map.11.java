package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.GlobalMenuFactory;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.zendeza.data.MapIcon;
import com.zendeza.data.UrlManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map extends JActivity implements View.OnClickListener,
		OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
		OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
		View.OnKeyListener, TextWatcher, GlobalMenuListListener,
		LocationListener, GoogleMap.OnMyLocationChangeListener,
		NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

	public class MarkerData {
		public String name;
		public String type;
		public LatLng node;
		public int index;
		public String markKey;
	}

	private HashMap<String, Element> DeviceHashMap;
	private HashMap<String, Marker> SourceMarker;
	private HashMap<String, LatLng> SourcePositionData;
	private HashMap<String, Marker> deviceMarker;
	private HashMap<String, String> SourcePositionState;

	private HashMap<String, SitesListData> noGPSDataMap;
	private String noGPSDataKey;
	private Iterator<String> noGPSDataKeySet;

	private Bundle bundle;
	private boolean canAction;
	private boolean ismyplace;
	private LatLng latLng;
	private HashMap<LatLng, ArrayList<MarkerData>> sameGPSGroup;
	private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent;
	private List<HashMap<String, Object>> data;
	private GoogleMap mapV2;
	private SiteDBHelper helper;
	private int mapPage;
	private ArrayList<MarkerData> searchList;
	private Object cEventList;
	private HashMap<String, Boolean> recordStatus;
	private HashMap<String, Boolean> cameraDiskWriteFailure;
	private HashMap<String, Boolean> VideoLoss;
	private String versionName;
	private Marker searchMarker;
	private Object canActionLock;

	/**
	 * Keeps only the latest fix. ismyplace is set on the first fix and is never cleared here.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		latLng = new LatLng(latitude, longitude);
		if (!this.ismyplace) {
			this.ismyplace = true;
		}
	}

	@Override
	public void onItemClick(int id) {

		if (id == GlobalMenuFactory.List) {
			// canAction is cleared after either branch, so a repeated List click does nothing
			// until the flag is set again.
			synchronized (canActionLock) {
				if(canAction)
					clickChangeMode();

				canAction = false;
			}

		} else if (id == GlobalMenuFactory.Push_Video) {
			String SourceId = getIntent().getStringExtra("SourceId");

			// A given source id always opens push video; otherwise the registration level decides
			if (SourceId != null || DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2) {
				Intent intent = new Intent(G_Map.this, PushVideo.class);
				intent.putExtra("SourceId", SourceId);
				startActivity(intent);
			}
		} else if (id == GlobalMenuFactory.Site_Filter) {
			// no action for the site filter on the map
		} else if (id == GlobalMenuFactory.Site_Refresh) {
			refreshSite();
		} else if (id == GlobalMenuFactory.Version) {
			showErrorMessage(getString(R.string.VersionInfoStr), getString(R.string.VersionMsgStr) + " " + versionName, null);
		} else if(id == GlobalMenuFactory.Filter) {
            sendMessage(30);
		} else if (id == GlobalMenuFactory.Send_To_TV_Wall) {
            getTvWallSettingXml();
        }
	}

	/**
	 * True when any value is neither "400" nor "102". An empty map gives false, and a null value
	 * throws.
	 */
	private boolean isExtendedDeviceOn(ConcurrentHashMap<String, String> DeviceEventList) {
		Iterator<String> iter = DeviceEventList.keySet().iterator();
		while (iter.hasNext()) {
			String type = iter.next();
			String mstatenotice = DeviceEventList.get(type);

			if (mstatenotice.equals("400") || mstatenotice.equals("102")) {
				continue;
			}
			return true;
		}
		return false;
	}

	// True as soon as one of the listed time-out codes is present
	private boolean isExtendedDeviceOn_TimeOutEvent(ConcurrentHashMap<String, TimeOutMsg> DeviceEventList) {
		// An empty map gives false. A null entry or code throws.
		Iterator<String> iter = DeviceEventList.keySet().iterator();
		while (iter.hasNext()) {
			String type = iter.next();
			String mstatenotice = DeviceEventList.get(type).code;

			if (mstatenotice.equals("101") || mstatenotice.equals("1101") || mstatenotice.equals("1102")
					|| mstatenotice.equals("1103") || mstatenotice.equals("1104") || mstatenotice.equals("1105")
					|| mstatenotice.equals("1106") || mstatenotice.equals("1107") || mstatenotice.equals("1108")
					|| mstatenotice.equals("1200") || mstatenotice.equals("1202") || mstatenotice.equals("1203")
					|| mstatenotice.equals("1004") || mstatenotice.equals("1005")) {
				return true;
			}
		}
		return false;
	}

	private class TimeOutMsg {
		long time;
		String code;
	}


	/**
	 * Returns the text unchanged if it parses as a double, otherwise null. Text such as "NaN",
	 * "Infinity" or numbers with surrounding spaces also pass.
	 */
	private String checkPoint(String target) {

		try {
			if (target != null)
				Double.valueOf(Double.parseDouble(target));
		} catch (Exception e) {
			target = null;
		}
		return target;
	}

	/**
	 * Groups markers by exact LatLng value. Adding the same entry twice gives two entries in the
	 * group.
	 */
	private void setSameGPSDialogData(MarkerData markerData) {
		if (sameGPSGroup.get(markerData.node) != null) {
			ArrayList<MarkerData> newMappPoingWidth = new ArrayList<MarkerData>();
			newMappPoingWidth = sameGPSGroup.get(markerData.node);
			newMappPoingWidth.add(markerData);
			sameGPSGroup.put(markerData.node, newMappPoingWidth);

		} else {
			ArrayList<MarkerData> newMappPoingWidth = new ArrayList<MarkerData>();
			newMappPoingWidth.add(markerData);
			sameGPSGroup.put(markerData.node, newMappPoingWidth);

		}
	}
	/**
	 * Does nothing unless the source has a marker and mapPage is 2. Only type "A" moves the
	 * marker. Any other non-null type only redraws the icon with the "GPS" remark, and a null type
	 * changes nothing.
	 */
	private void changeSourcePosition(String id, LatLng node, String latlng_type) {
		if (!SourceMarker.containsKey(id) || mapPage != 2) {
			return;
		}


		Marker marker = SourceMarker.get(id);
		String source_name = DataManager.getInstance().getSource(id).getName();


		if (marker != null) {

			if (!marker.getPosition().equals(node)) {
				if (latlng_type != null) {
					if (latlng_type.equals("A")) {
						// The icon is rebuilt only when the stored type changes, so repeated
						// updates of the same type skip the inflate and bitmap work.
						if (SourcePositionState != null && SourcePositionState.get(id) != null) {
							if (!SourcePositionState.get(id).equals(latlng_type)) {
								SourcePositionState.put(id, latlng_type);
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true,null)));
							}

						} else if (SourcePositionState != null && SourcePositionState.get(id) == null) {
							SourcePositionState.put(id, latlng_type);
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true,null)));
						}

						marker.setPosition(node);
						boolean canSearch = false;
						for (int i = 0; i < searchList.size(); i++) {
							if (searchList.get(i).name.equals(id + " " + source_name)) {

								searchList.get(i).node = node;
								canSearch = true;
							}
							if (canSearch)
								break;
						}
						if (searchMarker != null && searchMarker.getTitle().equals(id + " " + source_name)) {
							searchMarker.setPosition(node);
							mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(node, mapV2.getCameraPosition().zoom));
						}

						// The group is looked up by the old position, so SourcePositionData must
						// be updated only after the entry has moved.
						ArrayList<MarkerData> adapter_data = sameGPSGroup.get(SourcePositionData.get(id + " " + source_name));
						if (adapter_data != null) {

							for (int i = 0; i < adapter_data.size(); i++) {
								if (adapter_data.get(i).name.equals(id + " " + source_name)) {
									MarkerData d = adapter_data.get(i);
									d.node = node;
									// The entry is added to the group of the new position before
									// it is removed by index from the old one, so the index i
									// still points at it.
									setSameGPSDialogData(d);

									sameGPSGroup.get(SourcePositionData.get(id + " " + source_name)).remove(i);

									SourcePositionData.put(id + " " + source_name, node);
									break;
								}
							}
						}

						Source source = DataManager.getInstance().getSource(id);
						source.setLatitude(String.valueOf(node.latitude));
						source.setLongitude(String.valueOf(node.longitude));
					} else {
						if (SourcePositionState != null && SourcePositionState.get(id) != null) {
							if (!SourcePositionState.get(id).equals(latlng_type)) {
								SourcePositionState.put(id, latlng_type);
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true, "GPS")));
							}

						} else if (SourcePositionState != null && SourcePositionState.get(id) == null) {
							SourcePositionState.put(id, latlng_type);
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), R.drawable.marker_map_source2x, id + " " + source_name, true, "GPS")));
						}
					}

				}
			}
		}
	}

	/**
	 * Converts NMEA ddmm.mmmm values to decimal degrees, e.g. 2503.6319 gives 25 + 3.6319 / 60 =
	 * 25.06053. source needs at least two entries, and NS and WE must not be null.
	 */
	private double[] changeNMEAToWGS84(double source[], String NS, String WE) {
		double d[] = new double[2];
		double source0 = source[0] / 100;
		d[0] = (int) source0;
		d[0] = d[0] + ((source0 - d[0]) * 100) / 60;
		if (NS.equals("S"))
			d[0] = d[0] * -1;
		double source1 = source[1] / 100;
		d[1] = (int) source1;
		d[1] = d[1] + ((source1 - d[1]) * 100) / 60;

		if (WE.equals("W"))
			d[1] = d[1] * -1;

		return d;
	}
	/**
	 * The value named lon holds the latitude and lat holds the longitude, and they go back in that
	 * order. Each is negated only when positive, so an already negative value is never flipped
	 * back.
	 */
	private LatLng checklatlon(LatLng latlng, String N, String W) {
		Double lon = (latlng.latitude);
		Double lat = (latlng.longitude);
		if (W != null) {
			if (W.equals("W") && lon > 0) {
				lon = lon * -1;
			}
		}
		if (N != null) {
			if (N.equals("S") && lat > 0) {
				lat = lat * -1;
			}
		}
		LatLng point = new LatLng(lon, lat);
		return point;
	}

	/**
	 * Handles one key per call. Does nothing once the iterator is exhausted.
	 */
	private void getNextNoGPSData() {
		if (noGPSDataKeySet.hasNext()) {
			noGPSDataKey = noGPSDataKeySet.next();
			ProductInfo.ServerType type = ProductInfo.ServerType.getType(noGPSDataMap.get(noGPSDataKey).type_id);
			Log.e("mapdebug", "isSSL:" + noGPSDataMap.get(noGPSDataKey).isSSL);
			// The SSL flag is global and is set before the parser call so that the parser uses
			// this site's setting.
			UrlManager.UseSSLConnection = noGPSDataMap.get(noGPSDataKey).isSSL;

			if (type == ProductInfo.ServerType.Device || type == ProductInfo.ServerType.Cam) {
				DeviceGPSParser(noGPSDataMap.get(noGPSDataKey).LoginHost, noGPSDataMap.get(noGPSDataKey).LoginPort, noGPSDataMap.get(noGPSDataKey).LoginAccount,
						noGPSDataMap.get(noGPSDataKey).LoginPassword);
			} else if (type == ProductInfo.ServerType.VideoServer) {
				SiteDBHelper sHelper = new SiteDBHelper(this);
				Cursor c = sHelper.selectWithJoin(noGPSDataMap.get(noGPSDataKey).SITE_ID);
				String deviceServer = null;
				if (c.getCount() > 0) {
					c.moveToPosition(0);
					deviceServer = c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3]));
				}
				// The cursor is closed before its helper. A video server without a device server
				// row is skipped without any parser call.
				c.close();
				sHelper.close();
				if(deviceServer != null)
					DeviceGPSParser(noGPSDataMap.get(noGPSDataKey).LoginHost, noGPSDataMap.get(noGPSDataKey).LoginPort, noGPSDataMap.get(noGPSDataKey).LoginAccount,
							noGPSDataMap.get(noGPSDataKey).LoginPassword, deviceServer);
			} else {
				ServerGPSParser(noGPSDataMap.get(noGPSDataKey).LoginHost, noGPSDataMap.get(noGPSDataKey).LoginPort,
						noGPSDataMap.get(noGPSDataKey).LoginAccount, noGPSDataMap.get(noGPSDataKey).LoginPassword);
			}
		}

	}

	/**
	 * Keeps one ordered list of event values per element. Message 20 goes out when the list
	 * becomes non-empty, and message 21 goes out when it empties. A null action is ignored.
	 */
	public synchronized void changeEventlist(String element_id, String v, String action, boolean TimeOutEvent) {

		if (action == null)
			return;
		if (cEventList == null)
			cEventList = new Object();

		synchronized (cEventList) {
			if (devcieEvent.get(element_id) != null) {
				ArrayList<String> Value = new ArrayList<String>();
				Value = devcieEvent.get(element_id);
				if (action.equals("off") && Value.size() > 0) {
					for (int i = 0; i < Value.size(); i++) {
						if (Value.get(i).equals(v)) {
							Value.remove(i);
							devcieEvent.put(element_id, Value);
							break;
						}
					}
					// The removal message goes out only when no "Camera" notification is pending
					// for this element. NetworkLoss takes precedence over VideoLoss as the loss
					// type.
					if (Value.size() == 0 && (((notifacationEvent.get("Camera") == null) || (notifacationEvent.get("Camera") != null && notifacationEvent.get("Camera").get(element_id) == null)))) {

						Bundle b = new Bundle();
						b.putString("DeviceRemoveKey", element_id);
						if(recordStatus.get(element_id) != null && recordStatus.get(element_id)) {
							b.putString("lossType", "NetworkLoss");
						} else {
							if(VideoLoss.get(element_id) != null && VideoLoss.get(element_id)) {
								b.putString("lossType", "VideoLoss");
							}
						}

						sendMessage(21, b);
					}
					// Time-out entries are dropped only for time-out events, and only the entry
					// keyed by v.
					if (TimeOutEvent && deviceTimeOutEvent != null && deviceTimeOutEvent.get(element_id) != null) {
						ConcurrentHashMap<String, TimeOutMsg> newMappPoingWidth = new ConcurrentHashMap<String, TimeOutMsg>();
						newMappPoingWidth = deviceTimeOutEvent.get(element_id);
						newMappPoingWidth.remove(v);
						deviceTimeOutEvent.put(element_id, newMappPoingWidth);
					}

				} else if (action.equals("on")) {

					// Moves an existing v to the end instead of adding a duplicate. A list that
					// already had entries sends no new message 20.
					for (int i = 0; i < Value.size(); i++) {
						if (Value.get(i).equals(v)) {
							Value.remove(i);
							break;
						}
					}
					Value.add(v);
					if (Value.size() == 1) {

						devcieEvent.put(element_id, Value);
						Bundle b = new Bundle();
						b.putString("src", element_id);
						sendMessage(20, b);
					}
				}

			} else {
				// An "off" for an element with no list is ignored.
				if (action.equals("on")) {
					ArrayList<String> Value = new ArrayList<String>();
					Value.add(v);
					devcieEvent.put(element_id, Value);
					Bundle b = new Bundle();
					b.putString("src", element_id);
					sendMessage(20, b);

				}

			}
		}

	}

	/**
	 * Redraws the marker when cleanEvent is set or the element has at least one event. The source
	 * returned for a source id is used without a null check.
	 */
	public void drawDeviceEvent(
			ConcurrentHashMap<String, ArrayList<String>> devcieEvent,
			String src, boolean cleanEvent) {
		if (DeviceHashMap.get(src) == null)
			return;
		ArrayList<String> DeviceEvent = null;
		if (devcieEvent != null)
			DeviceEvent = devcieEvent.get(src);

		if ((DeviceEvent != null && DeviceEvent.size() > 0 && !cleanEvent)
				|| cleanEvent) {

			int icon = MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent");

			String Title = "";
			String source_name = "";
			if (DeviceHashMap.get(src).getSourceId() != null) {
				Source source = DataManager.getInstance().getSource(DeviceHashMap.get(src).getSourceId());
				source_name = source.getName();
				Title += DeviceHashMap.get(src).getSourceId() + " "
						+ source_name + " " + DeviceHashMap.get(src).getDeviceId();

			} else {
				Title += DeviceHashMap.get(src).getId();
			}
			Title += " " + DeviceHashMap.get(src).getName();
			if (deviceMarker != null && deviceMarker.get(src) != null) {
				// Priority is NetworkLoss, then VideoLoss, then DiskWriteFailure. VideoLoss keeps
				// the event icon, and the other two switch to the plain device icon.
				String remark = null;
				if(recordStatus != null && recordStatus.get(src) != null && recordStatus.get(src)) {
					icon = MapIcon.getInstance().googleMapDeviceIcon("Device");
					remark = "NetworkLoss";
				} else if(VideoLoss != null && VideoLoss.get(src) != null && VideoLoss.get(src)) {
					remark = "VideoLoss";
				} else if(cameraDiskWriteFailure != null && cameraDiskWriteFailure.get(src) != null && cameraDiskWriteFailure.get(src)) {
					icon = MapIcon.getInstance().googleMapDeviceIcon("Device");
					remark = "DiskWriteFailure";
				}

				deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), icon, Title, true, remark)));
			}
		}
	}

	/**
	 * If the source lookup returns null, the title holds only " " and the name.
	 */
	private void removeDeviceEvent(String src, String videoLoss) {
		if (deviceMarker != null && deviceMarker.get(src) != null) {
			String Title = "";
			String source_name = "";
			if (DeviceHashMap.get(src).getSourceId() != null) {
				if (DataManager.getInstance().getSource(DeviceHashMap.get(src).getSourceId()) != null) {
					Source source = DataManager.getInstance().getSource(DeviceHashMap.get(src).getSourceId());
					source_name = source.getName();
					Title += DeviceHashMap.get(src).getSourceId() + " "
							+ source_name + " "
							+ DeviceHashMap.get(src).getDeviceId();
				}
			} else {
				Title += DeviceHashMap.get(src).getId();
			}
			Title += " " + DeviceHashMap.get(src).getName();
				if (devcieEvent != null && devcieEvent.get(src) != null && devcieEvent.get(src).size() > 0) {
					// The event list is dropped only for a non-null remark other than "VideoLoss".
					// A null remark or "VideoLoss" keeps the event icon.
					if(videoLoss != null && !videoLoss.equals("VideoLoss")) {
						devcieEvent.remove(src);
						deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon("Device"), Title, true, videoLoss)));
					} else {
						deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon("DeviceEvent"), Title, true, videoLoss)));
					}

				} else {
					deviceMarker.get(src).setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), MapIcon.getInstance().googleMapDeviceIcon("Device"), Title, true, videoLoss)));
				}

		}
	}

}
