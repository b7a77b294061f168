package acti.data.struct;

/**
 * A PTZ preset: its number on cameras and servers, or its token on ONVIF devices.
 */
public class Preset {
	public int id;
	public String Name;
	public String Token;
}
