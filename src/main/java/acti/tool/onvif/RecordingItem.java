/*
 * Pairs a recording token with its replay URI as two package-visible strings, with no checks on
 * either value.
 */
package acti.tool.onvif;

public class RecordingItem {

    String recordingToken, replayUri;

    public String getRecordingToken() {
        return recordingToken;
    }

    public void setRecordingToken(String recordingToken) {
        this.recordingToken = recordingToken;
    }

    public String getReplayUri() {
        return replayUri;
    }

    public void setReplayUri(String replayUri) {
        this.replayUri = replayUri;
    }
}
