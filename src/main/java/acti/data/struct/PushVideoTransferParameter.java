package acti.data.struct;

import acti.tool.listener.RecordingInfoListener;
import acti.tool.listener.TransferStatusListener;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

/**
 * Plain holder of push-video settings: the preview views (SurfaceView before API 23, TextureView
 * after), the phone's uuid and position, the server address and credentials, and the listeners.
 */
public class PushVideoTransferParameter {
	public Context context;
	public SurfaceView surfaceView;
	public TextureView textureView;
	public RecordingInfoListener recordingInfoListener;
	public TransferStatusListener transferStatusListener;
	public GPSAttribute GPSAttribute;
	public String uuid;
	public String account;
	public String password;
	public String ip;
	public String httpPort;
	public String connectTimeOut;
}
