package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.XmlHandler;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener,
		GoogleMap.OnMarkerClickListener, OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
		View.OnKeyListener, TextWatcher, GlobalMenuListListener, LocationListener, GoogleMap.OnMyLocationChangeListener,
		NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

	private ConcurrentHashMap<String, ArrayList<String>> devcieEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
	private ConcurrentHashMap<String, TimeOutMsg> plateEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
	private ConcurrentHashMap<String, TimeOutMsg> posEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> deviceTimeOutEvent;
	private HashMap<String, Element> ExtendedDeviceHashMap;
	private HashMap<String, Marker> pressMarker;
	private HashMap<String, Marker> SourceMarker;
	private HashMap<String, Marker> NotifiyMarker;
	private HashMap<String, String> SourceEvent;
	private HashMap<String, String> notifyEvent;
	private HashMap<String, Boolean> recordStatus;
	private HashMap<String, Boolean> VideoLoss;
	private XmlHandler messageHandler;
	private View search_view;
	private RelativeLayout dropDownLaout;
	private ListView searchDropDownList;
	private int filterResultSize;
	private InputMethodManager keyboardManager;
	private Bundle bundle;
	private List<HashMap<String, Object>> data;
	public class MarkerData {
		public LatLng node;
		public String name;
		public String type;
		public String markKey;
		public int index;
	}

	/**
	 * time is a System.currentTimeMillis() stamp. code is the status string the timeout checks
	 * compare against.
	 */
	private class TimeOutMsg {
		long time;
		String code;
	}

	private class ViewHolder {
		TextView markName;
		ImageView markerIcon;
	}

	// Periodically expires stale event entries and asks the UI to update the affected markers.
	public class CheckIconTimeOut implements Runnable {

		public void run() {
			// The pass runs every 4 s and expires entries 5 s or older. An entry stamped at 0 s
			// that is checked at 4.9 s is kept, then expired at 8.9 s, so entries live up to about
			// 9 s.
			while (messageHandler.isRunning()) {
				try {
					Thread.sleep(4 * 1000);
				} catch (InterruptedException e1) {
					// An interrupt is only logged. The loop ends solely when messageHandler stops
					// running.
					e1.printStackTrace();
				}
				if (deviceTimeOutEvent != null) {
					for (String EventKey : deviceTimeOutEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = new ConcurrentHashMap<String, TimeOutMsg>();
						TimeOutEvent = deviceTimeOutEvent.get(EventKey);
						String AccessKey = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						while (itTimeOutEvent.hasNext()) {
							AccessKey = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(AccessKey).time;
							// Expired entries are passed to changeEventlist with "off". This loop
							// does not remove them itself.
							if (System.currentTimeMillis() - timeOutTime >= 5 * 1000) {
								changeEventlist(EventKey, AccessKey, "off", true);
							}
						}
					}
				}

				if (parkTimeOutEvent != null) {
					for (String key : parkTimeOutEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = parkTimeOutEvent.get(key);
						String AccessKey = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						while (itTimeOutEvent.hasNext()) {
							AccessKey = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(AccessKey).time;
							if (System.currentTimeMillis() - timeOutTime >= 5 * 1000) {
								// Removing from a ConcurrentHashMap while iterating its key set
								// does not throw. The iterator is weakly consistent.
								parkTimeOutEvent.get(key).remove(AccessKey);
								// A per-entry marker is keyed by outer key + inner key, for
								// example "A" + "7" gives "A7". The bare outer key names the group
								// marker.
								if (pressMarker.get(key + AccessKey) != null) {
									Bundle bundle = new Bundle();
									bundle.putString("removieKey", key + AccessKey);
									sendMessage(19, bundle);
								}
							}
							// This runs after each inner key. Once the map is empty, removal of
							// the group marker is requested.
							if (parkTimeOutEvent.get(key).size() == 0) {
								if (pressMarker.get(key) != null) {
									Bundle bundle = new Bundle();
									bundle.putString("removieKey", key);
									sendMessage(19, bundle);
								}
							}
						}
					}
				}
				if (accessEvent != null) {
					for (String EventKey : accessEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = new ConcurrentHashMap<String, TimeOutMsg>();
						TimeOutEvent = accessEvent.get(EventKey);
						String AccessKey = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						String currentAPStatus = null;
						// The "status" entry holds the access point's current status in its code
						// field. It is not an event of its own.
						if (TimeOutEvent.get("status") != null) {
							currentAPStatus = TimeOutEvent.get("status").code;
						}
						while (itTimeOutEvent.hasNext()) {
							AccessKey = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(AccessKey).time;
							// && binds tighter than ||, so this reads (status is "1005" or "1003"
							// and the key is not "status") or (no status and the entry is 5 s
							// old). Under those two codes every non-status entry is dropped at
							// once, whatever its age. Under any other status code nothing expires
							// here.
							if ((currentAPStatus != null && (currentAPStatus.equals("1005") || currentAPStatus.equals("1003")) && !AccessKey.equals("status"))
									|| currentAPStatus == null && System.currentTimeMillis() - timeOutTime >= 5 * 1000) {

								accessEvent.get(EventKey).remove(AccessKey);
								if (pressMarker.get(EventKey + AccessKey) != null) {
									Bundle bundle = new Bundle();
									bundle.putString("removieKey", EventKey + AccessKey);
									sendMessage(19, bundle);
								}
							}
						}
						// Under status "1005" or "1003" the group marker removal is requested on
						// every pass, even when pressMarker holds no marker for it. Without a
						// status entry it is requested only once the map is empty and the marker
						// exists.
						if (currentAPStatus != null && (currentAPStatus.equals("1005") || currentAPStatus.equals("1003")) || currentAPStatus == null && accessEvent.get(EventKey).size() == 0 && pressMarker.get(EventKey) != null) {
							Bundle bundle = new Bundle();
							bundle.putString("removieKey", EventKey);
							sendMessage(19, bundle);
						}
					}
					Thread.yield();
				}

				if (posEvent != null) {
					for (String key : posEvent.keySet()) {
						TimeOutMsg t = posEvent.get(key);
						// Codes "1002" and "1003" never time out here. Other entries stay in
						// posEvent, so message 27 repeats on every pass until their time or code
						// changes.
						if (System.currentTimeMillis() - t.time >= 5 * 1000 && !t.code.equals("1002") && !t.code.equals("1003")) {
							Bundle bundle = new Bundle();
							bundle.putString("src", key);
							bundle.putString("code", "0000");
							sendMessage(27, bundle);
						}
					}
				}
				if (plateEvent != null) {
					for (String key : plateEvent.keySet()) {
						TimeOutMsg t = plateEvent.get(key);
						// Plate codes "4" and "5" never time out. The others re-send message 32 on
						// each pass while the entry stays unchanged.
						if (System.currentTimeMillis() - t.time >= 5 * 1000 && !t.code.equals("4") && !t.code.equals("5")) {
							Bundle bundle = new Bundle();
							bundle.putString("src", key);
							bundle.putString("code", "0000");
							sendMessage(32, bundle);
						}
					}
				}
				if (notifacationEvent != null) {
					for (String notify : notifacationEvent.keySet()) {
						ConcurrentHashMap<String, TimeOutMsg> TimeOutEvent = new ConcurrentHashMap<String, TimeOutMsg>();
						TimeOutEvent = notifacationEvent.get(notify);
						String Key = "";
						Iterator<String> itTimeOutEvent = TimeOutEvent.keySet().iterator();
						long timeOutTime = 0;
						while (itTimeOutEvent.hasNext()) {
							Key = itTimeOutEvent.next();
							timeOutTime = TimeOutEvent.get(Key).time;
							if (System.currentTimeMillis() - timeOutTime >= 5 * 1000) {
								if (notify.equals("Camera")) {
									String DeviceRemoveKey;
									// CMS and BKS servers key devices as "Device:" + id. Other
									// products use the bare id.
									if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
										DeviceRemoveKey = "Device:" + Key;
									} else {
										DeviceRemoveKey = Key;
									}
									// Camera removal is requested only when the device has no
									// pending device events. recordStatus is checked before
									// VideoLoss. When neither is true, no lossType is set.
									if (devcieEvent.get(DeviceRemoveKey) == null || devcieEvent.get(DeviceRemoveKey).size() == 0) {
										Bundle bundle = new Bundle();
										bundle.putString("DeviceRemoveKey", DeviceRemoveKey);
										if (recordStatus.get(DeviceRemoveKey) != null && recordStatus.get(DeviceRemoveKey)) {
											bundle.putString("lossType", "NetworkLoss");
										} else if (VideoLoss.get(DeviceRemoveKey) != null && VideoLoss.get(DeviceRemoveKey)) {
											bundle.putString("lossType", "VideoLoss");
										}
										sendMessage(21, bundle);
									}
									// The camera entry is dropped whether or not the message was
									// sent.
									notifacationEvent.get("Camera").remove(Key);
								} else if (notify.equals("Source")) {
									notifacationEvent.get("Source").remove(Key);
									if (SourceMarker.get(Key) != null) {
										Bundle bundle = new Bundle();
										bundle.putString("src", Key);
										if (SourceEvent != null) {
											// "DiskAvailable" and "NetworkRecovery" are never sent
											// as the type. The bundle then carries no "type" key.
											if (SourceEvent.get(Key) != null && !SourceEvent.get(Key).equals("DiskAvailable") && !SourceEvent.get(Key).equals("NetworkRecovery"))
												bundle.putString("type", SourceEvent.get(Key));
										}
										bundle.putBoolean("isNotifyOn", false);
										bundle.putBoolean("removieEvent", true);
										sendMessage(23, bundle);
									}
								} else if (notify.equals("ExtendedDevice")) {

									String sensorName = notifyEvent.get(Key);
									String eventKey;
									String source;
									// Key is either "source" or "source,event". For example,
									// "cam1,door" gives source "cam1" and event "door". Parts
									// after a second comma are ignored.
									if (!Key.contains(",")) {
										source = Key;
										eventKey = null;
									} else {
										String[] parm = Key.split(",");
										source = parm[0];
										eventKey = parm[1];
									}
									if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
										source = "Device:" + source;
									}
									if (ExtendedDeviceHashMap.get(source + sensorName) != null || ExtendedDeviceHashMap.get(source) != null) {
										// Sensor names are matched by substring, and the
										// input/output/NetworkDIO test comes first. A name
										// matching both groups is therefore treated as network.
										// Either branch stores status "102" under "notify_" +
										// sensorName.
										if (sensorName != null && (sensorName.contains("input") || sensorName.contains("output") || sensorName.contains("NetworkDIO"))) {
											if (networkEvent.get(source) == null) {
												ConcurrentHashMap<String, String> e = new ConcurrentHashMap<String, String>();
												e.put("notify_" + sensorName, "102");
												networkEvent.put(source, e);
											} else {
												ConcurrentHashMap<String, String> e = new ConcurrentHashMap<String, String>();
												e = networkEvent.get(source);
												e.put("notify_" + sensorName, "102");
												networkEvent.put(source, e);
											}
											TimeOutEvent.remove(Key);
											notifyEvent.remove(Key);
											sendMessage(8);
										} else if (sensorName != null && (sensorName.contains("station") || sensorName.contains("Park"))) {
											if (parkEvent.get(source) == null) {
												ConcurrentHashMap<String, String> e = new ConcurrentHashMap<String, String>();
												e.put("notify_" + sensorName, "102");
												parkEvent.put(source, e);
											} else {
												ConcurrentHashMap<String, String> e = new ConcurrentHashMap<String, String>();
												e = parkEvent.get(source);
												e.put("notify_" + sensorName, "102");
												parkEvent.put(source, e);
											}
											TimeOutEvent.remove(Key);
											notifyEvent.remove(Key);
											sendMessage(9);
										} else {
											TimeOutEvent.remove(Key);
										}
									}

									// TimeOutEvent is this same "ExtendedDevice" map, so this also
									// drops entries that matched no marker or sensor type.
									notifacationEvent.get("ExtendedDevice").remove(Key);
								} else if (notify.equals("Notify")) {
									// The marker leaves both the map and NotifiyMarker. The
									// "Notify" timeout entry itself stays.
									if (NotifiyMarker.get(Key) != null) {
										NotifiyMarker.get(Key).remove();
										NotifiyMarker.remove(Key);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public class MyAdapter extends BaseAdapter implements Filterable {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Only node, name and type are copied. markKey and index keep their defaults, null and
			// 0.
			MarkerData nearBy = new MarkerData();
			nearBy.node = data.get(position).node;
			nearBy.name = data.get(position).name;
			nearBy.type = data.get(position).type;
			return nearBy;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.google_map_serach_list_item, null);
				holder = new ViewHolder();
				holder.markName = (TextView) convertView.findViewById(R.id.ServerNameCellTitleStr);
				holder.markerIcon = (ImageView) convertView.findViewById(R.id.SiteTypeImg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.markName.setText(data.get(position).name + "　");
			int imgRes = MapIcon.getInstance().googleMapSearchListIcon(data.get(position).type);
			holder.markerIcon.setImageResource(imgRes);
			JUtil.setTextEllipsizeToEnd(holder.markName);

			// Returning false leaves the touch to the list, so item clicks still fire after the
			// keyboard closes.
			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (keyboardManager != null) {
							if (keyboardManager.isActive()) {
								sendMessageCloseKeyboard();
							}
						}
					}
					return false;
				}
			});
			
			return convertView;
		}

		private ArrayList<MarkerData> data;
		private ArrayList<MarkerData> filterData;
		private Context context;

		public MyAdapter(Context context, ArrayList<MarkerData> data) {
			super();
			this.data = data;
			this.context = context;
		}

		@Override
		public Filter getFilter() {
			return new MyFilter();
		}

		private class MyFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// The first filter call snapshots the list this adapter was built with. Later
				// filters always search that snapshot, while data is swapped for each result list.
				if (filterData == null) {
					filterData = new ArrayList<MarkerData>(data);
				}
				if (constraint == null || constraint.length() == 0) {
					// no filter: keep every entry
					ArrayList<MarkerData> filteredData = new ArrayList<MarkerData>();
					for (int i = 0; i < filterData.size(); i++) {
						filteredData.add(filterData.get(i));
					}
					filterResults.values = filteredData;
					filterResults.count = filteredData.size();
				} else {
					ArrayList<MarkerData> filteredData = new ArrayList<MarkerData>();

					// Names are matched case-insensitively by substring. "gate" matches "North
					// Gate 2". Null entries are skipped.
					String constraintStr = constraint.toString().toLowerCase();
					for (int i = 0; i < filterData.size(); i++) {

						MarkerData data = filterData.get(i);
						if (data != null) {
							String dataStr = (String) data.name;
							int nameCount = dataStr.split(" ").length;
							dataStr = dataStr.toLowerCase();
							int indexOf = dataStr.indexOf(constraintStr);
							if (indexOf != -1) {
								filteredData.add(filterData.get(i));
							}
						}
					}
					filterResults.values = filteredData;
					filterResults.count = filteredData.size();

				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// The drop-down is only made visible while the search view is showing. An empty
				// result hides it and invalidates the list.
				if (filterResults.count > 0) {
					if (search_view.getVisibility() == View.VISIBLE) {
						if (searchDropDownList.getVisibility() == View.INVISIBLE) {
							searchDropDownList.setVisibility(View.VISIBLE);
						}
						if (dropDownLaout.getVisibility() == View.INVISIBLE) {
							dropDownLaout.setVisibility(View.VISIBLE);
						}
					}
					dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
					filterResultSize = filterResults.count;
					data = (ArrayList<MarkerData>) filterResults.values;
					notifyDataSetChanged();
				} else {
					filterResultSize = 0;
					dropDownLaout.setBackgroundColor(Color.TRANSPARENT);
					dropDownLaout.setVisibility(View.INVISIBLE);
					data = (ArrayList<MarkerData>) filterResults.values;
					notifyDataSetInvalidated();
				}
			}
		}

	}
}
