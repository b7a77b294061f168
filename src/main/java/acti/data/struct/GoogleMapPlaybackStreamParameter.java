/*
 * Public-field bundle of the server address, credentials, connection timeout, SSL flag, listeners,
 * map key and time window for a map playback stream, with no logic of its own.
 */
package acti.data.struct;

import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;

/**
 * 接收GoogleMap端的資料
 */
public class GoogleMapPlaybackStreamParameter
{
    public String ip;

    public String port;

    public String userId;

    public String password;    
    
    public String connectTimeOut;

	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	
	public OnTimeChangedListener TimeChangedListener;
	
	public GoogleMapSourceGPSListener googleMapSourceGPSListener;

	public String googlemapKey;

	/**
	 * The SSL choice, port and timeout are held as strings rather than as booleans or numbers.
	 */
	public String isSSL;

	public long currentTime;
	public long rangeTime;
}
