/*
 * Builds GlobalMenuList popups for the app's screens out of GlobalItem entries. Each entry carries
 * an icon, a display name, an itemId taken from the static id constants, and an isEnable flag.
 * Which entries appear depends on global state read through DataManager (product type, phone
 * cameras, push-video registration, permissions, saved search results) and on the TV wall checks
 * in JUtil. The login, view selection, overview, map and search result builders fill their own
 * list and hand it over with setData. The live view, link device, Google map and e-map builders
 * instead append to caller-owned items and otherItems lists and return the list without data.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.GlobalItem;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.data.struct.View;
import acti.tool.listener.GlobalMenuListListener;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds no state besides the singleton reference. Every call reads DataManager again, so a built
 * menu reflects the state at build time, and this class never updates it afterwards.
 */
public class GlobalMenuFactory {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static GlobalMenuFactory											instance;
	/**
	 * Ids stored in GlobalItem.itemId to tell entries apart. The initialized ones run from 0x01 to
	 * 0x12 with no repeats. One id can still appear several times across the two lists of a
	 * screen, for example Filter or Bookmark in both items and otherItems.
	 */
	public static int															List					= 0x01;
	public static int															Push_Video				= 0x02;
	public static int															Navigation_Menu			= 0x03;
	public static int															Bookmark				= 0x04;
	public static int															Filter					= 0x05;
	public static int															Search					= 0x06;
	public static int															Search_Result			= 0x07;
	public static int															ManageSite				= 0x08;
	public static int															Sorting					= 0x09;
	public static int															Version					= 0x0a;
	public static int															Site_Filter				= 0x0b;
	public static int															Site_Refresh			= 0x0c;
	public static int															Map;
	public static int															Notification_Server		= 0x0d;
	public static int															Event_Alert_On			= 0x0e;
	public static int															Event_Alert_Off			= 0x0f;
	public static int															Send_To_TV_Wall			= 0x10;
	public static int															TimeTrack_Filter		= 0x11;
	public static int															Export_Video			= 0x12;
	
	private GlobalMenuFactory() {
	}
	
	/**
	 * Lazily creates the single factory on first use. Later calls return the same object. The
	 * check and the assignment are not guarded by a lock.
	 */
	public static GlobalMenuFactory getInstance() {
		if (instance == null) {
			instance = new GlobalMenuFactory();
		}
		return instance;
	}
	
	/**
	 * Builds the pre-login menu in a fixed order: Sorting (only when isFromSetting is true), then
	 * Notification_Server, then Version. With isFromSetting false the menu has exactly two
	 * entries. With true it has three.
	 */
	public GlobalMenuList createLoginMenu(Context context, GlobalMenuListListener listener, boolean isFromSetting) {
		GlobalMenuList loginMenuList = new GlobalMenuList(context);
		ArrayList<GlobalItem> items = new ArrayList<GlobalItem>();
		GlobalItem item;
		// Sorting is added first, so when present it heads the menu ahead of the two fixed
		// entries.
		if (isFromSetting) {
			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_sorting;
			item.itemId = Sorting;
			item.itemName = context.getString(R.string.sorting_title);
			items.add(item);
		}
		
		item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_notification_server;
		item.itemId = Notification_Server;
		item.itemName = context.getString(R.string.notification_server);
		items.add(item);

		item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_version;
		item.itemId = Version;
		item.itemName = context.getString(R.string.version_title);
		items.add(item);
		
		loginMenuList.setData(items);
		loginMenuList.setGlobalMenuListListener(listener);
		return loginMenuList;
	}
	
	/**
	 * Builds a menu that holds either a single Push_Video entry or nothing. When the condition
	 * fails, setData still receives an empty list.
	 */
	public GlobalMenuList createViewSelectionMenu(Context context, GlobalMenuListListener listener) {
		GlobalMenuList menuList = new GlobalMenuList(context);
		ArrayList<GlobalItem> items = new ArrayList<GlobalItem>();
		GlobalItem item;
		// All four tests must hold, checked left to right with short-circuit. The product info
		// must exist and report NVR, the phone must have a front or back camera, and the site
		// list's isPushVideoRegistration must be at least 2. The null test comes first, so a
		// missing product info skips the entry instead of calling getProduct on null.
		if (DataManager.getInstance().getProductInfo() != null && 
				DataManager.getInstance().getProductInfo().getProduct() == ServerType.NVR && 
				(DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera()) && 
				DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2) {
			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_video_push;
			item.itemId = Push_Video;
			item.itemName = context.getString(R.string.push_video);
			items.add(item);
		}
		menuList.setData(items);
		menuList.setGlobalMenuListListener(listener);
		return menuList;
	}
	
	/**
	 * Builds the overview menu from a source id and a view type, either of which may be null. It
	 * can hold up to two entries: Push_Video, and one Send_To_TV_Wall whose enabled state comes
	 * from permissions and from the view or source.
	 */
	public GlobalMenuList createOverViewMenu(Context context, GlobalMenuListListener listener, String id, String type) {
		GlobalMenuList menuList = new GlobalMenuList(context);
		ArrayList<GlobalItem> items = new ArrayList<GlobalItem>();
		GlobalItem item;
		if (DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera()) {
			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_video_push;
			item.itemId = Push_Video;
			item.itemName = context.getString(R.string.push_video);
			// The registration level is read from a different place depending on product. NVR
			// reads it from the site list data as a whole. Any other product reads it from the
			// source looked up by id.
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.NVR){
				if(DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2){
					items.add(item);
				}
			}else{
				// A null id short-circuits before getSource, so no Push_Video entry is added for
				// non-NVR products without a source id.
				if(id != null && DataManager.getInstance().getSource(id).isPushVideoRegistration >= 2){
					items.add(item);
				}
			}
		}
		
