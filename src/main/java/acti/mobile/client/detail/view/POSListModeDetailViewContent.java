package acti.mobile.client.detail.view;

import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.POSEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.tool.view.FilterDialog_new;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zendeza.connection.POSPlaybackStream;
import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * Event page of a POS: its live transactions, or in playback the transactions at the timeline's time.
 */
public class POSListModeDetailViewContent extends EventListModeDetailViewContent
{
	/**
	 * The event codes in the order of the filter dialog's check boxes.
	 */
	private static final String[] FILTER_CODES = {  };

	public static POSListModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag)
	{
		POSListModeDetailViewContent content = (POSListModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
		return show(content == null ? new POSListModeDetailViewContent() : content, content == null, context, layoutId, fragmentManager, containerId, Tag);
	}

	@Override
	protected MonitorFragment newMonitor(View view)
	{
		return new POSListMonitor(view);
	}

	/**
	 * A POS page has no filter dialog.
	 */
	@Override
	protected FilterDialog_new newFilterDialog(View.OnClickListener applyListener)
	{
		return null;
	}

	private class POSListMonitor extends EventListMonitor
	{
		POSListMonitor(View view)
		{
			super(view, FILTER_CODES);
		}

		@Override
		protected void setLiveListener(MessageParameter param)
		{
			param.POSLiveListener = this;
		}

		@Override
		protected Stream newPlaybackStream(String[] server, String timeout)
		{
			PlaybackStreamParameter param = new PlaybackStreamParameter();
			param.ip = server[0];
			param.httpPort = server[1];
			param.account = server[2];
			param.password = server[3];
			param.connectTimeOut = timeout;
			param.deviceId = getServerDeviceId();
			param.Cell_Count = rows.size();
			param.currentTime = playbackTool.getCurrentTime();
			param.ConnectStatusChangeListener = ConnectStatusChangeListener;
			param.TimeChangedListener = playbackTool.getTimeChangedListener();
			param.POSListener = this;
			POSPlaybackStream playbackStream = new POSPlaybackStream(param);
			playbackStream.setContext(context);
			return playbackStream;
		}

		@Override
		protected void setEventListener(ListenerGroup lg)
		{
			lg.POSListener = this;
		}

		@Override
		public void onPOSEventReceived(ArrayList<Event> list)
		{
			onEventsReceived(list);
		}

		@Override
		protected String getCode(Event event)
		{
			return event instanceof POSEvent ? ((POSEvent) event).code : null;
		}

		@Override
		protected String[] getRowText(Event event)
		{
			POSEvent posEvent = (POSEvent) event;
			String time = posEvent.Time != null ? posEvent.Time : sdf.format(posEvent.TimeInUTC);
			String first = time;
			if (posEvent.InvoiceNumber != null)
				first += " " + posEvent.InvoiceNumber;
			String second;
			if (posEvent.infoString != null && posEvent.infoString.length() > 0)
				second = posEvent.infoString;
			else if (posEvent.description != null && posEvent.description.length() > 0)
				second = posEvent.description;
			else
				second = eventText(posEvent.EventString);
			return new String[] { first, second };
		}
	}
}
