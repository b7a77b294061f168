/*
 * Holds the shared description of one configured element (identity, kind, optional GPS and
 * connection settings, filter and SSL choice) and carries it between Android components as a
 * Parcelable. GPS and connection values live in two helper objects that the setters create on
 * first use, so the getters answer null or false until something has been set. writeToParcel and
 * CREATOR must keep the same field order. setUID also registers the uid-to-id pair with
 * DataManager.
 */
package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendeza.data.UrlManager;

public class Element implements Parcelable {
	protected String id;
	protected String name;
	protected StructType structType;
	/**
	 * Null until a GPS setter runs; every GPS getter checks it and falls back to null or false
	 * instead of creating it.
	 */
	protected GPSAttribute GPSAttribute = null;
	/**
	 * Created lazily by the connection setters; the connection getters return null while it is
	 * absent.
	 */
	protected ConnectionAttribute ConnectionAttribute = null;
	protected String sourceId;
	protected String deviceId;
	protected acti.data.struct.Filter filter;
	/**
	 * Stays Unknow unless a subclass constructor or setDefaultDisplayMode changes it;
	 * ExtendedDevice sets Event.
	 */
	protected DisplayMode DefaultDisplayMode = DisplayMode.Unknow;
	protected String uid;
	/**
	 * Only the exact string "1" selects SSL in getHTTPPort; any other non-null value selects the
	 * plain HTTP port.
	 */
	protected String UseSSL = "0";
	protected String SSLPort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StructType getStructType() {
		return structType;
	}

	public void setStructType(StructType structType) {
		this.structType = structType;
	}

	/**
	 * Creates the GPS holder on demand, so a fresh element can be configured without separate
	 * setup.
	 */
	public void setGPSEnable(boolean flag) {
		if (GPSAttribute == null)
			GPSAttribute = new GPSAttribute();

		GPSAttribute.setGPSEnable(flag);
	}

	/**
	 * Reports false when no GPS holder exists, so an element never given GPS data counts as
	 * disabled.
	 */
	public boolean getGPSEnable() {
		if (GPSAttribute != null)
			return GPSAttribute.isGPSEnable();

		return false;
	}

	public void setLatitude(String latitude) {
		if (GPSAttribute == null)
			GPSAttribute = new GPSAttribute();

		GPSAttribute.setLatitude(latitude);
	}

	public String getLatitude() {
		if (GPSAttribute != null)
			return GPSAttribute.getLatitude();

		return null;
	}

	public void setLongitude(String longitude) {
		if (GPSAttribute == null)
			GPSAttribute = new GPSAttribute();

		GPSAttribute.setLongitude(longitude);
	}

	public String getZoom() {
		if (GPSAttribute != null)
			return GPSAttribute.getZoom();

		return null;
	}

	public void setZoom(String zoom) {
		if (GPSAttribute == null)
			GPSAttribute = new GPSAttribute();

		GPSAttribute.setZoom(zoom);
	}

	public GPSAttribute.GPSMode getGPSMode() {
		if (GPSAttribute == null)
			return null;

		return GPSAttribute.getGPSMode();
	}

	public void setGPSMode(GPSAttribute.GPSMode mode) {
		if (GPSAttribute == null)
			GPSAttribute = new GPSAttribute();

		GPSAttribute.setGPSMode(mode);
	}
			
	/**
	 * Registers the pair with DataManager only when both uid and id are non-null, so setId must
	 * run first; calling setUID before setId stores the uid but leaves the mapping unregistered.
	 */
	public void setUID(String uid){
		this.uid = uid;
		if(this.uid != null && id != null)
			DataManager.getInstance().putUIDList(this.uid, id);
	}
	
	public String getUID(){
		return this.uid;
	}

	public String getLongitude() {
		if (GPSAttribute != null)
			return GPSAttribute.getLongitude();

		return null;
	}

	public void setIP(String ip) {
		if (ConnectionAttribute == null)
			ConnectionAttribute = new ConnectionAttribute();

		ConnectionAttribute.setIP(ip);
	}

	public String getIP() {
		if (ConnectionAttribute == null)
			return null;

		return ConnectionAttribute.getIP();
	}

	public void setAccount(String account) {
		if (ConnectionAttribute == null)
			ConnectionAttribute = new ConnectionAttribute();

		ConnectionAttribute.setAccount(account);
	}

	public String getAccount() {
		if (ConnectionAttribute == null)
			return null;

		return ConnectionAttribute.getAccount();
	}

	public void setPassword(String password) {
		if (ConnectionAttribute == null)
			ConnectionAttribute = new ConnectionAttribute();

		ConnectionAttribute.setPassword(password);
	}

