/*
 * Captures camera video with MediaRecorder, pulls the H.264 stream out of the recorder's MP4
 * output through a pipe, and pushes it to mTransfer as Frame objects whose data keeps a 44-byte
 * area ahead of each start code. startPreview opens and configures the camera and records which
 * resolutions and ISO values it offers. startRecording stops the preview and starts
 * RecordingThread, which gets SPS/PPS from testMediaRecorderConfig (cached or probed), then
 * records into the pipe and regroups slices into whole pictures. stopRecording clears
 * mIsRecording, which the thread's loops check, releases the recorder, relocks the camera and
 * joins the thread. Touches on the preview set focus and metering areas, which onAutoFocus clears
 * again.
 */
package acti.tool.recording;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Frame;
import acti.tool.listener.RecordingInfoListener;
import acti.tool.streaming.mp4.MP4Config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Video;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.zendeza.connection.Transfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoRecording extends VideoRecordingBase implements
		MediaRecorder.OnInfoListener, MediaScannerConnection.MediaScannerConnectionClient,
		View.OnTouchListener, Camera.AutoFocusCallback {

	private boolean mIsOnline;

	private RecordingThread mRecordingThread;
	/**
	 * Shared by testMediaRecorderConfig, RecordingThread and stopRecording; stopRecording uses
	 * null to tell that no recorder needs stopping and the camera need not be relocked.
	 */
	private MediaRecorder mRecorder;

	/**
	 * Parameter key taken from the camera's ISO list entry, minus its "-values" suffix; it stays
	 * null when no such entry exists, and setISO then only stores the value.
	 */
	private String mISOTag;
	private String mResolutionTag;

	private boolean mIsMeteringAreaSupported;

	/**
	 * Time in ms of the last recording start or stop, or 0; onTouch ignores taps within 2000 ms of
	 * it, and a tap that gets through sets it back to 0.
	 */
	private long mLastFocusTime;

	public VideoRecording(Context context, SurfaceView surfaceView,
			Transfer transfer, RecordingInfoListener listener) {
		mContext = context;

		mLastFocusTime = 0;
		mIsRecording = false;
		mIsOnline = true;
		// These preferences cache the profile, SPS and PPS found by testMediaRecorderConfig, keyed
		// by frame rate, size and bit rate.
		mSettings = mContext.getSharedPreferences(
				"Acti_H264_SPS_And_PPS_Info", Context.MODE_PRIVATE);
		mSurfaceView = surfaceView;
		mSurfaceView.setOnTouchListener(this);
		mTransfer = transfer;
		mListener = listener;
		mVideoQuality = new VideoQuality();
		mVideoQuality.VideoSource = MediaRecorder.VideoSource.CAMERA;
		mVideoQuality.OutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
		mVideoQuality.VideoEncoder = MediaRecorder.VideoEncoder.H264;
		mTimeHandler = new TimeHandler();

		mISOTag = null;
		mResolutionTag = null;

		mCameraOrientationEventListener = new CameraOrientationEventListener(
				mContext, SensorManager.SENSOR_DELAY_NORMAL);

		// The touch square's size in pixels, capped at 200; calculateTapArea also uses it, scaled,
		// as a size in the camera's -1000..1000 area space.
		mFocusAreaSize = JUtil.dip2px(mContext, 100);
		if (mFocusAreaSize > 200) {
			mFocusAreaSize = 200;
		}
	}

	// Sends an I-frame prefixed with its SPS and PPS, each behind a start code
	private void pushIFrame(byte[] NALU, byte[] SPS, byte[] PPS, Frame frame) {

		Frame send = new Frame();
		send.isSpecialFrame = true;
		// Counts the start code twice (before SPS and before PPS) plus the whole source frame,
		// whose own first 44 bytes stand for the header area: start code 4, SPS 10, PPS 4 and
		// frame.length 1048 give 1070.
		send.length = NALU.length + SPS.length + NALU.length + PPS.length
				+ frame.length;
		send.type = 1;
		send.frameRate = (byte) mVideoQuality.VideoFrameRate;

		// Rotations 1 and 3 are swapped for the front camera, or when the back camera is selected
		// but DataManager reports none; other values pass through. RecordingThread applies the
		// same rule.
		if (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_FRONT
				|| (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_BACK && !DataManager
						.getInstance().hasBackFacingCamera())) {

			if (mVideoRotation == 1) {
				send.videoRotation = 3;
			} else if (mVideoRotation == 3) {
				send.videoRotation = 1;
			} else {
				send.videoRotation = mVideoRotation;
			}

		} else {

			send.videoRotation = mVideoRotation;
		}

		// Bytes 0 to 43 stay zero; from 44 come start code, SPS, start code, PPS, then the frame's
		// own start code and slice data copied from its offset 44.
		send.data = new byte[send.length];
		System.arraycopy(NALU, 0, send.data, 44,
				NALU.length);
		System.arraycopy(SPS, 0, send.data, 44
				+ NALU.length, SPS.length);
		System.arraycopy(NALU, 0, send.data, 44
				+ NALU.length + SPS.length, NALU.length);
		System.arraycopy(PPS, 0, send.data, 44
				+ NALU.length + SPS.length + NALU.length, PPS.length);
		System.arraycopy(frame.data, 44, send.data,
				44 + NALU.length + SPS.length
						+ NALU.length + PPS.length, frame.length
						- 44);

		mTransfer.push(send, true);
	}

	/**
	 * Classifies by the low five bits of the byte at 44 + offset: type 5 (IDR slice) gives 0,
	 * types 7 and 8 (SPS, PPS) give 2, anything else 1. RecordingThread passes 4 to step over the
	 * start code.
	 */
	private int checkFrameType(byte[] frame, int offset) {

		int nalu = frame[44 + offset + 0] & 0x1F;
		byte flag = frame[44 + offset + 1];

		if (nalu == 5) {

			return 0;
		} else if (nalu == 7 || nalu == 8) {

			return 2;
		} else {

			return 1;
		}
	}

	/**
	 * Returns the encoder's profile, SPS and PPS for the current frame rate, size and bit rate,
	 * from the cache when present, otherwise by recording a short test file and parsing it with
	 * MP4Config. It unlocks mCamera for its own MediaRecorder, so the camera must be locked to
	 * this process and idle when it is called.
	 */
	private MP4Config testMediaRecorderConfig() throws Exception {

		// Released by the recorder's info callback, which fires when the 500 ms maximum duration
		// is reached.
		final Semaphore lock = new Semaphore(0);
		final MP4Config config;
		int i;

		final String key = "libstreaming-h264-mr-" + mVideoQuality.VideoFrameRate + ","
				+ mVideoQuality.ResX + "," + mVideoQuality.ResY + ","
				+ mVideoQuality.VideoEncodingBitRate;
		String[] s;

		File file;
		String[] cardNames;
		String TESTVIDEO = "/acti-test.mp4";
		String testVideoPath;
		String currentPathName;

		// The cached value has the form profile,SPS,PPS; Base64 uses no commas, so the two
		// parameter sets split out cleanly.
		if (mSettings != null && mSettings.contains(key)) {

			s = mSettings.getString(key, "").split(",");
			return new MP4Config(s[0], s[1], s[2]);
		}

		currentPathName = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		file = new File(currentPathName);
		// Looks for a writable directory: external storage, then /mnt/emmc, then the first
		// writable entry under /mnt; if none is writable the path stays /mnt.
		if (!file.canWrite()) {

			currentPathName = "/mnt/emmc";
			file = new File("/mnt/emmc");

			if (!file.canWrite()) {

				currentPathName = "/mnt";
				file = new File("/mnt");

				cardNames = file.list();
				for (i = 0; cardNames != null && i < cardNames.length; i++) {

					file = new File("/mnt/" + cardNames[i]);
					if (file.canWrite()) {

						currentPathName = "/mnt/" + cardNames[i];
						break;
					}
				}
			}
		}

		testVideoPath = currentPathName + TESTVIDEO;
		mRecorder = new MediaRecorder();
		// MediaRecorder.setCamera needs the camera unlocked; both the normal path and the
		// prepare/start failure path lock it again.
		mCamera.unlock();

		mRecorder.setCamera(mCamera);
		// The video source must be set before the output format and the encoder after it, or
		// MediaRecorder throws IllegalStateException.
		mRecorder.setVideoSource(mVideoQuality.VideoSource);
		mRecorder.setOutputFormat(mVideoQuality.OutputFormat);
		mRecorder.setVideoEncoder(mVideoQuality.VideoEncoder);
		mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
		mRecorder.setVideoSize(mVideoQuality.ResX, mVideoQuality.ResY);
		mRecorder.setVideoFrameRate(mVideoQuality.VideoFrameRate);
		mRecorder.setVideoEncodingBitRate(mVideoQuality.VideoEncodingBitRate);
		mRecorder.setOutputFile(testVideoPath);
		mRecorder.setMaxDuration(500);
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			public void onInfo(MediaRecorder mr, int what, int extra) {

				lock.release();
			}
		});

		try {

			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {

			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mCamera.lock();
			throw e;
		}

		// Waits up to one second for the callback, and if it came, sleeps one more second before
		// stopping; without it, the recorder is stopped at once.
		if (lock.tryAcquire(1, TimeUnit.SECONDS)) {

			Thread.sleep(1000);
		}

		mRecorder.stop();
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
		mCamera.lock();

		// MP4Config reads the profile and parameter sets from the finished file, so it must run
		// before the file is deleted.
		config = new MP4Config(testVideoPath);
		file = new File(testVideoPath);
		if (!file.delete()) {

			System.out.println("Temp file could not be erased");
		} else {

			System.out.println("Temp file was erased");
		}

		if (mSettings != null) {

			SharedPreferences.Editor settingsEditor = mSettings.edit();
			settingsEditor.putString(key, config.getProfileLevel() + ","
					+ config.getB64SPS() + "," + config.getB64PPS());
			settingsEditor.commit();
		}
		return config;
	}

	public void setOnline(boolean isOnline) {

		mIsOnline = isOnline;
	}

	@Override
	public void startPreview() {

		// createCamera opens the camera if needed and starts its preview before the base class's
		// preview step runs.
		createCamera();
		super.startPreview();
	}

	@Override
	public void stopPreview() {

		super.stopPreview();
		releaseCamera();
	}

	@Override
	public void startRecording() {

		super.startRecording();

		mListener.onRecordingLock();
		mIsRecording = true;
		// The preview is stopped before RecordingThread hands the camera to MediaRecorder;
		// stopRecording restarts it.
		mCamera.stopPreview();
		mRecordingThread = new RecordingThread();
		mRecordingThread.start();

		// Taps during the next 2000 ms are ignored by onTouch.
		mLastFocusTime = System.currentTimeMillis();
	}

	@Override
	public void stopRecording() {

		super.stopRecording();

		mListener.onRecordingLock();

		if (mTimeHandler != null) {

			mTimeHandler.removeMessages(0);
		}

		try {

			// Cleared first so RecordingThread's loops end and exceptions it hits while the
			// recorder shuts down are not reported.
			mIsRecording = false;

			if (mRecorder != null) {

				try {

					// stop throws RuntimeException when no valid data was recorded, for example
					// when stopped right after starting; the recorder is still reset and released
					// below.
					mRecorder.stop();
				} catch (RuntimeException e) {

					mListener.onError();
				}
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				// The camera is locked back to this process before the preview restarts on it.
				mCamera.lock();
				mCamera.startPreview();
			}

			if (mRecordingThread != null) {

				// Waits until RecordingThread has left its loops and closed the pipe.
				mRecordingThread.join();
				mRecordingThread = null;
			}
		} catch (Exception e) {

			mListener.onError();
		}

		mLastFocusTime = System.currentTimeMillis();

		// Posted after 2000 ms, the same span as the tap lockout set just above.
		Message msg = new Message();
		msg.what = 1;
		mTimeHandler.sendMessageDelayed(msg, 2000);
	}

	/**
	 * Runs one recording session: gets SPS/PPS, records into a pipe, skips to the mdat box, then
	 * reads length-prefixed NAL units, joins the slices of one picture and pushes each picture
	 * once the next one begins.
	 */
	private class RecordingThread extends Thread {

		public void run() {

			mDuration = 0;

			if (mListener != null) {

				// Message 0 is sent at the start, and message 1 once after the first NAL unit has
				// been handled.
				Message msg = new Message();
				msg.what = 0;
				mTimeHandler.sendMessage(msg);
			}

			DataInputStream dataInputStream = null;
			ParcelFileDescriptor reader = null, writer = null;
			try {

				MP4Config config = testMediaRecorderConfig();
				// stopRecording may have run during the probe; then no recorder is started.
				if (!mIsRecording) {

					return;
				}
				// MediaRecorder writes into pipe[1] and this thread reads pipe[0], so the MP4
				// stream is consumed as it is written instead of going to a file.
				ParcelFileDescriptor[] pipe = ParcelFileDescriptor
						.createPipe();
				reader = new ParcelFileDescriptor(pipe[0]);
				writer = new ParcelFileDescriptor(pipe[1]);

				int len = 1, naluLength = 0, i = 0, frameLength, type = 1;
				if (mRecorder == null) {

					mRecorder = new MediaRecorder();
				}

				mCamera.unlock();
				mRecorder.setCamera(mCamera);
				mRecorder.setVideoSource(mVideoQuality.VideoSource);
				mRecorder.setOutputFormat(mVideoQuality.OutputFormat);
				mRecorder.setVideoSize(mVideoQuality.ResX, mVideoQuality.ResY);
				mRecorder.setVideoEncodingBitRate(mVideoQuality.VideoEncodingBitRate);
				mRecorder.setVideoFrameRate(mVideoQuality.VideoFrameRate);
				mRecorder.setVideoEncoder(mVideoQuality.VideoEncoder);
				mRecorder.setOutputFile(writer.getFileDescriptor());
				mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
				mRecorder.prepare();
				mRecorder.start();
				dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(reader.getFileDescriptor())));

				// Annex B start code placed at offset 44 of every frame; bytes 0 to 43 are left
				// zero here.
				byte[] header = new byte[] { 0, 0, 0, 1 };
				Frame frame = new Frame();
				frame.data = new byte[4096];
				frame.type = type;
				// Holds the four bytes read just before each 'm'; for a box type these are its
				// 32-bit size field.
				byte[] window = new byte[4];

				// skip ahead to the "mdat" box of the recorder's output
				while (mIsRecording) {

					byte b;
					while ((b = dataInputStream.readByte()) != 'm') {
						window[0] = window[1];
						window[1] = window[2];
						window[2] = window[3];
						window[3] = b;
					}
					dataInputStream.read(frame.data, 0, 3);
					if (frame.data[0] == 'd' && frame.data[1] == 'a'
							&& frame.data[2] == 't') {

						// In the ISO base media file format a size field of 1 means a 64-bit size
						// follows the type, so those 8 bytes are skipped before the first NAL
						// length.
						if (window[0] == 0 && window[1] == 0 && window[2] == 0
								&& window[3] == 1) {

							dataInputStream.read(frame.data, 0, 8);
						}
						break;
					}
					// On a false match the three bytes already read are kept as context for the
					// next search.
					window[0] = 'm';
					window[1] = frame.data[0];
					window[2] = frame.data[1];
					window[3] = frame.data[2];
				}

				// The parameter sets come from the probe, not the stream; type 7 and 8 NAL units
				// read below are dropped.
				byte[] pps = Base64.decode(config.getB64PPS(),
						Base64.NO_WRAP);
				byte[] sps = Base64.decode(config.getB64SPS(),
						Base64.NO_WRAP);
				// A NAL unit whose frame would reach width times height bytes is read and
				// discarded: at 1280x720 the limit is 921600, so a naluLength of 921552 or more is
				// skipped.
				int maxFrameLength = mVideoQuality.ResX * mVideoQuality.ResY;
				// Pictures are pushed one step late: each is held here until the first slice of
				// the next picture arrives. isPush marks that the held picture contains an IDR
				// slice.
				Frame preFrame = null;
				boolean isPush=false, start=false;

				while (mIsRecording) {

					// each NAL unit is preceded by its 4-byte length; room is left for the header and a start code
					naluLength = dataInputStream.readInt();
					// A 1000-byte NAL unit gives a 1048-byte frame with its data starting at 48.
					frameLength = naluLength + 48;

					if(frameLength>=maxFrameLength) {

						byte[] discard = new byte[4096];
						while (naluLength > 0) {

							int n = Math.min(naluLength, discard.length);
							dataInputStream.readFully(discard, 0, n);
							naluLength -= n;
						}
						continue;
					}

					frame = new Frame();
					frame.data = new byte[frameLength];
					frame.type = type;
					frame.length = frameLength;
					frame.frameRate = (byte) mVideoQuality.VideoFrameRate;

					if (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_FRONT
							|| (mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_BACK && !DataManager
									.getInstance().hasBackFacingCamera())) {

						if (mVideoRotation == 1) {
							frame.videoRotation = 3;
						} else if (mVideoRotation == 3) {
							frame.videoRotation = 1;
						} else {
							frame.videoRotation = mVideoRotation;
						}

					} else {

						frame.videoRotation = mVideoRotation;
					}

					System.arraycopy(header, 0, frame.data, 44, 4);
					// Reads at most 1024 bytes per call until the frame is full or recording
					// stops; a frame cut short by a stop is not classified, since the check below
					// needs mIsRecording.
					i = 48;
					while (i<frame.length) {

						len = frame.length - i>1024
								? dataInputStream.read(frame.data, i, 1024)
								: dataInputStream.read(frame.data, i, frame.length-i);
						i += len;

						if(!mIsRecording){
							
							break;
						}
					}

					if (mIsRecording) {

						// Top bit of the first byte after the NAL header; in an H.264 slice it is
						// set when first_mb_in_slice is 0, so a set bit starts a new picture and a
						// clear bit continues the one in preFrame.
						int IFrame = frame.data[49] & 0x80;

						// IDR slice starting a picture: the held picture is pushed, with SPS and
						// PPS in front when isPush is set, and this slice is held with isPush set
						// so it will get them too.
						if(checkFrameType(frame.data, 4)==0){

							if (IFrame == 0x80) {

								if(preFrame!=null){
									
									if(isPush){
										
										pushIFrame(header, sps, pps, preFrame);
									}else{
										
										mTransfer.push(preFrame, true);
									}
								}
								
								preFrame = frame;
								isPush = true;
							} else {

								// IDR slice continuing a picture: its start code and data are
								// appended to preFrame, so a held 1048-byte frame plus a 548-byte
								// frame gives 1552 bytes.
								if(preFrame!=null){
									
									byte[] merged = new byte[preFrame.data.length+frame.length-44];
									System.arraycopy(preFrame.data, 0, merged, 0, preFrame.data.length);
									System.arraycopy(frame.data, 44, merged, preFrame.data.length, frame.length-44);
									preFrame.data = new byte[preFrame.data.length+frame.length-44];
									System.arraycopy(merged, 0, preFrame.data, 0, merged.length);
									preFrame.length = preFrame.length+frame.length-44;
									isPush=true;
								}
							}
						}else if (checkFrameType(frame.data, 4)==1) {

							// Non-IDR slice starting a picture: the held picture goes out, with
							// SPS and PPS only if isPush is set, and isPush is then cleared.
							if (IFrame == 0x80) {
								
								if(preFrame!=null&&isPush){

									pushIFrame(header, sps, pps, preFrame);
									isPush=false;
								}else if(preFrame!=null){
									
									mTransfer.push(preFrame, true);
								}

								preFrame = frame;
							} else {

								// Continuation slices of a non-IDR picture are merged the same
								// way, leaving isPush unchanged.
								if (preFrame != null) {

									byte[] merged = new byte[preFrame.data.length + frame.length - 44];
									System.arraycopy(preFrame.data, 0, merged, 0, preFrame.data.length);
									System.arraycopy(frame.data, 44, merged, preFrame.data.length, frame.length - 44);
									preFrame.data = new byte[preFrame.data.length + frame.length - 44];
									System.arraycopy(merged, 0, preFrame.data, 0, merged.length);
									preFrame.length = preFrame.length + frame.length - 44;
								}
							}
						}
					}

					if (!start) {

						Message msg = new Message();
						msg.what = 1;
						mTimeHandler.sendMessage(msg);
						start = true;
					}
				}
			} catch (Exception e) {

				// Exceptions raised after stopRecording has cleared the flag are not reported.
				if (mIsRecording) {

					mListener.onError();
					mIsRecording = false;
				}
			}

			// The write end is closed, then the read end is drained to end of stream before both
			// are closed; errors during this cleanup are ignored.
			if (writer != null) {

				try {

					writer.close();
					byte[] buffer = new byte[8192];

					while (dataInputStream != null && dataInputStream.read(buffer) != -1) ;

					reader.close();
					if (dataInputStream != null) {

						dataInputStream.close();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Opens the selected camera if none is open, applies orientation, focus mode and preview size,
	 * fills the resolution, bit-rate and ISO tables, then starts the preview; any failure is
	 * reported through onError.
	 */
	private void createCamera() {

		try {

			if (mCamera == null) {
				mCamera = setCameraOpen(mCameraFrontBack);
			}
			mCamera.setDisplayOrientation(mDegree);
			Camera.Parameters params = mCamera.getParameters();

			// Continuous video focus is preferred, auto focus is the fallback, and with neither
			// the mode is left as it is.
			if (params.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (params.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			// Read by onTouch and onAutoFocus to decide whether metering areas may be set.
			if (params.getMaxNumMeteringAreas() > 0) {
				mIsMeteringAreaSupported = true;
			} else {
				mIsMeteringAreaSupported = false;
			}

			Camera.Size size = getOptimalPreviewSize(
					params.getSupportedPreviewSizes(),
					mSurfaceView.getWidth(), mSurfaceView.getHeight());

			if (size != null)
				params.setPreviewSize(size.width, size.height);

			// The flattened parameters are key=value pairs joined by semicolons; only the first
			// key containing both "video-size" and "-values" is parsed.
			String flattened = params.flatten();
			String[] Params = flattened.split(";");

			boolean hasResolution = false;
			String currentParam;
			// Five slots, 640x480, 720x480, 1280x720, 1080p and 2160p at indexes 0 to 4; a slot
			// whose size is not offered stays 0xFF.
			mSupportResolution = new byte[] { (byte) 0xFF, (byte) 0xFF,
					(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
			// maxIndex is the highest slot seen so far; a size gets 1 only when it beats it,
			// otherwise 0. Listed as 640x480,1280x720,1920x1080, all three get 1; listed in the
			// reverse order, only 1080p gets 1.
			int maxIndex = -1, index = -1;
			String[] values;

			for (int i = 0; i < Params.length; i++) {

				currentParam = Params[i].toLowerCase();

				if (currentParam.contains("video-size")
						&& currentParam.contains("-values")) {

					index = currentParam.indexOf("=");
					mResolutionTag = currentParam.substring(0, index);
					mResolutionTag = mResolutionTag.substring(0,
							mResolutionTag.indexOf("-values"));
					values = currentParam.substring(index + 1).split(",");
					if (values.length > 0) {

						hasResolution = true;

						for (int k = 0; k < values.length; k++) {

							// Sizes with a CamcorderProfile take that profile's bit rate; without
							// one, 720p and the two 480-line sizes fall back to fixed bit rates
							// below, while 2160p and 1080p are skipped.
							if (values[k].contains("3840x2160")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_2160P)) {

								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_2160P);
								ResolutionWidthMap[4] = profile.videoFrameWidth;
								ResolutionHeightMap[4] = profile.videoFrameHeight;
								VideoBitRateMap[4] = profile.videoBitRate;
								mSupportResolution[4] = 1;
								maxIndex = 4;
							} else if (values[k].contains("1920x1080")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_1080P)) {

								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_1080P);
								ResolutionWidthMap[3] = profile.videoFrameWidth;
								ResolutionHeightMap[3] = profile.videoFrameHeight;
								VideoBitRateMap[3] = profile.videoBitRate;

								if (maxIndex < 3) {
									mSupportResolution[3] = 1;
									maxIndex = 3;
								} else {
									mSupportResolution[3] = 0;
								}
							} else if (values[k].contains("1280x720")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_720P)) {

								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_720P);
								ResolutionWidthMap[2] = profile.videoFrameWidth;
								ResolutionHeightMap[2] = profile.videoFrameHeight;
								VideoBitRateMap[2] = profile.videoBitRate;

								if (maxIndex < 2) {
									mSupportResolution[2] = 1;
									maxIndex = 2;
								} else {
									mSupportResolution[2] = 0;
								}
							} else if (values[k].contains("720x480")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_480P)) {

								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_480P);
								// Width and height are fixed at 720x480 rather than taken from the
								// 480p profile, which serves both 480-line sizes.
								ResolutionWidthMap[1] = 720;
								ResolutionHeightMap[1] = 480;
								VideoBitRateMap[1] = profile.videoBitRate;

								if (maxIndex < 1) {
									mSupportResolution[1] = 1;
									maxIndex = 1;
								} else {
									mSupportResolution[1] = 0;
								}
							} else if (values[k].contains("640x480")
									&& CamcorderProfile
											.hasProfile(CamcorderProfile.QUALITY_480P)) {

								CamcorderProfile profile = CamcorderProfile
										.get(CamcorderProfile.QUALITY_480P);
								ResolutionWidthMap[0] = 640;
								ResolutionHeightMap[0] = 480;
								VideoBitRateMap[0] = profile.videoBitRate;

								if (maxIndex < 0) {
									mSupportResolution[0] = 1;
									maxIndex = 0;
								} else {
									mSupportResolution[0] = 0;
								}
							} else if (values[k].contains("1280x720")) {

								ResolutionWidthMap[2] = 1280;
								ResolutionHeightMap[2] = 720;
								VideoBitRateMap[2] = 8000000;

								if (maxIndex < 2) {
									mSupportResolution[2] = 1;
									maxIndex = 2;
								} else {
									mSupportResolution[2] = 0;
								}
							} else if (values[k].contains("720x480")) {

								ResolutionWidthMap[1] = 720;
								ResolutionHeightMap[1] = 480;
								VideoBitRateMap[1] = 5000000;

								if (maxIndex < 1) {
									mSupportResolution[1] = 1;
									maxIndex = 1;
								} else {
									mSupportResolution[1] = 0;
								}
							} else if (values[k].contains("640x480")) {

								ResolutionWidthMap[0] = 640;
								ResolutionHeightMap[0] = 480;
								VideoBitRateMap[0] = 5000000;

								if (maxIndex < 0) {
									mSupportResolution[0] = 1;
									maxIndex = 0;
								} else {
									mSupportResolution[0] = 0;
								}
							}
						}
					}
					break;
				}
			}

			// Without a size list, the 1080p, 720p and 480p profiles are tried from largest down,
			// so only the largest available one gets 1.
			if (!hasResolution) {

				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {

					CamcorderProfile profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_1080P);
					ResolutionWidthMap[3] = profile.videoFrameWidth;
					ResolutionHeightMap[3] = profile.videoFrameHeight;
					VideoBitRateMap[3] = profile.videoBitRate;
					mSupportResolution[3] = 1;
					maxIndex = 3;
				}

				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {

					CamcorderProfile profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_720P);
					ResolutionWidthMap[2] = profile.videoFrameWidth;
					ResolutionHeightMap[2] = profile.videoFrameHeight;
					VideoBitRateMap[2] = profile.videoBitRate;

					if (maxIndex < 2) {
						mSupportResolution[2] = 1;
						maxIndex = 2;
					} else {
						mSupportResolution[2] = 0;
					}
				}

				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {

					CamcorderProfile profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_480P);
					ResolutionWidthMap[1] = profile.videoFrameWidth;
					ResolutionHeightMap[1] = profile.videoFrameHeight;
					VideoBitRateMap[1] = profile.videoBitRate;

					if (maxIndex < 1) {
						mSupportResolution[1] = 1;
						maxIndex = 1;
					} else {
						mSupportResolution[1] = 0;
					}
				}
			}

			// ISO support is worked out only on the first call; slot 0 (auto) starts at 1, the
			// others at 0xFF.
			if (mSupportISO == null) {

				mSupportISO = new byte[] { 0x01, (byte) 0xFF, (byte) 0xFF,
						(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

				for (int i = 0; i < Params.length; i++) {

					currentParam = Params[i].toLowerCase();

					if (currentParam.contains("iso")
							&& currentParam.contains("-values")) {

						index = currentParam.indexOf("=");
						mISOTag = currentParam.substring(0, index);
						mISOTag = mISOTag
								.substring(0, mISOTag.indexOf("-values"));
						values = currentParam.substring(index + 1).split(",");
						if (values.length > 0) {

							for (int k = 0; k < values.length; k++) {

								// Each listed value puts the camera's own string into its ISOMap
								// slot for setISO to send back; auto gets 1, numeric values 0. The
								// tests run in the order shown, so the first matching substring
								// decides the slot.
								if (values[k].contains("auto")) {

									ISOMap[0] = values[k];
									mSupportISO[0] = 1;
								} else if (values[k].contains("100")) {

									ISOMap[1] = values[k];
									mSupportISO[1] = 0;
								} else if (values[k].contains("200")) {

									ISOMap[2] = values[k];
									mSupportISO[2] = 0;
								} else if (values[k].contains("400")) {

									ISOMap[3] = values[k];
									mSupportISO[3] = 0;
								} else if (values[k].contains("800")) {

									ISOMap[4] = values[k];
									mSupportISO[4] = 0;
								} else if (values[k].contains("1600")) {

									ISOMap[5] = values[k];
									mSupportISO[5] = 0;
								}
							}
						}
						break;
					}
				}
			}

			// The FPS table is set once from fixed values, not from the camera.
			if (mSupportFPS == null) {

				mSupportFPS = new byte[] { (byte) 0xFF, (byte) 0xFF,
						(byte) 0xFF, (byte) 0x01, (byte) 0x00 };
			}

			mCamera.setParameters(params);
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();

		} catch (Exception e) {
			mListener.onError();
		}
	}

	/**
	 * Opens the front camera when asked, falling back to the back camera if that throws; any other
	 * value goes straight to Camera.open as a camera id, so a failure there reaches createCamera's
	 * catch.
	 */
	private Camera setCameraOpen(int cameraType) {

		Camera camera = null;
		if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			try {
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			} catch (Exception e) {
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
		} else {
			camera = Camera.open(cameraType);
		}

		return camera;
	}

	/**
	 * Picks the largest-area size that fits within w by h in either orientation, keeping the first
	 * of equal areas; returns null when none fits. With w 1080 and h 1920, 1920x1080 fits turned
	 * sideways.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

		Camera.Size optimalSize = null;

		for (Camera.Size size : sizes) {

			if ((size.width <= w && size.height <= h)
					|| (size.height <= w && size.width <= h)) {

				if (optimalSize != null
						&& size.width * size.height <= optimalSize.width
								* optimalSize.height) {

					continue;
				}
				optimalSize = size;
			}
		}

		return optimalSize;
	}

	/**
	 * Does nothing when no camera is open; clearing mCamera makes createCamera open a fresh one.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void setFPS(int index) {

		// Only stored; the next probe and recording use it, and it changes the preference cache
		// key.
		mVideoQuality.VideoFrameRate = FPSMap[index];
	}

	@Override
	public void setISO(int index) {

		// Stored in mVideoQuality and, when createCamera found an ISO key, applied to the open
		// camera at once; failures there are ignored.
		mVideoQuality.ISO = ISOMap[index];

		try {

			if (mISOTag != null) {
				Camera.Parameters params = mCamera.getParameters();
				params.set(mISOTag, mVideoQuality.ISO);
				mCamera.setParameters(params);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handles MediaRecorder info events; only max-duration-reached is acted on.
	 */
	public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {

		// Recording restarts unless under 10% of internal memory is free.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {

			stopRecording();
			InternalSDCardTool sdCardTool = new InternalSDCardTool();
			if (sdCardTool.getAvailableInternalMemoryRate() < 0.1) {

				mListener.onSizeNotEnough();
			} else {

				startRecording();
			}
		}
	}

	/**
	 * Tags the scanned media entry by updating its TAGS column through the content resolver.
	 */
	public void onScanCompleted(String path, Uri uri) {

		ContentValues values = new ContentValues();
		values.put(Video.Media.TAGS, "MobileClient");
		mContext.getContentResolver().update(uri, values, null, null);
	}

	public void onMediaScannerConnected() {
	}

	/**
	 * Starts tap-to-focus on ACTION_DOWN and always returns false, so the event is not consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Taps within 2000 ms of a recording start or stop are ignored; once a tap gets
			// through the time is 0, so later taps are not throttled.
			if (mLastFocusTime != 0
					&& System.currentTimeMillis() - mLastFocusTime <= 2000)
				return false;

			// A pending message 2 is dropped and reposted 1000 ms after this tap, so only the
			// latest tap's message arrives.
			mTimeHandler.removeMessages(2);

			// A running focus pass is cancelled before new areas are set.
			mCamera.cancelAutoFocus();
			mLastFocusTime = 0;

			// focusRect, in view pixels, is only drawn; the camera gets the areas from
			// calculateTapArea.
			float x = event.getX();
			float y = event.getY();

			// draw touched focus area
			Rect focusRect = new Rect((int) (x - mFocusAreaSize / 2),
					(int) (y - mFocusAreaSize / 2), (int) (x + mFocusAreaSize
							/ 2), (int) (y + mFocusAreaSize / 2));

			Camera.Parameters parameters = mCamera.getParameters();

			if (parameters != null) {

				// set focus area
				Rect focusArea = calculateTapArea(event.getX(), event.getY(),
						1f);
				// The metering area is 1.5 times the focus area; both get the maximum weight of
				// 1000.
				Rect meteringArea = calculateTapArea(event.getX(),
						event.getY(), 1.5f);

				if (parameters.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else if (parameters.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}

				List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
				focusAreas.add(new Camera.Area(focusArea, 1000));

				parameters.setFocusAreas(focusAreas);
				if (mIsMeteringAreaSupported) {
					List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
					meteringAreas.add(new Camera.Area(meteringArea, 1000));
					parameters.setMeteringAreas(meteringAreas);
				}

				mCamera.setParameters(parameters);
				try {
					// If autoFocus throws, the error is ignored and onAutoFocus does not run for
					// this tap; the square is still drawn.
					mCamera.autoFocus(this);
				} catch (Exception e) {
				}
			}

			mDrawingFocusView.setHaveTouch(true, focusRect);
			mDrawingFocusView.invalidate();

			Message msg = new Message();
			msg.what = 2;
			mTimeHandler
					.sendMessageDelayed(msg, 1000);
		}

		return false;
	}

	/**
	 * Maps a view point into the camera's -1000..1000 area space: with a 1000-pixel-wide view, x
	 * 250 gives centerX -500, and size 200 gives left -600, right -400. Right and bottom are built
	 * from the clamped left and top, so at x 0 the area stays 200 wide (-1000 to -800) but at x
	 * 1000 it shrinks to 900..1000.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {

		int areaSize = Float.valueOf(mFocusAreaSize * coefficient).intValue();

		int centerX = (int) (x / mSurfaceView.getWidth() * 2000 - 1000);
		int centerY = (int) (y / mSurfaceView.getHeight() * 2000 - 1000);

		int left = clamp(centerX - areaSize / 2, -1000, 1000);
		int right = clamp(left + areaSize, -1000, 1000);
		int top = clamp(centerY - areaSize / 2, -1000, 1000);
		int bottom = clamp(top + areaSize, -1000, 1000);

		return new Rect(left, top, right, bottom);
	}

	private int clamp(int x, int min, int max) {

		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	/**
	 * After each focus pass the focus mode is reapplied and the focus and metering areas are set
	 * to null, so the camera returns to its default areas until the next tap.
	 */
	public void onAutoFocus(boolean success, Camera camera) {

		Camera.Parameters parameters = mCamera.getParameters();

		if (parameters.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

			// set the focus mode
			parameters
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (parameters.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		parameters.setFocusAreas(null);
		if (mIsMeteringAreaSupported)
			parameters.setMeteringAreas(null);

		mCamera.setParameters(parameters);
	}
}
