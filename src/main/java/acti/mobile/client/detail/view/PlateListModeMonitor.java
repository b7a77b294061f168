/*
 * Shows a license-plate device's events as a fixed stack of text rows, either live from a message
 * stream or during playback from a plate playback stream. initView picks the device or single
 * camera and the live or playback frame. The start and resume methods post messages to MyHandler,
 * which rebuilds the rows sized to the frame and creates or resumes the stream. The stream reports
 * event batches back through onPlateEventReceived, which stores them under the viewHolderList lock
 * and posts a redraw. The pause and stop methods drop pending messages before touching the stream.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.LicensePlate;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.PlateCamera;
import acti.data.struct.PlateEvent;
import acti.data.struct.PlatePlaybackStramParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.PlatePlaybackStream;
import com.zendeza.connection.Stream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PlateListModeMonitor extends MonitorFragment{

	/**
	 * Created in initView, so the Handler binds to the Looper of the thread that calls initView;
	 * all row and stream setup in handleMessage runs there.
	 */
	private MyHandler				mMyHandler;
	/**
	 * Message codes for MyHandler; removeMessage cancels every code except Update_Event_Time and
	 * PROGRESS_INVISIBLE.
	 */
	private final int 				Update_Plate_list			= 0;
	private final int 				PROGRESS_VISIBLE			= 1;
	private final int 				Start_Playback				= 2;
	private final int 				Update_Playback				= 3;
	private final int 				Update_Event_Time			= 4;
	private final int 				PLAYBACK_STATUS_INVISIBLE	= 5;
	private final int 				Resume_Playback				= 6;
	private final int 				Start_Live					= 7;
	private final int 				Resume_Live					= 8;
	private final int 				PROGRESS_INVISIBLE			= 9;

	/**
	 * One holder per visible row, with the last index as the bottom row. The list object is also
	 * the lock that guards playbackEventList and the row holders, so it is cleared and refilled
	 * but never replaced after initView.
	 */
	private ArrayList<ViewHolder> 	viewHolderList;
	private class ViewHolder {
		public ImageView	eventIcon;
		public TextView		eventText;
		public TextView		eventText2;
	}
	
	private LinearLayout			PlateFrame;
	private LinearLayout			EventFrame;
	private LinearLayout			PlaybackFrame;	
	private TextView				FrameTimeText;
	
	/**
	 * Latest live batch from the stream; Update_Plate_list appends it to liveEventList, which
	 * accumulates across batches.
	 */
	private ArrayList<Event>		eventList;				//LiveEvent	
	private ArrayList<Event>		playbackEventList;		//PlaybackEvent
	private long					eventTime;
	
	private LicensePlate			licensePlate;
	private ArrayList<Item> 		items;	
	/**
	 * Null when the whole device is shown; set when a single camera is shown, which changes row
	 * text and which live batches are drawn.
	 */
	private Item					item;
	private boolean[]				eventFilter;
	private HashMap<String, Boolean> itemsFilter;
	/**
	 * Number of rows that fit the current frame, recomputed each time rows are rebuilt; it bounds
	 * both the trimming of liveEventList and every redraw loop.
	 */
	private int						totalEvent;
	private int						eventItemHeight;
	
	/**
	 * Rolling window of live events, trimmed to the newest totalEvent entries on each update.
	 */
	private ArrayList<Event> liveEventList;
	
	/**
	 * Only looks up the three frames and the time label; handler, lists and element state are set
	 * later by initView, which must run before any start or resume call.
	 */
	public PlateListModeMonitor(View view) {
		super(view);
		PlateFrame		= (LinearLayout) view.findViewById(R.id.plate_live_frame);
		EventFrame		= (LinearLayout) view.findViewById(R.id.playback_event_frame);
		PlaybackFrame	= (LinearLayout) view.findViewById(R.id.playback_frame);		
		FrameTimeText	= (TextView)view.findViewById(R.id.frame_time);
	}
	@Override
	public void initView(Element element, PTZHandler ptz, boolean isPlayback) {	
		mMyHandler = new MyHandler();
		viewHolderList = new ArrayList<ViewHolder>();
		
		if(element.getStructType() == Element.StructType.ExtendedDevice)
		{
			this.licensePlate = (LicensePlate)element;
			this.items = licensePlate.getItems();
			this.item = null;			
		}
		else if(element.getStructType() == Element.StructType.Item)
		{
			this.item = (Item)element;
			this.licensePlate = (LicensePlate)item.getParent();
		}

		frameTime = 0;
		this.isPlayback = isPlayback;
		playbackStatus.setVisibility(View.GONE);
		progressBarFrame.setVisibility(View.VISIBLE);
		lockView.setVisibility(View.GONE);
		
		if(!isPlayback)
		{
			if( licensePlate.getExtendedDevicePermission().Live)
			{
				PlaybackFrame.setVisibility(View.GONE);
				PlateFrame.setVisibility(View.VISIBLE);
			}
			else
			{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);				
			}
		}
		else
		{
			if( licensePlate.getExtendedDevicePermission().Playback)
			{
				PlaybackFrame.setVisibility(View.VISIBLE);
				PlaybackFrame.setOnClickListener(this);	
				PlateFrame.setVisibility(View.GONE);		
			}
			else
			{
				progressBarFrame.setVisibility(View.GONE);
				lockView.setVisibility(View.VISIBLE);
			}
		}
		
		liveEventList = new ArrayList<Event>();
	}	
	@Override
	public void reDraw() {}	
	@Override
	public void resumeShow(String streamId, Stream stream) {
		this.stream = stream;		
		sendMessage(Resume_Live, 0);
	}
	@Override
	public void resumePlayback(long time, Stream stream, String streamId) {
		
		playbackTool.start(time, streamId);
		this.stream = stream;
		
		if(stream != null)
		{
			sendMessage(Resume_Playback, 0);
			if(!((IPlayback) this.stream).isPlay()){
				onPlaybackStatusChanged(false);
			}
		}
		else
		{
			sendMessage(Start_Playback, 0);	
		}		
		OnCurrentTimeChanged(time);
		progressBarFrame.setVisibility(View.GONE);
	}	
	@Override
	public void startShow(String streamId) {
		sendMessage(Start_Live, 0);
		SitesListData site = DataManager.getInstance().getSitesListData();	
		MessageParameter messageParameter = new MessageParameter();
		
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {

			Source source = DataManager.getInstance().getSource(licensePlate.getSourceId());
			messageParameter.userId = source.getAccount();
			messageParameter.password = source.getPassword();
			messageParameter.ip = source.getIP();
			messageParameter.port = source.getHTTPPort();
			messageParameter.deviceId = licensePlate.getDeviceId();

		} else {
			messageParameter.userId = site.LoginAccount;
			messageParameter.password = site.LoginPassword;
			messageParameter.ip = site.LoginHost;
			messageParameter.port = site.LoginPort;
			messageParameter.deviceId = licensePlate.getId();
		}
		messageParameter.connectTimeOut = site.TimeoutValue;
		messageParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
		messageParameter.PlateListener = this;
		
		this.stream = new MessageStream(messageParameter);		
		this.stream.start();	
	}	
	@Override
	public void startPlayback(long time, String streamId, DetailViewContent.PlaybackSource playbackSource) {
		playbackTool.start(time, streamId);
		onPlaybackStatusChanged(false);		
		sendMessage(Start_Playback, 0);
	}
	@Override
	public void stop() {		
		removeMessage();
		
		if(stream != null)
			stream.stop();
		
		progressBarFrame.setVisibility(View.VISIBLE);
	}
	@Override
	public void stopPlayback() {
		removeMessage();
		stop();			
		playbackTool.stop();
		synchronized (viewHolderList) {
			playbackEventList = null;	
		}		
	}
	@Override
	public void pause() {
		removeMessage();
		if(stream != null)
			stream.pause();
		progressBarFrame.setVisibility(View.VISIBLE);
	}	
	@Override
	public void pausePlayback() {
		removeMessage();
		pause();
		playbackTool.stop();		
	}
	@Override
	public void snapshot() {}	
	
	/**
	 * A delay of 0 posts right away; any other value posts after that many milliseconds.
	 */
	private void sendMessage(int what, long delayMillis)
	{		
		Message m = new Message();
		m.what = what;
		if(delayMillis == 0)
			this.mMyHandler.sendMessage(m);
		else
			this.mMyHandler.sendMessageDelayed(m, delayMillis);
	}
	/**
	 * Update_Event_Time and PROGRESS_INVISIBLE are not removed here, so a queued time label update
	 * or progress hide can still run after a stop or pause.
	 */
	private void removeMessage()
	{
		this.mMyHandler.removeMessages(Update_Plate_list);
		this.mMyHandler.removeMessages(PROGRESS_VISIBLE);
		this.mMyHandler.removeMessages(Start_Playback);
		this.mMyHandler.removeMessages(Update_Playback);
		this.mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		this.mMyHandler.removeMessages(Resume_Playback);
		this.mMyHandler.removeMessages(Start_Live);
		this.mMyHandler.removeMessages(Resume_Live);
	}
	/**
	 * Every branch returns the same drawable, so the code does not change the icon.
	 */
	private int eventIconID(String code)
	{
		if(code.equals("101")) 			return R.drawable.plate_eventicon_2x;
		else if(code.equals("102")) 	return R.drawable.plate_eventicon_2x;
		else if(code.equals("103")) 		return R.drawable.plate_eventicon_2x;
		else								return R.drawable.plate_eventicon_2x;
	}		
	
	@Override
	public void onClick(View v) {
		if (isPlayback && progressBarFrame.getVisibility() != View.VISIBLE 
				&& !PlaybackUILockListener.getLockUIStatus()) {
			if (((IPlayback) this.stream).isPlay()) {
				this.playbackTool.pause(true);				
			} else {
				this.playbackTool.play(true);
			}
		}
	}
	@Override
	public void onPlateEventReceived(ArrayList<Event> PlateEventList) {
		if (PlateEventList == null) {
			sendMessage(PROGRESS_VISIBLE, 0);
		} else {
			if (!isPlayback) {
				this.eventList = PlateEventList;
				if (progressBarFrame.getVisibility()==View.VISIBLE)
					sendMessage(PROGRESS_INVISIBLE, 0);
				if(eventList.size() > 0 && ((PlateEvent)eventList.get(0)).type!=null){
					if(item == null) {
						sendMessage(Update_Plate_list, 0);
					} else {
						if(((PlateEvent)eventList.get(0)).itemId.equals(item.getId())) {
							sendMessage(Update_Plate_list, 0);
						}
					}
				}				
			} else if (isPlayback) {
				synchronized (viewHolderList) {
					playbackEventList = PlateEventList;
				}
				sendMessage(Update_Playback, 0);				
			}
		}
	}
	@Override
	public void OnCurrentTimeChanged(long CurrentTime) {
		this.eventTime = CurrentTime;
		sendMessage(Update_Event_Time, 0);
	}

	@Override
	public void onPlaybackStatusChanged(boolean play) {
		this.playbackStatus.setVisibility(View.VISIBLE);
		mMyHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
		
		if (!play) {
			this.playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);					
		} else {
			this.playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);
			if (this.progressBarFrame.getVisibility() != View.VISIBLE)
				sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
		}
		playbackStatus.setTag(play);
	}
	
	/**
	 * The eventFilter argument is not stored; the field is set to null and itemsFilter is
	 * replaced. Visible playback rows are redrawn only when a playback list is present.
	 */
	public void setFilter(boolean[] eventFilter, HashMap<String, Boolean> itemsFilter){
		synchronized (viewHolderList) {
			this.eventFilter		= null;
			this.itemsFilter		= itemsFilter;
			if(playbackEventList != null)
				sendMessage(Update_Playback, 0);
		}
	}
	
	/**
	 * With no event filter, every event passes. Otherwise each code maps to one flag: "101"→0,
	 * "201"→1, "300"→2, "301"→3, "302"→4, "500"→5, "400"→6. The item filter then passes if it or
	 * Id is null, or if Id maps to true. Example: code "300" with flag 2 true, but Id "2" mapped
	 * to false, gives false.
	 */
	private boolean showSelectEvent(String code, String Id) {
		if (eventFilter != null) {
			boolean showEvent = (code.equals("101") && eventFilter[0]
					|| code.equals("201") && eventFilter[1]
					|| code.equals("300") && eventFilter[2]
					|| code.equals("301") && eventFilter[3]
					|| code.equals("302") && eventFilter[4]
					|| code.equals("500") && eventFilter[5]
					|| code.equals("400") && eventFilter[6]);
			boolean checkItemsFilter = showEvent && ((itemsFilter == null || Id == null) || (itemsFilter.containsKey(Id) && itemsFilter.get(Id)));
			return showEvent && checkItemsFilter;
		} else {
			return true;
		}
	}
	
	 /**
	  * Runs all view and stream work for this monitor on the Looper captured in initView; the
	  * cases are keyed by the message codes above.
	  */
	 public class MyHandler extends Handler {	
		@Override		
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case Update_Plate_list:
					synchronized (viewHolderList) {
						// Example: totalEvent 6, with 4 kept and 5 new, gives 9 entries; the 3
						// oldest are removed from the front.
						liveEventList.addAll(eventList);
						// keep only the newest totalEvent events
						if (liveEventList.size() > totalEvent) {
							int removeCount = liveEventList.size() - totalEvent;
							for (int i = 0; i < removeCount; i++) {
								liveEventList.remove(0);
							}
						}
						// Walks from the newest event down while filling rows from the bottom up,
						// so the newest is always the last row. If there are fewer events than
						// rows, the loop stops early and the top rows are not touched.
						int index = liveEventList.size() - 1;
						for (int i = 0; i < totalEvent; i++) {
							PlateEvent event = (PlateEvent) liveEventList.get(index);
							ViewHolder views = viewHolderList.get((totalEvent - 1) - i);
							if (event.deviceId != null && showSelectEvent(event.code, event.itemId)) {
								views.eventText.setVisibility(View.VISIBLE);
								views.eventText2.setVisibility(View.VISIBLE);								
								String eventText = null;
								String eventText2 = null;
								PlateCamera camera = null;
								int plateCameraCount = 0;
								
								// On CMS the camera count comes from the shown LicensePlate;
								// otherwise it comes from the config of the device that sent the
								// event.
								if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) 
									plateCameraCount = licensePlate.getItems().size();
								else
									plateCameraCount = DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getItems().size();								
															
								try {
									// itemId is 1-based: "2" selects camera index 1, and only if
									// more than one camera exists. A parse failure or lookup error
									// leaves camera null, so the row shows no camera name.
									if(event.itemId != null && plateCameraCount > (Integer.parseInt(event.itemId) - 1)) {
										if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
											camera = (PlateCamera)licensePlate.getItems().get(Integer.parseInt(event.itemId) - 1);
										else
											camera = (PlateCamera)DataManager.getInstance().getExtendedDeviceConfig().get(event.deviceId).getItems().get(Integer.parseInt(event.itemId) - 1); 
									}
								} catch (Exception e) {
									camera = null;
								}
								
								// A single-camera view shows time and event string. A device view
								// shows time and camera name, with the plate number on the second
								// line, and adds "(n%)" unless confidence is null or "0".
								if (item != null) {
									eventText = event.Time + " " + getString(event.EventString);
								}
								else {
									if(camera == null)
										eventText = event.Time + " ";
									else
										eventText = event.Time + " " + camera.getName();
									
									if(event.licensePlateNumber != null) {										
										if (event.confidence == null || event.confidence.equals("0"))
											eventText2 = event.licensePlateNumber;
										else
											eventText2 = event.licensePlateNumber + " (" + event.confidence + "%)";									
									} else
										eventText = event.Time;
								}
								
								views.eventText.setText(eventText);
								// The second line is only overwritten when one was built, so
								// otherwise it keeps its earlier text.
								if(eventText2 != null)
									views.eventText2.setText(eventText2);
								
								views.eventIcon.setVisibility(View.VISIBLE);	
								views.eventIcon.setImageResource(eventIconID(event.code));
								
								
							} else {
								views.eventIcon.setVisibility(View.INVISIBLE);	
								views.eventText.setVisibility(View.INVISIBLE);
								views.eventText2.setVisibility(View.INVISIBLE);
							}
							if (--index < 0)
								break;
						}
					}
					progressBarFrame.setVisibility(View.GONE);					
					break;
				case PROGRESS_VISIBLE:
					progressBarFrame.setVisibility(View.VISIBLE);					
					break;
				case Start_Playback:
					EventFrame.removeAllViews();
					viewHolderList.clear();
					
					// Example: 40 dp is 80 px at density 2 and the frame is 500 px, so totalEvent
					// = 6; the 20 px remainder gives 20/6 = 3 extra per row, so rows are 83 px and
					// fill 498 px.
					int defaultHeight = JUtil.dip2px(context, 40);
					totalEvent = EventFrame.getHeight()/defaultHeight;
					eventItemHeight = defaultHeight + EventFrame.getHeight()%defaultHeight/totalEvent; 

					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					int height = wm.getDefaultDisplay().getHeight();
					
					// The count requested from the server is the longer screen side divided by row
					// height, for example 1920/83 = 23, independent of totalEvent.
					int maxEvent = (height>width) ? height/eventItemHeight : width/eventItemHeight;	
					
					for (int i = 0; i < totalEvent; i++) {
						View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
						ViewHolder v = new ViewHolder();
						v.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
						v.eventText = (TextView) view.findViewById(R.id.event_text);
						v.eventText2 = (TextView) view.findViewById(R.id.event_text2);
						viewHolderList.add(v);
						EventFrame.addView(view, i);
					}					
					
					SitesListData site =  DataManager.getInstance().getSitesListData();
					String deviceId;
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
						deviceId = licensePlate.getDeviceId();
					} else {
						deviceId = licensePlate.getId();
					}
					
					// playback source identifiers: whole device plus each camera, or one camera only
					String identify = "";
					// Example with deviceId "D" and cameras "1" and "2": the loop gives
					// "3-D-1,3-D-2,", and the trailing comma is dropped after prefixing "3-D,",
					// giving "3-D,3-D-1,3-D-2". A device with no cameras gives "3-D"; a single
					// camera gives "D-1".
					if(item == null){
						ArrayList<Item> items = licensePlate.getItems();
						if(items.size() ==0)
							identify = "3-"+deviceId;
						else
						{
							for (int i=0;i<items.size();i++)
								identify += "3-"+ deviceId + "-" + items.get(i).getId() + ",";	
							
							if(identify.endsWith(","))
								identify = "3-"+deviceId+"," + identify.subSequence(0, identify.length() - 1);
						}
					} else {						
						identify = deviceId+"-"+item.getId();
					}
					
					// Both branches fill the same parameters, differing only in where the
					// credentials and address come from; the time listener lets the stream drive
					// playbackTool's clock.
					if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
						Source source = DataManager.getInstance().getSource(licensePlate.getSourceId());
						PlatePlaybackStramParameter messParam = new PlatePlaybackStramParameter();
						messParam.userId = source.getAccount();
						messParam.password = source.getPassword();
						messParam.ip = source.getIP();
						messParam.port = source.getHTTPPort();
						messParam.connectTimeOut = site.TimeoutValue;
						messParam.identify = identify;
						messParam.totalEvent = maxEvent;
						messParam.currentTime = playbackTool.getCurrentTime();
						messParam.ConnectStatusChangeListener = ConnectStatusChangeListener;
						messParam.TimeChangedListener = playbackTool.getTimeChangedListener();
						messParam.PlateListener = PlateListModeMonitor.this;
						stream = new PlatePlaybackStream(messParam);	
						
					} else {
						PlatePlaybackStramParameter messParam = new PlatePlaybackStramParameter();
						messParam.userId = site.LoginAccount;
						messParam.password = site.LoginPassword;
						messParam.ip = site.LoginHost;
						messParam.port = site.LoginPort;
						messParam.connectTimeOut = site.TimeoutValue;
						messParam.identify = identify;
						messParam.totalEvent = maxEvent;
						messParam.currentTime = playbackTool.getCurrentTime();
						messParam.ConnectStatusChangeListener = ConnectStatusChangeListener;
						messParam.TimeChangedListener = playbackTool.getTimeChangedListener();
						messParam.PlateListener = PlateListModeMonitor.this;
						stream = new PlatePlaybackStream(messParam);
					}					
					
					// The tool receives the stream before it starts so that play, pause and time
					// control act on this stream.
					playbackTool.setPlaybackStream((IPlayback)stream);
					stream.start();
					
					break;
				case Update_Playback:	
					synchronized(viewHolderList) {
						// Same bottom-up fill as the live case, but drawn straight from the
						// server's list with no trimming. The camera is looked up by the shown
						// device's id rather than the event's device id.
						int index = playbackEventList.size() - 1;
						for(int i = 0; i < totalEvent; i ++)													
						{
							PlateEvent event = (PlateEvent) playbackEventList.get(index);
							ViewHolder views =  viewHolderList.get((totalEvent - 1) - i);
							if(event.deviceId != null && showSelectEvent(event.code, event.itemId))
							{	
								views.eventText.setVisibility(View.VISIBLE);
								views.eventText2.setVisibility(View.VISIBLE);								
								String eventText = null;
								String eventText2 = null;
								PlateCamera camera = null;
								
								if(event.itemId != null)
									camera = (PlateCamera)DataManager.getInstance().getExtendedDeviceConfig().get(licensePlate.getId()).getItems().get(Integer.parseInt(event.itemId)-1);
								
								if (item != null) {
									eventText = event.Time + " " + getString(event.EventString);
								}
								else if(event.licensePlateNumber != null) {
									if(camera == null)
										eventText = event.Time + " ";
									else
										eventText = event.Time + " " + camera.getName();
									
									if (event.confidence == null || event.confidence.equals("0"))
										eventText2 = event.licensePlateNumber;
									else
										eventText2 = event.licensePlateNumber + " (" + event.confidence + "%)";									
								} else
									eventText = event.Time;

								views.eventText.setText(eventText);
								if(eventText2 != null)
									views.eventText2.setText(eventText2);
								
								views.eventIcon.setVisibility(View.VISIBLE);	
								views.eventIcon.setImageResource(eventIconID(event.code));
							
							}
							else
							{
								views.eventIcon.setVisibility(View.INVISIBLE);	
								views.eventText.setVisibility(View.INVISIBLE);
								views.eventText2.setVisibility(View.INVISIBLE);
							}
							if (--index < 0)
								break;
						}
					}
					progressBarFrame.setVisibility(View.GONE);
					break;
				case Update_Event_Time:		
					// Renders the stored time down to milliseconds, for example 2000-01-01
					// 12:00:00 250.
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss SSS");    
					FrameTimeText.setText(formatter.format(eventTime));	
					break;
				case PLAYBACK_STATUS_INVISIBLE:			
					playbackStatus.setVisibility(View.GONE);		
					break;
				case Resume_Playback:
					// Rebuilds the rows with the same sizing as Start_Playback, but re-attaches
					// listeners to the existing stream instead of opening a new one.
					EventFrame.removeAllViews();
					viewHolderList.clear();
					
					defaultHeight = JUtil.dip2px(context, 40);
					totalEvent = EventFrame.getHeight()/defaultHeight;
					eventItemHeight = defaultHeight + EventFrame.getHeight()%defaultHeight/totalEvent;
					
					for (int i = 0; i < totalEvent; i++) {
						View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
						ViewHolder v = new ViewHolder();
						v.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
						v.eventText = (TextView) view.findViewById(R.id.event_text);
						v.eventText2 = (TextView) view.findViewById(R.id.event_text2);
						viewHolderList.add(v);
						EventFrame.addView(view, i);
					}
					
					playbackTool.setPlaybackStream((IPlayback)stream);
					
					ListenerGroup listenerGroup = new ListenerGroup();
					listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
					listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
					listenerGroup.PlateListener = PlateListModeMonitor.this;
					stream.resume(listenerGroup);
					break;	
					
				case Start_Live:			
					// Only the rows are rebuilt here; startShow creates the live stream itself.
					PlateFrame.removeAllViews();
					viewHolderList.clear();
					
					defaultHeight = JUtil.dip2px(context, 40);
					totalEvent = PlateFrame.getHeight()/defaultHeight;
					eventItemHeight = defaultHeight + PlateFrame.getHeight()%defaultHeight/totalEvent;
					
					for (int i = 0; i < totalEvent; i++) {
						View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
						ViewHolder v = new ViewHolder();
						v.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
						v.eventText = (TextView) view.findViewById(R.id.event_text);
						v.eventText2 = (TextView) view.findViewById(R.id.event_text2);
						viewHolderList.add(v);
						PlateFrame.addView(view, i);
					}
					
					break;	
				// Same row rebuild as Start_Live, then re-attaches the connection and plate
				// listeners to the kept stream; no time listener is needed for live.
				case Resume_Live:			
					PlateFrame.removeAllViews();
					viewHolderList.clear();
					
					defaultHeight = JUtil.dip2px(context, 40);
					totalEvent = PlateFrame.getHeight()/defaultHeight;
					eventItemHeight = defaultHeight + PlateFrame.getHeight()%defaultHeight/totalEvent;
					
					for (int i = 0; i < totalEvent; i++) {
						View view = LayoutInflater.from(context).inflate(R.layout.extenddevice_list_item, null);
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight));
						ViewHolder v = new ViewHolder();
						v.eventIcon = (ImageView) view.findViewById(R.id.event_icon);
						v.eventText = (TextView) view.findViewById(R.id.event_text);
						v.eventText2 = (TextView) view.findViewById(R.id.event_text2);
						viewHolderList.add(v);
						PlateFrame.addView(view, i);
					}
					
					listenerGroup = new ListenerGroup();
					listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
					listenerGroup.PlateListener = PlateListModeMonitor.this;
					stream.resume(listenerGroup);
					break;	
				
				case PROGRESS_INVISIBLE:
					progressBarFrame.setVisibility(View.GONE);				
					break;
			}			
		}
	};
}
