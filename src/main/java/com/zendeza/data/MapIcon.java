/*
 * Maps descriptive strings, model objects and device records to Android drawable resource IDs for
 * map markers, search-list rows, status badges, lens-direction overlays and event badges, and
 * draws event badges onto a canvas around a marker. Callers reach everything through one lazily
 * created instance that holds no other state, so each result depends only on the arguments and, in
 * deviceIcon, on the device record fetched from the shared DataManager. evenIcon ties two lookups
 * together: it turns an event string into a drawable through getEventIcon, picks one of sixteen
 * slots around the marker, and converts that slot to canvas coordinates through getLocation.
 * Several lookups return 0 when nothing matches, which is not a usable resource ID, while others
 * start from a fallback drawable instead.
 */
package com.zendeza.data;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

/**
 * Has no instance fields, so sharing the single instance between screens cannot leak state from
 * one lookup into another.
 */
public class MapIcon {
	
	/**
	 * Filled on the first getInstance call and returned on every later one.
	 */
	private static MapIcon instance = null;
	/**
	 * Kept private so that the only way to obtain an object is through getInstance.
	 */
	private MapIcon() {
		
	}

	/**
	 * Checks the static reference and creates the object only when it is still null, so repeated
	 * calls return the same object.
	 */
	public static MapIcon getInstance() {
		if (instance == null) {
			instance = new MapIcon();
		}
		return instance;
	}
	
	/**
	 * Picks a map marker drawable from the first slash-separated segment of a marker string; the
	 * parameter must not be null because split is called on it directly.
	 */
	public int  googleMapDeviceIcon(String devieMarker ){
			
			// Stays 0 when no branch matches, and 0 is never a valid Android resource ID, so
			// callers can treat it as "no marker".
			int deviceIcon = 0 ;
			// Only index 0 is read; a string without a slash yields itself as the only element,
			// and an empty string yields a single empty element that matches nothing and returns
			// 0. For example "selfNVR/abc/1" gives "selfNVR".
			String[] markerParse = devieMarker.split("/");
			// Every comparison in this method ignores case, so "cms", "CMS" and "Cms" all pick the
			// same drawable.
			if(markerParse[0].equalsIgnoreCase("CMS")){
				deviceIcon = R.drawable.marker_cms2x;				
			}
			else if(markerParse[0].equalsIgnoreCase("selfCMS")){
				// The plain, "self" and "lock" prefixes form three variants of the same kind; here
				// and below each variant has its own drawable.
				deviceIcon = R.drawable.marker_map_cms_self2x;
			}
			else if(markerParse[0].equalsIgnoreCase("lockCMS")){
				deviceIcon = R.drawable.marker_map_cms_self_lock_2x;
			}
			else if((markerParse[0].equalsIgnoreCase("NVR"))||
					(markerParse[0].equalsIgnoreCase("Source"))||
					(markerParse[0].equalsIgnoreCase("MediaServer"))||
					(markerParse[0].equalsIgnoreCase("ENR"))||
					(markerParse[0].equalsIgnoreCase("ERCServer"))){
				// Five source-type prefixes share one drawable; the "self" and "lock" groups below
				// list only four of them, so "selfSource" or "lockSource" match nothing and return
				// 0.
				deviceIcon = R.drawable.marker_map_source2x;
			}
			else if((markerParse[0].equalsIgnoreCase("selfNVR"))||
					(markerParse[0].equalsIgnoreCase("selfMediaServer"))||
					(markerParse[0].equalsIgnoreCase("selfENR"))||
					(markerParse[0].equalsIgnoreCase("selfERCServer"))){
				// Example: "SELFENR/x" splits to "SELFENR", which matches "selfENR"
				// case-insensitively and lands here.
				deviceIcon = R.drawable.marker_map_source_self2x;
			}
			else if((markerParse[0].equalsIgnoreCase("lockNVR"))||
					(markerParse[0].equalsIgnoreCase("lockMediaServer"))||
					(markerParse[0].equalsIgnoreCase("lockENR"))||
					(markerParse[0].equalsIgnoreCase("lockERCServer"))){
				// The lock group mirrors the self group prefix for prefix, each mapping to the
				// lock drawable.
				deviceIcon = R.drawable.marker_map_source_self_lock_2x;
			}			
			else if(markerParse[0].equalsIgnoreCase("selfEvent")){
				// "selfEvent" is the only event-style prefix in the source family; there is no
				// plain or lock counterpart.
				deviceIcon = R.drawable.marker_map_source_event_2x;
			}
			else if(markerParse[0].equalsIgnoreCase("Device")||
					markerParse[0].equalsIgnoreCase("Cam")||
					markerParse[0].equalsIgnoreCase("VideoServer")){
				// Three prefixes for camera-like devices share one marker; "DeviceEvent" below
				// gives their event variant.
				deviceIcon = R.drawable.marker_map_device2x;
			}
			else if(markerParse[0].equalsIgnoreCase("DeviceEvent")){
				deviceIcon = R.drawable.marker_device_event2x;
			}
			else if(markerParse[0].equalsIgnoreCase("View")){
				deviceIcon = R.drawable.marker_view_public2x;
			}
			else if(markerParse[0].equalsIgnoreCase("NetworkDIO")){
				// From here on most kinds come in pairs: a plain prefix and a "press" prefix, each
				// with its own drawable, so adding a kind means adding both branches.
				deviceIcon = R.drawable.networkdio_map_icon_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressNetworkDIO")) {
				deviceIcon = R.drawable.networkdio_map_icon_event_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("NetworkDI")) {
				deviceIcon = R.drawable.networkdio_map_di_off_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressNetworkDI")) {
				deviceIcon = R.drawable.networkdio_map_di_event_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("NetworkDO")){
				deviceIcon = R.drawable.networkdio_map_do_off_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressNetworkDO")) {
				deviceIcon = R.drawable.networkdio_map_do_on_2x;
			}
			else if(markerParse[0].equalsIgnoreCase("Park")) {
				// Park, Station and Door follow the same plain and press pairing as the digital
				// input and output kinds above.
				deviceIcon = R.drawable.carpark_icon_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressPark")) {				
				deviceIcon = R.drawable.carpark_icon_press_2x;
			}
			else if(markerParse[0].equalsIgnoreCase("Station")) {				
				deviceIcon = R.drawable.station_icon_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressStation")) {
				deviceIcon = R.drawable.station_icon_press_2x;
				
			}
			else if (markerParse[0].equalsIgnoreCase("Door")) {
				deviceIcon = R.drawable.map_access_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressDoor")) {
				deviceIcon = R.drawable.map_access_event_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("Reader")) {
				// Readers use one plain drawable, while the two reader outcome prefixes below
				// share a single event drawable.
				deviceIcon = R.drawable.map_reader_2x;
			}
			else if ((markerParse[0].equalsIgnoreCase("deniedReader"))||
					 (markerParse[0].equalsIgnoreCase("allowReader"))) {
				// Both outcome prefixes deliberately collapse onto one drawable, so the marker
				// alone cannot distinguish them.
				deviceIcon = R.drawable.map_reader_event_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("pressPOS")) {
				// The POS pair checks the press prefix first, but order does not matter here
				// because the two strings differ.
				deviceIcon = R.drawable.map_pos_press_2x;
			}
			else if (markerParse[0].equalsIgnoreCase("POS")) {
				deviceIcon = R.drawable.map_pos_2x;				
			}
			else if (markerParse[0].equalsIgnoreCase("pressPlate")) {
				deviceIcon = R.drawable.map_plate_press_2x;				
			}
			else if (markerParse[0].equalsIgnoreCase("LicensePlate")) {
				deviceIcon = R.drawable.map_plate_2x;					
			}
			else if (markerParse[0].equalsIgnoreCase("pressPlate")) {
				deviceIcon = R.drawable.marker_device_event2x;				
			}
			else if (markerParse[0].equalsIgnoreCase("PlateCamera")) {
				// "PlateCamera" reuses the general device marker rather than a drawable of its
				// own.
				deviceIcon = R.drawable.marker_map_device2x;
			}
			// Returns the first matching branch's drawable, or 0 when the first segment matched no
			// prefix.
			return deviceIcon;		
	}	
	/**
	 * Returns the same search drawable for every path, so the argument has no effect on the
	 * result.
	 */
	public int MapSearchIcon(String searchPath){			
		ProductInfo.ServerType.getType(searchPath);	
		int deviceIcon = R.drawable.google_map_search2x;
		return deviceIcon;		
	}	
	
	
	/**
	 * Picks a search-list row icon from a server or item path string, trying the enum parse first
	 * and falling back to exact string matches.
	 */
	public int googleMapSearchListIcon(String searchPath){			
		// The switch below throws NullPointerException if getType returns null, so this method
		// relies on getType returning a constant for every input it receives.
		ServerType serverType = ProductInfo.ServerType.getType(searchPath);	
		
		// Serves as the fallback, so any enum constant not listed in the switch and any unmatched
		// string in the default branch ends with this drawable rather than 0.
		int deviceIcon = R.drawable.server_nvr2x;
		
		// Grouped case labels fall through to one assignment, so MediaServer, NVR and ENR share a
		// drawable, as do Cam, Device and VideoServer.
		switch (serverType){
		case MediaServer:
		case NVR:
		case ENR:
			deviceIcon = R.drawable.server_nvr2x;
			break;
		case CMS:
			deviceIcon = R.drawable.server_cms2x;
			break;
		case Cam:			
		case Device:
		case VideoServer:
			deviceIcon = R.drawable.site_camera2x;
			break;
		// Unlike the marker lookup, these comparisons use equals on the whole path, so they are
		// case-sensitive and take no slash-separated prefix; "networkdio" or "NetworkDIO/1" would
		// keep the fallback drawable.
		default:			
			// Each string branch has a counterpart in the Element-based search-list lookup further
			// down, so changes usually need to be made in both places.
			if (searchPath.equals("NetworkDIO")) {
				deviceIcon = R.drawable.dio_search_2x;

			}
			else if (searchPath.equals("NetworkDI")) {
				deviceIcon = R.drawable.di_search_2x;

			}
			else if (searchPath.equals("NetworkDO")) {
				deviceIcon = R.drawable.do_search_2x;
			}
			else if (searchPath.equals("Park")) {
				deviceIcon = R.drawable.park_serach_2x;

			}
			else if (searchPath.equals("Station")) {
				deviceIcon = R.drawable.station_serach_2x;

			}
			else if (searchPath.equals("Door")) {
				deviceIcon = R.drawable.access_search_2x;

			}
			else if (searchPath.equals("Reader")) {
				deviceIcon = R.drawable.reader_search_2x;
			}
			else if (searchPath.equals("View")) {
				deviceIcon = R.drawable.view_search_2x;

			}
			else if (searchPath.equals("POS")) {
				deviceIcon = R.drawable.pos_search_2x;

			}
			else if (searchPath.equals("LicensePlate")) {
				deviceIcon = R.drawable.item_plate2x;
			}
			else if (searchPath.equals("PlateCamera")) {
				deviceIcon = R.drawable.site_camera2x;
			}
		}
			
		// Never returns 0, because the fallback was set before the switch.
		return deviceIcon;		
	}
	
