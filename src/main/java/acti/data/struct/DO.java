package acti.data.struct;

/**
 * An output port of a network DIO device.
 */
public class DO extends Item {
	private String port;

	public DO() {
		this.itemType = ItemType.DO;
		this.filter = new Filter(this);
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}
}
