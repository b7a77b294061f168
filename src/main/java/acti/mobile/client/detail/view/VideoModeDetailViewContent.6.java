package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.com.util.ZnrUtil;
import acti.data.struct.AudioTalkTransferParameter;
import acti.data.struct.CameraAudioTalkTransferParameter;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.MessageParameter;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.listener.BookmarkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.ListDialog;
import acti.xml.action.GetPatrolListAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zendeza.connection.AudioTalkTransfer;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

/**
 * Detail-view content for video mode. It starts and stops live viewing or playback and, in live
 * mode, the audio-talk transfer and message stream that match the server type and the kind of
 * element shown.
 */
public class VideoModeDetailViewContent extends DetailViewContent implements
		OnActionFinishedListener, OnvifRequestListener {
	
	private ProductInfo.ServerType mServerType;
	
	private Context context;
	private Device device;
	private DetailView.Mode currentMode;
	private Element element;

	private DateTimePickerDialog dateTimePickerDialog;
	private QuickAction timeTrackScalePanel;
	private QuickAction ptzPanel;
	private QuickAction DOPanel;
	private QuickAction playbackSpeedPanel;
	private QuickAction ptzSpeedPanel;

	private SingleDialog mErrorDialog;
	private BookmarkListener bookmarkListener;
	private AddBookmarkDialog bookmarkDialog;
	
	private ListDialog streamDialog;
	private ListDialog presentPointDialog;
	private ListDialog presetTourDialog;
	
	private XmlHandler mXmlHandler;		
	private Transfer mTransfer;	
	private Stream messageStream;
	
	private boolean[] isDigitalOutputOn;
	

	@Override
	public void startShow(DetailView.Mode currentMode, long defaultSelectedPosition) {
		// Kept so the methods that run later know which mode was started.
		this.currentMode = currentMode;

		// Without the Live or Playback permission nothing is started, but the pending-permission
		// notice at the end still runs.
		if (currentMode == DetailView.Mode.Live) {
			if (device.getDevicePermission().getLive()) {
				SitesListData data = DataManager.getInstance().getSitesListData();		
				// The selected stream is carried in the switcher's tag; it is null after stop().
				monitorF.startShow((String)stream_switcher.getTag());
							
				if(mServerType == ProductInfo.ServerType.Onvif ||
						mServerType == ProductInfo.ServerType.ZNR ||
						mServerType == ProductInfo.ServerType.Cam ||
						mServerType == ProductInfo.ServerType.VideoServer ||
						mServerType == ProductInfo.ServerType.ERCServer ||
						mServerType == ProductInfo.ServerType.Cloud) {
					
					// ERC and Cloud take credentials from the device, Cam and VideoServer from the
					// login data, and Onvif takes its host and port from the live URI.
					CameraAudioTalkTransferParameter param = new CameraAudioTalkTransferParameter();
					if(mServerType == ProductInfo.ServerType.ERCServer ||
							mServerType == ProductInfo.ServerType.Cloud){
						param.account = device.getAccount();
						param.password = device.getPassword();
						param.ip = device.getIP();
						param.controlPort = device.getControlPort();
						param.connectTimeOut = device.getTimeout();
						param.transferStatusListener = this;
						// getUseSSL() must hold a decimal integer string, or parseInt throws
						// NumberFormatException.
						param.isSSL = Integer.parseInt(device.getUseSSL());
						mTransfer = new AudioTalkTransfer(param);
					}else if(mServerType == ProductInfo.ServerType.Cam ||
							mServerType == ProductInfo.ServerType.VideoServer){ 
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
							// replaceFirst takes its first argument as a regex; a plain digit port
							// matches itself literally.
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
					// CMS devices connect through their source's address and credentials, not the
					// login host.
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
					AudioTalkTransferParameter param = new AudioTalkTransferParameter();					
					param.account = data.LoginAccount;
					param.password = data.LoginPassword;
					param.ip = data.LoginHost;
					param.httpPort = data.LoginPort;
					param.deviceId = device.getId();
					param.connectTimeOut = data.TimeoutValue;
					param.listener = this;
					// The login data holds SSL as a boolean; it is mapped to the 1/0 integer form
					// the other branches parse.
					param.isSSL = data.isSSL ? 1:0;
					mTransfer = new AudioTalkTransfer(param);
				}
				
				// For a plain device, a message stream is built only for CMS, NVR and ENR. Other
				// server types leave it unset, which is why it is null-checked before it is
				// started.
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
						// Mobile units also report to this class through MobileListener.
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

					// The patrol list is requested only for CMS and NVR. Its result comes back
					// through the OnActionFinishedListener callback.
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
					// This cast depends on getStructType() matching the concrete class of the
					// element.
					ExtendedDevice extendedDevice = (ExtendedDevice) element;
					MessageParameter param = new MessageParameter();
					
					if(mServerType == ProductInfo.ServerType.CMS) {
						Source source = DataManager.getInstance().getSource(device.getSourceId());	
						param.userId = source.getAccount();
						param.password = source.getPassword();
						param.ip = source.getIP();
						param.port = source.getHTTPPort();
						param.cameraId = device.getDeviceId();
						param.cmsDeviceId = extendedDevice.getId();
						// For a door, CMS addresses it by its device id. Other servers use its
						// element id.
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
					
					MessageStream messageStream = new MessageStream(param);
					this.messageStream = messageStream;
					((MessageStream) this.messageStream).setMediaRecordStatus(device.isRecord());
					this.messageStream.start();
				} else if(element.getStructType() == Element.StructType.Item) {
					Item item = (Item) element;
					MessageParameter param = new MessageParameter();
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
			if (device.getDevicePermission().getPlayback()) {
				// A null tag asks the fragment to play back without naming a stream.
				if (stream_switcher.getTag() == null) {
					monitorF.startPlayback(
							defaultSelectedPosition,
							null,
							PlaybackSource.Origin);
				} else {
					monitorF.startPlayback(
							defaultSelectedPosition,
							(String) stream_switcher.getTag(),
							PlaybackSource.Origin);
				}
			}
		}
		
		
		// A permission denial recorded elsewhere is shown once as a toast and then cleared, so the
		// next startShow does not repeat it.
		if (DataManager.getInstance().getShowPermission() != null) {
			if(DataManager.getInstance().getShowPermission().equals("android.permission.WRITE_EXTERNAL_STORAGE")){
				((CameraMonitorFragment)monitorF).showSnapShotToast(R.string.SavePhotoFailMsg);
			}else if(DataManager.getInstance().getShowPermission().equals("android.permission.RECORD_AUDIO")){
				((CameraMonitorFragment)monitorF).showSnapShotToast(R.string.audio_out_fail);
			}
			DataManager.getInstance().setShowPermissionInfo(null);
		}
	}
	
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
		// The error alert is dismissed only while the bookmark dialog is open.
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
		// The global menu stays open when the Global_Menu button itself triggered this call, so
		// that button can toggle it.
		if(buttonType != ButtonType.Global_Menu) {
			if(mGlobalMenuList.isShow()) {
				mGlobalMenuList.dismiss();
			}
		}
		
	
	}
	
	@Override
	public void stop(DetailView.Mode mode) {
		// In playback, stop() calls both monitor and monitorF, unlike pause(), which calls only
		// one of them.
		if (mode != DetailView.Mode.Live) {
			if (dateTimePickerDialog.isShowing())
				dateTimePickerDialog.dismiss();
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
			
			// The digital output states are written back to the device before the live streams are
			// torn down.
			device.setDigitalOutputState(isDigitalOutputOn);
			if (messageStream != null) {
				messageStream.stop();
				// The stream and the transfer are nulled so that a later pause() or stop() skips
				// them and startShow() builds new ones.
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
		// Clearing the tag means the next start uses no preselected stream.
		stream_switcher.setTag(null);
		closePopWindow(ButtonType.None);
	}
	
	@Override
	public void pause(DetailView.Mode mode) {
		if (mode != DetailView.Mode.Live) {
			if (dateTimePickerDialog.isShowing())
				dateTimePickerDialog.dismiss();
			// Only one monitor is paused: monitor when it is set, otherwise monitorF.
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
		// Pending error messages are put on the Activity's intent so they are still there after
		// the pause. The context must be an Activity, or the cast throws ClassCastException.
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
	 * Enabling still needs the matching permission for preset point, preset tour, DO and audio
	 * talk. Disabling always turns every button off.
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

}
