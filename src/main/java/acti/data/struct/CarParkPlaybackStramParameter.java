package acti.data.struct;

import acti.tool.listener.CarParkListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

/**
 * Plain holder of car park playback settings.
 */
public class CarParkPlaybackStramParameter {
	public String userId;
	public String password;
	public String connectTimeOut;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
	public CarParkListener CarParkListener;
	public String identify;
	public int totalEvent;
	public long currentTime;
	public String ip;
	public String port;
}
