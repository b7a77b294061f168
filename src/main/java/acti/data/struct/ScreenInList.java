package acti.data.struct;

/**
 * One screen of a TV wall: its layout and its place on the wall, as fractions of the wall.
 */
public class ScreenInList {
	public String id;
	public String layoutproto;
	public float leftInScreen;
	public float topInScreen;
	public float rightInScreen;
	public float bottomInScreen;
	public String screenName;
	public int screenNumber;
}
