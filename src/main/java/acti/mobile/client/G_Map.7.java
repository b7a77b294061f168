package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.Overview;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.SubItemDetailView;
import acti.mobile.client.notification.NotificationSend;
import acti.mobile.client.search.SearchResult;
import acti.mobile.client.site.MainMobileClientActivity;
import acti.mobile.client.site.SiteEdit;
import acti.mobile.client.tvwallmapper.TvWallLayoutSelect;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.mobile.client.tvwallmapper.TvWallScreenSelect;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.view.MapFilterFragmentDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class G_Map extends JActivity implements View.OnClickListener, OnActionFinishedListener, GoogleMap.OnMarkerClickListener, OnActionItemClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnKeyListener, TextWatcher, GlobalMenuListListener, LocationListener,
		GoogleMap.OnMyLocationChangeListener, NotificationSendedListener, OnMapReadyCallback, DialogFragmentReturnListener {

	private MyAdapter Adapter;
	private TextView ManagerTitle;
	private double anchor;
	private Drawable clear;
	private MapFilterFragmentDialog dialog;
	private RelativeLayout dropDownLaout;
	public MyHandler handler;
	private SiteDBHelper helper;
	private InputMethodManager keyboardManager;
	private Context mContext;
	private UserDefinedItem mUserDefinedItem;
	private int mapPage;
	private GoogleMap mapV2;
	private Button myLocationBut;
	private EditText searchAutoComplete;
	private ListView searchDropDownList;
	private Marker searchMarker;
	private String searchMarkerType;
	private View search_view;
	private HashMap<String, SitesListData> sitesDataMap;
	private ArrayList<MarkerData> searchList;
	private List<HashMap<String, Object>> data;
	private int filterResultSize;
	private int siteToMapPage;
	private boolean havePlayServices;

	public void getSiteDB() {
		helper = new SiteDBHelper(this);
		Cursor cursor = helper.selectAll();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);

			final SitesListData siteData = new SitesListData();

			siteData.SITE_ID = cursor.getString(cursor.getColumnIndex("SITE_ID"));
			siteData.name = cursor.getString(cursor.getColumnIndex("NAME"));
			siteData.type_id = cursor.getString(cursor.getColumnIndex("TYPE_ID"));
			siteData.LoginHost = cursor.getString(cursor.getColumnIndex("HOST"));
			siteData.LoginPort = cursor.getString(cursor.getColumnIndex("PORT"));
			siteData.LoginAccount = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
			siteData.LoginPassword = cursor.getString(cursor.getColumnIndex("PASSWORD"));
			siteData.TimeoutValue = cursor.getString(cursor.getColumnIndex("TIMEOUT"));
			String tempLat = String.valueOf(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
			String tempLng = String.valueOf(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
			int ssl = cursor.getInt(cursor.getColumnIndex("SSL"));
			siteData.isSSL = (ssl == 1) ? true : false;

			if (tempLat != null && tempLng != null) {
				siteData.latitude = Double.valueOf(tempLat);
				siteData.longitude = Double.valueOf(tempLng);
			} else {
				siteData.latitude = 404.0;
				siteData.longitude = 404.0;
			}

			// the isLocal mark is stored inside the type_id column
			if (siteData.type_id.contains("true")) {
				siteData.isLocal = "true";
			} else {
				siteData.isLocal = "false";
			}

			// Sites are keyed by SITE_ID. If two rows share an id, the later row replaces the
			// earlier one.
			sitesDataMap.put(siteData.SITE_ID, siteData);
		}
		// The cursor is closed before its helper.
		cursor.close();
		helper.close();
	}

	/**
	 * This is one entry in the search list. Name and node together identify it in onItemClick.
	 */
	public class MarkerData {
		public String name;
		public LatLng node;
		public int index;
		public String type;
		public String markKey;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		final MarkerData markerData = (MarkerData) parent.getAdapter().getItem(position);
		searchAutoComplete.setText(markerData.name);
		for (int i = 0; i < searchList.size(); i++) {
			// Names alone may repeat, so a row counts as the same entry only if both name and
			// position match. Only the first such entry is used.
			if (!searchList.get(i).name.equals(markerData.name) || !searchList.get(i).node.equals(markerData.node)) {
				continue;
			}
			if (searchMarker != null) {
				searchMarker.remove();
				searchMarker = null;
			}
			addSearchMarkerIconOnMap(searchList.get(i).name, searchList.get(i).node, searchList.get(i).type, true);
			searchMarkerType = searchList.get(i).type;
			CloseSearchView(true);
			if (keyboardManager != null && keyboardManager.isActive()) {
				sendMessageCloseKeyboard();
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id == R.id.map_search_view) {
			if ((searchAutoComplete.getText().length() > 0) || (searchAutoComplete.getText().length() == 0)) {
				if (filterResultSize > 0) {
					dropDownLaout.setVisibility(View.VISIBLE);
					searchDropDownList.setVisibility(View.VISIBLE);
				}
			}
		} else if (id == R.id.autoCompleteTextView) {
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
			searchAutoComplete.setTextColor(Color.BLACK);
			keyboardManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			searchDropDownList.setSelection(0);
			// Without a right-hand drawable there is no clear icon to hit, so the touch is left to
			// the EditText.
			if (searchAutoComplete.getCompoundDrawables()[2] == null) return false;
			// Only the finger-up event acts, so one tap is not handled once on DOWN and again on
			// UP.
			if (event.getAction() != MotionEvent.ACTION_UP) return false;
			if (searchDropDownList.getVisibility() != View.VISIBLE) {
				Adapter.getFilter().filter(searchAutoComplete.getText());
			}
			// touch on the clear icon at the right side of the search box
			if (event.getX() > searchAutoComplete.getWidth() - searchAutoComplete.getPaddingRight() - clear.getIntrinsicWidth()) {
				if (search_view.getVisibility() == View.VISIBLE) {
					if (searchAutoComplete.getText().length() > 0) {
						searchAutoComplete.setText("");
					} else {
						searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
						if (searchMarker != null) {
							searchMarker.remove();
							searchMarker = null;
						}
						if (keyboardManager != null && keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
						CloseSearchView(true);
					}
				} else if (search_view.getVisibility() == View.GONE) {
					if (searchAutoComplete.getCompoundDrawables()[2] != null && searchAutoComplete.getText().length() > 0) {
						searchAutoComplete.setText("");
						searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
						searchMarker.remove();
						searchMarker = null;
						if (keyboardManager != null && keyboardManager.isActive()) {
							sendMessageCloseKeyboard();
						}
					} else {
						CloseSearchView(false);
						dropDownLaout.setVisibility(View.VISIBLE);
						searchDropDownList.setVisibility(View.VISIBLE);
					}
				}
			} else {
				CloseSearchView(false);
				if (filterResultSize > 0) {
					if ((searchAutoComplete.getText().length() > 0) || (searchAutoComplete.getText().length() == 0)) {
						dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
						dropDownLaout.setVisibility(View.VISIBLE);
						searchDropDownList.setVisibility(View.VISIBLE);
					}
				} else {
					dropDownLaout.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			// Every handled tap on the search box that gets this far drops the current search
			// marker.
			if (searchMarker != null) {
				searchMarker.remove();
				searchMarker = null;
			}
		}
		// Returning false lets the EditText still take focus and place the cursor after this
		// handling.
		return false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only Enter on key-up is handled. Returning false leaves the key to normal processing.
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyboardManager != null && keyboardManager.isActive()) {
						sendMessageCloseKeyboard();
					}
				}
				break;
		}
		return false;
	}

	public void reflashSearchList() {
		data.clear();
		// String.compareTo sorts by character code, so uppercase names come before lowercase ones.
		// A null name would throw here.
		Collections.sort(searchList, new Comparator<MarkerData>() {
			@Override
			public int compare(MarkerData lhs, MarkerData rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		// A new adapter is built on every refresh, so any filter state from the old adapter is
		// dropped.
		Adapter = new MyAdapter(G_Map.this, searchList);
		searchDropDownList.setAdapter(Adapter);
		if (search_view.getVisibility() == View.VISIBLE) {
			searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x, 0);
			searchAutoComplete.setText("");
			if (filterResultSize > 0) {
				if (searchDropDownList.getVisibility() != View.VISIBLE) {
					searchDropDownList.setVisibility(View.VISIBLE);
				}
				if (dropDownLaout.getVisibility() != View.VISIBLE) {
					dropDownLaout.setVisibility(View.VISIBLE);
				}
				dropDownLaout.setBackgroundColor(Color.parseColor("#FFbbbbbb"));
			} else {
				dropDownLaout.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			if (searchAutoComplete.getText().length() > 0) {
				searchAutoComplete.setText("");
				searchAutoComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, 0, 0);
			}
		}
	}

	/**
	 * The camera keeps its current zoom. At most one search marker exists, because the old one is
	 * removed before a new one is added.
	 */
	public void addSearchMarkerIconOnMap(String name, LatLng latLng, String type, boolean isCamera) {
		if (isCamera) {
			mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapV2.getCameraPosition().zoom));
		}
		int resId = MapIcon.getInstance().MapSearchIcon(type);
		if (searchMarker != null) {
			searchMarker.remove();
			searchMarker = null;
		}

		Bitmap bitmap = convertViewToBitmap(LayoutInflater.from(this).inflate(R.layout.map_icon_view, null), resId, name, false, null);

		// The marker is centred horizontally, and its vertical anchor comes from the anchor field.
		searchMarker = mapV2.addMarker(new MarkerOptions().position(latLng).title(name).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, (float) anchor));
	}

	protected boolean isPlayServicesAvailable() {
		int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(G_Map.this);
		// A status of 0 is ConnectionResult.SUCCESS.
		if (statusCode == 0) {
			havePlayServices = true;
			return true;
		}

		// For errors the user cannot resolve, no dialog is shown and the caller only gets false.
		if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, G_Map.this, 1);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// The dialog cannot be cancelled, so closing it in any way ends this activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}

		return false;
	}

	private void sendMessageCloseKeyboard() {
		sendMessage(6);
	}

	/**
	 * true hides the search UI and turns map gestures back on. false shows it and turns them off,
	 * so drags over the drop-down list do not move the map.
	 */
	public void CloseSearchView(boolean status) {
		if (status) {
			search_view.setVisibility(View.GONE);
			myLocationBut.setVisibility(View.VISIBLE);
			dropDownLaout.setVisibility(View.GONE);
			searchDropDownList.setVisibility(View.GONE);
			searchAutoComplete.clearFocus();
		} else {
			search_view.setVisibility(View.VISIBLE);
			myLocationBut.setVisibility(View.INVISIBLE);
			dropDownLaout.setVisibility(View.VISIBLE);
			searchDropDownList.setVisibility(View.VISIBLE);
		}
		setMapUiSetting(status);
	}

	/**
	 * All three gesture settings always take the same value.
	 */
	public void setMapUiSetting(boolean status) {
		mapV2.getUiSettings().setScrollGesturesEnabled(status);
		mapV2.getUiSettings().setZoomGesturesEnabled(status);
		mapV2.getUiSettings().setRotateGesturesEnabled(status);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one both preview activities are started with in clickChangeMode.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			cancelLoading();
			int mPage = 0;
			if (data.getStringExtra("mapPage") != null) {
				// Integer.parseInt throws NumberFormatException if the extra is not a whole
				// number.
				mPage = Integer.parseInt(data.getStringExtra("mapPage"));
			}
			// Only pages 1 and 2 from the result are taken. Any other value falls back to page 3,
			// but when mapPage is still -1 the page is only recorded and checkMapPage is not
			// called.
			if (mPage > 0 && mPage < 3) {
				mapPage = Integer.parseInt(data.getStringExtra("mapPage"));
				checkMapPage(mapPage);
			} else {
				if (mapPage != -1) {
					checkMapPage(3);
				} else {
					mapPage = 3;
				}
			}
			sendMessage(13);
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			mapPage = 1;
			sendMessage(13);
			checkMapPage(1);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null && Adapter != null) {
			Adapter.getFilter().filter(s.toString());
		}
		if (s.length() == 0 && search_view.getVisibility() == View.VISIBLE) {

			// Filter.filter runs asynchronously. The 100 ms delay gives filterResultSize time to
			// update, and visibility is checked again because the search view may have closed in
			// the meantime.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// show the search result
					if (filterResultSize > 0) {
						if (search_view.getVisibility() == View.VISIBLE) {
							sendMessage(4);
						}
					}
				}

			}, 100);
		}

	}

	public void clickChangeMode() {
		Bundle bundle = new Bundle();
		bundle.putInt("changeGoogleMapView", 400);
		Log.e("G_Map", "mapPage:" + mapPage);
		switch (mapPage) {
			case 1: {
				// Clear View Activity
				AppManager.finishActivity(MainMobileClientActivity.class);
				Intent intent = new Intent(G_Map.this, MainMobileClientActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				this.finish();
				AppManager.finishActivity(G_Map.class);
				break;
			}

			case 2: {
				// Clear View Activity
				AppManager.finishActivity(ViewSelectionActivity.class);
				Intent intent = new Intent(G_Map.this, ViewSelectionActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				this.finish();
				break;
			}

			case 3:
				// The preview chooser is not shown when this map was opened from page 3 and more
				// than three activities are open.
				if (siteToMapPage == mapPage && AppManager.getActivitySize() > 3) {
					return;
				}
				AppManager.finishActivity(Overview.class);
				final SingleDialog dialog = new SingleDialog(mContext);
				ArrayList<String> itemsArray = new ArrayList<String>();
				itemsArray.add(mContext.getResources().getString(R.string.channel_preview_snapshot));
				itemsArray.add(mContext.getResources().getString(R.string.channel_preview_list));
				dialog.showListDialog(R.string.channel_preview_switch_title, itemsArray.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int index) {
						d.dismiss();
						// The index is bounds-checked before it is used in itemsArray.
						if (index < 0 || index >= itemsArray.size()) {
							return;
						}
						String actionName = (String) itemsArray.get(index);

						if (actionName.equals(mContext.getResources().getString(R.string.channel_preview_list))) {
							Bundle bundle = new Bundle();
							bundle.putInt("changeGoogleMapView", 1);
							Intent intent = new Intent(mContext, OverviewListMode.class);
							intent.putExtras(bundle);
							intent.putExtra("Title", ManagerTitle.getText().toString());
							intent.putExtra("UserDefinedItem", mUserDefinedItem);
							// The extra added depends on the item type. All adds neither id, View
							// adds ViewId and Source adds SourceId.
							if (mUserDefinedItem.getType() == DataManager.Type.All) {
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.View) {
								intent.putExtra("ViewId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.Source) {
								intent.putExtra("SourceId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							}
						} else if (actionName.equals(mContext.getResources().getString(R.string.channel_preview_snapshot))) {
							Bundle bundle = new Bundle();
							bundle.putInt("changeGoogleMapView", 1);
							Intent intent = new Intent(mContext, ChannelPreviewActivity.class);
							intent.putExtras(bundle);
							intent.putExtra("Title", ManagerTitle.getText().toString());
							intent.putExtra("UserDefinedItem", mUserDefinedItem);
							if (mUserDefinedItem.getType() == DataManager.Type.All) {
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.View) {
								intent.putExtra("ViewId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							} else if (mUserDefinedItem.getType() == DataManager.Type.Source) {
								intent.putExtra("SourceId", mUserDefinedItem.getId());
								startActivityForResult(intent, 0);
							}
						}
						// This activity finishes after any choice, even when the item type matches
						// none of the three branches and nothing was started.
						finish();
					}
				});
				break;
		}
	}

	private void updateData(SitesListData sitesListData, ProductInfo.ServerType serverType) {
		ContentValues cv = new ContentValues();
		// TYPE_ID is stored as "<typeId>/<isLocal>", so type id 2 on a local site gives "2/true".
		// getSiteDB recovers isLocal only by checking whether this text contains "true".
		sitesListData.type_id = ProductInfo.ServerType.getTypeId(serverType) + "/" + sitesListData.isLocal;
		cv.put("SITE_ID", sitesListData.SITE_ID);
		cv.put("NAME", sitesListData.name);
		cv.put("TYPE_ID", sitesListData.type_id);
		cv.put("HOST", sitesListData.LoginHost);
		cv.put("PORT", sitesListData.LoginPort);
		cv.put("ACCOUNT", sitesListData.LoginAccount);
		cv.put("PASSWORD", sitesListData.LoginPassword);
		cv.put("TIMEOUT", sitesListData.TimeoutValue);
		cv.put("LATITUDE", Double.valueOf(sitesListData.latitude));
		cv.put("LONGITUDE", Double.valueOf(sitesListData.longitude));

		SiteDBHelper helper = new SiteDBHelper(this);
		// refresh
		if (serverType == ProductInfo.ServerType.VideoServer) {
			helper.update(cv, sitesListData.SITE_ID, DataManager.getInstance().getVideoServer());
		} else {
			helper.update(cv, sitesListData.SITE_ID);
		}
		helper.close();
	}

	/**
	 * A higher page number closes fewer activities below it: page 1 closes three, page 2 two and
	 * page 3 one. The activities listed after the switch are closed for every page.
	 */
	private void finishTheEndActivity(int mapPage) {
		switch (mapPage) {
			case 1:
				AppManager.finishActivity(ViewSelectionActivity.class);
				AppManager.finishActivity(Overview.class);
				AppManager.finishActivity(DetailView.class);
				break;

			case 2:
				AppManager.finishActivity(Overview.class);
				AppManager.finishActivity(DetailView.class);
				break;

			case 3:
				AppManager.finishActivity(DetailView.class);
				break;
		}
		AppManager.finishActivity(SiteEdit.class);
		AppManager.finishActivity(MapLiveView.class);
		AppManager.finishActivity(SearchResult.class);
		AppManager.finishActivity(TvWallList.class);
		AppManager.finishActivity(TvWallScreenSelect.class);
		AppManager.finishActivity(TvWallLayoutSelect.class);
		AppManager.finishActivity(SubItemDetailView.class);
		AppManager.finishActivity(PushVideo.class);
		AppManager.finishActivity(NotificationSend.class);
		AppManager.finishActivity(GoogleMapOnView.class);
	}

	/**
	 * Any exception gives false. That covers null input, non-digits and values outside the int
	 * range, so "2147483648" gives false.
	 */
	private boolean StringToInteger(String s) { // check input string can parse to integer
		try {
			Integer.parseInt(s.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
