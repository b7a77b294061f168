/*
 * Shows license-plate events as a text list beside a live or playback video view. initView builds
 * a comma-separated key string from the shown device or item. Playback passes that string to a
 * PlaybackStream, which reports plate events back through onPlateEventReceived. Those events, and
 * the blank rows added by the message-9 cycle, go into the inherited OSDdata list under OSDLock,
 * and PlateAdapter draws one row per entry. MyHandler messages 5 and 3 repeat the steps of
 * hPlayback and hResume. initView must run before sendMessage2, because it creates the handler.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.PlateEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.PlateListener;

import android.annotation.SuppressLint;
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

public class PlateOSDMonitor extends OSDMonitor implements PlateListener
{
	/**
	 * Created in initView on the calling thread, so its messages run on that thread's Looper;
	 * sendMessage2 fails if initView has not run yet.
	 */
	private MyHandler mMyHandler;
	/**
	 * Turns an event's millisecond timestamp into hours, minutes and seconds in the device's
	 * default time zone, for example "14:05:09".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	private ExtendedDevice extendedDevice;
	private Item item;
	/**
	 * Comma-separated event keys handed to PlaybackStream as param.identify, so the stream can
	 * tell which device and items to report plate events for.
	 */
	private String identify;
	ArrayList<Item> items;

	public PlateOSDMonitor(View view)
	{
		super(view);
		// Puts the plate adapter in the inherited adapter field and attaches it to the inherited
		// event list view, so later notifyDataSetChanged calls redraw these rows.
		adapter = new PlateAdapter();
		OSDEventList.setAdapter(adapter);
	}

	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback)
	{
		super.initView(element, ptzHandler, isPlayback);
		mMyHandler = new MyHandler();
		if (element.getStructType() == Element.StructType.ExtendedDevice)
		{
			extendedDevice = (ExtendedDevice) element;
			String deviceId = "";
			// Reset here so a repeated initView call starts a fresh key list and doesn't append to
			// the old one.
			identify = "";
			// CMS servers key devices by getDeviceId, other server types by getId, and the same id
			// feeds every key built below.
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			{
				deviceId = extendedDevice.getDeviceId();
			}
			else
			{
				deviceId = extendedDevice.getId();
			}

			items = extendedDevice.getItems();
			for (int i = 0; i < items.size(); i++)
			{
				// Each item adds "3-<deviceId>-<itemId>," to the list.
				identify = identify + "3-" + deviceId + "-" + items.get(i).getId() + ",";
			}
			// Drops the comma left after the last item key.
			if (identify.endsWith(","))
			{
				identify = (String) identify.subSequence(0, identify.length() - 1);
			}
			// The key list starts with the device key and is followed by one key per item. For
			// example, deviceId "7" with items "1" and "2" gives "3-7,3-7-1,3-7-2". With no
			// items it ends up as "3-7," with a trailing comma.
			identify = "3-" + deviceId + "," + identify;
		}
		else if (element.getStructType() == Element.StructType.Item)
		{
			item = (Item) element;
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			{
				// A single item yields one key, "3-<parent device id>-<item id>", for example
				// "3-7-2", with the parent id chosen by server type as above.
				identify = "3-" + item.getParent().getDeviceId() + "-" + item.getId();
			}
			else
			{
				identify = "3-" + item.getParent().getId() + "-" + item.getId();
			}
		}
	}

	/**
	 * Renders OSDdata entries as single text lines, reading the list under OSDLock, the same lock
	 * its writers take.
	 */
	private class PlateAdapter extends MyAdapter
	{
		private PlateAdapter()
		{
			super();
		}

		@Override
		public int getCount()
		{
			// In playback the list always has Cell_Count rows, and positions past the end of
			// OSDdata are drawn blank, so the visible rows keep a fixed height.
			if (isPlayback)
			{
				return Cell_Count;
			}
			else
			{
				return OSDdata.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			synchronized (OSDLock)
			{
				ViewHolder holder = null;
				if (null == convertView)
				{
					holder = new ViewHolder();
					// The row view is built only once per recycled view, and its text color and
					// minimum height are set at that time, together with the ViewHolder stored as
					// its tag.
					convertView = LayoutInflater.from(context).inflate(R.layout.video_event_listview_item, null);
					holder.info = (TextView) convertView.findViewById(R.id.event_txt);
					holder.info.setTextColor(fontStyle.FontColor);
					convertView.setMinimumHeight(One_Cell_Hight);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				if (position >= OSDdata.size())
				{
					holder.info.setText("");
				}
				else if (OSDdata.get(position) != null && OSDdata.get(position).deviceId != null)
				{
					PlateEvent mEvent = (PlateEvent) OSDdata.get(position);
					// In playback, rows for items switched off in the dropdown filter stay blank
					// but keep their slot; live mode shows every entry.
					boolean isSelectedEvent = isPlayback ? showSelectEvent(mEvent) : true;
					if (isSelectedEvent)
					{
						String informationString = context.getString(mEvent.EventString);
						// The event code must be decimal text here. Codes 4, 5, 100, 101 and 102
						// take the detailed format; every other code gets only a time prefix, and
						// only in live device view.
						switch (Integer.valueOf(mEvent.code))
						{
						case 4:
						case 5:
						case 100:
						case 101:
						case 102:
							if (isPlayback)
							{
								if (item != null)
								{
									// For a single item the row is time plus event text, for
									// example "14:05:09 <text>".
									informationString = sdf.format(Long.valueOf(mEvent.TimeInUTC)) + " " + informationString;
								}
								else if (extendedDevice != null)
								{
									if (mEvent.licensePlateNumber != null)
									{
										if (mEvent.confidence != null)
										{
											// For a device view with plate and confidence the row
											// reads, for example, "14:05:09 <text> ABC123(87%)";
											// the confidence goes in unchanged followed by a
											// percent sign.
											informationString = sdf.format(Long.valueOf(mEvent.TimeInUTC)) + " " + informationString + " " + mEvent.licensePlateNumber + "(" + mEvent.confidence + "%)";
										}
										else
										{
											informationString = sdf.format(Long.valueOf(mEvent.TimeInUTC)) + " " + informationString + " " + mEvent.licensePlateNumber;
										}
									}
									else
									{
										informationString = sdf.format(Long.valueOf(mEvent.TimeInUTC)) + " " + informationString;
									}
								}
							}
							break;
						default:
							if (extendedDevice != null && !isPlayback)
							{
								informationString = sdf.format(Long.valueOf(mEvent.TimeInUTC)) + " " + informationString;
							}
							break;
						}

						holder.info.setText(informationString);
					}
					else
					{
						holder.info.setText("");
					}
				}
				else
				{
					holder.info.setText("");
				}
				// Long lines are cut at the end rather than wrapped, so every row keeps one line.
				JUtil.setTextEllipsizeToEnd(holder.info);
				return convertView;
			}
		}
	}

	/**
	 * Posts to this class's own handler, not the inherited one; a delay of 0 sends at once, any
	 * other value is milliseconds to wait.
	 */
	protected void sendMessage2(int key, long delay)
	{
		Message msg = new Message();
		msg.what = key;
		if (delay == 0)
		{
			mMyHandler.sendMessage(msg);
		}
		else
		{
			mMyHandler.sendMessageDelayed(msg, delay);
		}
	}

	@SuppressLint("HandlerLeak")
	public class MyHandler extends Handler
	{
		public MyHandler()
		{
			super();
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Prepares the data, then passes the message to Handler's default handleMessage.
			case 0:
				prepareData();
				super.handleMessage(msg);
				break;
			case 5:
				prepareData();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				liveView.setLayoutParams(params);
				liveView.setBackgroundColor(Color.TRANSPARENT);
				// Uses the site login credentials and device.getId() unless the server is a CMS
				// with isLocal set to the text "true". In that case the device's Source supplies
				// the host, port and credentials, and device.getDeviceId() is used.
				if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS || !DataManager.getInstance().getSitesListData().isLocal.equals("true"))
				{
					PlaybackStreamParameter param = new PlaybackStreamParameter();
					param.account = DataManager.getInstance().getSitesListData().LoginAccount;
					param.password = DataManager.getInstance().getSitesListData().LoginPassword;
					param.ip = DataManager.getInstance().getSitesListData().LoginHost;
					param.deviceId = device.getId();
					param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
					param.sourceId = device.getSourceId();
					param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
					param.dataReceivedListener = PlateOSDMonitor.this;
					param.ConnectStatusChangeListener = PlateOSDMonitor.this.ConnectStatusChangeListener;
					param.OnHttpGetListener = PlateOSDMonitor.this.OnHttpGetListener;
					param.TimeChangedListener = playbackTool.getTimeChangedListener();
					param.currentTime = playbackTool.getCurrentTime();
					param.identify = identify;
					param.PlateListener = PlateOSDMonitor.this;
					param.Cell_Count = query_Cell_Count;
					stream = new PlaybackStream(param);
				}
				else
				{
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					PlaybackStreamParameter param = new PlaybackStreamParameter();
					param.account = source.getAccount();
					param.password = source.getPassword();
					param.ip = source.getIP();
					param.deviceId = device.getDeviceId();
					param.httpPort = source.getHTTPPort();
					param.sourceId = device.getSourceId();
					param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

					param.dataReceivedListener = PlateOSDMonitor.this;
					param.ConnectStatusChangeListener = PlateOSDMonitor.this.ConnectStatusChangeListener;
					param.OnHttpGetListener = PlateOSDMonitor.this.OnHttpGetListener;
					param.TimeChangedListener = playbackTool.getTimeChangedListener();
					param.currentTime = playbackTool.getCurrentTime();
					param.identify = identify;
					param.PlateListener = PlateOSDMonitor.this;
					param.Cell_Count = query_Cell_Count;
					stream = new PlaybackStream(param);

				}
				// The stream must be registered with the playback tool before start, then it is
				// started, unmuted, and a new draw thread begins rendering frames.
				playbackTool.setPlaybackStream((IPlayback) stream);
				stream.start();
				stream.setMute(false);
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			case 3:
				prepareData();
				ListenerGroup lg = new ListenerGroup();

				// Live mode reattaches this monitor for data, DI, motion, IVS and sound callbacks
				// and expects stream to exist already. Playback reattaches only when a stream
				// exists, and also rebinds it to the playback tool and the plate callback.
				if (!isPlayback)
				{
					lg.dataReceivedListener = PlateOSDMonitor.this;
					lg.DIChangedListener = PlateOSDMonitor.this;
					lg.motionChangedListener = PlateOSDMonitor.this;
					lg.IVSChangedListener = PlateOSDMonitor.this;
					lg.SoundDetectedListener = PlateOSDMonitor.this;
					lg.ConnectStatusChangeListener = PlateOSDMonitor.this.ConnectStatusChangeListener;
					stream.resume(lg);
				}
				else
				{
					if (stream != null)
					{
						playbackTool.setPlaybackStream((IPlayback) stream);
						lg.dataReceivedListener = PlateOSDMonitor.this;
						lg.ConnectStatusChangeListener = PlateOSDMonitor.this.ConnectStatusChangeListener;
						lg.OnHttpGetListener = PlateOSDMonitor.this.OnHttpGetListener;
						lg.TimeChangedListener = playbackTool.getTimeChangedListener();
						lg.PlateListener = PlateOSDMonitor.this;
						stream.resume(lg);
					}
				}

				// A draw thread starts in both modes, even when playback had no stream to resume.
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();

				break;
			case 9:
				synchronized (OSDLock)
				{
					// Keeps the list at Cell_Count by dropping the oldest entry when the list is
					// full. With Cell_Count 4, [a,b,c,d] becomes [b,c,d,blank], so one real row
					// scrolls off per cycle.
					if (OSDdata.size() > 0 && Cell_Count == OSDdata.size())
					{
						OSDdata.remove(0);
					}
					OSDdata.add(new PlateEvent());
					adapter.notifyDataSetChanged();
					// Each run schedules the next after DisplayDwellTime seconds, so once started
					// the cycle repeats until the handler's messages stop.
					sendMessage2(9, fontStyle.DisplayDwellTime * 1000);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	public void onPlateEventReceived(ArrayList<Event> data)
	{
		synchronized (OSDLock)
		{
			// Only playback uses this callback; in live mode the events are ignored and OSDdata is
			// left as it is.
			if (isPlayback)
			{
				OSDdata.clear();
				if (null != data && data.size() > 0)
				{
					PlateEvent lastEvent = (PlateEvent) data.get(data.size() - 1);
					// In a single-item view the newest event is dropped unless its code is 4, 5,
					// 100, 101 or 102. The caller's list is changed by this removal.
					if (item != null && lastEvent != null && lastEvent.code != null && !(lastEvent.code.equals("100") || lastEvent.code.equals("101") || lastEvent.code.equals("102") || lastEvent.code.equals("4") || lastEvent.code.equals("5")))
					{
						data.remove(data.size() - 1);
					}
					OSDdata.addAll(data);
					// Trims from the front so only the newest Cell_Count events stay; with
					// Cell_Count 5 and 8 events, the first 3 go.
					while ((OSDdata.size() - Cell_Count) > 0)
					{
						OSDdata.remove(0);
					}
				}
				// Sent even when data was null or empty, so the cleared list is redrawn as blank
				// rows.
				sendMessage(UPDATE_EVENT, 0);
			}
		}
	}

	/**
	 * only show the selected events on the playback menu dropdown list
	 */
	private boolean showSelectEvent(PlateEvent event)
	{
		// Events without an itemId, or whose item is missing from the filter map or no filter is
		// set, are shown; otherwise the map's Boolean for that item decides.
		boolean isShow = true;
		if (itemsFilter != null)
		{
			String itemId = event.itemId;
			if (itemId != null && itemsFilter.containsKey(itemId))
			{
				isShow = itemsFilter.get(itemId);
			}
		}
		return isShow;
	}

	@Override
	public void hPlayback()
	{
		prepareData();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		liveView.setLayoutParams(params);
		liveView.setBackgroundColor(Color.TRANSPARENT);
		if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.CMS || !DataManager.getInstance().getSitesListData().isLocal.equals("true"))
		{
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			param.account = DataManager.getInstance().getSitesListData().LoginAccount;
			param.password = DataManager.getInstance().getSitesListData().LoginPassword;
			param.ip = DataManager.getInstance().getSitesListData().LoginHost;
			param.deviceId = device.getId();
			param.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
			param.sourceId = device.getSourceId();
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

			param.dataReceivedListener = this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = playbackTool.getCurrentTime();
			param.identify = identify;
			param.PlateListener = this;
			param.Cell_Count = query_Cell_Count;
			stream = new PlaybackStream(param);
		}
		else
		{
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			param.account = source.getAccount();
			param.password = source.getPassword();
			param.ip = source.getIP();
			param.deviceId = device.getDeviceId();
			param.httpPort = source.getHTTPPort();
			param.sourceId = device.getSourceId();
			param.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();

			param.dataReceivedListener = this;
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.OnHttpGetListener = OnHttpGetListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.currentTime = playbackTool.getCurrentTime();
			param.identify = identify;
			param.PlateListener = this;
			param.Cell_Count = query_Cell_Count;
			stream = new PlaybackStream(param);
		}
		playbackTool.setPlaybackStream((IPlayback) stream);
		stream.start();
		stream.setMute(false);
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}

	@Override
	public void hResume()
	{
		prepareData();
		ListenerGroup lg = new ListenerGroup();

		if (!isPlayback)
		{
			lg.dataReceivedListener = this;
			lg.DIChangedListener = this;
			lg.motionChangedListener = this;
			lg.IVSChangedListener = this;
			lg.SoundDetectedListener = this;
			lg.ConnectStatusChangeListener = ConnectStatusChangeListener;
			stream.resume(lg);
		}
		else
		{
			if (stream != null)
			{
				playbackTool.setPlaybackStream((IPlayback) stream);
				lg.dataReceivedListener = this;
				lg.ConnectStatusChangeListener = ConnectStatusChangeListener;
				lg.OnHttpGetListener = OnHttpGetListener;
				lg.TimeChangedListener = playbackTool.getTimeChangedListener();
				lg.PlateListener = this;
				stream.resume(lg);
			}
		}
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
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
		synchronized (OSDLock)
		{
			if (OSDdata.size() > 0 && Cell_Count == OSDdata.size())
			{
				OSDdata.remove(0);
			}
			OSDdata.add(new PlateEvent());
			adapter.notifyDataSetChanged();
			sendMessage2(9, fontStyle.DisplayDwellTime * 1000);
		}
	}
}
