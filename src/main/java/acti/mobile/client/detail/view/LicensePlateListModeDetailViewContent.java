package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.view.LicensePlateFilterDialog;
import acti.tool.view.FilterDialog_new;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;


/**
 * Event page of a license plate device or plate camera: PlateListModeMonitor lists its live plates, or in playback the plates at the timeline's time.
 */
public class LicensePlateListModeDetailViewContent extends DetailViewContent
{
	private Element element;
	private ExtendedDevice extendedDevice;
	private Item item;
	private POS pos;
	private FilterDialog_new eventFilterDialog;

	public static LicensePlateListModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int resId, String Tag)
	{
		LicensePlateListModeDetailViewContent content = (LicensePlateListModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle;
		if (content == null)
		{
			bundle = new Bundle();
		}
		else
		{
			bundle = content.getArguments();
		}
		bundle.putInt("layoutId", layoutId);
		if (content == null)
		{
			content = new LicensePlateListModeDetailViewContent();
			content.context = context;
			content.setArguments(bundle);
			fragmentTransaction.add(resId, content, Tag);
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
			monitorF = new PlateListModeMonitor(contentView.findViewById(R.id.monitor));
		}
		monitorF.setConnectStatusChangeListener(this);
		monitorF.setOnHttpGetListener(OnHttpGetListener);
		monitorF.setPlaybackUILockListener(PlaybackUILockListener);
		monitorF.setPlaybackTool(playbackTool);
		if (eventFilterDialog == null && extendedDevice != null)
		{
			eventFilterDialog = new LicensePlateFilterDialog(context, new FilterApplyListener());
			eventFilterDialog.setSubItems(extendedDevice.getItems(), item == null && extendedDevice.getItems().size() > 0);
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
		((PlateListModeMonitor) monitorF).setFilter(events, item == null ? filter.getItemFilterEnable() : null);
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
				filter.setItemFilterEnable(eventFilterDialog.getItemsFilter());
				setFilter(filter);
				applyFilter();
			}
			eventFilterDialog.dismiss();
		}
	}
}
