package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.FragmentFilterDialog;
import acti.xml.action.XmlHandler;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Detail content shown in video mode: the fragment factory, view creation
 * and the display logic for the selected element.
 */
public class VideoModeDetailViewContent extends DetailViewContent implements
        OnActionFinishedListener, OnvifRequestListener{

    private DetailView.Mode currentMode;
    private Context context;
    private int layoutID;
    private boolean bIsNetworkDIOSubItem ;

    private MyHandler myHandler;

    private ProductInfo.ServerType mServerType;
    private SingleDialog mErrorDialog;
    private SingleDialog singleDialog;
    private Element element;
    private ImageView ptzSpeed;
    private LinearLayout DIOFrame;
    private TextView DIOText;
    private XmlHandler mXmlHandler;
    private Device device;
    private ImageView manualRecordWarning;

    public static VideoModeDetailViewContent newInstance(Context context, int layoutId, FragmentManager fragmentManager, int resId, String Tag) {
        VideoModeDetailViewContent videoModeDetailViewContent = (VideoModeDetailViewContent) fragmentManager.findFragmentByTag(Tag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = null;
        if (videoModeDetailViewContent == null) {
            bundle = new Bundle();
        } else {
            // A reused fragment keeps its existing arguments bundle; only "layoutId" is
            // overwritten, and any other keys stay.
            bundle = videoModeDetailViewContent.getArguments();
        }
        bundle.putInt("layoutId", layoutId);
        if (videoModeDetailViewContent == null) {
            videoModeDetailViewContent = new VideoModeDetailViewContent();
            // Context, handlers and dialogs are set up only for a new instance; a fragment found
            // by tag keeps the context it was first given.
            videoModeDetailViewContent.initVideoModeDetailViewContent(context, layoutId);
            videoModeDetailViewContent.setArguments(bundle);
            fragmentTransaction.add(resId, videoModeDetailViewContent, videoModeDetailViewContent.getTag());
        } else {
            // Detaching and re-attaching a reused fragment destroys and recreates its view, so
            // onCreateView inflates the layout id just written into its arguments.
            if (!videoModeDetailViewContent.isDetached()) {
                fragmentTransaction.detach(videoModeDetailViewContent);
            }
            fragmentTransaction.attach(videoModeDetailViewContent);
        }
        // Allows committing after the host has saved its state, where a plain commit would throw.
        fragmentTransaction.commitAllowingStateLoss();
        // Runs the transaction now so the returned fragment is already attached and its view
        // created with the new layout id.
        fragmentManager.executePendingTransactions();
        return videoModeDetailViewContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The layout id comes from the arguments rather than the field so that a recreated
        // fragment still finds it.
        int layoutId = bundle.getInt("layoutId");
        ViewGroup view = (ViewGroup) inflater.inflate(layoutId, container, false);
        setContent(context, layoutId, view);

        // A non-null saved state means the view is being rebuilt, for example after rotation.
        // Filter or bookmark dialogs still showing are read into DataManager and dismissed, so
        // their values survive and the dialog can be shown again from that state.
        if(savedInstanceState != null)
        {
            if(( FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track)) != null) {
                FragmentFilterDialog filterFragmentDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
                // The array order is motion, DI, sound, auto track, bookmark; readers of the
                // time-track filter depend on these positions.
                boolean[] filtervalues={
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.motion_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.di_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.sound_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.auto_track_check)).isChecked(),
                        ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.bookmark_check)).isChecked()} ;
                DataManager.getInstance().setTimetrackFilter(filtervalues);
                filterFragmentDialog.dismiss();
                DataManager.getInstance().setIsFilterOPEN(true);
                DataManager.getInstance().setFilterType(getResources().getString(R.string.filter_time_track));

            }
            // Empty fields are stored as "" rather than left unset, so both "Description" and
            // "Name" keys are always present after this block.
            if(( FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.setBookmark_title)) != null) {
                FragmentFilterDialog filterFragmentDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.setBookmark_title));
                View contentView = filterFragmentDialog.getContentLayout();
                if (((EditText) contentView.findViewById(R.id.description_edit)).getText().toString().length() > 0) {
                    DataManager.getInstance().putBookMarkData("Description",((EditText) contentView.findViewById(R.id.description_edit)).getText().toString());

                }else
                {
                    DataManager.getInstance().putBookMarkData("Description","");

                }
                if (((ClearableEditText)contentView.findViewById(R.id.name_edit)).getText().toString().length() > 0) {
                    DataManager.getInstance().putBookMarkData("Name", ((ClearableEditText)contentView.findViewById(R.id.name_edit)).getText().toString());

                }else
                {
                    DataManager.getInstance().putBookMarkData("Name","");

                }
                filterFragmentDialog.dismiss();
            }else{
                // With no bookmark dialog open, any bookmark data left from earlier is cleared.
                DataManager.getInstance().clearnBookMarkData();
            }
            if(( FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)) != null) {

                FragmentFilterDialog filterFragmentDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
                // The dialog's content decides the filter type. Access-control check boxes give a
                // 15-entry extended filter, digital on and off give a 2-entry "DIO" filter, and
                // anything else is treated as "Plate" with no values stored.
                if(filterFragmentDialog.getVcontext().findViewById(R.id.allowed_check) != null) {
                    boolean[] filtervalues = {
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.denied_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.egress_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.duress_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.arm_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.disarm_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked(),
                            ((CheckBox) filterFragmentDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked()
                    };
                    DataManager.getInstance().setExtendedFilterData(filtervalues);
                    filterFragmentDialog.dismiss();
                    DataManager.getInstance().setIsFilterOPEN(true);
                    DataManager.getInstance().setFilterType(getResources().getString(R.string.filter));

                }else if (filterFragmentDialog.getVcontext().findViewById(R.id.digital_on_check) != null)
                {
                    boolean[] filtervalues={
                            ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.digital_on_check)).isChecked(),
                            ((CheckBox)filterFragmentDialog.getVcontext().findViewById(R.id.digital_off_check)).isChecked()} ;
                    // Unlike the other branches, this one dismisses before storing; the values are
                    // already copied into the array, so the order has no effect.
                    filterFragmentDialog.dismiss();
                    DataManager.getInstance().setExtendedFilterData(filtervalues);
                    DataManager.getInstance().setIsFilterOPEN(true);
                    DataManager.getInstance().setFilterType("DIO");
                }else
                if (filterFragmentDialog.getVcontext()!= null)
                {
                    filterFragmentDialog.dismiss();
                    DataManager.getInstance().setIsFilterOPEN(true);
                    DataManager.getInstance().setFilterType("Plate");
                }

            }

        }
        return view;
    }
    /**
     * Must run before the view is created, since onCreateView passes the context field to
     * setContent. The server type is read once here and not refreshed later.
     */
    public void initVideoModeDetailViewContent(Context context, int layoutId) {
        this.context = context;
        this.layoutID = layoutId;
        myHandler = new MyHandler();

        mXmlHandler = new XmlHandler();
        mXmlHandler.setListener(this);
        mServerType = DataManager.getInstance().getProductInfo().getProduct();
        mErrorDialog = new SingleDialog(context);
        singleDialog = new SingleDialog(context);

    }

    @Override
    public void initView(Element element, DetailView.Mode currentMode) {
        this.element = element;
        // Extended devices, items and POS entries take their device from the first linked device.
        // An empty link list throws here, and any other struct type must itself be a Device.
        if (element.getStructType() == Element.StructType.ExtendedDevice) {
            this.device = DataManager.getInstance().getDevice(((LinkedDevice) ((ExtendedDevice)element).getLinkedDevices().get(0)).id);
        } else if (element.getStructType() == Element.StructType.Item) {
            this.device = DataManager.getInstance().getDevice(((LinkedDevice) ((Item)element).getLinkedDevices().get(0)).id);
        } else if(element.getStructType() == Element.StructType.POS) {
            this.device = DataManager.getInstance().getDevice(((LinkedDevice) ((POS)element).getLinkedDevices().get(0)).id);
        } else {
            this.device = (Device) element;
        }

        // Only DI and DO items count as network DIO sub-items; this flag decides whether the DIO
        // frame can appear in live mode.
        if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            if (item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO) {
                bIsNetworkDIOSubItem = true;
            } else {
                bIsNetworkDIOSubItem = false;
            }
        } else {
            bIsNetworkDIOSubItem = false;
        }

        // initShow runs before the mode-specific setup, and the Cloud check runs last so it
        // overrides whatever initView did to playbackSpeed.
        initShow();
        initView(currentMode);

        if (mServerType == ProductInfo.ServerType.Cloud) {
            playbackSpeed.setVisibility(View.GONE);
        }
    }

    @Override
    public void initView(DetailView.Mode currentMode) {
        String title = "";
        // Cam, VideoServer and Onvif titles show only the site name. The other server types build
        // the title from ids and names. For example, on CMS an item becomes "sourceId sourceName
        // deviceId extName itemName".
        if (element.getStructType() == Element.StructType.Onvif) {
            title = DataManager.getInstance().getSitesListData().name;
        } else if (element.getStructType() == Element.StructType.Device) {
            if (mServerType == ProductInfo.ServerType.Cam) {
                title = DataManager.getInstance().getSitesListData().name;
            } else if (mServerType == ProductInfo.ServerType.VideoServer) {
                title = DataManager.getInstance().getSitesListData().name;
            } else {
                if (device.getSourceId() != null) {
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    title = device.getSourceId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName();
                } else {
                    title = device.getId() + " " + device.getName();
                }
            }
        } else if (element.getStructType() == Element.StructType.ExtendedDevice) {
            // currentMode is stored only for extended devices; other element types leave the field
            // unchanged.
            this.currentMode = currentMode;
            ExtendedDevice extDev = (ExtendedDevice) element;
            if (mServerType != ProductInfo.ServerType.CMS) {
                title = extDev.getId() + " " + extDev.getName();
            } else {
                Source source = DataManager.getInstance().getSource(extDev.getSourceId());
                title = source.getId() + " " + source.getName() + " " + extDev.getDeviceId() + " " + extDev.getName();
            }
        } else if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            ExtendedDevice extDev = item.getParent();
            if (mServerType != ProductInfo.ServerType.CMS) {
                title = extDev.getId() + " " + extDev.getName() + " " + item.getName();
            } else {
                Source source = DataManager.getInstance().getSource(extDev.getSourceId());
                title = source.getId() + " " + source.getName() + " " + extDev.getDeviceId() + " " + extDev.getName() + " " + item.getName();
            }
        } else if (element.getStructType() == Element.StructType.POS) {
            POS pos = (POS) element;
            if (mServerType != ProductInfo.ServerType.CMS) {
                title = pos.getId() + " " + pos.getName();
            } else {
                Source source = DataManager.getInstance().getSource(pos.getSourceId());
                title = source.getId() + " " + source.getName() + " " + pos.getDeviceId() + " " + pos.getName();
            }
        }
        this.title.setText(title);
        JUtil.setTextEllipsizeToEnd(this.title);

        ptzSpeed.setVisibility(View.GONE);

        if (currentMode == DetailView.Mode.Live) {
            if (bIsNetworkDIOSubItem) {
                final Item item = (Item) element;
                // The DIO frame depends on the parent extended device's live permission, not on
                // the linked device's permission.
                if (item.getParent().getExtendedDevicePermission().Live) {
                    DIOFrame.setVisibility(View.VISIBLE);
                    DIOText.setText(element.getName());
                }
            }

            playbackSpeed.setVisibility(View.GONE);

            // Only one monitor variant is used, monitor taking priority. The last argument is
            // false in live mode and true otherwise.
            if (monitor!=null)
            monitor.initView(element, ptzHandler, false);
            else if (monitorF!=null)
                monitorF.initView(element, ptzHandler, false);
            // Without live permission on the device, the record indicator is left in whatever
            // state it had before. With it, the indicator is red while recording and gray
            // otherwise.
            if(device.getDevicePermission().getLive()) {
                if (device.getDevicePermission().getLiveManaulRecord()) {
                    manualRecordWarning.setVisibility(View.VISIBLE);
                    if (device.isRecord())
                        manualRecordWarning.setBackgroundResource(R.drawable.header_red_light_2x);
                    else
                        manualRecordWarning.setBackgroundResource(R.drawable.header_gray_light_2x);
                } else
                    manualRecordWarning.setVisibility(View.GONE);
            }
        } else {
            if (monitor!=null)
            monitor.initView(element, ptzHandler, true);
            else if (monitorF!=null)
                monitorF.initView(element, ptzHandler, true);
            playbackSpeed.setVisibility(View.GONE);
            manualRecordWarning.setVisibility(View.GONE);
            // DIOFrame is checked for null here but not in the live branch above.
            if(DIOFrame != null)
                DIOFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOnvifRequestFinishListener(String method, int width, Object mObject) {
        if (method.equals("SetRelayOutputState"))
        {



            return;
        }
    }
}
