/*
 * An Event subtype that carries one live message's values as public strings, flags and a map
 * position. GoogleMap keeps these in its live and notification lists.
 */
package acti.data.struct;

import com.google.android.gms.maps.model.LatLng;

public class LiveMessageEvent extends Event
{
	/**
	 * An id of "Notification" makes GoogleMap's general and per-item clears keep the event.
	 */
	public String id;
	public String status;
	public String value;
	public String io;
	public String port;
	public String uid;
	public String name;
	/**
	 * GoogleMap.hasDeniedEvent compares this against "1102".
	 */
	public String code;
	/**
	 * GoogleMap replaces and removes events by this key: by equality for live events and by
	 * substring for notifications.
	 */
	public String eventKey;
	public String unit;
	public String temperature;
	public String active;
	public LatLng lng;
	public boolean GPSStatus;
	public String SubjectName;
	public String SubjectNumber;	
	public String confidence;
	public boolean isMyNotification;
	public String licensePlateNumber;
	public String interFace;
	public String cardNumber;
	public String cashierID;
	public String invoiceNumber;
	public String identify;
	public String memberNum;
	public String memberName;
	public String stationId;
	public String subItemName;
	public String sender;
	public String sourceId;
	public String eventName;	
}
