package acti.xml.action;

import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.mobile.client.detail.view.DetailView;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Sends the TV wall target held in DataManager to one window of one screen, by POSTing
 * {@code <TVWallSetting><Screen id><Window id><Target type id/><StreamID/><Mode/><CurrentTime/><DisplayMode/>}.
 * CurrentTime goes only with Playback, DisplayMode only when the caller has one. A 200, 202 or 204
 * reply is success.
 */
public class TVWallSendAction extends Action
{
    private String screenId;
    private String window;
    private String streamId;
    private DetailView.Mode mode;
    private String currentTime;
    private boolean hasDisplayMode;

    public TVWallSendAction()
    {
        super();
    }

    public void setData(String screenId, String window, String streamId, DetailView.Mode mode, String currentTime, boolean hasDisplayMode)
    {
        this.screenId = screenId;
        this.window = window;
        this.streamId = streamId;
        this.mode = mode;
        this.currentTime = currentTime;
        this.hasDisplayMode = hasDisplayMode;
    }

    @Override
    public void start()
    {
        super.start();
        request = new HttpPost(url);
        try
        {
            StringEntity entity = new StringEntity(creatEntity(), "utf-8");
            entity.setContentType("text/xml");
            ((HttpPost) request).setEntity(entity);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        thread = new Thread(this);
        thread.start();
    }

    private String creatEntity()
    {
        Element target = DataManager.getInstance().getTVWallTarget();
        DisplayMode displayMode = DataManager.getInstance().getTVWallDisplayMode();

        String strReturn = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        strReturn += "<TVWallSetting>";
        strReturn += "<Screen id=\"" + encode(screenId) + "\">";
        strReturn += "<Window id=\"" + encode(window) + "\">";
        if (target != null)
        {
            strReturn += "<Target type=\"" + target.getStructType() + "\" id=\"" + encode(target.getId()) + "\"/>";
        }
        if (streamId != null)
        {
            strReturn += "<StreamID>" + encode(streamId) + "</StreamID>";
        }
        strReturn += "<Mode>" + mode + "</Mode>";
        if (mode == DetailView.Mode.Playback)
        {
            strReturn += "<CurrentTime>" + encode(currentTime) + "</CurrentTime>";
        }
        if (hasDisplayMode && displayMode != null)
        {
            strReturn += "<DisplayMode>" + displayMode + "</DisplayMode>";
        }
        strReturn += "</Window>";
        strReturn += "</Screen>";
        strReturn += "</TVWallSetting>";
        return strReturn;
    }

    private String encode(String value)
    {
        return value == null ? "" : TextUtils.htmlEncode(value);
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
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            result = httpStatusCode == 200 || httpStatusCode == 202 || httpStatusCode == 204;
        }
        catch (Exception e)
        {
            result = false;
        }
        client.getConnectionManager().shutdown();
        isRuning = false;
        synchronized (listenerLock)
        {
            if (listener != null)
                listener.onFinished(XmlHandler.XmlType.TVWallSend, result, null);
        }
    }
}
