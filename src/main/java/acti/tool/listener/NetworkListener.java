/*
 * Callback that delivers the list of Event objects received for network DIO.
 */
package acti.tool.listener;

import acti.data.struct.Event;

import java.util.ArrayList;

public interface NetworkListener {
	public void onNetworkDIOReceived(ArrayList<Event> events);
}
