package acti.tool.recording;

import acti.data.struct.DataManager;
import acti.data.struct.Frame;
import acti.data.struct.ProductInfo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zendeza.connection.Transfer;

/**
 * Captures mono 16-bit PCM from the microphone and pushes fixed-size frames to mTransfer.
 */
public class PCMRecording {

    private AudioRecord mAudioRecord;


    private volatile boolean mIsRunning;
    private boolean mIsAddB2Head;
    private boolean mIsRecording;

    private Transfer mTransfer;

    private int mBufferSize;
    private int mInitSize;

    private int mSampleRate;

    private int mChannelConfig;
    private int mAudioFormat;
    /**
     * In header mode the first 28 bytes of each frame are reserved, and audio is read in after
     * them.
     */
    final private int Audio_B2_Head_Length = 28;

    private RecordingTheead mRecordingTheead;

    private final int [] sampleRates   = {8000, 11025, 22050, 44100};

    public PCMRecording(Transfer transfer, boolean isAddB2Head) {

        mIsAddB2Head = isAddB2Head;
        mIsRecording = true;

        mTransfer = transfer;
        mChannelConfig = AudioFormat.CHANNEL_IN_MONO;    //the channel
        mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;   //record bits

        // Rates are tried in ascending order and the first that initializes is kept. If none does,
        // the last rate and its uninitialized AudioRecord remain.
        for (int i = 0; i < sampleRates.length; i++)
        {
            mSampleRate =  sampleRates[i];

            mInitSize = AudioRecord.getMinBufferSize (mSampleRate, mChannelConfig, mAudioFormat);
            if (mIsAddB2Head) {
                // At 8000 Hz mono 16-bit, 1024 bytes holds 64 ms of audio and 4000 bytes holds 250
                // ms.
                mBufferSize = 1024;
            } else {
                ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
                if(( serverType == ProductInfo.ServerType.Onvif)) {
                    mBufferSize = 1024;
                } else {
                    mBufferSize = 4000;
                }
            }

            // The AudioRecord buffer is never smaller than one frame. This also covers a negative
            // error code from getMinBufferSize.
            if (mInitSize < mBufferSize) {
                mInitSize = mBufferSize;
            }

            mAudioRecord = new AudioRecord (MediaRecorder.AudioSource.MIC, mSampleRate, mChannelConfig, mAudioFormat, mInitSize);

            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                break ;
            }
        }
    }

    /**
     * Passing false pauses pushing while the thread keeps looping.
     */
    public void setPCMRecording(boolean on) {
        mIsRecording = on;
    }

    public void startRecording() {

        if (mAudioRecord == null) {
            mAudioRecord = new AudioRecord (MediaRecorder.AudioSource.MIC,
                    mSampleRate, mChannelConfig, mAudioFormat, mInitSize );
        }

        mIsRunning = true;
        mRecordingTheead = new RecordingTheead();
        mRecordingTheead.start();
    }

    public void stopRecording() {
        // join waits for the thread to stop and release the AudioRecord. A later startRecording
        // then builds a new one because the field is null.
        mIsRunning = false;
        try {
            if (mRecordingTheead != null)
                mRecordingTheead.join();
        } catch (InterruptedException e) {

        }
    }

    public boolean isRecording() {

        return mIsRecording;
    }

    private class RecordingTheead extends Thread {

        @Override
        public void run() {
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        mSampleRate, mChannelConfig, mAudioFormat, mInitSize );
            }
            mAudioRecord.startRecording();

            while(mIsRunning) {
                if (mIsRecording) {
                    Frame frame    = new Frame();

                    // Each pushed frame gets its own array.
                    frame.data  = new byte [mBufferSize];
                    frame.type  = 100;

                    if (!mIsAddB2Head) {
                        frame.length= mAudioRecord.read (frame.data, 0, mBufferSize);
                    } else {
                        // With a 1024-byte buffer, up to 996 audio bytes land at offset 28. A full
                        // read gives a length of 1024.
                        int isize = mAudioRecord.read(frame.data, Audio_B2_Head_Length, mBufferSize - Audio_B2_Head_Length);

                        frame.length = isize > 0 ? isize + Audio_B2_Head_Length : isize;


                    }

                    // Frames carrying an error code or a zero length are dropped.
                    if ((frame.length > 0)
                            ) {
                        mTransfer.push(frame, mIsAddB2Head);
                    }
                }
            }

            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
