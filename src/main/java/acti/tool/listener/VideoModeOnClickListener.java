package acti.tool.listener;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.DetailViewContent;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.mobile.client.detail.view.MonitorFragment;
import acti.mobile.client.detail.view.PTZHandler;
import acti.mobile.client.detail.view.SubItemDetailView;
import acti.mobile.client.detail.view.VideoModeDetailViewContent;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.ListDialog;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;

/**
 * Handles the buttons of the live and playback view: it opens their panels and dialogs, and
 * takes the snapshot, manual record, audio talk, digital PTZ, sub item, go-to-now and network
 * output actions.
 */
public class VideoModeOnClickListener implements View.OnClickListener
{
	/**
	 * The request code DetailView reads the sub item's result with.
	 */
	private static final int SUB_ITEM = 3;

	private final VideoModeDetailViewContent content;
	private MonitorFragment monitorFragment;
	private QuickAction ptzPanel;
	private ListDialog presentPointDialog;
	private ListDialog presetTourDialog;
	private ListDialog streamDialog;
	private ImageView manualRecord;
	private QuickAction DOPanel;
	private QuickAction playbackSpeedPanel;
	private QuickAction ptzSpeedPanel;
	private DateTimePickerDialog dateTimePickerDialog;
	private PlaybackTool playbackTool;
	private QuickAction timeTrackScalePanel;
	private LinearLayout DIOFrame;
	private ImageView DIOIcon;
	private String networkDOPort;
	private Context context;
	private SingleDialog singleDialog;
	private ExtendedDevice extendedDevice;
	private DetailView.Mode mode;
	private PlaybackUILockListener playbackUILockListener;

	public VideoModeOnClickListener(VideoModeDetailViewContent content)
	{
		this.content = content;
	}

