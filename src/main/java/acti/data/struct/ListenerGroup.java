/*
 * Gathers one public field per listener type so a caller can pass a whole set of callbacks around
 * as one object. It has no logic, and every field starts null.
 */
package acti.data.struct;

import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlateListener;
import acti.tool.listener.TransferStatusListener;

public class ListenerGroup
{
	/**
	 * Stream callbacks: the same six kinds that HttpStreamParameter carries.
	 */
	public OnConnectStatusChangeListener ConnectStatusChangeListener;
	public OnSoundDetectedListener SoundDetectedListener;
	public OnDataReceivedListener dataReceivedListener;
	public OnIVSChangedListener IVSChangedListener;	
	public OnMotionChangedListener motionChangedListener;
	public OnDIChangedListener DIChangedListener;
	/**
	 * Fields share their type names. In an expression the simple name resolves to the field, so a
	 * static member of the type needs its qualified name inside this class.
	 */
	public PlateListener PlateListener;
	public AccessListener AccessListener;
	public CarParkListener CarParkListener;
	public POSListener POSListener;
	public OnHttpGetListener OnHttpGetListener;	
	public ManualRecordListener ManualRecordListener;
	/**
	 * TimeChangedListener and GoogleMapSourceGPSListener match the listener fields in
	 * GoogleMapPlaybackStreamParameter.
	 */
	public OnTimeChangedListener TimeChangedListener;
	public MobileListener MobileListener;
	public TransferStatusListener TransferStatusListener;
	public GoogleMapSourceGPSListener GoogleMapSourceGPSListener;
	public MapLiveListener MapLiveListener;
    public NetworkDIOEventListener NetworkDIOEventListener;	
}
