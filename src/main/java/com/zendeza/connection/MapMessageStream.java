/*
 * Keeps a live event-message request running for the map view and forwards its results. start
 * hands a MapLiveMessageAction to an XmlHandler, with this stream as the callback. onFinished
 * turns each result into connection-status updates and map event callbacks; on failure it posts a
 * message that makes MyHandler start the action again. pause, resume and stop swap listeners under
 * two separate locks, and status is kept so a reattached listener learns the current state.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.ProductInfo;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.xml.action.MapLiveMessageAction;
import acti.xml.action.XmlHandler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendeza.data.UrlManager;

import java.util.HashMap;

public class MapMessageStream extends Stream implements OnActionFinishedListener
{
	private XmlHandler xmlHandler;
	private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;
	private MapLiveListener MapLiveListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private MyHandler handler;
	/**
	 * Last reported connection state, replayed to any listener attached by resume.
	 */
	private OnConnectStatusChangeListener.ConnectStatus status;
	
	private String userId;
	private String password;
	private String ip;
	private String port;
	private boolean isSSL;
	private long connectTimeOut;
	
    /**
     * Two locks indexed by the constants below: one guards the status listener and status, the
     * other the map listener, so each can be swapped without blocking the other.
     */
    private Object[] listenerLock;
    
    private static final int LISTENER_CONNECT_STATUS_CHANGE = 0;
	private static final int LISTENER_LIVE = 1;
	
	private final int START_LIVE_MESSAGE_ACTION = 0;
	
	public MapMessageStream(MessageParameter parameter, boolean isSSL) {
		this.userId = parameter.userId;
		this.password = parameter.password;
		this.ip = parameter.ip;
		this.port = parameter.port;
		this.isSSL = isSSL;
		this.connectTimeOut = Long.valueOf(parameter.connectTimeOut);
		
		this.MapLiveListener = parameter.MapLiveListener;
		this.ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
		this.mDeviceHasGPSDBHelper = parameter.deviceHasGPSDBHelper;
		
		xmlHandler = new XmlHandler();
		handler = new MyHandler();
		
		listenerLock = new Object[2];
		for(int i = 0 ; i < listenerLock.length ; i++)
		{
			listenerLock[i] = new Object();
		}
	}
	
	@Override
	public void start() {
		// Starts as Disconnection, so the first successful result triggers a Success notification.
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startLiveMessageAction();
	}

	@Override
	public void stop() {
		// Reports Disconnection one last time before dropping the listener.
		xmlHandler.stop();
		synchronized(listenerLock[LISTENER_CONNECT_STATUS_CHANGE])
		{
			status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
			if(ConnectStatusChangeListener != null)
				ConnectStatusChangeListener.onConnectStatusChange(status);
			
			ConnectStatusChangeListener = null;
		}
		
		synchronized(listenerLock[LISTENER_LIVE])
		{
			MapLiveListener = null;
		}
	}
	
	private void startLiveMessageAction() {
		MapLiveMessageAction action = new MapLiveMessageAction();
		// CMS servers get setCMSSourceParameter and other servers get setParameter, both with the
		// same event-message URL and this stream as the finish callback.
		if(DataManager.getInstance().getProductInfo().getProduct().equals(ProductInfo.ServerType.CMS)) {
			action.setCMSSourceParameter(UrlManager.getInstance().getDeviceEventMessageUrl(this.ip, this.port), 
					userId, password, this);
		} else {
			action.setParameter(UrlManager.getInstance().getDeviceEventMessageUrl(this.ip, this.port), 
				userId, password, this);
		}
		action.setDeviceHasGPSDBHelper(this.mDeviceHasGPSDBHelper);
		xmlHandler.start(action);
	}
	
	/**
	 * Only detaches listeners; the XmlHandler keeps running and status keeps being updated, ready
	 * for resume.
	 */
	@Override
	public void pause() {
		
		synchronized(listenerLock[LISTENER_CONNECT_STATUS_CHANGE])
		{
			ConnectStatusChangeListener = null;
		}
		
		synchronized(listenerLock[LISTENER_LIVE])
		{
			MapLiveListener = null;
		}
	}

	@Override
	public void setMute(boolean mute) {
		
	}

	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean success,
			Object data) {
		if(success)
		{
			synchronized(listenerLock[LISTENER_CONNECT_STATUS_CHANGE])
			{
				// Success is reported only on a transition, so a steady run of results does not
				// repeat the notification.
				if(status != OnConnectStatusChangeListener.ConnectStatus.Success)
				{
					this.status = OnConnectStatusChangeListener.ConnectStatus.Success;
		
					if(ConnectStatusChangeListener != null)
						ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
			
			// Successful data must be a map holding an Integer under "what" and a Bundle under
			// "bundle"; any other types throw ClassCastException.
			HashMap<String, Object> dataHash = (HashMap<String, Object>)data;
		        synchronized(listenerLock[LISTENER_LIVE])
			{
		        	if(MapLiveListener != null) {
		        		MapLiveListener.onEventStatusChange((Integer)dataHash.get("what"), (Bundle)dataHash.get("bundle"));
		        	}
		        	
			}
		}
		else
		{
			// A failure with null data leaves status unchanged; in both cases a retry is posted.
			if(data != null)
			{
				synchronized(listenerLock[LISTENER_CONNECT_STATUS_CHANGE])
				{
					this.status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
				
					if(ConnectStatusChangeListener != null)
						ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
			// retry the live message request
			Message mess = new Message();
			mess.what = START_LIVE_MESSAGE_ACTION;
			// MyHandler was built with no Looper argument, so it runs on the Looper of the thread
			// that constructed this stream, which must have one. startLiveMessageAction therefore
			// reruns on that thread.
			handler.sendMessage(mess);
		}
	}
	
	public class MyHandler extends Handler
	{
		@Override
		public synchronized void handleMessage(Message msg){
			
			if(msg.what == START_LIVE_MESSAGE_ACTION )
				startLiveMessageAction();
		}
	}

	/**
	 * Reattaches listeners from the group and reports the current status at once, so the new
	 * listener starts up to date.
	 */
	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized(listenerLock[LISTENER_CONNECT_STATUS_CHANGE])
		{
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			if(ConnectStatusChangeListener != null)
				ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		
		synchronized(listenerLock[LISTENER_LIVE])
		{
			MapLiveListener = listenerGroup.MapLiveListener;
		}
	}
}
