/*
 * Base preview cell that binds a sub-layout's snapshot image, progress frame and lock views, and
 * implements OnDataReceivedListener with empty callbacks. Subclasses override the lifecycle and
 * callback methods they use and share the handler message codes declared here.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.tool.listener.OnDataReceivedListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ChannelPreview implements OnDataReceivedListener {

    protected Context context;
    protected View subLayout;
    protected ImageView snapshotView;
    protected RelativeLayout progressBarFrame;
    protected RelativeLayout lockView;
    protected Bitmap bitmap;
    /**
     * True while a SET_IMAGE message is queued, so subclasses post at most one at a time.
     */
    protected boolean isDraw;
    protected String url;
    protected int position;

    /**
     * Handler message codes; they must stay distinct because the subclass handler switches on them
     * and clears each one separately.
     */
    protected static final int SNAPSHOT = 0;
    protected static final int SET_IMAGE = 1;
    protected static final int PROGRESS_VISIBLE = 2;
    protected static final int PROGRESS_INVISIBLE = 3;
    protected static final int RESUME = 4;

    /**
     * The sub-layout must contain the snapshot, progress and lock views; they are looked up once
     * here and kept in the protected fields.
     */
    public ChannelPreview(View subLayout) {
        this.subLayout = subLayout;
        context = subLayout.getContext();
        snapshotView = (ImageView) subLayout.findViewById(R.id.snapshot_view);
        progressBarFrame = (RelativeLayout) subLayout.findViewById(R.id.progress_bar_frame);
        lockView = (RelativeLayout) subLayout.findViewById(R.id.camera_lock);
    }

    /**
     * A plain ChannelPreview hides the cell and both overlays; the camera subclass overrides this
     * without calling it.
     */
    public void initView(Element element) {
        subLayout.setVisibility(View.GONE);
        lockView.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.GONE);
    }

    public void startShow(int position) {

    }

    public void pause() {

    }

    public void stop() {

    }

    protected void reDraw() {

    }

    @Override
    public void onBitmapReceived(Bitmap bitmap, String recieveUrl) {
    }

    @Override
    public void onBitmapReceived(Bitmap bitmap, boolean bIsPassive, byte errorcode) {
    }

    public void lowMemory() {
    }

    @Override
    public void onImageDataReceived(byte[] data, String id) {

    }

    @Override
    public void onBitmapReceived(Bitmap bitmap, byte errorcode, byte eagain) {

    }

    public void resumeShow(int position) {

    }

}
