package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;

/**
 * Plain holder of RTSP playback settings. uri, when set, replaces the built playback path and is
 * cleared by the stream once used; currentTime is the start in ms.
 */
public class RTSPPlaybackStreamParameter {
	public String account;
	public String password;
	public String ip;
	public String rtspPort;
	public byte streamId;
	public String connectTimeOut;
	public String channel;
	public String uri;
	public byte protocol;
	public String deviceId;
	public long currentTime;
	public OnDataReceivedListener dataReceivedListener;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
}
