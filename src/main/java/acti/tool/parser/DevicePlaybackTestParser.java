package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the reply to a camera's playback query. Any answer other than an "ERROR" line means the
 * camera can play back its recordings; an "ERROR" line means it cannot, and the device loses its
 * playback right. A null id targets device "0".
 */
public class DevicePlaybackTestParser {

	private String id;

	public DevicePlaybackTestParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns 1 when playback is supported, 0 when the camera refused, and -1 on any exception.
	 */
	public int parse(InputStream in) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			boolean supported = true;
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) {
					supported = false;
					break;
				}
			}
			in.close();
			if (!supported) {
				Device device = DataManager.getInstance().getDevice(id);
				if (device != null && device.getDevicePermission() != null) {
					device.getDevicePermission().setPlayback(false);
				}
				return 0;
			}
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}
}
