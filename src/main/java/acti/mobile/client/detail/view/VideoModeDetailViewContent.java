/*
 * Runs the detail screen for one camera-linked element in live or playback mode. The element is a
 * device, or an extended device, item or POS that resolves to its first linked device. A host
 * calls newInstance, then initView(element, mode) to resolve the device and build the monitor,
 * dialogs and panels, then setParameter to fill the toolbar for the mode, then startShow or
 * resumeShow; pause suspends the video, message stream and audio transfer, and stop releases them.
 * Toolbar and dialog choices turn into HTTP GET or PUT requests, ONVIF handler calls or monitor
 * restarts, with URLs and credentials chosen by the server type read once at creation. Stream,
 * connection and XML callbacks become ControlStatus messages that MyHandler applies to the views.
 * Filter and bookmark dialog input is parked in DataManager across activity recreation and
 * reopened at the end of setParameter.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.ZnrUtil;
import acti.data.struct.AudioTalkTransferParameter;
import acti.data.struct.CameraAudioTalkTransferParameter;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Device.Profile;
import acti.data.struct.Device.StreamMode;
import acti.data.struct.Device.Tour;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POS;
import acti.data.struct.PlaybackAction;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.ToolbarPanel;
import acti.mobile.client.detail.view.DetailView.Mode;
import acti.mobile.client.detail.view.DetailView.ToolSettings;
import acti.mobile.client.detail.view.PTZHandler.PTZOption;
import acti.tool.listener.BookmarkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.VideoModeOnClickListener;
import acti.tool.onvif.MediaProfile;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.onvif.RecordingItem;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AccessFilterDialog;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.CarParkFilterDialog;
import acti.tool.view.ClearableEditText;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.FragmentFilterDialog;
import acti.tool.view.LicensePlateFilterDialog;
import acti.tool.view.ListDialog;
import acti.tool.view.NetworkDIOFilterDialog;
import acti.tool.view.TimeTrackFilterDialog;
import acti.xml.action.GetPatrolListAction;
import acti.xml.action.XmlHandler;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.zendeza.connection.AudioTalkTransfer;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.HttpPutTool;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail view content for video mode: live view, playback, PTZ, digital I/O,
 * bookmarks and event filtering for a single device element.
 */
