package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;

import android.view.View;

/**
 * Shows a fixed picture of a car park or one of its stations instead of a stream.
 */
public class ParkChannelPreview extends ChannelPreview {

    private Element.StructType ExtendedType;

    public ParkChannelPreview(View view) {
        super(view);
    }

    public void initView(Element element) {
        ExtendedDevice extendedDevice;
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
            extendedDevice = (ExtendedDevice) element;
        } else {
            extendedDevice = ((Item) element).getParent();
        }

        subLayout.setVisibility(View.VISIBLE);
        ExtendedType = element.getStructType();
        if (!extendedDevice.getExtendedDevicePermission().Live && !extendedDevice.getExtendedDevicePermission().Playback) {
            lockView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.GONE);
        } else {
            lockView.setVisibility(View.GONE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.VISIBLE);
        }
    }

    public void startShow(int position) {
        showPicture();
    }

    public void resumeShow(int position) {
        showPicture();
    }

    private void showPicture() {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);

        if (ExtendedType == Element.StructType.ExtendedDevice) {
            snapshotView.setBackgroundResource(R.drawable.item_carpark_server_2x);
        } else if (ExtendedType == Element.StructType.Item) {
            snapshotView.setBackgroundResource(R.drawable.item_carpark_station_2x);
        }
    }

    public void pause() {
        snapshotView.setVisibility(View.INVISIBLE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

    public void stop() {
        snapshotView.setVisibility(View.INVISIBLE);
        snapshotView.setImageDrawable(null);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

}
