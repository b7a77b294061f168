package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a camera's clock from its "key=value" reply. The line TIME_UTC=1700000000 gives the
 * device time in seconds since the epoch; a line containing "ERROR" is a refusal.
 */
public class DeviceCurrentTimeParser {

	private long currentTime = 0;

	/**
	 * Returns true when a TIME_UTC line was read. currentTime keeps its last value (0 before the
	 * first success) otherwise.
	 */
	public boolean parse(InputStream in) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			boolean found = false;
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) {
					found = false;
					break;
				}
				int index = line.indexOf("=");
				if (index != -1 && line.substring(0, index).trim().equals("TIME_UTC")) {
					String value = line.substring(index + 1).trim().replace("'", "");
					currentTime = Long.parseLong(value);
					found = true;
				}
			}
			in.close();
			return found;
		} catch (Exception e) {
			return false;
		}
	}

	public long getCurrentTime() {
		return currentTime;
	}
}
