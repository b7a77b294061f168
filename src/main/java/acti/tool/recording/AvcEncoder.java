package acti.tool.recording;

import acti.data.struct.Frame;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.zendeza.connection.Transfer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps an H.264 MediaCodec encoder. A background thread drains its output and pushes each frame
 * to mTransfer, with B2_Header_Length bytes kept free at the front.
 */
public class AvcEncoder {

    /**
     * Every outgoing frame starts with this many bytes that this class leaves as zero, followed by
     * the NAL data.
     */
    final private int B2_Header_Length = 44;

    private MediaCodec mediaCodec;
    private boolean mIsStart;
    int m_width;
    int m_height;
    private byte[] mPPS_SPS;

    protected Transfer mTransfer;
    private Surface mSurface;

    private VideoRecordingBase mVideoRecording;
    private byte bFrameRate;

    public AvcEncoder(int width, int height, int frame_rate, int bitrate, Transfer transfer, VideoRecordingBase videoRecording, boolean isSurface) {

        m_width  = width;
        m_height = height;
        mTransfer = transfer;
        mVideoRecording= videoRecording;
        // The cast keeps only the low 8 bits, so frame rates above 127 become negative.
        bFrameRate = (byte)frame_rate;
        try {
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
        if( isSurface )
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        else
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

        // This asks the encoder for one key frame per second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mIsStart = false;

        // createInputSurface is only valid after configure and before start, so these three calls
        // must keep this order.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (isSurface) {
            mSurface = mediaCodec.createInputSurface();
        }
        mediaCodec.start();
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * This only clears the flag. The encoder thread sees it on its next pass, then stops and
     * releases the codec, so the codec cannot be used again.
     */
    public void close() {
        mIsStart = false;
    }

    /**
     * Each call starts a new drain thread on the same codec.
     */
    public void start() {
        mIsStart = true;
        EncodeThread encodeThread = new EncodeThread();
        encodeThread.start();
    }

    public void offerEncoder(byte[] input) {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        // A timeout of -1 blocks the caller until the encoder frees an input buffer. The input
        // must fit in that buffer, and every frame is queued with presentation time 0.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(input);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
        }
    }

    private class EncodeThread extends Thread {

        @Override
        public void run() {

            ByteBuffer[] outputBuffers  = mediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo info  = new MediaCodec.BufferInfo();

            while(mIsStart) {
                // A timeout of 0 polls without waiting, so this loop spins. Negative status codes
                // fall through and are ignored.
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 0);

                if(outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];


                    Frame frame = new Frame();
                    frame.frameRate = bFrameRate;

                    byte[] outData = null;
                    int nSize = 0;

                    if (outputBuffer.limit() >= 4) {
                        // Nothing is pushed until the codec config (SPS/PPS) has been stored by
                        // the branch below.
                        if (mPPS_SPS != null) {
                            // After a 4-byte 00 00 00 01 start code, byte 4 is the NAL header. Its
                            // low 5 bits give the type: 5 is IDR, 7 is SPS, 8 is PPS. For example,
                            // 0x65 & 0x1F = 5.
                            byte nal_unit_type = outputBuffer.get(4);

                            if (nal_unit_type == 0x65 ||
                                    (nal_unit_type & 0x1F) == 0x05) {//Key Frame

                                frame.isSpecialFrame = true;
                                // Key frame layout is header gap, then stored SPS/PPS, then frame
                                // data. With 30 config bytes and 5000 frame bytes the size is 44 +
                                // 30 + 5000 = 5074.
                                nSize = B2_Header_Length + mPPS_SPS.length + info.size;
                                outData = new byte[nSize];
                                System.arraycopy(mPPS_SPS, 0, outData, B2_Header_Length,mPPS_SPS.length);
                                outputBuffer.get(outData, (B2_Header_Length+ mPPS_SPS.length), info.size);
                            } else if (nal_unit_type == 0x67 ||
                                    nal_unit_type == 0x68 ||
                                    (nal_unit_type & 0x1F) == 0x07 ||
                                    (nal_unit_type & 0x1F) == 0x08) {
                                //SPS or PPS: not sent
                            } else {
                                //Normal P or B frames
                                frame.isSpecialFrame = false;
                                // A 1200-byte P frame gives 44 + 1200 = 1244 bytes.
                                nSize = B2_Header_Length + info.size;
                                outData = new byte[nSize];
                                outputBuffer.get(outData, B2_Header_Length, info.size);
                            }
                            // nSize stays 0 for SPS/PPS units, so they are never pushed on their
                            // own.
                            if (nSize > 0) {
                                frame.length = nSize;
                                frame.type = 1;
                                frame.data = outData;

                                // For the front camera, rotation codes 1 and 3 are swapped. All
                                // other codes pass through unchanged.
                                int rotation = mVideoRecording.getVideoRotation();
                                if(mVideoRecording.mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    if(rotation == 1) {
                                        rotation = 3;
                                    }
                                    else if(rotation == 3) {
                                        rotation = 1;
                                    }
                                }

                                frame.videoRotation = (byte) rotation;
                                mTransfer.push(frame, true);
                            }
                        } else if (outputBuffer.get(0) == 0 && outputBuffer.get(1) == 0 &&
                                outputBuffer.get(2) == 0 && outputBuffer.get(3) == 1) { //PPS and SPS
                            // The first output that begins with a start code while no config is
                            // stored is kept. It is then prepended to every later key frame.
                            mPPS_SPS = new byte[info.size];
                            outputBuffer.get(mPPS_SPS);
                        }
                    }

                    // Every dequeued buffer must be released, including skipped ones, or the codec
                    // runs out of output buffers.
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception ignored) { }
        }
    }
}
