package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.com.util.ZnrUtil;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Device.Profile;
import acti.data.struct.Device.StreamMode;
import acti.data.struct.Device.Tour;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.POS;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.mobile.client.detail.view.DetailView.Mode;
import acti.mobile.client.detail.view.DetailView.ToolSettings;
import acti.mobile.client.detail.view.PTZHandler.PTZOption;
import acti.tool.listener.BookmarkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.VideoModeOnClickListener;
import acti.tool.onvif.MediaProfile;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.onvif.RecordingItem;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.ListDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool bar content for a single video view. It builds the live or playback controls from the
 * device, its permissions and the server type.
 */
public class VideoModeDetailViewContent extends DetailViewContent implements
        OnActionFinishedListener, OnvifRequestListener {
    private Element element;

    private Device device;
    /**
     * When set, an Item element passes its DI or DO port to the click listener.
     */
    private boolean bIsNetworkDIOSubItem;

    // quick action
    private QuickAction ptzPanel, DOPanel;
    private QuickAction playbackSpeedPanel;
    private QuickAction ptzSpeedPanel;
    private QuickAction timeTrackScalePanel;
    private ImageView ptzSpeed;

    private VideoModeOnClickListener onClickListener;
    private DateTimePickerDialog dateTimePickerDialog;
    private ProductInfo.ServerType mServerType;
    private ListDialog streamDialog, presetTourDialog, presentPointDialog;
    private SingleDialog singleDialog;
    private BookmarkListener bookmarkListener;
    private AddBookmarkDialog bookmarkDialog;

    private ImageView manualRecordWarning;
    private RelativeLayout cameraTitleFrame;

    // DO
    private LinearLayout DIOFrame;
    private ImageView DIOIcon;
    /**
     * Indexed by the output indexes from the device's DIO config, not by panel position.
     */
    private boolean[] isDigitalOutputOn;
    private Context context;

    /**
     * Rebuilds every tool, panel and dialog for the given mode. toolSettings may be null; it
     * carries the PTZ option, stream id and audio state from a previous build.
     */
    @Override
    public void setParameter(ToolSettings toolSettings, Mode mode, String streamId) {
        // This method only adds items, so each panel is emptied first. Otherwise every call would
        // append another copy of the same items.
        ptzPanel.removeAllActionItem();
        playbackSpeedPanel.removeAllActionItem();
        ptzSpeedPanel.removeAllActionItem();
        timeTrackScalePanel.removeAllActionItem();
        DOPanel.removeAllActionItem();

        toolBar.setOnStatusChangeListener(this);

        ptz.setOnClickListener(onClickListener);
        presentPoint.setOnClickListener(onClickListener);
        presetTour.setOnClickListener(onClickListener);
        snapshot.setOnClickListener(onClickListener);
        manualRecord.setOnClickListener(onClickListener);
        DO.setOnClickListener(onClickListener);
        stream_switcher.setOnClickListener(onClickListener);
        digitalPtz.setOnClickListener(onClickListener);
        dateTimePicker.setOnClickListener(onClickListener);
        timeTrackScale.setOnClickListener(onClickListener);
        audioTalk.setOnClickListener(onClickListener);
        cameraTitleFrame.setOnTouchListener(ptzHandler);
        subItem.setOnClickListener(onClickListener);
        goToCurrent.setOnClickListener(onClickListener);

        popWindowOutsidView.setOnTouchListener(this);

        if (mode == Mode.Live) {
            playbackTool.setVisibility(View.GONE);
            digitalPtz.setVisibility(View.GONE);
            dateTimePicker.setVisibility(View.GONE);
            timeTrackScale.setVisibility(View.GONE);
            subItem.setVisibility(View.GONE);
            playbackSourceSwitch.setVisibility(View.GONE);
            goToCurrent.setVisibility(View.GONE);

            // Live tools need live permission. On ERCServer and Cloud the device must also be
            // ready.
            if (device.getDevicePermission().getLive() && ((mServerType != ServerType.ERCServer && mServerType != ServerType.Cloud) || device.isDeviceReady())) {

                // PTZ, presets and snapshot are offered only when the device's mobile UUID differs
                // from this client's UUID.
                if (!device.getMoblieUUID().equals(DataManager.getInstance().getUUID())) {
                    // 判斷是否支援PTZ
                    boolean isPTZ = device.isPTZEnable();
                    if (isPTZ) {
                        // If this is a pan-tilt-zoom device
                        ptzPanel.setColumn(3);
                    } else {
                        ptzPanel.setColumn(2);
                    }


                    ptz.setVisibility(View.VISIBLE);
                    ptz.setEnabled(true);

                    // close ptz
                    ActionItem ptz_close = new ActionItem(0, R.drawable.close_ptz_selector, R.drawable.icon_bg_2x);
                    ptz_close.setSticky(false);
                    ptzPanel.addActionItem(ptz_close);

                    // ptz setting
                    PTZHandler.PTZOption selectedPTZ = PTZOption.None;
                    int ptzSpeedIndex = device.getDefaultSpeedIndex();

                    // keep the PTZ option only when the orientation has changed
                    if (toolSettings != null) {
                        if (toolSettings.orientation != context.getResources().getConfiguration().orientation) {
                            selectedPTZ = toolSettings.ptzOption;
                        }
                    }

                    if (selectedPTZ == PTZOption.None) {
                        ptz.setActivated(false);
                    } else {
                        ptz.setActivated(true);
                    }

                    // digital ptz
                    ActionItem ptz_digital = new ActionItem(1, R.drawable.toolbar_digital_ptz_background, R.drawable.icon_bg_2x);
                    ptzPanel.addActionItem(ptz_digital);

                    ptzPanel.setActionItemIconEnabled(1, true);

                    if (selectedPTZ == PTZOption.Digital) {
                        ptzPanel.setActionItemIconActive(1, true);
                        ptzHandler.startPTZDigital();
                    } else
                        ptzPanel.setActionItemIconActive(1, false);

                    if (isPTZ) {
                        // ptz speed
                        int speed[] = {R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, R.drawable.speed_x3_enable_2x, R.drawable.speed_x4_enable_2x,
                                R.drawable.speed_x5_enable_2x, R.drawable.speed_x6_enable_2x, R.drawable.speed_x7_enable_2x, R.drawable.speed_x8_enable_2x,
                                R.drawable.speed_x9_enable_2x, R.drawable.speed_x10_enable_2x};

                        int speed_focus[] = {R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x, R.drawable.speed_x3_focus_2x, R.drawable.speed_x4_focus_2x,
                                R.drawable.speed_x5_focus_2x, R.drawable.speed_x6_focus_2x, R.drawable.speed_x7_focus_2x, R.drawable.speed_x8_focus_2x,
                                R.drawable.speed_x9_focus_2x, R.drawable.speed_x10_focus_2x};

                        ptzSpeedPanel.setColumn(1);
                        ActionItem ptz_optical = new ActionItem(2, R.drawable.toolbar_optical_ptz_background, R.drawable.icon_bg_2x);
                        ptzPanel.addActionItem(ptz_optical);

                        // PresetPoint
                        if (device.getPTZPresets() != null && device.getPTZPresets().size() > 0) {
                            presentPoint.setVisibility(View.VISIBLE);
                        } else {
                            presentPoint.setVisibility(View.GONE);
                        }

                        // PresetTour
                        if (device.getPresetTours() != null && device.getPresetTours().size() > 0) {
                            presetTour.setVisibility(View.VISIBLE);
                        } else {
                            presetTour.setVisibility(View.GONE);
                        }

                        // Without live PTZ permission, the optical item and both preset buttons
                        // are disabled but may stay visible. The speed panel and the preset
                        // dialogs are then left empty.
                        if (device.getDevicePermission().getLivePTZ()) {
                            ptzPanel.setActionItemIconEnabled(2, true);
                        } else {
                            ptzPanel.setActionItemIconEnabled(2, false);
                            presentPoint.setEnabled(false);
                            presetTour.setEnabled(false);
                        }

                        if (device.getDevicePermission().getLivePTZ()) {


                            if (selectedPTZ == PTZOption.Optical) {
                                ptzPanel.setActionItemIconActive(2, true);
                                ptzHandler.startPTZOptical();
                            } else
                                ptzPanel.setActionItemIconActive(2, false);

                            // Ten speeds, x1..x10, with ptzSpeedIndex picking the focused icon and
                            // the header icon. On ZNR the loop stops before the tenth speed, so
                            // nine items are built. Only i == 9 receives the closing background.
                            for (int i = 0; i < 10; i++) {
                                if (mServerType == ServerType.ZNR && i == 9) {
                                    break;
                                }
                                ActionItem actionItem = null;
                                if (i != ptzSpeedIndex) {
                                    actionItem = new ActionItem(i, speed[i]);
                                } else {
                                    ptzSpeed.setImageResource(speed[i]);
                                    actionItem = new ActionItem(i, speed_focus[i]);
                                }

                                if (i == 9) {
                                    actionItem.setBackground(R.drawable.speed_menu_bg_2);
                                } else {
                                    actionItem.setBackground(R.drawable.speed_menu_bg_1);
                                }

                                ptzSpeedPanel.addActionItem(actionItem);
                            }

                            ptzHandler.setPTZSpeedIndex(ptzSpeedIndex);

                            // PTZ Present Point
                            if (device.getPTZPresets() != null) {
                                ArrayList<String> presentPointList = new ArrayList<String>();
                                for (Preset p : device.getPTZPresets()) {
                                    presentPointList.add(p.Name);
                                }
                                presentPointDialog.setList(presentPointList);
                            }

                            // Present Tour
                            if (device.getPresetTours() != null) {
                                ArrayList<String> presetTourList = new ArrayList<String>();
                                ArrayList<Tour> tours = device.getPresetTours();
                                for (int i = 0; i < tours.size(); i++) {
                                    presetTourList.add(tours.get(i).Name);
                                }
                                presetTourDialog.setList(presetTourList);
                                presetTourDialog.setLastPosition(device.getPresetTourPosition());

                                // A preset tour position of 0 leaves the tour button inactive, and
                                // any other position marks it activated.
                                if (device.getPresetTourPosition() != 0) {
                                    presetTour.setActivated(true);
                                } else {
                                    presetTour.setActivated(false);
                                }
                            }

                        }

                    } else {
                        presentPoint.setVisibility(View.GONE);
                        presetTour.setVisibility(View.GONE);
                    }

                    snapshot.setVisibility(View.VISIBLE);
                } else {
                    ptz.setVisibility(View.GONE);
                    presentPoint.setVisibility(View.GONE);
                    presetTour.setVisibility(View.GONE);
                    snapshot.setVisibility(View.GONE);
                }

                String unitType = device.getUnitType();
                // For a "Mobile" unit the recording, audio, DO and stream controls are skipped,
                // and their earlier state is kept. getUnitType must not return null here.
                if (!unitType.equals("Mobile")) {

                    // Manual recording is offered only for server types outside this list, and
                    // then only with manual-record permission.
                    if (mServerType == ServerType.ZNR
                            || mServerType == ServerType.Cam
                            || mServerType == ServerType.VideoServer
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Onvif) {
                        manualRecord.setVisibility(View.GONE);
                    } else {
                        manualRecord.setVisibility(View.VISIBLE);

                        if (device.getDevicePermission().getLiveManaulRecord()) {
                            manualRecord.setEnabled(true);
                            // The header light mirrors the recording state: red while recording,
                            // gray otherwise.
                            if (device.isRecord()) {
                                manualRecord.setActivated(true);
                                manualRecordWarning
                                        .setBackgroundResource(R.drawable.header_red_light_2x);
                            } else {
                                manualRecord.setActivated(false);
                                manualRecordWarning
                                        .setBackgroundResource(R.drawable.header_gray_light_2x);
                            }
                        } else {
                            manualRecord.setEnabled(false);
                        }
                    }

                    // Audio talk
                    if (device.getSupportAudioOut()) {
                        audioTalk.setVisibility(View.VISIBLE);
                        audioTalk.setActivated(false);

                        // Without send-audio permission the talk button is hidden rather than
                        // disabled. A transfer that is still running keeps it activated across a
                        // rebuild.
                        if (device.getDevicePermission().getLiveSendAudio()) {
                            audioTalk.setEnabled(true);

                            if (toolSettings != null) {
                                if (toolSettings.transfer.isRunning()) {
                                    audioTalk.setActivated(true);
                                } else {
                                    audioTalk.setActivated(false);
                                }
                            }

                        } else {
                            audioTalk.setVisibility(View.GONE);
                        }
                    } else {
                        audioTalk.setVisibility(View.GONE);
                    }

                    // Set DO
                    DO.setVisibility(View.GONE);
                    DO.setActivated(false);
                    isDigitalOutputOn = device.getDigitalOutputState();
                    Log.e("quinn", "device.getOutput():" + device.getOutput());
                    // For ONVIF devices there is one DO item per entry in the model's status map,
                    // all with the off icon. Ids follow the map's iteration order, and an empty
                    // map shows nothing.
                    if (device.getStructType() == StructType.Onvif) {

                        if (device.getDevicePermission().getLiveSendDO()) {

                            DOPanel.setColumn(4);
                            HashMap<String, String> map = OnvifDeviceModel
                                    .getInstance().getDoStatus();

                            if (map.size() > 0) {
                                TypedArray on_array = context.getResources()
                                        .obtainTypedArray(R.array.do_on_list);
                                TypedArray off_array = context.getResources()
                                        .obtainTypedArray(R.array.do_off_list);

                                int i = 0;
                                for (Map.Entry<String, String> entry : map
                                        .entrySet()) {
                                    DO.setVisibility(View.VISIBLE);
                                    String key = entry.getKey();
                                    ActionItem item = new ActionItem(i, off_array
                                            .getResourceId(i, 0),
                                            R.drawable.icon_bg_2x);
                                    item.setTitle(entry.getKey().toString());
                                    DOPanel.addActionItem(item);
                                    i++;
                                }
                            }
                        }
                    }

                    // This block is skipped only when the media type is exactly "ONVIF", the
                    // device has no ONVIF tokens and the server is NVR or CMS. Every other
                    // combination reaches the DO output setup.
                    if (device.getMediaType() == null
                            || !device.getMediaType().equals("ONVIF")
                            || ((device.getMediaType().equals("ONVIF") && device.getONFIVToken() != null && device.getONFIVToken().size() > 0)) || (mServerType != ServerType.NVR
                            && mServerType != ServerType.CMS)) {

                        if (device.getOutput() > 0) {

                            Log.e("quinn",
                                    "getLiveSendDO():"
                                            + device.getDevicePermission()
                                            .getLiveSendDO());
                            if (device.getDevicePermission().getLiveSendDO()) {

                                DOPanel.setColumn(4);
                                HashMap<String, ArrayList<Byte>> dio_config = device.getDIOConfig();
                                // With no DIO config, initDO builds the panel itself. The flag is
                                // true only for Cam and VideoServer.
                                if (dio_config == null) { // Do not have DIOConfig

                                    if (mServerType == ServerType.Cam || mServerType == ServerType.VideoServer) {
                                        initDO(true);
                                    } else {
                                        initDO(false);
                                    }
                                } else {
                                    TypedArray on_array = context.getResources().obtainTypedArray(R.array.do_on_list);
                                    TypedArray off_array = context.getResources().obtainTypedArray(R.array.do_off_list);

                                    // The "DO" list in the DIO config holds output indexes, not
                                    // positions. Each index selects the state in isDigitalOutputOn
                                    // and the icon in the on/off arrays, so every index must lie
                                    // inside both. The config must contain a "DO" key once it is
                                    // non-null. The DO button turns activated if any listed output
                                    // is on.
                                    ArrayList<Byte> DO_token = dio_config.get("DO");
                                    for (int i = 0; i < DO_token.size(); i++) {

                                        // When the device reports no output state, no items are
                                        // added and DO stays hidden, but the panel is still filled
                                        // to full by the call after the loop.
                                        if (isDigitalOutputOn != null) {
                                            DO.setVisibility(View.VISIBLE);

                                            ActionItem item = null;

                                            byte index = DO_token.get(i);

                                            if (isDigitalOutputOn[index]) {
                                                DO.setActivated(true);
                                                item = new ActionItem(index, on_array.getResourceId(index, 0), R.drawable.icon_bg_2x);
                                            } else {
                                                item = new ActionItem(index, off_array.getResourceId(index, 0), R.drawable.icon_bg_2x);
                                            }

                                            DOPanel.addActionItem(item);
                                        }
                                    }
                                    DOPanel.fillTrackFull(R.drawable.icon_bg_2x);
                                }
                            } else {
                                DO.setVisibility(View.VISIBLE);
                                DO.setEnabled(false);
                            }
                        }
                    }
                    // && binds tighter than ||, so the ENR "G3" check applies only to the clause
                    // for a set source id with a multi-stream mode. The first two clauses together
                    // reduce to ONVIF media with more than one profile, whatever the source id.
                    // 4VGA also counts on NVR, while 6VGA and 4STREAM count only on Cam, ERCServer
                    // and Cloud.
                    if ((device.getSourceId() == null && device.getMediaType() != null && device.getMediaType().contains("ONVIF") && device.getProfiles().size() > 1)
                            || (device.getSourceId() != null && device.getMediaType() != null && device.getMediaType().contains("ONVIF") && device.getProfiles().size() > 1)
                            || (device.getSourceId() == null && (device.getStreamMode() == StreamMode.DUAL || device.getStreamMode() == StreamMode.TRIPLE || device.getStreamMode() == StreamMode.FIVE))
                            || (device.getSourceId() != null && (device.getStreamMode() == StreamMode.DUAL || device.getStreamMode() == StreamMode.TRIPLE || device.getStreamMode() == StreamMode.FIVE)) && DataManager.getInstance().getProductInfo().getENRType().contains("G3")
                            || (device.getStreamMode() == StreamMode._4VGA && (mServerType == ServerType.NVR
                            || mServerType == ServerType.Cam
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Cloud))
                            || (device.getStreamMode() == StreamMode._6VGA && (mServerType == ServerType.Cam
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Cloud))
                            || (device.getStreamMode() == StreamMode._4STREAM && (mServerType == ServerType.Cam
                            || mServerType == ServerType.ERCServer
                            || mServerType == ServerType.Cloud))) {
                        ArrayList<String> spinner_list = new ArrayList<String>();

                        DataManager.getInstance().getProductInfo().getProduct();

                        stream_switcher.setVisibility(View.VISIBLE);
                        // Stream Mode
                        String toolStreamId = "";

                        // The current stream id comes from the saved tool settings first, then
                        // from the channel settings at listIndex keyed by listIndexkey, and
                        // otherwise keyed by the element id.
                        if (toolSettings != null) {
                            toolStreamId = toolSettings.streamId;
                        } else if (listIndexkey != null) {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
                        } else {
                            toolStreamId = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(element.getId());
                        }


                        if (device.getMediaType() != null && device.getMediaType().contains("ONVIF") && mServerType != ServerType.ZNR) {
                            stream_switcher.setBackgroundResource(R.drawable.onvif_media_enable_2x);
                            ArrayList<Profile> profileList = device.getProfiles();
                            // ONVIF profiles are matched by token rather than by number, and the
                            // list shows the profile names in device order.
                            for (int i = 0; i < profileList.size(); i++) {
                                String profileName = profileList.get(i).Name;
                                String token = profileList.get(i).Token;
                                spinner_list.add(profileName);

                                if (toolStreamId.equals(token)) {
                                    streamDialog.setLastPosition(i);
                                }
                            }
                        } else {
                            int item_length = 0;

                            if (device.getStreamMode() == StreamMode._6VGA) {
                                item_length = 6;
                            } else if (device.getStreamMode() == StreamMode._4VGA || device.getStreamMode() == StreamMode._4STREAM) {
                                item_length = 4;
                            } else if (device.getStreamMode() == StreamMode.TRIPLE) {
                                item_length = 3;
                            } else if (device.getStreamMode() == StreamMode.FIVE) {
                                item_length = 5;
                            } else {
                                item_length = 2;
                            }

                            int media_image[];
                            // ZNR with ONVIF media shows zero-based names "Profile0".., while the
                            // stored stream id is still matched one-based.
                            if (mServerType == ServerType.ZNR && device.getMediaType().contains("ONVIF")) {
                                media_image = new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,
                                        R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x};
                            } else {
                                media_image = new int[]{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x, R.drawable.media3_icon_enable_2x,
                                        R.drawable.media4_icon_enable_2x, R.drawable.media5_icon_enable_2x, R.drawable.media6_icon_enable_2x};
                            }

                            // Non-profile stream ids are matched as the strings "1".."n". For
                            // example, id "3" on a TRIPLE device selects position 2 and the third
                            // media icon. If no id matches, neither the last position nor the icon
                            // is changed. media_image has six entries, the largest item_length.
                            for (int i = 1; i <= item_length; i++) {
                                if (mServerType == ServerType.ZNR && device.getMediaType().contains("ONVIF")) {
                                    spinner_list.add("Profile" + String.valueOf(i - 1));
                                } else {
                                    spinner_list.add("Media Stream " + String.valueOf(i));
                                }
                                if (String.valueOf(i).equals(toolStreamId)) {
                                    stream_switcher.setBackgroundResource(media_image[i - 1]);
                                    streamDialog.setLastPosition(i - 1);
                                }
                            }
                        }

                        streamDialog.setList(spinner_list);
                        stream_switcher.setTag(toolStreamId);
                    } else if (mServerType == ServerType.Onvif) {
                        ArrayList<String> spinner_list = new ArrayList<String>();

                        // The tag is always set from the first media profile, so at least one
                        // profile must exist even when the switcher stays hidden. The selection
                        // always starts at 0.
                        List<MediaProfile> lisi = OnvifDeviceModel.getInstance().getMediaProfiles();

                        if (lisi.size() > 1) {
                            stream_switcher.setVisibility(View.VISIBLE);
                            for (int i = 0; i < lisi.size(); i++) {
                                spinner_list.add(lisi.get(i).getName());
                                stream_switcher.setBackgroundResource(R.drawable.onvif_media_enable_2x);
                                streamDialog.setLastPosition(0);
                            }
                        }
                        streamDialog.setList(spinner_list);
                        stream_switcher.setTag(lisi.get(0).getToken());
                    } else {
                        ZnrUtil.Log("quinn", "device.getStreamMode()" + device.getStreamMode());
                        stream_switcher.setVisibility(View.GONE);
                        stream_switcher.setTag(device.getDefaultLive());
                    }

                    // This runs after the stream switcher may have been made visible above, so
                    // protocol values 2 and 3 override that decision for every server type except
                    // Onvif.
                    byte protocol = DataManager.getInstance().getSitesListData().protocol;
                    if (mServerType != ServerType.Onvif) {
                        if (protocol == 3 || protocol == 2) { // no stream switcher for these protocols
                            stream_switcher.setVisibility(View.GONE);
                        }
                    }

                } else {
                    DO.setVisibility(View.GONE);
                    manualRecord.setVisibility(View.GONE);
                    manualRecordWarning.setVisibility(View.GONE);
                    stream_switcher.setVisibility(View.GONE);
                    audioTalk.setVisibility(View.GONE);
                }

            } else {
                DO.setVisibility(View.GONE);
                ptz.setVisibility(View.GONE);
                presentPoint.setVisibility(View.GONE);
                presetTour.setVisibility(View.GONE);
                snapshot.setVisibility(View.GONE);
                manualRecord.setVisibility(View.GONE);
                manualRecordWarning.setVisibility(View.GONE);
                stream_switcher.setVisibility(View.GONE);
                audioTalk.setVisibility(View.GONE);
            }

            // The sub-item button needs at least one item and the matching live permission. Door
            // devices also push their event and item filters to the monitor, which must be a
            // CameraMonitorFragment.
            if (element.getStructType() == StructType.ExtendedDevice) {
                ExtendedDevice extendedDevice = (ExtendedDevice) element;
                if (extendedDevice.getItems().size() > 0
                        && extendedDevice.getExtendedDevicePermission().Live) {
                    subItem.setBackgroundResource(R.drawable.item_select_2x);
                    subItem.setVisibility(View.VISIBLE);
                }
                if (extendedDevice.getExtendedDeviceType().equals(
                        ExtendedDeviceType.Door)) {
                    ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
                }

            } else if (element.getStructType() == StructType.Item) {
                // Reader items use their own event filter, keyed by item id, when per-item filters
                // exist. Otherwise they use the general event filter.
                if (((Item) element).getItemType() == ItemType.Reader) {

                    if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item) element).getId()));
                    } else {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable());
                    }
                }
            }

        } else {
            ptz.setVisibility(View.GONE);
            manualRecord.setVisibility(View.GONE);
            stream_switcher.setVisibility(View.GONE);
            presentPoint.setVisibility(View.GONE);
            presetTour.setVisibility(View.GONE);
            DO.setVisibility(View.GONE);
            subItem.setVisibility(View.GONE);
            playbackSourceSwitch.setVisibility(View.GONE);
            audioTalk.setVisibility(View.GONE);

            // Cloud servers always reach the playback controls. Without playback permission their
            // source tag is set to Cloud and the source switch stays hidden.
            if (!device.getDevicePermission().getPlayback() && mServerType != ServerType.Cloud) {
                // Control panel
                playbackSpeed.setVisibility(View.GONE);
                playbackTool.setVisibility(View.GONE);
                digitalPtz.setVisibility(View.GONE);
                dateTimePicker.setVisibility(View.GONE);
                snapshot.setVisibility(View.GONE);
                timeTrackScale.setVisibility(View.GONE);
                playbackSourceSwitch.setVisibility(View.GONE);
                goToCurrent.setVisibility(View.GONE);
            } else {
                if (mServerType == ServerType.Cloud) {
                    if (device.getDevicePermission().getPlayback()) {
                        playbackSourceSwitch.setVisibility(View.VISIBLE);
                        playbackSourceSwitch.setTag(PlaybackSource.Origin);
                    } else {
                        playbackSourceSwitch.setTag(PlaybackSource.Cloud);
                    }
                }

                // Control panel
                PTZOption selectedPTZ = PTZOption.None;

                // Same rotation rule as live mode. Here any restored option other than None starts
                // digital PTZ, including a saved optical option.
                if (toolSettings != null) {
                    if (toolSettings.orientation != context.getResources().getConfiguration().orientation) {
                        selectedPTZ = toolSettings.ptzOption;
                    }
                }


                digitalPtz.setEnabled(true);

                if (selectedPTZ == PTZOption.None) {
                    digitalPtz.setActivated(false);
                } else {
                    digitalPtz.setActivated(true);
                    ptzHandler.startPTZDigital();
                }

                int allSpeedEnable[];
                int allSpeedFocus[];
                // The speed icon sets differ in size: four for Onvif, Cam and VideoServer, six for
                // other servers except ZNR, and one for ZNR.
                if (mServerType == ServerType.Onvif || mServerType == ServerType.Cam || mServerType == ServerType.VideoServer) {
                    allSpeedEnable = new int[]{R.drawable.speed_x1_enable_2x,
                            R.drawable.speed_x2_enable_2x,
                            R.drawable.speed_x4_enable_2x,
                            R.drawable.speed_x8_enable_2x,};

                    allSpeedFocus = new int[]{R.drawable.speed_x1_focus_2x,
                            R.drawable.speed_x2_focus_2x,
                            R.drawable.speed_x4_focus_2x,
                            R.drawable.speed_x8_focus_2x,};

                } else {
                    if (mServerType != ServerType.ZNR) {
                        allSpeedEnable = new int[]{R.drawable.speed_f_enable_2x,
                                R.drawable.speed_x1_2_enable_2x,
                                R.drawable.speed_x1_enable_2x,
                                R.drawable.speed_x2_enable_2x,
                                R.drawable.speed_x4_enable_2x,
                                R.drawable.speed_x8_enable_2x,};

                        allSpeedFocus = new int[]{R.drawable.speed_f_focus_2x,
                                R.drawable.speed_x1_2_focus_2x,
                                R.drawable.speed_x1_focus_2x,
                                R.drawable.speed_x2_focus_2x,
                                R.drawable.speed_x4_focus_2x,
                                R.drawable.speed_x8_focus_2x,};
                    } else {
                        allSpeedEnable = new int[]{R.drawable.speed_x1_enable_2x};

                        allSpeedFocus = new int[]{R.drawable.speed_x1_focus_2x};

                    }
                }
                int durationEnable[] = {R.drawable.duration_icon_05min_enable_2x,
                        R.drawable.duration_icon_10min_enable_2x,
                        R.drawable.duration_icon_30min_enable_2x,
                        R.drawable.duration_icon_01hour_enable_2x,
                        R.drawable.duration_icon_02hour_enable_2x,
                        R.drawable.duration_icon_04hour_enable_2x,};

                int allDurationFocus[] = {R.drawable.duration_icon_05min_focus_2x,
                        R.drawable.duration_icon_10min_focus_2x,
                        R.drawable.duration_icon_30min_focus_2x,
                        R.drawable.duration_icon_01hour_focus_2x,
                        R.drawable.duration_icon_02hour_focus__2x,
                        R.drawable.duration_icon_04hour_focus_2x,};

                // Durations in milliseconds, parallel to the two duration icon arrays: 300000 is 5
                // min, 600000 is 10 min, 1800000 is 30 min, 3600000 is 1 h, 7200000 is 2 h,
                // 14400000 is 4 h.
                long durationValue[] = {300000,
                        600000,
                        1800000,
                        3600000,
                        7200000,
                        14400000};

                playbackParameter = DataManager.getInstance().getPlaybackParameter();
                playbackSpeedPanel.setColumn(1);
                timeTrackScalePanel.setColumn(3);

                // Six passes cover the duration list and the longest speed list. Speed items are
                // added only while i is inside the chosen speed list. A duration index outside
                // 0..5 focuses no item and leaves the screen time unchanged.
                for (int i = 0; i < 6; i++) {
                    // Speed img
                    ActionItem playSpeedItem = null;
                    if (i < allSpeedEnable.length) {
                        // One play-rate index is shared by all speed lists and is counted in the
                        // six-entry list. For the four-entry list it is shifted down by 2, e.g.
                        // stored index 2 (x1) becomes 0 (x1) and 5 (x8) becomes 3. ZNR always
                        // focuses its single x1 item.
                        int index = (mServerType == ServerType.ZNR) ? 0 : playbackParameter.getPlayRateIndex();
                        if (mServerType == ServerType.Onvif || mServerType == ServerType.Cam || mServerType == ServerType.VideoServer) {
                            index = index - 2;
                        }
                        if (i == index) {
                            playbackSpeed.setImageResource(allSpeedEnable[i]);
                            playSpeedItem = new ActionItem(i, allSpeedFocus[i]);
                        } else {
                            playSpeedItem = new ActionItem(i, allSpeedEnable[i]);
                        }
                        // The last speed item gets the closing background, whatever the length of
                        // the list.
                        if (i == (allSpeedEnable.length - 1)) {
                            playSpeedItem.setBackground(R.drawable.speed_menu_bg_2);
                        } else {
                            playSpeedItem.setBackground(R.drawable.speed_menu_bg_1);
                        }
                        playbackSpeedPanel.addActionItem(playSpeedItem);
                    }

                    // TimeScale Menu
                    ActionItem TimeScaleItem = null;
                    if (i == playbackParameter.getDurationIndex()) {
                        TimeScaleItem = new ActionItem(i, allDurationFocus[i], R.drawable.icon_bg_2x);
                        playbackTool.setScreenTime(durationValue[i]);
                    } else {
                        TimeScaleItem = new ActionItem(i, durationEnable[i], R.drawable.icon_bg_2x);
                    }
                    timeTrackScalePanel.addActionItem(TimeScaleItem);
                }

                // Stream Mode
                if (mServerType == ServerType.Cam || mServerType == ServerType.VideoServer || mServerType == ServerType.ERCServer || mServerType == ServerType.Cloud) {
                    if (device.getStreamMode() == StreamMode.DUAL || device.getStreamMode() == StreamMode.TRIPLE
                            || device.getStreamMode() == StreamMode.FIVE || device.getStreamMode() == StreamMode._4VGA
                            || device.getStreamMode() == StreamMode._6VGA || device.getStreamMode() == StreamMode._4STREAM) {
                        stream_switcher.setVisibility(View.VISIBLE);
                        ArrayList<String> spinner_list = new ArrayList<String>();
                        String vinknic = "";
                        if (toolSettings != null) {
                            vinknic = toolSettings.streamId;
                            Log.e("quinn", "toolSettings:" + vinknic);
                        } else if (listIndexkey != null) {
                            vinknic = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
                        } else {
                            vinknic = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(element.getId());
                        }

                        int item_length = 0;
                        int media_image[];

                        if (mServerType == ServerType.ZNR && device.getMediaType().contains("ONVIF")) {
                            item_length = 4;
                            media_image = new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,
                                    R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x};
                        } else {
                            media_image = new int[]{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x, R.drawable.media3_icon_enable_2x,
                                    R.drawable.media4_icon_enable_2x, R.drawable.media5_icon_enable_2x, R.drawable.media6_icon_enable_2x};
                        }
                        if (device.getStreamMode() == StreamMode._6VGA) {
                            item_length = 6;
                        } else if (device.getStreamMode() == StreamMode._4VGA) {
                            item_length = 4;
                        } else if (device.getStreamMode() == StreamMode.TRIPLE) {
                            item_length = 3;
                        } else if (device.getStreamMode() == StreamMode.FIVE) {
                            item_length = 5;
                        } else {
                            item_length = 2;
                        }

                        for (int i = 1; i <= item_length; i++) {
                            if (device.getMediaType().contains("ONVIF") && mServerType == ServerType.ZNR) {
                                spinner_list.add("Profile" + String.valueOf(i - 1));
                            } else {
                                spinner_list.add("Media Stream " + String.valueOf(i));
                            }
                            if (String.valueOf(i).equals(vinknic)) {
                                stream_switcher.setBackgroundResource(media_image[i - 1]);
                                streamDialog.setLastPosition((i - 1));
                            }
                        }
                        streamDialog.setList(spinner_list);
                        stream_switcher.setTag(vinknic);
                    } else {
                        // A single-stream device keeps its stored stream id as the tag without
                        // showing the switcher. The saved tool settings are not consulted here.
                        String vinknic = "";

                        if (listIndexkey != null) {
                            vinknic = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
                        } else {
                            vinknic = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(element.getId());
                        }
                        stream_switcher.setTag(vinknic);
                    }
                } else if (mServerType == ServerType.Onvif) {
                    if (OnvifDeviceModel.getInstance().getRecordingItem().size() > 1) {
                        String recordToken = streamId;

                        // A null stream id becomes "" so the token comparison below can run
                        // without a null check.
                        recordToken = (recordToken == null) ? "" : recordToken;
                        ArrayList<String> spinner_list = new ArrayList<String>();

                        List<RecordingItem> recordItem = OnvifDeviceModel
                                .getInstance().getRecordingItem();
                        if (recordItem.size() > 1) {
                            stream_switcher.setVisibility(View.VISIBLE);
                            stream_switcher
                                    .setBackgroundResource(R.drawable.onvif_media_enable_2x);
                            for (int i = 0; i < recordItem.size(); i++) {
                                spinner_list.add(recordItem.get(i)
                                        .getRecordingToken());
                                if (recordItem.get(i).getRecordingToken()
                                        .equals(recordToken)) {
                                    streamDialog.setLastPosition(i);
                                    stream_switcher.setTag(recordItem.get(i).getRecordingToken());
                                    break;
                                } else
                                    streamDialog.setLastPosition(0);
                                stream_switcher.setTag(recordItem.get(0).getRecordingToken());
                            }
                        }
                        streamDialog.setList(spinner_list);
                    } else {
                        // This branch reads the first recording, so at least one recording item
                        // must exist.
                        stream_switcher
                                .setTag(OnvifDeviceModel.getInstance()
                                        .getRecordingItem().get(0)
                                        .getRecordingToken());
                    }
                }

                digitalPtz.setVisibility(View.VISIBLE);
                dateTimePicker.setVisibility(View.VISIBLE);
                snapshot.setVisibility(View.VISIBLE);
                timeTrackScale.setVisibility(View.VISIBLE);

                // Every struct type except Onvif also passes the time-track filter to the playback
                // tool.
                if (element.getStructType() == StructType.Onvif) {
                    playbackTool.setParameter(device, DisplayMode.Camera);
                } else if (element.getStructType() == StructType.Device) {
                    playbackTool.setParameter(device, DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                } else if (element.getStructType() == StructType.ExtendedDevice) {
                    ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable(), getFilter().getItemFilterEnable());
                    playbackTool.setParameter((ExtendedDevice) element, DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                } else if (element.getStructType() == StructType.Item) {

                    if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item) element).getId()));
                    } else {
                        ((CameraMonitorFragment) monitorF).setFilter(getFilter().getEventFilterEnable());
                    }

                    playbackTool.setParameter(((Item) element), DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                } else if (element.getStructType() == StructType.POS) {
                    playbackTool.setParameter(((POS) element), DisplayMode.Camera);
                    playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
                }

                goToCurrent.setVisibility(View.VISIBLE);
                // An attached monitor takes precedence over the monitor fragment as the time-track
                // listener.
                if (monitor != null) {
                    playbackTool.setOnTimetrackerChangedListener(monitor);
                } else if (monitorF != null) {
                    playbackTool.setOnTimetrackerChangedListener(monitorF);
                }
            }

            // In playback the sub-item button follows the playback permission instead of the live
            // one.
            if (element.getStructType() == StructType.ExtendedDevice) {
                ExtendedDevice extended = (ExtendedDevice) element;
                if (extended.getItems().size() > 0
                        && extended.getExtendedDevicePermission().Playback) {
                    subItem.setBackgroundResource(R.drawable.item_select_2x);
                    subItem.setVisibility(View.VISIBLE);
                }
            }
        }
        setButtonEnable(false);
        bookmarkListener.setBookmarkParameter(device, bookmarkDialog);

        // Onvif, Device and POS elements pass no port, context, dialog, parent or mode. Extended
        // devices pass themselves, and items pass their parent.
        if (element.getStructType() == StructType.Onvif) {
            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, null, null, null, null, null, PlaybackUILockListener);
        } else if (element.getStructType() == StructType.Device || element.getStructType() == StructType.POS) {
            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, null, null, null, null, null, PlaybackUILockListener);
        } else if (element.getStructType() == StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;
            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, null, context, singleDialog, extendedDevice, mode, PlaybackUILockListener);
        } else if (element.getStructType() == StructType.Item) {
            Item subItem = (Item) element;
            ExtendedDevice extendedDevice = subItem.getParent();
            String netWorkDO = null;
            // Only network DIO sub-items pass a port. Any item that is not DI is cast to DO, so
            // such an item must be one of the two.
            if (bIsNetworkDIOSubItem) {
                netWorkDO = (subItem.getItemType() == ItemType.DI) ? ((DI) subItem).getPort() : ((DO) subItem).getPort();
            }

            onClickListener.setVideoParameter(monitorF, ptzPanel,
                    presentPointDialog, presetTourDialog, streamDialog,
                    toolBar, manualRecord, manualRecordWarning, DOPanel,
                    playbackSpeedPanel, ptzSpeedPanel, dateTimePickerDialog, playbackTool, timeTrackScalePanel, DIOFrame, DIOIcon, netWorkDO, context, singleDialog, extendedDevice, mode, PlaybackUILockListener);
        }

        // A stored "acc" bookmark entry reopens the bookmark flow after the rebuild.
        if (DataManager.getInstance().getBookMarkData("acc") != null) {
            bookmark();
        }
        // The open-filter flag is cleared before it is acted on, so the filter opens once per
        // request. If the flag is not set, the per-item filter state is cleared instead.
        if (DataManager.getInstance().getIsFilterOPEN()) {
            DataManager.getInstance().setIsFilterOPEN(false);
            // Non-Device elements get the event filter when the filter type is the localized
            // filter label, "DIO" or "Plate". Every other case gets the time-track filter.
            if (element.getStructType() != StructType.Device && (DataManager.getInstance().getFilterTyp()
                    .equals(getResources().getString(R.string.filter))
                    || DataManager.getInstance().getFilterTyp().equals("DIO") || DataManager.getInstance().getFilterTyp().equals("Plate"))) {
                DataManager.getInstance().setFilterType("");
                eventFilter();
            } else {
                timeTrackFilter();
            }
        } else {
            DataManager.getInstance().cleanItemsFilterEnable();
        }
    }

}
