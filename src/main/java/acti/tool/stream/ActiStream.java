/*
 * Declares the Java side of a native streaming library through JNI, where every method is native
 * and runs in the libraries the static block loads. The init methods, such as initTCP20Preview or
 * initRTSPPreview, return a ByteBuffer, and most other methods take a ByteBuffer argument, so the
 * caller keeps that buffer and passes it back on each later call. The static constants give names
 * to the byte and int values used with these calls.
 */
package acti.tool.stream;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ActiStream {

	/**
	 * JNI binds each native method by package, class and method name. Renaming a method here,
	 * including odd capitalisation such as SendOnvifAudioData, or moving the class breaks that
	 * link, and the call then throws UnsatisfiedLinkError.
	 */
	public native ByteBuffer initTCP20Preview(String ip, String id, String pwd, int port, long size, long queue, long res, short br, byte protocol);
	
	public native ByteBuffer initCameraAudioTalkTransfer(String ip, String id, String pwd, long size, short port);
	
	public native ByteBuffer initAudioTalkTransfer(String ip, String id, String pwd, String path, long size, short port, long queue);
	
	public native ByteBuffer initOnvifAudioTalkTransfer(String ip, String user, String password, String path, long size, short port);

	public native boolean SendOnvifAudioData(ByteBuffer obj, int audioTyp, byte[] dat, long pts);
	
	public native boolean sendAudioTalkData(ByteBuffer obj, byte[] dat, long pts);
	
	public native ByteBuffer initHttpPreview(String ip, String id, String pwd, String path, long size, short br, boolean isPost, long queue);
	public native ByteBuffer initRTSPPreview(String ip, String id, String pwd, long size, long queue, byte ver, short br, String path, byte streamID);
	public native ByteBuffer initRTMPPreview(short br);
	public native ByteBuffer initPushVideoTransfer(String ip, String id, String pwd, String path, long size, short port, long queue);
	public native boolean sendPushVideoData(ByteBuffer obj, int audioTyp, byte[] dat, long pts,byte width,byte height, boolean isKeyFrame);
	public native void setRTSPPlayFileName(ByteBuffer obj,String playFile);
	public native void setRTSPPlayrate(ByteBuffer obj,String playrate);
	public native int initCodec(ByteBuffer obj);
	public native int initExport(ByteBuffer obj, long Size);
	public native int openExportFile(ByteBuffer obj, String filename);
	public native boolean connect(ByteBuffer obj);
	public native boolean startStreaming(ByteBuffer obj);
	public native void stopStreaming(ByteBuffer obj);
	public native void disconnect(ByteBuffer obj);
	public native void codecRelease(ByteBuffer obj);
	public native void audioCodecRelease(ByteBuffer obj);
	public native int closeExportFile(ByteBuffer obj);
	public native void exit(ByteBuffer obj);
	public native boolean setParam(ByteBuffer obj, String key, String value);
	public native void resetQueue(ByteBuffer obj);
	/**
	 * Takes the buffer as its last argument, unlike most methods here. decodeAudio and
	 * setEnableDecode use the same order, so check argument order when editing calls.
	 */
	public native int decode(Bitmap bitmap, boolean isShowIframe, ByteBuffer obj);
	public native int getNextFrame(ByteBuffer obj);
	public native int getExportFrame(ByteBuffer obj);
	public native int writeFile(ByteBuffer obj);
	public native int decodeAudio(byte [] Data, ByteBuffer obj,boolean isSwitch);
	public native int getWidth(ByteBuffer obj);
	public native int getHeight(ByteBuffer obj);
	public native long getFrameTimeSec(ByteBuffer obj);
	public native long getFrameTimeUSec(ByteBuffer obj);
	public native int getStatusCode(ByteBuffer obj);
	public native byte getStreamId(ByteBuffer obj);
	/**
	 * Returns nothing, so any result reaches Java only through the passed arrays or the buffer.
	 * The same holds for getAllMD, getIVSData, getPIR and getSoundDetected.
	 */
	public native void getAllDI(byte[] state, ByteBuffer obj);
	public native void getAllMD(byte[] state, ByteBuffer obj);
	public native void getIVSData(byte stat[], byte objnum[], ByteBuffer obj);
	public native void getPIR(byte[] state, ByteBuffer obj);
	public native void getSoundDetected(byte[] state, ByteBuffer obj);
	public native boolean dumpData(ByteBuffer obj, String path);
	public native boolean removeDumpData(ByteBuffer obj);
	public native int getAudioChannel(ByteBuffer obj);
	public native int getAudiosamplerate(ByteBuffer obj);
	public native void setUniViewCamera(ByteBuffer obj,boolean isUVC);
	public native void setEnableDecode(boolean state,ByteBuffer obj);
	public native byte getVideoRotation(ByteBuffer obj);
	public native void  setRTMPParameter(ByteBuffer obj,String swfUrl,long imgWidth,long imgHeight,long conn);
	/**
	 * Takes no buffer, so it can be called without first calling any init method.
	 */
	public native String decodePassword(String password);
	
	
	
	public final static byte HTTP = 0x00;
	public final static byte TCP = 0x01;
	public final static byte RTPUDP = 0x02;
	public final static byte RTPTCP = 0x03;
	public final static byte ZNRRTPTCP = 0x04;
	
	/**
	 * The casts wrap to negative bytes: 0xFD becomes -3 and 0xFE becomes -2. Compare against these
	 * constants rather than the literals 253 or 254.
	 */
	public final static byte NO_DATA = (byte) 0xFD;
	public final static byte WRONG_MEDIA_TYPE = (byte) 0xFE;
	
	/**
	 * INIT_CODEC_ERROR_EAGAIN below has the same value of -11.
	 */
	public final static int DECODE_EAGAIN = -11;
	
	public final static int ERROR_NO_FRAME = 1;
	public final static int ERROR_FRAME_TYPE = 2;
	public final static int ERROR_DECODE = 3;
	public final static int ERROR_BITMAP = 4;
	public final static int ERROR_RESOLUTION = 5;
	public final static int ERROR_FRAME = 6;
	public final static int ERROR_CODEC_USEAGE = 7;
	public final static int ERROR_NO_CONTENT = 8;
    
	public final static int NO_DISPLAY = 9;
	public final static int TIME_FRAME = 10;
	
	/**
	 * These values overlap the error codes above: 3 is also ERROR_DECODE and 4 is ERROR_BITMAP. A
	 * result is only meaningful together with the method that returned it.
	 */
	public final static int VIDEO_FRAME = 3;
	public final static int AUDIO_FRAME = 4;
	
	public final static int FRAME_SUCCESS = 0;
	public final static int FRAME_FAIL = -1;
	
	public final static int INIT_CODEC_SUUCESS = 0;
	public final static int INIT_CODEC_FAILED = 1;
	public final static int INIT_CODEC_ERROR_NO_CONTENT = 2;
	public final static int INIT_CODEC_ERROR_EAGAIN =-11;
	
	/**
	 * Zero is also FRAME_SUCCESS and INIT_CODEC_SUUCESS, and 1 matches INIT_CODEC_FAILED and
	 * ERROR_NO_FRAME.
	 */
	public final static int SUCCESS = 0;
	public final static int DI_CHANGE = 1;
	public final static int MOTION_CHANGE = 2;
	public final static int SOUND_DETECTED = 5;
	public final static int IVS_CHANGE = 6;
	
	/**
	 * Runs once when the class is initialised, before any native method can run. The libraries
	 * load in the order listed. If one fails, loadLibrary throws UnsatisfiedLinkError and the
	 * class can't be used. Some older Android linkers need a library's dependencies loaded first,
	 * so keep this order when adding or reordering entries.
	 */
	static
	{
		System.loadLibrary("AADP");
		System.loadLibrary("avcodec");
		System.loadLibrary("ActiCodec");
		System.loadLibrary("ActiAudio");
		System.loadLibrary("ActiStream");
		System.loadLibrary("Stream");
	}
}
