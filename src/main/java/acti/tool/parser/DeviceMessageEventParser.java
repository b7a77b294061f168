package acti.tool.parser;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads a server's event message stream one line at a time. The stream is multipart text whose
 * parts hold lines such as &lt;Message Time="s.frac"&gt;, &lt;Event id="..." src="..." .../&gt;
 * and &lt;/Message&gt;; the screens that listen interpret each line themselves.
 */
public class DeviceMessageEventParser {

	/**
	 * Returns the next non-empty line; "lossConnect" when the stream has ended; null when reading
	 * failed. Both of the latter make the caller send its request again.
	 */
	public String parse(BufferedReader reader) {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					return line;
				}
			}
			return "lossConnect";
		} catch (IOException e) {
			return null;
		}
	}
}
