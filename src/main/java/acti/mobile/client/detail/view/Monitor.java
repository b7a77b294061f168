/*
 * Abstract base for one video view: it takes its context and the progress frame, lock and
 * playback-status views from a given sub-layout, and holds the current stream and playback tool.
 * Subclasses supply initView, live start/resume/pause/stop, playback start/resume/pause/stop,
 * redraw and snapshot. Because it extends Handler and implements many listeners, the image
 * callbacks, DI, motion, PIR, POS, access, car park, IVS, sound and time-track callbacks all have
 * empty defaults that subclasses override as needed. setMute forwards to the stream only when one
 * is present.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.view.PlaybackTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * As a Handler, a subclass can receive messages through handleMessage; as the listener for data
 * and events, it can be registered directly with streams and event sources.
 */
public abstract class Monitor extends Handler implements OnTimetrackerChangedListener, OnDataReceivedListener,
		OnMotionChangedListener, View.OnClickListener, NetworkDIOEventListener, CarParkListener,
		OnDIChangedListener, POSListener, AccessListener, OnIVSChangedListener, OnSoundDetectedListener {
	protected Stream stream;
	protected Context context;
	protected OnConnectStatusChangeListener ConnectStatusChangeListener;
	protected RelativeLayout progressBarFrame, lockView;
	protected ImageView playbackStatus;
	protected View subLayout;
	protected long frameTime;
	protected PlaybackTool playbackTool;
	protected boolean isPlayback;

	// ***********************************Image
	// receiver************************************//
	public void onImageDataReceived(byte[] imageData, String namespace) {
	}

	/**
	 * Image data can arrive as raw bytes or as a Bitmap tagged with a namespace, an IVS flag and
	 * channel, or a hotspot index and recording flag; every overload is empty here.
	 */
	public void onBitmapReceived(Bitmap bitmap, String namespace) {
	}
	
	public void onBitmapReceived(Bitmap bitmap, boolean isIVS, byte channel) {
	}
	
	public void onBitmapReceived(Bitmap bitmap, byte hotspotIndex, byte recording) {
	}
	// ***********************************************************************//

	public Monitor(final View subLayout) {
		// subLayout must already contain the progress bar frame, camera lock and playback status
		// views, since they are looked up once here and kept.
		this.subLayout = subLayout;
		context = subLayout.getContext();
		progressBarFrame = (RelativeLayout) this.subLayout.findViewById(R.id.progress_bar_frame);
		lockView = (RelativeLayout) this.subLayout.findViewById(R.id.camera_lock);
		playbackStatus = (ImageView)subLayout.findViewById(R.id.playback_status);
	}

	public void setConnectStatusChangeListener(
			OnConnectStatusChangeListener listener) {
		ConnectStatusChangeListener = listener;
	}

	/**
	 * Live-view steps: initView gets the element, the PTZ handler and whether to use the sub
	 * stream; resumeShow reuses an existing stream for the channel.
	 */
	public abstract void initView(final Element ele, final PTZHandler ptzHandler, final boolean useSub);

	public abstract void startShow(final String channel);

	public abstract void resumeShow(final String channel, Stream stream);

	public abstract void pause();

	public abstract void stop();

	public abstract void reDraw();

	/**
	 * The playback tool is not found by Monitor itself; it must be passed in before the playback
	 * methods need it.
	 */
	public void setPlaybackTool(PlaybackTool playbackTool) {
		this.playbackTool = playbackTool;
	}

	/**
	 * Playback steps: startPlayback takes a start time, channel and source; resumePlayback
	 * restarts from a base time on an existing stream.
	 */
	public abstract void startPlayback(final long startTime,
			final String channel, final DetailViewContent.PlaybackSource source);

	public abstract void stopPlayback();

	public abstract void resumePlayback(long baseTime, Stream mStream,
			String channel);

	public abstract void pausePlayback();

	public abstract void snapshot();
	
	public Stream getStream() {
		return stream;
	}

	/**
	 * Without a stream the mute request is dropped and is not remembered for a later stream.
	 */
	public void setMute(boolean mute) {
		if (stream != null)
			stream.setMute(mute);
	}

	/**
	 * Empty, so messages posted to this handler are ignored unless a subclass overrides it.
	 */
	public void handleMessage(Message msg) {
	}

	// *********************************onClick*********************************//
	@Override
	public void onClick(View v) {
	}

	// **************************CarPark
	// Event***************************//
	@Override
	public void onCarParkEventReceived(ArrayList<Event> carParkEvents) {
	}
	
	// **************************Access
	// Event***************************//
	@Override
	public void onAccessListenerEventReceived(ArrayList<Event> carParkEvents) {
		
	}
	
	// **************************Network
	// DIO***************************//
	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> ioEvents) {
	}

	// **************************DI****************************//
	public void onDIChanged(byte[] dis) {
	}

	// **************************Motion****************************//
	public void onMotionChanged(byte[] motions) {
	}

	// **************************PIR****************************//
	@Override
	public void onPIRChanged(byte[] pirs) {

	}

	// **************************Time Track Change****************************//
	@Override
	public void OnCurrentTimeChanged(long currentTime) {
	}

	// **************************POS
	// Event***************************//
	@Override
	public void onPOSEventReceived(ArrayList<Event> posEvents) {
	}

	// *****************************Playback
	// Status*******************************//
	public void onPlaybackStatusChanged(boolean isPlayback) {
	}

	/**
	 * Gets the IVS states together with a sensor count; empty by default.
	 */
	public void onIVSChanged(byte[] ivss, int sensorCount) {

	}

	@Override
	public void onSoundDetectedChanged(byte[] detectedSounds) {
		
	}
}
