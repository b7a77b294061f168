package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a camera's position from its "key=value" reply: LATITUDE=25.03 and LONGITUDE=121.56, in
 * decimal degrees. A line containing "ERROR" is a refusal.
 */
public class DeviceLocationParser {

	private double[] latLng;

	/**
	 * Returns true only when both coordinates were read as numbers.
	 */
	public boolean parse(InputStream in) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			String latitude = null, longitude = null;
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) {
					in.close();
					return false;
				}
				int index = line.indexOf("=");
				if (index == -1) {
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim().replace("'", "");
				if (key.equals("LATITUDE")) {
					latitude = value;
				} else if (key.equals("LONGITUDE")) {
					longitude = value;
				}
			}
			in.close();
			if (latitude == null || longitude == null) {
				return false;
			}
			latLng = new double[] { Double.parseDouble(latitude), Double.parseDouble(longitude) };
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Index 0 is the latitude and index 1 the longitude; null until a parse succeeds.
	 */
	public double[] getLatLng() {
		return latLng;
	}
}
