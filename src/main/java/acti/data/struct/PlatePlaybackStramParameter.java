/*
 * Groups the settings for plate playback as public fields with no logic: login, address, timeout,
 * listeners, an identify string, a total event count and a currentTime long.
 */
package acti.data.struct;

import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.PlateListener;

public class PlatePlaybackStramParameter {
	public String userId;
	public String password;
	public String connectTimeOut;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
	public PlateListener PlateListener;
	public String identify;
	public int totalEvent;
	public long currentTime;
	public String ip;
	public String port;
}
