package acti.data.struct;

/**
 * What one search request covers on one server or source: device ids on the recorder and on the
 * CMS (comma lists), the source, and the extended-device identifiers in the new and old command
 * forms.
 */
public class SearchDeviceInfo {
	public String NVR_deviceId;
	public String CMS_deviceId;
	public String sourceId;
	public String identify;
	public String identify_OldCommand;
}
