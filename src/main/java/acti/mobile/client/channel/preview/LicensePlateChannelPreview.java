/*
 * Shows a fixed license plate picture instead of video for an extended device or one of its items.
 * initView finds the parent extended device for the permission check and records the element's
 * type. startShow and resumeShow then choose the background drawable from that type.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;

import android.view.View;

public class LicensePlateChannelPreview extends ChannelPreview {

    /**
     * Type recorded by initView. startShow and resumeShow set no picture for any type other than
     * ExtendedDevice or Item.
     */
    private Element.StructType ExtendedType;

    public LicensePlateChannelPreview(View view) {
        super(view);
    }

    /**
     * Any element that isn't an ExtendedDevice is cast to Item, so other types fail here. The lock
     * view shows only when the parent has neither Live nor Playback permission.
     */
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
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);

        if (ExtendedType == Element.StructType.ExtendedDevice) {
            snapshotView.setBackgroundResource(R.drawable.licenseplate_2x);
        } else if (ExtendedType == Element.StructType.Item) {
            snapshotView.setBackgroundResource(R.drawable.plate_camera_2x);
        }
    }

    public void resumeShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);

        if (ExtendedType == Element.StructType.ExtendedDevice) {
            snapshotView.setBackgroundResource(R.drawable.licenseplate_2x);
        } else if (ExtendedType == Element.StructType.Item) {
            snapshotView.setBackgroundResource(R.drawable.plate_camera_2x);
        }
    }

    /**
     * Only hides the picture and shows progress; the background drawable set by startShow stays on
     * the view.
     */
    public void pause() {
        snapshotView.setVisibility(View.INVISIBLE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears any image drawable, but the plate picture is a background and is not touched.
     */
    public void stop() {
        snapshotView.setVisibility(View.INVISIBLE);
        snapshotView.setImageDrawable(null);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

}
