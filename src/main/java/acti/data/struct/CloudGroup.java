package acti.data.struct;

import java.util.ArrayList;

/**
 * A device group of a cloud project: its sub-groups and its devices.
 */
public class CloudGroup {
	private String id;
	private String name;
	private ArrayList<CloudGroup> childGroupList;
	private ArrayList<Element> deviceList;

	public CloudGroup() {
		childGroupList = new ArrayList<CloudGroup>();
		deviceList = new ArrayList<Element>();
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

	public void setChildGroupList(ArrayList<CloudGroup> childGroupList) {
		this.childGroupList = childGroupList;
	}

	public ArrayList<CloudGroup> getChildGroupList() {
		return childGroupList;
	}

	public void setDeviceList(ArrayList<Element> deviceList) {
		this.deviceList = deviceList;
	}

	public ArrayList<Element> getDeviceList() {
		return deviceList;
	}
}
