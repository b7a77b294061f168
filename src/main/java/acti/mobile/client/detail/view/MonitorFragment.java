/*
 * Abstract base for fragments that show a camera stream, live or in playback, inside a layout view
 * passed in at construction. The constructor takes the context and the progress, lock and
 * playback-status views from that layout. Subclasses implement the abstract lifecycle and playback
 * methods. The many listener interfaces are met with empty bodies, so a subclass overrides only
 * the callbacks it needs. Setters store the collaborators in protected fields for subclasses to
 * use.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.AccessListener;
import acti.tool.listener.CarParkListener;
import acti.tool.listener.NetworkDIOEventListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDIChangedListener;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.OnIVSChangedListener;
import acti.tool.listener.OnMotionChangedListener;
import acti.tool.listener.OnSoundDetectedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.POSListener;
import acti.tool.listener.PlateListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.view.PlaybackTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.zendeza.connection.Stream;

import java.util.ArrayList;

/**
 * Every listener callback below is an empty default, so an event reaching a subclass that does not
 * override it is silently dropped.
 */
public abstract class MonitorFragment extends Fragment implements OnTimetrackerChangedListener, OnDataReceivedListener, OnMotionChangedListener, View.OnClickListener,
        NetworkDIOEventListener, CarParkListener, OnDIChangedListener, POSListener, AccessListener, OnIVSChangedListener, OnSoundDetectedListener, PlateListener
{
    protected View subLayout;
    /**
     * Stays null until a subclass assigns it. getStream can therefore return null, and setMute
     * guards against that.
     */
    protected Stream stream;
    /**
     * Not read or written here; kept for subclasses.
     */
    protected long frameTime;
    protected Context context;
    protected boolean isPlayback;
    protected RelativeLayout progressBarFrame;
    protected RelativeLayout lockView;
    protected ImageView playbackStatus;
    protected OnConnectStatusChangeListener ConnectStatusChangeListener;
    protected OnHttpGetListener OnHttpGetListener;
    protected PlaybackUILockListener PlaybackUILockListener;
    protected PlaybackTool playbackTool;
    /**
     * Leaves subLayout, context and the three views null. A subclass built this way must set them
     * before any code reads them.
     */
    protected MonitorFragment(){}
    /**
     * subLayout must be non-null, or getContext throws. Each findViewById gives null when the
     * layout lacks that id, so the matching field stays null.
     */
    public MonitorFragment(View subLayout)
    {
        this.subLayout = subLayout;

        context = subLayout.getContext();
        progressBarFrame = subLayout.findViewById(R.id.progress_bar_frame);
        lockView = subLayout.findViewById(R.id.camera_lock);
        playbackStatus = subLayout.findViewById(R.id.playback_status);
    }
    public void setConnectStatusChangeListener(OnConnectStatusChangeListener ConnectStatusChangeListener) {
        this.ConnectStatusChangeListener = ConnectStatusChangeListener;
    }
    public void setOnHttpGetListener(OnHttpGetListener OnHttpGetListener) {
        this.OnHttpGetListener = OnHttpGetListener;
    }
    public void setPlaybackUILockListener(PlaybackUILockListener PlaybackUILockListener) {
        this.PlaybackUILockListener = PlaybackUILockListener;
    }
    public void setPlaybackTool(PlaybackTool playbackTool) {
        this.playbackTool = playbackTool;
    }
    public Stream getStream(){return stream;}
    /**
     * With no stream yet, the request is dropped and not remembered. Muting before a stream exists
     * has no effect on a stream attached later.
     */
    public void setMute(boolean isMute){if(stream != null) stream.setMute(isMute);}
    public abstract void pause();
    public abstract void stop();
    public abstract void initView(Element element, PTZHandler ptzHandler, boolean isPlayback);
    public abstract void snapshot();
    /**
     * Opens playback from startTime for a given source. resumePlayback instead reuses a Stream the
     * caller already holds.
     */
    public abstract void startPlayback(long startTime, String streamId, DetailViewContent.PlaybackSource source);
    public abstract void resumePlayback(long startTime, Stream stream, String streamId);
    public abstract void pausePlayback();
    public abstract void stopPlayback();
    public abstract void reDraw();
    public abstract void startShow(String streamId);
    /**
     * Live counterpart of resumePlayback: it takes over an existing Stream instead of opening a
     * new one as startShow does.
     */
    public abstract void resumeShow(String streamId, Stream stream);

    /**
     * Empty default. Only subclasses that track playback time need to override it.
     */
    @Override
    public void OnCurrentTimeChanged(long time) { }

    /**
     * This and the onBitmapReceived(Bitmap, String) and onBitmapReceived(Bitmap, boolean, byte)
     * overloads below all come from OnDataReceivedListener. They are told apart only by their
     * parameter types.
     */
    @Override
    public void onBitmapReceived(Bitmap bitmap, byte streamId, byte rotation) { }

    /**
     * Clicks are ignored unless a subclass overrides this.
     */
    @Override
    public void onClick(View view) { }

    @Override
    public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> eventList) { }

    @Override
    public void onPlateEventReceived(ArrayList<Event> eventList) { }

    @Override
    public void onDIChanged(byte[] data) { }

    @Override
    public void onIVSChanged(byte[] data, int msgType) { }

    @Override
    public void onPOSEventReceived(ArrayList<Event> eventList) { }

    @Override
    public void onAccessListenerEventReceived(ArrayList<Event> eventList) { }

    /**
     * Empty default. A subclass can use it to update playbackStatus.
     */
    @Override
    public void onPlaybackStatusChanged(boolean isPlay) { }

    @Override
    public void onImageDataReceived(byte[] data, String sourceId) { }

    @Override
    public void onBitmapReceived(Bitmap bitmap, String sourceId) { }

    @Override
    public void onMotionChanged(byte[] data) { }

    @Override
    public void onCarParkEventReceived(ArrayList<Event> eventList) { }

    @Override
    public void onSoundDetectedChanged(byte[] data) { }

    @Override
    public void onPIRChanged(byte[] data) { }

    /**
     * The third overload, told apart from the others only by its boolean onScreen parameter.
     */
    @Override
    public void onBitmapReceived(Bitmap bitmap, boolean onScreen, byte rotation) { }

    /**
     * Not an override of any listener here. It is a plain hook that takes an Android Message and
     * does nothing unless a subclass fills it in.
     */
    public void handleMessage(Message m) {}
}
