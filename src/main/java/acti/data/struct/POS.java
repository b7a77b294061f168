/*
 * Describes one POS station element: its linked devices, permission, station id, mode, font style
 * and display mode, each reached through a plain getter and setter. The constructor sets the
 * defaults every new POS starts with.
 */
package acti.data.struct;

import java.util.ArrayList;

public class POS extends Element {
	protected ArrayList<LinkedDevice> LinkedDevices;
    protected POSPermission POSPermission;
	protected String StationID;
	protected String mode;
	protected FontStyle fontStyle;
	//Display Mode
    protected DisplayMode displaymode;

    /**
     * Starts with an empty uid, an empty linked-device list and both displaymode and the inherited
     * DefaultDisplayMode set to Event. The Filter is handed this object while station id, mode and
     * font style are still null.
     */
    public POS() {
		this.uid = "";
		this.LinkedDevices = new ArrayList();
		this.structType = Element.StructType.POS;
		this.filter = new Filter(this);
        this.displaymode = DisplayMode.Event;
        this.DefaultDisplayMode = DisplayMode.Event;
	}

	/**
	 * Stores the caller's list itself rather than a copy, and accepts null, which replaces the
	 * empty default list.
	 */
	public void setLinkedDevices(ArrayList<LinkedDevice> linkedDevices) {
		this.LinkedDevices = linkedDevices;
	}

	public ArrayList<LinkedDevice> getLinkedDevices() {
		return this.LinkedDevices;
	}

    public void setFontStyle(FontStyle fontStyle){
        this.fontStyle = fontStyle;
    }

    public FontStyle getFontStyle(){
        return fontStyle;
    }

    public DisplayMode getDisplayMode(){
        return displaymode;
    }

    public void setDisplayMode(DisplayMode displaymode){
        this.displaymode = displaymode;
    }

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return this.mode;
	}

	public void setStationId(String stationID) {
		this.StationID = stationID;
	}

	public String getStationID() {
		return this.StationID;
	}

    public void setPOSPermission(POSPermission posPermission) {
        this.POSPermission = posPermission;
    }

    public POSPermission getPOSPermission() {
        return this.POSPermission;
    }
}
