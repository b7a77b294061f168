package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Preset;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a camera's PTZ preset list. Each line carries a quoted "NUMBER,NAME" pair, for example
 * PTZ_PRESET='1,Entrance'; a preset with an empty name is not set and is skipped. The presets
 * replace the device's list. A null id targets device "0".
 */
public class PTZPresetConfigParser {

	private String id;

	public PTZPresetConfigParser(String id) {
		this.id = (id == null) ? "0" : id;
	}

	/**
	 * Returns false when a line contains "ERROR" or on any exception.
	 */
	public boolean parse(InputStream in) {
		try {
			Device device = DataManager.getInstance().getDevice(id);
			List<Preset> presets = new ArrayList<Preset>();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) {
					return false;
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
					continue;
				}
				Preset preset = new Preset();
				preset.id = Integer.parseInt(value.substring(0, comma).trim());
				preset.Name = name;
				presets.add(preset);
			}
			if (device.getPTZPresets() != null) {
				device.getPTZPresets().clear();
			}
			for (Preset p : presets) {
				device.addPTZPreset(p);
			}
			in.close();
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
