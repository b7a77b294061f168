/*
 * Keeps on/off flags for event filtering: one array for the element's own event kinds, five
 * time-track flags, and per-item maps holding an enabled flag and event flags. The element
 * constructor sizes the event array from the element's type and, for extended devices, fills the
 * item maps from their items; ExtendedDevice.addSubItem adds single items later. Every flag it
 * creates starts true except the one in the StructType constructor. CREATOR builds an empty
 * instance with the no-arg constructor and reads every field in write order.
 */
package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item.ItemType;

public class Filter implements Parcelable{

	/**
	 * Length depends on the element: 4 for NetworkDIO or DI/DO, 7 for Park or Station, 15 for Door
	 * or Reader, and 0 for LicensePlate, PlateCamera or any other type.
	 */
	private boolean[] isEventFilterEnable;
	private boolean[] isTimeTrackFilterEnable;
	private HashMap<String, Boolean> isItemFilterEnable;
	/**
	 * Keyed both by item id, holding that item's event flags, and by id plus "_Track", holding its
	 * five time-track flags.
	 */
	HashMap<String, boolean[]> isItemEventFilterEnable;

	/**
	 * Branches on structType before casting, so each cast happens only for a matching type.
	 * Elements that are neither extended devices nor items keep an empty event array and leave
	 * both item maps null. An extended device whose type is none of the four ends up the same way.
	 */
	public Filter(Element element) {
		isEventFilterEnable = new boolean[] {};
		isTimeTrackFilterEnable = new boolean[] {true,true,true,true,true};
		if (element.getStructType() == StructType.ExtendedDevice) {
			ExtendedDevice extendedDevice = (ExtendedDevice) element;
			if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
				isEventFilterEnable = new boolean[] { true, true, true, true };
				initItemFilter(extendedDevice.getItems());
			} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
				isEventFilterEnable = new boolean[] { true, true, true, true, true, true, true };
				initItemFilter(extendedDevice.getItems());
			} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
				isEventFilterEnable = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };
				initItemFilter(extendedDevice.getItems());
			} else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
				isEventFilterEnable = new boolean[] {};
				initItemFilter(extendedDevice.getItems());
			}
		} else if (element.getStructType() == StructType.Item) {
			// Items get only their own event array here; both item maps stay null.
			Item item = (Item) element;
			if (item.getItemType() == ItemType.DI
					|| item.getItemType() == ItemType.DO) {
				isEventFilterEnable = new boolean[] { true, true, true, true };
			} else if (item.getItemType() == ItemType.Station) {
				isEventFilterEnable = new boolean[] { true, true, true, true,
						true, true, true };
			} else if (item.getItemType() == ItemType.PlateCamera) {
				isEventFilterEnable = new boolean[] {};
			} else if (item.getItemType() == ItemType.Reader) {
				isEventFilterEnable = new boolean[] { true, true, true, true, true, true, 
						true, true, true, true, true, true, true, true, true };
			}
		}
	}

	/**
	 * Leaves every field null; CREATOR uses it and fills each field right after.
	 */
	public Filter() {

	}

	/**
	 * Starts with a single disabled event flag; the time-track array and the item maps remain
	 * null.
	 */
	public Filter(StructType structType) {
		isEventFilterEnable = new boolean[] { false };
	}

	/**
	 * Replaces both maps, so earlier item entries are dropped. For each item it stores enabled
	 * true, event flags by item type, and five true track flags. Example: a DI item with id "7"
	 * yields "7" mapped to four trues and "7_Track" to five trues. An item of another type, such
	 * as PlateCamera, maps to null.
	 */
	private void initItemFilter(ArrayList<Item> items) {
		isItemFilterEnable = new HashMap<String, Boolean>();
		isItemEventFilterEnable = new HashMap<String, boolean[]>();

		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			isItemFilterEnable.put(item.getId(), true);

			boolean[] flags = null;
			if (item.getItemType() == ItemType.DI
					|| item.getItemType() == ItemType.DO) {
				flags = new boolean[] { true, true, true, true };
			} else if (item.getItemType() == ItemType.Station) {
				flags = new boolean[] { true, true, true, true, true, true,
						true };
			} else if (item.getItemType() == ItemType.Reader) {
				flags = new boolean[] { true, true, true, true, true, true, 
						true, true, true, true, true, true, true, true, true };
			}

			isItemEventFilterEnable.put(item.getId(), flags);
			isItemEventFilterEnable.put(item.getId() + "_Track", new boolean[] { true, true, true, true, true });
		}
	}

	/**
	 * Unlike the list version, this creates the maps only when absent and adds to them, keeping
	 * existing entries; an id already present has its flags reset to all true.
	 */
	public void initItemFilter(Item item) {
		if (isItemFilterEnable == null)
			isItemFilterEnable = new HashMap<String, Boolean>();

		isItemFilterEnable.put(item.getId(), true);

		if (isItemEventFilterEnable == null)
			isItemEventFilterEnable = new HashMap<String, boolean[]>();

		boolean[] flags = null;
		if (item.getItemType() == ItemType.DI
				|| item.getItemType() == ItemType.DO) {
			flags = new boolean[] { true, true, true, true };
		} else if (item.getItemType() == ItemType.Station) {
			flags = new boolean[] { true, true, true, true, true, true, true };
		} else if (item.getItemType() == ItemType.Reader) {
			flags = new boolean[] { true, true, true, true, true, true, 
					true, true, true, true, true, true, true, true, true };
		}

		isItemEventFilterEnable.put(item.getId(), flags);
		isItemEventFilterEnable.put(item.getId() + "_Track", new boolean[] { true, true, true, true, true });
	}

	/**
	 * Returns the live array, so a caller that flips an entry changes this filter directly.
	 */
	public boolean[] getEventFilterEnable() {
		return isEventFilterEnable;
	}

	public void setEventFilterEnable(boolean[] isEventFilterEnable) {
		this.isEventFilterEnable = isEventFilterEnable;
	}

	public boolean[] getTimeTrackFilterEnable() {
		return isTimeTrackFilterEnable;
	}

	public void setTimeTrackFilterEnable(boolean[] isTimeTrackFilterEnable) {
		this.isTimeTrackFilterEnable = isTimeTrackFilterEnable;
	}

	/**
	 * Null when no item was ever registered, as for non-extended elements.
	 */
	public HashMap<String, Boolean> getItemFilterEnable() {
		return isItemFilterEnable;
	}

	public void setItemFilterEnable(HashMap<String, Boolean> itemFilterEnable) {
		isItemFilterEnable = itemFilterEnable;
	}

	public HashMap<String, boolean[]> getItemEventFilterEnable() {
		return isItemEventFilterEnable;
	}

	public void setItemEventFilterEnable(HashMap<String, boolean[]> itemEventFilterEnable) {
		isItemEventFilterEnable = itemEventFilterEnable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each array's length goes first, so createFromParcel can allocate an array of that size
		// before readBooleanArray fills it; that call needs an array of the written length.
		dest.writeInt(isEventFilterEnable.length);
		dest.writeBooleanArray(isEventFilterEnable);
		dest.writeInt(isTimeTrackFilterEnable.length);
		dest.writeBooleanArray(isTimeTrackFilterEnable);
		// A null map is written as null and comes back as null from readHashMap.
		dest.writeMap(isItemFilterEnable);
		dest.writeMap(isItemEventFilterEnable);
	}
	
	public static final Parcelable.Creator<Filter> CREATOR = new Creator<Filter>() {
		
		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
		
		@Override
		public Filter createFromParcel(Parcel source) {
			Filter filter = new Filter();
			
			filter.isEventFilterEnable = new boolean[source.readInt()];
			source.readBooleanArray(filter.isEventFilterEnable);
			filter.isTimeTrackFilterEnable = new boolean[source.readInt()];
			source.readBooleanArray(filter.isTimeTrackFilterEnable);
			// The values are Boolean and boolean[], which Parcel reads without app classes, so
			// HashMap's class loader is enough.
			filter.isItemFilterEnable = source.readHashMap(HashMap.class.getClassLoader());
			filter.isItemEventFilterEnable = source.readHashMap(HashMap.class.getClassLoader());
			
			return filter;
		}
	};
}
