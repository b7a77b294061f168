package acti.data.struct;

/**
 * A camera linked to an extended device, item or POS. On CMS, nvr_deviceid is the device id on
 * its recorder.
 */
public class LinkedDevice {
	public String id;
	public String nvr_deviceid;
	public String type;
}
