/*
 * Static helpers for talking to the login server: one builds its base URL and the others build
 * Apache HttpClient instances. When either SSL flag is set, the client overloads hand off to
 * MySSLSocketFactory. Otherwise they build a plain HTTP client with a thread-safe pooled
 * connection manager. The overloads without a timeout read it from the site list data, defaulting
 * to 10 seconds.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.tool.SSLTool.MySSLSocketFactory;

import com.zendeza.data.UrlManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class BaseConnection {

    /**
     * The scheme is always http, whatever the SSL flags say.
     */
    public static String getServerIP(){
    	return "http://" + DataManager.getInstance().getSitesListData().LoginHost +":"
    			+ DataManager.getInstance().getSitesListData().LoginPort;		
    }

    /**
     * TimeOut is in seconds and maxConnPerRoute caps the pool. For example, (10, 6) gives 10000 ms
     * connect and read timeouts and at most 6 connections.
     */
    public static DefaultHttpClient getHttpClient(int TimeOut, int maxConnPerRoute) {
        if (UrlManager.UseSSLConnection || UrlManager.UseSSLSourceConnection) {
            return MySSLSocketFactory.createMyHttpClient(TimeOut, maxConnPerRoute);
        }

        BasicHttpParams params = new BasicHttpParams();

        //Set connection and socket timeout in milliseconds
        HttpConnectionParams.setConnectionTimeout(params, TimeOut * 1000);
        HttpConnectionParams.setSoTimeout(params, TimeOut * 1000);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // Limit total and per-route connections
        ConnManagerParams.setMaxTotalConnections(params, maxConnPerRoute);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnPerRoute));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered, on default port 80, so this client cannot serve
        // https URLs.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // The thread-safe manager lets one client be shared by several threads.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }
    
    public static DefaultHttpClient getHttpClient(){
    	int timeout = 10;
    	// TimeoutValue is trimmed and parsed, so " 15 " becomes 15; a non-numeric value throws
    	// NumberFormatException.
    	if ( !DataManager.isInstanceNull() && DataManager.getInstance().getSitesListData() != null && DataManager.getInstance().getSitesListData().TimeoutValue != null) {
    		timeout = Integer.parseInt(DataManager.getInstance().getSitesListData().TimeoutValue.trim());
    	}
    	// Only UseSSLConnection is checked here, but if just UseSSLSourceConnection is set, the
    	// two-argument overload still routes to the SSL factory.
    	if (UrlManager.UseSSLConnection) {
    		return MySSLSocketFactory.createMyHttpClient(timeout, 6);
    	}else{
			return getHttpClient(timeout, 6);
		} 
    }

    /**
     * Same as the no-argument version, with the caller choosing the connection cap.
     */
    public static DefaultHttpClient getHttpClient(int maxConnPerRoute){
    	int timeout = 10;
    	if ( !DataManager.isInstanceNull() && DataManager.getInstance().getSitesListData() != null && DataManager.getInstance().getSitesListData().TimeoutValue != null) {
			timeout = Integer.parseInt(DataManager.getInstance().getSitesListData().TimeoutValue.trim());
		}
    	if(UrlManager.UseSSLConnection || UrlManager.UseSSLSourceConnection)
    	{
    		return MySSLSocketFactory.createMyHttpClient(timeout, maxConnPerRoute);
    	}
    	else
    	{

    		return getHttpClient(timeout, maxConnPerRoute);
    	}
    	 
    }
}
