/*
 * Plays back cloud recordings for one camera site by streaming each recorded clip over RTMP and
 * showing its frames as bitmaps. start() creates the native handle, seeds the play position and
 * launches a play thread. When a seek is pending, that thread calls getRecordingList, whose
 * asynchronous result arrives in onFinished and is handed to a dump thread that streams each clip
 * in turn. The play thread reads frames, decodes them into two bitmaps in turn and passes them to
 * the listener, timed by the frame timestamps. Volatile flags carry seek, dump, play and shutdown
 * state between the caller, the play thread, the dump thread and the query callback.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.RTMPStreamParameter;
import acti.data.struct.SitesListData;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.stream.ActiStream;
import acti.xml.action.CloudGetRecordingListAction;
import acti.xml.action.XmlHandler;

import android.graphics.Bitmap;

import com.zendeza.data.UrlManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Queue;

public class RTMPStream extends Stream implements IPlayback,
		OnActionFinishedListener {
	/**
	 * Play position in milliseconds, compared with frame times built as seconds*1000 +
	 * microseconds/1000; on a seek it becomes the search time of the next query.
	 */
	private long mCurrentTime;
	/**
	 * EndTime of the last clip dumped successfully, or -1 when unknown; each new query resets it
	 * to -1.
	 */
	private long mEndTime;
	/**
	 * Search time of the last query, also used to compute how far into a clip streaming starts.
	 */
	private long mQueryListTime;
	private volatile boolean mIsPlay;
	private volatile boolean mIsStart;
	/**
	 * True while a query or dump is in progress; the dump loop checks it between native calls, so
	 * clearing it stops that loop.
	 */
	private volatile boolean mIsDump;
	/**
	 * Seek pending; the play thread queries for it whenever no dump is running, and only a
	 * successful query clears it.
	 */
	private volatile boolean mIsChangeCurrentTime;
	/**
	 * Set when a query returns no clips; it blocks further queries until setCurrentTime clears it.
	 */
	private volatile boolean mIsNoRecording;
	private volatile boolean mIsPreview;
	private volatile boolean mIsMute;
	private XmlHandler mXmlHandler = new XmlHandler();
	private OnConnectStatusChangeListener.ConnectStatus mStatus;
	private ActiStream mStream;
	private ByteBuffer mHandle;
	private RTMPStreamParameter mRTMPStreamParameter;
	private Thread mDumpFileThread;
	/**
	 * Two frame buffers: one is handed to the listener while the next frame decodes into the
	 * other, chosen by mBitmapIndex.
	 */
	private Bitmap[] mBitmapBuf;
	private int mBitmapIndex;
	/**
	 * mLock[0] guards each call to the data listener.
	 */
	private Object[] mLock;

	public RTMPStream(RTMPStreamParameter rtmpStreamParameter) {
		super();
		mRTMPStreamParameter = rtmpStreamParameter;
		mStream = new ActiStream();
		mBitmapBuf = new Bitmap[2];
		mIsChangeCurrentTime = false;
		mIsMute = false;
		mIsNoRecording = false;
		mEndTime = -1;
		mLock = new Object[4];
		for (int i = 0; i < mLock.length; i++) {
			mLock[i] = new Object();
		}
	}

	@Override
	public void resume(ListenerGroup listenerGroup) {
		
	}

	@Override
	public void setCurrentTime(long currentTime) {
		// Flags are raised first, so the play thread may see the seek and stop a running dump
		// before the new time is stored; mIsPreview lets a paused player still show one frame at
		// the new position.
		mIsChangeCurrentTime = true;
		mIsPreview = true;

		synchronized (mLock[0]) {
			if (mRTMPStreamParameter.dataReceivedListener != null) {
				mRTMPStreamParameter.dataReceivedListener.onBitmapReceived(
						null, true, ((byte) 0));
			}
		}
		mIsNoRecording = false;
		// Clearing mIsDump ends any dump loop and lets the play thread start a new query.
		mIsDump = false;
		mCurrentTime = currentTime;

	}

	@Override
	public long getLastCurrentTime() {
		return 0;
	}

	@Override
	public void setPlay() {
		mIsPlay = true;
	}

	@Override
	public void setPause() {
		mIsPlay = false;
	}

	@Override
	public void setMute(boolean isMute) {

	}

	@Override
	public boolean isPlay() {

		return mIsPlay;
	}

	@Override
	public void start() {

		// Every later mStream call uses this handle, so start() must come before all playback
		// work.
		mHandle = mStream.initRTMPPreview(Short.valueOf(mRTMPStreamParameter.connectTimeOut));

		mIsStart = true;
		// The play thread starts with a seek already pending, so its first pass issues the first
		// recording-list query.
		setCurrentTime(Long.valueOf("1449209709000"));
		mStatus = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
		Thread playThread = new Thread(new PlayRunnable());
		playThread.start();
	}

	/**
	 * Stops the running request and streaming and waits for the dump thread before a new query
	 * starts, so only one dump thread ever uses the handle.
	 */
	private void getRecordingList() {
		mXmlHandler.stop();
		mStream.stopStreaming(mHandle);
		if (mDumpFileThread != null) {
			try {
				mDumpFileThread.join();
			} catch (InterruptedException e) {
			}
			mDumpFileThread = null;
		}
		if (mIsChangeCurrentTime) {
			// Dumped data is dropped only on a seek; a query made near the end of a clip keeps
			// what is already buffered.
			mStream.removeDumpData(mHandle);
		}
		// Set before the query so the play loop starts no second query while this one is pending.
		mIsDump = true;
		CloudGetRecordingListAction cloudGetRecordingList = new CloudGetRecordingListAction();
		SitesListData site = DataManager.getInstance().getSitesListData();
		String href = UrlManager.getInstance().getCloudRecordingListUrl(site.LoginHost, site.LoginPort);
		cloudGetRecordingList.setParameter(href, site.LoginAccount, site.LoginPassword, (OnActionFinishedListener) this);
		cloudGetRecordingList.setProjectUID("YOUR_PROJECT_UID");
		cloudGetRecordingList.setUID("YOUR_UID");
		// Without a seek, the search time stays as the play loop left it, such as the previous
		// mEndTime.
		if (mIsChangeCurrentTime) {
			mQueryListTime = mCurrentTime;
		}
		cloudGetRecordingList.setSearchTime(mQueryListTime);
		mXmlHandler.start(cloudGetRecordingList);

		mEndTime = -1;
	}

	@Override
	public void stop() {
		mIsStart = false;
	}

	@Override
	public void clearHttpQueue() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void setPlayMode(String playMode, String playRate) {

	}

	@Override
	public void setBitmapCallBackAndDecode(boolean isTrue) {

	}

	@Override
	public void setBitmapCallBack(boolean isTrue) {

	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccessful, Object data) {
		System.out.println("onFinish : " + isSuccessful);
		if (isSuccessful) {

			Queue<HashMap<String, String>> queue = (Queue<HashMap<String, String>>) data;
			System.out.println("size : " + queue.size());
			if (queue.size() > 0) {
				DumpFileRunnable dumpFileRunnable = new DumpFileRunnable();
				dumpFileRunnable.setRecordingListData(queue);
				mDumpFileThread = new Thread(dumpFileRunnable);
				mDumpFileThread.start();
			} else {
				mIsNoRecording = true;
			}
			mIsChangeCurrentTime = false;
		} else {
			mIsDump = false;
		}
	}

	/**
	 * Streams the queued clips head first; a clip leaves the queue only after dumpData succeeds.
	 */
	private class DumpFileRunnable implements Runnable {
		private Queue<HashMap<String, String>> recordingListData;

		public void setRecordingListData(
				Queue<HashMap<String, String>> recordingListData) {
			this.recordingListData = recordingListData;
		}

		@Override
		public void run() {
			while (mIsDump) {
				if (recordingListData.size() <= 0) {
					break;
				}
				HashMap<String, String> recordItem = recordingListData.peek();
				long startTime = Long.valueOf(recordItem.get("StartTime"));
				long offsetTime = 0;
				// Example: query time 125000 and StartTime 120000 give an offset of 5000 ms, so a
				// clip that began before the query time is entered partway; later clips get 0.
				if (mQueryListTime > startTime) {
					offsetTime = mQueryListTime - startTime;
				}
				mStream.setRTMPParameter(mHandle,
						recordItem.get("StreamUrl"), startTime / 1000, startTime % 1000, offsetTime);
				// Failed items stay at the head of the queue and are retried
				if(mIsDump && !mStream.connect(mHandle)){
					mStream.disconnect(mHandle);
					continue;
				}
				if(mIsDump && !mStream.startStreaming(mHandle)){
					mStream.stopStreaming(mHandle);
					mStream.disconnect(mHandle);
					continue;
				}
				
				// mEndTime advances only after a successful dump, which moves the end-of-clip
				// check in the play loop forward.
				if(mIsDump && mStream.dumpData(mHandle, "/sdcard/"+System.currentTimeMillis()+".tmp")){
					mEndTime = Long.valueOf(recordItem.get("EndTime"));
					recordingListData.remove();
				}
				mStream.stopStreaming(mHandle);
				mStream.disconnect(mHandle);
			}
			// Clearing the flag when the loop ends lets the play loop issue its next query.
			mIsDump = false;
		}
	}

	private class PlayRunnable implements Runnable {

		@Override
		public void run() {
			// -1 means no frame is held; VIDEO_FRAME means a frame waits to be decoded or shown.
			int getFrame = -1;
			// Wait for the first frame and set up the codec from it
			while (mIsStart && getFrame != ActiStream.VIDEO_FRAME) {
				

				// Spins without sleeping until a new seek or stop changes the flags.
				if (mIsNoRecording) {
					continue;
				}
				if (mIsChangeCurrentTime && !mIsDump) {
					getRecordingList();
					continue;
				}
				getFrame = mStream.getNextFrame(mHandle);
				if (getFrame == ActiStream.VIDEO_FRAME) {
					if (mStream.initCodec(mHandle) != ActiStream.INIT_CODEC_SUUCESS) {
						// A failed codec setup discards the frame so the loop fetches another.
						getFrame = -1;
					}
				}
			}

			if (mIsStart) {
				// Skipped when stop arrived during setup, because the release code below runs
				// next.
				resetBitmap();
			}
			int ret;
			long sleepTime;
			long playTime;
			long frameTime;
			// Keeps a held frame from being decoded twice while it waits for its display time.
			boolean isDecode = true;
			sleepTime = System.currentTimeMillis();
			playTime = System.currentTimeMillis();
			ret = 1;
			while (mIsStart) {
				// While a query or dump is still running, this branch does nothing and the loop
				// spins.
				if (mIsChangeCurrentTime) {
					if (!mIsNoRecording && !mIsDump) {
						System.out.println("hhhhhhh");
						sleepTime = System.currentTimeMillis();
						getRecordingList();
						isDecode = true;
						getFrame = -1;
					}
				} else if (!mIsChangeCurrentTime) {
					if (getFrame != ActiStream.VIDEO_FRAME) {
						getFrame = mStream.getNextFrame(mHandle);
					}
					if (getFrame == ActiStream.VIDEO_FRAME) {
						if (mBitmapBuf[mBitmapIndex] != null) {
							if (isDecode) {
								ret = mStream.decode(mBitmapBuf[mBitmapIndex],
										false, mHandle);
								isDecode = false;
							}
						} else {
							// With no buffer allocated, the error path below calls resetBitmap.
							ret = ActiStream.ERROR_BITMAP;
						}
						if (mIsPlay) {

							// Example: 12 seconds and 345678 microseconds give 12345 ms.
							frameTime = mStream.getFrameTimeSec(mHandle) * 1000
									+ mStream.getFrameTimeUSec(mHandle) / 1000;
							// sleepTime accumulates the time waited for the current frame
							long elapsedTime = System.currentTimeMillis() - playTime;
							long waitedTime = sleepTime + elapsedTime;
							playTime += elapsedTime;
							long nextSleepTime = 0;
							if (ret == ActiStream.SUCCESS) {
								// Example: mCurrentTime 10000 and frameTime 10040; after 25 ms the
								// frame keeps waiting, after 45 ms it is shown. A wait over 1000
								// ms shows it regardless.
								if (waitedTime < (frameTime - mCurrentTime)
										&& waitedTime <= 1000) {
									nextSleepTime = waitedTime;
								} else {
									synchronized (mLock[0]) {
										if (mRTMPStreamParameter.dataReceivedListener != null) {
											mRTMPStreamParameter.dataReceivedListener
													.onBitmapReceived(
															mBitmapBuf[mBitmapIndex],
															true, ((byte) 0));
										}
									}
									mCurrentTime = frameTime;
									// Switching buffers keeps the next decode from writing into
									// the bitmap just handed out.
									mBitmapIndex = (mBitmapIndex + 1) % 2;
									isDecode = true;
									getFrame = -1;
								}
							} else {
								// The frame moves the position but shows nothing, and the waited
								// time carries over to the next frame.
								if (ret == ActiStream.NO_DISPLAY) {
									mCurrentTime = frameTime;
									isDecode = true;
									nextSleepTime = waitedTime;
								} else {
									mCurrentTime = frameTime;
									if (ret == ActiStream.ERROR_RESOLUTION || ret == ActiStream.ERROR_BITMAP) {
										resetBitmap();
									}
									isDecode = true;
								}
								getFrame = -1;
							}
							sleepTime = nextSleepTime;
						} else if (mIsPreview) {
							frameTime = mStream.getFrameTimeSec(mHandle) * 1000
									+ mStream.getFrameTimeUSec(mHandle) / 1000;
							if (ret == ActiStream.SUCCESS) {
								if (Math.abs(frameTime - mCurrentTime) <= 1000) {
									synchronized (mLock[0]) {
										if (mRTMPStreamParameter.dataReceivedListener != null) {
											mRTMPStreamParameter.dataReceivedListener
													.onBitmapReceived(
															mBitmapBuf[mBitmapIndex],
															true, ((byte) 0));
										}
									}
									mCurrentTime = frameTime;
									mBitmapIndex = (mBitmapIndex + 1) % 2;
									isDecode = true;
									sleepTime = 0;
									getFrame = -1;
								}
								mIsPreview = false;
							} else {
								if (ret != ActiStream.NO_DISPLAY) {
									mCurrentTime = frameTime;
									if (ret == ActiStream.ERROR_RESOLUTION || ret == ActiStream.ERROR_BITMAP) {
										resetBitmap();
									}
									isDecode = true;
									sleepTime = 0;
								} else {
									mCurrentTime = frameTime;
									isDecode = true;
								}
								getFrame = -1;
							}
						}
					} else if (getFrame == 0 && !mIsDump && !mIsNoRecording) {
						// A 0 result outside a dump discards any held frame so the next pass reads
						// again.
						isDecode = true;
						getFrame = -1;
					}
					// Fetch the next recordings shortly before the current one ends
					if ((mEndTime - mCurrentTime) < 60000 && !mIsDump
							&& !mIsNoRecording) {
						// Example: with mEndTime -1, any position gives a difference below 60000,
						// so a query repeats at the old search time once the dump ends.
						System.out.println("cccccccccccccc");
						if (mEndTime >= 0) {
							mQueryListTime = mEndTime;
						}
						getRecordingList();
					}
				}
			}

			// Shutdown releases the codec and bitmaps, stops the query and dump thread, and only
			// then frees the handle that all of them use.
			mStream.codecRelease(mHandle);
			recycleBitmap();

			mIsDump = false;
			mXmlHandler.stop();
			if (mDumpFileThread != null) {
				mStream.stopStreaming(mHandle);
				try {
					mDumpFileThread.join();
				} catch (InterruptedException e) {
				}
				mDumpFileThread = null;
			}
			mStream.exit(mHandle);

		}

		/**
		 * If width or height is not positive, both slots stay null, and the next frame reports
		 * ERROR_BITMAP, which calls this again.
		 */
		private void resetBitmap() {
			recycleBitmap();
			int sizeX = mStream.getWidth(mHandle);
			int sizeY = mStream.getHeight(mHandle);
			if (sizeX > 0 && sizeY > 0) {

				mBitmapBuf[0] = Bitmap.createBitmap(sizeX, sizeY,
						Bitmap.Config.ARGB_8888);
				mBitmapBuf[1] = Bitmap.createBitmap(sizeX, sizeY,
						Bitmap.Config.ARGB_8888);
				mBitmapBuf[0].setHasAlpha(false);
				mBitmapBuf[1].setHasAlpha(false);

			}
			mBitmapIndex = 0;
		}

		/**
		 * Nulling the slots after recycling lets the play loop detect a missing buffer instead of
		 * drawing into a freed one.
		 */
		private void recycleBitmap() {
			if (mBitmapBuf[0] != null) {
				mBitmapBuf[0].recycle();
				mBitmapBuf[0] = null;
			}
			if (mBitmapBuf[1] != null) {
				mBitmapBuf[1].recycle();
				mBitmapBuf[1] = null;
			}
		}

	}

}
