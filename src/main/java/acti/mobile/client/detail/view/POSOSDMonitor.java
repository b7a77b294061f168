package acti.mobile.client.detail.view;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POS;
import acti.data.struct.POSEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;

import android.view.View;

import java.util.ArrayList;

/**
 * Video of the camera linked to a POS, with its transactions listed over it.
 */
public class POSOSDMonitor extends EventOSDMonitor
{
	private POS pos;

	public POSOSDMonitor(View view)
	{
		super(view);
	}

	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback)
	{
		super.initView(element, ptzHandler, isPlayback);
		pos = (POS) element;
		identify = DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ? pos.getDeviceId() : pos.getId();
	}

	@Override
	public void onPOSEventReceived(ArrayList<Event> list)
	{
		onEventsReceived(list);
	}

	@Override
	protected void setPlaybackListener(PlaybackStreamParameter param)
	{
		param.POSListener = this;
	}

	@Override
	protected void setEventListener(ListenerGroup lg)
	{
		lg.POSListener = this;
	}

	@Override
	protected Event newBlankEvent()
	{
		return new POSEvent();
	}

	@Override
	protected String getRowText(Event e)
	{
		if (!(e instanceof POSEvent))
			return "";
		POSEvent event = (POSEvent) e;
		String text = sdf.format(event.TimeInUTC);
		if (event.infoString != null && event.infoString.length() > 0)
			text += " " + event.infoString;
		else if (event.description != null && event.description.length() > 0)
			text += " " + event.description;
		else if (event.EventString != 0)
			text += " " + context.getString(event.EventString);
		return text;
	}
}
