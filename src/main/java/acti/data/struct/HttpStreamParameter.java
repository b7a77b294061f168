/*
 * Public-field bundle of an HTTP stream's address, port, credentials, timeout, media type, device,
 * source and stream ids, and the listeners for its status and event callbacks. It has no logic of
 * its own.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

/**
 * HTTP端的資料
 */
public class HttpStreamParameter
{
    public String ip;

    public String httpPort;

    public String account;

    public String password;

    /**
     * Port and timeout are held as strings, not numbers.
     */
    public String connectTimeOut;

    public String mediaType;

    public String deviceId;

    public String sourceId;

    public String streamId;

	public OnConnectStatusChangeListener ConnectStatusChangeListener;

	public OnIVSChangedListener IVSChangedListener;

	public OnDataReceivedListener dataReceivedListener;

	public OnSoundDetectedListener SoundDetectedListener;
	
	public OnMotionChangedListener motionChangedListener;

	public OnDIChangedListener DIChangedListener;
}
