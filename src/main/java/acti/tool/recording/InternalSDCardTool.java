package acti.tool.recording;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the phone's internal storage.
 */
public class InternalSDCardTool {

	/**
	 * Free bytes over total bytes of the internal storage, 0 to 1 (0 when it cannot be read).
	 */
	public double getAvailableInternalMemoryRate() {
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long total = stat.getTotalBytes();
			if (total <= 0) {
				return 0;
			}
			return (double) stat.getAvailableBytes() / total;
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
