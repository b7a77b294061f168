package acti.mobile.client.detail.view;

import acti.data.struct.AccessEvent;
import acti.data.struct.AccessPlaybackStramParameter;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.tool.view.AccessFilterDialog;
import acti.tool.view.FilterDialog_new;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zendeza.connection.AccessPlaybackStream;
import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * Event page of a door or reader: its live access events, or in playback the events at the timeline's time.
 */
public class AccessListModeDetailViewContent extends EventListModeDetailViewContent
{
	/**
	 * The event codes in the order of the filter dialog's check boxes.
	 */
	private static final String[] FILTER_CODES = { "1101", "1102", "1103", "1104", "1105", "1106", "1107", "1108", "1200", "1202", "1203", "1002", "1004", "1005", "2000" };

	public static AccessListModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int containerId, String Tag)
	{
		AccessListModeDetailViewContent content = (AccessListModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
		return show(content == null ? new AccessListModeDetailViewContent() : content, content == null, context, layoutId, fragmentManager, containerId, Tag);
	}

	@Override
	protected MonitorFragment newMonitor(View view)
	{
		return new AccessListMonitor(view);
	}

	@Override
	protected FilterDialog_new newFilterDialog(View.OnClickListener applyListener)
	{
		return new AccessFilterDialog(context, applyListener, item == null && extendedDevice.getItems().size() > 0);
	}

	private class AccessListMonitor extends EventListMonitor
	{
		AccessListMonitor(View view)
		{
			super(view, FILTER_CODES);
		}

		@Override
		protected void setLiveListener(MessageParameter param)
		{
			param.AccessListener = this;
		}

		@Override
		protected Stream newPlaybackStream(String[] server, String timeout)
		{
			AccessPlaybackStramParameter param = new AccessPlaybackStramParameter();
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
			param.identify_OldCommand = getOldIdentify();
			param.AccessListener = this;
			AccessPlaybackStream playbackStream = new AccessPlaybackStream(param);
			playbackStream.setExtendedDeviceID(extendedDevice.getId());
			return playbackStream;
		}

		@Override
		protected void setEventListener(ListenerGroup lg)
		{
			lg.AccessListener = this;
		}

		@Override
		public void onAccessListenerEventReceived(ArrayList<Event> list)
		{
			onEventsReceived(list);
		}

		@Override
		protected String getCode(Event event)
		{
			return event instanceof AccessEvent ? ((AccessEvent) event).code : null;
		}

		@Override
		protected String[] getRowText(Event event)
		{
			AccessEvent access = (AccessEvent) event;
			String time = access.Time != null ? access.Time : sdf.format(access.TimeInUTC);
			String second = eventText(access.EventString);
			if (access.memberName != null && access.memberName.length() > 0)
				second += " " + access.memberName;
			else if (access.CardNumber != null && access.CardNumber.length() > 0)
				second += " " + access.CardNumber;
			return new String[] { (time + " " + getItemName(access.itemId)).trim(), second.trim() };
		}
	}
}
