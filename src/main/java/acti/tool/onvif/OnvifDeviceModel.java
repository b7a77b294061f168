/*
 * Holds ONVIF device state shared by the request classes in one process-wide instance. The state
 * covers the service map from GetServices, media profiles, live and playback URIs, recording
 * search data, PTZ abilities and speeds, the event subscription address, and digital input and
 * output status. Values are written and read through plain accessors. Getters return the stored
 * objects themselves, so a caller that changes a returned map or list changes the shared state.
 * newInstance discards the whole state at once.
 */
package acti.tool.onvif;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class OnvifDeviceModel {

    /**
     * Created on the first getInstance call and replaced by newInstance; it is package-private
     * like the other fields.
     */
    static OnvifDeviceModel instance;

    List<MediaProfile> mediaProfiles;
    String liveUri;
    List<RecordingItem> recordingItem;
    String searchToken;
    String recordStartTime;
    String tz;
    String subscriptionAddr;

    /**
     * Unlike serviceMap and mediaProfiles, these collections start empty rather than null.
     */
    HashMap<String, String> doStatus = new HashMap<>();
    /**
     * Null until GetServices stores its first namespace and path pair, so code that calls get on
     * the returned map needs that request to have succeeded first.
     */
    HashMap<String ,String> serviceMap;
    HashMap<Integer, Integer> diStatus = new HashMap<>();

    boolean canPanTil = false;
    boolean canZoom = false;

    String maxPTZSpeed;
    String minPTZSpeed;
    String currentRecordingToken;
    LinkedHashMap<String ,String > recordData = new LinkedHashMap<>();
    LinkedList<String> diList = new LinkedList<>();

    String playbackUri;

    /**
     * Starts true on each new instance.
     */
    boolean firstPull=true;

    public boolean isFirstPull() {
        return firstPull;
    }

    public void setFirstPull(boolean firstPull) {
        this.firstPull = firstPull;
    }

    public String getPlaybackUri() {
        return playbackUri;
    }

    public void setPlaybackUri(String playbackUri) {
        this.playbackUri = playbackUri;
    }

    public LinkedList<String> getDiList() {
        return diList;
    }

    public void setDiList(LinkedList<String> diList) {
        this.diList = diList;
    }

    public String getCurrentRecordingToken() {
        return currentRecordingToken;
    }

    public void setCurrentRecordingToken(String currentRecordingToken) {
        this.currentRecordingToken = currentRecordingToken;
    }

    public boolean isCanPanTil() {
        return canPanTil;
    }

    public void setCanPanTil(boolean canPanTil) {
        this.canPanTil = canPanTil;
    }

    public boolean isCanZoom() {
        return canZoom;
    }

    public void setCanZoom(boolean canZoom) {
        this.canZoom = canZoom;
    }

    public HashMap<String, String> getServiceMap() {
        return serviceMap;
    }

    public void setServiceMap(HashMap<String, String> serviceMap) {
        this.serviceMap = serviceMap;
    }


    public String getMaxPTZSpeed() {
        return maxPTZSpeed;
    }

    public void setMaxPTZSpeed(String maxPTZSpeed) {
        this.maxPTZSpeed = maxPTZSpeed;
    }

    public String getMinPTZSpeed() {
        return minPTZSpeed;
    }

    public void setMinPTZSpeed(String minPTZSpeed) {
        this.minPTZSpeed = minPTZSpeed;
    }

    public HashMap<Integer, Integer> getDiStatus() {
        return diStatus;
    }

    public void setDiStatus(HashMap<Integer, Integer> diStatus) {
        this.diStatus = diStatus;
    }

    public String getSubscriptionAddr() {
        return subscriptionAddr;
    }

    public void setSubscriptionAddr(String subscriptionAddr) {
        this.subscriptionAddr = subscriptionAddr;
    }

    public HashMap<String, String> getDoStatus() {
        return doStatus;
    }

    public void setDoStatus(HashMap<String, String> doStatus) {
        this.doStatus = doStatus;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public String getRecordStartTime() {
        return recordStartTime;
    }

    public void setRecordStartTime(String recordStartTime) {
        this.recordStartTime = recordStartTime;
    }

    public String getSearchToken() {
        return searchToken;
    }

    public void setSearchToken(String searchToken) {
        this.searchToken = searchToken;
    }

    /**
     * Creates and keeps an empty list when none is stored, so this getter never returns null, even
     * after setRecordingItem(null).
     */
    public List<RecordingItem> getRecordingItem() {
        if(recordingItem == null){
            recordingItem =new ArrayList<>();
        }
        return recordingItem;
    }

    public void setRecordingItem(List<RecordingItem> recordingItem) {
        this.recordingItem = recordingItem;
    }

    public String getLiveUri() {
        return liveUri;
    }

    public void setLiveUri(String liveUri) {
        this.liveUri = liveUri;
    }

    public List<MediaProfile> getMediaProfiles() {
        return mediaProfiles;
    }

    public void setMediaProfiles(List<MediaProfile> mediaProfiles) {
        this.mediaProfiles = mediaProfiles;
    }


    //-----------------------------------------------
    //getInstance and newInstance
    //-----------------------------------------------
    public static OnvifDeviceModel getInstance() {
        if (instance == null) {
            instance = new OnvifDeviceModel();
        }
        return instance;
    }

    /**
     * Replaces the shared instance with a fresh one. Code holding the old reference keeps the old
     * state, while later getInstance calls see only the defaults.
     */
    public static void newInstance() {
        instance = new OnvifDeviceModel();
    }

}
