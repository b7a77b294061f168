/*
 * Turns a JSON record search response into two lists of TrackEvent: recording spans, and motion or
 * digital-input event spans, each carrying the record's Begin and End times. The RecordType
 * comment below gives the codes; each handled entry adds one recording span and up to two event
 * spans. Both lists go into a map with the caller's query time and two finished flags. The map is
 * held in a field and returned to the caller.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.com.util.ZnrUtil;
import acti.data.struct.TrackEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnrDeviceSearchParser {
    /**
     * Starts as an empty map and is replaced only when a successful reply has at least one record.
     * Otherwise parse returns whatever this field last held, which on a reused instance is the
     * previous call's result.
     */
    private HashMap<String, Object> result = new HashMap<String, Object>();
    private ArrayList<TrackEvent> recordResult;
    private ArrayList<TrackEvent> eventResult;
    String id;

    /**
     * queryTime is stored unchanged under QueryTime as a boxed Long.
     */
    public HashMap<String, Object> parse(InputStream inputStream, long queryTime) {
        try {
            ActiLog.getInstance().log("Start ZnrDeviceSearchParser");
            String content = ZnrUtil.getStringFromInputStream(inputStream);
            JSONObject jsonObject = new JSONObject(content);
            JSONObject response = jsonObject.optJSONObject("Response");
            String responseString = response.optString("ResponseString");
            if (responseString.equals("Succeed")) {
                JSONObject data = response.optJSONObject("Data");
                int Nums = data.optInt("Nums");
                JSONArray RecordInfos = data.optJSONArray("RecordInfos");
                /*
                    RecordType

                        Recording RecordType = 128
                        MD EventRecording RecordType = 4+128 = 132
                        DI EventRecording RecordType = 8+128 = 136
                        MD and DI EventRecording RecordType = 4+8+128 = 140
                */
                if (Nums > 0) {
                    // Fresh lists and map for this reply, so entries from an earlier call are
                    // never appended to.
                    recordResult = new ArrayList<TrackEvent>();
                    eventResult = new ArrayList<TrackEvent>();
                    result = new HashMap<String, Object>();
                    result.put("QueryTime", queryTime);
                    // Entries are read by index up to Nums, so Nums must not exceed the length of
                    // RecordInfos.
                    for (int i = 0; i < Nums; i++) {
                        JSONObject RecordInfo = RecordInfos.optJSONObject(i);
                        // Codes other than the six handled below add nothing to either list.
                        int RecordType = RecordInfo.optInt("RecordType");
                        // Begin and End are copied as given with no unit conversion; missing
                        // values read as 0.
                        long startTime = RecordInfo.optLong("Begin");
                        long endTime = RecordInfo.optLong("End");
                        // A plain recording (128) adds only to the recording list.
                        if (RecordType == 128) {
                            TrackEvent recordInfo = new TrackEvent();
                            recordInfo.eventType = TrackEvent.EventType.Recording;
                            recordInfo.startTime = startTime;
                            recordInfo.endTime = endTime;
                            recordResult.add(recordInfo);
                        } else if (RecordType == 4) {
                            TrackEvent eventInfo = new TrackEvent();
                            eventInfo.eventType = TrackEvent.EventType.MD;
                            eventInfo.startTime = startTime;
                            eventInfo.endTime = endTime;
                            eventResult.add(eventInfo);
                            TrackEvent recordInfo = new TrackEvent();
                            recordInfo.eventType = TrackEvent.EventType.Recording;
                            recordInfo.startTime = startTime;
                            recordInfo.endTime = endTime;
                            recordResult.add(recordInfo);
                        } else if (RecordType == 8) {
                            TrackEvent eventInfo = new TrackEvent();
                            eventInfo.eventType = TrackEvent.EventType.DI;
                            eventInfo.startTime = startTime;
                            eventInfo.endTime = endTime;
                            eventResult.add(eventInfo);
                            TrackEvent recordInfo = new TrackEvent();
                            recordInfo.eventType = TrackEvent.EventType.Recording;
                            recordInfo.startTime = startTime;
                            recordInfo.endTime = endTime;
                            recordResult.add(recordInfo);
                        } else if (RecordType == 132) {
                            TrackEvent eventInfo = new TrackEvent();
                            eventInfo.eventType = TrackEvent.EventType.MD;
                            eventInfo.startTime = startTime;
                            eventInfo.endTime = endTime;
                            eventResult.add(eventInfo);
                            TrackEvent recordInfo = new TrackEvent();
                            recordInfo.eventType = TrackEvent.EventType.Recording;
                            recordInfo.startTime = startTime;
                            recordInfo.endTime = endTime;
                            recordResult.add(recordInfo);
                        } else if (RecordType == 136) {
                            TrackEvent eventInfo = new TrackEvent();
                            eventInfo.eventType = TrackEvent.EventType.DI;
                            eventInfo.startTime = startTime;
                            eventInfo.endTime = endTime;
                            eventResult.add(eventInfo);
                            TrackEvent recordInfo = new TrackEvent();
                            recordInfo.eventType = TrackEvent.EventType.Recording;
                            recordInfo.startTime = startTime;
                            recordInfo.endTime = endTime;
                            recordResult.add(recordInfo);
                        } else if (RecordType == 140) {
                            TrackEvent eventInfo = new TrackEvent();
                            eventInfo.eventType = TrackEvent.EventType.DI;
                            eventInfo.startTime = startTime;
                            eventInfo.endTime = endTime;
                            eventResult.add(eventInfo);
                            TrackEvent recordInfo = new TrackEvent();
                            recordInfo.eventType = TrackEvent.EventType.Recording;
                            recordInfo.startTime = startTime;
                            recordInfo.endTime = endTime;
                            recordResult.add(recordInfo);
                            TrackEvent eventMDInfo = new TrackEvent();
                            eventMDInfo.eventType = TrackEvent.EventType.MD;
                            eventMDInfo.startTime = startTime;
                            eventMDInfo.endTime = endTime;
                            eventResult.add(eventMDInfo);
                        }
                    }
                    result.put("Recording", recordResult);
                    result.put("Event", eventResult);
                    // Both flags are set to true whenever lists are produced.
                    result.put("isRecordingFinished", true);
                    result.put("isEventFinished", true);
                }

            }
            ActiLog.getInstance().log("End ZnrDeviceSearchParser");
            return result;
        } catch (JSONException e) {
            ZnrUtil.Log("peter", "parserError:" + e.getMessage());
            e.printStackTrace();
            // On a JSON error this returns the map from the last successful call, or the initial
            // empty map.
            return result;
        }
    }
}
