/*
 * Streams captured audio to a device for two-way talk. run picks one of three init calls: the
 * server path if an AudioTalkTransferParameter was supplied, otherwise the Onvif or camera path by
 * product type. It then loops on connect, start streaming, and draining the inherited mFrameQueue
 * one frame at a time until mIsRunning clears. startTransfer and stopTransfer wrap the inherited
 * lifecycle with a PCMRecording: recording starts after the transfer starts and stops before the
 * transfer stops.
 */
package com.zendeza.connection;

import acti.data.struct.AudioTalkTransferParameter;
import acti.data.struct.CameraAudioTalkTransferParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Frame;
import acti.data.struct.ProductInfo;
import acti.tool.recording.PCMRecording;

import java.nio.ByteBuffer;

public class AudioTalkTransfer extends Transfer{

	private PCMRecording mPCMRecording;
	ByteBuffer handle;
	private AudioTalkTransferParameter mAudioTalkTransferParameter;
	private CameraAudioTalkTransferParameter mCameraAudioTalkTransferParameter;
	
	/**
	 * Server path: run sees a non-null mAudioTalkTransferParameter and builds a device-scoped
	 * AudioTransfer request from it.
	 */
	public AudioTalkTransfer(AudioTalkTransferParameter para) {
		mAudioTalkTransferParameter = para;
		mTransferStatusListener = para.listener;
	}

	/**
	 * Camera path: mAudioTalkTransferParameter stays null, which is how run chooses between the
	 * Onvif and camera initialisers.
	 */
	public AudioTalkTransfer(CameraAudioTalkTransferParameter para) {
		mCameraAudioTalkTransferParameter = para;
		mTransferStatusListener = para.transferStatusListener;
	}

	@Override
	public void run() {
		//initial AudioTalkTransfer
	    if(mAudioTalkTransferParameter !=null)
	    {
		    // String port and timeout fields are converted to Long and Short, so a non-numeric
		    // value throws before any connection is tried.
		    handle = mStream.initAudioTalkTransfer(mAudioTalkTransferParameter.account, mAudioTalkTransferParameter.password,
	        		mAudioTalkTransferParameter.ip, "/Media/AudioTransfer?deviceid=" + mAudioTalkTransferParameter.deviceId, 
	        		Long.valueOf(mAudioTalkTransferParameter.httpPort), Short.valueOf(mAudioTalkTransferParameter.connectTimeOut), mAudioTalkTransferParameter.isSSL);
	    }
	    else
	    {
	    	// Onvif devices are reached through the RTSP port and playFileName; other cameras use
	    	// the control port.
	    	if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif)
	    	{
			    handle = mStream.initOnvifAudioTalkTransfer(mCameraAudioTalkTransferParameter.account, mCameraAudioTalkTransferParameter.password,
		        		mCameraAudioTalkTransferParameter.ip, mCameraAudioTalkTransferParameter.playFileName, 
		        		Long.valueOf(mCameraAudioTalkTransferParameter.rtspPort), Short.valueOf(mCameraAudioTalkTransferParameter.connectTimeOut));
	    		
	    	}
	    	else
	    	{
	    		 handle = mStream.initCameraAudioTalkTransfer(mCameraAudioTalkTransferParameter.account, mCameraAudioTalkTransferParameter.password,
	        		mCameraAudioTalkTransferParameter.ip, 
	        		Long.valueOf(mCameraAudioTalkTransferParameter.controlPort), Short.valueOf(mCameraAudioTalkTransferParameter.connectTimeOut));	    		
	    	}
	   }
		while (mIsRunning) {
			
			// A failed connect reports disconnection, tears the handle down and retries from the
			// top of the outer loop for as long as mIsRunning holds.
			if(mIsRunning && !mStream.connect(handle))
			{
				callbackDisconnect();
				mStream.disconnect(handle);
				continue;
			}
			
			// A failed start also stops streaming before disconnecting, so the next pass
			// reconnects from a clean state.
			if(mIsRunning && !mStream.startStreaming(handle))
			{
				callbackDisconnect();
				mStream.stopStreaming(handle);
				mStream.disconnect(handle);
				continue;
			}
			while (mIsRunning) {
				// This runs on every inner pass, including passes where the queue is empty.
				callbackConnect();
				
				// Producers must lock the same queue object, because size check and remove happen
				// as one step here.
				synchronized (mFrameQueue) {
					if (mFrameQueue.size()>0) {
						
						Frame frame = mFrameQueue.remove();		
						
					    boolean result;
					    
					    // The product type is re-read for each frame, and only the Onvif sender
					    // takes the frame type.
					    if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif)
					    {
					    	result = mStream.SendOnvifAudioData(handle,frame.type, frame.data, frame.length);
					    }
						else
						{
							result = mStream.sendAudioTalkData(handle, frame.data, frame.length);	
						}
					    // A failed send breaks to the outer loop, which reconnects; no disconnect
					    // callback is raised on this path.
					    if (!result) {

							mStream.stopStreaming(handle);
							mStream.disconnect(handle);
							break;
					    }
					    
					}
					
				}
			}
		}

		// The handle is released only once the loop ends and is then cleared.
		mStream.exit(handle);		
		handle = null;
	}

	@Override
	public void startTransfer() {
		// A fresh recorder is made on each start and given this transfer.
		mPCMRecording = new PCMRecording(this, false);
		super.startTransfer();
		mPCMRecording.startRecording();
		
	}

	@Override
	public void stopTransfer() {
		// startTransfer must have run first, since mPCMRecording is only assigned there.
		mPCMRecording.stopRecording();
		super.stopTransfer();
	}

	public PCMRecording getPCMRecording() {
		return mPCMRecording;
	}


}
