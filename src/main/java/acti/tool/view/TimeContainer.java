/*
 * Shows a horizontally scrolling playback timeline built from recycled TimePanels and keeps it in
 * step with an IPlayback stream. The children are a buffer view of changing width followed by five
 * panels, each covering onePanelTotalTime, plus a spare panel that is attached at either end when
 * needed. adjustBuffer moves the strip by resizing the buffer and rotates panels so the time under
 * the centre line stays covered. Drags, flings and reported frame times all end in adjustBuffer,
 * and a Handler carries frame-driven moves and arrow updates. setScreenTime must run before start,
 * because init divides by the scale it sets, and setParameter supplies the arrow views that
 * blue-line messages update.
 */
package acti.tool.view;

import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo.ServerType;
import acti.tool.listener.BlueLineClickListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.PlaybackStream;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeContainer extends LinearLayout implements GestureDetector.OnGestureListener, OnTimeChangedListener, BlueLineClickListener {
    /**
     * Pixel width of one panel and of the visible strip: the screen width less the side margins,
     * and in landscape also less a further side area. Every pixel and time conversion is based on
     * it.
     */
    private int Panel_Width = 0;
    private float lastX;
    private Scroller mScroller;
    private Context context;
    private long oneCellTime;
    /**
     * Milliseconds per pixel, from integer division of onePanelTotalTime by Panel_Width in init.
     * For example, 300000 ms over 1000 px gives 300.
     */
    private long onePixelToMSec;
    private OnTimetrackerChangedListener timetrackerChangedListener;
    /**
     * Time under the centre line as moved by adjustBuffer, clamped to MinTime and MaxTime for
     * drags. realTime holds the time last sought or reported by playback.
     */
    private long currentTime;
    private long currentFrameTime;
    private long onePanelTotalTime;
    private View buffer;
    private boolean isDown;
    private boolean isStart;
    private boolean isFling;
    /**
     * Panel kept out of the layout while only five panels are attached. adjustBuffer changes which
     * panel object this refers to as panels are detached and recycled.
     */
    private TimePanel sparePanel;
    private int Total_Cell;
    private float Cell_Width;
    private final int Left = 0;
    private final int Right = 1;
    private final int ADJUST_CURRENT_TIME = 0;
    private final int ADJUST_BLUELINE = 1;
    private final int NONE = 0;
    private final int PLAY = 1;
    private final int PAUSE = 2;
    private long MaxTime;
    private long MinTime;
    private GestureDetector mGesture;
    /**
     * PLAY or PAUSE, captured at touch down or set by play and pause. setPlaybackPlay reads it to
     * decide whether to resume, and NONE means no state is pending.
     */
    private int lastStatus;
    private long realTime;
    /**
     * Side on which sparePanel was last attached, so adjustBuffer can detach it from that same
     * side when the motion reverses.
     */
    private int lastAddDirection;
    private MyHandler myHandler;
    private View leftArrow;
    private View rightArrow;
    private IPlayback playback;

    /**
     * Bound to the looper of the thread that built this view, so moves and arrow changes posted
     * through sendMessage run on that thread.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ADJUST_CURRENT_TIME:
                    adjustCurrentTime(message.getData().getLong("Time"));
                    break;
                case ADJUST_BLUELINE:
                    long nowTime = message.getData().getLong("Time");
                    long blueLineTime = ((Activity) context).getIntent().getLongExtra("blueLineTime", 0);
                    // A zero extra means there is no blue line, and the arrows are left as they
                    // are.
                    if (blueLineTime != 0) {
                        // The visible strip spans half a panel on each side of nowTime, and a blue
                        // line beyond that span plus one pixel shows the arrow pointing toward it.
                        // Example: with 300000 ms per panel, 300 ms per pixel and nowTime 1000000,
                        // a blue line below 849700 shows the left arrow and one above 1150300
                        // shows the right arrow.
                        if (nowTime - onePanelTotalTime / 2 - onePixelToMSec > blueLineTime) {
                            leftArrow.setVisibility(View.VISIBLE);
                            rightArrow.setVisibility(View.GONE);
                        } else if (nowTime + onePanelTotalTime / 2 + onePixelToMSec < blueLineTime) {
                            leftArrow.setVisibility(View.GONE);
                            rightArrow.setVisibility(View.VISIBLE);
                        } else {
                            leftArrow.setVisibility(View.GONE);
                            rightArrow.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    public TimeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        try {
            // MinTime and MaxTime bound how far drags and flings can move currentTime in
            // adjustBuffer. If parsing fails, both stay 0.
            MaxTime = sdf.parse("2099-12-31 23:59:59 999").getTime();
            MinTime = sdf.parse("2000-01-01 00:00:00 000").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.context = context;
        myHandler = new MyHandler();
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, this);
        int deviceWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int margin = JUtil.dip2px(context, 35);
        // ZNR and Onvif products use the full device width with no side margin.
        if (DataManager.getInstance().getProductInfo() != null && (DataManager.getInstance().getProductInfo().getProduct() == ServerType.ZNR ||
                DataManager.getInstance().getProductInfo().getProduct() == ServerType.Onvif))
            margin = 0;
        int leftRightWidth = JUtil.dip2px(context, 60);

        // Panel width is the device width minus the margin on both sides, and in landscape also
        // minus JUtil.dip2px(context, 60).
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            Panel_Width = deviceWidth - margin * 2;
        else
            Panel_Width = deviceWidth - margin * 2 - leftRightWidth;
        buffer = new View(context);
        // The buffer is child 0, so every panel loop starts at index 1.
        addView(buffer);
        // Five panels are attached and the sixth is kept detached as sparePanel. With no product
        // info, no panels are created and sparePanel stays null.
        TimePanel tpList[] = new TimePanel[6];
        if (DataManager.getInstance().getProductInfo() != null) {
            ServerType type = DataManager.getInstance().getProductInfo().getProduct();
            for (int i = 0; i < tpList.length; i++) {
                // Onvif, Cam, VideoServer, ERCServer and Cloud products get DeviceTimePanel; every
                // other type gets ServerTimePanel.
                if (type == ServerType.Onvif || type == ServerType.Cam || type == ServerType.VideoServer || type == ServerType.ERCServer || type == ServerType.Cloud)
                    tpList[i] = new DeviceTimePanel(context, Panel_Width, this);
                else
                    tpList[i] = new ServerTimePanel(context, Panel_Width, this);
                if (i < tpList.length - 1)
                    addView(tpList[i]);
            }
            sparePanel = tpList[tpList.length - 1];
            // Once init makes the buffer one Panel_Width wide, scrolling by three panel widths
            // lines the view's left edge up with child 3. The scroll position is not changed
            // afterwards; all motion comes from the buffer width.
            scrollTo(Panel_Width * 3, 0);
        }
    }

    /**
     * Get current time in panel.
     * @return Time.
     */
    public long getCurrentTime() {
        return realTime;
    }

    /**
     * Adjust current time.
     * @param time Time.
     */
    private void adjustCurrentTime(long time) {
        // Integer division makes moves under one pixel a no-op. Jumps of half a panel or more
        // rebuild the panels around the new time, and smaller ones slide the strip. Example at 300
        // ms per pixel and Panel_Width 1000: a 60000 ms move is 200 px and slides, while a 150000
        // ms move is 500 px and reinitialises.
        int moveWidth = (int) ((time - currentTime) / onePixelToMSec);
        realTime = time;
        if (moveWidth != 0) {
            if (Math.abs(moveWidth) >= Panel_Width / 2)
                init(time);
            else
                adjustBuffer(moveWidth, false);
        }
    }

    /**
     * Call back time changed.
     * @param time Time.
     */
    private void callBackTime(long time) {
        // Notifies the listener, refreshes the blue-line arrows when a blue line exists, and
        // redraws the track markers on every attached panel.
        if (timetrackerChangedListener != null)
            timetrackerChangedListener.OnCurrentTimeChanged(time);
        long blueLineTime = ((Activity) context).getIntent().getLongExtra("blueLineTime", 0);
        if (blueLineTime != 0)
            sendMessage(ADJUST_BLUELINE, time);
        // Locked on this, as adjustBuffer is, so children are not added or removed while tracks
        // are updated.
        synchronized (this) {
            for (int i = 1; i < getChildCount(); i++)
                ((TimePanel) getChildAt(i)).updateTrack(time);
        }
    }

    public void setOnTimetrackerChangedListener(OnTimetrackerChangedListener timetrackerChangedListener) {
        this.timetrackerChangedListener = timetrackerChangedListener;
    }

    /**
     * Set time length of screen.
     * @param screenTime Time length in milliseconds.
     */
    public void setScreenTime(long screenTime) {
        onePanelTotalTime = screenTime;
        int orientation = getContext().getResources().getConfiguration().orientation;
        // Cells per panel depend on the span and the orientation. 300000 ms gives 5 cells in
        // landscape and 1 in portrait, 600000 gives 5 or 2, 1800000 gives 6 or 3, and any other
        // span gives 6 or 4.
        if (onePanelTotalTime == 3 * 100 * 1000)
            Total_Cell = orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 1;
        else if (onePanelTotalTime == 6 * 100 * 1000)
            Total_Cell = orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 2;
        else if (onePanelTotalTime == 18 * 100 * 1000)
            Total_Cell = orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;
        else
            Total_Cell = orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 4;
        // While tracking, the panels are rebuilt at the new scale around the last known time.
        if (isStart)
            init(realTime);
        long blueLineTime = ((Activity) context).getIntent().getLongExtra("blueLineTime", 0);
        if (blueLineTime != 0)
            sendMessage(ADJUST_BLUELINE, realTime);
    }

    /**
     * Initialize.
     * @param startTime Start time in milliseconds.
     */
    private void init(long startTime) {
        realTime = startTime;
        currentTime = startTime;
        synchronized (this) {
            for (int i = 1; i < getChildCount(); i++)
                ((TimePanel) getChildAt(i)).stop();
        }
        // Detaching the spare leaves exactly five panels at indices 1 to 5 for the setTime calls
        // below.
        if (getChildCount() == 7)
            removeView(sparePanel);
        // Example with onePanelTotalTime 300000, Panel_Width 1000 and 5 cells: 300 ms per pixel,
        // 60000 ms per cell and a Cell_Width of 200 px.
        onePixelToMSec = onePanelTotalTime / Panel_Width;
        oneCellTime = onePanelTotalTime / Total_Cell;
        Cell_Width = (float) (oneCellTime / (onePixelToMSec * 1.0));
        long cellNum = currentTime / oneCellTime;
        long leftTime = currentTime % oneCellTime;
        long showOri = cellNum % Total_Cell;
        // panel3StartTime is startTime rounded down to a whole-panel boundary. Example with five
        // 60000 ms cells: 130000 gives cellNum 2, leftTime 10000, showOri 2, panel3StartTime 0.
        // Child 3 gets the panel that holds startTime, and two panels are placed on each side.
        long panel3StartTime = currentTime - (showOri * oneCellTime) - leftTime;
        // Pixel offset of startTime inside its cell. For instance, 10000 ms at 300 ms per pixel
        // gives 33.
        long redLineX = leftTime / onePixelToMSec;
        for (int i = 1; i < getChildCount(); i++)
            ((TimePanel) getChildAt(i)).init(Cell_Width, oneCellTime, onePixelToMSec, onePanelTotalTime);
        sparePanel.init(Cell_Width, oneCellTime, onePixelToMSec, onePanelTotalTime);
        buffer.setLayoutParams(new LayoutParams(Panel_Width, JUtil.dip2px(getContext(), 60)));
        ((TimePanel) getChildAt(1)).setTime(panel3StartTime - onePanelTotalTime - onePanelTotalTime, panel3StartTime - onePanelTotalTime);
        ((TimePanel) getChildAt(2)).setTime(panel3StartTime - onePanelTotalTime, panel3StartTime);
        ((TimePanel) getChildAt(3)).setTime(panel3StartTime, panel3StartTime + onePanelTotalTime);
        ((TimePanel) getChildAt(4)).setTime(panel3StartTime + onePanelTotalTime, panel3StartTime + onePanelTotalTime + onePanelTotalTime);
        ((TimePanel) getChildAt(5)).setTime(panel3StartTime + onePanelTotalTime + onePanelTotalTime, panel3StartTime + onePanelTotalTime + onePanelTotalTime + onePanelTotalTime);
        // The shift moves the view's centre from half a panel into child 3 to startTime's offset
        // there. In the example, 2 * 200 + 33 - 500 = -67 px. The buffer then becomes wider than a
        // panel, so a spare is added on the left. Landscape adds one pixel.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adjustBuffer(Math.round((showOri * Cell_Width) + redLineX - Panel_Width / 2) + 1, true);
        else
            adjustBuffer(Math.round((showOri * Cell_Width) + redLineX - Panel_Width / 2), true);
        synchronized (this) {
            for (int i = 1; i < getChildCount(); i++)
                ((TimePanel) getChildAt(i)).updateTrack(realTime);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        synchronized (mScroller) {
            // Only the change in getCurrX since the last frame is applied, because a fling always
            // starts at x 0 with unlimited bounds.
            int startX = mScroller.getCurrX();
            if (mScroller.computeScrollOffset()) {
                adjustBuffer(Math.round((float) (mScroller.getCurrX() - startX)), false);
                callBackTime(currentTime);
                setCurrentTime(currentTime, false);
                postInvalidate();
            } else {
                // A fling that ends with no finger down seeks to the landing time and resumes if
                // playback was playing at touch down.
                if (isFling && !isDown) {
                    setCurrentTime(currentTime, false);
                    setPlaybackPlay(false, true);
                }
                isFling = false;
                // The scroller's final X is reset to 0 once it has stopped, ready for the next
                // fling from x 0.
                mScroller.setFinalX(0);
                mScroller.computeScrollOffset();
            }
        }
    }

    /**
     * Initialize the data of all panels.
     * @param product    Server type.
     * @param mode       Display mode of the video.
     * @param leftArrow  Left arrow view.
     * @param rightArrow Right arrow view.
     */
    public void setParameter(String account, String password, String ip, String port, String deviceId, Element element, String channel, ServerType product, DisplayMode mode, View leftArrow, View rightArrow) {
        // The attached panels and the detached spare all get the same settings, so a recycled
        // panel keeps them.
        for (int i = 1; i < getChildCount(); i++)
            ((TimePanel) getChildAt(i)).setParameter(account, password, ip, port, deviceId, element, channel, product, mode);
        sparePanel.setParameter(account, password, ip, port, deviceId, element, channel, product, mode);
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
    }

    /**
     * Start to track the playback time.
     * @param startTime   The start time.
     * @param streamId The stream ID.
     */
    public void start(long startTime, String streamId) {
        isStart = true;
        isFling = false;
        lastStatus = NONE;
        init(startTime);
        synchronized (this) {
            for (int i = 1; i < getChildCount(); i++)
                ((TimePanel) getChildAt(i)).setStreamId(streamId);
            // init may have attached the spare again, in which case the loop above already covered
            // it.
            if (getChildCount() < 7)
                sparePanel.setStreamId(streamId);
        }
        // Sets the blue-line arrows for the new start time right away.
        sendMessage(ADJUST_BLUELINE, startTime);
    }

    public void setPlaybackStream(IPlayback stream) {
        this.playback = stream;
    }

    public void stop() {
        // Drops pending frame-driven moves. adjustBuffer also does nothing once isStart is false.
        myHandler.removeMessages(ADJUST_CURRENT_TIME);
        isStart = false;
        synchronized (mScroller) {
            mScroller.forceFinished(true);
        }
        synchronized (this) {
            for (int i = 1; i < getChildCount(); i++)
                ((TimePanel) getChildAt(i)).stop();
        }
    }

    /**
     * Dispatches touch event.
     * @param event Touch event.
     * @return Always true.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Before start, every event is consumed and ignored, and children never see touches.
        if (isStart) {
            mGesture.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isDown = true;
                // Only the first touch after a resume records whether playback was playing;
                // setPlaybackPlay puts lastStatus back to NONE.
                if (lastStatus == NONE) {
                    if (playback != null && playback.isPlay())
                        lastStatus = PLAY;
                    else
                        lastStatus = PAUSE;
                }
                // A touch that catches a running fling does not pause again; the fling is stopped
                // just below.
                if (!isFling)
                    setPlaybackPause(true);
                lastX = event.getX();
                synchronized (mScroller) {
                    mScroller.forceFinished(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving the finger right gives a negative width, which moves the strip toward
                // earlier times.
                adjustBuffer(Math.round((event.getX() - lastX) * -1), false);
                callBackTime(currentTime);
                // For ZNR products, playback is not sought on each move, only on release.
                if (DataManager.getInstance().getProductInfo().getProduct() != ServerType.ZNR)
                    setCurrentTime(currentTime, false);
                lastX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isDown = false;
                // If a fling began, computeScroll does the seek and resume when it ends.
                if (!isFling) {
                    setCurrentTime(currentTime, false);
                    setPlaybackPlay(false, true);
                }
            }
            super.dispatchTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (mScroller) {
            // Velocity is negated and halved: a 2000 px/s swipe to the right flings at -1000,
            // toward earlier times. Setting isFling stops ACTION_UP from seeking before the fling
            // finishes.
            mScroller.fling(0, 0, (int) -velocityX / 2, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            isFling = true;
            invalidate();
            return true;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * Shifts the timeline by moveWidth pixels; a positive value moves toward later times. The
     * children are the buffer view plus five TimePanels, or plus six while sparePanel is
     * attached. Shrinking or widening the buffer slides the panels under the fixed scroll
     * position. The branches below keep the buffer width within about one Panel_Width by attaching
     * or detaching sparePanel and recycling panels.
     */
    private void adjustBuffer(int moveWidth, boolean change) {
        synchronized (this) {
            if (isStart) {
                if (!change) {
                    // A move that would pass a bound is cut to the whole pixels left before it,
                    // and currentTime is set to the bound exactly.
                    long willChangeTime = (currentTime + moveWidth * onePixelToMSec);
                    if (willChangeTime >= MaxTime) {
                        moveWidth = (int) ((MaxTime - currentTime) / onePixelToMSec);
                        currentTime = MaxTime;
                    } else if (willChangeTime <= MinTime) {
                        moveWidth = (int) ((MinTime - currentTime) / onePixelToMSec);
                        currentTime = MinTime;
                    } else
                        currentTime = willChangeTime;
                } else
                    currentTime = (currentTime + moveWidth * onePixelToMSec);
                ViewGroup.LayoutParams params = buffer.getLayoutParams();
                // A positive move narrows the buffer and pulls every panel left by that many
                // pixels.
                params.width -= moveWidth;
                buffer.setLayoutParams(params);
                // The buffer is narrower than a panel and no spare is attached, so sparePanel is
                // appended on the right. It covers the panel after the last one, so forward motion
                // always has content.
                if (params.width < Panel_Width && getChildCount() == 6) {
                    TimePanel lastPanel = (TimePanel) getChildAt(getChildCount() - 1);
                    sparePanel.setTime(lastPanel.getStartTime() + onePanelTotalTime, lastPanel.getStartTime() + onePanelTotalTime + onePanelTotalTime);
                    sparePanel.start();
                    addView(sparePanel, getChildCount());
                    lastAddDirection = Right;
                    // currentTime is recomputed from the layout. With a buffer Panel_Width wide,
                    // child 3 starts at the view's left edge, so the centre time is its start plus
                    // half a panel plus the buffer's shortfall in pixels. Example at 300 ms per
                    // pixel, Panel_Width 1000 and a 900 px buffer: start + 150000 + 30000.
                    currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - params.width) * onePixelToMSec;
                } else if (params.width > Panel_Width && getChildCount() == 7 && lastAddDirection == Right && moveWidth < 0) {
                    sparePanel = (TimePanel) getChildAt(getChildCount() - 1);
                    sparePanel.stop();
                    removeViewAt(getChildCount() - 1);
                    currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - params.width) * onePixelToMSec;
                } else if (params.width <= 0 && getChildCount() == 7) {
                    sparePanel = (TimePanel) getChildAt(1);
                    sparePanel.stop();
                    removeViewAt(1);
                    params.width += Panel_Width;
                    buffer.setLayoutParams(params);
                    currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - params.width) * onePixelToMSec;
                } else if (params.width > Panel_Width && getChildCount() == 6) {
                    TimePanel firstPanel = (TimePanel) getChildAt(1);
                    sparePanel.setTime(firstPanel.getStartTime() - onePanelTotalTime, firstPanel.getStartTime());
                    sparePanel.start();
                    addView(sparePanel, 1);
                    lastAddDirection = Left;
                    params.width -= Panel_Width;
                    buffer.setLayoutParams(params);
                    // The centre panel is now child 4, and the width term uses the buffer width
                    // from before the shrink.
                    currentTime = ((TimePanel) getChildAt(4)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - (params.width + Panel_Width)) * onePixelToMSec;
                } else if (params.width < Panel_Width && getChildCount() == 7 && lastAddDirection == Left && moveWidth > 0) {
                    sparePanel = (TimePanel) getChildAt(1);
                    sparePanel.stop();
                    removeViewAt(1);
                    params.width += Panel_Width;
                    buffer.setLayoutParams(params);
                    currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - params.width) * onePixelToMSec;
                } else if (params.width >= Panel_Width && getChildCount() == 7) {
                    sparePanel = (TimePanel) getChildAt(getChildCount() - 1);
                    sparePanel.stop();
                    removeViewAt(getChildCount() - 1);
                    currentTime = ((TimePanel) getChildAt(3)).getStartTime() + onePanelTotalTime / 2 + (Panel_Width - params.width) * onePixelToMSec;
                }
            }
        }
    }

    private void sendMessage(int what, long time) {
        Message ms = new Message();
        ms.what = what;
        // The time travels in the message's data bundle under "Time", which MyHandler reads back.
        ms.getData().putLong("Time", time);
        myHandler.sendMessage(ms);
    }

    @Override
    public void onFrameTimeChanged(long time, boolean run) {
        currentFrameTime = time;
        // While the user drags or flings, frame reports do not move the track markers, so they do
        // not fight the gesture.
        if (!isScrolling())
            callBackTime(time);
        if (run) {
            realTime = time;
            // The strip itself moves on the handler's thread, through adjustCurrentTime.
            sendMessage(ADJUST_CURRENT_TIME, time);
        }
    }

    @Override
    public void onFrameTimeGreater() {
        // Posted to the view's thread: the strip jumps to MaxTime and playback pauses with a
        // status callback.
        post(new Runnable() {
            @Override
            public void run() {
                onFrameTimeChanged(MaxTime, true);
                pause(true);
            }
        });
    }

    /**
     * Pause the playback.
     */
    public void pause(boolean callBack) {
        // Recording PAUSE keeps the next touch release or fling end from resuming playback.
        lastStatus = PAUSE;
        setPlaybackPause(callBack);
    }

    /**
     * Play the playback.
     * @param callBack whether call back play.
     */
    public void play(boolean callBack) {
        // Ignored while a finger is down. During a fling, stopping the scroller lets
        // computeScroll's finish branch seek and resume, because lastStatus is now PLAY.
        if (!isDown) {
            lastStatus = PLAY;
            if (isFling) {
                synchronized (mScroller) {
                    mScroller.forceFinished(true);
                }
            } else
                setPlaybackPlay(true, callBack);
        }
    }

    public void setCurrentTime(final long time, boolean modified) {
        realTime = time;
        if (playback != null) {
            // A seek driven by scrolling only empties the HTTP queue. A chosen time also ends any
            // fling, resumes if lastStatus is PLAY, and moves the strip through
            // onFrameTimeChanged.
            if (!modified)
                playback.clearHttpQueue();
            else {
                isFling = false;
                setPlaybackPlay(false, true);
                synchronized (mScroller) {
                    mScroller.forceFinished(true);
                }
                onFrameTimeChanged(realTime, true);
            }
            playback.setCurrentTime(realTime);
        }
    }

    private void setPlaybackPlay(boolean play, boolean callBack) {
        // Nothing happens unless lastStatus is PLAY, so a pause made before touch down stays in
        // effect after release.
        if (lastStatus == PLAY) {
            if (play)
                playback.setBitmapCallBack(false);
            else
                playback.setBitmapCallBackAndDecode(false);
            playback.setPlay();
            if (timetrackerChangedListener != null && callBack)
                timetrackerChangedListener.onPlaybackStatusChanged(playback.isPlay());
            // NONE lets the next touch down record the playing state afresh.
            lastStatus = NONE;
        }
    }

    private void setPlaybackPause(boolean callBack) {
        if (playback != null) {
            // Stops bitmap callback and decoding and empties the HTTP queue before pausing; the
            // listener hears the resulting state when callBack is true.
            playback.setBitmapCallBackAndDecode(true);
            playback.clearHttpQueue();
            playback.setPause();
            if (timetrackerChangedListener != null && callBack)
                timetrackerChangedListener.onPlaybackStatusChanged(playback.isPlay());
        }

    }

    public void clearStreamQueue() {
        ((PlaybackStream) playback).clearStreamQueue();

    }

    public long getCurrentFrameTime() {
        return currentFrameTime;
    }

    public void setNearTime(long time) {
        // Seeks as a chosen time, then clears the callback-and-decode flag if playback is already
        // playing.
        setCurrentTime(time, true);
        if (playback != null && playback.isPlay())
            playback.setBitmapCallBackAndDecode(false);
    }

    public boolean isScrolling() {
        // True while a finger is down or a fling is still running.
        return isFling || isDown;
    }

    public void setEnableFilter(boolean[] isEventEnable) {
        synchronized (this) {
            for (int i = 1; i < getChildCount(); i++)
                ((TimePanel) getChildAt(i)).setEnableFilter(isEventEnable);
            // When attached, sparePanel is already among the children covered above.
            if (getChildCount() < 7)
                sparePanel.setEnableFilter(isEventEnable);
        }
    }

    @Override
    public void onBlueLineClick(long time) {
        // Seeking with modified true also cancels any fling and moves the strip to the clicked
        // time.
        setCurrentTime(time, true);
    }
}
