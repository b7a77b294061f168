/*
 * Holds at most one Action at a time and forwards start, stop, the running check and the listener
 * to it. It also declares XmlType, the tag each action passes to
 * OnActionFinishedListener.onFinished to say which request finished. start keeps the current
 * action while it is still running, so a second action handed over meanwhile is dropped and never
 * started. setListener reaches only the action already held, so a listener for a new action has to
 * be set after start or on the action itself.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;

import java.io.Serializable;

public class XmlHandler implements Serializable
{
    /**
     * Fixed serial version so serialized handlers stay readable while this number is unchanged.
     */
    private static final long serialVersionUID = 6299852031980202574L;

    /**
     * Listeners switch on this tag; for example ServerLocationAction reports GetServerLocation and
     * ZnrDeviceCurrentTimeAction reports ZnrGetCurrentTime.
     */
    public enum XmlType
    {
        SearchTrack,
        SearchEventTrack,
        DeviceSearchTrack, DeviceMotionConfig, NearTime,
        SearchEventBefore,
        SearchEventAfter, GetNearEventBefore, GetNearEventAfter, GetProductInfo, GetUserConfig, GetSourceConfig, GetDeviceConfig, GetViewConfig, GetViewGroupConfig, GetMap, GetDeviceCurrentTime, GetExtendedDeviceConfig, DeviceSearchEventBefore,
        DeviceSearchEventAfter, DevicePlaybackTest, DeviceDiskStatus, DeviceDiskState, DeviceDIOPortConfig,
        DeviceDIOPortBinding, DeviceNearRecordingTimeForward, DeviceConfig, DeviceNearRecordingTimeBackward,
        DeviceNearEventTimeForward, DeviceNearEventTimeBackward, DeviceNextRecordingTime, DevicePreviousRecordingTime,
        SearchEventQueryDatabase, GetDeviceLocation, GetServerLocation, GetCameraGPS, GetCamSystemInfo, GetDevicePort, GetDevicePresetGet, GetDeviceSystemInfo, GetSearchPlaceGPS, GetSearchPlaceRef, ENRViewInfo,
        NetworkDIOLive, NetworkDIOPlayback, AddBookmark, MessageEvent, NetworkDIOSearch, LiveMessage, SearchBookmark, SearchBookmarkBefore, SearchBookmarkAfter, GetNearBookmarkAfter, GetNearBookmarkBefore,
        GetUserList, NetworkDIOSearchBefore, NetworkDIOSearchAfter, TVWallSetting, TVWallScreenList, TVWallSend, TVWallSetCurrentTime, CarParkSearchBefore, CarParkSearchAfter,
        CarParkPlayback, LicensePlatePlayback, RegisterDevice, GetRegisteredDeviceConfig, NotificationGetCamSystemInfo, GetDeviceTokenAction, RegisterEndpontAction, SubscribeAction,
        UnsubscribeAction, ReplaceTopicAction, GetPOSDeviceConfig, CloudGetRecordingList, CloudGetProject, CloudGetGroup,
        CloudGetDevice, OBJMotionConfig, OBJMotionExclude, POSPlayback, POSPlaybackOne, POSSearchBefore, POSSearchAfter, AccessPlayback, AccessSearchBefore, AccessSearchAfter, ServerRegistered, CheckRegisteredWithNewServer,
        CheckRegisteredWithOldServer, GetServerUUID, RegisterMobile, GetMobileDeviceConfig, Alarm, Notify, GetUserGroupList, GetTopicList, GetDevicePresetTour, GetPatrolList, UnRegisterEndpontAction, GetDeviceTourGet, GetSystemConfig, GetMapPreset, GetSourceGPS, GetSearchModification, NetworkBinding,
        GetZNRDeviceInfo, GetZNRDoInfo, GetZNRDeviceInfos, GetZNRChannelDetail, ZnrGetLiveViewURL, ZnrGetPlayBackViewURL, ZnrGetPTZPermission, ZnrGetPreset, ZnrGetPatrols, ZnrGetCurrentTime, GetDeviceMoveMaxSpeed,
        PlateSearchBefore, PlateSearchAfter, FaceSearchBefore, FaceSearchAfter, GetMediaProfiles
    }

    /**
     * The current or last started action; it stays set after it finishes, so stop and isRunning
     * still reach it.
     */
    private Action action;

    public XmlHandler()
    {

    }

    public void start(Action action)
    {
        // e.g. while a search runs, start(other) does nothing; once the held action reports not
        // running, the next call replaces it and starts the new one.
        if (this.action == null || !this.action.isRunning())
        {
            this.action = action;
            this.action.start();
        }
    }

    public void stop()
    {
        // Does nothing before the first start.
        if (action != null)
        {
            action.stop();
        }
    }

    public boolean isRunning()
    {
        // No action has been started yet, so nothing can be running.
        if (action == null)
        {
            return false;
        }

        return action.isRunning();
    }

    public void setListener(OnActionFinishedListener listener)
    {
        if (action != null)
        {
            action.setListener(listener);
        }
    }
}
