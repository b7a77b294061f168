/*
 * Plate event that turns a numeric status code into an Android string resource id.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

public class PlateEvent extends Event{
    public int EventString;
    public String licensePlateNumber;
    public String type;
    public String code;
    public String createdatetime;
    public String confidence;

    /**
     * Maps "100" to "103", "4" and "5" to R.string ids; any other code leaves EventString at 0,
     * and a null code throws NullPointerException. The result is a resource id, not display text.
     */
    public void setEventString(String re){
        int m_EventString = 0;
        if (re.equals("100")){
            m_EventString = R.string.detection;
        }
        if (re.equals("101")){
            m_EventString = R.string.recognized;
        }
        if (re.equals("102")){
            m_EventString = R.string.unidentified;
        }
        if (re.equals("103")){
            m_EventString = R.string.identified;
        }
        if (re.equals("4")){
            m_EventString = R.string.network_recovery;
        }else if (re.equals("5")){
            m_EventString = R.string.network_loss;
        }
        this.EventString = m_EventString;
    }

}
