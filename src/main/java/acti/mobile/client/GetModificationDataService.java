/*
 * Starts background requests for modification GPS data and stops itself once every request has
 * reported back. For an NVR it sends one request with the site login. For CMS it sends one request
 * per configured source, each with its own XmlHandler and that source's host and credentials. num
 * counts the requests still outstanding. onFinished lowers it for each GetSearchModification
 * result and calls stopSelf at zero. With no product info, no CMS sources or any other server
 * type, the service stops at once.
 */
package acti.mobile.client;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.GetModificationGPSDataAction;
import acti.xml.action.XmlHandler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zendeza.data.UrlManager;

import java.util.Iterator;

public class GetModificationDataService extends Service implements OnActionFinishedListener {

    private XmlHandler xmlHandler;
    public XmlHandler[] xmlHandler_CMS;
    private int num;

    public GetModificationDataService() {
    }

    @Override
    public void onCreate() {
        if (DataManager.getInstance().getProductInfo() == null) {
            stopSelf();
            return;
        }
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR) {
           xmlHandler = new XmlHandler();
            // One request is outstanding, so the first matching onFinished brings num to 0 and
            // stops the service.
            num = 1;
            SitesListData sitesListData = DataManager.getInstance().getSitesListData();
            GetModificationGPSDataAction getModificationGPSListAction = new GetModificationGPSDataAction();
            getModificationGPSListAction.setParameter(UrlManager.getInstance().getModificationGPSList(sitesListData.LoginHost, sitesListData.LoginPort), sitesListData.LoginAccount, sitesListData.LoginPassword, this);
            xmlHandler.start(getModificationGPSListAction);
        }
        else if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
            if (DataManager.getInstance().getSourceSize()>0){
                // Each source gets its own handler so the requests can run side by side, indexed
                // in the order the loop below visits sources.
                xmlHandler_CMS = new XmlHandler[DataManager.getInstance().getSourceSize()];
                num = 0;
                while (num < DataManager.getInstance().getSourceSize()){
                    xmlHandler_CMS[num] = new XmlHandler();
                    num ++;
                }
                // num is reused as the array index here. After the loop it equals the number of
                // requests started, which onFinished then counts down.
                num = 0;
                for(Iterator iterator = DataManager.getInstance().getSourceConfig().keySet().iterator(); iterator.hasNext();){
                    Source source = DataManager.getInstance().getSourceConfig().get(iterator.next());
                    GetModificationGPSDataAction getModificationGPSListAction = new GetModificationGPSDataAction();
                    getModificationGPSListAction.setSourceId(source.getId());
                    getModificationGPSListAction.setParameter(UrlManager.getInstance().getModificationGPSList(source.getIP(),source.getHTTPPort()),source.getAccount(),source.getPassword(),this);
                    xmlHandler_CMS[num].start(getModificationGPSListAction);
                    num++;
                }
            }
            else {
                stopSelf();
            }
        }
        else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onFinished(XmlHandler.XmlType type, boolean success, Object obj) {
        // Only GetSearchModification results count down. A failed request (success false) counts
        // the same as a successful one, so a failure does not keep the service alive.
        if(type == XmlHandler.XmlType.GetSearchModification){
            num--;
            if (num == 0){
                stopSelf();

            }
        }
    }
}
