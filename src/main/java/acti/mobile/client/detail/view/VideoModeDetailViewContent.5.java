package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POS;
import acti.data.struct.ToolbarPanel;
import acti.mobile.client.detail.view.DetailView.Mode;
import acti.tool.listener.BookmarkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.VideoModeOnClickListener;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AccessFilterDialog;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.CarParkFilterDialog;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.FragmentFilterDialog;
import acti.tool.view.LicensePlateFilterDialog;
import acti.tool.view.ListDialog;
import acti.tool.view.NetworkDIOFilterDialog;
import acti.tool.view.TimeTrackFilterDialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

/**
 * Detail content for video mode: picks the monitor and the event filter dialog from the element's
 * struct and item type, and is itself the click listener for every quick-action panel it builds.
 */
public class VideoModeDetailViewContent extends DetailViewContent
        implements OnActionFinishedListener, OnvifRequestListener {

    private Context context;
    private Device device;
    private Element element;
    private Mode currentMode;

    private VideoModeOnClickListener onClickListener;
    private LinearLayout DIOFrame;
    private ImageView DIOIcon;
    private TextView DIOText;
    private RelativeLayout cameraTitleFrame;
    private ImageView manualRecordWarning;
    private ImageView ptzSpeed;
    private ListDialog presentPointDialog;
    private ListDialog presetTourDialog;
    private AddBookmarkDialog bookmarkDialog;
    private BookmarkListener bookmarkListener;
    private SingleDialog mErrorDialog;
    private DateTimePickerDialog dateTimePickerDialog;
    private ListDialog streamDialog;
    private QuickAction ptzPanel;
    private QuickAction timeTrackScalePanel;
    private QuickAction playbackSpeedPanel;
    private QuickAction ptzSpeedPanel;
    private QuickAction DOPanel;
    private FilterDialog_new timeTrackFilterDialog;
    private FilterDialog_new eventFilterDialog2;

    private boolean[] isDigitalOutputOn;
    private boolean bIsNetworkDIOSubItem;
    private Stream messageStream;
    private Transfer mTransfer;

    /**
     * Fills DOPanel with one action item per output. With sequential false only the first two
     * outputs get an item; with true, all of them do. Example: 4 outputs on a non-AXIS device give
     * ids 1 and 2, or ids 1 to 4 when sequential. isDigitalOutputOn and both resource arrays must
     * have at least that last id plus one entries. If isDigitalOutputOn is null, nothing is added
     * or shown.
     */
    private void initDO(boolean sequential) {
        TypedArray ta_On_List = context.getResources().obtainTypedArray(R.array.do_on_list);
        TypedArray ta_Off_List = context.getResources().obtainTypedArray(R.array.do_off_list);
        if (isDigitalOutputOn != null) {
            // AXIS outputs are numbered from 0, the others from 1
            int shit;
            if (device.getCompanyName() != null && device.getCompanyName().equals("AXIS"))
                shit = 0;
            else
                shit = 1;
            if (device.getOutput() > 0) {
                DO.setVisibility(View.VISIBLE);
                // Start inactive; it becomes activated if any listed output is on, so it reflects
                // "any output on", not a single output.
                DO.setActivated(false);
            }
            for (int i = 0; i < device.getOutput(); i++) {
                DO.setVisibility(View.VISIBLE);
                ActionItem addDOItem = null;
                if (i < 2 || sequential) {
                    // The same offset index is used for the state array, the icon arrays and the
                    // item id, so all three must use the same numbering.
                    if (isDigitalOutputOn[i + shit]) {
                        DO.setActivated(true);
                        addDOItem = new ActionItem(i + shit, ta_On_List.getResourceId(i + shit, 0), R.drawable.icon_bg_2x);
                    }
                    else
                        addDOItem = new ActionItem(i + shit, ta_Off_List.getResourceId(i + shit, 0), R.drawable.icon_bg_2x);
                    DOPanel.addActionItem(addDOItem);
                }
            }
        }
    }

    @Override
    protected void initShow() {
        super.initShow();

        // Only the listed type combinations assign monitorF here. Any other ExtendedDevice or Item
        // type leaves it as it was, and later calls that use it depend on that.
        if (element.getStructType() == Element.StructType.Onvif) {
            monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
        } else if (element.getStructType() == Element.StructType.Device) {
            monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
        } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = new ExtendedDevice();
            extendedDevice = (ExtendedDevice) element;
            if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
                monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
                monitorF = new AccessOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                monitorF = new PlateOSDMonitor(contentView.findViewById(R.id.monitor));
            }

        } else if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            if (item.getItemType() == ItemType.Station) {
                monitorF = new ParkOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (item.getItemType() == ItemType.Reader) {
                monitorF = new AccessOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (item.getItemType() == ItemType.PlateCamera) {
                monitorF = new PlateOSDMonitor(contentView.findViewById(R.id.monitor));
            } else if (item.getItemType() == ItemType.DI ||
                    item.getItemType() == ItemType.DO) {
                monitorF = new NetworkDIOOSDMonitor(contentView.findViewById(R.id.monitor));
            }
        } else if (element.getStructType() == Element.StructType.POS) {
            monitorF = new POSOSDMonitor(contentView.findViewById(R.id.monitor));
        }

             manualRecordWarning = (ImageView) contentView.findViewById(R.id.manual_record_warning);
        cameraTitleFrame = (RelativeLayout) contentView.findViewById(R.id.camera_title_frame);
             ptzSpeed = (ImageView) contentView.findViewById(R.id.ptz_speed);
        if (bIsNetworkDIOSubItem) {
            DIOFrame = (LinearLayout) contentView.findViewById(R.id.dio_frame);
             DIOIcon = (ImageView) contentView.findViewById(R.id.dio_icon);
             DIOText = (TextView) contentView.findViewById(R.id.dio_text);
        }

        presentPointDialog = new ListDialog(context, dialogListener, null);
        presetTourDialog = new ListDialog(context, dialogListener, null);
        streamDialog = new ListDialog(context, dialogListener, null);

        ptzPanel = new QuickAction(context, 1);
        timeTrackScalePanel = new QuickAction(context, 1);
        playbackSpeedPanel = new QuickAction(context, 0);
        ptzSpeedPanel = new QuickAction(context, 0);
        DOPanel = new QuickAction(context, 1);

        // Must come after monitorF is chosen above, because the handler is built around that
        // monitor.
        ptzHandler = new PTZHandler(context, monitorF);
        dateTimePickerDialog = new DateTimePickerDialog(context);

        // Panel ids are PanelId ordinals, so each panel is told apart by its enum position.
        // Reordering PanelId changes these ids.
        presentPointDialog.setId(ToolbarPanel.PanelId.PresetPoint.ordinal());
        presetTourDialog.setId(ToolbarPanel.PanelId.PresetTour.ordinal());
        streamDialog.setId(ToolbarPanel.PanelId.Stream.ordinal());

        ptzPanel.setOnActionItemClickListener(this);
        ptzPanel.setId(ToolbarPanel.PanelId.PTZ.ordinal());

        playbackSpeedPanel.setOnActionItemClickListener(this);
        playbackSpeedPanel.setId(ToolbarPanel.PanelId.PlaybackSpeed.ordinal());

        ptzSpeedPanel.setOnActionItemClickListener(this);
        ptzSpeedPanel.setId(ToolbarPanel.PanelId.PTZSpeed.ordinal());

        timeTrackScalePanel.setOnActionItemClickListener(this);
        timeTrackScalePanel.setId(ToolbarPanel.PanelId.TimeTrackScale.ordinal());
        bookmarkListener = new BookmarkListener(context);
        bookmarkDialog = new AddBookmarkDialog(context, bookmarkListener);

        timeTrackFilterDialog = new TimeTrackFilterDialog(context, new TimeTrackFilterListener2());

        // Sub-items for an extended device are its own items. For an Item they are its parent's
        // items, so a sub-item sees its siblings.
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
            ExtendedDevice extendedDevice = (ExtendedDevice) element;

            if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO) {
                eventFilterDialog2 = new NetworkDIOFilterDialog(context, new FilterListener2());
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park) {
                eventFilterDialog2 = new CarParkFilterDialog(context, new EventFilterListener());
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.LicensePlate) {
                eventFilterDialog2 = new LicensePlateFilterDialog(context, new FilterListener2());
            } else if (extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
                if (extendedDevice.getItems().size() > 0) {
                    eventFilterDialog2 = new AccessFilterDialog(context, new FilterListener2(), true);
                } else {
                    eventFilterDialog2 = new AccessFilterDialog(context, new FilterListener2(), false);
                }
            }
            // The flag passed to setSubItems is true only when the device actually has items.
            if(extendedDevice.getItems().size() > 0) {
                eventFilterDialog2.setSubItems(extendedDevice.getItems(), true);
            } else {
                eventFilterDialog2.setSubItems(extendedDevice.getItems(), false);
            }
        } else if (element.getStructType() == Element.StructType.Item) {
            Item chooseItem = (Item) element;

            if (chooseItem.getItemType() == ItemType.DI ||
                    chooseItem.getItemType() == ItemType.DO) {
                eventFilterDialog2 = new NetworkDIOFilterDialog(context, new FilterListener2());
            } else if (chooseItem.getItemType() == ItemType.Station) {
                eventFilterDialog2 = new CarParkFilterDialog(context, new EventFilterListener());
            } else if (chooseItem.getItemType() == ItemType.Reader) {
                eventFilterDialog2 = new AccessFilterDialog(context, new FilterListener2(), false);
            } else if (chooseItem.getItemType() == ItemType.PlateCamera) {
                eventFilterDialog2 = new LicensePlateFilterDialog(context, new FilterListener2());
            }
            if(eventFilterDialog2 != null) {
                eventFilterDialog2.setSubItems(((Item) element).getParent().getItems(), false);
            }
            // The time-track filter gets the sibling list only for Items. Other elements keep its
            // defaults.
            this.timeTrackFilterDialog.setSubItems(((Item) element).getParent().getItems(), false);
        }

        // The dialog found by tag is only a presence check. When a time-track filter fragment
        // already exists, the current filter is copied into the new dialog object so both show the
        // same settings.
        FragmentFilterDialog eventFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
        if (eventFilterDialog != null) {
            if(this.timeTrackFilterDialog != null) {
                this.timeTrackFilterDialog.setData(getFilter());
            }
        }

        FragmentFilterDialog filterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
        if (filterDialog != null) {
            if(eventFilterDialog2 != null ) {
                eventFilterDialog2.setData(getFilter());

                if (element.getStructType() == Element.StructType.Item) {
                    Item mItem = (Item) element;
                    // An item counts as linked only when the filter has a non-empty item event
                    // enable list. Otherwise, and for non-Item elements, linking is cleared.
                    if (getFilter().getItemEventFilterEnable() != null && getFilter().getItemEventFilterEnable().size() > 0) {
                        eventFilterDialog2.isLinkedItem(true, mItem.getId());
                    } else {
                        eventFilterDialog2.isLinkedItem(false, null);
                    }
                } else {
                    eventFilterDialog2.isLinkedItem(false, null);
                }
            }
        }

        DOPanel.setOnActionItemClickListener(this);
        DOPanel.setId(ToolbarPanel.PanelId.DO.ordinal());

        // Created before its use below for the speed buttons and the DIO frame. Moving it after
        // them would set null listeners.
        onClickListener = new VideoModeOnClickListener(this);
        playbackSpeed.setOnClickListener(onClickListener);
        ptzSpeed.setOnClickListener(onClickListener);

        // monitor takes precedence. When it is set, monitorF gets none of these listeners,
        // including the HTTP and playback UI lock ones.
        if (monitor != null) {
            monitor.setConnectStatusChangeListener(this);
            monitor.setPlaybackTool(playbackTool);
        } else if (monitorF != null) {
            monitorF.setConnectStatusChangeListener(this);
            monitorF.setOnHttpGetListener(this.OnHttpGetListener);
            monitorF.setPlaybackUILockListener(this.PlaybackUILockListener);
            monitorF.setPlaybackTool(playbackTool);
        }

        dateTimePickerDialog.setOnDateTimeChangedListener(this);

        // Orientation is read once here, so the panel animation style matches the orientation at
        // creation. The two speed panels always use style 2.
        int MenuAnimStyle;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            MenuAnimStyle = 2;
        else
            MenuAnimStyle = 3;
        ptzPanel.setAnimStyle(MenuAnimStyle);
        timeTrackScalePanel.setAnimStyle(MenuAnimStyle);
        DOPanel.setAnimStyle(MenuAnimStyle);
        playbackSpeedPanel.setAnimStyle(2);
        ptzSpeedPanel.setAnimStyle(2);

        // bIsNetworkDIOSubItem being true means element is an Item with a parent; the casts below
        // rely on that. The DIO views were only looked up under the same flag.
        if (bIsNetworkDIOSubItem) {
            if (((Item) element).getParent().getExtendedDevicePermission().Live) {
                // Only DO items make the frame clickable. DI items show the frame without a click
                // listener.
                if (((Item) element).getItemType() == ItemType.DO) {
                    DIOFrame.setTag(false);
                    DIOFrame.setOnClickListener(this.onClickListener);
                }
                DIOFrame.setVisibility(View.VISIBLE);
                DIOIcon.setTag(false);
            }
        }
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public long getPlaybackCurrentTime() {
        return playbackTool.getCurrentTime();
    }

    @Override
    public void resumeShow(Mode mode, long time, Stream stream, Stream messageStream, Transfer mTransfer) {
        // Any mode other than Live takes the playback branch.
        currentMode = mode;
        if (currentMode == Mode.Live) {
            if (device.getDevicePermission().getLive()) {
                // Live always resumes through monitorF, regardless of whether monitor is set. The
                // stream tag is cast to String and may be null.
                monitorF.resumeShow((String) stream_switcher.getTag(), stream);
            }
            // The parameter shadows the field. The field is replaced only when a stream is given,
            // so a null argument keeps the previous stream.
            if(messageStream != null) {
                this.messageStream = messageStream;
                // Manual record events always go to this view. At most one of the listeners below
                // is added. A network DIO sub-item is checked first, so it never gets the
                // Item-type listeners.
                ListenerGroup listenerGroup = new ListenerGroup();
                listenerGroup.ManualRecordListener = VideoModeDetailViewContent.this;

                if (bIsNetworkDIOSubItem) {
                    listenerGroup.NetworkDIOEventListener = VideoModeDetailViewContent.this;
                } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
                    ExtendedDevice extendedDevice = new ExtendedDevice();
                    extendedDevice = (ExtendedDevice) element;
                    if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door) {
                        listenerGroup.AccessListener = this.monitorF;
                    }
                } else if (element.getStructType() == Element.StructType.Item) {
                    Item item = (Item) element;
                    if (item.getItemType() == ItemType.Station) {
                        listenerGroup.CarParkListener = this.monitorF;
                    } else if (item.getItemType() == ItemType.Reader) {
                        listenerGroup.AccessListener = this.monitorF;
                    }
                } else if (element.getStructType() == Element.StructType.POS) {
                    listenerGroup.POSListener = this.monitorF;
                }
                messageStream.resume(listenerGroup);
            }
            // Same pattern as the message stream: a null argument leaves the stored transfer
            // unchanged.
            if(mTransfer != null) {
                this.mTransfer = mTransfer;
                ListenerGroup listenerGroup = new ListenerGroup();
                listenerGroup.TransferStatusListener = VideoModeDetailViewContent.this;
                this.mTransfer.resumeTransfer(listenerGroup);
            }
        } else {
            if (device.getDevicePermission().getPlayback()) {
                if (monitor != null) {
                    if (stream_switcher.getTag() == null) {
                        monitor.resumePlayback(time, stream, null);
                    } else {
                        monitor.resumePlayback(time, stream, (String) stream_switcher.getTag());
                    }
                } else if (monitorF != null) {

                    if (stream_switcher.getTag() == null) {
                        monitorF.resumePlayback(time, stream, null);
                    } else {
                        monitorF.resumePlayback(time, stream, (String) stream_switcher.getTag());
                    }

                }
            }
        }

        // A value of 0 means no bookmark error. This method does not remove either extra, so the
        // messages show on every resume while the intent still carries them.
        if (((Activity) context).getIntent().getIntExtra("BookmarkErrorMessage", 0) != 0) {
            bookmarkListener.showMessage(((Activity) context).getIntent().getIntExtra("BookmarkErrorMessage", 0));
        }

        if (((Activity) context).getIntent().getStringExtra("ErrorMessage") != null) {
            mErrorDialog.showMessage(R.string.loginFailErrorTitle, ((Activity) context).getIntent().getStringExtra("ErrorMessage"), null);
        }
    }
}
