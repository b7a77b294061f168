package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface POSListener {
	void onPOSEventReceived(ArrayList<Event> events);
}
