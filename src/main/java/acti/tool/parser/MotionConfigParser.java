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
 * Reads a camera's motion regions: MOTION_REGION1='left,top,right,bottom' in image pixels and
 * MOTION_ENABLE1='1' or '0'. Each region is added to the device's motion list as its four corners,
 * in reply order (a video server's channels are asked one after another and add up). A null id
 * targets device "0".
 */
public class MotionConfigParser {

	private static final String REGION = "MOTION_REGION";
	private static final String ENABLE = "MOTION_ENABLE";

	private String id;

	public MotionConfigParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns false when a line contains "ERROR" or on any exception, such as a region without
	 * four numbers.
	 */
	public boolean parse(InputStream in) {
		try {
			Device device = DataManager.getInstance().getDevice(id);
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
					String[] v = value.split(",");
					int left = Integer.parseInt(v[0].trim());
					int top = Integer.parseInt(v[1].trim());
					int right = Integer.parseInt(v[2].trim());
					int bottom = Integer.parseInt(v[3].trim());
					ArrayList<Point> points = new ArrayList<Point>();
					points.add(new Point(left, top));
					points.add(new Point(right, top));
					points.add(new Point(right, bottom));
					points.add(new Point(left, bottom));
					regions.add(points);
				} else if (key.startsWith(ENABLE)) {
					enables.put(key.substring(ENABLE.length()), value.equals("1"));
				}
			}
			in.close();
			for (int i = 0; i < regions.size(); i++) {
				device.addMotion(regions.get(i));
			}
			if (!enables.isEmpty()) {
				device.setMotionEnableList(enables);
			}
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