	public String getPassword() {
		if (ConnectionAttribute == null)
			return null;

		return ConnectionAttribute.getPassword();
	}

	public void setTimeout(String timeout) {
		if (ConnectionAttribute == null)
			ConnectionAttribute = new ConnectionAttribute();

		ConnectionAttribute.setTimeout(timeout);
	}

	public String getTimeout() {
		if (ConnectionAttribute == null)
			return null;

		return ConnectionAttribute.getTimeout();
	}

	public void setHTTPPort(String httpPort) {
		if (ConnectionAttribute == null)
			ConnectionAttribute = new ConnectionAttribute();

		ConnectionAttribute.setHTTPPort(httpPort);
	}

	/**
	 * Chooses the port by UseSSL. With "1" it returns SSLPort and sets the static
	 * UrlManager.UseSSLSourceConnection to true; otherwise it returns the stored HTTP port and
	 * sets the flag false. The flag is static, so each call changes it for every later reader.
	 * With no connection holder it returns null without touching the flag, even when SSL is on.
	 */
	public String getHTTPPort() {
		if (ConnectionAttribute == null)
			return null;

		if(UseSSL.equals("1")){
			UrlManager.UseSSLSourceConnection = true;
			return SSLPort;
			
		}
		else{
			UrlManager.UseSSLSourceConnection = false;
			return ConnectionAttribute.getHTTPPort();
		}
	}

	public void setSourceId(String key) {
		this.sourceId = key;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setDeviceId(String key) {
		this.deviceId = key;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	public void setFilter(acti.data.struct.Filter filter) {
		this.filter = filter;
	}

	public acti.data.struct.Filter getFilter() {
		return filter;
	}
	
	public DisplayMode getDefaultDisplayMode() {
		return DefaultDisplayMode;
	}

	public void setDefaultDisplayMode(DisplayMode defaultDisplayMode) {
		this.DefaultDisplayMode = defaultDisplayMode;
	}

	public void setUseSSL(String useSSL){
		this.UseSSL = useSSL;
	}
	
	public String getUseSSL(){
		return this.UseSSL;
	}
	
	public void setSSLPort(String SSLPort){
		this.SSLPort = SSLPort;
	}
	
	public String getSSLPort(){
		return this.SSLPort;
	}
	
	/**
	 * Writes fields in a fixed order that createFromParcel reads back one to one, so adding or
	 * reordering a field here needs the same change there. structType is written as its enum name
	 * and DefaultDisplayMode as its ordinal.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(structType.toString());
		// The nested Parcelables may be null; writeParcelable records that, and readParcelable
		// then returns null again.
		dest.writeParcelable(GPSAttribute, 0);
		dest.writeParcelable(ConnectionAttribute, 0);
		dest.writeString(sourceId);
		dest.writeString(deviceId);
		dest.writeParcelable(filter, 0);
		dest.writeInt(DefaultDisplayMode.ordinal());
		dest.writeString(UseSSL);
		dest.writeString(SSLPort);
	}

	/**
	 * Rebuilds an Element through the no-arg constructor and assigns fields directly, bypassing
	 * setUID, so reading a parcel does not touch DataManager. The result is a plain Element even
	 * when a subclass was written.
	 */
	public static final Parcelable.Creator<Element> CREATOR = new Parcelable.Creator<Element>() {
		@Override
		public Element createFromParcel(Parcel source) {

			Element element = new Element();

			element.uid = source.readString();
			element.id = source.readString();
			element.name = source.readString();
			// valueOf restores the constant from the name written by toString; a name not in
			// StructType throws IllegalArgumentException.
			element.structType = StructType.valueOf(source.readString());
			element.GPSAttribute = source.readParcelable(GPSAttribute.class.getClassLoader());
			element.ConnectionAttribute = source.readParcelable(ConnectionAttribute.class.getClassLoader());
			element.sourceId = source.readString();
			element.deviceId = source.readString();
			element.filter = source.readParcelable(acti.data.struct.Filter.class.getClassLoader());
			// getStatus turns the stored ordinal back into a DisplayMode.
			element.DefaultDisplayMode = DisplayMode.getStatus(source.readInt());
			element.UseSSL = source.readString();
			element.SSLPort = source.readString();
			
			return element;
		}

		@Override
		public Element[] newArray(int size) {
			return new Element[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Constants travel through parcels by name, so renaming one breaks reading any parcel that
	 * carries the earlier name.
	 */
	public enum StructType {
		Onvif,
		Device,
		View,
		Source,
		Map,
		Item,
		ExtendedDevice,
		Mobile,
		Topic,
		UserGroup,
		User,
		CloudProject,
		POS,
		GoogleMap,
		Notification,
		UserAlarm,
		WebController,
		TVWallController,
	}
}
