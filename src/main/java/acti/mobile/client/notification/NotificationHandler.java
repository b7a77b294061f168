/*
 * Sets up push notifications for this mobile client. It checks and performs the phone's
 * registration with a video site, subscribes or unsubscribes the site's camera topic on a separate
 * notification server, registers the device endpoint there, and sends alarms and notifications to
 * the current site. Each public request stores its parameters in shared fields, shows a
 * cancellable loading view and starts one XML action on a single XmlHandler. The result arrives in
 * onFinished, which either chains the next action or reports to one of three listeners through
 * reflective calls posted on a Handler. Notification server settings persist in a SiteDBHelper
 * table, and init must run first because it sets the context and creates that helper.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.GPSAttribute;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.UserGroup;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.EndPointRegisteredListener;
import acti.tool.listener.NotificationRegisteredListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.view.BaseView;
import acti.xml.action.AlarmAction;
import acti.xml.action.CheckRegisteredWithNewServerAction;
import acti.xml.action.CheckRegisteredWithOldServerAction;
import acti.xml.action.GetDeviceTokenAction;
import acti.xml.action.NotificationCamSystemInfoAction;
import acti.xml.action.NotifyAction;
import acti.xml.action.RegisterDeviceAction;
import acti.xml.action.RegisterEndpontAction;
import acti.xml.action.RegisterMobileAction;
import acti.xml.action.ReplaceTopicAction;
import acti.xml.action.SubscribeAction;
import acti.xml.action.SystemConfigAction;
import acti.xml.action.UnRegisterEndpontAction;
import acti.xml.action.UnsubscribeAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves both as the click listener that showCancelLoading(this) attaches to the loading view and
 * as the completion listener of every action it starts, so one object receives all results.
 */
public class NotificationHandler implements OnActionFinishedListener, View.OnClickListener
{
	/**
	 * Created lazily by getInstance, so every screen that uses this class shares the fields below.
	 */
	private static NotificationHandler instance;
	
	/**
	 * Connection of the site being checked, added or updated. The public request methods set it,
	 * and the actions chained from onFinished read it later.
	 */
	private String strHost;
	private String strPort;
	private String strAccout;
	private String strPassword;
	/**
	 * Notification server settings. init loads them from the first saved row or from defaults, and
	 * applyForNS overwrites them at its end.
	 */
	private String strNSIP;
	private String strNSPort;
	private String strNSAccount;
	private String strNSPassword;
	private String strDeviceName;
	/**
	 * Endpoint identifier returned by endpoint registration. An empty string means no endpoint,
	 * which is how applyForNS decides whether to unregister first.
	 */
	private String strMobileArn;
	/**
	 * Holds the site's subscription during add and update. The registerToServer flow reuses it for
	 * the UUID from system config and passes that to onRegisteredSuccess.
	 */
	private String strSubscriptionArn;
	/**
	 * Token from the last successful GetDeviceTokenAction. applyForNS sends it with endpoint
	 * registration, so getDeviceToken has to finish before that call.
	 */
	private String strToken;
	/**
	 * Row id of the saved notification settings. Empty means no row exists yet, so the next save
	 * inserts a row instead of updating one.
	 */
	private String strNSID;
	
	private boolean bIsApproved;
	private boolean bIsTokenChanged;
	/**
	 * Whether the site receives notifications now and before the edit. When the topic lookup
	 * returns, differing values lead to a new subscription and equal values to a topic
	 * replacement.
	 */
	private boolean bIsReceived;
	private boolean bOldIsReceived;
	
	/**
	 * -1 asks for a registration check, and 0 means not registered or a failed check. Other values
	 * are the status reported by the server. checkRegistered only proceeds at -1.
	 */
	private byte byServerRegisteredStatus;
	
	private ProductInfo.ServerType mServerType;
	private ProductInfo.ServerType mOldServerType;
	
	private Context mContext;
	
	private SiteDBHelper mSiteDBHelper;
	
	private ArrayList<Element> mUserList;
	private ArrayList<Element> mGroupList;
	private ArrayList<Element> mTopicList;

	/**
	 * The one runner for every action. onClick and stopXMLHandler stop it.
	 */
	private XmlHandler mXmlHandler = new XmlHandler();
	
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that first
	 * calls getInstance. Every listener callback runs through it.
	 */
	private Handler mUI_Handler = new Handler();
	
	private BaseView mBaseView;
	
	private NotificationRegisteredListener mRegisteredListener;
	private NotificationSendedListener mSendedListener;
	private EndPointRegisteredListener mEndPointRegisteredListener;

	/**
	 * Private so that the only instance comes from getInstance.
	 */
	private NotificationHandler()
	{
		
	}
	
	public static NotificationHandler getInstance()	
	{
		if(instance == null)
			instance = new NotificationHandler();
		return instance;
	}

	@Override
	public void onClick(View v)
	{
		if (mBaseView != null)
			mBaseView.cancelLoading();
		if (mXmlHandler != null)
			mXmlHandler.stop();
	}

	/**
	 * Arms the next checkRegistered call. init leaves the status at 0, so a check after init does
	 * nothing until this runs.
	 */
	public void resetServerRegisteredStatus()
	{
		byServerRegisteredStatus = -1;
	}

