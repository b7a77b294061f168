/*
 * Callback that delivers per-key SourceGPS lists for a URL, together with the start and end filter
 * times.
 */
package acti.tool.listener;

import acti.data.struct.SourceGPS;

import java.util.ArrayList;
import java.util.HashMap;

public interface GoogleMapSourceGPSListener {
	public void onGoogleMapSourceGPSReceived(String url, HashMap<String, ArrayList<SourceGPS>> sourceGPS,long startFilterTime, long endFilterTime);
}
