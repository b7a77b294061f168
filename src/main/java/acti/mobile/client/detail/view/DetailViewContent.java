/*
 * Abstract fragment base for a detail screen's content: it holds the inflated layout, the toolbar
 * and button views, the playback tool, the filter and the listeners, and leaves the live-view and
 * playback steps to subclasses. A subclass is built with a context and layout through the
 * constructor or setContent, then initShow resolves its views, and the abstract initView,
 * setParameter and startShow/resumeShow/pause/stop run the chosen mode. The many listener
 * interfaces get empty defaults here, so a subclass overrides only the callbacks it needs. The
 * date picker's final choice is turned into a timestamp and pushed into the shared playback tool.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.Filter;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.PlaybackParameter;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.ManualRecordListener;
import acti.tool.listener.MobileListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.TransferStatusListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Acts as the click, touch, toolbar, date-picker, connection, transfer and event listener for its
 * own views, so one object can be registered for all of them.
 */
public abstract class DetailViewContent extends Fragment implements View.OnClickListener,
		OnConnectStatusChangeListener, OnActionItemClickListener,
		OnSlideableToolBarChangedListener, OnDateTimeChangedListener,
		NetworkDIOEventListener, ManualRecordListener, CarParkListener,
		TransferStatusListener, MobileListener, View.OnTouchListener {
	protected Context context;
	/**
	 * contentView is set by the two-argument constructor or by setContent; decorView is filled in
	 * initShow from the hosting activity's window.
	 */
	protected View contentView, decorView, popWindowOutsidView;
	protected TextView title;
	protected SlideableToolBar toolBar;
	protected PlaybackTool playbackTool;
	protected MonitorFragment monitorF;
	/**
	 * Fields named after their listener types; they are set only through setOnHttpGetListener and
	 * setPlaybackUILockListener.
	 */
	protected OnHttpGetListener OnHttpGetListener;
	protected PlaybackUILockListener PlaybackUILockListener;

	protected ImageView timeTrackScale, snapshot, presentPoint, manualRecord,
			DO, playbackSpeed, stream_switcher, ptz, digitalPtz, audioTalk,
			dateTimePicker, subItem, playbackSourceSwitch, goToCurrent,
			presetTour;

	protected int listIndex;
	protected String listIndexkey;

	protected Filter filter;
	protected PlaybackParameter playbackParameter;
	protected PTZHandler ptzHandler;
	protected DetailView.Mode currentMode;
	protected Monitor monitor;
	protected GlobalMenuList mGlobalMenuList;

	/**
	 * Names the toolbar or menu button whose popup closePopWindow should close.
	 */
	public enum ButtonType {
		NavigationMenu, PTZ, PresetPoint, PresetTour, Snapshot, ManualRecording,
		DigitalOutput, StreamSwitcher, StartScroll, DateTimePicker, Filter,
		TimeTrackScale, LinledDevice, None, Bookmark, SearchEvent, Global_Menu,
		Audio_Talk, GoToCurrentTime, MapPreset, RouteDuration, Search
	};

	/**
	 * Android re-creates fragments through a public no-argument constructor; on this path context
	 * and contentView stay null until setContent is called.
	 */
	public DetailViewContent() {

	}

	/**
	 * Inflating with a null parent gives a detached view with no parent layout parameters;
	 * getContentView hands it to whoever attaches it.
	 */
	public DetailViewContent(Context mContext, int layout) {
		this.context = mContext;

		LayoutInflater inflater = LayoutInflater.from(mContext);
		contentView = inflater.inflate(layout, null);
	}

	/**
	 * Stores a view that was built elsewhere instead of inflating a new one.
	 */
	public void setContent(Context mContext, int layout, View view) {
		this.context = mContext;
		this.contentView = view;
	}

	public void setGlobalMenuList(GlobalMenuList mGlobalMenuList) {
		this.mGlobalMenuList = mGlobalMenuList;
	}

	// initial functions
	protected void initShow() {
		// The title, speed icon and outside-touch view come from this fragment's own layout; the
		// remaining views are looked up afterwards in the whole window.
		title = (TextView) contentView.findViewById(R.id.camera_title);
		playbackSpeed = (ImageView) contentView.findViewById(R.id.playback_speed);
		popWindowOutsidView = contentView
				.findViewById(R.id.pop_window_outside_view);

		// getActivity() must be non-null here, so initShow may run only while the fragment is
		// attached; the toolbar, playback tool and buttons belong to the activity's window, not to
		// contentView.
		decorView = getActivity().getWindow().getDecorView();
		toolBar = (SlideableToolBar) decorView.findViewById(R.id.scroller);
		playbackTool = (PlaybackTool) decorView
				.findViewById(R.id.playback_tool);

		timeTrackScale = (ImageView) decorView
				.findViewById(R.id.time_track_scale);
		snapshot = (ImageView) decorView.findViewById(R.id.snapshot);
		presentPoint = (ImageView) decorView.findViewById(R.id.present_point);
		manualRecord = (ImageView) decorView.findViewById(R.id.manual_record);
		DO = (ImageView) decorView.findViewById(R.id.Do);
		stream_switcher = (ImageView) decorView
				.findViewById(R.id.stream_switcher);
		ptz = (ImageView) decorView.findViewById(R.id.ptz);
		digitalPtz = (ImageView) decorView.findViewById(R.id.digital_ptz);
		dateTimePicker = (ImageView) decorView
				.findViewById(R.id.date_time_picker);
		subItem = (ImageView) decorView.findViewById(R.id.subitem);
		audioTalk = (ImageView) decorView.findViewById(R.id.audio_talk);
		playbackSourceSwitch = (ImageView) decorView.findViewById(R.id.playback_source_switch);
		goToCurrent = (ImageView) decorView.findViewById(R.id.to_current_time);
		presetTour = (ImageView) decorView.findViewById(R.id.preset_tour);
	}

	/**
	 * Subclasses build their views either from the mode alone or from an element and a mode;
	 * setParameter and getToolSettings carry the tool state per mode and channel.
	 */
	public abstract void initView(final DetailView.Mode mode);

	public abstract void initView(final Element ele, final DetailView.Mode mode);

	public abstract void closePopWindow(final ButtonType type);

	public abstract void eventFilter();

	public abstract void timeTrackFilter();

	public abstract void setParameter(final DetailView.ToolSettings toolSettings,
                                      final DetailView.Mode mode, final String channel);

	public abstract DetailView.ToolSettings getToolSettings();

	public void bookmark() {
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Reads from the view found in initShow, so calling it before initShow throws a
	 * NullPointerException.
	 */
	public long getPlaybackCurrentTime() {
		return playbackTool.getCurrentTime();
	}

	public PTZHandler getPTZHandler() {
		return ptzHandler;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setlistIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	public int getlistIndex() {
		return listIndex;
	}

	public void setlistIndexkey(String key) {
		this.listIndexkey = key;
	}

	/**
	 * Mode-driven lifecycle: startShow begins at a start time, resumeShow reuses already open main
	 * and sub streams and a transfer, and pause and stop end it.
	 */
	public abstract void startShow(DetailView.Mode mode, long startTime);

	public abstract void resumeShow(DetailView.Mode mode, long startTime,
                                    Stream stream, Stream subStream, Transfer transfer);

	public abstract void pause(DetailView.Mode mode);

	public abstract void stop(DetailView.Mode mode);

	@Override
	public void onItemClick(QuickAction source, int pos, int subPos) {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus status) {
	}

	@Override
	public void onStartScroll() {
	}

	@Override
	public void onFinalDateTime(String date, String time) {
		// The pattern expects the date and time strings joined by one space, such as a
		// slash-separated date followed by a 24-hour time with seconds.
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		long timeStamp = 0;
		// If parsing fails, timeStamp keeps 0 and the playback tool is still moved to time 0.
		try {
			timeStamp = mSimpleDateFormat.parse(date + " " + time).getTime();
		} catch (ParseException e) {
		}
		playbackTool.setCurrentTime(timeStamp);
	}

	@Override
	public void onTransferFinished(int result) {

	}

	@Override
	public void onTransferConnect() {

	}

	@Override
	public void onTransferDisconnect() {

	}

	@Override
	public void onTransferConnectionStatus(int status) {

	}

	@Override
	public void onCarParkEventReceived(ArrayList<Event> carParkEvents) {
	}

	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> ioEvents) {
	}

	@Override
	public void onReceivedManualRecordStatus(boolean isManualRecording) {
	}

	@Override
	public void onMobileListenerEventReceived(ArrayList<MobileMessageEvent> messageEvents) {
	}

	public MonitorFragment getMonitorFragment() {
		return monitorF;
	}

	/**
	 * Returning false leaves the touch unconsumed, so the view's normal touch handling still runs.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	public void setOnHttpGetListener(OnHttpGetListener listener) {
		this.OnHttpGetListener = listener;
	}

	public void setPlaybackUILockListener(PlaybackUILockListener listener) {
		this.PlaybackUILockListener = listener;
	}

	/**
	 * Picks where playback is read from; it is passed to Monitor.startPlayback.
	 */
	public static enum PlaybackSource {
		Origin, Cloud
	}

}
