package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface CarParkListener {
	void onCarParkEventReceived(ArrayList<Event> events);
}
