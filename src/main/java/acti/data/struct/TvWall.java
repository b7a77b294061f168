package acti.data.struct;

/**
 * A TV wall of the server; live is 1 when the user may send live video to it.
 */
public class TvWall {
	public String id;
	public int live;
	public String Name;
}
