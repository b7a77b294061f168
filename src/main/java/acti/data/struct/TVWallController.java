package acti.data.struct;

/**
 * A TV-wall controller cell of a view.
 */
public class TVWallController extends Element {
	public TVWallController() {
		structType = StructType.TVWallController;
	}
}
