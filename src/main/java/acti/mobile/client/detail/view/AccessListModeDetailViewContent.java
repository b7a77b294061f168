package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.AccessEvent;
import acti.data.struct.AccessPlaybackStramParameter;
import acti.tool.view.AccessFilterDialog;
import acti.tool.view.FilterDialog_new;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zendeza.connection.AccessPlaybackStream;
import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event page of a door or reader: its live access events, or in playback the events at the timeline's time.
 */
public class AccessListModeDetailViewContent extends DetailViewContent
{
	private Element element;
	private ExtendedDevice extendedDevice;
	private Item item;
	private POS pos;
	private FilterDialog_new eventFilterDialog;
	/**
	 * The event codes in the order of the filter dialog's check boxes.
	 */
	private static final String[] FILTER_CODES = { "1101", "1102", "1103", "1104", "1105", "1106", "1107", "1108", "1200", "1202", "1203", "1002", "1004", "1005", "2000" };

	public static AccessListModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int resId, String Tag)
	{
		AccessListModeDetailViewContent content = (AccessListModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle;
		if (content == null)
		{
			bundle = new Bundle();
		}
		else
		{
			bundle = content.getArguments();
		}
		bundle.putInt("layoutId", layoutId);
		if (content == null)
		{
			content = new AccessListModeDetailViewContent();
			content.context = context;
			content.setArguments(bundle);
			fragmentTransaction.add(resId, content, Tag);
		}
		else
		{
			if (!content.isDetached())
			{
				fragmentTransaction.detach(content);
			}
			fragmentTransaction.attach(content);
		}
		fragmentTransaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		return content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int layoutId = getArguments().getInt("layoutId");
		if (context == null)
			context = getActivity();
		ViewGroup view = (ViewGroup) inflater.inflate(layoutId, container, false);
		setContent(context, layoutId, view);
		return view;
	}

	@Override
	public void initView(Element element, DetailView.Mode mode)
	{
		this.element = element;
		extendedDevice = null;
		item = null;
		pos = null;
		if (element.getStructType() == Element.StructType.ExtendedDevice)
		{
			extendedDevice = (ExtendedDevice) element;
		}
		else if (element.getStructType() == Element.StructType.Item)
		{
			item = (Item) element;
			extendedDevice = item.getParent();
		}
		else if (element.getStructType() == Element.StructType.POS)
		{
			pos = (POS) element;
		}
		initShow();
		initView(mode);
	}

	@Override
	protected void initShow()
	{
		super.initShow();
		if (monitorF == null)
		{
			monitorF = new EventListMonitor(contentView.findViewById(R.id.monitor));
		}
		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);
		if (eventFilterDialog == null && extendedDevice != null)
		{
			eventFilterDialog = new AccessFilterDialog(context, new FilterApplyListener(), item == null && extendedDevice.getItems().size() > 0);
			eventFilterDialog.setSubItems(extendedDevice.getItems(), item == null && extendedDevice.getItems().size() > 0);
		}
	}

	@Override
	public void initView(DetailView.Mode mode)
	{
		currentMode = mode;
		String text;
		boolean isCMS = DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS;
		if (pos != null)
		{
			text = pos.getId() + " " + pos.getName();
			if (isCMS && pos.getSourceId() != null)
			{
				Source source = DataManager.getInstance().getSource(pos.getSourceId());
				text = source.getId() + " " + source.getName() + " " + pos.getDeviceId() + " " + pos.getName();
			}
		}
		else
		{
			text = extendedDevice.getId() + " " + extendedDevice.getName();
			if (isCMS && extendedDevice.getSourceId() != null)
			{
				Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
				text = source.getId() + " " + source.getName() + " " + extendedDevice.getDeviceId() + " " + extendedDevice.getName();
			}
			if (item != null)
				text += " " + item.getName();
		}
		title.setText(text);
		JUtil.setTextEllipsizeToEnd(title);
		monitorF.initView(element, null, mode != DetailView.Mode.Live);
	}

	@Override
	public void setParameter(DetailView.ToolSettings toolSettings, DetailView.Mode mode, String channel)
	{
		currentMode = mode;
		ImageView[] tools = { timeTrackScale, snapshot, presentPoint, manualRecord, DO, playbackSpeed, stream_switcher,
				ptz, digitalPtz, audioTalk, dateTimePicker, subItem, playbackSourceSwitch, goToCurrent, presetTour };
		for (ImageView tool : tools)
		{
			if (tool != null)
				tool.setVisibility(View.GONE);
		}
		popWindowOutsidView.setOnTouchListener(this);
		if (mode == DetailView.Mode.Live)
		{
			playbackTool.setVisibility(View.GONE);
		}
		else
		{
			playbackTool.setParameter(element, DisplayMode.Event);
			playbackTool.setOnTimetrackerChangedListener(monitorF);
			playbackTool.setOnHttpGetListener(OnHttpGetListener);
			playbackTool.setPlaybackUILockListener(PlaybackUILockListener);
			goToCurrent.setVisibility(View.VISIBLE);
			goToCurrent.setOnClickListener(this);
		}
		applyFilter();
	}

	@Override
	public void onClick(View v)
	{
		if (v == goToCurrent && currentMode != DetailView.Mode.Live)
		{
			closePopWindow(ButtonType.GoToCurrentTime);
			playbackTool.setCurrentTime(System.currentTimeMillis() - 15000L);
		}
	}

	@Override
	public void startShow(DetailView.Mode mode, long startTime)
	{
		currentMode = mode;
		if (mode == DetailView.Mode.Live)
		{
			monitorF.startShow(null);
		}
		else
		{
			monitorF.startPlayback(startTime, null, PlaybackSource.Origin);
		}
	}

	@Override
	public void resumeShow(DetailView.Mode mode, long startTime, Stream stream, Stream subStream, Transfer transfer)
	{
		currentMode = mode;
		if (mode == DetailView.Mode.Live)
		{
			monitorF.resumeShow(null, stream);
		}
		else
		{
			monitorF.resumePlayback(startTime, stream, null);
		}
	}

	@Override
	public void pause(DetailView.Mode mode)
	{
		if (mode == DetailView.Mode.Live)
			monitorF.pause();
		else
			monitorF.pausePlayback();
		closePopWindow(ButtonType.None);
	}

	@Override
	public void stop(DetailView.Mode mode)
	{
		if (mode == DetailView.Mode.Live)
			monitorF.stop();
		else
			monitorF.stopPlayback();
		closePopWindow(ButtonType.None);
	}

	@Override
	public DetailView.ToolSettings getToolSettings()
	{
		if (monitorF == null || monitorF.getStream() == null)
			return null;
		DetailView.ToolSettings settings = new DetailView.ToolSettings();
		settings.ptzOption = PTZHandler.PTZOption.None;
		settings.orientation = context.getResources().getConfiguration().orientation;
		settings.stream = monitorF.getStream();
		return settings;
	}

	@Override
	public void closePopWindow(ButtonType type)
	{
		if (eventFilterDialog != null && type != ButtonType.Filter && eventFilterDialog.isShow())
			eventFilterDialog.dismiss();
		if (type != ButtonType.Global_Menu && mGlobalMenuList != null && mGlobalMenuList.isShow())
			mGlobalMenuList.dismiss();
	}

	@Override
	public void eventFilter()
	{
		closePopWindow(ButtonType.Filter);
		if (eventFilterDialog == null)
			return;
		if (eventFilterDialog.isShow())
			eventFilterDialog.dismiss();
		eventFilterDialog.setData(getFilter());
		eventFilterDialog.isLinkedItem(false, null);
		eventFilterDialog.show();
	}

	@Override
	public void timeTrackFilter()
	{
		closePopWindow(ButtonType.Filter);
	}

	/**
	 * Hands the page's filter to the list: the event switches and, for a whole device, its items.
	 */
	private void applyFilter()
	{
		Filter filter = getFilter();
		if (filter == null)
			return;
		boolean[] events = filter.getEventFilterEnable();
		if (item != null && filter.getItemEventFilterEnable() != null && filter.getItemEventFilterEnable().get(item.getId()) != null)
			events = filter.getItemEventFilterEnable().get(item.getId());
		((EventListMonitor) monitorF).setFilter(events, item == null ? filter.getItemFilterEnable() : null);
	}

	private class FilterApplyListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.apply && getFilter() != null)
			{
				Filter filter = getFilter();
				filter.setEventFilterEnable(eventFilterDialog.getEventFilter());
				filter.setItemFilterEnable(eventFilterDialog.getItemsFilter());
				setFilter(filter);
				applyFilter();
			}
			eventFilterDialog.dismiss();
		}
	}

	/**
	 * The event list of the page: live events from the server's message feed, and in playback
	 * the events around the timeline's time, one row per second.
	 */
	private class EventListMonitor extends MonitorFragment
	{
		private static final int UPDATE_LIST = 0;
		private static final int PROGRESS_VISIBLE = 1;
		private static final int PROGRESS_INVISIBLE = 2;
		private static final int PLAYBACK_STATUS_INVISIBLE = 3;
		private static final int RESUME = 4;

		private final LinearLayout listFrame;
		private final ArrayList<View[]> rows = new ArrayList<View[]>();
		private final ArrayList<Event> liveEventList = new ArrayList<Event>();
		private ArrayList<Event> playbackEventList;
		private boolean[] eventFilter;
		private HashMap<String, Boolean> itemsFilter;
		private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		private final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				EventListMonitor.this.handleMessage(msg);
			}
		};

		EventListMonitor(View view)
		{
			super(view);
			View liveView = view.findViewById(R.id.live_view);
			if (liveView != null)
				liveView.setVisibility(View.GONE);
			listFrame = new LinearLayout(context);
			listFrame.setOrientation(LinearLayout.VERTICAL);
			listFrame.setOnClickListener(this);
			if (view instanceof ViewGroup)
			{
				((ViewGroup) view).addView(listFrame, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}

		void setFilter(boolean[] eventFilter, HashMap<String, Boolean> itemsFilter)
		{
			synchronized (rows)
			{
				this.eventFilter = eventFilter;
				this.itemsFilter = itemsFilter;
			}
			sendMessage(UPDATE_LIST, 0);
		}

		@Override
		public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback)
		{
			removeMessages();
			this.isPlayback = isPlayback;
			frameTime = 0;
			synchronized (rows)
			{
				liveEventList.clear();
				playbackEventList = null;
			}
			playbackStatus.setVisibility(View.GONE);
			boolean permitted = isPlayback ? hasPlaybackPermission() : hasLivePermission();
			progressBarFrame.setVisibility(permitted ? View.VISIBLE : View.GONE);
			lockView.setVisibility(permitted ? View.GONE : View.VISIBLE);
		}

		private boolean hasLivePermission()
		{
			return pos != null ? pos.getPOSPermission().Live : extendedDevice.getExtendedDevicePermission().Live;
		}

		private boolean hasPlaybackPermission()
		{
			return pos != null ? pos.getPOSPermission().Playback : extendedDevice.getExtendedDevicePermission().Playback;
		}

		/**
		 * CMS addresses the device by its id on the source; other servers by its own id.
		 */
		private String getServerDeviceId()
		{
			boolean isCMS = DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS;
			if (pos != null)
				return isCMS ? pos.getDeviceId() : pos.getId();
			return isCMS ? extendedDevice.getDeviceId() : extendedDevice.getId();
		}

		/**
		 * host, port, account, password: the device's source on CMS, the site login otherwise.
		 */
		private String[] getServer()
		{
			SitesListData site = DataManager.getInstance().getSitesListData();
			String sourceId = pos != null ? pos.getSourceId() : extendedDevice.getSourceId();
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && sourceId != null)
			{
				Source source = DataManager.getInstance().getSource(sourceId);
				return new String[] { source.getIP(), source.getHTTPPort(), source.getAccount(), source.getPassword() };
			}
			return new String[] { site.LoginHost, site.LoginPort, site.LoginAccount, site.LoginPassword };
		}

		/**
		 * "3-device,3-device-item,..." for a whole device, "3-device-item" for one item.
		 */
		private String getIdentify()
		{
			String id = getServerDeviceId();
			if (pos != null)
				return id;
			if (item != null)
				return "3-" + id + "-" + item.getId();
			StringBuilder builder = new StringBuilder("3-" + id);
			for (Item child : extendedDevice.getItems())
				builder.append(",3-").append(id).append("-").append(child.getId());
			return builder.toString();
		}

		/**
		 * "device,device-item,..." or "device-item": the form of the older event commands.
		 */
		private String getOldIdentify()
		{
			String id = getServerDeviceId();
			if (item != null)
				return id + "-" + item.getId();
			StringBuilder builder = new StringBuilder(id);
			for (Item child : extendedDevice.getItems())
				builder.append(",").append(id).append("-").append(child.getId());
			return builder.toString();
		}

		@Override
		public void startShow(String stringID)
		{
			removeMessages();
			isPlayback = false;
			if (!hasLivePermission())
				return;
			buildRows();
			String[] server = getServer();
			MessageParameter param = new MessageParameter();
			param.ip = server[0];
			param.port = server[1];
			param.userId = server[2];
			param.password = server[3];
			param.deviceId = getServerDeviceId();
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.AccessListener = this;
			stream = new MessageStream(param);
			stream.start();
		}

		@Override
		public void resumeShow(String stringID, Stream stream)
		{
			isPlayback = false;
			this.stream = stream;
			if (stream == null)
			{
				startShow(stringID);
				return;
			}
			sendMessage(RESUME, 0);
		}

		@Override
		public void startPlayback(long startTime, String stringID, DetailViewContent.PlaybackSource source)
		{
			removeMessages();
			isPlayback = true;
			if (!hasPlaybackPermission())
				return;
			playbackTool.start(startTime, stringID);
			buildRows();
			String[] server = getServer();
			String timeout = DataManager.getInstance().getSitesListData().TimeoutValue;
			AccessPlaybackStramParameter param = new AccessPlaybackStramParameter();
			param.ip = server[0];
			param.port = server[1];
			param.userId = server[2];
			param.password = server[3];
			param.connectTimeOut = timeout;
			param.totalEvent = rows.size();
			param.currentTime = playbackTool.getCurrentTime();
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.identify = getIdentify();
			param.identify_OldCommand = getOldIdentify();
			param.AccessListener = this;
			stream = new AccessPlaybackStream(param);
			((AccessPlaybackStream) stream).setExtendedDeviceID(extendedDevice.getId());
			playbackTool.setPlaybackStream((IPlayback) stream);
			stream.start();
			playbackTool.play(true);
		}

		@Override
		public void resumePlayback(long startTime, Stream stream, String stringID)
		{
			isPlayback = true;
			playbackTool.start(startTime, stringID);
			this.stream = stream;
			if (stream == null)
			{
				startPlayback(startTime, stringID, PlaybackSource.Origin);
				return;
			}
			sendMessage(RESUME, 0);
			if (!((IPlayback) stream).isPlay())
				onPlaybackStatusChanged(false);
			OnCurrentTimeChanged(startTime);
		}

		@Override
		public void pause()
		{
			removeMessages();
			if (stream != null)
				stream.pause();
			progressBarFrame.setVisibility(View.VISIBLE);
		}

		@Override
		public void stop()
		{
			removeMessages();
			if (stream != null)
			{
				stream.stop();
				stream = null;
			}
			progressBarFrame.setVisibility(View.VISIBLE);
		}

		@Override
		public void pausePlayback()
		{
			pause();
			playbackTool.stop();
		}

		@Override
		public void stopPlayback()
		{
			stop();
			playbackTool.stop();
			synchronized (rows)
			{
				playbackEventList = null;
			}
		}

		@Override
		public void snapshot()
		{
		}

		@Override
		public void reDraw()
		{
			sendMessage(UPDATE_LIST, 0);
		}

		private void hResume()
		{
			buildRows();
			ListenerGroup lg = new ListenerGroup();
			lg.ConnectStatusChangeListener = ConnectStatusChangeListener;
			lg.AccessListener = this;
			if (isPlayback)
			{
				playbackTool.setPlaybackStream((IPlayback) stream);
				lg.TimeChangedListener = playbackTool.getTimeChangedListener();
			}
			stream.resume(lg);
		}

		@Override
		public void onClick(View v)
		{
			if (isPlayback && stream != null && progressBarFrame.getVisibility() != View.VISIBLE
					&& (PlaybackUILockListener == null || !PlaybackUILockListener.getLockUIStatus()))
			{
				if (((IPlayback) stream).isPlay())
					playbackTool.pause(true);
				else
					playbackTool.play(true);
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
			playbackStatus.setVisibility(View.VISIBLE);
			handler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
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

		@Override
		public void onAccessListenerEventReceived(ArrayList<Event> list)
		{
			if (list == null)
			{
				sendMessage(PROGRESS_VISIBLE, 0);
				return;
			}
			synchronized (rows)
			{
				if (isPlayback)
				{
					playbackEventList = new ArrayList<Event>(list);
				}
				else
				{
					for (Event event : list)
					{
						if (event == null || event.deviceId == null)
							continue;
						if (item != null && event.itemId != null && !event.itemId.equals(item.getId()))
							continue;
						liveEventList.add(event);
					}
					int max = Math.max(rows.size(), 1);
					while (liveEventList.size() > max)
						liveEventList.remove(0);
				}
			}
			sendMessage(PROGRESS_INVISIBLE, 0);
			sendMessage(UPDATE_LIST, 0);
		}

		/**
		 * One row per 40 dp of the frame; with no size yet, the rows of the screen's longer side.
		 */
		private int getRowCount()
		{
			int rowHeight = JUtil.dip2px(context, 40);
			int height = subLayout.getHeight();
			if (height <= 0)
			{
				height = Math.max(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
			}
			return Math.max(1, height / rowHeight);
		}

		private void buildRows()
		{
			synchronized (rows)
			{
				listFrame.removeAllViews();
				rows.clear();
				int count = getRowCount();
				int rowHeight = JUtil.dip2px(context, 40);
				for (int i = 0; i < count; i++)
				{
					View row = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
					row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
					rows.add(new View[] { row.findViewById(R.id.event_icon), row.findViewById(R.id.event_text), row.findViewById(R.id.event_text2) });
					listFrame.addView(row);
				}
			}
		}

		private boolean showSelectEvent(Event event)
		{
			if (itemsFilter != null && event.itemId != null && itemsFilter.containsKey(event.itemId) && !itemsFilter.get(event.itemId))
				return false;
			String code = getCode(event);
			if (eventFilter != null && code != null)
			{
				for (int i = 0; i < FILTER_CODES.length && i < eventFilter.length; i++)
				{
					if (FILTER_CODES[i].equals(code))
						return eventFilter[i];
				}
			}
			return true;
		}

		/**
		 * Fills the rows bottom up, newest event last.
		 */
		private void updateList()
		{
			synchronized (rows)
			{
				ArrayList<Event> events = isPlayback ? playbackEventList : liveEventList;
				int index = events == null ? -1 : events.size() - 1;
				for (int i = rows.size() - 1; i >= 0; i--)
				{
					View[] views = rows.get(i);
					ImageView icon = (ImageView) views[0];
					TextView text = (TextView) views[1];
					TextView text2 = (TextView) views[2];
					Event event = index >= 0 ? events.get(index) : null;
					index--;
					if (event != null && event.deviceId != null && showSelectEvent(event))
					{
						String[] lines = getRowText(event);
						icon.setVisibility(View.VISIBLE);
						icon.setImageResource(R.drawable.plate_eventicon_2x);
						text.setVisibility(View.VISIBLE);
						text.setText(lines[0]);
						text2.setVisibility(View.VISIBLE);
						text2.setText(lines[1]);
					}
					else
					{
						icon.setVisibility(View.INVISIBLE);
						text.setVisibility(View.INVISIBLE);
						text2.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		private String eventText(int resId)
		{
			return resId == 0 ? "" : context.getString(resId);
		}

		private String getItemName(String itemId)
		{
			if (extendedDevice == null || itemId == null)
				return "";
			for (Item child : extendedDevice.getItems())
			{
				if (itemId.equals(child.getId()))
					return child.getName();
			}
			return "";
		}

		private String getCode(Event event)
		{
			return event instanceof AccessEvent ? ((AccessEvent) event).code : null;
		}

		private String[] getRowText(Event event)
		{
			AccessEvent access = (AccessEvent) event;
			String time = access.Time != null ? access.Time : sdf.format(access.TimeInUTC);
			String second = eventText(access.EventString);
			if (access.memberName != null && access.memberName.length() > 0)
				second += " " + access.memberName;
			else if (access.CardNumber != null && access.CardNumber.length() > 0)
				second += " " + access.CardNumber;
			return new String[] { (time + " " + getItemName(access.itemId)).trim(), second.trim() };
		}

		private void sendMessage(int what, long delay)
		{
			if (delay == 0)
				handler.sendEmptyMessage(what);
			else
				handler.sendEmptyMessageDelayed(what, delay);
		}

		private void removeMessages()
		{
			handler.removeMessages(UPDATE_LIST);
			handler.removeMessages(PROGRESS_VISIBLE);
			handler.removeMessages(PROGRESS_INVISIBLE);
			handler.removeMessages(RESUME);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATE_LIST:
				updateList();
				break;
			case PROGRESS_VISIBLE:
				progressBarFrame.setVisibility(View.VISIBLE);
				break;
			case PROGRESS_INVISIBLE:
				progressBarFrame.setVisibility(View.GONE);
				break;
			case PLAYBACK_STATUS_INVISIBLE:
				playbackStatus.setVisibility(View.GONE);
				break;
			case RESUME:
				hResume();
				break;
			default:
				break;
			}
		}
	}
}
