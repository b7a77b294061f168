package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

/**
 * A car park event: code, type, station, plate number and description. EventString is the
 * string resource of the code, set by setEventString.
 */
public class ParkEvent extends Event {
	public String code;
	public String type;
	public String station;
	public String number;
	public String description;
	public int EventString;

	/**
	 * Codes as the search result icons read them: 101 IU detection, 201 fire engine, 300
	 * intercom, 301 gate opened manually, 302 gate opened remotely, 400 stop, 500 tailgate, 4/5
	 * network recovery/loss. Unknown codes give 0; a null code throws.
	 */
	public void setEventString(String code) {
		if (code.equals("101"))
			EventString = R.string.park_iu_detection;
		else if (code.equals("201"))
			EventString = R.string.park_fire_engine;
		else if (code.equals("300"))
			EventString = R.string.park_intercom;
		else if (code.equals("301"))
			EventString = R.string.park_open_gate_manually;
		else if (code.equals("302"))
			EventString = R.string.park_open_gate_remotely;
		else if (code.equals("400"))
			EventString = R.string.park_stop;
		else if (code.equals("500"))
			EventString = R.string.park_tailgate;
		else if (code.equals("4"))
			EventString = R.string.network_recovery;
		else if (code.equals("5"))
			EventString = R.string.network_loss;
		else
			EventString = 0;
	}
}
