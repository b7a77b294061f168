/*
 * Builds a license-plate extended device by copying fields from an existing ExtendedDevice.
 */
package acti.data.struct;

public class LicensePlate extends ExtendedDevice
{
	public LicensePlate(ExtendedDevice extendedDevice)
	{
		id = extendedDevice.id;
		uid = extendedDevice.uid;
		name = extendedDevice.name;
		structType = extendedDevice.structType;
		setGPSEnable(extendedDevice.getGPSEnable());
		setLatitude(extendedDevice.getLatitude());
		setLongitude(extendedDevice.getLongitude());
		fontStyle = extendedDevice.fontStyle;
		// Linked devices and items share the source's lists rather than copying them.
		LinkedDevices = extendedDevice.LinkedDevices;
		Items = extendedDevice.Items;
		
		extendedDevicePermission = extendedDevice.extendedDevicePermission;
		extendedDeviceType = extendedDevice.extendedDeviceType;
		sourceId = extendedDevice.sourceId;
		deviceId = extendedDevice.deviceId;
		DefaultDisplayMode = extendedDevice.DefaultDisplayMode;
		
		// Overrides the type copied just above, so the result always reports LicensePlate.
		extendedDeviceType = ExtendedDeviceType.LicensePlate;
		
		// The filter is built last, from the fully copied object.
		filter = new Filter(this);
	}		
}
