package acti.data.struct;

import java.util.HashMap;

/**
 * A Google-map cell of a view. In Tracking mode it follows its tracking target. It also keeps the
 * event filters of the devices opened from it, by device key.
 */
public class GoogleMapView extends Element {
	private GoogleMapMode googleMapMode;
	private Element trackingTarget;
	private HashMap<String, Filter> filterList;

	public GoogleMapView() {
		structType = StructType.GoogleMap;
		filterList = new HashMap<String, Filter>();
	}

	public void setGoogleMapMode(GoogleMapMode googleMapMode) {
		this.googleMapMode = googleMapMode;
	}

	public GoogleMapMode getGoogleMapMode() {
		return googleMapMode;
	}

	public void setTrackingTarget(Element trackingTarget) {
		this.trackingTarget = trackingTarget;
	}

	public Element getTrackingTarget() {
		return trackingTarget;
	}

	public void putFilter(String key, Filter filter) {
		filterList.put(key, filter);
	}

	public HashMap<String, Filter> getFilterList() {
		return filterList;
	}
}