	/**
	 * Turns an event string into a badge drawable; the string must not be null, and 0 is returned
	 * when no pattern matches, which evenIcon uses to skip drawing.
	 */
	public int getEventIcon(String event) {
		int iconId = 0;
		// These three checks are separate ifs rather than an else chain, but since each uses
		// equals on a different literal at most one can match.
		if(event.equals("Timebackward")){
			iconId = R.drawable.emap_event_time_backward;
		}
		
		// A match here still lets the later chains run, but none of their literals equals this
		// one, so the value is not overwritten.
		if(event.equals("DatabaseScanPass")){
			iconId = R.drawable.emap_event_database_scan_pass;
			
		}
		
		if(event.equals("DatabaseScanFailed")){
			iconId = R.drawable.emap_event_database_scan_failed;
		}
		
		// Motion windows 0 through 12 each have their own drawable; "Motion13" and above match
		// nothing in this chain.
		if (event.equals("Motion0")) {
			iconId = R.drawable.map_device_event_motion0;
		}else if(event.equals("Motion1")){
			iconId = R.drawable.map_device_event_motion1;
		}else if(event.equals("Motion2")){
			iconId = R.drawable.map_device_event_motion2;
		}else if(event.equals("Motion3")){
			iconId = R.drawable.map_device_event_motion3;
		}else if(event.equals("Motion4")){
			iconId = R.drawable.map_device_event_motion4;
		}else if(event.equals("Motion5")){
			iconId = R.drawable.map_device_event_motion5;
		}else if(event.equals("Motion6")){
			iconId = R.drawable.map_device_event_motion6;
		}else if(event.equals("Motion7")){
			iconId = R.drawable.map_device_event_motion7;
		}else if(event.equals("Motion8")){
			iconId = R.drawable.map_device_event_motion8;
		}else if(event.equals("Motion9")){
			iconId = R.drawable.map_device_event_motion9;
		}else if(event.equals("Motion10")){
			iconId = R.drawable.map_device_event_motion10;
		}else if(event.equals("Motion11")){
			iconId = R.drawable.map_device_event_motion11;
		}else if(event.equals("Motion12")){
			iconId = R.drawable.map_device_event_motion12;
		} else if (event.equals("DI0")) {
			iconId = R.drawable.map_device_event_di0;
		}else if(event.equals("DI1")){
			iconId = R.drawable.map_device_event_di1;
		}else if(event.equals("DI2")){
			iconId = R.drawable.map_device_event_di2;
		}else if(event.equals("DI3")){
			iconId = R.drawable.map_device_event_di3;
		}else if(event.equals("DI4")){
			iconId = R.drawable.map_device_event_di4;
		}else if(event.equals("DI5")){
			iconId = R.drawable.map_device_event_di5;
		}else if(event.equals("DI6")){
			iconId = R.drawable.map_device_event_di6;
		}else if(event.equals("DI7")){
			iconId = R.drawable.map_device_event_di7;
		}else if(event.equals("DI8")){
			iconId = R.drawable.map_device_event_di8;
		}else if(event.equals("DI9")){
			iconId = R.drawable.map_device_event_di9;
		}else if(event.equals("DI10")){
			iconId = R.drawable.map_device_event_di10;
		}else if(event.equals("DI11")){
			iconId = R.drawable.map_device_event_di11;
		}else if(event.equals("DI12")){
			iconId = R.drawable.map_device_event_di12;
		}else if(event.equals("DI13")){
			iconId = R.drawable.map_device_event_di13;
		}else if(event.equals("DI14")){
			iconId = R.drawable.map_device_event_di14;
		}else if(event.equals("DI15")){
			iconId = R.drawable.map_device_event_di15;
		}else if(event.equals("DI16")){
			iconId = R.drawable.map_device_event_di16;
		}else if(event.equals("PIR")){
			iconId = R.drawable.map_device_event_pir;
		}
		
		// This last chain mixes one exact match with contains checks, so the access,
		// video-analytic and RFID markers are found anywhere inside the event string, not only at
		// its start.
		if (event.equals("AudioIn")) {
			iconId = R.drawable.map_device_event_sound;
		}
		else if (event.contains("AccessControl_")) {
			// replace strips every occurrence of the marker and keeps any surrounding text, so
			// "AccessControl_1101" leaves "1101", while "X_AccessControl_1102" leaves "X_1102",
			// matches no code and returns 0.
			String code = event.replace("AccessControl_", "");
			if (code.equals("1104")) {			
				iconId = R.drawable.map_device_event_access_unknown;
			}
			else if (code.equals("1101")) {
				iconId = R.drawable.map_device_event_access_allowed;
			}
			else if ((code.equals("1102")) || (code.equals("1103"))) {
				// Two codes share the third drawable here, and any code other than the four listed
				// leaves iconId at 0.
				iconId = R.drawable.map_device_event_access_denied;
			}
		}
		else if (event.contains("VideoAnalytic")) {
			// Cuts the string so it starts at the marker with its trailing underscore, dropping
			// any prefix such as a device name before it.
			String temp = event.substring(event.indexOf("VideoAnalytic_"));
			// 14 is the length of "VideoAnalytic_", so the split sees only what follows it.
			// Example: "Cam_VideoAnalytic_2_43" becomes "2_43", giving window index "2" and type
			// "43"; fewer than two tokens would throw ArrayIndexOutOfBoundsException.
			String[] tokens = temp.substring(14).split("_");
			String windowsIndex = tokens[0];
			String type = tokens[1];
			// Each type code below selects a family of drawables and the window index selects one
			// of 17 members, 0 through 16; an index outside that range keeps 0.
			if (type.equals("42")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_line_crossing_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_line_crossing_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_line_crossing_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_line_crossing_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_line_crossing_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_line_crossing_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_line_crossing_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_line_crossing_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_line_crossing_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_line_crossing_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_line_crossing_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_line_crossing_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_line_crossing_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_line_crossing_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_line_crossing_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_line_crossing_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_line_crossing_16;
				}
			}
			else if (type.equals("43")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_forbidden_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_forbidden_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_forbidden_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_forbidden_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_forbidden_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_forbidden_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_forbidden_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_forbidden_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_forbidden_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_forbidden_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_forbidden_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_forbidden_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_forbidden_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_forbidden_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_forbidden_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_forbidden_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_forbidden_16;
				}
			}
			else if (type.equals("44")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_loitering_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_loitering_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_loitering_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_loitering_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_loitering_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_loitering_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_loitering_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_loitering_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_loitering_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_loitering_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_loitering_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_loitering_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_loitering_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_loitering_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_loitering_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_loitering_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_loitering_16;
				}
			}
			else if (type.equals("45")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.emap_event_area_entering_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.emap_event_area_entering_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.emap_event_area_entering_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.emap_event_area_entering_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.emap_event_area_entering_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.emap_event_area_entering_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.emap_event_area_entering_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.emap_event_area_entering_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.emap_event_area_entering_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.emap_event_area_entering_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.emap_event_area_entering_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.emap_event_area_entering_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.emap_event_area_entering_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.emap_event_area_entering_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.emap_event_area_entering_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.emap_event_area_entering_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.emap_event_area_entering_16;
				}
			}
			else if (type.equals("46")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.emap_event_area_leaving_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.emap_event_area_leaving_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.emap_event_area_leaving_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.emap_event_area_leaving_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.emap_event_area_leaving_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.emap_event_area_leaving_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.emap_event_area_leaving_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.emap_event_area_leaving_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.emap_event_area_leaving_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.emap_event_area_leaving_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.emap_event_area_leaving_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.emap_event_area_leaving_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.emap_event_area_leaving_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.emap_event_area_leaving_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.emap_event_area_leaving_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.emap_event_area_leaving_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.emap_event_area_leaving_16;
				}
			}
			else if (type.equals("47")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_missing_object_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_missing_object_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_missing_object_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_missing_object_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_missing_object_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_missing_object_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_missing_object_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_missing_object_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_missing_object_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_missing_object_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_missing_object_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_missing_object_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_missing_object_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_missing_object_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_missing_object_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_missing_object_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_missing_object_16;
				}
			}
			else if (type.equals("48")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_unattended_object_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_unattended_object_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_unattended_object_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_unattended_object_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_unattended_object_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_unattended_object_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_unattended_object_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_unattended_object_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_unattended_object_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_unattended_object_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_unattended_object_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_unattended_object_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_unattended_object_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_unattended_object_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_unattended_object_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_unattended_object_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_unattended_object_16;
				}
			}
			else if (type.equals("50")) {
				// Type "50" defines only windows 0 and 1; any other window index for this type
				// returns 0.
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_tamper_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_tamper_1;
				}
			}
			else if (type.equals("52")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_lpr_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_lpr_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_lpr_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_lpr_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_lpr_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_lpr_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_lpr_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_lpr_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_lpr_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_lpr_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_lpr_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_lpr_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_lpr_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_lpr_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_lpr_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_lpr_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_lpr_16;
				}
			}
			else if (type.equals("57")) {
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.map_device_event_long_queue_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.map_device_event_long_queue_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.map_device_event_long_queue_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.map_device_event_long_queue_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.map_device_event_long_queue_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.map_device_event_long_queue_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.map_device_event_long_queue_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.map_device_event_long_queue_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.map_device_event_long_queue_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.map_device_event_long_queue_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.map_device_event_long_queue_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.map_device_event_long_queue_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.map_device_event_long_queue_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.map_device_event_long_queue_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.map_device_event_long_queue_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.map_device_event_long_queue_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.map_device_event_long_queue_16;
				}
			}
			else if (type.equals("62")) {
				// The type "62" family follows the same 0-to-16 window layout as the families
				// above it.
				if (windowsIndex.equals("0")) {
					iconId = R.drawable.emap_device_event_smoke_0;
				}else if(windowsIndex.equals("1")) {
					iconId = R.drawable.emap_device_event_smoke_1;
				}else if(windowsIndex.equals("2")) {
					iconId = R.drawable.emap_device_event_smoke_2;
				}else if(windowsIndex.equals("3")) {
					iconId = R.drawable.emap_device_event_smoke_3;
				}else if(windowsIndex.equals("4")) {
					iconId = R.drawable.emap_device_event_smoke_4;
				}else if(windowsIndex.equals("5")) {
					iconId = R.drawable.emap_device_event_smoke_5;
				}else if(windowsIndex.equals("6")) {
					iconId = R.drawable.emap_device_event_smoke_6;
				}else if(windowsIndex.equals("7")) {
					iconId = R.drawable.emap_device_event_smoke_7;
				}else if(windowsIndex.equals("8")) {
					iconId = R.drawable.emap_device_event_smoke_8;
				}else if(windowsIndex.equals("9")) {
					iconId = R.drawable.emap_device_event_smoke_9;
				}else if(windowsIndex.equals("10")) {
					iconId = R.drawable.emap_device_event_smoke_10;
				}else if(windowsIndex.equals("11")) {
					iconId = R.drawable.emap_device_event_smoke_11;
				}else if(windowsIndex.equals("12")) {
					iconId = R.drawable.emap_device_event_smoke_12;
				}else if(windowsIndex.equals("13")) {
					iconId = R.drawable.emap_device_event_smoke_13;
				}else if(windowsIndex.equals("14")) {
					iconId = R.drawable.emap_device_event_smoke_14;
				}else if(windowsIndex.equals("15")) {
					iconId = R.drawable.emap_device_event_smoke_15;
				}else if(windowsIndex.equals("16")) {
					iconId = R.drawable.emap_device_event_smoke_16;
				}				
			}			
			else if (type.equals("63")) {				
				// Types "63" and "64" ignore the window index, so every window maps to the same
				// drawable.
				iconId = R.drawable.emap_device_event_shock;
			}
			else if (type.equals("64")) {				
				iconId = R.drawable.emap_event_auto_tracking;
			}
		}
		else if (event.contains("RFIDDetection")) {
			// Same cutting pattern as the video-analytic branch, since "RFIDDetection_" is also 14
			// characters long.
			String temp = event.substring(event.indexOf("RFIDDetection_"));
			// Example: "RFIDDetection_5_67_allowed" becomes "5_67_allowed", split into "5", "67"
			// and "allowed".
			String[] tokens = temp.substring(14).split("_");
			String deviceID = tokens[0];
			String type = tokens[1];
			// Three tokens are required; a string with fewer throws ArrayIndexOutOfBoundsException
			// before any comparison runs.
			String result = tokens[2];
			// Only type "67" is handled, and the result token must be one of three lowercase words
			// compared exactly; anything else returns 0.
			if (type.equals("67")) {
				if (result.equals("unknown")) {
					iconId = R.drawable.map_device_event_access_unknown;
				}else if(result.equals("allowed")) {
					iconId = R.drawable.map_device_event_access_allowed;
				}else if(result.equals("denied")) {
					iconId = R.drawable.map_device_event_access_denied;
				}
			}
		}
		// Returns whichever assignment ran last, or 0 if none did.
		return iconId;
	}

	public void evenIcon(Canvas canvas, Bitmap originCal, Bitmap markerIcon, float poxX, float poxY ,
			float pointW ,float pointH,String event, Resources resources) {
	}
	
	/**
	 * Draws the badge for an event next to a marker at one of 16 fixed slots, scaled to the
	 * marker's width.
	 */
	public void evenIcon(Canvas canvas, Bitmap originCal, Bitmap markerIcon, float poxX, float poxY, String event, Resources resources ,int reviseFixPoint) {
		// When the event matches nothing the method returns without decoding a bitmap or touching
		// the canvas.
		int iconId = getEventIcon(event);
		if (iconId != 0) {
			// Decodes the drawable from resources on every call, so the bitmap is not cached
			// between calls.
			Bitmap bitmap = BitmapFactory.decodeResource(resources, iconId);
			// marker offsets below are given for a marker 50 units wide
			float eventWdith = (float)markerIcon.getWidth()/50f;
			// eventWdith scales the offsets: a marker 100 pixels wide gives 100/50 = 2, so every
			// offset below is doubled, and a 25-pixel marker halves them.
			int[] eventLocation = null;
			// Slots 1 to 8 form an inner ring about 42 units from the anchor, and slots 9 to 16
			// form an outer ring about 78 units away; any other value leaves the array null.
			switch (reviseFixPoint) {
			// The inner ring starts straight above the anchor and steps clockwise by 45 degrees,
			// since a positive y offset is later subtracted and moves the badge upward on the
			// canvas.
			case 1:
				eventLocation = new int[] {0,42};
				break;
			case 2:
				eventLocation = new int[] {30,30};
				break;
			case 3:
				eventLocation = new int[] {42,0};
				break;
			case 4:
				eventLocation = new int[] {30,-30};
				break;
			case 5:
				eventLocation = new int[] {0,-42};
				break;
			case 6:
				eventLocation = new int[] {-30,-30};
				break;
			case 7:
				eventLocation = new int[] {-42,0};
				break;
			case 8:
				eventLocation = new int[] {-30,30};
				break;
			// The outer ring also starts straight above the anchor but steps clockwise by roughly
			// 24 degrees, covering only the right-hand half from the top to near the bottom, as
			// with (32,71) and (16,-76).
			case 9:
				eventLocation = new int[] {0,78};
				break;
			case 10:
				eventLocation = new int[] {32,71};
				break;
			case 11:
				eventLocation = new int[] {58,52};
				break;
			case 12:
				eventLocation = new int[] {75,24};
				break;
			case 13:
				eventLocation = new int[] {78,-8};
				break;
			case 14:
				eventLocation = new int[] {68,-39};
				break;
			case 15:
				eventLocation = new int[] {46,-63};
				break;
			case 16:
				eventLocation = new int[] {16,-76};
				break;				
			}
			// The range check and the null check agree: only values 1 to 16 set an array, so any
			// other value draws nothing.
			if(reviseFixPoint >0 && reviseFixPoint <17 && eventLocation !=null){
				// Example: width 100 and slot 3 give {42,0}; x is poxX + 2*(42-25) = poxX + 34 and
				// y is poxY - 2*(0+25) = poxY - 50, so the bitmap's top-left corner is placed
				// there with no Paint.
				canvas.drawBitmap(bitmap, getLocation(eventLocation[0], "x", eventWdith, poxX), getLocation(eventLocation[1], "y", eventWdith, poxY), null);
			}
		}
		
	}
	
	/**
	 * Converts one unscaled offset into a canvas coordinate along the axis named by posKey, which
	 * must not be null; any key other than "x" or "y" returns 0.
	 */
	public float getLocation(float n, String posKey ,float showWidth, float oringPX){
		// 25 is half of the 50-unit reference width that eventWdith is based on, and it shifts
		// both axes by that amount before scaling.
		float fix = 25f;
		float showLocation = 0f; 
		if(posKey.equals("x")){
			// x grows with the offset: n=0 with scale 2 gives oringPX - 50, and n=42 gives oringPX
			// + 34.
			showLocation = oringPX + (showWidth* (n-fix));
			
		}else if(posKey.equals("y")){
			// y subtracts because canvas y grows downward, so larger offsets move the point up;
			// n=-42 with scale 2 gives oringPX - 2*(-17) = oringPX + 34.
			showLocation = oringPX - (showWidth* (n+fix));
						
		}
		
		return showLocation;
	}
	
	
	
	
	
	/**
	 * Skips null bitmaps and bitmaps already recycled, so calling it twice on the same bitmap is
	 * harmless.
	 */
	public void bitmapRecycle(Bitmap bitmap) {
		if(bitmap!= null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}
	
	/**
	 * Picks a device icon from the record's company name, unit type and media type; iconType 0 and
	 * 1 select the _enable and _event drawable families, and any other value selects the _hover
	 * family.
	 */
	public int deviceIcon(String deviceID, int iconType) {
		// Each of the three getters performs its own lookup by deviceID, and getDevice must return
		// a non-null record, otherwise NullPointerException is thrown before any icon is chosen.
		String mCompanyName = DataManager.getInstance().getDevice(deviceID).getCompanyName();
		String mUnitType = DataManager.getInstance().getDevice(deviceID).getUnitType();
		String mMediaType = DataManager.getInstance().getDevice(deviceID).getMediaType(); 
		// The starting value, kept when no branch below assigns a more specific drawable.
		int icon = R.drawable.unknow;
		// Within each iconType block the structure is the same: two company-specific branches
		// first, then a general branch for every other company name, including null.
		if (iconType == 0) {
			// The company name is compared case-sensitively, and a null unit type skips this
			// branch and drops into the general branch below instead.
			if (mCompanyName != null && mCompanyName.equals("AXIS") && mUnitType != null) {
				if (mUnitType.equals("Fixed Network Camera")) {
					icon = R.drawable.axis_a1_fixed_network_camera_enable;
				}
				else if (mUnitType.equals("Day Night IP Camera")){
					icon = R.drawable.axis_a2_day_night_ip_camera_enable;
				}
				else if (mUnitType.equals("Fixed Dome Network Camera 1")) {
					icon = R.drawable.axis_b1_fixed_dome_network_camera1_enable;
				}
				else if (mUnitType.equals("Fixed Dome Network Camera 2")) {
					icon = R.drawable.axis_b2_fixed_dome_network_camera2_enable;
				}
				else if (mUnitType.equals("IP Cube Camera")) {
					icon = R.drawable.axis_c1_ip_cube_camera_enable;
				}
				else if (mUnitType.equals("PTZ Network Camera 1")) {
					icon = R.drawable.axis_f1_ptz_network_camera1_enable;
				}
				else if (mUnitType.equals("PTZ Network Camera 2")) {
					icon = R.drawable.axis_f2_ptz_network_camera2_enable;
				}
				else if (mUnitType.equals("PTZ Network Camera 3")) {
					icon = R.drawable.axis_f3_ptz_network_camera3_enable;
				}
				else if (mUnitType.equals("PTZ Network Camera 4")) {
					icon = R.drawable.axis_f4_ptz_network_camera4_enable;
				}
				else if (mUnitType.equals("PTZ Dome Camera 1")) {
					icon = R.drawable.axis_f5_ptz_dome_camera1_enable;
				}
				else if (mUnitType.equals("PTZ Dome Camera 2")) {
					icon = R.drawable.axis_f6_ptz_dome_camera2_enable;
				}
				else if (mUnitType.equals("Thermal Network Camera")) {
					icon = R.drawable.axis_g1_thermal_network_camera_enable;
				}
				else if (mUnitType != null && mUnitType.equals("ONVIF IP Camera")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_enable;
				}
				else {
					// Inside a company branch an unmatched unit type explicitly resets to the
					// fallback; it does not fall through to the general branch's matches.
					icon = R.drawable.unknow;
				}
			}
			else if (mCompanyName != null && mCompanyName.equals("ARECONTVISION") && mUnitType != null) {
				
				// The second company branch has its own unit-type strings; "4 Inch Surface  Dome"
				// contains two spaces and must match the stored value exactly.
				if (mUnitType.equals("Megapixel IP Dome")) {
					icon = R.drawable.av_b1_megapixel_ip_dome_enable;
				}
				else if (mUnitType.equals("Surround Video IP Camera")) {
					icon = R.drawable.av_b2_surround_video_ip_camera_enable;
				}
				else if (mUnitType.equals("4 Inch Surface  Dome")) {
					icon = R.drawable.av_b3_4inch_surface_dome_enable;
				}
				else if (mUnitType.equals("3 Inch Dome")) {
					icon = R.drawable.av_b4_3inch_dome_enable;
				}
				else if (mUnitType.equals("4 Inch Vandal Dome")) {
					icon = R.drawable.av_b5_4inch_vandal_deme_enable;
				}
				else if (mUnitType.equals("5 Inch Recessed Dome")) {
					icon = R.drawable.av_b6_5inch_recessed_dome_enable;
				}
				else if (mUnitType.equals("6 Inch Dome")) {
					icon = R.drawable.av_b7_6inch_dome_enable;
				}
				else if (mUnitType.equals("IP Camera")) {
					icon = R.drawable.av_c1_ip_camera_enable;
				}
				else if (mUnitType.equals("Megapixel H264 IP Camera")) {
					icon = R.drawable.av_g1_megapixel_h264_ip_camera_enable;
				}
				else if (mUnitType.equals("Day Night IP Camera")) {
					icon = R.drawable.av_g2_day_night_ip_camera_enable;
				}
				else {
					icon = R.drawable.unknow;
				}
			}
			else {
				// Each general check repeats the null guard on mUnitType because this branch is
				// also reached when the unit type is null; several unit-type strings share one
				// drawable, such as the plain and megapixel variants.
				if ((mUnitType != null) && ((mUnitType.equals("IP Box Camera")) || (mUnitType.equals("Megapixel IP Box Camera")))) {
					icon = R.drawable.acti_a1_ip_box_camera_megapixel_ip_box_camera_enable;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Lens Embed IP Box Camera"))) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_enable;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Speed Dome"))) {
					icon = R.drawable.acti_b1_ip_speed_dome_enable;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Dome")) || (mUnitType.equals("Megapixel IP Dome")))) {
					icon = R.drawable.acti_b2_ip_dome_enable;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Mini Dome"))) {
					icon = R.drawable.acti_b3_megapixel_ip_dome_enable;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Megapixel IP Hemispheric Camera"))) {
					icon = R.drawable.acti_b5_megapixe_ip_hemispheric_camera_enable;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Speed Dome 2"))) {
					icon = R.drawable.acti_b6_ip_speed_dome2_enable;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Camera")) || (mUnitType.equals("Megapixel IP Camera")))) {
					icon = R.drawable.acti_c1_ip_camera_megapixel_ip_dome_enable;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Cube Camera")) || (mUnitType.equals("Megapixel IP Cube Camera")))) {
					icon = R.drawable.acti_d1_ip_cube_camera_megapixel_ip_dome_enable;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Quad Server"))) {
					icon = R.drawable.acti_e1_quad_server_enable;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("Video Server")) || (mUnitType.equals("Video Server SOC")))) {
					icon = R.drawable.acti_e2_vedio_server_enable;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP PTZ Camera")) || (mUnitType.equals("Megapixel IP PTZ Camera")))) {
					icon = R.drawable.acti_f1_ip_ptz_camera_megapixel_ip_ptz_camera_enable;
				}
				else if (mUnitType != null && mUnitType.equals("ONVIF IP Camera")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_enable;
				}
				else if (mUnitType != null && mUnitType.equals("Mobile")) {
					// "Mobile" maps to the phone drawable in this family; unmatched unit types
					// keep the fallback because this chain has no final else.
					icon = R.drawable.phone_enable;
				}
				else if (mUnitType != null && mUnitType.equals("Megapixel Covert Camera")) {
					icon = R.drawable.acti_g1_enable;
				}
				else if (mUnitType != null && mUnitType.equals("Intercom")) {
					icon = R.drawable.acti_q950_enable;
				}
				else if (mUnitType != null && (mUnitType.equals("Bullet") || mUnitType.equals("Zoom Bullet"))) {
					icon = R.drawable.acti_a41_enable;
				}
				else if (mUnitType != null && mUnitType.equals("Zoom Bullet Box Camera")) {
					icon = R.drawable.acti_b415_enable;
				}
				else if (mUnitType != null && mUnitType.equals("Micro Box")) {
					icon = R.drawable.acti_h2_enable;
				}
			}
		}
		else if (iconType == 1) {
			// Mirrors the iconType 0 block with the _event drawables, in the same branch order.
			if (mCompanyName != null && mCompanyName.equals("AXIS") && mUnitType != null) {
				if (mUnitType.equals("Fixed Network Camera")) {
					icon = R.drawable.axis_a1_fixed_network_camera_event;
				}
				else if (mUnitType.equals("Day Night IP Camera")){
					icon = R.drawable.axis_a2_day_night_ip_camera_event;
				}
				else if (mUnitType.equals("Fixed Dome Network Camera 1")) {
					icon = R.drawable.axis_b1_fixed_dome_network_camera1_event;
				}
				else if (mUnitType.equals("Fixed Dome Network Camera 2")) {
					icon = R.drawable.axis_b2_fixed_dome_network_camera2_event;
				}
				else if (mUnitType.equals("IP Cube Camera")) {
					icon = R.drawable.axis_c1_ip_cube_camera_event;
				}
				else if (mUnitType.equals("PTZ Network Camera 1")) {
					icon = R.drawable.axis_f1_ptz_network_camera1_event;
				}
				else if (mUnitType.equals("PTZ Network Camera 2")) {
					icon = R.drawable.axis_f2_ptz_network_camera2_event;
				}
				else if (mUnitType.equals("PTZ Network Camera 3")) {
					icon = R.drawable.axis_f3_ptz_network_camera3_event;
				}
				else if (mUnitType.equals("PTZ Network Camera 4")) {
					icon = R.drawable.axis_f4_ptz_network_camera4_event;
				}
				else if (mUnitType.equals("PTZ Dome Camera 1")) {
					icon = R.drawable.axis_f5_ptz_dome_camera1_event;
				}
				else if (mUnitType.equals("PTZ Dome Camera 2")) {
					icon = R.drawable.axis_f6_ptz_dome_camera2_event;
				}
				else if (mUnitType.equals("Thermal Network Camera")) {
					icon = R.drawable.axis_g1_thermal_network_camera_event;
				}
				else if (mUnitType != null && mUnitType.equals("ONVIF IP Camera")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_event;
				}
				else {
					icon = R.drawable.unknow;
				}
			}
			else if (mCompanyName != null && mCompanyName.equals("ARECONTVISION") && mUnitType != null) {
				
				if (mUnitType.equals("Megapixel IP Dome")) {
					icon = R.drawable.av_b1_megapixel_ip_dome_event;
				}
				else if (mUnitType.equals("Surround Video IP Camera")) {
					icon = R.drawable.av_b2_surround_video_ip_camera_event;
				}
				else if (mUnitType.equals("4 Inch Surface  Dome")) {
					icon = R.drawable.av_b3_4inch_surface_dome_event;
				}
				else if (mUnitType.equals("3 Inch Dome")) {
					icon = R.drawable.av_b4_3inch_dome_event;
				}
				else if (mUnitType.equals("4 Inch Vandal Dome")) {
					icon = R.drawable.av_b5_4inch_vandal_deme_event;
				}
				else if (mUnitType.equals("5 Inch Recessed Dome")) {
					icon = R.drawable.av_b6_5inch_recessed_dome_event;
				}
				else if (mUnitType.equals("6 Inch Dome")) {
					icon = R.drawable.av_b7_6inch_dome_event;
				}
				else if (mUnitType.equals("IP Camera")) {
					icon = R.drawable.av_c1_ip_camera_event;
				}
				else if (mUnitType.equals("Megapixel H264 IP Camera")) {
					icon = R.drawable.av_g1_megapixel_h264_ip_camera_event;
				}
				else if (mUnitType.equals("Day Night IP Camera")) {
					icon = R.drawable.av_g2_day_night_ip_camera_event;
				}
				else {
					icon = R.drawable.unknow;
				}
			}
			else {
				if ((mUnitType != null) && ((mUnitType.equals("IP Box Camera")) || (mUnitType.equals("Megapixel IP Box Camera")))) {
					icon = R.drawable.acti_a1_ip_box_camera_megapixel_ip_box_camera_event;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Lens Embed IP Box Camera"))) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_event;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Speed Dome"))) {
					icon = R.drawable.acti_b1_ip_speed_dome_event;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Dome")) || (mUnitType.equals("Megapixel IP Dome")))) {
					icon = R.drawable.acti_b2_ip_dome_event;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Mini Dome"))) {
					icon = R.drawable.acti_b3_megapixel_ip_dome_event;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Megapixel IP Hemispheric Camera"))) {
					icon = R.drawable.acti_b5_megapixe_ip_hemispheric_camera_event;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Speed Dome 2"))) {
					icon = R.drawable.acti_b6_ip_speed_dome2_event;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Camera")) || (mUnitType.equals("Megapixel IP Camera")))) {
					icon = R.drawable.acti_c1_ip_camera_megapixel_ip_dome_event;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Cube Camera")) || (mUnitType.equals("Megapixel IP Cube Camera")))) {
					icon = R.drawable.acti_d1_ip_cube_camera_megapixel_ip_dome_event;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Quad Server"))) {
					icon = R.drawable.acti_e1_quad_server_event;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("Video Server")) || (mUnitType.equals("Video Server SOC")))) {
					icon = R.drawable.acti_e2_vedio_server_event;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP PTZ Camera")) || (mUnitType.equals("Megapixel IP PTZ Camera")))) {
					icon = R.drawable.acti_f1_ip_ptz_camera_megapixel_ip_ptz_camera_event;
				}
				else if (mUnitType != null && mUnitType.equals("ONVIF IP Camera")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_event;
				}
				else if (mUnitType != null && mUnitType.equals("Megapixel Covert Camera")) {
					icon = R.drawable.acti_g1_event;
				}
				else if (mUnitType != null && mUnitType.equals("Intercom")) {
					icon = R.drawable.acti_q950_event;
				}
				else if (mUnitType != null && (mUnitType.equals("Bullet") || mUnitType.equals("Zoom Bullet"))) {
					icon = R.drawable.acti_a41_event;
				}
				else if (mUnitType != null && mUnitType.equals("Zoom Bullet Box Camera")) {
					icon = R.drawable.acti_b415_event;
				}
				else if (mUnitType != null && mUnitType.equals("Micro Box")) {
					icon = R.drawable.acti_h2_event;
				}
				else if (mUnitType != null && mUnitType.equals("Mobile")) {
					icon = R.drawable.phone_event;
				}
				else if (mMediaType != null && mMediaType.equals("ONVIF")){
					// The media-type check is the last resort in this family, reached only when
					// the unit type is null or matched none of the strings above it.
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_event;
				}
			}
		}
		else {
			// The hover family also covers every iconType other than 0 and 1, such as 2 or -1.
			if (mCompanyName != null && mCompanyName.equals("AXIS") && mUnitType != null) {
				if (mUnitType.equals("Fixed Network Camera")) {
					icon = R.drawable.axis_a1_fixed_network_camera_hover;
				}
				else if (mUnitType.equals("Day Night IP Camera")){
					icon = R.drawable.axis_a2_day_night_ip_camera_hover;
				}
				else if (mUnitType.equals("Fixed Dome Network Camera 1")) {
					icon = R.drawable.axis_b1_fixed_dome_network_camera1_hover;
				}
				else if (mUnitType.equals("Fixed Dome Network Camera 2")) {
					icon = R.drawable.axis_b2_fixed_dome_network_camera2_hover;
				}
				else if (mUnitType.equals("IP Cube Camera")) {
					icon = R.drawable.axis_c1_ip_cube_camera_hover;
				}
				else if (mUnitType.equals("PTZ Network Camera 1")) {
					icon = R.drawable.axis_f1_ptz_network_camera1_hover;
				}
				else if (mUnitType.equals("PTZ Network Camera 2")) {
					icon = R.drawable.axis_f2_ptz_network_camera2_hover;
				}
				else if (mUnitType.equals("PTZ Network Camera 3")) {
					icon = R.drawable.axis_f3_ptz_network_camera3_hover;
				}
				else if (mUnitType.equals("PTZ Network Camera 4")) {
					icon = R.drawable.axis_f4_ptz_network_camera4_hover;
				}
				else if (mUnitType.equals("PTZ Dome Camera 1")) {
					icon = R.drawable.axis_f5_ptz_dome_camera1_hover;
				}
				else if (mUnitType.equals("PTZ Dome Camera 2")) {
					icon = R.drawable.axis_f6_ptz_dome_camera2_hover;
				}
				else if (mUnitType.equals("Thermal Network Camera")) {
					icon = R.drawable.axis_g1_thermal_network_camera_hover;
				}
				else if (mUnitType != null && mUnitType.equals("ONVIF IP Camera")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_hover;
				}
				else {
					icon = R.drawable.unknow;
				}
			}
			else if (mCompanyName != null && mCompanyName.equals("ARECONTVISION") && mUnitType != null) {
				
				if (mUnitType.equals("Megapixel IP Dome")) {
					icon = R.drawable.av_b1_megapixel_ip_dome_hover;
				}
				else if (mUnitType.equals("Surround Video IP Camera")) {
					icon = R.drawable.av_b2_surround_video_ip_camera_hover;
				}
				else if (mUnitType.equals("4 Inch Surface  Dome")) {
					icon = R.drawable.av_b3_4inch_surface_dome_hover;
				}
				else if (mUnitType.equals("3 Inch Dome")) {
					icon = R.drawable.av_b4_3inch_dome_hover;
				}
				else if (mUnitType.equals("4 Inch Vandal Dome")) {
					icon = R.drawable.av_b5_4inch_vandal_deme_hover;
				}
				else if (mUnitType.equals("5 Inch Recessed Dome")) {
					icon = R.drawable.av_b6_5inch_recessed_dome_hover;
				}
				else if (mUnitType.equals("6 Inch Dome")) {
					icon = R.drawable.av_b7_6inch_dome_hover;
				}
				else if (mUnitType.equals("IP Camera")) {
					icon = R.drawable.av_c1_ip_camera_hover;
				}
				else if (mUnitType.equals("Megapixel H264 IP Camera")) {
					icon = R.drawable.av_g1_megapixel_h264_ip_camera_hover;
				}
				else if (mUnitType.equals("Day Night IP Camera")) {
					icon = R.drawable.av_g2_day_night_ip_camera_hover;
				}
				else {
					icon = R.drawable.unknow;
					// Logs the device ID, company name and unit type at debug level whenever this
					// company's unit type matches none of its hover drawables.
					Log.d("0703", "deviceId = "+ deviceID + " " + mCompanyName + " " + mUnitType);
				}
			}
			else {
				// Here the media type is checked first, so it overrides any unit type; in the
				// event family the same check comes last, so the two families can disagree for one
				// device.
				if (mMediaType != null && mMediaType.equals("ONVIF")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_hover;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Box Camera")) || (mUnitType.equals("Megapixel IP Box Camera")))) {
					icon = R.drawable.acti_a1_ip_box_camera_megapixel_ip_box_camera_hover;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Lens Embed IP Box Camera"))) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_hover;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Speed Dome"))) {
					icon = R.drawable.acti_b1_ip_speed_dome_hover;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Dome")) || (mUnitType.equals("Megapixel IP Dome")))) {
					icon = R.drawable.acti_b2_ip_dome_hover;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Mini Dome"))) {
					icon = R.drawable.acti_b3_megapixel_ip_dome_hover;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Megapixel IP Hemispheric Camera"))) {
					icon = R.drawable.acti_b5_megapixe_ip_hemispheric_camera_hover;
				}
				else if ((mUnitType != null) && (mUnitType.equals("IP Speed Dome 2"))) {
					icon = R.drawable.acti_b6_ip_speed_dome2_hover;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Camera")) || (mUnitType.equals("Megapixel IP Camera")))) {
					icon = R.drawable.acti_c1_ip_camera_megapixel_ip_dome_hover;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP Cube Camera")) || (mUnitType.equals("Megapixel IP Cube Camera")))) {
					icon = R.drawable.acti_d1_ip_cube_camera_megapixel_ip_dome_hover;
				}
				else if ((mUnitType != null) && (mUnitType.equals("Quad Server"))) {
					icon = R.drawable.acti_e1_quad_server_hover;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("Video Server")) || (mUnitType.equals("Video Server SOC")))) {
					icon = R.drawable.acti_e2_vedio_server_hover;
				}
				else if ((mUnitType != null) && ((mUnitType.equals("IP PTZ Camera")) || (mUnitType.equals("Megapixel IP PTZ Camera")))) {
					icon = R.drawable.acti_f1_ip_ptz_camera_megapixel_ip_ptz_camera_hover;
				}
				else if (mUnitType != null && mUnitType.equals("ONVIF IP Camera")) {
					icon = R.drawable.acti_a2_lens_embed_ip_box_camera_hover;
				}
				else if (mUnitType != null && mUnitType.equals("Mobile")) {
					icon = R.drawable.phone_enable;
				}
				else if (mUnitType != null && mUnitType.equals("Megapixel Covert Camera")) {
					icon = R.drawable.acti_g1_hover;
				}
				else if (mUnitType != null && mUnitType.equals("Intercom")) {
					icon = R.drawable.acti_q950_hover;
				}
				else if (mUnitType != null && (mUnitType.equals("Bullet") || mUnitType.equals("Zoom Bullet"))) {
					icon = R.drawable.acti_a41_hover;
				}
				else if (mUnitType != null && mUnitType.equals("Zoom Bullet Box Camera")) {
					icon = R.drawable.acti_b415_hover;
				}
				else if (mUnitType != null && mUnitType.equals("Micro Box")) {
					icon = R.drawable.acti_h2_hover;
				}
			}
		}

		// Never returns 0, because the fallback drawable is assigned before any branch.
		return icon;
	}
	
	/**
	 * Picks a lens-direction overlay drawable from a lens-type code and an angle index, both given
	 * as strings that must not be null.
	 */
	public int deviceAngleDirection(String mLensType, String angleIndex) {
		int resId;
		
		// Lens type "0" maps to a single drawable and ignores angleIndex entirely.
		if (mLensType.equals("0")) {
			resId = R.drawable.camera_lens_angle_direction_360;
		}
		else if (mLensType.equals("1")) {
			// In each lens family the numeric suffix of the drawable name advances by 22.5 per
			// index step: index 1 gives 180, index 8 gives 337.5, index 9 wraps to 0, and the
			// final else gives 157.5.
			if (angleIndex.equals("1")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_180;
			}
			else if (angleIndex.equals("2")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_202_5;
			}
			else if (angleIndex.equals("3")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_225;
			}
			else if (angleIndex.equals("4")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_247_5;
			}
			else if (angleIndex.equals("5")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_270;
			}
			else if (angleIndex.equals("6")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_292_5;
			}
			else if (angleIndex.equals("7")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_315;
			}
			else if (angleIndex.equals("8")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_337_5;
			}
			else if (angleIndex.equals("9")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_0;
			}
			else if (angleIndex.equals("10")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_22_5;
			}
			else if (angleIndex.equals("11")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_45;
			}
			else if (angleIndex.equals("12")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_67_5;
			}
			else if (angleIndex.equals("13")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_90;
			}
			else if (angleIndex.equals("14")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_112_5;
			}
			else if (angleIndex.equals("15")) {
				resId = R.drawable.camera_lens_angle_direction_180_180_135;
			}
			else { 
				// The else catches index "16" and also any unmatched string, such as "0", "17" or
				// an empty string, so this method never leaves resId unset.
				resId = R.drawable.camera_lens_angle_direction_180_180_157_5;
			}
		}
		else if (mLensType.equals("2")) {
			// Lens type "2" repeats the same sixteen-step index layout as type "1", with a
			// different drawable family.
			if (angleIndex.equals("1")) {
				resId = R.drawable.camera_lens_angle_direction_180_180;
			}
			else if (angleIndex.equals("2")) {
				resId = R.drawable.camera_lens_angle_direction_180_202_5;
			}
			else if (angleIndex.equals("3")) {
				resId = R.drawable.camera_lens_angle_direction_180_225;
			}
			else if (angleIndex.equals("4")) {
				resId = R.drawable.camera_lens_angle_direction_180_247_5;
			}
			else if (angleIndex.equals("5")) {
				resId = R.drawable.camera_lens_angle_direction_180_270;
			}
			else if (angleIndex.equals("6")) {
				resId = R.drawable.camera_lens_angle_direction_180_292_5;
			}
			else if (angleIndex.equals("7")) {
				resId = R.drawable.camera_lens_angle_direction_180_315;
			}
			else if (angleIndex.equals("8")) {
				resId = R.drawable.camera_lens_angle_direction_180_337_5;
			}
			else if (angleIndex.equals("9")) {
				resId = R.drawable.camera_lens_angle_direction_180_0;
			}
			else if (angleIndex.equals("10")) {
				resId = R.drawable.camera_lens_angle_direction_180_22_5;
			}
			else if (angleIndex.equals("11")) {
				resId = R.drawable.camera_lens_angle_direction_180_45;
			}
			else if (angleIndex.equals("12")) {
				resId = R.drawable.camera_lens_angle_direction_180_67_5;
			}
			else if (angleIndex.equals("13")) {
				resId = R.drawable.camera_lens_angle_direction_180_90;
			}
			else if (angleIndex.equals("14")) {
				resId = R.drawable.camera_lens_angle_direction_180_112_5;
			}
			else if (angleIndex.equals("15")) {
				resId = R.drawable.camera_lens_angle_direction_180_135;
			}
			else { 
				resId = R.drawable.camera_lens_angle_direction_180_157_5;
			}
		}
		else if (mLensType.equals("3")) {
			// Lens types "3" and "4" follow the same index layout, each with its own family of
			// drawables.
			if (angleIndex.equals("1")) {
				resId = R.drawable.camera_lens_angle_direction_90_180;
			}
			else if (angleIndex.equals("2")) {
				resId = R.drawable.camera_lens_angle_direction_90_202_5;
			}
			else if (angleIndex.equals("3")) {
				resId = R.drawable.camera_lens_angle_direction_90_225;
			}
			else if (angleIndex.equals("4")) {
				resId = R.drawable.camera_lens_angle_direction_90_247_5;
			}
			else if (angleIndex.equals("5")) {
				resId = R.drawable.camera_lens_angle_direction_90_270;
			}
			else if (angleIndex.equals("6")) {
				resId = R.drawable.camera_lens_angle_direction_90_292_5;
			}
			else if (angleIndex.equals("7")) {
				resId = R.drawable.camera_lens_angle_direction_90_315;
			}
			else if (angleIndex.equals("8")) {
				resId = R.drawable.camera_lens_angle_direction_90_337_5;
			}
			else if (angleIndex.equals("9")) {
				resId = R.drawable.camera_lens_angle_direction_90_0;
			}
			else if (angleIndex.equals("10")) {
				resId = R.drawable.camera_lens_angle_direction_90_22_5;
			}
			else if (angleIndex.equals("11")) {
				resId = R.drawable.camera_lens_angle_direction_90_45;
			}
			else if (angleIndex.equals("12")) {
				resId = R.drawable.camera_lens_angle_direction_90_67_5;
			}
			else if (angleIndex.equals("13")) {
				resId = R.drawable.camera_lens_angle_direction_90_90;
			}
			else if (angleIndex.equals("14")) {
				resId = R.drawable.camera_lens_angle_direction_90_112_5;
			}
			else if (angleIndex.equals("15")) {
				resId = R.drawable.camera_lens_angle_direction_90_135;
			}
			else { 
				resId = R.drawable.camera_lens_angle_direction_90_157_5;
			}
		}
		else if (mLensType.equals("4")) {
			if (angleIndex.equals("1")) {
				resId = R.drawable.camera_lens_angle_direction_70_180;
			}
			else if (angleIndex.equals("2")) {
				resId = R.drawable.camera_lens_angle_direction_70_202_5;
			}
			else if (angleIndex.equals("3")) {
				resId = R.drawable.camera_lens_angle_direction_70_225;
			}
			else if (angleIndex.equals("4")) {
				resId = R.drawable.camera_lens_angle_direction_70_247_5;
			}
			else if (angleIndex.equals("5")) {
				resId = R.drawable.camera_lens_angle_direction_70_270;
			}
			else if (angleIndex.equals("6")) {
				resId = R.drawable.camera_lens_angle_direction_70_292_5;
			}
			else if (angleIndex.equals("7")) {
				resId = R.drawable.camera_lens_angle_direction_70_315;
			}
			else if (angleIndex.equals("8")) {
				resId = R.drawable.camera_lens_angle_direction_70_337_5;
			}
			else if (angleIndex.equals("9")) {
				resId = R.drawable.camera_lens_angle_direction_70_0;
			}
			else if (angleIndex.equals("10")) {
				resId = R.drawable.camera_lens_angle_direction_70_22_5;
			}
			else if (angleIndex.equals("11")) {
				resId = R.drawable.camera_lens_angle_direction_70_45;
			}
			else if (angleIndex.equals("12")) {
				resId = R.drawable.camera_lens_angle_direction_70_67_5;
			}
			else if (angleIndex.equals("13")) {
				resId = R.drawable.camera_lens_angle_direction_70_90;
			}
			else if (angleIndex.equals("14")) {
				resId = R.drawable.camera_lens_angle_direction_70_112_5;
			}
			else if (angleIndex.equals("15")) {
				resId = R.drawable.camera_lens_angle_direction_70_135;
			}
			else { 
				resId = R.drawable.camera_lens_angle_direction_70_157_5;
			}
		}
		else {
			// Every lens-type string other than "0" through "4", including an empty one, uses this
			// last family.
			if (angleIndex.equals("1")) {
				resId = R.drawable.camera_lens_angle_direction_20_180;
			}
			else if (angleIndex.equals("2")) {
				resId = R.drawable.camera_lens_angle_direction_20_202_5;
			}
			else if (angleIndex.equals("3")) {
				resId = R.drawable.camera_lens_angle_direction_20_225;
			}
			else if (angleIndex.equals("4")) {
				resId = R.drawable.camera_lens_angle_direction_20_247_5;
			}
			else if (angleIndex.equals("5")) {
				resId = R.drawable.camera_lens_angle_direction_20_270;
			}
			else if (angleIndex.equals("6")) {
				resId = R.drawable.camera_lens_angle_direction_20_292_5;
			}
			else if (angleIndex.equals("7")) {
				resId = R.drawable.camera_lens_angle_direction_20_315;
			}
			else if (angleIndex.equals("8")) {
				resId = R.drawable.camera_lens_angle_direction_20_337_5;
			}
			else if (angleIndex.equals("9")) {
				resId = R.drawable.camera_lens_angle_direction_20_0;
			}
			else if (angleIndex.equals("10")) {
				resId = R.drawable.camera_lens_angle_direction_20_22_5;
			}
			else if (angleIndex.equals("11")) {
				resId = R.drawable.camera_lens_angle_direction_20_45;
			}
			else if (angleIndex.equals("12")) {
				resId = R.drawable.camera_lens_angle_direction_20_67_5;
			}
			else if (angleIndex.equals("13")) {
				resId = R.drawable.camera_lens_angle_direction_20_90;
			}
			else if (angleIndex.equals("14")) {
				resId = R.drawable.camera_lens_angle_direction_20_112_5;
			}
			else if (angleIndex.equals("15")) {
				resId = R.drawable.camera_lens_angle_direction_20_135;
			}
			else { 
				resId = R.drawable.camera_lens_angle_direction_20_157_5;
			}
		}
		
		return resId;
	}
	
	/**
	 * Picks a map marker from a model element's struct type; click picks the pressed variant for
	 * most kinds, and eventReader also has to be true before doors and readers switch to their
	 * event drawable.
	 */
	public int googleMapDeviceIcon(Element element, boolean click, boolean eventReader) {
		int deviceIcon = 0;
		// Source elements switch drawable on click alone; View elements below get the same
		// drawable whatever click is.
		if (element.getStructType() == StructType.Source && click) {
			deviceIcon = R.drawable.marker_map_source_event_2x;
		}
		else if (element.getStructType() == StructType.Source && !click) {
			deviceIcon = R.drawable.marker_map_source2x;
		}
		else if(element.getStructType() == StructType.View) {
			deviceIcon = R.drawable.marker_view_public2x;
		}
		else if (element.getStructType() == StructType.Device) {
			// The cast relies on Device elements being Device instances, and getUnitType must be
			// non-null; "Mobile" is checked before click, so mobile devices get the same drawable
			// whether clicked or not.
			if (((Device)element).getUnitType().equals("Mobile")) {
				deviceIcon = R.drawable.map_mobile_event_2x;
			}
			else if (click) {
				deviceIcon = R.drawable.marker_device_event2x;
			}
			else {
				deviceIcon = R.drawable.marker_map_device2x;
			}
		}
		else if (element.getStructType() == StructType.ExtendedDevice) {
			
			// The cast relies on elements with this struct type being ExtendedDevice instances, as
			// the Item cast below does for Item.
			ExtendedDevice extendedDevice = (ExtendedDevice) element;
			// NetworkDIO, Park and LicensePlate each have a clicked and an unclicked drawable; an
			// extended-device type not listed here leaves the result at 0.
			if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO && click) {
				deviceIcon = R.drawable.networkdio_map_icon_event_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO && !click) {
				deviceIcon = R.drawable.networkdio_map_icon_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park && click) {	
				deviceIcon = R.drawable.carpark_icon_press_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park && !click) {	
				deviceIcon = R.drawable.carpark_icon_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door && click && eventReader) {	
				// A door shows its event drawable only when both click and eventReader are true;
				// the next branch catches every other door, including clicked ones.
				deviceIcon = R.drawable.map_access_event_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {	
				deviceIcon = R.drawable.map_access_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate && click) {	
				deviceIcon = R.drawable.map_plate_press_2x;				
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate && !click) {	
				deviceIcon = R.drawable.map_plate_2x;					
			}
		}	
		else if (element.getStructType() == StructType.Item) {
			
			Item item = (Item) element;
			// DI, DO, Station and PlateCamera items switch drawable on click alone, while readers
			// below follow the same click-and-eventReader rule as doors.
			if (item.getItemType() == ItemType.DI && click) {	
				deviceIcon = R.drawable.networkdio_map_di_event_2x;
			}
			else if (item.getItemType() == ItemType.DI && !click) {	
				deviceIcon = R.drawable.networkdio_map_di_off_2x;
			}
			else if (item.getItemType() == ItemType.DO && click) {	
				deviceIcon = R.drawable.networkdio_map_do_on_2x;
			}
			else if (item.getItemType() == ItemType.DO && !click) {	
				deviceIcon = R.drawable.networkdio_map_do_off_2x;
			}
			else if (item.getItemType() == ItemType.Station && click) {				
				deviceIcon = R.drawable.station_icon_press_2x;	
			}
			else if (item.getItemType() == ItemType.Station && !click) {				
				deviceIcon = R.drawable.station_icon_2x;	
			}
			else if (item.getItemType() == ItemType.Reader && click && eventReader) {				
				// A reader that is clicked without eventReader falls to the next branch and keeps
				// the plain reader drawable.
				deviceIcon = R.drawable.map_reader_event_2x;
			}
			else if (item.getItemType() == ItemType.Reader) {				
				deviceIcon = R.drawable.map_reader_2x;
			}	
				else if (item.getItemType() == ItemType.PlateCamera && click) {				
				deviceIcon =R.drawable.marker_device_event2x ;
			}
				else if (item.getItemType() == ItemType.PlateCamera && !click) {				
				deviceIcon = R.drawable.marker_map_device2x;
			}			
		}	
		else if (element.getStructType() == StructType.POS && click) {	
			deviceIcon = R.drawable.map_pos_press_2x;
		}
		else if (element.getStructType() == StructType.POS && !click) {	
			deviceIcon = R.drawable.map_pos_2x;					
		}		
		else if(element.getStructType() == StructType.Notification) {
			// Notification and UserAlarm elements get a single drawable each, whatever click and
			// eventReader are.
			deviceIcon = R.drawable.map_user_notification_event_2x;
		}
		else if(element.getStructType() == StructType.UserAlarm) {
			deviceIcon = R.drawable.map_user_alarm_event_2x;
		}		
		
		// Returns 0 for struct types and subtypes that none of the branches cover.
		return deviceIcon;		
}
	
	/**
	 * Picks a status badge by substring search in the status string, which must not be null; the
	 * first match in order wins and 0 means none matched.
	 */
	public int googleMapStatusIcon(String statusMarker ){
			
			int statusIcon = 0 ;
			
			// The two longer network literals are checked before the plain "Network" near the end,
			// because both contain it and would otherwise collapse into the network-loss badge.
			if(statusMarker.contains("NetworkSendLimitExceeded")){
				statusIcon = R.drawable.map_status_network_rsend_limit_exceeded_2x;	
			}else if(statusMarker.contains("NetworkReceiveLimitExceeded")){
				statusIcon = R.drawable.map_status_network_reveive_limit_exceeded_2x;
			}else if(statusMarker.contains("Video")){
				// contains is case-sensitive and matches anywhere, so a string holding both
				// "Video" and "Network" picks the video badge because it is tested first.
				statusIcon = R.drawable.map_status_video_loss_2x;
			}else if(statusMarker.contains("Stop")){
				statusIcon = R.drawable.map_status_stop_2x;
			}else if(statusMarker.contains("GPS")){
				statusIcon = R.drawable.map_status_gps_not_found_2x;
			}else if(statusMarker.contains("DiskFull")){
				statusIcon = R.drawable.map_status_disk_full_2x;
			}else if(statusMarker.contains("NoDisk")){
				statusIcon = R.drawable.map_status_disk_not_found_2x;
			}else if(statusMarker.contains("CpuLimitExceeded")){
				statusIcon = R.drawable.map_status_cpu_limit_exceeded_2x;
			}else if(statusMarker.contains("MemoryLimitExceeded")){
				statusIcon = R.drawable.map_status_memory_limit_exceeded_2x;
			}else if(statusMarker.contains("Network")){
				// Reached only when none of the more specific markers above are present, for
				// example "NetworkLoss".
				statusIcon = R.drawable.map_status_network_loss_2x;
			}
			
			return statusIcon;
	}
	
	
	
	/**
	 * Element-based counterpart of the string search-list lookup, choosing the same drawables by
	 * struct type and subtype instead of by path string.
	 */
	public int googleMapSearchListIcon(Element element) {
		int deviceIcon = 0;
		// Every source element gets the server drawable here, while the string version
		// distinguishes the CMS server type with a different icon.
		if (element.getStructType() == StructType.Source) {
			deviceIcon = R.drawable.server_nvr2x;
		}
		else if(element.getStructType() == StructType.View) {
			deviceIcon = R.drawable.view_search_2x;
		}
		else if (element.getStructType() == StructType.Device) {		
			deviceIcon = R.drawable.site_camera2x;
		}
		else if (element.getStructType() == StructType.ExtendedDevice) {
			
			ExtendedDevice extendedDevice = (ExtendedDevice) element;
			// Extended-device subtypes ignore click here because search rows have no pressed
			// state.
			if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) {
				deviceIcon = R.drawable.dio_search_2x;
			}		
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) {	
				deviceIcon = R.drawable.park_serach_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {	
				deviceIcon = R.drawable.access_search_2x;
			}
			else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate) {	
				deviceIcon = R.drawable.item_plate2x;
			}
		}	
		else if (element.getStructType() == StructType.Item) {
			
			Item item = (Item) element;
			// The Item cast relies on struct type Item implying an Item instance; an item type not
			// listed below keeps 0.
			if (item.getItemType() == ItemType.DI) {					
				deviceIcon = R.drawable.di_search_2x;
		
			}
			else if (item.getItemType() == ItemType.DO) {	
				deviceIcon = R.drawable.do_search_2x;
			}
			else if (item.getItemType() == ItemType.Station) {				
				deviceIcon = R.drawable.station_serach_2x;	
			}
			else if (item.getItemType() == ItemType.Reader) {				
				deviceIcon = R.drawable.reader_search_2x;
			}
			
			else if (item.getItemType() == ItemType.PlateCamera) {				
				deviceIcon = R.drawable.site_camera2x;
			}
		}	
		else if (element.getStructType() == StructType.POS) {	
			// POS elements map to the same drawable as the string lookup's "POS" path.
			deviceIcon = R.drawable.pos_search_2x;
			
		}
		// Returns 0 when nothing matches, unlike the string version, which falls back to the
		// server drawable.
		return deviceIcon;		
}
}
