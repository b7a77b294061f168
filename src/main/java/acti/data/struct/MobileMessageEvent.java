package acti.data.struct;

/**
 * A live event about a phone pushing video: its device id, whether the event is "on", and its
 * position as decimal strings.
 */
public class MobileMessageEvent extends Event {
	public String deviceID;
	public String eventActive;
	public String Latitude;
	public String Longitude;
}
