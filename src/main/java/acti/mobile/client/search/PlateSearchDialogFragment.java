/*
 * Drives a license-plate search dialog. It takes a plate number and a confidence value, lets the
 * user pick plain and extended devices, and turns those choices into search preferences.
 * newInstance either reuses the fragment found under the given tag or creates one, and it packs
 * the EventSearchParameter into the arguments bundle. initShowView and setAdapter read that bundle
 * back when the view is built. onSaveInstanceState writes expansion flags, extended-group checks
 * and confidence into the same bundle, so a reused fragment comes back as the user left it.
 * search() encodes every checked device as an identify string, grouped by source on CMS servers,
 * stores the result in DataManager, calls the controller back and dismisses the dialog.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Group;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.data.struct.Source;
import acti.tool.db.PlateSearchDBHelper;
import acti.tool.listener.ConfidencePickerListener;
import acti.tool.view.ClearableEditText;
import acti.tool.view.ConfidencePickerDialog;
import acti.tool.view.ExpandableListAdapter;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Takes confidence values from the picker dialog through ConfidencePickerListener; plate-specific
 * UI replaces the base dialog's event-type section.
 */
public class PlateSearchDialogFragment extends BaseSearchDialogFragment implements ConfidencePickerListener {

    private ClearableEditText mPlate_number;
    private TextView mPlateConfidence;
    private LinearLayout mPlateFrame;
    /**
     * Extended device groups with their checked children; setAdapter makes this the same list the
     * expandable adapter shows, so checkbox edits land here.
     */
    private ArrayList<Group> mExtendedDeviceCheck;
    /**
     * One expansion flag per extended group; it must have at least as many slots as
     * mExtendedDeviceCheck because onSaveInstanceState writes one slot per group.
     */
    private boolean[] mIsListExpanded;
    private LinearLayout mActionModeFrame;
    /**
     * Minimum plate confidence: -1 when nothing was restored, 0 shown as "All", any other value
     * shown as a percentage.
     */
    private int mConfidence;
    private ConfidencePickerDialog numberPick;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live expansion state of each group from the list view; a null group list skips
        // the loop.
        for(int i = 0; mExtendedDeviceCheck != null && i < mExtendedDeviceCheck.size(); i++)
            mIsListExpanded[i] = mExpandableDeviceListView.isGroupExpanded(i);

