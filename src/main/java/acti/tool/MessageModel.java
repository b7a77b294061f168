/*
 * Simple XML mapping for one Message element, with its four root attributes and an inline list of
 * Event children, read by EventMessage through Persister.
 */
package acti.tool;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The root keeps strict mode, so an undeclared attribute or child makes the read fail, unlike
 * Events.
 */
@Root(name = "Message")                  // this is root of xml
public class MessageModel {

    /**
     * Inline means Event elements sit directly under Message with no wrapping list element.
     */
    @ElementList(inline = true, name = "Event")
    public List<Events> event;

    /**
     * Required, like the other three root attributes; a Message missing any of them fails to
     * parse.
     */
    @Attribute(name = "type")
    public String type;

    @Attribute(name = "Time")
    public String time;

    @Attribute(name = "Bias")
    public String bias;

    @Attribute(name = "DaylightBias")
    public String daylightBias;

    /**
     * Only type, id and code are required here, and strict false lets unknown attributes and
     * elements pass.
     */
    @Root(name = "Event",strict = false)
    public static class Events {
        @Attribute(name = "type")
        public String type;
        @Attribute(name = "source",required = false)
        public String source;
        @Attribute(name = "id")
        public String id;
        @Attribute(name = "uid",required = false)
        public String uid;
        @Attribute(name = "srctype",required = false)
        public String srctype;
        @Attribute(name = "src",required = false)
        public String src;
        @Attribute(name = "active",required = false)
        public String active;
        @Element(name = "Session",required = false)
        public String session;
        @Attribute(name = "name",required = false)
        public String name;
        @Element(name = "Latitude",required = false)
        public String latitude;
        @Element(name = "Longitude",required = false)
        public String longitude;
        @Attribute(name = "port",required = false)
        public String port;
        @Attribute(name = "value",required = false)
        public String value;
        @Attribute(name = "code")
        public String code;
    }

}
