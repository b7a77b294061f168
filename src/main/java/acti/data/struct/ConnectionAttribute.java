package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Address and credentials of an element. Travels inside Element's parcel.
 */
public class ConnectionAttribute implements Parcelable {
	private String IP;
	private String account;
	private String password;
	private String timeout;
	private String HTTPPort;

	public ConnectionAttribute() {
	}

	public void setIP(String ip) {
		this.IP = ip;
	}

	public String getIP() {
		return IP;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setHTTPPort(String httpPort) {
		this.HTTPPort = httpPort;
	}

	public String getHTTPPort() {
		return HTTPPort;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(IP);
		dest.writeString(account);
		dest.writeString(password);
		dest.writeString(timeout);
		dest.writeString(HTTPPort);
	}

	public static final Parcelable.Creator<ConnectionAttribute> CREATOR = new Parcelable.Creator<ConnectionAttribute>() {
		@Override
		public ConnectionAttribute createFromParcel(Parcel source) {
			ConnectionAttribute attribute = new ConnectionAttribute();
			attribute.IP = source.readString();
			attribute.account = source.readString();
			attribute.password = source.readString();
			attribute.timeout = source.readString();
			attribute.HTTPPort = source.readString();
			return attribute;
		}

		@Override
		public ConnectionAttribute[] newArray(int size) {
			return new ConnectionAttribute[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
