package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;

import android.view.View;

/**
 * Shows a fixed picture of a TV wall controller. It has no stream and no permission of its own.
 */
public class TVWallControllerChannelPreview extends ChannelPreview {

    public TVWallControllerChannelPreview(View view) {
        super(view);
    }

    public void initView(Element element) {
        subLayout.setVisibility(View.VISIBLE);
        lockView.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setVisibility(View.VISIBLE);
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
        snapshotView.setBackgroundResource(R.drawable.ic_global_menu_sendtotvwall);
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
