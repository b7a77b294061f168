package acti.data.struct;

/**
 * A card reader of a door, known by its site and interface.
 */
public class Reader extends Item {
	private String site;
	private String readerInterface;

	public Reader() {
		this.itemType = ItemType.Reader;
		this.filter = new Filter(this);
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getSite() {
		return site;
	}

	public void setInterface(String readerInterface) {
		this.readerInterface = readerInterface;
	}

	public String getInterface() {
		return readerInterface;
	}
}
