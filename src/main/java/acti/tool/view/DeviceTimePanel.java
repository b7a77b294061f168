/*
 * Draws a time bar for one device stream. It builds one byte per second for recording, motion and
 * digital-input activity across the panel's window, then maps those seconds to one color per pixel
 * column. Data comes first from the per-second cache in DeviceSearchTrackHandler, decoded by
 * updateTrack or updateOnvifTrack. When that cache does not cover the window, a search is started,
 * and its answer arrives in onFinished or, for ONVIF devices, through FindEvents and then
 * GetSearchResult in onOnvifRequestFinishListener. The callbacks mark returned spans into
 * camTrcakData, store them back into the cache and redraw, holding the eventData lock around each
 * swap or read of camTrcakData and each setData.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.TrackEvent;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.BlueLineClickListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifRequestListener;
import acti.xml.action.DeviceSearchTrackAction;
import acti.xml.action.XmlHandler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zendeza.data.UrlManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DeviceTimePanel extends TimePanel implements OnActionFinishedListener, OnvifRequestListener {

    /**
     * Arrays under the keys "Recording", "DI" and "Motion", indexed by seconds from the window
     * start, each byte 0 or 1. Their length is endTime - startTime + 1 in seconds, so a 60-second
     * window gives 61 entries. The update methods replace the whole map, while the result
     * callbacks fill the same arrays in place and put them back.
     */
    private HashMap<String, byte[]> camTrcakData;
    /**
     * Pipe-separated list of motion and digital-input names sent with each XML search. It is built
     * once in start and stays null for ONVIF products.
     */
    private String EventQueryType;

    public DeviceTimePanel(Context context, int width, BlueLineClickListener lineClickListener) {
        super(context, width, lineClickListener);
    }

    @Override
    public void init(float cellWidth, long oneCellTime, long onePixelToMSec, long onePanelTotalTime) {
        super.init(cellWidth, oneCellTime, onePixelToMSec, onePanelTotalTime);
        // period is the span of time covered by 5 dp of the bar. The result callbacks also compare
        // it with elapsed wall-clock milliseconds to limit how often they redraw.
        period = JUtil.dip2px(getContext(), 5.0F) * onePixelToMSec;
    }

    @Override
    public void start() {
        super.start();

        // Built only on the first start of a non-ONVIF product: a device with 2 motion windows and
        // 1 input gives "MD1|MD2|DI1". A device with neither leaves an empty string, which is not
        // null, so the list is not rebuilt later.
        if (DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Onvif && EventQueryType == null) {
            EventQueryType = "";
            Device device = DataManager.getInstance().getDevice(deviceId);
            for (int i = 1; i <= device.getMotions(); i++) {
                EventQueryType += "MD" + String.valueOf(i) + "|";
            }
            for (int i = 1; i <= device.getInput(); i++) {
                EventQueryType += "DI" + String.valueOf(i) + "|";
            }
            // Drops the separator left by the last loop pass; for an empty string endsWith is
            // false and nothing is cut.
            if (EventQueryType.endsWith("|")) {
                EventQueryType = EventQueryType.substring(0, EventQueryType.length() - 1);
            }
        }
    }

    @Override
    public void updateTrack(long prevTime) {
        // prevTime is treated as the center of the visible panel, so the two visible edges lie
        // half a panel to either side of it.
        long currentTrackTime = onePanelTotalTime / 2 + prevTime;
        long prevTrackTime = prevTime - onePanelTotalTime / 2;
        long maxTrackTime = JUtil.dip2px(getContext(), 10) * onePixelToMSec;

        // Either edge must fall inside the loaded window, whose end is extended by 10 dp worth of
        // time.
        if ((currentTrackTime >= startTime && currentTrackTime <= endTime + maxTrackTime) || (prevTrackTime >= startTime && prevTrackTime <= endTime + maxTrackTime)) {
            // Once the track has been built, the update starts right away. Before that, one
            // delayed message with what 0 carries the center time, and no second message is queued
            // while one is pending.
            if (isTrckInit) {
                startUpdateTrack();
            } else {
                if (!myHandler.hasMessages(0)) {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putLong("currentTime", prevTime);
                    msg.setData(b);
                    msg.what = 0;
                    myHandler.sendMessageDelayed(msg, 500);
                }
            }
        } else {
            // Neither visible edge overlaps the window, so updates stop.
            stopUpdateTrack();
        }
    }

    /**
     * Builds camTrcakData from the cache on the first call, then decides whether a device search
     * must still be sent; later calls only make that decision. The three branches depend on the
     * device's current time in seconds: inside the window, earlier than the window start, or
     * neither, which includes a current time of 0.
     */
    @Override
    protected void updateTrack() {
        byte[] recording = null, DIevent = null, motion = null;
        byte[] tmpEvent = new byte[1];
        int index = 0;

        // Window bounds converted from milliseconds to seconds. These locals shadow the fields for
        // the rest of the method, so the array sizes and the URL both use seconds.
        long startTime = this.startTime / 1000;
        long endTime = this.endTime / 1000;

        long dataCurrentTime;
        long trackCurrentTimeIndex, prevTrackCurrentTimeIndex;
        long bitPositionIndex;

        DeviceSearchTrackHandler searchTrackHandler = DeviceSearchTrackHandler.getInstance();
        dataCurrentTime = searchTrackHandler.getDeviceCurrentTime();

        DeviceSearchTrackAction deviceSearchTrackAction = new DeviceSearchTrackAction();
        deviceSearchTrackAction.setToLowerCase(false);
        // Until the query has finished, the action asks for the whole window. After that it asks
        // only for the last 60 seconds up to the device time, so a device time of 100 gives 40 to
        // 100.
        if (!isQueryFinished) {
            deviceSearchTrackAction.setStartTime(startTime);
            deviceSearchTrackAction.setEndTime(endTime);
        } else {
            deviceSearchTrackAction.setStartTime(dataCurrentTime - 60);
            deviceSearchTrackAction.setEndTime(dataCurrentTime);
        }

        // A null channel selects the camera search URL, otherwise the channel one; both cover the
        // whole window, and the result comes back to this panel in onFinished.
        String url = channel == null ?
                UrlManager.getInstance().getCamSearchTrackUrl(ip, port, String.valueOf(startTime), String.valueOf(endTime)) :
                UrlManager.getInstance().getVSSearchTrackUrl(ip, port, channel, String.valueOf(startTime), String.valueOf(endTime));
        deviceSearchTrackAction.setParameter(url, account, password, this);

        deviceSearchTrackAction.setQueryTime(dataCurrentTime);
        deviceSearchTrackAction.setEventQueryType(EventQueryType);
        deviceSearchTrackAction.setStreamId(streamId);

        // Each track entry packs 8 seconds, 4 bits per second (recording, motion, DI, query state)
        Integer track = null;
        HashMap<String, byte[]> data = null;

        // Device time lies inside the window. deviceSearchTrackAction is never cleared in this
        // branch, so a request is sent on every call.
        if (dataCurrentTime != 0l && dataCurrentTime >= startTime && dataCurrentTime <= endTime) {
            if (!isTrckInit) {

                data = new HashMap<String, byte[]>();
                // One slot per second, with both ends included.
                recording = new byte[(int) (endTime - startTime + 1)];
                DIevent = new byte[(int) (endTime - startTime + 1)];
                motion = new byte[(int) (endTime - startTime + 1)];

                trackCurrentTimeIndex = 0;
                // -1 differs from every block index of a non-negative second, so the first pass
                // reads the cache.
                prevTrackCurrentTimeIndex = -1;
                bitPositionIndex = 0;

                for (index = 0; index < recording.length; index++) {
                    // A stop abandons the build: isTrckInit stays false and no request is sent, so
                    // the next call starts over.
                    if (isStop) {
                        return;
                    }

                    // Example: for a window starting at second 100, index 0 is second 100, in
                    // block 12 at bit offset 16. Index 4 is second 104, the first second of block
                    // 13, at offset 0.
                    bitPositionIndex = ((index + startTime) % 8) * 4;
                    trackCurrentTimeIndex = (index + startTime) / 8;

                    // The cache is read once per 8-second block, and track keeps that block's
                    // value for the seconds that follow.
                    if (prevTrackCurrentTimeIndex != trackCurrentTimeIndex) {
                        track = searchTrackHandler.getTrackByIndex(trackCurrentTimeIndex);
                        prevTrackCurrentTimeIndex = trackCurrentTimeIndex;
                    }

                    // Seconds without a cached block show as empty.
                    if (track == null) {
                        recording[index] = 0;
                        DIevent[index] = 0;
                        motion[index] = 0;
                    } else {
                        // The byte cast keeps this second's nibble in the low bits, and the masks
                        // below drop the next second's nibble above it.
                        tmpEvent[0] = (byte) (track >>> bitPositionIndex);
                        recording[index] = (byte) (tmpEvent[0] & 0x1);
                        motion[index] = (byte) ((tmpEvent[0] & (0x2)) >>> 1);
                        DIevent[index] = (byte) ((tmpEvent[0] & (0x4)) >>> 2);
                    }
                }

                data.put("Recording", recording);
                data.put("DI", DIevent);
                data.put("Motion", motion);
            }
        } else if (dataCurrentTime != 0l && startTime > dataCurrentTime) {
            if (!isTrckInit) {
                data = new HashMap<String, byte[]>();

                recording = new byte[(int) (endTime - startTime + 1)];
                DIevent = new byte[(int) (endTime - startTime + 1)];
                motion = new byte[(int) (endTime - startTime + 1)];

                trackCurrentTimeIndex = 0;
                prevTrackCurrentTimeIndex = -1;
                bitPositionIndex = 0;

                for (index = 0; index < recording.length; index++) {
                    if (isStop) {
                        return;
                    }

                    recording[index] = 0;
                    DIevent[index] = 0;
                    motion[index] = 0;
                }

                data.put("Recording", recording);
                data.put("DI", DIevent);
                data.put("Motion", motion);
                deviceSearchTrackAction = null;
            } else {
                data = null;
                deviceSearchTrackAction = null;
            }
        } else {
            // The window lies wholly before the device time, or the device time is unknown (0).
            // Seconds are decoded as in the first branch, and the loop also checks whether the
            // whole window is marked done in the cache.
            if (!isTrckInit) {
                data = new HashMap<String, byte[]>();
                recording = new byte[(int) (endTime - startTime + 1)];
                DIevent = new byte[(int) (endTime - startTime + 1)];
                motion = new byte[(int) (endTime - startTime + 1)];
                // Stays 0 only if every second had a cached block with bit 3 set. One missing
                // block or one clear bit 3 keeps the query open.
                byte[] isContinueQuery = new byte[1];
                isContinueQuery[0] = 0x0;

                trackCurrentTimeIndex = 0;
                prevTrackCurrentTimeIndex = -1;
                bitPositionIndex = 0;

                for (index = 0; index < recording.length; index++) {
                    if (isStop) {
                        return;
                    }

                    bitPositionIndex = ((index + startTime) % 8) * 4;
                    trackCurrentTimeIndex = (index + startTime) / 8;
                    if (prevTrackCurrentTimeIndex != trackCurrentTimeIndex) {
                        track = searchTrackHandler.getTrackByIndex(trackCurrentTimeIndex);
                        prevTrackCurrentTimeIndex = trackCurrentTimeIndex;
                    }

                    if (track == null) {
                        recording[index] = 0;
                        DIevent[index] = 0;
                        motion[index] = 0;
                        isContinueQuery[0] = 0x1;
                    } else {
                        tmpEvent[0] = (byte) (track >>> bitPositionIndex);
                        recording[index] = (byte) (tmpEvent[0] & 0x1);
                        motion[index] = (byte) ((tmpEvent[0] & (0x2)) >>> 1);
                        DIevent[index] = (byte) ((tmpEvent[0] & (0x4)) >>> 2);

                        if (isContinueQuery[0] == 0x0 && (tmpEvent[0] & (0x8)) == 0x0) {
                            isContinueQuery[0] = 0x1;
                        }
                    }
                }

                data.put("Recording", recording);
                data.put("DI", DIevent);
                data.put("Motion", motion);
                // A fully cached window marks the query finished, so this branch sends no request
                // now or on later calls.
                if (isContinueQuery[0] == 0x0) {
                    isQueryFinished = true;
                }
            }
            if (isQueryFinished) {
                deviceSearchTrackAction = null;
            }
        }

        // First build only: the new arrays replace camTrcakData and are turned into column colors
        // under the eventData lock, then postInvalidate requests a redraw from this thread.
        // isTrckInit is set last, so other paths treat the track as ready only after the data
        // exists.
        if (!isTrckInit) {
            synchronized (eventData) {
                this.camTrcakData = data;
                setData();
            }

            postInvalidate();
            isTrckInit = true;
        }

        if (deviceSearchTrackAction != null) {
            Log.e("tracker", "xmlHandler.start(deviceSearchTrackAction)");
            // Starts the search; its result, whether success or failure, comes back to onFinished.
            xmlHandler.start(deviceSearchTrackAction);
        }
    }

    /**
     * Performs the same build and three-way choice as updateTrack. An open query is answered by an
     * ONVIF FindEvents call over the whole window, though, and there is no 60-second narrowing
     * once the query has finished.
     */
    @Override
    protected void updateOnvifTrack() {
        OnvifDeviceConnectionHandler onvifRequestHandler = OnvifDeviceConnectionHandler.getInstance();

        long startTime = this.startTime / 1000;
        long endTime = this.endTime / 1000;

        DeviceSearchTrackHandler searchTrackHandler = DeviceSearchTrackHandler.getInstance();

        long dataCurrentTime = searchTrackHandler.getDeviceCurrentTime();

        byte[] recording = null, DIevent = null, motion = null;
        byte[] tmpEvent = new byte[1];
        int index = 0;

        HashMap<String, byte[]> data = null;

        long trackCurrentTimeIndex, prevTrackCurrentTimeIndex;
        long bitPositionIndex;

        Integer track = null;
        if (dataCurrentTime != 0l && dataCurrentTime >= startTime && dataCurrentTime <= endTime) {
            if (!isTrckInit) {
                data = new HashMap<String, byte[]>();
                recording = new byte[(int) (endTime - startTime + 1)];
                DIevent = new byte[(int) (endTime - startTime + 1)];
                motion = new byte[(int) (endTime - startTime + 1)];
                tmpEvent = new byte[1];

                trackCurrentTimeIndex = 0;
                prevTrackCurrentTimeIndex = -1;
                bitPositionIndex = 0;

                for (index = 0; index < recording.length; index++) {
                    if (isStop) {
                        return;
                    }

                    bitPositionIndex = ((index + startTime) % 8) * 4;
                    trackCurrentTimeIndex = (index + startTime) / 8;
                    if (prevTrackCurrentTimeIndex != trackCurrentTimeIndex) {
                        track = searchTrackHandler.getTrackByIndex(trackCurrentTimeIndex);
                        prevTrackCurrentTimeIndex = trackCurrentTimeIndex;
                    }

                    if (track == null) {
                        recording[index] = 0;
                        DIevent[index] = 0;
                        motion[index] = 0;
                    } else {
                        tmpEvent[0] = (byte) (track >>> bitPositionIndex);
                        recording[index] = (byte) (tmpEvent[0] & 0x1);
                        motion[index] = (byte) ((tmpEvent[0] & (0x2)) >>> 1);
                        DIevent[index] = (byte) ((tmpEvent[0] & (0x4)) >>> 2);
                    }
                }

                data.put("Recording", recording);
                data.put("DI", DIevent);
                data.put("Motion", motion);
            }
        } else if (dataCurrentTime != 0l && startTime > dataCurrentTime) {
            if (!isTrckInit) {
                data = new HashMap<String, byte[]>();

                recording = new byte[(int) (endTime - startTime + 1)];
                DIevent = new byte[(int) (endTime - startTime + 1)];
                motion = new byte[(int) (endTime - startTime + 1)];

                trackCurrentTimeIndex = 0;
                prevTrackCurrentTimeIndex = -1;
                bitPositionIndex = 0;

                for (index = 0; index < recording.length; index++) {
                    if (isStop) {
                        return;
                    }

                    recording[index] = 0;
                    DIevent[index] = 0;
                    motion[index] = 0;
                }

                data.put("Recording", recording);
                data.put("DI", DIevent);
                data.put("Motion", motion);
                // Clearing the local handler is what prevents the FindEvents call at the end of
                // the method.
                onvifRequestHandler = null;
            } else {
                data = null;
                onvifRequestHandler = null;
            }
        } else {
            if (!isTrckInit) {
                data = new HashMap<String, byte[]>();
                recording = new byte[(int) (endTime - startTime + 1)];
                DIevent = new byte[(int) (endTime - startTime + 1)];
                motion = new byte[(int) (endTime - startTime + 1)];
                byte[] isContinueQuery = new byte[1];
                isContinueQuery[0] = 0x0;

                trackCurrentTimeIndex = 0;
                prevTrackCurrentTimeIndex = -1;
                bitPositionIndex = 0;

                for (index = 0; index < recording.length; index++) {
                    if (isStop) {
                        return;
                    }

                    bitPositionIndex = ((index + startTime) % 8) * 4;
                    trackCurrentTimeIndex = (index + startTime) / 8;
                    if (prevTrackCurrentTimeIndex != trackCurrentTimeIndex) {
                        track = searchTrackHandler.getTrackByIndex(trackCurrentTimeIndex);
                        prevTrackCurrentTimeIndex = trackCurrentTimeIndex;
                    }

                    if (track == null) {
                        recording[index] = 0;
                        DIevent[index] = 0;
                        motion[index] = 0;
                        isContinueQuery[0] = 0x1;
                    } else {
                        tmpEvent[0] = (byte) (track >>> bitPositionIndex);
                        recording[index] = (byte) (tmpEvent[0] & 0x1);
                        motion[index] = (byte) ((tmpEvent[0] & (0x2)) >>> 1);
                        DIevent[index] = (byte) ((tmpEvent[0] & (0x4)) >>> 2);

                        if (isContinueQuery[0] == 0x0 && (tmpEvent[0] & (0x8)) == 0x0) {
                            isContinueQuery[0] = 0x1;
                        }
                    }
                }

                data.put("Recording", recording);
                data.put("DI", DIevent);
                data.put("Motion", motion);

                if (isContinueQuery[0] == 0x0) {
                    isQueryFinished = true;
                }
            }

            // Once the whole window is cached, the FindEvents call is skipped.
            if (isQueryFinished) {
                onvifRequestHandler = null;
            }
        }

        if (!isTrckInit) {
            synchronized (eventData) {
                this.camTrcakData = data;
                setData();
            }

            postInvalidate();
            isTrckInit = true;
        }

        if (onvifRequestHandler != null) {
            Log.e("tracker", "xmlHandler.start(deviceSearchTrackAction)");
            // Starts the two-step ONVIF search. The FindEvents reply arrives in
            // onOnvifRequestFinishListener, which then asks for the search result.
            onvifRequestHandler.findEvents(this, streamId, startTime, endTime);
        }
    }

    /**
     * Rebuilds eventData, one color per pixel column, from camTrcakData, starting from
     * initEventData. Each caller shown holds the eventData lock around this call.
     */
    @Override
    protected void setData() {
        initEventData();

        if (camTrcakData.size() > 0) {
            byte[] recording = camTrcakData.get("Recording");
            byte[] DIevent = camTrcakData.get("DI");
            byte[] motion = camTrcakData.get("Motion");
            for (int i = 0; i < eventData.length; i++) {
                // startTime cancels out, leaving the column's offset in seconds. With
                // onePixelToMSec at 2000, column 3 covers seconds 6 through 8. The end is
                // inclusive, so neighbouring columns share a boundary second.
                int startPosition = (int) (startTime + onePixelToMSec * i - startTime) / 1000;
                int endPosition = (int) (startTime + onePixelToMSec * (i + 1) - startTime) / 1000;
                // Bounded by the DI array alone; all three arrays are created with the same
                // length.
                for (int j = startPosition; j <= endPosition && j < DIevent.length; j++) {
                    // DI (when isEventEnable[1]) and motion (when isEventEnable[0]) both paint the
                    // motion color. Recording paints the schedule-record color only where the
                    // column is not already motion-colored, so one event second in a column wins
                    // over recording.
                    if (isEventEnable[1] && DIevent[j] == 1) {
                        eventData[i] = ContextCompat.getColor(getContext(), R.color.timetracker_motion);
                    } else if (isEventEnable[0] && motion[j] == 1 && eventData[i] != getContext().getResources().getColor(R.color.timetracker_motion)) {
                        eventData[i] = ContextCompat.getColor(getContext(), R.color.timetracker_motion);
                    } else if (recording[j] == 1 && eventData[i] != getContext().getResources().getColor(R.color.timetracker_motion)) {
                        eventData[i] = ContextCompat.getColor(getContext(), R.color.timetracker_schedule_record);
                    }
                }
            }
        }
    }

    /**
     * Handles the XML search result, a map holding lists under "Recording" and "Event", two
     * finished flags and the query time. Recording spans are marked first, because event seconds
     * are set only where recording is already 1. Each part is then stored into
     * DeviceSearchTrackHandler over the range it covered.
     */
    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object object) {
        if (isSuccess) {
            HashMap<String, Object> resultData = (HashMap<String, Object>) object;
            ArrayList recordingEvent = (ArrayList) resultData.get("Recording");
            ArrayList userEvent = (ArrayList) resultData.get("Event");
            boolean isRecordingFinished = (Boolean) resultData.get("isRecordingFinished");
            boolean isEventFinished = (Boolean) resultData.get("isEventFinished");
            long queryTime = (Long) resultData.get("QueryTime");

            // A zero query time falls back to the device's current time.
            if (queryTime == 0l) {
                queryTime = DeviceSearchTrackHandler.getInstance().getDeviceCurrentTime();
            }

            byte[] recording, DIevent, motion = null;

            // Only the array references are taken under the lock; the marking below writes into
            // those same arrays.
            synchronized (eventData) {
                recording = camTrcakData.get("Recording");
                DIevent = camTrcakData.get("DI");
                motion = camTrcakData.get("Motion");
            }

            int length = recording.length;

            long startTimestamp = this.startTime / 1000;

            if (recordingEvent != null && recordingEvent.size() > 0) {
                int pos = -1;
                int eventStartPosition;
                int eventEndPosition = -1;
                int trackStartPosition = -1;
                TrackEvent event;

                for (int i = 0; i < recordingEvent.size(); i++) {
                    event = (TrackEvent) recordingEvent.get(i);

                    // Only spans for this panel's stream are marked.
                    if (event.stream.equals(streamId)) {
                        // Positions are seconds from the window start, clamped to the arrays. With
                        // a window starting at 1000 and a length of 61, a span from 990 to 1005
                        // marks 0 through 5, and a span ending at 1100 stops at 60.
                        eventStartPosition = (int) (event.startTime - startTimestamp);
                        if (eventStartPosition < 0) {
                            eventStartPosition = 0;
                        }
                        // The first matching span's start and the last one's end give the range
                        // passed to the cache; with no matching span both stay -1.
                        if (trackStartPosition == -1) {
                            trackStartPosition = eventStartPosition;
                        }
                        eventEndPosition = (int) (event.endTime - startTimestamp);
                        if (eventEndPosition >= length) {
                            eventEndPosition = length - 1;
                        }
                        for (pos = eventStartPosition; pos <= eventEndPosition; pos++) {
                            recording[pos] = 1;
                        }
                    }
                }

                // When recordings are reported finished, the stored range widens to the whole
                // window, gaps included.
                if (isRecordingFinished) {
                    trackStartPosition = 0;
                    eventEndPosition = length - 1;
                }
                DeviceSearchTrackHandler.getInstance().addRecording(startTimestamp, queryTime, recording, trackStartPosition, eventEndPosition);
            }

            if (userEvent != null && userEvent.size() > 0) {
                int pos = -1;
                int eventStartPosition;
                int trackStartPosition = -1;
                int trackEndPosition = -1;
                int eventRangeStart = 0;
                TrackEvent event;
                for (int i = 0; i < userEvent.size(); i++) {
                    event = (TrackEvent) userEvent.get(i);
                    // An event with a start time of -1 is skipped.
                    if (event.startTime != -1) {
                        eventStartPosition = (int) (event.startTime - startTimestamp);
                        if (eventStartPosition < 0) {
                            eventStartPosition = 0;
                        }
                        if (trackStartPosition == -1) {
                            trackStartPosition = eventStartPosition;
                        }
                        trackEndPosition = (int) (event.endTime - startTimestamp);
                        // Unlike recording spans, a negative end is also moved to the last second,
                        // so such an event runs to the window's end.
                        if (trackEndPosition < 0 || trackEndPosition >= length) {
                            trackEndPosition = length - 1;
                        }
                        for (pos = eventStartPosition; pos <= trackEndPosition; pos++) {
                            // Events are marked only on seconds already recorded, so an event
                            // outside every recording span leaves no mark. Any type other than DI
                            // counts as motion.
                            if (recording[pos] == 1) {
                                if (event.eventType == TrackEvent.EventType.DI) {
                                    DIevent[pos] = 1;
                                } else {
                                    motion[pos] = 1;
                                }
                            }
                        }
                    }
                }

                // A finished event search ends the whole query and stores the range from 0 to the
                // last second. Otherwise the range runs from the first event's start to the last
                // event's end.
                if (isEventFinished) {
                    isQueryFinished = true;
                    trackEndPosition = length - 1;
                } else {
                    eventRangeStart = trackStartPosition;
                }
                DeviceSearchTrackHandler.getInstance().addEvent(startTimestamp, queryTime, recording, DIevent, motion, eventRangeStart, trackEndPosition);
            }

            // The updated arrays are put back under the same keys while holding the lock.
            synchronized (eventData) {
                camTrcakData.put("Recording", recording);
                camTrcakData.put("DI", DIevent);
                camTrcakData.put("Motion", motion);
            }

            // Redraws happen at most once per period milliseconds, except that the final event
            // batch always redraws so the last state is shown.
            if (System.currentTimeMillis() - lastReDrawTime >= period || isEventFinished) {
                synchronized (eventData) {
                    setData();
                }
                postInvalidate();
                lastReDrawTime = System.currentTimeMillis();
            }

            isTrckInit = true;
        } else {
            // On failure updateTrack runs again. Once the track is built, this only resends the
            // search in the branches that still send one.
            updateTrack();
        }
    }

    /**
     * Handles the two ONVIF search replies; any other action, or a status other than 200, does
     * nothing.
     */
    @Override
    public void onOnvifRequestFinishListener(String action, int statusCode, Object response) {
        switch (action) {
            case "GetSearchResult":
                if (statusCode == 200) {
                    // Entries map timestamps to "true" or "false" and are read in order to pair
                    // them into recording spans.
                    LinkedHashMap<String, String> resultMap = (LinkedHashMap<String, String>) response;
                    ArrayList recordingEvent = new ArrayList<TrackEvent>();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long startTimestamp = 0l;
                    long endTimestamp = 0l;
                    Set<Map.Entry<String, String>> nodes = resultMap.entrySet();
                    String key;
                    for (Map.Entry<String, String> entry : nodes) {
                        // Keys are UTC timestamps with "T" and "Z" stripped so SimpleDateFormat can
                        // parse them in UTC.
                        key = entry.getKey().toString().replace("T", " ").replace("Z", "");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = null;

                        try {
                            date = sdf.parse(key);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Formatting in the default zone and then reading the string back with
                        // Timestamp.valueOf, which also uses the default zone, gives the epoch
                        // milliseconds of the parsed UTC instant.
                        sdf.setTimeZone(TimeZone.getDefault());

                        // A "true" value opens a segment; only the first "true" since the last
                        // pair is kept. A "false" value closes an open one (the close of a
                        // segment begun before the window has none). The pairing relies on the
                        // LinkedHashMap keeping the response order.
                        if (entry.getValue().equals("true")) {
                            if (startTimestamp == 0l)
                                startTimestamp = Timestamp.valueOf(sdf.format(date)).getTime();
                        }
                        if (entry.getValue().equals("false") && startTimestamp != 0l) {
                            endTimestamp = Timestamp.valueOf(sdf.format(date)).getTime();
                        }

                        // A completed pair becomes one recording event in seconds on stream "0",
                        // and both timestamps reset for the next pair. For example, "true" at
                        // second t and "false" at t + 30 give a span from t to t + 30.
                        if (startTimestamp != 0l && endTimestamp != 0l) {
                            TrackEvent event = new TrackEvent();
                            event.eventType = TrackEvent.EventType.Recording;
                            event.startTime = startTimestamp / 1000;
                            event.endTime = endTimestamp / 1000;
                            event.stream = "0";
                            recordingEvent.add(event);

                            startTimestamp = 0l;
                            endTimestamp = 0l;
                        }
                    }

                    byte[] recording, DIevent, motion = null;


                    synchronized (eventData) {
                        recording = camTrcakData.get("Recording");
                        DIevent = camTrcakData.get("DI");
                        motion = camTrcakData.get("Motion");
                    }

                    int length = recording.length;
                    int pos = -1;
                    int eventStartPosition = 0;
                    int eventEndPosition = 0;
                    int trackStartPosition = -1;

                    // startTimestamp is reused as the window start in seconds for the same
                    // position math as onFinished. No stream filter is applied, because every span
                    // built here is on stream "0".
                    startTimestamp = this.startTime / 1000;

                    if (recordingEvent.size() > 0) {
                        TrackEvent event;

                        for (int i = 0; i < recordingEvent.size(); i++) {
                            event = (TrackEvent) recordingEvent.get(i);

                            eventStartPosition = (int) (event.startTime - startTimestamp);
                            if (eventStartPosition < 0) {
                                eventStartPosition = 0;
                            }
                            if (trackStartPosition == -1) {
                                trackStartPosition = eventStartPosition;
                            }
                            eventEndPosition = (int) (event.endTime - startTimestamp);
                            if (eventEndPosition >= length) {
                                eventEndPosition = length - 1;
                            }
                            for (pos = eventStartPosition; pos <= eventEndPosition; pos++) {
                                recording[pos] = 1;
                            }

                        }
                        // Stored with the device's current time as the query time, over the range
                        // from the first span's start to the last span's end.
                        DeviceSearchTrackHandler.getInstance().addRecording(startTimestamp, DeviceSearchTrackHandler.getInstance().getDeviceCurrentTime(), recording, trackStartPosition, eventEndPosition);
                    }

                    synchronized (eventData) {
                        camTrcakData.put("Recording", recording);
                        camTrcakData.put("DI", DIevent);
                        camTrcakData.put("Motion", motion);
                    }

                    // Redraws here are limited by period alone. This path has no finished flag to
                    // force a last redraw, and it does not set isQueryFinished.
                    if (System.currentTimeMillis() - lastReDrawTime >= period) {
                        synchronized (eventData) {
                            setData();
                        }
                        postInvalidate();
                        lastReDrawTime = System.currentTimeMillis();
                    }

                    isTrckInit = true;
                }
                break;
            case "FindEvents":
                if (statusCode == 200) {
                    // The FindEvents reply is passed on to request its results, which come back
                    // here as GetSearchResult.
                    OnvifDeviceConnectionHandler.getInstance().getSearchResult(this, (String) response);
                }
                break;
        }
    }
}
