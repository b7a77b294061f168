/*
 * Bundles connection settings and callback listeners for a message connection into one object of
 * public fields, with no logic of its own. Callers fill only the fields they need, and anything
 * left unset stays null. Port and connectTimeOut are kept as text, so whoever reads them does any
 * parsing.
 */
package acti.data.struct;

import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlateListener;

public class MessageParameter {
	public MessageParameter() {
		
	}
	public String ip;
	public String port;
	public String connectTimeOut;
	public String userId;
	public String password;
	public String cameraId;
	public String deviceId;
	public String cmsDeviceId;
	public DeviceHasGPSDBHelper deviceHasGPSDBHelper;
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public MobileListener MobileListener;
	public POSListener POSLiveListener;
    public MapLiveListener MapLiveListener;
	public PlateListener PlateListener;
	public CarParkListener ParkLiveListener;
	public AccessListener AccessListener;
	public NetworkDIOEventListener NetworkDIOLiveListener;
	public ManualRecordListener ManualRecordListener;
}
