package acti.data.struct;

/**
 * A phone registered on the server as a mobile device.
 */
public class Mobile extends Element {
	public Mobile() {
		structType = StructType.Mobile;
	}
}
