package acti.com.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helpers of the ZNR requests: logging through android.util.Log and reading JSON bodies.
 */
public class ZnrUtil {

	public static void Log(String tag, String message) {
		android.util.Log.d(tag, String.valueOf(message));
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it. A read error returns what was read so
	 * far; a null stream gives "".
	 */
	public static String getStringFromInputStream(InputStream inputStream) {
		if (inputStream == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			Log("ZnrUtil", "getStringFromInputStream: " + e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}
}
