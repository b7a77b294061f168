package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.MapFilterFragmentDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.HashMap;

public class G_Map extends JActivity implements View.OnClickListener,
		OnActionFinishedListener, GoogleMap.OnMarkerClickListener,
		OnActionItemClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher,
		GlobalMenuListListener, LocationListener, GoogleMap.OnMyLocationChangeListener,
		NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

	public class MarkerData {
		public int index;
		public String markKey;
		public LatLng node;
		public String name;
		public String type;
	}


	/**
	 * Handles the filter dialog's apply and back buttons; the eight flags in initFilter and
	 * newFilter are read by the same index here and in the dialog.
	 */
	public class FilterListener2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean newFilter2[] = new boolean[8];
			FragmentManager fm = G_Map.this.getFragmentManager();
			dialog = (MapFilterFragmentDialog) fm.findFragmentByTag("map_dialog");

			if (dialog != null) dialog.dismiss();

			if (v.getId() == R.id.apply) {
				newFilter2[0] = dialog.getFilterEnable()[0];
				newFilter2[1] = dialog.getFilterEnable()[1];
				newFilter2[2] = dialog.getFilterEnable()[2];
				newFilter2[3] = dialog.getFilterEnable()[3];
				newFilter2[4] = dialog.getFilterEnable()[4];
				newFilter2[5] = dialog.getFilterEnable()[5];

				Log.e("dev","dialog.getFilterEnable()[6]:"+dialog.getFilterEnable()[6]);
				Log.e("dev","dialog.getFilterEnable()[7]:"+dialog.getFilterEnable()[7]);

				newFilter2[6] = dialog.getFilterEnable()[6];
				newFilter2[7] = dialog.getFilterEnable()[7];

				initFilter[0] = newFilter2[0];
				initFilter[1] = newFilter2[1];
				initFilter[2] = newFilter2[2];
				initFilter[3] = newFilter2[3];
				initFilter[4] = newFilter2[4];
				initFilter[5] = newFilter2[5];
				initFilter[6] = newFilter2[6];
				initFilter[7] = newFilter2[7];

				// The map is cleared and redrawn only when at least one flag differs from the last
				// applied set, so applying an unchanged selection leaves the markers as they are.
				if (newFilter2[0] != newFilter[0] || newFilter2[1] != newFilter[1]
						|| newFilter2[2] != newFilter[2]
						|| newFilter2[3] != newFilter[3]
						|| newFilter2[4] != newFilter[4]
						|| newFilter2[5] != newFilter[5]
						|| newFilter2[6] != newFilter[6]
						|| newFilter2[7] != newFilter[7]) {

					// newFilter2 is a fresh array on every click, so after this newFilter and
					// initFilter do not share an array.
					newFilter = newFilter2;
					// clear() removes every marker from the map, so the marker maps below must be
					// emptied too before redrawing.
					mapV2.clear();

					// Page 1 uses only flags 3 and 4; page 3 uses the other six.
					if (mapPage == 1) {
						isSiteFilterEnable[3] = newFilter[3];
						isSiteFilterEnable[4] = newFilter[4];
						reMarkSiteOnMap();
					} else if (mapPage == 3) {
						isSiteFilterEnable[0] = newFilter[0];

						// With flag 0 off, the cached device elements and their markers are
						// dropped, not just hidden.
						if (newFilter[0] != true) {
							DeviceHashMap.clear();
							deviceMarker.clear();
						}

						isSiteFilterEnable[1] = newFilter[1];
						isSiteFilterEnable[2] = newFilter[2];
						isSiteFilterEnable[5] = newFilter[5];
						isSiteFilterEnable[6] = newFilter[6];
						isSiteFilterEnable[7] = newFilter[7];

						pressMarker.clear();
						PlateMarker.clear();

						getOverViewToMap(DataManager.getInstance().getElementList());
						sendMessage(8);
						sendMessage(9);
						sendMessage(28);
						sendMessage(18);
						sendMessage(32);
					}
				}
			}else if(v.getId() == R.id.back) {
				newFilter2[0] = newFilter[0];
				newFilter2[1] = newFilter[1];
				newFilter2[2] = newFilter[2];
				newFilter2[3] = newFilter[3];
				newFilter2[4] = newFilter[4];
				newFilter2[5] = newFilter[5];
				newFilter2[6] = newFilter[6];
				newFilter2[7] = newFilter[7];

				// Back copies newFilter element by element, so initFilter returns to the last
				// applied selection without aliasing it.
				initFilter = newFilter2;
			}
		}
	}

	private GoogleMap mapV2;
	private MapFilterFragmentDialog dialog;

	private int mapPage;
	private Drawable clear;
	private boolean[] isSiteFilterEnable;

	private HashMap<String, Element> DeviceHashMap;

	private HashMap<String, Marker> deviceMarker;
	private HashMap<String, Marker> pressMarker;
	private HashMap<String, Marker> PlateMarker;
	public MyHandler handler;

	private boolean[] initFilter;
	private boolean[] newFilter;

	void locationPermissionCheck() {

	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onNotifySuccess() {

	}

	@Override
	public void onNotifyFail() {

	}

	@Override
	public void onAlarmSuccess() {

	}

	@Override
	public void onAlarmFail() {

	}

	@Override
	public void onDialogFragmentReturnListener(String tag, Intent intent) {

		if (tag.equals(DialogFragmentManager.FragmentType.TvWallList.name())){
			Message message = new Message();
			message.what = 16;
			message.obj = true;
			handler.sendMessage(message);

			// Integer.parseInt throws NumberFormatException if the "mapPage" extra is missing or
			// not numeric.
			int checkPage = Integer.parseInt(intent.getStringExtra("mapPage"));

			// Only pages 1 and 2 are taken from the result; anything else falls back to page 3.
			if (checkPage > 0 && checkPage < 3){
				mapPage = Integer.parseInt(intent.getStringExtra("mapPage"));
				checkMapPage(mapPage);
			}else{
				// While mapPage is still -1, page 3 is only recorded and checkMapPage is not
				// called.
				if (mapPage != -1) {
					checkMapPage(3);
				} else {
					mapPage = 3;
				}
			}
		}
	}
}
