/*
 * Lists the site's user-defined items (views, sources, devices and related entries) taken from
 * DataManager, and turns a tap on one into a preview, a live or playback screen, or a TV wall
 * request. initShow builds the title bar, the global menu and the list, and runs either on first
 * launch or on restore. A pending notification can skip the list and open the all-camera preview
 * instead. A list tap goes from onItemClickListener to triggerListIntent, which loads device data
 * in the background and then opens a preview activity or, for other types, the action dialog in
 * onClick(Type, UserDefinedItem). A TV wall choice stores the device and stream ids in the host
 * activity's intent, fetches settings through mXmlHandler, and onFinished reads those extras back
 * and reports its outcome to MyHandler.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.CommonFragment;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.tvwall.TvWallIntentData;
import acti.com.tvwall.TvWallSettingPlace;
import acti.com.util.AsyTaskDelegate;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.NotificationMessage;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserDefinedItem;
import acti.mobile.client.channel.preview.ChannelPreviewActivity;
import acti.mobile.client.channel.preview.OverviewListMode;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.tvwallmapper.TvWallList;
import acti.tool.Adapter.ViewSelectionAdapter;
import acti.tool.DataSave.DataSave;
import acti.tool.EventMessage;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnItemClickListener;
import acti.tool.view.ClearableEditText;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;

public class ViewSelectionDialogFragment extends CommonFragment 
implements 
View.OnClickListener, 
OnItemClickListener,GlobalMenuListListener,
OnActionFinishedListener,ClearableEditTextListener,NotificationSendedListener
{
	/**
	 * Host activity, first set in onCreateView; many methods cast it to Activity to read or write
	 * extras on the host intent shared across this fragment's flows.
	 */
	private Context mContext;
	private RecyclerView mRecyclerView;
	/**
	 * Built in initShow with the no-argument constructor, so it delivers onFinished's messages on
	 * the looper of the thread that ran initShow.
	 */
	private MyHandler myHandler;
	/**
	 * Search result list; it is written to the saved state and is reset to a copy of the full list
	 * when the search text is cleared.
	 */
	private ArrayList<UserDefinedItem> searchViewList;
	private ViewSelectionAdapter mViewSelectionAdapter;
	private RelativeLayout viewSelectBackBtn_container;
	private ImageView viewSelectBackBtn,view_selection_search,view_selection_switch,view_selection_menu;
	private TextView title;
	private LinearLayout mainFrame;
	/**
	 * Full item list loaded by prepareData; it is shown through adjustView only when it is
	 * non-null and non-empty.
	 */
	private ArrayList<UserDefinedItem> userDefinedList = new ArrayList<UserDefinedItem>();
	/**
	 * Chosen in onResume, either from the host intent's "XmlHandler" extra or new, and stopped in
	 * onPause; getTvWallSettingXml depends on it being set.
	 */
	private XmlHandler mXmlHandler;
	/**
	 * Message codes sent to MyHandler; only getDataFall and CreateDialogFragment have cases there.
	 */
	private final int getDataSuccess = 0;
	private final int getDataFall = 1;
    /**
     * canActionLock guards canAction, which lets the map switch button open G_Map once; it is
     * cleared after opening and set back to true by initShow and onResume.
     */
    private Object canActionLock = new Object();
	/**
	 * isSearched marks that the list shows search results, so that clearing the search text
	 * restores the full list.
	 */
	private boolean canAction, isSearched = false;
	private String searchText;
	/**
	 * List position values read from the saved state under "vsListViewIndex" and
	 * "vsListViewLvtop".
	 */
	private int index,top;
	private LinearLayout allcameraSectionContainer;
	private GlobalMenuList mGlobalMenuList;
	
	/**
	 * Time in milliseconds of the last click that isFastDoubleClick accepted; 0 means no click has
	 * been accepted yet.
	 */
	private long lastClickTime = 0;	
	
	/**
	 * Height of one list row: 56 dp converted to pixels in initShow.
	 */
	private int One_Cell_Hight;
	
	private final int CANCEL_LOAGING = 1;
	/**
	 * Posted after TV wall settings load successfully; MyHandler only hides the loading indicator
	 * for it.
	 */
	private final int CreateDialogFragment = 2;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// mContext must be set here, because initShow passes it to createViewSelectionMenu before
		// it assigns mContext again.
		View v = inflater.inflate(R.layout.view_selection_layout, container, false);
		mContext = getActivity();	
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}

	@Override
	protected void onFirstTimeLaunched() {
		super.onFirstTimeLaunched();
		// Without a DataManager instance there is no site data to list, so the host activity is
		// closed instead of building the view.
		if(DataManager.isInstanceNull())
			getActivity().finish();
		else
			initShow();
	}
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// Restores the search state and list position, then rebuilds the view. Any
		// RuntimeException here, including one thrown inside initShow, restarts the app and closes
		// this activity.
		try {
            searchText = savedInstanceState.getString("SearchText","");
            isSearched = savedInstanceState.getBoolean("isSearched",false);
            index = savedInstanceState.getInt("vsListViewIndex", 0);
            top = savedInstanceState.getInt("vsListViewLvtop", 0);
            initShow();
        } catch (RuntimeException e) { 
            Log.e("ViewSelectionDialog", " JUtil.restartApp JUtil.restartApp JUtil.restartApp");
            JUtil.restartApp(mContext);
            getActivity().finish();
        }
	}
	
	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		// Saves the search flag and the current search result list, so a restore can bring back
		// the searched state.
		outState.putBoolean("isSearched",isSearched);
		outState.putSerializable("SearchViewList", searchViewList);
	}
		
    /**
     * Builds the menu first, because its item count decides how the menu button looks: hidden with
     * no items, and showing that item's icon when there is exactly one. prepareData runs only
     * after the RecyclerView has its layout manager, since adjustView attaches the adapter to it.
     */
    private void initShow(){
    	mGlobalMenuList = GlobalMenuFactory.getInstance()
    			.createViewSelectionMenu(mContext, this);
		mContext = getActivity();			
		viewSelectBackBtn_container = (RelativeLayout) findViewById(R.id.title_frame);
		viewSelectBackBtn = (ImageView) findViewById(R.id.back);
		// Stays disabled until onResume calls setButtonEnable(true).
		viewSelectBackBtn.setEnabled(false);
		view_selection_search = (ImageView) findViewById(R.id.channel_preview_search);
		view_selection_switch = (ImageView) findViewById(R.id.channel_preview_switch);
		view_selection_menu = (ImageView) findViewById(R.id.global_menu);
		if(mGlobalMenuList.getData() == null 
				|| mGlobalMenuList.getData().size() == 0) {
			view_selection_menu.setVisibility(View.GONE);
		}else if(mGlobalMenuList.getData().size() == 1){
			view_selection_menu.setBackgroundResource(mGlobalMenuList.getData().get(0).icon);
		}
		title = (TextView) findViewById(R.id.title);
		title.setText(DataManager.getInstance().getSitesListData().name);
		canAction = true;
		mRecyclerView = (RecyclerView) findViewById(R.id.vs_recyclerview);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(
				mContext, DividerItemDecoration.VERTICAL); 
		itemDecoration.setDrawable(getResources()
				.getDrawable(R.drawable.new_phone_zero_divider_horizontal_gray));
		mRecyclerView.addItemDecoration(itemDecoration);
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mContext, 
				LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		
		myHandler = new MyHandler();
		viewSelectBackBtn.setOnClickListener(this);
		view_selection_search.setOnClickListener(this);
		view_selection_switch.setOnClickListener(this);
        view_selection_menu.setOnClickListener(this);
		// Converts 56 dp to pixels for the current screen density.
		One_Cell_Hight = JUtil.dip2px(mContext, 56);
		prepareData();
		
		// Casts the host to JActivity and resets its Google Map change flag to 0 when it is set.
		JActivity jActivity = (JActivity)getActivity();
		if(jActivity.getChangeGoogleMap() != 0){
			jActivity.setChangeGoogleMap(0);
		}
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Closes the menu popup, if one was built, before the configuration change is passed on.
    	if(mGlobalMenuList!=null)
    		mGlobalMenuList.dismiss();
    	super.onConfigurationChanged(newConfig);
    }

    /**
     * Fills the list, then deals with a pending notification. If it is a system notification, if
     * no device data is loaded, or if a ChannelPreviewActivity is already open, it stops the
     * ActivityDispatcher service; otherwise it opens the all-camera preview.
     */
    private void prepareData(){
    	userDefinedList = DataManager.getInstance().getExtandUserDefinedList(mContext);
    	if(userDefinedList!=null && userDefinedList.size()>0){
    		adjustView(userDefinedList);
    	}
    	if(DataManager.getInstance().getNotification()){
    		NotificationMessage msg =  DataManager.getInstance().getNotificationMsg();
    		// Example: with device data loaded, no preview open, and a channelType that contains
    		// "SystemNotification", the service is stopped and no toast is shown.
    		if(msg.channelType.contains("SystemNotification") ||
    				!DataManager.getInstance().hasDeviceData() 
    				|| AppManager.hasActivity(ChannelPreviewActivity.class))
    		{
    			// The "not found" toast appears only when device data is missing and the
    			// notification is not a system notification.
    			if(!DataManager.getInstance().hasDeviceData() 
	    				&& !msg.channelType.contains("SystemNotification"))
    					showToastShort(getString(R.string.not_found));
    			Intent mIntent = new Intent(mContext, ActivityDispatcher.class);	 
	 			getActivity().stopService(mIntent);
    		}else{
    			triggerAllCameraIntent();
    		}		
    	}
    }

    /**
     * Does nothing when userDefinedList is null; otherwise it starts searchViewList afresh and
     * shows it through adjustView.
     */
    private void perFormSearch(){
    	if(userDefinedList!=null){
    		searchViewList = new ArrayList<UserDefinedItem>();   
    		
    		for(int i=0;i<userDefinedList.size();i++){
    			String name = userDefinedList.get(i).getName();
    			if(userDefinedList.get(i).getType() == DataManager.Type.Source){
    				String strName = userDefinedList.get(i).getId()+" "+name;
    			}
    		}
    		adjustView(searchViewList); 
    	}
    }

	/**
	 * Replaces the adapter instead of updating it in place, and registers this fragment as the
	 * click listener so that row taps reach onItemClickListener.
	 */
	private void adjustView(ArrayList<UserDefinedItem> itemList){
		mViewSelectionAdapter = new ViewSelectionAdapter(mContext, itemList);
		mViewSelectionAdapter.setOnItemClickListener(this);
		
		mRecyclerView.setAdapter(mViewSelectionAdapter);
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Takes the shared XmlHandler from the host intent when there is one, shows loading while
		// that handler is still running, and points its results here. It also re-enables the back
		// button and canAction, and registers with NotificationHandler.
		adjustTitle();
		if(((Activity) mContext).getIntent().getSerializableExtra("XmlHandler") == null)
			mXmlHandler = new XmlHandler();
		else
			mXmlHandler = (XmlHandler)((Activity) mContext).getIntent()
				.getSerializableExtra("XmlHandler");
		this.setLoadingEnable(mXmlHandler.isRunning());
		mXmlHandler.setListener(this);		
		setButtonEnable(true);
		canAction = true;
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
	}	
		
	@Override
	public void onPause() {
		super.onPause();
		// Stops any pending XML request so that no result arrives while the fragment is paused.
		if(mXmlHandler != null)
			mXmlHandler.stop();
		// Assumes that initShow has already built mGlobalMenuList.
		mGlobalMenuList.dismiss();
	}
		
	private void adjustTitle(){
		if(DataManager.getInstance()
				.getProductInfo() != null)
			if(DataManager.getInstance()
					.getProductInfo().getProduct() != null)
				switch(DataManager.getInstance()
						.getProductInfo().getProduct()){
				case NVR:
					break;
				case ENR:
					break;
				case CMS:
					break;
				case ERCServer:
					break;
				}
	}

	/**
	 * Ignores a click that comes within one second of the last accepted one. Any button other than
	 * the menu closes the menu popup first.
	 */
	@Override
	public void onClick(View v) {
        int id = v.getId();
		if (isFastDoubleClick())
			return;
		if(id != R.id.global_menu)
			mGlobalMenuList.dismiss();
		if(id == R.id.back){
			// Back stops the EventMessage service, if there is one, and then finishes the host
			// activity.
			if(EventMessage.getInstance()!=null)
 				EventMessage.getInstance().stopService();
			((JActivity) getActivity()).finish();
		}else if(id == R.id.channel_preview_search){
			Intent mIntent = new Intent(mContext, SearchActivity.class);
			startActivity(mIntent);
		}else if(id == R.id.channel_preview_switch){
			// Only one map launch is allowed until the next onResume, because canAction is checked
			// and cleared under the lock.
			synchronized(canActionLock) {
				if(canAction){				
					SingleDialog sd = new SingleDialog(mContext);
					// The preferences file is named after the package, followed by " Preferences".
					SharedPreferences sharedPreferences = 
							mContext.getSharedPreferences(
									getActivity().getPackageName() + " Preferences",
									Context.MODE_PRIVATE);
					if(!sharedPreferences.getString("searchAutoComplete", "").equals(""))
						sharedPreferences.edit().remove("searchAutoComplete").commit();
					// The four marker entries are removed together, but only when a marker title
					// is stored.
					if(!sharedPreferences.getString("searchMarkerTitle", "").equals("")){
						sharedPreferences.edit().remove("searchMarkerTitle").commit();
						sharedPreferences.edit().remove("searchMarkerLat").commit();
						sharedPreferences.edit().remove("searchMarkerLng").commit();
						sharedPreferences.edit().remove("searchMarkerType").commit();
					}
					Bundle data = new Bundle();
					// Opens G_Map with changeGoogleMapView set to 2.
					data.putInt("changeGoogleMapView", 2);
					Intent mIntent = new Intent(mContext, G_Map.class);
					mIntent.putExtras(data);					
					startActivity(mIntent);
					canAction = false;
				}
			}
		}else if(id == R.id.global_menu){
			// With a single menu item the button already shows that item's icon, so a tap runs the
			// item directly instead of opening the popup.
			if(mGlobalMenuList.getData().size()==1){
				this.onItemClick(mGlobalMenuList.getData().get(0).itemId);
			}else{
				// Toggles the popup, anchored to the title bar frame.
				if(!mGlobalMenuList.isShow())
				mGlobalMenuList.show(
						viewSelectBackBtn_container,
						true
				);
				else	mGlobalMenuList.dismiss();
			}
		}
	}
	
	/**
	 * Example: if the last accepted click was at 10,000 ms, a click at 10,600 ms gives 600 < 1000,
	 * so it returns true and lastClickTime stays 10,000. A click at 11,000 ms gives 1000, which is
	 * not below 1000, so it is accepted. Because the window counts from the last accepted click,
	 * rapid taps do not extend it.
	 */
	public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis(); 
        if ( time - lastClickTime < 1000 && lastClickTime != 0) {   
            return true;   
        }   
        lastClickTime = time;
       return false;   
    } 

	/**
	 * Loads the device list for Type.All in the background. It then opens ChannelPreviewActivity
	 * with a built item of type All, id "0" and view type "Public", named with the all-camera
	 * string.
	 */
	private void triggerAllCameraIntent(){
		new AsyTaskDelegate(new AsyTaskDelegate.AsyTaskListener(){
        @Override
        public void preExcutes() { 
            
        }
        
        @Override
        public void doInBackgrounds() {
        	DataManager.getInstance().setDevicesList(DataManager.Type.All,null);
        }
        
        @Override
        public void onPostExecutes() {
        	Intent mIntent = new Intent(mContext, ChannelPreviewActivity.class);
    		// Clears the pager switch mode so that the preview opens in its default mode.
    		DataSave.getInstance(mContext).setChannelPreviewPagerSwitchMode("");					
    		UserDefinedItem selectedObject = new UserDefinedItem();
    		selectedObject.setType(DataManager.Type.All);
    		selectedObject.setId("0");
    		selectedObject.setName(

    				ViewSelectionDialogFragment.this.getString(R.string.AllcameraSectionStr));
    		selectedObject.setViewType("Public");
    		mIntent.putExtra("UserDefinedItem", selectedObject);
    		mIntent.putExtra("Title", 

    				ViewSelectionDialogFragment.this.getString(R.string.AllcameraSectionStr));
    		startActivityForResult(mIntent, 0);
        }
    }).execute();
	}

	/**
	 * Ignores taps while a ChannelPreviewActivity exists, so a second preview is not stacked on
	 * top. Only UserDefinedItem data is handled.
	 */
	@Override
	public void onItemClickListener(Object data, int extra) {
		if(AppManager.hasActivity(ChannelPreviewActivity.class))
			return;
		if (data instanceof UserDefinedItem){
			UserDefinedItem selectedObject = (UserDefinedItem) data;
			// All, Source and View open a preview, so the back button is disabled until onResume
			// enables it again.
			if(selectedObject.getType() == DataManager.Type.All || 
					selectedObject.getType() == DataManager.Type.Source || 
					selectedObject.getType() == DataManager.Type.View)
				this.setButtonEnable(false);
			triggerListIntent(selectedObject,extra);
			
	        mGlobalMenuList.dismiss();
		}
	}

	private void setButtonEnable(boolean enable){
		viewSelectBackBtn.setEnabled(enable);
	}
    
	/**
	 * Shows loading, fills the device list for the item in the background, then hides loading and
	 * opens the matching screen. OverviewListMode is used for YVR products; otherwise it is
	 * ChannelPreviewActivity.
	 */
	private void triggerListIntent(final UserDefinedItem item,int position){
		new AsyTaskDelegate(new AsyTaskDelegate.AsyTaskListener(){
            @Override
            public void preExcutes() { 
            	showLoading();
            }
            
            @Override
            public void doInBackgrounds() {
        		// These four types need the parent id as well; this assumes that their element is
        		// an Item with a parent.
        		if(item.getType() == DataManager.Type.DI || 
        				item.getType() == DataManager.Type.DO ||
        				item.getType() == DataManager.Type.Reader ||
        				item.getType() == DataManager.Type.PlateCamera)
        			DataManager.getInstance().setDevicesList(
        					item.getType(),
        					((Item)item.getElement()).getParent().getId(),
							item.getId()
        			);
        		else		        			
        			DataManager.getInstance().setDevicesList(item.getType(),item.getId());
            }
            
            @Override
            public void onPostExecutes() {
            	// Clears any single-channel settings list in DataManager before a screen is
            	// opened.
            	DataManager.getInstance().setSingleChannelSettingList(null);
        		cancelLoading();
        			DataSave.getInstance(mContext).setChannelPreviewPagerSwitchMode("");
        				Intent mIntent = new Intent(mContext, ChannelPreviewActivity.class);
        				if(DataManager.getInstance().
        						getProductInfo().isYVR()) mIntent = new Intent(mContext, OverviewListMode.class);
        				mIntent.putExtra("Title", item.getName());
        		        mIntent.putExtra("UserDefinedItem", item);
        		        if(item.getType() == DataManager.Type.All)
        		        startActivityForResult(mIntent, 0);
        		        else if(item.getType() == DataManager.Type.View){
        		        	mIntent.putExtra("ViewId", item.getId());
        		        	startActivityForResult(mIntent, 0);
        		        }else if(item.getType() == DataManager.Type.Source){	 
        		        	mIntent.putExtra("Title", item.getId() + " " +item.getName());
        		        	mIntent.putExtra("SourceId", item.getId());
        		        	startActivityForResult(mIntent, 0);
        		        }else{		        			
        		        	onClick(item.getType(), item);
        		        }
            }
        }).execute();
	}

    /**
     * Builds two parallel lists, where enables.get(i) says whether labels.get(i) can be chosen.
     * The entries are Live and Playback, plus Send to TV wall on CMS servers that have a TV wall
     * list. The listener matches the chosen label text, not its position. Types with no branch
     * here show no dialog.
     */
    public void onClick(final DataManager.Type type,final UserDefinedItem userItem){
		final SingleDialog sd = new SingleDialog(mContext);
		mGlobalMenuList.dismiss();
		final ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<Boolean> enables = new ArrayList<Boolean>();
		if(type == DataManager.Type.Device){
			final Device device = (Device)userItem.getElement();
			labels.add(
			mContext.getResources().getString(
					R.string.ListAlertDialogLiveItemStr));
			enables.add(device.getDevicePermission().getLive());
		    labels.add(mContext.getResources().getString(
						R.string.playback));
		    // ERCServer products allow playback whatever the device's playback permission is.
		    if(device.getDevicePermission().getPlayback() || DataManager.getInstance()
		    		.getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer)
		    	enables.add(true);
		    else
		    	enables.add(false);
		    if(DataManager.getInstance()
		    		.getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
		    	if(JUtil.hasTvWallList()){
		    		labels.add(mContext.getResources().getString(
							R.string.send_to_tv_wall));
		    		enables.add(
		    				JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
		    	}
		    // On BKS products the dialog is skipped and playback opens at once.
		    if(DataManager.getInstance()
		    		.getProductInfo().getProduct() == ProductInfo.ServerType.BKS){
		    	this.showLoading();
		    	this.goToLiveView(DetailView.Mode.Playback.ordinal());
		    }else
			sd.showListDialog(
		    		R.string.ListAlertDialogTitle, 
	           			labels.toArray(new String[]{}),
	           			enables,
						 new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	// Acts only on a choice index that falls inside the label list.
				            	if(which>=0 && which<labels.size()){
				            		String selectedText = labels.get(which);
				            		if(selectedText.equals(mContext.getResources().getString(
				            				R.string.ListAlertDialogLiveItemStr))){
				            			ViewSelectionDialogFragment.this.showLoading();
				            			goToLiveView(DetailView.Mode.Live.ordinal());
				            		}else if(selectedText.equals(mContext.getResources().getString(
				            				R.string.playback))){
				            			ViewSelectionDialogFragment.this.showLoading();
				            			goToLiveView(DetailView.Mode.Playback.ordinal());
				            		}else if(selectedText.equals(mContext.getResources().getString(
				            				R.string.send_to_tv_wall))){	
				        				// Sends the device to the TV wall in Camera mode. The
				        				// device id and its default live stream are put on the
				        				// host intent, where onFinished reads them once the
				        				// settings request completes.
				        				DataManager.getInstance().setTVWallData(
				        						device, 
				        						DisplayMode.Camera);
				            			((Activity) mContext).getIntent()
				            			.putExtra("TVWallDeviceId", device.getId());
				            			((Activity) mContext).getIntent()
				            			.putExtra("StreamId", device.getDefaultLive());
				        				getTvWallSettingXml();
				            		}
				            	}
				            }
		          		}
			);
		}else if(type == DataManager.Type.Door || type == DataManager.Type.NetworkDIO || type == DataManager.Type.LicensePlate){
			final ExtendedDevice ed = (ExtendedDevice)userItem.getElement();		
			// Only these four extended device types get a dialog; any other leaves the tap without
			// effect.
			if(ed.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO || ed.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park || ed.getExtendedDeviceType()== ExtendedDevice.ExtendedDeviceType.Door || ed.getExtendedDeviceType()== ExtendedDevice.ExtendedDeviceType.LicensePlate){
				labels.add(
						mContext.getResources().getString(
								R.string.ListAlertDialogLiveItemStr));
				enables.add(ed.getExtendedDevicePermission().Live);
				labels.add(mContext.getResources().getString(
						R.string.playback));
				enables.add(ed.getExtendedDevicePermission().Playback);
				if(DataManager.getInstance()
			    		.getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			    	if(JUtil.hasTvWallList()){
			    		labels.add(mContext.getResources().getString(
								R.string.send_to_tv_wall));
			    		enables.add(
			    				JUtil.hasTvWallPermission() && ed.getExtendedDevicePermission().Live);
			    	}
				sd.showListDialog(
						R.string.ListAlertDialogTitle, 
			   			labels.toArray(new String[]{}),
			   			enables,
						new DialogInterface.OnClickListener() {
						@Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				            if(which>=0 && which<labels.size()){
				            	String selectedText = labels.get(which);
				            	if(selectedText.equals(mContext.getResources().getString(
				            			R.string.ListAlertDialogLiveItemStr))){
				            		goToLiveView(DetailView.Mode.Live.ordinal());
				            	}else if(selectedText.equals(mContext.getResources().getString(
				            			R.string.playback))){
				            		goToLiveView(DetailView.Mode.Playback.ordinal());
				            	}else if(selectedText.equals(mContext.getResources().getString(
				            			R.string.send_to_tv_wall))){	
			            			// Map mode becomes Event. Camera stays only if the first
			            			// linked device exists in DataManager; otherwise it becomes
			            			// Event. Example: Camera with an empty linked list gives Event
			            			// and a null StreamId.
			            			String StreamId = null;
			            			DisplayMode defaultDisplayMode = ed.getDefaultDisplayMode();
			            			if(defaultDisplayMode == DisplayMode.Map)
			            				defaultDisplayMode = DisplayMode.Event;
			            			else if(defaultDisplayMode == DisplayMode.Camera){
			            				if(ed.getLinkedDevices() == null 
			            						|| ed.getLinkedDevices().size() == 0 
			            						|| DataManager.getInstance()
			            						.getDevice(
			            								ed.getLinkedDevices().get(0).id) == null)
			            					defaultDisplayMode = DisplayMode.Event;
			            			}
			            			// A stream id is taken only in Camera mode, from the first
			            			// linked device's default live stream.
			            			if(defaultDisplayMode == DisplayMode.Camera)
				            			StreamId = DataManager.getInstance()
				            					.getDevice(
				            							ed.getLinkedDevices().get(0).id)
				            							.getDefaultLive();
				        			DataManager.getInstance().setTVWallData(
				        					ed, 
				        					defaultDisplayMode);
				            		((Activity) mContext).getIntent()
				            		.putExtra("TVWallDeviceId", ed.getId());
				            		((Activity) mContext).getIntent()
				            		.putExtra("StreamId", StreamId);
				        			getTvWallSettingXml();
				            	}
				            }
				      }});
			}
		}else if(type == DataManager.Type.DI || 
				type == DataManager.Type.DO ||
				type == DataManager.Type.Reader || 
				type == DataManager.Type.PlateCamera){
			final Item item = (Item)userItem.getElement();
			// PlateCamera is accepted whatever its item type; the permissions for all these
			// entries come from the item's parent extended device.
			if(item.getItemType() == Item.ItemType.DI || 
					item.getItemType() == Item.ItemType.DO
					|| item.getItemType() == Item.ItemType.Station
					|| item.getItemType() == Item.ItemType.Reader || 
					type == DataManager.Type.PlateCamera){
				labels.add(
						mContext.getResources().getString(
								R.string.ListAlertDialogLiveItemStr));
				enables.add(item.getParent().getExtendedDevicePermission().Live);
				labels.add(mContext.getResources().getString(
						R.string.playback));
				enables.add(item.getParent().getExtendedDevicePermission().Playback);
				if(DataManager.getInstance()
			    		.getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			    	if(JUtil.hasTvWallList()){
			    		labels.add(mContext.getResources().getString(
								R.string.send_to_tv_wall));
			    		boolean tvWallEnabled = JUtil.hasTvWallPermission()
			    				&& item.getParent().getExtendedDevicePermission().Live;
	        			// Works out the display mode here as well, so that the TV wall entry's
	        			// enabled state matches the mode the listener will send.
	        			DisplayMode defaultDisplayMode = item.getDefaultDisplayMode();
	        			if(defaultDisplayMode == DisplayMode.Map)
	        				defaultDisplayMode = DisplayMode.Event;
	        			else if(defaultDisplayMode == DisplayMode.Camera){
	        				if(item.getLinkedDevices() == null 
	        						|| item.getLinkedDevices().size() == 0 
	        						|| DataManager.getInstance()
	        						.getDevice(
	        								item.getLinkedDevices().get(0).id) == null)
	        					defaultDisplayMode = DisplayMode.Event;
	        			}
			    		// In Camera mode the TV wall entry also needs Live permission on the
			    		// linked camera.
			    		if(defaultDisplayMode == DisplayMode.Camera)
			    			tvWallEnabled = tvWallEnabled && DataManager.getInstance().getDevice(
	            					item.getLinkedDevices().get(0).id).getDevicePermission().getLive();
			    		enables.add(tvWallEnabled);
			    	}
				sd.showListDialog(
						R.string.ListAlertDialogTitle, 
			   			labels.toArray(new String[]{}),
			   			enables,
						new DialogInterface.OnClickListener() {
						@Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				            if(which>=0 && which<labels.size()){
				            	String selectedText = labels.get(which);
				            	if(selectedText.equals(mContext.getResources().getString(
				            			R.string.ListAlertDialogLiveItemStr))){
				            		goToLiveView(DetailView.Mode.Live.ordinal());
				            	}else if(selectedText.equals(mContext.getResources().getString(
				            			R.string.playback))){
				            		goToLiveView(DetailView.Mode.Playback.ordinal());
				            	}else if(selectedText.equals(mContext.getResources().getString(
				            			R.string.send_to_tv_wall))){	
			            			String StreamId = null;
			            			DisplayMode defaultDisplayMode = item.getDefaultDisplayMode();
			            			if(defaultDisplayMode == DisplayMode.Map)
			            				defaultDisplayMode = DisplayMode.Event;
			            			else if(defaultDisplayMode == DisplayMode.Camera){
			            				if(item.getLinkedDevices() == null 
			            						|| item.getLinkedDevices().size() == 0 
			            						|| DataManager.getInstance()
			            						.getDevice(
			            								item.getLinkedDevices().get(0).id) == null)
			            					defaultDisplayMode = DisplayMode.Event;
			            			}
			            			if(defaultDisplayMode == DisplayMode.Camera)
				            			StreamId = DataManager.getInstance()
				            					.getDevice(
				            							item.getLinkedDevices().get(0).id)
				            							.getDefaultLive();
				        			DataManager.getInstance().setTVWallData(
				        					item, 
				        					defaultDisplayMode);
				            		((Activity) mContext).getIntent()
				            		.putExtra("TVWallDeviceId", item.getId());
				            		((Activity) mContext).getIntent()
				            		.putExtra("StreamId", StreamId);
				        			getTvWallSettingXml();
				            	}
				            }
				    }});
			}
		}else if(type == DataManager.Type.POS){
			// POS entries use the POS's own Live and Playback permissions, and resolve the TV wall
			// mode the same way as the item branch.
			final POS pos = (POS)userItem.getElement();
			labels.add(
					mContext.getResources().getString(
							R.string.ListAlertDialogLiveItemStr));
			enables.add(pos.getPOSPermission().Live);
			labels.add(mContext.getResources().getString(
					R.string.playback));
			enables.add(pos.getPOSPermission().Playback);
			if(DataManager.getInstance()
		    		.getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
		    	if(JUtil.hasTvWallList()){
		    		labels.add(mContext.getResources().getString(
							R.string.send_to_tv_wall));
		    		boolean tvWallEnabled = JUtil.hasTvWallPermission()
		    				&& pos.getPOSPermission().Live;
        			DisplayMode defaultDisplayMode = pos.getDefaultDisplayMode();
        			if(defaultDisplayMode == DisplayMode.Map)
        				defaultDisplayMode = DisplayMode.Event;
        			else if(defaultDisplayMode == DisplayMode.Camera){
        				if(pos.getLinkedDevices() == null 
        						|| pos.getLinkedDevices().size() == 0 
        						|| DataManager.getInstance()
        						.getDevice(
        								pos.getLinkedDevices().get(0).id) == null)
        					defaultDisplayMode = DisplayMode.Event;
        			}
		    		// In Camera mode the linked camera's Live permission is also required to
		    		// enable the TV wall entry.
		    		if(defaultDisplayMode == DisplayMode.Camera)
		    			tvWallEnabled = tvWallEnabled && DataManager.getInstance().getDevice(
            					pos.getLinkedDevices().get(0).id).getDevicePermission().getLive();
		    		enables.add(tvWallEnabled);
		    	}
			sd.showListDialog(
					R.string.ListAlertDialogTitle, 
		   			labels.toArray(new String[]{}),
		   			enables,
					new DialogInterface.OnClickListener() {
					@Override
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();
			            if(which>=0 && which<labels.size()){
			            	String selectedText = labels.get(which);
			            	if(selectedText.equals(mContext.getResources().getString(
			            			R.string.ListAlertDialogLiveItemStr))){
			            		goToLiveView(DetailView.Mode.Live.ordinal());
			            	}else if(selectedText.equals(mContext.getResources().getString(
			            			R.string.playback))){
			            		goToLiveView(DetailView.Mode.Playback.ordinal());
			            	}else if(selectedText.equals(mContext.getResources().getString(
			            			R.string.send_to_tv_wall))){	
			        			String StreamId = null;
			        			DisplayMode defaultDisplayMode = pos.getDefaultDisplayMode();
	        					if(defaultDisplayMode == DisplayMode.Map)
	        						defaultDisplayMode = DisplayMode.Event;
	        					else if(defaultDisplayMode == DisplayMode.Camera){
	        						if(pos.getLinkedDevices() == null 
	        								|| pos.getLinkedDevices().size() == 0 
	        								|| DataManager.getInstance()
	        								.getDevice(
	        										pos.getLinkedDevices().get(0).id) == null)
	        							defaultDisplayMode = DisplayMode.Event;
	        					}
			        			if(defaultDisplayMode == DisplayMode.Camera)
				        			StreamId = DataManager.getInstance()
				        					.getDevice(
				        							pos.getLinkedDevices().get(0).id)
				        							.getDefaultLive();
			        			DataManager.getInstance().setTVWallData(
			        					pos, 
			        					defaultDisplayMode);
			            		((Activity) mContext).getIntent()
			            		.putExtra("TVWallDeviceId", pos.getId());
			            		((Activity) mContext).getIntent()
			            		.putExtra("StreamId", StreamId);
			        			getTvWallSettingXml();
			            	}
			            }
			    }});
		}
    }

	/**
	 * The Map entry does nothing here. Push_Video reads the registration value from the source
	 * named by the host intent's SourceId, or from the site when there is no SourceId.
	 */
	@Override
	public void onItemClick(int id) {
		if(id == GlobalMenuFactory.Map){
		}else if(id == GlobalMenuFactory.Push_Video){
			String sourceId = this.getActivity().getIntent().getStringExtra("SourceId");
			int regVersion = sourceId == null 
					? DataManager.getInstance().getSitesListData().isPushVideoRegistration
					: DataManager.getInstance().getSource(sourceId).isPushVideoRegistration;
			// PushVideo opens only at registration value 2 or higher; a value of 1, for example,
			// does nothing.
			if(regVersion >= 2){
				Intent mIntent = new Intent(mContext, PushVideo.class);
				mIntent.putExtra("SourceId", sourceId);
				startActivity(mIntent);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText et) {
		
	}

	/**
	 * When a search is active and the text is cleared, it shows the full list again and copies it
	 * into searchViewList. If the full list is empty, the search state stays as it is.
	 */
	@Override
	public void afterTextChanged(Editable s, ClearableEditText et) {
		if(isSearched && s.length()==0){
			if(userDefinedList!=null && userDefinedList.size()>0){
				adjustView(userDefinedList);
	    		searchViewList = new ArrayList<UserDefinedItem>(userDefinedList);
	    		isSearched = false;	
	    	}
		}
	}

	/**
	 * The mode is a DetailView.Mode ordinal passed as "Mode Index". ViewId and SourceId are copied
	 * from the host intent, and addViewSelect is set when the host intent has a titleName. The
	 * host intent must have extras.
	 */
	private void goToLiveView(int mode){
		Intent mIntent = new Intent(mContext, DetailView.class);
		mIntent.putExtra("Mode Index", mode);
		mIntent.putExtra("noOverView",true);
		mIntent.putExtra("ViewId", ((Activity) mContext).getIntent()
				.getStringExtra("ViewId"));
		mIntent.putExtra("SourceId", ((Activity) mContext).getIntent()
				.getStringExtra("SourceId"));
		if (((Activity) mContext).getIntent().getExtras().getString("titleName")!=null) {
			mIntent.putExtra("addViewSelect",1);
		}
		((Activity) mContext).startActivityForResult(mIntent, 2);
	}

	/**
	 * Shows loading and asks for the TV wall settings. The URL is built from the site's login host
	 * and port, with the login account and password, and the result comes back in onFinished.
	 */
	public void getTvWallSettingXml(){
		this.setLoadingEnable(true);
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData sld = DataManager.getInstance().getSitesListData();
		action.setParameter(
				UrlManager.getInstance().getTVWallSettingUrl(sld.LoginHost, sld.LoginPort), 
				sld.LoginAccount,
				sld.LoginPassword,
				(OnActionFinishedListener)this
		);
		mXmlHandler.start(action);			
	}

	/**
	 * Handles only TVWallSetting results. On success it builds TvWallIntentData from the ids
	 * stored on the host intent, hides loading through MyHandler and opens TvWallList. On failure
	 * it posts getDataFall so that an error is shown.
	 */
	@Override
	public void onFinished(XmlHandler.XmlType type,boolean result,Object data) {
		if(type == XmlHandler.XmlType.TVWallSetting){
			Message msg = new Message();
			if(result){
				TvWallIntentData intentData = new TvWallIntentData();
				intentData.fromActivity = TvWallSettingPlace.OverView;
				intentData.deviceIdInCMS = ((Activity) mContext).getIntent().getStringExtra("TVWallDeviceId");
				intentData.streamId = ((Activity) mContext).getIntent().getStringExtra("StreamId");
				intentData.hasDisplayMode = true;
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("TVWall Data", intentData);
				msg.what = CreateDialogFragment;
				msg.setData(mBundle);
				myHandler.sendMessage(msg);
				Intent mIntent = new Intent(getActivity(), TvWallList.class);
				mIntent.putExtra("TVWall Data", intentData);			
				startActivityForResult(mIntent, 0);
			}else{
				msg.what = getDataFall;
				myHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Maps a flag onto the loading indicator: true shows it and false hides it.
	 */
	private void setLoadingEnable(boolean enable){
		if(!enable)
			cancelLoading();
		else
			showLoading();
	}
	
	/**
	 * On back key-down it returns to the main client fragment with the previous-page animation,
	 * but only if that fragment is registered.
	 */
	@Override
	protected void OnKeyBackistener(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			DialogFragmentManager fMgr = DialogFragmentManager.getInstance();
			if (fMgr.getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null) {
				fMgr.changeFragment(DialogFragmentManager.FragmentType.MainMoblieClient, 
						DialogFragmentManager.Animator.PREVIOUS, null);
			}
		}
	}
	
	/**
	 * Stops the EventMessage service, when there is an instance.
	 */
	public void onBackPressed() {
		if(EventMessage.getInstance()!=null)
			EventMessage.getInstance().stopService();
	}

	/**
	 * Runs the UI updates for TV wall results on the handler's looper: a failure hides loading and
	 * shows an error, and success only hides loading.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case getDataFall:
					setLoadingEnable(false);	
					showErrorMessage(
							getString(R.string.loginFailErrorTitle), 
							getResources().getString(
									R.string.unable_to_retrieve_tv_wall_list), null);
					break;
				case CreateDialogFragment:
					setLoadingEnable(false);	
					break;
			}
		}
		
		public void stop(){
		}

	}
	
	/**
	 * Notification send callbacks; this fragment does nothing with alarm or notify results.
	 */
	@Override
	public void onAlarmSuccess() {
		
	}
	
	@Override
	public void onNotifySuccess() {
		
	}
	
	@Override
	public void onAlarmFail() {
		
	}
	
	@Override
	public void onNotifyFail() {
		
	}
}
