/*
 * Record for one site entry, extending Bean: name, login host, port and credentials, GPS position
 * and mode, protocol and SSL flags, and topic and user-group maps. gpsMode starts as Auto and
 * isPushVideoRegistration as 0, while both HashMaps start null.
 */
package acti.data.struct;

import com.zendeza.data.Bean;

import java.util.HashMap;

public class SitesListData extends Bean {
	public String name;
	public String uri;
	public String type_id;
	public String LoginHost;
	public String LoginPort;  
	public double latitude;
	public double longitude;
	public GPSAttribute.GPSMode gpsMode = GPSAttribute.GPSMode.Auto;
	public String LoginAccount;
	public String LoginPassword;
	public String SITE_ID; 
	public boolean isOldPushVideoServer;
	public String TimeoutValue;
	public byte isPushVideoRegistration = 0;
	public String isLocal;	
	public byte protocol;
	public boolean isSSL;
	public HashMap<String,String> topicList;
	public HashMap<String,String> userGroupID;
	public String userID;	
	public String SubscriptionArn;
	public boolean bHasSNS;
	public boolean isReceived;
	public String Authorization;
}