	/**
	 * Clears approval and the cached lists, then reopens the database helper and reloads the
	 * notification settings. onFinished also calls it after failed endpoint operations to restore
	 * the saved values.
	 */
	public void init(Context mContext)
	{
		this.mContext = mContext;
		bIsApproved = false;
		// 0 rather than -1, so checkRegistered stays idle until resetServerRegisteredStatus is
		// called.
		byServerRegisteredStatus = 0;
		// Nulling the lists makes each getter copy again from DataManager on its next call.
		mUserList = null;
		mGroupList = null;
		mTopicList = null;
		
		// The previous helper is closed before the new one replaces it, because init can run many
		// times on the shared instance.
		if (mSiteDBHelper != null)
		{
			mSiteDBHelper.close();
			mSiteDBHelper = null;
		}

		mSiteDBHelper = new SiteDBHelper(mContext);

		Cursor cNotifiCursor= mSiteDBHelper.selectNotifiTable_All();
		// No saved row yields defaults: the server address from resources, port 80, blank
		// credentials and no endpoint. strNSID stays empty, so the first save inserts.
		if(cNotifiCursor.getCount() == 0)
		{
			this.strNSIP = mContext.getString(R.string.notification_server_ip);
			this.strNSPort = "80";
			this.strNSAccount = "";
			this.strNSPassword = "";
			// The device serial number serves as the default device name.
			this.strDeviceName = Build.SERIAL;
			this.strMobileArn = "";
			this.strNSID = "";
		}
		else
		{
			// Only the first row is read. Field indexes 0 to 6 fill the id, host, port, account,
			// password, device name and endpoint.
			cNotifiCursor.moveToPosition(0);
			this.strNSID = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[0]));
			this.strNSIP = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[1]));
			this.strNSPort = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[2]));
			this.strNSAccount = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[3]));
			this.strNSPassword = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[4]));
			this.strDeviceName = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[5]));
			this.strMobileArn = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[6]));
			// A null endpoint becomes empty so the later equals("") tests can run on it.
			if (this.strMobileArn == null)
				this.strMobileArn = "";
		}
		cNotifiCursor.close();
	}
	
	public void setBaseView(BaseView mBaseView)
	{
		this.mBaseView = mBaseView;
	}
	
	public void setRegisteredListener(NotificationRegisteredListener mRegisteredListener)
	{
		this.mRegisteredListener = mRegisteredListener;
	}
	
	public void setSendedListener(NotificationSendedListener mSendedListener)
	{
		this.mSendedListener = mSendedListener;
	}
	
	public void setEndPointRegisteredListener(EndPointRegisteredListener mEndPointRegisteredListener)
	{
		this.mEndPointRegisteredListener = mEndPointRegisteredListener;
	}
	
	public void setApproved(boolean bIsApproved)
	{
		this.bIsApproved = bIsApproved;
	}
	
	public boolean isApproverd()
	{
		return this.bIsApproved;
	}
	
	/**
	 * Copies DataManager's list once and caches the copy. Later changes there are not seen until
	 * init clears the cache, and a null source gives an empty list.
	 */
	public ArrayList<Element> getUserList()
	{
		if (mUserList == null)
		{
			mUserList = new ArrayList<Element>();
			
			if (DataManager.getInstance().getUserList() != null)
				mUserList.addAll(DataManager.getInstance().getUserList());		
		}
		return mUserList;
	}
	
	/**
	 * Keeps every group except those whose strType is exactly "AD", and keeps groups with no type.
	 * For example, types null, "AD" and "Local" yield the first and third groups. Each element is
	 * cast to UserGroup, so the source must hold only UserGroup objects.
	 */
	public ArrayList<Element> getGroupList()
	{
		if (mGroupList == null)
		{
			mGroupList = new ArrayList<Element>();
			
			if (DataManager.getInstance().getUserGroupList() != null)
			{
				ArrayList<Element> list = DataManager.getInstance().getUserGroupList();
				
				for (int nIndex = 0; nIndex < list.size(); nIndex++)
				{
					UserGroup cUserGroup = (UserGroup) list.get(nIndex);
					if (cUserGroup.strType == null)
						mGroupList.add(cUserGroup);
					else
					{
						if (cUserGroup.strType != null && !cUserGroup.strType.equals("AD"))
							mGroupList.add(cUserGroup);
					}
				}
					
			}
		}
		return mGroupList;
	}
	
	/**
	 * Cached copy of DataManager's topic list, with the same rules as getUserList.
	 */
	public ArrayList<Element> getTopicList()
	{
		if (mTopicList == null)
		{
			mTopicList = new ArrayList<Element>();
			
			if( DataManager.getInstance().getTopicList() != null )
			{
				mTopicList.addAll(DataManager.getInstance().getTopicList());
			}
		}
		return mTopicList;
	}
	
	/**
	 * Stores the connection only when a check is armed. Both the new-server check and its
	 * old-server fallback from onFinished use these fields.
	 */
	public void checkRegistered(String strHost, String strPort, String strAccout, String strPassword)
	{
		if (byServerRegisteredStatus == -1)
		{
			if (mBaseView != null)
				mBaseView.showCancelLoading(this);

			this.strHost = strHost;
			this.strPort = strPort;
			this.strAccout = strAccout;
			this.strPassword = strPassword;
			checkRegisteredWithNewServer();
		}
	}
	
	/**
	 * Asks the site about the mobile device configuration for this phone's UUID, sending the saved
	 * endpoint. A successful result arrives in onFinished as a Byte status.
	 */
	private void checkRegisteredWithNewServer()
	{
		CheckRegisteredWithNewServerAction mCheckRegisteredWithNewServerAction = new CheckRegisteredWithNewServerAction();
		mCheckRegisteredWithNewServerAction.setEndpointArn(strMobileArn);
		mCheckRegisteredWithNewServerAction.setParameter(UrlManager.getInstance().getMobileDeviceConfigUrl(strHost, strPort, DataManager.getInstance().getUUID()), strAccout, strPassword, this);
		mXmlHandler.start(mCheckRegisteredWithNewServerAction);
	}
	
	/**
	 * Runs only from onFinished after the new-server check fails. It uses the registered-device
	 * URL plus the device list URL, and shows the loading view again for this second request.
	 */
	private void checkRegisteredWithOldServer()
	{
		if (mBaseView != null)
			this.mBaseView.showCancelLoading(this);
		
		CheckRegisteredWithOldServerAction mCheckRegisteredWithOldServerAction = new CheckRegisteredWithOldServerAction();
		mCheckRegisteredWithOldServerAction.setEndpointArn(strMobileArn);
		mCheckRegisteredWithOldServerAction.setParameter(UrlManager.getInstance().getRegisteredDeviceConfigUrl(strHost, strPort), strAccout, strPassword, this);
		mCheckRegisteredWithOldServerAction.setDeviceConfigUrl(UrlManager.getInstance().getDevicesUrl(strHost, strPort));
		mXmlHandler.start(mCheckRegisteredWithOldServerAction);
	}
	
	/**
	 * A new site has no earlier subscription, so bOldIsReceived is false and the subscription is
	 * cleared, and any topic found is subscribed rather than replaced. Only Cam, VideoServer and
	 * Device sites that receive get a topic lookup. Other cases report onAddSite at once without a
	 * request.
	 */
	public void applyForAdd(String strHost, String strPort, String strAccout, String strPassword, boolean bIsReceived, ProductInfo.ServerType mServerType)
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		this.strHost = strHost;
		this.strPort = strPort;
		this.strAccout = strAccout;
		this.strPassword = strPassword;
		this.bIsReceived = bIsReceived;
		this.bOldIsReceived = false;
		this.strSubscriptionArn = "";
		this.mServerType = mServerType;
		
		if (bIsReceived)
		{
			if (mServerType == ProductInfo.ServerType.Cam ||
				mServerType == ProductInfo.ServerType.VideoServer ||
				mServerType == ProductInfo.ServerType.Device)
				getTopic();
			else
			{
				if (mRegisteredListener != null)
				{
					mRegisteredListener.onAddSite();
					if (mBaseView != null)
						mBaseView.cancelLoading();
				}
			}
		}
		else
		{
			if (mRegisteredListener != null)
			{
				mRegisteredListener.onAddSite();
				if (mBaseView != null)
					mBaseView.cancelLoading();
			}
		}
	}
	
	/**
	 * Compares old and new settings to choose between subscribe, replace, unsubscribe or just
	 * reporting onUpdateSite. The password is not part of the change test, so a password-only edit
	 * counts as unchanged.
	 */
	public void applyForUpdate(String strHost,
			String strOldHost,
			String strPort,
			String strOldPort,
			String strAccout,
			String strOldAccount,
			String strPassword,
			String strOldSubscriptionArn,
			boolean bIsReceived,
			boolean bOldIsReceived,
			ProductInfo.ServerType mServerType,
			ProductInfo.ServerType mOldServerType)
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		this.strHost = strHost;
		this.strPort = strPort;
		this.strAccout = strAccout;
		this.strPassword = strPassword;
		this.bIsReceived = bIsReceived;
		this.bOldIsReceived = bOldIsReceived;
		this.mServerType = mServerType;
		this.mOldServerType = mOldServerType;
		// The existing subscription is kept so replaceTopic or unsubscribeCamera can refer to it.
		this.strSubscriptionArn = strOldSubscriptionArn;
		
		// Host, port, account or type changed. Example: both flags true and the new type is Cam,
		// so the topic is fetched, and because the flags are equal, onFinished replaces the topic
		// on the existing subscription.
		if (!(strHost.equals(strOldHost) && strPort.equals(strOldPort) && strAccout.equals(strOldAccount) && mServerType == mOldServerType))
		{
			if (bOldIsReceived && bIsReceived)
			{
				// A receiving site whose new type has no camera topic loses its old subscription.
				if (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.Device || mServerType == ProductInfo.ServerType.VideoServer)
					getTopic();
				else
					unsubscribeCamera();
			}
			else if (bOldIsReceived && !bIsReceived)
			{
				// If hasRegisterVideoServer is true for the kept subscription, only the update is
				// reported. Otherwise the subscription is removed only when the old type was
				// camera-like.
				if (!strSubscriptionArn.equals("") && mSiteDBHelper.hasRegisterVideoServer(strSubscriptionArn))
				{
					if (mRegisteredListener != null)
					{
						mRegisteredListener.onUpdateSite();
						if (mBaseView != null)
							mBaseView.cancelLoading();
					}
				}
				else
				{
					if (mOldServerType == ProductInfo.ServerType.Cam || mOldServerType == ProductInfo.ServerType.Device || mOldServerType == ProductInfo.ServerType.VideoServer)
						unsubscribeCamera();
					else
					{
						if (mRegisteredListener != null)
						{
							mRegisteredListener.onUpdateSite();
							if (mBaseView != null)
								mBaseView.cancelLoading();
						}
					}
				}
			}
			else if (!bOldIsReceived && bIsReceived)
			{
				// Receiving was just switched on, so after the topic lookup onFinished sees
				// differing flags and makes a new subscription.
				if (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.Device || mServerType == ProductInfo.ServerType.VideoServer)
					getTopic();
				else
				{
					if (mRegisteredListener != null)
					{
						mRegisteredListener.onUpdateSite();
						if (mBaseView != null)
							mBaseView.cancelLoading();
					}
				}
			}
			else if (!bOldIsReceived && !bIsReceived)
			{
				if (mRegisteredListener != null)
				{
					mRegisteredListener.onUpdateSite();
					if (mBaseView != null)
						mBaseView.cancelLoading();
				}
			}
		}
		else
		{
			// Connection and type unchanged. A receiving camera-like site still refetches its
			// topic, which becomes a subscription if the flag changed and a replacement if it did
			// not.
			if (bIsReceived)
			{
				if (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer || mServerType == ProductInfo.ServerType.Device)
					getTopic();
				else
				{
					if (mRegisteredListener != null)
					{
						mRegisteredListener.onUpdateSite();
						if (mBaseView != null)
							mBaseView.cancelLoading();
					}
				}
			}
			else
			{
				if (bOldIsReceived)
				{
					if (!strSubscriptionArn.equals("") && mSiteDBHelper.hasRegisterVideoServer(strSubscriptionArn))
					{
						if (mRegisteredListener != null)
						{
							mRegisteredListener.onUpdateSite();
							if (mBaseView != null)
								mBaseView.cancelLoading();
						}
					}
					else
					{
						// In this branch mServerType equals mOldServerType, so this also tests the
						// old type.
						if (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.Device || mServerType == ProductInfo.ServerType.VideoServer)
							unsubscribeCamera();
						else
						{
							if (mRegisteredListener != null)
							{
								mRegisteredListener.onUpdateSite();
								if (mBaseView != null)
									mBaseView.cancelLoading();
							}
						}
					}
				}
				else
				{
					if (mRegisteredListener != null)
					{
						mRegisteredListener.onUpdateSite();
						if (mBaseView != null)
							mBaseView.cancelLoading();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the site's camera system info. On success onFinished receives the topic identifier as
	 * a String.
	 */
	private void getTopic()
	{
		NotificationCamSystemInfoAction mAction = new NotificationCamSystemInfoAction();
		mAction.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(strHost, strPort), strAccout, strPassword, this);
		mXmlHandler.start(mAction);
	}
	
	/**
	 * First step of registration. The system config result starts registerWithNewServer from
	 * onFinished, and RegisterMobile then reports onRegisteredSuccess whether it succeeds or not,
	 * with different flags on the current site.
	 */
	public void registerToServer(String strHost, String strPort, String strAccout, String strPassword)
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		this.strHost = strHost;
		this.strPort = strPort;
		this.strAccout = strAccout;
		this.strPassword = strPassword;

		Log.e("tester", "SystemConfigAction");
		SystemConfigAction getSystemInfoAction = new SystemConfigAction();
		getSystemInfoAction.setParameter(UrlManager.getInstance().getSystemInfoUrl(this.strHost, this.strPort), this.strAccout, this.strPassword, this);
		mXmlHandler.start(getSystemInfoAction);
	}
	
	/**
	 * Uses the token stored under DeviceToken by the GetDeviceTokenAction result rather than
	 * strToken. The value is null if no token was ever stored.
	 */
	private void subscribeCamera(String strTopicArn)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String strToken = pref.getString("DeviceToken", null);
		
		SubscribeAction mSubscribeAction = new SubscribeAction();
		mSubscribeAction.setIsRegisterNotificationServer(true);
		mSubscribeAction.setContext(mContext);
		mSubscribeAction.setToken(strToken);
		mSubscribeAction.setUnSSLParameter(UrlManager.getInstance().getSubscriptionUrl(strNSIP, strNSPort),strNSAccount, strNSPassword, this);
		mSubscribeAction.setMobileArn(strMobileArn);
		mSubscribeAction.setTopic(strTopicArn);
		mXmlHandler.start(mSubscribeAction);
	}
	/**
	 * Moves the kept subscription to the given topic. On success onFinished stores the returned
	 * subscription identifier.
	 */
	private void replaceTopic(String strTopicArn)
	{
		ReplaceTopicAction mReplaceTopicAction = new ReplaceTopicAction();
		mReplaceTopicAction.setIsRegisterNotificationServer(true);
		mReplaceTopicAction.setUnSSLParameter(UrlManager.getInstance().getReplaceTopicUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
		mReplaceTopicAction.setMobileArn(strMobileArn);
		mReplaceTopicAction.setSubscriptionArn(strSubscriptionArn);
		mReplaceTopicAction.setTopic(strTopicArn);
		mXmlHandler.start(mReplaceTopicAction);
	}
	
	/**
	 * On success onFinished empties strSubscriptionArn, so a later update starts with no
	 * subscription.
	 */
	private void unsubscribeCamera()
	{
		UnsubscribeAction mUnsubscribeAction = new UnsubscribeAction();
		mUnsubscribeAction.setIsRegisterNotificationServer(true);
		mUnsubscribeAction.setUnSSLParameter(UrlManager.getInstance().getUnsubscriptionUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
		mUnsubscribeAction.setSubscriptionArn(strSubscriptionArn);
		mXmlHandler.start(mUnsubscribeAction);
	}
	
	/**
	 * Relies on the site connection stored by registerToServer and sends the device name, endpoint
	 * and phone UUID.
	 */
	public void registerWithNewServer()
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		RegisterMobileAction mRegisterMobileAction = new RegisterMobileAction();
		mRegisterMobileAction.setParameter( UrlManager.getInstance().getRegisterMobileUrl(strHost, strPort), strAccout, strPassword, this );
		mRegisterMobileAction.setDeviceName(strDeviceName);
		mRegisterMobileAction.setMobileArn(strMobileArn);
		mRegisterMobileAction.setMobileUUID(DataManager.getInstance().getUUID());
		mXmlHandler.start(mRegisterMobileAction);
	}
	
	/**
	 * The token comes back in onFinished, where it is saved to strToken and preferences and
	 * reported to the endpoint listener.
	 */
	public void getDeviceToken()
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		GetDeviceTokenAction mGetDeviceTokenAction = new GetDeviceTokenAction();
		mGetDeviceTokenAction.setContext(mContext);
		mGetDeviceTokenAction.setListener(this);
		mXmlHandler.start(mGetDeviceTokenAction);
	}
	
	/**
	 * If all four settings are non-blank after trimming, it registers an endpoint. Otherwise it
	 * saves the settings locally with no endpoint, unregistering any current endpoint first.
	 * Example: a port of " " trims to length 0, so the local-only path is taken.
	 */
	public void applyForNS(String strNSIP, String strNSPort, String strNSAccount, String strNSPassword, String strDeviceName)
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		boolean bIsHaveSNS = (strNSIP.trim().length() != 0 &&
							  strNSPort.trim().length() != 0 &&
							  strNSAccount.trim().length() != 0 &&
							  strNSPassword.trim().length() != 0);
		
		if (bIsHaveSNS)
		{
			// The onFinished handler for this action saves the notification fields together with
			// the returned endpoint. Those fields receive the new values at the end of this
			// method.
			RegisterEndpontAction mRegisterEndpontAction = new RegisterEndpontAction();
			mRegisterEndpontAction.setIsRegisterNotificationServer(true);
			mRegisterEndpontAction.setUnSSLParameter(UrlManager.getInstance().getRegisterEndpointUrl(strNSIP, strNSPort), strNSAccount, strNSPassword, this);
			mRegisterEndpontAction.setToken(this.strToken);
			mRegisterEndpontAction.setDeviceName(strDeviceName);
			mRegisterEndpontAction.setApplicationName("Mobile_Client_FCM");
			mXmlHandler.start(mRegisterEndpontAction);
		}
		else
		{
			// Local-only save with the endpoint column emptied.
			ContentValues value = new ContentValues();
			value.put(SiteDBHelper.NotificationTable_Field[1], strNSIP);
			value.put(SiteDBHelper.NotificationTable_Field[2], strNSPort);
			value.put(SiteDBHelper.NotificationTable_Field[3], strNSAccount);
			value.put(SiteDBHelper.NotificationTable_Field[4], strNSPassword);
			value.put(SiteDBHelper.NotificationTable_Field[5], strDeviceName);
			
			value.put(SiteDBHelper.NotificationTable_Field[6], "");
			
			// No saved row yet, so it inserts and then loads the new row id so later saves update
			// that row.
			if (strNSID.equals(""))
			{
				if (mSiteDBHelper.insertNotifiTable(value))
				{
					loadNSID();
					actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
				}
				else
				{
					actionCallbackWithMessage(
							"onRegisteredEndpointFail", 
							null, 
							mContext.getString(R.string.error), 
							mContext.getString(R.string.register_endpoint_failed), 
							mEndPointRegisteredListener);
				}
			}
			else
			{
				// An endpoint is still registered, so it is removed from the server first. The
				// request uses this.strNS* fields, which still hold the previous server because
				// they are only replaced below. The UnRegisterEndpontAction result then writes the
				// fields to the row.
				if (!strMobileArn.equals(""))
				{
					UnRegisterEndpontAction mAction = new UnRegisterEndpontAction();
					mAction.setIsRegisterNotificationServer(true);
					mAction.setUnSSLParameter(UrlManager.getInstance().getUnRegisterEndpointUrl(this.strNSIP, this.strNSPort), this.strNSAccount, this.strNSPassword, this);
					mAction.setEndpointArn(strMobileArn);
					mXmlHandler.start(mAction);
				}
				else
				{
					if (mSiteDBHelper.updateNotifiTable(strNSID, value))
					{
						actionCallback(
								"onRegisteredEndpointSuccess", 
								strMobileArn, 
								mEndPointRegisteredListener);
					}
					else
					{
						actionCallbackWithMessage(
								"onRegisteredEndpointFail", 
								null, 
								mContext.getString(R.string.error), 
								mContext.getString(R.string.register_endpoint_failed), 
								mEndPointRegisteredListener);
					}		
				}
			}
		}
		
		// Assigned last so the unregister request above still targets the previous server.
		this.strNSIP = strNSIP;
		this.strNSPort = strNSPort;
		this.strNSAccount = strNSAccount;
		this.strNSPassword = strNSPassword;
		this.strDeviceName = strDeviceName;
	}
	
	/**
	 * Separate public registration path. Its RegisterDevice result reports success with
	 * strSubscriptionArn, or an error tagged with CodeTable.REGISTER_TO_SERVER.
	 */
	public void registerWithOldServer()
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);

		RegisterDeviceAction mRegisterDeviceAction = new RegisterDeviceAction();
		mRegisterDeviceAction.setParameter(UrlManager.getInstance().getDeviceRegisterUrl(strHost, strPort), strAccout, strPassword, this);
		mRegisterDeviceAction.setMobileUUID(DataManager.getInstance().getUUID());
		mRegisterDeviceAction.setDeviceName(strDeviceName);
		mXmlHandler.start(mRegisterDeviceAction);
	}
	
	/**
	 * Sends to the site currently selected in DataManager along with the last known phone
	 * location. The result reaches mSendedListener with a toast on success or an error dialog on
	 * failure.
	 */
	public void alarm()
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		GPSAttribute mGPSAttribute = DataManager.getInstance().getMobileLocation();
		SitesListData mSite = DataManager.getInstance().getSitesListData();

		AlarmAction mAlarmAction = new AlarmAction();
		mAlarmAction.setParameter(UrlManager.getInstance().getAlarmUrl(mSite.LoginHost, mSite.LoginPort), mSite.LoginAccount, mSite.LoginPassword, this);
		mAlarmAction.setGPS(mGPSAttribute.getLongitude(), mGPSAttribute.getLatitude());
		mAlarmAction.setMobileUUID(DataManager.getInstance().getUUID());
		mXmlHandler.start(mAlarmAction);
	}
	
	/**
	 * Forwards the chosen targets, device and item ids and the text to the current site. A site
	 * whose type_id contains "CMS" uses setCMSSourceParameter, while the others use setParameter
	 * with the same URL and credentials.
	 */
	public void notify(final ArrayList<Element>mSelectedElementArrayList, 
				final String strSelectObjectMoId, 
				final String strObjectCamId, 
				final String strSelectObjectCamUUID, 
				final String strCheckedMoId,
				final String strCheckedCamId,
				final String strText)
	{
		if (mBaseView != null)
			mBaseView.showCancelLoading(this);
		
		GPSAttribute mGPSAttribute = DataManager.getInstance().getMobileLocation();
		SitesListData mSite = DataManager.getInstance().getSitesListData();
		NotifyAction mNotifyAction = new NotifyAction();
		if (mSite.type_id.contains("CMS"))
			mNotifyAction.setCMSSourceParameter(UrlManager.getInstance().getNotifyUrl(mSite.LoginHost, mSite.LoginPort), mSite.LoginAccount, mSite.LoginPassword, this);
		else
			mNotifyAction.setParameter(UrlManager.getInstance().getNotifyUrl(mSite.LoginHost, mSite.LoginPort), mSite.LoginAccount, mSite.LoginPassword, this);
		mNotifyAction.setGPS(mGPSAttribute.getLongitude(), mGPSAttribute.getLatitude());
		mNotifyAction.setMobileUUID(DataManager.getInstance().getUUID());
		mNotifyAction.setTarget(mSelectedElementArrayList);
		mNotifyAction.setDeviceType(strSelectObjectMoId);
		mNotifyAction.setID(strObjectCamId);
		mNotifyAction.setDeviceUUID(strSelectObjectCamUUID);
		mNotifyAction.setItemID(strCheckedMoId);
		mNotifyAction.setItemUUID(strCheckedCamId);
		mNotifyAction.setDescription(strText);
		mXmlHandler.start(mNotifyAction);
	}
	
	public String getMobileArn()
	{
		return this.strMobileArn;
	}
	
	public String getNSIP()
	{
		return this.strNSIP;
	}
	
	public String getNSPort()
	{
		return this.strNSPort;
	}
	
	public String getNSAccount()
	{
		return this.strNSAccount;
	}
	
	public String getNSPassword()
	{
		return this.strNSPassword;
	}
	
	public String getDeviceName()
	{
		return this.strDeviceName;
	}
	
	/**
	 * Calls the listener method named strMethodName on the handler's thread. With data, getMethod
	 * needs a public method whose single parameter is exactly data's runtime class, so an Integer
	 * code looks up (Integer) and not (int). Any lookup or invocation exception is swallowed, and
	 * the loading view is closed either way.
	 */
	private void actionCallback(final String strMethodName, final Object data, final Object callBackListener) 
	{
		if (callBackListener != null) 
		{
			mUI_Handler.post(new Runnable() {
						public void run() {
							Class clsUICallback = callBackListener.getClass();
							try {
								if (data != null) {
									Method method = clsUICallback.getMethod(strMethodName, data.getClass());
									method.invoke(callBackListener, data);

								} else {
									Method method = clsUICallback.getMethod(strMethodName);
									method.invoke(callBackListener);
								}
							} catch (Exception e) {
								
							}
							if (mBaseView != null)
								mBaseView.cancelLoading();
						}
					});
		}
	}
	
	/**
	 * Same dispatch as actionCallback, followed by closing the loading view and showing an error
	 * dialog with the given title and reason. Nothing is posted when the listener is null.
	 */
	private void actionCallbackWithMessage(final String strMethodName, final Object data, final String title, final String strReason, final Object callBackListener) 
	{
		if (callBackListener != null) 
		{
			mUI_Handler.post(new Runnable() 
			{
				public void run() 
				{
					Class clsUICallback = callBackListener.getClass();
					try {
						if (data != null) 
						{
							Method method = clsUICallback.getMethod(strMethodName, data.getClass());
							method.invoke(callBackListener, data);
	
						} 
						else 
						{
							Method method = clsUICallback.getMethod(strMethodName);
							method.invoke(callBackListener);
						}
					} catch (Exception e) {
						
					}
					if (mBaseView != null) 
					{
						mBaseView.cancelLoading();
						mBaseView.showErrorMessage(title, strReason, null);
					}
				}
			});
		}
	}
	
	/**
	 * Same dispatch as actionCallback, followed by closing the loading view and showing a long
	 * toast with the reason.
	 */
	private void actionCallbackWithToast(final String strMethodName, final Object data, final String strReason, final Object callBackListener) 
	{
		if (callBackListener != null) 
		{
			mUI_Handler.post(new Runnable() 
			{
				public void run()
				{
					Class clsUICallback = callBackListener.getClass();
					try {
						if (data != null) 
						{
							Method method = clsUICallback.getMethod(strMethodName, data.getClass());
							method.invoke(callBackListener, data);
	
						} 
						else 
						{
							Method method = clsUICallback.getMethod(strMethodName);
							method.invoke(callBackListener);
						}
					} catch (Exception e) {
						
					}
					if (mBaseView != null) 
					{
						mBaseView.cancelLoading();
						mBaseView.showToastLong(strReason);
					}
				}
			});
		}
	}

	/**
	 * Dispatches on the action type. mData is a Byte for registration checks and a String for
	 * topic, subscription, token and endpoint results. It is an Integer code on subscribe,
	 * unsubscribe and replace failures, and a HashMap for system config.
	 */
	@Override
	public void onFinished(final XmlType mType, final boolean bIsSuccess, final Object mData)
	{
		// A failed new-server check falls back to the old-server check with the same stored
		// connection.
		if (mType == XmlType.CheckRegisteredWithNewServer)
		{
			if (bIsSuccess)
			{
				// Zero means not registered and any other value registered. The stored value keeps
				// checkRegistered idle until reset, unless it is -1.
				byServerRegisteredStatus = ((Byte) mData).byteValue();
				
				if (byServerRegisteredStatus == 0)
					actionCallback("onMobileNotRegistered", null, mRegisteredListener);
				else
					actionCallback("onMobileIsRegistered", null, mRegisteredListener);
			}
			else
				checkRegisteredWithOldServer();
		}
		else if (mType == XmlType.CheckRegisteredWithOldServer)
		{
			if (bIsSuccess)
			{
				byServerRegisteredStatus = ((Byte) mData).byteValue();
				
				if (byServerRegisteredStatus == 0)
					actionCallback("onMobileNotRegistered", null, mRegisteredListener);
				else
					actionCallback("onMobileIsRegistered", null, mRegisteredListener);
			}
			else
			{
				// Status 0 blocks repeated checks until resetServerRegisteredStatus.
				byServerRegisteredStatus = 0;
				actionCallbackWithMessage(
						"onCheckRegisteredFail", 
						null, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.connection_failed), 
						mRegisteredListener);
			}
		}
		else if (mType == XmlType.NotificationGetCamSystemInfo)
		{
			if (bIsSuccess)
			{
				String strTopicArn = (String) mData;
				// After applyForAdd the flags always differ, so it subscribes. After
				// applyForUpdate it subscribes when receiving was just switched on and replaces
				// when it was already on.
				if (bOldIsReceived != bIsReceived)
				{
					subscribeCamera(strTopicArn);
				}
				else
				{
					replaceTopic(strTopicArn);
				}
			}
			else
			{
				actionCallbackWithMessage(
						"onGetCameraTopicFail", 
						null, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.InvalidGetSourceId), 
						mRegisteredListener);
			}
		}
		else if (mType == XmlType.SubscribeAction)
		{
			if (bIsSuccess)
			{
				strSubscriptionArn = (String) mData;
				actionCallback("onSubscribedSuccess", strSubscriptionArn, mRegisteredListener);
			}
			else
			{
				// The server code is shown in brackets: code 403 gives the message followed by
				// "(403)".
				Integer code = (Integer) mData;
				actionCallbackWithMessage(
						"onSubscribedFail", 
						code, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.connect_to_notification_server_failed) + "(" + code + ")", 
						mRegisteredListener);
			}
		}
		else if (mType == XmlType.UnsubscribeAction)
		{
			if (bIsSuccess)
			{
				strSubscriptionArn = "";
				actionCallback(
						"onUnsubscributeSuccess", 
						null, 
						mRegisteredListener);
			}
			else
			{
				Integer code = (Integer) mData;
				actionCallbackWithMessage(
						"onUnsubscributeFail", 
						code, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.connect_to_notification_server_failed) + "(" + code + ")", 
						mRegisteredListener);
			}
		}
		else if (mType == XmlType.ReplaceTopicAction)
		{
			if (bIsSuccess)
			{
				strSubscriptionArn = (String) mData;
				actionCallback(
						"onReplacedTopicSuccess", 
						strSubscriptionArn, 
						mRegisteredListener);
			}
			else
			{
				Integer code = (Integer) mData;
				actionCallbackWithMessage(
						"onReplacedTopicFail", 
						code, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.connect_to_notification_server_failed) + "(" + code + ")", 
						mRegisteredListener);
			}
		}
		else if (mType == XmlType.GetSystemConfig)
		{
			if (bIsSuccess)
			{
				// The UUID from system config is kept in strSubscriptionArn and later handed to
				// onRegisteredSuccess.
				strSubscriptionArn = (String) ((HashMap) mData).get("UUID");
				registerWithNewServer();
			}
			else
			{
				actionCallback("onRegisteredFail", (HashMap) mData, mRegisteredListener);
			}
		}
		else if (mType == XmlType.RegisterMobile)
		{
			if (bIsSuccess)
			{
				// A successful RegisterMobile marks the current site with isPushVideoRegistration
				// 2 and as not an old push server.
				DataManager.getInstance().getSitesListData().isOldPushVideoServer = false;
				DataManager.getInstance().getSitesListData().isPushVideoRegistration = 2;
				actionCallback("onRegisteredSuccess", this.strSubscriptionArn, mRegisteredListener);
				
			}
			else
			{
				// A failed RegisterMobile still reports onRegisteredSuccess, but marks the site as
				// an old push server with value 1.
				DataManager.getInstance().getSitesListData().isOldPushVideoServer = true;
				DataManager.getInstance().getSitesListData().isPushVideoRegistration = 1;
				actionCallback("onRegisteredSuccess", this.strSubscriptionArn, mRegisteredListener);
			}
		}
		else if (mType == XmlType.RegisterDevice)
		{
			if (bIsSuccess)
			{
				actionCallback("onRegisteredSuccess", this.strSubscriptionArn, mRegisteredListener);
			}
			else
			{
				actionCallbackWithMessage(
						"onRegisteredFail", 
						null, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.loginNetworkfailMsgStr) + "(" + CodeTable.REGISTER_TO_SERVER + ")", 
						mRegisteredListener);
			}
		}
		else if (mType == XmlType.Alarm)
		{
			if (bIsSuccess)
			{
				actionCallbackWithToast("onAlarmSuccess", null, mContext.getString(R.string.alarm_send), mSendedListener);
			}
			else
			{
				actionCallbackWithMessage(
						"onAlarmFail", 
						null, 
						mContext.getString(R.string.notification_alarm), 
						mContext.getString(R.string.failed), 
						mSendedListener);
			}
		}
		else if (mType == XmlType.Notify)
		{
			if (bIsSuccess)
			{
				actionCallbackWithToast("onNotifySuccess", null, mContext.getString(R.string.notification_sent), mSendedListener);
			}
			else
			{
				actionCallbackWithMessage(
						"onNotifyFail", 
						null, 
						mContext.getString(R.string.notification_send), 
						mContext.getString(R.string.failed), 
						mSendedListener);
			}
		}
		else if (mType == XmlType.GetDeviceTokenAction)
		{
			if (bIsSuccess)
			{
				strToken = (String) mData;
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				String mCurrentToken = pref.getString("DeviceToken", null);
				
				// True when no token was stored before or the new token differs from it.
				if (this.strToken != null && this.strToken.equals(mCurrentToken))
					bIsTokenChanged = false;
				else
					bIsTokenChanged = true;
				
				// commit writes before returning, so subscribeCamera can read the new token right
				// after.
				Editor mEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				mEditor.putString("DeviceToken", this.strToken);
				mEditor.commit();
				actionCallback("onGotDeviceTokenSuccess", this.strToken, mEndPointRegisteredListener);
			}
			else
			{
				actionCallback("onGotDeviceTokenFail", null, mEndPointRegisteredListener);
			}
		}
		else if (mType == XmlType.RegisterEndpontAction)
		{
			if (bIsSuccess)
			{
				strMobileArn = (String) mData;

				// 儲存註冊通知伺服器的資料
				ContentValues value = new ContentValues();
				value.put(SiteDBHelper.NotificationTable_Field[1], strNSIP);
				value.put(SiteDBHelper.NotificationTable_Field[2], strNSPort);
				value.put(SiteDBHelper.NotificationTable_Field[3], strNSAccount);
				value.put(SiteDBHelper.NotificationTable_Field[4], strNSPassword);
				value.put(SiteDBHelper.NotificationTable_Field[5], strDeviceName);
				value.put(SiteDBHelper.NotificationTable_Field[6], strMobileArn);
				
				// Same insert-or-update choice as in applyForNS, this time storing the new
				// endpoint.
				if (strNSID.equals(""))
				{
					if (mSiteDBHelper.insertNotifiTable(value))
					{
						loadNSID();
						actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
					}
					else
					{
						// init reloads the fields from the saved row, so the endpoint that failed
						// to save is dropped from memory.
						this.init(mContext);
						actionCallbackWithMessage("onRegisteredEndpointFail", 
								null, 
								mContext.getString(R.string.error), 
								mContext.getString(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")", 
								mEndPointRegisteredListener);
					}
				}
				else
				{
					if (mSiteDBHelper.updateNotifiTable(strNSID, value))
						actionCallback("onRegisteredEndpointSuccess", strMobileArn, mEndPointRegisteredListener);
					else	
					{
						this.init(mContext);
						actionCallbackWithMessage(
								"onRegisteredEndpointFail", 
								null, 
								mContext.getString(R.string.error), 
								mContext.getString(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")", 
								mEndPointRegisteredListener);
					}
				}
			}
			else
			{
				// Registration failed, so init restores the fields from the saved row and memory
				// matches the database again.
				this.init(mContext);
				actionCallbackWithMessage(
						"onRegisteredEndpointFail", 
						null, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_SNS_SUBSCRIBE_TOPIC_ERROR + ")", 
						mEndPointRegisteredListener);		
			}
		}
		else if (mType == XmlType.UnRegisterEndpontAction)
		{
			if (bIsSuccess)
			{
				// 儲存註冊通知伺服器的資料
				ContentValues value = new ContentValues();
				value.put(SiteDBHelper.NotificationTable_Field[1], strNSIP);
				value.put(SiteDBHelper.NotificationTable_Field[2], strNSPort);
				value.put(SiteDBHelper.NotificationTable_Field[3], strNSAccount);
				value.put(SiteDBHelper.NotificationTable_Field[4], strNSPassword);
				value.put(SiteDBHelper.NotificationTable_Field[5], strDeviceName);
				value.put(SiteDBHelper.NotificationTable_Field[6], "");
				
				// Success needs both the settings row update and unRegisterEndpoint_Site. The
				// endpoint is cleared in memory in both branches because the server already
				// removed it.
				if (mSiteDBHelper.updateNotifiTable(strNSID, value) && mSiteDBHelper.unRegisterEndpoint_Site())
				{
					strMobileArn = "";
					actionCallback("onUnRegisteredSuccess", null, mEndPointRegisteredListener);
				}
				else	
				{
					this.init(mContext);
					strMobileArn = "";
					actionCallbackWithMessage(
							"onUnRegisteredFail", 
							null, 
							mContext.getString(R.string.error), 
							mContext.getString(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR + ")", 
							mEndPointRegisteredListener);
				}
			}
			else
			{
				// The endpoint was not removed, so init restores the saved settings, including the
				// endpoint still stored there.
				this.init(mContext);
				actionCallbackWithMessage(
						"onUnRegisteredFail", 
						null, 
						mContext.getString(R.string.error), 
						mContext.getString(R.string.connect_to_notification_server_failed) + "(" + CodeTable.ENDPOINT_SNS_UNSUBSCRIBE_TOPIC_ERROR + ")", 
						mEndPointRegisteredListener);		
			}
		}
	}
	
	/**
	 * Cancels notification ids 0 through 9 only. A notification posted with id 10 stays.
	 */
	public void removeAllNotificationSenderID(Context mContext)
	{
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		for (int nIndex = 0; nIndex < 10; nIndex++)
		{
			mNotificationManager.cancel(nIndex);
		}
	}
	
	/**
	 * Stops whatever action is running, for screens that leave without pressing cancel.
	 */
	public void stopXMLHandler()
	{
		mXmlHandler.stop();
	}

	/**
	 * Reads the id of the first row after an insert, so strNSID is no longer empty and later saves
	 * update that row.
	 */
	private void loadNSID()
	{
		Cursor cNotifiCursor = mSiteDBHelper.selectNotifiTable_All();
		if (cNotifiCursor.moveToFirst())
			strNSID = cNotifiCursor.getString(cNotifiCursor.getColumnIndex(SiteDBHelper.NotificationTable_Field[0]));
		cNotifiCursor.close();
	}
}
