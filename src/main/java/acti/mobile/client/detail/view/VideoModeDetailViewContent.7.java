package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.ZnrUtil;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.PlaybackAction;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.ToolbarPanel;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.quickaction.QuickAction;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.HttpPutTool;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoModeDetailViewContent extends DetailViewContent implements OnActionFinishedListener, OnvifRequestListener {


	/** PTZ panel */
	private QuickAction ptzPanel;
	/** PTZ speed panel */
	private QuickAction ptzSpeedPanel;
	/** Playback speed panel */
	private QuickAction playbackSpeedPanel;
	/** Time track scale panel */
	private QuickAction timeTrackScalePanel;
	/** PTZ speed indicator */
	private ImageView ptzSpeed;
	
	/** HTTP GET tool */
	private HttpGetTool httpGetTool;
	/** HTTP PUT tool */
	private HttpPutTool httpPutTool;
	/** Handles the control status messages */
	private MyHandler myHandler;
	
	/** Digital output status */
	private boolean[] isDigitalOutputOn;	
	private Transfer mTransfer;
    private acti.data.struct.ProductInfo.ServerType mServerType;

    private QuickAction DOPanel;
	private Device device;

	private Stream messageStream;
	private Context context;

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
		/**
		 * Decodes Message.what back into a status by ordinal, so the constant order must stay as
		 * it is: inserting or reordering constants changes what every queued or handled message
		 * means. An index outside 0..24 throws ArrayIndexOutOfBoundsException.
		 */
		public static ControlStatus getStatus(int index) {
			return values()[index];
		}
	}

	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus status) {

		// Drops any queued SUCCESS or VIDEO_LOSS first, so an older one of these cannot be
		// delivered after the newer status posted below. Other queued statuses are left in place.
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

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if (source.getId() == ToolbarPanel.PanelId.PTZ.ordinal()) {

			// Positions are 0 = PTZ off, 1 = digital, 2 = optical. Each branch runs only when that
			// mode is not already active.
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
				ptzSpeed.setVisibility(View.VISIBLE);
				
				// Any running PTZ is stopped and the view redrawn before optical PTZ starts.
				ptzHandler.stopPTZ();
				monitorF.reDraw();

				ptzHandler.startPTZOptical();
				ptzPanel.setActionItemIconActive(1, false);
				ptzPanel.setActionItemIconActive(2, true);
				ptz.setActivated(true);
			}

		} else if (source.getId() == ToolbarPanel.PanelId.PlaybackSpeed.ordinal()) {

			// Ignored while the playback UI is locked. Server types outside the listed ones lock
			// it here until the rate change is finished.
			if (!PlaybackUILockListener.getLockUIStatus()) {
				if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Cam
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.VideoServer
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR
						&& DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Onvif)
					PlaybackUILockListener.LockUI(PlaybackAction.Playback_Set_PlayRate);

				int speedIconEnableResId[], speedIconFocusedResId[];
				String speedTitles[];

				// Onvif, Cam and VideoServer offer 1x to 8x. ZNR offers only 1x. All other types
				// also offer "f" and 0.5x. The icon and title arrays in each branch must have the
				// same length and order.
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
				// Every icon is redrawn: the chosen position is focused and the rest are reset to
				// enabled.
				for (int index = 0; index < speedTitles.length; index++) {
					if (index == pos) {
						playbackSpeedPanel.setActionItemIcon(index, speedIconFocusedResId[index]);
						playbackSpeed.setImageResource(speedIconEnableResId[index]);

						// For ZNR only the icons change; no play mode is sent.
						if (mServerType != ProductInfo.ServerType.ZNR){
							// "f" is frame-step. Playback is paused, reported as stopped, and the
							// step-by-step tip is shown.
							if (mServerType != ProductInfo.ServerType.Cam && speedTitles[index].equals("f")) {
								playbackTool.pause(true);
								((CameraMonitorFragment) monitorF).onPlaybackStatusChanged(false);
								((CameraMonitorFragment) monitorF).showStepByStepTip();

								// Blocks the calling thread for 350 ms after the pause, before
								// setPlayMode is sent.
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
									// In frame-step, the current time is pinned to the time of the
									// frame on screen.
									playbackTool.setCurrentTime(playbackTool.getCurrentFrameTime());
								}

								// Reads the rate index stored by the previous selection, which is
								// still set because setPlayRateIndex runs only after this loop.
								// Leaving frame-step ("f") for any other speed pauses playback and
								// sends the play mode again.
								if (speedTitles[playbackParameter.getPlayRateIndex()].equals("f") && index != 0) {
									playbackTool.pause(true);
									((CameraMonitorFragment) monitorF).onPlaybackStatusChanged(false);
									playbackTool.setPlayMode("Forward", speedTitles[index]);
								}
							}
						}
					} else
						playbackSpeedPanel.setActionItemIcon(index, speedIconEnableResId[index]);

				}

				// The panel position is stored as a rate index into the six-entry list. Cam shows
				// only the four entries from "1.0" on, so its positions are shifted by 2. For
				// example, Cam pos 1 ("2.0") is stored as 3, which is "2.0" in the six-entry list.
				int rateIndex = pos;
				if (mServerType == ProductInfo.ServerType.Cam) {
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

			// Ten speeds. The chosen index goes to both the handler and the device default.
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
			// Choosing the scale already in use does nothing.
			if (playbackParameter.getDurationIndex() != pos) {
				int durationIconEnableResId[] = new int[] { R.drawable.duration_icon_05min_enable_2x,
						R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x,
						R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x,
						R.drawable.duration_icon_04hour_enable_2x };

				int durationIconFocusedResId[] = new int[] { R.drawable.duration_icon_05min_focus_2x,
						R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x,
						R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x,
						R.drawable.duration_icon_04hour_focus_2x };

				// Visible time span in ms for each scale, in icon order. For example, 5 * 60000 =
				// 300000 ms is 5 min, and 240 * 60000 = 14400000 ms is 4 h.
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
			// actionId is the output index and pos is the item's place in the panel. Negative ids
			// never reach this point.
			if (device.getStructType() != Element.StructType.Onvif) {
				// The stored state is flipped before the icon and the request, so both use the new
				// value.
				isDigitalOutputOn[actionId] = !isDigitalOutputOn[actionId];
				if (isDigitalOutputOn[actionId]) {
					TypedArray onlist = context.getResources().obtainTypedArray(R.array.do_on_list);
					DOPanel.setActionItemIcon(pos, onlist.getResourceId(actionId, 0));
				} else {
					TypedArray offlist = context.getResources().obtainTypedArray(R.array.do_off_list);
					DOPanel.setActionItemIcon(pos, offlist.getResourceId(actionId, 0));
				}
				triggerDo(actionId);

				// The DO toolbar button stays active while at least one output is on.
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
				// Onvif outputs are keyed by item title. A status of "open" shows the off icon and
				// deactivates the DO button; any other status shows on. The button reflects only
				// this output.
				if(OnvifDeviceModel.getInstance().getDoStatus().get(DOPanel.getActionItem(pos).getTitle()).equals("open")){
					  TypedArray offlist = context.getResources().obtainTypedArray(R.array.do_off_list);
					  DOPanel.setActionItemIcon(pos, offlist.getResourceId(actionId, 0));
					  DO.setActivated(false);
				}else{
					 TypedArray onlist = context.getResources().obtainTypedArray(R.array.do_on_list);
					 DOPanel.setActionItemIcon(pos, onlist.getResourceId(actionId, 0));
					 DO.setActivated(true);
				}
			}
		}
	}

	/**
	 * Builds the output URL and credentials for the server type. Cam, VideoServer and ZNR use the
	 * login host. ERC and Cloud use the device's own address, taking the channel URL when the
	 * device has a channel. CMS uses the device's source. An empty URL or credential sends
	 * nothing.
	 */
	private void triggerDo(int actionId) {
		Source source;
		String url = "";
		String account = "";
		String password = "";
		if (mServerType == ProductInfo.ServerType.Cam) {
			url = UrlManager.getInstance().getCamDOUrl(DataManager.getInstance().getSitesListData().LoginHost,
					DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(actionId),
					device.getOutputValue(isDigitalOutputOn[actionId]));
			account = DataManager.getInstance().getSitesListData().LoginAccount;
			password = DataManager.getInstance().getSitesListData().LoginPassword;
		} else if (mServerType == ProductInfo.ServerType.VideoServer) {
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
			// An actionId past the state array leaves url empty, so no request is made.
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
			// 1 turns the alarm output on and 0 turns it off.
			int alarm_action;
			if (actionId < isDigitalOutputOn.length) {
				if (isDigitalOutputOn[actionId])
					alarm_action = 1;
				else
					alarm_action = 0;
				Log.e("jordan", "runMode" + alarm_action);
				// ZNR alarm output id: device id * 100 + output index
				int alarm_id = Integer.parseInt(device.getId()) * 100 + actionId;

				// The list holds one alarm id, so Num is always 1. For example, device id "3" with
				// output 1 gives 301. A non-numeric device id makes parseInt throw
				// NumberFormatException.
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
				// ZNR is sent as a PUT with a JSON body and returns here. The GET below also
				// excludes ZNR, for the case where actionId is out of range.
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
		// A GET is sent only when the URL, account and password are all non-empty.
		if (!url.equals("") && !account.equals("") && !password.equals("")  && !mServerType.equals(ProductInfo.ServerType.ZNR)) {
			executeHttpGet(url, account, password);
		}
	}

	@Override
	public PTZHandler getPTZHandler() {
		return ptzHandler;
	}

	@Override
	public DetailView.ToolSettings getToolSettings() {

		// monitor is preferred over monitorF. Returns null when neither has a stream.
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
	

	private void executeHttpPut(String url, String account, String password, String json) {
		ZnrUtil.Log("jordan", "ServerType.ZNR"+"executeHttp"+"executeHttp"+"executeHttp");
		// The tool is created on first use and reused for later requests.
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
	
	public void executeHttpGet(String url, String account, String password) {
		if (httpGetTool == null) {
			httpGetTool = new HttpGetTool();
		}
		String[] data = { url, account, password };
		httpGetTool.execute(data);
	}


	/**
	 * what carries the ordinal; the handler reads it back through ControlStatus.getStatus.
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

	private void removeMessage(ControlStatus action) {
		myHandler.removeMessages(action.ordinal());
	}

}
