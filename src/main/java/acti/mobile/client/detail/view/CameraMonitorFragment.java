package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.HttpStreamParameter;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POS;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.RTSPPlaybackStreamParameter;
import acti.data.struct.RTSPStreamParameter;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.TCP20StreamParameter;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.onvif.RecordingItem;
import acti.tool.view.DIViwer;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrGetLiveViewURLAction;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendeza.connection.HttpStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;
import com.zendeza.connection.RTSPPlaybackStream;
import com.zendeza.connection.RTSPStream;
import com.zendeza.connection.RTSPZnrPlaybackStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.TCP20Stream;
import com.zendeza.data.IVSEventTable;
import com.zendeza.data.UrlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The monitor of one camera. It picks the live stream class by server type (HttpStream for
 * recorders, TCP20Stream for cameras and video servers, RTSPStream for ONVIF, cloud, ZNR and
 * cameras set to RTSP), the matching playback stream, and draws every frame it receives through
 * the PTZHandler's matrix with the active motion regions on top.
 */
public class CameraMonitorFragment extends MonitorFragment implements OnvifRequestListener, OnActionFinishedListener
{
	protected static final int START_LIVE = 6;
	protected static final int PROGRESS_VISIBLE = 1;
	protected static final int PROGRESS_INVISIBLE = 2;
	protected static final int RESUME = 3;
	protected static final int PLAYBACK_STATUS_INVISIBLE = 4;
	protected static final int START_PLAYBACK = 5;
	protected static final int UPDATE_EVENT = 7;
	protected static final int EVENT_COUNTING = 8;
	protected static final int SHOW_TOAST = 10;

	protected View liveView;
	protected Element element;
	protected Device device;
	protected PTZHandler ptzHandler;
	protected Thread drawThread;
	protected String streamId;
	protected boolean[] eventFilter;
	protected HashMap<String, Boolean> itemsFilter;

	private MonitorHandler mHandler;
	private XmlHandler mXmlHandler;
	private final Object frameLock = new Object();
	private Bitmap frameBitmap;
	private byte frameRotation;
	private boolean hasNewFrame;
	private boolean hasFrame;
	private int drawGeneration;
	private int measuredWidth;
	private int measuredHeight;
	private byte[] motionState;
	private byte[] pirState;
	private boolean waitOnvifUri;
	/** The ONVIF live stream's parameters, which the events pulled from the camera go to. */
	private RTSPStreamParameter onvifEvents;
	private final Bitmap[] screenBuffer = new Bitmap[2];
	private int screenIndex;
	private String pendingReplayUri;
	private Toast mToast;
	/** The DI and sound icons over the video. */
	private final DIViwer diViewer;

