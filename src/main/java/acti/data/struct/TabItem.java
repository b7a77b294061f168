/*
 * Tab entry pairing a device type with a sequence number; sorting uses only the sequence, while
 * the label and equality depend only on the type.
 */
package acti.data.struct;

public class TabItem implements Comparable<TabItem> {	
	public enum TabItemDeviceType {
        Camera,
		AccessControl,
		NetworkDIO,
		Pos,
		Park,
		LicensePlate,
        View,
	}
	
	private TabItemDeviceType mTabItemDeviceType;
	private int sequence;
	
	public void setTabItemDeviceType(TabItemDeviceType type) {
		mTabItemDeviceType = type;
	}
	
	public TabItemDeviceType getTabItemDeviceType() {
		return mTabItemDeviceType;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public int getSequence() {
		return sequence;
	}	
	
	/**
	 * View and any unlisted type fall to "Camera". A null type throws NullPointerException from
	 * the switch, so set the type before calling this or equals.
	 */
	public String toString() {
		String text = "Camera";
		switch(mTabItemDeviceType) {
		case Camera:
			text = "Camera";
			break;
		case AccessControl:
			text = "Access Control";
			break;
		case NetworkDIO:
			text = "Network DIO";
			break;
		case Pos:
			text = "POS";
			break;
		case Park:
			text = "Park";
			break;
		case LicensePlate:
			text = "Plate";
			break;
		case View:
		default:
			text = "Camera";
			break;
		}
		return text;
	}
	
	@Override 
	public boolean equals(Object o) {
		if (o instanceof TabItem) {
			TabItem item = (TabItem) o;
			return toString().equals(item.toString()); 
		}
		return super.equals(o);				
	}
	
	@Override
    public int compareTo(TabItem another) {
        return getSequence()-another.getSequence();
    }
}
