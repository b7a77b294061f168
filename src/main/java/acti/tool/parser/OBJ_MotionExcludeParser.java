package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a camera's object motion exclude regions: OBJ_MOTION_EXCLUDE1='x1,y1,x2,y2,x3,y3,...'
 * gives a polygon in image pixels. Each region is stored in the device's named region list under
 * "EXCLUDE" plus its number, e.g. "EXCLUDE1". A reply without regions, or a region with an empty
 * value, is valid and gives no points. A null id targets device "0".
 */
public class OBJ_MotionExcludeParser {

	private static final String REGION = "OBJ_MOTION_EXCLUDE";

	private String id;

	public OBJ_MotionExcludeParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns false when a line contains "ERROR" or on any exception.
	 */
	public boolean parse(InputStream in) {
		try {
			HashMap<String, ArrayList<Point>> regions = new HashMap<String, ArrayList<Point>>();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) {
					return false;
				}
				int index = line.indexOf("=");
				if (index == -1) {
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim().replace("'", "");
				if (key.startsWith(REGION)) {
					String[] v = value.isEmpty() ? new String[0] : value.split(",");
					if (v.length % 2 != 0) {
						return false;
					}
					ArrayList<Point> points = new ArrayList<Point>();
					for (int i = 0; i < v.length; i += 2) {
						points.add(new Point(Integer.parseInt(v[i].trim()), Integer.parseInt(v[i + 1].trim())));
					}
					regions.put("EXCLUDE" + key.substring(REGION.length()), points);
				}
			}
			in.close();
			Device device = DataManager.getInstance().getDevice(id);
			HashMap<String, ArrayList<Point>> ivsList = device.getIVSList();
			if (ivsList == null) {
				ivsList = new HashMap<String, ArrayList<Point>>();
				device.setIVSList(ivsList);
			}
			ivsList.putAll(regions);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
