/*
 * Runs video preview and recording through the camera2 API for a TextureView, as the
 * Lollipop-and-later variant of VideoRecordingBase. startPreview picks a preview size, fills the
 * base class's resolution, frame-rate and ISO tables once, and opens the camera. Once the device
 * opens, createBuilder builds a capture request and session, and updatePreview starts the
 * repeating request. startRecording and stopRecording flip mIsRecording and call createBuilder
 * again, so the session gains or loses the AvcEncoder input surface. Touches on the view send
 * autofocus regions through the same shared builder, and numbered messages to mTimeHandler handle
 * timing and transform updates.
 */
package acti.tool.recording;

import acti.com.util.JUtil;
import acti.tool.listener.RecordingInfoListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.zendeza.connection.Transfer;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoRecording_API21 extends VideoRecordingBase implements View.OnTouchListener
{

    /**
     * Shared request template: createBuilder replaces it for each session, and setISO and onTouch
     * write into it afterwards.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private Surface mPreviewSurface;
    /**
     * Largest camera output size that fits the view; used as the texture buffer size when not
     * recording and as the limit when checking which recording resolutions fit.
     */
    private Size mPreviewSize;
    private CameraDevice mCameraDevice;
    private AvcEncoder mAvcEncoder;
    private CameraCaptureSession mPreviewSession;
    /**
     * Holds the sensor active-array rectangle from startPreview; onTouch maps touches into it and
     * clamps focus boxes to it.
     */
    private Rect mFocusAreaRect;
    /**
     * Starts at -1, which matches no Surface rotation constant, so the first capture callback
     * always counts as a rotation change.
     */
    private int mLastDisplayRotation;
    private WindowManager mWindowManager;
    /**
     * Created lazily in updatePreview and quit in stopPreview; capture callbacks run on its
     * looper.
     */
    private HandlerThread mBackgroundThread;

    /**
     * Only stores collaborators and prepares state; the camera is not opened until startPreview.
     */
    public VideoRecording_API21(Context context, TextureView textureView, Transfer transfer, RecordingInfoListener recordingInfoListener)
    {
        mContext = context;
        mTextureView = textureView;
        mListener = recordingInfoListener;
        mTransfer = transfer;

        mSettings = mContext.getSharedPreferences("Acti_H264_SPS_And_PPS_Info", Context.MODE_PRIVATE);

        mVideoQuality = new VideoQuality();
        // SURFACE as the source means frames come from a Surface fed by the camera session, here
        // the AvcEncoder input surface.
        mVideoQuality.VideoSource = MediaRecorder.VideoSource.SURFACE;
        mVideoQuality.OutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
        mVideoQuality.VideoEncoder = MediaRecorder.VideoEncoder.H264;

        mCameraOrientationEventListener = new CameraOrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL);
        mTimeHandler = new TimeHandler();

        mLastDisplayRotation = -1;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mTextureView.setOnTouchListener(this);

        // Focus box side in pixels: 100 dp converted for the screen density, capped at 200, so on
        // a density-3 screen 300 becomes 200.
        mFocusAreaSize = JUtil.dip2px(mContext, 100f);
        if (mFocusAreaSize > 200)
            mFocusAreaSize = 200;
    }

    /**
     * The chosen ISO value is stored even when it cannot be applied yet; it reaches the camera
     * only on a later request built from mPreviewBuilder.
     */
    @Override
    public void setISO(int position) {
        mVideoQuality.ISO = ISOMap[position];

        // Slot 0 is the entry that mSupportISO always marks as supported, and it leaves
        // SENSOR_SENSITIVITY untouched.
        if (position == 0 || mPreviewBuilder == null || mVideoQuality.ISO == null)
            return;

        mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.valueOf(mVideoQuality.ISO));
    }

    /**
     * Any exception during camera lookup or table setup is reported once through
     * mListener.onError.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void startPreview() {
        super.startPreview();

        try
        {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // mCameraFrontBack is used directly as an index into the system camera id list.
            String cameraId = manager.getCameraIdList()[mCameraFrontBack];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Cleared so the scan below starts fresh; if no output size fits the view it stays
            // null.
            mPreviewSize = null;
            int width = mTextureView.getWidth();
            int height = mTextureView.getHeight();

            // Pick the largest output size that fits the view in either orientation
            boolean has720x480 = false;
            boolean has640x480 = false;
            // A size fits if it fits the view as is or turned a quarter turn; for a 1080x1920
            // view, 1920x1080 fits the second way, and the largest-area fit wins.
            for (int index = 0; index < map.getOutputSizes(SurfaceTexture.class).length; index++)
            {
                if (map.getOutputSizes(SurfaceTexture.class)[index].getWidth() <= width && map.getOutputSizes(SurfaceTexture.class)[index].getHeight() <= height
                        || map.getOutputSizes(SurfaceTexture.class)[index].getHeight() <= width && map.getOutputSizes(SurfaceTexture.class)[index].getWidth() <= height)
                {
                    if (mPreviewSize == null)
                        mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[index];
                    else
                    {
                        int area = mPreviewSize.getWidth() * mPreviewSize.getHeight();
                        int newArea = map.getOutputSizes(SurfaceTexture.class)[index].getWidth()* map.getOutputSizes(SurfaceTexture.class)[index].getHeight();
                        if (newArea > area)
                            mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[index];
                    }
                }

                // Records whether the two 480-line sizes exist, for the 480P slots below.
                if (map.getOutputSizes(SurfaceTexture.class)[index].getWidth() == 640 && map.getOutputSizes(SurfaceTexture.class)[index].getHeight() == 480)
                    has640x480 = true;
                else if (map.getOutputSizes(SurfaceTexture.class)[index].getWidth() == 720 && map.getOutputSizes(SurfaceTexture.class)[index].getHeight() == 480)
                    has720x480 = true;
            }

            mFocusAreaRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Computed only on the first call; later calls reuse the cached table even if the
            // preview size has changed.
            if (mSupportResolution == null)
            {
                // Slots 0 to 4 stand for 640x480, 720x480, 720P, 1080P and 2160P. -1 means
                // unavailable or too big, 1 means the largest size that fits, and 0 means a
                // smaller size that also fits.
                mSupportResolution = new byte[]{-1, -1, -1, -1, -1};
                int maxIndex = -1;

                // Profiles are checked from largest to smallest, so the first one that fits takes
                // the 1 and maxIndex blocks the rest. With a 1920x1080 preview, 2160P stays -1,
                // 1080P gets 1, and 720P and the 480 sizes get 0.
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P))
                {
                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
                    ResolutionWidthMap[4] = profile.videoFrameWidth;
                    ResolutionHeightMap[4] = profile.videoFrameHeight;
                    VideoBitRateMap[4] = 6 * 1000000;

                    if (profile.videoFrameWidth <= mPreviewSize.getWidth() && profile.videoFrameHeight <= mPreviewSize.getHeight())
                    {
                        mSupportResolution[4] = 1;
                        maxIndex = 4;
                    }
                }

                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
                {
                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    ResolutionWidthMap[3] = profile.videoFrameWidth;
                    ResolutionHeightMap[3] = profile.videoFrameHeight;
                    VideoBitRateMap[3] = 6 * 1000000;

                    if (profile.videoFrameWidth <= mPreviewSize.getWidth() && profile.videoFrameHeight <= mPreviewSize.getHeight())
                    {
                        if (maxIndex < 3)
                        {
                            mSupportResolution[3] = 1;
                            maxIndex = 3;
                        }
                        else
                            mSupportResolution[3] = 0;
                    }
                }

                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
                {
                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    ResolutionWidthMap[2] = profile.videoFrameWidth;
                    ResolutionHeightMap[2] = profile.videoFrameHeight;
                    VideoBitRateMap[2] = 4 * 1000000;

                    if (profile.videoFrameWidth <= mPreviewSize.getWidth() && profile.videoFrameHeight <= mPreviewSize.getHeight())
                    {
                        if (maxIndex < 2)
                        {
                            mSupportResolution[2] = 1;
                            maxIndex = 2;
                        }
                        else
                            mSupportResolution[2] = 0;
                    }
                }

                // Both 480-line slots depend on the 480P profile, but their sizes come from the
                // output sizes seen above, not from the profile.
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                {
                    if (has720x480)
                    {
                        ResolutionWidthMap[1] = 720;
                        ResolutionHeightMap[1] = 480;
                        VideoBitRateMap[1] = 2 * 1000000;

                        if (ResolutionWidthMap[1] <= mPreviewSize.getWidth() && ResolutionHeightMap[1] <= mPreviewSize.getHeight())
                        {
                            if (maxIndex < 1)
                            {
                                mSupportResolution[1] = 1;
                                maxIndex = 1;
                            }
                            else
                                mSupportResolution[1] = 0;
                        }
                    }

                    if (has640x480)
                    {
                        ResolutionWidthMap[0] = 640;
                        ResolutionHeightMap[0] = 480;
                        VideoBitRateMap[0] = 2 * 1000000;

                        // maxIndex is not updated here because no smaller slot follows.
                        if (ResolutionWidthMap[0] <= mPreviewSize.getWidth() && ResolutionHeightMap[0] <= mPreviewSize.getHeight())
                        {
                            if (maxIndex < 0)
                                mSupportResolution[0] = 1;
                            else
                                mSupportResolution[0] = 0;
                        }
                    }
                }
            }

            // Fixed pattern set without reading any camera characteristic.
            if (mSupportFPS == null)
                mSupportFPS = new byte[]{-1, -1, -1, 1, 0};

            if (mSupportISO == null)
            {
                // Slot 0 is always marked supported; slots 1 to 5 stand for ISO 100, 200, 400, 800
                // and 1600 and are set only when the sensor sensitivity range contains them. A
                // null range leaves only slot 0.
                mSupportISO = new byte[]{1, -1, -1, -1, -1, -1};
                Range<Integer> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

                if (range != null)
                {
                    if (range.contains(100))
                        mSupportISO[1] = 1;
                    if (range.contains(200))
                        mSupportISO[2] = 1;
                    if (range.contains(400))
                        mSupportISO[3] = 1;
                    if (range.contains(800))
                        mSupportISO[4] = 1;
                    if (range.contains(1600))
                        mSupportISO[5] = 1;
                }
            }

            // With a null handler, camera2 delivers these callbacks on the calling thread's
            // looper. onOpened continues setup in createBuilder, and a disconnect or error closes
            // the device and clears mCameraDevice so later steps skip it.
            manager.openCamera(cameraId, new CameraDevice.StateCallback()
            {
                @Override
                public void onOpened(@NonNull CameraDevice camera)
                {
                    mCameraDevice = camera;
                    createBuilder();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice cameraDevice)
                {
                    cameraDevice.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice cameraDevice, int i) {
                    cameraDevice.close();
                    mCameraDevice = null;
                }
            }, null);
        }
        catch (Exception exception)
        {
            mListener.onError();
        }
    }

    /**
     * Counter-rotates the view by the last seen display rotation; ROTATION_0 and the initial -1
     * fall through to the identity matrix.
     */
    @Override
    protected void setTransform() {
        Matrix matrix = new Matrix();

        switch (mLastDisplayRotation)
        {
            case Surface.ROTATION_90:
            {
                float centerX = (float) (mTextureView.getWidth() / 2.0);
                float centerY = (float) (mTextureView.getHeight() / 2.0);
                float scaleX = (float) ((mTextureView.getWidth() * 1.0) /mTextureView.getHeight());
                float scaleY = (float) ((mTextureView.getHeight() * 1.0) / mTextureView.getWidth());

                matrix.postRotate(270, centerX, centerY);
                // After a quarter turn the content's width and height swap, so scaling by w/h and
                // h/w restores the view's extents. For a 1920x1080 view, scaleX is about 1.778 and
                // scaleY is 0.5625. Rotations not listed get the identity matrix.
                matrix.postScale(scaleX, scaleY, centerX, centerY);
            }
                break;
            case Surface.ROTATION_180:
            {
                // Integer division here truncates the centre, so a 1081-pixel-wide view pivots at
                // 540 rather than 540.5.
                matrix.postRotate(180, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
            }
                break;
            case Surface.ROTATION_270:
            {
                float centerX = (float) (mTextureView.getWidth() / 2.0);
                float centerY = (float) (mTextureView.getHeight() / 2.0);
                float scaleX = (float) ((mTextureView.getWidth() * 1.0) /mTextureView.getHeight());
                float scaleY = (float) ((mTextureView.getHeight() * 1.0) / mTextureView.getWidth());

                matrix.postRotate(90, centerX, centerY);
                matrix.postScale(scaleX, scaleY, centerX, centerY);
            }
                break;
        }

        mTextureView.setTransform(matrix);
    }

    /**
     * Called when the camera opens and on each recording start or stop. It returns silently if the
     * device is closed or the texture is not ready, so no session is made in that case.
     */
    private void createBuilder()
    {
        if (mCameraDevice == null || !mTextureView.isAvailable())
            return;

        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null)
            return;

        stopCaptureRequest();

        // While recording, the preview buffer matches the encoder resolution; otherwise it uses
        // the preview size chosen in startPreview.
        if (mIsRecording)
            texture.setDefaultBufferSize(mVideoQuality.ResX, mVideoQuality.ResY);
        else
        {
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }

        mPreviewSurface = new Surface(texture);
        List<Surface> surfaceList = new ArrayList<>();

        // Every target added to the request must also be in the session's surface list, so the
        // encoder surface is added to both only while recording.
        if (mIsRecording)
            surfaceList.add(mAvcEncoder.getSurface());

        surfaceList.add(mPreviewSurface);

        try
        {
            // A fresh builder replaces the old one, so ISO and focus settings made on the previous
            // builder are not carried over.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            if (mIsRecording)
                mPreviewBuilder.addTarget(mAvcEncoder.getSurface());

            mPreviewBuilder.addTarget(mPreviewSurface);
            // camera2 closes any earlier session of this device when a new one is created. The
            // repeating request starts only from onConfigured.
            mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mPreviewSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    mListener.onError();
                }
            }, null);
        }
        catch (Exception exception)
        {
            mListener.onError();
        }
    }

    /**
     * The background thread is made once and reused, while a new Handler on its looper is made for
     * each call.
     */
    private void updatePreview() {
        if (null == mCameraDevice)
            return;

        if (mBackgroundThread == null)
        {
            mBackgroundThread = new HandlerThread("CameraPreview");
            mBackgroundThread.start();
        }
        Handler backgroundHandler = new Handler(mBackgroundThread.getLooper());

        try {
            // build() snapshots the builder, so later changes such as setISO apply only once
            // another request is built. onCaptureStarted runs on the background thread, and
            // message 3 passes the work to mTimeHandler.
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                    // Ask the handler to re-apply the view transform when the display rotation changes
                    int rotation = mWindowManager.getDefaultDisplay().getRotation();
                    if (rotation != mLastDisplayRotation)
                    {
                        mLastDisplayRotation = rotation;

                        Message message = new Message();
                        message.what = 3;
                        mTimeHandler.sendMessage(message);
                    }
                }
            }, backgroundHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Only removes targets from the builder; requests already built and running are not changed by
     * this.
     */
    private void stopCaptureRequest()
    {
        if (mPreviewBuilder != null)
        {
            mPreviewBuilder.removeTarget(mPreviewSurface);

            if (mAvcEncoder != null)
                mPreviewBuilder.removeTarget(mAvcEncoder.getSurface());
        }
    }

    /**
     * Order: targets are detached, then the device is closed, the background thread is quit, and
     * the base class cleans up last.
     */
    @Override
    public void stopPreview() {
        stopCaptureRequest();

        if (mCameraDevice != null)
            mCameraDevice.close();

        if (mBackgroundThread != null)
        {
            // quitSafely lets messages already due finish first, and clearing the field lets the
            // next updatePreview make a new thread.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
        }

        super.stopPreview();
    }

    /**
     * The work sits between onRecordingLock and onRecordingUnlock.
     */
    @Override
    public void startRecording() {
        super.startRecording();

        mDuration = 0;
        mListener.onRecordingLock();
        // The flag is set and the encoder started before createBuilder, so the new session
        // includes the encoder's input surface.
        mIsRecording = true;
        mAvcEncoder = new AvcEncoder(mVideoQuality.ResX, mVideoQuality.ResY, mVideoQuality.VideoFrameRate, mVideoQuality.VideoEncodingBitRate, mTransfer, this, true);
        mAvcEncoder.start();
        createBuilder();

        // Message 0 goes to the TimeHandler after mDuration is reset to 0; stopRecording removes
        // pending message 0.
        Message message = new Message();
        message.what = 0;
        mTimeHandler.sendMessage(message);

        mListener.onRecordingUnlock();
    }

    /**
     * Expects an encoder made by startRecording; mAvcEncoder is dereferenced without a null check.
     */
    @Override
    public void stopRecording() {
        super.stopRecording();

        mListener.onRecordingLock();

        if (mTimeHandler != null)
            mTimeHandler.removeMessages(0);

        // The session is rebuilt without the encoder surface before the encoder is closed and
        // dropped.
        mIsRecording = false;
        createBuilder();
        mAvcEncoder.close();
        mAvcEncoder = null;

        mListener.onRecordingUnlock();
    }

    /**
     * Only ACTION_DOWN is handled, and false is returned so the event is not consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Drops the delayed message 2 from an earlier touch, so only the latest touch's
            // message is pending.
            mTimeHandler.removeMessages(2);

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            // This box is in view pixels and only drives the on-screen focus indicator.
            Rect focusRect = new Rect((int) (x - (float) (mFocusAreaSize / 2)), (int) (y - (float) (mFocusAreaSize / 2)), (int) (x + (float) (mFocusAreaSize / 2)), (int) (y + (float) (mFocusAreaSize / 2)));
            mDrawingFocusView.setHaveTouch(true, focusRect);
            mDrawingFocusView.invalidate();

            int areaWidth = mFocusAreaRect.right - mFocusAreaRect.left;
            int areaHeight = mFocusAreaRect.bottom - mFocusAreaRect.top;

            // Map the touch point from view coordinates to sensor active-array coordinates
            int realX = (int) ((motionEvent.getX() / (float) mTextureView.getWidth() * areaWidth) + mFocusAreaRect.left);
            int realY = (int) ((motionEvent.getY() / (float) mTextureView.getHeight() * areaHeight) + mFocusAreaRect.top);

            // A touch at the centre of a 1080-wide view over a 0..4000 active array maps to realX
            // 2000. Right and bottom are clamped after left and top, so near an edge the box
            // shrinks: realX 3990 with size 200 gives 3890..4000.
            int left = clamp(realX - mFocusAreaSize / 2, mFocusAreaRect.left, mFocusAreaRect.right);
            int right = clamp(left + mFocusAreaSize, mFocusAreaRect.left, mFocusAreaRect.right);
            int top = clamp(realY - mFocusAreaSize / 2, mFocusAreaRect.top, mFocusAreaRect.bottom);
            int bottom = clamp(top + mFocusAreaSize, mFocusAreaRect.top, mFocusAreaRect.bottom);

            Rect touchRect = new Rect(left, top, right, bottom);
            // The weight is 1.5 times the box size, 300 for a 200-pixel box, inside camera2's
            // 0..1000 weight range.
            MeteringRectangle[] meteringRectangle = new MeteringRectangle[]{new MeteringRectangle(touchRect, (int)(mFocusAreaSize * 1.5f))};

            // Before API 23 the permission is granted at install, so no check is made.
            if (mPreviewBuilder != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
            {
                // Any running focus scan is cancelled before the new region is set and a new scan
                // starts. The cancel is sent at once as a single request; the region and start
                // change only the builder, so they take effect once a request is built from it.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                if (mPreviewSession != null)
                {
                    try
                    {
                        mPreviewSession.capture(mPreviewBuilder.build(), null, null);
                    }
                    catch (Exception e)
                    {
                        Log.e("VideoRecording_API21", "focus cancel failed", e);
                    }
                }
                // These settings stay in the builder until another request is built from it.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangle);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                Message message = new Message();
                message.what = 2;
                // Message 2 is sent one second after the touch; a newer touch cancels it above.
                mTimeHandler.sendMessageDelayed(message, 1000l);
            }
        }

        return false;
    }

    /**
     * Limits x to the inclusive range min to max and expects min not to be greater than max.
     */
    private int clamp(int x, int min, int max)
    {
        if (x < min)
            return min;
        else if (x > max)
            return max;
        else
            return x;
    }

}
