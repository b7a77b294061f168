/*
 * Carries event search inputs and has no behavior of its own: fragment manager, layout flag,
 * container view, selected devices and event checkboxes, a search time, and optional POS and RFID
 * criteria. The static EventSettingsPage and DeviceSettingsPage hold page numbers 0 and 1, next to
 * the mCurrentPage field.
 */
package acti.data.struct;

import android.app.FragmentManager;

import java.util.ArrayList;

public class EventSearchParameter {

	public static int EventSettingsPage = 0;
	public static int DeviceSettingsPage = 1;

	public FragmentManager fm;
	public int searchType;
	public boolean isLargeLayout;
	public ArrayList<String> deviceList;
	public ArrayList<String> RFIDDeviceList;
	public ArrayList<String> extenedDeviceList;
	public ArrayList<Group> isExtendedDeviceCheck;
	public boolean[] isDeviceCheck;
	public boolean[] isEventCheck;
	public String extendedDeviceName;
	public String deviceId;
	public String itemId;
	public String itemName;
	public int containerViewId;
	public long searchTime;
	// parameter for pos device
	public String keyword;
	public String invoice;
	public String stationId;
	public String cashier;
	public String grandTotalLeft;
	public String grandTotalRight;
	// paramet for RFID
	public String creator;
	public String tag;
	public String content;
	public String confidence;
	public int mCurrentPage;
	
	public EventSearchParameter() {

	}
}
