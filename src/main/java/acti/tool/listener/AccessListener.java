package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface AccessListener {
	void onAccessListenerEventReceived(ArrayList<Event> events);
}
