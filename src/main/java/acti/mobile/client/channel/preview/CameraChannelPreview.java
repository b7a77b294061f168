/*
 * Shows a repeatedly downloaded snapshot for one camera device inside a preview cell, or a lock
 * overlay when the user lacks live permission on a non-BKS server. initView picks the snapshot URL
 * by server type. startShow and resumeShow post messages to a Handler bound to the thread that
 * built this object. That Handler creates, starts or resumes a SnapShotDownloadTool, which calls
 * back onBitmapReceived. Bitmaps pass through reDraw to a SET_IMAGE message that shows them only
 * when the callback URL matches the URL stored as the view tag. pause keeps the tool for a later
 * resumeShow, while stop discards it so the next startShow builds a new one.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zendeza.connection.SnapShotDownloadTool;
import com.zendeza.data.UrlManager;

public class CameraChannelPreview extends ChannelPreview {

    /**
     * True when the device's mobile UUID equals this client's UUID; such a cell never downloads
     * and shows a fixed background instead.
     */
    private boolean mIsSelf;
    /**
     * Created lazily by the SNAPSHOT message, reused by later SNAPSHOT and RESUME messages, and
     * set back to null only by stop.
     */
    private SnapShotDownloadTool mSnapShotDownloadTool;
    /**
     * Assigned by init rather than initView, because initView declares a local of the same name;
     * setDefaultStreamId and the handler's source lookups read it, so initView must run first.
     */
    private Device device;
    private MyHandler myHandler = new MyHandler();
    /**
     * URL reported with the latest callback; SET_IMAGE compares it with the snapshot view's tag to
     * drop frames fetched for a different URL.
     */
    private String recieveUrl = "";

    /**
     * Measured size of the snapshot view, read when SNAPSHOT or RESUME is handled; it is 0 if the
     * view has not been laid out yet.
     */
    private int viewWidth;
    private int viewHeight;

    public CameraChannelPreview(View subLayout) {
        super(subLayout);
    }

    @Override
    public void initView(Element element) {

        Device device = (Device) element;
        if (device.getMoblieUUID().equals(DataManager.getInstance().getUUID())) {
            mIsSelf = true;
        } else {
            mIsSelf = false;
        }
        subLayout.setVisibility(View.VISIBLE);
        // init sets url and the device field before the overlay state is chosen below.
        init(device);
        // 如果沒有開影像權限，遮罩
        if (!device.getDevicePermission().getLive()
                && DataManager.getInstance().getProductInfo().getProduct() != ServerType.BKS) {
            // BKS servers never get the lock; on other servers a missing live permission hides the
            // spinner and shows the lock.
            lockView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
        } else {
            lockView.setVisibility(View.GONE);
            progressBarFrame.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Four URL cases: a local CMS site uses the device's Source IP and HTTP port; ERCServer and
     * Cloud use the device's own address, credentials and channel; ZNR with a non-null stream mode
     * uses the login host and port plus a stream id; anything else, including ZNR with a null
     * stream mode, uses the login host and port with the device id.
     */
    private void init(Device device) {
        // 單機的CMSserver每路URL不一樣 所以要從source拿IP Port
        if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS
                && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
            Source source = DataManager.getInstance().getSource(device.getSourceId());
            url = UrlManager.getInstance().getSnapshotUrl(source.getIP(), source.getHTTPPort(),
                    device.getDeviceId());
        } else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer
                || DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud) {
            url = UrlManager.getInstance().getERCSnapshotUrl(device.getIP(), device.getHTTPPort(),
                    device.getAccount(), device.getPassword(), device.getChannel());
        } else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR
                && device.getStreamMode() != null) {
            // DUAL and TRIPLE devices request stream "1"; every other mode requests "0".
            String streamId = "0";
            switch (device.getStreamMode()) {
                case DUAL:
                case TRIPLE:
                    streamId = "1";
                    break;
                default:
                    break;
            }
            url = UrlManager.getInstance().getZNRSnapshotUrl(
                    DataManager.getInstance().getSitesListData().LoginHost,
                    DataManager.getInstance().getSitesListData().LoginPort, device.getId(), streamId);
        } else {
            url = UrlManager.getInstance().getSnapshotUrl(
                    DataManager.getInstance().getSitesListData().LoginHost,
                    DataManager.getInstance().getSitesListData().LoginPort, device.getId());
        }
        this.device = device;
        progressBarFrame.setVisibility(View.VISIBLE);

    }

    /**
     * Appends a stream selector to url, so it needs init to have run. ONVIF media types get an
     * encoded profiletoken, other types a raw streamid. ZNR is skipped because its stream id is
     * already in the URL. Each call appends again, and the tool only picks up url when it is
     * created or resumed.
     */
    public void setDefaultStreamId(String streamId) {
        if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR)
            return;
        if (streamId != null) {
            if (device.getMediaType() != null && device.getMediaType().contains("ONVIF")) {
                url += ("&profiletoken=" + Uri.encode(streamId));
            } else {
                url += ("&streamid=" + streamId);
            }
        }
    }

    @Override
    public void startShow(int position) {

        if (!mIsSelf) {
            // Only starts when no tool exists or the existing one is not running, so a repeated
            // call during a download posts nothing.
            if (mSnapShotDownloadTool == null || !mSnapShotDownloadTool.isRunning()) {
                this.position = position;
                snapshotView.setVisibility(View.VISIBLE);
                // The one-second delay gives the view time to be laid out before the SNAPSHOT
                // handler reads its width and height.
                sendMessage(SNAPSHOT, 1000);
            }
        } else {
            // The device's own camera is never fetched; the cell shows a static drawable with no
            // spinner.
            snapshotView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setBackgroundResource(R.drawable.push_video_bg_2x);
        }

    }

    @Override
    public void resumeShow(int position) {

        if (!mIsSelf) {
            // Needs a tool kept by pause; after stop the tool is null and nothing happens, so
            // startShow must be used instead.
            if (mSnapShotDownloadTool != null && !mSnapShotDownloadTool.isRunning()) {
                this.position = position;
                snapshotView.setVisibility(View.VISIBLE);
                sendMessage(RESUME, 0);
                progressBarFrame.setVisibility(View.GONE);
            }
        } else {
            snapshotView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setBackgroundResource(R.drawable.push_video_bg_2x);
        }

    }

    @Override
    public void pause() {

        // Cleared so that a bitmap arriving after a later restart can post SET_IMAGE again.
        isDraw = false;

        snapshotView.setVisibility(View.INVISIBLE);
        if (snapshotView.getDrawable() != null) {
            ((BitmapDrawable) snapshotView.getDrawable()).getBitmap().recycle();
            snapshotView.getDrawable().setCallback(null);
        }
        snapshotView.setImageDrawable(null);
        if (mSnapShotDownloadTool != null) {
            mSnapShotDownloadTool.pause();
        }
        // Drops queued handler work so no SET_IMAGE or SNAPSHOT runs on the paused cell.
        removeMessage();

        // The spinner is shown in advance so the cell shows loading when it is restarted.
        progressBarFrame.setVisibility(View.VISIBLE);
        bitmap = null;

    }

    @Override
    public void stop() {

        // Same teardown as pause, except the tool is stopped and released, so resumeShow has
        // nothing to resume afterwards.
        isDraw = false;

        snapshotView.setVisibility(View.INVISIBLE);
        if (snapshotView.getDrawable() != null) {
            ((BitmapDrawable) snapshotView.getDrawable()).getBitmap().recycle();
            snapshotView.getDrawable().setCallback(null);
        }
        snapshotView.setImageDrawable(null);
        if (mSnapShotDownloadTool != null) {
            mSnapShotDownloadTool.stop();
            mSnapShotDownloadTool = null;
        }
        removeMessage();

        progressBarFrame.setVisibility(View.VISIBLE);
        bitmap = null;

    }

    private void sendMessage(int what, long delay) {

        // A delay of 0 queues the message at once; any other value is in milliseconds.
        Message message = new Message();
        message.what = what;
        if (delay == 0) {
            myHandler.sendMessage(message);
        } else {
            myHandler.sendMessageDelayed(message, delay);
        }

    }

    private void removeMessage() {

        // Clears every message code the handler switches on, so no queued step survives pause or
        // stop.
        myHandler.removeMessages(SNAPSHOT);
        myHandler.removeMessages(RESUME);
        myHandler.removeMessages(SET_IMAGE);
        myHandler.removeMessages(PROGRESS_VISIBLE);
        myHandler.removeMessages(PROGRESS_INVISIBLE);

    }

    @Override
    public void onBitmapReceived(Bitmap bitmap, String recieveUrl) {

        // Stored before the null check, so even an empty callback updates the URL that SET_IMAGE
        // compares.
        this.recieveUrl = recieveUrl;

        if (bitmap == null) {
            // A null bitmap means no image; the spinner is requested through the handler only if
            // it is not already visible.
            if (progressBarFrame.getVisibility() != View.VISIBLE) {
                sendMessage(PROGRESS_VISIBLE, 0);
            }
        } else {
            this.bitmap = bitmap;
            reDraw();
        }

    }

    @Override
    protected void reDraw() {

        // isDraw coalesces frames: while one SET_IMAGE is queued, new bitmaps only replace the
        // bitmap field. If three bitmaps arrive before the handler runs, one SET_IMAGE shows the
        // third.
        if (!isDraw) {
            isDraw = true;
            sendMessage(SET_IMAGE, 0);
        }

    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case SNAPSHOT:
                    // 測量snapshot_view的寬高
                    viewWidth = snapshotView.getWidth();
                    viewHeight = snapshotView.getHeight();
                    int[] value = UIAdjuster.getResolution(viewWidth, viewHeight);
                    // 第一次建立tool
                    if (mSnapShotDownloadTool == null) {
                        // 單機的CMSserver特別處理
                        if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS
                                && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
                            // Width and height are added only if the URL lacks either word, so a
                            // second SNAPSHOT does not append them again.
                            if (url.indexOf("width") == -1 || url.indexOf("height") == -1) {
                                url += ("&width=" + String.valueOf(value[0]) + "&height="
                                        + String.valueOf(value[1]));
                            }
                            Source source = DataManager.getInstance().getSource(
                                    device.getSourceId());
                            // A source with UseSSL "1" upgrades http to https; any other value
                            // forces http, even if the URL was https.
                            if (source.getUseSSL().equals("1")) {
                                if (!url.contains("https")) {
                                    url = url.replaceFirst("^http:", "https:");
                                }
                            } else {
                                url = url.replaceFirst("^https:", "http:");
                            }
                            mSnapShotDownloadTool = new SnapShotDownloadTool(url, source.getAccount(),
                                    source.getPassword(), CameraChannelPreview.this, source);
                        } else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer
                                || DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud) {
                            // These branches only upgrade to https when the global flag is set and
                            // never downgrade.
                            if (UrlManager.UseSSLConnection && !url.contains("https")) {
                                url = url.replaceFirst("^http:", "https:");
                            }
                            // ERCServer, Cloud and ZNR tools also get the view width; the default
                            // branch passes none.
                            mSnapShotDownloadTool = new SnapShotDownloadTool(url,
                                    DataManager.getInstance().getSitesListData().LoginAccount,
                                    DataManager.getInstance().getSitesListData().LoginPassword,
                                    CameraChannelPreview.this, viewWidth);
                        } else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR) {
                            if (UrlManager.UseSSLConnection && !url.contains("https")) {
                                url = url.replaceFirst("^http:", "https:");
                            }
                            mSnapShotDownloadTool = new SnapShotDownloadTool(url,
                                    DataManager.getInstance().getSitesListData().LoginAccount,
                                    DataManager.getInstance().getSitesListData().LoginPassword,
                                    CameraChannelPreview.this, viewWidth);
                        } else {
                            if (UrlManager.UseSSLConnection && !url.contains("https")) {
                                url = url.replaceFirst("^http:", "https:");
                            }
                            mSnapShotDownloadTool = new SnapShotDownloadTool(url,
                                    DataManager.getInstance().getSitesListData().LoginAccount,
                                    DataManager.getInstance().getSitesListData().LoginPassword,
                                    CameraChannelPreview.this);
                        }
                    }
                    // 確保收到正確的資料
                    snapshotView.setTag(url);
                    // Started after the tag is set so the first callback for this URL passes the
                    // SET_IMAGE check; a later SNAPSHOT restarts the existing tool.
                    mSnapShotDownloadTool.start();
                    break;
                case SET_IMAGE:
                    // Bitmaps whose callback URL differs from the tag are not shown, but isDraw is
                    // still cleared below so the next frame can queue again.
                    if (bitmap != null && recieveUrl.equals(snapshotView.getTag())) {
                        // The previous bitmap is recycled before the new one replaces it.
                        if (snapshotView.getDrawable() != null) {
                            ((BitmapDrawable) snapshotView.getDrawable()).getBitmap().recycle();
                            snapshotView.getDrawable().setCallback(null);
                        }
                        snapshotView.setImageBitmap(bitmap);
                        if (progressBarFrame.getVisibility() == View.VISIBLE) {
                            progressBarFrame.setVisibility(View.GONE);
                        }
                    }
                    isDraw = false;
                    break;
                case PROGRESS_VISIBLE:
                    progressBarFrame.setVisibility(View.VISIBLE);
                    break;
                case PROGRESS_INVISIBLE:
                    progressBarFrame.setVisibility(View.GONE);
                    break;
                case RESUME:
                    // 測量snapshot_view的寬高
                    viewWidth = snapshotView.getWidth();
                    viewHeight = snapshotView.getHeight();
                    int[] value2 = UIAdjuster.getResolution(viewWidth, viewHeight);
                    // Repeats the SNAPSHOT URL adjustments but hands the URL and credentials to
                    // resume on the kept tool instead of building a new one.
                    if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS
                            && DataManager.getInstance().getSitesListData().isLocal.equals("true")) {
                        if (url.indexOf("width") == -1 || url.indexOf("height") == -1) {
                            url += ("&width=" + String.valueOf(value2[0]) + "&height="
                                    + String.valueOf(value2[1]));
                        }
                        Source source = DataManager.getInstance().getSource(
                                device.getSourceId());
                        if (source.getUseSSL().equals("1")) {
                            if (!url.contains("https")) {
                                url = url.replaceFirst("^http:", "https:");
                            }
                        } else {
                            url = url.replaceFirst("^https:", "http:");
                        }
                        mSnapShotDownloadTool.resume(url, source.getAccount(),
                                source.getPassword(), CameraChannelPreview.this);
                    } else if (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer
                            || DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cloud) {
                        if (UrlManager.UseSSLConnection && !url.contains("https")) {
                            url = url.replaceFirst("^http:", "https:");
                        }
                        mSnapShotDownloadTool
                                .resume(url,
                                        DataManager.getInstance().getSitesListData().LoginAccount,
                                        DataManager.getInstance().getSitesListData().LoginPassword,
                                        CameraChannelPreview.this, viewWidth);
                    } else {
                        if (UrlManager.UseSSLConnection && !url.contains("https")) {
                            url = url.replaceFirst("^http:", "https:");
                        }
                        // Unlike SNAPSHOT, this branch, which ZNR also reaches, adds width and
                        // height. Because that can change url, the tag is reset to match.
                        if (url.indexOf("width") == -1 || url.indexOf("height") == -1) {
                            url += ("&width=" + String.valueOf(value2[0]) + "&height="
                                    + String.valueOf(value2[1]));
                        }
                        snapshotView.setTag(url);
                        mSnapShotDownloadTool
                                .resume(url,
                                        DataManager.getInstance().getSitesListData().LoginAccount,
                                        DataManager.getInstance().getSitesListData().LoginPassword,
                                        CameraChannelPreview.this);
                    }
                    break;
            }

        }

    }

}
