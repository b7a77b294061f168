/*
 * Runs HTTP GET requests one at a time on a background thread. execute() sets the URL scheme,
 * queues the request and starts a worker thread if none is running. The worker empties the queue:
 * it adds an authentication header through HttpAuthenticate, sends with a fresh client from
 * BaseConnection, reports success (200 or 204) or failure to the listener for requests that carry
 * an action, then sleeps one second. stop() ends the loop, aborts the request in progress and
 * detaches the listener.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.tool.listener.OnHttpGetListener;

import android.util.Log;

import com.zendeza.data.UrlManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpGetTool
{
	private OkHttpClient.Builder okClient;
	private static HttpGetTool instance;
	/**
	 * Read by the worker and cleared by stop(), both under listenerLock.
	 */
	private OnHttpGetListener OnHttpGetListener;
	/**
	 * Set by each execute() and cleared by stop(); the worker loop runs only while it is true.
	 */
	private boolean isStart;
	/**
	 * Pending requests; this queue also serves as the lock for starting and clearing the worker.
	 */
	private Queue<HttpParm> parmQueue;
	private HttpGetRunnable httpGetRunnable;
	private Thread httpGetThread;
	/**
	 * The request in progress, kept so stop() can abort it.
	 */
	private HttpGet request;
	private Object listenerLock;
	private HttpAuthenticate httpAuthenticate;
	/**
	 * Passed on to HttpAuthenticate for each request.
	 */
	private boolean toLowerCase;

	public HttpGetTool()
	{
		this.toLowerCase = false;
		okClient = new OkHttpClient.Builder();
		parmQueue = new LinkedList<HttpParm>();
		listenerLock = new Object();
	}

	public static HttpGetTool getInstance()
	{
		if (instance == null)
		{
			instance = new HttpGetTool();
		}
		return instance;
	}

	public void setOnHttpGetListener(OnHttpGetListener listener)
	{
		OnHttpGetListener = listener;
	}

	public void setToLowerCase(boolean toLowerCase){
		this.toLowerCase = toLowerCase;
	}

	/**
	 * @param tasks
	 *            [0] url (ex. http://webservice.xbmc.org/services/...) [1] userId
	 *            (ex. root) [2] password (ex. 123456) [3] action (ex.
	 *            setAiVideoParam...)
	 */
	public void execute(String... tasks)
	{
		isStart = true;
		HttpParm parm = new HttpParm();
		
		String url  = tasks[0];
		// Final scheme by flags: SSL and source SSL give https, SSL alone gives http (an https
		// input is turned to http too), source SSL alone gives https, and neither leaves the URL
		// as given.
		if(UrlManager.UseSSLConnection){
			url = url.replaceFirst("^http:", "https:");
			if(!UrlManager.UseSSLSourceConnection){
				url = url.replaceFirst("^https:", "http:");
			}
		}else {
			if(UrlManager.UseSSLSourceConnection){
				url = url.replaceFirst("^http:", "https:");
			}
		}
		Log.e("tracer", "playmode:" + url);
		
		parm.url = url;
		parm.userId = tasks[1];
		parm.password = tasks[2];
		// An action is kept only when exactly four arguments are given, and only requests with an
		// action get a listener callback; fewer than three arguments throw.
		if (tasks.length == 4)
		{
			parm.action = tasks[3];
		}
		synchronized (parmQueue)
		{
			parmQueue.add(parm);
			// A null runnable means no worker is running; checking under the queue lock keeps two
			// callers from starting two workers.
			if (httpGetRunnable == null)
			{
				httpGetRunnable = new HttpGetRunnable();
				httpGetThread = new Thread(httpGetRunnable);
				httpGetThread.start();
				
			}
		}
	}
	
	/**
	 * This variant ignores the UrlManager flags: ssl true turns http into https, and false leaves
	 * the URL as given.
	 */
	public void execute(boolean ssl,String... tasks)
	{
		isStart = true;
		HttpParm parm = new HttpParm();
		
		String url  = tasks[0];
		if(ssl){
			url = url.replaceFirst("^http:", "https:");
		}
		Log.e("tracer", "playmode:" + url);
		
		parm.url = url;
		parm.userId = tasks[1];
		parm.password = tasks[2];
		if (tasks.length == 4)
		{
			parm.action = tasks[3];
		}
		synchronized (parmQueue)
		{
			parmQueue.add(parm);
			if (httpGetRunnable == null)
			{
				httpGetRunnable = new HttpGetRunnable();
				httpGetThread = new Thread(httpGetRunnable);
				httpGetThread.start();
				
			}
		}
	}

	public Thread getHttpGetThread()
	{
		return this.httpGetThread;
	}

	public void stop()
	{
		isStart = false;
		// Aborting makes the pending execute fail, which leaves response null.
		if (request != null)
		{
			request.abort();
		}
		synchronized (parmQueue)
		{
			parmQueue.clear();
		}
		synchronized (listenerLock)
		{
			OnHttpGetListener = null;
		}
		Log.d("httpGET", "STOPED");
	}

	/**
	 * Drops pending requests but keeps the listener and isStart; the worker ends once it finds the
	 * queue empty.
	 */
	public void clearQueue()
	{
		synchronized (parmQueue)
		{

			parmQueue.clear();
		}
		Log.d("httpGET", "clearQueue");
	}

	private class HttpGetRunnable implements Runnable
	{
		@Override
		public void run()
		{	
			while (isStart)
			{
				HttpParm parm;
				HttpResponse response = null;
				synchronized (parmQueue)
				{
					// An empty queue ends the loop, and the thread then exits after the check
					// below.
					if (parmQueue.size() == 0)
					{
						break;
					}
					parm = parmQueue.remove();
				}
				// Each request gets its own client, whose connection manager is shut down once the
				// response is handled.
				HttpClient httpClient = BaseConnection.getHttpClient(5);
				request = new HttpGet(parm.url);
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Cam || DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.VideoServer)
				{
					httpAuthenticate = new HttpAuthenticate(request, parm.userId, parm.password,toLowerCase);
					request = (HttpGet) httpAuthenticate.getAuthHeader();
				}
				else
				{
					httpAuthenticate = new HttpAuthenticate(request, parm.userId, parm.password,toLowerCase);
					request = (HttpGet) httpAuthenticate.getAuthHeader();
				}
				try
				{
					// Any exception leaves response null, which is reported as failure.
					response = httpClient.execute(request);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				synchronized (listenerLock)
				{
					if (OnHttpGetListener != null && parm.action != null)
					{
						if (response != null)
						{
							// Both 200 and 204 count as success; any other status is failure.
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
							{
								OnHttpGetListener.onFinished(parm.action, true);
							}
							else
							{
								OnHttpGetListener.onFinished(parm.action, false);
							}
						}
						else
						{
							OnHttpGetListener.onFinished(parm.action, false);
						}
					}
				}
				if (httpClient != null)
				{

					httpClient.getConnectionManager().shutdown();
				}
				try
				{
					// A one-second pause between requests; an interrupt only cuts the pause short.
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
				}
			}
			// An execute() that queued after the loop found the queue empty, but before this
			// point, started no worker because httpGetRunnable was still set, so the queue is
			// checked again here and a new worker is started if needed.
			synchronized (parmQueue)
			{

				httpGetRunnable = null;
				if (isStart && parmQueue.size() != 0)
				{
					httpGetRunnable = new HttpGetRunnable();
					httpGetThread = new Thread(httpGetRunnable);
					httpGetThread.start();
				}
			}
		}
	}

	/**
	 * One queued request: its URL after scheme rewriting, credentials for the auth header, and an
	 * optional action name passed back to the listener.
	 */
	private class HttpParm
	{
		public String url;
		public String userId;
		public String password;
		public String action;
	}
	
	/**
	 * 信任所有SSL证书
	 */
	public void setSSLSocketFactory() {
		try {
			//创建一个不验证证书链的证书信任管理器。
			final TrustManager[] trustAllCerts = new TrustManager[]{
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

						}

						@Override
						public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
						}

						@Override
						public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					}
			};

			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			// Create an ssl socket factory with our all-trusting manager
			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			okClient.sslSocketFactory(sslSocketFactory,(X509TrustManager)trustAllCerts[0]);
			okClient.hostnameVerifier(getHostnameVerifier());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}
	}
	public static HostnameVerifier getHostnameVerifier() {
		return new HostnameVerifier() {

			public boolean verify(String hostname, SSLSession session) {

				return true;
			}
		};
	}


}
