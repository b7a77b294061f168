package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In pressEvent, ExtendedMarker holds device markers whose icons are redrawn, while pressMarker
 * holds event markers that are added and removed. Both are keyed by curKey or by curKey plus an
 * item key.
 */
public class G_Map extends JActivity implements View.OnClickListener,
		OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
		OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener,
		View.OnKeyListener, TextWatcher, GlobalMenuListListener, LocationListener,
		GoogleMap.OnMyLocationChangeListener, NotificationSendedListener,
		OnMapReadyCallback, DialogFragmentReturnListener {

	/** The Extended device hash map. */
	private HashMap<String, Element> ExtendedDeviceHashMap;

	/** The press marker. */
	private HashMap<String, Marker> pressMarker;

	/** The lng. */
	private Double lng;

	/** The Extended marker. */
	private HashMap<String, Marker> ExtendedMarker;

	/**
	 * The Class TimeOutMsg.
	 *
	 */
	private class TimeOutMsg {

		/** The time. */
		long time;

		/** The code. */
		String code;
	}

	/**
	 * Updates the press markers and the icons of the extended device markers,
	 * either from the device status map or, if that is null, from the time-out map.
	 *
	 * @param DeviceStatus the device status
	 * @param TimeOut the time out
	 */
	private void pressEvent(ConcurrentHashMap<String, ConcurrentHashMap<String, String>> DeviceStatus,
							ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> TimeOut) {
		Iterator<String> deviceStatusKey = null;
		String curKey = null;
		ConcurrentHashMap<String, String> map;
		Iterator<String> DeviceIt;
		String DeviceKey;
		String status;
		// When DeviceStatus is null, TimeOut must be non-null, and it selects the time-out
		// handling for every key.
		if (DeviceStatus != null) {
			// ConcurrentHashMap iterators are weakly consistent. Removals during this walk raise
			// no ConcurrentModificationException, and entries added meanwhile may or may not be
			// seen.
			deviceStatusKey = DeviceStatus.keySet().iterator();
		} else {
			deviceStatusKey = TimeOut.keySet().iterator();
		}
		// NumberFormatException from Double.parseDouble is an IllegalArgumentException. So one
		// unparsable coordinate ends the update for all remaining keys, and earlier changes stay
		// in place.
		try {
			while (deviceStatusKey.hasNext()) {

				curKey = deviceStatusKey.next();
				// DeviceStatus values are plain code strings. TimeOut values are TimeOutMsg
				// objects whose code is read.
				if (DeviceStatus != null) {
					map = new ConcurrentHashMap<String, String>();
					map = DeviceStatus.get(curKey);
					// A non-null "status" blocks new press markers for this device and triggers
					// the icon redraw below.
					status = map.get("status");
					DeviceIt = map.keySet().iterator();
				} else {
					ConcurrentHashMap<String, TimeOutMsg> timeoutmsg = new ConcurrentHashMap<String, TimeOutMsg>();
					timeoutmsg = TimeOut.get(curKey);
					DeviceIt = timeoutmsg.keySet().iterator();
					status = null;
					// A "status" entry blocks access-event markers and the device press marker,
					// and switches this device to icon redrawing.
					if (timeoutmsg.get("status") != null) {
						status = timeoutmsg.get("status").code;
					}
					while (DeviceIt.hasNext()) {
						DeviceKey = DeviceIt.next();

						// Every value must be a non-null TimeOutMsg, since code is read without a
						// check. The access codes below apply only while no "status" entry exists.
						String Key = timeoutmsg.get(DeviceKey).code;
						// reader access events: 1101 allowed, 1102-1203 denied
						if (Key != null && (Key.equals("101")
								|| Key.equals("1101") || Key.equals("1102")
								|| Key.equals("1103") || Key.equals("1104")
								|| Key.equals("1105") || Key.equals("1106")
								|| Key.equals("1107") || Key.equals("1108")
								|| Key.equals("1200") || Key.equals("1202") || Key
									.equals("1203")) && status == null) {
							// Keys join device id and item id with no separator, e.g. "A" +
							// "reader1" gives "Areader1". The same key is used in all three maps.
							if (ExtendedDeviceHashMap.get(curKey
									+ DeviceKey) != null) {
								String name = null;
								Item it = (Item) ExtendedDeviceHashMap
										.get(curKey + DeviceKey);

								// Without a source the name is parent id, parent name and item
								// name. With a source it is source id, source name, parent device
								// id, parent name and item name. The parts are space separated.
								if (it.getParent().getSourceId() == null) {
									name = it.getParent().getId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								} else {
									Source s = (Source) DataManager
											.getInstance().getSource(
													it.getParent()
															.getSourceId());
									name = s.getId()
											+ " "
											+ s.getName()
											+ " "
											+ it.getParent().getDeviceId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								}

								// The first access event creates the marker. Later events only
								// redraw its icon, so it shows the newest code.
								if (pressMarker
										.get(curKey + DeviceKey) == null
										&& ExtendedDeviceHashMap.get(curKey
												+ DeviceKey) != null) {

									String PhoneLatitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLatitude();
									String PhoneLongitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLongitude();

									double lat = Double
											.parseDouble(PhoneLatitude);
									double lon = Double
											.parseDouble(PhoneLongitude);
									String markType = null;
									if (Key.equals("1101")) {
										markType = "allowReader";
									} else if (Key.equals("1102")
											|| Key.equals("1103")
											|| Key.equals("1104")
											|| Key.equals("1105")
											|| Key.equals("1106")
											|| Key.equals("1107")
											|| Key.equals("1108")
											|| Key.equals("1200")
											|| Key.equals("1202")
											|| Key.equals("1203")) {
										markType = "deniedReader";
									} else if (Key.equals("101")) {
										markType = "pressStation";
									}

									Marker reader = makeMark(
											new LatLng(lat, lon),
											name,
											markType, name,
											false);
									pressMarker
											.put(curKey + DeviceKey,
													reader);

								} else if (pressMarker.get(curKey + DeviceKey) != null) {
									// Key is always one of the codes allowed by the outer
									// condition, so one branch always sets icon.
									int icon = 0;
									if (Key.equals("1101")) {
										icon = MapIcon.getInstance().googleMapDeviceIcon("allowReader");
									} else if (Key.equals("1102") || Key.equals("1103")
											|| Key.equals("1104") || Key.equals("1105")
											|| Key.equals("1106") || Key.equals("1107")
											|| Key.equals("1108") || Key.equals("1200")
											|| Key.equals("1202") || Key.equals("1203")) {
										icon = MapIcon.getInstance().googleMapDeviceIcon("deniedReader");
									} else if (Key.equals("101")) {
										icon = MapIcon.getInstance().googleMapDeviceIcon("pressStation");
									}
									pressMarker
											.get(curKey + DeviceKey)
											.setIcon(BitmapDescriptorFactory
													.fromBitmap(convertViewToBitmap(
															LayoutInflater.from(
																	G_Map.this)
																	.inflate(
																			R.layout.map_icon_view,
																			null),
															icon,
															name, false, null)));
								}

							}

						} else if (DeviceKey.contains("status_")) {
							// Stripping the prefix makes "status_reader1" address the same entries
							// as "reader1".
							DeviceKey = DeviceKey.replace("status_", "");
							// Only an existing reader marker is redrawn; a "status_" entry never
							// creates a marker.
							if (ExtendedMarker
									.get(curKey + DeviceKey) != null) {
								String name = null;
								Item it = (Item) ExtendedDeviceHashMap
										.get(curKey + DeviceKey);
								if (it.getParent().getSourceId() == null) {
									name = it.getParent().getId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								} else {
									Source s = (Source) DataManager
											.getInstance().getSource(
													it.getParent()
															.getSourceId());
									name = s.getId()
											+ " "
											+ s.getName()
											+ " "
											+ it.getParent().getDeviceId()
											+ " "
											+ it.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(curKey
															+ DeviceKey)
													.getName();
								}

								if (ExtendedDeviceHashMap.get(curKey
										+ DeviceKey) != null) {

									String PhoneLatitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLatitude();
									String PhoneLongitude = ExtendedDeviceHashMap
											.get(curKey + DeviceKey)
											.getLongitude();

									double lat_ = Double
											.parseDouble(PhoneLatitude);
									double lon_ = Double
											.parseDouble(PhoneLongitude);
									LatLng latlng = new LatLng(lat_, lon_);

									Marker mark = ExtendedMarker
											.get(curKey + DeviceKey);

									// "1005" or "5" draws network loss and "1003" draws stopped.
									// These entries are kept, so they are redrawn on every call.
									if (Key.equals("1005")
											|| Key.equals("5")) {
										mark.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon("Reader"),
														name, true,
														"NetworkLoss")));
									} else if (Key.equals("1003")) {
										mark.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon("Reader"),
														name, true, "Stop")));
									} else {
										// Any other code draws the plain icon and removes the
										// "status_" entry through the iterator, which
										// ConcurrentHashMap permits during iteration. The entry
										// removed is the one last returned, not the stripped
										// DeviceKey.
										mark.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon("Reader"),
														name, true, null)));
										// the reader is back to normal, drop its time-out entry
										DeviceIt.remove();

									}

								}

							}

						}

					}
					// The door or park press marker goes under the bare curKey. It is created at
					// most once and only while there is no "status" entry.
					if (isExtendedDeviceOn_TimeOutEvent(timeoutmsg)
							&& status == null
							&& pressMarker.get(curKey) == null
							&& ExtendedDeviceHashMap.get(curKey) != null) {

						String PhoneLatitude = ExtendedDeviceHashMap.get(
								curKey).getLatitude();
						String PhoneLongitude = ExtendedDeviceHashMap.get(
								curKey).getLongitude();
						double d_lat = Double.parseDouble(PhoneLatitude);
						double d_lon = Double.parseDouble(PhoneLongitude);
						LatLng lat = new LatLng(d_lat, d_lon);
						String parkname = null;
						ExtendedDevice ExDeviceId = new ExtendedDevice();
						ExDeviceId = (ExtendedDevice) ExtendedDeviceHashMap
								.get(curKey);

						if (ExDeviceId.getSourceId() == null) {
							parkname = curKey
									+ " "
									+ ExtendedDeviceHashMap.get(curKey)
											.getName();
						} else {
							Source ss = (Source) DataManager.getInstance()
									.getSource(ExDeviceId.getSourceId());
							parkname = ss.getId() + " " + ss.getName() + " "
									+ ExDeviceId.getDeviceId() + " "
									+ ExtendedDeviceHashMap.get(curKey).getName();
						}
						String value = null;
						if (ExDeviceId.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
							value = "pressPark";
						} else {
							value = "pressDoor";
						}
						Marker park = makeMark(lat, curKey, value, parkname,
								false);
						pressMarker.put(curKey, park);

					}

					// With a status set, every extended marker of this device is redrawn: the
					// device itself by equal key, its readers by keys containing curKey +
					// "reader".
					if (status != null) {
						Iterator<String> imageIterator = ExtendedMarker.keySet()
								.iterator();
						while (imageIterator.hasNext()) {
							String markerKey = imageIterator.next();
							if (markerKey.equals(curKey)) {
								Marker mark = ExtendedMarker.get(markerKey);
								String reid = null;
								ExtendedDevice ExDeviceId = new ExtendedDevice();
								ExDeviceId = (ExtendedDevice) ExtendedDeviceHashMap
										.get(curKey);

								if (ExDeviceId.getSourceId() == null) {
									reid = curKey
											+ " "
											+ ExtendedDeviceHashMap.get(curKey)
													.getName();
								} else {
									Source ss = (Source) DataManager
											.getInstance().getSource(
													ExDeviceId.getSourceId());
									reid = ss.getId() + " " + ss.getName()
											+ " " + ExDeviceId.getDeviceId()
											+ " "
											+ ExtendedDeviceHashMap.get(curKey).getName();
								}
								// The door icon treats only "5" as network loss, while its readers
								// also take "1005".
								if (status.equals("5")) {
									mark.setIcon(BitmapDescriptorFactory
											.fromBitmap(convertViewToBitmap(
													LayoutInflater.from(
															G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													MapIcon.getInstance().googleMapDeviceIcon("Door"),
													reid, true, "NetworkLoss")));
								} else if (status.equals("1003")) {
									mark.setIcon(BitmapDescriptorFactory
											.fromBitmap(convertViewToBitmap(
													LayoutInflater.from(
															G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													MapIcon.getInstance().googleMapDeviceIcon("Door"),
													reid, true, "Stop")));
								} else {
									mark.setIcon(BitmapDescriptorFactory
											.fromBitmap(convertViewToBitmap(
													LayoutInflater.from(
															G_Map.this)
															.inflate(
																	R.layout.map_icon_view,
																	null),
													MapIcon.getInstance().googleMapDeviceIcon("Door"),
													reid, true, null)));
								}
							} else if (markerKey.contains(curKey + "reader")) {
								String readerPress = null;
								Item i = (Item) ExtendedDeviceHashMap
										.get(markerKey);

								if (i.getParent().getSourceId() == null) {
									readerPress = i.getParent().getId()
											+ " " + i.getParent().getName()
											+ " "
											+ ExtendedDeviceHashMap
													.get(markerKey).getName();
								} else {
									Source s = (Source) DataManager
											.getInstance().getSource(
													i.getParent().getSourceId());
									readerPress = s.getId() + " "
											+ s.getName() + " "
											+ i.getParent().getDeviceId() + " "
											+ i.getParent().getName() + " "
											+ ExtendedDeviceHashMap
													.get(markerKey).getName();
								}
								if (ExtendedDeviceHashMap.get(markerKey) != null) {
									String PhoneLatitude = ExtendedDeviceHashMap
											.get(markerKey).getLatitude();
									String PhoneLongitude = ExtendedDeviceHashMap
											.get(markerKey).getLongitude();
									double p_lat = Double
											.parseDouble(PhoneLatitude);
									double p_lon = Double
											.parseDouble(PhoneLongitude);
									LatLng Reader = new LatLng(p_lat, p_lon);
									Marker readerMark = ExtendedMarker
											.get(markerKey);
									if (status.equals("1005") || status.equals("5")) {
										readerMark
												.setIcon(BitmapDescriptorFactory
														.fromBitmap(convertViewToBitmap(
																LayoutInflater
																		.from(G_Map.this)
																		.inflate(
																				R.layout.map_icon_view,
																				null),
																MapIcon.getInstance().googleMapDeviceIcon("Reader"),
																readerPress,
																true,
																"NetworkLoss")));
									} else if (status.equals("1003")) {
										readerMark
												.setIcon(BitmapDescriptorFactory
														.fromBitmap(convertViewToBitmap(
																LayoutInflater
																		.from(G_Map.this)
																		.inflate(
																				R.layout.map_icon_view,
																				null),
																MapIcon.getInstance().googleMapDeviceIcon("Reader"),
																readerPress,
																true,
																"Stop")));
									} else {
										readerMark
												.setIcon(BitmapDescriptorFactory
														.fromBitmap(convertViewToBitmap(
																LayoutInflater
																		.from(G_Map.this)
																		.inflate(
																				R.layout.map_icon_view,
																				null),
																MapIcon.getInstance().googleMapDeviceIcon("Reader"),
																readerPress,
																true, null)));
									}

								}

							}

						}
					}
					// Codes "4", "1004" and "1002" are shown once and then removed. Any other
					// status code stays, is redrawn on every call and keeps blocking new press
					// markers.
					if (status != null) {
						if (status.equals("4") || status.equals("1004")
								|| status.equals("1002")) {
							timeoutmsg.remove("status");

						}
					}

					// Time-out data has no DeviceStatus map, so the rest of the loop is skipped.
					continue;
				}

				while (DeviceIt.hasNext()) {
					DeviceKey = DeviceIt.next();
					String pressKey = curKey + DeviceKey;
					String keyStatus = map.get(DeviceKey);
					// In effect any code other than "400" and "102" qualifies, e.g. "101". Press
					// markers are never added while the device has a "status".
					if (keyStatus != null
							&& (keyStatus.equals("101") || !keyStatus.equals("400"))
							&& !keyStatus.equals("102") && status == null) {
						// The prefix is stripped so "notify_x" and "x" share one press marker,
						// e.g. curKey "A" with DeviceKey "notify_in1" gives pressKey "Ain1".
						if (pressKey.contains("notify_")) {
							pressKey = pressKey.replace("notify_", "");
						}

						// Only Item entries get a press marker. Item types other than DI, DO,
						// PlateCamera and Station reach makeMark with a null type.
						if (ExtendedDeviceHashMap.get(pressKey) != null
								&& ExtendedDeviceHashMap.get(pressKey)
										.getStructType() == Element.StructType.Item) {
							String name = null;
							Item it = (Item) ExtendedDeviceHashMap.get(pressKey);

							if (it.getParent().getSourceId() == null) {
								name = it.getParent().getId()
										+ " "
										+ it.getParent().getName()
										+ " "
										+ ExtendedDeviceHashMap.get(
												pressKey).getName();
							} else {
								Source s = (Source) DataManager.getInstance()
										.getSource(it.getParent().getSourceId());
								name = s.getId()
										+ " "
										+ s.getName()
										+ " "
										+ it.getParent().getDeviceId()
										+ " "
										+ it.getParent().getName()
										+ " "
										+ ExtendedDeviceHashMap.get(
												pressKey).getName();
							}
							String markType = null;
							// A press marker is created once per key. While it exists, later
							// qualifying codes leave it unchanged.
							if (pressMarker.get(pressKey) == null
									&& ExtendedDeviceHashMap.get(pressKey) != null) {

								String PhoneLatitude = ExtendedDeviceHashMap
										.get(pressKey)
										.getLatitude();
								String PhoneLongitude = ExtendedDeviceHashMap
										.get(pressKey)
										.getLongitude();
								double lat = Double
										.parseDouble(PhoneLatitude);
								double lon = Double
										.parseDouble(PhoneLongitude);
								if (it.getItemType() == Item.ItemType.DI) {
									markType = "pressNetworkDI";
								} else if (it.getItemType() == Item.ItemType.DO) {
									markType = "pressNetworkDO";
								} else if (it.getItemType() == Item.ItemType.PlateCamera) {
									markType = "DeviceEvent";
								} else if (it.getItemType() == Item.ItemType.Station) {
									markType = "pressStation";
								}
								Marker dido = makeMark(
										new LatLng(lat, lon), name,
										markType, name, false);
								pressMarker.put(pressKey, dido);
							}
						}
					} else if (keyStatus != null) {
						// The "notify_" entry is consumed only when a marker exists for the
						// stripped key. Otherwise it stays in DeviceStatus and is seen again on
						// the next call.
						if (pressKey.contains("notify_")) {
							String notynamepress_ = pressKey.replace("notify_", "");
							if (pressMarker.get(notynamepress_) != null) {

								if (keyStatus.equals("102")
										&& DeviceStatus.get(curKey).get(
												DeviceKey) == null) {
									pressMarker.get(notynamepress_).remove();
									pressMarker.remove(notynamepress_);
								}
								DeviceStatus.get(curKey).remove(DeviceKey);
							}

						} else if (pressMarker.get(pressKey) != null) {
							// && binds tighter than ||, so the marker goes when the code is "102"
							// or "400" with no pending "notify_" entry for the same key, or
							// whenever the device status is "5", whatever this key's code.
							if ((keyStatus.equals("102") || keyStatus.equals("400"))
									&& DeviceStatus.get(curKey).get(
											"notify_" + DeviceKey) == null
									|| status != null && status.equals("5")) {
								pressMarker.get(pressKey)
										.remove();
								pressMarker.remove(pressKey);
							}
							// This is reached only when a press marker exists for the key. The
							// entry is consumed whether or not the marker was removed.
							DeviceStatus.get(curKey).remove(DeviceKey);
						}
					}
				}

				// The device-level marker lives under the bare curKey. It is added while the
				// device is on and has no status, and removed once the device is off. While the
				// device is on with a status set, an existing marker is kept as is.
				if (isExtendedDeviceOn(map) && status == null) {
					if (pressMarker.get(curKey) == null
							&& ExtendedDeviceHashMap.get(curKey) != null) {

						String PhoneLatitude = ExtendedDeviceHashMap.get(
								curKey).getLatitude();
						String PhoneLongitude = ExtendedDeviceHashMap.get(
								curKey).getLongitude();
						double d_lat = Double.parseDouble(PhoneLatitude);
						double d_lon = Double.parseDouble(PhoneLongitude);
						LatLng lat = new LatLng(d_lat, d_lon);
						String name = null;
						ExtendedDevice ExDeviceId = new ExtendedDevice();
						ExDeviceId = (ExtendedDevice) ExtendedDeviceHashMap
								.get(curKey);

						if (ExDeviceId.getSourceId() == null) {
							name = curKey
									+ " "
									+ ExtendedDeviceHashMap.get(curKey)
											.getName();
						} else {
							Source ss = (Source) DataManager.getInstance()
									.getSource(ExDeviceId.getSourceId());
							name = ss.getId() + " " + ss.getName() + " "
									+ ExDeviceId.getDeviceId() + " "
									+ ExtendedDeviceHashMap.get(curKey).getName();

						}

						String value = null;
						// Park gives "pressPark", LicensePlate gives "pressPlate", and every other
						// extended type gives "pressNetworkDIO".
						if (ExDeviceId.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {
							value = "pressPark";
						} else if (ExDeviceId.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {
							value = "pressPlate";

						} else {
							value = "pressNetworkDIO";
						}

						Marker dido = makeMark(lat, curKey, value, name,
								false);
						pressMarker.put(curKey, dido);
					}
				} else if (!isExtendedDeviceOn(map) && pressMarker.get(curKey) != null) {
					pressMarker.get(curKey).remove();
					pressMarker.remove(curKey);
				}

				// Icons are redrawn only for a device status. Without one, this device's handling
				// ends here.
				if (status == null) {
					continue;
				}

				// The device's own marker is matched by equal key, its inputs and outputs by
				// substring, e.g. curKey "A" matches "Ainput1" and "Aoutput2".
				Iterator<String> imageIterator = ExtendedMarker.keySet()
						.iterator();
				while (imageIterator.hasNext()) {
					String markerKey = imageIterator.next();
					if (markerKey.equals(curKey)) {
						Marker mark = ExtendedMarker.get(markerKey);
						String reid = null;
						ExtendedDevice ExDeviceId = new ExtendedDevice();
						ExDeviceId = (ExtendedDevice) ExtendedDeviceHashMap
								.get(curKey);

						if (ExDeviceId.getSourceId() == null) {
							reid = curKey
									+ " "
									+ ExtendedDeviceHashMap.get(curKey)
											.getName();
						} else {
							Source ss = (Source) DataManager.getInstance()
									.getSource(ExDeviceId.getSourceId());
							reid = ss.getId() + " " + ss.getName() + " "
									+ ExDeviceId.getDeviceId() + " "
									+ ExtendedDeviceHashMap.get(curKey).getName();
						}
						// In this branch "5" means network loss and "3" means stopped, while the
						// time-out branch uses "1003" for stopped.
						if (status.equals("5")) {
							mark.setIcon(BitmapDescriptorFactory
									.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO"), reid,
											true, "NetworkLoss")));
						} else if (status.equals("3")) {
							mark.setIcon(BitmapDescriptorFactory
									.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO"), reid,
											true, "Stop")));
						} else {
							mark.setIcon(BitmapDescriptorFactory
									.fromBitmap(convertViewToBitmap(
											LayoutInflater.from(G_Map.this)
													.inflate(
															R.layout.map_icon_view,
															null),
											MapIcon.getInstance().googleMapDeviceIcon("NetworkDIO"), reid,
											true, null)));
						}
					} else if (markerKey.contains(curKey + "input")
							|| markerKey.contains(curKey + "output")) {
						Item i = null;
						i = (Item) ExtendedDeviceHashMap.get(markerKey);
						String readerPress = null;
						if (i.getParent().getSourceId() == null) {
							readerPress = i.getParent().getId()
									+ " "
									+ i.getParent().getName()
									+ " "
									+ ExtendedDeviceHashMap
											.get(markerKey).getName();
						} else {
							Source s = (Source) DataManager.getInstance()
									.getSource(i.getParent().getSourceId());
							readerPress = s.getId()
									+ " "
									+ s.getName()
									+ " "
									+ i.getParent().getDeviceId()
									+ " "
									+ i.getParent().getName()
									+ " "
									+ ExtendedDeviceHashMap
											.get(markerKey).getName();
						}

						if (ExtendedDeviceHashMap.get(markerKey) != null) {
							String PhoneLatitude = ExtendedDeviceHashMap
									.get(markerKey).getLatitude();
							String PhoneLongitude = ExtendedDeviceHashMap
									.get(markerKey).getLongitude();
							double p_lat = Double
									.parseDouble(PhoneLatitude);
							double p_lon = Double
									.parseDouble(PhoneLongitude);

							String value = null;
							LatLng Reader = new LatLng(p_lat, p_lon);

							// Item types other than DI and DO leave value null for
							// googleMapDeviceIcon.
							if (i.getItemType() == Item.ItemType.DI) {
								value = "NetworkDI";
							} else if (i.getItemType() == Item.ItemType.DO) {
								value = "NetworkDO";
							}
							Marker readerMark = ExtendedMarker.get(markerKey);
							if (status.equals("5")) {
								readerMark
										.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon(value),
														readerPress, true,
														"NetworkLoss")));

							} else if (status.equals("3")) {
								readerMark
										.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon(value),
														readerPress, true,
														"Stop")));

							} else {
								readerMark
										.setIcon(BitmapDescriptorFactory
												.fromBitmap(convertViewToBitmap(
														LayoutInflater
																.from(G_Map.this)
																.inflate(
																		R.layout.map_icon_view,
																		null),
														MapIcon.getInstance().googleMapDeviceIcon(value),
														readerPress, true,
														null)));

							}

						}
					}

				}

				// Statuses "4" and "2" are shown once and dropped. Any other status stays in the
				// map and is redrawn on every call.
				if (status != null) {
					if (status.equals("4") || status.equals("2")) {
						map.remove("status");

					}
				}

			}

		} catch (IllegalArgumentException e) {
			// invalid data (e.g. an unparsable coordinate) ends the update
		}
	}

}
