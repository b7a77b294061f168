package acti.data.struct;

import acti.xml.action.XmlHandler;

import java.util.ArrayList;

/**
 * State of one search direction (after or before the search time): one request handler per
 * server, whether it runs, how many servers answered, the nearest event time found (0 for none)
 * and the events gathered.
 */
public class SearchTool {
	public XmlHandler[] xmlHandler;
	public boolean isRunning = false;
	public int serverCount = 0;
	public long nearTime = 0;
	public ArrayList<Event> data = new ArrayList<Event>();
}
