package acti.data.struct;

/**
 * A door of an access control system; its items are card readers. Built from the generic
 * ExtendedDevice read so far, whose lists it shares.
 */
public class Door extends ExtendedDevice {

	public Door(ExtendedDevice extendedDevice) {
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

		extendedDeviceType = ExtendedDeviceType.Door;

		filter = new Filter(this);
	}
}
