package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a camera's service ports from "key=value" lines: VIDEO_PORT, CONTROL_PORT and RTSP_PORT.
 * A null id targets device "0", which is made when missing.
 */
public class PortParser {

	private String id;

	public PortParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns false when a line contains "ERROR", when no port line was read, or on any
	 * exception.
	 */
	public boolean parse(InputStream in) {
		try {
			Device device;
			synchronized (DataManager.getInstance().getDeviceConfig()) {
				device = DataManager.getInstance().getDevice(id);
				if (device == null && id.equals("0")) {
					device = new Device();
					device.setId("0");
					DataManager.getInstance().getDeviceConfig().put("0", device);
				}
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			boolean found = false;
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
				if (key.equals("VIDEO_PORT")) {
					device.setVideoPort(value);
					found = true;
				} else if (key.equals("CONTROL_PORT")) {
					device.setControlPort(value);
					found = true;
				} else if (key.equals("RTSP_PORT")) {
					device.setRTSPPort(value);
					found = true;
				}
			}
			in.close();
			return found;
		} catch (Exception e) {
			return false;
		}
	}
}
