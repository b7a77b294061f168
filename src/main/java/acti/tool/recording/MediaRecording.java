package acti.tool.recording;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records camera video and microphone audio to an MPEG-2 transport stream through MediaRecorder. The
 * recorder writes into a pipe, and this thread reads the bytes back.
 */
public class MediaRecording {

    private MediaRecorder mRecorder;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;

    private RecordingThread mRecordingThread;

    public MediaRecording(SurfaceView surfaceView) {
        mSurfaceHolder = surfaceView.getHolder();
    }

    private class RecordingThread extends Thread {

        @Override
        public void run() {
            ParcelFileDescriptor readSide = null;
            ParcelFileDescriptor writeSide = null;
            try {

                CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

                synchronized (MediaRecording.this) {
                    if (mRecordingThread != RecordingThread.this) {
                        return;
                    }
                    if (mCamera == null) {
                        mCamera = Camera.open();
                    }

                    // The camera must be unlocked before setCamera so that MediaRecorder can use it.
                    mCamera.unlock();

                    if(mRecorder == null) {
                        mRecorder = new MediaRecorder();
                    } else {
                        // reset returns an existing recorder to its idle state so it can be configured
                        // again.
                        mRecorder.reset();
                    }
                    mRecorder.setCamera(mCamera);
                    // MediaRecorder requires this order: sources first, then output format, then size,
                    // rate and encoders.
                    mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    // A pipe cannot seek, so MPEG-4 (whose headers are written back at the end) cannot be
                    // finished there; a transport stream is written straight through.
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
                    mRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                    mRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                    mRecorder.setVideoFrameRate(profile.videoFrameRate);
                    mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createReliablePipe();
                    readSide = new ParcelFileDescriptor(pfds[0]);

                    writeSide = new ParcelFileDescriptor(pfds[1]);

                    mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
                    mRecorder.setOutputFile(writeSide.getFileDescriptor());

                    mRecorder.prepare();
                    // The recorder holds its own copy of the write side, so read ends when it stops.
                    writeSide.close();
                    mRecorder.start();
                }


                FileInputStream fis = new FileInputStream(readSide.getFileDescriptor());
                DataInputStream dataIs = new DataInputStream(fis);

                int ch ;
                // read returns -1 only at end of stream, so this thread blocks here while
                // recording.
                while ((ch = dataIs.read()) != -1){
                    System.out.println(ch);
                }

                System.out.println(ch);
            } catch (Exception e) {
                System.out.println("error");
                e.printStackTrace();
                synchronized (MediaRecording.this) {
                    if (mRecordingThread == RecordingThread.this) {
                        stopRecording();
                    }
                }
            } finally {
                closeQuietly(writeSide);
                closeQuietly(readSide);
            }
        }
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null) {
            return;
        }
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startRecording() {
        mRecordingThread = new RecordingThread();
        mRecordingThread.start();
    }

    public synchronized void stopRecording() {
        mRecordingThread = null;
        if(mRecorder != null) {
            // The error listener and preview are detached before stop.
            mRecorder.setOnErrorListener(null);
            mRecorder.setPreviewDisplay(null);
            try {
                // stop throws if too little data was recorded. The exception is swallowed so that
                // release still runs.
                mRecorder.stop();
            } catch (Exception e) {

            }
            mRecorder.release();
            mRecorder = null;
        }

        if(mCamera != null) {
            // lock takes the camera back from the recorder before it is released.
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
    }
}
