/*
 * Specializes Element for extended devices. It keeps linked devices, a list of Items, and type,
 * permission, font and mode settings. The constructor fixes structType to ExtendedDevice, starts
 * with empty lists and an empty uid, and sets the display mode to Event. Items added through
 * addSubItem are also registered with the element's Filter.
 */
package acti.data.struct;

import java.util.ArrayList;

public class ExtendedDevice extends Element {

	public enum ExtendedDeviceType {
		NetworkDIO, Park, Door, LicensePlate
	};

	protected ArrayList<LinkedDevice> LinkedDevices;
	protected ArrayList<Item> Items;
	protected ExtendedDevicePermission extendedDevicePermission;
	protected ExtendedDeviceType extendedDeviceType;
	protected FontStyle fontStyle;
	protected String mode;

	public ExtendedDevice() {
		uid = "";
		structType = StructType.ExtendedDevice;
		LinkedDevices = new ArrayList<LinkedDevice>();
		Items = new ArrayList<Item>();
		DefaultDisplayMode = DisplayMode.Event;
	}

	public void setLinkedDevices(ArrayList<LinkedDevice> linkedDevices) {
		LinkedDevices = linkedDevices;
	}

	public ArrayList<LinkedDevice> getLinkedDevices() {
		return LinkedDevices;
	}

	/**
	 * Replaces only the list reference; the filter's item maps are not rebuilt here.
	 */
	public void setItems(ArrayList<Item> itemlist) {
		Items = itemlist;
	}

	public ArrayList<Item> getItems() {
		return Items;
	};

	/**
	 * Scans the list in order, comparing each item's id with key by equals; returns the first
	 * match, or null when nothing matches or the list is empty.
	 */
	public Item getItem(String key) {
		for (int i = 0; i < Items.size(); i++) {
			if (Items.get(i).id.equals(key))
				return Items.get(i);
		}

		return null;
	}

	public void setExtendedDevicePermission(
			ExtendedDevicePermission ExtendedDevicePermission) {
		extendedDevicePermission = ExtendedDevicePermission;
	}

	public ExtendedDevicePermission getExtendedDevicePermission() {
		return extendedDevicePermission;
	}

	public ExtendedDeviceType getExtendedDeviceType() {
		return extendedDeviceType;
	}

	public void setExtendedDeviceType(ExtendedDeviceType extendedDeviceType) {
		this.extendedDeviceType = extendedDeviceType;
	}

	public void setFontStyle(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}

	public FontStyle getFontStyle() {
		return fontStyle;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * The filter must be set before this call, because the new item is passed straight to
	 * filter.initItemFilter to get its enabled flag and per-event flags.
	 */
	public void addSubItem(Item item) {
		getItems().add(item);
		filter.initItemFilter(item);
	}
}
