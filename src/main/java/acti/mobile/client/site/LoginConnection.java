/*
 * Runs a site login as a chain of asynchronous requests. Each finished request picks the next one,
 * and a branch ends the login by posting a message to the Handler given to setHandler. A caller
 * first sets the site with setParameter, then the Handler, the device-connection handler and the
 * database helpers. It then starts one entry request: cloud project, server product info, ZNR
 * device info, camera system info or ONVIF services. XML results come back through onFinished by
 * XmlType, camera results through onDeviceConnectedSuccess and onDeviceConnectedFail, ONVIF
 * replies through onOnvifRequestFinishListener, and push registration through onRegisteredSuccess
 * and onRegisteredFail. The branches read product, device and site data from the DataManager
 * singleton to choose each step, while znrEntrySetId and vgaChannel hold loop positions between
 * callbacks.
 */
package acti.mobile.client.site;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.DeviceHasGPSDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.DeviceConnectedListener;
import acti.tool.listener.NotificationRegisteredListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.OnvifDeviceConnectionHandler;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.onvif.RecordingItem;
import acti.xml.action.CloudGetProjectAction;
import acti.xml.action.DeviceConfigAction;
import acti.xml.action.DeviceDIOPortBindingAction;
import acti.xml.action.DeviceDIOPortConfigAction;
import acti.xml.action.DeviceMotionConfigAction;
import acti.xml.action.DevicePortAction;
import acti.xml.action.DevicePresetGetAction;
import acti.xml.action.DeviceSystemInfoAction;
import acti.xml.action.ENRViewInfoAction;
import acti.xml.action.ExtendedDeviceConfigAction;
import acti.xml.action.MapAction;
import acti.xml.action.MapPresetAction;
import acti.xml.action.NetworkBindingAction;
import acti.xml.action.OBJMotionConfigAction;
import acti.xml.action.POSDeviceConfigAction;
import acti.xml.action.ProductionInfoAction;
import acti.xml.action.ServerLocationAction;
import acti.xml.action.SourceConfigAaction;
import acti.xml.action.TopicListAction;
import acti.xml.action.UserConfigAction;
import acti.xml.action.UserGroupListAction;
import acti.xml.action.UserListAction;
import acti.xml.action.ViewConfigAction;
import acti.xml.action.ViewGroupConfigAction;
import acti.xml.action.XmlHandler;
import acti.xml.action.ZnrChannelDetailInfoAction;
import acti.xml.action.ZnrDeviceInfoAction;
import acti.xml.action.ZnrDoInfoAction;
import acti.xml.action.ZnrGetDeiveInfosAction;
import acti.xml.action.ZnrGetPatrolsAction;
import acti.xml.action.ZnrGetPrestsAction;
import acti.xml.action.ZnrPTZPermissionAction;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendeza.data.CodeTable;
import com.zendeza.data.UrlManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements five listener interfaces so that every asynchronous completion comes back to this one
 * object. That covers XML actions, the device-connection handler, the notification handler and the
 * ONVIF handler. The object then picks the next request from its own fields and the DataManager
 * state.
 */
public class LoginConnection  implements OnActionFinishedListener, Serializable,DeviceConnectedListener,NotificationRegisteredListener ,OnvifRequestListener{

    private static final long serialVersionUID = 1691930945759317359L;
    /**
     * Message what codes posted to the handler. Branches also post the raw codes 400 and 401. A
     * 400 carries an ErrorCode string in the Bundle, sometimes with Threshold and ErrorCount. A
     * 401 marks a rejected account or password. The receiving Handler sees all of these.
     */
    private final int SettingError = 0;
    private final int ChangeToViewSelection = 1;
    private final int ChangeToLiveView = 2;
    private final int ToViewSelectionMap = 3;
    private final int NO_UNIT_TYPE = 5;
    private final int ChangeToCloudProject = 6;
    private final int DeviceConnectedFail = 7;
    private final int OnvifDeviceConnectedFail = 8;
    /**
     * Receives every message that ends a login. sendMessage dereferences it, so setHandler must be
     * called before any start method.
     */
    private Handler handler;

    /**
     * 區別activity，走不同instruction
     */
    public enum ActivityMode {
        MainMobileClientActivity,
        Map
    }

    private ActivityMode mode;
    /**
     * Every XML request of the chain is started on this one handler, and isRunning and stop act on
     * it alone.
     */
    private XmlHandler xmlHandler;
    public XmlHandler[] xmlHandler_CMS;
    /**
     * Host, port, account, password and SSL flag used to build every request. The ZNR
     * channel-detail step replaces it with the DataManager copy. The server-location step writes
     * latitude and longitude into it.
     */
    private SitesListData sitesListData;
    /**
     * Product type chosen for the login. In the product-info branch, NONE and MediaServer accept
     * any reported product. In the camera branches, Device accepts any reported product. Any other
     * value must equal the reported product, or the login ends with SettingError.
     */
    private ProductInfo.ServerType loginServerType;
    /**
     * Runs the camera connection started by startCamSystemInfoAction. It has to be set through
     * setDeviceConnectionHandler, which also registers this object as its listener.
     */
    private DeviceConnectionHandler mDeviceConnectionHandler;
    private int cmsModificationNum;
    /**
     * Channel counter for the _4VGA and _6VGA stream modes. GetDeviceSystemInfo sets it to 2. Each
     * successful motion reply adds one, until it passes 4 or 6.
     */
    private int vgaChannel;
    /**
     * Position in DataManager.getZnrDeviceConfigKey() for the three per-device ZNR passes:
     * permission, presets and patrols. Each pass starts again at 0.
     */
    private int znrEntrySetId =0;//znrChannelDetail 和 znrPTZPermission 并请求时候使用
    /**
     * Set by startProductionInfoAction and cleared by setParameter. The ONVIF 404 fallback starts
     * product info only while this is false. A Device login can go camera, ONVIF, product info,
     * ZNR device info and back to camera. If ONVIF then answers 404 again, the login ends with
     * that status instead of repeating the cycle.
     */
    private boolean productInfoRequested;
    /**
     * Each instance owns a new XmlHandler. The mode stays fixed for the instance's lifetime.
     */
    public LoginConnection(ActivityMode mode) {
        this.mode = mode;
        xmlHandler = new XmlHandler();
    }

