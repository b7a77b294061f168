package acti.data.struct;

import java.util.HashMap;

/**
 * A network DIO box; its items are DI and DO ports, also indexed by port number. Built from the
 * generic ExtendedDevice read so far, whose lists it shares.
 */
public class NetworkDIO extends ExtendedDevice {
	private HashMap<String, Item> DIPortToItem;
	private HashMap<String, Item> DOPortToItem;

	public NetworkDIO(ExtendedDevice extendedDevice) {
		id = extendedDevice.id;
		uid = extendedDevice.uid;
		name = extendedDevice.name;
		structType = extendedDevice.structType;
		setGPSEnable(extendedDevice.getGPSEnable());
		setLatitude(extendedDevice.getLatitude());
		setLongitude(extendedDevice.getLongitude());
		fontStyle = extendedDevice.fontStyle;
		mode = extendedDevice.mode;
		LinkedDevices = extendedDevice.LinkedDevices;
		Items = extendedDevice.Items;
		extendedDevicePermission = extendedDevice.extendedDevicePermission;
		sourceId = extendedDevice.sourceId;
		deviceId = extendedDevice.deviceId;
		DefaultDisplayMode = extendedDevice.DefaultDisplayMode;

		extendedDeviceType = ExtendedDeviceType.NetworkDIO;

		filter = new Filter(this);
	}

	public void setDIPortToItem(HashMap<String, Item> DIPortToItem) {
		this.DIPortToItem = DIPortToItem;
	}

	public HashMap<String, Item> getDIPortToItem() {
		return DIPortToItem;
	}

	public void setDOPortToItem(HashMap<String, Item> DOPortToItem) {
		this.DOPortToItem = DOPortToItem;
	}

	public HashMap<String, Item> getDOPortToItem() {
		return DOPortToItem;
	}
}
