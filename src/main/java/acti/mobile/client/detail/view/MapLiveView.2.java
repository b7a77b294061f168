package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Filter;
import acti.data.struct.Map;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.SearchActivity;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.data.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MapLiveView extends JActivity implements View.OnClickListener,
OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener,
OnActionFinishedListener, DialogFragmentReturnListener {

	private RelativeLayout titleFrame;
	private ImageView menu;

	private boolean isThreadRunning = false;
	private XmlHandler mXmlHandler;
	private XmlHandler msgXmlHandler;

	private HashMap<String, HashMap<String, String>> parkEventlist = null;
	private SingleDialog singleDialog;
	private int CurrentPage;
	private View toolbarTip;

	private HashMap<String, ArrayList<String>> deviceEventList = null;
	private HashMap<String, String> networkLoss = null;
	private HashMap<String, String> videoLoss = null;

	private HashMap<String, TimeOutMsg> access, posEvent, plateEvent;

	private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;

	/**
	 * One timed entry, holding its time, its code and whether it marks a network loss.
	 */
	private class TimeOutMsg {
		long time;
		String code;
		boolean isNetworkLoss;
	}
	private Bitmap myBitmap;

	private boolean firstScale = false;// 判斷是否首次放大
	private GlobalMenuList mGlobalMenuList;
	private Map map;

	/**
	 * Static, so it outlives this instance and is reset in onFinish.
	 */
	private static ArrayList<Filter> filterList = null;
	private String currentType;// 用來判斷目前是source還是view
	private String goToId; // source或view的id用來跳轉
	private boolean isView; // 判斷是否為view
	
	private HashMap<String, String[]> getNetworkDIO;
	private HashMap<String, String> sourceNetworkLoss;
	
	//UserAcount
	private String userName, userPassword;

	private float viewHeight;
	private float viewWidth;
	private Matrix matrix = new Matrix();
	
	@Override
	public void onFinish() {
		filterList = null;
		// A plain exit returns the page to the caller. A jump to a view or source returns page 0
		// plus the target id and a UserDefinedItem.
		if (!isView) {
			Intent intent = new Intent();
			if(DataManager.isInstanceNull())
			{
				intent.putExtra("Current Page", 0);
			}
			else {
				// Integer division, e.g. CurrentPage 13 gives 2.
				intent.putExtra("Current Page", CurrentPage / 6);
			}			
			setResult(Activity.RESULT_OK, intent);
		}
		else{
			Intent intent = new Intent();
			intent.putExtra("Current Page", 0);
			if (currentType.equals("View")) {
				intent.putExtra("ViewId", goToId);
				acti.data.struct.View view = DataManager.getInstance().getView(goToId);
				if (view != null) {
					UserDefinedItem userDefinedItem = new UserDefinedItem();
					userDefinedItem.setType(DataManager.Type.View);
					userDefinedItem.setId(view.getId());
					userDefinedItem.setName(view.getName());
					userDefinedItem.setAdapterType(1);
					userDefinedItem.setViewType(view.getType());
					intent.putExtra("UserDefinedItem", userDefinedItem);
				}
			} else if(currentType.equals("Source")){
				intent.putExtra("SourceId", goToId);
				Source source = DataManager.getInstance().getSource(goToId);
				UserDefinedItem userDefinedItem = new UserDefinedItem();
				userDefinedItem.setType(DataManager.Type.Source);
				userDefinedItem.setId(source.getId());
				userDefinedItem.setAdapterType(1);
				userDefinedItem.setName(source.getName());
				intent.putExtra("UserDefinedItem", userDefinedItem);
			}
			setResult(Activity.RESULT_OK, intent);
		}
		
		// Clears the shared map state so the next map screen does not start with stale events or
		// the old image.
		MapMatrixData.getInstance().setDeviceEvent(null);
		MapMatrixData.getInstance().setNetworkLossEvent(null);
		MapMatrixData.getInstance().setVideoLossEvent(null);
		MapMatrixData.getInstance().setMapImage(null);
		MapMatrixData.getInstance().stopEMap();
		// The handlers are stopped only while DataManager still exists.
		if(!DataManager.isInstanceNull())
		{
			mXmlHandler.stop();
			DataManager.getInstance().setSingleChannelSettingHashMapIsNull();
			msgXmlHandler.stop();
			
		}		
	}

	@Override
	public void onClick(View v) {
		// The first switch toggles the menu, and any other click closes it. The second switch then
		// runs the clicked action, so the menu is already gone before back finishes.
		switch (v.getId()) {
		case R.id.global_menu:
			if (!mGlobalMenuList.isShow()) {
				int ori = getResources().getConfiguration().orientation;
				// The menu is anchored to the title bar in portrait and to the menu button
				// otherwise.
				if (ori == Configuration.ORIENTATION_PORTRAIT) {
					mGlobalMenuList.show(titleFrame, false);
				} else {
					mGlobalMenuList.show(menu, false);
				}
			} else {
				mGlobalMenuList.dismiss();
			}
			break;
		default:
			mGlobalMenuList.dismiss();
			break;
		}

		switch (v.getId()) {

		case R.id.back:
			finish();
			break;
		case R.id.toolbar_tip:
			SharedPreferences sp = getSharedPreferences(getPackageName()
					+ " Preferences", MODE_PRIVATE);
			// 儲存點選
			sp.edit().putBoolean(orientation + ":isToolBarTipVisible", false)
			.apply();
			toolbarTip.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onItemClick(int id) {
		if (id == GlobalMenuFactory.Send_To_TV_Wall) {
			// The map and its id must be stored before the settings request starts.
			DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
			getIntent().putExtra("TVWallDeviceId", map.getId());
			getTvWallSettingXml();
		} else if (id == GlobalMenuFactory.Navigation_Menu) {
			final Intent intent = new Intent(MapLiveView.this, MapLiveView.class);
			String[] menuItem = new String[] {
					getResources().getString(R.string.SiteMenu_item_Str),
					getResources().getString(R.string.ViewSelectionMenu_Item_Str),
					getResources().getString(R.string.ChannelPreviewMenu_Item_Str), };
			singleDialog.showListDialog(R.string.ListMenuAlertDialogTitle,
					menuItem, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int itemWhich) {
					dialog.dismiss();
					// Items 0 and 1 close the same screens, except that item 1 keeps
					// ViewSelectionActivity. Item 2 closes only the map and detail screens.
					switch (itemWhich) {
					case 0:
						DialogFragmentManager.needChangePage = 1;
						AppManager
						.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						AppManager
						.finishActivity(ChannelPreviewActivity.class);
						AppManager
						.finishActivity(OverviewListMode.class);
						AppManager.finishActivity(ViewSelectionActivity.class);
						AppManager.finishActivity(SearchActivity.class);
						break;
					case 1:
						DialogFragmentManager.needChangePage = 2;
						AppManager
						.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						AppManager
						.finishActivity(ChannelPreviewActivity.class);
						AppManager
						.finishActivity(OverviewListMode.class);
						AppManager.finishActivity(SearchActivity.class);
						// ViewSelectionActivity is closed only when this screen was opened with
						// addViewSelect 1 and isViewSelect is false. In that case a new
						// MapLiveView is started with changeGoogleMapView -1.
						if (getIntent().getIntExtra("addViewSelect", 0) == 1) {
							SharedPreferences sharedPreferences = getSharedPreferences(
									getPackageName()
									+ " Preferences", Context.MODE_PRIVATE);
							if (!sharedPreferences.getBoolean(
									"isViewSelect", false)) {
								AppManager
								.finishActivity(ViewSelectionActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("changeGoogleMapView", -1);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
						break;
					case 2:
						AppManager
						.finishActivity(GoogleMapOnView.class);
						AppManager.finishActivity(MapLiveView.class);
						AppManager.finishActivity(DetailView.class);
						break;
					}
				}
			});
		}
	}
	
	public void getTvWallSettingXml() {
		showLoading();
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData sitesListData = DataManager.getInstance().getSitesListData();	
		UrlManager urlManager = UrlManager.getInstance();
		String url = urlManager.getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort);
		action.setCMSSourceParameter(	url,
				sitesListData.LoginAccount, sitesListData.LoginPassword,
				this);
		mXmlHandler.start(action);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// State is stashed in this activity's own intent so it can be restored when the screen
		// comes back.
		getIntent().putExtra("XmlHandler", mXmlHandler);
		getIntent().putExtra("MsgXmlHandler", msgXmlHandler);
		MapMatrixData.getInstance().setMatrix(matrix);
		// The center is half the view size, e.g. 1080 x 1920 gives (540, 960).
		MapMatrixData.getInstance().setViewCenter(viewWidth / 2, viewHeight / 2);
		// Each map is stored only when non-empty, so an empty map leaves any earlier stored value
		// in place.
		if (deviceEventList != null && deviceEventList.size() > 0)
			MapMatrixData.getInstance().setDeviceEvent(deviceEventList);
		if (networkLoss != null && networkLoss.size() > 0)
			MapMatrixData.getInstance().setNetworkLossEvent(networkLoss);
		if (videoLoss != null && videoLoss.size() > 0)
			MapMatrixData.getInstance().setVideoLossEvent(videoLoss);
		if(getNetworkDIO != null && getNetworkDIO.size() > 0)
			getIntent().putExtra("getNetworkDIO", getNetworkDIO);
		if(sourceNetworkLoss != null && sourceNetworkLoss.size() > 0)
			getIntent().putExtra("sourceNetworkLoss", sourceNetworkLoss);
		if(access != null && access.size() > 0)
			getIntent().putExtra("access", access);
		if(posEvent != null && posEvent.size() > 0)
			getIntent().putExtra("posEvent", posEvent);
		if(plateEvent != null && plateEvent.size() > 0)
			getIntent().putExtra("plateEvent", plateEvent);
		if(parkEventlist != null && parkEventlist.size() > 0)
			getIntent().putExtra("parkEventlist", parkEventlist);
		if(parkTimeOutEvent != null && parkTimeOutEvent.size() > 0)
			getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
		isThreadRunning = false;
		firstScale = false;
		// Cleared only after being handed to the intent above.
		if(getNetworkDIO != null)
			getNetworkDIO.clear();
		removeMessage();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		removeMessage();
	}
	
	public Bitmap getBitmapFromURL(String imageUrl) {
		try {
			// The map image is downloaded only while MapMatrixData holds none. It survives pause
			// and resume and is dropped only in onFinish.
			if(MapMatrixData.getInstance().getMapImage() == null)
			{
				HttpClient httpClient = BaseConnection.getHttpClient(5);
				HttpGet get = new HttpGet(imageUrl);
				HttpAuthenticate httpAuthenticate = new HttpAuthenticate(get, userName, userPassword, true);
				get = (HttpGet) httpAuthenticate.getAuthHeader();
				HttpResponse response = httpClient.execute(get);
				InputStream is = response.getEntity().getContent();
				byte[] b = readFully(is);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inInputShareable = true;
				options.inPurgeable = true;
				// Halve the decoded size once for every halving needed to get the data under 1 MB
				int sampleSize = 1;
				int imageLength = b.length;
				// The loop bumps sampleSize by one per halving, e.g. a 3 MB body goes 3 MB to 1.5
				// MB to 0.75 MB, so sampleSize is 3. BitmapFactory rounds inSampleSize down to a
				// power of two, so 3 decodes at 2.
				while(imageLength >= 1024*1024){
					imageLength /= 2;
					sampleSize ++;
				}
				options.inSampleSize = sampleSize;
				myBitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
				is.close();
				MapMatrixData.getInstance().setMapImage(myBitmap);
				return myBitmap;
			}else{
				return MapMatrixData.getInstance().getMapImage();
			}
		} catch (IllegalStateException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the whole body into memory in 8 KB chunks until end of stream, then closes the stream.
	 */
	private byte[] readFully(InputStream in) throws IOException {
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int count;
		while ((count = in.read(buffer)) != -1) {
			baos.write(buffer, 0, count);
		}
		in.close();
		return baos.toByteArray();
	}
	

}
