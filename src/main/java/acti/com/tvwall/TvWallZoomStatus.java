package acti.com.tvwall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The zoom of a TvWallView kept across a stop: the scale, the view size it was taken at and the
 * translation of the drawing (see TvWallZoomHandler.setZoomStatus).
 */
public class TvWallZoomStatus implements Parcelable {
	public float saveScale;
	public float[] viewSize;
	public float[] drawPoint;

	public TvWallZoomStatus() {
	}

	protected TvWallZoomStatus(Parcel in) {
		saveScale = in.readFloat();
		viewSize = in.createFloatArray();
		drawPoint = in.createFloatArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(saveScale);
		dest.writeFloatArray(viewSize);
		dest.writeFloatArray(drawPoint);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TvWallZoomStatus> CREATOR = new Creator<TvWallZoomStatus>() {
		@Override
		public TvWallZoomStatus createFromParcel(Parcel in) {
			return new TvWallZoomStatus(in);
		}

		@Override
		public TvWallZoomStatus[] newArray(int size) {
			return new TvWallZoomStatus[size];
		}
	};
}
