package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

/**
 * An access control (door) event: code and type, the reader's site and interface, the card and
 * member data, and free text. EventString is the string resource of the code, set by
 * setEventString.
 */
public class AccessEvent extends Event {
	public String code;
	public String type;
	public String createdatetime;
	public String site;
	public String access_interface;
	public String address;
	public String description;
	public String IDNumber;
	public String CardNumber;
	public String memberNum;
	public String memberName;
	public int EventString;

	/**
	 * Codes as the search result icons read them: 1101 allowed, 1102/1103 denied, 1104 unknown
	 * card, 1105 egress, 1106 duress, 1107 denied by time zone, 1108 card expired, 1200 alarm,
	 * 1202 armed, 1203 disarmed, 1002 start, 1003 stop, 1004/4 network recovery, 1005/5 network
	 * loss, 2000 interface status. Unknown codes give 0; a null code throws.
	 */
	public void setEventString(String code) {
		if (code.equals("1101"))
			EventString = R.string.access_allowed;
		else if (code.equals("1102") || code.equals("1103"))
			EventString = R.string.access_denied;
		else if (code.equals("1104"))
			EventString = R.string.access_unknown;
		else if (code.equals("1105"))
			EventString = R.string.access_egress;
		else if (code.equals("1106"))
			EventString = R.string.access_duress;
		else if (code.equals("1107"))
			EventString = R.string.access_denied_timezone;
		else if (code.equals("1108"))
			EventString = R.string.access_expiration;
		else if (code.equals("1200"))
			EventString = R.string.access_alarm;
		else if (code.equals("1202"))
			EventString = R.string.access_arm;
		else if (code.equals("1203"))
			EventString = R.string.access_disarm;
		else if (code.equals("1002"))
			EventString = R.string.access_start;
		else if (code.equals("1003"))
			EventString = R.string.access_stop;
		else if (code.equals("1004") || code.equals("4"))
			EventString = R.string.network_recovery;
		else if (code.equals("1005") || code.equals("5"))
			EventString = R.string.network_loss;
		else if (code.equals("2000"))
			EventString = R.string.access_interface_status;
		else
			EventString = 0;
	}
}
