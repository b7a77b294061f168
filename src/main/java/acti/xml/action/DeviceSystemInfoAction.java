/*
 * Fetches device system info and, only if that parses, OEM info from a second URL. The work runs
 * on a background thread, and one success flag is reported to the listener. Both parsers get the
 * id given to setParameter. setCamOEMInfoUrl must be called before start. start creates no client,
 * so the one held by Action is used.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.OEMInfoParser;
import acti.tool.parser.SystemInfoParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

/**
 * 系統資訊抓取封裝類別
 *
 */
public class DeviceSystemInfoAction extends Action{
	
	private String id = null;
	/**
	 * URL of the OEM info request; it is read only after the system info step succeeds.
	 */
	private String strCamOEMInfoUrl ;

    @Override
    public void start() {
        super.start();
        request = new HttpGet(url);
        thread = new Thread(this);
        thread.start();
    }
    
    public void setCamOEMInfoUrl(String url){
    	this.strCamOEMInfoUrl = url;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void setParameter(String url, String userId, String password, OnActionFinishedListener listener,String id) {
        super.setParameter(url, userId, password, listener);
        this.id = id;
    }

	@Override
	public void run() {
	    // Ends as true only when both requests return 200 and both parsers succeed.
	    boolean isFinished = false;
	    try {
	        request = addAuthHeader(request);
	        HttpResponse resp = client.execute(request);
	        if( resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
	            SystemInfoParser infoParser = new SystemInfoParser(id);
	            isFinished = infoParser.parse(resp.getEntity().getContent());
	        }	    
	        // A non-200 reply or a parse failure in the first step leaves the flag false and skips
	        // the OEM request.
	        if(isFinished) {
	        	//do getCamOEMInfo command
	        	request = new HttpGet(strCamOEMInfoUrl);
	        	// The second request sends a Basic Authorization header built from userId and
	        	// password in UTF-8, instead of using addAuthHeader.
	        	request.addHeader(BasicScheme.authenticate( new UsernamePasswordCredentials(userId, password), "UTF-8", false) );
	            HttpResponse response = client.execute(request);
	            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            	OEMInfoParser tmpOEMParser = new OEMInfoParser(id);
	            	isFinished = tmpOEMParser.parse(response.getEntity().getContent());
	            }
	            else {
	            	isFinished = false;
	            }

	        }
	        
	    } catch(Exception e) {
	        // An exception in either request or either parser reports false.
	        isFinished = false;
	    }
	    client.getConnectionManager().shutdown();
	    isRuning = false;

	    synchronized (listenerLock){	
			if(listener != null) {
			    // Only the flag is reported; the data object is always null.
			    listener.onFinished(XmlHandler.XmlType.GetDeviceSystemInfo, isFinished, null);
			} 
		}	
	}
}
