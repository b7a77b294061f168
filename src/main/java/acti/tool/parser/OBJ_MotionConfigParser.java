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
 * Reads a camera's object motion regions: OBJ_MOTION_REGION1='x1,y1,x2,y2,x3,y3,...' gives a
 * polygon in image pixels, and OBJ_MOTION_ENABLE1='1' or '0' its state. The regions replace the
 * device's motion list, in reply order. A null id targets device "0".
 */
public class OBJ_MotionConfigParser {

	private static final String REGION = "OBJ_MOTION_REGION";
	private static final String ENABLE = "OBJ_MOTION_ENABLE";

	private String id;

	public OBJ_MotionConfigParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns false when a line contains "ERROR", when no region line was read (the camera has no
	 * object motion), or on any exception.
	 */
	public boolean parse(InputStream in) {
		try {
			ArrayList<ArrayList<Point>> regions = new ArrayList<ArrayList<Point>>();
			HashMap<String, Boolean> enables = new HashMap<String, Boolean>();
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
					regions.add(toPolygon(value));
				} else if (key.startsWith(ENABLE)) {
					enables.put(key.substring(ENABLE.length()), value.equals("1"));
				}
			}
			in.close();
			if (regions.isEmpty()) {
				return false;
			}
			Device device = DataManager.getInstance().getDevice(id);
			device.setMotionList(regions);
			device.setMotionEnableList(enables);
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

	/**
	 * "10,20,30,40,50,60" gives the points (10,20), (30,40), (50,60). An odd count throws.
	 */
	private ArrayList<Point> toPolygon(String value) {
		String[] v = value.split(",");
		if (v.length % 2 != 0) {
			throw new IllegalArgumentException(value);
		}
		ArrayList<Point> points = new ArrayList<Point>();
		for (int i = 0; i < v.length; i += 2) {
			points.add(new Point(Integer.parseInt(v[i].trim()), Integer.parseInt(v[i + 1].trim())));
		}
		return points;
	}
}
