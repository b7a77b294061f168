package acti.xml.action;

import acti.com.util.ZnrUtil;
import acti.tool.parser.ZnrDeviceSearchParser;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Searches a ZNR device's recordings and MD/DI events through HTTPDigestClient and reports them as
 * DeviceSearchTrack: the parser's map (Recording, Event, isRecordingFinished, isEventFinished,
 * QueryTime) plus the startTime and endTime set here, in seconds. Failure sends null.
 */
public class ZnrDeviceSearchTrackAction extends Action
{
    private long startTime;
    private long endTime;
    private long queryTime;

    public ZnrDeviceSearchTrackAction()
    {
        super();
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setQueryTime(long queryTime)
    {
        this.queryTime = queryTime;
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
        mHTTPDigestClient = new HTTPDigestClient(userId, password, url);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop()
    {
        super.stop();
    }

    @Override
    public void run()
    {
        HashMap<String, Object> result = null;
        try
        {
            HttpResponse response = mHTTPDigestClient.send(request);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                ZnrDeviceSearchParser parser = new ZnrDeviceSearchParser();
                result = parser.parse(response.getEntity().getContent(), queryTime);
                result.put("startTime", startTime);
                result.put("endTime", endTime);
            }
            else
            {
                ZnrUtil.Log("devtag", "httpStatusCode:" + httpStatusCode);
            }
        }
        catch (Exception e)
        {
            result = null;
        }

        isRuning = false;
        synchronized (listenerLock)
        {
            if (listener != null)
            {
                listener.onFinished(XmlHandler.XmlType.DeviceSearchTrack, result != null, result);
            }
        }
    }
}
