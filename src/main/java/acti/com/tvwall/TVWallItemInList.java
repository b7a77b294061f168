package acti.com.tvwall;

/**
 * One row of the TV wall list: the wall's id and name, whether live video may be sent to it, and
 * its index among all walls.
 */
public class TVWallItemInList {
	public String id;
	public String name;
	public boolean live;
	public int indexInTotal;

	@Override
	public String toString() {
		return name;
	}
}
