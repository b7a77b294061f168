/*
 * Callbacks reporting a device connection's success, an ONVIF failure code, or a plain failure.
 */
package acti.tool.listener;

public interface DeviceConnectedListener {

	void onDeviceConnectedSuccess();

	void onOnvifDeviceConnectedFail(int ret);

	void onDeviceConnectedFail();
	
}
