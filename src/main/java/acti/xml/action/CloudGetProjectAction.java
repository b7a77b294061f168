package acti.xml.action;

import acti.data.struct.CloudProject;
import acti.data.struct.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the projects of a cloud account ({@code <Projects><Project id uid><Name/></Project>})
 * and stores them in DataManager. Success sends the project list; failure sends
 * {httpStatusCode, errorCode}.
 */
public class CloudGetProjectAction extends Action
{
    public CloudGetProjectAction()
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
        ArrayList<CloudProject> projects = null;
        int httpStatusCode = 0;
        String errorCode = "";
        try
        {
            request = addAuthHeader(request);
            HttpResponse response = client.execute(request);
            httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200)
            {
                projects = parse(response.getEntity().getContent());
            }
            else
            {
                String content = getStringFromInputStream(response.getEntity().getContent());
                int index = content.indexOf("=");
                if (index != -1)
                {
                    errorCode = content.substring(index + 1);
                }
            }
        }
        catch (Exception e)
        {
            projects = null;
        }

        client.getConnectionManager().shutdown();
        isRuning = false;

        synchronized (listenerLock)
        {
            if (listener != null)
            {
                if (projects != null)
                {
                    listener.onFinished(XmlHandler.XmlType.CloudGetProject, true, projects);
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("httpStatusCode", String.valueOf(httpStatusCode));
                    map.put("errorCode", errorCode);
                    listener.onFinished(XmlHandler.XmlType.CloudGetProject, false, map);
                }
            }
        }
    }

    private ArrayList<CloudProject> parse(InputStream inputStream)
    {
        try
        {
            ProjectHandler handler = new ProjectHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, handler);
            DataManager.getInstance().setCloudProjectList(handler.projects);
            return handler.projects;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private class ProjectHandler extends DefaultHandler
    {
        private ArrayList<CloudProject> projects = new ArrayList<CloudProject>();
        private CloudProject project;
        private String preTag;
        private String value;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("Project"))
            {
                project = new CloudProject();
                String uid = attributes.getValue("uid");
                String id = attributes.getValue("id");
                project.setUID(uid);
                project.setId(id != null ? id : uid);
            }
            preTag = localName;
            value = null;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (project != null && localName.equals("Project"))
            {
                projects.add(project);
                project = null;
            }
            else if (project != null && "Name".equals(preTag) && value != null)
            {
                project.setName(value);
            }
            preTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);

            if (preTag != null)
            {
                String s = new String(ch, start, length);
                value = (value == null) ? s : value + s;
            }
        }
    }
}
