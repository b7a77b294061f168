package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import android.os.Bundle;
import android.os.CountDownTimer;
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

/**
 * Map screen that draws markers for devices, sources, extended devices, plates and POS and changes
 * their icons as events arrive. It also acts as the listener for many UI, map and location
 * callbacks.
 */
public class G_Map extends JActivity implements
		View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
		OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
		View.OnKeyListener, TextWatcher, GlobalMenuListListener, LocationListener,
		GoogleMap.OnMyLocationChangeListener, NotificationSendedListener,
		OnMapReadyCallback,DialogFragmentReturnListener
{
	private ArrayList<MarkerData> searchList;
	private List<HashMap<String, Object>> data;
	private Bundle bundle;
	private int mapPage;
	
	/**
	 * Pairs an event code with a time, held in the per-type event maps below.
	 */
	private class TimeOutMsg
	{
		long time;
		String code;
	}	
	private ConcurrentHashMap<String,ArrayList<String>> devcieEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> networkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> parkEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String,TimeOutMsg>> parkTimeOutEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> accessEvent;
	private ConcurrentHashMap<String, TimeOutMsg> plateEvent;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> notifacationEvent;
	private ConcurrentHashMap<String, TimeOutMsg> posEvent;

	private final int AllNetworkEventChange;

	//special device
	private HashMap<String, Element> ExtendedDeviceHashMap;
	private HashMap<String, Element> DeviceHashMap;

	
	private HashMap<String, Marker> deviceMarker;
	private HashMap<String, Marker> ExtendedMarker;
	private HashMap<String, Marker> SourceMarker;
	private HashMap<String, Marker> POSMarker;
	private HashMap<String, Marker> PlateMarker;
	private HashMap<String,String> SourceEvent;
	private ConcurrentHashMap<String,String> networkLossMarker;
	private HashMap<String, LatLng> SourcePositionData;
	private HashMap<String, Boolean> recordStatus;
	private HashMap<String, Boolean> VideoLoss;
	private HashMap<String, Boolean> isNetworkLoss;
	private HashMap<String, Boolean> isDiskStatusOn;
	private HashMap<String, Boolean> isDiskSmartFail;
	private HashMap<String, Boolean> isCPUEventOn;
	private HashMap<String, Boolean> isMemoryEventOn;
	private HashMap<String, Boolean> isNetworkSendEventOn;
	private HashMap<String, Boolean> isNetworkReceiveEventOn;
	//Marker identify class
	public class MarkerData 
	{
		public int index;
		public String name;		
		public String type;
		public String markKey;
		public LatLng node;
	}

	/**
	 * Picks and redraws a source marker icon for an incoming event. Synchronized so that
	 * SourceEvent and the marker maps change as one step.
	 */
	private synchronized void drawSourceEvent(String deviceId, String eventType,
					boolean isCorrespondingEvent, boolean recordStatus) {

		Source source = DataManager.getInstance().getSource(deviceId);
		if (source != null) {
			// Key format is "id name", for example id "3" and name "NVR" give "3 NVR".
			// AllNetworkEventChange builds the same prefix.
			String sourceName = source.getId() + " " + source.getName();
			LatLng latLng = SourcePositionData.get(sourceName);
			int imageId = R.drawable.marker_map_source2x;
			// Without a corresponding event, the event icon is used only if notifacationEvent
			// already lists this source under "Source".
			if (isCorrespondingEvent == false) {
				if (notifacationEvent != null
						&& notifacationEvent.get("Source") != null
						&& notifacationEvent.get("Source").containsKey(
								deviceId)) {
					// && binds tighter than ||, so this is true when eventType is null or is
					// anything but "NetworkLoss". A NetworkLoss keeps the plain source icon.
					if (eventType == null
							|| eventType != null
							&& !eventType.equals("NetworkLoss")) {
						imageId = R.drawable.marker_map_source_event_2x;
					}
				}
			} else {
				if (eventType == null
						|| eventType != null
						&& !eventType.equals("NetworkLoss")) {
					imageId = R.drawable.marker_map_source_event_2x;
				}
			}
			// With no eventType, or no SourceEvent map, only the plain redraw at the end runs, and
			// only on map page 2.
			if (SourceEvent != null && eventType != null) {
				String event = SourceEvent.get(deviceId);
				// A corresponding event redraws the marker but does not record anything in
				// SourceEvent.
				if (isCorrespondingEvent == true) {
					Marker curMarker = SourceMarker.get(source.getId());
					if (curMarker != null) {
						curMarker
								.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(G_Map.this)
												.inflate(
														R.layout.map_icon_view,
														null),
										imageId, sourceName, true, eventType)));
					}
				} else {
					// These three events are transient. The marker flashes the event icon and
					// reverts after ten seconds.
					if (eventType.contains("Timebackward")
							|| eventType
									.contains("DatabaseScanFailed")
							|| eventType.contains("FireDetection")) {
						imageId = R.drawable.marker_map_source_event_2x;

						// The event stays recorded in SourceEvent after the icon reverts, so the
						// next event for this source takes the "already has an event" path.
						SourceEvent.put(deviceId, eventType);
						Marker curMarker = SourceMarker.get(source.getId());
						if (curMarker != null) {
							curMarker
									.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											imageId, sourceName, true,
											eventType)));
							final Marker addMarker = curMarker;
							// restores the plain source icon after ten seconds
							new CountDownTimer(10000,
									1000) {

								public void onTick(long millisUntilFinished) {
								}

								// Always reverts to the plain source icon with the "Timebackward"
								// label, whichever of the three events started the timer.
								public void onFinish() {
									addMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													R.drawable.marker_map_source2x,
													sourceName,
													true,
													"Timebackward")));
								}
							}.start();
						}
					} else {
						// The source already has a recorded event. Standing conditions are checked
						// in a fixed priority order: network loss, disk status, SMART, CPU,
						// memory, send, receive. The first flag that is set wins over the incoming
						// eventType.
						if (event != null) {
							if (isNetworkLoss.containsKey(deviceId)
									&& isNetworkLoss.get(deviceId)) {
								SourceEvent.put(deviceId,
										"NetworkLoss");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"NetworkLoss")));
								}
							} else if (isDiskStatusOn.containsKey(deviceId)
									&& isDiskStatusOn.get(deviceId)) {
								// With disk status on, only DiskFull and NoDisk change the marker.
								// Any other eventType leaves both the marker and SourceEvent
								// untouched, and the lower-priority checks are not reached.
								if (eventType.equals("DiskFull")) {
									SourceEvent.put(deviceId, eventType);
									Marker curMarker = SourceMarker
											.get(source.getId());
									if (curMarker != null)
										curMarker
												.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														imageId,
														sourceName,
														true,
														"DiskFull")));
								} else if (eventType.equals("NoDisk")) {
									SourceEvent.put(deviceId, eventType);
									Marker curMarker = SourceMarker
											.get(source.getId());
									if (curMarker != null)
										curMarker
												.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														imageId,
														sourceName,
														true,
														"NoDisk")));
								}
							} else if (isDiskSmartFail.containsKey(deviceId)
									&& isDiskSmartFail.get(deviceId)) {
								SourceEvent.put(deviceId, "DiskSmartBad");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"DiskSmartBad")));
							} else if (isCPUEventOn.containsKey(deviceId)
									&& isCPUEventOn.get(deviceId)) {
								SourceEvent.put(deviceId, "CpuLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"CpuLimitExceeded")));
							} else if (isMemoryEventOn.containsKey(deviceId)
									&& isMemoryEventOn.get(deviceId)) {
								SourceEvent
										.put(deviceId, "MemoryLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													"MemoryLimitExceeded")));
							} else if (isNetworkSendEventOn
									.containsKey(deviceId)
									&& isNetworkSendEventOn.get(deviceId)) {
								SourceEvent.put(deviceId,
										"NetworkSendLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory
													.fromBitmap(convertViewToBitmap(
															LayoutInflater
																	.from(G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															imageId,
															sourceName,
															true,
															"NetworkSendLimitExceeded")));
							} else if (isNetworkReceiveEventOn
									.containsKey(deviceId)
									&& isNetworkReceiveEventOn.get(deviceId)) {
								SourceEvent.put(deviceId,
										"NetworkReceiveLimitExceeded");
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null)
									curMarker
											.setIcon(BitmapDescriptorFactory
													.fromBitmap(convertViewToBitmap(
															LayoutInflater
																	.from(G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															imageId,
															sourceName,
															true,
															"NetworkReceiveLimitExceeded")));
							} else {
								// No standing condition is set. The event is recorded, but the
								// marker is drawn with a null label.
								SourceEvent.put(deviceId, eventType);
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true, null)));
								}
							}
						} else {
							// First event seen for this source. It is always recorded, but
							// DiskAvailable and NetworkRecovery do not redraw the marker.
							SourceEvent.put(deviceId, eventType);
							if (!eventType
									.equals("DiskAvailable")
									&& !eventType
											.equals("NetworkRecovery")) {
								Marker curMarker = SourceMarker.get(source
										.getId());
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
													LayoutInflater
															.from(G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													imageId,
													sourceName,
													true,
													eventType)));
								}
							}
						}
					}
				}
			} else {
				if (SourceMarker.get(source.getId()) != null) {
					Marker curMarker = SourceMarker.get(source.getId());
					// This plain redraw applies only when mapPage is 2.
					if (curMarker != null && mapPage == 2) {
						curMarker
								.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
										LayoutInflater.from(G_Map.this)
												.inflate(
														R.layout.map_icon_view,
														null),
										imageId, sourceName, true, eventType)));
					}
				}
			}
		}
	}
	
	
	/**
	 * Posts message 21 for a device marker when the requested flag map has entries. "recordStatus"
	 * is reported as lossType "NetworkLoss" and "videoLoss" as "VideoLoss". Any other type, an
	 * empty map, or a device without a marker posts nothing.
	 */
	public synchronized void changeIcon(String type, String deviceId) 
	{
		HashMap<String, Boolean> events = null;
		String lossType = null;
		if (type.equals("recordStatus") && recordStatus.size() > 0) {
			lossType = "NetworkLoss";
			events = recordStatus;
		} else if (type.equals("videoLoss") && VideoLoss.size() > 0) {
			lossType = "VideoLoss";
			events = VideoLoss;
		}
		if (events != null && lossType != null && deviceMarker != null
				&& deviceMarker.get(deviceId) != null) {
			final Device device = (Device) DeviceHashMap.get(deviceId);
			Bundle bundle = new Bundle();
			// lossType goes into the bundle only when the device's flag is true. A missing or
			// false flag sends DeviceRemoveKey alone.
			if (events.containsKey(deviceId) && events.get(deviceId) == true) {
				bundle.putString("lossType", lossType);
			}
			bundle.putString("DeviceRemoveKey", deviceId);
			sendMessage(21, bundle);
		}
	}

	/**
	 * Applies a network loss, or any other type as a recovery, to every marker whose name starts
	 * with "sourceId sourceName". For example "3 NVR" matches "3 NVR Lobby".
	 */
	private synchronized void AllNetworkEventChange(String deviceId, String type)
	{
		if(DataManager.getInstance().getSource(deviceId)!=null)
		{
			String sourceName = deviceId+" "+ DataManager.getInstance().getSource(deviceId).getName();
			if (type.equals("NetworkLoss")) {

				// Runs on every NetworkLoss, including repeats for a source that is already marked
				// lost.
				MapIcon.getInstance().googleMapStatusIcon("Network");

				// A source already in networkLossMarker is skipped, so repeated losses redraw
				// nothing until a recovery clears the entry.
				if (networkLossMarker.containsKey(deviceId)) {

				} else {
					if (searchList != null) {
						for (MarkerData curData : searchList) {
							if (curData.name.startsWith(sourceName)) {
								Marker curMarker = null;
								if (curData.type.equals("Device")
										&& deviceMarker != null
										&& deviceMarker.get(curData.markKey) != null) {
									curMarker = deviceMarker
											.get(curData.markKey);
									// Pending events for the marker are dropped on loss. Recovery
									// below redraws icons but does not restore these entries.
									devcieEvent.remove(curData.markKey);
								} else if ((curData.type.equals("NetworkDIO")
										|| curData.type.equals("Park")
										|| curData.type.equals("Door")
										|| curData.type.equals("NetworkDI")
										|| curData.type.equals("NetworkDO")
										|| curData.type.equals("Station") || curData.type
											.equals("Reader"))
										&& ExtendedMarker != null
										&& ExtendedMarker.get(curData.markKey) != null) {
									curMarker = ExtendedMarker
											.get(curData.markKey);
									if (curData.type.equals("NetworkDIO")
											|| curData.type
													.equals("NetworkDI")
											|| curData.type
													.equals("NetworkDO")) {
										if (networkEvent
												.contains(ExtendedDeviceHashMap
														.get(curData.markKey)
														.getId())) {
											networkEvent.remove(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId());
										}
									} else if (curData.type.equals("Park")
											|| curData.type.equals("Station")) {
										if (parkEvent
												.contains(ExtendedDeviceHashMap
														.get(curData.markKey)
														.getId())) {
											parkEvent.remove(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId());
											parkTimeOutEvent
													.remove(ExtendedDeviceHashMap
															.get(curData.markKey)
															.getId());
										}
									} else if (curData.type.equals("Door")
											|| curData.type.equals("Reader")) {
										if (accessEvent
												.contains(ExtendedDeviceHashMap
														.get(curData.markKey)
														.getId())) {
											accessEvent.remove(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId());
										}
									}
								} else if (curData.type
										.equals("LicensePlate") || curData.type
										.equals("PlateCamera")) {
									curMarker = PlateMarker.get(curData.markKey);
									if (plateEvent
											.contains(ExtendedDeviceHashMap
													.get(curData.markKey)
													.getId())) {
										plateEvent.remove(curData.markKey);
									}
								} else if (curData.type
										.equals("POS")
										&& POSMarker != null
										&& POSMarker.get(curData.markKey) != null) {
									curMarker = POSMarker.get(curData.markKey);
									posEvent.remove(curData.markKey);
								}
								if (curMarker != null) {
									curMarker
											.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
															LayoutInflater
																	.from(G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															MapIcon.getInstance()
																	.googleMapDeviceIcon(
																			curData.type),
															curData.name, true,
															"NetworkLoss")));
								}
							}

						}
						// Recorded only when searchList exists. If it does not, the loss is not
						// remembered and a later recovery does nothing.
						networkLossMarker.put(deviceId, "NetworkLoss");
					}
				}
			} else {
				// Recovery acts only on sources previously recorded as lost. Any type other than
				// "NetworkLoss" counts as recovery.
				if (searchList != null
						&& networkLossMarker.containsKey(deviceId)) {
					for (MarkerData curData : searchList) {
						if (curData.name.startsWith(sourceName)) {

							Marker curMarker = null;
							if (curData.type.equals("Device")
									&& deviceMarker != null
									&& deviceMarker.get(curData.markKey) != null) {
								curMarker = deviceMarker.get(curData.markKey);
							} else if ((curData.type.equals("NetworkDIO")
									|| curData.type.equals("Park")
									|| curData.type.equals("Door")
									|| curData.type.equals("NetworkDI")
									|| curData.type.equals("NetworkDO")
									|| curData.type.equals("Station") || curData.type
										.equals("Reader"))
									&& ExtendedMarker != null
									&& ExtendedMarker.get(curData.markKey) != null) {
								curMarker = ExtendedMarker.get(curData.markKey);
							} else if ((curData.type
									.equals("LicensePlate") || curData.type
									.equals("PlateCamera"))
									&& PlateMarker != null
									&& PlateMarker.get(curData.markKey) != null) {
								curMarker = PlateMarker.get(curData.markKey);
							} else if (curData.type
									.equals("POS")
									&& POSMarker != null
									&& POSMarker.get(curData.markKey) != null) {
								curMarker = POSMarker.get(curData.markKey);
							}
							// Restores the type's default icon with no label, whatever event icon
							// the marker showed before the loss.
							if (curMarker != null) {
								curMarker
										.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(
												LayoutInflater.from(G_Map.this)
														.inflate(
																R.layout.map_icon_view,
																null),
												MapIcon.getInstance()
														.googleMapDeviceIcon(
																curData.type),
												curData.name, true, null)));
							}
						}
					}
					// Cleared so that the next NetworkLoss for this source is applied again.
					networkLossMarker.remove(deviceId);
				}
			}
		}
	}
	

}
