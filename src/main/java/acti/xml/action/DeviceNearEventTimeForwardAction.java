/*
 * Finds a near event time by searching forward with up to two queries on a worker thread: url
 * first, then url2 when the first time is nonzero and url2 is set. Of the two times the smaller is
 * kept, and a Handler delivers it to the listener on its Looper.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceNearEventTimeParser;

import android.os.Handler;
import android.os.Message;

import com.zendeza.connection.BaseConnection;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DeviceNearEventTimeForwardAction extends Action
{
	private final int Call_Back = 0;
	private final int Query_1 = 0;
	private final int Query_2 = 1;
	/**
	 * When null, the first query's result is final.
	 */
	private String url2;
	/**
	 * Written by the worker and read by the handler; a null value at callback time is reported as
	 * failure.
	 */
	private String result;
	/**
	 * A no-argument Handler, bound to the Looper of the thread that constructs this action.
	 */
	private MyHandler myHandler = new MyHandler();

	public DeviceNearEventTimeForwardAction() {}

	public void start()
	{
		super.start();
		request = new HttpGet(url);
		client = BaseConnection.getHttpClient(120, 5);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Sets the base fields directly instead of going through the base setParameter; start() builds
	 * its first request from url.
	 */
	public void setParameter(String url, String url2, String userId, String password, OnActionFinishedListener listener)
	{
		this.url = url;
		this.url2 = url2;
		this.userId = userId;
		this.password = password;
		this.listener = listener;
	}

	public void stop()
	{
		super.stop();
		// Removes a queued callback, so a stop before delivery suppresses the report.
		myHandler.removeMessages(Call_Back);
	}

	public void run()
	{
		request = addAuthHeader(request);
		HttpResponse response;
		int query = Query_1;
		String firstResult = null;
		// A failed status or a null parse repeats the same query; only the branches below clear
		// isRuning.
		while(isRuning)
		{
			try
			{
				request = new HttpGet(query == Query_2 ? url2 : url);
				request = addAuthHeader(request);
				response = client.execute(request);
	            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	            {
	            	DeviceNearEventTimeParser parser = new DeviceNearEventTimeParser();
	            	if(query == Query_1)
	            		firstResult = parser.parse(response.getEntity().getContent());
					else
						result = parser.parse(response.getEntity().getContent());
	            	// get result
	            	if(query == Query_1)
	            	{
	            		if(firstResult != null)
	            		{
	            			// With a first result of "0", or with no url2, that first result
	            			// becomes the answer.
	            			if((url2 != null) && !firstResult.equals("0"))
	            				query = Query_2;
							else
							{
								result = firstResult;
								isRuning = false;
							}
						}
					}
					else
					{
						if(result != null)
						{
							// Both values must parse as long, or the catch nulls result and the
							// query repeats. Example: firstResult "120" and result "95" keep "95".
							long firstTime = Long.valueOf(firstResult);
							long secondTime = Long.valueOf(result);
							if(firstTime <= secondTime)
								result = firstResult;
							isRuning = false;
						}
					}
	            }
			}
			catch (Exception e) {result = null;}
		}
		// The client is shut down before the callback is queued, however the loop ended.
		client.getConnectionManager().shutdown();
		isRuning = false;
		sendMessage(Call_Back, 0);
	}

	private void sendMessage(int what,long delayMillis)
	{
		myHandler.removeMessages(what);
		Message m =new Message();
		m.what = what;
		myHandler.sendMessageDelayed(m, delayMillis);
	}

	private class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case Call_Back:
				synchronized (listenerLock)
				{
					if(listener != null)
					{
						if(result != null)
							listener.onFinished(XmlHandler.XmlType.DeviceNearEventTimeForward, true, result);
						else
							listener.onFinished(XmlHandler.XmlType.DeviceNearEventTimeForward, false, result);
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
