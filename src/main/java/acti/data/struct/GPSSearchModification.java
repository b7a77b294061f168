package acti.data.struct;

/**
 * A position correction stored on the server for a GPS source: the corrected position, the
 * position state ("MS" opens a corrected span, "ME" closes it), the event code and the source
 * type.
 */
public class GPSSearchModification extends Event {
	public double Latitude;
	public double Lonitude;
	public String PostionState;
	public String code;
	public String srcType;
}
