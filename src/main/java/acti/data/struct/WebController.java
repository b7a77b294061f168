package acti.data.struct;

/**
 * A web page cell of a view.
 */
public class WebController extends Element {
	public WebController() {
		structType = StructType.WebController;
	}
}
