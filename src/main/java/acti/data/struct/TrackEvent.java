package acti.data.struct;

/**
 * A span on the time track (recording, motion or digital input), in seconds, with the stream it
 * belongs to.
 */
public class TrackEvent extends Event {
	public enum EventType {
		Recording,
		MD,
		DI,
	}

	public EventType eventType;
	public long startTime;
	public long endTime;
	public String stream;
}
