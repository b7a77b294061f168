package acti.tool.listener;

/**
 * Results of registering this phone as an endpoint on the notification server.
 */
public interface EndPointRegisteredListener {
	void onGotDeviceTokenSuccess(String deviceToken);

	void onGotDeviceTokenFail();

	void onRegisteredEndpointSuccess(String endpointArn);

	void onRegisteredEndpointFail();

	void onUnRegisteredSuccess();

	void onUnRegisteredFail();
}
