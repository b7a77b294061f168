/*
 * Sends HTTP PUT requests one at a time from a background worker thread. execute queues a URL with
 * an optional JSON body and starts the worker if none is running. The worker takes items off
 * parmQueue, signs each request through HttpAuthenticate, sends it and reports the outcome to the
 * listener, keyed by the body text. parmQueue is the lock for the queue and the worker fields, and
 * listenerLock is the lock for the listener. stop ends the loop, aborts the request in flight,
 * empties the queue and drops the listener.
 */
package com.zendeza.connection;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.tool.listener.OnHttpGetListener;

import android.util.Log;

import com.zendeza.data.UrlManager;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HttpPutTool
{
	/**
	 * The current request, replaced by the worker for each queued item; stop aborts whichever one
	 * it holds at that moment.
	 */
	private HttpPut request;
	private HttpPutRunnable httpPutRunnable;
	private Thread httpPutThread;
	
	/**
	 * Set by each execute and cleared by stop, which ends the worker loop at its next check.
	 */
	private boolean isStart;
	/**
	 * Passed to HttpAuthenticate for every request; defaults to true.
	 */
	private boolean toLowerCase = true;
	private OnHttpGetListener OnHttpGetListener;
	private HttpAuthenticate httpAuthenticate;
	/**
	 * Pending requests; also the lock guarding httpPutRunnable and httpPutThread, so enqueueing
	 * and the worker's decision to exit cannot interleave.
	 */
	private Queue<HttpParm> parmQueue = new LinkedList<HttpParm>();
	/**
	 * Guards the listener so stop cannot clear it in the middle of a callback, and no callback
	 * begins after stop has cleared it.
	 */
	private Object listenerLock = new Object();
	
	public void setOnHttpPutListener(OnHttpGetListener OnHttpGetListener)
	{
		this.OnHttpGetListener = OnHttpGetListener;
	}
	
	public void setToLowerCase(boolean toLowerCase)
	{
		this.toLowerCase = toLowerCase;
	}
	
	/**
	 * Expects url, userId and password in parm[0] to parm[2], and fewer than three elements throws
	 * ArrayIndexOutOfBoundsException. A fourth element becomes the request body and is also the
	 * key handed back to the listener; with five or more, action stays null because the body is
	 * taken only when the length is exactly 4.
	 */
	public void execute(String... parm)
	{
		isStart = true;
		HttpParm addParm = new HttpParm();
		addParm.url = parm[0];
		if(UrlManager.UseSSLConnection) {
			addParm.url = addParm.url.replaceFirst("^http:", "https:");
		}
		addParm.userId = parm[1];
		addParm.password = parm[2];
		
		if(parm.length == 4)
			addParm.action = parm[3];
		
		synchronized(parmQueue)
		{
			parmQueue.add(addParm);
			
			// At most one worker runs at a time; a new one starts only after the previous worker
			// has cleared httpPutRunnable.
			if(httpPutRunnable == null)
			{
				httpPutRunnable = new HttpPutRunnable();
				httpPutThread = new Thread(httpPutRunnable);
				httpPutThread.start();
			}
		}
	}
	
	public Thread getHttpPutThread() {
		return this.httpPutThread;
	}
	
	public void stop()
	{
		isStart = false;
		if(request != null) {
			
			request.abort();
		}
		synchronized(parmQueue)
		{
			parmQueue.clear();
		}
		
		synchronized(listenerLock)
		{
			OnHttpGetListener = null;
		}
	}
	
	/**
	 * Drops pending items without stopping the worker or touching the request already in flight.
	 */
	public void clearQueue()
	{
		synchronized(parmQueue)
		{
			parmQueue.clear();
		}
	}
	
	private class HttpPutRunnable implements Runnable
	{
		
		@Override
		public void run() {
			HttpParm httpParm;
			
			while(isStart)
			{
				synchronized(parmQueue)
				{
					if(parmQueue.size() != 0)
						httpParm = parmQueue.remove();
					else
					{
						// Clearing the field under the same lock as execute's check means an item
						// queued just after this point starts a fresh worker instead of waiting
						// unserved.
						httpPutRunnable = null;
						return;
					}
				}
				HttpClient httpClient = BaseConnection.getHttpClient(5);
				request = new HttpPut(httpParm.url);
				// Credentials come from the site list's login account, not from the userId and
				// password queued with the item.
				httpAuthenticate = new HttpAuthenticate(request, 
				DataManager.getInstance().getSitesListData().LoginAccount, 
				DataManager.getInstance().getSitesListData().LoginPassword, 
				toLowerCase);
				
				ZnrUtil.Log("devlog", "httpAuthenticate" + httpParm.url);
				// getAuthHeader returns the request that is actually sent, replacing the one built
				// above.
				request = (HttpPut)httpAuthenticate.getAuthHeader();
	
				request.setHeader("Content-type", "application/json");
				
				if(httpParm.action != null)
				{
					try {
						StringEntity entity = new StringEntity(httpParm.action, "UTF-8");
						request.setEntity(entity);
						ZnrUtil.Log("devlog", "setEntity");
					} catch (UnsupportedEncodingException e) {
						ZnrUtil.Log("devlog", "UnsupportedEncodingException:" + e.getMessage());
						e.printStackTrace();
					}
				}
		
				HttpResponse response = null;
				try
				{
					response = httpClient.execute(request);
					if(response != null) {
						Log.e("devlog", "getStatusCode:" + response.getStatusLine().getStatusCode());
					}
			
					if(response.getStatusLine().getStatusCode() == 200) {
						ZnrUtil.Log("devlog", "result:" + EntityUtils.toString(response.getEntity()));
					} else {
						ZnrUtil.Log("devlog", "result:" + EntityUtils.toString(response.getEntity()));
					}
				}
				catch (Exception e) {
					ZnrUtil.Log("devlog", "Exception" + e.getMessage());
					e.printStackTrace();
				}

				synchronized(listenerLock)
				{
					// Only items with a body are reported; 200 and 204 count as success, while any
					// other status or an exception counts as failure.
					if(OnHttpGetListener != null && httpParm.action != null)
					{
						if(response != null && 
							(response.getStatusLine().getStatusCode() == 200 ||
							response.getStatusLine().getStatusCode() == 204))
								OnHttpGetListener.onFinished(httpParm.action, true);
						else
							OnHttpGetListener.onFinished(httpParm.action, false);
					}
				}

				// Each item gets its own client, which is shut down here; the 300 ms sleep spaces
				// out consecutive requests.
				httpClient.getConnectionManager().shutdown();
				try
				{
					Thread.sleep(300);
				}catch(InterruptedException e)
				{
				}
			}
			// Reached only when the loop ends because isStart went false; if execute has since set
			// it true again and queued items, a new worker picks them up.
			synchronized(parmQueue)
			{
				httpPutRunnable = null;
				if(isStart && parmQueue.size() != 0)
				{
					httpPutRunnable = new HttpPutRunnable();
					httpPutThread = new Thread(httpPutRunnable);
					httpPutThread.start();
				}
			}
		}
		
	}
	
	private class HttpParm
	{
		public String url;
		public String userId;
		public String password;
		public String action;
	}
}
