/*
 * Connects a live XML message feed from a device to a set of optional listeners, one for each
 * message kind. start has startLiveMessageAction build a LiveMessageAction and hand it to the
 * XmlHandler. Each parsed message comes back through onFinished, which caches the latest result
 * for its kind and forwards it to the matching listener. Each listener field and its cached result
 * share one monitor from listenerLock, so pause, resume and stop can swap listeners while
 * callbacks run. A failed callback reports Disconnection, marks a reconnect pending and starts a
 * new action, and resume retries that start if it is still pending.
 */
package com.zendeza.connection;

import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlateListener;
import acti.tool.parser.MessageParser;
import acti.xml.action.LiveMessageAction;
import acti.xml.action.XmlHandler;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes itself to each action as the OnActionFinishedListener, so every parsed result and every
 * failure arrives in onFinished.
 */
public class MessageStream extends Stream implements OnActionFinishedListener{
	
	private String userId;
	private String password;
	private String ip;
	private String port;
	private long connectTimeOut;
	private String cameraId;
	private String deviceId;
	private String cmsDeviceId;
	/**
	 * These lists hold the latest result for each kind so resume can replay it to a newly attached
	 * listener; each is null until its first message arrives.
	 */
	private ArrayList<NetworkDIOEvent> eventList;
	private ArrayList<Event> parkEventList;
	private ArrayList<Event> accessEventList;
	private ArrayList<Event> posEventList;
	private ArrayList<MobileMessageEvent> mobileEventList;
	private ArrayList<Event> plateEventList;
	
	/**
	 * Last status sent to the status listener, guarded by listenerLock[1]; start sets it to
	 * Disconnection and the first NetworkDIO message changes it to Success.
	 */
	private OnConnectStatusChangeListener.ConnectStatus status;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private NetworkDIOEventListener NetworkDIOLiveListener;
	private ManualRecordListener ManualRecordListener;
	private CarParkListener ParkLiveListener;
	private AccessListener AccessListener;
	private POSListener POSLiveListener;
	private MobileListener MobileListener;
	private PlateListener PlateListener;
	
	private XmlHandler xmlHandler;
	/**
	 * One monitor per message kind: 0 NetworkDIO, 1 connect status, 2 manual record, 3 park, 4
	 * POS, 5 access, 6 mobile, 7 plate.
	 */
	private Object[] listenerLock;
	
	/**
	 * Cached manual record flag, guarded by listenerLock[2]; it is read from index 2 of the parsed
	 * record status array.
	 */
	private boolean manualRecordStatus;
	
	/**
	 * Volatile because onFinished sets it on the handler's callback thread while resume reads it
	 * on the caller's thread.
	 */
	private volatile boolean reconnectPending;
	
	public MessageStream(MessageParameter para){
		this.userId = para.userId;
		this.password = para.password;
		this.ip = para.ip;
		this.port = para.port;
		this.connectTimeOut = Long.valueOf(para.connectTimeOut);
		this.cameraId = para.cameraId;
		this.deviceId = para.deviceId;
		this.cmsDeviceId = para.cmsDeviceId;
		this.ConnectStatusChangeListener = para.ConnectStatusChangeListener;
		this.NetworkDIOLiveListener = para.NetworkDIOLiveListener;
		this.ManualRecordListener = para.ManualRecordListener;
		this.ParkLiveListener = para.ParkLiveListener;
		this.AccessListener = para.AccessListener;
		this.POSLiveListener = para.POSLiveListener;
		this.MobileListener = para.MobileListener;
		this.PlateListener = para.PlateListener;
		
		// A single handler serves the whole lifetime of the stream; start and every reconnect hand
		// it a new action.
		xmlHandler = new XmlHandler();
		
		listenerLock = new Object[8];
		for(int i=0; i<listenerLock.length; i++){
			listenerLock[i] = new Object();
		}
		
		manualRecordStatus = false;
	}
	
