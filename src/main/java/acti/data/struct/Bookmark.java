package acti.data.struct;

/**
 * A bookmark of a recording: name, creator (and the creator's source), description, start and
 * end in ms as text ("0" for none). timeToPiexl and left/top/right/bottom hold where the time
 * panel drew its mark, for hit tests.
 */
public class Bookmark extends Event {
	public String name;
	public String creator;
	public String creator_src;
	public String description;
	public String bookmarkstarttime;
	public String bookmarkendtime;
	public float timeToPiexl;
	public float left;
	public float top;
	public float right;
	public float bottom;
}
