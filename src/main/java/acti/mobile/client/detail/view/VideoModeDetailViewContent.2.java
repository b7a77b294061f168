package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.ToolbarPanel;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import android.view.View;
import android.widget.AdapterView;
import com.zendeza.data.UrlManager;

/**
 * Detail-view content for live and playback video, whose dialog listener turns a toolbar choice
 * into a preset, preset-tour or stream-switch request for the current server type.
 */
public class VideoModeDetailViewContent extends DetailViewContent implements OnActionFinishedListener, OnvifRequestListener {
	
	private DetailView.Mode currentMode;


	private Element element;
	private Device device;
	private ProductInfo.ServerType mServerType;

	/**
	 * Dispatches on the item id, which must equal the ToolbarPanel.PanelId ordinal of the panel
	 * that opened the dialog; position indexes that panel's list.
	 */
	private AdapterView.OnItemClickListener dialogListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Preset point: picks URL and credentials per server type. ZNR sends a PUT, Onvif goes
			// through the ONVIF handler, and all others send a GET.
			if (id == ToolbarPanel.PanelId.PresetPoint.ordinal()) {
				String path = null;
				String account = "";
				String password= "";
				if (mServerType == ProductInfo.ServerType.Cam) {
					
					path = UrlManager.getInstance().getCamPresetGoUrl(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(device.getPTZPresets().get(position).id));
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	
			    } 	else if (mServerType == ProductInfo.ServerType.ZNR) {
			    	
	                path = UrlManager.getInstance().getZNRGotoPatrolsUrl(DataManager.getInstance().getSitesListData().LoginHost,  
	                		DataManager.getInstance().getSitesListData().LoginPort, device.getId(), String.valueOf(device.getPTZPresets().get(position).id));
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	                
			    } else if (mServerType == ProductInfo.ServerType.VideoServer) {
	                
			        path = UrlManager.getInstance().getVSPresetGOUrl(DataManager.getInstance().getSitesListData().LoginHost, 
			        		DataManager.getInstance().getSitesListData().LoginPort, 
	                		String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel),
	                		String.valueOf(device.getPTZPresets().get(position).id));
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	                
			    } else if (mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) {
			    	// Devices behind ERC/Cloud are addressed directly with their own credentials
			    	if (device.getChannel() == null) {
			    		
						path = UrlManager.getInstance().getCamPresetGoUrl(device.getIP(), device.getHTTPPort(), String.valueOf(device.getPTZPresets().get(position).id));
				        account = device.getAccount();	
						password= device.getPassword();
						
					} else {
						
						path = UrlManager.getInstance().getVSPresetGOUrl(device.getIP(), device.getHTTPPort(), device.getChannel(), String.valueOf(device.getPTZPresets().get(position).id));
				        account = device.getAccount();	
						password= device.getPassword();
						
					}
			        
				} else if (mServerType == ProductInfo.ServerType.CMS) {
					
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
						String token = device.getPTZPresets().get(position).Token;
						// The first entry is treated as the home position only when its token is
						// exactly "ONVIF-HOME"; otherwise it is an ordinary preset.
						if (position == 0 && token.equals("ONVIF-HOME")) {
							path = UrlManager.getInstance().getONVIFPresetHomeUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getDefaultLive());
						} else {
							// ENR sources are addressed by preset id as well as token, other ONVIF
							// sources by token and default live stream.
							if(source.getProductId().toUpperCase().contains("ENR")){
								path = UrlManager.getInstance().getENRONVIFPresetUrl(source.getIP(), source.getHTTPPort(), device.getId(), String.valueOf(device.getPTZPresets().get(position).id), token);								
							}else {
								path = UrlManager.getInstance().getONVIFPresetUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), token, device.getDefaultLive());
							}							
						}
					} else {
						path = UrlManager.getInstance().getPresetUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), String.valueOf(device.getPTZPresets().get(position).id));
					}
					// CMS requests use the source's credentials, not the site login.
					account = source.getAccount();
					password = source.getPassword();
					
				} else {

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
				if (mServerType == ProductInfo.ServerType.ZNR) {
					executeHttpPut(path, account, password);
				} else if (mServerType == ProductInfo.ServerType.Onvif) {
					
					// Onvif presets always target the first media profile, so that list must not
					// be empty.
					OnvifDeviceConnectionHandler.getInstance().goToPresets(OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken(), device.getPTZPresets().get(position).Token);					
				} else {
					executeHttpGet(path, account, password);
				}
				

			} else if (id == ToolbarPanel.PanelId.PresetTour.ordinal()) {
				String path = null;
				String account = "";
				String password= "";
				// Preset tour: position 0 always means stop or disable, any other position starts
				// that tour.
				if (mServerType == ProductInfo.ServerType.Cam) {
					
					String tourState;
					if (position == 0) {
						tourState = "DISABLE";
					} else {
						// The tour state is "TOUR" plus the tour id, e.g. id 3 gives "TOUR3".
						tourState = "TOUR" + device.getPresetTours().get(position).id;
					}
					path = UrlManager.getInstance().getCamPresetTourState(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, tourState); 
			        account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;
	
			    } 	else if (mServerType == ProductInfo.ServerType.ZNR) {					

	                String action;
					// ZNR names the tour by the entry at position, so a stop uses the id at index
					// 0.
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
					
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					account = source.getAccount();
					password = source.getPassword();
					// The stop URL is built first so that position 0 sends only the stop; for
					// other positions the stop goes out here and the path is replaced by the start
					// URL sent below.
					path = UrlManager.getInstance().getStopPresetTourUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId());
					
					// Stop the running tour first, then start the selected one
					if (position != 0) {
						executeHttpGet(path, account, password);
						path = UrlManager.getInstance().getPresetTourUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), device.getPresetTours().get(position).id);
					}
					
				} else {					
					
					account = DataManager.getInstance().getSitesListData().LoginAccount;	
					password= DataManager.getInstance().getSitesListData().LoginPassword;					
					path = UrlManager.getInstance().getStopPresetTourUrl(DataManager.getInstance().getSitesListData().LoginHost, 
							DataManager.getInstance().getSitesListData().LoginPort, device.getId());
					
					// Same stop-then-start order as the CMS branch, using the site login.
					if (position != 0) {
						executeHttpGet(path, account, password);
						path = UrlManager.getInstance().getPresetTourUrl(DataManager.getInstance().getSitesListData().LoginHost, 
								DataManager.getInstance().getSitesListData().LoginPort, device.getId(), device.getPresetTours().get(position).id);
					}
					
				}
				
				if (mServerType == ProductInfo.ServerType.ZNR) {
					executeHttpPut(path, account, password);
				} else if (mServerType == ProductInfo.ServerType.Onvif) {
					
					if (position == 0) {
						// Stop uses the stored tour position, i.e. the tour last started, so this
						// must run before setPresetTourPosition overwrites it.
						OnvifDeviceConnectionHandler.getInstance().operatePresetTour(OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken(), device.getPresetTours().get(device.getPresetTourPosition()).id, "Stop");
					} else {
						OnvifDeviceConnectionHandler.getInstance().operatePresetTour(OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken(), device.getPresetTours().get(position).id, "Start");
					}
					
				} else {
					executeHttpGet(path, account, password);
				}
				
				// Remembered so the next Onvif stop knows which tour to stop; the toolbar button
				// shows activated while any tour other than position 0 is selected.
				device.setPresetTourPosition(position);			
				if (device.getPresetTourPosition() != 0) {
					presetTour.setActivated(true);
				} else {
					presetTour.setActivated(false);
				}

			} else if (id == ToolbarPanel.PanelId.Stream.ordinal()) {
				// ONVIF media outside ZNR switch streams by profile token, stored as the switcher
				// tag.
				if (device.getMediaType() != null && device.getMediaType().contains("ONVIF") && mServerType != ProductInfo.ServerType.ZNR) {
					
					String token = device.getProfiles().get(position).Token;
					// The switcher tag must be a String; the stream restarts only when the token
					// actually changes.
					if (!((String)stream_switcher.getTag()).equals(token)) {
					    stream_switcher.setTag(token);	 
					    // The stream choice is saved under listIndexkey when set, otherwise under
					    // the element id, in the settings entry at listIndex.
					    if(listIndexkey!=null){
					        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(listIndexkey, token);
					    }else{
					        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(element.getId(), token);
					    }
					    monitorF.stop();
					    monitorF.startShow(token);
					    
						
					} 
				}else if (mServerType == ProductInfo.ServerType.Onvif) {
					// Live switches to the selected media profile; playback switches recording and
					// resumes at the playback tool's current time.
					if (currentMode == DetailView.Mode.Live) {
						monitorF.stop();
						monitorF.startShow(OnvifDeviceModel.getInstance().getMediaProfiles().get(position).getToken());
					}else if (currentMode == DetailView.Mode.Playback) {
						monitorF.stopPlayback();
						// The current recording token is set before startPlayback so the model and
						// the request agree.
						OnvifDeviceModel.getInstance().setCurrentRecordingToken(OnvifDeviceModel.getInstance().getRecordingItem().get(position).getRecordingToken());
						monitorF.startPlayback(playbackTool.getCurrentTime(), OnvifDeviceModel.getInstance().getRecordingItem().get(position).getRecordingToken(), PlaybackSource.Origin);
					}
					
				} else {
					String s = null;
					int[] resId = null;
					if (mServerType == ProductInfo.ServerType.ZNR) {
						// ZNR ONVIF channels show the same ONVIF icon for all six streams.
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
					
					// Only six streams exist; a position of 6 or more changes nothing.
					for (int i = 0; i < 6; i++) {
						if (i == (position)) {
							// Stream ids are 1-based
							if(!((String)stream_switcher.getTag()).equals(String.valueOf((i+1)))) {
								s = String.valueOf((i+1));
							    stream_switcher.setTag(s);	 
							    if(listIndexkey!=null){
							        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(listIndexkey, s);
							    }else{
							        DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(element.getId(), s);
							    }
							    
							    // Only these server types restart playback on the new stream; all
							    // others, and live mode, restart live view.
							    if(currentMode == DetailView.Mode.Playback && 
										(mServerType == ProductInfo.ServerType.Cam || 
											mServerType == ProductInfo.ServerType.VideoServer || 
											mServerType == ProductInfo.ServerType.ERCServer || 
											mServerType == ProductInfo.ServerType.Cloud)) {
									monitorF.stopPlayback();
									monitorF.startPlayback(playbackTool.getCurrentTime(), (String)stream_switcher.getTag(), PlaybackSource.Origin);
								} else {
									monitorF.stop();
									monitorF.startShow(s);
								}
							    // The icon is updated only when the stream actually changed.
							    stream_switcher.setBackgroundResource(resId[i]);
							}							
						} 
					}
				}

			}
			
		}
	};
	
}