		// A TV wall entry is considered only on CMS, when JUtil reports a TV wall list, and when
		// at least one of id or type is given. With both null, the whole block is skipped.
		if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList() && (id != null || type != null)){
			// Without TV wall permission, the entry is still shown but disabled. This happens
			// before looking at id or type, so it applies whichever is set.
			if (!JUtil.hasTvWallPermission()) {
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
				item.isEnable = false;
				item.itemId = Send_To_TV_Wall;
				item.itemName = context.getString(R.string.send_to_tv_wall);
				items.add(item);
			}else{
				// When both are given, type takes precedence, and the decision comes from the
				// View, not the Source.
				if(type != null){
					View view = DataManager.getInstance().getView(type);
					// A view for which getHasTVWall is true gets no entry at all. Otherwise the
					// entry is enabled or disabled by getCanSendToTVWall.
					if (!view.getHasTVWall()) {
						item = new GlobalItem();
						item.icon = R.drawable.ic_global_menu_sendtotvwall;
						if (!view.getCanSendToTVWall()) {
							item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
							item.isEnable = false;
						}
						item.itemId = Send_To_TV_Wall;
						item.itemName = context.getString(R.string.send_to_tv_wall);
						items.add(item);
					}
				}else{
					// The source path always adds an entry, enabled or disabled by the source's
					// getCanSendToTVWall.
					Source source = DataManager.getInstance().getSource(id);
					item = new GlobalItem();
					item.icon = R.drawable.ic_global_menu_sendtotvwall;
					if (!source.getCanSendToTVWall()) {
						item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
						item.isEnable = false;
					}
					item.itemId = Send_To_TV_Wall;
					item.itemName = context.getString(R.string.send_to_tv_wall);
					items.add(item);
				}
			}
		}
		
		menuList.setData(items);
		menuList.setGlobalMenuListListener(listener);
		return menuList;
	}

	/**
	 * Appends live view entries to items and otherItems, which the caller owns and reads
	 * afterwards. This method never calls setData. It returns globalMenuList when one is passed
	 * and otherwise a new list. The branch is chosen by serverType. In the general branch, items
	 * mostly receives entries gated by live permission and otherItems entries gated by playback
	 * permission.
	 */
	public GlobalMenuList createLiveViewMenu(Context context, GlobalMenuListListener listener, Element element,
			ServerType serverType, ArrayList<GlobalItem> items, ArrayList<GlobalItem> otherItems, DisplayMode dm,
			String key, GlobalMenuList globalMenuList) {
		// A passed-in list is reused untouched. The listener is attached only to a newly created
		// list, so a reused list keeps whatever listener it already had.
		GlobalMenuList menuList = globalMenuList;
		if (menuList == null) {
			menuList = new GlobalMenuList(context);
			menuList.setGlobalMenuListListener(listener);
		}

		Device device = null;
		ExtendedDevice extendedDevice = null;
		Item item = null;
		POS pos = null;

		// Only in Camera mode is a backing Device resolved. It is the element itself, or, for an
		// extended device, item or POS, its first linked device looked up in the device config. In
		// Event mode, device stays null, and later Camera-only checks never read it.
		if (dm == DisplayMode.Camera) {
			if (element.getStructType() == StructType.Device) {
				device = (Device) element;

			} else if (element.getStructType() == StructType.ExtendedDevice) {
				extendedDevice = (ExtendedDevice) element;
				// get(0) requires the extended device to have at least one linked device. Every
				// later use treats a null device as lacking both live and playback.
				device = DataManager.getInstance().getDeviceConfig()
						.get(extendedDevice.getLinkedDevices().get(0).id);

			} else if (element.getStructType() == StructType.Item) {
				item = (Item) element;
				device = DataManager.getInstance().getDeviceConfig().get(item.getLinkedDevices().get(0).id);

			} else if (element.getStructType() == StructType.POS) {
				pos = (POS) element;
				device = DataManager.getInstance().getDeviceConfig().get(pos.getLinkedDevices().get(0).id);

			}
		}

		// Onvif, Cam and VideoServer servers fill only otherItems. They get no Navigation_Menu,
		// Push_Video, TV wall or Bookmark entries, whatever dm is.
		if (serverType == ServerType.Onvif || serverType == ServerType.Cam || serverType == ServerType.VideoServer) {

			// For these server types the element must be a Device, otherwise the cast throws
			// ClassCastException.
			Device deviceTemp = (Device) element;
			if (deviceTemp.getDevicePermission().getPlayback()) {
				GlobalItem globalItem = new GlobalItem();
				// Onvif skips the time-track filter. With playback allowed, an Onvif device gets
				// Search, optionally Search_Result, and Export_Video. A Cam device gets
				// TimeTrack_Filter first and then the same three.
				if (serverType != ServerType.Onvif) {
					globalItem.icon = R.drawable.ic_global_menu_filter;
					globalItem.itemId = TimeTrack_Filter;
					globalItem.itemName = context.getString(R.string.filter_time_track);
					otherItems.add(globalItem);
				}

				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_event_search;
				globalItem.itemId = Search;
				globalItem.itemName = context.getString(R.string.search);
				otherItems.add(globalItem);

				// Search_Result appears only when saved search preferences exist and report a
				// result. The null check guards the hasResult read.
				if (DataManager.getInstance().getSearchResultPerferences() != null
						&& DataManager.getInstance().getSearchResultPerferences().hasResult) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_event_result;
					globalItem.itemId = Search_Result;
					globalItem.itemName = context.getString(R.string.search_result_title);
					otherItems.add(globalItem);
				}

				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.global_menu_export_video;
				globalItem.itemId = Export_Video;
				globalItem.itemName = context.getString(R.string.export_video);
				otherItems.add(globalItem);

			} else {
				// Without playback permission, two disabled placeholders are added,
				// TimeTrack_Filter and Search, even for Onvif. No Search_Result or Export_Video
				// entry is added.
				GlobalItem globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_filter_disable;
				globalItem.itemId = TimeTrack_Filter;
				globalItem.itemName = context.getString(R.string.filter_time_track);
				globalItem.isEnable = false;
				otherItems.add(globalItem);

				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.global_menu_search_disable_2x;
				globalItem.itemId = Search;
				globalItem.itemName = context.getString(R.string.search);
				globalItem.isEnable = false;
				otherItems.add(globalItem);
			}

		} else if (serverType == ServerType.ERCServer || serverType == ServerType.Cloud) {
			// ERC and Cloud servers get a Navigation_Menu entry in both lists. Each list gets its
			// own GlobalItem, so changes to one entry do not touch the other.
			GlobalItem globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_navigation_menu;
			globalItem.itemId = Navigation_Menu;
			globalItem.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
			items.add(globalItem);

			globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_navigation_menu;
			globalItem.itemId = Navigation_Menu;
			globalItem.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
			otherItems.add(globalItem);

			// As in the branch above, the element must be a Device for this cast to succeed.
			Device deviceTemp = (Device) element;
			if (deviceTemp.getDevicePermission().getPlayback()) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_filter;
				globalItem.itemId = TimeTrack_Filter;
				globalItem.itemName = context.getString(R.string.filter_time_track);
				otherItems.add(globalItem);

				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_event_search;
				globalItem.itemId = Search;
				globalItem.itemName = context.getString(R.string.search);
				otherItems.add(globalItem);
			} else {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_filter_disable;
				globalItem.itemId = TimeTrack_Filter;
				globalItem.itemName = context.getString(R.string.filter_time_track);
				globalItem.isEnable = false;
				otherItems.add(globalItem);

				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.global_menu_search_disable_2x;
				globalItem.itemId = Search;
				globalItem.itemName = context.getString(R.string.search);
				globalItem.isEnable = false;
				otherItems.add(globalItem);
			}

			// Here Search_Result does not depend on playback permission. A device without playback
			// still shows it when a saved result exists, next to the disabled Search.
			if (DataManager.getInstance().getSearchResultPerferences() != null
					&& DataManager.getInstance().getSearchResultPerferences().hasResult) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_event_result;
				globalItem.itemId = Search_Result;
				globalItem.itemName = context.getString(R.string.search_result_title);
				otherItems.add(globalItem);
			}

		} else {

			// The general branch covers NVR, CMS, ENR, BKS, ZNR and any other server type. It
			// handles Device, ExtendedDevice, Item and POS elements in both Camera and Event
			// modes.
			GlobalItem globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_navigation_menu;
			globalItem.itemId = Navigation_Menu;
			globalItem.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
			items.add(globalItem);

			globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_navigation_menu;
			globalItem.itemId = Navigation_Menu;
			globalItem.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
			otherItems.add(globalItem);

			// Push_Video uses the same rule as the overview menu. NVR reads the site-list
			// registration, and other types read the source named by key.
			if (DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera()) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_video_push;
				globalItem.itemId = Push_Video;
				globalItem.itemName = context.getString(R.string.push_video);
				if (serverType == ServerType.NVR) {
					if (DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2) {
						items.add(globalItem);
					}
				} else {
					// A key of "-1" is treated like a null key, and neither reaches getSource.
					if (key != null && !key.equals("-1")
							&& DataManager.getInstance().getSource(key).isPushVideoRegistration >= 2) {
						items.add(globalItem);
					}
				}

			}

			// TV wall entries appear only on CMS with a TV wall list. Without permission, items
			// gets a disabled entry, and otherItems gets one too, but only in Camera mode.
			if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
				if (!JUtil.hasTvWallPermission()) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
					globalItem.isEnable = false;
					globalItem.itemId = Send_To_TV_Wall;
					globalItem.itemName = context.getString(R.string.send_to_tv_wall);
					items.add(globalItem);

					if (dm == DisplayMode.Camera) {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
						globalItem.itemId = Send_To_TV_Wall;
						globalItem.itemName = context.getString(R.string.send_to_tv_wall);
						globalItem.isEnable = false;
						otherItems.add(globalItem);
					}

				} else {
					// The element's own live permission is checked by its type. An Item uses its
					// parent extended device's permission, and a POS uses its POS permission. A
					// true result adds an enabled entry, subject to the Camera check below. A
					// false result adds a disabled one.
					if ((element.getStructType() == StructType.Device && ((Device) element).getDevicePermission().getLive())
							|| (element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
									.getExtendedDevicePermission().Live)
							|| (element.getStructType() == StructType.Item && ((Item) element).getParent()
									.getExtendedDevicePermission().Live)
							|| (element.getStructType() == StructType.POS && ((POS) element).getPOSPermission().Live)) {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_sendtotvwall;
						globalItem.itemId = Send_To_TV_Wall;
						globalItem.itemName = context.getString(R.string.send_to_tv_wall);

						// Camera mode also requires the resolved device to allow live. For
						// example, an extended device with Live true whose first linked device is
						// missing gets a disabled entry.
						if (dm == DisplayMode.Camera) {
							if (device == null || !device.getDevicePermission().getLive()) {
								globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
								globalItem.isEnable = false;
							}
						}
						items.add(globalItem);
					} else {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
						globalItem.itemId = Send_To_TV_Wall;
						globalItem.itemName = context.getString(R.string.send_to_tv_wall);
						globalItem.isEnable = false;
						items.add(globalItem);
					}

					// The otherItems TV wall entry exists only in Camera mode. It mirrors the live
					// check above but uses playback permissions for both the element and the
					// resolved device.
					if (dm == DisplayMode.Camera) {
						if ((element.getStructType() == StructType.Device && ((Device) element).getDevicePermission()
								.getPlayback())
								|| (element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
										.getExtendedDevicePermission().Playback)
								|| (element.getStructType() == StructType.Item && ((Item) element).getParent()
										.getExtendedDevicePermission().Playback)
								|| (element.getStructType() == StructType.POS && ((POS) element).getPOSPermission().Playback)) {
							globalItem = new GlobalItem();
							globalItem.icon = R.drawable.ic_global_menu_sendtotvwall;
							globalItem.itemId = Send_To_TV_Wall;
							globalItem.itemName = context.getString(R.string.send_to_tv_wall);
							if (device == null || !device.getDevicePermission().getPlayback()) {
								globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
								globalItem.isEnable = false;
							}
							otherItems.add(globalItem);
						} else {
							globalItem = new GlobalItem();
							globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
							globalItem.itemId = Send_To_TV_Wall;
							globalItem.itemName = context.getString(R.string.send_to_tv_wall);
							globalItem.isEnable = false;
							otherItems.add(globalItem);
						}
					}
				}
			}

			// This one flag decides whether Filter, TimeTrack_Filter and Search are enabled. It
			// starts as the element's own playback permission, read per type the same way as the
			// live check.
			Boolean	filterEnabled = (((element.getStructType() == StructType.Device && ((Device) element)
					.getDevicePermission().getPlayback()) || (element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
					.getExtendedDevicePermission().Playback)
					|| (element.getStructType() == StructType.Item && ((Item) element).getParent()
							.getExtendedDevicePermission().Playback) || (element.getStructType() == StructType.POS && ((POS) element)
					.getPOSPermission().Playback)));

			// In Camera mode the backing device must allow playback too. For example, a POS with
			// Playback true whose linked device has playback false ends with filterEnabled false,
			// so its time-track filter and search are disabled.
			if (dm == DisplayMode.Camera) {
				if ((device == null || !device.getDevicePermission().getPlayback())) {
					filterEnabled = false;
				}
			}

			// The otherItems Filter entry is considered only for ExtendedDevice and Item elements.
			// Device and POS elements never get it here.
			if (!(element.getStructType() == StructType.Device) && !(element.getStructType() == StructType.POS)) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_filter;
				if (!filterEnabled) {
					globalItem.icon = R.drawable.ic_global_menu_filter_disable;
					globalItem.isEnable = false;
				}
				globalItem.itemId = Filter;
				globalItem.itemName = context.getString(R.string.filter);

				Item tempItem = null;
				ExtendedDevice tempExtendedDevice = null;
				if (element.getStructType() == StructType.Item) {
					tempItem = (Item) element;
				}

				if (element.getStructType() == StructType.ExtendedDevice) {
					tempExtendedDevice = (ExtendedDevice) element;
				}
				// enable is false, so the Filter entry is hidden rather than disabled,
				// for any PlateCamera item and for a LicensePlate extended device with no child
				// items. Every other element gets true. A LicensePlate device with 3 items gives
				// true, and with 0 items gives false.
				boolean enable = !((tempItem != null && tempItem.getItemType() == ItemType.PlateCamera)
						|| (tempExtendedDevice != null
								&& tempExtendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate && tempExtendedDevice
								.getItems().size() == 0));
				if (enable) {
					otherItems.add(globalItem);
				}
			}

			// TimeTrack_Filter is added only in Camera mode, enabled or disabled by the same
			// filterEnabled.
			if (dm == DisplayMode.Camera) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_filter;

				if (!filterEnabled) {
					globalItem.icon = R.drawable.ic_global_menu_filter_disable;
					globalItem.isEnable = false;
				}

				globalItem.itemId = TimeTrack_Filter;
				globalItem.itemName = context.getString(R.string.filter_time_track);
				otherItems.add(globalItem);
			}

			// Search is left out on ZNR, and also when the element's source reports product id
			// "VMSC". An element without a source id passes the second test. Search_Result is
			// nested inside, so it disappears together with Search.
			if (DataManager.getInstance().getProductInfo().getProduct() != ServerType.ZNR
					&& (element.getSourceId() == null || !DataManager.getInstance()
							.getSource(element.getSourceId()).getProductId().equals("VMSC"))) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_event_search;

				if (!filterEnabled) {
					globalItem.icon = R.drawable.global_menu_search_disable_2x;
					globalItem.isEnable = false;
				}

				globalItem.itemId = Search;
				globalItem.itemName = context.getString(R.string.search);
				otherItems.add(globalItem);

				if (DataManager.getInstance().getSearchResultPerferences() != null
						&& DataManager.getInstance().getSearchResultPerferences().hasResult) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_event_result;
					globalItem.itemId = Search_Result;
					globalItem.itemName = context.getString(R.string.search_result_title);
					otherItems.add(globalItem);
				}
			}

			// Door extended devices and Reader items also get a Filter entry in items. It is gated
			// by live permission, not playback, and an Item reads its parent's permission.
			if (((element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
					.getExtendedDeviceType().equals(ExtendedDeviceType.Door)) || 
					(element.getStructType() == StructType.Item && ((Item) element)
							.getItemType().equals(ItemType.Reader)))) {

				if ((element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
						.getExtendedDevicePermission().Live)
						|| (element.getStructType() == StructType.Item && ((Item) element).getParent()
								.getExtendedDevicePermission().Live)) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_filter;
					// In Camera mode the entry is additionally disabled when the resolved device
					// is missing or lacks live.
					if (dm == DisplayMode.Camera) {
						if (device == null || !device.getDevicePermission().getLive()) {
							globalItem.icon = R.drawable.ic_global_menu_filter_disable;
							globalItem.isEnable = false;
						}
					}
					globalItem.itemId = Filter;
					globalItem.itemName = context.getString(R.string.filter);
					items.add(globalItem);
				}else {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_filter_disable;
					globalItem.isEnable = false;
					globalItem.itemId = Filter;
					globalItem.itemName = context.getString(R.string.filter);
					items.add(globalItem);
				}
			}

			// License plate elements, meaning LicensePlate extended devices and PlateCamera items,
			// are handled separately for the items Filter entry.
			if (((element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
					.getExtendedDeviceType().equals(ExtendedDeviceType.LicensePlate)) || 
					(element.getStructType() == StructType.Item && ((Item) element)
							.getItemType().equals(ItemType.PlateCamera)))) {

				if ((element.getStructType() == StructType.ExtendedDevice && ((ExtendedDevice) element)
						.getExtendedDevicePermission().Live)
						|| (element.getStructType() == StructType.Item && ((Item) element).getParent()
								.getExtendedDevicePermission().Live)) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_filter;
					globalItem.itemId = Filter;
					globalItem.itemName = context.getString(R.string.filter);

					Item tempItem = null;
					ExtendedDevice tempExtendedDevice = null;
					if (element.getStructType() == StructType.Item) {
						tempItem = (Item) element;
					}
					if (element.getStructType() == StructType.ExtendedDevice) {
						tempExtendedDevice = (ExtendedDevice) element;
					}

					// Inside this block, enable is true only for a LicensePlate extended device
					// that has child items. An element with Live true is added only in Event mode
					// when enable holds. For example, a LicensePlate device with 2 items in Event
					// mode gets an enabled Filter, while a PlateCamera item never gets one.
					// Without live permission, the else branch still adds a disabled Filter for
					// either type and either mode.
					boolean enable = !((tempItem != null && tempItem.getItemType() == ItemType.PlateCamera)
							|| (tempExtendedDevice != null
									&& tempExtendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate && tempExtendedDevice
									.getItems().size() == 0));
					if (dm == DisplayMode.Event && enable) {
						items.add(globalItem);
					}
				}else {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_filter_disable;
					globalItem.isEnable = false;
					globalItem.itemId = Filter;
					globalItem.itemName = context.getString(R.string.filter);
					items.add(globalItem);
				}
			}

			// Bookmarks need a resolved device, so they appear only in Camera mode. The server
			// must be NVR, BKS, or CMS where the device's source product id does not start with
			// "ENR".
			if (device != null
					&& (serverType == ServerType.NVR || (serverType == ServerType.CMS && !DataManager
							.getInstance().getSource(device.getSourceId()).getProductId().startsWith("ENR")) || serverType == ServerType.BKS)) {
				// PermitBookmark must equal 1 exactly. Any other value falls through to the block
				// that adds disabled Bookmark entries to both lists.
				if (DataManager.getInstance().getServerPermission().PermitBookmark == 1 && dm == DisplayMode.Camera) {
					boolean liveResult = false;
					boolean playBackResult = false;
					// A Device element uses its own permissions directly. The other element types
					// combine the resolved device's permission with their own, so both must allow
					// it. For example, an Item whose device allows live but whose parent does not
					// gets liveResult false.
					if (element.getStructType() == StructType.Device) {
						Device tempDevice = (Device) element;
						if (tempDevice.getDevicePermission().getLive() || tempDevice.getDevicePermission().getPlayback()) {
							liveResult = tempDevice.getDevicePermission().getLive();
							playBackResult = tempDevice.getDevicePermission().getPlayback();
						}
					} else if (element.getStructType() == StructType.ExtendedDevice) {
						liveResult = device.getDevicePermission().getLive()
								&& ((ExtendedDevice) element).getExtendedDevicePermission().Live;
						playBackResult = device.getDevicePermission().getPlayback()
								&& ((ExtendedDevice) element).getExtendedDevicePermission().Playback;
					} else if (element.getStructType() == StructType.Item) {
						liveResult = device.getDevicePermission().getLive()
								&& ((Item) element).getParent().getExtendedDevicePermission().Live;
						playBackResult = device.getDevicePermission().getPlayback()
								&& ((Item) element).getParent().getExtendedDevicePermission().Playback;
					}  else if (element.getStructType() == StructType.POS) {
						liveResult = device.getDevicePermission().getLive()
								&& ((POS) element).getPOSPermission().Live;
						playBackResult = device.getDevicePermission().getPlayback()
								&& ((POS) element).getPOSPermission().Playback;
					} 

					// Live access decides the Bookmark entry in items and playback access the one
					// in otherItems. A Device with live true and playback false gets an enabled
					// Bookmark in items and a disabled one in otherItems.
					if (liveResult) {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_bookmark;
						globalItem.itemId = Bookmark;
						globalItem.itemName = context.getString(R.string.Bookmark);
						items.add(globalItem);
					} else {
						if (dm == DisplayMode.Camera) {
							globalItem = new GlobalItem();
							globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
							globalItem.itemId = Bookmark;
							globalItem.itemName = context.getString(R.string.Bookmark);
							globalItem.isEnable = false;
							items.add(globalItem);
						}
					}

					if (playBackResult) {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_bookmark;
						globalItem.itemId = Bookmark;
						globalItem.itemName = context.getString(R.string.Bookmark);
						otherItems.add(globalItem);
					} else {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
						globalItem.itemId = Bookmark;
						globalItem.itemName = context.getString(R.string.Bookmark);
						globalItem.isEnable = false;
						otherItems.add(globalItem);
					}

				} else {
					// The outer condition already requires a resolved device, which exists only in
					// Camera mode, so this branch runs when PermitBookmark is not 1.
					if (dm == DisplayMode.Camera) {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
						globalItem.itemId = Bookmark;
						globalItem.itemName = context.getString(R.string.Bookmark);
						globalItem.isEnable = false;
						items.add(globalItem);

						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
						globalItem.itemId = Bookmark;
						globalItem.itemName = context.getString(R.string.Bookmark);
						globalItem.isEnable = false;
						otherItems.add(globalItem);
					}
				}
			}
			
			// Export_Video is added enabled to otherItems whenever a device was resolved and the
			// server is NVR, CMS or ENR. Unlike Bookmark, no permission or source product id is
			// checked.
			if (device != null && (serverType == ServerType.NVR || 
					serverType == ServerType.CMS || serverType == ServerType.ENR)) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.global_menu_export_video;
				globalItem.itemId = Export_Video;
				globalItem.itemName = context.getString(R.string.export_video);
				otherItems.add(globalItem);
			}
		}
		// items and otherItems now carry this call's output. The returned list holds only what it
		// held before, plus the listener if it was new.
		return menuList;
	}

	/**
	 * Builds the live view entries for an element shown through a linked device, appending to the
	 * caller's items and otherItems and returning a new list without data. It follows the general
	 * branch of createLiveViewMenu but assumes an Item element, and it uses its own search
	 * preferences.
	 */
	public GlobalMenuList createLinkDeviceMenu(Context context, GlobalMenuListListener listener, ServerType serverType,
			Element element, ArrayList<GlobalItem> items, ArrayList<GlobalItem> otherItems, DisplayMode dm, String key) {
		GlobalMenuList menuList = new GlobalMenuList(context);
		menuList.setGlobalMenuListListener(listener);

		Device device = null;

		// In Camera mode the element must be an Item with at least one linked device. The first
		// linked device is looked up, and a null result counts as no live or playback permission
		// below.
		if (dm == DisplayMode.Camera) {
			device = DataManager.getInstance().getDeviceConfig()
					.get(((Item) element).getLinkedDevices().get(0).id);
		}

		GlobalItem globalItem = new GlobalItem();
		globalItem.icon = R.drawable.ic_global_menu_navigation_menu;
		globalItem.itemId = Navigation_Menu;
		globalItem.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
		items.add(globalItem);

		globalItem = new GlobalItem();
		globalItem.icon = R.drawable.ic_global_menu_navigation_menu;
		globalItem.itemId = Navigation_Menu;
		globalItem.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
		otherItems.add(globalItem);

		if (DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera()) {
			globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_video_push;
			globalItem.itemId = Push_Video;
			globalItem.itemName = context.getString(R.string.push_video);
			if (serverType == ServerType.NVR) {
				if (DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2) {
					items.add(globalItem);
				}
			} else {
				if (key != null && DataManager.getInstance().getSource(key).isPushVideoRegistration >= 2) {
					items.add(globalItem);
				}
			}
		}

		if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
			if (!JUtil.hasTvWallPermission()) {
				globalItem = new GlobalItem();
				globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
				globalItem.itemId = Send_To_TV_Wall;
				globalItem.itemName = context.getString(R.string.send_to_tv_wall);
				globalItem.isEnable = false;
				items.add(globalItem);

				if (dm == DisplayMode.Camera) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
					globalItem.itemId = Send_To_TV_Wall;
					globalItem.itemName = context.getString(R.string.send_to_tv_wall);
					globalItem.isEnable = false;
					otherItems.add(globalItem);
				}
			} else {
				// With TV wall permission, the element is cast to Item in either mode. Live and
				// playback are read from its parent extended device.
				Item item = (Item) element;
				if (item.getParent().getExtendedDevicePermission().Live) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_sendtotvwall;
					if (dm == DisplayMode.Camera) {
						if (device == null || !device.getDevicePermission().getLive()) {
							globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
							globalItem.isEnable = false;
						}
					}

					globalItem.itemId = Send_To_TV_Wall;
					globalItem.itemName = context.getString(R.string.send_to_tv_wall);
					items.add(globalItem);
				}else {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
					globalItem.itemId = Send_To_TV_Wall;
					globalItem.itemName = context.getString(R.string.send_to_tv_wall);
					globalItem.isEnable = false;
					items.add(globalItem);
				}

				// The otherItems TV wall entry exists only in Camera mode. An Item whose parent
				// lacks playback gets a disabled entry there. In Event mode nothing is added to
				// otherItems.
				if (item.getParent().getExtendedDevicePermission().Playback && dm == DisplayMode.Camera) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_sendtotvwall;
					globalItem.itemId = Send_To_TV_Wall;
					globalItem.itemName = context.getString(R.string.send_to_tv_wall);
					if (device == null || !device.getDevicePermission().getPlayback()) {
						globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
						globalItem.isEnable = false;
					}
					otherItems.add(globalItem);
				} else {
					if (dm == DisplayMode.Camera) {
						globalItem = new GlobalItem();
						globalItem.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
						globalItem.itemId = Send_To_TV_Wall;
						globalItem.itemName = context.getString(R.string.send_to_tv_wall);
						globalItem.isEnable = false;
						otherItems.add(globalItem);
					}
				}

			}
		}

		// True only for an Item whose parent allows playback. In Camera mode the linked device
		// must allow playback as well. For example, in Event mode an Item with parent Playback
		// true gives true without looking at device. In Camera mode, the same Item with a missing
		// device gives false.
		Boolean	filterEnabled = (element.getStructType() == StructType.Item && (((Item) element).getParent()
				.getExtendedDevicePermission().Playback && (!(dm == DisplayMode.Camera) || device != null && device
				.getDevicePermission().getPlayback())));

		Item item = null;
		if (element.getStructType() == StructType.Item) {
			item = (Item) element;
		}
		// The Device and POS tests follow from item != null. In effect, any Item except a
		// PlateCamera gets the otherItems Filter entry.
		if (!(element.getStructType() == StructType.Device) && 
			!(element.getStructType() == StructType.POS) && 
				( item != null && (item.getItemType() != ItemType.PlateCamera))) {
			globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_filter;

			if (!filterEnabled) {
				globalItem.icon = R.drawable.ic_global_menu_filter_disable;
				globalItem.isEnable = false;
			}
			globalItem.itemId = Filter;
			globalItem.itemName = context.getString(R.string.filter);
			otherItems.add(globalItem);
		}

		if (dm == DisplayMode.Camera) {
			globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_filter;
			if (!filterEnabled) {
				globalItem.icon = R.drawable.ic_global_menu_filter_disable;
				globalItem.isEnable = false;
			}

			globalItem.itemId = TimeTrack_Filter;
			globalItem.itemName = context.getString(R.string.filter_time_track);
			otherItems.add(globalItem);
		}

		// Search is always added to otherItems here, with no product or source check, and disabled
		// when filterEnabled is false.
		globalItem = new GlobalItem();
		globalItem.icon = R.drawable.ic_global_menu_event_search;
		if (!filterEnabled) {
			globalItem.icon = R.drawable.global_menu_search_disable_2x;
			globalItem.isEnable = false;
		}
		globalItem.itemId = Search;
		globalItem.itemName = context.getString(R.string.search);
		otherItems.add(globalItem);

		// Uses the linked-device search preferences, not the general ones used by
		// createLiveViewMenu. A saved general search therefore does not add Search_Result here.
		if (DataManager.getInstance().getLinkedDeviceSearchResultPerferences() != null
				&& DataManager.getInstance().getLinkedDeviceSearchResultPerferences().hasResult) {
			globalItem = new GlobalItem();
			globalItem.icon = R.drawable.ic_global_menu_event_result;
			globalItem.itemId = Search_Result;
			globalItem.itemName = context.getString(R.string.search_result_title);
			otherItems.add(globalItem);
		}

		// Reader items get a live-gated Filter in items, disabled in Camera mode when the linked
		// device lacks live.
		if (element.getStructType() == StructType.Item) {
			if (((Item) element).getItemType().equals(ItemType.Reader)) {

				if (element.getStructType() == StructType.Item && ((Item) element).getParent()
								.getExtendedDevicePermission().Live) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_filter;
					if (dm == DisplayMode.Camera) {
						if (device == null || !device.getDevicePermission().getLive()) {
							globalItem.icon = R.drawable.ic_global_menu_filter_disable;
							globalItem.isEnable = false;
						}
					}
					globalItem.itemId = Filter;
					globalItem.itemName = context.getString(R.string.filter);
					items.add(globalItem);
				}else {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_filter_disable;
					globalItem.isEnable = false;
					globalItem.itemId = Filter;
					globalItem.itemName = context.getString(R.string.filter);
					items.add(globalItem);
				}
			}
		}

		// Same bookmark gating as createLiveViewMenu, except that BKS is not accepted here.
		if (device != null
				&& (serverType == ServerType.NVR || (serverType == ServerType.CMS && !DataManager.getInstance()
						.getSource(device.getSourceId()).getProductId().startsWith("ENR")))) {
			if (DataManager.getInstance().getServerPermission().PermitBookmark == 1 && dm == DisplayMode.Camera) {
				boolean liveResult = false;
				boolean playBackResult = false;
				if (element.getStructType() == StructType.Device) {
					Device tempDevice = (Device) element;
					if (tempDevice.getDevicePermission().getLive() || tempDevice.getDevicePermission().getPlayback()) {
						liveResult = tempDevice.getDevicePermission().getLive();
						playBackResult = tempDevice.getDevicePermission().getPlayback();
					}
				} else {
					// The linked device's permission and the parent extended device's permission
					// must both allow the action.
					liveResult = device.getDevicePermission().getLive()
							&& ((Item) element).getParent().getExtendedDevicePermission().Live;
					playBackResult = device.getDevicePermission().getPlayback()
							&& ((Item) element).getParent().getExtendedDevicePermission().Playback;
				}

				if (liveResult) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_bookmark;
					globalItem.itemId = Bookmark;
					globalItem.itemName = context.getString(R.string.Bookmark);
					items.add(globalItem);
				} else {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
					globalItem.itemId = Bookmark;
					globalItem.itemName = context.getString(R.string.Bookmark);
					globalItem.isEnable = false;
					items.add(globalItem);
				}

				if (playBackResult) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_bookmark;
					globalItem.itemId = Bookmark;
					globalItem.itemName = context.getString(R.string.Bookmark);
					otherItems.add(globalItem);
				} else {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
					globalItem.itemId = Bookmark;
					globalItem.itemName = context.getString(R.string.Bookmark);
					globalItem.isEnable = false;
					otherItems.add(globalItem);
				}

			} else {
				if (dm == DisplayMode.Camera) {
					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
					globalItem.itemId = Bookmark;
					globalItem.itemName = context.getString(R.string.Bookmark);
					globalItem.isEnable = false;
					items.add(globalItem);

					globalItem = new GlobalItem();
					globalItem.icon = R.drawable.ic_global_menu_bookmark_disable;
					globalItem.itemId = Bookmark;
					globalItem.itemName = context.getString(R.string.Bookmark);
					globalItem.isEnable = false;
					otherItems.add(globalItem);
				}
			}
		}

		return menuList;
	}

	/**
	 * Builds a map menu whose content depends on gMapType. Type 1 gives Filter, Site_Refresh and
	 * Version. Type 3 gives Push_Video, TV wall and Filter as each applies. Any other value gives
	 * at most Push_Video, and possibly an empty list.
	 */
	public GlobalMenuList createGMapMenu(Context context, GlobalMenuListListener listener, int gMapType,
			ServerType serverType, String key, String type) {
		GlobalMenuList gMenu = new GlobalMenuList(context);
		gMenu.setGlobalMenuListListener(listener);

		ArrayList<GlobalItem> items = new ArrayList<GlobalItem>();
		if (gMapType == 1) {

			GlobalItem item;

			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_filter;
			item.itemId = Filter;
			item.itemName = context.getString(R.string.filter);
			items.add(item);

			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_refresh;
			item.itemId = Site_Refresh;
			// This name is a fixed literal, not a string resource, so it is not localized like the
			// other entries.
			item.itemName = "Site Refresh";
			items.add(item);

			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_version;
			item.itemId = Version;
			item.itemName = context.getString(R.string.version_title);
			items.add(item);

		} else {
			GlobalItem item;
			// Same Push_Video rule as the overview menu. NVR reads the site-list registration, and
			// other server types read the source named by key.
			if (DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera()) {
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_video_push;
				item.itemId = Push_Video;
				item.itemName = context.getString(R.string.push_video);
				if (serverType == ServerType.NVR) {
					if (DataManager.getInstance().getSitesListData().isPushVideoRegistration >= 2) {
						items.add(item);
					}
				} else {
					if (key != null && DataManager.getInstance().getSource(key).isPushVideoRegistration >= 2) {
						items.add(item);
					}
				}
			}

			if (gMapType == 3) {
				// Mirrors the TV wall rule of createOverViewMenu, with key in place of id. It
				// needs CMS, a TV wall list and key or type set, and type takes precedence when
				// both are given.
				if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList() && (key != null || type != null)) {
					if (JUtil.hasTvWallPermission()) {
						if (type != null) {
							View view = DataManager.getInstance().getView(type);
							if (!view.getHasTVWall()) {
								item = new GlobalItem();
								item.icon = R.drawable.ic_global_menu_sendtotvwall;
								if (!view.getCanSendToTVWall()) {
									item.isEnable = false;
									item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
								}
								item.itemId = Send_To_TV_Wall;
								item.itemName = context.getString(R.string.send_to_tv_wall);
								items.add(item);
							}
						} else {
							Source source = DataManager.getInstance().getSource(key);
							item = new GlobalItem();
							item.icon = R.drawable.ic_global_menu_sendtotvwall;
							if (!source.getCanSendToTVWall()) {
								item.isEnable = false;
								item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
							}
							item.itemId = Send_To_TV_Wall;
							item.itemName = context.getString(R.string.send_to_tv_wall);
							items.add(item);
						}
					} else {
						item = new GlobalItem();
						item.isEnable = false;
						item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
						item.itemId = Send_To_TV_Wall;
						item.itemName = context.getString(R.string.send_to_tv_wall);
						items.add(item);
					}
				}

				// In type 3, Filter is always added last, after any Push_Video and TV wall
				// entries.
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_filter;
				item.itemId = Filter;
				item.itemName = context.getString(R.string.filter);
				items.add(item);
			}
		}

		gMenu.setData(items);
		return gMenu;
	}

	/**
	 * Appends Google map view entries to the caller's lists and returns a new list without data.
	 * items gets Navigation_Menu, an optional TV wall entry, Filter and one event alert entry.
	 * otherItems gets Navigation_Menu and Filter.
	 */
	public GlobalMenuList createGoogleMapOnViewMenu(Context context, GlobalMenuListListener listener,
			ArrayList<GlobalItem> items, ArrayList<GlobalItem> otherItems, boolean isOn) {
		GlobalMenuList menuList = new GlobalMenuList(context);
		menuList.setGlobalMenuListListener(listener);

		GlobalItem item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_navigation_menu;
		item.itemId = Navigation_Menu;
		item.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
		items.add(item);

		item.icon = R.drawable.ic_global_menu_navigation_menu;
		item.itemId = Navigation_Menu;
		item.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
		otherItems.add(item);

		// Unlike the overview and map menus, no id, type or view is consulted. The permission
		// check alone picks an enabled or a disabled entry.
		if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
			if (JUtil.hasTvWallPermission()) {
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_sendtotvwall;
				item.itemId = Send_To_TV_Wall;
				item.itemName = context.getString(R.string.send_to_tv_wall);
				items.add(item);
			} else {
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
				item.itemId = Send_To_TV_Wall;
				item.itemName = context.getString(R.string.send_to_tv_wall);
				item.isEnable = false;
				items.add(item);
			}
		}
		
		item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_filter;
		item.itemId = Filter;
		item.itemName = context.getString(R.string.filter);
		items.add(item);

		item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_filter;
		item.itemId = Filter;
		item.itemName = context.getString(R.string.filter);
		otherItems.add(item);
		
		// isOn selects which id is added. false gives Event_Alert_On with the normal icon, and
		// true gives Event_Alert_Off with the disable icon. Both keep the same name, and neither
		// sets isEnable to false.
		if (!isOn) {
			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_event_alert;
			item.itemId = Event_Alert_On;
			item.itemName = context.getString(R.string.event_alert);
			items.add(item);
		} else {
			item = new GlobalItem();
			item.icon = R.drawable.ic_global_menu_event_alert_disable;
			item.itemId = Event_Alert_Off;
			item.itemName = context.getString(R.string.event_alert);
			items.add(item);
		}
		
		return menuList;
	}

	/**
	 * Appends to the caller's items only: Navigation_Menu, then a TV wall entry on CMS with a TV
	 * wall list, enabled by permission. The returned list has no data.
	 */
	public GlobalMenuList createEmapMenu(Context context, GlobalMenuListListener listener, ArrayList<GlobalItem> items) {
		GlobalMenuList menuList = new GlobalMenuList(context);
		menuList.setGlobalMenuListListener(listener);
		
		GlobalItem item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_navigation_menu;
		item.itemId = Navigation_Menu;
		item.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
		items.add(item);

		if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList()) {
			if (JUtil.hasTvWallPermission()) {
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_sendtotvwall;
				item.itemId = Send_To_TV_Wall;
				item.itemName = context.getString(R.string.send_to_tv_wall);
				items.add(item);
			} else {
				item = new GlobalItem();
				item.icon = R.drawable.ic_global_menu_sendtotvwall_disable;
				item.itemId = Send_To_TV_Wall;
				item.itemName = context.getString(R.string.send_to_tv_wall);
				item.isEnable = false;
				items.add(item);
			}
		}
		
		return menuList;
	}

	/**
	 * Builds a one-entry menu holding only Search, with no state checks.
	 */
	public GlobalMenuList createSearchResultMenu(Context context, GlobalMenuListListener listener) {
		GlobalMenuList menuList = new GlobalMenuList(context);
		ArrayList<GlobalItem> items = new ArrayList<GlobalItem>();
		GlobalItem item = new GlobalItem();
		item.icon = R.drawable.ic_global_menu_event_search;
		item.itemId = Search;
		item.itemName = context.getString(R.string.search);
		items.add(item);
		menuList.setData(items);
		menuList.setGlobalMenuListListener(listener);
		return menuList;
	}

}