	public CameraMonitorFragment(View view)
	{
		super(view);
		diViewer = view.findViewById(R.id.di_viewer);
		liveView = view.findViewById(R.id.live_view);
		if (liveView == null)
		{
			// A monitor layout without its own video view gets one behind everything else.
			ImageView imageView = new ImageView(context);
			imageView.setId(R.id.live_view);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			if (view instanceof ViewGroup)
			{
				((ViewGroup) view).addView(imageView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			liveView = imageView;
		}
		mHandler = new MonitorHandler();
		mXmlHandler = new XmlHandler();
	}

	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback)
	{
		removeMessage();
		this.element = element;
		this.ptzHandler = ptzHandler;
		this.isPlayback = isPlayback;
		this.frameTime = 0;
		this.device = getLinkedDevice(element);
		synchronized (frameLock)
		{
			hasFrame = false;
			hasNewFrame = false;
			motionState = null;
			pirState = null;
		}
		measuredWidth = 0;
		measuredHeight = 0;
		if (ptzHandler != null && device != null)
		{
			ptzHandler.init(device);
		}
		if (diViewer != null)
		{
			diViewer.clearView();
			if (device != null)
				diViewer.setDevice(device);
		}
		liveView.setOnTouchListener(ptzHandler);
		liveView.setOnClickListener(this);
		if (playbackStatus != null)
			playbackStatus.setVisibility(View.GONE);
		if (lockView != null)
			lockView.setVisibility(View.GONE);
		if (progressBarFrame != null)
			progressBarFrame.setVisibility(View.VISIBLE);
		clearLiveView();
	}

	/**
	 * An extended device, item or POS shows the first device linked to it.
	 */
	protected Device getLinkedDevice(Element element)
	{
		ArrayList<LinkedDevice> linkedDevices = null;
		if (element.getStructType() == Element.StructType.ExtendedDevice)
		{
			linkedDevices = ((ExtendedDevice) element).getLinkedDevices();
		}
		else if (element.getStructType() == Element.StructType.Item)
		{
			linkedDevices = ((Item) element).getLinkedDevices();
		}
		else if (element.getStructType() == Element.StructType.POS)
		{
			linkedDevices = ((POS) element).getLinkedDevices();
		}
		else
		{
			return (Device) element;
		}
		if (linkedDevices == null || linkedDevices.isEmpty())
			return null;
		return DataManager.getInstance().getDevice(linkedDevices.get(0).id);
	}

	// ************************************ live ************************************//

	@Override
	public void startShow(String streamId)
	{
		removeMessage();
		isPlayback = false;
		this.streamId = streamId;
		if (playbackStatus != null)
			playbackStatus.setVisibility(View.GONE);
		if (device == null || !device.getDevicePermission().getLive())
		{
			progressBarFrame.setVisibility(View.GONE);
			lockView.setVisibility(View.VISIBLE);
			return;
		}
		lockView.setVisibility(View.GONE);
		progressBarFrame.setVisibility(View.VISIBLE);
		sendMessage(START_LIVE, 0);
	}

	@Override
	public void resumeShow(String streamId, Stream stream)
	{
		removeMessage();
		isPlayback = false;
		this.streamId = streamId;
		this.stream = stream;
		if (stream == null)
		{
			sendMessage(START_LIVE, 0);
		}
		else
		{
			sendMessage(RESUME, 0);
		}
	}

	/**
	 * Starts the live stream chosen for the server type. The name is kept by the OSD monitors,
	 * which lay out their rows before calling it.
	 */
	public void hMJPEG()
	{
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		SitesListData site = DataManager.getInstance().getSitesListData();
		if (stream != null)
		{
			stream.stop();
			stream = null;
		}

		if (serverType == ProductInfo.ServerType.Onvif)
		{
			String token = streamId;
			if (token == null && OnvifDeviceModel.getInstance().getMediaProfiles().size() > 0)
			{
				token = OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken();
			}
			waitOnvifUri = true;
			if (token != null)
			{
				// The live URI belongs to one media profile, so it is asked for again on every start.
				OnvifDeviceConnectionHandler.getInstance().getDeviceStreamUri(this, token);
			}
			else
			{
				startOnvifLive();
			}
			return;
		}
		else if (serverType == ProductInfo.ServerType.ZNR)
		{
			ZnrGetLiveViewURLAction action = new ZnrGetLiveViewURLAction();
			String url = UrlManager.getInstance().getZNRLiveViewUrl(site.LoginHost, site.LoginPort, device.getId(), getStreamId());
			action.setParameter(url, site.LoginAccount, site.LoginPassword, this, false);
			mXmlHandler.start(action);
			return;
		}
		else if (serverType == ProductInfo.ServerType.Cloud)
		{
			RTSPStreamParameter param = new RTSPStreamParameter();
			param.account = device.getAccount();
			param.password = device.getPassword();
			param.ip = device.getIP();
			param.rtspPort = device.getRTSPPort();
			param.controlPort = numberOr(device.getControlPort(), "0");
			param.streamId = getStreamByte();
			param.connectTimeOut = numberOr(device.getTimeout(), site.TimeoutValue);
			param.channel = device.getChannel();
			param.uri = null;
			param.protocol = site.protocol;
			startRTSPLive(param);
		}
		else if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.VideoServer)
		{
			if (site.protocol == 2 || site.protocol == 3)
			{
				// The camera was added with an RTSP URI: the video comes over RTSP instead of TCP.
				RTSPStreamParameter param = new RTSPStreamParameter();
				param.account = site.LoginAccount;
				param.password = site.LoginPassword;
				param.ip = site.LoginHost;
				param.rtspPort = numberOr(device.getRTSPPort(), "554");
				param.controlPort = numberOr(device.getControlPort(), "0");
				param.streamId = getStreamByte();
				param.connectTimeOut = site.TimeoutValue;
				param.channel = serverType == ProductInfo.ServerType.VideoServer ? String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel) : null;
				param.uri = site.uri;
				param.protocol = site.protocol;
				startRTSPLive(param);
			}
			else
			{
				TCP20StreamParameter param = new TCP20StreamParameter();
				param.account = site.LoginAccount;
				param.password = site.LoginPassword;
				param.ip = site.LoginHost;
				param.httpPort = site.LoginPort;
				param.streamingPort = numberOr(device.getVideoPort(), "0");
				param.controlPort = numberOr(device.getControlPort(), "0");
				param.connectTimeOut = site.TimeoutValue;
				param.channel = serverType == ProductInfo.ServerType.VideoServer ? DataManager.getInstance().getVideoServer().selectedChannel : 1;
				param.streamId = getStreamByte();
				startTCP20Live(param);
			}
		}
		else if (serverType == ProductInfo.ServerType.ERCServer)
		{
			TCP20StreamParameter param = new TCP20StreamParameter();
			param.account = device.getAccount();
			param.password = device.getPassword();
			param.ip = device.getIP();
			param.httpPort = device.getHTTPPort();
			param.streamingPort = numberOr(device.getVideoPort(), "0");
			param.controlPort = numberOr(device.getControlPort(), "0");
			param.connectTimeOut = numberOr(device.getTimeout(), site.TimeoutValue);
			param.channel = device.getChannel() == null ? 1 : Integer.parseInt(device.getChannel());
			param.streamId = getStreamByte();
			startTCP20Live(param);
		}
		else
		{
			HttpStreamParameter param = new HttpStreamParameter();
			if (serverType == ProductInfo.ServerType.CMS && "true".equals(site.isLocal))
			{
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				param.account = source.getAccount();
				param.password = source.getPassword();
				param.ip = source.getIP();
				param.httpPort = source.getHTTPPort();
				param.deviceId = device.getDeviceId();
			}
			else
			{
				param.account = site.LoginAccount;
				param.password = site.LoginPassword;
				param.ip = site.LoginHost;
				param.httpPort = site.LoginPort;
				param.deviceId = device.getId();
			}
			param.sourceId = device.getSourceId();
			param.mediaType = device.getMediaType();
			param.streamId = getStreamId();
			param.connectTimeOut = site.TimeoutValue.trim();
			param.dataReceivedListener = this;
			param.DIChangedListener = this;
			param.motionChangedListener = this;
			param.IVSChangedListener = this;
			param.SoundDetectedListener = this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			stream = new HttpStream(param);
			stream.start();
		}
		startDrawing();
	}

	private void startTCP20Live(TCP20StreamParameter param)
	{
		param.dataReceivedListener = this;
		param.DIChangedListener = this;
		param.motionChangedListener = this;
		param.IVSChangedListener = this;
		param.SoundDetectedListener = this;
		param.ConnectStatusChangeListener = ConnectStatusChangeListener;
		stream = new TCP20Stream(param);
		stream.start();
	}

	private void startRTSPLive(RTSPStreamParameter param)
	{
		param.dataReceivedListener = this;
		param.DIChangedListener = this;
		param.motionChangedListener = this;
		param.SoundDetectedListener = this;
		param.ConnectStatusChangeListener = ConnectStatusChangeListener;
		stream = new RTSPStream(param);
		stream.start();
	}

	private void startOnvifLive()
	{
		waitOnvifUri = false;
		String uri = OnvifDeviceModel.getInstance().getLiveUri();
		if (uri == null)
			return;
		SitesListData site = DataManager.getInstance().getSitesListData();
		String[] parts = splitRtspUri(uri);
		RTSPStreamParameter param = new RTSPStreamParameter();
		param.account = site.LoginAccount;
		param.password = site.LoginPassword;
		param.ip = parts[0];
		param.rtspPort = parts[1];
		param.controlPort = "0";
		param.streamId = 0;
		param.connectTimeOut = site.TimeoutValue;
		param.uri = parts[2];
		param.protocol = site.protocol;
		startRTSPLive(param);
		boolean subscribed = onvifEvents != null;
		onvifEvents = param;
		if (!subscribed)
		{
			OnvifDeviceConnectionHandler.getInstance().setListener(this);
			OnvifDeviceConnectionHandler.getInstance().createSubscription(this);
		}
		startDrawing();
	}

	/**
	 * Splits "rtsp://host[:port]/path" into host, port (554 when absent) and path.
	 */
	protected static String[] splitRtspUri(String uri)
	{
		String rest = uri;
		int scheme = rest.indexOf("://");
		if (scheme >= 0)
			rest = rest.substring(scheme + 3);
		int at = rest.indexOf('@');
		int slash = rest.indexOf('/');
		if (at >= 0 && (slash < 0 || at < slash))
		{
			rest = rest.substring(at + 1);
			slash = rest.indexOf('/');
		}
		String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
		String path = slash >= 0 ? rest.substring(slash) : "";
		String host = hostPort;
		String port = "554";
		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0)
		{
			host = hostPort.substring(0, colon);
			port = hostPort.substring(colon + 1);
		}
		return new String[] { host, port, path };
	}

	private static String numberOr(String value, String fallback)
	{
		if (value == null || value.trim().length() == 0)
			return fallback;
		try
		{
			Long.parseLong(value.trim());
			return value.trim();
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	/**
	 * The selected stream, or the device's default live stream when none is selected.
	 */
	private String getStreamId()
	{
		String id = streamId;
		if (id == null || id.length() == 0)
			id = device.getDefaultLive();
		if (id == null || id.length() == 0)
			id = "1";
		return id;
	}

	/**
	 * The stream number for the camera protocols, 1 when the selection is not a number.
	 */
	private byte getStreamByte()
	{
		try
		{
			return Byte.parseByte(getStreamId());
		}
		catch (NumberFormatException e)
		{
			return 1;
		}
	}

	public void hResume()
	{
		ListenerGroup lg = new ListenerGroup();
		lg.dataReceivedListener = this;
		lg.ConnectStatusChangeListener = ConnectStatusChangeListener;
		if (!isPlayback)
		{
			lg.DIChangedListener = this;
			lg.motionChangedListener = this;
			lg.IVSChangedListener = this;
			lg.SoundDetectedListener = this;
			stream.resume(lg);
		}
		else if (stream != null)
		{
			playbackTool.setPlaybackStream((IPlayback) stream);
			lg.OnHttpGetListener = OnHttpGetListener;
			lg.TimeChangedListener = playbackTool.getTimeChangedListener();
			stream.resume(lg);
		}
		startDrawing();
	}

	@Override
	public void pause()
	{
		removeMessage();
		stopDrawing();
		if (stream != null)
			stream.pause();
		progressBarFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void stop()
	{
		removeMessage();
		stopDrawing();
		mXmlHandler.stop();
		waitOnvifUri = false;
		if (onvifEvents != null)
		{
			onvifEvents = null;
			OnvifDeviceConnectionHandler.getInstance().unsubscribe(this);
		}
		if (stream != null)
		{
			stream.stop();
			stream = null;
		}
		synchronized (frameLock)
		{
			hasFrame = false;
			hasNewFrame = false;
		}
		progressBarFrame.setVisibility(View.VISIBLE);
	}

	// ********************************** playback **********************************//

	@Override
	public void startPlayback(long startTime, String streamId, DetailViewContent.PlaybackSource source)
	{
		removeMessage();
		isPlayback = true;
		this.streamId = streamId;
		if (device == null || !device.getDevicePermission().getPlayback())
		{
			progressBarFrame.setVisibility(View.GONE);
			lockView.setVisibility(View.VISIBLE);
			return;
		}
		lockView.setVisibility(View.GONE);
		progressBarFrame.setVisibility(View.VISIBLE);
		playbackTool.start(startTime, streamId);
		onPlaybackStatusChanged(false);
		sendMessage(START_PLAYBACK, 0);
	}

	@Override
	public void resumePlayback(long startTime, Stream stream, String streamId)
	{
		isPlayback = true;
		this.streamId = streamId;
		playbackTool.start(startTime, streamId);
		this.stream = stream;
		if (stream != null)
		{
			sendMessage(RESUME, 0);
			if (!((IPlayback) stream).isPlay())
			{
				onPlaybackStatusChanged(false);
			}
		}
		else
		{
			sendMessage(START_PLAYBACK, 0);
		}
		OnCurrentTimeChanged(startTime);
	}

	/**
	 * Builds the playback stream for the server type: RTSP replay for cameras, video servers, ERC
	 * and cloud, ONVIF and ZNR replay, and the synchronised server playback for the others.
	 */
	public void hPlayback()
	{
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		SitesListData site = DataManager.getInstance().getSitesListData();
		if (stream != null)
		{
			stream.stop();
			stream = null;
		}
		long currentTime = playbackTool.getCurrentTime();

		if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.VideoServer
				|| serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud)
		{
			RTSPPlaybackStreamParameter param = new RTSPPlaybackStreamParameter();
			if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.VideoServer)
			{
				param.account = site.LoginAccount;
				param.password = site.LoginPassword;
				param.ip = site.LoginHost;
				param.connectTimeOut = site.TimeoutValue;
				param.channel = serverType == ProductInfo.ServerType.VideoServer ? String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel) : null;
			}
			else
			{
				param.account = device.getAccount();
				param.password = device.getPassword();
				param.ip = device.getIP();
				param.connectTimeOut = numberOr(device.getTimeout(), site.TimeoutValue);
				param.channel = device.getChannel();
			}
			param.rtspPort = numberOr(device.getRTSPPort(), "554");
			param.streamId = getStreamByte();
			param.deviceId = device.getId();
			param.protocol = site.protocol;
			param.currentTime = currentTime;
			DeviceSearchTrackHandler.getInstance().start(device);
			stream = new RTSPPlaybackStream(fillPlaybackListeners(param));
		}
		else if (serverType == ProductInfo.ServerType.Onvif)
		{
			String uri = pendingReplayUri;
			pendingReplayUri = null;
			if (uri == null && OnvifDeviceModel.getInstance().getRecordingItem() != null)
			{
				for (RecordingItem recording : OnvifDeviceModel.getInstance().getRecordingItem())
				{
					if (streamId == null || streamId.equals(recording.getRecordingToken()))
					{
						// the recording played is the one the recording search asks for
						OnvifDeviceModel.getInstance().setCurrentRecordingToken(recording.getRecordingToken());
						uri = recording.getReplayUri();
						break;
					}
				}
			}
			if (uri == null && streamId == null)
				uri = OnvifDeviceModel.getInstance().getPlaybackUri();
			if (uri == null)
			{
				if (streamId != null)
				{
					// The replay URI of another recording is asked for; playback starts when it comes.
					waitOnvifUri = true;
					OnvifDeviceConnectionHandler.getInstance().getDeviceReplayUri(this, streamId);
				}
				return;
			}
			String[] parts = splitRtspUri(uri);
			RTSPPlaybackStreamParameter param = new RTSPPlaybackStreamParameter();
			param.account = site.LoginAccount;
			param.password = site.LoginPassword;
			param.ip = parts[0];
			param.rtspPort = parts[1];
			param.uri = parts[2];
			param.connectTimeOut = site.TimeoutValue;
			param.deviceId = device.getId();
			param.protocol = site.protocol;
			param.currentTime = currentTime;
			DeviceSearchTrackHandler.getInstance().start(device);
			stream = new RTSPZnrPlaybackStream(fillPlaybackListeners(param));
		}
		else if (serverType == ProductInfo.ServerType.ZNR)
		{
			RTSPPlaybackStreamParameter param = new RTSPPlaybackStreamParameter();
			param.account = site.LoginAccount;
			param.password = site.LoginPassword;
			param.ip = site.LoginHost;
			param.rtspPort = numberOr(device.getRTSPPort(), "554");
			param.connectTimeOut = site.TimeoutValue;
			param.deviceId = device.getId();
			param.streamId = getStreamByte();
			param.protocol = site.protocol;
			param.currentTime = currentTime;
			DeviceSearchTrackHandler.getInstance().start(device);
			stream = new RTSPZnrPlaybackStream(fillPlaybackListeners(param));
		}
		else
		{
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			if (serverType == ProductInfo.ServerType.CMS && "true".equals(site.isLocal))
			{
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				param.account = source.getAccount();
				param.password = source.getPassword();
				param.ip = source.getIP();
				param.httpPort = source.getHTTPPort();
				param.deviceId = device.getDeviceId();
			}
			else
			{
				param.account = site.LoginAccount;
				param.password = site.LoginPassword;
				param.ip = site.LoginHost;
				param.httpPort = site.LoginPort;
				param.deviceId = device.getId();
			}
			param.sourceId = device.getSourceId();
			param.connectTimeOut = site.TimeoutValue.trim();
			param.dataReceivedListener = this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = currentTime;
			stream = new PlaybackStream(param);
		}
		playbackTool.setPlaybackStream((IPlayback) stream);
		stream.start();
		stream.setMute(false);
		playbackTool.play(true);
		startDrawing();
	}

	private RTSPPlaybackStreamParameter fillPlaybackListeners(RTSPPlaybackStreamParameter param)
	{
		param.dataReceivedListener = this;
		param.ConnectStatusChangeListener = ConnectStatusChangeListener;
		param.TimeChangedListener = playbackTool.getTimeChangedListener();
		return param;
	}

	@Override
	public void pausePlayback()
	{
		removeMessage();
		pause();
		playbackTool.stop();
	}

	@Override
	public void stopPlayback()
	{
		removeMessage();
		stop();
		playbackTool.stop();
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.VideoServer
				|| serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud
				|| serverType == ProductInfo.ServerType.Onvif || serverType == ProductInfo.ServerType.ZNR)
		{
			DeviceSearchTrackHandler.getInstance().stop();
		}
	}

	@Override
	public void onClick(View v)
	{
		// A tap on the video plays or pauses playback, unless it is still loading or locked.
		if (isPlayback && stream != null && progressBarFrame.getVisibility() != View.VISIBLE
				&& (PlaybackUILockListener == null || !PlaybackUILockListener.getLockUIStatus()))
		{
			if (((IPlayback) stream).isPlay())
			{
				playbackTool.pause(true);
			}
			else
			{
				playbackTool.play(true);
			}
		}
	}

	@Override
	public void OnCurrentTimeChanged(long time)
	{
		frameTime = time;
	}

	@Override
	public void onPlaybackStatusChanged(boolean isPlay)
	{
		if (playbackStatus == null)
			return;
		playbackStatus.setVisibility(View.VISIBLE);
		mHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		if (!isPlay)
		{
			playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);
		}
		else
		{
			playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);
			if (progressBarFrame.getVisibility() != View.VISIBLE)
				sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
		}
		playbackStatus.setTag(isPlay);
	}

	public void showStepByStepTip()
	{
		showSnapShotToast(R.string.step_by_step_tip);
	}

	public void showSnapShotToast(int resId)
	{
		Message msg = new Message();
		msg.what = SHOW_TOAST;
		msg.arg1 = resId;
		mHandler.sendMessage(msg);
	}

	// ********************************** filters **********************************//

	public void setFilter(boolean[] eventFilter, HashMap<String, Boolean> itemsFilter)
	{
		this.eventFilter = eventFilter;
		this.itemsFilter = itemsFilter;
		sendMessage(UPDATE_EVENT, 0);
	}

	public void setFilter(boolean[] eventFilter)
	{
		this.eventFilter = eventFilter;
		sendMessage(UPDATE_EVENT, 0);
	}

	// ********************************** frames **********************************//

	@Override
	public void onBitmapReceived(Bitmap bitmap, byte streamId, byte rotation)
	{
		receiveFrame(bitmap, rotation);
	}

	/**
	 * A stream's empty frame that is live (onScreen: no content, e.g. no recording there or none
	 * decoded since a seek) is no lost picture: it leaves the loading overlay as it is, so a tap
	 * still plays.
	 */
	@Override
	public void onBitmapReceived(Bitmap bitmap, boolean onScreen, byte rotation)
	{
		if (bitmap != null || !onScreen)
			receiveFrame(bitmap, rotation);
	}

	/**
	 * The streams reuse their two bitmaps, so each frame is copied before the draw thread reads it.
	 * A null frame means the picture is lost and puts the loading overlay back.
	 */
	private void receiveFrame(Bitmap bitmap, byte rotation)
	{
		if (bitmap == null || bitmap.isRecycled())
		{
			if (bitmap == null)
				sendMessage(PROGRESS_VISIBLE, 0);
			return;
		}
		boolean first;
		synchronized (frameLock)
		{
			if (frameBitmap == null || frameBitmap.getWidth() != bitmap.getWidth() || frameBitmap.getHeight() != bitmap.getHeight())
			{
				frameBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			else
			{
				new Canvas(frameBitmap).drawBitmap(bitmap, 0, 0, null);
			}
			frameRotation = rotation;
			first = !hasFrame;
			hasFrame = true;
			hasNewFrame = true;
			frameLock.notifyAll();
		}
		if (first || progressBarFrame.getVisibility() == View.VISIBLE)
		{
			mHandler.removeMessages(PROGRESS_VISIBLE);
			sendMessage(PROGRESS_INVISIBLE, 0);
		}
	}

	@Override
	public void onMotionChanged(byte[] data)
	{
		synchronized (frameLock)
		{
			motionState = data;
		}
		reDraw();
	}

	@Override
	public void onDIChanged(byte[] data)
	{
		if (diViewer != null)
			diViewer.post(() -> diViewer.refreshDI(data));
	}

	@Override
	public void onIVSChanged(byte[] data, int msgType)
	{
		// DIViwer has icons for the tampering, smoke, shock and tracking events only
		if (diViewer != null && msgType >= IVSEventTable.REQ_TAMPERING_NOTIFICATIONS && msgType <= IVSEventTable.REQ_TRACKING_NOTIFICATIONS)
			diViewer.post(() -> diViewer.refreshIVS(data, msgType));
	}

	@Override
	public void onSoundDetectedChanged(byte[] data)
	{
		if (diViewer != null)
			diViewer.post(() -> diViewer.refreshSD(data));
	}

	@Override
	public void onPIRChanged(byte[] data)
	{
		synchronized (frameLock)
		{
			pirState = data;
		}
		reDraw();
	}

	@Override
	public void reDraw()
	{
		synchronized (frameLock)
		{
			if (hasFrame)
			{
				hasNewFrame = true;
				frameLock.notifyAll();
			}
		}
	}

	protected void startDrawing()
	{
		stopDrawing();
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}

	protected void stopDrawing()
	{
		synchronized (frameLock)
		{
			drawGeneration++;
			frameLock.notifyAll();
		}
	}

	/**
	 * Draws the newest frame whenever one arrives or a redraw is asked for. A runnable stops as
	 * soon as a later one is made or the monitor stops drawing.
	 */
	protected class LiveViewDrawRunnable implements Runnable
	{
		private final int generation;

		public LiveViewDrawRunnable()
		{
			synchronized (frameLock)
			{
				generation = ++drawGeneration;
			}
		}

		@Override
		public void run()
		{
			while (true)
			{
				synchronized (frameLock)
				{
					while (generation == drawGeneration && !hasNewFrame)
					{
						try
						{
							frameLock.wait(500);
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
					if (generation != drawGeneration)
						return;
					hasNewFrame = false;
					if (frameBitmap == null)
						continue;
					drawFrame(frameBitmap, frameRotation, motionState, pirState);
				}
			}
		}
	}

	private void drawFrame(Bitmap frame, byte rotation, byte[] motion, byte[] pir)
	{
		int viewWidth = liveView.getWidth();
		int viewHeight = liveView.getHeight();
		if (viewWidth <= 0 || viewHeight <= 0)
			return;
		Matrix matrix = null;
		if (ptzHandler != null && device != null)
		{
			if (ptzHandler.getScaleMatrix() == null || ptzHandler.getBitmapWidth() != frame.getWidth()
					|| ptzHandler.getBitmapHeight() != frame.getHeight() || ptzHandler.getVideoRotation() != rotation
					|| measuredWidth != viewWidth || measuredHeight != viewHeight)
			{
				ptzHandler.initMeasure(frame.getWidth(), frame.getHeight(), viewWidth, viewHeight, rotation);
				measuredWidth = viewWidth;
				measuredHeight = viewHeight;
			}
			if (ptzHandler.getScaleMatrix() != null)
				matrix = new Matrix(ptzHandler.getScaleMatrix());
		}
		if (matrix == null)
		{
			matrix = new Matrix();
			float scale = Math.min((float) viewWidth / frame.getWidth(), (float) viewHeight / frame.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((viewWidth - frame.getWidth() * scale) / 2, (viewHeight - frame.getHeight() * scale) / 2);
		}

		if (liveView instanceof SurfaceView)
		{
			Canvas canvas = null;
			try
			{
				canvas = ((SurfaceView) liveView).getHolder().lockCanvas();
				if (canvas != null)
				{
					render(canvas, frame, matrix, motion, pir);
					return;
				}
			}
			finally
			{
				if (canvas != null)
					((SurfaceView) liveView).getHolder().unlockCanvasAndPost(canvas);
			}
		}
		// Two screen bitmaps take turns: one is shown while the next frame is drawn into the other.
		screenIndex = (screenIndex + 1) % 2;
		if (screenBuffer[screenIndex] == null || screenBuffer[screenIndex].getWidth() != viewWidth || screenBuffer[screenIndex].getHeight() != viewHeight)
		{
			screenBuffer[screenIndex] = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		}
		final Bitmap screen = screenBuffer[screenIndex];
		render(new Canvas(screen), frame, matrix, motion, pir);
		liveView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (liveView instanceof ImageView)
				{
					((ImageView) liveView).setScaleType(ImageView.ScaleType.MATRIX);
					((ImageView) liveView).setImageMatrix(new Matrix());
					((ImageView) liveView).setImageBitmap(screen);
					liveView.invalidate();
				}
				else
				{
					liveView.setBackground(new BitmapDrawable(liveView.getResources(), screen));
				}
			}
		});
	}

	private void render(Canvas canvas, Bitmap frame, Matrix matrix, byte[] motion, byte[] pir)
	{
		canvas.drawColor(Color.BLACK);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(frame, matrix, paint);
		if (ptzHandler == null || ptzHandler.isScale())
			return;
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(3);
		line.setColor(Color.RED);
		Path[] regions = ptzHandler.getMotionRectList();
		if (motion != null && regions != null)
		{
			for (int i = 0; i < motion.length && i < regions.length; i++)
			{
				if (motion[i] != 0 && regions[i] != null)
					canvas.drawPath(regions[i], line);
			}
		}
		if (pir != null && ptzHandler.getPIRRectList() != null)
		{
			for (byte state : pir)
			{
				if (state != 0)
				{
					canvas.drawPath(ptzHandler.getPIRRectList(), line);
					break;
				}
			}
		}
	}

	private void clearLiveView()
	{
		if (liveView instanceof ImageView)
		{
			((ImageView) liveView).setImageDrawable(null);
		}
	}

	// ********************************** snapshot **********************************//

	/**
	 * Saves the frame on screen as a JPEG in the pictures folder "MobileClient".
	 */
	@Override
	public void snapshot()
	{
		final Bitmap picture;
		synchronized (frameLock)
		{
			picture = frameBitmap == null || !hasFrame ? null : frameBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		if (picture == null)
		{
			showSnapShotToast(R.string.SavePhotoFailMsg);
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				showSnapShotToast(savePicture(picture) ? R.string.SavePhotoSuccessMsg : R.string.SavePhotoFailMsg);
			}
		}).start();
	}

	private boolean savePicture(Bitmap picture)
	{
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		OutputStream out = null;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MobileClient");
				Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return false;
				out = context.getContentResolver().openOutputStream(uri);
			}
			else
			{
				File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MobileClient");
				if (!dir.exists() && !dir.mkdirs())
					return false;
				out = new FileOutputStream(new File(dir, name));
			}
			if (out == null)
				return false;
			return picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	// ********************************** requests **********************************//

	@Override
	public void onOnvifRequestFinishListener(String method, int statusCode, Object result)
	{
		if ("CreatePullPointSubscription".equals(method) || "PullMessages".equals(method))
		{
			// a PullMessages request is answered once: the next one goes out as soon as it is
			RTSPStreamParameter events = onvifEvents;
			if (statusCode == 200 && events != null)
				OnvifDeviceConnectionHandler.getInstance().pullMessages(events);
			else
				onvifEvents = null;
			return;
		}
		if ("GetDeviceReplayUri".equals(method) && waitOnvifUri && isPlayback)
		{
			waitOnvifUri = false;
			if (statusCode == 200 && OnvifDeviceModel.getInstance().getRecordingItem().size() > 0)
			{
				for (RecordingItem recording : OnvifDeviceModel.getInstance().getRecordingItem())
				{
					if (streamId != null && streamId.equals(recording.getRecordingToken()) && recording.getReplayUri() != null)
					{
						pendingReplayUri = recording.getReplayUri();
						sendMessage(START_PLAYBACK, 0);
						break;
					}
				}
			}
			return;
		}
		if ("GetDeviceStreamUri".equals(method) && waitOnvifUri && !isPlayback)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (waitOnvifUri)
						startOnvifLive();
				}
			});
		}
	}

	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object result)
	{
		if (xmlType == XmlHandler.XmlType.ZnrGetLiveViewURL && isSuccess && result != null && !isPlayback)
		{
			final String url = (String) ((HashMap<?, ?>) result).get("URL");
			if (url == null)
				return;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					SitesListData site = DataManager.getInstance().getSitesListData();
					String[] parts = splitRtspUri(url);
					RTSPStreamParameter param = new RTSPStreamParameter();
					param.account = site.LoginAccount;
					param.password = site.LoginPassword;
					param.ip = parts[0];
					param.rtspPort = parts[1];
					// the ZNR's replay goes to the same RTSP port
					device.setRTSPPort(parts[1]);
					param.controlPort = "0";
					param.streamId = 0;
					param.connectTimeOut = site.TimeoutValue;
					param.uri = parts[2];
					param.protocol = site.protocol;
					startRTSPLive(param);
					startDrawing();
				}
			});
		}
	}

	// ********************************** messages **********************************//

	public void hEventCounting()
	{
	}

	public void sendMessage(int what, long delay)
	{
		Message msg = new Message();
		msg.what = what;
		if (delay == 0)
			mHandler.sendMessage(msg);
		else
			mHandler.sendMessageDelayed(msg, delay);
	}

	protected void removeMessage()
	{
		mHandler.removeMessages(START_LIVE);
		mHandler.removeMessages(RESUME);
		mHandler.removeMessages(START_PLAYBACK);
		mHandler.removeMessages(PROGRESS_VISIBLE);
		mHandler.removeMessages(PROGRESS_INVISIBLE);
		mHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		mHandler.removeMessages(EVENT_COUNTING);
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case START_LIVE:
			hMJPEG();
			break;
		case PROGRESS_VISIBLE:
			progressBarFrame.setVisibility(View.VISIBLE);
			break;
		case PROGRESS_INVISIBLE:
			progressBarFrame.setVisibility(View.GONE);
			if (isPlayback && playbackStatus != null && Boolean.TRUE.equals(playbackStatus.getTag()))
				sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
			break;
		case RESUME:
			hResume();
			break;
		case PLAYBACK_STATUS_INVISIBLE:
			if (playbackStatus != null)
				playbackStatus.setVisibility(View.GONE);
			break;
		case START_PLAYBACK:
			hPlayback();
			break;
		case EVENT_COUNTING:
			hEventCounting();
			break;
		case SHOW_TOAST:
			if (mToast != null)
				mToast.cancel();
			mToast = Toast.makeText(context, msg.arg1, Toast.LENGTH_SHORT);
			mToast.show();
			break;
		default:
			break;
		}
	}

	private class MonitorHandler extends Handler
	{
		MonitorHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			CameraMonitorFragment.this.handleMessage(msg);
		}
	}
}
