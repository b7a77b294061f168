package acti.data.struct;

/**
 * An input port of a network DIO device.
 */
public class DI extends Item {
	private String port;

	public DI() {
		this.itemType = ItemType.DI;
		this.filter = new Filter(this);
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}
}
