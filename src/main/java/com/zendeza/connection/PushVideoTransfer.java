/*
 * Records camera video and microphone audio through recorders that receive this transfer, and
 * pushes them over a native stream handle. The video recorder depends on the API level: a
 * SurfaceView recorder before M, a TextureView one from M on. run() builds the pushVideo path from
 * the UUID and GPS coordinates and initialises the handle. It then loops: connect, start
 * streaming, and send queued frames until one fails, then reconnect. It releases the handle once
 * mIsRunning clears.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.Frame;
import acti.data.struct.PushVideoTransferParameter;
import acti.tool.recording.IVideoRecording;
import acti.tool.recording.PCMRecording;
import acti.tool.recording.VideoRecording;
import acti.tool.recording.VideoRecording_API21;

import android.os.Build;

import java.nio.ByteBuffer;

public class PushVideoTransfer  extends Transfer {
	
	private PCMRecording mPCMRecording;
	private IVideoRecording mVideoRecording;
	private PushVideoTransferParameter mParm;
	
	public PushVideoTransfer(PushVideoTransferParameter pushVideoParm) {
		super();
		mParm = pushVideoParm;
		mPCMRecording = new PCMRecording(this, true);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			mVideoRecording = new VideoRecording
								(
										pushVideoParm.context,
										pushVideoParm.surfaceView, 
										this, 
										pushVideoParm.recordingInfoListener
								);
		else
			mVideoRecording = new VideoRecording_API21
								(
										pushVideoParm.context, 
										pushVideoParm.textureView, 
										this, 
										pushVideoParm.recordingInfoListener
								);
	}
	
	public PCMRecording getPCMRecording(){
		return mPCMRecording;
	}	
	
	public IVideoRecording getVideoRecording(){
		return mVideoRecording;
	}
	
	@Override
	public void run() {
		// A longitude of "0" counts as no fix, so the stored device location is used instead.
		if(mParm.GPSAttribute.getLongitude().equals("0"))
			mParm.GPSAttribute = DataManager.getInstance().getMobileLocation();
		String streamString = "/Media/pushVideo?mobile_uuid=" + mParm.uuid
							+ "&longitude=" + mParm.GPSAttribute.getLongitude()
							+ "&latitude=" + mParm.GPSAttribute.getLatitude();
		
		String user = mParm.account;
		String pwd = mParm.password;
		String ip = mParm.ip;
		
		// The native call takes the SSL flag as 1 or 0.
		long isSSL = DataManager.getInstance().getSitesListData().isSSL ? 1 : 0;
		ByteBuffer handle = mStream.initPushVideoTransfer(user, pwd, ip, streamString, Long.valueOf(mParm.httpPort),
				Short.valueOf(mParm.connectTimeOut), isSSL);
		
		reconnect:
		while (mIsRunning) {
			
			if (mIsRunning) {
				// A failed connect is retried straight away, with no delay, for as long as the
				// transfer runs.
				if (!mStream.connect(handle)) {
					callbackDisconnect();
					mStream.disconnect(handle);
					continue;
				}
			}
			
			if (mIsRunning) {
				if (!mStream.startStreaming(handle)) {
					callbackDisconnect();
					mStream.stopStreaming(handle);
					mStream.disconnect(handle);
					continue;
				}
			}
			
			callbackConnect();
			
			Frame frame;
			// 1秒/FrameRate  減去  getFrame和sendPushVideoData的時間
			long processTime = 0;
			long endProcessTime = 0;
			while (mIsRunning) {
				frame = null;
				synchronized (mFrameQueue) {
					if (mFrameQueue.size() > 0) {
						frame = mFrameQueue.remove();
					}
				}
				if (frame != null) {
					// Type 1 frames are paced. At 25 fps processTime is 40 ms, so if the last send
					// ended 15 ms ago the loop sleeps 25 ms. It is computed once from the first
					// such frame.
					if (frame.type == 1) {
						if (processTime == 0)
							processTime = 1000 / frame.frameRate;
						long sleepTime = processTime - (System.currentTimeMillis() - endProcessTime);
						if (sleepTime > 0) {
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								
							}
						}
						endProcessTime = System.currentTimeMillis();
					}

					if (!mStream.sendPushVideoData(handle, frame.type, frame.data, frame.length, frame.frameRate,
							frame.videoRotation, frame.isSpecialFrame)) {
						callbackDisconnect();
						mStream.stopStreaming(handle);
						mStream.disconnect(handle);
						// The outer loop reconnects using the same handle.
						continue reconnect;
					}
				}
			}
			// Reached only after mIsRunning clears; the handle is fully released before the outer
			// loop exits.
			mStream.stopStreaming(handle);
			mStream.disconnect(handle);
			mStream.audioCodecRelease(handle);
			mStream.exit(handle);
		}
	}

	@Override
	public void startTransfer() {
		// The status listener is assigned before the base class starts the transfer.
		mTransferStatusListener = mParm.transferStatusListener;
		super.startTransfer();
		mVideoRecording.startRecording();
		if(mPCMRecording.isRecording())
			mPCMRecording.startRecording();
	}

	@Override
	public void stopTransfer() {
		// The recorders are stopped before the base transfer shuts down.
		if(mPCMRecording.isRecording())
			mPCMRecording.stopRecording();
		mVideoRecording.stopRecording();
		super.stopTransfer();
	}

}
