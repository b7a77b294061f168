package acti.com.tvwall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the TV wall screens pass to each other under "TVWall Data": where the send started, the
 * target and its stream, mode and time, and the wall, screen and layout chosen so far.
 */
public class TvWallIntentData implements Parcelable {
	public TvWallSettingPlace fromActivity;
	public String deviceIdInCMS;
	public String streamId;
	public int pageNumberInActivity;
	public boolean hasDisplayMode;
	public int selectIndexInTotal;
	public String tvWallId;
	public String ScreenId;
	public String layoutproto;
	public String rect;
	public String screenName;
	public int mode;
	public String currentTime;

	public TvWallIntentData() {
	}

	protected TvWallIntentData(Parcel in) {
		String place = in.readString();
		fromActivity = place == null ? null : TvWallSettingPlace.valueOf(place);
		deviceIdInCMS = in.readString();
		streamId = in.readString();
		pageNumberInActivity = in.readInt();
		hasDisplayMode = in.readByte() != 0;
		selectIndexInTotal = in.readInt();
		tvWallId = in.readString();
		ScreenId = in.readString();
		layoutproto = in.readString();
		rect = in.readString();
		screenName = in.readString();
		mode = in.readInt();
		currentTime = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fromActivity == null ? null : fromActivity.name());
		dest.writeString(deviceIdInCMS);
		dest.writeString(streamId);
		dest.writeInt(pageNumberInActivity);
		dest.writeByte((byte) (hasDisplayMode ? 1 : 0));
		dest.writeInt(selectIndexInTotal);
		dest.writeString(tvWallId);
		dest.writeString(ScreenId);
		dest.writeString(layoutproto);
		dest.writeString(rect);
		dest.writeString(screenName);
		dest.writeInt(mode);
		dest.writeString(currentTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TvWallIntentData> CREATOR = new Creator<TvWallIntentData>() {
		@Override
		public TvWallIntentData createFromParcel(Parcel in) {
			return new TvWallIntentData(in);
		}

		@Override
		public TvWallIntentData[] newArray(int size) {
			return new TvWallIntentData[size];
		}
	};
}