        getArguments().putBooleanArray("isListExpanded", mIsListExpanded);
        getArguments().putSerializable("isExtendedDeviceCheck", mExtendedDeviceCheck);
        getArguments().putInt("mConfidence", mConfidence);
    }

    /**
     * Returns a shown, attached dialog. An existing fragment under parameter.tag keeps its bundle,
     * so keys saved earlier ("isListExpanded", "mConfidence") survive while the search keys below
     * are overwritten.
     */
    public static PlateSearchDialogFragment newInstance(EventSearchParameter parameter){
        PlateSearchDialogFragment dialogFragment = (PlateSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
        FragmentTransaction ft = parameter.fm.beginTransaction();
        Bundle args;
        if (dialogFragment == null){
            args = new Bundle();
        } else{
            args = dialogFragment.getArguments();
        }

        args.putStringArrayList("DeviceList", parameter.deviceList);
        args.putStringArrayList("ExtendedDeviceList", parameter.extenedDeviceList);
        args.putLong("SearchTime", parameter.searchTime);
        args.putInt("SearchType", parameter.searchType);
        args.putInt("CurrentPage", parameter.mCurrentPage);
        args.putBooleanArray("isEventCheck", parameter.isEventCheck);
        args.putBooleanArray("isDeviceCheck", parameter.isDeviceCheck);
        args.putString("DeviceId", parameter.deviceId);
        args.putString("ExtendedDeviceName", parameter.extendedDeviceName);
        args.putString("ItemName", parameter.itemName);
        args.putString("ItemId", parameter.itemId);
        // Replaces any group state that onSaveInstanceState stored under the same key with the
        // caller's value.
        args.putSerializable("isExtendedDeviceCheck", parameter.isExtendedDeviceCheck);

        if (dialogFragment == null){
            dialogFragment = new PlateSearchDialogFragment();
            dialogFragment.setArguments(args);

            // Large layouts get a floating dialog theme; other layouts get a full-screen one.
            if (parameter.isLargeLayout){
                dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
            }else {
                dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
            }

            // show() adds the fragment itself, so for a new fragment the transaction committed
            // below carries no operations.
            dialogFragment.show(parameter.fm, parameter.tag);
        } else {
            // Detaching and then attaching an existing fragment tears down and rebuilds its view,
            // so the refreshed arguments take effect.
            if (!dialogFragment.isDetached())
                ft.detach(dialogFragment);
            ft.attach(dialogFragment);
        }
        ft.commitAllowingStateLoss();
        // Runs the queued transactions now, so the returned fragment is already attached when the
        // caller uses it.
        parameter.fm.executePendingTransactions();

        return dialogFragment;
    }

    @Override
    protected void initShowView(ViewGroup view) {

        super.initShowView(view);

        mActionModeFrame = (LinearLayout) view.findViewById(R.id.event_type_frame);
        mActionModeFrame.setVisibility(View.GONE);

        mPlateFrame = (LinearLayout)view.findViewById(R.id.custom_requirement_frame);
        mPlateFrame.setVisibility(View.VISIBLE);

        ViewGroup linear = (ViewGroup) mInflater.inflate(R.layout.plate_search_event_type, null, false);
        mPlate_number = (ClearableEditText)linear.findViewById(R.id.plate_number);
        mPlateConfidence = (TextView)linear.findViewById(R.id.plate_confidence);

        // The plate field reports to this fragment, and clicks on the confidence label go to
        // onClick below.
        mPlate_number.setListener(this);
        mPlateConfidence.setOnClickListener(this);

        // Clearing the frame first keeps a rebuilt view from stacking a second copy of the plate
        // layout.
        mPlateFrame.removeAllViews();
        mPlateFrame.addView(linear);

        numberPick = new ConfidencePickerDialog(getActivity());
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With no saved value, getInt falls back to -1 and the label keeps its layout text. For
        // example, a saved 70 becomes "70%" and a saved 0 becomes "All".
        mConfidence = getArguments().getInt("mConfidence", -1);
        if(mConfidence != -1)
            if(mPlateConfidence != null)
                if(mConfidence == 0)
                    mPlateConfidence.setText("All");
                else
                    mPlateConfidence.setText(String.valueOf(mConfidence)+"%");

        setEnableAlpha(mNext, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next) {
            if (onlyHasOneDevice())
                search();
            else
                showNextPage(true);

        } else if (id == R.id.search) {
            search();
        }
        else if(id == R.id.plate_confidence){
            // Seeds the picker from the current label: "All" gives 0 and "85%" gives 85. The
            // picked value comes back through onConfidencePickerfinalChanged.
            int number = 0;
            if(mPlateConfidence != null) {
                if (!mPlateConfidence.getText().toString().equals("All"))
                    number = Integer.parseInt(mPlateConfidence.getText().toString().replace("%", ""));
                numberPick.show(number, this);
            } else
                numberPick.show(0, this);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void search() {
        SearchResultPerferences sPreferences;
        // Linked-device searches keep their own preferences object in DataManager. An existing
        // object is reset and reused; otherwise a new one is made.
        if (mIsLinkedDevice) {
            sPreferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
        } else {
            sPreferences =  DataManager.getInstance().getSearchResultPerferences();
        }

        if (sPreferences == null) {
            sPreferences = new SearchResultPerferences();
        } else {
            sPreferences.reset();
        }

        // Maps "sourceId,deviceId" to the CMS-wide id; for example, source "S1" with device "3"
        // gives the key "S1,3".
        sPreferences.deviceIdMap = new HashMap<String, String>();
        // CMS only: one SearchDeviceInfo per source id, whose identify string collects every
        // checked device of that source.
        HashMap<String, SearchDeviceInfo> sourceTable = new HashMap<String, SearchDeviceInfo>();
        ArrayList<SearchDeviceInfo> sList = new ArrayList<SearchDeviceInfo>();

        String id;
        /* Part1: Get normal devices
        ** Each checked device adds "2-DeviceId," to the identify string.
        ** On CMS the entries are grouped by source.
        */
        SearchDeviceInfo deviceInfo = null;
        if (mIsDeviceCheck != null) {
            // Off CMS, one accumulator is created at i == 0 and every checked device appends to
            // it. On CMS, each device gets a fresh object, which is then merged into sourceTable.
            for (int i = 0; i < mIsDeviceCheck.length; i++) {
                if (i == 0 || mServerType == ServerType.CMS) {
                    deviceInfo = new SearchDeviceInfo();
                    deviceInfo.identify = "";
                    deviceInfo.identify_OldCommand = "";
                    deviceInfo.NVR_deviceId = "";
                    deviceInfo.CMS_deviceId = "";
                }

                // Each element id is looked up in the device config; the element list and
                // mIsDeviceCheck are indexed in parallel.
                Device device = DataManager.getInstance().getDeviceConfig().get(mElementList.get(i).getId());

                // CMS identifies a device by its id within its source and records the source,
                // source-local and CMS ids. Other servers use the device id directly.
                if (mServerType != ServerType.CMS) {
                    id = device.getId();
                } else {
                    id = device.getDeviceId();
                    deviceInfo.sourceId = device.getSourceId();
                    deviceInfo.NVR_deviceId = device.getDeviceId();
                    deviceInfo.CMS_deviceId = device.getId();
                }

                // A single plain device with no extended groups is included even if unchecked,
                // matching onlyHasOneDevice, which lets Next search straight away.
                if (mIsDeviceCheck[i] || (mIsDeviceCheck.length == 1 && mExpandableDeviceListAdapter.getGroupCount() == 0)) {
                    deviceInfo.identify += "2-"+id+",";
                }

                // On CMS, the first checked device of a source becomes the table entry, with that
                // device's ids. Later devices of the same source only append their identify text
                // to it.
                if(mServerType == ServerType.CMS) {
                    if (!deviceInfo.identify.equals("")) {
                        sPreferences.deviceIdMap.put(deviceInfo.sourceId + "," + id, deviceInfo.CMS_deviceId);
                        String sourceId = deviceInfo.sourceId;
                        if (sourceTable.get(sourceId) == null) {
                            sourceTable.put(sourceId, deviceInfo);
                        } else {
                            SearchDeviceInfo sInfo = sourceTable.get(sourceId);
                            sInfo.identify += deviceInfo.identify;
                            sourceTable.put(sourceId, sInfo);
                        }
                    }  
                }

                // Trailing commas are trimmed only once, after the last device (on CMS with extended
                // devices, after the last of those), because each step appends "...," and the list
                // must not end with a separator.
                if (i == mIsDeviceCheck.length - 1) {
                    // Off CMS with nothing checked, nothing is added; continue ends the loop
                    // because this is the last iteration.
                    if (mServerType != ServerType.CMS && deviceInfo.identify.equals(""))
                        continue;

                    // Example off CMS with A and B checked: "2-A,2-B," is trimmed to "2-A,2-B" and
                    // added as the only list entry.
                    if (mServerType != ServerType.CMS) {
                        deviceInfo.identify = deviceInfo.identify.substring(0, deviceInfo.identify.length() - 1);
                        sList.add(deviceInfo);
                    } else if (mExpandableDeviceListAdapter.getGroupCount() == 0) {
                        Set<String> keys = sourceTable.keySet();
                        for (String key : keys) {
                            SearchDeviceInfo sinfo = sourceTable.get(key);
                            sinfo.identify = sinfo.identify.substring(0, sinfo.identify.length() - 1);
                            sList.add(sinfo);
                        }
                    }
                }
            }
        }

        /*
        ** Part2: Get extended devices
        ** Each checked entry adds "TypeNumber-DeviceId," or "TypeNumber-DeviceId-UserId,"
        ** to the identify string. On CMS the entries are grouped by source.
        */
        SearchDeviceInfo extendedDeviceInfo = deviceInfo;
        // Same accumulation rule as part 1: one shared object off CMS, and a fresh object per
        // group on CMS.
        for (int i = 0; i < mExpandableDeviceListAdapter.getGroupCount(); i++) {
            if (mServerType == ServerType.CMS || i == 0) {
                extendedDeviceInfo = new SearchDeviceInfo();
                extendedDeviceInfo.identify = "";
                extendedDeviceInfo.identify_OldCommand = "";
                extendedDeviceInfo.NVR_deviceId = "";
                extendedDeviceInfo.CMS_deviceId = "";
            }

            Group group = (Group)mExpandableDeviceListAdapter.getGroup(i);
            // Extended groups are keyed by group id in the extended device config; on CMS the
            // source and ids come from that entry.
            Element deviceConfig = DataManager.getInstance().getExtendedDeviceConfig().get(group.getId());
            if (mServerType != ServerType.CMS) {
                id = group.getId();
            } else {
                id = deviceConfig.getDeviceId();
                extendedDeviceInfo.sourceId = DataManager.getInstance().getExtendedDeviceConfig().get(group.getId()).getSourceId();
                extendedDeviceInfo.NVR_deviceId = DataManager.getInstance().getExtendedDeviceConfig().get(group.getId()).getDeviceId();
                extendedDeviceInfo.CMS_deviceId = DataManager.getInstance().getExtendedDeviceConfig().get(group.getId()).getId();
            }

            // A group without children adds "Type-id," when it is checked. A group with children
            // adds "Type-id-userid," for each checked child.
            if (group.getChildrenCount() == 0) {
                if (group.getChecked()) {
                    extendedDeviceInfo.identify += group.getTypeNumber()+"-"+id + ","; 
                }
            } else {
                int checkCount = 0;
                for (int j = 0; j < group.getChildrenCount(); j++) {
                    if (group.getChildItem(j).getChecked()) {
                        extendedDeviceInfo.identify += group.getTypeNumber()+"-"+ id +"-" + group.getChildItem(j).getUserid() + ",";
                        checkCount++;
                    }
                }
                // When every child is checked and the group is not an item, the whole device is
                // added as well. For example, type 5, id 7, children u1 and u2 all checked gives
                // "5-7-u1,5-7-u2,5-7,".
                if (checkCount > 0 && checkCount == group.getChildrenCount() &&
                        !group.getIsItem()) {
                    extendedDeviceInfo.identify += group.getTypeNumber()+"-"+ id +",";
                }
            }

            if (mServerType == ServerType.CMS) {
                if(!extendedDeviceInfo.identify.equals("")) {
                    sPreferences.deviceIdMap.put(extendedDeviceInfo.sourceId + "," + id, extendedDeviceInfo.CMS_deviceId);
                    String sourceId = extendedDeviceInfo.sourceId;
                    if (sourceTable.get(sourceId) == null) {
                        sourceTable.put(sourceId, extendedDeviceInfo);
                    } else {
                        SearchDeviceInfo sInfo = sourceTable.get(sourceId);
                        sInfo.identify += extendedDeviceInfo.identify;
                        sourceTable.put(sourceId, sInfo);
                    }
                }

                // Points extendedDeviceInfo at the merged entry for its source. If this group
                // added nothing and its source has no entry yet, this is null until the next group
                // replaces it.
                if (extendedDeviceInfo.sourceId != null)
                    extendedDeviceInfo = sourceTable.get(extendedDeviceInfo.sourceId);
            }

            // The last group flushes the result. deviceInfo is null off CMS only when part 1 did
            // not run or had no devices.
            if (i == mExpandableDeviceListAdapter.getGroupCount() - 1) {
                if (mServerType != ServerType.CMS) {
                    if (extendedDeviceInfo == null || extendedDeviceInfo.identify.equals(""))
                        continue;
                    
                    if (deviceInfo == null) {
                        extendedDeviceInfo.identify = extendedDeviceInfo.identify.substring(0, extendedDeviceInfo.identify.length() - 1);
                        sList.add(extendedDeviceInfo);
                    } else {
                        // When part 1 already added an entry, the extended identifiers are
                        // appended to it after a comma, so "2-A" and "5-7" give "2-A,5-7".
                        // Otherwise they form their own entry.
                        extendedDeviceInfo.identify = extendedDeviceInfo.identify.substring(0, extendedDeviceInfo.identify.length() - 1);
                        if (sList.size() > 0)
                            sList.get(0).identify += ","+extendedDeviceInfo.identify;
                        else
                            sList.add(extendedDeviceInfo);
                    }
                } else {
                    // Every source entry holds non-empty text, because only non-empty identify
                    // strings are put into the table. Each entry is trimmed once and added,
                    // covering devices from both parts.
                    Set<String> keys = sourceTable.keySet();
                    for (String key : keys) {
                        SearchDeviceInfo sinfo = sourceTable.get(key);
                        sinfo.identify = sinfo.identify.substring(0, sinfo.identify.length() - 1);
                        sList.add(sinfo);
                    }
                }
            }
        }

        sPreferences.searchTime = mSearchTime;
        // The window ends at mSearchTime and starts 1000 units earlier.
        sPreferences.startTime = mSearchTime - 1000;
        sPreferences.endTime = mSearchTime;
        sPreferences.deviceId = "";
        sPreferences.deviceInfoList = sList;
        sPreferences.isEventCheck = mIsEventCheck;
        sPreferences.isDeviceCheck = mIsDeviceCheck; 
        sPreferences.isExtendedDeviceCheck = mExtendedDeviceCheck;
        sPreferences.displayStyle = DisplayStyle.List;
        // A new PlateSearchDBHelper is made for every search; for linked devices it is flagged
        // after the preferences are stored.
        sPreferences.DBHelper = new PlateSearchDBHelper(getActivity());
        sPreferences.searchType = mSearchType;
        sPreferences.searchKeyword = getPlateSearchItemKeyWord();
        if (mIsLinkedDevice) {
            DataManager.getInstance().setLinkedDeviceSearchResultPerferences(sPreferences);
            ((PlateSearchDBHelper)sPreferences.DBHelper).setIsLinkDevice();
        } else {
            DataManager.getInstance().setSearchResultPerferences(sPreferences);    
        }
        
        // The selections are also put on the activity's intent, so they remain available after
        // this dialog is gone.
        getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
        getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
        getActivity().getIntent().putExtra("isExtendedDeviceCheck", mExtendedDeviceCheck);
        getActivity().getIntent().putExtra("searchTime", mSearchTime);
        
        // The controller is called before dismissing. dismissAllowingStateLoss lets the dismiss go
        // ahead even after the activity's state has been saved.
        if (mSearchController != null) {
            mSearchController.onSearchCallback();
        }
        
        this.dismissAllowingStateLoss();
    }

    @Override
    protected void setAdapter() {
        Bundle args = getArguments();
        mExpandableDeviceListAdapter = new ExpandableListAdapter(getActivity(), mCheckBoxChangedListener);
        // Each restored group is rebuilt with new Group(...) instead of using the objects taken
        // from the bundle.
        if(args.getSerializable("isExtendedDeviceCheck") != null) {
            ArrayList<Group> input = (ArrayList<Group>) args.getSerializable("isExtendedDeviceCheck");
            mExtendedDeviceCheck = new ArrayList<Group>();
            for(int i = 0; i < input.size(); i++)
                mExtendedDeviceCheck.add(new Group(input.get(i)));
        }

        // With no plain devices the plain-device frame is hidden, and mDeviceListAdapter stays
        // unset.
        if (mElementList.size() == 0) {
            mDeviceFrame.setVisibility(View.GONE);
        } else {
            mDeviceListAdapter = new DeviceListAdapter();
            mDeviceListView.setAdapter(mDeviceListAdapter);
        }

        ArrayList<String> extendDeviceList = args.getStringArrayList("ExtendedDeviceList");
        if (extendDeviceList == null || extendDeviceList.size() == 0) {
            mExtendedDeviceFrame.setVisibility(View.GONE);
        }

        // Build the extended device groups
        if (mExtendedDeviceCheck == null) {
            if(extendDeviceList != null) {
                mExtendedDeviceCheck = mExpandableDeviceListAdapter.setListGroup(extendDeviceList, mServerType);
                mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);
                mIsListExpanded = new boolean[mExtendedDeviceCheck.size()];

                if (mServerType != ServerType.CMS) {
                    for (int i = 0; i < mExtendedDeviceCheck.size(); i++) {
                        // Off CMS, titles read "DeviceId ExtendedDeviceName" (for example "12
                        // Cam"), with " ItemName" added for item groups. A full title match checks
                        // the group and all of its children and counts it in groupCheckCounter.
                        if (((mExpandableDeviceListAdapter.groups.get(i).getTitle().equals(
                                args.getString("DeviceId") + " " + args.getString("ExtendedDeviceName")) && args.getString("ItemName") == null)) || (args.getString("ItemName") != null && mExpandableDeviceListAdapter.groups
                                .get(i).getTitle().equals(
                                        args.getString("DeviceId") + " " + args.getString("ExtendedDeviceName") + " " + args.getString("ItemName")))) {
                            mExpandableDeviceListView.expandGroup(i);
                            mExpandableDeviceListAdapter.groups.get(i).setChecked(true);
                            for (int j = 0; j < mExpandableDeviceListAdapter.groups
                                    .get(i).getChildrenCount(); j++) {
                                mExpandableDeviceListAdapter.groups.get(i).getChildItem(j)
                                        .setChecked(true);
                            }
                            groupCheckCounter++;
                            break;
                        }else if (mExpandableDeviceListAdapter.groups.get(i).getTitle().equals(args.getString("DeviceId") + " " + args.getString("ExtendedDeviceName")) && args.getString("ItemName") != null) {
                            mExpandableDeviceListView.expandGroup(i);
                            for (int j = 0; j < mExpandableDeviceListAdapter.groups
                                    .get(i).getChildrenCount(); j++) {
                                if (mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getUserid().equals(args.getString("ItemId")) && mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getName().equals(args.getString("ItemName"))) {
                                    mExpandableDeviceListAdapter.groups.get(i).getChildItem(j)
                                            .setChecked(true);
                                    if (mExpandableDeviceListAdapter.groups.get(i).getChildrenCount() == 1)
                                        mExpandableDeviceListAdapter.groups.get(i).setChecked(true);
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    /*If there is only one software device and one device, then default check the deice, not search now*/
                    if(mExtendedDeviceCheck.size() == 1 && mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() == 1 && args.getString("ItemName") != null) {
                        mExpandableDeviceListAdapter.groups.get(0).getChildItem(0).setChecked(true);
                    }
                }
                else {
                    // On CMS, the DeviceId argument is a key into the extended device config.
                    // Titles are prefixed with its source id and name and use the source-local
                    // device id.
                    if (args.getString("DeviceId") != null && DataManager.getInstance().getExtendedDeviceConfig().get(args.getString("DeviceId")) != null) {
                        for (int i = 0; i < mExtendedDeviceCheck.size(); i++) {
                            String extendDeviceName = args.getString("ExtendedDeviceName");
                            ExtendedDevice eDevice = DataManager.getInstance().getExtendedDeviceConfig().get(args.getString("DeviceId"));
                            String extendDeviceId = eDevice.getDeviceId();
                            Source source = DataManager.getInstance().getSource(eDevice.getSourceId());

                            if (((mExpandableDeviceListAdapter.groups.get(i).getTitle().equals(source.getId() + " " + source.getName() + " " + extendDeviceId + " " + extendDeviceName) && args.getString("ItemName") == null)) || (args.getString("ItemName") != null && mExpandableDeviceListAdapter.groups
                                    .get(i).getTitle().equals(
                                            source.getId() + " " + source.getName() + " " + extendDeviceId + " " + extendDeviceName + " " + args.getString("ItemName")))) {
                                mExpandableDeviceListView.expandGroup(i);
                                mExpandableDeviceListAdapter.groups.get(i).setChecked(true);
                                for (int j = 0; j < mExpandableDeviceListAdapter.groups
                                        .get(i).getChildrenCount(); j++) {
                                    mExpandableDeviceListAdapter.groups.get(i).getChildItem(j)
                                            .setChecked(true);
                                }
                                groupCheckCounter++;
                                break;
                            } else if (mExpandableDeviceListAdapter.groups.get(i).getTitle().equals(source.getId() + " " + source.getName() + " " + extendDeviceId + " " + extendDeviceName) && args.getString("ItemName") != null) {
                                mExpandableDeviceListView.expandGroup(i);
                                for (int j = 0; j < mExpandableDeviceListAdapter.groups
                                        .get(i).getChildrenCount(); j++) {
                                    if (mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getUserid().equals(args.getString("ItemId")) && mExpandableDeviceListAdapter.groups.get(i).getChildItem(j).getName().equals(args.getString("ItemName"))) {
                                        mExpandableDeviceListAdapter.groups.get(i).getChildItem(j)
                                                .setChecked(true);
                                        if (mExpandableDeviceListAdapter.groups.get(i).getChildrenCount() == 1)
                                            mExpandableDeviceListAdapter.groups.get(i).setChecked(true);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    /*If there is only one software device and one device, then default check the deice, not search now*/
                    if(mExtendedDeviceCheck.size() == 1 && mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() == 1
                            && args.getString("ItemName") != null) {
                            mExpandableDeviceListAdapter.groups.get(0).getChildItem(0).setChecked(true);
                    }
                }
            } 
        }
        else {
            // Restored groups become the adapter's groups directly, so this field and the list
            // share one collection.
            mExpandableDeviceListAdapter.groups = mExtendedDeviceCheck;
            mExpandableDeviceListView.setAdapter(mExpandableDeviceListAdapter);
        }

        // Saved expansion flags are applied by index. A shorter array is padded with false to the
        // group count, and when none was saved a new array is made of that size.
        mIsListExpanded = args.getBooleanArray("isListExpanded");
        if (mIsListExpanded != null) {
            for (int i = 0; i < mIsListExpanded.length; i++) {
                if (mIsListExpanded[i])
                    mExpandableDeviceListView.expandGroup(i);
            }
            if (mExtendedDeviceCheck != null && mIsListExpanded.length < mExtendedDeviceCheck.size())
                mIsListExpanded = Arrays.copyOf(mIsListExpanded, mExtendedDeviceCheck.size());
        } else
            mIsListExpanded = new boolean[mExtendedDeviceCheck == null ? 0 : mExtendedDeviceCheck.size()];
    }

    @Override
    protected void setTitleString() {
        mSearchTitle.setText(getString(R.string.plate_search));
        mSearchTitle2.setText(getString(R.string.plate_search));
    }

    @Override
    protected boolean onlyHasOneDevice() {
        if((mExtendedDeviceCheck == null || mExtendedDeviceCheck.size() == 0) && mElementList.size() == 1)
            return true;

        if(mElementList.size() == 0 && mExtendedDeviceCheck != null && mExtendedDeviceCheck.size() == 1
                    && mExpandableDeviceListAdapter.groups.get(0).getChildrenCount() <= 1)
            return true;

        return false;
    }

    private HashMap<String, String> getPlateSearchItemKeyWord(){
        // The plate number is sent as typed, possibly empty. The confidence label is normalised to
        // digits, so "85%" becomes "85" and "All" becomes "0".
        HashMap<String, String> searchKeyWord = new HashMap<>();

        searchKeyWord.put("PlateNumber", mPlate_number.getText().toString());
        searchKeyWord.put("PlateConfidence", mPlateConfidence.getText().toString().replace("%", "").replace("All","0"));

        return searchKeyWord;
    }

    @Override
    public void onConfidencePickerfinalChanged(int value) {
        if(mPlateConfidence != null)
            if(value == 0)
                mPlateConfidence.setText("All");
            else
                mPlateConfidence.setText(String.valueOf(value)+"%");

        mConfidence = value;
    }

    /**
     * Lists mElementList as checkbox rows whose checked state mirrors mIsDeviceCheck at the same
     * position.
     */
    private class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mElementList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewTag viewTag = null;

            // Inflates a row only when no view is recycled and keeps its widgets in a ViewTag. The
            // expand indicator is hidden because plain devices have no children.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.group_layout, null);
                viewTag = new ViewTag();
                viewTag.text = (TextView) convertView.findViewById(R.id.tvGroup);
                viewTag.check = (CheckBox) convertView.findViewById(R.id.chbGroup);
                ImageView iv = (ImageView) convertView
                        .findViewById(R.id.indicator);
                iv.setVisibility(View.GONE);

                convertView.setTag(viewTag);
            } else
                viewTag = (ViewTag) convertView.getTag();

            Device device = (Device) mElementList.get(position);
            if (device != null) {
                // On CMS the row reads "sourceId sourceName deviceId name"; on other servers it
                // reads "id name". The server type is read from DataManager's product info here,
                // not from mServerType.
                if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    viewTag.text.setText(source.getId()+" "+source.getName()+" "+device.getDeviceId()+" "+device.getName());
                }
                else {
                    viewTag.text.setText(device.getId() + " " + device.getName());
                }

                viewTag.check.setChecked(mIsDeviceCheck[position]);
                // Tags the checkbox with its row position before its clicks go to the shared
                // mCheckBoxChangedListener.
                viewTag.check.setTag(position);
                viewTag.check.setOnClickListener(mCheckBoxChangedListener);
            }

            return convertView;
        }
    }
}
