package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Video of the camera linked to an extended device, one of its items or a POS, with the events a
 * listener of the stream receives listed over it; a blank row scrolls in each dwell time.
 * Subclasses name the listener, the blank event and the text of a row.
 */
public abstract class EventOSDMonitor extends OSDMonitor
{
	private MyHandler mMyHandler;
	protected SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	protected ExtendedDevice extendedDevice;
	protected Item item;
	protected String identify;
	/**
	 * The older commands' form of identify: "device,device-item,..." or "device-item".
	 */
	protected String identify_OldCommand;

	public EventOSDMonitor(View view)
	{
		super(view);
		adapter = new EventAdapter();
		OSDEventList.setAdapter(adapter);
	}

	/**
	 * Sets this monitor as the event listener of the playback stream.
	 */
	protected abstract void setPlaybackListener(PlaybackStreamParameter param);

	/**
	 * Sets this monitor as the event listener of a resumed playback stream.
	 */
	protected abstract void setEventListener(ListenerGroup lg);

	/**
	 * An event with no device: the blank row of the dwell tick.
	 */
	protected abstract Event newBlankEvent();

	/**
	 * The text of the row of an event that has a device.
	 */
	protected abstract String getRowText(Event event);

	/**
	 * Whether a live event belongs to the monitor's item, if it shows one.
	 */
	protected boolean isItemEvent(Event event)
	{
		return item == null || event.itemId == null || event.itemId.equals(item.getId());
	}

	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback)
	{
		super.initView(element, ptzHandler, isPlayback);
		if (mMyHandler != null)
			mMyHandler.removeMessages(9);
		mMyHandler = new MyHandler();
		extendedDevice = null;
		item = null;
		boolean isCMS = DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS;
		if (element.getStructType() == Element.StructType.ExtendedDevice)
		{
			extendedDevice = (ExtendedDevice) element;
			String id = isCMS ? extendedDevice.getDeviceId() : extendedDevice.getId();
			StringBuilder ids = new StringBuilder("3-" + id);
			StringBuilder oldIds = new StringBuilder(id);
			ArrayList<Item> items = extendedDevice.getItems();
			for (int i = 0; i < items.size(); i++)
			{
				ids.append(",3-").append(id).append("-").append(items.get(i).getId());
				oldIds.append(",").append(id).append("-").append(items.get(i).getId());
			}
			identify = ids.toString();
			identify_OldCommand = oldIds.toString();
		}
		else if (element.getStructType() == Element.StructType.Item)
		{
			item = (Item) element;
			String id = isCMS ? item.getParent().getDeviceId() : item.getParent().getId();
			identify = "3-" + id + "-" + item.getId();
			identify_OldCommand = id + "-" + item.getId();
		}
	}

	/**
	 * In playback the last rows of the list received; live, the page's new events added to the rows.
	 */
	protected void onEventsReceived(ArrayList<Event> list)
	{
		synchronized (OSDLock)
		{
			if (isPlayback)
			{
				OSDdata.clear();
				if (list != null)
				{
					OSDdata.addAll(list);
					while (OSDdata.size() > Cell_Count)
					{
						OSDdata.remove(0);
					}
				}
			}
			else
			{
				if (list == null)
					return;
				for (Event event : list)
				{
					if (event == null || event.deviceId == null)
						continue;
					if (!isItemEvent(event))
						continue;
					OSDdata.add(event);
				}
				while (OSDdata.size() > Cell_Count)
				{
					OSDdata.remove(0);
				}
			}
		}
		sendMessage(UPDATE_EVENT, 0);
	}

	/**
	 * Whether the filter shows an event: its item switched on, and its code's switch, filterCodes
	 * giving the codes in the order of the filter's check boxes.
	 */
	protected boolean showSelectEvent(Event event, String code, String[] filterCodes)
	{
		if (itemsFilter != null && event.itemId != null && itemsFilter.containsKey(event.itemId) && !itemsFilter.get(event.itemId))
		{
			return false;
		}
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
	 * " name" of the event's item when the monitor shows the whole device, "" otherwise.
	 */
	protected String getItemText(String itemId)
	{
		if (item == null && extendedDevice != null && itemId != null)
		{
			for (Item child : extendedDevice.getItems())
			{
				if (itemId.equals(child.getId()))
					return " " + child.getName();
			}
		}
		return "";
	}

	private class EventAdapter extends MyAdapter
	{
		@Override
		public int getCount()
		{
			synchronized (OSDLock)
			{
				return isPlayback ? Cell_Count : OSDdata.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			synchronized (OSDLock)
			{
				ViewHolder holder;
				if (convertView == null)
				{
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(R.layout.video_event_listview_item, null);
					holder.info = (TextView) convertView.findViewById(R.id.event_txt);
					styleRow(holder.info);
					convertView.setMinimumHeight(One_Cell_Hight);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				String text = "";
				Event event = position < OSDdata.size() ? OSDdata.get(position) : null;
				if (event != null && event.deviceId != null)
				{
					text = getRowText(event);
				}
				holder.info.setText(text);
				JUtil.setTextEllipsizeToEnd(holder.info);
				return convertView;
			}
		}
	}

	protected void sendMessage2(int what, long delay)
	{
		Message msg = new Message();
		msg.what = what;
		if (delay == 0)
			mMyHandler.sendMessage(msg);
		else
			mMyHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Message 9 is the dwell tick: one blank row scrolls in, so old events leave the screen.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 9)
			{
				hEventCounting();
			}
			else
			{
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void hPlayback()
	{
		prepareData();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		liveView.setLayoutParams(params);
		liveView.setBackgroundColor(Color.TRANSPARENT);
		if (stream != null)
		{
			stream.stop();
			stream = null;
		}
		PlaybackStreamParameter param = new PlaybackStreamParameter();
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && "true".equals(DataManager.getInstance().getSitesListData().isLocal))
		{
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			param.account = source.getAccount();
			param.password = source.getPassword();
			param.ip = source.getIP();
			param.deviceId = device.getDeviceId();
			param.httpPort = source.getHTTPPort();
		}
		else
		{
			param.account = DataManager.getInstance().getSitesListData().LoginAccount;
			param.password = DataManager.getInstance().getSitesListData().LoginPassword;
			param.ip = DataManager.getInstance().getSitesListData().LoginHost;
			param.deviceId = device.getId();
			param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
		}
		param.sourceId = device.getSourceId();
		param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
		param.dataReceivedListener = this;
		param.ConnectStatusChangeListener = ConnectStatusChangeListener;
		param.OnHttpGetListener = OnHttpGetListener;
		param.TimeChangedListener = playbackTool.getTimeChangedListener();
		param.currentTime = playbackTool.getCurrentTime();
		param.identify = identify;
		setPlaybackListener(param);
		param.Cell_Count = query_Cell_Count;
		stream = new PlaybackStream(param);
		playbackTool.setPlaybackStream((IPlayback) stream);
		stream.start();
		stream.setMute(false);
		playbackTool.play(true);
		startDrawing();
	}

	@Override
	public void hResume()
	{
		prepareData();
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
			sendMessage(EVENT_COUNTING, fontStyle.DisplayDwellTime * 1000L);
		}
		else if (stream != null)
		{
			playbackTool.setPlaybackStream((IPlayback) stream);
			lg.OnHttpGetListener = OnHttpGetListener;
			lg.TimeChangedListener = playbackTool.getTimeChangedListener();
			setEventListener(lg);
			stream.resume(lg);
		}
		startDrawing();
	}

	@Override
	public void hMJPEG()
	{
		prepareData();
		super.hMJPEG();
	}

	@Override
	public void hEventCounting()
	{
		mMyHandler.removeMessages(9);
		synchronized (OSDLock)
		{
			if (OSDdata.size() > 0 && OSDdata.size() >= Cell_Count)
			{
				OSDdata.remove(0);
			}
			OSDdata.add(newBlankEvent());
		}
		adapter.notifyDataSetChanged();
		sendMessage2(9, fontStyle.DisplayDwellTime * 1000L);
	}

	@Override
	public void pause()
	{
		if (mMyHandler != null)
			mMyHandler.removeMessages(9);
		super.pause();
	}

	@Override
	public void stop()
	{
		if (mMyHandler != null)
			mMyHandler.removeMessages(9);
		super.stop();
	}
}
