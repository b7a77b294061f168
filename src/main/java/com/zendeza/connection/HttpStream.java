/*
 * Plays one live camera stream over HTTP and turns its events into listener callbacks. The
 * constructor builds the streaming request and gets a native session handle from ActiStream.
 * start() launches three threads that share that handle: a frame loop that connects, reconnects
 * and dispatches DI, motion/PIR, sound and IVS events; a video decoder that fills a two-bitmap
 * ring; and an audio loop that feeds an AudioTrack. It also starts a one-second timer that expires
 * IVS zones and reports stalls. Each listener is guarded by its own lock, so pause() and resume()
 * can swap listeners while the threads run, and resume() replays the current state. Clearing
 * isStart in stop() ends every loop, and the frame thread waits for the other two threads before
 * it releases the handle.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.HttpStreamParameter;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.stream.ActiStream;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zendeza.data.IVSEventTable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class HttpStream extends Stream
{
	/**
	 * Each listener below is read and replaced only under its own entry of listenerLock: 0 DI, 1
	 * motion, 2 data, 3 connect status, 4 IVS, 5 sound.
	 */
	private OnDataReceivedListener dataReceivedListener;
	private OnMotionChangedListener motionChangedListener;
	private OnDIChangedListener DIChangedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnIVSChangedListener IVSChangedListener;
	private OnSoundDetectedListener SoundDetectedListener;
	/**
	 * Last connection state reported. The decode thread compares against it so it notifies only on
	 * a change, while TimeOutTask reports Disconnection every time the timeout fires.
	 */
	private OnConnectStatusChangeListener.ConnectStatus status;
	
	/**
	 * Both threads are created once with the object, and a Java Thread can be started only once,
	 * so start() can be called only once per instance.
	 */
	private Thread decodeThread = new Thread(new DecodeRunnable());
	private Thread audioThread = new Thread(new AudioDecodeRunnable());
		
	/**
	 * Volatile so that every worker loop sees the false written by stop() and exits.
	 */
	private volatile boolean isStart = false;
	/**
	 * Native session handle passed to every ActiStream call; the frame thread also uses it as the
	 * monitor around its final stop and disconnect.
	 */
	private ByteBuffer handle;
	private ActiStream stream = new ActiStream();
	private Timer timer;
	private AudioTrack mAudioTrack;
	private final Object audioLock = new Object();
	/**
	 * Two-slot ring: the decoder writes into bitmapBuf[bitmapIndex], hands it to the listener and
	 * then flips the index, so the last delivered frame sits at (bitmapIndex + 1) % 2.
	 */
	private Bitmap[] bitmapBuf;
	private int bitmapIndex;
	/**
	 * Scratch buffer for decoded PCM, zeroed before each decode and reused on every pass of the
	 * audio thread.
	 */
	byte[] audioOutput;
	/**
	 * Time of the last decoded frame or of the last no-content or timeout report; the decode
	 * thread throttles on 3000 ms and TimeOutTask on timeout.
	 */
	private long lastGetFrameTime;
	private long timeout;
	private boolean isConnect;
	private Object[] listenerLock;
	private boolean isMute;
	private byte mVideoRotation;
	/**
	 * Indices of DI inputs currently at 1, in the order they went high. It is updated even while
	 * no listener is attached, so resume can replay it.
	 */
	private ArrayList<Byte> mDIIndexList;
	/**
	 * Per IVS event type, five timestamps, one per zone: a nonzero value is when the zone was last
	 * seen active, and 0 means inactive. TimeOutTask zeroes entries older than 5000 ms.
	 */
	private HashMap<Integer , long[]> mIVSEventTimer;

	/**
	 * Picks the request path and SSL flag from four cases: ONVIF or plain stream id, crossed with
	 * local CMS site or not. connectTimeOut is parsed as a Short for the handshake and later
	 * reused in milliseconds.
	 */
	public HttpStream(HttpStreamParameter param)
	{
		this.dataReceivedListener = param.dataReceivedListener;
		this.motionChangedListener = param.motionChangedListener;
		this.DIChangedListener  = param.DIChangedListener;
		this.ConnectStatusChangeListener = param.ConnectStatusChangeListener;
		this.IVSChangedListener = param.IVSChangedListener;
		this.SoundDetectedListener = param.SoundDetectedListener;

		// An ONVIF media type addresses the stream by profile token rather than stream id.
		if(  null!=param.mediaType && param.mediaType.contains("ONVIF"))
		{
			try {

				// On a local CMS site the SSL choice comes from the per-source setting ("1" means
				// on); otherwise the site list's isSSL flag decides.
				if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true"))
				{
					Source source = DataManager.getInstance().getSource(param.sourceId);
					// URLEncoder turns spaces into '+', which is rewritten to %20, so a token such
					// as "main profile" is sent as main%20profile.
					handle = stream.initHttpPreview(param.account, param.password, param.ip,
							"/Media/Streaming?deviceid=" + param.deviceId + "&mediatype=ONVIF&profiletoken=" + URLEncoder.encode(param.streamId, "UTF-8").replace("+", "%20"),
							Long.valueOf(param.httpPort), Short.valueOf(param.connectTimeOut),false,source.getUseSSL().equals("1")?1L:0L);
				}
				else
				{
					handle = stream.initHttpPreview(param.account, param.password, param.ip,
							"/Media/Streaming?deviceid=" + param.deviceId + "&mediatype=ONVIF&profiletoken=" + URLEncoder.encode(param.streamId, "UTF-8").replace("+", "%20"),
							Long.valueOf(param.httpPort), Short.valueOf(param.connectTimeOut),false,DataManager.getInstance().getSitesListData().isSSL?1L:0L);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else
		{
			if(DataManager.getInstance().getProductInfo().getProduct()== ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true"))
			{
				Source source = DataManager.getInstance().getSource(param.sourceId);
				handle = stream.initHttpPreview(param.account, param.password, param.ip,
						"/Media/Streaming?deviceid=" + param.deviceId + "&streamid=" + param.streamId ,
						Long.valueOf(param.httpPort), Short.valueOf(param.connectTimeOut),false,source.getUseSSL().equals("1")?1L:0L);
			}
			else
			{
				handle = stream.initHttpPreview(param.account, param.password, param.ip,
						"/Media/Streaming?deviceid=" + param.deviceId + "&streamid=" + param.streamId ,
						Long.valueOf(param.httpPort), Short.valueOf(param.connectTimeOut),false,DataManager.getInstance().getSitesListData().isSSL?1L:0L);
			}

		}

		bitmapBuf = new Bitmap[2];
		bitmapIndex = 0;
		audioOutput = new byte[32768];
		// Seconds to milliseconds, e.g. "10" gives 10000, the stall limit that TimeOutTask checks.
		timeout = Long.valueOf(param.connectTimeOut) * 1000;

		// One monitor per listener slot, so a slow callback in one category does not block
		// delivery in another.
		listenerLock = new Object[6];
		for (int i = 0; i < listenerLock.length; i++) listenerLock[i] = new Object();

		isMute = false;
		mVideoRotation = 0;
		mDIIndexList = new ArrayList<>();
		mIVSEventTimer = new HashMap<>();
	}
	
	/**
	 * Status starts at Disconnection so that the first successful decode fires a Success change.
	 * The AudioTrack is built before the audio thread starts, because that thread calls play() on
	 * it immediately. The timer fires at once and then every 1000 ms.
	 */
	public void start()
	{
		isStart = true;
		isConnect = false;
		status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		initAudioTrack(8000 , false , 1);
		decodeThread.start();
		audioThread.start();
		new Thread(new GetFrameRunnable()).start();
		lastGetFrameTime = System.currentTimeMillis();
		timer = new Timer();
		timer.schedule(new TimeOutTask(), 0, 1000);
	}
	
	/**
	 * Cancelling the timer first stops further timeout and IVS-expiry runs. The track is flushed
	 * and stopped under audioLock so this cannot interleave with a write or rebuild in the audio
	 * thread. The threads themselves then release the track, codec, bitmaps and handle once they
	 * see isStart false.
	 */
	public void stop()
	{
        timer.cancel();
        timer.purge();
        synchronized (audioLock) {
            mAudioTrack.flush();
            mAudioTrack.stop();
        }
        isStart = false;

		synchronized (listenerLock[0]) { DIChangedListener = null; }
		synchronized (listenerLock[1]) { motionChangedListener = null; }
		synchronized (listenerLock[2]) { dataReceivedListener = null; }
		synchronized (listenerLock[3])
		{
			// Sends a final Disconnection only if a different state was last reported, so the
			// listener does not hear it twice.
			if (status != OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
				status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
				if (ConnectStatusChangeListener != null)
					ConnectStatusChangeListener.onConnectStatusChange(status);
			}
			ConnectStatusChangeListener = null;
		}
		synchronized (listenerLock[4]) { IVSChangedListener = null; }
		synchronized (listenerLock[5]) { SoundDetectedListener = null; }
    }
	
	/**
	 * Detaches every listener but leaves the threads running and the DI and IVS state tracking
	 * active, so resume can replay up-to-date state.
	 */
	public void pause()
	{
		synchronized (listenerLock[0]) { DIChangedListener = null; }
		synchronized (listenerLock[1]) { motionChangedListener = null; }
		synchronized (listenerLock[2]) { dataReceivedListener = null; }
		synchronized (listenerLock[3]) { ConnectStatusChangeListener = null; }
		synchronized (listenerLock[4]) { IVSChangedListener = null; }
		synchronized (listenerLock[5]) { SoundDetectedListener = null; }
	}

	public void setMute(boolean mute)
	{
		isMute = mute;
	}
	
	/**
	 * Installs each listener from the group and pushes the current state to it at once. Every
	 * listener in the group is called without a null check, so all of them must be non-null.
	 */
	public void resume(ListenerGroup listenerGroup)
	{
		synchronized (listenerLock[0])
		{
			DIChangedListener = listenerGroup.DIChangedListener;
			byte[] AllDI = new byte[mDIIndexList.size()];

			for (int j = 0 ; j < mDIIndexList.size() ; j++)
				AllDI[j] = mDIIndexList.get(j).byteValue();

			DIChangedListener.onDIChanged(AllDI);
		}

		synchronized (listenerLock[1])
		{
			byte[] md;
			byte[] pir;

			motionChangedListener = listenerGroup.motionChangedListener;
			// Motion and PIR are not tracked locally, so fresh values are read from the stream: a
			// 16-byte motion buffer and a 1-byte PIR buffer.
			md = new byte[16];
			Arrays.fill(md, (byte)0);
			stream.getAllMD(md,handle);
			motionChangedListener.onMotionChanged(md);

			pir = new byte[1];
			Arrays.fill(pir, (byte)0);
			stream.getPIR(pir,handle);
			motionChangedListener.onPIRChanged(pir);
		}

		synchronized (listenerLock[2])
		{
			dataReceivedListener = listenerGroup.dataReceivedListener;
			// Only a Success state guarantees a delivered frame; otherwise null is sent so the
			// view clears.
			if (status == OnConnectStatusChangeListener.ConnectStatus.Success) {
				// Example: after decoding into slot 0 the index flipped to 1, so (1 + 1) % 2 = 0
				// selects the frame last delivered.
				dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle),mVideoRotation);
			}
			else
			{
				dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle) ,mVideoRotation);
			}
		}

		synchronized (listenerLock[3])
		{
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			ConnectStatusChangeListener.onConnectStatusChange(status);
		}

		synchronized (listenerLock[4])
		{
			IVSChangedListener = listenerGroup.IVSChangedListener;
			// Rebuilds the zone view from stored timestamps: timers {0, t, 0, t, 0} give flags
			// {0,1,0,1,0}, or the indices {1,3} for types where sendsZoneIndices is true.
			if (mIVSEventTimer.size() > 0)
			{
				for (Integer zoneType : mIVSEventTimer.keySet())
				{
					long[] timerList = mIVSEventTimer.get(zoneType);
					ArrayList<Byte> zoneList = new ArrayList<>();
					byte[] mIVSZoneData = new byte[5];
					Arrays.fill(mIVSZoneData, (byte) 0);
					for (int j = 0 ; j < timerList.length ; j++)
					{
						if (timerList[j] != 0)
						{
							mIVSZoneData[j] = 1;
							zoneList.add((byte) j);
						}
					}

					if (sendsZoneIndices(zoneType))
					{
						mIVSZoneData = new byte[zoneList.size()];

						for (int j = 0; j < zoneList.size(); j++)
							mIVSZoneData[j] = zoneList.get(j);
					}

					// Java monitors are reentrant, so taking listenerLock[4] again inside the
					// outer block does not block.
					synchronized (listenerLock[4]) { if (IVSChangedListener != null) IVSChangedListener.onIVSChanged(mIVSZoneData, zoneType); }
				}
			}
		}

		synchronized (listenerLock[5])
		{
			SoundDetectedListener = listenerGroup.SoundDetectedListener;
			byte[] flag = new byte[1];
			Arrays.fill(flag, (byte)0);
			stream.getSoundDetected(flag ,handle);

			// The list starts empty on each call, so the result is [0] when the single sound flag
			// is 1 and empty otherwise.
			ArrayList<Byte> SoundDetected =new ArrayList<Byte>();
			for (int j = 0; j < 1; j++)
			{
				if(flag[j]==1)
				{
					SoundDetected.add((byte)j);
				}
				else if(flag[j]==0)
				{
					if(SoundDetected.contains((byte) j))
					{
						SoundDetected.remove(Byte.valueOf((byte) j));
					}
				}

			}

			byte[] mSoundDetectedList =new byte[SoundDetected.size()];

			for(int j=0;j<SoundDetected.size();j++)
			{
				mSoundDetectedList[j]=SoundDetected.get(j);
			}
			SoundDetectedListener.onSoundDetectedChanged(mSoundDetectedList);
		}
	}
	
	/**
	 * The outer loop connects and starts streaming, retrying with no delay on failure. The inner
	 * loop reads frame types and dispatches events until FRAME_FAIL, which drops back to
	 * reconnect. exit() runs only after both worker threads have ended, because they keep passing
	 * handle to the stream until then.
	 */
	private class GetFrameRunnable implements Runnable
	{
		public void run()
		{
			int nextFrameType;
			byte[] pir;
			byte[] flag;
			byte[] AllDI;
			byte[] mIVSZoneData;
			byte[] eventIndex;
            int i;
			while (isStart)
			{
				isConnect = false;
				// isStart is checked again so that a stop() landing between iterations skips the
				// connect attempt.
				if (isStart && !stream.connect(handle))
				{
					stream.disconnect(handle);
					continue;
				}

				if (isStart && !stream.startStreaming(handle))
				{
					stream.stopStreaming(handle);
					stream.disconnect(handle);
					continue;
				}
				
				while (isStart)
				{
					isConnect = true;
					nextFrameType = stream.getNextFrame(handle);
					// 1: DI, 2: motion/PIR, 5: sound, 6: IVS, -1: connection lost
					if(nextFrameType==ActiStream.DI_CHANGE)
					{
						synchronized (listenerLock[0])
						{
							{
								// Each slot at 1 adds its index if absent, each 0 removes it, and
								// other values leave the list unchanged. Example: input 3 then
								// input 1 go high, giving [3,1].
								AllDI = new byte[17];
								Arrays.fill(AllDI, (byte)0);
								stream.getAllDI(AllDI,handle);
								for(i=0;i<17;i++)
								{
									if(AllDI[i]==1)
									{
										if(!mDIIndexList.contains((byte)i))
											mDIIndexList.add((byte)i);
									}
									else if(AllDI[i]==0)
									{
										if(mDIIndexList.contains((byte)i))
											mDIIndexList.remove(Byte.valueOf((byte) i));
									}
								}

								AllDI = new byte[mDIIndexList.size()];

								for (int j = 0 ; j < mDIIndexList.size() ; j++)
									AllDI[j] = mDIIndexList.get(j);
								if (DIChangedListener != null) DIChangedListener.onDIChanged(AllDI);
							}
						}
					}
					else if(nextFrameType==ActiStream.MOTION_CHANGE)
					{
						synchronized (listenerLock[1])
						{
							if (motionChangedListener != null)
							{
								// The buffers are read only while a listener is attached; nothing
								// is cached for resume.
								flag = new byte[16];
								Arrays.fill(flag, (byte)0);
								stream.getAllMD(flag,handle);
								motionChangedListener.onMotionChanged(flag);

								pir = new byte[1];
								Arrays.fill(pir, (byte)0);
								stream.getPIR(pir,handle);
								motionChangedListener.onPIRChanged(pir);
							}
						}
					}
					else if(nextFrameType==ActiStream.SOUND_DETECTED)
					{
						synchronized (listenerLock[5])
						{
							if (SoundDetectedListener != null)
							{
								flag = new byte[1];
								Arrays.fill(flag, (byte)0);
								stream.getSoundDetected(flag ,handle);

								ArrayList<Byte> SoundDetected =new ArrayList<Byte>();
								for (int j = 0; j < 1; j++)
								{
									if(flag[j]==1)
									{
										if(!SoundDetected.contains((byte) j))
											SoundDetected.add((byte)j);
									}
									else  if(flag[j]==0)
									{
										if(SoundDetected.contains((byte) j))
											SoundDetected.remove(Byte.valueOf((byte) j));
									}

								}

								byte[] mSoundDetectedList =new byte[SoundDetected.size()];

								for(int j=0;j<SoundDetected.size();j++)
								{
									mSoundDetectedList[j]=SoundDetected.get(j);
								}
								SoundDetectedListener.onSoundDetectedChanged(mSoundDetectedList);
							}
						}
					}
					else if(nextFrameType==ActiStream.IVS_CHANGE)
					{
						synchronized (listenerLock[4])
						{
							{
								// getIVSData fills five zone flags and puts the event type in
								// eventIndex[0]. Each active zone is stamped with the current
								// time. An inactive zone that still has a timestamp is reported as
								// active (held) unless hasOnOffEvent says the type reports its own
								// end, so held zones stay lit until TimeOutTask clears them.
								eventIndex = new byte [1];
								boolean needTimer = false;
								mIVSZoneData = new byte[5];
								Arrays.fill(mIVSZoneData , (byte)0);
								Arrays.fill(eventIndex, (byte)0);

								stream.getIVSData(mIVSZoneData, eventIndex, handle);

								byte zoneType = eventIndex[0];
								long[] timerList = mIVSEventTimer.get((int) zoneType);

								if (timerList == null)
								{
									timerList = new long[5];
									Arrays.fill(timerList, 0);
								}

								ArrayList<Byte> zoneList = new ArrayList<>();

								for (int j = 0; j < 5; j++)
								{
									if (mIVSZoneData[j] == 1)
									{
										needTimer = true;
										timerList[j] = System.currentTimeMillis();
										zoneList.add((byte) j);
									}
									else
									{
										if (timerList[j] != 0 && !hasOnOffEvent(zoneType))
										{
											mIVSZoneData[j] = 1;
											needTimer = true;
										}
									}
								}

								// Converts flags to zone indices. For the six single-zone types,
								// an event with no active zone is treated as a trigger in its own
								// right: it stamps zone 0 and reports index 1 for fire detection,
								// 0 otherwise. Example: tampering with flags {0,0,1,0,0} gives
								// [2], which is forced to [0] and sent as {0}.
								if (sendsZoneIndices(zoneType))
								{
									int size = zoneList.size();
									if (zoneType == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS
											|| zoneType == IVSEventTable.REQ_ALPR_NOTIFICATIONS
											|| zoneType == IVSEventTable.REQ_FACE_RECOGNITION_NOTIFICATIONS
											|| zoneType == IVSEventTable.REQ_UNATTEND_OBJ_NOTIFICATIONS
											|| zoneType == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS
											|| zoneType == IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS)
									{
										if (zoneList.size() == 0)
										{
											timerList[0] = System.currentTimeMillis();
											needTimer = true;
											zoneList.add(zoneType == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS ? (byte) 1 : (byte) 0);
											size = zoneList.size();
										}
										else if (zoneList.get(0) != 0)
										{
											zoneList.set(0, (byte)0);
										}

										// these events report a single zone only
										if (zoneList.size() > 1) size = 1;
									}

									mIVSZoneData = new byte[size];
									for (int j = 0; j < zoneList.size(); j++)
									{
										if (size > j) mIVSZoneData[j] = zoneList.get(j);
									}
								}

								// The timer array is changed in place, so an entry already in the
								// map keeps its updates even without put. Smoke, shock and
								// tracking drop their entry when nothing is active or held.
								if (needTimer) mIVSEventTimer.put((int) zoneType, timerList);
								else if (zoneType == IVSEventTable.REQ_SMOKE_NOTIFICATIONS
										|| zoneType == IVSEventTable.REQ_SHOCK_NOTIFICATIONS
										|| zoneType == IVSEventTable.REQ_TRACKING_NOTIFICATIONS)
									mIVSEventTimer.remove(Integer.valueOf(zoneType));

								if (IVSChangedListener != null) IVSChangedListener.onIVSChanged(mIVSZoneData, zoneType);
							}
						}
					}
					else if (nextFrameType == ActiStream.FRAME_FAIL) {
						stream.stopStreaming(handle);
						stream.disconnect(handle);
						break;
					}
				}
			}

			synchronized (handle) {
				stream.stopStreaming(handle);
				stream.disconnect(handle);
			}

			try {
				audioThread.join();
				decodeThread.join();
			} catch (Exception e) {}

			stream.exit(handle);
		}
	}
	
	/**
	 * First retries initCodec, reporting no content at most once per 3000 ms, until it succeeds.
	 * It then allocates the bitmaps and decodes frames in a loop. The codec and bitmaps are
	 * released on this thread once isStart is false.
	 */
	private class DecodeRunnable implements Runnable
	{
		public void run()
		{
			int decodeCode;
			while (isStart)
			{
				decodeCode = stream.initCodec(handle);
				if (decodeCode == ActiStream.INIT_CODEC_SUUCESS)
					break;
				
				if ((decodeCode == ActiStream.INIT_CODEC_ERROR_NO_CONTENT) && (System.currentTimeMillis() - lastGetFrameTime >= 3000))
				{
					// The null bitmap clears the view; status changes to No_Content only if it is
					// not already that.
					synchronized (listenerLock[2]) { if (dataReceivedListener != null) dataReceivedListener.onBitmapReceived(null, true , mVideoRotation); }
					synchronized (listenerLock[3])
					{
						if ((ConnectStatusChangeListener != null) && (status != OnConnectStatusChangeListener.ConnectStatus.No_Content))
						{
							status = OnConnectStatusChangeListener.ConnectStatus.No_Content;
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
					lastGetFrameTime = System.currentTimeMillis();
				}
				Thread.yield();
			}
			
			if (isStart) resetBitmap();
			
			while (isStart)
			{
				// A null slot means the frame size was unknown at allocation; reporting
				// ERROR_BITMAP makes the loop call resetBitmap and try again.
				if (bitmapBuf[bitmapIndex] != null) decodeCode = stream.decode(bitmapBuf[bitmapIndex], false, handle);
				else decodeCode = ActiStream.ERROR_BITMAP;
				if (decodeCode == ActiStream.SUCCESS)
				{
					lastGetFrameTime = System.currentTimeMillis();
					mVideoRotation = stream.getVideoRotation(handle);
					synchronized (listenerLock[2]) { if (dataReceivedListener != null) dataReceivedListener.onBitmapReceived(bitmapBuf[bitmapIndex], stream.getStreamId(handle), mVideoRotation); }
					synchronized (listenerLock[3])
					{ 
						if((ConnectStatusChangeListener != null) && (status != OnConnectStatusChangeListener.ConnectStatus.Success))
						{
							status = OnConnectStatusChangeListener.ConnectStatus.Success;
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
					
					// The flip comes after delivery, so the bitmap just handed out is not written
					// by the next decode, only by the one after it.
					bitmapIndex = (bitmapIndex + 1) % 2;
				}
				else if (decodeCode == ActiStream.DECODE_EAGAIN)
					continue;
				else if ((decodeCode == ActiStream.ERROR_RESOLUTION) || (decodeCode == ActiStream.ERROR_BITMAP))
					resetBitmap();
				else if ((decodeCode == ActiStream.ERROR_NO_CONTENT) && (System.currentTimeMillis() - lastGetFrameTime >= 3000))
				{
					synchronized (listenerLock[2])
					{
						if (dataReceivedListener != null) dataReceivedListener.onBitmapReceived(null, true , mVideoRotation);
					}
					synchronized (listenerLock[3])
					{ 
						if ((ConnectStatusChangeListener != null) && (status != OnConnectStatusChangeListener.ConnectStatus.No_Content)) 
						{
							status = OnConnectStatusChangeListener.ConnectStatus.No_Content;
							ConnectStatusChangeListener.onConnectStatusChange(status); 
						}
					}
					lastGetFrameTime = System.currentTimeMillis();
				}
			}
			
			stream.codecRelease(handle);	
			recycleBitmap();
		}
		
		/**
		 * Recycles the old pair and allocates two opaque ARGB_8888 bitmaps at the current stream
		 * size. If the width or height is not positive, both slots stay null.
		 */
		private void resetBitmap()
		{
			recycleBitmap();
			int width = stream.getWidth(handle);
			int height = stream.getHeight(handle);
			if (width > 0 && height > 0)
			{
				bitmapBuf[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmapBuf[1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmapBuf[0].setHasAlpha(false);
				bitmapBuf[1].setHasAlpha(false);
			}
			bitmapIndex = 0;
		}
		
		private void recycleBitmap()
		{
			if (bitmapBuf[0] != null)
			{
				bitmapBuf[0].recycle();
				bitmapBuf[0] = null;
			}
			
			if (bitmapBuf[1] != null)
			{
				bitmapBuf[1].recycle();
				bitmapBuf[1] = null;
			}
		}
	}
	
	/**
	 * isPlay records whether play() has been called on the current track; after a rebuild it is
	 * reset so the new track gets play() on the next pass. !isMute tells decodeAudio whether the
	 * output is wanted.
	 */
	private class AudioDecodeRunnable implements Runnable
	{
		public void run()
		{
			int audioLength;
			int samplerate;
			int channel;
			boolean isPlay = false;
			while (isStart)
			{
				if (!isPlay)
				{
					mAudioTrack.play();
					isPlay = true;
				}
				
				Arrays.fill(audioOutput, (byte)0);
				audioLength = stream.decodeAudio(audioOutput , handle , !isMute);
	
				samplerate = stream.getAudiosamplerate(handle);
				channel = stream.getAudioChannel(handle);

				// rebuild the track when the stream's sample rate or channel count changes
				if (samplerate != 0 && (mAudioTrack.getSampleRate() != samplerate
						|| (channel == 2) != (mAudioTrack.getChannelCount() == 2)))
				{
					// Example: the track is at 8000 Hz mono and the stream reports 16000 Hz
					// stereo, so the track is rebuilt at 16000 Hz stereo and the old one is
					// released.
					synchronized (audioLock) { initAudioTrack(samplerate , isPlay , channel); }
					isPlay = false;
					continue;
				}
				else if (samplerate == 0 && mAudioTrack.getSampleRate() != 8000)
				{
					// A sample rate of 0 means the stream reports no audio format, so the track
					// falls back to 8000 Hz.
					synchronized (audioLock) { initAudioTrack(8000 , isPlay , channel); }
					isPlay = false;
					continue;
				}

				// isStart is rechecked because stop() may already have stopped the track under
				// audioLock.
				if ((audioLength > 0) && (!isMute) && isStart)
					synchronized (audioLock) { mAudioTrack.write(audioOutput, 0, audioLength); }
			}
			// Released on this thread after the loop, so stop() never releases a track this thread
			// may still write to.
			mAudioTrack.release();
			mAudioTrack = null;

			stream.audioCodecRelease(handle);
		}	
	}
	
	/**
	 * Runs every 1000 ms on the timer thread. It zeroes IVS zone stamps older than 5000 ms, drops
	 * types with no live zone and reports the rest. If no frame has been decoded for timeout ms,
	 * it reports an empty frame, Disconnection and cleared tampering, then restarts the clock so
	 * this repeats once per timeout period.
	 */
	private class TimeOutTask extends TimerTask
	{	
		@Override
		public void run()
		{
			if (mIVSEventTimer.size() > 0)
			{
				synchronized (listenerLock[4])
				{
					Iterator<Integer> it = mIVSEventTimer.keySet().iterator();
					Integer zoneType;
					long currentTime = System.currentTimeMillis();
					while (it.hasNext())
					{
						zoneType = it.next();
						// The state of on/off types comes straight from their events, so they are
						// never expired here.
						if (hasOnOffEvent(zoneType)) continue;

						long[] timerList = mIVSEventTimer.get(zoneType);
						boolean needUpdate = false;
						byte[] mIVSZoneData = new byte[5];
						Arrays.fill(mIVSZoneData, (byte) 0);

						for (int j = 0; j < timerList.length; j++)
						{
							if (timerList[j] == 0)
								continue;

							// Example: a zone stamped at 10000 and checked at 15200 gives 5200 ≥
							// 5000, so it is cleared.
							if (currentTime - timerList[j] >= 5000)
								timerList[j] = 0;
							else
							{
								mIVSZoneData[j] = 1;
								needUpdate = true;
							}
						}

						if (!needUpdate)
						{
							it.remove();
							mIVSEventTimer.remove(zoneType);
						}

						// Single-zone types are reported only when their last zone expires, as an
						// empty array; while still live they get no repeat each second. Other
						// types receive their five flags on every run.
						if (zoneType == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS
								|| zoneType == IVSEventTable.REQ_ALPR_NOTIFICATIONS
								|| zoneType == IVSEventTable.REQ_FACE_RECOGNITION_NOTIFICATIONS
								|| zoneType == IVSEventTable.REQ_FACE_DETECT_NOTIFICATIONS
								|| zoneType == IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS
								|| zoneType == IVSEventTable.REQ_UNATTEND_OBJ_NOTIFICATIONS
								|| zoneType == IVSEventTable.REQ_LPR_DETECT_NOTIFICATIONS)
						{
							if (!needUpdate && IVSChangedListener != null)
								IVSChangedListener.onIVSChanged(new byte[0], zoneType);
							continue;
						}

						if (IVSChangedListener != null)
							IVSChangedListener.onIVSChanged(mIVSZoneData, zoneType);
					}
				}
			}

			// Example: with connectTimeOut "10", a feed that stops decoding triggers this block
			// once every 10 seconds.
			if (isStart && (System.currentTimeMillis() - lastGetFrameTime >= timeout))
			{
				synchronized (listenerLock[2])
				{
					if (dataReceivedListener != null)
						dataReceivedListener.onBitmapReceived(null , stream.getStreamId(handle) , mVideoRotation);
				}


				synchronized (listenerLock[3])
				{
					if (ConnectStatusChangeListener != null)
					{
						status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
						ConnectStatusChangeListener.onConnectStatusChange(status);
					}
				}
				
				synchronized (listenerLock[4])
				{
					if (IVSChangedListener != null)
						IVSChangedListener.onIVSChanged(new byte[0], IVSEventTable.REQ_TAMPERING_NOTIFICATIONS);
				}

				lastGetFrameTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Returns true for the multi-zone types whose listener gets the indices of the flagged zones
	 * rather than the 5 flags, in the frame loop and when resume replays the zone timers.
	 */
	private boolean sendsZoneIndices(int type)
	{
		return type == IVSEventTable.REQ_TAMPERING_NOTIFICATIONS
				|| type == IVSEventTable.REQ_SMOKE_NOTIFICATIONS
				|| type == IVSEventTable.REQ_SHOCK_NOTIFICATIONS
				|| type == IVSEventTable.REQ_TRACKING_NOTIFICATIONS
				|| type == IVSEventTable.REQ_ALPR_NOTIFICATIONS
				|| type == IVSEventTable.REQ_FACE_RECOGNITION_NOTIFICATIONS
				|| type == IVSEventTable.REQ_UNATTEND_OBJ_NOTIFICATIONS
				|| type == IVSEventTable.REQ_ENTER_AREA_ENTERING_NOTIFICATIONS
				|| type == IVSEventTable.REQ_ENTER_AREA_LEAVING_NOTIFICATIONS
				|| type == IVSEventTable.REQ_MISSING_OBJ_NOTIFICATIONS
				|| type == IVSEventTable.REQ_FIRE_DETECTION_NOTIFICATIONS;
	}

	/**
	 * Types listed here are shown exactly as each event reports them: the frame loop does not hold
	 * their inactive zones, and TimeOutTask skips them.
	 */
	private boolean hasOnOffEvent(int type)
	{
		return type == IVSEventTable.QUERY_CROWD_DETECTION_STATUS
				|| type == IVSEventTable.QUERY_LONG_QUEUE_STATUS
				|| type == IVSEventTable.QUERY_SMOKE_STATUS
				|| type == IVSEventTable.QUERY_SHOCK_STATUS
				|| type == IVSEventTable.QUERY_TRACKING_STATUS
				|| type == IVSEventTable.QUERY_FIRE_DETECTION_STATUS
				|| type == IVSEventTable.REQ_CROWD_DETECTION_NOTIFICATIONS
				|| type == IVSEventTable.REQ_LONG_QUEUE_NOTIFICATIONS
				|| type == IVSEventTable.REQ_SMOKE_NOTIFICATIONS
				|| type == IVSEventTable.REQ_SHOCK_NOTIFICATIONS
				|| type == IVSEventTable.REQ_TRACKING_NOTIFICATIONS;
	}

	/**
	 * When release is true the old track is flushed, stopped and released first. The new track
	 * streams 16-bit PCM, stereo when channel is 2 and mono otherwise, with the platform's minimum
	 * buffer size for that format. The audio thread calls this under audioLock so stop() never
	 * sees a half-replaced track.
	 */
	private void initAudioTrack(int samplerate , boolean release , int channel)
	{
		if (release)
		{
			mAudioTrack.flush();
			mAudioTrack.stop();
			mAudioTrack.release();
		}

		int channelCfg = (channel == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int mBufferSize = AudioTrack.getMinBufferSize(samplerate, channelCfg, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack.Builder()
				.setTransferMode(AudioTrack.MODE_STREAM)
				.setAudioFormat(new AudioFormat.Builder()
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(samplerate)
						.setChannelMask(channelCfg).build())
				.setBufferSizeInBytes(mBufferSize).build();
	}
}
