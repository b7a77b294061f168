package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads one page of a camera's preset tours: the reply to tour index N carries a quoted
 * "N,NAME" pair, for example PTZ_TOUR='1,Lobby round'. A tour with an empty name, a reply
 * without a tour line, or an "ERROR" line means there are no more tours. A null id targets
 * device "0".
 */
public class DevicePresetTourParser {

	private String id;

	public DevicePresetTourParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns true when a tour was added, so the next index should be asked for.
	 */
	public boolean parse(InputStream in) {
		try {
			Device device = DataManager.getInstance().getDevice(id);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			Device.Tour tour = null;
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) {
					break;
				}
				if (line.indexOf("'") == -1) {
					continue;
				}
				String value = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
				int comma = value.indexOf(",");
				if (comma == -1) {
					continue;
				}
				String name = value.substring(comma + 1).trim();
				if (name.equals("")) {
					break;
				}
				tour = new Device.Tour();
				tour.id = value.substring(0, comma).trim();
				tour.Name = name;
				break;
			}
			in.close();
			if (tour == null) {
				return false;
			}
			// The first index starts the list again; entry 0 is the "Stop" tour.
			if (tour.id.equals("1") && device.getPresetTours() != null) {
				while (device.getPresetTours().size() > 1) {
					device.getPresetTours().remove(device.getPresetTours().size() - 1);
				}
			}
			device.addPresetTour(tour);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
