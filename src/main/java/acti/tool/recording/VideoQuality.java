package acti.tool.recording;

import android.media.MediaRecorder;

/**
 * Encoder settings of a recording. Defaults: 640x480, 15 fps, 500 kbit/s, camera ISO left as is
 * (null).
 */
public class VideoQuality {
	public int VideoSource = MediaRecorder.VideoSource.CAMERA;
	public int OutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
	public int VideoEncoder = MediaRecorder.VideoEncoder.H264;
	public int ResX = 640;
	public int ResY = 480;
	public int VideoFrameRate = 15;
	public int VideoEncodingBitRate = 500000;
	public String ISO = null;
}
