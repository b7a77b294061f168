package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for a recorder's recorded GPS positions ({@code /Media/GPS/Track?starttime=&endtime=},
 * times in ms): the device's events of kind {@code gpstrack} in that window (camera {@code cam},
 * extra {@code lat}, {@code lon}, and optionally {@code ns}, {@code ew}, {@code state}
 * (default A); {@code code} 105 for decimal degrees, 101 for NMEA), one multipart body of
 * {@code <Event src srctype="Camera" code time="sec.ms">} blocks. Its GPS modifications
 * ({@code /Media/System/GPSModifications}) are those of its events whose state is MS or ME (a
 * hand-set position's start and end), at any time.
 */
final class GpsTrack {

	private GpsTrack() {
	}

	static List<String> lines(World.Device dev, Req req) {
		long start = req.longParam("starttime", 0);
		long end = req.longParam("endtime", Long.MAX_VALUE - 1);
		return lines(dev, start, end, false);
	}

	static List<String> modifications(World.Device dev) {
		return lines(dev, 0, Long.MAX_VALUE - 1, true);
	}

	private static List<String> lines(World.Device dev, long start, long end, boolean modified) {
		List<String> l = new ArrayList<>();
		for (World.Ev e : dev.world.events(dev, start, end + 1)) {
			if (!e.kind.equals("gpstrack") || modified && !e.extra.getOrDefault("state", "A").matches("MS|ME")) {
				continue;
			}
			l.add(String.format(Locale.ROOT, "<Event src=\"%s\" srctype=\"Camera\" code=\"%s\" time=\"%d.%03d\">", e.cam,
					e.code == null ? "105" : e.code, e.time / 1000, e.time % 1000));
			l.add("<PositionState>" + e.extra.getOrDefault("state", "A") + "</PositionState>");
			l.add("<Latitude>" + e.extra.get("lat") + "</Latitude>");
			l.add("<NorthOrSouth>" + e.extra.getOrDefault("ns", "N") + "</NorthOrSouth>");
			l.add("<Longitude>" + e.extra.get("lon") + "</Longitude>");
			l.add("<EastOrWest>" + e.extra.getOrDefault("ew", "E") + "</EastOrWest>");
			l.add("</Event>");
		}
		return l;
	}
}
