package acti.mobile.client.detail.view;

import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.Event;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.NetworkDIOPlaybackStreamParameter;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.NetworkDIOFilterDialog;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zendeza.connection.NetworkDIOPlaybackStream;
import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * Event page of a network DIO device or one of its inputs or outputs: live on/off events, or in playback the events at the timeline's time.
 */
public class NetworkDIODetailViewContent extends EventListModeDetailViewContent
{
	/**
	 * The event codes in the order of the filter dialog's check boxes.
	 */
	private static final String[] FILTER_CODES = { "101", "102" };

	public static NetworkDIODetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag)
	{
		NetworkDIODetailViewContent content = (NetworkDIODetailViewContent) fragmentManager.findFragmentByTag(Tag);
		return show(content == null ? new NetworkDIODetailViewContent() : content, content == null, context, layoutId, fragmentManager, containerId, Tag);
	}

	@Override
	protected MonitorFragment newMonitor(View view)
	{
		return new NetworkDIOListMonitor(view);
	}

	@Override
	protected FilterDialog_new newFilterDialog(View.OnClickListener applyListener)
	{
		FilterDialog_new dialog = new NetworkDIOFilterDialog(context, applyListener);
		dialog.setSubItems(extendedDevice.getItems(), item == null && extendedDevice.getItems().size() > 0);
		return dialog;
	}

	private class NetworkDIOListMonitor extends EventListMonitor
	{
		NetworkDIOListMonitor(View view)
		{
			super(view, FILTER_CODES);
		}

		@Override
		protected void setLiveListener(MessageParameter param)
		{
			param.NetworkDIOLiveListener = this;
		}

		@Override
		protected Stream newPlaybackStream(String[] server, String timeout)
		{
			NetworkDIOPlaybackStreamParameter param = new NetworkDIOPlaybackStreamParameter();
			param.ip = server[0];
			param.port = server[1];
			param.userId = server[2];
			param.password = server[3];
			param.connectTimeOut = timeout;
			param.totalEvent = rows.size();
			param.currentTime = playbackTool.getCurrentTime();
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.identify = getOldIdentify();
			param.NetworkDIOPlaybackListener = this;
			return new NetworkDIOPlaybackStream(param);
		}

		@Override
		protected void setEventListener(ListenerGroup lg)
		{
			lg.NetworkDIOEventListener = this;
		}

		@Override
		public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> list)
		{
			onEventsReceived(list);
		}

		/**
		 * An event belongs to the page's input or output by item id, or else by port and direction.
		 */
		@Override
		protected boolean isItemEvent(Event event)
		{
			NetworkDIOEvent dio = (NetworkDIOEvent) event;
			if (dio.itemId != null)
				return dio.itemId.equals(item.getId());
			boolean isInput = item.getItemType() == Item.ItemType.DI;
			String port = isInput ? ((DI) item).getPort() : ((DO) item).getPort();
			return port != null && port.equals(dio.port) && (isInput ? "input" : "output").equals(dio.io);
		}

		@Override
		protected String getCode(Event event)
		{
			return event instanceof NetworkDIOEvent ? ((NetworkDIOEvent) event).code : null;
		}

		@Override
		protected String[] getRowText(Event event)
		{
			NetworkDIOEvent dio = (NetworkDIOEvent) event;
			String time = dio.Time != null ? dio.Time : dio.TimeInUTC > 0 ? sdf.format(dio.TimeInUTC) : "";
			String name = getItemName(dio.itemId != null ? dio.itemId : dio.deviceId);
			if (name.length() == 0 && item != null)
				name = item.getName();
			String second = ("input".equals(dio.io) ? "DI" : "DO") + (dio.port != null ? dio.port : "");
			if ("101".equals(dio.code))
				second += " On";
			else if ("102".equals(dio.code))
				second += " Off";
			return new String[] { (time + " " + name).trim(), second };
		}
	}
}
