package acti.data.struct;

/**
 * What the logged-in user may do with an extended device. Everything is denied until the user
 * config grants it.
 */
public class ExtendedDevicePermission {
	public boolean Live = false;
	public boolean Playback = false;
	public boolean Setup = false;
}