    /**
     * Must run before any start method, because every URL and credential comes from sitesListData.
     * The UrlManager SSL flags for normal and source connections are static. Setting them here
     * affects every URL built afterwards, not only this login's.
     */
    public void setParameter(ProductInfo.ServerType serverType, SitesListData sitesListData) {
        this.loginServerType = serverType;
        this.sitesListData = sitesListData;
        productInfoRequested = false;
        UrlManager.UseSSLConnection = sitesListData.isSSL;
        UrlManager.UseSSLSourceConnection = sitesListData.isSSL;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns the site data in use. After the ZNR channel-detail step this is the DataManager
     * copy, and after server location it holds the coordinates written there.
     */
    public SitesListData getSitesListData() {
        return sitesListData;
    }

    /**
     * Registering this object as the connected listener sends the outcome of
     * startCamSystemInfoAction to onDeviceConnectedSuccess or onDeviceConnectedFail.
     */
    public void setDeviceConnectionHandler(DeviceConnectionHandler mDeviceConnectionHandler) {
        this.mDeviceConnectionHandler = mDeviceConnectionHandler;
        this.mDeviceConnectionHandler.setDeviceConnectedListener(this);

    }

    /**
     * Reports only the XML handler. A camera connection or ONVIF query in progress is not
     * reflected here.
     */
    public boolean isRunning() {
        return xmlHandler.isRunning();
    }
    /**
     * product type:Cloud
     */
    public void startCloudInfoAction(){
        CloudGetProjectAction cloudGetProjectAction = new CloudGetProjectAction();
        cloudGetProjectAction.setParameter(UrlManager.getInstance().getCloudProjectUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
        xmlHandler.start(cloudGetProjectAction);
    }
    /**
     * Entry point for ZNR recorders, also reached when the product-info request fails. Its reply
     * under GetZNRDeviceInfo either starts the recorder's device list or falls back to the camera
     * or ONVIF path.
     */
    public void startZNRDeviceInfoAction() {

        ZnrDeviceInfoAction znrDeviceInfoAction = new ZnrDeviceInfoAction();
        znrDeviceInfoAction.setParameter(UrlManager.getInstance().getDeviceInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
        xmlHandler.start(znrDeviceInfoAction);
    }
    /**
     * product type: Server
     */
    public void startProductionInfoAction() {
        productInfoRequested = true;
        ProductionInfoAction productionInfoAction = new ProductionInfoAction();
        productionInfoAction.setParameter(UrlManager.getInstance().getProductInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
        xmlHandler.start(productionInfoAction);
    }
    /**
     * product type:Cam
     */
    public void startCamSystemInfoAction() {
        mDeviceConnectionHandler.setLogin(true);
        mDeviceConnectionHandler.setLoginServerType(loginServerType);
        mDeviceConnectionHandler.setSitesListData(sitesListData);
        mDeviceConnectionHandler.setChannel(null);
        mDeviceConnectionHandler.start();
    }

    /**
     * product type:Onvif
     */
    public void startOnvifCamSystemInfoAction() {

        OnvifDeviceConnectionHandler onvifDeviceConnectionHandler = OnvifDeviceConnectionHandler.getInstance();
        onvifDeviceConnectionHandler.init(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword);
        onvifDeviceConnectionHandler.getDeviceServices(this);
    }

    /**
     * The handler is stopped before posting, so no request of this chain is still running when
     * the terminal message arrives.
     */
    private void sendMessage(int what) {
        xmlHandler.stop();
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Same as the one-argument form, but also attaches a Bundle carrying ErrorCode, and for some
     * failures Threshold and ErrorCount.
     */
    private void sendMessage(int what, Bundle b) {
        xmlHandler.stop();
        Message msg = new Message();
        msg.what = what;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void onFinished(XmlHandler.XmlType xmlType, boolean isSuccess, Object result) {
            if (xmlType == XmlHandler.XmlType.GetProductInfo) {
                if (isSuccess) {
                    // The login type must match the reported product unless it is NONE or
                    // MediaServer. For example, login type NVR with a reported CMS ends in
                    // SettingError. Login type NONE with a reported BKS continues to user config.
                    if ( (loginServerType == ProductInfo.ServerType.NONE||loginServerType == ProductInfo.ServerType.MediaServer)||( loginServerType == DataManager.getInstance().getProductInfo().getProduct())) {
                        ProductInfo.ServerType type = DataManager.getInstance().getProductInfo().getProduct();

                        // An ENR whose ENR type equals "ENR" or contains "G2" fails this first
                        // test and falls to the second branch. Both branches request user config.
                        // The ENR type is checked again after the POS step to choose the view
                        // request. Products not named in either branch end with SettingError.
                        if (type == ProductInfo.ServerType.NVR ||
                                type == ProductInfo.ServerType.CMS ||
                                type == ProductInfo.ServerType.BKS ||
                                (type == ProductInfo.ServerType.ENR && !(DataManager.getInstance().getProductInfo().getENRType().equals("ENR") || DataManager.getInstance().getProductInfo().getENRType().contains("G2"))))
                        {
                            UserConfigAction userConfigAction = new UserConfigAction();
                            userConfigAction.setParameter(UrlManager.getInstance().getUserConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(userConfigAction);
                        } else if (type == ProductInfo.ServerType.ENR || type == ProductInfo.ServerType.ERCServer) {
                            UserConfigAction userConfigAction = new UserConfigAction();
                            userConfigAction.setParameter(UrlManager.getInstance().getUserConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(userConfigAction);
                        } else {
                            sendMessage(SettingError);
                        }
                    } else {
                        sendMessage(SettingError);
                    }
                }else {
                    // Any product-info failure, whatever its status, moves on to the ZNR
                    // device-info request.
                    startZNRDeviceInfoAction();
            }
            }else if (xmlType == XmlHandler.XmlType.CloudGetProject) {
                // The result is cast only on failure and not used on success. A failure map
                // missing httpStatusCode or errorCode would throw at the equals calls below.
                HashMap<String, String> map = isSuccess ? null : (HashMap<String, String>) result;
                if (isSuccess) {
                    ProductInfo productInfo = new ProductInfo();
                    // A cloud login gets no product-info reply. A ProductInfo with product Cloud
                    // is stored in DataManager before the message is posted.
                    productInfo.setProduct("Cloud");
                    DataManager.getInstance().setProductInfo(productInfo);
                    sendMessage(ChangeToCloudProject);
                } else if (map.get("httpStatusCode").equals("401")) {
                    // A cloud 401 posts the bare 401 message with no Bundle.
                    sendMessage(401);
                } else {
                    Bundle b = new Bundle();
                    // An empty errorCode is replaced with the GET_USER_LOGIN code, so the posted
                    // Bundle never holds an empty ErrorCode.
                    b.putString("ErrorCode", map.get("errorCode").equals("") ? String.valueOf(CodeTable.GET_USER_LOGIN) : map.get("errorCode"));
                    sendMessage(400, b);
                }
            }else if (xmlType == XmlHandler.XmlType.GetZNRDeviceInfo) {
                if (isSuccess) {
                    // A Device login that reaches a ZNR recorder ends here with the ZNR
                    // device-info error, without loading the recorder's channels.
                    if (loginServerType == ProductInfo.ServerType.Device){
                        Bundle b = new Bundle();
                        b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfo_ERROR));
                        sendMessage(400, b);
                        return;
                    }
                    // For every other login type, the recorder's device list is requested next.
                    // Its reply starts the channel-detail step.
                    ZnrGetDeiveInfosAction znrGetDeiveInfosAction = new ZnrGetDeiveInfosAction();
                    znrGetDeiveInfosAction.setParameter(UrlManager.getInstance().getDeviceInfosUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(znrGetDeiveInfosAction);
                }else {
                    // errorCode defaults to an empty string when the key is missing, so the equals
                    // tests below always have a value. httpStatusCode has no default and must be
                    // present.
                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    String errorCode = "";
                    if (map.containsKey("errorCode")){
                        errorCode = map.get("errorCode");
                    }

                    // On 404 or 400, NVR, CMS, ERCServer and ENR logins end with SettingError.
                    // Every other login type, including Device and NONE, falls back to the camera
                    // connection.
                    if (httpStatusCode.equals("404") || httpStatusCode.equals("400")) {
                        if (loginServerType == ProductInfo.ServerType.NVR ||
                                loginServerType == ProductInfo.ServerType.CMS ||
                                loginServerType == ProductInfo.ServerType.ERCServer ||
                                loginServerType == ProductInfo.ServerType.ENR
                                ) {
                            sendMessage(SettingError);
                        } else {
                            startCamSystemInfoAction();
                        }
                    }else if (httpStatusCode.equals("599") || (httpStatusCode.equals("200") && errorCode.equals("notServer"))){
                        if (errorCode.equals("50808") || errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50801")) {
                            sendMessage(401);//帳號不存在,帳號密碼錯誤
                        }else if (errorCode.equals("notServer")){
                            sendMessage(SettingError);
                        } else {
                            Bundle b = new Bundle();
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfo_ERROR));
                            sendMessage(400, b);
                        }
                    } else if (loginServerType.equals(ProductInfo.ServerType.Onvif)) {
                        startOnvifCamSystemInfoAction();
                    } else {
                        Bundle b = new Bundle();
                        b.putString("ErrorCode", String.valueOf(CodeTable.GET_PRODUCT_INFO_ERROR));
                        sendMessage(400, b);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetZNRDeviceInfos) {
                if (isSuccess) {
                    ZnrChannelDetailInfoAction znrChannelDetailInfoAction = new ZnrChannelDetailInfoAction();
                    znrChannelDetailInfoAction.setParameter(UrlManager.getInstance().getChannelDeviceInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(znrChannelDetailInfoAction);
                }else {
                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    // 406 is handled like 401. A 599 is split by errorCode into credential
                    // failures and the device-list error.
                    if (httpStatusCode.equals("401") || httpStatusCode.equals("406")) {
                        sendMessage(401);//帳號不存在,帳號密碼錯誤
                    }else if (httpStatusCode.equals("599")){
                        // Here errorCode is read without a default, so a 599 reply must carry it.
                        String errorCode = map.get("errorCode");
                        if (errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50801")) {
                            sendMessage(401);//帳號不存在,帳號密碼錯誤
                        }else {
                            Bundle b = new Bundle();
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfos_ERROR));
                            sendMessage(400, b);
                        }
                    }else {
                        Bundle b = new Bundle();
                        b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZnrGetDeviceInfos_ERROR));
                        sendMessage(400, b);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetZNRChannelDetail) {
                if (isSuccess) {
                    // The length of the key list sets the length of each pass. With no ZNR device
                    // keys, all three passes are skipped and the login ends at once with
                    // ChangeToViewSelection.
                    znrEntrySetId = 0;//初始值，从头开始同步请求
                    if (DataManager.getInstance().getZnrDeviceConfigKey().size()>0) {
                        String deviceId = DataManager.getInstance().getZnrDeviceConfigKey().get(znrEntrySetId);
                        ZnrPTZPermissionAction znrPTZPermissionAction = new ZnrPTZPermissionAction();
                        // From here on, the site data comes from DataManager and replaces the
                        // object given to setParameter. Later requests and getSitesListData use
                        // that copy.
                        sitesListData = DataManager.getInstance().getSitesListData();
                        znrPTZPermissionAction.setParameter(UrlManager.getInstance().getZNRPTZPermissionUrl(sitesListData.LoginHost, sitesListData.LoginPort, deviceId), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(znrPTZPermissionAction);
                    }else {
                        sendMessage(ChangeToViewSelection);
                    }

                }else {
                    // errorCode is compared below without a default, so the failure map must hold
                    // it as well as httpStatusCode.
                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    String  errorCode = map.get("errorCode");
                    if (httpStatusCode.equals("401") || httpStatusCode.equals("406") ) {
                        sendMessage(401);//帳號不存在,帳號密碼錯誤
                    }else if (httpStatusCode.equals("599")) {
                        if (errorCode.equals("50802") || errorCode.equals("105") || errorCode.equals("50801")) {
                            sendMessage(401);//帳號不存在,帳號密碼錯誤
                        }else {
                            Bundle b = new Bundle();
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZNRChannelDetail_ERROR));
                            sendMessage(400, b);
                        }
                    }else {
                        // Unlike the 599 case, other failures forward the server's own errorCode
                        // when it is not empty. Otherwise they use the channel-detail error.
                        Bundle b = new Bundle();
                        if (!errorCode.equals("")){
                            b.putString("ErrorCode", errorCode);
                        }else {
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZNRChannelDetail_ERROR));
                        }
                        sendMessage(400, b);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.ZnrGetPTZPermission) {
                // Each ZNR device gets one request per pass, in key order, and every reply
                // advances znrEntrySetId by one. The last index is getDeviceConfig().size() - 1,
                // but the ids come from getZnrDeviceConfigKey(), so both must hold the same number
                // of entries. With 3 devices the bound is 2: permission runs for index 0, 1 and 2,
                // then the index resets to 0 and presets start. Presets and patrols then run the
                // same way. A reply without deviceId ends the login with the channel-detail error.
                HashMap hashMap = (HashMap) result;

                if (hashMap != null && hashMap.containsKey("deviceId")) {
                    int lastZnrDeviceIndex = DataManager.getInstance().getDeviceConfig().size() - 1;
                    if (lastZnrDeviceIndex > znrEntrySetId) {
                        znrEntrySetId = znrEntrySetId + 1;
                        String deviceId = DataManager.getInstance().getZnrDeviceConfigKey().get(znrEntrySetId);
                        ZnrPTZPermissionAction znrPTZPermissionAction = new ZnrPTZPermissionAction();
                        sitesListData = DataManager.getInstance().getSitesListData();
                        znrPTZPermissionAction.setParameter(UrlManager.getInstance().getZNRPTZPermissionUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(deviceId)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(znrPTZPermissionAction);
                    }else {
                        znrEntrySetId = 0;
                        String deviceId = DataManager.getInstance().getZnrDeviceConfigKey().get(znrEntrySetId);
                        ZnrGetPrestsAction znrGetPrestsAction = new ZnrGetPrestsAction();
                        znrGetPrestsAction.setParameter(UrlManager.getInstance().getZNRPresetsUrl(sitesListData.LoginHost, sitesListData.LoginPort,deviceId), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(znrGetPrestsAction);
                    }
                } else {
                    Bundle b = new Bundle();
                    b.putString("ErrorCode", String.valueOf(CodeTable.GET_ZNRChannelDetail_ERROR));
                    sendMessage(400, b);
                }
            }
            else if (xmlType == XmlHandler.XmlType.ZnrGetPreset) {
                // Uses the same stepping as the permission pass. Each reply that has a deviceId
                // asks for the next key's presets. After the last device, the position returns to
                // 0 and the patrol pass starts with the first key.
                HashMap hashMap = (HashMap) result;

                if (hashMap !=null&&hashMap.containsKey("deviceId")){
                    int lastZnrDeviceIndex = DataManager.getInstance().getDeviceConfig().size() - 1;
                    if (lastZnrDeviceIndex > znrEntrySetId) {
                        znrEntrySetId = znrEntrySetId + 1;
                        String deviceId = DataManager.getInstance().getZnrDeviceConfigKey().get(znrEntrySetId);
                        ZnrGetPrestsAction znrGetPrestsAction = new ZnrGetPrestsAction();
                        znrGetPrestsAction.setParameter(UrlManager.getInstance().getZNRPresetsUrl(sitesListData.LoginHost, sitesListData.LoginPort,String.valueOf(deviceId)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(znrGetPrestsAction);
                    }else{
                        znrEntrySetId = 0;
                        String deviceId = DataManager.getInstance().getZnrDeviceConfigKey().get(znrEntrySetId);
                        ZnrGetPatrolsAction znrGetPatrolsAction = new ZnrGetPatrolsAction();
                        znrGetPatrolsAction.setParameter(UrlManager.getInstance().getZNRPatrolsUrl(sitesListData.LoginHost, sitesListData.LoginPort, deviceId), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(znrGetPatrolsAction);
                    }


                }
            }else if (xmlType == XmlHandler.XmlType.ZnrGetPatrols) {
                // Last of the three passes. Here result must be a map, and its deviceId must parse
                // as an int or parseInt throws. After the last device, MainMobileClientActivity
                // goes on with the DO-info request.
                HashMap hashMap = (HashMap) result;
                if (hashMap.containsKey("deviceId")){
                    Integer.parseInt((String) hashMap.get("deviceId"));
                    int lastZnrDeviceIndex = DataManager.getInstance().getDeviceConfig().size() - 1;
                    if (lastZnrDeviceIndex > znrEntrySetId){
                        znrEntrySetId = znrEntrySetId + 1;
                        String deviceId_next = DataManager.getInstance().getZnrDeviceConfigKey().get(znrEntrySetId);
                        ZnrGetPatrolsAction znrGetPatrolsAction = new ZnrGetPatrolsAction();
                        znrGetPatrolsAction.setParameter(UrlManager.getInstance().getZNRPatrolsUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(deviceId_next)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(znrGetPatrolsAction);
                    }else {
                        if (mode == ActivityMode.MainMobileClientActivity) {
                            if (znrEntrySetId == DataManager.getInstance().getDeviceConfig().size() - 1) {
                                ZnrDoInfoAction znrDoInfoAction = new ZnrDoInfoAction();
                                znrDoInfoAction.setParameter(UrlManager.getInstance().getZNRDoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                                xmlHandler.start(znrDoInfoAction);
                            }
                        }
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetZNRDoInfo) {
                Log.e("LoginConnection", "xxxxxxxxxxxxxxxxx");
                // The DO-info reply is not checked for success. In MainMobileClientActivity either
                // outcome ends the ZNR login with ChangeToViewSelection.
                if (mode == ActivityMode.MainMobileClientActivity) {
                    Log.e("LoginConnection", "GetZNRDoInfoGetZNRDoInfoGetZNRDoInfo");
                    sendMessage(ChangeToViewSelection);
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetTopicList) {

                    UserGroupListAction userGroupListConfigAction = new UserGroupListAction();
                    userGroupListConfigAction.setParameter(UrlManager.getInstance().getUserGroupConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(userGroupListConfigAction);

            }
            else if (xmlType == XmlHandler.XmlType.GetUserGroupList) {

                UserListAction userListConfigAction = new UserListAction();
                userListConfigAction.setParameter(UrlManager.getInstance().getUserList(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(userListConfigAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetUserList) {

                MapPresetAction mapPresetAction = new MapPresetAction();
                mapPresetAction.setParameter(UrlManager.getInstance().getMapPresetUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(mapPresetAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetMapPreset) {
                DeviceConfigAction deviceConfigAction = new DeviceConfigAction();
                deviceConfigAction.setParameter(UrlManager.getInstance().getDevicesUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(deviceConfigAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetUserConfig) {
                // Read before the success check because both branches use it. ENR and ERCServer go
                // straight to device config, while every other server first registers for push
                // notifications.
                ProductInfo.ServerType type = DataManager.getInstance().getProductInfo().getProduct();
                if (isSuccess) {
                    if (type == ProductInfo.ServerType.ENR || type == ProductInfo.ServerType.ERCServer) {
                        DeviceConfigAction deviceConfigAction = new DeviceConfigAction();
                        deviceConfigAction.setParameter(UrlManager.getInstance().getDevicesUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(deviceConfigAction);
                    } else {
                        // Registration runs asynchronously. onRegisteredSuccess continues the
                        // chain with the topic list, and onRegisteredFail ends the login.
                        NotificationHandler.getInstance().setRegisteredListener(this);
                        NotificationHandler.getInstance().setBaseView(null);
                        NotificationHandler.getInstance().registerToServer(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword);
                    }
                } else {

                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    String errorCode = map.get("errorCode");
                    String threshold = map.get("threshold");
                    String errorCount = map.get("errorCount");
                    // NVR failures always post 400. For other products, 401 and 406 become the 401
                    // message. For example, an NVR answering 401 posts 400 with its errorCode,
                    // Threshold and ErrorCount. A CMS answering 406 posts 401. An empty errorCode
                    // becomes the GET_USER_LOGIN code.
                    if (type == ProductInfo.ServerType.NVR || !(httpStatusCode.equals("401") || httpStatusCode.equals("406"))){
                        Bundle b = new Bundle();
                        if (!errorCode.equals("")){
                            b.putString("ErrorCode", errorCode);
                        }else {
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_USER_LOGIN));
                        }
                        b.putString("Threshold", threshold);
                        b.putString("ErrorCount", errorCount);
                        sendMessage(400, b);
                    }else {
                        sendMessage(401);//帳號不存在,帳號密碼錯誤
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetDeviceConfig) {
                // A failed device-config request stores an empty device map instead of ending the
                // login, so the chain goes on with no devices.
                if (!isSuccess) {
                    DataManager.getInstance().setDeviceConfig(new HashMap<String, Device>());
                }
                // ERCServer skips the extended, POS, map and view requests and goes straight to
                // server location.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ERCServer) {
                    ServerLocationAction serverLocationAction = new ServerLocationAction();
                    serverLocationAction.setParameter(UrlManager.getInstance().getSystemInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(serverLocationAction);
                } else {
                    ExtendedDeviceConfigAction extendedDeviceConfigAction = new ExtendedDeviceConfigAction();
                    extendedDeviceConfigAction.setParameter(UrlManager.getInstance().getExtendedDevicetUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(extendedDeviceConfigAction);
                }

            }
            else if (xmlType == XmlHandler.XmlType.GetExtendedDeviceConfig) {
                // As with device config, a failure stores an empty map and the chain continues
                // with POS config.
                if (!isSuccess) {
                    DataManager.getInstance().setExtendedDeviceConfig(new HashMap<>());
                }
                POSDeviceConfigAction posDeviceConfigAction = new POSDeviceConfigAction();
                posDeviceConfigAction.setParameter(
                        UrlManager.getInstance().getPOSDeviceUrl(sitesListData.LoginHost, sitesListData.LoginPort),
                        sitesListData.LoginAccount,
                        sitesListData.LoginPassword,
                        this);
                xmlHandler.start(posDeviceConfigAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetPOSDeviceConfig) {
                // A failed POS request stores an empty ordered map. The product type then picks
                // the view step. An ENR of type "ENR", or one containing "G2", asks for ENR view
                // info, which ends the chain. Other ENR types go to view groups. CMS adds network
                // binding before source config, BKS goes straight to source config, and all other
                // products go to maps.
                if (!isSuccess) {
                    DataManager.getInstance().setPOSConfig(new LinkedHashMap<>());
                }
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR && (DataManager.getInstance().getProductInfo().getENRType().equals("ENR") || DataManager.getInstance().getProductInfo().getENRType().contains("G2"))) {
                    ENRViewInfoAction enrViewInfoAction = new ENRViewInfoAction();
                    enrViewInfoAction.setParameter(UrlManager.getInstance().getENRViewInfo(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(enrViewInfoAction);
                } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR) {
                    ViewGroupConfigAction viewGroupConfigAction = new ViewGroupConfigAction();
                    viewGroupConfigAction.setParameter(UrlManager.getInstance().getViewGroupUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(viewGroupConfigAction);
                } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
                    NetworkBindingAction networkBindingAction = new NetworkBindingAction();
                    networkBindingAction.setParameter(UrlManager.getInstance().getNetworkBindingUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(networkBindingAction);
                } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
                    SourceConfigAaction sourceConfigAction = new SourceConfigAaction();
                    sourceConfigAction.setParameter(UrlManager.getInstance().getSourceUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(sourceConfigAction);
                } else {
                    MapAction mapAction = new MapAction();
                    mapAction.setParameter(UrlManager.getInstance().getAllMapConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(mapAction);
                }
            }
            else if (xmlType == XmlHandler.XmlType.NetworkBinding) {
                // The network-binding result is not checked. Source config follows either way.
                SourceConfigAaction sourceConfigAction = new SourceConfigAaction();
                sourceConfigAction.setParameter(UrlManager.getInstance().getSourceUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(sourceConfigAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetSourceConfig) {
                // On success, source config continues to maps. On failure, 401 and 406 post the
                // 401 message. Anything else posts 400 with the server's errorCode, or the source
                // error when that code is empty.
                if (isSuccess) {
                    MapAction mapAction = new MapAction();
                    mapAction.setParameter(UrlManager.getInstance().getAllMapConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                    xmlHandler.start(mapAction);
                } else {
                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    String errorCode = map.get("errorCode");
                    if (httpStatusCode.equals("401") || httpStatusCode.equals("406")) {
                        sendMessage(401);//帳號不存在,帳號密碼錯誤
                    } else {
                        Bundle b = new Bundle();
                        if (!errorCode.equals("")){
                            b.putString("ErrorCode", errorCode);
                        }else {
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_SOURCE_ERROR));
                        }
                        sendMessage(400, b);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetMap) {
                // The map result is not checked. View groups, then views, then server location
                // follow in that order.
                ViewGroupConfigAction viewGroupConfigAction = new ViewGroupConfigAction();
                viewGroupConfigAction.setParameter(UrlManager.getInstance().getViewGroupUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(viewGroupConfigAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetViewGroupConfig) {
                ViewConfigAction viewConfigAction = new ViewConfigAction();
                viewConfigAction.setParameter(UrlManager.getInstance().getViewsUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(viewConfigAction);
            }
            else if (xmlType == XmlHandler.XmlType.GetViewConfig) {
                // Passes the GPS helper from setDBHelper into DataManager before the last request.
                // setDBHelper must be called before a login that reaches this step.
                DataManager.getInstance().setMapOnView(mDeviceHasGPSDBHelper);
                ServerLocationAction serverLocationAction = new ServerLocationAction();
                serverLocationAction.setParameter(UrlManager.getInstance().getSystemInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                xmlHandler.start(serverLocationAction);
            }
            else if (xmlType == XmlHandler.XmlType.ENRViewInfo) {
                if (isSuccess) {
                    // ENR view info is the last request for these ENR types. On success it posts
                    // the view-selection message for the current mode, and server location is
                    // never requested.
                    sendMessage(mode == ActivityMode.MainMobileClientActivity ? ChangeToViewSelection : ToViewSelectionMap);
                } else {
                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    String errorCode = map.get("errorCode");
                    if (httpStatusCode.equals("401") || httpStatusCode.equals("406")) {
                        sendMessage(401);//帳號不存在,帳號密碼錯誤
                    } else {
                        Bundle b = new Bundle();
                        if (!errorCode.equals("")){
                            b.putString("ErrorCode", errorCode);
                        }else {
                            b.putString("ErrorCode", String.valueOf(CodeTable.GET_REMOTE_VIEW_ERROR));
                        }
                        sendMessage(400, b);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetServerLocation) {
                if (isSuccess) {
                    // On success the result is a double array, with latitude at index 0 and
                    // longitude at index 1. On failure both are set to the fixed value 404.0
                    // instead of being left unchanged. Either way the login ends with the mode's
                    // view-selection message.
                    double latLong[] = (double[]) result;
                    sitesListData.latitude = latLong[0];
                    sitesListData.longitude = latLong[1];
                } else {
                    sitesListData.latitude = 404.0;
                    sitesListData.longitude = 404.0;
                }
                if (mode == ActivityMode.MainMobileClientActivity) {
                    sendMessage(ChangeToViewSelection);
                } else {
                    sendMessage(ToViewSelectionMap);
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetCamSystemInfo) {
                if (isSuccess) {
                    // With no product info stored, the login ends with NO_UNIT_TYPE before any
                    // type comparison.
                    if (DataManager.getInstance().getProductInfo() == null) {
                        sendMessage(NO_UNIT_TYPE);
                    } else if (loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) {
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                            DevicePortAction devicePortAction = new DevicePortAction();
                            devicePortAction.setParameter(UrlManager.getInstance().getCamPortUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(devicePortAction);
                        } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
                            // Video-server requests work per channel. The selected channel goes
                            // into every VideoServer URL in the port, preset, motion and
                            // system-info steps.
                            String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                            DevicePortAction devicePortAction = new DevicePortAction();
                            devicePortAction.setParameter(UrlManager.getInstance().getVSPortUrl(sitesListData.LoginHost, sitesListData.LoginPort, selectedChannel), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(devicePortAction);
                        } else {
                            sendMessage(SettingError);
                        }
                    } else {
                        sendMessage(SettingError);
                    }
                } else {
                    HashMap<String, String> map = (HashMap<String, String>) result;
                    String httpStatusCode = map.get("httpStatusCode");
                    String errorCode = map.get("errorCode");

                    if (httpStatusCode.equals("401") || httpStatusCode.equals("406")) {
                        sendMessage(401);//帳號不存在,帳號密碼錯誤
                    } else if (((httpStatusCode.equals("404") || httpStatusCode.equals("400")) && (loginServerType == ProductInfo.ServerType.NVR || loginServerType == ProductInfo.ServerType.CMS)) || loginServerType == ProductInfo.ServerType.ERCServer || loginServerType == ProductInfo.ServerType.ENR) {
                        sendMessage(SettingError);
                    }
                    else {
                        Bundle b = new Bundle();
                        b.putString("ErrorCode", errorCode);
                        sendMessage(400, b);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetDevicePort) {
                if (isSuccess) {
                    // Old devices skip presets, motion regions and system info and go straight to
                    // DIO port config.
                    if (DataManager.getInstance().getProductInfo() != null && DataManager.getInstance().getProductInfo().isOldDevice()) {
                        DeviceDIOPortConfigAction deviceDIOPortConfigAction = new DeviceDIOPortConfigAction();
                        deviceDIOPortConfigAction.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(deviceDIOPortConfigAction);
                    } else if (loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) {
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                            DevicePresetGetAction devicePresetGetAction = new DevicePresetGetAction();
                            devicePresetGetAction.setParameter(UrlManager.getInstance().getCamPresetGetUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(devicePresetGetAction);
                        } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
                            String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                            DevicePresetGetAction devicePresetGetAction = new DevicePresetGetAction();
                            devicePresetGetAction.setParameter(UrlManager.getInstance().getVSPresetGetUrl(sitesListData.LoginHost, sitesListData.LoginPort, selectedChannel), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(devicePresetGetAction);
                        } else {
                            sendMessage(SettingError);
                        }
                    } else {
                        sendMessage(SettingError);
                    }
                } else {
                    // Any port failure ends the login with PORT_ERROR.
                    Bundle b = new Bundle();
                    b.putString("ErrorCode", String.valueOf(CodeTable.PORT_ERROR));
                    sendMessage(400, b);
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetDevicePresetGet) {
                // The preset result is not checked for success. Motion regions come next for Cam
                // or VideoServer, and any other product ends with SettingError.
                if (loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                        OBJMotionConfigAction objMotionConfigAction = new OBJMotionConfigAction();
                        // The motion-regions URL also carries the account and password, on top of
                        // passing them as request credentials.
                        objMotionConfigAction.setParameter(UrlManager.getInstance().getCamOBJMotionRegionsUrl(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(objMotionConfigAction);
                    } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
                        String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                        OBJMotionConfigAction objMotionConfigAction = new OBJMotionConfigAction();
                        objMotionConfigAction.setParameter(UrlManager.getInstance().getVSOBJMotionRegionsUrl(sitesListData.LoginHost, sitesListData.LoginPort, sitesListData.LoginAccount, sitesListData.LoginPassword, selectedChannel), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(objMotionConfigAction);
                    } else {
                        sendMessage(SettingError);
                    }
                } else {
                    sendMessage(SettingError);
                }
            }
            else if (xmlType == XmlHandler.XmlType.OBJMotionConfig) {
                // Motion regions are loaded. In the multi-VGA stream modes this reply also
                // advances the channel counter: with vgaChannel still 0, the first success asks
                // motion config for channel 1. Other stream modes move on to system info.
                if (isSuccess) {
                    // The stream mode of the device stored under "0" sets the loop bound: 4
                    // channels for _4VGA, 6 for _6VGA.
                    Device device = DataManager.getInstance().getDevice("0");
                    vgaChannel++;
                    if (device.getStreamMode() == Device.StreamMode._4VGA) {
                        // Once the counter passes the bound, the device list is built as Device
                        // for Cam or VideoServer otherwise, and live view starts.
                        if (vgaChannel > 4) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                                DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
                            } else {
                                DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                            }
                            sendMessage(ChangeToLiveView);
                        } else {
                            DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                            deviceMotionConfigAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(vgaChannel)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(deviceMotionConfigAction);
                        }
                    } else if (device.getStreamMode() == Device.StreamMode._6VGA) {
                        if (vgaChannel > 6) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                                DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
                            } else {
                                DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                            }
                            sendMessage(ChangeToLiveView);
                        } else {
                            DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                            deviceMotionConfigAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(vgaChannel)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(deviceMotionConfigAction);
                        }
                    } else {
                        if (loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                                DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
                                deviceSystemInfoAction.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                                deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort));
                                xmlHandler.start(deviceSystemInfoAction);
                            } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
                                String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                                DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
                                deviceSystemInfoAction.setParameter(UrlManager.getInstance().getVSSystemInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort, selectedChannel), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                                deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort));
                                xmlHandler.start(deviceSystemInfoAction);
                            } else {
                                sendMessage(SettingError);
                            }
                        } else {
                            sendMessage(SettingError);
                        }
                    }
                } else {
                    // If motion regions fail, the plain motion config is requested for the camera
                    // or for the selected video-server channel. Its reply is handled by the
                    // DeviceMotionConfig branch.
                    if (loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) {
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                            DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                            deviceMotionConfigAction.setParameter(UrlManager.getInstance().getCamMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(deviceMotionConfigAction);
                        } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
                            String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                            DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                            deviceMotionConfigAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort, selectedChannel), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(deviceMotionConfigAction);
                        } else {
                            sendMessage(SettingError);
                        }
                    } else {
                        sendMessage(SettingError);
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.GetDeviceSystemInfo) {
                if (isSuccess) {
                    Device device = DataManager.getInstance().getDevice("0");

                    // Multi-VGA devices start motion config at channel 2. For _4VGA, channel 2 is
                    // requested and its reply raises the counter to 3 and requests 3, then 4. The
                    // reply for 4 raises it to 5, which passes 4 and ends in live view. _6VGA runs
                    // the same way up to channel 6. Other stream modes go to DIO port config.
                    if (device.getStreamMode() == Device.StreamMode._4VGA || device.getStreamMode() == Device.StreamMode._6VGA) {
                        vgaChannel = 2;
                        DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                        deviceMotionConfigAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(vgaChannel)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(deviceMotionConfigAction);
                    } else {
                        DeviceDIOPortConfigAction deviceDIOPortConfigAction = new DeviceDIOPortConfigAction();
                        deviceDIOPortConfigAction.setParameter(UrlManager.getInstance().getCamDIOPortConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                        xmlHandler.start(deviceDIOPortConfigAction);
                    }
                } else {
                    // A system-info failure ends the login with SYSTEM_INFO_ERROR.
                    Bundle b = new Bundle();
                    b.putString("ErrorCode", String.valueOf(CodeTable.SYSTEM_INFO_ERROR));
                    sendMessage(400, b);
                }
            }
            else if (xmlType == XmlHandler.XmlType.DeviceMotionConfig) {
                // Each successful motion reply adds one to the counter and either asks for the
                // next channel or, past the bound, finishes. Other stream modes request system
                // info, whose reply leads to DIO port config. That is how the motion-regions
                // failure path rejoins the chain.
                if (isSuccess) {
                    Device device = DataManager.getInstance().getDevice("0");
                    vgaChannel++;
                    if (device.getStreamMode() == Device.StreamMode._4VGA) {
                        if (vgaChannel > 4) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                                DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
                            } else {
                                DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                            }
                            sendMessage(ChangeToLiveView);
                        } else {
                            DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                            deviceMotionConfigAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(vgaChannel)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(deviceMotionConfigAction);
                        }
                    } else if (device.getStreamMode() == Device.StreamMode._6VGA) {
                        if (vgaChannel > 6) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                                DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);

                            } else {
                                DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                            }
                            sendMessage(ChangeToLiveView);
                        } else {
                            DeviceMotionConfigAction deviceMotionConfigAction = new DeviceMotionConfigAction();
                            deviceMotionConfigAction.setParameter(UrlManager.getInstance().getVSMotionConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort, String.valueOf(vgaChannel)), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            xmlHandler.start(deviceMotionConfigAction);
                        }
                    } else {
                        if (loginServerType == ProductInfo.ServerType.Device || loginServerType == DataManager.getInstance().getProductInfo().getProduct()) {
                            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                                DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
                                deviceSystemInfoAction.setParameter(UrlManager.getInstance().getCamSystemInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                                deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort));
                                xmlHandler.start(deviceSystemInfoAction);
                            } else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer) {
                                String selectedChannel = String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel);
                                DeviceSystemInfoAction deviceSystemInfoAction = new DeviceSystemInfoAction();
                                deviceSystemInfoAction.setParameter(UrlManager.getInstance().getVSSystemInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort, selectedChannel), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                                deviceSystemInfoAction.setCamOEMInfoUrl(UrlManager.getInstance().getCamOEMInfoUrl(sitesListData.LoginHost, sitesListData.LoginPort));
                                xmlHandler.start(deviceSystemInfoAction);
                            } else {
                                sendMessage(SettingError);
                            }
                        } else {
                            sendMessage(SettingError);
                        }
                    }
                }
            }
            else if (xmlType == XmlHandler.XmlType.DeviceDIOPortConfig) {
                if (isSuccess) {
                    // A null result on success means there is no DIO configuration to bind. The
                    // device list is built and live view starts without the binding request.
                    if (result != null) {
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                            DeviceDIOPortBindingAction deviceDIOPortBindingAction = new DeviceDIOPortBindingAction();
                            deviceDIOPortBindingAction.setParameter(UrlManager.getInstance().getCamDIOPortBindingUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            deviceDIOPortBindingAction.setDIOPortConfig((HashMap) result);
                            // Both branches pass the parsed DIO map and the video server's
                            // selected channel. Only the binding URL differs between Cam and other
                            // products.
                            deviceDIOPortBindingAction.setSelectedChannel(String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
                            xmlHandler.start(deviceDIOPortBindingAction);
                        } else {
                            DeviceDIOPortBindingAction deviceDIOPortBindingAction = new DeviceDIOPortBindingAction();
                            deviceDIOPortBindingAction.setParameter(UrlManager.getInstance().getVSDIOPortBindingUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
                            deviceDIOPortBindingAction.setDIOPortConfig((HashMap) result);
                            deviceDIOPortBindingAction.setSelectedChannel(String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel));
                            xmlHandler.start(deviceDIOPortBindingAction);
                        }
                    } else {
                        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                            DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
                        } else {
                            DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                        }
                        sendMessage(ChangeToLiveView);
                    }
                } else {
                    // A DIO config failure reports the same binding error code that the binding
                    // step uses.
                    Bundle b = new Bundle();
                    b.putString("ErrorCode", String.valueOf(CodeTable.DI_PORT_BINDING_ERROR));
                    sendMessage(400, b);
                }
            }
            else if (xmlType == XmlHandler.XmlType.DeviceDIOPortBinding) {
                // Binding ends the camera path. Cam products are listed as Device and all others
                // as VideoServer, then ChangeToLiveView is posted.
                if (isSuccess) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                        DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
                    } else {
                        DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                    }
                    sendMessage(ChangeToLiveView);
                } else {
                    Bundle b = new Bundle();
                    b.putString("ErrorCode", String.valueOf(CodeTable.DI_PORT_BINDING_ERROR));
                    sendMessage(400, b);
                }
            }
            else if (xmlType == XmlHandler.XmlType.DevicePlaybackTest) {
                // A playback-test reply finishes the same way as binding. A failure reports
                // PLAYBACK_TEST.
                if (isSuccess) {
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                        DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
                    } else {
                        DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
                    }
                    sendMessage(ChangeToLiveView);
                } else {
                    Bundle b = new Bundle();
                    b.putString("ErrorCode", String.valueOf(CodeTable.PLAYBACK_TEST));
                    sendMessage(400, b);
                }
            }


    }

    @Override
    public void onDeviceConnectedSuccess() {

        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif){
            //特別Onvif上的特別action
            DataManager.getInstance().getDevice("0").setDeviceReady(true);
            sendMessage(ChangeToLiveView);
        }else {
            DataManager.getInstance().getDevice("0").setDeviceReady(true);
            if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam) {
                DataManager.getInstance().setDevicesList(DataManager.Type.Device, null);
            } else {
                DataManager.getInstance().setDevicesList(DataManager.Type.VideoServer, null);
            }
            sendMessage(ChangeToLiveView);
        }
    }

    @Override
    public void onDeviceConnectedFail() {
        startOnvifCamSystemInfoAction();
    }

    @Override
    public void onOnvifDeviceConnectedFail(int errorCode) {
        Bundle b = new Bundle();
        b.putString("ErrorCode", String.valueOf(errorCode));
        if (errorCode == 401){
            sendMessage(401,b);//帳號不存在,帳號密碼錯誤
        }else {
            sendMessage(400, b);
        }
    }

    @Override
    public void onOnvifRequestFinishListener(String action, int httpStatus, Object object) {

        // Read before the switch for the recording steps, which use the token of its first item.
        List<RecordingItem> recordingItemList = OnvifDeviceModel.getInstance().getRecordingItem();
        switch (action){
            case "GetServices":
                if (httpStatus == 200){
                    // A MediaServer login that reaches an ONVIF device ends with SettingError.
                    if (loginServerType == ProductInfo.ServerType.MediaServer ) {
                        sendMessage(SettingError);
                    } else {
                        OnvifDeviceConnectionHandler.getInstance().getDeviceInformation(this);
                    }
                }else if (httpStatus == 404){
                    // On 404, only a Device login falls back to the server product query, and
                    // only if that query has not been made yet. Otherwise it fails with the 404.
                    if (loginServerType == ProductInfo.ServerType.Device && !productInfoRequested) {
                        startProductionInfoAction();
                    } else {
                        onOnvifDeviceConnectedFail(httpStatus);
                    }
                }else {
                    // Any status other than 200 or 404 ends the login with that status as the
                    // error code.
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetDeviceInformation":
                if (httpStatus == 200 ){
                    String model = (String)object;
                    // Models starting with ZNR or YVR end with SettingError instead of going on as
                    // ONVIF cameras. A null model continues to media profiles.
                    if(model != null && (model.startsWith("ZNR") || model.startsWith("YVR"))){
                        sendMessage(SettingError);
                    } else {
                        OnvifDeviceConnectionHandler.getInstance().getDeviceMediaProfile(this);
                    }
                }
                break;
            case "GetMediaProfiles":
                if(httpStatus == 200){
                    // The PTZ service entry in the service map decides the route. If present, PTZ
                    // nodes are queried. If absent, presets, tours and digital inputs are all
                    // skipped and relay outputs come next.
                    if (OnvifDeviceModel.getInstance().getServiceMap().get("http://www.onvif.org/ver20/ptz/wsdl") != null){
                        OnvifDeviceConnectionHandler.getInstance().getPTZNodes(this);
                    }else {
                        OnvifDeviceConnectionHandler.getInstance().getRelayOutputs(this);
                    }
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetPTZNodes":
                if (httpStatus == 200||httpStatus == 404) {
                    // A 404 passes no count. No count, or "0", skips presets and tours and goes
                    // on to digital inputs.
                    if (object == null || object.equals("0")) {
                        OnvifDeviceConnectionHandler.getInstance().getDigitalInputs(this);
                    } else {
                        // Presets and tours use the token of the first media profile, so at least
                        // one profile must be stored, or get(0) throws.
                        OnvifDeviceConnectionHandler.getInstance().getPresets(this, OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
                    }
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetPresets":
                // From presets through audio outputs, statuses 200, 500 and 404 all continue to
                // the next query. Any other status goes to onOnvifDeviceConnectedFail.
                if(httpStatus == 200||httpStatus == 500||httpStatus == 404){
                    OnvifDeviceConnectionHandler.getInstance().getPresetTours(this, OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetPresetTour":
                if(httpStatus == 200||httpStatus == 500||httpStatus == 404){
                    OnvifDeviceConnectionHandler.getInstance().getDigitalInputs(this);
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetDigitalInputs":
                if(httpStatus == 200||httpStatus == 500||httpStatus == 404){
                    OnvifDeviceConnectionHandler.getInstance().getRelayOutputs(this);
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetRelayOutputs":
                if(httpStatus == 200||httpStatus == 500||httpStatus == 404){
                    OnvifDeviceConnectionHandler.getInstance().getAudioOutputs(this);
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetAudioOutputs":
                if(httpStatus == 200||httpStatus == 500||httpStatus == 404){
                    OnvifDeviceConnectionHandler.getInstance().getRecordings(this);
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetRecordings":
                // Recording queries run only with status 200 and at least one recording. Otherwise
                // the chain jumps to the stream URI, and playback permissions stay as they were.
                if(httpStatus == 200&&recordingItemList.size()>0){
                    OnvifDeviceConnectionHandler.getInstance().getRecordingInformation(this, recordingItemList.get(0).getRecordingToken());
                }else {
                    OnvifDeviceConnectionHandler.getInstance().getDeviceStreamUri(this, OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
                }
                break;
            case "GetRecordingInformation":
                if(httpStatus == 200){

                    // Asks for the replay URI of the same first recording used by the information
                    // request.
                    OnvifDeviceConnectionHandler.getInstance().getDeviceReplayUri(this, recordingItemList.get(0).getRecordingToken());
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "GetDeviceReplayUri":
                if(httpStatus == 200){
                    // Playback and video export are allowed on device "0" only after a replay URI
                    // has been obtained.
                    DataManager.getInstance().getDevice("0").getDevicePermission().setPlayback(true);
                    DataManager.getInstance().getDevice("0").getDevicePermission().setPlaybackExportVideo(true);
                    OnvifDeviceConnectionHandler.getInstance().getDeviceStreamUri(this, OnvifDeviceModel.getInstance().getMediaProfiles().get(0).getToken());
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            case "FindEvents":
                // No step in this switch starts FindEvents. On 200 it fetches results for the
                // search token stored in the ONVIF model. Other statuses are ignored.
                if(httpStatus == 200){
                    OnvifDeviceConnectionHandler
                            .getInstance()
                            .getSearchResult(this, OnvifDeviceModel.getInstance().getSearchToken());
                }
                break;
            case "GetDeviceStreamUri":
                if(httpStatus == 200){
                    // The stream URI is the last ONVIF step, and success ends the login through
                    // onDeviceConnectedSuccess.
                    onDeviceConnectedSuccess();
                }else {
                    onOnvifDeviceConnectedFail(httpStatus);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Site table helper that onRegisteredSuccess uses to store the subscription. setDBHelper must
     * supply it before a server login that registers for notifications.
     */
    private SiteDBHelper mSiteDBHelper;
    /**
     * GPS helper handed to DataManager in the view-config step.
     */
    private DeviceHasGPSDBHelper mDeviceHasGPSDBHelper;

    /**
     * Supplies both helpers. Call it before starting any server login, since both helpers are used
     * without a check.
     */
    public void setDBHelper(SiteDBHelper siteDBHelper,DeviceHasGPSDBHelper gpsDBHelper) {
        this.mSiteDBHelper = siteDBHelper;
        this.mDeviceHasGPSDBHelper = gpsDBHelper;
    }

    /**
     * The remaining site and notification callbacks take no part in the login and do nothing.
     */
    @Override
    public void onAddSite() {

    }

    @Override
    public void onUpdateSite() {

    }


    @Override
    public void onRegisteredFail(HashMap<String, Integer> map) {
        ProductInfo.ServerType type = DataManager.getInstance().getProductInfo().getProduct();
        // The map holds Integer values, which are unboxed to int here and for errorCode below.
        // Both keys must be present.
        int httpStatusCode = map.get("httpStatusCode");
        // Example: a CMS answering 403 posts 401, while an NVR answering 403 posts 400 with the
        // errorCode. Any product answering 500 posts 400.
        if (type == ProductInfo.ServerType.NVR || !(httpStatusCode == 401 || httpStatusCode == 406 || httpStatusCode == 403)){
            int errorCode = map.get("errorCode");
            Bundle b = new Bundle();
            b.putString("ErrorCode", String.valueOf(errorCode));
            sendMessage(400, b);
        }else {
            sendMessage(401);
        }

    }

    @Override
    public void onRegisteredSuccess(String subscriptionArn) {
        // Stores the subscription identifier on the site data and sets bHasSNS before the chain
        // continues.
        sitesListData.SubscriptionArn = subscriptionArn;
        sitesListData.bHasSNS = true;
        ContentValues values = new ContentValues();
        values.put("SUBSCRIPTIONARN", sitesListData.SubscriptionArn);
        // update needs setDBHelper to have run. It writes only the SUBSCRIPTIONARN column of the
        // row with this SITE_ID.
        mSiteDBHelper.update(values, sitesListData.SITE_ID);

        // ENR goes back to user config. Every other product continues with the topic list, which
        // leads through users and map presets to device config.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ENR) {
            UserConfigAction userConfigAction = new UserConfigAction();
            userConfigAction.setParameter(UrlManager.getInstance().getUserConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
            xmlHandler.start(userConfigAction);
        }else {
            TopicListAction topicListAction = new TopicListAction();
            topicListAction.setParameter(UrlManager.getInstance().getTopicConfigUrl(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
            xmlHandler.start(topicListAction);
        }

    }

    @Override
    public void onSubscribedSuccess(String emailArn) {

    }

    @Override
    public void onSubscribedFail(Integer errorCode) {

    }

    @Override
    public void onUnsubscributeSuccess() {

    }

    @Override
    public void onUnsubscributeFail(Integer errorCode) {

    }

    @Override
    public void onMobileNotRegistered() {

    }

    @Override
    public void onMobileIsRegistered() {

    }

    @Override
    public void onCheckRegisteredFail() {

    }

    @Override
    public void onGetCameraTopicFail() {

    }

    @Override
    public void onReplacedTopicSuccess(String topicArn) {

    }

    @Override
    public void onReplacedTopicFail(Integer errorCode) {

    }

    public void stop() {

        // Halts only the XML request chain and posts no message. A running camera connection or
        // ONVIF query is not stopped here.
        xmlHandler.stop();

    }
}
