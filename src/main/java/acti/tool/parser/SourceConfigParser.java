/*
 * Loads sources from an XML configuration and attaches to each one the devices, extended devices
 * and POS entries the user may view live or in playback. The SAX handler fills the shared
 * sourceConfig map, starting from DataManager's current map and reusing a Source whose id is
 * already there. It gathers each source's connection fields and resolves them into one IP and HTTP
 * port when a Connection element closes. parse then groups the permitted children by source id,
 * records a "type,sourceId,deviceId" to element id lookup in DataManager, sorts and attaches each
 * group, drops sources left with no children, and stores the map back; any exception makes it
 * return false.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.GPSAttribute;
import acti.data.struct.POS;
import acti.data.struct.Source;
import acti.tool.sort.Sort;
import acti.tool.stream.ActiStream;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SourceConfigParser {
	/**
	 * Shared between parse and the handler: startDocument loads it from DataManager, the handler
	 * adds or updates sources, and parse prunes it before storing it back.
	 */
	private HashMap<String, Source> sourceConfig;
	
	public boolean parse(InputStream is) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            SourceConfigHandler sourceConfigHandler = new SourceConfigHandler();
            // The handler runs to completion here, so sourceConfig is filled before the child
            // grouping below reads it.
            parser.parse(is, sourceConfigHandler);
            
            HashMap<String, ArrayList<Child>> deviceChildMap = new HashMap<String, ArrayList<Child>>();
        	HashMap<String, ArrayList<Child>> extendedDeviceChildMap = new HashMap<String, ArrayList<Child>>();
        	HashMap<String, ArrayList<Child>> POSChildMap = new HashMap<String, ArrayList<Child>>();
        	
        	HashMap<String, Device> deviceConfig = DataManager.getInstance().getDeviceConfig();
        	for(String id: deviceConfig.keySet()) {
        		Device child = deviceConfig.get(id);
        		// Only children with live or playback permission are listed; others get no Child
        		// entry and no id mapping.
        		if(child.getDevicePermission().getLive() || child.getDevicePermission().getPlayback()) {
        			Child nextStructDevice = new Child();
        			nextStructDevice.setElement(child);
        			nextStructDevice.setDefaultDisplayMode(child.getDefaultDisplayMode());
        			nextStructDevice.setFilter(new Filter(child));
        			String sourceId = child.getSourceId();
        			// Devices whose source is not in the parsed config are skipped entirely, while
        			// extended devices and POS entries below are grouped for any source id and
        			// attached later only if that source exists.
        			if(sourceConfig.containsKey(sourceId)) {
        				if(!deviceChildMap.containsKey(sourceId)) {
        					deviceChildMap.put(sourceId, new ArrayList<Child>());
        				}
        				deviceChildMap.get(sourceId).add(nextStructDevice);
        				// Key example: a device with source id 5 and device id 3 gives
        				// "Device,5,3", mapped to the device's own id.
        				DataManager.getInstance().putDeviceIdToID(Element.StructType.Device.toString() + "," + sourceId + "," + child.getDeviceId(), child.getId());
        				
        				Log.e("dbg", "sourceId:" + sourceId);
        				
        				// A single live-viewable device is enough to mark its source as able to
        				// send to the TV wall; this loop only ever raises the flag.
        				if(child.getDevicePermission().getLive() && !sourceConfig.get(sourceId).getCanSendToTVWall()) {
        					sourceConfig.get(sourceId).setCanSendToTVWall(true);
        				}
        			}
        		}
        	}
        	
        	//ExtendedDeviceChild
        	HashMap<String, ExtendedDevice> extendedDeviceConfig = DataManager.getInstance().getExtendedDeviceConfig();
        	for(String id: extendedDeviceConfig.keySet()) {
        		ExtendedDevice child = extendedDeviceConfig.get(id);
        		if(child.getExtendedDevicePermission().Live || child.getExtendedDevicePermission().Playback) {
        			Child nextStructDevice = new Child();
        			nextStructDevice.setElement(child);
        			nextStructDevice.setDefaultDisplayMode(child.getDefaultDisplayMode());
        			nextStructDevice.setFilter(new Filter(child));
        			String sourceId = child.getSourceId();
        			if(!extendedDeviceChildMap.containsKey(sourceId)) {
        				extendedDeviceChildMap.put(sourceId, new ArrayList<Child>());
        			}
        			extendedDeviceChildMap.get(sourceId).add(nextStructDevice);
        			DataManager.getInstance().putDeviceIdToID(Element.StructType.ExtendedDevice.toString() + "," + sourceId + "," + child.getDeviceId(), child.getId());
        		}
        	}
        	
        	//POSChild
        	HashMap<String, POS> POSConfig = DataManager.getInstance().getPOSConfig();
        	for(String id: POSConfig.keySet()) {
        		POS child = POSConfig.get(id);
        		if(child.getPOSPermission().Live || child.getPOSPermission().Playback) {
        			Child nextStructDevice = new Child();
        			nextStructDevice.setElement(child);
        			nextStructDevice.setDefaultDisplayMode(child.getDefaultDisplayMode());
        			nextStructDevice.setFilter(new Filter(child));
        			String sourceId = child.getSourceId();
        			if(!POSChildMap.containsKey(sourceId)) {
        				POSChildMap.put(sourceId, new ArrayList<Child>());
        			}
        			POSChildMap.get(sourceId).add(nextStructDevice);
        			DataManager.getInstance().putDeviceIdToID(Element.StructType.POS.toString() + "," + sourceId + "," + child.getDeviceId(), child.getId());
        		}
        	}
            	
        	// An explicit Iterator lets empty sources be removed during the loop without a
        	// ConcurrentModificationException.
        	for(Iterator<String> it = sourceConfig.keySet().iterator(); it.hasNext();) {
        		String id = it.next();
        		if(deviceChildMap.containsKey(id)) {
        			// Each group is sorted over its full index range, 0 to size-1, so a source
        			// receives device, extended-device and POS children in that order, each sorted
        			// within its kind.
        			Sort.SourceChildSort(deviceChildMap.get(id), 0, deviceChildMap.get(id).size() - 1);
        			sourceConfig.get(id).addSourceChildList(deviceChildMap.get(id));
        		}
        		if(extendedDeviceChildMap.containsKey(id)) {
        			Sort.SourceChildSort(extendedDeviceChildMap.get(id), 0, extendedDeviceChildMap.get(id).size() - 1);
        			sourceConfig.get(id).addSourceChildList(extendedDeviceChildMap.get(id));
        		}
        		if(POSChildMap.containsKey(id)) {
        			Sort.SourceChildSort(POSChildMap.get(id), 0, POSChildMap.get(id).size() - 1);
        			sourceConfig.get(id).addSourceChildList(POSChildMap.get(id));
        		}
        		// A source whose child list is empty, for example because none of its devices has
        		// permission, is removed from the map.
        		if(sourceConfig.get(id).getChildList().size() == 0) {
        			it.remove();
        			sourceConfig.remove(id);
        		}
        	}
    		DataManager.getInstance().setSourceConfig(sourceConfig);
        }
        catch(Exception e) {
        	// Any failure logs and returns false without calling setSourceConfig.
        	ActiLog.getInstance().log("SourceConfigParser Error");
        	Log.e("dbg", "e:" + e.getMessage());
        	e.printStackTrace();
        	return false; 
        }
        return true;
    }
    
    /**
     * Callback state for one source at a time: source and most connection strings are reset at
     * each Source start, and value gathers the text of the element named in preTag.
     */
    private class SourceConfigHandler extends DefaultHandler {
    	private Source source;
    	private ActiStream stream;
    	private String id, value, preTag, passwordEncode;
    	private String HostName, HTTPPort, ExternalHostName, ExternalHTTPPort, InternalHostName, InternalHTTPPort, SSL, HTTPSPort;
    	private String ExternalHTTPSPort,InternalHTTPSPort;
    	
    	@Override
    	public void startDocument() throws SAXException {
    		super.startDocument();
    		
    		// The handler starts from the map DataManager already holds, so a source seen before
    		// keeps its object and any fields this XML does not set.
    		sourceConfig = DataManager.getInstance().getSourceConfig();
    		stream = new ActiStream();
    	}
    	
    	// external entities are never loaded
    	@Override
    	public InputSource resolveEntity(String publicId, String systemId) {
    		return new InputSource(new StringReader(""));
    	}
    	
    	@Override
	    public void startElement(String uri, String tag, String qName,
	    		Attributes attributes) throws SAXException {
	        super.startElement(uri, tag, qName, attributes);
	        if(tag.equals("Source")) {
	        	id = attributes.getValue("id");
	        	if(sourceConfig.containsKey(id)) {
	        		source = sourceConfig.get(id);
	        	}
	        	else {
	        		source = new Source();
	        		source.setId(id);
	        	}
	        	
	        	// These connection fields are cleared at each source so the address choice does
	        	// not reuse the previous source's values for them.
	        	HostName = null;
	        	HTTPPort = null;
	        	ExternalHostName = null;
	        	ExternalHTTPPort = null;
	        	InternalHostName = null;
	        	InternalHTTPPort = null;
	        	SSL = null;
	        	HTTPSPort = null;
	        	passwordEncode = null;
	        }
	        else if(tag.equals("Product")) {
	        	source.setProductId(attributes.getValue("id"));
	        }
	        else if(tag.equals("GPS")) {
	        	// The enable attribute must be present, and only the exact value "1" enables GPS.
	        	if(attributes.getValue("enable").equals("1")) {
	        		source.setGPSEnable(true);
	        	}
	        	else {
	        		source.setGPSEnable(false);
	        	}
	        	// Without a mode attribute the source keeps whatever mode it already had; any
	        	// value other than auto means Manual.
	        	if(attributes.getValue("mode") != null) {
	        		if(attributes.getValue("mode").equals("auto")) {
	        			source.setGPSMode(GPSAttribute.GPSMode.Auto);
	        		}
	        		else {
	        			source.setGPSMode(GPSAttribute.GPSMode.Manual);
	        		}
	        	}
	        }
	        else if(tag.equals("Password")) {
	        	// An empty encode attribute counts as absent, so the password is then URL-decoded
	        	// instead of passed to decodePassword.
	        	if(attributes.getValue("encode") != null && !attributes.getValue("encode").equals("")) {
	        		passwordEncode = attributes.getValue("encode");
	        	}
	        }
	        // Every start tag resets the text buffer, so only the text of the most recently
	        // started element is collected.
	        preTag = tag;
	        value = null;
	    }
	    
	    @Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
			super.endElement(namespaceURI, localName, qName);
			if(localName.equals("Source")) {
				// GPS stays enabled only when a mode is set and it is Auto, or Manual with
				// latitude and longitude that pass Double.valueOf; otherwise it is switched off
				// before the source is stored.
				if(source.getGPSEnable() && source.getGPSMode() != null && (source.getGPSMode() == GPSAttribute.GPSMode.Auto || (source.getGPSMode() == GPSAttribute.GPSMode.Manual && Double.valueOf(source.getLatitude()) != null && Double.valueOf(source.getLongitude()) != null))) {
					source.setGPSEnable(true);
				}
				else {
					source.setGPSEnable(false);
				}
				sourceConfig.put(id, source);
			}
			else if(localName.equals("Connection")) {
				// Closing Connection resolves the collected host and port fields into the source's
				// IP and HTTP port, so those fields must appear before its end tag.
				updateAvailableAddress();
			}
			else if(preTag != null) {
		    	if (preTag.equals("Name")) {
		    		source.setName(value);
		    	}
		    	else if(preTag.equals("HostName")) {
		    		HostName = value;
		    	}
		    	else if(preTag.equals("HTTPPort")) {
		    		HTTPPort = value;
		    	}
		    	else if(preTag.equals("HTTPSPort")) {
		    		HTTPSPort = value;
		    	}
		    	else if(preTag.equals("SSL")) {
		    		SSL = value;
		    	}
		    	else if(preTag.equals("ExternalHostName")) {
		    		ExternalHostName = value;
		    	}
		    	else if(preTag.equals("ExternalHTTPPort")) {
		    		ExternalHTTPPort = value;
		    	}
		    	else if(preTag.equals("ExternalHTTPSPort")) {	//Source Xml is not ExternalHttpsPort, is ExternalHTTPSPort
		    		ExternalHTTPSPort = value;
		    	}
		    	else if(preTag.equals("InternalHostName")) {
		    		InternalHostName = value;
		    	}
		    	else if(preTag.equals("InternalHTTPPort")) {
		    		InternalHTTPPort = value;
		    	}
		    	else if(preTag.equals("InternalHTTPSPort")) {	//Source Xml is not InternalHttpsPort, is InternalHTTPSPort
		    		InternalHTTPSPort = value;
		    	}
		    	else if(preTag.equals("UserID")) {
		    		source.setAccount(value);
		    	}
		    	else if(preTag.equals("Password")) {
		    		// Without an encode attribute the text is URL-decoded with Uri.decode; with
		    		// one, ActiStream.decodePassword handles it.
		    		if(passwordEncode == null) {
		    			source.setPassword(Uri.decode(value));
		    		}
		    		else {
		    			source.setPassword(stream.decodePassword(value));
		    		}
		    	}
		    	else if(preTag.equals("UseSSL")) {
		    		Log.e("dbg", "value:" + value);
		    		source.setUseSSL(value);
		    	}
		    	else if(preTag.equals("SSLPort")) {
		    		source.setSSLPort(value);
		    	}
		    	else if(preTag.equals("Latitude")) {
		    		source.setLatitude(value);
		    	}
		    	else if(preTag.equals("Longitude")) {
		    		source.setLongitude(value);
		    	}
			}
			preTag = null;
		}

	    @Override
	    public void characters(char[] ch, int start, int length)
	            throws SAXException {
	        super.characters(ch, start, length);
	        if(preTag != null) {
		        String tmp = new String(ch, start, length);
		        // SAX may deliver one element's text in several calls, so pieces are concatenated
		        // until the next start tag resets value.
		        if(value == null) {
		        	value = tmp;
		        }
		        else {
		        	value += tmp;
		        }
	        }
	    }
	    
	    private void updateAvailableAddress() {
	    	// SSL absent or "0" disables SSL; any other value enables it and uses HTTPSPort as the
	    	// SSL port. A UseSSL or SSLPort element ending after Connection overwrites these, and
	    	// one ending before it is overwritten.
	    	if(SSL == null || SSL.equals("0")) {
	    		source.setUseSSL("0");
	    	}
	    	else {
	    		source.setUseSSL("1");
	    		source.setSSLPort(HTTPSPort);
	    	}
	    	
	    	// The user's external address is compared with the source's external host to choose
	    	// which address to use.
	    	String userENTERNet = DataManager.getInstance().getUserExtAddress();
        	// Example: if the user's external address equals ExternalHostName and HostName also
        	// equals it, the internal host and port are used when an internal host is known; if
        	// HostName differs, HostName and HTTPPort are used.
        	if(userENTERNet != null && ExternalHostName != null && userENTERNet.equals(ExternalHostName)) {
        		if(HostName.equals(ExternalHostName) && InternalHostName != null) {
        			source.setIP(InternalHostName);
        			source.setHTTPPort(InternalHTTPPort);
        		}
        		else {
        			source.setIP(HostName);
	        		source.setHTTPPort(HTTPPort);
        		}
        	}
        	else if(ExternalHostName != null) {
        		source.setIP(ExternalHostName);
        		source.setHTTPPort(ExternalHTTPPort);
        	}
        	else {
        		source.setIP(HostName);
        		source.setHTTPPort(HTTPPort);
        	}
	    }
    }
}
