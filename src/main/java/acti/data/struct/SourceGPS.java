package acti.data.struct;

/**
 * One GPS fix of a moving source, as read for track playback: position, hemisphere letters for
 * NMEA input, position state ("A" for a valid fix), event code and source type.
 * isCurrentPlaceMarker and CurrentPostionState mark the fix shown as the current place.
 */
public class SourceGPS extends Event {
	public double Latitude;
	public double Lonitude;
	public String PostionState;
	public String NorthOrSouth;
	public String EastOrWest;
	public String code;
	public String srcType;
	public boolean isCurrentPlaceMarker = false;
	public String CurrentPostionState;
}
