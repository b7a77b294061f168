/*
 * Settings for one stream connection as public fields: address, HTTP, streaming and control ports,
 * timeout, credentials, channel and stream id, plus listeners for connection status, received
 * data, motion, DI, sound and IVS changes. Ports and timeout are strings, channel is an int and
 * streamId is a byte.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

public class TCP20StreamParameter {
	public String ip;
	public String httpPort;
	public String streamingPort;
	public String controlPort;
	public String connectTimeOut;
	public String account;
	public String password;
	public int channel;
	public byte streamId;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnDataReceivedListener dataReceivedListener;
	public OnMotionChangedListener motionChangedListener;
	public OnDIChangedListener DIChangedListener;
	public OnSoundDetectedListener SoundDetectedListener;
	public OnIVSChangedListener IVSChangedListener;
}
