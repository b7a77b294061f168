package acti.data.struct;

/**
 * A station (entry or exit lane) of a car park.
 */
public class Station extends Item {
	private String stationID;

	public Station() {
		this.itemType = ItemType.Station;
		this.filter = new Filter(this);
	}

	public void setStationID(String stationID) {
		this.stationID = stationID;
	}

	public String getStationID() {
		return stationID;
	}
}
