/*
 * Runs the chain of device queries that checks a camera or video server, either as the first login
 * to a site (bIsLogin true) or as a re-check of a known device identified by strDeviceId. Setters
 * supply the host, port, credentials and channel. start() then sends the system-info request
 * through the shared XmlHandler, and each later request is started from onFinished when the one
 * before it completes. The login path also fetches location, disk state and pan/tilt speed,
 * storing them in sitesListData and DataManager device "0". Outcomes are mostly reported through
 * callBackWithMessage or actionCallbackSuccess, which post to the UI Handler and route to the
 * DeviceConnectedListener or the BaseView.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Device.StreamMode;
import acti.data.struct.ProductInfo;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SitesListData;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.BaseView;
import acti.xml.action.CamSystemInfoAction;
import acti.xml.action.DeviceDIOPortBindingAction;
import acti.xml.action.DeviceDIOPortConfigAction;
import acti.xml.action.DeviceDiskStateAction;
import acti.xml.action.DeviceLocationAction;
import acti.xml.action.DeviceMotionConfigAction;
import acti.xml.action.DeviceMoveMaxSpeedAction;
import acti.xml.action.DevicePlaybackTestAction;
import acti.xml.action.DevicePortAction;
import acti.xml.action.DevicePresetGetAction;
import acti.xml.action.DevicePresetTourAction;
import acti.xml.action.DeviceSystemInfoAction;
import acti.xml.action.OBJMotionConfigAction;
import acti.xml.action.OBJMotionExcludeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.util.HashMap;

//負責Device狀態確認


public class DeviceConnectionHandler implements OnActionFinishedListener
{
	/**
	 * Used only to look up string resources for messages and for comparing message texts.
	 */
	private Context mContext = null;
	/**
	 * Every step of the chain is started through this one handler, and stop() and isRunning()
	 * delegate to it.
	 */
	private XmlHandler mXmlHandler = new XmlHandler();
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * this object. Construct this object on the UI thread so the posted callbacks can touch views.
	 */
	private Handler mUI_Handler = new Handler();
	/**
	 * Null selects the single-camera URLs, and a value selects the video-server channel URLs.
	 * onFinished rewrites it to the selected video-server channel, the stored device's channel, or
	 * "1" for multi-stream encoders, and counts it upward in the motion-config loop.
	 */
	private String strChannel;
	private String strIP;
	private String strPort;
	private String strAccount;
	private String strPassword;
	private String strDeviceId;	//外部Device ID
	private boolean bIsLogin;	//是否為起始登入Device
	
	/**
	 * Read and written only on the login path. Its login fields are copied in, and the location
	 * step writes latitude and longitude back into it, so it must be set before start() when
	 * bIsLogin is true.
	 */
	private SitesListData sitesListData;
	private BaseView mBaseView;
	/**
	 * Server type chosen at login, checked against the product type the device reports in the
	 * GetCamSystemInfo branch.
	 */
	private ProductInfo.ServerType mLoginServerType;
	private DeviceConnectedListener mDeviceConnectedListener;
	
	public DeviceConnectionHandler(Context context)
	{
		mContext = context;
	}
	
	public void setIP(String strIP) {
		this.strIP = strIP;
	}
	
	public void setPort(String strPort) {
		this.strPort = strPort;
	}
	
	public void setAccount(String strAccount) {
		this.strAccount = strAccount;
	}
	
	public void setPassword(String strPassword) {
		this.strPassword = strPassword;
	}
	
	public void setChannel(String strChannel) {
		this.strChannel = strChannel;
	}
	
	public void setDeviceId(String strDeviceId) {
		this.strDeviceId = strDeviceId;
	}
	
	/**
	 * Overwrites account, password, host and port from the site. Earlier setIP, setPort,
	 * setAccount or setPassword calls are lost, and later ones take precedence.
	 */
	public void setSitesListData(SitesListData sitesListData)
	{
		this.sitesListData = sitesListData;
		
		strAccount = sitesListData.LoginAccount;
		strPassword = sitesListData.LoginPassword;
		strIP = sitesListData.LoginHost;
		strPort = sitesListData.LoginPort;
	}
	
	public void setBaseView(BaseView view)
	{
		mBaseView = view;
	}
	
	public void setLogin(boolean blogin)
	{
		bIsLogin = blogin;
	}
	
	public void setLoginServerType(ProductInfo.ServerType type)
	{
		mLoginServerType = type;
	}
	
	public void setDeviceConnectedListener(DeviceConnectedListener listener)
	{
		mDeviceConnectedListener = listener;
	}
	
	/**
	 * Shows a cancellable loading view when a BaseView is attached, then sends the first request.
	 * The cancel button stops the XmlHandler and hides the loading view without calling the
	 * listener.
	 */
	public void start()
	{
		if (mBaseView!=null)
		{
			mBaseView.showCancelLoading(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stop();
					mBaseView.cancelLoading();
				}
			});
		}
		
		getCamSystemInfo();
	}
	
	/**
	 * Stops the current request through the shared XmlHandler; the cancel button shown by start()
	 * calls this.
	 */
	public void stop()
	{
		mXmlHandler.stop();
	}
	
	public boolean isRunning()
	{
		return mXmlHandler.isRunning();
	}


	/**
	 * First step on both paths. It always uses the camera system-info URL regardless of
	 * strChannel, and it also hands the OEM-info URL to the action. Login uses the setParameter
	 * form without a device id, and the re-check form appends strDeviceId, a pattern most request
	 * methods below repeat.
	 */
	private void getCamSystemInfo()
	{
		CamSystemInfoAction action = new CamSystemInfoAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(strIP, strPort), strAccount, strPassword, this);
		else
			action.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(strIP, strPort), strAccount, strPassword, this, strDeviceId);
		action.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(strIP, strPort));
		mXmlHandler.start(action);
	}
	
	/**
	 * Requests port settings, using the channel URL when strChannel is set; onFinished then
	 * branches on whether the device is old.
	 */
	private void getDevicePort()
	{
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getCamPortUrl(strIP, strPort);
			
		}else{
			url = UrlManager.getInstance().getVSPortUrl(strIP, strPort, strChannel);
		}
		
		//建立Action
		DevicePortAction action = new DevicePortAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	private void getDeviceDIOPortConfig()
	{
		DeviceDIOPortConfigAction action = new DeviceDIOPortConfigAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(strIP, strPort), strAccount, strPassword, this);
		else
			action.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(strIP, strPort), strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	private void getDevicePreset()
	{
		final String url;
		if ( strChannel==null ){
			url = UrlManager.getInstance().getCamPresetGetUrl(strIP, strPort);
		}else{
			url = UrlManager.getInstance().getVSPresetGetUrl(strIP, strPort, strChannel);
		}
		
		DevicePresetGetAction action = new DevicePresetGetAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	private void getDevicePresetTour()
	{
		final String url;
		if ( strChannel==null ){
			url = UrlManager.getInstance().getCamPresetTourUrl(strIP, strPort);
		}else{
			url = UrlManager.getInstance().getVSPresetTourUrl(strIP, strPort, strChannel);
		}
		
		DevicePresetTourAction action = new DevicePresetTourAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}

	private void getDeviceMotionConfig()
	{
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getCamMotionConfigUrl(strIP, strPort);
		}else{
			url = UrlManager.getInstance().getVSMotionConfigUrl(strIP, strPort, strChannel);
		}
		
		DeviceMotionConfigAction action = new DeviceMotionConfigAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	//OBJMotion + Exclude
	private void getOBJDeviceMotionConfig()
	{
		// The OBJ region URLs take the account and password as URL arguments, in addition to the
		// credentials passed to setParameter.
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getCamOBJMotionRegionsUrl(strIP, strPort , strAccount, strPassword);
		}else{
			url = UrlManager.getInstance().getVSOBJMotionRegionsUrl(strIP, strPort , strAccount, strPassword, strChannel);
		}
		
		OBJMotionConfigAction action = new OBJMotionConfigAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	private void getOBJDeviceMotionExclude()
	{
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getCamOBJMotionEXCLUDERegionsUrl(strIP, strPort , strAccount, strPassword);
		}else{
			url = UrlManager.getInstance().getVSOBJMotionEXCLUDERegionsUrl(strIP, strPort , strAccount, strPassword, strChannel);
		}
		
		OBJMotionExcludeAction action = new OBJMotionExcludeAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	/**
	 * Unlike getCamSystemInfo, this picks the channel URL when strChannel is set, while the
	 * OEM-info URL stays the camera one.
	 */
	private void getDeviceSystemInfo()
	{
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getCamSystemInfoUrl(strIP, strPort);
		}else{
			url = UrlManager.getInstance().getVSSystemInfoUrl(strIP, strPort, strChannel);
		}
		
		DeviceSystemInfoAction action = new DeviceSystemInfoAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		action.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(strIP, strPort));
		mXmlHandler.start(action);
	}
	
	/**
	 * Receives the result of a successful DIO port config request and casts it to HashMap. The
	 * binding URL has no channel form, so the channel goes to the action instead, defaulting to
	 * "1" when strChannel is null.
	 */
	private void getDeviceDIOPortBinding(Object dioPortConfig)
	{
		String strDIOPortBindingUrl = UrlManager.getInstance().getVSDIOPortBindingUrl(strIP, strPort);
		
		DeviceDIOPortBindingAction action = new DeviceDIOPortBindingAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(strDIOPortBindingUrl, strAccount, strPassword, this);
		else
			action.setParameter(strDIOPortBindingUrl, strAccount, strPassword, this, strDeviceId);
		action.setDIOPortConfig((HashMap) dioPortConfig);
		action.setSelectedChannel(strChannel == null ? "1" : strChannel);
		mXmlHandler.start(action);
	}
	
	private void getDevicePlaybackTest()
	{
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getCamPlaybackTestUrl(strIP, strPort);
		}else{
			url = UrlManager.getInstance().getVSPlaybackTestUrl(strIP, strPort, strChannel);
		}
		
		DevicePlaybackTestAction action = new DevicePlaybackTestAction();
		action.setToLowerCase(false);
		if (bIsLogin)
			action.setParameter(url, strAccount, strPassword, this);
		else
			action.setParameter(url, strAccount, strPassword, this, strDeviceId);
		mXmlHandler.start(action);
	}
	
	/**
	 * Reached only on the login path after the playback test, so it uses the setParameter form
	 * without a device id. getDeviceLocation and getMoveMaxSpeed are likewise reached only on
	 * login, and all three leave setToLowerCase at the action's default.
	 */
	private void getDeviceSDCard()
	{
		DeviceDiskStateAction action = new DeviceDiskStateAction();
		action.setParameter(UrlManager.getInstance().getCamDiskStateUrl(strIP, strPort), strAccount, strPassword, this);
		mXmlHandler.start(action);
	}
	
	private void getDeviceLocation()
	{
		final String url;
		if (strChannel==null){
			url = UrlManager.getInstance().getDeviceLocationUrl(strIP, strPort);
		}else{
			url = UrlManager.getInstance().getDeviceLocationUrl(strIP, strPort, strChannel);
		}
		
		DeviceLocationAction action = new DeviceLocationAction();
		action.setParameter(url, strAccount, strPassword, this);
		mXmlHandler.start(action);
	}
	
	/**
	 * Always uses the camera URL with no channel; its result fills device "0".
	 */
	private void getMoveMaxSpeed()
	{
		final String url =  UrlManager.getInstance().getMoveMaxSpeedUrl(strIP, strPort);
		
		DeviceMoveMaxSpeedAction action = new DeviceMoveMaxSpeedAction();
		action.setParameter(url, strAccount, strPassword, this);
		mXmlHandler.start(action);
	}
	
	/**
	 * Each branch handles one request type and either starts the next request or ends the chain.
	 * Login order is system info, location, port, preset, preset tour, system info, OBJ motion,
	 * OBJ exclude, DIO config, optional DIO binding, playback test, disk state, max speed. Old
	 * devices jump from port straight to DIO config. Re-check skips location, disk and speed, and
	 * on most failures restarts from getCamSystemInfo; this class keeps no retry count.
	 */
	@Override
	public void onFinished(XmlType type, boolean bSuccess, Object obj)
	{
		if (type == XmlType.GetCamSystemInfo)
		{
			if (bSuccess)
			{
				if (bIsLogin)
				{
					// Product info is expected to have been filled in by the system-info action;
					// if it is absent the chain ends with the NoUnitType message.
					if ( DataManager.getInstance().getProductInfo()==null )
					{
						callBackWithMessage(mContext.getString(R.string.NoUnitType));
					}
					else if ( ((mLoginServerType == ServerType.Device) || (mLoginServerType == DataManager.getInstance().getProductInfo().getProduct()))
							&& ((DataManager.getInstance().getProductInfo().getProduct() == ServerType.Cam) || (DataManager.getInstance().getProductInfo().getProduct() == ServerType.VideoServer)) )
					{
						// Reached when the chosen type is Device or equals the reported product,
						// and the product is Cam or VideoServer. For example, choosing VideoServer
						// for a device reporting Cam falls to InvalidServerType. A video server
						// with no channel yet takes DataManager's selected video-server channel.
						if ( DataManager.getInstance().getProductInfo().getProduct() == ServerType.VideoServer && strChannel==null )
							strChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
						getDeviceLocation();
					}
					else
					{
						callBackWithMessage(mContext.getString(R.string.InvalidServerType));
					}
				}
				else
				{
					// On re-check the stored device supplies the channel, and location is skipped
					// in favour of the port request. getDevice must return a device for this id,
					// or getChannel throws.
					if (strDeviceId!=null)
						strChannel = DataManager.getInstance().getDevice(strDeviceId).getChannel();
					getDevicePort();
				}
			}
			else
			{
				Log.e("tracer", "bIsLogin:"+bIsLogin);
				
				if (bIsLogin)
				{
					// On failure, obj is expected to be a map holding both httpStatusCode and
					// errorCode. A missing key yields null and an exception at equals.
					HashMap<String, String> errorMap = (HashMap<String, String>)obj;
					String strNetWorkErrorCode = errorMap.get("httpStatusCode");
					String strEmotionErrorCode = errorMap.get("errorCode");
					
					Log.e("tracer", "httpStatusCode:"+strNetWorkErrorCode);
					//httpStatusCode == 404 or 400 on Cam/VideoServer login => invalid server type
					if ((strNetWorkErrorCode.equals("404") || strNetWorkErrorCode.equals("400"))
							&& ((mLoginServerType == ServerType.Cam) || (mLoginServerType == ServerType.VideoServer)))
					{
						callBackWithMessage(mContext.getString(R.string.InvalidServerType));
					}
					//httpStatusCode == 401 or 406 => Invalid username/password
					else if (strNetWorkErrorCode.equals("401") || strNetWorkErrorCode.equals("406"))
					{
						callBackWithMessage(mContext.getString(R.string.loginfailContentMsgStr));
					}
					//httpStatusCode == 404 => network error
					else if (strNetWorkErrorCode.equals("404"))
					{
						// A 404 together with a Cam or VideoServer login type was handled above,
						// so this branch covers 404 for other login types such as Device. Here the
						// listener is called directly on the thread running onFinished, not posted
						// through mUI_Handler.
						if (mDeviceConnectedListener != null)
							mDeviceConnectedListener.onDeviceConnectedFail();
						else
							callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr));
					}
					//other...
					else
					{
						// Any other status gives the network-failure text, with a non-empty device
						// error code appended. For example, errorCode "7" becomes "<message> (7)".
						String msg = mContext.getString(R.string.loginNetworkfailMsgStr);
						if (!strEmotionErrorCode.equals(""))
						{
							Log.e("tracer", "errorCode:"+strEmotionErrorCode);
							msg = msg + " (" + strEmotionErrorCode + ")";
						}
						
						//for cancel loading
						callBackWithMessage(msg);
					}
				}
				else
				{
					//redo
					getCamSystemInfo();
				}
			}
		}
		else if (type == XmlType.GetDevicePort)
		{	
			if (bSuccess)
			{
				// On login the old-device flag comes from ProductInfo, defaulting to false when it
				// is absent. On re-check it comes from the stored device.
				boolean isOldDevice = false;
				
				if (bIsLogin)
				{
					if (DataManager.getInstance().getProductInfo()!=null && DataManager.getInstance().getProductInfo().isOldDevice())
						isOldDevice = true;
				}
				else
				{	
					isOldDevice = DataManager.getInstance().getDevice(strDeviceId).isOldDevice();
				}
				
				if (isOldDevice)
				{
					getDeviceDIOPortConfig();
				}
				else
				{
					getDevicePreset();
				}
			}
			else
			{
				if (bIsLogin)					
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.PORT_ERROR)+")");
				else
					getCamSystemInfo();
				//redo
			}
		}
		else if (type == XmlType.GetDevicePresetGet)
		{
			// The preset result is ignored; the tour request follows whether or not it succeeded.
			getDevicePresetTour();
		}
		else if (type == XmlType.GetDevicePresetTour)
		{
			if (bSuccess)
			{
				getDeviceSystemInfo();
			}
			else
			{
				if (bIsLogin)
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.PRESET_TOUR)+")");
				else
					getCamSystemInfo();
				//redo
			}
		}
		else if (type == XmlType.GetDeviceSystemInfo)
		{
			if (bSuccess)
			{
				getOBJDeviceMotionConfig();
			}
			else
			{
				if (bIsLogin)
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.SYSTEM_INFO_ERROR)+")");
				else
					getCamSystemInfo();					//redo
			}
		}
		else if (type == XmlType.OBJMotionConfig)
		{
			if (bSuccess)
			{
				getOBJDeviceMotionExclude();
			}
			else
			{
				// When OBJ motion fails, the chain falls back to plain motion config, and login
				// always uses device "0". For 4VGA or 6VGA stream modes the channel is reset to
				// "1" so the motion-config branch can walk every channel from the start.
				Device device;
				if (bIsLogin)
					device = DataManager.getInstance().getDevice("0");
				else
					device = DataManager.getInstance().getDevice(strDeviceId);
				
				//Encoder新舊版以StreamMode來判斷
				if ( (device.getStreamMode() == StreamMode._4VGA) || (device.getStreamMode() == StreamMode._6VGA) )
				{
					strChannel = "1";
				}
				
				getDeviceMotionConfig();
			}
		}
		else if (type == XmlType.OBJMotionExclude)
		{
			if (bSuccess)
			{	
				getDeviceDIOPortConfig();
			}
			else
			{
				// Same fallback as a failed OBJ motion request: the exclude step failing also
				// drops to plain motion config.
				Device device;
				if (bIsLogin)
					device = DataManager.getInstance().getDevice("0");
				else
					device = DataManager.getInstance().getDevice(strDeviceId);
				
				//Encoder新舊版以StreamMode來判斷
				if ( (device.getStreamMode() == StreamMode._4VGA) || (device.getStreamMode() == StreamMode._6VGA) )
				{
					strChannel = "1";
				}
				
				getDeviceMotionConfig();
			}
		}
		else if (type == XmlType.DeviceMotionConfig)
		{
			if (bSuccess)
			{
				Device device;
				if (bIsLogin)
					device = DataManager.getInstance().getDevice("0");
				else
					device = DataManager.getInstance().getDevice(strDeviceId);
				
				// With strChannel at "1", the 4VGA branch fetches channels 1, 2, 3 and 4. After
				// channel 4, nCurChannel becomes 5, which exceeds 4, so the chain ends
				// successfully without the DIO, playback, disk or speed steps. Integer.valueOf
				// needs strChannel to be numeric, which the fallback above ensures.
				if (device.getStreamMode() == StreamMode._4VGA)
				{
					int nCurChannel = Integer.valueOf(strChannel).intValue();
					nCurChannel++;
					if ( nCurChannel>4 )
						actionCallbackSuccess();
					else
					{
						strChannel = String.valueOf(nCurChannel);
						getDeviceMotionConfig();
					}
				}
				else if (device.getStreamMode() == StreamMode._6VGA)
				{
					// Same loop over channels 1 to 6, ending when the count reaches 7.
					int nCurChannel = Integer.valueOf(strChannel).intValue();
					nCurChannel++;
					if ( nCurChannel>6 )
						actionCallbackSuccess();
					else
					{
						strChannel = String.valueOf(nCurChannel);
						getDeviceMotionConfig();
					}
				}
				else
				{
					// Other stream modes run motion config once and continue to DIO config.
					getDeviceDIOPortConfig();
				}
				
			}
			else
			{
				if (bIsLogin)
				{
					// On login failure, obj is an Integer status. 200 is treated as usable and the
					// chain continues; any other value ends it with the motion-config error code.
					Integer res = (Integer) obj;
					if (res.intValue() == 200)
						getDeviceDIOPortConfig();
					else
						callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.MOTION_CONFIG_ERROR)+")");
				}
				else
					getCamSystemInfo();						//redo
			}
		}
		else if (type == XmlType.DeviceDIOPortConfig)
		{
			if (bSuccess)
			{
				// A non-null result is the port config map that the binding request needs. Null
				// skips binding and goes to the playback test.
				if (obj!=null)
					getDeviceDIOPortBinding(obj);
				else
					getDevicePlaybackTest();
			}
			else
			{
				if (bIsLogin)
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.DI_PORT_BINDING_ERROR)+")");
				else
					getCamSystemInfo();
				//redo
			}
		}
		else if (type == XmlType.DeviceDIOPortBinding)
		{
			if (bSuccess)
			{
				getDevicePlaybackTest();
			}
			else
			{
				if (bIsLogin)
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.DI_PORT_BINDING_ERROR)+")");
				else
					getCamSystemInfo();
				//redo
			}
		}
		else if (type == XmlType.DevicePlaybackTest)
		{
			if (bSuccess)
			{
				// The re-check path ends successfully here; login continues with disk state and
				// then speed.
				if (bIsLogin)
					getDeviceSDCard();
				else
					actionCallbackSuccess();
			}
			else
			{
				if (bIsLogin)
					callBackWithMessage(mContext.getString(R.string.loginNetworkfailMsgStr) + " ("+String.valueOf(CodeTable.PLAYBACK_TEST)+")");
				else
					getCamSystemInfo();
				//redo
			}
		}
		else if (type == XmlType.GetDeviceLocation)
		{
			if (bSuccess)
			{
				// obj holds latitude then longitude. On failure both become 404, which lies
				// outside the valid ranges of ±90 and ±180, so it can stand for no location.
				// Either way the chain continues with the port request.
				double[] latLong = (double[]) obj;
				sitesListData.latitude = latLong[0];
				sitesListData.longitude = latLong[1];
			}
			else
			{
				sitesListData.latitude = 404;
				sitesListData.longitude = 404;
			}
			getDevicePort();
		}
		else if (type == XmlType.DeviceDiskState)
		{
			// Device "0" is used because this step occurs only on login. A successful true result
			// grants playback and export; otherwise only playback is turned off, and the export
			// flag keeps its previous value.
			Device device = DataManager.getInstance().getDevice("0");
			if (bSuccess && ((Boolean)obj))
			{
				device.getDevicePermission().setPlayback(true);
				device.getDevicePermission().setPlaybackExportVideo(true);
			}
			else
			{
				device.getDevicePermission().setPlayback(false);
			}
			getMoveMaxSpeed();
		}
		else if (type == XmlType.GetDeviceMoveMaxSpeed)
		{
			//取得成功要把MaxSpeed存入Device
			Device device = DataManager.getInstance().getDevice("0");
			if (bSuccess)
			{
				// obj holds the pan then tilt maximum as strings. Failure stores "5" for both, and
				// either way the login chain ends successfully.
				String[] speeds = (String[])obj;
				device.setPanSpeedRange_Max(speeds[0]);
				device.setTiltSpeedRange_Max(speeds[1]);
			}
			else
			{
				device.setPanSpeedRange_Max("5");
				device.setTiltSpeedRange_Max("5");
			}
			actionCallbackSuccess();
		}
	}
	
	/**
	 * Reports a failure on the UI thread, choosing the target by message text. InvalidServerType
	 * goes to the view's dialog when both a listener and a view exist. Otherwise, with a listener,
	 * any message except the bad-credentials one goes to onDeviceConnectedFail. The remaining
	 * cases go to the view's dialog when a view exists, so with a listener and no view the
	 * bad-credentials message is dropped.
	 */
	private void callBackWithMessage(final String msg)
	{
		mUI_Handler.post(new Runnable(){
			@Override
			public void run()
			{
				if ((mDeviceConnectedListener != null) && (mBaseView != null) && msg.equals(mContext.getString(R.string.InvalidServerType)))
				{
					mBaseView.showErrorMessage(mContext.getString(R.string.loginFailErrorTitle), msg, null);
					mBaseView.cancelLoading();
				}
				else if ((mDeviceConnectedListener != null) && !msg.equals(mContext.getString(R.string.loginfailContentMsgStr)))
				{
					mDeviceConnectedListener.onDeviceConnectedFail();
				}
				else if (mBaseView != null)
				{
					mBaseView.showErrorMessage(mContext.getString(R.string.loginFailErrorTitle), msg, null);
					mBaseView.cancelLoading();
				}
			}
		});
	}
	
	/**
	 * Posts success to the UI thread, telling the listener first and then hiding the loading view;
	 * either may be absent.
	 */
	private void actionCallbackSuccess()
	{
		mUI_Handler.post(new Runnable(){
			@Override
			public void run()
			{
				if (mDeviceConnectedListener != null)
				{
					mDeviceConnectedListener.onDeviceConnectedSuccess();
				}
				if (mBaseView!=null)
				{
					mBaseView.cancelLoading();
				}
			}
		});
	}
}
