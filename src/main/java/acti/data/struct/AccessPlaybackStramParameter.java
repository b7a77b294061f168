package acti.data.struct;

import acti.tool.listener.AccessListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

/**
 * Plain holder of access-control playback settings. identify_OldCommand is the identifier list in
 * the older door-command form, used when the server rejects the new one.
 */
public class AccessPlaybackStramParameter {
	public String userId;
	public String password;
	public String connectTimeOut;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
	public AccessListener AccessListener;
	public String identify;
	public String identify_OldCommand;
	public int totalEvent;
	public long currentTime;
	public String ip;
	public String port;
}
