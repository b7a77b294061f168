package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GPS settings of an element or of the phone: whether GPS is on, where (as decimal strings), the
 * map zoom and whether the position comes from the device (Auto) or was typed in (Manual).
 */
public class GPSAttribute implements Parcelable {
	public enum GPSMode {
		Auto,
		Manual,
	}

	private boolean GPSEnable = false;
	private String latitude;
	private String longitude;
	private String zoom;
	private GPSMode gpsMode;

	public GPSAttribute() {
	}

	public void setGPSEnable(boolean flag) {
		this.GPSEnable = flag;
	}

	public boolean isGPSEnable() {
		return GPSEnable;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setZoom(String zoom) {
		this.zoom = zoom;
	}

	public String getZoom() {
		return zoom;
	}

	public void setGPSMode(GPSMode mode) {
		this.gpsMode = mode;
	}

	public GPSMode getGPSMode() {
		return gpsMode;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(GPSEnable ? 1 : 0);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(zoom);
		dest.writeString(gpsMode == null ? null : gpsMode.name());
	}

	public static final Parcelable.Creator<GPSAttribute> CREATOR = new Parcelable.Creator<GPSAttribute>() {
		@Override
		public GPSAttribute createFromParcel(Parcel source) {
			GPSAttribute attribute = new GPSAttribute();
			attribute.GPSEnable = source.readInt() == 1;
			attribute.latitude = source.readString();
			attribute.longitude = source.readString();
			attribute.zoom = source.readString();
			String mode = source.readString();
			attribute.gpsMode = mode == null ? null : GPSMode.valueOf(mode);
			return attribute;
		}

		@Override
		public GPSAttribute[] newArray(int size) {
			return new GPSAttribute[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