public class VideoModeDetailViewContent extends DetailViewContent
	implements OnActionFinishedListener, OnvifRequestListener
{
	/**
	 * Set by startShow and resumeShow, and by initView(mode) only for extended devices. The stream
	 * dialog, bookmark() and MyHandler read it to tell live from playback, so until one of those
	 * runs it is null and matches neither mode.
	 */
	private DetailView.Mode currentMode = null;

	/**
	 * Looked up in initShow only for network DI/DO sub-items, like DIOFrame and DIOText; for other
	 * elements these stay null, so code that touches them runs only on the sub-item path. Its tag
	 * holds the last reported on/off state and starts as false.
	 */
	private ImageView DIOIcon = null;
	private TextView DIOText;
	/**
	 * True when the element is an Item of type DI or DO. It is set in initView(element, mode)
	 * before initShow, because initShow, setParameter, resumeShow and the DIO message handling all
	 * branch on it.
	 */
	private boolean bIsNetworkDIOSubItem;
	private AddBookmarkDialog bookmarkDialog = null;
	private BookmarkListener bookmarkListener;
	/**
	 * Set only in initVideoModeDetailViewContent, which newInstance calls only for a fragment it
	 * creates. resumeShow and pause cast it to Activity to read and write intent extras, so it
	 * must be the hosting activity.
	 */
	private Context context = null;
	private DateTimePickerDialog dateTimePickerDialog;
	/**
	 * The camera whose video is shown. It is the element itself for devices, or the first linked
	 * device of an extended device, item or POS, looked up in DataManager by initView(element,
	 * mode).
	 */
	private Device device = null;
	private Element element = null;
	private FilterDialog_new eventFilterDialog = null;
	private HttpGetTool httpGetTool;
	private HttpPutTool httpPutTool;
	/**
	 * Per-output on/off flags taken from the device in setParameter and flipped in place by the DO
	 * panel. pause and stop write the array back to the device, so the next setParameter shows the
	 * same states. It is indexed by output number, which is also the action id of each DO panel
	 * item.
	 */
	private boolean[] isDigitalOutputOn;
	private int layoutID;
	private SingleDialog mErrorDialog = null;
	/**
	 * Read from DataManager once in initVideoModeDetailViewContent. Every URL, credential and
	 * feature branch below switches on this value, so a product change after creation is not seen
	 * by an existing instance.
	 */
	private ProductInfo.ServerType mServerType;
	/**
	 * Audio talk connection. startShow builds it, getTransfer and getToolSettings hand it out,
	 * pause pauses it, and stop exits it and clears the field.
	 */
	private Transfer mTransfer = null;
	private XmlHandler mXmlHandler;
	private ImageView manualRecordWarning = null;
	/**
	 * Event stream for manual record, DIO, access, park, plate, POS or mobile events. startShow
	 * creates and starts it in live mode, resumeShow rebinds it to this instance's listeners,
	 * pause pauses it, and stop stops it and clears the field.
	 */
	private Stream messageStream = null;
	/**
	 * Created in initVideoModeDetailViewContent with Handler's no-argument constructor, so it is
	 * tied to the looper of the thread that makes the instance. Stream and connection callbacks
	 * post ControlStatus messages here, so view updates run on that thread.
	 */
	private MyHandler myHandler;
	private VideoModeOnClickListener onClickListener;
	private QuickAction playbackSpeedPanel = null;
	/**
	 * The preset point, preset tour and stream list dialogs all report to dialogListener. initShow
	 * gives each one a PanelId ordinal through setId, so the listener can tell them apart.
	 */
	private ListDialog presentPointDialog = null;
	private ListDialog presetTourDialog = null;
	private QuickAction ptzPanel = null;
	private ImageView ptzSpeed = null;
	private QuickAction ptzSpeedPanel;
	private SingleDialog singleDialog;
	private ListDialog streamDialog;
	private FilterDialog_new timeTrackFilterDialog = null;
	private QuickAction timeTrackScalePanel;

	private LinearLayout DIOFrame = null;
	private RelativeLayout cameraTitleFrame;
	/**
	 * Quick-action panel with one item per digital output. Each item's action id is the output
	 * number, not its position in the panel, and onItemClick relies on that split.
	 */
	private QuickAction DOPanel = null;

	/**
	 * Shared click handler for the three list dialogs. The id argument is compared with PanelId
	 * ordinals, matching the ids initShow gives the dialogs. position is the chosen row and
	 * indexes the device's presets, tours or profiles, or the ONVIF recording items.
	 */
	private AdapterView.OnItemClickListener dialogListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Preset point: each server type needs its own go-to URL and credentials. Cam, ZNR,
			// VideoServer and the fallback branch use the login host, port and account; ERCServer
			// and Cloud use the device's own address and account; CMS goes through the device's
			// source.
			if (id == ToolbarPanel.PanelId.PresetPoint.ordinal()) {
				String path = null;
				String account = "";
				String password= "";
				if (mServerType == ProductInfo.ServerType.Cam) {
					
					// The Cam form names the preset only by its numeric id, with the login host as
					// the target.
					path = UrlManager.getInstance().getCamPresetGoUrl(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(device.getPTZPresets().get(position).id));
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	
			    } 	else if (mServerType == ProductInfo.ServerType.ZNR) {
			    	
	                // The ZNR form adds the device id to the preset id; this URL is sent with PUT
	                // below rather than GET.
	                path = UrlManager.getInstance().getZNRGotoPatrolsUrl(DataManager.getInstance().getSitesListData().LoginHost,  
	                		DataManager.getInstance().getSitesListData().LoginPort, device.getId(), String.valueOf(device.getPTZPresets().get(position).id));
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	                
			    } else if (mServerType == ProductInfo.ServerType.VideoServer) {
	                
			        // The VideoServer form also carries the channel currently selected on the
			        // video server, so the preset applies to that channel.
			        path = UrlManager.getInstance().getVSPresetGOUrl(DataManager.getInstance().getSitesListData().LoginHost, 
			        		DataManager.getInstance().getSitesListData().LoginPort, 
	                		String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel),
	                		String.valueOf(device.getPTZPresets().get(position).id));
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	                
			    } else if (mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) {
			    	// Devices behind ERC/Cloud are addressed directly with their own credentials
			    	if (device.getChannel() == null) {
			    		
						// A device without a channel uses the camera URL form; a device with a
						// channel uses the video-server form with that channel.
						path = UrlManager.getInstance().getCamPresetGoUrl(device.getIP(), device.getHTTPPort(), String.valueOf(device.getPTZPresets().get(position).id));
				        account = device.getAccount();	
						password= device.getPassword();
						
					} else {
						
						path = UrlManager.getInstance().getVSPresetGOUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(device.getPTZPresets().get(position).id));
				        account = device.getAccount();	
						password= device.getPassword();
						
					}
			        
				} else if (mServerType == ProductInfo.ServerType.CMS) {
					
					// CMS takes host, port and credentials from the Source the device belongs to,
					// and names the device by its device id within that source rather than its
					// global id.
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
						String token = device.getPTZPresets().get(position).Token;
						// ONVIF presets are addressed by token. Row 0 with the token ONVIF-HOME
						// goes to the home position through its own URL. Other tokens use the ENR
						// form when the source's product id contains ENR in any letter case, and
						// the generic ONVIF preset URL with the default live stream otherwise.
						if (position == 0 && token.equals("ONVIF-HOME")) {
							path = UrlManager.getInstance().getONVIFPresetHomeUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getDefaultLive());
						} else {
							if(source.getProductId().toUpperCase().contains("ENR")){
								path = UrlManager.getInstance().getENRONVIFPresetUrl(source.getIP(), source.getHTTPPort(), device.getId(), String.valueOf(device.getPTZPresets().get(position).id), token);								
							}else {
								path = UrlManager.getInstance().getONVIFPresetUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), token, device.getDefaultLive());
							}							
						}
					} else {
						// Non-ONVIF media falls back to the numeric preset id.
						path = UrlManager.getInstance().getPresetUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), String.valueOf(device.getPTZPresets().get(position).id));
					}
					account = source.getAccount();
					password = source.getPassword();
					
				} else {

					// Remaining server types, such as NVR, ENR and Onvif, use the same ONVIF token
					// rules against the login host. Here the ENR form is chosen by server type
					// instead of by product id.
					if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
						String token = device.getPTZPresets().get(position).Token;
						if (position == 0 && token.equals("ONVIF-HOME")) {
							path = UrlManager.getInstance().getONVIFPresetHomeUrl(DataManager.getInstance().getSitesListData().LoginHost, 
									DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getDefaultLive());
						} else {
							if (mServerType == ProductInfo.ServerType.ENR) {
								path = UrlManager.getInstance().getENRONVIFPresetUrl(DataManager.getInstance().getSitesListData().LoginHost, 
										DataManager.getInstance().getSitesListData().LoginPort, device.getId(), String.valueOf(device.getPTZPresets().get(position).id), token);
							} else {
								path = UrlManager.getInstance().getONVIFPresetUrl(DataManager.getInstance().getSitesListData().LoginHost, 
										DataManager.getInstance().getSitesListData().LoginPort, device.getId(), token, device.getDefaultLive());
							}							
						}
					} else {
				        path = UrlManager.getInstance().getPresetUrl(DataManager.getInstance().getSitesListData().LoginHost, 
				        		DataManager.getInstance().getSitesListData().LoginPort, device.getId(), String.valueOf(device.getPTZPresets().get(position).id));
					}
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
					
				}
				
				System.out.println(path);
				// ZNR sends the go-to as a PUT. An Onvif server ignores the URL built above and
				// asks the ONVIF handler to move the first media profile to the preset's token.
				// Every other type sends an authenticated GET.
				if (mServerType == ProductInfo.ServerType.ZNR) {
					executeHttpPut(path, account, password);
				} else if (mServerType == ProductInfo.ServerType.Onvif) {
					
					OnvifDeviceConnectionHandler.getInstance().goToPresets(OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken(), device.getPTZPresets().get(position).Token);					
				} else {
					executeHttpGet(path, account, password);
				}
				

			} else if (id == ToolbarPanel.PanelId.PresetTour.ordinal()) {
				// Preset tour: row 0 of the tour list means stopping the tour, and rows from 1 on
				// select a tour to run. The chosen position is stored on the device at the end.
				String path = null;
				String account = "";
				String password= "";
				if (mServerType == ProductInfo.ServerType.Cam) {
					
					String tourState;
					// Cam and VideoServer send a tour state string: DISABLE for row 0, otherwise
					// TOUR followed by the tour id, so a tour with id 3 gives TOUR3.
					if (position == 0) {
						tourState = "DISABLE";
					} else {
						tourState = "TOUR" + device.getPresetTours().get(position).id;
					}
					path = UrlManager.getInstance().getCamPresetTourState(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, tourState); 
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	
			    } 	else if (mServerType == ProductInfo.ServerType.ZNR) {					

	                // ZNR uses one patrol URL with a Stop or Start action. The tour id is still
	                // read from the chosen row, so for row 0 it is the id of the first list entry.
	                String action;
					if (position == 0) {
						action = "Stop";
					} else {
						action = "Start";
					}
					path = UrlManager.getInstance().getZNRPatrolsUrl(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getPresetTours().get(position).id, action); 
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	                
			    } else if (mServerType == ProductInfo.ServerType.VideoServer) {
	                
			    	String tourState;
					if (position == 0) {
						tourState = "DISABLE";
					} else {
						tourState = "TOUR" + device.getPresetTours().get(position).id;
					}
			        path = UrlManager.getInstance().getVSPresetTourState(DataManager.getInstance().getSitesListData().LoginHost, 
			        		DataManager.getInstance().getSitesListData().LoginPort, 
			        		String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel),
			        		tourState);
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	                
			    } else if (mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) {
			    	// Same rule as for presets: no channel means the camera URL form, a channel
			    	// means the video-server form, both with the device's own credentials.
			    	if (device.getChannel() == null) {
				    	
				    	String tourState;
						if (position == 0) {
							tourState = "DISABLE";
						} else {
							tourState = "TOUR" + device.getPresetTours().get(position).id;
						}
				    	path = UrlManager.getInstance().getCamPresetTourState(device.getIP(), device.getHTTPPort(), tourState);
				        account = device.getAccount();	
						password= device.getPassword();
						
					} else {						
						
						String tourState;
						if (position == 0) {
							tourState = "DISABLE";
						} else {
							tourState = "TOUR" + device.getPresetTours().get(position).id;
						}
						path = UrlManager.getInstance().getVSPresetTourState(device.getIP(), device.getHTTPPort(), device.getChannel(), tourState);
				        account = device.getAccount();	
						password= device.getPassword();
						
					}
			        
				} else if (mServerType == ProductInfo.ServerType.CMS) {
					
					// CMS builds the stop URL first, so row 0 sends only the stop request.
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					account = source.getAccount();
					password = source.getPassword();
					path = UrlManager.getInstance().getStopPresetTourUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId());
					
					// Stop the running tour first, then start the selected one
					if (position != 0) {
						executeHttpGet(path, account, password);
						path = UrlManager.getInstance().getPresetTourUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getPresetTours().get(position).id);
					}
					
				} else {					
					
					// The fallback types follow the CMS pattern against the login host: a stop for
					// row 0, and a stop followed by a start for any other row.
					account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;					
					path = UrlManager.getInstance().getStopPresetTourUrl(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, device.getId());
					
					if (position != 0) {
						executeHttpGet(path, account, password);
						path = UrlManager.getInstance().getPresetTourUrl(DataManager.getInstance().getSitesListData().LoginHost, 
								DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getPresetTours().get(position).id);
					}
					
				}
				
				if (mServerType == ProductInfo.ServerType.ZNR) {
					executeHttpPut(path, account, password);
				} else if (mServerType == ProductInfo.ServerType.Onvif) {
					
					// An Onvif server has no tour for row 0, so stopping uses the tour at the
					// position stored on the device; starting uses the chosen row's tour id. Both
					// act on the first media profile.
					if (position == 0) {
						OnvifDeviceConnectionHandler.getInstance().operatePresetTour(OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken(), device.getPresetTours().get(device.getPresetTourPosition()).id, "Stop");
					} else {
						OnvifDeviceConnectionHandler.getInstance().operatePresetTour(OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken(), device.getPresetTours().get(position).id, "Start");
					}
					
				} else {
					executeHttpGet(path, account, password);
				}
				
				// The position is saved before the button state is set, so setParameter can
				// restore the marked row and the activated look for any position other than 0.
				device.setPresetTourPosition(position);			
				if (device.getPresetTourPosition() != 0) {
					presetTour.setActivated(true);
				} else {
					presetTour.setActivated(false);
				}

			} else if (id == ToolbarPanel.PanelId.Stream.ordinal()) {
				// ONVIF media outside ZNR: the tag of stream_switcher holds the current profile
				// token, and choosing the token already in use does nothing.
				if (device.getMediaType() != null && device.getMediaType().contains("ONVIF") && mServerType != ProductInfo.ServerType.ZNR) {
					
					String token = device.getProfiles().get(position).Token;
					if (!((String)stream_switcher.getTag()).equals(token)) {
					    stream_switcher.setTag(token);	 
					    // The choice is saved in the single-channel settings at listIndex, under
					    // listIndexkey when it is set and under the element id otherwise.
					    // setParameter reads the same key to restore the stream.
					    if(listIndexkey!=null){
					        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(listIndexkey, token);
					    }else{
					        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(element.getId(), token);
					    }
					    // Live video is stopped and started again with the new token rather than
					    // switched in place.
					    monitorF.stop();
					    monitorF.startShow(token);
					    
						
					} 
				}else if (mServerType == ProductInfo.ServerType.Onvif) {
					if (currentMode == DetailView.Mode.Live) {
						monitorF.stop();
						monitorF.startShow(OnvifDeviceModel.getInstance().getMediaProfiles().get(position).getToken());
					}else if (currentMode == DetailView.Mode.Playback) {
						monitorF.stopPlayback();
						OnvifDeviceModel.getInstance().setCurrentRecordingToken(OnvifDeviceModel.getInstance().getRecordingItem().get(position).getRecordingToken());
						// Playback restarts from playbackTool's current time, so switching
						// recordings keeps the position on the time track.
						monitorF.startPlayback(playbackTool.getCurrentTime(), OnvifDeviceModel.getInstance().getRecordingItem().get(position).getRecordingToken(), PlaybackSource.Origin);
					}
					
				} else {
					// Other cases use numbered streams. resId holds the icon for each of the six
					// possible streams: ZNR with ONVIF media shows the same ONVIF icon for all of
					// them, and other setups show a numbered icon per stream.
					String selectedStreamId = null;
					int[] resId = null;
					if (mServerType == ProductInfo.ServerType.ZNR) {
						if (device.getMediaType().contains("ONVIF")) {
							resId = new int[] {R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,
									R.drawable.onvif_media_enable_2x,
									R.drawable.onvif_media_enable_2x,
									R.drawable.onvif_media_enable_2x,
									R.drawable.onvif_media_enable_2x};
						} else {
							resId = new int[] {R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x,
									R.drawable.media3_icon_enable_2x,
									R.drawable.media4_icon_enable_2x,
									R.drawable.media5_icon_enable_2x,
									R.drawable.media6_icon_enable_2x};
						}						
					} else {
						resId = new int[] {R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x,
								R.drawable.media3_icon_enable_2x,
								R.drawable.media4_icon_enable_2x,
								R.drawable.media5_icon_enable_2x,
								R.drawable.media6_icon_enable_2x};
					}
					
					// Only the pass whose index equals the chosen row does anything. The bound of
					// 6 matches the six icons, so rows beyond 5 change nothing. Row 2, for
					// example, selects stream id 3 and icon resId[2].
					for (int i = 0; i < 6; i++) {
						if (i == (position)) {
							// Stream ids are 1-based
							if(!((String)stream_switcher.getTag()).equals(String.valueOf((i+1)))) {
								selectedStreamId = String.valueOf((i+1));
							    stream_switcher.setTag(selectedStreamId);	 
							    if(listIndexkey!=null){
							        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(listIndexkey, selectedStreamId);
							    }else{
							        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(element.getId(), selectedStreamId);
							    }
							    
							    // On Cam, VideoServer, ERCServer and Cloud, playback restarts at
							    // the current time on the chosen stream. In every other case,
							    // including live mode, live video restarts on the new stream id.
							    if(currentMode == DetailView.Mode.Playback && 
										(mServerType == ProductInfo.ServerType.Cam || 
											mServerType == ProductInfo.ServerType.VideoServer || 
											mServerType == ProductInfo.ServerType.ERCServer || 
											mServerType == ProductInfo.ServerType.Cloud)) {
									monitorF.stopPlayback();
									monitorF.startPlayback(playbackTool.getCurrentTime(), (String)stream_switcher.getTag(), PlaybackSource.Origin);
								} else {
									monitorF.stop();
									monitorF.startShow(selectedStreamId);
								}
							    // The icon changes only when the stream actually changed, inside
							    // the same check as the restart.
							    stream_switcher.setBackgroundResource(resId[i]);
							}							
						} 
					}
				}

			}
			
		}
	};

    /**
     * Returns the fragment registered under Tag and creates it on first use. A new fragment is
     * initialised with the context and layout and added to containerId. An existing one keeps its
     * first context; it is detached if still attached and then attached again, so its view is
     * rebuilt from the layout id now in its arguments. The transaction is committed allowing state
     * loss and executed at once rather than queued.
     */
    public static VideoModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag) {
        VideoModeDetailViewContent videoModeDetailViewContent = (VideoModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = null;
        if (videoModeDetailViewContent == null) {
            bundle = new Bundle();
        } else {
            // Reusing the existing arguments bundle keeps any other keys in it; only layoutId is
            // overwritten.
            bundle = videoModeDetailViewContent.getArguments();
        }
        bundle.putInt("layoutId", layoutId);
        if (videoModeDetailViewContent == null) {
            videoModeDetailViewContent = new VideoModeDetailViewContent();
            videoModeDetailViewContent.initVideoModeDetailViewContent(context, layoutId);
            videoModeDetailViewContent.setArguments(bundle);
            fragmentTransaction.add(containerId, videoModeDetailViewContent, Tag);
        } else {
            // Detaching first makes the attach that follows recreate the view instead of finding
            // it already attached.
            if (!videoModeDetailViewContent.isDetached()) {
                fragmentTransaction.detach(videoModeDetailViewContent);
            }
            fragmentTransaction.attach(videoModeDetailViewContent);
        }
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        return videoModeDetailViewContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId comes from the arguments written by newInstance, so a fragment restored by the
        // system still inflates the right layout.
        Bundle bundle = getArguments();
        int layoutId = bundle.getInt("layoutId");
        ViewGroup view = (ViewGroup) inflater.inflate(layoutId, container, false);
        setContent(context, layoutId, view);

        // A saved state means the activity was recreated while filter or bookmark dialogs may
        // still be showing. These are FragmentFilterDialog fragments in the activity's framework
        // fragment manager, found by their title tags. Their current input is copied into
        // DataManager and the dialogs are dismissed; the end of setParameter reads the saved flags
        // and reopens the dialog for this instance.
        if(savedInstanceState != null)
        {
            if(( FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track)) != null) {
                FragmentFilterDialog filterFragmentDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
                // The five time-track flags are read in a fixed order: motion, DI, sound, auto
                // track, bookmark. TimeTrackFilterListener2 builds the same order, and
                // timeTrackFilter hands the saved array back to the dialog.
                boolean[] filtervalues={
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.motion_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.di_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.sound_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.auto_track_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.bookmark_check)).isChecked()} ;
                DataManager.getInstance().setTimetrackFilter(filtervalues);
                filterFragmentDialog.dismiss();
                // isFilterOPEN with the time-track type makes the end of setParameter call
                // timeTrackFilter rather than eventFilter.
                DataManager.getInstance().setIsFilterOPEN(true);
                DataManager.getInstance().setFilterType(getResources().getString(R.string.filter_time_track));

            }
            if(( FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.setBookmark_title)) != null) {
                FragmentFilterDialog filterFragmentDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.setBookmark_title));
                View contentView = filterFragmentDialog.getContentLayout();
                // Description and name are saved under fixed keys, with an empty string when a
                // field is empty, so the rebuilt bookmark dialog can refill them.
                if (((EditText) contentView.findViewById(R.id.description_edit)).getText().toString().length() > 0) {
                    DataManager.getInstance().putBookMarkData("Description",((EditText) contentView.findViewById(R.id.description_edit)).getText().toString());

                }else
                {
                    DataManager.getInstance().putBookMarkData("Description","");

                }
                if (((ClearableEditText)contentView.findViewById(R.id.name_edit)).getText().toString().length() > 0) {
                    DataManager.getInstance().putBookMarkData("Name", ((ClearableEditText)contentView.findViewById(R.id.name_edit)).getText().toString());

                }else
                {
                    DataManager.getInstance().putBookMarkData("Name","");

                }
                filterFragmentDialog.dismiss();
            }else{
                // With no bookmark dialog showing, leftover bookmark data is cleared.
                DataManager.getInstance().clearnBookMarkData();
            }
            if(( FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)) != null) {

                FragmentFilterDialog filterFragmentDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
                // The check boxes in the open filter's view show which filter it was. The allowed
                // check marks the fifteen-flag access filter, the digital-on check marks the
                // two-flag DIO filter, and any other view is saved as the Plate type with no
                // flags.
                if(filterFragmentDialog.getVcontext().findViewById(R.id.allowed_check) != null) {
                    boolean[] filtervalues = {
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.denied_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.egress_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.duress_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.arm_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.disarm_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked()
                    };
                    // The access flags are read in the same order as in FilterListener2, so both
                    // paths store arrays with the same layout.
                    DataManager.getInstance().setExtendedFilterData(filtervalues);
                    filterFragmentDialog.dismiss();
                    DataManager.getInstance().setIsFilterOPEN(true);
                    DataManager.getInstance().setFilterType(getResources().getString(R.string.filter));

                }else if (filterFragmentDialog.getVcontext().findViewById(R.id.digital_on_check) != null)
                {
                    boolean[] filtervalues={
                            ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.digital_on_check)).isChecked(),
                            ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.digital_off_check)).isChecked()} ;
                    filterFragmentDialog.dismiss();
                    DataManager.getInstance().setExtendedFilterData(filtervalues);
                    DataManager.getInstance().setIsFilterOPEN(true);
                    // DIO and Plate are among the type strings that the end of setParameter sends
                    // to eventFilter.
                    DataManager.getInstance().setFilterType("DIO");
                }else
                if (filterFragmentDialog.getVcontext()!= null)
                {
                    filterFragmentDialog.dismiss();
                    DataManager.getInstance().setIsFilterOPEN(true);
                    DataManager.getInstance().setFilterType("Plate");
                }

            }

        }
        return view;
    }
    /**
     * Runs once per new fragment, from newInstance, before the view exists. It routes XmlHandler
     * results to this object's onFinished and creates the two message dialogs used later.
     */
    public void initVideoModeDetailViewContent(Context context, int layoutId) {
        this.context = context;
        this.layoutID = layoutId;
        myHandler = new MyHandler();

        mXmlHandler = new XmlHandler();
        mXmlHandler.setListener(this);
        mServerType = DataManager.getInstance().getProductInfo().getProduct();
        mErrorDialog = new SingleDialog(context);
        singleDialog = new SingleDialog(context);

    }

    /**
     * Resolves the device to show and sets the DI/DO sub-item flag. It then builds the views with
     * initShow before initView(mode) fills the title and monitor, because initView(mode) uses
     * fields that initShow creates. Extended devices, items and POS use their first linked device,
     * so they must have at least one; any other element must itself be a Device.
     */
    @Override
    public void initView(Element element, DetailView.Mode currentMode) {
        this.element = element;
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
            this.device = DataManager.getInstance().getDevice(((ExtendedDevice)element).getLinkedDevices().get(0).id);
        } else if (element.getStructType() == Element.StructType.Item) {
            this.device = DataManager.getInstance().getDevice(((Item)element).getLinkedDevices().get(0).id);
        } else if(element.getStructType() == Element.StructType.POS) {
            this.device = DataManager.getInstance().getDevice(((POS)element).getLinkedDevices().get(0).id);
        } else {
            this.device = (Device) element;
        }

        if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
                bIsNetworkDIOSubItem = true;
            } else {
                bIsNetworkDIOSubItem = false;
            }
        } else {
            bIsNetworkDIOSubItem = false;
        }

        initShow();
        initView(currentMode);

        // Cloud hides the playback speed control after initView(mode) has run, overriding the
        // visibility set there.
        if (mServerType == ProductInfo.ServerType.Cloud) {
            playbackSpeed.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the header title from the element type and server type, then sets up the monitor and
     * the live-only header parts for the mode. Example: a CMS device with source id 2 whose source
     * is named Lobby, and device id 7 named Gate, gives the title 2 Lobby 7 Gate.
     */
    @Override
    public void initView(DetailView.Mode currentMode) {
        String title = "";
        // Onvif elements, and devices on a Cam or VideoServer site, take the site name from the
        // login data.
        if (element.getStructType() == Element.StructType.Onvif) {
            title = DataManager.getInstance().getSitesListData().name;
        } else if (element.getStructType() == Element.StructType.Device) {
            if (mServerType == ProductInfo.ServerType.Cam) {
                title = DataManager.getInstance().getSitesListData().name;
            } else if (mServerType == ProductInfo.ServerType.VideoServer) {
                title = DataManager.getInstance().getSitesListData().name;
            } else {
                if (device.getSourceId() != null) {
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    title = device.getSourceId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName();
                } else {
                    title = device.getId() + " " + device.getName();
                }
            }
        } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
            // Only this branch copies the mode into the field; for other elements currentMode
            // comes from startShow or resumeShow.
            this.currentMode = currentMode;
            ExtendedDevice extDev = (ExtendedDevice) element;
            if (mServerType != ProductInfo.ServerType.CMS) {
                title = extDev.getId() + " " + extDev.getName();
            } else {
                Source source = DataManager.getInstance().getSource(extDev.getSourceId());
                title = source.getId() + " " + source.getName() + " " + extDev.getDeviceId() + " " + extDev.getName();
            }
        } else if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            ExtendedDevice extDev = item.getParent();
            if (mServerType != ProductInfo.ServerType.CMS) {
                title = extDev.getId() + " " + extDev.getName() + " " + item.getName();
            } else {
                Source source = DataManager.getInstance().getSource(extDev.getSourceId());
                title = source.getId() + " " + source.getName() + " " + extDev.getDeviceId() + " " + extDev.getName() + " " + item.getName();
            }
        } else if (element.getStructType() == Element.StructType.POS) {
            POS pos = (POS) element;
            if (mServerType != ProductInfo.ServerType.CMS) {
                title = pos.getId() + " " + pos.getName();
            } else {
                Source source = DataManager.getInstance().getSource(pos.getSourceId());
                title = source.getId() + " " + source.getName() + " " + pos.getDeviceId() + " " + pos.getName();
            }
        }
        this.title.setText(title);
        JUtil.setTextEllipsizeToEnd(this.title);

        // The PTZ speed icon starts hidden in both modes and is shown only when optical PTZ is
        // picked or restored.
        ptzSpeed.setVisibility(View.GONE);

        if (currentMode == DetailView.Mode.Live) {
            // A DI/DO sub-item shows the DIO frame only when its parent extended device grants
            // live permission.
            if (bIsNetworkDIOSubItem) {
                final Item item = (Item) element;
                if (item.getParent().getExtendedDevicePermission().Live) {
                    DIOFrame.setVisibility(View.VISIBLE);
                    DIOText.setText(element.getName());
                }
            }

            playbackSpeed.setVisibility(View.GONE);

            // monitor is used when it is set; monitorF is the fragment that initShow creates. The
            // last argument is false for live and true for playback.
            if (monitor!=null)
            monitor.initView(element, ptzHandler, false);
            else if (monitorF!=null)
                monitorF.initView(element, ptzHandler, false);
            // With live and manual-record permission, the recording light follows the device's
            // record flag. Without live permission the warning keeps its previous visibility.
            if(device.getDevicePermission().getLive()) {
                if (device.getDevicePermission().getLiveManaulRecord()) {
                    manualRecordWarning.setVisibility(View.VISIBLE);
                    if (device.isRecord())
                        manualRecordWarning.setBackgroundResource(R.drawable.header_red_light_2x);
                    else
                        manualRecordWarning.setBackgroundResource(R.drawable.header_gray_light_2x);
                } else
                    manualRecordWarning.setVisibility(View.GONE);
            }
        } else {
            // Playback hides the speed control, the recording light and the DIO frame. DIOFrame is
            // null for elements that are not DI/DO sub-items, so it is checked before use.
            if (monitor!=null)
            monitor.initView(element, ptzHandler, true);
            else if (monitorF!=null)
                monitorF.initView(element, ptzHandler, true);
            // The playback speed control stays hidden until a SUCCESS connection status makes
            // MyHandler show it.
            playbackSpeed.setVisibility(View.GONE);
            manualRecordWarning.setVisibility(View.GONE);
            if(DIOFrame != null)
                DIOFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOnvifRequestFinishListener(String method, int statusCode, Object result) {
        if (method.equals("SetRelayOutputState"))
        {



            return;
        }
    }

    /**
     * Fills the toolbar for the given mode. When toolSettings is not null it carries the PTZ
     * option, stream id and audio transfer from a previous instance; streamId is used only for
     * Onvif playback to pick the recording. initView must have run first, so that device, element
     * and the panels exist.
     */
    @Override
    public void setParameter(ToolSettings toolSettings, Mode mode, String streamId) {
        // Every panel is emptied first, so calling this again, for example after rotation or a
        // mode switch, does not add a second set of items.
        ptzPanel.removeAllActionItem();
        playbackSpeedPanel.removeAllActionItem();
        ptzSpeedPanel.removeAllActionItem();
        timeTrackScalePanel.removeAllActionItem();
        DOPanel.removeAllActionItem();

        // This object listens to the toolbar, the quick-action panels and the outside-touch view,
        // while the buttons share the VideoModeOnClickListener built in initShow.
        toolBar.setOnStatusChangeListener(this);

        ptz.setOnClickListener(onClickListener);
        presentPoint.setOnClickListener(onClickListener);
        presetTour.setOnClickListener(onClickListener);
        snapshot.setOnClickListener(onClickListener);
        manualRecord.setOnClickListener(onClickListener);
        DO.setOnClickListener(onClickListener);
        stream_switcher.setOnClickListener(onClickListener);
        digitalPtz.setOnClickListener(onClickListener);
        dateTimePicker.setOnClickListener(onClickListener);
        timeTrackScale.setOnClickListener(onClickListener);
        audioTalk.setOnClickListener(onClickListener);
        // Touches on the title frame go to the PTZ handler.
        cameraTitleFrame.setOnTouchListener(ptzHandler);
        subItem.setOnClickListener(onClickListener);
        goToCurrent.setOnClickListener(onClickListener);

        // A touch outside any popup reaches onTouch, which closes open panels and dialogs.
        popWindowOutsidView.setOnTouchListener(this);

        // Live mode: the playback-only controls are hidden first, then the live controls are set
        // up from the device's permissions and capabilities.
        if (mode == Mode.Live) {
            playbackTool.setVisibility(View.GONE);
            digitalPtz.setVisibility(View.GONE);
            dateTimePicker.setVisibility(View.GONE);
            timeTrackScale.setVisibility(View.GONE);
            subItem.setVisibility(View.GONE);
            playbackSourceSwitch.setVisibility(View.GONE);
            goToCurrent.setVisibility(View.GONE);

            // Live controls need live permission. On ERCServer and Cloud the device must also
            // report itself ready; other server types skip that check.
            if (device.getDevicePermission().getLive() && ((mServerType != ServerType.ERCServer && mServerType != ServerType.Cloud) || device.isDeviceReady())) {

                // When the device's mobile UUID equals this client's UUID, PTZ, presets and
                // snapshot are hidden, and the rest of the toolbar is still set up below.
                if (!device.getMoblieUUID().equals(DataManager.getInstance().getUUID())) {
                    // 判斷是否支援PTZ
                    boolean isPTZ = device.isPTZEnable();
                    // On PTZ devices the PTZ panel has three columns for items 0 close, 1 digital
                    // and 2 optical. It has two columns when optical is left out.
                    if (isPTZ) {
                        // If this is a pan-tilt-zoom device
                        ptzPanel.setColumn(3);
                    } else {
                        ptzPanel.setColumn(2);
                    }


                    ptz.setVisibility(View.VISIBLE);
                    ptz.setEnabled(true);

                    // close ptz
                    ActionItem ptz_close = new ActionItem(0, R.drawable.close_ptz_selector, R.drawable.icon_bg_2x);
                    ptz_close.setSticky(false);
                    ptzPanel.addActionItem(ptz_close);

                    // ptz setting
                    PTZHandler.PTZOption selectedPTZ = PTZOption.None;
                    // The PTZ speed index saved on the device decides which speed item is
                    // highlighted, and it is passed on to the PTZ handler.
                    int ptzSpeedIndex = device.getDefaultSpeedIndex();

                    // keep the PTZ option only when the orientation has changed
                    if (toolSettings != null) {
                        // A settings object whose orientation differs from the current one comes
                        // from a rotation, so the PTZ mode is restored; otherwise PTZ starts off.
                        if (toolSettings.orientation != context.getResources().getConfiguration().orientation) {
                            selectedPTZ = toolSettings.ptzOption;
                        }
                    }

                    if (selectedPTZ == PTZOption.None) {
                        ptz.setActivated(false);
                    } else {
                        ptz.setActivated(true);
                    }

                    // digital ptz
                    ActionItem ptz_digital = new ActionItem(1, R.drawable.toolbar_digital_ptz_background, R.drawable.icon_bg_2x);
                    ptzPanel.addActionItem(ptz_digital);

                    // Digital PTZ is enabled for anyone with live access; only optical PTZ and
                    // presets depend on the PTZ permission.
                    ptzPanel.setActionItemIconEnabled(1, true);

                    if (selectedPTZ == PTZOption.Digital) {
                        ptzPanel.setActionItemIconActive(1, true);
                        ptzHandler.startPTZDigital();
                    } else
                        ptzPanel.setActionItemIconActive(1, false);

                    // Optical PTZ, presets and the ten-step speed panel are added only for PTZ
                    // devices.
                    if (isPTZ) {
                        // ptz speed
                        int speed[] = {R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, R.drawable.speed_x3_enable_2x, R.drawable.speed_x4_enable_2x,
                                R.drawable.speed_x5_enable_2x, R.drawable.speed_x6_enable_2x, R.drawable.speed_x7_enable_2x, R.drawable.speed_x8_enable_2x,
                                R.drawable.speed_x9_enable_2x, R.drawable.speed_x10_enable_2x};

                        int speed_focus[] = {R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x, R.drawable.speed_x3_focus_2x, R.drawable.speed_x4_focus_2x,
                                R.drawable.speed_x5_focus_2x, R.drawable.speed_x6_focus_2x, R.drawable.speed_x7_focus_2x, R.drawable.speed_x8_focus_2x,
                                R.drawable.speed_x9_focus_2x, R.drawable.speed_x10_focus_2x};

                        ptzSpeedPanel.setColumn(1);
                        ActionItem ptz_optical = new ActionItem(2, R.drawable.toolbar_optical_ptz_background, R.drawable.icon_bg_2x);
                        ptzPanel.addActionItem(ptz_optical);

                        // PresetPoint
                        if (device.getPTZPresets() != null && device.getPTZPresets().size() > 0) {
                            // The preset and tour buttons appear only when the device has at least
                            // one preset or tour.
                            presentPoint.setVisibility(View.VISIBLE);
                        } else {
                            presentPoint.setVisibility(View.GONE);
                        }

                        // PresetTour
                        if (device.getPresetTours() != null && device.getPresetTours().size() > 0) {
                            presetTour.setVisibility(View.VISIBLE);
                        } else {
                            presetTour.setVisibility(View.GONE);
                        }

                        // Without PTZ permission the optical item and both preset buttons are
                        // disabled, and the block below that fills the speed panel and lists is
                        // skipped.
                        if (device.getDevicePermission().getLivePTZ()) {
                            ptzPanel.setActionItemIconEnabled(2, true);
                        } else {
                            ptzPanel.setActionItemIconEnabled(2, false);
                            presentPoint.setEnabled(false);
                            presetTour.setEnabled(false);
                        }

                        if (device.getDevicePermission().getLivePTZ()) {


                            if (selectedPTZ == PTZOption.Optical) {
                                ptzPanel.setActionItemIconActive(2, true);
                                ptzHandler.startPTZOptical();
                            } else
                                ptzPanel.setActionItemIconActive(2, false);

                            // Speed items x1 to x10 are built, except on ZNR, where the loop stops
                            // before x10. The item matching ptzSpeedIndex gets the focus icon and
                            // sets the toolbar icon. The x10 item gets the closing background, so
                            // on ZNR no item gets it. Example: index 2 focuses x3.
                            for (int i = 0; i < 10; i++) {
                                if (mServerType == ServerType.ZNR && i == 9) {
                                    break;
                                }
                                ActionItem actionItem = null;
                                if (i != ptzSpeedIndex) {
                                    actionItem = new ActionItem(i, speed[i]);
                                } else {
                                    ptzSpeed.setImageResource(speed[i]);
                                    actionItem = new ActionItem(i, speed_focus[i]);
                                }

                                if (i == 9) {
                                    actionItem.setBackground(R.drawable.speed_menu_bg_2);
                                } else {
                                    actionItem.setBackground(R.drawable.speed_menu_bg_1);
                                }

                                ptzSpeedPanel.addActionItem(actionItem);
                            }

                            ptzHandler.setPTZSpeedIndex(ptzSpeedIndex);

                            // PTZ Present Point
                            if (device.getPTZPresets() != null) {
                                // Preset rows follow the device's preset order, so row n in
                                // dialogListener is preset n.
                                ArrayList<String> presentPointList = new ArrayList<String>();
                                for (Preset p : device.getPTZPresets()) {
                                    presentPointList.add(p.Name);
                                }
                                presentPointDialog.setList(presentPointList);
                            }

                            // Present Tour
                            if (device.getPresetTours() != null) {
                                ArrayList<String> presetTourList = new ArrayList<String>();
                                ArrayList<Tour> tours = device.getPresetTours();
                                for (int i = 0; i < tours.size(); i++) {
                                    presetTourList.add(tours.get(i).Name);
                                }
                                // The tour dialog marks the stored tour position. The tour button
                                // is active unless that position is 0, the stop row.
                                presetTourDialog.setList(presetTourList);
                                presetTourDialog.setLastPosition(device.getPresetTourPosition());

                                if (device.getPresetTourPosition() != 0) {
                                    presetTour.setActivated(true);
                                } else {
                                    presetTour.setActivated(false);
                                }
                            }

                        }

                    } else {
                        // Devices without PTZ show no preset buttons.
                        presentPoint.setVisibility(View.GONE);
                        presetTour.setVisibility(View.GONE);
                    }

                    snapshot.setVisibility(View.VISIBLE);
                } else {
                    ptz.setVisibility(View.GONE);
                    presentPoint.setVisibility(View.GONE);
                    presetTour.setVisibility(View.GONE);
                    snapshot.setVisibility(View.GONE);
                }

                // Mobile units skip manual record, audio talk, DO and stream switching.
                String unitType = device.getUnitType();
                if (!unitType.equals("Mobile")) {

                    // Manual record is offered only on servers outside this list, such as NVR,
                    // ENR, CMS and Cloud. Enabling it needs the manual-record permission, and its
                    // activated look follows the device's record flag.
                    if (mServerType == ServerType.ZNR
                            || mServerType == ServerType.Cam
                            || mServerType == ServerType.VideoServer
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Onvif) {
                        manualRecord.setVisibility(View.GONE);
                    } else {
                        manualRecord.setVisibility(View.VISIBLE);

                        if (device.getDevicePermission().getLiveManaulRecord()) {
                            manualRecord.setEnabled(true);
                            if (device.isRecord()) {
                                manualRecord.setActivated(true);
                                manualRecordWarning
                                        .setBackgroundResource(R.drawable.header_red_light_2x);
                            } else {
                                manualRecord.setActivated(false);
                                manualRecordWarning
                                        .setBackgroundResource(R.drawable.header_gray_light_2x);
                            }
                        } else {
                            manualRecord.setEnabled(false);
                        }
                    }

                    // Audio talk
                    if (device.getSupportAudioOut()) {
                        // Audio talk shows only on devices with audio out and send-audio
                        // permission. Its activated look is carried over from a transfer that was
                        // running, taken from toolSettings.
                        audioTalk.setVisibility(View.VISIBLE);
                        audioTalk.setActivated(false);

                        if (device.getDevicePermission().getLiveSendAudio()) {
                            audioTalk.setEnabled(true);

                            if (toolSettings != null) {
                                if (toolSettings.transfer.isRunning()) {
                                    audioTalk.setActivated(true);
                                } else {
                                    audioTalk.setActivated(false);
                                }
                            }

                        } else {
                            audioTalk.setVisibility(View.GONE);
                        }
                    } else {
                        audioTalk.setVisibility(View.GONE);
                    }

                    // Set DO
                    DO.setVisibility(View.GONE);
                    // DO starts hidden and inactive. It is shown when an output item is added
                    // below, or when outputs exist but the user lacks permission.
                    DO.setActivated(false);
                    // The state array is read from the device, where pause and stop stored it, and
                    // is shared with the DO panel, initDO and triggerDo.
                    isDigitalOutputOn = device.getDigitalOutputState();
                    Log.e("quinn", "device.getOutput():" + device.getOutput());
                    // An Onvif device gets one item per relay from the ONVIF model's status map.
                    // Each item is titled with the map key, which onItemClick sends back; HashMap
                    // order sets the panel order, and every item starts with the off icon at its
                    // position.
                    if (device.getStructType() == StructType.Onvif) {

                        if (device.getDevicePermission().getLiveSendDO()) {

                            DOPanel.setColumn(4);
                            HashMap<String, String> map = OnvifDeviceModel
                                    .getInstance().getDoStatus();

                            if (map.size() > 0) {
                                TypedArray on_array = context.getResources()
                                        .obtainTypedArray(R.array.do_on_list);
                                TypedArray off_array = context.getResources()
                                        .obtainTypedArray(R.array.do_off_list);

                                int i = 0;
                                for (Map.Entry<String, String> entry : map
                                        .entrySet()) {
                                    DO.setVisibility(View.VISIBLE);
                                    ActionItem item = new ActionItem(i, off_array
                                            .getResourceId(i, 0),
                                            R.drawable.icon_bg_2x);
                                    item.setTitle(entry.getKey());
                                    DOPanel.addActionItem(item);
                                    i++;
                                }
                                on_array.recycle();
                                off_array.recycle();
                            }
                        }
                    }

                    // The output block below is skipped only for an NVR or CMS device whose media
                    // type is exactly ONVIF and which has no ONVIF output tokens; triggerDo uses
                    // those tokens to address ONVIF outputs.
                    if (device.getMediaType() == null
                            || !device.getMediaType().equals("ONVIF")
                            || ((device.getMediaType().equals("ONVIF") && device.getONFIVToken() != null && device.getONFIVToken().size() > 0)) || (mServerType != ServerType.NVR
                            && mServerType != ServerType.CMS)) {

                        if (device.getOutput() > 0) {

                            Log.e("quinn",
                                    "getLiveSendDO():"
                                            + device.getDevicePermission()
                                            .getLiveSendDO());
                            // With permission, the outputs come from the device's DIO config when
                            // it has one. Without permission, DO is shown but disabled.
                            if (device.getDevicePermission().getLiveSendDO()) {

                                DOPanel.setColumn(4);
                                HashMap<String, ArrayList<Byte>> dio_config = device.getDIOConfig();
                                // Without a DIO config, initDO numbers the outputs itself. On Cam
                                // and VideoServer it lists every output, on other servers at most
                                // the first two.
                                if (dio_config == null) { // Do not have DIOConfig

                                    if (mServerType == ServerType.Cam || mServerType == ServerType.VideoServer) {
                                        initDO(true);
                                    } else {
                                        initDO(false);
                                    }
                                } else {
                                    TypedArray on_array = context.getResources().obtainTypedArray(R.array.do_on_list);
                                    TypedArray off_array = context.getResources().obtainTypedArray(R.array.do_off_list);

                                    // The config's DO list holds output numbers. Each number is
                                    // the item's action id and the index into the state array and
                                    // both icon arrays. Example: a list of 1 and 3 gives items
                                    // with ids 1 and 3, and DO is active if either output is on.
                                    ArrayList<Byte> outputIndexes = dio_config.get("DO");
                                    for (int i = 0; i < outputIndexes.size(); i++) {

                                        // Items are added only when the device has a state array.
                                        if (isDigitalOutputOn != null) {
                                            DO.setVisibility(View.VISIBLE);

                                            ActionItem item = null;

                                            byte index = outputIndexes.get(i);

                                            if (isDigitalOutputOn[index]) {
                                                DO.setActivated(true);
                                                item = new ActionItem(index, on_array.getResourceId(index, 0), R.drawable.icon_bg_2x);
                                            } else {
                                                item = new ActionItem(index, off_array.getResourceId(index, 0), R.drawable.icon_bg_2x);
                                            }

                                            DOPanel.addActionItem(item);
                                        }
                                    }
                                    on_array.recycle();
                                    off_array.recycle();
                                    DOPanel.fillTrackFull(R.drawable.icon_bg_2x);
                                }
                            } else {
                                DO.setVisibility(View.VISIBLE);
                                DO.setEnabled(false);
                            }
                        }
                    }
                    // The stream switcher appears in three cases. These are ONVIF media with more
                    // than one profile, and dual, triple or five-stream devices (behind a source
                    // only when the product's ENR type contains G3). The third case is 4VGA, 6VGA
                    // and 4STREAM modes on the servers listed with them.
                    if ((device.getSourceId() == null && device.getMediaType() != null && device.getMediaType().contains("ONVIF") && device.getProfiles().size() > 1)
                            || (device.getSourceId() != null && device.getMediaType() != null && device.getMediaType().contains("ONVIF") && device.getProfiles().size() > 1)
                            || (device.getSourceId() == null && (device.getStreamMode() == StreamMode.DUAL || device.getStreamMode() == StreamMode.TRIPLE || device.getStreamMode() == StreamMode.FIVE))
                            || (device.getSourceId() != null && (device.getStreamMode() == StreamMode.DUAL || device.getStreamMode() == StreamMode.TRIPLE || device.getStreamMode() == StreamMode.FIVE)) && DataManager.getInstance().getProductInfo().getENRType().contains("G3")
                            || (device.getStreamMode() == StreamMode._4VGA && (mServerType == ServerType.NVR
                            || mServerType == ServerType.Cam
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Cloud))
                            || (device.getStreamMode() == StreamMode._6VGA && (mServerType == ServerType.Cam
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Cloud))
                            || (device.getStreamMode() == StreamMode._4STREAM && (mServerType == ServerType.Cam
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Cloud))) {
                        ArrayList<String> spinner_list = new ArrayList<String>();

                        DataManager.getInstance().getProductInfo().getProduct();

                        stream_switcher.setVisibility(View.VISIBLE);
                        // Stream Mode
                        String toolStreamId = "";

                        // The stream to mark comes from the previous instance's settings when they
                        // are given. Otherwise it comes from the single-channel settings saved
                        // under listIndexkey or the element id, the same keys dialogListener
                        // writes.
                        if (toolSettings != null) {
                            toolStreamId = toolSettings.streamId;
                        } else if (listIndexkey != null) {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
                        } else {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(element.getId());
                        }


                        // ONVIF media outside ZNR lists profile names and tracks the selection by
                        // token.
                        if (device.getMediaType() != null && device.getMediaType().contains("ONVIF") && mServerType != ServerType.ZNR) {
                            stream_switcher.setBackgroundResource(R.drawable.onvif_media_enable_2x);
                            ArrayList<Profile> profileList = device.getProfiles();
                            for (int i = 0; i < profileList.size(); i++) {
                                String profileName = profileList.get(i).Name;
                                String token = profileList.get(i).Token;
                                spinner_list.add(profileName);

                                if (toolStreamId.equals(token)) {
                                    streamDialog.setLastPosition(i);
                                }
                            }
                        } else {
                            // For numbered streams the count follows the stream mode: 6 for 6VGA,
                            // 4 for 4VGA and 4STREAM, 3 for TRIPLE, 5 for FIVE and 2 otherwise.
                            int item_length = 0;

                            if (device.getStreamMode() == StreamMode._6VGA) {
                                item_length = 6;
                            } else if (device.getStreamMode() == StreamMode._4VGA || device.getStreamMode() == StreamMode._4STREAM) {
                                item_length = 4;
                            } else if (device.getStreamMode() == StreamMode.TRIPLE) {
                                item_length = 3;
                            } else if (device.getStreamMode() == StreamMode.FIVE) {
                                item_length = 5;
                            } else {
                                item_length = 2;
                            }

                            int media_image[];
                            if (mServerType == ServerType.ZNR && device.getMediaType().contains("ONVIF")) {
                                media_image = new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,
                                        R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x};
                            } else {
                                media_image = new int[]{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x, R.drawable.media3_icon_enable_2x,
                                        R.drawable.media4_icon_enable_2x, R.drawable.media5_icon_enable_2x, R.drawable.media6_icon_enable_2x};
                            }

                            // Stream ids start at 1 while rows start at 0, so a saved id of 3 sets
                            // icon media_image[2] and marks row 2. ZNR with ONVIF labels the rows
                            // Profile0, Profile1 and so on.
                            for (int i = 1; i <= item_length; i++) {
                                if (mServerType == ServerType.ZNR && device.getMediaType().contains("ONVIF")) {
                                    spinner_list.add("Profile" + String.valueOf(i - 1));
                                } else {
                                    spinner_list.add("Media Stream " + String.valueOf(i));
                                }
                                if (String.valueOf(i).equals(toolStreamId)) {
                                    stream_switcher.setBackgroundResource(media_image[i - 1]);
                                    streamDialog.setLastPosition(i - 1);
                                }
                            }
                        }

                        streamDialog.setList(spinner_list);
                        // The tag becomes the stream id that startShow, resumeShow and
                        // dialogListener read.
                        stream_switcher.setTag(toolStreamId);
                    } else if (mServerType == ServerType.Onvif) {
                        // An Onvif server shows the switcher only when there is more than one
                        // media profile, but its tag is set to the first profile's token in every
                        // case.
                        ArrayList<String> spinner_list = new ArrayList<String>();

                        List<MediaProfile> mediaProfiles = OnvifDeviceModel.getInstance().getMediaProfiles();

                        if (mediaProfiles.size() > 1) {
                            stream_switcher.setVisibility(View.VISIBLE);
                            for (int i = 0; i < mediaProfiles.size(); i++) {
                                spinner_list.add(mediaProfiles.get(i).getName());
                                stream_switcher.setBackgroundResource(R.drawable.onvif_media_enable_2x);
                                streamDialog.setLastPosition(0);
                            }
                        }
                        streamDialog.setList(spinner_list);
                        stream_switcher.setTag(mediaProfiles.get(0).getToken());
                    } else {
                        ZnrUtil.Log("quinn", "device.getStreamMode()" + device.getStreamMode());
                        stream_switcher.setVisibility(View.GONE);
                        stream_switcher.setTag(device.getDefaultLive());
                    }

                    byte protocol = DataManager.getInstance().getSitesListData().protocol;
                    // Onvif servers keep their switcher whatever the protocol. For other servers,
                    // protocol values 2 and 3 hide it while the tag set above stays.
                    if (mServerType != ServerType.Onvif) {
                        if (protocol == 3 || protocol == 2) { // no stream switcher for these protocols
                            stream_switcher.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // Mobile units hide every control of this block.
                    DO.setVisibility(View.GONE);
                    manualRecord.setVisibility(View.GONE);
                    manualRecordWarning.setVisibility(View.GONE);
                    stream_switcher.setVisibility(View.GONE);
                    audioTalk.setVisibility(View.GONE);
                }

            } else {
                // Without live permission, or on ERCServer and Cloud before the device is ready,
                // all live controls are hidden.
                DO.setVisibility(View.GONE);
                ptz.setVisibility(View.GONE);
                presentPoint.setVisibility(View.GONE);
                presetTour.setVisibility(View.GONE);
                snapshot.setVisibility(View.GONE);
                manualRecord.setVisibility(View.GONE);
                manualRecordWarning.setVisibility(View.GONE);
                stream_switcher.setVisibility(View.GONE);
                audioTalk.setVisibility(View.GONE);
            }

            // Extended devices with sub-items and live permission get the sub-item button. Door
            // devices also pass both saved filters to the monitor.
            if (element.getStructType() == StructType.ExtendedDevice) {
                ExtendedDevice extendedDevice = (ExtendedDevice) element;
                if (extendedDevice.getItems().size() > 0
                        && extendedDevice.getExtendedDevicePermission().Live) {
                    subItem.setBackgroundResource(R.drawable.item_select_2x);
                    subItem.setVisibility(View.VISIBLE);
                }
                if (extendedDevice.getExtendedDeviceType().equals(
                        ExtendedDeviceType.Door)) {
                    ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
                }

            } else if (element.getStructType() == StructType.Item) {
                // A Reader item uses its own entry in the per-item event filter map when that map
                // is non-empty, and the shared event filter otherwise.
                if (((Item) element).getItemType() == ItemType.Reader) {

                    if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item) element).getId()));
                    } else {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable());
                    }
                }
            }

        } else {
            // Playback mode: the live-only controls are hidden before the playback controls are
            // set up.
            ptz.setVisibility(View.GONE);
            manualRecord.setVisibility(View.GONE);
            stream_switcher.setVisibility(View.GONE);
            presentPoint.setVisibility(View.GONE);
            presetTour.setVisibility(View.GONE);
            DO.setVisibility(View.GONE);
            subItem.setVisibility(View.GONE);
            playbackSourceSwitch.setVisibility(View.GONE);
            audioTalk.setVisibility(View.GONE);

            // Without playback permission all playback controls are hidden, except on Cloud, which
            // still goes through the setup below.
            if (!device.getDevicePermission().getPlayback() && mServerType != ServerType.Cloud) {
                // Control panel
                playbackSpeed.setVisibility(View.GONE);
                playbackTool.setVisibility(View.GONE);
                digitalPtz.setVisibility(View.GONE);
                dateTimePicker.setVisibility(View.GONE);
                snapshot.setVisibility(View.GONE);
                timeTrackScale.setVisibility(View.GONE);
                playbackSourceSwitch.setVisibility(View.GONE);
                goToCurrent.setVisibility(View.GONE);
            } else {
                // On Cloud the playback source switch is shown only with playback permission and
                // starts on Origin. Without permission it stays hidden with its tag set to Cloud.
                if (mServerType == ServerType.Cloud) {
                    if (device.getDevicePermission().getPlayback()) {
                        playbackSourceSwitch.setVisibility(View.VISIBLE);
                        playbackSourceSwitch.setTag(PlaybackSource.Origin);
                    } else {
                        playbackSourceSwitch.setTag(PlaybackSource.Cloud);
                    }
                }

                // Control panel
                PTZOption selectedPTZ = PTZOption.None;

                // As in live mode, digital PTZ is restored only across an orientation change.
                if (toolSettings != null) {
                    if (toolSettings.orientation != context.getResources().getConfiguration().orientation) {
                        selectedPTZ = toolSettings.ptzOption;
                    }
                }


                digitalPtz.setEnabled(true);

                if (selectedPTZ == PTZOption.None) {
                    digitalPtz.setActivated(false);
                } else {
                    digitalPtz.setActivated(true);
                    ptzHandler.startPTZDigital();
                }

                // The speed choices depend on the server. Onvif, Cam and VideoServer offer x1, x2,
                // x4 and x8, and ZNR offers only x1. The rest add frame step f and x1/2 before
                // those four, matching the titles in onItemClick.
                int allSpeedEnable[];
                int allSpeedFocus[];
                if (mServerType == ServerType.Onvif || mServerType == ServerType.Cam || mServerType == ServerType.VideoServer) {
                    allSpeedEnable = new int[]{R.drawable.speed_x1_enable_2x,
                            R.drawable.speed_x2_enable_2x,
                            R.drawable.speed_x4_enable_2x,
                            R.drawable.speed_x8_enable_2x,};

                    allSpeedFocus = new int[]{R.drawable.speed_x1_focus_2x,
                            R.drawable.speed_x2_focus_2x,
                            R.drawable.speed_x4_focus_2x,
                            R.drawable.speed_x8_focus_2x,};

                } else {
                    if (mServerType != ServerType.ZNR) {
                        allSpeedEnable = new int[]{R.drawable.speed_f_enable_2x,
                                R.drawable.speed_x1_2_enable_2x,
                                R.drawable.speed_x1_enable_2x,
                                R.drawable.speed_x2_enable_2x,
                                R.drawable.speed_x4_enable_2x,
                                R.drawable.speed_x8_enable_2x,};

                        allSpeedFocus = new int[]{R.drawable.speed_f_focus_2x,
                                R.drawable.speed_x1_2_focus_2x,
                                R.drawable.speed_x1_focus_2x,
                                R.drawable.speed_x2_focus_2x,
                                R.drawable.speed_x4_focus_2x,
                                R.drawable.speed_x8_focus_2x,};
                    } else {
                        allSpeedEnable = new int[]{R.drawable.speed_x1_enable_2x};

                        allSpeedFocus = new int[]{R.drawable.speed_x1_focus_2x};

                    }
                }
                int durationEnable[] = {R.drawable.duration_icon_05min_enable_2x,
                        R.drawable.duration_icon_10min_enable_2x,
                        R.drawable.duration_icon_30min_enable_2x,
                        R.drawable.duration_icon_01hour_enable_2x,
                        R.drawable.duration_icon_02hour_enable_2x,
                        R.drawable.duration_icon_04hour_enable_2x,};

                int allDurationFocus[] = {R.drawable.duration_icon_05min_focus_2x,
                        R.drawable.duration_icon_10min_focus_2x,
                        R.drawable.duration_icon_30min_focus_2x,
                        R.drawable.duration_icon_01hour_focus_2x,
                        R.drawable.duration_icon_02hour_focus__2x,
                        R.drawable.duration_icon_04hour_focus_2x,};

                // Time-track spans in milliseconds, paired index for index with the icons: 300000
                // is 5 minutes and 14400000 is 4 hours.
                long durationValue[] = {300000,
                        600000,
                        1800000,
                        3600000,
                        7200000,
                        14400000};

                // The playback parameter from DataManager holds the rate and duration indexes that
                // onItemClick updates.
                playbackParameter = DataManager.getInstance().getPlaybackParameter();
                playbackSpeedPanel.setColumn(1);
                timeTrackScalePanel.setColumn(3);

                // One loop builds both panels: speed items only while i is below the server's list
                // length, and time-scale items for all six positions.
                for (int i = 0; i < 6; i++) {
                    // Speed img
                    ActionItem playSpeedItem = null;
                    if (i < allSpeedEnable.length) {
                        // The stored rate index counts positions in the six-entry list. ZNR always
                        // focuses item 0, and the four-entry servers subtract 2. A stored 4, x4 in
                        // the long list, therefore focuses item 2, which is x4 in the short list.
                        int index = (mServerType == ServerType.ZNR) ? 0 : playbackParameter.getPlayRateIndex();
                        if (mServerType == ServerType.Onvif || mServerType == ServerType.Cam || mServerType == ServerType.VideoServer) {
                            index = index - 2;
                        }
                        if (i == index) {
                            playbackSpeed.setImageResource(allSpeedEnable[i]);
                            playSpeedItem = new ActionItem(i, allSpeedFocus[i]);
                        } else {
                            playSpeedItem = new ActionItem(i, allSpeedEnable[i]);
                        }
                        if (i == (allSpeedEnable.length - 1)) {
                            playSpeedItem.setBackground(R.drawable.speed_menu_bg_2);
                        } else {
                            playSpeedItem.setBackground(R.drawable.speed_menu_bg_1);
                        }
                        playbackSpeedPanel.addActionItem(playSpeedItem);
                    }

                    // TimeScale Menu
                    ActionItem TimeScaleItem = null;
                    // The focused duration also sets the playback tool's on-screen span.
                    if (i == playbackParameter.getDurationIndex()) {
                        TimeScaleItem = new ActionItem(i, allDurationFocus[i], R.drawable.icon_bg_2x);
                        playbackTool.setScreenTime(durationValue[i]);
                    } else {
                        TimeScaleItem = new ActionItem(i, durationEnable[i], R.drawable.icon_bg_2x);
                    }
                    timeTrackScalePanel.addActionItem(TimeScaleItem);
                }

                // Stream Mode
                if (mServerType == ServerType.Cam || mServerType == ServerType.VideoServer || mServerType == ServerType.ERCServer || mServerType == ServerType.Cloud) {
                    // Cam, VideoServer, ERCServer and Cloud offer playback stream switching for
                    // multi-stream modes, with the same ids starting at 1 and the same counts as
                    // in live mode.
                    if (device.getStreamMode() == StreamMode.DUAL || device.getStreamMode() == StreamMode.TRIPLE
                            || device.getStreamMode() == StreamMode.FIVE || device.getStreamMode() == StreamMode._4VGA
                            || device.getStreamMode() == StreamMode._6VGA || device.getStreamMode() == StreamMode._4STREAM) {
                        stream_switcher.setVisibility(View.VISIBLE);
                        ArrayList<String> spinner_list = new ArrayList<String>();
                        String toolStreamId = "";
                        if (toolSettings != null) {
                            toolStreamId = toolSettings.streamId;
                            Log.e("quinn", "toolSettings:" + toolStreamId);
                        } else if (listIndexkey != null) {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
                        } else {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(element.getId());
                        }

                        int item_length = 0;
                        int media_image[];

                        if (mServerType == ServerType.ZNR && device.getMediaType().contains("ONVIF")) {
                            item_length = 4;
                            media_image = new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,
                                    R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x};
                        } else {
                            media_image = new int[]{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x, R.drawable.media3_icon_enable_2x,
                                    R.drawable.media4_icon_enable_2x, R.drawable.media5_icon_enable_2x, R.drawable.media6_icon_enable_2x};
                        }
                        if (device.getStreamMode() == StreamMode._6VGA) {
                            item_length = 6;
                        } else if (device.getStreamMode() == StreamMode._4VGA || device.getStreamMode() == StreamMode._4STREAM) {
                            item_length = 4;
                        } else if (device.getStreamMode() == StreamMode.TRIPLE) {
                            item_length = 3;
                        } else if (device.getStreamMode() == StreamMode.FIVE) {
                            item_length = 5;
                        } else {
                            item_length = 2;
                        }

                        for (int i = 1; i <= item_length; i++) {
                            if (device.getMediaType().contains("ONVIF") && mServerType == ServerType.ZNR) {
                                spinner_list.add("Profile" + String.valueOf(i - 1));
                            } else {
                                spinner_list.add("Media Stream " + String.valueOf(i));
                            }
                            if (String.valueOf(i).equals(toolStreamId)) {
                                stream_switcher.setBackgroundResource(media_image[i - 1]);
                                streamDialog.setLastPosition((i - 1));
                            }
                        }
                        streamDialog.setList(spinner_list);
                        stream_switcher.setTag(toolStreamId);
                    } else {
                        // Single-stream devices keep the saved stream id in the tag, and the
                        // switcher's visibility is left as it is.
                        String toolStreamId = "";

                        if (listIndexkey != null) {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
                        } else {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(element.getId());
                        }
                        stream_switcher.setTag(toolStreamId);
                    }
                } else if (mServerType == ServerType.Onvif) {
                    // Onvif playback lists recording tokens. The token equal to the streamId
                    // argument is marked, and the first one otherwise.
                    if (OnvifDeviceModel.getInstance().getRecordingItem().size() > 1) {
                        String recordToken = streamId;

                        recordToken = (recordToken == null) ? "" : recordToken;
                        ArrayList<String> spinner_list = new ArrayList<String>();

                        List<RecordingItem> recordItem = OnvifDeviceModel
                                .getInstance().getRecordingItem();
                        if (recordItem.size() > 1) {
                            stream_switcher.setVisibility(View.VISIBLE);
                            stream_switcher
                                    .setBackgroundResource(R.drawable.onvif_media_enable_2x);
                            streamDialog.setLastPosition(0);
                            stream_switcher.setTag(recordItem.get(0).getRecordingToken());
                            for (int i = 0; i < recordItem.size(); i++) {
                                spinner_list.add(recordItem.get(i)
                                        .getRecordingToken());
                                if (recordItem.get(i).getRecordingToken()
                                        .equals(recordToken)) {
                                    streamDialog.setLastPosition(i);
                                    stream_switcher.setTag(recordItem.get(i).getRecordingToken());
                                }
                            }
                        }
                        streamDialog.setList(spinner_list);
                    } else {
                        // With only one recording, its token becomes the tag.
                        stream_switcher
                                .setTag(OnvifDeviceModel.getInstance()
                                        .getRecordingItem().get(0)
                                        .getRecordingToken());
                    }
                }

                digitalPtz.setVisibility(View.VISIBLE);
                dateTimePicker.setVisibility(View.VISIBLE);
                snapshot.setVisibility(View.VISIBLE);
                timeTrackScale.setVisibility(View.VISIBLE);

                // The playback tool gets the device, or the extended device, item or POS itself.
                // All but Onvif elements also get the saved time-track filter.
                if (element.getStructType() == StructType.Onvif) {
                    playbackTool.setParameter(device, DisplayMode.Camera);
                } else if (element.getStructType() == StructType.Device) {
                    playbackTool.setParameter(device, DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                } else if (element.getStructType() == StructType.ExtendedDevice) {
                    ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
                    playbackTool.setParameter((ExtendedDevice) element, DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                } else if (element.getStructType() == StructType.Item) {

                    if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item) element).getId()));
                    } else {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable());
                    }

                    playbackTool.setParameter(((Item) element), DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                } else if (element.getStructType() == StructType.POS) {
                    playbackTool.setParameter(((POS) element), DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                }

                goToCurrent.setVisibility(View.VISIBLE);
                // Time-track changes go to whichever monitor is in use.
                if (monitor != null) {
                    playbackTool.setOnTimetrackerChangedListener(monitor);
                } else if (monitorF != null) {
                    playbackTool.setOnTimetrackerChangedListener(monitorF);
                }
            }

            if (element.getStructType() == StructType.ExtendedDevice) {
                ExtendedDevice extended = (ExtendedDevice) element;
                if (extended.getItems().size() > 0
                        && extended.getExtendedDevicePermission().Playback) {
                    subItem.setBackgroundResource(R.drawable.item_select_2x);
                    subItem.setVisibility(View.VISIBLE);
                }
            }
        }
        // Buttons start disabled; a SUCCESS status from the monitor enables them through
        // MyHandler.
        setButtonEnable(false);
        // The bookmark listener needs the device and the dialog before bookmark() can show the
        // dialog.
        bookmarkListener.setBookmarkParameter(device, bookmarkDialog);

        // The click listener gets every widget and panel. Extended devices and items also pass the
        // context, message dialog, extended device and mode, and DI/DO items pass the port of
        // their input or output.
        if (element.getStructType() == StructType.Onvif) {
            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, null, null, null, null, null, PlaybackUILockListener);
        } else if (element.getStructType() == StructType.Device || element.getStructType() == StructType.POS) {
            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, null, null, null, null, null, PlaybackUILockListener);
        } else if (element.getStructType() == StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;
            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, null, context, singleDialog, extendedDevice, mode, PlaybackUILockListener);
        } else if (element.getStructType() == StructType.Item) {
            Item subItem = (Item) element;
            ExtendedDevice extendedDevice = subItem.getParent();
            String networkDIOPort = null;
            if (bIsNetworkDIOSubItem) {
                networkDIOPort = (subItem.getItemType() == ItemType.DI) ? ((DI) subItem).getPort() : ((DO) subItem).getPort();
            }

            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, networkDIOPort, context, singleDialog, extendedDevice, mode, PlaybackUILockListener);
        }

        // A bookmark dialog that was open before recreation is reopened when bookmark data under
        // the acc key is present.
        if (DataManager.getInstance().getBookMarkData("acc") != null) {
            bookmark();
        }
        // A filter saved as open by onCreateView is reopened once and the flag cleared. Non-device
        // elements with the filter, DIO or Plate type get the event filter, and everything else
        // gets the time-track filter. When no filter was open, the per-item filter state in
        // DataManager is cleared.
        if (DataManager.getInstance().getIsFilterOPEN()) {
            DataManager.getInstance().setIsFilterOPEN(false);
            if (element.getStructType() != StructType.Device && (DataManager.getInstance().getFilterTyp()
                    .equals(getResources().getString(R.string.filter))
                    || DataManager.getInstance().getFilterTyp().equals("DIO") || DataManager.getInstance().getFilterTyp().equals("Plate"))) {
                DataManager.getInstance().setFilterType("");
                eventFilter();
            } else {
                timeTrackFilter();
            }
        } else {
            DataManager.getInstance().cleanItemsFilterEnable();
        }
    }

    /**
     * Adds DO items when there is no DIO config. Output numbers start at firstOutput, and when
     * sequential is false only the first two outputs get items. Example: four outputs, firstOutput
     * 1, not sequential gives items with ids 1 and 2, which read states 1 and 2. The typed arrays
     * are recycled whether or not items were added.
     */
    private void initDO(boolean sequential) {
        TypedArray ta_On_List = context.getResources().obtainTypedArray(R.array.do_on_list);
        TypedArray ta_Off_List = context.getResources().obtainTypedArray(R.array.do_off_list);
        if (isDigitalOutputOn != null) {
            // AXIS outputs are numbered from 0, the others from 1
            int firstOutput;
            if (device.getCompanyName() != null && device.getCompanyName().equals("AXIS"))
                firstOutput = 0;
            else
                firstOutput = 1;
            if (device.getOutput() > 0) {
                DO.setVisibility(View.VISIBLE);
                DO.setActivated(false);
            }
            // DO is activated when any listed output is on. The item id is the output number,
            // which onItemClick uses to toggle the state and triggerDo uses to address the output.
            for (int i = 0; i < device.getOutput(); i++) {
                DO.setVisibility(View.VISIBLE);
                ActionItem addDOItem = null;
                if (i < 2 || sequential) {
                    if (isDigitalOutputOn[i + firstOutput]) {
                        DO.setActivated(true);
                        addDOItem = new ActionItem(i + firstOutput, ta_On_List.getResourceId(i + firstOutput, 0), R.drawable.icon_bg_2x);
                    }
                    else
                        addDOItem = new ActionItem(i + firstOutput, ta_Off_List.getResourceId(i + firstOutput, 0), R.drawable.icon_bg_2x);
                    DOPanel.addActionItem(addDOItem);
                }
            }
        }
        ta_On_List.recycle();
        ta_Off_List.recycle();
    }

    /**
     * Builds the monitor, dialogs, panels and listeners for the element. It runs inside
     * initView(element, mode), after device and the DI/DO flag are set and before initView(mode)
     * and setParameter, which fill in what it creates.
     */
    @Override
    protected void initShow() {
        super.initShow();

        // The monitor type follows the element. Devices, Onvif elements and NetworkDIO extended
        // devices get a plain camera monitor, while access, plate, park, DI/DO and POS elements
        // get overlay monitors. Element kinds without a branch do not assign monitorF here.
        if (element.getStructType() == Element.StructType.Onvif) {
            monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
        } else if (element.getStructType() == Element.StructType.Device) {
            monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
        } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;
            if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
                monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
                monitorF = new AccessOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                monitorF = new PlateOSDMonitor(contentView.findViewById(R.id.monitor));
            }

        } else if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            if (item.getItemType() == ItemType.Station) {
                monitorF = new ParkOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (item.getItemType() == ItemType.Reader) {
                monitorF = new AccessOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (item.getItemType() == ItemType.PlateCamera) {
                monitorF = new PlateOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (item.getItemType() == ItemType.DI ||
                    item.getItemType() == ItemType.DO) {
                monitorF = new NetworkDIOOSDMonitor(contentView.findViewById(R.id.monitor));
            }
        } else if (element.getStructType() == Element.StructType.POS) {
            monitorF = new POSOSDMonitor(contentView.findViewById(R.id.monitor));
        }

             manualRecordWarning = (ImageView) contentView.findViewById(R.id.manual_record_warning);
        cameraTitleFrame = (RelativeLayout) contentView.findViewById(R.id.camera_title_frame);
             ptzSpeed = (ImageView) contentView.findViewById(R.id.ptz_speed);
        // The DIO views are looked up only for DI/DO sub-items.
        if (bIsNetworkDIOSubItem) {
            DIOFrame = (LinearLayout) contentView.findViewById(R.id.dio_frame);
             DIOIcon = (ImageView) contentView.findViewById(R.id.dio_icon);
             DIOText = (TextView) contentView.findViewById(R.id.dio_text);
        }

        presentPointDialog = new ListDialog(context, dialogListener, null);
        presetTourDialog = new ListDialog(context, dialogListener, null);
        streamDialog = new ListDialog(context, dialogListener, null);

        ptzPanel = new QuickAction(context, 1);
        timeTrackScalePanel = new QuickAction(context, 1);
        playbackSpeedPanel = new QuickAction(context, 0);
        ptzSpeedPanel = new QuickAction(context, 0);
        DOPanel = new QuickAction(context, 1);

        // The PTZ handler drives monitorF, so it is created after the monitor has been chosen.
        ptzHandler = new PTZHandler(context, monitorF);
        dateTimePickerDialog = new DateTimePickerDialog(context);

        // dialogListener and onItemClick compare against these ids to tell which dialog or panel
        // was used.
        presentPointDialog.setId(ToolbarPanel.PanelId.PresetPoint.ordinal());
        presetTourDialog.setId(ToolbarPanel.PanelId.PresetTour.ordinal());
        streamDialog.setId(ToolbarPanel.PanelId.Stream.ordinal());

        ptzPanel.setOnActionItemClickListener(this);
        ptzPanel.setId(ToolbarPanel.PanelId.PTZ.ordinal());

        playbackSpeedPanel.setOnActionItemClickListener(this);
        playbackSpeedPanel.setId(ToolbarPanel.PanelId.PlaybackSpeed.ordinal());

        ptzSpeedPanel.setOnActionItemClickListener(this);
        ptzSpeedPanel.setId(ToolbarPanel.PanelId.PTZSpeed.ordinal());

        timeTrackScalePanel.setOnActionItemClickListener(this);
        timeTrackScalePanel.setId(ToolbarPanel.PanelId.TimeTrackScale.ordinal());
        bookmarkListener = new BookmarkListener(context);
        bookmarkDialog = new AddBookmarkDialog(context, bookmarkListener);

        // The time-track filter dialog is created for every element. The event filter dialog is
        // created only for extended devices and items, with its kind chosen by their type.
        timeTrackFilterDialog = new TimeTrackFilterDialog(context, new TimeTrackFilterListener2());

        if (element.getStructType() == Element.StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;

            // NetworkDIO, LicensePlate and Door dialogs use FilterListener2, and Park uses
            // EventFilterListener. The Door dialog's third argument is true when the door has
            // sub-items.
            if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
                eventFilterDialog = new NetworkDIOFilterDialog(context, new FilterListener2());
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
                eventFilterDialog = new CarParkFilterDialog(context, new EventFilterListener());
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                eventFilterDialog = new LicensePlateFilterDialog(context, new FilterListener2());
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
                if (extendedDevice.getItems().size() > 0) {
                    eventFilterDialog = new AccessFilterDialog(context, new FilterListener2(), true);
                } else {
                    eventFilterDialog = new AccessFilterDialog(context, new FilterListener2(), false);
                }
            }
            // The sub-item list is passed with true only when it is non-empty.
            if(extendedDevice.getItems().size() > 0) {
                eventFilterDialog.setSubItems(extendedDevice.getItems(), true);
            } else {
                eventFilterDialog.setSubItems(extendedDevice.getItems(), false);
            }
        } else if (element.getStructType() == Element.StructType.Item) {
            Item chooseItem = (Item) element;

            if (chooseItem.getItemType() == ItemType.DI ||
                    chooseItem.getItemType() == ItemType.DO) {
                eventFilterDialog = new NetworkDIOFilterDialog(context, new FilterListener2());
            } else if (chooseItem.getItemType() == ItemType.Station) {
                eventFilterDialog = new CarParkFilterDialog(context, new EventFilterListener());
            } else if (chooseItem.getItemType() == ItemType.Reader) {
                eventFilterDialog = new AccessFilterDialog(context, new FilterListener2(), false);
            } else if (chooseItem.getItemType() == ItemType.PlateCamera) {
                eventFilterDialog = new LicensePlateFilterDialog(context, new FilterListener2());
            }
            if(eventFilterDialog != null) {
                eventFilterDialog.setSubItems(((Item) element).getParent().getItems(), false);
            }
            // For an item, the time-track dialog also gets its sibling items from the parent.
            this.timeTrackFilterDialog.setSubItems(((Item) element).getParent().getItems(), false);
        }

        // After recreation a filter fragment may still be registered under its tag. The new
        // dialogs are then loaded with the current filter so their state matches.
        FragmentFilterDialog timeTrackFilterFragment = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
        if (timeTrackFilterFragment != null) {
            if(this.timeTrackFilterDialog != null) {
                this.timeTrackFilterDialog.setData(getFilter());
            }
        }

        FragmentFilterDialog filterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
        if (filterDialog != null) {
            if(eventFilterDialog != null ) {
                eventFilterDialog.setData(getFilter());

                if (element.getStructType() == Element.StructType.Item) {
                    Item mItem = (Item) element;
                    // An item whose per-item event filter map is non-empty opens on its own entry
                    // through isLinkedItem.
                    if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
                        eventFilterDialog.isLinkedItem(true, mItem.getId());
                    } else {
                        eventFilterDialog.isLinkedItem(false, null);
                    }
                } else {
                    eventFilterDialog.isLinkedItem(false, null);
                }
            }
        }

        DOPanel.setOnActionItemClickListener(this);
        DOPanel.setId(ToolbarPanel.PanelId.DO.ordinal());

        // One click listener serves all toolbar buttons; setParameter later gives it the widgets
        // it acts on.
        onClickListener = new VideoModeOnClickListener(this);
        playbackSpeed.setOnClickListener(onClickListener);
        ptzSpeed.setOnClickListener(onClickListener);

        // The monitor reports connection status here, where it becomes ControlStatus messages, and
        // it gets the playback tool. monitorF also gets the HTTP listener and the playback UI lock
        // listener.
        if (monitor != null) {
            monitor.setConnectStatusChangeListener(this);
            monitor.setPlaybackTool(playbackTool);
        } else if (monitorF != null) {
            monitorF.setConnectStatusChangeListener(this);
            monitorF.setOnHttpGetListener(this.OnHttpGetListener);
            monitorF.setPlaybackUILockListener(this.PlaybackUILockListener);
            monitorF.setPlaybackTool(playbackTool);
        }

        dateTimePickerDialog.setOnDateTimeChangedListener(this);

        // Panels that open from the toolbar use style 2 in landscape and 3 in portrait; the two
        // speed panels always use 2.
        int MenuAnimStyle;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            MenuAnimStyle = 2;
        else
            MenuAnimStyle = 3;
        ptzPanel.setAnimStyle(MenuAnimStyle);
        timeTrackScalePanel.setAnimStyle(MenuAnimStyle);
        DOPanel.setAnimStyle(MenuAnimStyle);
        playbackSpeedPanel.setAnimStyle(2);
        ptzSpeedPanel.setAnimStyle(2);

        // For a DO sub-item the DIO frame is clickable. Both tags start false, and UPDATE_DIO sets
        // them once a state is reported.
        if (bIsNetworkDIOSubItem) {
            if (((Item) element).getParent().getExtendedDevicePermission().Live) {
                if (((Item) element).getItemType() == ItemType.DO) {
                    DIOFrame.setTag(false);
                    DIOFrame.setOnClickListener(this.onClickListener);
                }
                DIOFrame.setVisibility(View.VISIBLE);
                DIOIcon.setTag(false);
            }
        }
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public long getPlaybackCurrentTime() {
        return playbackTool.getCurrentTime();
    }

    /**
     * Continues after pause, using the stream, message stream and transfer kept from before. Live
     * mode resumes the video on the tag's stream id and rebinds the message stream to this
     * instance's listeners; playback resumes at time. Errors that pause stored in the intent are
     * shown again.
     */
    @Override
    public void resumeShow(Mode mode, long time, Stream stream, Stream messageStream, Transfer mTransfer) {
        currentMode = mode;
        if (currentMode == Mode.Live) {
            // The video resumes only with live permission; the message stream and transfer resume
            // regardless of it.
            if (device.getDevicePermission().getLive()) {
                monitorF.resumeShow((String) stream_switcher.getTag(), stream);
            }
            if(messageStream != null) {
                this.messageStream = messageStream;
                ListenerGroup listenerGroup = new ListenerGroup();
                listenerGroup.ManualRecordListener = VideoModeDetailViewContent.this;

                // Listeners are chosen by element type. DI/DO sub-items report to this object,
                // while Door extended devices, Station and Reader items and POS report to the
                // monitor. Manual record reports here in every case.
                if (bIsNetworkDIOSubItem) {
                    listenerGroup.NetworkDIOEventListener = VideoModeDetailViewContent.this;
                } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                    ExtendedDevice extendedDevice = (ExtendedDevice) element;
                    if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
                        listenerGroup.AccessListener = this.monitorF;
                    }
                } else if (element.getStructType() == Element.StructType.Item) {
                    Item item = (Item) element;
                    if (item.getItemType() == ItemType.Station) {
                        listenerGroup.CarParkListener = this.monitorF;
                    } else if (item.getItemType() == ItemType.Reader) {
                        listenerGroup.AccessListener = this.monitorF;
                    }
                } else if (element.getStructType() == Element.StructType.POS) {
                    listenerGroup.POSListener = this.monitorF;
                }
                messageStream.resume(listenerGroup);
            }
            if(mTransfer != null) {
                this.mTransfer = mTransfer;
                ListenerGroup listenerGroup = new ListenerGroup();
                listenerGroup.TransferStatusListener = VideoModeDetailViewContent.this;
                this.mTransfer.resumeTransfer(listenerGroup);
            }
        } else {
            // Playback resumes with the selected stream id, or with null when the tag is unset.
            if (device.getDevicePermission().getPlayback()) {
                if (monitor != null) {
                    if (stream_switcher.getTag() == null) {
                        monitor.resumePlayback(time, stream, null);
                    } else {
                        monitor.resumePlayback(time, stream, (String) stream_switcher.getTag());
                    }
                } else if (monitorF != null) {

                    if (stream_switcher.getTag() == null) {
                        monitorF.resumePlayback(time, stream, null);
                    } else {
                        monitorF.resumePlayback(time, stream, (String) stream_switcher.getTag());
                    }

                }
            }
        }

        // A non-zero bookmark error code and a non-null error text were saved by pause and are
        // shown again here.
        if (((Activity) context).getIntent().getIntExtra("BookmarkErrorMessage", 0) != 0) {
            bookmarkListener.showMessage(((Activity) context).getIntent().getIntExtra("BookmarkErrorMessage", 0));
        }

        if (((Activity) context).getIntent().getStringExtra("ErrorMessage") != null) {
            mErrorDialog.showMessage(R.string.loginFailErrorTitle, ((Activity) context).getIntent().getStringExtra("ErrorMessage"), null);
        }
    }
	

	/**
	 * Starts video in the given mode. Live mode also builds the audio talk transfer and, for most
	 * element types, starts the message stream that reports recording and element events. Playback
	 * starts at startTime from the original source.
	 */
	@Override
	public void startShow(DetailView.Mode currentMode, long startTime) {
		this.currentMode = currentMode;

		if (currentMode == DetailView.Mode.Live) {
			if (device.getDevicePermission().getLive()) {
				SitesListData data = DataManager.getInstance().getSitesListData();		
				// The tag set by setParameter picks the stream.
				monitorF.startShow((String)stream_switcher.getTag());
							
				// Camera-style servers use the camera audio parameter with a control or RTSP port.
				// CMS and the remaining servers use the server audio parameter with an HTTP port
				// and a device id.
				if(mServerType == ProductInfo.ServerType.Onvif ||
						mServerType == ProductInfo.ServerType.ZNR ||
						mServerType == ProductInfo.ServerType.Cam ||
						mServerType == ProductInfo.ServerType.VideoServer ||
						mServerType == ProductInfo.ServerType.ERCServer ||
						mServerType == ProductInfo.ServerType.Cloud) {
					
					CameraAudioTalkTransferParameter param = new CameraAudioTalkTransferParameter();
					if(mServerType == ProductInfo.ServerType.ERCServer ||
							mServerType == ProductInfo.ServerType.Cloud){
						// ERCServer and Cloud connect to the device directly with its own account,
						// address and timeout. The SSL value goes through Integer.parseInt, so the
						// device must hold a decimal string there.
						param.account = device.getAccount();
						param.password = device.getPassword();
						param.ip = device.getIP();
						param.controlPort = device.getControlPort();
						param.connectTimeOut = device.getTimeout();
						param.transferStatusListener = this;
						param.isSSL = Integer.parseInt(device.getUseSSL());
						mTransfer = new AudioTalkTransfer(param);
					}else if(mServerType == ProductInfo.ServerType.Cam ||
							mServerType == ProductInfo.ServerType.VideoServer){ 
						// Cam and VideoServer use the login host and account with the device's
						// control port.
						param.account = data.LoginAccount;
						param.password = data.LoginPassword;
						param.ip = data.LoginHost;
						param.controlPort = device.getControlPort();
						param.connectTimeOut = data.TimeoutValue;
						param.transferStatusListener = this;
						param.isSSL = Integer.parseInt(device.getUseSSL());
						mTransfer = new AudioTalkTransfer(param);	
					}else if(mServerType == ProductInfo.ServerType.Onvif){
						
						String result = OnvifDeviceModel.getInstance().getLiveUri();
						ZnrUtil.Log("jordan", "result:" + result);
						
						// Split the RTSP live URI into host, port and file path; the port defaults to 554
						String portNumber = "554";
						String fileName;
						String hostName;
						String[] removeRtsp = result.split(":");
						if(removeRtsp.length > 2){
							portNumber = removeRtsp[2].split("/")[0];
							hostName = removeRtsp[1].replace("//", "");
							fileName = removeRtsp[2].replaceFirst(portNumber, "");
						}else{
							removeRtsp[1] = removeRtsp[1].replace("//", "");
							hostName = removeRtsp[1].split("/")[0];
							fileName = removeRtsp[1].replaceFirst(hostName, "");
						}
						
						param.account = data.LoginAccount;
						param.password = data.LoginPassword;
						param.ip = hostName;
						param.rtspPort = portNumber;
						param.playFileName = fileName;
						
						param.connectTimeOut = data.TimeoutValue;
						param.transferStatusListener = this;
						param.isSSL = Integer.parseInt(device.getUseSSL());
						mTransfer = new AudioTalkTransfer(param);
					}
					
				}else if(mServerType == ProductInfo.ServerType.CMS) {
					// CMS reaches the device through its source and names it by device id.
					Source source = DataManager.getInstance().getSource(
							device.getSourceId());
					AudioTalkTransferParameter param = new AudioTalkTransferParameter();
					param.account = source.getAccount();
					param.password = source.getPassword();
					param.ip = source.getIP();
					param.httpPort = source.getHTTPPort();
					param.deviceId = device.getDeviceId();
					param.connectTimeOut = data.TimeoutValue;
					param.listener = this;
					param.isSSL = Integer.parseInt(source.getUseSSL());
					mTransfer = new AudioTalkTransfer(param);					
				} else {
					// Other servers use the login host and port with the device's global id; SSL
					// comes from the site's flag as 1 or 0.
					AudioTalkTransferParameter param = new AudioTalkTransferParameter();					
					param.account = data.LoginAccount;
					param.password = data.LoginPassword;
					param.ip = data.LoginHost;
					param.httpPort = data.LoginPort;
					param.deviceId = device.getId();
					param.connectTimeOut = data.TimeoutValue;
					param.listener = this;
					param.isSSL = data.isSSL ? 1:0;
					mTransfer = new AudioTalkTransfer(param);
				}
				
				// Devices get a new message stream only on CMS, NVR and ENR. On other server types
				// the field keeps its current value, and the start below runs only when it is not
				// null.
				if (element.getStructType() == Element.StructType.Device) {
					if(mServerType == ProductInfo.ServerType.CMS) {
						Source source = DataManager.getInstance().getSource(
								device.getSourceId());
						MessageParameter param = new MessageParameter();
						param.userId = source.getAccount();
						param.password = source.getPassword();
						param.ip = source.getIP();
						param.port = source.getHTTPPort();
						param.connectTimeOut = data.TimeoutValue;
						param.cameraId = device.getDeviceId();
						param.ManualRecordListener = this;
						this.messageStream = new MessageStream(param);
					} else if (mServerType == ProductInfo.ServerType.NVR || mServerType == ProductInfo.ServerType.ENR) {
						MessageParameter param = new MessageParameter();
						param.userId = data.LoginAccount;
						param.password = data.LoginPassword;
						param.ip = data.LoginHost;
						param.port = data.LoginPort;
						param.connectTimeOut = data.TimeoutValue;
						param.cameraId = device.getId();
						param.ManualRecordListener = this;
						// Mobile units also report location events, which
						// onMobileListenerEventReceived handles.
						if (device.getUnitType().equals("Mobile")) {
							param.MobileListener 	 = this;
						}
						this.messageStream = new MessageStream(param);
					}
					
					if (messageStream != null) {
						((MessageStream) messageStream).setMediaRecordStatus(device
								.isRecord());
						messageStream.start();
					}

					// For devices with tours on CMS or NVR, the patrol list is fetched. onFinished
					// receives the returned position and posts UPDATE_PRESET_TOUR.
					if (device.getPresetTours() != null) {
						if (mServerType == ProductInfo.ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());
							GetPatrolListAction mGetPatrolListAction = new GetPatrolListAction();
							mGetPatrolListAction.setParameter(UrlManager
									.getInstance().getPatrolList(
											source.getIP(),
											source.getHTTPPort()), 
									source.getAccount(), 
									source.getPassword(),
									this);
							mGetPatrolListAction.setId(device.getDeviceId());
							mXmlHandler.start(mGetPatrolListAction);						
						} else if (mServerType == ProductInfo.ServerType.NVR) {
							GetPatrolListAction mGetPatrolListAction = new GetPatrolListAction();
							mGetPatrolListAction.setParameter(UrlManager.getInstance().getPatrolList(data.LoginHost, data.LoginPort), data.LoginAccount, data.LoginPassword, this);
							mGetPatrolListAction.setId(device.getId());
							mXmlHandler.start(mGetPatrolListAction);
						}
					}
				} else if(element.getStructType() == Element.StructType.ExtendedDevice) {
					ExtendedDevice extendedDevice = (ExtendedDevice) element;
					MessageParameter param = new MessageParameter();
					
					// Extended devices send the camera id and the extended device id. Door devices
					// also route access events to the monitor, with the device id form that
					// matches the server type.
					if(mServerType == ProductInfo.ServerType.CMS) {
						Source source = DataManager.getInstance().getSource(device.getSourceId());	
						param.userId = source.getAccount();
						param.password = source.getPassword();
						param.ip = source.getIP();
						param.port = source.getHTTPPort();
						param.cameraId = device.getDeviceId();
						param.cmsDeviceId = extendedDevice.getId();
						if(extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
							param.AccessListener  = monitorF;
							param.deviceId = extendedDevice.getDeviceId();
						}
					} else {
						param.userId = data.LoginAccount;
						param.password = data.LoginPassword;
						param.ip = data.LoginHost;
						param.port = data.LoginPort;
						param.cameraId = device.getId();
						param.cmsDeviceId = extendedDevice.getId();
						if(extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) {
							param.AccessListener  = monitorF;
							param.deviceId = extendedDevice.getId();
						}
					}
					
					param.connectTimeOut = data.TimeoutValue;
					param.ManualRecordListener = this;
					
					this.messageStream = new MessageStream(param);
					((MessageStream) this.messageStream).setMediaRecordStatus(device.isRecord());
					this.messageStream.start();
				} else if(element.getStructType() == Element.StructType.Item) {
					Item item = (Item) element;
					MessageParameter param = new MessageParameter();
					// Items choose the listener by type: Station to the park listener, DI/DO to
					// this object, Reader to access and PlateCamera to plate. Each one names its
					// parent extended device as deviceId.
					if(item.getItemType() == Item.ItemType.Station) {
						if(mServerType == ProductInfo.ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());	
							param.userId = source.getAccount();
							param.password = source.getPassword();
							param.ip = source.getIP();
							param.port = source.getHTTPPort();
							param.cameraId = device.getDeviceId();
							param.deviceId = item.getParent().getDeviceId();
						} else {
							param.userId = data.LoginAccount;
							param.password = data.LoginPassword;
							param.ip = data.LoginHost;
							param.port = data.LoginPort;
							param.cameraId = device.getId();
							param.deviceId  = item.getParent().getId();
						}
						param.connectTimeOut = data.TimeoutValue;
						param.ManualRecordListener = this;
						param.ParkLiveListener = monitorF;
						this.messageStream = new MessageStream(param);
						
					} else if(item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
						ExtendedDevice extendedDevice = item.getParent();
						
						if(mServerType == ProductInfo.ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());	
							param.userId = source.getAccount();
							param.password = source.getPassword();
							param.ip = source.getIP();
							param.port = source.getHTTPPort();
							param.cameraId = device.getDeviceId();
							param.deviceId = extendedDevice.getDeviceId();
							param.cmsDeviceId = extendedDevice.getId ();
						} else {
							param.userId = data.LoginAccount;
							param.password = data.LoginPassword;
							param.ip = data.LoginHost;
							param.port = data.LoginPort;
							param.cameraId = device.getId();
							param.deviceId = extendedDevice.getId();	
							param.cmsDeviceId = extendedDevice.getId();
							
						}						
						
						param.connectTimeOut = data.TimeoutValue;
						param.NetworkDIOLiveListener = this;						
						param.ManualRecordListener = this;
						this.messageStream = new MessageStream(param);						
					} else if(item.getItemType() == Item.ItemType.Reader) {
						if(mServerType == ProductInfo.ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());	
							param.userId = source.getAccount();
							param.password = source.getPassword();
							param.ip = source.getIP();
							param.port = source.getHTTPPort();
							param.cameraId = device.getDeviceId();
							param.deviceId = item.getParent().getDeviceId();
						} else {
							param.userId = data.LoginAccount;
							param.password = data.LoginPassword;
							param.ip = data.LoginHost;
							param.port = data.LoginPort;
							param.cameraId = device.getId();
							param.deviceId  = item.getParent().getId();
						}
						param.connectTimeOut = data.TimeoutValue;
						param.ManualRecordListener = this;
						param.AccessListener = monitorF;		
						this.messageStream = new MessageStream(param);
						
					} else  if(item.getItemType() == Item.ItemType.PlateCamera) {
						if(mServerType == ProductInfo.ServerType.CMS) {
							Source source = DataManager.getInstance().getSource(device.getSourceId());	
							param.userId = source.getAccount();
							param.password = source.getPassword();
							param.ip = source.getIP();
							param.port = source.getHTTPPort();
							param.cameraId = device.getDeviceId();
							param.deviceId = item.getParent().getDeviceId();
						} else {
							param.userId = data.LoginAccount;
							param.password = data.LoginPassword;
							param.ip = data.LoginHost;
							param.port = data.LoginPort;
							param.cameraId = device.getId();
							param.deviceId  = item.getParent().getId();
						}
						param.connectTimeOut = data.TimeoutValue;
						param.ManualRecordListener = this;
						param.PlateListener = monitorF;			
						this.messageStream = new MessageStream(param);
						
					}
					((MessageStream) this.messageStream).setMediaRecordStatus(device.isRecord());
					this.messageStream.start();	
				} else if(element.getStructType() == Element.StructType.POS) {
					POS pos = (POS) element;
					MessageParameter param = new MessageParameter();
					if(mServerType == ProductInfo.ServerType.CMS) {
						Source source = DataManager.getInstance().getSource(device.getSourceId());	
						param.userId = source.getAccount();
						param.password = source.getPassword();
						param.ip = source.getIP();
						param.port = source.getHTTPPort();
						param.cameraId = device.getDeviceId();
						param.deviceId = pos.getDeviceId();
					} else {
						param.userId = data.LoginAccount;
						param.password = data.LoginPassword;
						param.ip = data.LoginHost;
						param.port = data.LoginPort;
						param.cameraId = device.getId();
						param.deviceId = pos.getId();
					}
					param.connectTimeOut = data.TimeoutValue;
					param.ManualRecordListener = this;
					param.POSLiveListener = monitorF;		
					this.messageStream = new MessageStream(param);
					((MessageStream) this.messageStream).setMediaRecordStatus(device.isRecord());
					this.messageStream.start();	
				}
			}
		} else{
			// Playback starts at startTime from the original source, with the stream id from the
			// tag or null when it is unset.
			if (device.getDevicePermission().getPlayback()) {
				if (stream_switcher.getTag() == null) {
					monitorF.startPlayback(
							startTime,
							null,
							PlaybackSource.Origin);
				} else {
					monitorF.startPlayback(
							startTime,
							(String) stream_switcher.getTag(),
							PlaybackSource.Origin);
				}
			}
		}
		
		
		// A permission flagged as missing shows a toast for storage, used by snapshot saving, or
		// for audio recording. The flag is then cleared, so the toast shows once.
		if (DataManager.getInstance().getShowPermission() != null) {
			if(DataManager.getInstance().getShowPermission().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				((CameraMonitorFragment)monitorF).showSnapShotToast(R.string.SavePhotoFailMsg);
			}else if(DataManager.getInstance().getShowPermission().equals(Manifest.permission.RECORD_AUDIO)){
				((CameraMonitorFragment)monitorF).showSnapShotToast(R.string.audio_out_fail);
			}
			DataManager.getInstance().setShowPermissionInfo(null);
		}
	}
	
	/**
	 * Dismisses every panel and list dialog that is showing. The message dialog is closed only
	 * while the bookmark dialog is up, and the global menu stays open when the global menu button
	 * itself caused the call.
	 */
	@Override
	public void closePopWindow(ButtonType buttonType) {
		if (ptzPanel.isShow())
			ptzPanel.dismiss();
		if (timeTrackScalePanel.isShow())
			timeTrackScalePanel.dismiss();
		if (DOPanel.isShow())
			DOPanel.dismiss();
		if (playbackSpeedPanel.isShow())
			playbackSpeedPanel.dismiss();
		if (ptzSpeedPanel.isShow())
			ptzSpeedPanel.dismiss();
		if(bookmarkDialog.isShow()){
			if(mErrorDialog.isAlertShowing()){
				mErrorDialog.dissmissAlert();
			}
		}
		if(streamDialog.isShowing()){
			streamDialog.dismiss();
		}
		if(presentPointDialog.isShowing()){
			presentPointDialog.dismiss();
		}
		if(presetTourDialog.isShowing()){
			presetTourDialog.dismiss();
		}
		if(buttonType != ButtonType.Global_Menu) {
			if(mGlobalMenuList.isShow()) {
				mGlobalMenuList.dismiss();
			}
		}
		
	
	}
	
	/**
	 * Tears down the given mode. Playback stops the monitors. Live mode also saves the DO states
	 * to the device, stops and drops the message stream and audio transfer, and stops pending XML
	 * requests. The stream tag is cleared in both modes, and setParameter sets it again from the
	 * saved settings.
	 */
	@Override
	public void stop(DetailView.Mode mode) {
		if (mode != DetailView.Mode.Live) {
			if (dateTimePickerDialog.isShowing())
				dateTimePickerDialog.dismiss();
			// Unlike pause, which acts on only the first monitor that is set, this stops both
			// monitors when they are set.
			if(monitor != null) {
				monitor.stopPlayback();
			} 
			
			if (monitorF != null) {
				Log.e("jordan", "monitorF.stopPlayback()");
				monitorF.stopPlayback();
			}
		} else {
			if (monitor != null) {
				monitor.stop();
			}
			
			if (monitorF != null) {
				monitorF.stop();
			}
			
			// Saving the DO states lets the next setParameter show them.
			device.setDigitalOutputState(isDigitalOutputOn);
			if (messageStream != null) {
				messageStream.stop();
				messageStream = null;
			}
			
			if (mTransfer != null) {
				mTransfer.exit();
				mTransfer = null;
			}
			
			if (mXmlHandler!=null) {
				mXmlHandler.stop();
			}
		}
		stream_switcher.setTag(null);
		closePopWindow(ButtonType.None);
	}
	
	/**
	 * Suspends the given mode without dropping the message stream or transfer, so resumeShow can
	 * continue them. Pending bookmark and error messages are stored as intent extras, and
	 * resumeShow shows them again.
	 */
	@Override
	public void pause(DetailView.Mode mode) {
		if (mode != DetailView.Mode.Live) {
			if (dateTimePickerDialog.isShowing())
				dateTimePickerDialog.dismiss();
			if (monitor!= null) {
				monitor.pausePlayback();
			} else if (monitorF != null) {
				monitorF.pausePlayback();
			}
		} else {
			if (monitor != null) {
				monitor.pause();
			} else if (monitorF != null) {
				monitorF.pause();
			}
			
			device.setDigitalOutputState(isDigitalOutputOn);
			if (messageStream != null)
				messageStream.pause();
			
			if (mTransfer != null) {
				mTransfer.pauseTransfer();
			}
			
			if (mXmlHandler!=null) {
				mXmlHandler.stop();
			}
		}
		closePopWindow(ButtonType.None);
		if (bookmarkListener != null) {
			((Activity) context).getIntent().putExtra("BookmarkErrorMessage",
					bookmarkListener.getErrorMessage());
		}
		if (mErrorDialog != null) {
			((Activity) context).getIntent().putExtra("ErrorMessage",
					mErrorDialog.getErrorMessage());
		}
	}	
	
	/**
	 * Enables or disables the live action buttons together. The preset, DO and audio buttons also
	 * need their permissions, so enabling does not turn on a button the user has no right to.
	 */
	private void setButtonEnable(boolean isEnable) {
		ptz.setEnabled(isEnable);
		presentPoint.setEnabled(isEnable
				&& device.getDevicePermission().getLivePTZ());
		presetTour.setEnabled(isEnable
				&& device.getDevicePermission().getLivePTZ());
		snapshot.setEnabled(isEnable);
		DO.setEnabled(isEnable
				&& device.getDevicePermission().getLiveSendDO());
		digitalPtz.setEnabled(isEnable);
		
		audioTalk.setEnabled(isEnable && device.getDevicePermission().getLiveSendAudio());
	}

	/**
	 * Message codes for MyHandler. sendMessage puts a constant's ordinal in Message.what and
	 * getStatus maps it back, so a what value outside the range of constants throws.
	 */
	enum ControlStatus {
		DI1_DISABLE,
		DI1_ENABLE,
		DI2_DISABLE,
		DI2_ENABLE,
		DI3_DISABLE,
		DI3_ENABLE,
		DI4_DISABLE,
		DI4_ENABLE, 
		SUCCESS, 
		VIDEO_LOSS, 
		Occupy, 
		DISCONNECTION, 
		NO_CONTENT, 
		Bookmark_Faill, 
		Manual_Record_On, 
		Manual_Record_Off, 
		DIO_FRAME_GONE, 
		UPDATE_DIO,
		DIO_Connect_Loss,
		SHOW_AUDIO_OUT_ERROR, 
		UPDATE_PRESET_TOUR,
		UPDATE_TIME_TRACK_FILTER,
	    Clearn_BookMark,
	    UPDATE_BOOKMARK,
	    UpdateFilter;
		public static ControlStatus getStatus(int index) {
			return values()[index];
		}
	}

	/**
	 * Pending SUCCESS and VIDEO_LOSS messages are removed first, so only the latest of these two
	 * runs after a burst of status changes. Any status not listed becomes DISCONNECTION.
	 */
	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus status) {

		removeMessage(ControlStatus.SUCCESS);
		removeMessage(ControlStatus.VIDEO_LOSS);

		if (status == OnConnectStatusChangeListener.ConnectStatus.Success) {
			sendMessage(ControlStatus.SUCCESS);
		} else if (status == OnConnectStatusChangeListener.ConnectStatus.VideoLoss) {
			sendMessage(ControlStatus.VIDEO_LOSS);
		} else if (status == OnConnectStatusChangeListener.ConnectStatus.No_Content) {
			sendMessage(ControlStatus.NO_CONTENT);
		} else if (status == OnConnectStatusChangeListener.ConnectStatus.Occupy) {
			sendMessage(ControlStatus.Occupy);
		} else{
			sendMessage(ControlStatus.DISCONNECTION);
		}
	}

	/**
	 * Handles choices in the quick-action panels, which are told apart by their PanelId ids. pos
	 * is the item's place in the panel and actionId is the id it was built with; the two differ
	 * for DO items.
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if (source.getId() == ToolbarPanel.PanelId.PTZ.ordinal()) {

			// PTZ item 0 turns PTZ off, 1 starts digital PTZ and 2 starts optical PTZ. Choosing
			// the mode already running does nothing.
			if (pos == 0 && ptzHandler.getPTZOption() != PTZHandler.PTZOption.None) {
				ptzSpeed.setVisibility(View.GONE);
				if (ptzSpeedPanel.isShow()) {
					ptzSpeedPanel.dismiss();
				}
				stopPTZ();
				monitorF.reDraw();
			} else if (pos == 1 && ptzHandler.getPTZOption() != PTZHandler.PTZOption.Digital) {
				ptzSpeed.setVisibility(View.GONE);
				ptzHandler.startPTZDigital();
				ptzPanel.setActionItemIconActive(1, true);
				ptzPanel.setActionItemIconActive(2, false);
				ptz.setActivated(true);
			} else if (pos == 2 && ptzHandler.getPTZOption() != PTZHandler.PTZOption.Optical) {
				// Optical stops any digital PTZ and redraws the picture before it starts, and it
				// shows the speed icon used only in optical mode.
				ptzSpeed.setVisibility(View.VISIBLE);
				
				ptzHandler.stopPTZ();
				monitorF.reDraw();

				ptzHandler.startPTZOptical();
				ptzPanel.setActionItemIconActive(1, false);
				ptzPanel.setActionItemIconActive(2, true);
				ptz.setActivated(true);
			}

		} else if (source.getId() == ToolbarPanel.PanelId.PlaybackSpeed.ordinal()) {

			// Speed choices are ignored while the playback UI is locked. The server type is read
			// again from DataManager here, and servers other than Cam, VideoServer, ERCServer, ZNR
			// and Onvif lock the UI with the set-rate action.
			if (!PlaybackUILockListener.getLockUIStatus()) {
				if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Cam
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.VideoServer
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Onvif)
					PlaybackUILockListener.LockUI(PlaybackAction.Playback_Set_PlayRate);

				int speedIconEnableResId[], speedIconFocusedResId[];
				String speedTitles[];

				if (mServerType == ProductInfo.ServerType.Onvif || mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer) {
					speedIconEnableResId = new int[] { R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, 
							R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
					speedIconFocusedResId = new int[] {
							R.drawable.speed_x1_focus_2x,
							R.drawable.speed_x2_focus_2x,
							R.drawable.speed_x4_focus_2x,
							R.drawable.speed_x8_focus_2x };
					speedTitles = new String[] { "1.0", "2.0", "4.0", "8.0" };
				} else {
					if (mServerType == ProductInfo.ServerType.ZNR){
						speedIconEnableResId = new int[] { R.drawable.speed_x1_enable_2x };
						speedIconFocusedResId = new int[] {
								R.drawable.speed_x1_focus_2x};
						speedTitles = new String[] { "1.0"};
					}
					else{
						speedIconEnableResId = new int[] {
								R.drawable.speed_f_enable_2x, R.drawable.speed_x1_2_enable_2x,
								R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
								R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
						speedIconFocusedResId = new int[] {
								R.drawable.speed_f_focus_2x,
								R.drawable.speed_x1_2_focus_2x,
								R.drawable.speed_x1_focus_2x,
								R.drawable.speed_x2_focus_2x,
								R.drawable.speed_x4_focus_2x,
								R.drawable.speed_x8_focus_2x };
						speedTitles = new String[] { "f", "0.5", "1.0", "2.0", "4.0", "8.0" };
					}
				}
				// The chosen item gets the focus icon and every other item the plain one. The rest
				// of the rate handling runs only for the chosen index.
				for (int index = 0; index < speedTitles.length; index++) {
					if (index == pos) {
						playbackSpeedPanel.setActionItemIcon(index, speedIconFocusedResId[index]);
						playbackSpeed.setImageResource(speedIconEnableResId[index]);

						if (mServerType != ProductInfo.ServerType.ZNR){
							// Frame step f on servers other than Cam pauses playback, shows the
							// step tip and waits 350 ms before the mode is set.
							if (mServerType != ProductInfo.ServerType.Cam && speedTitles[index].equals("f")) {
								playbackTool.pause(true);
								((CameraMonitorFragment) monitorF).onPlaybackStatusChanged(false);
								((CameraMonitorFragment) monitorF).showStepByStepTip();

								try {
									Thread.sleep(350);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							playbackTool.setPlayMode("Forward", speedTitles[index]);
							playbackSpeed.setTag(pos);
							if (mServerType != ProductInfo.ServerType.Cam) {
								if (speedTitles[index].equals("f")) {
									// In frame step mode the current time moves to the frame being
									// shown.
									playbackTool.setCurrentTime(playbackTool.getCurrentFrameTime());
								}

								// getPlayRateIndex still holds the previous rate here, because it
								// is updated after the loop. On a six-entry server, leaving f for
								// another speed pauses playback and sets the mode again.
								if (speedTitles.length == 6 && speedTitles[playbackParameter.getPlayRateIndex()].equals("f") && index != 0) {
									playbackTool.pause(true);
									((CameraMonitorFragment) monitorF).onPlaybackStatusChanged(false);
									playbackTool.setPlayMode("Forward", speedTitles[index]);
								}
							}
						}
					} else
						playbackSpeedPanel.setActionItemIcon(index, speedIconEnableResId[index]);

				}

				// The panel position is stored as a rate index into the six-entry list. Onvif, Cam
				// and VideoServer show only the four entries from "1.0" on, so their positions are
				// shifted by 2. For example, pos 1 ("2.0") is stored as 3, "2.0" in the six-entry list.
				int rateIndex = pos;
				if (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.Onvif || mServerType == ProductInfo.ServerType.VideoServer) {
					rateIndex += 2;
				}
				playbackParameter.setPlayRateIndex(rateIndex);
			}
		} else if (source.getId() == ToolbarPanel.PanelId.PTZSpeed.ordinal()) {

			int speedIconEnableResId[] = new int[] { R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
					R.drawable.speed_x3_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x5_enable_2x,
					R.drawable.speed_x6_enable_2x, R.drawable.speed_x7_enable_2x, R.drawable.speed_x8_enable_2x,
					R.drawable.speed_x9_enable_2x, R.drawable.speed_x10_enable_2x };

			int speedIconFocusedResId[] = new int[] { R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x,
					R.drawable.speed_x3_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x5_focus_2x,
					R.drawable.speed_x6_focus_2x, R.drawable.speed_x7_focus_2x, R.drawable.speed_x8_focus_2x,
					R.drawable.speed_x9_focus_2x, R.drawable.speed_x10_focus_2x };

			// The chosen PTZ speed goes to the handler and is saved on the device, where
			// setParameter reads it to focus the same item next time.
			for (int index = 0; index < 10; index++) {
				if (index == pos) {
					ptzSpeedPanel.setActionItemIcon(index, speedIconFocusedResId[index]);
					ptzSpeed.setImageResource(speedIconEnableResId[index]);
					ptzHandler.setPTZSpeedIndex(pos);
					device.setDefaultSpeedIndex(pos);
				} else
					ptzSpeedPanel.setActionItemIcon(index, speedIconEnableResId[index]);
			}

		} else if (source.getId() == ToolbarPanel.PanelId.TimeTrackScale.ordinal()) {
			// Choosing the duration already in use does nothing. Spans are minutes times 60000, so
			// index 3 gives 60 × 60000 = 3600000 ms.
			if (playbackParameter.getDurationIndex() != pos) {
				int durationIconEnableResId[] = new int[] { R.drawable.duration_icon_05min_enable_2x,
						R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x,
						R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x,
						R.drawable.duration_icon_04hour_enable_2x };

				int durationIconFocusedResId[] = new int[] { R.drawable.duration_icon_05min_focus_2x,
						R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x,
						R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x,
						R.drawable.duration_icon_04hour_focus_2x };

				long screenDuration[] = new long[] { (long) (5 * 60000), (long) (10 * 60000), (long) (30 * 60000),
						(long) (60 * 60000), (long) (120 * 60000), (long) (240 * 60000) };

				for (int index = 0; index < 6; index++) {
					if (index == pos) {
						timeTrackScalePanel.setActionItemIcon(index, durationIconFocusedResId[index]);
						playbackParameter.setDurationIndex(index);
						playbackTool.setScreenTime(screenDuration[index]);
					} else
						timeTrackScalePanel.setActionItemIcon(index, durationIconEnableResId[index]);
				}
			}
		} else if (source.getId() == ToolbarPanel.PanelId.DO.ordinal() && actionId >= 0) {
			// For non-Onvif devices actionId is the output number: it indexes the state array and
			// the icon arrays, while pos locates the item. With outputs numbered from 1, the first
			// item has pos 0 and actionId 1.
			if (device.getStructType() != Element.StructType.Onvif) {
				isDigitalOutputOn[actionId] = !isDigitalOutputOn[actionId];
				if (isDigitalOutputOn[actionId]) {
					TypedArray onlist = context.getResources().obtainTypedArray(R.array.do_on_list);
					DOPanel.setActionItemIcon(pos, onlist.getResourceId(actionId, 0));
					onlist.recycle();
				} else {
					TypedArray offlist = context.getResources().obtainTypedArray(R.array.do_off_list);
					DOPanel.setActionItemIcon(pos, offlist.getResourceId(actionId, 0));
					offlist.recycle();
				}
				// The new state is sent to the server after the icon changes. The DO button stays
				// active while any output is on.
				triggerDo(actionId);

				boolean isDO_On = false;
				for (int index = 0; index < isDigitalOutputOn.length; index++) {
					if (isDigitalOutputOn[index]) {
						isDO_On = true;
						break;
					}
				}
				if (isDO_On) {
					DO.setActivated(true);
				} else {
					DO.setActivated(false);
				}

			}
			else{
				//onvif DO
				OnvifDeviceConnectionHandler.getInstance().setRelayOutputState(this,DOPanel.getActionItem(pos).getTitle());
				// The Onvif icon follows the status the model holds for that relay when this line
				// runs. open shows the off icon and clears the DO button, and any other value
				// shows the on icon.
				if(OnvifDeviceModel.getInstance().getDoStatus().get(DOPanel.getActionItem(pos).getTitle()).equals("open")){
					  TypedArray offlist = context.getResources().obtainTypedArray(R.array.do_off_list);
					  DOPanel.setActionItemIcon(pos, offlist.getResourceId(actionId, 0));
					  offlist.recycle();
					  DO.setActivated(false);
				}else{
					 TypedArray onlist = context.getResources().obtainTypedArray(R.array.do_on_list);
					 DOPanel.setActionItemIcon(pos, onlist.getResourceId(actionId, 0));
					 onlist.recycle();
					 DO.setActivated(true);
				}
			}
		}
	}

	/**
	 * Sends the current state of output actionId to the server, with a URL and credentials
	 * specific to each server type. ZNR sends a JSON PUT and returns. The others send a GET at the
	 * end, only when URL, account and password are all non-empty.
	 */
	private void triggerDo(int actionId) {
		Source source;
		String url = "";
		String account = "";
		String password = "";
		// Cam addresses the output by number, with the device's value for its on/off state.
		if (mServerType == ProductInfo.ServerType.Cam) {
			url = UrlManager.getInstance().getCamDOUrl(DataManager.getInstance().getSitesListData().LoginHost,
					DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(actionId),
					device.getOutputValue(isDigitalOutputOn[actionId]));
			account = DataManager.getInstance().getSitesListData().LoginAccount;
			password = DataManager.getInstance().getSitesListData().LoginPassword;
		} else if (mServerType == ProductInfo.ServerType.VideoServer) {
			// VideoServer also passes the channel selected on the video server.
			int channel = DataManager.getInstance().getVideoServer().selectedChannel;
			url = UrlManager.getInstance().getVSDOUrl(DataManager.getInstance().getSitesListData().LoginHost,
					DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(channel),
					String.valueOf(actionId), device.getOutputValue(isDigitalOutputOn[actionId]));
			account = DataManager.getInstance().getSitesListData().LoginAccount;
			password = DataManager.getInstance().getSitesListData().LoginPassword;
		} else if ((mServerType == ProductInfo.ServerType.ERCServer) || (mServerType == ProductInfo.ServerType.Cloud)) {

			if (device.getChannel() == null) {
				url = UrlManager.getInstance().getCamDOUrl(device.getIP(), device.getHTTPPort(),
						String.valueOf(actionId), device.getOutputValue(isDigitalOutputOn[actionId]));
				account = device.getAccount();
				password = device.getPassword();
			} else {
				url = UrlManager.getInstance().getVSDOUrl(device.getIP(), device.getHTTPPort(), device.getChannel(),
						String.valueOf(actionId), device.getOutputValue(isDigitalOutputOn[actionId]));
				account = device.getAccount();
				password = device.getPassword();
			}
		} else if (mServerType == ProductInfo.ServerType.CMS) {
			source = DataManager.getInstance().getSource(device.getSourceId());
			// CMS and the fallback branch act only when actionId lies inside the state array.
			// ONVIF media names the output by the ONVIF token at actionId and sends active or
			// inactive.
			if (actionId < isDigitalOutputOn.length) {
				if (device.getMediaType().equals("ONVIF")) {
					String state = "inactive";
					if (isDigitalOutputOn[actionId]) {
						state = "active";
					}
					url = UrlManager.getInstance().getONVIFDOUrl(source.getIP(), source.getHTTPPort(),
							device.getDeviceId(), device.getONFIVToken().get(actionId), state);
				} else {
					url = UrlManager.getInstance().getDOUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(),
							String.valueOf(actionId), device.getOutputValue(isDigitalOutputOn[actionId]));
				}
				account = source.getAccount();
				password = source.getPassword();
			}
		} else if (mServerType.equals(ProductInfo.ServerType.ZNR)) {
			int alarm_action;
			if (actionId < isDigitalOutputOn.length) {
				if (isDigitalOutputOn[actionId])
					alarm_action = 1;
				else
					alarm_action = 0;
				Log.e("jordan", "runMode" + alarm_action);
				// ZNR alarm output id: device id * 100 + output index
				int alarm_id = Integer.parseInt(device.getId()) * 100 + actionId;

				// The body names one alarm. With device id 3 and output 2, turning it on sends Num
				// 1, IDs [302] and AlarmAction 1. The device id must parse as an integer.
				JSONArray array = new JSONArray();
				array.put(alarm_id);

				url = UrlManager.getInstance().manualTrigerZNRDO(DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort);

				JSONObject jsonObj = new JSONObject();

				try {
					jsonObj.put("Num", array.length());
					jsonObj.put("IDs", array);
					jsonObj.put("AlarmAction", alarm_action);
					account = DataManager.getInstance().getSitesListData().LoginAccount;
					password = DataManager.getInstance().getSitesListData().LoginPassword;
					if (!url.equals("") && !account.equals("") && !password.equals("")) {
						Log.e("jordan", "executeHttpPut" + jsonObj.toString());
						executeHttpPut(url, account, password, jsonObj.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
		} else if (actionId < isDigitalOutputOn.length) {
			if (device.getMediaType().equals("ONVIF")) {
				String state = "inactive";
				if (isDigitalOutputOn[actionId]) {
					state = "active";
				}

				url = UrlManager.getInstance().getONVIFDOUrl(DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort, device.getId(),
						device.getONFIVToken().get(actionId), state);
			} else {
				url = UrlManager.getInstance().getDOUrl(DataManager.getInstance().getSitesListData().LoginHost,
						DataManager.getInstance().getSitesListData().LoginPort, device.getId(), String.valueOf(actionId),
						device.getOutputValue(isDigitalOutputOn[actionId]));
			}

			account = DataManager.getInstance().getSitesListData().LoginAccount;
			password = DataManager.getInstance().getSitesListData().LoginPassword;
		}
		// ZNR never sends a GET here.
		if (!url.equals("") && !account.equals("") && !password.equals("")  && !mServerType.equals(ProductInfo.ServerType.ZNR)) {
			executeHttpGet(url, account, password);
		}
	}

	@Override
	public PTZHandler getPTZHandler() {
		return ptzHandler;
	}

	/**
	 * Snapshot of the PTZ mode and speed, stream id, video stream, message stream and transfer,
	 * for a new instance to reuse through setParameter. It returns null when neither monitor has a
	 * stream, and streamId is copied only when the tag is set.
	 */
	@Override
	public DetailView.ToolSettings getToolSettings() {

		if (monitor != null && monitor.getStream() != null) {
			DetailView.ToolSettings settings = new DetailView.ToolSettings();
			settings.ptzOption = ptzHandler.getPTZOption();
			settings.PTZSpeedIndex = ptzHandler.getPTZSpeedIndex();
			if(stream_switcher.getTag()!=null){
				settings.streamId = (String)stream_switcher.getTag();
			}
			settings.stream = monitor.getStream();
			settings.messageStream = messageStream;
			settings.transfer = mTransfer;
			return settings;
		} else if (monitorF != null && monitorF.getStream() != null) {
			DetailView.ToolSettings settings = new DetailView.ToolSettings();
			settings.ptzOption = ptzHandler.getPTZOption();
			settings.PTZSpeedIndex = ptzHandler.getPTZSpeedIndex();
			if(stream_switcher.getTag()!=null){
				settings.streamId = (String)stream_switcher.getTag();
			}
			settings.stream = monitorF.getStream();
			settings.messageStream = messageStream;
			settings.transfer = mTransfer;
			return settings;
		}

		return null;
	}
	

	/**
	 * Variant with a JSON body, used by triggerDo for ZNR. The PUT tool is created on first use
	 * and reused afterwards.
	 */
	private void executeHttpPut(String url, String account, String password, String json) {
		ZnrUtil.Log("jordan", "ServerType.ZNR"+"executeHttp"+"executeHttp"+"executeHttp");
		if (httpPutTool == null) {
			httpPutTool = new HttpPutTool();
		}
		httpPutTool.execute(url, account, password,json);
	}

	public void executeHttpPut(String url, String account, String password) {
		if (httpPutTool == null) {
			httpPutTool = new HttpPutTool();
		}
		httpPutTool.execute(url, account, password);
	}
	
	/**
	 * The GET tool is created on first use and reused for later requests.
	 */
	public void executeHttpGet(String url, String account, String password) {
		if (httpGetTool == null) {
			httpGetTool = new HttpGetTool();
		}
		httpGetTool.execute(url, account, password);
	}


	/**
	 * Messages carry the status ordinal as what, plus an optional bundle; handleMessage maps the
	 * ordinal back to a status.
	 */
	private void sendMessage(ControlStatus action, Bundle data) {
		Message msg = new Message();
		msg.what = action.ordinal();
		msg.setData(data);
		myHandler.sendMessage(msg);
	}

	private void sendMessage(ControlStatus action) {
		Message msg = new Message();
		msg.what = action.ordinal();
		myHandler.sendMessage(msg);
	}

	/**
	 * Removes queued messages with this status that have not run yet.
	 */
	private void removeMessage(ControlStatus action) {
		myHandler.removeMessages(action.ordinal());
	}
	
	/**
	 * Stops PTZ and clears both PTZ item highlights and both toolbar PTZ buttons.
	 */
	private void stopPTZ()
	{
		ptzHandler.stopPTZ();
		ptzPanel.setActionItemIconActive(1, false);
		ptzPanel.setActionItemIconActive(2, false);
		ptz.setActivated(false);
		digitalPtz.setActivated(false);
	}
	
	@Override
	public void onStartScroll()
	{
		closePopWindow(ButtonType.StartScroll);
	}
	
	public Device getDevice()
	{
		return device;
	}
	
	public ImageView getDigitalPtz()
	{
		return digitalPtz;
	}
	
	public Stream getMessageStream()
	{
		return messageStream;
	}
	
	public Transfer getTransfer()
	{
		return mTransfer;
	}
	
	/**
	 * The status is posted rather than applied here, because MyHandler updates views and stores
	 * the record flag on the device.
	 */
	@Override
	public void onReceivedManualRecordStatus(boolean isManualRecording)
	{
		if (isManualRecording)
		{
			sendMessage(ControlStatus.Manual_Record_On);
		}
		else
		{
			sendMessage(ControlStatus.Manual_Record_Off);
		}
	}

	/**
	 * A null list means the DIO connection was lost. Otherwise the first event for this element's
	 * port and direction decides the state: code 101 means on and any other code off. Later events
	 * are ignored, and nothing is posted when no event matches. The element must be a DI or DO
	 * item, which is the case whenever this object is registered for these events.
	 */
	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> DIOEvent)
	{
		if (DIOEvent != null)
		{
			String port = null;
			String direct = null;
			
			Item el = (Item) element;
			
			if (el.getItemType() == Item.ItemType.DI)
			{
				port = ((DI)el).getPort();
				direct = "input";
			}
			else
			{
				port = ((DO)el).getPort();
				direct = "output";
			}
			
			boolean select = false;
			
			for (int i = 0; i < DIOEvent.size(); ++i)
			{
				NetworkDIOEvent networkEvent = DIOEvent.get(i);
				
				if (networkEvent.port.equals(port) && networkEvent.io.equals(direct))
				{
					if (networkEvent.code.equals("101"))
					{
						select = true;
					}
					else if (networkEvent.code.equals("102"))
					{
						// Code 102 leaves the port reported as inactive
					}
					
					Bundle bundle = new Bundle();
					bundle.putBoolean("isEnable", select);
					sendMessage(ControlStatus.UPDATE_DIO, bundle);
					
					break;
				}
			}
		}
		else
		{
			sendMessage(ControlStatus.DIO_Connect_Loss);
		}
	}

	/**
	 * Reopens the event filter dialog with the current filter. For an item with per-item filters,
	 * isLinkedItem gets true and the item id, so the dialog shows that item's entry. Nothing
	 * happens when there is no event filter dialog.
	 */
	@Override
	public void eventFilter()
	{
		closePopWindow(ButtonType.Filter);
		
		if (eventFilterDialog != null)
		{
			if (eventFilterDialog.isShow())
			{
				eventFilterDialog.dismiss();
			}
			
			eventFilterDialog.setData(getFilter());
			
			boolean tab = false;
			String itemId = null;
			
			if (element.getStructType() == Element.StructType.Item)
			{
				Item el = (Item) element;
				if ((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0))
				{
					tab = true;
					itemId = el.getId();
				}
			}
			
			eventFilterDialog.isLinkedItem(tab, itemId);
			
			eventFilterDialog.show();
			
			// Refresh the open filter dialog
			if (element.getStructType() == Element.StructType.Item)
			{
				// The update is posted, so it runs on the handler after show returns.
				sendMessage(ControlStatus.UpdateFilter);
			}
			else if (element.getStructType() == Element.StructType.ExtendedDevice)
			{
				if (((ExtendedDevice) element).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate)
				{
					sendMessage(ControlStatus.UpdateFilter);
				}
			}
		}
	}
	
	/**
	 * Reopens the time-track filter with the current filter. Flags saved by onCreateView override
	 * it once and are then cleared, and items also select their own time filter.
	 */
	@Override
	public void timeTrackFilter()
	{
		closePopWindow(ButtonType.Filter);
		
		if (timeTrackFilterDialog.isShow())
		{
			timeTrackFilterDialog.dismiss();
		}
		
		Filter filter = getFilter();
		
		timeTrackFilterDialog.setData(filter);
		
		if(DataManager.getInstance().getTimetrackFilter()!=null)
		{
			timeTrackFilterDialog.setTimeTrackFilter(DataManager.getInstance().getTimetrackFilter());
			DataManager.getInstance().clearnTimetrackFilter();
		}
		
		if (element.getStructType() == Element.StructType.Item)
		{
			Item item = (Item) element;
			timeTrackFilterDialog.setSubItemTimeFilter(item.getId());
		}
		
		timeTrackFilterDialog.show();
		sendMessage(ControlStatus.UPDATE_TIME_TRACK_FILTER);
	}
	
	/**
	 * Opens the bookmark dialog unless it is already showing. Playback is paused and the bookmark
	 * starts at the track's current time; live mode uses the clock time. The dialog's text check
	 * is posted to run after show.
	 */
	@Override
	public void bookmark()
	{
		if ((playbackTool != null) && (currentMode == DetailView.Mode.Playback))
		{
			playbackTool.pause(true);
		}
		
		boolean show = bookmarkDialog.isShow();
	
		closePopWindow(ButtonType.Bookmark);
		
		if (!show)
		{
			long startTime = System.currentTimeMillis();
			
			if (currentMode == DetailView.Mode.Playback)
			{
				startTime = playbackTool.getCurrentTime();
			}
			
			bookmarkDialog.setData(DataManager.getInstance().getSitesListData().LoginAccount, device, startTime);
			
			bookmarkDialog.show();
			
			sendMessage(ControlStatus.UPDATE_BOOKMARK);
		}
	}
	
	private void clearnBookMark()
	{
		if (bookmarkDialog != null)
		{
			bookmarkDialog.clien();
		}
	}
	
	@Override
	public void onTransferConnect()
	{
	
	}

	/**
	 * Shows the audio-out error at most once: nothing is posted while the error dialog is up, and
	 * a pending message is replaced rather than added.
	 */
	@Override
	public void onTransferDisconnect()
	{
		if (!mErrorDialog.isAlertShowing())
		{
			removeMessage(ControlStatus.SHOW_AUDIO_OUT_ERROR);
			sendMessage(ControlStatus.SHOW_AUDIO_OUT_ERROR);
		}
	}
	
	/**
	 * Only the last event in the list counts. on sets the device's position from it, and any other
	 * value sets both coordinates to 0.
	 */
	@Override
	public void onMobileListenerEventReceived(ArrayList<MobileMessageEvent> message)
	{
		if (message != null)
		{
			int index = message.size();
			
			if (index > 0)
			{
				--index;
				final MobileMessageEvent msg = message.get(index);
				
				if (msg.eventActive.equals("on"))
				{
					device.setLatitude(msg.Latitude);
					device.setLongitude(msg.Longitude);
				}
				else
				{
					device.setLatitude("0");
					device.setLongitude("0");
				}
			}
		}
	}
	
	/**
	 * The patrol list result is the position of the tour to mark. It is posted so that the dialog
	 * and the button update on the handler.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object object)
	{
		if (xmlType == XmlHandler.XmlType.GetPatrolList)
		{
			if (object != null)
			{
				int position = (Integer) object;
				
				Bundle bundle = new Bundle();
				bundle.putInt("Position", position);
				sendMessage(ControlStatus.UPDATE_PRESET_TOUR, bundle);
			}
		}
	}
	
	/**
	 * Closes popups and returns false, so the touch still reaches other handlers.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		closePopWindow(ButtonType.None);
		return false;
	}
	
	/**
	 * Applies ControlStatus messages to the views on the handler's thread. All connection, DIO,
	 * record, audio, tour and filter callbacks end up here.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (ControlStatus.getStatus(message.what))
			{
				// Connected: buttons are enabled within their permissions and the speed control is
				// shown in playback. A PTZ option of Pause restarts digital PTZ, and optical mode
				// shows its speed icon again. digitalPtz's tag true marks a usable picture.
				case SUCCESS:
					setButtonEnable(true);
				
					if (currentMode == DetailView.Mode.Playback)
					{
						playbackSpeed.setVisibility(View.VISIBLE);
					}
					
					if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Pause)
					{
						ptzHandler.startPTZDigital();
					}
					else if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Optical)
					{
						ptzSpeed.setVisibility(View.VISIBLE);
					}
					
					digitalPtz.setTag(true);
					
					break;
				// No content: buttons are disabled except DO, digital PTZ is paused with pausePTZ
				// rather than stopped, and the PTZ and preset popups are closed. Playback keeps
				// its speed control.
				case NO_CONTENT:
					setButtonEnable(false);
					DO.setEnabled(true);
					
					if (ptzPanel.isShow())
					{
						ptzPanel.dismiss();
					}
				
					if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Digital)
					{
						ptzHandler.pausePTZ();
					}
					
					if (presentPointDialog.isShowing())
					{
						presentPointDialog.dismiss();
					}
					
					if (presetTourDialog.isShowing())
					{
						presetTourDialog.dismiss();
					}
					
					if (currentMode == DetailView.Mode.Playback)
					{
						playbackSpeed.setVisibility(View.VISIBLE);
					}
					
					digitalPtz.setTag(false);
					
					break;
				// Video loss: like no content, but PTZ of any kind is stopped and both speed
				// controls are hidden.
				case VIDEO_LOSS:
					setButtonEnable(false);
					DO.setEnabled(true);
					
					if (ptzPanel.isShow())
					{
						ptzPanel.dismiss();
					}
					
					if (ptzHandler.getPTZOption() != PTZHandler.PTZOption.None)
					{
						stopPTZ();
					}
					
					if (presentPointDialog.isShowing())
					{
						presentPointDialog.dismiss();
					}
					
					if (presetTourDialog.isShowing())
					{
						presetTourDialog.dismiss();
					}
					
					playbackSpeed.setVisibility(View.GONE);
					ptzSpeed.setVisibility(View.GONE);
					
					break;
				// Disconnection: DO is disabled too and its panel closed, and the playback speed
				// panel is dismissed.
				case DISCONNECTION:
					setButtonEnable(false);
					
					if (ptzPanel.isShow())
					{
						ptzPanel.dismiss();
					}
					
					if (ptzHandler.getPTZOption() != PTZHandler.PTZOption.None)
					{
						stopPTZ();
					}
					
					if (presentPointDialog.isShowing())
					{
						presentPointDialog.dismiss();
					}
					
					if (presetTourDialog.isShowing())
					{
						presetTourDialog.dismiss();
					}
					
					if (DOPanel.isShow())
					{
						DOPanel.dismiss();
					}
					
					playbackSpeed.setVisibility(View.GONE);
					playbackSpeedPanel.dismiss();
					ptzSpeed.setVisibility(View.GONE);
					
					break;
				// The header light and the button follow the stream's record state, which is also
				// stored on the device.
				case Manual_Record_On:
					manualRecord.setActivated(true);
					manualRecordWarning.setBackgroundResource(R.drawable.header_red_light_2x);
				
					device.setRecord(true);
					
					break;
				case Manual_Record_Off:
					manualRecord.setActivated(false);
					manualRecordWarning.setBackgroundResource(R.drawable.header_gray_light_2x);
					
					device.setRecord(false);
					
					break;
				// The DI1 to DI4 codes have no effect.
				case DI1_DISABLE:
				
					break;
				case DI1_ENABLE:
				
					break;
				case DI2_DISABLE:
				
					break;
				case DI2_ENABLE:
				
					break;
				case DI3_DISABLE:
				
					break;
				case DI3_ENABLE:
				
					break;
				case DI4_DISABLE:
				
					break;
				case DI4_ENABLE:
				
					break;
				// DIOFrame's tag true marks a live DIO connection, and DIOIcon's tag keeps the
				// last state. The icon pair depends on whether the item is an input or an output.
				case UPDATE_DIO:
					DIOFrame.setTag(true);
					
					boolean isEnable = message.getData().getBoolean("isEnable");
					
					synchronized (DIOIcon)
					{
						Item item = (Item) element;
						
						DIOIcon.setTag(isEnable);
						
						if (isEnable)
						{
							if (item.getItemType() == Item.ItemType.DI)
							{
								DIOIcon.setImageResource(R.drawable.di_on_light_2x);
							}
							else
							{
								DIOIcon.setImageResource(R.drawable.do_on_light_2x);
							}
						}
						else
						{
							if (item.getItemType() == Item.ItemType.DI)
							{
								DIOIcon.setImageResource(R.drawable.di_off_light_2x);
							}
							else
							{
								DIOIcon.setImageResource(R.drawable.do_off_light_2x);
							}
						}
					}
					
					break;
				// Connection loss clears the frame tag and shows the loss icon.
				case DIO_Connect_Loss:
					DIOFrame.setTag(false);
					DIOIcon.setImageResource(R.drawable.connect_loss_2x);
					
					break;
				// The monitor's progress bar is hidden, and both modes show the failure text with
				// the code 503 appended.
				case Occupy:
					monitorF.progressBarFrame.setVisibility(View.GONE);
				
					if (currentMode == DetailView.Mode.Live)
					{
						monitorF.pause();
						mErrorDialog.showMessage(R.string.loginFailErrorTitle, context.getString(R.string.connection_failed) + "(503)", new DialogInterface.OnClickListener()
						{
		    				public void onClick(DialogInterface dialog, int which)
		    				{
		    					// Pressing OK resumes live view with the first Onvif media profile, or the selected stream on other servers.
		    					// Playback only pauses and offers no action.
		    					if (mServerType == ProductInfo.ServerType.Onvif)
		    					{
		    						MediaProfile mediaProfile = OnvifDeviceModel.getInstance().getMediaProfiles().get(0);
		    						monitorF.resumeShow(mediaProfile.getToken(), monitorF.stream);
		    					}
		    					else
		    					{
		    						monitorF.resumeShow((String) stream_switcher.getTag(), monitorF.stream);
		    					}
		    				}
		    			});
					}
					
					if (currentMode == DetailView.Mode.Playback)
					{
						monitorF.playbackTool.pause(true);
						mErrorDialog.showMessage(R.string.loginFailErrorTitle, context.getString(R.string.connection_failed) + "(503)", null);
					}
					
					break;
				// Audio failure stops the transfer, resets the talk button and shows the error.
				case SHOW_AUDIO_OUT_ERROR:
					if (mTransfer != null)
					{
						mTransfer.stopTransfer();
					}
					audioTalk.setActivated(false);
					
					mErrorDialog.showMessage(R.string.loginFailErrorTitle, R.string.audio_out_fail, null);
					
					break;
				// The fetched tour position is stored on the dialog and the device, and the tour
				// button is active for any position other than 0.
				case UPDATE_PRESET_TOUR:
					Bundle bundle = message.getData();
					int position = bundle.getInt("Position");
					
					presetTourDialog.setLastPosition(position);
					device.setPresetTourPosition(position);
					
					if (device.getPresetTourPosition() != 0)
					{
						presetTour.setActivated(true);
					}
					else
					{
						presetTour.setActivated(false);
					}

					break;
				case UPDATE_TIME_TRACK_FILTER:
					if (timeTrackFilterDialog != null)
					{
						((TimeTrackFilterDialog)timeTrackFilterDialog).update();
					}
					
					break;
				// Empties the bookmark dialog's fields.
				case Clearn_BookMark:
					clearnBookMark();
					
					break;
				// Runs the dialog's text check with null arguments after show.
				case UPDATE_BOOKMARK:
					if (bookmarkDialog != null)
					{
						bookmarkDialog.afterTextChanged(null, null);
					}
					
					break;
				case UpdateFilter:
					if (eventFilterDialog != null)
					{
						eventFilterDialog.update();
					}
					
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Apply and cancel for the time-track filter dialog. Apply stores the five flags in the filter
	 * and on the playback tool; without the dialog object it reads the check boxes of the
	 * framework fragment into DataManager instead. Cancel clears the saved flags. In both cases
	 * the dialog or fragment is dismissed.
	 */
	public class TimeTrackFilterListener2 implements View.OnClickListener
	{
		public void onClick(View view)
		{
			if (view.getId() == R.id.apply)
			{
				if (timeTrackFilterDialog != null)
				{
					boolean[] isTracks = timeTrackFilterDialog.getTimeTrackFilter();
					Filter filter = getFilter();
					filter.setTimeTrackFilterEnable(isTracks);
					setFilter(filter);
					playbackTool.setEnableFilter(isTracks);
				}
				else
				{
					FragmentFilterDialog fragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager()
							.findFragmentByTag(getResources().getString(R.string.filter_time_track));
					
					if(fragmentFilterDialog!=null)
					{
						boolean[] isTracks = new boolean[5];

						isTracks[0] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.motion_check) ).isChecked();
						isTracks[1] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.di_check) ).isChecked();
						isTracks[2] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.sound_check) ).isChecked();
						isTracks[3] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.auto_track_check) ).isChecked();
						isTracks[4] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.bookmark_check) ).isChecked();
						
						DataManager.getInstance().setTimetrackFilter(isTracks);
					}
				}

			}
			else
			{
				DataManager.getInstance().clearnTimetrackFilter();
			}
			
			if (timeTrackFilterDialog != null)
			{
				timeTrackFilterDialog.dismiss();
			}
			else
			{
				FragmentFilterDialog fragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager()
						.findFragmentByTag(getResources().getString(R.string.filter_time_track));
				
				if(fragmentFilterDialog!=null)
				{
					fragmentFilterDialog.dismiss();
				}
			}
		}
	}


	
	/**
	 * Apply handler for the car park filter dialogs. Items with a per-item map store the dialog's
	 * per-item filters and give the monitor the item's entry, or the shared event filter when the
	 * map is empty. Other elements store both the event and the item filters.
	 */
	public class EventFilterListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Filter filter = getFilter();
			if (element.getStructType() == Element.StructType.Item
					&& filter.getItemEventFilterEnable() != null) {
				if (eventFilterDialog != null){
					filter.setItemEventFilterEnable(eventFilterDialog.getItemsEventFilter());
				}
					
				setFilter(filter);
				if (getFilter().getItemEventFilterEnable() != null
						&& getFilter().getItemEventFilterEnable().size() > 0)
					((CameraMonitorFragment) monitorF).setFilter(getFilter()
							.getItemEventFilterEnable().get(((Item) element).getId()));
				else
					((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable());
			} else {
				if (eventFilterDialog != null){
					filter.setEventFilterEnable(eventFilterDialog.getEventFilter());
					filter.setItemFilterEnable(eventFilterDialog.getItemsFilter());
				}
				setFilter(filter);

				// Extended devices pass both filters to the monitor; the other branches pass a
				// single array.
				if(element.getStructType() == Element.StructType.ExtendedDevice){
					((CameraMonitorFragment) monitorF).setFilter(
							getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
				} else if (getFilter().getItemEventFilterEnable() != null
						&& getFilter().getItemEventFilterEnable().size() > 0)
					((CameraMonitorFragment) monitorF).setFilter((getFilter()
							.getItemEventFilterEnable().get(((Item) element).getId())));
				else
					((CameraMonitorFragment) monitorF).setFilter(getFilter()
							.getEventFilterEnable());
			}
		}
	}

	/**
	 * Click handler for the access, DIO and plate filter dialogs. Apply saves the dialog's choices
	 * into the filter and the monitor, and any other button restores the item's saved flags. Both
	 * paths then dismiss the dialog and clear DataManager's saved filter state and open flag.
	 */
	public class FilterListener2 implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.apply) {
				Filter filter = getFilter();
				if (eventFilterDialog != null && filter != null) {
					
					
					// Items with a per-item map update only that map, and the monitor gets the
					// item's entry together with the item filter.
					if (element.getStructType() == Element.StructType.Item
							&& filter.getItemEventFilterEnable() != null) {
						filter.setItemEventFilterEnable(eventFilterDialog
								.getItemsEventFilter());
						setFilter(filter);
						if (getFilter().getItemEventFilterEnable() != null
								&& getFilter()
										.getItemEventFilterEnable().size() > 0)
							((CameraMonitorFragment) monitorF).setFilter(
									getFilter().getItemEventFilterEnable()
											.get(element.getId()),
									getFilter().getItemFilterEnable());
		
						else
							((CameraMonitorFragment) monitorF).setFilter(
									getFilter().getEventFilterEnable(),
									getFilter().getItemFilterEnable());
		
					} else {
						filter.setEventFilterEnable(eventFilterDialog
								.getEventFilter());
						// The open filter dialog is found by the tag held in R.string.filter. If
						// no dialog carries that tag, the event filter keeps the value from
						// eventFilterDialog.
						if(getActivity()!=null && getActivity().getFragmentManager()!=null && (FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag( getResources().getString(R.string.filter))!=null){
						
							FragmentFilterDialog dialog = (FragmentFilterDialog)getActivity().getFragmentManager().findFragmentByTag( getResources().getString(R.string.filter));
							// Fifteen access flags or two DIO flags, read in the same order as in
							// onCreateView, replace the dialog's event filter and are also saved
							// in DataManager.
							if( dialog.getVcontext().findViewById(R.id.allowed_check)!= null){
								boolean [] array = new boolean[15];
								array[0] = ((CheckBox)dialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
								array[1] = ((CheckBox)dialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
								array[2] = ((CheckBox)dialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
								array[3] = ((CheckBox)dialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();
								array[4] = ((CheckBox)dialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
								array[5] = ((CheckBox)dialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
								array[6] = ((CheckBox)dialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
								array[7] = ((CheckBox)dialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
								array[8] = ((CheckBox)dialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();
								array[9] = ((CheckBox)dialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
								array[10] = ((CheckBox)dialog.getVcontext().findViewById(R.id.disarm_check)).isChecked();
								array[11] = ((CheckBox)dialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked();
								array[12] = ((CheckBox)dialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();
								array[13] = ((CheckBox)dialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
								array[14] = ((CheckBox)dialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();
								
								DataManager.getInstance().setExtendedFilterData(array);
								
								dialog.dismiss();
								filter.setEventFilterEnable(array);
							}else if(dialog.getVcontext().findViewById(R.id.digital_on_check)!=null){
								boolean[] array = new boolean[2];
								array[0] = ((CheckBox)dialog.getVcontext().findViewById(R.id.digital_on_check)).isChecked();
								array[1] = ((CheckBox)dialog.getVcontext().findViewById(R.id.digital_off_check)).isChecked();
								dialog.dismiss();
								DataManager.getInstance().setExtendedFilterData(array);
								filter.setEventFilterEnable(array);
							}
							
							
						}
		
						filter.setItemFilterEnable(eventFilterDialog
								.getItemsFilter());
						setFilter(filter);
						// An item whose per-item map is non-empty shows its own entry; otherwise
						// the shared event filter is shown.
						if (element.getStructType() == Element.StructType.Item) {
							if (getFilter().getItemEventFilterEnable() != null
									&& getFilter().getItemEventFilterEnable()
											.size() > 0)
								((CameraMonitorFragment) monitorF).setFilter(
										getFilter().getItemEventFilterEnable()
												.get(((Item) element).getId()),
										getFilter().getItemFilterEnable());
							else
								((CameraMonitorFragment) monitorF).setFilter(
										getFilter().getEventFilterEnable(),
										getFilter().getItemFilterEnable());
						} else {
							((CameraMonitorFragment) monitorF).setFilter(
									getFilter().getEventFilterEnable(),
									getFilter().getItemFilterEnable());
						}
					}
				}
			}else{
				// Not applied: copy the saved item filter data back into the item's event filter
				if( element!= null && element.getStructType() == Element.StructType.Item && DataManager.getInstance().getExtendedItemFilterData()!=null){
					// Values are copied into the existing array in place, so the map keeps the
					// same array object; the saved data must be at least as long as that array.
					for(int i=0; i<getFilter().getItemEventFilterEnable().get( ((Item) element).getId()).length;i++){
						getFilter().getItemEventFilterEnable().get( ((Item) element).getId())[i] = DataManager.getInstance().getExtendedItemFilterData()[i];
					}
				}
			}
			if (eventFilterDialog != null)
				eventFilterDialog.dismiss();
			else {
				FragmentFilterDialog dialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
				if(dialog!=null) dialog.dismiss();
			}
			// Clearing these makes the next setParameter skip reopening the filter.
			DataManager.getInstance().cleanItemsFilterEnable();
			DataManager.getInstance().setIsFilterOPEN(false);
			DataManager.getInstance().clearnExtendedFilterData();
		}
	}

	/**
	 * Stores time-track flags. For an item with a per-item map they go into that map under the
	 * item id plus _Track, for example 5_Track; otherwise they go into the shared time-track
	 * filter. The playback tool gets the flags in both cases.
	 */
	public class TimeTrackFilterListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Filter filter = getFilter();
			if (element.getStructType() == Element.StructType.Item
					&& filter.getItemEventFilterEnable() != null
					)
				filter.getItemEventFilterEnable().put(
						element.getId() + "_Track",
						timeTrackFilterDialog.getTimeTrackFilter());
			else
			{
				filter.setTimeTrackFilterEnable(timeTrackFilterDialog
						.getTimeTrackFilter());				
			}
			setFilter(filter);
			playbackTool.setEnableFilter(timeTrackFilterDialog.getTimeTrackFilter());
		}
	}
}
