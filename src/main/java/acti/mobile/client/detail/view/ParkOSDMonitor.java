package acti.mobile.client.detail.view;

import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ParkEvent;
import acti.data.struct.PlaybackStreamParameter;

import android.view.View;

import java.util.ArrayList;

/**
 * Video of the camera linked to a car park station, with its car park events listed over it.
 */
public class ParkOSDMonitor extends EventOSDMonitor
{
	/**
	 * The car park codes in the order of the car park filter's check boxes.
	 */
	private static final String[] FILTER_CODES = { "101", "201", "300", "301", "302", "500", "400" };

	public ParkOSDMonitor(View view)
	{
		super(view);
	}

	@Override
	public void onCarParkEventReceived(ArrayList<Event> list)
	{
		onEventsReceived(list);
	}

	@Override
	protected void setPlaybackListener(PlaybackStreamParameter param)
	{
		param.CarParkListener = this;
	}

	@Override
	protected void setEventListener(ListenerGroup lg)
	{
		lg.CarParkListener = this;
	}

	@Override
	protected Event newBlankEvent()
	{
		return new ParkEvent();
	}

	@Override
	protected String getRowText(Event e)
	{
		if (!(e instanceof ParkEvent) || !showSelectEvent(e, ((ParkEvent) e).code, FILTER_CODES))
			return "";
		ParkEvent event = (ParkEvent) e;
		String text = sdf.format(event.TimeInUTC);
		if (event.EventString != 0)
			text += " " + context.getString(event.EventString);
		text += getItemText(event.itemId);
		if (event.number != null && event.number.length() > 0)
			text += " " + event.number;
		return text;
	}
}
