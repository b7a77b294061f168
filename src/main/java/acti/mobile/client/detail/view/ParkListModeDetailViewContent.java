package acti.mobile.client.detail.view;

import acti.data.struct.CarParkPlaybackStramParameter;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.ParkEvent;
import acti.tool.view.CarParkFilterDialog;
import acti.tool.view.FilterDialog_new;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zendeza.connection.CarParkPlaybackStream;
import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * Event page of a car park device or station: its live car park events, or in playback the events at the timeline's time.
 */
public class ParkListModeDetailViewContent extends EventListModeDetailViewContent
{
	/**
	 * The event codes in the order of the filter dialog's check boxes.
	 */
	private static final String[] FILTER_CODES = { "101", "201", "300", "301", "302", "500", "400" };

	public static ParkListModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag)
	{
		ParkListModeDetailViewContent content = (ParkListModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
		return show(content == null ? new ParkListModeDetailViewContent() : content, content == null, context, layoutId, fragmentManager, containerId, Tag);
	}

	@Override
	protected MonitorFragment newMonitor(View view)
	{
		return new ParkListMonitor(view);
	}

	@Override
	protected FilterDialog_new newFilterDialog(View.OnClickListener applyListener)
	{
		FilterDialog_new dialog = new CarParkFilterDialog(context, applyListener);
		dialog.setSubItems(extendedDevice.getItems(), item == null && extendedDevice.getItems().size() > 0);
		return dialog;
	}

	private class ParkListMonitor extends EventListMonitor
	{
		ParkListMonitor(View view)
		{
			super(view, FILTER_CODES);
		}

		@Override
		protected void setLiveListener(MessageParameter param)
		{
			param.ParkLiveListener = this;
		}

		@Override
		protected Stream newPlaybackStream(String[] server, String timeout)
		{
			CarParkPlaybackStramParameter param = new CarParkPlaybackStramParameter();
			param.ip = server[0];
			param.port = server[1];
			param.userId = server[2];
			param.password = server[3];
			param.connectTimeOut = timeout;
			param.totalEvent = rows.size();
			param.currentTime = playbackTool.getCurrentTime();
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.identify = getIdentify();
			param.CarParkListener = this;
			return new CarParkPlaybackStream(param);
		}

		@Override
		protected void setEventListener(ListenerGroup lg)
		{
			lg.CarParkListener = this;
		}

		@Override
		public void onCarParkEventReceived(ArrayList<Event> list)
		{
			onEventsReceived(list);
		}

		@Override
		protected String getCode(Event event)
		{
			return event instanceof ParkEvent ? ((ParkEvent) event).code : null;
		}

		@Override
		protected String[] getRowText(Event event)
		{
			ParkEvent park = (ParkEvent) event;
			String time = park.Time != null ? park.Time : sdf.format(park.TimeInUTC);
			String second = eventText(park.EventString);
			if (park.number != null)
				second += " " + park.number;
			return new String[] { (time + " " + getItemName(park.itemId)).trim(), second.trim() };
		}
	}
}
