/*
 * Shows network digital I/O events as a scrolling on-screen text list over a live or playback view
 * of either a whole extended device or one of its items. initView turns the element into two
 * comma-separated identifier strings that are later passed to the playback stream. Incoming events
 * reach onNetworkDIOReceived, which edits the shared OSDdata list under OSDLock, and AccessAdapter
 * renders that list row by row under the same lock. MyHandler and the h* methods create or resume
 * the stream and start a draw thread: case 5 matches hPlayback and case 3 matches hResume.
 * hEventCounting starts a self-repeating message 9 that scrolls the list with blank rows.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.AccessEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Reader;
import acti.data.struct.Source;
import acti.tool.listener.NetworkListener;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NetworkDIOOSDMonitor extends OSDMonitor implements NetworkListener {

	/**
	 * Set only when initView receives an ExtendedDevice; getView uses it to look up reader names.
	 */
	private ExtendedDevice extendedDevice;
	/**
	 * Set only when initView receives an Item; many branches below test it for null to tell item
	 * mode from device mode.
	 */
	private Item item;
	ArrayList<Item> items;

	/**
	 * Created in initView, so sendMessage2 and message 9 only work after initView has run.
	 */
	private MyHandler mMyHandler;
	/**
	 * Identifiers handed to PlaybackStreamParameter in hPlayback and handler case 5; see initView
	 * for their format.
	 */
	private String identify;
	private String identify_OldCommand;
	
	/**
	 * Formats event times as 24-hour hours:minutes:seconds for the row prefixes built in getView.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss");


	/**
	 * Posts a bare message with the given what code to mMyHandler; a delay of 0 sends it at once,
	 * otherwise the delay is in milliseconds.
	 */
	protected void sendMessage2(int what, long delay) {
		Message message = new Message();
		message.what = what;
		if (delay == 0) {
			mMyHandler.sendMessage(message);
		}
		else {
			mMyHandler.sendMessageDelayed(message, delay);
		}
	}
	
	
	/**
	 * Installs AccessAdapter as the adapter of the superclass's OSDEventList, so the event rows
	 * are drawn by the adapter below.
	 */
	public NetworkDIOOSDMonitor(View view) {
		super(view);
		adapter = new AccessAdapter();
		OSDEventList.setAdapter(adapter);
	}
	
	@Override
	public void initView(Element element, PTZHandler handler,  boolean isPlayback) {
		// A new MyHandler is built on every call, so any message 9 loop scheduled on an earlier
		// handler keeps running separately.
		super.initView(element, handler, isPlayback);
		
		mMyHandler = new MyHandler();
		
		if (element.getStructType() == Element.StructType.ExtendedDevice) {
			this.extendedDevice = (ExtendedDevice)element;
			
			this.identify = "";
			
			this.identify_OldCommand = "";
			
			String ID;
			
			// CMS servers identify a device by getDeviceId, other servers by getId; the same
			// choice is made for the item case below.
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
				ID = extendedDevice.getDeviceId();
			}
			else {
				ID = extendedDevice.getId();
			}
			
			items = extendedDevice.getItems();
			
			// Device id followed by every item as "3-<device>-<item>", comma separated
			for (int i = 0; i < items.size(); i++) {
				// Worked example: device D with items a and b gives "3-D-a,3-D-b," and "D-a,D-b,",
				// before the trailing comma is trimmed.
				this.identify += "3-" + ID + "-" + items.get(i).getId() + ",";
				this.identify_OldCommand += ID + "-" + items.get(i).getId() + ",";
			}
			
			// Only a non-empty loop leaves a trailing comma; with no items both strings stay empty
			// here.
			if (this.identify.endsWith(",")) {
				this.identify =  (String) this.identify.subSequence(0, this.identify.length() - 1);
				
			}
			if (this.identify_OldCommand.endsWith(",")) {
				this.identify_OldCommand =  (String) this.identify_OldCommand.subSequence(0, this.identify_OldCommand.length() - 1);
			}
			
			// The device entry is prefixed last, giving "3-D,3-D-a,3-D-b" and "D,D-a,D-b"; with no
			// items the result is "3-D," and "D,".
			this.identify = "3-" + ID + "," +  this.identify;
			this.identify_OldCommand = ID + "," +  this.identify_OldCommand;
			
		}
		else if (element.getStructType() == Element.StructType.Item) {
			this.item = (Item)element;
			
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
				// An item yields a single entry, such as "3-D-a" and "D-a", built from its
				// parent's id.
				this.identify = "3-" + item.getParent().getDeviceId()+ "-" + item.getId();
				this.identify_OldCommand = item.getParent().getDeviceId() + "-" + item.getId();
			}
			else {
				this.identify = "3-" + item.getParent().getId()+ "-" + item.getId();
				this.identify_OldCommand = item.getParent().getId() + "-" + item.getId();	
			}
		}
	}
	
	// Without an event filter every event is shown
	private boolean showSelectEvent(NetworkDIOEvent event) {
		// itemsFilter maps item ids to a show flag; an event whose id is null or missing from the
		// map stays shown as far as items go.
		String code = event.code;
		boolean filterForItems = true;
		if (itemsFilter != null) {
			String id = event.itemId;
			if (id != null && itemsFilter.containsKey(id)) {
				filterForItems = itemsFilter.get(id);
			}
		}
		// eventFilter[0] allows code 101 and eventFilter[1] allows code 102, so any other code is
		// hidden once an event filter exists. For example {true, false} with code 102 returns
		// false.
		if (eventFilter != null) {
			boolean filterForEvent = (code.equals("101") && eventFilter[0]) ||
					(code.equals("102") && eventFilter[1]);	
			return filterForEvent && filterForItems;
		}
			
		return true;
	}
	
	@Override
	public void onNetworkDIOReceived(final ArrayList<Event> list) {
		synchronized (OSDLock) {
					// Live mode keeps the list as a rolling window capped at Cell_Count rows.
					if (!isPlayback) {
						// An empty list is padded with placeholder AccessEvents to Cell_Count - 1
						// entries, so with Cell_Count 5 four placeholders are added.
						if(OSDdata.size() == 0) {
							while(Cell_Count - OSDdata.size() > 1) {
								OSDdata.add(new AccessEvent());
							}								
						}

						if (list != null && list.size() > 0) {
							// Live mode inspects only the first event of the batch.
							NetworkDIOEvent event = (NetworkDIOEvent)list.get(0);
							
							if(item != null && event != null && event.code != null && (event.code.equals("1101") || event.code.equals("1102") || event.code.equals("1103") 
									|| event.code.equals("1104") || event.code.equals("1105") || event.code.equals("1106") || event.code.equals("1107")
									|| event.code.equals("1108") || event.code.equals("1200") || event.code.equals("1202") || event.code.equals("1203")
									|| event.code.equals("1002") || event.code.equals("1004") || event.code.equals("1005") 
									|| event.code.equals("4") || event.code.equals("5") || event.code.equals("2000"))) {
								// For an item and one of the listed codes, the oldest row is
								// dropped when the list has reached Cell_Count, freeing one slot.
								if(OSDdata.size() > 0) {
									if (Cell_Count == OSDdata.size()) {
										OSDdata.remove(0); 
									}
								}
								
							}	
						}
					}
					else {
						
						// Playback replaces the whole list with the newest batch each time.
						OSDdata.clear();
						
						if (list != null && list.size() > 0) {

							NetworkDIOEvent event = (NetworkDIOEvent)list.get(list.size() - 1);
							
							// In item mode the batch's last event is dropped when its code is
							// neither 101 nor 102. The event variable still refers to it for the
							// check below.
							if(item != null && event != null && event.code != null && !event.code.equals("101") && !event.code.equals("102")) {
								Log.d("ALVAR", "000000");
								list.remove(list.size() - 1);
							}
							
							if(item != null && event != null && event.code != null && (event.code.equals("1101") || event.code.equals("1102") || event.code.equals("1103") 
									|| event.code.equals("1104") || event.code.equals("1105") || event.code.equals("1106") || event.code.equals("1107")
									|| event.code.equals("1108") || event.code.equals("1200") || event.code.equals("1202") || event.code.equals("1203")
									|| event.code.equals("1002") || event.code.equals("1004") || event.code.equals("1005") 
									|| event.code.equals("4") || event.code.equals("5") || event.code.equals("2000"))) {
								
							}						
							
							// The copy is trimmed from the front so only the last Cell_Count
							// entries stay; 8 events with Cell_Count 5 lose the first 3.
							OSDdata.addAll(list);
							
							while((OSDdata.size() - Cell_Count) > 0) {
								OSDdata.remove(0); 
							}
						}
						// The update is sent even when the batch was null or empty, which leaves
						// the list cleared.
						sendMessage(UPDATE_EVENT, 0);
					}
		}	
	}
	
	/**
	 * Runs on the thread whose Looper created it in initView; codes 0, 3, 5 and 9 are handled
	 * here, and any other code goes to the base Handler.
	 */
	public class MyHandler extends Handler { 
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				prepareData();
				super.handleMessage(msg);
				break;
			// Resumes an existing stream. Live mode registers this monitor for data, DI, motion,
			// IVS and sound callbacks. Playback resumes only when a stream exists and first
			// rebinds it to playbackTool.
			case 3:
				prepareData();
				ListenerGroup group = new ListenerGroup();
				if (!isPlayback) {
					group.dataReceivedListener = NetworkDIOOSDMonitor.this;
					group.DIChangedListener = NetworkDIOOSDMonitor.this;
					group.motionChangedListener = NetworkDIOOSDMonitor.this;
					group.IVSChangedListener = NetworkDIOOSDMonitor.this;
					group.SoundDetectedListener = NetworkDIOOSDMonitor.this;
					group.ConnectStatusChangeListener = ConnectStatusChangeListener;
					stream.resume(group);
				}
				else {
					if (stream != null) {
						playbackTool.setPlaybackStream((IPlayback) stream);
						group.dataReceivedListener = NetworkDIOOSDMonitor.this;
						group.ConnectStatusChangeListener = ConnectStatusChangeListener;
						group.OnHttpGetListener = OnHttpGetListener;
						group.TimeChangedListener = playbackTool.getTimeChangedListener();
						stream.resume(group);
					}
				}
				
				// A new draw thread is started on every resume, after the stream has been resumed.
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			// Builds a fresh PlaybackStream, stretching liveView to fill its parent with a
			// transparent background so the event list shows over it.
			case 5:
				prepareData();
				
		        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		        liveView.setLayoutParams(layoutParams);
				liveView.setBackgroundColor(Color.TRANSPARENT);
				// Only a local CMS site uses the source's own account, address and port together
				// with getDeviceId. Every other case uses the site login settings and getId.
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					
					PlaybackStreamParameter playbackStreamParameter = new PlaybackStreamParameter();
					
					playbackStreamParameter.account = source.getAccount();
					playbackStreamParameter.password = source.getPassword();
					playbackStreamParameter.ip = source.getIP();
					// Local CMS connects straight to the source's address and credentials.
					playbackStreamParameter.deviceId = device.getDeviceId();
					playbackStreamParameter.httpPort = source.getHTTPPort();
					playbackStreamParameter.sourceId = device.getSourceId();
					playbackStreamParameter.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
					playbackStreamParameter.dataReceivedListener = NetworkDIOOSDMonitor.this;
					playbackStreamParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
					playbackStreamParameter.OnHttpGetListener = OnHttpGetListener;
					playbackStreamParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
					playbackStreamParameter.currentTime = playbackTool.getCurrentTime();
					playbackStreamParameter.identify = identify;
					playbackStreamParameter.identify_OldCommand = identify_OldCommand;
					playbackStreamParameter.networkDIOEventListener = NetworkDIOOSDMonitor.this;
					// The stream receives query_Cell_Count, while the on-screen list is sized by
					// Cell_Count.
					playbackStreamParameter.Cell_Count = query_Cell_Count;
					
					stream = new PlaybackStream(playbackStreamParameter);

				}
				else {
					PlaybackStreamParameter playbackStreamParameter = new PlaybackStreamParameter();
					
					playbackStreamParameter.account = DataManager.getInstance().getSitesListData().LoginAccount;
					playbackStreamParameter.password = DataManager.getInstance().getSitesListData().LoginPassword;
					playbackStreamParameter.ip = DataManager.getInstance().getSitesListData().LoginHost;
					playbackStreamParameter.deviceId = device.getId();
					playbackStreamParameter.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
					playbackStreamParameter.sourceId = device.getSourceId();
					playbackStreamParameter.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
					playbackStreamParameter.dataReceivedListener = NetworkDIOOSDMonitor.this;
					playbackStreamParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
					playbackStreamParameter.OnHttpGetListener = OnHttpGetListener;
					playbackStreamParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
					playbackStreamParameter.currentTime = playbackTool.getCurrentTime();
					playbackStreamParameter.identify = identify;
					playbackStreamParameter.identify_OldCommand = identify_OldCommand;
					playbackStreamParameter.networkDIOEventListener = NetworkDIOOSDMonitor.this;
					playbackStreamParameter.Cell_Count = query_Cell_Count;
					
					stream = new PlaybackStream(playbackStreamParameter);
				}
				// playbackTool must hold the stream before start so its time-change listener and
				// current time stay tied to this stream.
				playbackTool.setPlaybackStream((IPlayback) stream);
				stream.start();
				stream.setMute(false);
				drawThread = new Thread(new LiveViewDrawRunnable());
				drawThread.start();
				break;
			// Each tick drops the oldest row when the list is full, appends a blank AccessEvent
			// and reschedules itself after DisplayDwellTime seconds (3 gives 3000 ms). With a full
			// list, a row at the bottom leaves the top after Cell_Count ticks.
			case 9:
				synchronized (OSDLock) {
					if(OSDdata.size() > 0) {
						if (Cell_Count == OSDdata.size()) {
							OSDdata.remove(0); 
						}						
					}
					OSDdata.add(new AccessEvent());
					adapter.notifyDataSetChanged();
					sendMessage2(9, fontStyle.DisplayDwellTime * 1000);
				}

				break;
			default:
				super.handleMessage(msg);
			}
		} 
	}; 
	
	@Override
	public void hPlayback() {
		// Same steps as handler case 5, called directly instead of through a message.
		prepareData();
	
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        liveView.setLayoutParams(layoutParams);
		liveView.setBackgroundColor(Color.TRANSPARENT);
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			
			PlaybackStreamParameter playbackStreamParameter = new PlaybackStreamParameter();
			
			playbackStreamParameter.account = source.getAccount();
			playbackStreamParameter.password = source.getPassword();
			playbackStreamParameter.ip = source.getIP();
			playbackStreamParameter.deviceId = device.getDeviceId();
			playbackStreamParameter.httpPort = source.getHTTPPort();
			playbackStreamParameter.sourceId = device.getSourceId();
			playbackStreamParameter.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
			playbackStreamParameter.dataReceivedListener = NetworkDIOOSDMonitor.this;
			playbackStreamParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
			playbackStreamParameter.OnHttpGetListener = OnHttpGetListener;
			playbackStreamParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
			playbackStreamParameter.currentTime = playbackTool.getCurrentTime();
			playbackStreamParameter.identify = identify;
			playbackStreamParameter.identify_OldCommand = identify_OldCommand;
			playbackStreamParameter.networkDIOEventListener = NetworkDIOOSDMonitor.this;	
			playbackStreamParameter.Cell_Count = query_Cell_Count;
			
			stream = new PlaybackStream(playbackStreamParameter);
		}
		else {
			PlaybackStreamParameter playbackStreamParameter = new PlaybackStreamParameter();
			
			playbackStreamParameter.account = DataManager.getInstance().getSitesListData().LoginAccount;
			playbackStreamParameter.password = DataManager.getInstance().getSitesListData().LoginPassword;
			playbackStreamParameter.ip = DataManager.getInstance().getSitesListData().LoginHost;
			playbackStreamParameter.deviceId = device.getId();
			playbackStreamParameter.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
			playbackStreamParameter.sourceId = device.getSourceId();
			playbackStreamParameter.connectTimeOut = DataManager.getInstance().getSitesListData().TimeoutValue.trim();
			playbackStreamParameter.dataReceivedListener = NetworkDIOOSDMonitor.this;
			playbackStreamParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
			playbackStreamParameter.OnHttpGetListener = OnHttpGetListener;
			playbackStreamParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
			playbackStreamParameter.currentTime = playbackTool.getCurrentTime();
			playbackStreamParameter.identify = identify;
			playbackStreamParameter.identify_OldCommand = identify_OldCommand;
			playbackStreamParameter.networkDIOEventListener = NetworkDIOOSDMonitor.this;
			playbackStreamParameter.Cell_Count = query_Cell_Count;
			
			stream = new PlaybackStream(playbackStreamParameter);

		}			
		
		playbackTool.setPlaybackStream((IPlayback) stream);
		stream.start();
		stream.setMute(false);
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}
	
	@Override
	public void hResume() {
		// Same steps as handler case 3, called directly instead of through a message.
		prepareData();
		ListenerGroup group = new ListenerGroup();
		if (!isPlayback) {
			group.dataReceivedListener = NetworkDIOOSDMonitor.this;
			group.DIChangedListener = NetworkDIOOSDMonitor.this;
			group.motionChangedListener = NetworkDIOOSDMonitor.this;
			group.IVSChangedListener = NetworkDIOOSDMonitor.this;
			group.SoundDetectedListener = NetworkDIOOSDMonitor.this;
			group.ConnectStatusChangeListener = ConnectStatusChangeListener;
			stream.resume(group);
		}
		else {
			if (stream != null) {
				playbackTool.setPlaybackStream((IPlayback) stream);
				group.dataReceivedListener = NetworkDIOOSDMonitor.this;
				group.ConnectStatusChangeListener = ConnectStatusChangeListener;
				group.OnHttpGetListener = OnHttpGetListener;
				group.TimeChangedListener = playbackTool.getTimeChangedListener();
				stream.resume(group);
			}
		}
		
		drawThread = new Thread(new LiveViewDrawRunnable());
		drawThread.start();
	}
	
	@Override
	public void hMJPEG() {
		// Refreshes the monitor's data before the base class handles MJPEG mode.
		prepareData();
		super.hMJPEG();
	}
	
	@Override
	public void hEventCounting() {
		// Performs one scroll tick at once, then hands the repeating ticks to handler message 9.
		synchronized (OSDLock) {
			if(OSDdata.size() > 0) {
				if (Cell_Count == OSDdata.size()) {
					OSDdata.remove(0); 
				}				
			}
			
			OSDdata.add(new AccessEvent());
			adapter.notifyDataSetChanged();
			sendMessage2(9, fontStyle.DisplayDwellTime * 1000);
		}
	}
	
	/**
	 * Renders OSDdata entries as single text rows, holding OSDLock so the list cannot change while
	 * a row is drawn.
	 */
	private class AccessAdapter extends MyAdapter {
		
		@Override
		public int getCount() {
			// Playback always reports Cell_Count rows, so a short list is padded with blank rows
			// by the position check in getView.
			if (isPlayback) {
				return Cell_Count;
			}
			else {
				return OSDdata.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			synchronized (OSDLock) {
				ViewHolder holder = null;
				// Rows are recycled through a ViewHolder tag; the text color and minimum height
				// are set only when a row is first inflated.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(R.layout.video_event_listview_item, null);
					holder.info = (TextView) convertView.findViewById(R.id.event_txt);
					holder.info.setTextColor (fontStyle.FontColor);
					convertView.setMinimumHeight(One_Cell_Hight);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				if (position >= OSDdata.size()) {
					holder.info.setText("");
				}
				else {
					// Null entries and entries without a deviceId show as empty text, and only
					// entries that pass this check are cast to NetworkDIOEvent.
					if (OSDdata.get(position) != null && OSDdata.get(position).deviceId != null) {
						NetworkDIOEvent event = (NetworkDIOEvent)(OSDdata.get(position));
						boolean showEvent = true;
						// The item and event filters apply only in playback; live rows are always
						// shown.
						if (isPlayback) {
							showEvent = showSelectEvent(event);
						}
						
						if (showEvent) {
							// Row text defaults to the event's io string and is replaced below
							// according to the mode and the code.
							String text = event.io;
							// The code string is parsed as an integer here, so codes 101 and 102
							// pick the first branch and every other code picks the default branch.
							switch (Integer.valueOf(event.code)) {
							case 101:
							case 102:
								// In playback an item row reads as time, item type and On for 101
								// or Off for 102; with no item the text stays as the io string.
								if (isPlayback) {
									if (item != null) {
										if (event.code.equals("101")) {
											text = sdf.format(event.TimeInUTC) + " " + item.getItemType() + " " + "On";
										}
										
										if (event.code.equals("102")) {
											text = sdf.format(event.TimeInUTC) + " " + item.getItemType() + " " + "Off";
										}	
									}
								}
								else {
									// Live item rows get only a time prefix.
									if (item != null) {
										text = sdf.format(event.TimeInUTC) + " " + text;
									}
									else if (extendedDevice != null) {
										// Prefix the name of the reader this event belongs to
										ArrayList<Item> items = extendedDevice.getItems();
										for (int i = 0; i < items.size(); i++) {
											Reader reader = (Reader) items.get(i);
											if (reader.getSite().equals(event.io) && reader.getInterface().equals(event.io)) {
												text = sdf.format(event.TimeInUTC) + " " + reader.getName() + " " + text;
												break;
											}
										}
									}
								}								
								break;

							default:
								// Other codes get a time prefix only in live device mode;
								// otherwise they show the bare io string.
								if (extendedDevice != null && !isPlayback) {
									text = sdf.format(event.TimeInUTC) + " " + text;
								}
								break;
							}
							
							holder.info.setText(text);
						}
						else {
							holder.info.setText("");
						}
					}
					else {
						holder.info.setText("");
					}
				}
				
				// Applied to every row, blank ones included, so long texts are cut with an ending
				// ellipsis.
				JUtil.setTextEllipsizeToEnd(holder.info);
				
				return convertView;
			}
		}

	}
	

}
