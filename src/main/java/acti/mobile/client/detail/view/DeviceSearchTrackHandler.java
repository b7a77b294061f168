/*
 * Keeps a per-second timeline of recording, motion and DI flags for one device and a running
 * device clock used to judge which seconds lie in the past. addRecording and addEvent pack flags
 * into the shared TrackData map, four bits per second and eight seconds per key; getTrack and
 * getRecordingState read them back out. start runs a one-second timer that keeps asking the device
 * for its current time until a response arrives through onFinished or
 * onOnvifRequestFinishListener, then adds one second per tick. stop cancels the timer, clears the
 * map and drops the singleton, so the next getInstance begins empty.
 */
package acti.mobile.client.detail.view;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifRequestListener;
import acti.xml.action.DeviceCurrentTimeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrDeviceCurrentTimeAction;

import android.util.Log;

import com.zendeza.data.UrlManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

// 每个键保存8秒的数据，每秒占4位：
// 第0位：Recording，第1位：Motion，第2位：DI，第3位：已写入事件数据的标记

public class DeviceSearchTrackHandler implements OnActionFinishedListener,
		OnvifRequestListener {
	/**
	 * Created lazily by getInstance and set back to null by stop.
	 */
	private static DeviceSearchTrackHandler instance;
	/**
	 * Key is a second divided by 8; the value holds that block's eight 4-bit slots, with bit 3 of
	 * the last slot landing on the int's sign bit.
	 */
	private final ConcurrentHashMap<Long, Integer> TrackData = new ConcurrentHashMap<Long, Integer>();
	private Timer timer;
	private final XmlHandler timeHandler = new XmlHandler();
	/**
	 * Device time in seconds; 0 means it is not known yet, which both the timer and
	 * getRecordingState test for.
	 */
	private volatile long currentTime;

	public static DeviceSearchTrackHandler getInstance() {
		if (instance == null) {
			Log.e(DeviceSearchTrackHandler.class.getSimpleName(),
					"new instance");
			instance = new DeviceSearchTrackHandler();
		}
		return instance;
	}

	private DeviceSearchTrackHandler() {
	}


	/**
	 * Marks bit 0 for every second in the inclusive range from..to whose listIn entry is 1 and
	 * whose absolute second startTime+index is before latestTime; seconds at or after latestTime
	 * are skipped.
	 */
	public void addRecording(long startTime, long latestTime, byte[] listIn,
			int from, int to) {
		long currentIndex = -1;
		Integer trackData = null;
		for (int index = from; index <= to; index++) {
			if (listIn[index] == 1) {
				long key = startTime + index;
				if (key < latestTime) {

					// Example: key 19 gives offset 19%8*4 = 12 and block 19/8 = 2, so second 19
					// uses bits 12 to 15 of block 2.
					int offset = (int) (key % 8 * 4);
					long newCurrentIndex = key / 8;
					// The working value is cached while keys stay in one block; it is written back
					// only when the block changes, and the new block's stored value is loaded so
					// earlier bits are kept.
					if (currentIndex != newCurrentIndex) {
						if (trackData != null)
							TrackData.put(currentIndex, trackData);
						trackData = TrackData.get(newCurrentIndex);
						currentIndex = newCurrentIndex;
					}
					// Bits are ORed in, so a second that is already set stays set and repeated
					// input does not change the result.
					if (trackData == null)
						trackData = listIn[index] << offset;
					else
						trackData = trackData | (listIn[index] << offset);
				}
				Thread.yield();
			}
		}
		// Writes back the last block, which the loop never flushes itself.
		if (currentIndex != -1)
			TrackData.put(currentIndex, trackData);
	}

	/**
	 * Only seconds whose recording entry is 1 and which fall before endTime get event bits; each
	 * of them gets bit 3 as the "event data written" mark plus the motion and DI bits, while bit 0
	 * comes only from addRecording.
	 */
	public void addEvent(long startTime, long endTime, byte[] recoding,
			byte[] DI, byte[] motion, int from, int to) {
		long currentIndex=-1;
		Integer trackData = null;
		for (int index = from; index <= to; index++) {
			if (recoding[index] == 1) {
				long key = startTime + index;
				if (key < endTime) {

					int offset = (int) (key % 8 * 4);
					long newCurrentIndex = key / 8;
					if (currentIndex != newCurrentIndex) {
						if (trackData != null)
							TrackData.put(currentIndex, trackData);
						trackData = TrackData.get(newCurrentIndex);
						currentIndex = newCurrentIndex;
					}
					// Example: motion 1 and DI 0 at offset 4 gives (8|2)<<4 = 0xA0 ORed into the
					// block.
					trackData = (trackData == null ? 0 : trackData) | ((8|(motion[index] << 1)|(DI[index]<<2)) << offset);
				}
				Thread.yield();
			}
		}
		if (currentIndex != -1&&trackData!=null)
			TrackData.put(currentIndex, trackData);
	}

	public Integer getTrackByIndex(long index) {
		return TrackData.get(index);
	}

	/**
	 * Unpacks seconds from..to inclusive into three byte arrays indexed from 0, so from 10 and to
	 * 17 give length 8, covering block 1 at offsets 8 to 28 and block 2 at offsets 0 and 4.
	 */
	public HashMap<String, byte[]> getTrack(long from, long to) {
		HashMap<String, byte[]> map = new HashMap<String, byte[]>();

		final int duration = (int) (to - from + 1);
		byte[] recording = new byte[duration];
		byte[] di = new byte[duration];
		byte[] motion = new byte[duration];
		// A single-byte array under "isUpdate" that turns 1 once any second in the range has no
		// stored block or lacks bit 3, showing that part of the range still needs event data.
		byte[] isUpdate = { 0 };
		long currentIndex=-1;
		Integer trackData=null;
		for (int i = 0; i < duration; i++) {
			int offset = (int) ((from+i)%8*4);
			long newCurrentIndex = (from+i)/8;
			if(currentIndex!=newCurrentIndex){
				trackData=TrackData.get(newCurrentIndex);
				currentIndex=newCurrentIndex;
			}
			if (trackData == null) {
				isUpdate[0] |= 1;
				recording[i] = 0;
				di[i] = 0;
				motion[i] = 0;
			} else {
				// The unsigned shift followed by the byte cast keeps this second's four bits in
				// the low bits; only bits 0 to 3 are read.
				byte td = (byte) (trackData >>> offset);
				recording[i] = (byte) (td & 1);
				motion[i] = (byte) ((td & 2) >>> 1);
				di[i] = (byte) ((td & 4) >>> 2);

				if (isUpdate[0] == 0) {
					if ((td & 8) == 0) {
						isUpdate[0] |= 1;
					}
				}
			}
			Thread.yield();
		}
		map.put("Recording", recording);
		map.put("DI", di);
		map.put("Motion", motion);
		map.put("isUpdate", isUpdate);

		return map;
	}

	/**
	 * The timer fires at once and then every 1000 ms; while currentTime is 0 each tick sends a
	 * fresh time request, so one is repeated every second until an answer lands.
	 */
	public void start(final Device device) {
		currentTime = 0;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (currentTime == 0) {
					DeviceCurrentTimeAction action = new DeviceCurrentTimeAction();
					action.setToLowerCase(false);
					String currentTimeUrl = null;
					SitesListData sitesListData = DataManager.getInstance().getSitesListData();
					String account = sitesListData.LoginAccount;
					String password = sitesListData.LoginPassword;
					ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
					// Cam and VideoServer use the login host, port and credentials; ERC and Cloud
					// ask the device itself with the device's own account.
					if (serverType == ProductInfo.ServerType.Cam) {
						currentTimeUrl = UrlManager
								.getInstance()
								.getCamCurrentTime(sitesListData.LoginHost, sitesListData.LoginPort);
					} else if (serverType == ProductInfo.ServerType.VideoServer) {
						currentTimeUrl = UrlManager
								.getInstance()
								.getVSCurrentTime(sitesListData.LoginHost, sitesListData.LoginPort);
					} else if (serverType == ProductInfo.ServerType.ERCServer
							|| serverType == ProductInfo.ServerType.Cloud) {
						// A device without a channel is asked through the camera time URL, one
						// with a channel through the video server URL.
						if (device.getChannel() == null) {
							currentTimeUrl = UrlManager
									.getInstance()
									.getCamCurrentTime(device.getIP(), device.getHTTPPort());
						} else {
							currentTimeUrl = UrlManager
									.getInstance()
									.getVSCurrentTime(device.getIP(), device.getHTTPPort());
						}
						account = device.getAccount();
						password = device.getPassword();
					// ZNR 的服务器时间单独处理
					} else if(serverType==ProductInfo.ServerType.ZNR) {
						ZnrDeviceCurrentTimeAction znrAction = new ZnrDeviceCurrentTimeAction();
						currentTimeUrl = UrlManager
						.getInstance()
						.getZNRDeviceCurrentTimeUrl(sitesListData.LoginHost, sitesListData.LoginPort);
						Log.e("trace","XXX:"+currentTimeUrl);
						znrAction.setParameter(currentTimeUrl, account, password, DeviceSearchTrackHandler.this);
						timeHandler.start(znrAction);
					} else if(serverType == ProductInfo.ServerType.Onvif) {
						OnvifDeviceConnectionHandler.getInstance().getCurrentTime(DeviceSearchTrackHandler.this, "");
					}
					// ZNR and Onvif already sent their own requests above, so the shared action is
					// started only for the other server types.
					if (serverType != ProductInfo.ServerType.ZNR && serverType != ProductInfo.ServerType.Onvif) {//ZNR 和 Onvif 已单独处理
						action.setParameter(currentTimeUrl, account, password, DeviceSearchTrackHandler.this);
						timeHandler.start(action);
					}
				} else {
					// Once the device time is known, each tick advances it by one second, giving a
					// local clock with no further requests.
					synchronized (DeviceSearchTrackHandler.this) {
						currentTime++;
					}
				}
			}
		}, 0 , 1000);

	}

	/**
	 * Resets all shared state and clears the singleton reference, so a later getInstance creates a
	 * new handler with an empty map.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		timeHandler.stop();
		currentTime = 0;
		TrackData.clear();
		instance = null;
	}

	/**
	 * Only a successful reply sets the clock; on failure currentTime stays 0 and the timer keeps
	 * asking.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object result) {
		if(isSuccess){
			synchronized (this) {
				currentTime = (Long) result;
			}
		}
	}
	
	/**
	 * ONVIF接口回调
	 */
	@Override
	public void onOnvifRequestFinishListener(String method, int statusCode, Object result) {
		if(statusCode == 200) {
			// the ONVIF time comes in milliseconds; the handler counts seconds
			synchronized (this) {
				currentTime = (Long) result / 1000;
			}
		}
	}

	
	public long getDeviceCurrentTime() {
		return currentTime;
	}

	/**
	 * Returns -1 while the device time is unknown, 0 for a second later than the device clock, and
	 * otherwise bit 0 of that second's slot, which is 0 when nothing is stored.
	 */
	public byte getRecordingState(long index) {
		if (currentTime == 0) {
            return -1;
        }
		byte recordingState = 0;
		if (index > currentTime)
			return recordingState;
		else {
			long realIndex = index / 8;
			int offset = (int) (index % 8 * 4);
			Integer trackData = null;
			if (TrackData != null)
				trackData = TrackData.get(realIndex);

			if (trackData != null) {
				int td = trackData >> offset;
				recordingState = (byte) (td & 1);
			}
		}

		return recordingState;
	}
}
