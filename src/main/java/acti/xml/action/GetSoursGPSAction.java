package acti.xml.action;

import acti.data.struct.Event;
import acti.tool.parser.SourseGPSParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches one window of GPS track data for a map source. Success gets a map with googlemapKey,
 * gpsData, totalCurrentIndex, totalCurrentPostionState, startTime and endTime; failure gets the
 * source key.
 */
public class GetSoursGPSAction extends Action {

	private String sourceKey;
	private long startTime;
	private long endTime;
	private long lastCurrentTime;
	private long rangeTime;

	public GetSoursGPSAction() {
		super();
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setLastCurrentTime(long lastCurrentTime) {
		this.lastCurrentTime = lastCurrentTime;
	}

	public void setRangeTime(long rangeTime) {
		this.rangeTime = rangeTime;
	}

	@Override
	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void run() {
		HashMap<String, ArrayList<Event>> gpsData = null;
		SourseGPSParser parser = new SourseGPSParser();
		try {
			request = addAuthHeader(request);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				parser.setMapKey(sourceKey);
				parser.setIsLive(false);
				parser.setRangeTime(rangeTime);
				parser.setlastCurrent(lastCurrentTime);
				gpsData = parser.parse(response.getEntity().getContent());
			}
		} catch (Exception e) {
			gpsData = null;
		}

		client.getConnectionManager().shutdown();
		isRuning = false;

		synchronized (listenerLock) {
			if (listener != null) {
				if (gpsData != null) {
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("googlemapKey", sourceKey);
					result.put("gpsData", gpsData);
					result.put("totalCurrentIndex", parser.getTotalCurrentIndex());
					result.put("totalCurrentPostionState", parser.getTotalCurrentPostionState());
					result.put("startTime", startTime);
					result.put("endTime", endTime);
					listener.onFinished(XmlHandler.XmlType.GetSourceGPS, true, result);
				} else {
					listener.onFinished(XmlHandler.XmlType.GetSourceGPS, false, sourceKey);
				}
			}
		}
	}
}