	/**
	 * networkDOPort, context, singleDialog, extendedDevice and mode are null for a device; an
	 * extended device or one of its items passes them, and a network DIO item its port.
	 */
	public void setVideoParameter(MonitorFragment monitorFragment, QuickAction ptzPanel, ListDialog presentPointDialog,
			ListDialog presetTourDialog, ListDialog streamDialog, SlideableToolBar toolBar, ImageView manualRecord,
			ImageView manualRecordWarning, QuickAction DOPanel, QuickAction playbackSpeedPanel, QuickAction ptzSpeedPanel,
			DateTimePickerDialog dateTimePickerDialog, PlaybackTool playbackTool, QuickAction timeTrackScalePanel,
			LinearLayout DIOFrame, ImageView DIOIcon, String networkDOPort, Context context, SingleDialog singleDialog,
			ExtendedDevice extendedDevice, DetailView.Mode mode, PlaybackUILockListener playbackUILockListener)
	{
		this.monitorFragment = monitorFragment;
		this.ptzPanel = ptzPanel;
		this.presentPointDialog = presentPointDialog;
		this.presetTourDialog = presetTourDialog;
		this.streamDialog = streamDialog;
		this.manualRecord = manualRecord;
		this.DOPanel = DOPanel;
		this.playbackSpeedPanel = playbackSpeedPanel;
		this.ptzSpeedPanel = ptzSpeedPanel;
		this.dateTimePickerDialog = dateTimePickerDialog;
		this.playbackTool = playbackTool;
		this.timeTrackScalePanel = timeTrackScalePanel;
		this.DIOFrame = DIOFrame;
		this.DIOIcon = DIOIcon;
		this.networkDOPort = networkDOPort;
		this.context = context;
		this.singleDialog = singleDialog;
		this.extendedDevice = extendedDevice;
		this.mode = mode;
		this.playbackUILockListener = playbackUILockListener;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.ptz)
		{
			togglePanel(ptzPanel, v, DetailViewContent.ButtonType.PTZ);
		}
		else if (id == R.id.present_point)
		{
			toggleDialog(presentPointDialog, v, DetailViewContent.ButtonType.PresetPoint);
		}
		else if (id == R.id.preset_tour)
		{
			toggleDialog(presetTourDialog, v, DetailViewContent.ButtonType.PresetTour);
		}
		else if (id == R.id.snapshot)
		{
			content.closePopWindow(DetailViewContent.ButtonType.Snapshot);
			monitorFragment.snapshot();
		}
		else if (id == R.id.manual_record)
		{
			content.closePopWindow(DetailViewContent.ButtonType.ManualRecording);
			manualRecord();
		}
		else if (id == R.id.Do)
		{
			togglePanel(DOPanel, v, DetailViewContent.ButtonType.DigitalOutput);
		}
		else if (id == R.id.stream_switcher)
		{
			toggleDialog(streamDialog, v, DetailViewContent.ButtonType.StreamSwitcher);
		}
		else if (id == R.id.digital_ptz)
		{
			content.closePopWindow(DetailViewContent.ButtonType.PTZ);
			digitalPtz();
		}
		else if (id == R.id.date_time_picker)
		{
			content.closePopWindow(DetailViewContent.ButtonType.DateTimePicker);
			if (playbackUILockListener != null && playbackUILockListener.getLockUIStatus())
				return;
			playbackTool.pause(true);
			dateTimePickerDialog.show(playbackTool.getCurrentTime());
		}
		else if (id == R.id.time_track_scale)
		{
			togglePanel(timeTrackScalePanel, v, DetailViewContent.ButtonType.TimeTrackScale);
		}
		else if (id == R.id.audio_talk)
		{
			content.closePopWindow(DetailViewContent.ButtonType.Audio_Talk);
			audioTalk(v);
		}
		else if (id == R.id.subitem)
		{
			content.closePopWindow(DetailViewContent.ButtonType.LinledDevice);
			subItem();
		}
		else if (id == R.id.to_current_time)
		{
			content.closePopWindow(DetailViewContent.ButtonType.GoToCurrentTime);
			goToCurrent();
		}
		else if (id == R.id.playback_speed)
		{
			togglePanel(playbackSpeedPanel, v, DetailViewContent.ButtonType.None);
		}
		else if (id == R.id.ptz_speed)
		{
			togglePanel(ptzSpeedPanel, v, DetailViewContent.ButtonType.None);
		}
		else if (id == R.id.dio_frame)
		{
			content.closePopWindow(DetailViewContent.ButtonType.DigitalOutput);
			switchNetworkDO();
		}
	}

	/**
	 * A second tap on the button closes its panel; otherwise every other pop-up closes first.
	 */
	private void togglePanel(QuickAction panel, View anchor, DetailViewContent.ButtonType type)
	{
		boolean isShowing = panel.isShow();
		content.closePopWindow(type);
		if (!isShowing)
			panel.show(anchor);
	}

	private void toggleDialog(ListDialog dialog, View anchor, DetailViewContent.ButtonType type)
	{
		boolean isShowing = dialog.isShowing();
		content.closePopWindow(type);
		if (!isShowing)
			dialog.show(anchor);
	}

	/**
	 * Asks the server to start or stop recording; the light follows the record status the message
	 * stream reports back.
	 */
	private void manualRecord()
	{
		Device device = content.getDevice();
		boolean start = !manualRecord.isActivated();
		SitesListData site = DataManager.getInstance().getSitesListData();
		String url;
		String account;
		String password;
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && device.getSourceId() != null)
		{
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			url = UrlManager.getInstance().getManualRecordUrl(source.getIP(), source.getHTTPPort(), device.getDeviceId(), start ? "start" : "stop");
			account = source.getAccount();
			password = source.getPassword();
		}
		else
		{
			url = UrlManager.getInstance().getManualRecordUrl(site.LoginHost, site.LoginPort, device.getId(), start ? "start" : "stop");
			account = site.LoginAccount;
			password = site.LoginPassword;
		}
		content.executeHttpGet(url, account, password);
	}

	private void digitalPtz()
	{
		ImageView digitalPtz = content.getDigitalPtz();
		// The tag is false while the stream has no content to zoom into.
		if (Boolean.FALSE.equals(digitalPtz.getTag()))
			return;
		PTZHandler ptzHandler = content.getPTZHandler();
		if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Digital)
		{
			ptzHandler.stopPTZ();
			digitalPtz.setActivated(false);
			monitorFragment.reDraw();
		}
		else
		{
			ptzHandler.startPTZDigital();
			digitalPtz.setActivated(true);
		}
	}

	private void audioTalk(View button)
	{
		Transfer transfer = content.getTransfer();
		if (transfer == null)
			return;
		if (transfer.isRunning())
		{
			transfer.stopTransfer();
			button.setActivated(false);
		}
		else
		{
			transfer.startTransfer();
			button.setActivated(true);
		}
	}

	/**
	 * Lists the extended device's items; the one picked opens in its own detail screen, at the
	 * playback time when in playback.
	 */
	private void subItem()
	{
		if (extendedDevice == null || singleDialog == null || context == null)
			return;
		final ArrayList<Item> items = extendedDevice.getItems();
		if (items.size() == 0)
			return;
		String[] names = new String[items.size()];
		for (int i = 0; i < items.size(); i++)
		{
			names[i] = items.get(i).getName();
		}
		singleDialog.showListDialog(extendedDevice.getName(), names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Item item = items.get(which);
				Activity activity = (Activity) context;
				Intent intent = new Intent(activity, SubItemDetailView.class);
				intent.putExtra("Extended Device id", extendedDevice.getId());
				intent.putExtra("Extended Device src", extendedDevice.getSourceId());
				intent.putExtra("Extended Device id in src", extendedDevice.getDeviceId());
				intent.putExtra("Item id", item.getId());
				intent.putExtra("addViewSelect", activity.getIntent().getIntExtra("addViewSelect", 0));
				intent.putExtra("SourceId", activity.getIntent().getStringExtra("SourceId"));
				intent.putExtra("ViewId", activity.getIntent().getStringExtra("ViewId"));
				intent.putExtra("ChildIndex", activity.getIntent().getIntExtra("Current Page", 0));
				intent.putExtra("ListIndex", content.getlistIndex());
				DetailView.Mode current = mode == null ? DetailView.Mode.Live : mode;
				intent.putExtra("Mode Index", current.ordinal());
				if (current != DetailView.Mode.Live)
				{
					intent.putExtra("evenetTime", playbackTool.getCurrentTime());
				}
				activity.startActivityForResult(intent, SUB_ITEM);
			}
		}, null);
	}

	/**
	 * Moves playback to 15 seconds before now, on the device's own clock where it keeps one.
	 */
	private void goToCurrent()
	{
		if (playbackUILockListener != null && playbackUILockListener.getLockUIStatus())
			return;
		long now = System.currentTimeMillis();
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		if (serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.VideoServer
				|| serverType == ProductInfo.ServerType.ERCServer || serverType == ProductInfo.ServerType.Cloud
				|| serverType == ProductInfo.ServerType.ZNR || serverType == ProductInfo.ServerType.Onvif)
		{
			long deviceTime = DeviceSearchTrackHandler.getInstance().getDeviceCurrentTime();
			if (deviceTime > 0)
				now = deviceTime * 1000L;
		}
		playbackTool.setCurrentTime(now - 15000L);
	}

	/**
	 * Switches a network DIO output; the icon follows the state the message stream reports back.
	 */
	private void switchNetworkDO()
	{
		if (extendedDevice == null || networkDOPort == null || DIOFrame == null)
			return;
		// The frame's tag is false while the DIO connection is lost.
		if (!Boolean.TRUE.equals(DIOFrame.getTag()))
			return;
		boolean isOn = Boolean.TRUE.equals(DIOIcon.getTag());
		String value = isOn ? "0" : "1";
		SitesListData site = DataManager.getInstance().getSitesListData();
		String url;
		String account;
		String password;
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && extendedDevice.getSourceId() != null)
		{
			Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
			url = UrlManager.getInstance().getExtendedDOUrl(source.getIP(), source.getHTTPPort(), extendedDevice.getDeviceId(), networkDOPort, value);
			account = source.getAccount();
			password = source.getPassword();
		}
		else
		{
			url = UrlManager.getInstance().getExtendedDOUrl(site.LoginHost, site.LoginPort, extendedDevice.getId(), networkDOPort, value);
			account = site.LoginAccount;
			password = site.LoginPassword;
		}
		content.executeHttpGet(url, account, password);
	}
}
