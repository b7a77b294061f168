/*
 * Previews a Map element by downloading its image and showing it in snapshotView. initView builds
 * the image URL from the site's login host, port and the map's file name, and startShow queues the
 * first download. The download tool reports back through onBitmapReceived, which records the map
 * lock state and queues a redraw. pause pauses the download while stop discards the tool; both
 * drop queued messages and the held bitmap. MyHandler is created without a looper argument, so its
 * messages run on the thread that built this object.
 */
package acti.mobile.client.channel.preview;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Map;
import acti.mobile.client.MapLock;
import acti.tool.view.RecyclingBitmapDrawable;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.zendeza.connection.SnapShotDownloadTool;
import com.zendeza.data.UrlManager;

/**
 * Downloads a map image from the login host and port and shows it. UI steps run as handler
 * messages: SNAPSHOT starts the download, SET_IMAGE draws, PROGRESS_VISIBLE shows progress,
 * PROGRESS_INVISIBLE hides progress, RESUME resumes the download.
 */
public class MapView extends ChannelPreview {

    /**
     * Created by the first SNAPSHOT message and reused by RESUME. pause keeps it and stop discards
     * it.
     */
    private SnapShotDownloadTool mSnapShotDownloadTool;
    private MyHandler myHandler = new MyHandler();

    public MapView(View view) {
        super(view);
    }

    public void initView(Element element) {
        Map map = (Map) element;
        subLayout.setVisibility(View.VISIBLE);
        init(map);

        lockView.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

    /**
     * url is a base class field read later by SNAPSHOT and RESUME. The account and password are
     * read only when those messages run.
     */
    private void init(Map m) {
        url = UrlManager.getInstance().getMapImageUrl(
                DataManager.getInstance().getSitesListData().LoginHost,
                DataManager.getInstance().getSitesListData().LoginPort,
                m.getFileName());
        Log.e("MapView", "url:" + url);

        progressBarFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Stores position so onBitmapReceived can update the map lock for this slot.
     */
    public void startShow(int position) {
        this.position = position;
        snapshotView.setVisibility(View.VISIBLE);
        sendMessage(SNAPSHOT, 0);

    }

    /**
     * This overload only hides progress and starts no download; resumeShow(int) is the one that
     * resumes.
     */
    public void resumeShow() {
        progressBarFrame.setVisibility(View.GONE);
    }


    /**
     * A delay of 0 sends at once and any other value posts after that many milliseconds. Every
     * call here passes 0.
     */
    private void sendMessage(int what, long delay) {
        Message message = new Message();
        message.what = what;
        if (0 == delay)
            myHandler.sendMessage(message);
        else
            myHandler.sendMessageDelayed(message, delay);
    }

    public void reDraw() {
        // isDraw stops a second draw from being queued until the pending one has run. SET_IMAGE,
        // pause and stop clear it.
        if (!isDraw) {
            isDraw = true;
            sendMessage(SET_IMAGE, 0);
        }
    }

    /**
     * Sends RESUME, which does nothing when no SNAPSHOT has run or stop has discarded the tool.
     * Progress is hidden right away, before any image arrives.
     */
    public void resumeShow(int position) {
        this.position = position;
        snapshotView.setVisibility(View.VISIBLE);
        sendMessage(RESUME, 0);
        progressBarFrame.setVisibility(View.GONE);
    }

    /**
     * Drops every queued message type, so a pending SET_IMAGE cannot draw into the view after
     * pause or stop has cleared it.
     */
    private void removeMessage() {
        myHandler.removeMessages(SNAPSHOT);
        myHandler.removeMessages(RESUME);
        myHandler.removeMessages(SET_IMAGE);
        myHandler.removeMessages(PROGRESS_VISIBLE);
        myHandler.removeMessages(PROGRESS_INVISIBLE);
    }

    /**
     * isDraw is reset here because removeMessage may drop a queued SET_IMAGE that would have
     * cleared it, which would block every later reDraw.
     */
    public void pause() {
        isDraw = false;
        snapshotView.setVisibility(View.INVISIBLE);
        snapshotView.setImageDrawable(null);
        if (mSnapShotDownloadTool != null) {
            mSnapShotDownloadTool.pause();
        }

        removeMessage();
        progressBarFrame.setVisibility(View.VISIBLE);

        bitmap = null;
    }


    /**
     * Unlike pause, stop ends the tool and sets it to null, so the next startShow creates a new
     * download.
     */
    public void stop() {
        isDraw = false;
        snapshotView.setVisibility(View.INVISIBLE);
        snapshotView.setImageDrawable(null);
        if (mSnapShotDownloadTool != null) {
            mSnapShotDownloadTool.stop();
            mSnapShotDownloadTool = null;
        }

        removeMessage();
        progressBarFrame.setVisibility(View.VISIBLE);

        bitmap = null;
    }

    /**
     * A null result marks the position's map lock with 0 and asks for progress. A bitmap marks it
     * with 1 and queues a draw. The view's tag is set to true when there was no previous bitmap or
     * the size changed. For example, a first 800x600 image sets it, a second 800x600 image does
     * not, and a later 1024x768 image sets it again.
     */
    public void onBitmapReceived(Bitmap result, String imageUrl) {
        if (result == null) {
            MapLock.getInstance().setMapViewLock(position, 0);
            if (progressBarFrame.getVisibility() != View.VISIBLE) {
                sendMessage(PROGRESS_VISIBLE, 0);
            }
        } else {
            if (bitmap == null || (bitmap != null && (bitmap.getHeight() != result.getHeight() || bitmap.getWidth() != result.getWidth()))) {
                snapshotView.setTag(true);
            }
            bitmap = result;
            MapLock.getInstance().setMapViewLock(position, 1);
            reDraw();
        }
    }

    private class MyHandler extends Handler {
        public MyHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SNAPSHOT: {
                    // Only one download tool is created. Later SNAPSHOT messages do nothing until
                    // stop clears it.
                    if (mSnapShotDownloadTool == null) {
                        mSnapShotDownloadTool = new SnapShotDownloadTool(url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword, MapView.this);
                        mSnapShotDownloadTool.start();
                    }
                    break;
                }
                // Draws whatever bitmap is held when the message runs, which may be newer than the
                // one that queued it. isDraw is cleared even when there is no bitmap.
                case SET_IMAGE: {
                    if (bitmap != null) {
                        snapshotView.setImageDrawable(new RecyclingBitmapDrawable(context.getResources(), bitmap));
                        if (progressBarFrame.getVisibility() == View.VISIBLE) {
                            progressBarFrame.setVisibility(View.GONE);
                        }
                    }
                    isDraw = false;
                    break;
                }
                case PROGRESS_VISIBLE: {
                    progressBarFrame.setVisibility(View.VISIBLE);
                    break;
                }
                case PROGRESS_INVISIBLE: {
                    progressBarFrame.setVisibility(View.GONE);
                    break;
                }
                // Passes the current login account and password as they are at the time the
                // message runs.
                case RESUME: {
                    if (mSnapShotDownloadTool != null) {
                        mSnapShotDownloadTool.resume(url, DataManager.getInstance().getSitesListData().LoginAccount,
                                DataManager.getInstance().getSitesListData().LoginPassword, MapView.this);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
