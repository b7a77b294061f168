package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.POS;

import android.view.View;

/**
 * Shows a fixed picture of a POS instead of a stream.
 */
public class POSChannelPreview extends ChannelPreview {

    public POSChannelPreview(View view) {
        super(view);
    }

    public void initView(Element element) {
        POS pos = (POS) element;

        subLayout.setVisibility(View.VISIBLE);
        if (!pos.getPOSPermission().Live && !pos.getPOSPermission().Playback) {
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
        snapshotView.setBackgroundResource(R.drawable.item_pos2x);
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
