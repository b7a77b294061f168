/*
 * Holds what a playback stream connection needs as public fields: address, HTTP port, credentials,
 * device and source ids, a cell count, and listeners for status, time, network, POS, plate, car
 * park, access, received data and HTTP results. Two identify strings sit side by side, identify
 * and identify_OldCommand. currentTime is a long, and the class has no logic.
 */
package acti.data.struct;

import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.NetworkListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlateListener;

public class PlaybackStreamParameter {
	public String ip;
	public String httpPort;
	public String connectTimeOut;
	public String account;
	public String password;
	public String deviceId;
    public String sourceId;
	public String identify;
	public int Cell_Count;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnTimeChangedListener TimeChangedListener;
    public NetworkListener networkDIOEventListener;
	public POSListener POSListener;
	public PlateListener PlateListener;
	public CarParkListener CarParkListener;
	public AccessListener AccessListener;
	public OnDataReceivedListener dataReceivedListener;
	public OnHttpGetListener OnHttpGetListener;
	public String identify_OldCommand;
	public long currentTime;
}
