package acti.data.struct;

import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

/**
 * Plain holder of network DIO playback settings.
 */
public class NetworkDIOPlaybackStreamParameter {
	public String userId;
	public String password;
	public String connectTimeOut;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
	public NetworkDIOEventListener NetworkDIOPlaybackListener;
	public String identify;
	public int totalEvent;
	public long currentTime;
	public String ip;
	public String port;
}
