package acti.data.struct;

/**
 * One corner of a motion or IVS region, in the camera image's pixels.
 */
public class Point {

	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
