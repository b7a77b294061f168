/*
 * Holds one user-defined list entry (type, ids, name, view data, an attached element and child,
 * nested child items and an expand flag) and carries it between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle fields in the same order.
 * Child items are written and read through the same CREATOR, so a whole tree of items travels in
 * one parcel. equals compares only identity fields and leaves out view and tree state.
 */
package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserDefinedItem implements Parcelable {
	public static final int PARENT_ITEM = 0;
	public static final int CHILD_ITEM = 1;
	public static final int CHILD_child_ITEM = 2;

	private DataManager.Type type;
	private String id;
	private String name;
	private String viewType;
	private int adapterType;
	private int index;
	private Element element;
	private ArrayList<UserDefinedItem> childItem;
	private Child mChild;
	private String viewId;

	/**
	 * Starts collapsed; it is parcelled as the int 1 or 0.
	 */
	private boolean expand = false;

	public void setType(DataManager.Type type) {
		this.type = type;
	}

	/**
	 * Maps a type name to its DataManager.Type constant by comparing it with each listed
	 * constant's name(). A string that matches none of them leaves the current type unchanged, and
	 * a null string throws NullPointerException.
	 */
	public void setType(String type) {
		if (type.equals(DataManager.Type.All.name())) {
			this.type = DataManager.Type.All;
		} else if (type.equals(DataManager.Type.Device.name())) {
			this.type = DataManager.Type.Device;
		} else if (type.equals(DataManager.Type.NetworkDIO.name())) {
			this.type = DataManager.Type.NetworkDIO;
		} else if (type.equals(DataManager.Type.Door.name())) {
			this.type = DataManager.Type.Door;
		} else if (type.equals(DataManager.Type.LicensePlate.name())) {
			this.type = DataManager.Type.LicensePlate;
		} else if (type.equals(DataManager.Type.PlateCamera.name())) {
			this.type = DataManager.Type.PlateCamera;
		} else if (type.equals(DataManager.Type.POS.name())) {
			this.type = DataManager.Type.POS;
		} else if (type.equals(DataManager.Type.DI.name())) {
			this.type = DataManager.Type.DI;
		} else if (type.equals(DataManager.Type.DO.name())) {
			this.type = DataManager.Type.DO;
		} else if (type.equals(DataManager.Type.Reader.name())) {
			this.type = DataManager.Type.Reader;
		} else if (type.equals(DataManager.Type.GoogleMap.name())) {
			this.type = DataManager.Type.GoogleMap;
		} else if (type.equals(DataManager.Type.Map.name())) {
			this.type = DataManager.Type.Map;
		} else if (type.equals(DataManager.Type.Park.name())) {
			this.type = DataManager.Type.Park;
		} else if (type.equals(DataManager.Type.Station.name())) {
			this.type = DataManager.Type.Station;
		} else if (type.equals(DataManager.Type.WebController.name())) {
			this.type = DataManager.Type.WebController;
		}
	}

	public DataManager.Type getType() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setAdapterType(int adapterType) {
		this.adapterType = adapterType;
	}

	public int getAdapterType() {
		return adapterType;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public void setChildItem(ArrayList<UserDefinedItem> childItem) {
		this.childItem = childItem;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setChild(Child child) {
		this.mChild = child;
	}

	public Child getChild() {
		return mChild;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getViewId() {
		return viewId;
	}

	public ArrayList<UserDefinedItem> getChildItem() {
		return childItem;
	}

	/**
	 * Starts as an empty string, so equals can call parentID.equals without a null check unless
	 * setParentId(null) is called.
	 */
	private String parentID = "";

	public void setParentId(String s) {
		this.parentID = s;
	}

	public String getParentID() {
		return parentID;
	}

	protected String sourceId = "-1";

	public void setSourceId(String s) {
		this.sourceId = s;
	}

	public String getSourceId() {
		// A null sourceId is reported as "-1", so in equals an item whose sourceId is null matches
		// one whose sourceId is "-1".
		return sourceId == null ? "-1" : sourceId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UserDefinedItem) {
			UserDefinedItem udi = (UserDefinedItem) o;
			// Items are equal when id, type, parentID, name, adapterType and source id all match;
			// viewType, index, element, children, child, viewId and expand are ignored. this.id,
			// this.parentID and this.name must be non-null, or NullPointerException is thrown.
			return this.id.equals(udi.getId()) && this.type == udi.getType() && this.parentID.equals(udi.getParentID())
							&& this.name.equals(udi.getName()) && this.adapterType == udi.getAdapterType()
							&& this.getSourceId().equals(udi.getSourceId());
		} else {
			// Any other object falls back to Object's identity comparison.
			return super.equals(o);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that createFromParcel reads back one for one, so a
		// new field must go in the same slot in both. adapterType, parentID and sourceId are
		// written last.
		dest.writeString(type.toString());
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(viewType);
		dest.writeInt(index);
		dest.writeParcelable(element, 0);
		dest.writeTypedList(childItem);
		dest.writeParcelable(mChild, 0);
		dest.writeInt(expand ? 1 : 0);
		dest.writeString(viewId);
		dest.writeInt(adapterType);
		dest.writeString(parentID);
		dest.writeString(sourceId);
	}

	public static final Parcelable.Creator<UserDefinedItem> CREATOR = new Parcelable.Creator<UserDefinedItem>() {

		public UserDefinedItem createFromParcel(Parcel in) {
			UserDefinedItem udi = new UserDefinedItem();
			// Reads fields back in exactly the order writeToParcel wrote them. The type string
			// goes through Enum.valueOf, which matches constant names and throws
			// IllegalArgumentException for any other string.
			udi.type = DataManager.Type.valueOf(in.readString());
			udi.id = in.readString();
			udi.name = in.readString();
			udi.viewType = in.readString();
			udi.index = in.readInt();
			// If a ClassCastException is thrown in this block, reading stops at that point. Fields
			// already read are kept and the rest keep their defaults, for example expand false,
			// parentID "" and sourceId "-1".
			try {
				udi.element = in.readParcelable(Element.class.getClassLoader());
				// readTypedList fills this fresh list, so a null list written by writeTypedList
				// comes back as an empty list.
				udi.childItem = new ArrayList<UserDefinedItem>();
				in.readTypedList(udi.childItem, UserDefinedItem.CREATOR);
				udi.mChild = in.readParcelable(Child.class.getClassLoader());
				udi.expand = in.readInt() == 1;
				udi.viewId = in.readString();
				udi.adapterType = in.readInt();
				udi.parentID = in.readString();
				udi.sourceId = in.readString();
			} catch (ClassCastException ex) {
			}
			return udi;
		}

		public UserDefinedItem[] newArray(int size) {
			return new UserDefinedItem[size];
		}

	};
}
