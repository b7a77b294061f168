/*
 * Callback that delivers the received list of plate Event objects.
 */
package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface PlateListener {

	void onPlateEventReceived(ArrayList<Event> playBackBarControllerPlateEvent);

}
