package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;

/**
 * Plain holder of live RTSP settings. Ports and time-out are decimal text; channel and uri stay
 * null when the stream has none.
 */
public class RTSPStreamParameter {
	public String account;
	public String password;
	public String ip;
	public String rtspPort;
	public String controlPort;
	public byte streamId;
	public String connectTimeOut;
	public String channel;
	public String uri;
	public byte protocol;
	public OnDataReceivedListener dataReceivedListener;
	public OnMotionChangedListener motionChangedListener;
	public OnDIChangedListener DIChangedListener;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnSoundDetectedListener SoundDetectedListener;
}
