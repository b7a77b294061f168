/*
 * Plays back recorded video and audio from a device over RTSP, starting at a chosen time and
 * speed. A frame thread connects with a play name that carries the requested second and pulls
 * frames. A decode thread turns them into two alternating bitmaps, passes each to the data
 * listener, and sets currentTime from the frame timestamps. An audio thread writes decoded sound
 * to an AudioTrack. A timer task runs every 500 ms to check the recording state of the next
 * second, move the clock across gaps, and report a disconnection when frames stop arriving. The
 * threads share currentTime, isPlay, isRTSPReConnect and recordingState under the listenerLock
 * monitors.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.RTSPPlaybackStreamParameter;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.stream.ActiStream;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class RTSPPlaybackStream extends Stream implements IPlayback,
		OnActionFinishedListener {
	private RTSPPlaybackStreamParameter rtspStreamParameter;
	private ActiStream stream;
	private double playRate;
	private OnDataReceivedListener dataReceivedListener;
	private OnConnectStatusChangeListener ConnectStatusChangeListener;
	private OnTimeChangedListener TimeChangedListener;
	
	private ByteBuffer handle;
	private Thread decodeThread;
	private volatile boolean isStart;
	/**
	 * Double buffer: the decoder fills bitmapBuf[bitmapIndex] and then flips the index, so
	 * (bitmapIndex + 1) % 2 always names the last frame handed out, which resume() and TimeOutTask
	 * send again.
	 */
	private Bitmap[] bitmapBuf;
	private int bitmapIndex;
	private long MaxTime;

	private AudioTrack mAudioTrack;
	private final Object audioLock = new Object();
	private Thread audioThread;
	/**
	 * Reused for every audio decode pass and zeroed before each one.
	 */
	byte[] audioOutput;
	private long lastGetFrameTime;
	private long timeout;

	/**
	 * Five monitors: 0 guards the data listener and bitmap use, 1 the status listener and status,
	 * 2 the time listener, 3 currentTime with the reconnect flag, and 4 bitmap allocation and
	 * recycling.
	 */
	private Object[] listenerLock;
	private boolean isMute;
	private volatile boolean isPlay;
	private volatile boolean isRTSPReConnect;
	private long currentTime;
	private long lastCallbackTime;
	private String playFileName;
	private ConnectStatus status;
	
	private byte mVideoRotation;
	/**
	 * Written only by TimeOutTask and read by the decode and frame threads, hence volatile.
	 */
	private volatile byte recordingState;

	private Timer timer;

	/**
	 * Milliseconds; used both as the timer period and as the time base for the clock step in gaps.
	 */
	private final long Timer_Period = 500;

	private XmlHandler xmlHandler;

	DeviceSearchTrackHandler mDeviceSearchTrackHandler;

	public RTSPPlaybackStream(
			RTSPPlaybackStreamParameter rtspStreamParameter) {
		mDeviceSearchTrackHandler = DeviceSearchTrackHandler.getInstance();
		this.rtspStreamParameter = rtspStreamParameter;
		// The threads are created here and started in start(), so start() can run only once; a
		// second Thread.start() throws IllegalThreadStateException.
		decodeThread = new Thread(new DecodeRunnable());
		audioThread = new Thread(new AudioDecodeRunnable());
		isStart = false;
		stream = new ActiStream();
		playRate = DataManager.getInstance().getPlaybackParameter()
				.getPlayRateIndex();
		// The stored rate index picks a speed; for example, index 3 gives 2.0, which is passed on
		// as the string "2.0".
		final double[] speed = { 0, 0.5, 1.0, 2.0, 4.0, 8.0 };
		playRate = speed[(int) playRate];
		dataReceivedListener = rtspStreamParameter.dataReceivedListener;
		ConnectStatusChangeListener = rtspStreamParameter.ConnectStatusChangeListener;
		TimeChangedListener = rtspStreamParameter.TimeChangedListener;

		handle = stream.initRTSPPreview(rtspStreamParameter.account,
				rtspStreamParameter.password, rtspStreamParameter.ip,
				Long.valueOf(rtspStreamParameter.rtspPort), 0L,
				(byte) 0,
				Short.valueOf(rtspStreamParameter.connectTimeOut), String.valueOf(playRate),
				rtspStreamParameter.protocol);
		bitmapBuf = new Bitmap[2];
		bitmapIndex = 0;

		// Audio output buffer of 32768 bytes.
		audioOutput = new byte[32768];

		// The connect timeout is in seconds; "10" becomes 10000 ms for the watchdog in
		// TimeOutTask.
		timeout = Long.valueOf(rtspStreamParameter.connectTimeOut) * 1000L;
		listenerLock = new Object[5];
		for (int i = 0; i < listenerLock.length; i++) {
			listenerLock[i] = new Object();
		}
		isMute = false;
		isPlay = false;
		isRTSPReConnect = false;
		currentTime = rtspStreamParameter.currentTime;
		// The play name never carries a time; GetFrameRunnable appends "&timestamp=" with seconds
		// on every connect.
		if (rtspStreamParameter.uri == null) {
			if (rtspStreamParameter.channel == null) {
				playFileName = "/playback/video" + rtspStreamParameter.streamId
						+ "&audio";
			} else {
				playFileName = "/playback/channel" + rtspStreamParameter.channel
						+ "&video" + rtspStreamParameter.streamId + "&audio";
			}
		} else {
			playFileName = rtspStreamParameter.uri;
		}
		mVideoRotation = 0;
		// Upper limit for the clock, parsed in the default time zone; past it TimeOutTask stops
		// stepping the time and calls onFrameTimeGreater instead.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS");
		try {
			MaxTime = sdf.parse("2099-12-31 23:59:59 999").getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCurrentTime(long timestamp) {
		// The time and the reconnect flag change together under lock 3, so the decode and frame
		// threads never see a new time without the flag set.
		synchronized (listenerLock[3]) {
			currentTime = timestamp;
			isRTSPReConnect = true;
		}
		synchronized (listenerLock[0]) {
			if (dataReceivedListener != null) {
				dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
			}
			// After recycling, the decode loop finds a null bitmap, gets ERROR_BITMAP, and
			// allocates fresh bitmaps at the current resolution.
			recycleBitmap();
		}
		synchronized (listenerLock[1]) {
			if (status != ConnectStatus.No_Content) {
				status = ConnectStatus.No_Content;
				if (ConnectStatusChangeListener != null) {
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
		}
	}

	@Override
	public void setBitmapCallBack(boolean callback) {
		
	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isDecode) {
		
	}

	private class DecodeRunnable implements Runnable {
		@Override
		public void run() {
			
			while (isStart) {
				// Spins until the codec initializes, or gives up if stop() clears isStart first.
				if (stream.initCodec(handle) == ActiStream.INIT_CODEC_SUUCESS) {
					break;
				}
				Thread.yield();
			}
			if (isStart) {
				resetBitmap();
			}

			while (isStart) {
				// Decodes only while playing and not waiting for a reconnect; otherwise the loop
				// spins without decoding.
				if(isPlay && !isRTSPReConnect){
				int decodeValue;
				synchronized (listenerLock[0]) {
					if (bitmapBuf[bitmapIndex] == null
							|| bitmapBuf[bitmapIndex].isRecycled()) {
						decodeValue = ActiStream.ERROR_BITMAP;
					} else {
						decodeValue = stream.decode(bitmapBuf[bitmapIndex],
								false, handle);
					}
				}

				if (decodeValue == ActiStream.SUCCESS) {
					mVideoRotation = stream.getVideoRotation(handle);
					
					synchronized (listenerLock[3]) {
						// Checked again after decoding, because a seek or speed change may have
						// set the flag meanwhile; the frame is then dropped without flipping the
						// buffer.
						if(isRTSPReConnect  || !isPlay){
							continue;
						}
						long lastTime = currentTime;
						// Milliseconds from seconds plus microseconds; for example, 100 s and
						// 250000 us give 100250.
						currentTime = stream.getFrameTimeSec(handle) * 1000
								+ stream.getFrameTimeUSec(handle) / 1000;
						// A frame too far from the previous one means the stream jumped; reconnect instead of showing it
						if (recordingState != 1
								|| Math.abs(lastTime - currentTime) > (playRate == 8 ? playRate :5) * 1000) {
							// The gap limit is 8000 ms at speed 8 and 5000 ms otherwise. For
							// example, at speed 1 a jump from 10000 to 16000 exceeds 5000, so the
							// time becomes 17000 and the frame thread reconnects from there.
							currentTime += 1000;
							isRTSPReConnect = true;
							continue;
						}
						lastGetFrameTime = System.currentTimeMillis();
						synchronized (listenerLock[0]) {
							if (dataReceivedListener != null) {
								dataReceivedListener.onBitmapReceived(
										bitmapBuf[bitmapIndex],
										stream.getStreamId(handle), mVideoRotation);
							}
						}
						synchronized (listenerLock[1]) {
							if (ConnectStatusChangeListener != null && status != ConnectStatus.Success) {
								status = ConnectStatus.Success;
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
						}
						synchronized (listenerLock[2]) {
							if (TimeChangedListener != null) {
								TimeChangedListener.onFrameTimeChanged(
										currentTime, isPlay);
								lastCallbackTime = currentTime;
							}
						}
						bitmapIndex = (bitmapIndex + 1) % 2;
					}
				} else if (decodeValue != ActiStream.ERROR_RESOLUTION
						&& decodeValue != ActiStream.ERROR_BITMAP) {
					// Any other decode failure just retries; only resolution and bitmap errors
					// reallocate.
					continue;
				} else {
					synchronized (listenerLock[0]) {
						resetBitmap();
					}
				}
			  }
			}
			stream.codecRelease(handle);
			recycleBitmap();
		}
		/**
		 * Sizes both bitmaps from the stream's current width and height; if either is 0, the slots
		 * stay null and the next decode reports ERROR_BITMAP again.
		 */
		private void resetBitmap() {
			recycleBitmap();
			synchronized (listenerLock[4]) {
				int w = stream.getWidth(handle);
				int h = stream.getHeight(handle);
				if (w > 0 && h > 0) {
					bitmapBuf[0] = Bitmap.createBitmap(w, h,
							Config.ARGB_8888);
					bitmapBuf[1] = Bitmap.createBitmap(w, h,
							Config.ARGB_8888);
					bitmapBuf[0].setHasAlpha(false);
					bitmapBuf[1].setHasAlpha(false);
				}
			}
			bitmapIndex = 0;
		}
	}
	
	private void recycleBitmap() {
		synchronized (listenerLock[4]) {
			if (bitmapBuf[0] != null) {
				bitmapBuf[0].recycle();
				bitmapBuf[0] = null;
			}
			if (bitmapBuf[1] != null) {
				bitmapBuf[1].recycle();
				bitmapBuf[1] = null;
			}
		}
	}

	private class AudioDecodeRunnable implements Runnable {

		@Override
		public void run() {
			boolean isStartTrack = false;

			while (isStart) {
				if (!isStartTrack) {
					// mAudioTrack already exists here because start() builds it before launching
					// this thread.
					mAudioTrack.play();
					isStartTrack = true;
				}
				Arrays.fill(audioOutput, (byte) 0);
				final boolean enableAudioOutput;
				// Sound plays only at normal speed and when not muted; decodeAudio is still
				// called, with the output flag false.
				if (isMute || playRate != 1) {
					enableAudioOutput = false;
				} else {
					enableAudioOutput = true;
				}

				int ret = stream.decodeAudio(audioOutput, handle, enableAudioOutput);
				int SampleRate = stream.getAudiosamplerate(handle);

				// When the stream's sample rate differs from the track's, the track is rebuilt,
				// and clearing isStartTrack makes the next pass call play() on the new track. A
				// reported rate of 0 falls back to 8000.
				if (SampleRate != 0
						&& mAudioTrack.getSampleRate() != SampleRate) {
					initAudioTrack(SampleRate, isStartTrack);
					isStartTrack = false;
					continue;
				}else if(SampleRate == 0 && mAudioTrack.getSampleRate() != 8000){
					initAudioTrack(8000, isStartTrack);
					isStartTrack = false;
					continue;
				}

				if (ret > 0) {
					if (enableAudioOutput) {
						mAudioTrack.write(audioOutput, 0, ret);
					}
				}
			}

			// Runs once stop() clears isStart; the frame thread joins this thread before calling
			// exit on the handle.
			mAudioTrack.release();
			mAudioTrack = null;
			stream.audioCodecRelease(handle);
		}
	}

	private  class GetFrameRunnable implements Runnable {
		@Override
		public void run() {
			while (isStart) {
				// Connects only while playing and while the timer reports state 1 for the next
				// second.
				if (isPlay && (recordingState == 1)) {
					long requestTime;
					synchronized (listenerLock[3]) {
						// The request names whole seconds: stepping on lands it on the second that
						// TimeOutTask found recorded, and moves each retry past a time not served.
						currentTime += 1500;
						requestTime = currentTime;
					}
					// A seek between the step and the request changes currentTime, so this attempt
					// is skipped and retried from the new time.
					if (requestTime != currentTime) {
						continue;
					}
					synchronized (listenerLock[0]) {
						if (dataReceivedListener != null) {
							dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
						}
					}
					synchronized (listenerLock[1]) {
						if (ConnectStatusChangeListener != null) {
							status = ConnectStatus.Disconnection;
							ConnectStatusChangeListener
									.onConnectStatusChange(status);
						}
					}
					
					// The timestamp is whole seconds; for example, a currentTime of 10200 steps to
					// 11700 and requests "&timestamp=11".
					stream.setRTSPPlayFileName(handle, playFileName + "&timestamp=" +(requestTime / 1000));
					stream.setParam(handle, "ReplayScale", "" + playRate);

					// Also backs out if a seek moved currentTime during the connect, so an
					// outdated position is never streamed.
					if (isStart && (!stream.connect(handle) || (requestTime != currentTime))){
						stream.disconnect(handle);
						continue;
					}

					if (isStart && (!stream.startStreaming(handle) || (requestTime != currentTime))) {
						stream.stopStreaming(handle);
						stream.disconnect(handle);
						continue;
					}

					// Clearing the flag here lets the decode loop resume, and this inner loop
					// starts pulling frames.
					isRTSPReConnect = false;
					int ret = -1;
					long resetTime = System.currentTimeMillis();
					while (isStart) {
						if(isPlay && !isRTSPReConnect){
							ret = stream.getNextFrame(handle);
						}else{
							ret = -1;
						}
						if (ret == ActiStream.VIDEO_FRAME && System.currentTimeMillis() - resetTime >= 1000) {
							resetTime = System.currentTimeMillis();
						}
						// On a frame failure, any queued frames are cleared if a seek or pause was
						// pending. The flag is set so decoding waits, and the break returns to the
						// outer loop to connect again.
						if (ret == ActiStream.FRAME_FAIL) {
							if (isRTSPReConnect||!isPlay) {
								stream.resetQueue(handle);
							}
							isRTSPReConnect = true;
							stream.stopStreaming(handle);
							stream.disconnect(handle);
							break;
						}
					}
				}
			}

			stream.stopStreaming(handle);
			stream.disconnect(handle);

			try {
				audioThread.join();
				// Waits for both worker loops to end before the native handle is released.
				decodeThread.join();
			} catch (Exception e) {
			}
			stream.exit(handle);
		}
	}

	@Override
	public void start() {
		status = ConnectStatus.Disconnection;
		isStart = true;
		// Creates the track before the audio thread starts, since that thread calls play() on it
		// at once.
		initAudioTrack(8000, false);
		decodeThread.start();
		audioThread.start();

		new Thread(new GetFrameRunnable()).start();
		xmlHandler = new XmlHandler();
		
		timer = new Timer();
		// The first check runs immediately, then every 500 ms.
		timer.schedule(new TimeOutTask(), 0, Timer_Period);
	}

	@Override
	public void stop() {
		// Requires start() first, because xmlHandler, timer and mAudioTrack are created there.
		xmlHandler.stop();
		timer.cancel();
		timer.purge();
		// Under audioLock so this cannot interleave with a track rebuild in initAudioTrack.
		synchronized (audioLock) {
			mAudioTrack.flush();
			mAudioTrack.stop();
		}
		isPlay = false;
		// Clearing isStart ends every worker loop; the frame thread then disconnects, joins the
		// other two, and exits the handle.
		isStart = false;
		synchronized (listenerLock[0]) {
			dataReceivedListener = null;
		}
		synchronized (listenerLock[1]) {
			if (ConnectStatusChangeListener != null && status != ConnectStatus.Disconnection) {
				status = ConnectStatus.Disconnection;
				if (ConnectStatusChangeListener != null) {
					ConnectStatusChangeListener.onConnectStatusChange(status);
				}
			}
			ConnectStatusChangeListener = null;
		}
		synchronized (listenerLock[2]) {
			TimeChangedListener = null;
		}
	}

	@Override
	public void pause() {
		// Only detaches listeners; the threads keep running, and resume() attaches new ones.
		synchronized (listenerLock[0]) {
			dataReceivedListener = null;
		}
		synchronized (listenerLock[1]) {
			ConnectStatusChangeListener = null;
		}
		synchronized (listenerLock[2]) {
			TimeChangedListener = null;
		}
	}
	
	@Override
	public long getLastCurrentTime() {
		return currentTime;
	}
	
	@Override
	public void setPlay() {
		isPlay = true;
	}
	
	@Override
	public void setPause() {
		isPlay = false;
	}
	
	@Override
	public boolean isPlay() {
		return isPlay;
	}

	
	@Override
	public void setPlayMode(String playMode, String speedValue) {
		// Strips ".0" so "2.0" becomes "2", while "0.5" stays as it is. Setting the reconnect flag
		// makes the frame thread request the stream again at the new scale.
		String subSpeed = speedValue.replace(".0", "");
		playRate = Double.valueOf(subSpeed);
		stream.setRTSPPlayrate(handle, subSpeed);
		stream.setParam(handle, "ReplayScale", "" + speedValue);
		isRTSPReConnect = true;
	}

	@Override
	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		synchronized (listenerLock[0]) {
			dataReceivedListener = listenerGroup.dataReceivedListener;
			if (status == ConnectStatus.Success) {
				// Replays the last known state to the new listeners: the last frame shown if the
				// status is Success, otherwise no bitmap, then the status and the last reported
				// time.
				dataReceivedListener.onBitmapReceived(
						bitmapBuf[(bitmapIndex + 1) % 2], stream.getStreamId(handle), mVideoRotation);
			} else {
				dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
			}
		}
		synchronized (listenerLock[1]) {
			ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
			ConnectStatusChangeListener.onConnectStatusChange(status);
		}
		synchronized (listenerLock[2]) {
			TimeChangedListener = listenerGroup.TimeChangedListener;
			TimeChangedListener.onFrameTimeChanged(lastCallbackTime, isPlay);
		}
	}

	private void initAudioTrack(int SampleRate, boolean isStartTrack) {
		synchronized (audioLock) {
			// When true, the old track is flushed, stopped and released before being replaced.
			if (isStartTrack) {
				mAudioTrack.flush();
				mAudioTrack.stop();
				mAudioTrack.release();
			}
			int size = AudioTrack.getMinBufferSize(SampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					size, AudioTrack.MODE_STREAM);
		}
	}

	@Override
	public void onFinished(XmlType xmlType, boolean success, Object object) {
		
	}

	@Override
	public void clearHttpQueue() {
		
	}
	
	private class TimeOutTask extends TimerTask {
		@Override
		public void run() {
			if (mDeviceSearchTrackHandler != null)
				recordingState = mDeviceSearchTrackHandler.getRecordingState((currentTime/1000)+1);
			else
				recordingState = 0;
			
			if(recordingState == 1){
				// While paused over a recorded second, the last frame and time are sent again, and
				// lastGetFrameTime is refreshed so the watchdog stays quiet.
				if (!isPlay) {
						synchronized (listenerLock[0]) {
							if (dataReceivedListener != null) {
								dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1) % 2], true, mVideoRotation);
							}
						}
					lastGetFrameTime = System.currentTimeMillis();
					synchronized (listenerLock[2]) {
						if (TimeChangedListener != null) {
							TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
							lastCallbackTime = currentTime;
						}
					}
					if (status != ConnectStatus.No_Content && (!isPlay)
							&& bitmapBuf[(bitmapIndex + 1) % 2] == null) {
						status = ConnectStatus.No_Content;
						synchronized (listenerLock[1]) {
							if (ConnectStatusChangeListener != null) {
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
						}
					}
				}
			}else if(recordingState == 0){
				synchronized (listenerLock[0]) {
					if (dataReceivedListener != null) {
						dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
					}
				}
				if(status != ConnectStatus.No_Content){
					status = ConnectStatus.No_Content;
					synchronized (listenerLock[1]) {
						if (ConnectStatusChangeListener != null) {
							ConnectStatusChangeListener.onConnectStatusChange(status);
						}
					}
				}
				if(currentTime < MaxTime ){
					
					synchronized (listenerLock[2]){
						if (TimeChangedListener != null) {
							TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
							lastCallbackTime = currentTime;
						}
					}
					if(isPlay){
						synchronized (listenerLock[3]) {
							// The clock moves playRate × 500 ms per tick, for example 1000 ms at
							// speed 2 or 250 ms at speed 0.5, so the timeline keeps moving through
							// a gap with no frames.
							currentTime += (playRate * 1000 * Timer_Period /1000);
						}
					}
				}else{
					if(isPlay){
						synchronized(listenerLock[2]){
							if(TimeChangedListener != null){
								TimeChangedListener.onFrameTimeGreater();
							}
						}
					}
				}
				lastGetFrameTime = System.currentTimeMillis();
			}else if(recordingState == -1){
				// For state -1, the view is blanked and the time reported only while paused; while
				// playing, nothing is sent here.
				if(!isPlay){
					synchronized (listenerLock[0]) {
						if (dataReceivedListener != null) {
							dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
						}
					}
					if (status != ConnectStatus.No_Content) {
						status = ConnectStatus.No_Content;
						synchronized (listenerLock[1]) {
							if (ConnectStatusChangeListener != null) {
								ConnectStatusChangeListener.onConnectStatusChange(status);
							}
						}
					}
					synchronized (listenerLock[2]) {
						if (TimeChangedListener != null) {
							TimeChangedListener.onFrameTimeChanged(currentTime, false);
							lastCallbackTime = currentTime;
						}
					}
					lastGetFrameTime  = System.currentTimeMillis();
				}
			}
			
			// No frame or refresh for a full timeout (10000 ms with a 10 s setting) reports
			// Disconnection once and sets the reconnect flag. The reset at the end restarts the
			// countdown.
			if(System.currentTimeMillis() - lastGetFrameTime >= timeout){
				synchronized (listenerLock[0]) {
					if (dataReceivedListener != null) {
						dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
					}
				}
				synchronized (listenerLock[1]) {
				if (ConnectStatusChangeListener != null) {
					if (status != ConnectStatus.Disconnection) {
						status = ConnectStatus.Disconnection;
						ConnectStatusChangeListener.onConnectStatusChange(status);
						isRTSPReConnect = true;
					}
				}
			 }
			 lastGetFrameTime  = System.currentTimeMillis();
		  }
		}
	}
	
}
