package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.SitesListData;
import acti.mobile.client.detail.view.DetailView;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.xml.action.MessageAction;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.zendeza.data.UrlManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
        OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener,
        TextWatcher, GlobalMenuListListener, LocationListener, GoogleMap.OnMyLocationChangeListener,
        NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

    private Marker searchMarker;
    private EditText searchAutoComplete;

    private boolean canAction;

    private XmlHandler xmlHandler;

    private HashMap<String, String> deviceMap;

    private XmlHandler messageHandler;

    private ArrayList<Element> D_ElementList;

    /**
     * Set to true when DetailView is started from the action list.
     */
    private boolean isToLiveView;

    /**
     * index is turned into the marker key string when a same-position entry is chosen.
     */
    public class MarkerData {

        public int index;
        public String markKey;
        public LatLng node;
        public String type;
        public String name;
    }

    private class ViewHolder {
        TextView markName;
        ImageView markerIcon;
    }

    /**
     * Shows the action list for the element at index. Items are matched by their label text.
     */
    private void ShowDialog(SingleDialog dialog, final ArrayList<String> list, ArrayList<Boolean> state_list, final int index) {

        dialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), state_list,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();

                        // Taps outside the list are ignored, but the dialog has already been
                        // dismissed above.
                        if (which < 0 || which >= list.size())
                            return;

                        String selectedStr = list.get(which);
                        Intent intent = null;

                        // The action is picked by comparing the tapped label with resource
                        // strings, so labels in list must match those strings exactly. A label
                        // that matches none does nothing.
                        if (selectedStr.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr))) {
                            // The single-channel setting list is reset to null before live view
                            // opens; playback leaves it as it is.
                            DataManager.getInstance().setSingleChannelSettingList(null);
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), DetailView.class);
                            intent.putExtra("Current Page", index);
                            intent
                                    .putExtra("Mode Index",
                                            DetailView.Mode.Live.ordinal());

                        } else if (selectedStr.equals(getResources().getString(R.string.playback))) {
                            intent = new Intent();
                            intent.setClass(getApplicationContext(), DetailView.class);
                            intent.putExtra("Current Page", index);
                            intent
                                    .putExtra("Mode Index",
                                            DetailView.Mode.Playback
                                                    .ordinal());
                            // Passes this map's own page index on to playback, or -1 when the
                            // intent has none.
                            intent.putExtra("Map Index", getIntent()
                                    .getIntExtra("Current Page", -1));
                        } else if (selectedStr.equals(getResources().getString(R.string.send_to_tv_wall))) {
                            // The TV wall choice builds no intent, so no activity starts. index
                            // must be a valid position in D_ElementList.
                            Element ElementData = D_ElementList
                                    .get(index);
                            DataManager.getInstance().setTVWallData(ElementData, ElementData.getDefaultDisplayMode());
                            // The device id is stored on this activity's own intent, not on an
                            // outgoing one.
                            getIntent().putExtra("TVWallDeviceId", ElementData.getId());
                            getTvWallSettingXml();
                        }

                        if (intent != null) {
                            isToLiveView = true;
                            // Only one source key is forwarded. ViewId wins over SourceId when
                            // both are present.
                            if (getIntent().getStringExtra("ViewId") != null)
                                intent.putExtra("ViewId",
                                        getIntent().getStringExtra("ViewId"));
                            else if (getIntent().getStringExtra("SourceId") != null)
                                intent.putExtra("SourceId",
                                        getIntent().getStringExtra("SourceId"));

                            startActivityForResult(intent, 0);

                            // The search box and search marker are cleared only when DetailView is
                            // actually started, not for the TV wall choice.
                            if (searchAutoComplete.getText().length() > 0) {
                                searchAutoComplete.setText("");
                                searchAutoComplete
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.search_2x, 0, 0, 0);
                            }

                            if (searchMarker != null) {
                                searchMarker.remove();
                                searchMarker = null;
                            }
                        }
                    }
                });
    }

    /**
     * Requests the TV wall settings from the login host of the current site, using its saved
     * credentials.
     */
    public void getTvWallSettingXml() {
        // Cancelling hides the loading view, sets canAction back to true and stops the request.
        showCancelLoading(v -> {
            cancelLoading();
            canAction = true;
            xmlHandler.stop();
        });

        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData data = DataManager.getInstance().getSitesListData();

        String url = UrlManager.getInstance().getTVWallSettingUrl(data.LoginHost, data.LoginPort);

        action.setCMSSourceParameter(url, data.LoginAccount, data.LoginPassword, this);
        xmlHandler.start(action);
    }

    /**
     * Lets the user choose one of several entries that share a map position. Pass either
     * samePointList or sameGPS. node is used only with sameGPS.
     */
    @SuppressWarnings("deprecation")
    private void sameGPSDialog(final ArrayList<MarkerData> samePointList, final ArrayList<String> sameGPS, final LatLng node) {

        int length = 0;
        String[] items = null;

        // samePointList takes precedence over sameGPS when building the labels.
        if (samePointList != null) {
            length = samePointList.size();
            items = new String[length];
            for (int i = 0; i < samePointList.size(); i++)
                items[i] = samePointList.get(i).name;
        } else if (sameGPS != null) {
            length = sameGPS.size();
            items = new String[length];
            for (int i = 0; i < sameGPS.size(); i++) {
                // The "current" entry is shown with the all-cameras label, but its raw value is
                // still used as the key on click.
                if (sameGPS.get(i).equals("current")) {
                    items[i] = getString(R.string.AllcameraSectionStr);
                } else {
                    items[i] = sameGPS.get(i);
                }
            }
        }

        ArrayAdapter<String> adapter = getListAdapter(items);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, 4);
        dialog.setTitle(R.string.ListAlertDialogTitle);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Guards against positions outside whichever list is in use.
                if (which >= 0
                        && (samePointList != null && which < samePointList.size() || (sameGPS != null && which < sameGPS.size()))) {

                    String markKey = null;
                    LatLng GPS_Point = null;

                    if (samePointList != null) {
                        markKey = String.valueOf(samePointList.get(which).index);
                        GPS_Point = samePointList.get(which).node;
                    }

                    if (sameGPS != null) {
                        // Other names are looked up in deviceMap, so a name missing from the map
                        // gives a null key.
                        markKey = sameGPS.get(which).equals("current") ? sameGPS.get(which) : deviceMap.get(sameGPS.get(which));
                        GPS_Point = node;
                    }

                    contentDevice(markKey, GPS_Point);
                }
            }

        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        dialog.create().show();
    }

    private ArrayAdapter<String> getListAdapter(final String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.google_map_dialog, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                ViewHolder holder;

                // A recycled row reuses the holder stored in its tag instead of inflating again.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.google_map_dialog, null);
                    holder = new ViewHolder();
                    // This ViewHolder is the adapter's inner class, not G_Map.ViewHolder.
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(items[position]);

                return convertView;
            }

            class ViewHolder {
                TextView title;
            }
        };

        return adapter;
    }

    /**
     * Starts the device event message request against the current site's login host.
     */
    private void StartMessage() {

        MessageAction action = new MessageAction();
        action.setCMSSourceParameter(
                UrlManager.getInstance().getDeviceEventMessageUrl(DataManager.getInstance().getSitesListData().LoginHost,
                        DataManager.getInstance().getSitesListData().LoginPort),
                DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword, this);

        messageHandler.start(action);
        messageHandler.setListener(this);
    }

}
