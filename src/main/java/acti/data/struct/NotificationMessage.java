/*
 * Carries one notification's data as public fields: where it came from (source and site connection
 * details), what happened (code, description, event time, snapshot bytes) and extras such as
 * cashierID or licensePlateNumber. There are no methods, so every field starts at the Java
 * default: null, false, 0 or a null array. eventTime is a long and snapshot holds raw bytes, left
 * uninterpreted here.
 */
package acti.data.struct;

public class NotificationMessage {

	public String notifyDBIndex;
	public boolean isRead;
	public boolean isSSL;
	public String sourceId;
	public String sourceName;
	public String id;
	public String sourceKey;
	public int notificationID;
	public String title;
	public boolean msgIsFromServer;
	
	public String siteID;
	public String siteName;
	public String sender;
	public String siteIP;
	public String sitePort;
	public String siteAccount;
	public String sitePassword;
	public String siteServerType;
	public String latitude;
	public String longitude;
	public String ItemID;
	public byte reaction;
	public String code;
	public String active;
	public String channelName;
	public String channelLink;
	public String channelType;
	public String ItemName;
	public String ItemLink;
	public String description;
	public byte snapshot[];
	public long eventTime;
	public String SubjectNumber;
	public String SubjectName;
	public String stationId;
	public String cashierID;
	public String invoiceNumber;
	public String licensePlateNumber;
	public String confidence;
	public String channel;
	public String port;
	public String identifyInfo;
	
	public String io;
	public String sourceArn;
}