	/**
	 * Reports Disconnection to the status listener once, only if the status was something else.
	 */
	private void reportDisconnection(){
		// Java monitors are reentrant, so stop can call this while it already holds
		// listenerLock[1].
		synchronized(listenerLock[1]){
			if(status != OnConnectStatusChangeListener.ConnectStatus.Disconnection){
				status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
				if(ConnectStatusChangeListener != null){
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
		}
	}
	
	/**
	 * Builds one live message action and enables parsing only for message kinds that have a
	 * listener, so the parser skips kinds nobody receives. Synchronized, so a resume and a failure
	 * callback that both find a reconnect pending start one action, not two.
	 */
	private synchronized void startLiveMessageAction(){
		LiveMessageAction action = new LiveMessageAction();
		if(ManualRecordListener == null)
			action.setParseRecordStatusEnable(false);
		else
			action.setParseRecordStatusEnable(true);
		
		if(NetworkDIOLiveListener == null)
			action.setParseNetworkDIOEnable(false);
		else
			action.setParseNetworkDIOEnable(true);
		
		if(ParkLiveListener == null)
			action.setParseParkEnable(false);
		else
			action.setParseParkEnable(true);
		
		if(AccessListener == null)
			action.setParseAccessEnable(false);
		else
			action.setParseAccessEnable(true);
		
		if(POSLiveListener == null)
			action.setParsePOSEnable(false);
		else
			action.setParsePOSEnable(true);
		
		if(MobileListener == null)
			action.setParseMobileEnable(false);
		else
			action.setParseMobileEnable(true);
		
		if(PlateListener == null)
			action.setParsePlateEnable(false);
		else
			action.setParsePlateEnable(true);
		
		action.setCameraId(cameraId);
		action.setDeviceId(deviceId);
		
		if(NetworkDIOLiveListener != null)
			action.setCMSDeviceId(cmsDeviceId);
		
		// Only the first matching listener in this order picks the URL. A manual record listener
		// always selects the device event URL, and a POS listener alone selects the POS URL. If
		// only MobileListener is set, or every listener is null, liveUrl stays empty and no action
		// starts.
		String liveUrl = "";
		
		if (ManualRecordListener != null)
			liveUrl = UrlManager.getInstance().getDeviceEventMessageUrl(ip, port);
		else if(ParkLiveListener != null)
			liveUrl = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		else if(POSLiveListener != null)
			liveUrl = UrlManager.getInstance().getPOSMessage(ip, port, deviceId);
		else if(AccessListener != null)
			liveUrl = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		else if(NetworkDIOLiveListener != null)
			liveUrl = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		else if(PlateListener != null)
			liveUrl = UrlManager.getInstance().getExtendedDeviceMessage(ip, port, deviceId);
		
		// reconnectPending is cleared only when an action actually starts, so a start that finds
		// no URL leaves a pending reconnect for resume.
		if(!liveUrl.equals("")){
			reconnectPending = false;
			action.setParameter(liveUrl, userId, password, this);
			xmlHandler.start(action);
		}
	}
	
	@Override
	public void start(){
		// The status is reset here so that the first NetworkDIO message reports Success; a failure
		// right after start reports nothing, because the status is already Disconnection.
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		startLiveMessageAction();
	}
	
	@Override
	public void stop(){
		// The listeners are cleared one lock at a time, so a callback already inside one of these
		// blocks finishes with the listener it had.
		xmlHandler.stop();
		synchronized(listenerLock[0]){
			NetworkDIOLiveListener = null;
		}
		synchronized(listenerLock[1]){
			// reportDisconnection runs before the status listener is nulled, so the listener still
			// hears the change unless the status was already Disconnection.
			reportDisconnection();
			ConnectStatusChangeListener = null;
		}
		synchronized(listenerLock[2]){
			ManualRecordListener = null;
		}
		synchronized(listenerLock[3]){
			ParkLiveListener = null;
		}
		synchronized(listenerLock[4]){
			POSLiveListener = null;
		}
		synchronized(listenerLock[5]){
			AccessListener = null;
		}
		synchronized(listenerLock[6]){
			MobileListener = null;
		}
		synchronized(listenerLock[7]){
			PlateListener = null;
		}
	}

	@Override
	public void pause() {
		synchronized(listenerLock[0]){
			NetworkDIOLiveListener = null;
		}
		synchronized(listenerLock[1]){
			ConnectStatusChangeListener = null;
		}
		synchronized(listenerLock[2]){
			ManualRecordListener =  null;
		}
		synchronized(listenerLock[3]){
			ParkLiveListener = null;
		}
		synchronized(listenerLock[4]){
			POSLiveListener = null;
		}
		synchronized(listenerLock[5]){
			AccessListener = null;
		}
		synchronized(listenerLock[6]){
			MobileListener = null;
		}
		synchronized(listenerLock[7]){
			PlateListener = null;
		}
	}

	/**
	 * Updates only the cached flag, without notifying anyone; the next resume passes it to the
	 * manual record listener.
	 */
	public void setMediaRecordStatus(boolean manualRecordStatus){
		synchronized(listenerLock[2]){
			this.manualRecordStatus = manualRecordStatus;
		}
	}

	@Override
	public void resume(ListenerGroup group) {
		synchronized(listenerLock[0]){
			NetworkDIOLiveListener = group.NetworkDIOEventListener;
			if(NetworkDIOLiveListener != null){
				NetworkDIOLiveListener.onNetworkDIOEventReceived(eventList);
			}
		}
		synchronized(listenerLock[1]){
			ConnectStatusChangeListener = group.ConnectStatusChangeListener;
			if(ConnectStatusChangeListener != null){
				ConnectStatusChangeListener.onConnectStatusChange(status);
			}
		}
		synchronized(listenerLock[2]){
			ManualRecordListener = group.ManualRecordListener;
			if(ManualRecordListener != null){
				ManualRecordListener.onReceivedManualRecordStatus(manualRecordStatus);
			}
		}
		synchronized(listenerLock[3]){
			ParkLiveListener = group.CarParkListener;
			if(ParkLiveListener != null && parkEventList != null){
				parkEventList.clear();
				ParkLiveListener.onCarParkEventReceived(parkEventList);
			}
		}
		synchronized(listenerLock[4]){
			POSLiveListener = group.POSListener;
		}
		synchronized(listenerLock[5]){
			AccessListener = group.AccessListener;
			if(AccessListener != null && accessEventList != null){
				accessEventList.clear();
				AccessListener.onAccessListenerEventReceived(accessEventList);
			}
		}
		synchronized(listenerLock[6]){
			MobileListener = group.MobileListener;
			if(MobileListener != null){
				MobileListener.onMobileListenerEventReceived(mobileEventList);
			}
		}
		synchronized(listenerLock[7]){
			PlateListener = group.PlateListener;
			if(PlateListener != null && plateEventList != null){
				plateEventList.clear();
				PlateListener.onPlateEventReceived(plateEventList);
			}
		}
		// Example: a failure during pause finds every listener null, so startLiveMessageAction
		// gets an empty URL and leaves reconnectPending true; this call then restarts the feed
		// with the restored listeners.
		if(reconnectPending){
			startLiveMessageAction();
		}
	}

	@Override
	public void setMute(boolean en) {
		
	}

	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean success, Object object) {
		// On success the object is a map whose "Message Type" entry selects the branch and whose
		// "Result" entry holds that kind's payload.
		if(success){
			@SuppressWarnings("unchecked")
			HashMap<String, Object> messageObj = (HashMap<String, Object>)object;
			MessageParser.MessageType type = (MessageParser.MessageType)messageObj.get("Message Type");
			if(type == MessageParser.MessageType.NetworkDIO)
			{
				synchronized(listenerLock[0]){
					eventList = (ArrayList<NetworkDIOEvent>) messageObj.get("Result");
					if(NetworkDIOLiveListener != null){
						NetworkDIOLiveListener.onNetworkDIOEventReceived(eventList);
					}
				}
				synchronized(listenerLock[1]){
					// Only NetworkDIO messages move the status to Success; the other kinds never
					// report connection state.
					if(status != OnConnectStatusChangeListener.ConnectStatus.Success){
						status = OnConnectStatusChangeListener.ConnectStatus.Success;
						if(ConnectStatusChangeListener != null){
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
				}
			}
			else if(type == MessageParser.MessageType.RecordStatus)
			{
				synchronized(listenerLock[2]){
					boolean[] statusArray = (boolean[]) messageObj.get("Result");
					// The record status array must have at least three entries, because only index
					// 2 is read as the manual record flag.
					manualRecordStatus = statusArray[2];
					if(ManualRecordListener != null){
						ManualRecordListener.onReceivedManualRecordStatus(manualRecordStatus);
					}
				}
			}
			else if(type == MessageParser.MessageType.Park)
			{
				parkEventList = (ArrayList<Event>) messageObj.get("Result");
				synchronized(listenerLock[3]){
					if(ParkLiveListener != null){
						ParkLiveListener.onCarParkEventReceived(parkEventList);
					}
				}
			}
			else if(type == MessageParser.MessageType.POS)
			{
				posEventList = (ArrayList<Event>) messageObj.get("Result");
				
				synchronized(listenerLock[4]){
					if(POSLiveListener != null){
						POSLiveListener.onPOSEventReceived(posEventList);
					}
				}
			}
			else if(type == MessageParser.MessageType.Door)
			{
				accessEventList = (ArrayList<Event>) messageObj.get("Result");
				synchronized(listenerLock[5]){
					if(AccessListener != null){
						AccessListener.onAccessListenerEventReceived(accessEventList);
					}
				}
			}
			else if(type == MessageParser.MessageType.Mobile)
			{
				mobileEventList = (ArrayList<MobileMessageEvent>) messageObj.get("Result");
				synchronized(listenerLock[6]){
					if(MobileListener != null){
						MobileListener.onMobileListenerEventReceived(mobileEventList);
					}
				}
			}
			else if(type == MessageParser.MessageType.LicensePlate)
			{
				plateEventList = (ArrayList<Event>) messageObj.get("Result");
				synchronized(listenerLock[7]){
					if(PlateListener != null){
						PlateListener.onPlateEventReceived(plateEventList);
					}
				}
			}
		}else{
			// A non-null failure object clears the NetworkDIO, park, POS, access and plate caches
			// and sends null to their listeners; the mobile cache and record flag keep their
			// values. A null object skips straight to the disconnect and reconnect.
			if(object != null){
				synchronized(listenerLock[0]){
					eventList = null;
					if(NetworkDIOLiveListener != null){
						NetworkDIOLiveListener.onNetworkDIOEventReceived(null);
					}
				}
				synchronized(listenerLock[3]){
					parkEventList = null;
					if(ParkLiveListener != null){
						ParkLiveListener.onCarParkEventReceived(null);
					}
				}
				synchronized(listenerLock[4]){
					posEventList = null;
					if(POSLiveListener != null){
						POSLiveListener.onPOSEventReceived(null);
					}
				}
				synchronized(listenerLock[5]){
					accessEventList = null;
					if(AccessListener != null){
						AccessListener.onAccessListenerEventReceived(null);
					}
				}
				synchronized(listenerLock[7]){
					plateEventList = null;
					if(PlateListener != null){
						PlateListener.onPlateEventReceived(null);
					}
				}
			}
			// The disconnection is reported before the reconnect is marked and attempted, so the
			// status listener sees Disconnection ahead of any later Success.
			reportDisconnection();
			// reconnect after a failed or finished message stream
			reconnectPending = true;
			// The new action is built from the current listeners, so after pause it finds no URL
			// and the reconnect waits for resume.
			startLiveMessageAction();
		}
	}

}
