package acti.mobile.client.detail.view;

import acti.data.struct.AccessEvent;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.PlaybackStreamParameter;

import android.view.View;

import java.util.ArrayList;

/**
 * Video of the camera linked to a door or reader, with its access events listed over it.
 */
public class AccessOSDMonitor extends EventOSDMonitor
{
	/**
	 * The access codes in the order of the access filter's check boxes.
	 */
	private static final String[] FILTER_CODES = { "1101", "1102", "1103", "1104", "1105", "1106", "1107", "1108",
			"1200", "1202", "1203", "1002", "1004", "1005", "2000" };

	public AccessOSDMonitor(View view)
	{
		super(view);
	}

	@Override
	public void onAccessListenerEventReceived(ArrayList<Event> list)
	{
		onEventsReceived(list);
	}

	@Override
	protected void setPlaybackListener(PlaybackStreamParameter param)
	{
		param.identify_OldCommand = identify_OldCommand;
		param.AccessListener = this;
	}

	@Override
	protected void setEventListener(ListenerGroup lg)
	{
		lg.AccessListener = this;
	}

	@Override
	protected Event newBlankEvent()
	{
		return new AccessEvent();
	}

	@Override
	protected String getRowText(Event e)
	{
		if (!(e instanceof AccessEvent) || !showSelectEvent(e, ((AccessEvent) e).code, FILTER_CODES))
			return "";
		AccessEvent event = (AccessEvent) e;
		String text = sdf.format(event.TimeInUTC);
		if (event.EventString != 0)
			text += " " + context.getString(event.EventString);
		text += getItemText(event.itemId);
		if (event.memberName != null && event.memberName.length() > 0)
			text += " " + event.memberName;
		else if (event.CardNumber != null && event.CardNumber.length() > 0)
			text += " " + event.CardNumber;
		return text;
	}
}
