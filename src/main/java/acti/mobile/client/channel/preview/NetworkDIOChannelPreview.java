package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;

import android.view.View;

/**
 * Shows a fixed picture of a network DIO device or one of its DI/DO items instead of a stream.
 */
public class NetworkDIOChannelPreview extends ChannelPreview {

    private int pictureId;

    public NetworkDIOChannelPreview(View view) {
        super(view);
    }

    public void initView(Element element) {
        ExtendedDevice extendedDevice;
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
            extendedDevice = (ExtendedDevice) element;
            pictureId = R.drawable.item_networkdio_server2x;
        } else {
            Item item = (Item) element;
            extendedDevice = item.getParent();
            pictureId = item.getItemType() == Item.ItemType.DO ? R.drawable.item_networkdio_do2x : R.drawable.item_networkdio_di2x;
        }

        subLayout.setVisibility(View.VISIBLE);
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
        snapshotView.setBackgroundResource(pictureId);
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
