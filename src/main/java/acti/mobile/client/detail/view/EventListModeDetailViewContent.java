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

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event page of a device, one of its items or a POS that shows a list of events instead of video:
 * live events, or in playback the events at the timeline's time, with the page's event filter.
 */
public abstract class EventListModeDetailViewContent extends DetailViewContent
{
	protected Element element;
	protected ExtendedDevice extendedDevice;
	protected Item item;
	protected POS pos;
	protected FilterDialog_new eventFilterDialog;

	/**
	 * Adds the new page under the tag, or detaches and attaches again the page found there.
	 */
	protected static <T extends EventListModeDetailViewContent> T show(T content, boolean isNew, Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag)
	{
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle;
		if (isNew)
		{
			bundle = new Bundle();
		}
		else
		{
			bundle = content.getArguments();
		}
		bundle.putInt("layoutId", layoutId);
		if (isNew)
		{
			content.context = context;
			content.setArguments(bundle);
			fragmentTransaction.add(containerId, content, Tag);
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

	/**
	 * The list monitor of the page, in the monitor view of its layout.
	 */
	protected abstract MonitorFragment newMonitor(View view);

	/**
	 * The filter dialog of a device's page, or null where the page has none.
	 */
	protected abstract FilterDialog_new newFilterDialog(View.OnClickListener applyListener);

	/**
	 * Hands the event switches and the items' switches to the page's monitor.
	 */
	protected void setListFilter(boolean[] events, HashMap<String, Boolean> items)
	{
		((EventListMonitor) monitorF).setFilter(events, items);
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
			monitorF = newMonitor(contentView.findViewById(R.id.monitor));
		}
		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);
		if (eventFilterDialog == null && extendedDevice != null)
		{
			eventFilterDialog = newFilterDialog(new FilterApplyListener());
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
			// The screen lengths of the live view's time scale menu, 5 min to 4 h.
			playbackTool.setScreenTime(new long[] { 300000, 600000, 1800000, 3600000, 7200000, 14400000 }[DataManager.getInstance().getPlaybackParameter().getDurationIndex()]);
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
		setListFilter(events, item == null ? filter.getItemFilterEnable() : null);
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
				if (item != null && filter.getItemEventFilterEnable() != null && filter.getItemEventFilterEnable().get(item.getId()) != null)
					filter.getItemEventFilterEnable().put(item.getId(), eventFilterDialog.getEventFilter());
				filter.setItemFilterEnable(eventFilterDialog.getItemsFilter());
				setFilter(filter);
				applyFilter();
			}
			eventFilterDialog.dismiss();
		}
	}

	/**
	 * The event list of the page: live events from the server's message feed, and in playback
	 * the events around the timeline's time, one row per second. A page names its listeners,
	 * its playback stream and the text of a row.
	 */
	protected abstract class EventListMonitor extends MonitorFragment
	{
		private static final int UPDATE_LIST = 0;
		private static final int PROGRESS_VISIBLE = 1;
		private static final int PROGRESS_INVISIBLE = 2;
		private static final int PLAYBACK_STATUS_INVISIBLE = 3;
		private static final int RESUME = 4;

		/**
		 * The event codes in the order of the filter dialog's check boxes.
		 */
		private final String[] filterCodes;
		private final LinearLayout listFrame;
		protected final ArrayList<View[]> rows = new ArrayList<View[]>();
		private final ArrayList<Event> liveEventList = new ArrayList<Event>();
		private ArrayList<Event> playbackEventList;
		private boolean[] eventFilter;
		private HashMap<String, Boolean> itemsFilter;
		protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		private final Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				EventListMonitor.this.handleMessage(msg);
			}
		};

		protected EventListMonitor(View view, String[] filterCodes)
		{
			super(view);
			this.filterCodes = filterCodes;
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

		/**
		 * Sets this monitor as the page's live event listener of the message feed.
		 */
		protected abstract void setLiveListener(MessageParameter param);

		/**
		 * The page's playback stream for the server (host, port, account, password), not started yet.
		 */
		protected abstract Stream newPlaybackStream(String[] server, String timeout);

		/**
		 * Sets this monitor as the page's event listener of a resumed stream.
		 */
		protected abstract void setEventListener(ListenerGroup lg);

		protected abstract String getCode(Event event);

		/**
		 * The two lines of the event's row.
		 */
		protected abstract String[] getRowText(Event event);

		/**
		 * Whether a live event belongs to the page's item: by item id.
		 */
		protected boolean isItemEvent(Event event)
		{
			return event.itemId == null || event.itemId.equals(item.getId());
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
		protected String getServerDeviceId()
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
		protected String getIdentify()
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
		protected String getOldIdentify()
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
		public void startShow(String streamId)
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
			setLiveListener(param);
			stream = new MessageStream(param);
			stream.start();
		}

		@Override
		public void resumeShow(String streamId, Stream stream)
		{
			isPlayback = false;
			this.stream = stream;
			if (stream == null)
			{
				startShow(streamId);
				return;
			}
			sendMessage(RESUME, 0);
		}

		@Override
		public void startPlayback(long startTime, String streamId, DetailViewContent.PlaybackSource source)
		{
			removeMessages();
			isPlayback = true;
			if (!hasPlaybackPermission())
				return;
			playbackTool.start(startTime, streamId);
			buildRows();
			String[] server = getServer();
			String timeout = DataManager.getInstance().getSitesListData().TimeoutValue;
			stream = newPlaybackStream(server, timeout);
			playbackTool.setPlaybackStream((IPlayback) stream);
			stream.start();
			playbackTool.play(true);
		}

		@Override
		public void resumePlayback(long startTime, Stream stream, String streamId)
		{
			isPlayback = true;
			playbackTool.start(startTime, streamId);
			this.stream = stream;
			if (stream == null)
			{
				startPlayback(startTime, streamId, PlaybackSource.Origin);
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
			setEventListener(lg);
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

		/**
		 * The events the page's listener received: the playback list, or the live events added to the list.
		 */
		protected void onEventsReceived(ArrayList<? extends Event> list)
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
						if (item != null && !isItemEvent(event))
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
				for (int i = 0; i < filterCodes.length && i < eventFilter.length; i++)
				{
					if (filterCodes[i].equals(code))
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
					Event event = null;
					while (index >= 0)
					{
						// an empty second keeps its row; an event the filter hides gives its row up
						event = events.get(index--);
						if (event == null || event.deviceId == null || showSelectEvent(event))
							break;
						event = null;
					}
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

		protected String eventText(int resId)
		{
			return resId == 0 ? "" : context.getString(resId);
		}

		protected String getItemName(String itemId)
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
