package acti.tool.recording;

import acti.tool.listener.RecordingInfoListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.zendeza.connection.Transfer;

/**
 * State and life cycle shared by the camera recorders of push video: the encoder settings, the
 * camera choice, the phone's rotation (sent with every frame), the supported-option tables and the
 * UI-thread handler for recording time, unlock, focus mark and preview transform.
 * <p>
 * Option tables: mSupportResolution slots are 640x480, 720x480, 720P, 1080P, 2160P;
 * mSupportFPS slots are FPSMap; mSupportISO slots are ISOMap. A slot holds 1 for the chosen
 * value, 0 for another value offered, -1 for one not offered.
 */
public abstract class VideoRecordingBase implements IVideoRecording {

	protected Context mContext;
	protected Transfer mTransfer;
	protected RecordingInfoListener mListener;
	protected VideoQuality mVideoQuality;
	protected TimeHandler mTimeHandler;
	protected CameraOrientationEventListener mCameraOrientationEventListener;
	protected SharedPreferences mSettings;

	protected SurfaceView mSurfaceView;
	protected TextureView mTextureView;
	protected Camera mCamera;
	protected DrawingFocusView mDrawingFocusView;

	/** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
	protected int mCameraFrontBack = Camera.CameraInfo.CAMERA_FACING_BACK;
	/** Phone rotation in quarter turns clockwise from its natural position (0..3). */
	protected byte mVideoRotation;
	/** Preview display orientation in degrees for the legacy camera. */
	protected int mDegree;
	protected int mFocusAreaSize;
	protected boolean mIsRecording;
	/** Seconds recorded. */
	protected int mDuration;

	protected byte[] mSupportResolution;
	private boolean mResolutionChosen;
	protected byte[] mSupportFPS;
	protected byte[] mSupportISO;

	protected int[] ResolutionWidthMap = new int[] { 640, 720, 1280, 1920, 3840 };
	protected int[] ResolutionHeightMap = new int[] { 480, 480, 720, 1080, 2160 };
	protected int[] VideoBitRateMap = new int[] { 2000000, 2000000, 4000000, 6000000, 6000000 };
	protected int[] FPSMap = new int[] { 1, 5, 10, 15, 30 };
	protected String[] ISOMap = new String[] { "auto", "100", "200", "400", "800", "1600" };

	@Override
	public void startPreview() {
		mDegree = computeDisplayOrientation();
		if (mCameraOrientationEventListener != null && mCameraOrientationEventListener.canDetectOrientation()) {
			mCameraOrientationEventListener.enable();
		}
	}

	@Override
	public void stopPreview() {
		if (mCameraOrientationEventListener != null) {
			mCameraOrientationEventListener.disable();
		}
		if (mTimeHandler != null) {
			mTimeHandler.removeMessages(2);
			mTimeHandler.removeMessages(3);
		}
	}

	/**
	 * Records at the resolution chosen with setResolution, else at the one marked 1 in
	 * mSupportResolution.
	 */
	@Override
	public void startRecording() {
		mDuration = 0;
		if (!mResolutionChosen && mSupportResolution != null) {
			for (int i = 0; i < mSupportResolution.length; i++) {
				if (mSupportResolution[i] == 1) {
					applyResolution(i);
					break;
				}
			}
		}
	}

	@Override
	public void stopRecording() {
		if (mTimeHandler != null) {
			mTimeHandler.removeMessages(0);
		}
	}

	public void setResolution(int index) {
		applyResolution(index);
		mResolutionChosen = true;
	}

	private void applyResolution(int index) {
		mVideoQuality.ResX = ResolutionWidthMap[index];
		mVideoQuality.ResY = ResolutionHeightMap[index];
		mVideoQuality.VideoEncodingBitRate = VideoBitRateMap[index];
	}

	public void setFPS(int index) {
		mVideoQuality.VideoFrameRate = FPSMap[index];
	}

	public void setISO(int index) {
		mVideoQuality.ISO = ISOMap[index];
	}

	/**
	 * Fits the preview to the display rotation; the legacy camera does this through mDegree.
	 */
	protected void setTransform() {
		mDegree = computeDisplayOrientation();
		if (mCamera != null) {
			try {
				mCamera.setDisplayOrientation(mDegree);
			} catch (RuntimeException ignored) {
			}
		}
	}

	public int getVideoRotation() {
		return mVideoRotation;
	}

	/**
	 * The view that marks where the user tapped to focus; it lies over the preview.
	 */
	public void setDrawingFocusView(DrawingFocusView view) {
		mDrawingFocusView = view;
	}

	private int computeDisplayOrientation() {
		int degrees = 0;
		if (mContext != null) {
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				switch (windowManager.getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				default:
					degrees = 0;
				}
			}
		}
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraFrontBack, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return (360 - (info.orientation + degrees) % 360) % 360;
			}
			return (info.orientation - degrees + 360) % 360;
		} catch (RuntimeException e) {
			return (360 - degrees) % 360;
		}
	}

	/**
	 * Runs on the UI thread. 0: one more second recorded (repeats until removed); 1: recording
	 * switched, unlock the record control; 2: hide the focus mark; 3: the display rotated.
	 */
	protected class TimeHandler extends Handler {

		public TimeHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mDuration++;
				sendEmptyMessageDelayed(0, 1000);
				break;
			case 1:
				if (mListener != null) {
					mListener.onRecordingUnlock();
				}
				break;
			case 2:
				if (mDrawingFocusView != null) {
					mDrawingFocusView.setHaveTouch(false, null);
					mDrawingFocusView.invalidate();
				}
				break;
			case 3:
				setTransform();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Follows the phone's rotation into mVideoRotation (nearest quarter turn).
	 */
	protected class CameraOrientationEventListener extends OrientationEventListener {

		public CameraOrientationEventListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			mVideoRotation = (byte) (((orientation + 45) / 90) % 4);
		}
	}

	/**
	 * Draws the square the user tapped to focus on, until it is cleared.
	 */
	public static class DrawingFocusView extends View {
		private final Paint mPaint;
		private boolean mHaveTouch;
		private Rect mTouchArea;

		public DrawingFocusView(Context context) {
			super(context);
			mPaint = new Paint();
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
		}

		public void setHaveTouch(boolean haveTouch, Rect touchArea) {
			mHaveTouch = haveTouch;
			mTouchArea = touchArea;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mHaveTouch && mTouchArea != null) {
				canvas.drawRect(mTouchArea, mPaint);
			}
		}
	}
}
