/*
 * Loads the TV wall configuration with an authenticated GET on its own thread and keeps
 * DataManager's shared TV wall list in step with the reply. A 200 body goes to TvWallConfigParser.
 * Any other status marks every listed wall as not live. Success is decided after the request from
 * the status code and from whether the shared list has entries. The listener gets only that flag,
 * with null data.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.TvWall;
import acti.tool.parser.TvWallConfigParser;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TVWallSettingAction extends Action
{
    public TVWallSettingAction()
    {
        super();
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpGet(url);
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
        boolean result = false;
        // Starts at 400 so an exception before any status arrives counts as failure.
        int httpStatusCode = 400;
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                TvWallConfigParser parser = new TvWallConfigParser();
                // The parser's return value is not used; success is judged later from the list
                // contents.
                parser.parse(response.getEntity().getContent());
            }
            else
            {
                // update TvWall live status.
                if (DataManager.getInstance().getTvWallList() != null && DataManager.getInstance().getTvWallList().size() > 0)
                {
                    Iterator iterator = DataManager.getInstance().getTvWallList().entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        Map.Entry<String, TvWall> entry = (Map.Entry) iterator.next();
                        TvWall tvwall = entry.getValue();
                        String key = entry.getKey();
                        // The wall object is changed in place and put back under its own key.
                        tvwall.live = 0;
                        DataManager.getInstance().getTvWallList().put(key, tvwall);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Exceptions are swallowed, so control always reaches the shutdown and the status check
        // below.
        client.getConnectionManager().shutdown();
        isRuning = false;
        // 202 and 204 are never parsed, so they succeed only on a list already filled earlier. Any
        // of the three counts only if the list is non-empty; e.g. a 200 that leaves it empty
        // reports false.
        if (httpStatusCode == 200 || httpStatusCode == 202 || httpStatusCode == 204)
        {
            if (DataManager.getInstance().getTvWallList() != null && DataManager.getInstance().getTvWallList().size() > 0)
            {
                result = true;
            }
        }
        synchronized (listenerLock)
        {
            if (listener != null)
                listener.onFinished(XmlHandler.XmlType.TVWallSetting, result, null);
        }
    }
}
