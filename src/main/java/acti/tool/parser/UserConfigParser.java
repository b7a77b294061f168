/*
 * Parses a user-configuration XML stream with SAX and writes what it finds into the shared
 * DataManager singleton: the user ID, the group IDs, server-wide permission flags, per-device,
 * extended-device and POS permission records, TV wall entries and views. The inner handler tracks
 * which section it is in with boolean flags that are set on start tags and cleared on matching end
 * tags. It also remembers the last opened tag so that text content can be routed to the right
 * field. After the parse, parse() publishes the collected views and then calls
 * setDevicePermission(), which narrows each stored device's live and playback flags by the
 * server-wide permissions. Error code, threshold and error count read from the document are kept
 * on the parser and handed out as strings.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevicePermission;
import acti.data.struct.POS;
import acti.data.struct.POSPermission;
import acti.data.struct.ProductInfo;
import acti.data.struct.ServerPermission;
import acti.data.struct.Topic;
import acti.data.struct.TvWall;
import acti.data.struct.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserConfigParser {
	
	/**
	 * View id to View; replaced with a new map at the start of every document, and only views
	 * whose child list is non-empty are added.
	 */
	private HashMap<String, View> views;
	/**
	 * These three start at 0 and are filled from ErrorCode, Threshold and ErrorCount text; nothing
	 * resets them, so a later parse without those tags keeps the earlier values.
	 */
	private int mErrorCode;
	private int mThreshold;
	private int mErrorCount;

	/**
	 * Returns true only when the SAX parse and the permission pass both finish. Any exception,
	 * such as malformed XML or a non-integer access value, is logged and yields false. Data the
	 * handler already wrote into DataManager before the failure stays there.
	 */
	public boolean parse(InputStream iStream) {
		try {
			
			ActiLog.getInstance().log("Start UserConfigParser");
			
        	SAXParserFactory saxPF = SAXParserFactory.newInstance();
        	// These three features stop the parser from fetching or expanding external general
        	// entities, external parameter entities and external DTDs referenced by the document.
        	saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	saxPF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	SAXParser saxP = saxPF.newSAXParser();
        	UserConfigHandler userConfigHandler = new UserConfigHandler();
			saxP.parse(iStream, userConfigHandler);
			// Reached only when the parse did not throw, so a failed parse leaves DataManager's
			// previous views in place.
			DataManager.getInstance().setViews(views);
			
	        ActiLog.getInstance().log("End UserConfigParser");
	        // Must come after the parse so that the device maps and the server permission built
	        // from this document are the ones combined.
	        setDevicePermission();
        	return true;
		} catch (Exception e) {
			e.printStackTrace();
			ActiLog.getInstance().log("UserConfigParser Error");
			return false;
		}
	}
	
	/**
	 * Each live and playback flag becomes its own value AND the matching server-wide flag. Other
	 * per-device flags such as PTZ or Setup are left as parsed. If DataManager holds no server
	 * permission, it returns with no changes; the handler stores one only at a closing Permissions
	 * tag.
	 */
	public void setDevicePermission() {
		ServerPermission serverPermission = DataManager.getInstance().getServerPermission();
		if (serverPermission == null)
			return;

		HashMap<String, Device> deviceHashMap = DataManager.getInstance().getDeviceConfig();
		for (String id : deviceHashMap.keySet()) {
			Device device = deviceHashMap.get(id);
			// Example: a device with Live true under PermitLive 0 ends with Live false, while Live
			// false under PermitLive 1 stays false.
			device.getDevicePermission().setLive(device.getDevicePermission().getLive() && (serverPermission.PermitLive == 1));
			device.getDevicePermission().setPlayback(device.getDevicePermission().getPlayback() && (serverPermission.PermitPlayback == 1));
		}
		
		HashMap<String, ExtendedDevice> extendedDeviceHashMap = DataManager.getInstance().getExtendedDeviceConfig();
        for (String id : extendedDeviceHashMap.keySet()) {
            ExtendedDevice extendedDevice = extendedDeviceHashMap.get(id);
            extendedDevice.getExtendedDevicePermission().Live = extendedDevice.getExtendedDevicePermission().Live && (serverPermission.PermitLive == 1);
            extendedDevice.getExtendedDevicePermission().Playback = extendedDevice.getExtendedDevicePermission().Playback && (serverPermission.PermitPlayback == 1);
        }
        
        HashMap<String, POS> posHashMap = DataManager.getInstance().getPOSConfig();
        for (String id : posHashMap.keySet()) {
            POS pos = posHashMap.get(id);
            pos.getPOSPermission().Live = pos.getPOSPermission().Live && (serverPermission.PermitLive == 1);
            pos.getPOSPermission().Playback = pos.getPOSPermission().Playback && (serverPermission.PermitPlayback == 1);
        }
	}
	
	public String getErrorCode() {
		return "" + mErrorCode;
	}
	
	public String getThreshold() {
		return "" + mThreshold;
	}

	public String getErrorCount() {
		return "" + mErrorCount;
	}
	
	/**
	 * SAX callbacks for the user-configuration document. The callbacks share state through section
	 * flags, the current device id and preTag, so they rely on the element nesting of the input.
	 */
	private class UserConfigHandler extends DefaultHandler {
		/**
		 * Local name of the most recently opened element; set on every start tag and cleared on
		 * every end tag, so characters() ignores text that falls between a closing tag and the
		 * next opening tag.
		 */
		private String preTag;
		
		/**
		 * Id of the Device currently open in one of the three permission sections; cleared at its
		 * end tag unless it is "0".
		 */
		private String id;
		private TreeMap<String, TvWall> tvWallList;
		private boolean isDevicePermissions;
		private boolean isExtendedDevicesPermissions;
		private boolean isPOSDevicesPermissions;
		private boolean isTVWallsPermissions;
		private boolean isTVWall;
		private boolean isViews;
		private View view;
		private boolean isViewsFilterTypes;
		private boolean isViewPatrols;
		private boolean isLasterView;
		private boolean isViewTour;
		/**
		 * Built at startDocument and handed to DataManager only when the Permissions element
		 * closes.
		 */
		private ServerPermission serverPermission;
		/**
		 * Once any administrator group is seen, later non-administrator groups no longer zero the
		 * server permissions.
		 */
		private boolean isAdministrator;

		private TvWall tvWall;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			views = new HashMap<String, View>();
			serverPermission = new ServerPermission();
			// Defaults used when neither a UserGroup nor a Permit element overrides them: live and
			// playback allowed, bookmark and notification denied.
			serverPermission.PermitLive = 1; 
			serverPermission.PermitPlayback = 1;
			serverPermission.PermitBookmark = 0;
			serverPermission.PermitSendNotification = 0;
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			if (localName.equals("User") && attributes.getValue("id") != null) {
				DataManager.getInstance().getSitesListData().userID = attributes.getValue("id");
			}
			else if (localName.equals("UserGroup") && attributes.getValue("id") != null) {
				String userGroup = attributes.getValue("id");
				if (userGroup != null) {
					if (userGroup.equals("administrator")) {
						isAdministrator = true;
						serverPermission.PermitLive = 1; 
						serverPermission.PermitPlayback = 1;
						serverPermission.PermitBookmark = 1;
						serverPermission.PermitSendNotification = 1;
					}
					else if (!isAdministrator) {
						serverPermission.PermitLive = 0; 
						serverPermission.PermitPlayback = 0;
						serverPermission.PermitBookmark = 0;
						serverPermission.PermitSendNotification = 0;
					}
					
					// Every group id is recorded, keyed and valued by itself, so repeated ids
					// collapse to one entry.
					if (DataManager.getInstance().getSitesListData().userGroupID == null) {
						DataManager.getInstance().getSitesListData().userGroupID = new HashMap<String, String>();
					}
					
					DataManager.getInstance().getSitesListData().userGroupID.put(userGroup, userGroup);
				}
			}
			else if (localName.equals("DevicesPermissions")) {
				isDevicePermissions = true;
			}
			else if (localName.equals("ExtendedDevicesPermissions")) {
				isExtendedDevicesPermissions = true;
			}
			else if (localName.equals("POSDevicesPermissions")) {
				isPOSDevicesPermissions = true;
			}
			else if (isDevicePermissions && localName.equals("Device")) {
				id = attributes.getValue("id");
				
				Device device = new Device();
				device.setId(id);
				DataManager.getInstance().getDeviceConfig().put(id, device);
				
				DevicePermission devicePermission = new DevicePermission();
				device.setDevicePermission(devicePermission);
			}
			else if (isExtendedDevicesPermissions && localName.equals("Device")) {
				id = attributes.getValue("id");
				ExtendedDevice extendedDevice = new ExtendedDevice();
				extendedDevice.setId(id);
				
				ExtendedDevicePermission extendedDevicePermission = new ExtendedDevicePermission();
				extendedDevice.setExtendedDevicePermission(extendedDevicePermission);
				
				DataManager.getInstance().getExtendedDeviceConfig().put(id, extendedDevice);
			}
			else if (isPOSDevicesPermissions && localName.equals("Device")) {
				id = attributes.getValue("id");
				POS pos = new POS();
				pos.setId(id);
				
				POSPermission posPermission = new POSPermission();
				pos.setPOSPermission(posPermission);
				
				DataManager.getInstance().getPOSConfig().put(id, pos);
			}
			else if (localName.equals("Views") && (!isViewPatrols) && (!isLasterView) && (!isViewsFilterTypes) && (!isViewTour)) {
				isViews = true;
			}
			else if (isViews && localName.equals("View") && !isViewsFilterTypes) {
				view = new View();
				view.setName(attributes.getValue("name"));
				view.setType(attributes.getValue("type"));
				view.setId(attributes.getValue("id"));
				
				isViewsFilterTypes = false;
			}
			else if (localName.equals("TVWallsPermissions")) {
				isTVWallsPermissions = true;
				// A TreeMap is created for each section, so TV walls are ordered by the string
				// order of their ids, for example "10" before "2".
				this.tvWallList = new TreeMap<String, TvWall>();
			}
			else if (isTVWallsPermissions && localName.equals("TVWall")) {
				isTVWall = true;
				this.tvWall = new TvWall();
				tvWall.id = attributes.getValue("id");
			}
			else if (localName.equals("PermitLive")) {
				// For the BKS product, live permission is always 0 whatever the access attribute
				// says.
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
					serverPermission.PermitLive = 0;	// BKS no Live View
				} else {
					// Integer.valueOf throws NumberFormatException when access is missing or not
					// an integer; this aborts the parse, and parse() returns false.
					serverPermission.PermitLive = Integer.valueOf(attributes.getValue("access")); 	
				}
			}
			else if (localName.equals("PermitPlayback")) {
				serverPermission.PermitPlayback =  Integer.valueOf(attributes.getValue("access"));
			}
			else if (localName.equals("PermitBookmark")) {
				serverPermission.PermitBookmark =  Integer.valueOf(attributes.getValue("access"));
			}
			else if (localName.equals("PermitSendNotification")) {
				serverPermission.PermitSendNotification =  Integer.valueOf(attributes.getValue("access"));
			}
			else if (localName.equals("FilterTypes")) {
				isViewsFilterTypes = true;
			}
			else if (localName.equals("ViewPatrols")) {
				isViewPatrols = true;
			}
			else if (localName.equals("LasterView")) {
				isLasterView = true;
			}
			else if (localName.equals("isViewTour")) {
				isViewTour = true;
			}
			// Recorded for every element, including ones no branch above handles, so characters()
			// always sees the innermost open tag.
			this.preTag = localName;
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			// A document without a Permissions element leaves DataManager's server permission
			// unchanged.
			if (localName.equals("Permissions")) {
				DataManager.getInstance().setServerPermission(serverPermission);
			}
			else if (localName.equals("DevicesPermissions")) {
				isDevicePermissions = false;
			}
			else if (localName.equals("ExtendedDevicesPermissions")) {
				isExtendedDevicesPermissions = false;
			}
			else if (localName.equals("POSDevicesPermissions")) {
				isPOSDevicesPermissions = false;
			}
			else if (isExtendedDevicesPermissions && localName.equals("Device")) {
				if (id.equals("0")) {
					DataManager.getInstance().getExtendedDeviceConfig().remove(id);
				}
				else {
					id = null;
				}
			}
			else if (isDevicePermissions && localName.equals("Device")) {
				if (id.equals("0")) {
					DataManager.getInstance().getDeviceConfig().remove(id);
				}
				else {
					id = null;
				}
			}
			else if (isPOSDevicesPermissions && localName.equals("Device")) {
				if (id.equals("0")) {
					DataManager.getInstance().getPOSConfig().remove(id);
				}
				else {
					id = null;
				}
			}
			else if (isViews && localName.equals("Views") && (!isViewsFilterTypes) && (!isViewPatrols) && (!isLasterView) && (!isViewTour)) {
				isViews = false;
			}
			else if (isViews && localName.equals("View") && (!isViewsFilterTypes) && (!isViewPatrols) && (!isLasterView) && (!isViewTour)) {
				// A view is kept only if something gave it children; a view without children is
				// dropped.
				if (view.getChildList() != null && view.getChildList().size() > 0){
					views.put(view.getId(), view);
				}
				view = null;
			}
			else if (localName.equals("TVWallsPermissions")) {
				isTVWallsPermissions = false;
				
				// Removes any TV wall with id "0" before the list is published.
				if (tvWallList != null && tvWallList.containsKey("0")) {
					tvWallList.remove("0");
				}
				
				DataManager.getInstance().setTvWallList(tvWallList);
			}
			else if (isTVWallsPermissions && localName.equals("TVWall")) {
				isTVWall = false;
				// Keyed by TV wall id, so a repeated id keeps the last TVWall.
				tvWallList.put(tvWall.id, tvWall);
			}
			else if (localName.equals("FilterTypes")) {
				isViewsFilterTypes = false;
			}
			else if (localName.equals("ViewPatrols")) {
				isViewPatrols = false;
			}
			else if (localName.equals("LasterView")) {
				isLasterView = false;
			}
			else if (localName.equals("isViewTour")) {
				isViewTour = false;
			}
			// With this cleared, whitespace between elements, for example after a closing Live
			// tag, is ignored.
			this.preTag = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			
			if (this.preTag != null) {
				// SAX may deliver one element's text in several chunks, and each chunk is handled
				// on its own. The numeric fields need bare integers: text such as " 1" makes
				// Integer.valueOf throw, and parse() returns false.
				String contents = new String(ch, start, length);
				
				// Inside the device section, a value of 1 sets the flag true and any other integer
				// sets it false. The lookup by id also skips devices already removed as id "0".
				if (isDevicePermissions && id != null && DataManager.getInstance().getDeviceConfig().get(id) != null) {
					if (preTag.equals("Live")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLive(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLive(false); 
						}
					}
					else if (preTag.equals("LiveManaulRecord")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveManaulRecord(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveManaulRecord(false); 
						}
					}
					else if (preTag.equals("LivePTZ")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLivePTZ(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLivePTZ(false); 
						}
					}
					else if (preTag.equals("LiveSendDO")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendDO(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendDO(false); 
						}
					}
					else if (preTag.equals("Playback")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setPlayback(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setPlayback(false); 
						}
					}
					else if (preTag.equals("LiveSendAudio")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendAudio(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setLiveSendAudio(false); 
						}
					}
					else if (preTag.equals("PlaybackExportVideo")) {
						if (Integer.valueOf(contents).intValue() == 1) {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setPlaybackExportVideo(true); 
						}
						else {
							DataManager.getInstance().getDeviceConfig().get(id).getDevicePermission().setPlaybackExportVideo(false); 
						}
					}
				}
				else if (isTVWallsPermissions && isTVWall && preTag.equals("Live")) {
					// Stored as the parsed integer rather than as a boolean.
					tvWall.live = Integer.valueOf(contents); 
				}
				else if (isExtendedDevicesPermissions && id != null && DataManager.getInstance().getExtendedDeviceConfig().get(id) != null) {
					// Operate controls both Playback and Live at once. The value is compared as
					// the string "1", so "1" makes both true and anything else, including " 1",
					// makes both false without throwing.
					if (preTag.equals("Operate")) {
						if (contents.equals("1")) {
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Playback = true; 
						}
						else {
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Playback = false; 
						}
						if (contents.equals("1")) {
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Live = true; 
						}
						else {
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Live = false; 
						}
					}
					else if (preTag.equals("Setup")) {
						if (contents.equals("1")) {
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Setup = true; 
						}
						else {
							DataManager.getInstance().getExtendedDeviceConfig().get(id).getExtendedDevicePermission().Setup = false; 
						}
					}
				}
				else if (isPOSDevicesPermissions && id != null && DataManager.getInstance().getPOSConfig().get(id) != null) {
					if (preTag.equals("Operate")) {
						if (contents.equals("1")) {
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Playback = true; 
						}
						else {
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Playback = false; 
						}
						if (contents.equals("1")) {
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Live = true; 
						}
						else {
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Live = false; 
						}
					}
					else if (preTag.equals("Setup")) {
						if (contents.equals("1")) {
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Setup = true; 
						}
						else {
							DataManager.getInstance().getPOSConfig().get(id).getPOSPermission().Setup = false; 
						}
					}
				}
				else if (preTag.equals("ErrorCode")) {
					mErrorCode = Integer.valueOf(contents);
				}
				else if (preTag.equals("Threshold")) {
					mThreshold = Integer.valueOf(contents);
				}
				else if (preTag.equals("ErrorCount")) {
					mErrorCount = Integer.valueOf(contents);
				}
				else if (preTag.equals("Mobile") && DataManager.getInstance().getTopicList() != null) {
					ArrayList<Element> topicList = DataManager.getInstance().getTopicList();
					
					if (topicList != null) {
						for (int i = 0; i < topicList.size(); i++) {
							Topic topic = (Topic)topicList.get(i);
							
							if (topic.listenerList != null) {
								if (topic.listenerList.get(contents) != null) {
									if (DataManager.getInstance().getSitesListData().topicList == null) {
										DataManager.getInstance().getSitesListData().topicList = new HashMap<String, String>();
									}
									
									DataManager.getInstance().getSitesListData().topicList.put(topic.getUID(), topic.getUID());
								}
							} 
						}
					}
				}
				
			}
		}
		
	}
}
