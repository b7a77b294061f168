/*
 * Builds and runs the server event search dialog. newInstance creates or refreshes the fragment
 * from an EventSearchParameter, and setAdapter binds the event and device lists to the state
 * arrays the base class holds. When search runs, it turns the event checkboxes into a named filter
 * string and a numeric one. It groups the checked devices into SearchDeviceInfo entries in a way
 * that depends on whether the product is CMS, stores the result in the shared DataManager
 * preferences, copies the selections into the activity intent, calls the search controller and
 * closes. mIsDeviceCheck and mElementList are indexed by the same position and must line up.
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.tool.db.SearchEventDBHelper;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerEventSearchDialogFragment extends BaseSearchDialogFragment {

    /**
     * Reuses the fragment registered under eSearchParameter.tag if there is one, so repeated calls
     * refresh a single dialog instead of stacking new ones.
     */
    public static ServerEventSearchDialogFragment newInstance(EventSearchParameter eSearchParameter) {
        ServerEventSearchDialogFragment f = (ServerEventSearchDialogFragment) eSearchParameter.fm.findFragmentByTag(eSearchParameter.tag);
        FragmentTransaction ft = eSearchParameter.fm.beginTransaction();

        Bundle args;

        if (f == null) {
            args = new Bundle();
        } else {
            // The existing Bundle is written to in place, so the puts below update the live
            // fragment's arguments without calling setArguments again.
            args = f.getArguments();
        }

        args.putStringArrayList("DeviceList", eSearchParameter.deviceList);
        args.putLong("SearchTime", eSearchParameter.searchTime);
        args.putInt("SearchType", eSearchParameter.searchType);
        args.putInt("CurrentPage", eSearchParameter.mCurrentPage);
        args.putBooleanArray("isEventCheck", eSearchParameter.isEventCheck);
        args.putBooleanArray("isDeviceCheck", eSearchParameter.isDeviceCheck);

        if (f == null) {
            f = new ServerEventSearchDialogFragment();
            f.setArguments(args);
            if (eSearchParameter.isLargeLayout) {
                f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
            } else {
                f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
            }
            // show commits its own transaction, so the transaction opened above stays empty on
            // this path but is still committed below.
            f.show(eSearchParameter.fm, eSearchParameter.tag);
        } else {
            // Detaching and then attaching in one transaction rebuilds the fragment's view, so it
            // reads the arguments just updated.
            if (!f.isDetached()) {
                ft.detach(f);
            }
            ft.attach(f);
        }

        // Committing with state loss allowed lets this run after the activity state is saved, and
        // executePendingTransactions makes the show or reattach finish before the fragment is
        // returned.
        ft.commitAllowingStateLoss();
        eSearchParameter.fm.executePendingTransactions();

        return f;
    }

    @Override
    protected boolean onlyHasOneDevice() {
        // True only when the list has exactly one element; an empty list gives false.
        return (mElementList.size() == 1);
    }

    @Override
    protected void setTitleString() {
        mSearchTitle.setText(getString(R.string.search_title));
        mSearchTitle2.setText(getString(R.string.search_title));
    }

    @Override
    protected void setAdapter() {
        // Hides the extended device frame, which this dialog does not use.
        mExtendedDeviceFrame.setVisibility(View.GONE);

        mEventTypeTextList = getResources().getStringArray(R.array.ServerEventSearchEventList);
        mEventListAdapter = new EventListAdapter();
        mEventTypeListView.setAdapter(mEventListAdapter);

        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceListView.setAdapter(mDeviceListAdapter);
    }

    @Override
    protected void search() {
        // Named event tokens, comma joined. Index 0 adds two tokens, and indexes 6, 17, 18 and 21
        // to 26 add nothing to this string.
        String enrFilter = "";

        if (mIsEventCheck[0]) {
            enrFilter += "MOTION,";
            enrFilter += "PIR,";
        }
        if (mIsEventCheck[1]) {
            enrFilter += "INPUT,";
        }
        if (mIsEventCheck[2]) {
            enrFilter += "SOUNDDETECT,";
        }
        if (mIsEventCheck[3]) {
            enrFilter += "PUSHVIDEO,";
        }
        if (mIsEventCheck[4]) {
            enrFilter += "VIDEOSTATUS,";
        }
        if (mIsEventCheck[5]) {
            enrFilter += "NETWORK,";
        }
        if (mIsEventCheck[7]) {
            enrFilter += "MANUALRECORD,";
        }

        if (mIsEventCheck[8]) {
            enrFilter += "LINECROSSING,";
        }
        if (mIsEventCheck[9]) {
            enrFilter += "FORBIDDENAREA,";
        }
        if (mIsEventCheck[10]) {
            enrFilter += "MISSINGOBJECT,";
        }
        if (mIsEventCheck[11]) {
            enrFilter += "UNATTENDEDOBJECT,";
        }
        if (mIsEventCheck[12]) {
            enrFilter += "LOITERING,";
        }
        if (mIsEventCheck[13]) {
            enrFilter += "TAMPER,";
        }
        if (mIsEventCheck[14]) {
            enrFilter += "INCORRECTDIRECTION,";
        }

        if (mIsEventCheck[15]) {
            enrFilter += "SMOKEDETECTION,";
        }
        if (mIsEventCheck[16]) {
            enrFilter += "SHOCK,";
        }

        if (mIsEventCheck[19]) {
            enrFilter += "AUTOTRACKING,";
        }
        if (mIsEventCheck[20]) {
            enrFilter += "LONGQUEUE,";
        }

        // Drops the trailing comma; when nothing is checked the filter stays empty.
        if (enrFilter.endsWith(",")) {
            enrFilter = enrFilter.substring(0, enrFilter.length() - 1);
        }


        // numeric event kind codes for the selected event types
        String filter = "";

        // Every index from 0 to 26 is read here, so mIsEventCheck needs at least 27 entries. For
        // example, checks at 0 and 5 give "5,6,1" after trimming.
        if (mIsEventCheck[0]) {
            filter += "5,";
            filter += "6,";
        }
        if (mIsEventCheck[1]) {
            filter += "7,";
        }
        if (mIsEventCheck[2]) {
            filter += "9,";
        }
        if (mIsEventCheck[3]) {
            filter += "20,";
        }
        if (mIsEventCheck[4]) {
            filter += "8,";
        }
        if (mIsEventCheck[5]) {
            filter += "1,";
        }
        if (mIsEventCheck[6]) {
            filter += "2,";
        }
        if (mIsEventCheck[7]) {
            filter += "21,";
        }

        if (mIsEventCheck[8]) {
            filter += "42,";
        }
        if (mIsEventCheck[9]) {
            filter += "43,";
        }
        if (mIsEventCheck[10]) {
            filter += "45,";
        }
        if (mIsEventCheck[11]) {
            filter += "46,";
        }
        if (mIsEventCheck[12]) {
            filter += "47,";
        }
        if (mIsEventCheck[13]) {
            filter += "48,";
        }
        if (mIsEventCheck[14]) {
            filter += "44,";
        }

        if (mIsEventCheck[15]) {
            filter += "50,";
        }
        if (mIsEventCheck[16]) {
            filter += "79,";
        }
        if (mIsEventCheck[17]) {
            filter += "55,";
        }

        if (mIsEventCheck[18]) {
            filter += "66,";
        }
        if (mIsEventCheck[19]) {
            filter += "62,";
        }
        if (mIsEventCheck[20]) {
            filter += "63,";
        }

        if (mIsEventCheck[21]) {
            filter += "53,";
        }
        if (mIsEventCheck[22]) {
            filter += "74,";
        }
        if (mIsEventCheck[23]) {
            filter += "64,";
        }
        if (mIsEventCheck[24]) {
            filter += "57,";
        }

        if (mIsEventCheck[25]) {
            filter += "80,";
        }
        if (mIsEventCheck[26]) {
            filter += "81,";
        }

        if (filter.endsWith(",")) {
            filter = filter.substring(0, filter.length() - 1);
        }

        SearchResultPerferences searchResultPerferences = DataManager.getInstance().getSearchResultPerferences();
        // With no stored preferences, a fresh object gets list display styles and viewScale 2.
        // Otherwise the old one is reset and its displayStyle is restored from cameraDisplayStyle.
        if (null == searchResultPerferences) {
            searchResultPerferences = new SearchResultPerferences();
            searchResultPerferences.displayStyle = SearchResultPerferences.DisplayStyle.List;
            searchResultPerferences.cameraDisplayStyle = SearchResultPerferences.DisplayStyle.List;
            searchResultPerferences.viewScale = 2;
        } else {
            searchResultPerferences.reset();
            searchResultPerferences.displayStyle = searchResultPerferences.cameraDisplayStyle;
        }
        // The device id map is rebuilt on each search, so entries from an earlier search do not
        // carry over.
        searchResultPerferences.deviceIdMap = new HashMap<>();

        ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<>();
        ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
        SearchDeviceInfo deviceInfo = null;

        // Loops over every checkbox position, not only the checked ones, so the non-CMS entry is
        // still added when the last position is unchecked.
        for (int i = 0; i < mIsDeviceCheck.length; i++) {
            // For CMS each position starts a fresh entry. Otherwise one entry is made at position
            // 0 and collects every checked device, so an empty mIsDeviceCheck adds no entry at
            // all.
            if (i == 0 || (serverType == ProductInfo.ServerType.CMS)) {
                deviceInfo = new SearchDeviceInfo();
                deviceInfo.NVR_deviceId = "";
                deviceInfo.CMS_deviceId = "";
            }

            if (mIsDeviceCheck[i]) {
                Device device = (Device) mElementList.get(i);
                if (serverType == ProductInfo.ServerType.CMS) {

                    boolean isSourceNameExist = false;
                    int oldSourceIndex = 0;

                    // Searches the entries made so far, newest first, for one with the same source
                    // id, so devices of one source share a single entry.
                    for (int index = deviceInfoList.size(); index > 0; index--) {
                        oldSourceIndex = index - 1;
                        if (deviceInfoList.get(oldSourceIndex).sourceId.equals(device.getSourceId())) {
                            isSourceNameExist = true;
                            break;
                        }
                    }

                    if (isSourceNameExist) {
                        // Appends with a leading comma. For example, CMS ids 10 then 11 from one
                        // source give CMS_deviceId "10,11", and device ids 3 then 4 give
                        // NVR_deviceId "3,4".
                        deviceInfoList.get(oldSourceIndex).CMS_deviceId += "," + mElementList.get(i).getId();
                        deviceInfoList.get(oldSourceIndex).NVR_deviceId += "," + device.getDeviceId();
                    } else {
                        // For a new source the id is added with a comma that the two checks below
                        // strip again, leaving the bare ids. sourceId is set here, which the
                        // backward search relies on.
                        deviceInfo.CMS_deviceId += mElementList.get(i).getId() + ",";
                        deviceInfo.NVR_deviceId += device.getDeviceId() + ",";
                        deviceInfo.sourceId = device.getSourceId();
                        if (deviceInfo.NVR_deviceId.endsWith(",")) {
                            deviceInfo.NVR_deviceId = deviceInfo.NVR_deviceId.substring(0, deviceInfo.NVR_deviceId.length() - 1);
                        }
                        if (deviceInfo.CMS_deviceId.endsWith(",")) {
                            deviceInfo.CMS_deviceId = deviceInfo.CMS_deviceId.substring(0, deviceInfo.CMS_deviceId.length() - 1);
                        }
                        deviceInfoList.add(deviceInfo);
                    }

                    // A repeated source and device pair replaces the earlier value in the HashMap.
                    searchResultPerferences.deviceIdMap.put(device.getSourceId() + "," + device.getDeviceId(), device.getId()); //NVR Device ID(sourceID+deviceID):deviceID(CMS)

                } else {
                    // Non-CMS entries collect the element ids as "id," and never set sourceId.
                    deviceInfo.NVR_deviceId += mElementList.get(i).getId() + ",";
                }
            }

            // The single non-CMS entry is finished only at the last position: its trailing comma
            // is removed and it is added to the list.
            if ((i == mIsDeviceCheck.length - 1) && (serverType != ProductInfo.ServerType.CMS)) {
                if (deviceInfo.NVR_deviceId.endsWith(",")) {
                    deviceInfo.NVR_deviceId = deviceInfo.NVR_deviceId.substring(0, deviceInfo.NVR_deviceId.length() - 1);
                }
                deviceInfoList.add(deviceInfo);
            }

        }


        searchResultPerferences.searchTime = mSearchTime;
        // The stored window runs from 1000 below the search time up to the search time.
        searchResultPerferences.startTime = mSearchTime - 1000;
        searchResultPerferences.endTime = mSearchTime;
        searchResultPerferences.deviceInfoList = deviceInfoList;
        searchResultPerferences.isEventCheck = mIsEventCheck;
        searchResultPerferences.isDeviceCheck = mIsDeviceCheck;
        searchResultPerferences.filter = filter;
        searchResultPerferences.ENRfilter = enrFilter;
        searchResultPerferences.searchType = mSearchType;

        //init DB object
        searchResultPerferences.DBHelper = new SearchEventDBHelper(getActivity());

        // Publishes the preferences through the DataManager singleton, which is where the search
        // result side reads them from.
        DataManager.getInstance().setSearchResultPerferences(searchResultPerferences);

        // Puts the current selections into the activity's intent as extras alongside the stored
        // preferences.
        getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
        getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
        getActivity().getIntent().putExtra("searchTime", mSearchTime);

        // The controller is notified before the dialog is dismissed; with no controller set, the
        // dialog just closes.
        if (null != mSearchController) {
            mSearchController.onSearchCallback();
        }
        this.dismissAllowingStateLoss();
    }

    /**
     * Lists mElementList with one checkbox per row, whose state comes from mIsDeviceCheck at the
     * same position.
     */
    private class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mElementList.size();
        }

        @Override
        public Object getItem(int position) {
            // Always returns null, so callers must read mElementList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView and caches its child views in a ViewTag, so findViewById runs
            // only when a row is first inflated.
            ViewTag viewTag = null;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
                viewTag = new ViewTag();
                viewTag.text = (TextView) view.findViewById(R.id.text);
                viewTag.check = (CheckBox) view.findViewById(R.id.ckecker);
                view.setTag(viewTag);
            } else {
                viewTag = (ViewTag) view.getTag();
            }

            Device device = (Device) mElementList.get(position);

            if (device != null) {

                // For CMS the row shows the owning source's id and name before the device id and
                // name. Any other product shows only the element id and name.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                    Source source = DataManager.getInstance().getSource(device.getSourceId());
                    viewTag.text.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
                } else {
                    viewTag.text.setText(device.getId() + " " + device.getName());
                }

                // The checkbox cannot be clicked itself; the whole row takes the click, and the
                // checkbox carries its position as a tag for mCheckBoxChangedListener.
                viewTag.check.setClickable(false);
                viewTag.check.setChecked(mIsDeviceCheck[position]);
                viewTag.check.setTag(position);

                view.setOnClickListener(mCheckBoxChangedListener);
            }

            return view;
        }

    }

}
