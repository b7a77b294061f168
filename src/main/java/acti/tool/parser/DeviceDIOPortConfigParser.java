package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads a camera's DIO port directions. Each line carries a quoted "PIN,TYPE" pair, for example
 * DIO_PORT_CONFIG='1,DI' or DIO_PORT_CONFIG='2,DO'; the result maps the pin to "DI" or "DO".
 */
public class DeviceDIOPortConfigParser {

	private HashMap<String, String> result;

	/**
	 * Returns 1 on success, 0 when a line contains "ERROR" (the camera has no DIO port setting),
	 * and -1 on any exception.
	 */
	public int parse(InputStream inputStream) {
		try {
			this.result = new HashMap<String, String>();
			BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
			String temp;
			while ((temp = bf.readLine()) != null) {
				if (temp.contains("ERROR")) {
					inputStream.close();
					return 0;
				}
				// Lines without a quoted pair, such as blank lines, carry no port.
				if (temp.indexOf("'") == temp.lastIndexOf("'"))
					continue;
				temp = temp.substring(temp.indexOf("'") + 1, temp.lastIndexOf("'"));
				String[] param = temp.split(",");
				result.put(param[0].trim(), param[1].trim().toUpperCase());
			}
			inputStream.close();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	public HashMap<String, String> getResult() {
		return this.result;
	}
}
