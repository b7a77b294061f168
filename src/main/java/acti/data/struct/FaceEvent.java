/*
 * Extends Event with face-recognition fields and maps an event code to a string resource id.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

public class FaceEvent extends Event {
	public String code;
	public String type;
	public String SubjectNumber;
	public String SubjectName;
	public String Confidence;
	public int EventString;

	/**
	 * Matches the code as an exact string; for example "103" gives the face-identified text. Any
	 * unlisted code leaves EventString at 0. code must be non-null.
	 */
	public void setEventString(String code) {
		if (code.equals("100"))
			EventString = R.string.face_detection_search_result;
		else if (code.equals("103"))
			EventString = R.string.face_identified_search_result;
		else if (code.equals("102"))
			EventString = R.string.face_unidentified_search_result;
		else if (code.equals("4"))
			EventString = R.string.network_recovery;
		else if (code.equals("5"))
			EventString = R.string.network_loss;
		else
			EventString = 0;
	}
}
