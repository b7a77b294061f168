/*
 * Holds the map-side state for one Element: its live and notification events, detection records
 * keyed by id, the Google Maps markers drawn for it, a list of track Events, and display and
 * status flags. Three lock objects split this state: EventLock guards the two event lists and the
 * detection map, MarkerLock guards the marker map, and TrackLock guards the track list. The
 * remaining fields take no lock. Collections are created on first add and set back to null by the
 * bulk removers, and most size and has-checks treat null as empty. Adding a live or notification
 * event marks the info window as shown, and removeInfowWindow clears that mark after removing its
 * markers.
 */
package acti.data.struct;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GoogleMap
{
	/**
	 * The device or item this state belongs to. hasDeniedEvent reads its struct type and subtype,
	 * so it must be set before that call.
	 */
	private Element element=null;
	/**
	 * Live events, normally one per eventKey. It is null until the first add and after
	 * removeAllEvent.
	 */
	private ArrayList<LiveMessageEvent> eventList;
	/**
	 * Guards eventList, notifyEventList and IUDetectionList. clearItemEvent takes no lock itself
	 * and is only called while this is held.
	 */
	private Object EventLock = new Object();
	private ArrayList<LiveMessageEvent> notifyEventList;
	/**
	 * Maps a detection key to the status recorded at its first detection; see
	 * removeDifferentIUEvent.
	 */
	private HashMap<String,String> IUDetectionList;	
	/**
	 * Markers keyed by role. The keys "Info", "close", "list" and "DefaultTarget" get special
	 * handling in the removers.
	 */
	private HashMap<String, Marker> markerList;	
	private Object MarkerLock = new Object();
	private boolean isShowTracking;

	
	private boolean hasInfoWindow = true;	
	private boolean infoWindowIsShow = false;
	private LatLng tempLatLng =null;
	private LatLng lastTempLatLng =null;	
	private String key;
	/**
	 * Track events guarded by TrackLock. getSourceTrackList turns null into an empty list.
	 */
	private ArrayList<Event> sourceTrackList;
	private Object TrackLock = new Object();
	private long currentSearchTime;
	private long firstSearchTime;
	private boolean isGettingTrack;
	private String status = "";	
	private String statusCode = "";	
	/**
	 * Source ids marked with video status. It is dropped whenever status is set to "".
	 */
	private HashMap<String,Boolean> videoStatusList = null;
	private boolean live;
	private boolean playback;
	private boolean isGPSEnable = false;
	private ArrayList<GPSSearchModification> modifyGPSData;
	private ArrayList<long[]> modificationGroup;
	/**
	 * Stays -1 until setLastEventTime is called.
	 */
	private int lastReceiveEventTime = -1;

	public void setElement(Element element)
	{
		this.element = element;
	}
	
	public Element getElement()
	{
		return this.element;
	}
	
	/**
	 * Appends the event and marks the info window shown. For live data, an older event with the
	 * same eventKey is replaced: with [A(k1), B(k2)], adding C(k1) leaves [B, C]. With
	 * isGPSOldData true the result is [A, B, C].
	 */
	public void addEventList(LiveMessageEvent event,boolean isGPSOldData)
	{
		synchronized (EventLock)
		{
			if (eventList == null)
			{
				eventList = new ArrayList<LiveMessageEvent>();					
			}
			
			if (!isGPSOldData)
			{
				// Searches from the end and stops at the first match, so only one earlier copy is
				// removed per call.
				for (int i=eventList.size()-1;i>=0;i--)
				{
					if (eventList.get(i).eventKey.equals(event.eventKey))
					{
						eventList.remove(i);
						break;
					}
				}
			}		
			eventList.add(event);
			
			setInfoWindowIsShow(true);	
		}
	}
	
	
	
	/**
	 * Removes only the first match from the front. Returns true if an event was removed, and false
	 * for a null or empty list.
	 */
	public boolean removeEvent(String eventKey)
	{
		synchronized (EventLock)
		{
			if (eventList != null && eventList.size() != 0)
			{
				for (int i=0;i<eventList.size();i++)
				{
					if (eventList.get(i).eventKey.equals(eventKey))
					{
						eventList.remove(i);
						return true;
					}
				}			
			}	
			return false;
		}
	}
	
	/**
	 * Both eventKey and TimeInUTC must match, so other events sharing the key, such as old GPS
	 * data, stay.
	 */
	public void removeEvent(String eventKey,long time)
	{
		synchronized (EventLock)
		{
			if (eventList != null && eventList.size() != 0)
			{
				for (int i=0;i<eventList.size();i++)
				{
					if (eventList.get(i).eventKey.equals(eventKey) && eventList.get(i).TimeInUTC == time)
					{
						eventList.remove(i);
						return;						
					}
				}			
			}	
		}
	}
	
	/**
	 * Sets the lists to null instead of clearing them, so the next add builds fresh ones.
	 */
	public void removeAllEvent()
	{
		synchronized (EventLock)
		{
			eventList = null;	
			notifyEventList = null;	
			IUDetectionList=null;
		}
	}
	
	/**
	 * Keeps only events whose id is "Notification" and forgets all detection records.
	 */
	public void removeGeneralEvent()
	{
		synchronized (EventLock)
		{
			if (eventList != null && eventList.size() != 0)
			{
				// Walks backwards so each removal leaves the unvisited indexes unchanged.
				for (int i=eventList.size()-1;i>=0;i--)
				{								
					if (!eventList.get(i).id.equals("Notification"))
					{
						eventList.remove(i);
					}
				}		
			}					
			else
			{
				// An empty list is dropped to null, matching the state before any add.
				eventList=null;
			}
			IUDetectionList=null;
		}
	}
	public int getEventListSize()
	{
		synchronized (EventLock)
		{
			if (eventList != null)
			{
				return eventList.size();
			}
			return 0;
		}
	}
	
	/**
	 * Returns the stored list itself, not a copy, or null when none exists.
	 */
	public ArrayList<LiveMessageEvent> getEventList()
	{
		synchronized (EventLock)
		{
			if (eventList != null)
			{
				return eventList;							
			}	
			return null;			
		}
	}
	
	public boolean hasEvent()
	{
		synchronized (EventLock)
		{
			if (eventList != null && eventList.size() > 0)
			{
				return true;							
			}	
			return false;			
		}
	}
	
	/**
	 * Returns null for a null list or a negative index.
	 */
	public LiveMessageEvent getEvent(int index)
	{
		synchronized (EventLock)
		{
			if (eventList!= null && index >= 0)
			{
				if(eventList.get(index)!=null)
				{
					return eventList.get(index);					
				}
			}	
			return null;	
		}		
	}
	
	
	/**
	 * Appends with no duplicate check, unlike addEventList, and marks the info window shown.
	 */
	public void addNotifyEventList(LiveMessageEvent event)
	{
		synchronized (EventLock)
		{
			if (notifyEventList == null)
			{
				notifyEventList = new ArrayList<LiveMessageEvent>();					
			}
			notifyEventList.add(event);
			setInfoWindowIsShow(true);
		}
	}
	public LiveMessageEvent getNotifyEvent(int index)
	{
		synchronized (EventLock)
		{
			if (notifyEventList!= null && index >= 0)
			{
				if(notifyEventList.get(index)!=null)
				{
					return notifyEventList.get(index);					
				}
			}	
			return null;	
		}		
	}
	public boolean removeNotifyEvent(String eventKey)
	{
		synchronized (EventLock)
		{
			if (notifyEventList != null && notifyEventList.size() != 0)
			{
				for (int i=0;i<notifyEventList.size();i++)
				{
					// Matches when the stored eventKey contains the given key as a substring, so
					// one call can hit a longer key. Only the first match is removed.
					if (notifyEventList.get(i).eventKey.contains(eventKey))
					{
						notifyEventList.remove(i);
						return true;
					}
				}			
			}	
			return false;
		}
	}	
	public boolean hasNotifyEvent()
	{
		synchronized (EventLock)
		{
			if (notifyEventList != null && notifyEventList.size() > 0)
			{
				return true;							
			}	
			return false;			
		}
	}
	public int getNotifyEventListSize()
	{
		synchronized (EventLock)
		{
			if (notifyEventList != null)
			{
				return notifyEventList.size();
			}
			return 0;
		}
	}
	/**
	 * Only a Door extended device or a Reader item is checked. It returns true when any live
	 * event's code equals "1102", and false for every other element type or an empty list.
	 */
	public boolean hasDeniedEvent()
	{
		synchronized (EventLock)
		{
			String code="1102";
			if(element.getStructType()==Element.StructType.ExtendedDevice &&
					((ExtendedDevice)element).getExtendedDeviceType()==ExtendedDevice.ExtendedDeviceType.Door 	||
						(element.getStructType()==Element.StructType.Item && ((Item)element).getItemType()== Item.ItemType.Reader)	  )
			{
				if (eventList != null && eventList.size() != 0)
				{
					for (int i=0;i<eventList.size();i++)
					{
						if (eventList.get(i).code.equals(code))
						{
							return true;
						}
					}			
				}					
			}
			else
			{
				return false;
			}
			return false;
		}		
	}
	
	// The first detection for a key is recorded; a repeated one clears the related events.
	public void removeDifferentIUEvent(String status,String key,Element.StructType type)
	{
		synchronized (EventLock)
		{

			// First detection for this key: the map is created if needed and the status recorded.
			if(IUDetectionList == null || IUDetectionList.get(key) == null)
			{
				if(IUDetectionList == null)
				{
					IUDetectionList = new HashMap<String, String>();					
				}
				IUDetectionList.put(key, status);	
			}
			else
			{
				// Repeated detection: an Item drops its whole event list, while any other type
				// removes only that key's non-notification events.
				if(type == Element.StructType.Item)
					eventList = null;
				else
					clearItemEvent(key);
			}	
		}	
	}

	/**
	 * Clears events as a repeated detection would, then forgets the key so the next
	 * removeDifferentIUEvent call records it as a first detection.
	 */
	public void resetIUDetection(String key,Element.StructType type)
	{
		synchronized (EventLock)
		{
			if(type == Element.StructType.Item)
				eventList = null;
			else
				clearItemEvent(key);
			
			
			if (IUDetectionList != null)
			{
				IUDetectionList.remove(key);
			}
		}
	}		
	
	/**
	 * Does nothing when eventList is null. Removes this item's events but keeps those with id
	 * "Notification".
	 */
	private void clearItemEvent(String itemId)
	{
		if (eventList == null)
			return;
		for (int j=eventList.size()-1;j>=0;j--)
		{
			if (eventList.get(j).itemId.equals(itemId) && !eventList.get(j).id.equals("Notification"))
			{
				eventList.remove(j);
			}
		}
	}	
	
	/**
	 * The marker map is created on first put. A second put under the same key replaces the stored
	 * reference.
	 */
	public void putMarker(String key,Marker marker)
	{
		synchronized (MarkerLock)
		{
			if (markerList == null)
				markerList = new HashMap<String, Marker>();
			
			markerList.put(key, marker);
		}
	}

	public Marker getMarker(String key)
	{
		synchronized (MarkerLock)
		{
			if (markerList != null)
				return markerList.get(key);
			else
				return null;
		}
	}
	
	public int getMarkSize()
	{
		synchronized (MarkerLock)
		{
			if (markerList != null)
				return markerList.size();
			else
				return 0;
		}
	}
	/**
	 * Removes each marker from the map view, then drops the whole table. getMarkSize then returns
	 * 0, and the next putMarker starts a new table.
	 */
	public void removeAllMarker()
	{
		synchronized (MarkerLock)
		{
			if (markerList != null)
			{
				for (Iterator<String> it = markerList.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();
					markerList.get(key).remove();
					it.remove();
					markerList.remove(key);
				}		
				
				markerList.clear();				
				markerList = null;				
			}
		}
	}
	
	/**
	 * Moves every stored marker, info-window ones included, to the same position.
	 */
	public void setAllMarkerGPSChange(LatLng latLng)
	{
		synchronized (MarkerLock)
		{
			if (markerList != null)
			{
				for (Iterator<String> it = markerList.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();	
					markerList.get(key).setPosition(latLng);			
				}	
			}
		}
	}
	/**
	 * Removes the marker from the map view before dropping its entry. An unknown key does nothing.
	 */
	public void removeMarker(String key)
	{
		synchronized (MarkerLock)
		{
			if (markerList != null && markerList.get(key)!=null)
			{
				markerList.get(key).remove();
				markerList.remove(key);
			}
		}
	}
	
	/**
	 * Removes the "Info", "close" and "list" markers where present. The shown flag is cleared even
	 * when there are no markers.
	 */
	public void removeInfowWindow()
	{
		synchronized (MarkerLock)
		{
			if (markerList != null)
			{
				if (markerList.get("Info") != null)
				{
					markerList.get("Info").remove();
					markerList.remove("Info");
				}		
				
				if (markerList.get("close") != null)
				{
					markerList.get("close").remove();
					markerList.remove("close");
				}
				
				if (markerList.get("list") != null)
				{
					markerList.get("list").remove();
					markerList.remove("list");
				}
			}
			setInfoWindowIsShow(false);
		}
	}
	
	/**
	 * Removes every marker except "DefaultTarget" through the iterator, then sets status to "",
	 * which also drops videoStatusList.
	 */
	public void removeAllStatus()
	{
		synchronized (MarkerLock)
		{
			if (markerList != null )
			{
				for (Iterator<String> it = markerList.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();	
					if(!"DefaultTarget".equals(key))
					{
						markerList.get(key).remove();
						it.remove();
						markerList.remove(key);
					}
				}	
			}
			
			setStatus("");
		}
	}	
	
	public void setIsShowTracking(boolean isShowTracking)
	{
		this.isShowTracking = isShowTracking;
	}
	
	public boolean getIsShowTracking()
	{
		return this.isShowTracking;
	}
	
	public void setHasInfoWindow(boolean hasInfoWindow)
	{
		this.hasInfoWindow = hasInfoWindow;
	}
	
	public boolean getHasInfoWindow()
	{
		return this.hasInfoWindow;
	}
	
	public void setInfoWindowIsShow(boolean infoWindowIsShow)
	{
		this.infoWindowIsShow = infoWindowIsShow;
	}
	
	public boolean getInfoWindowIsShow()
	{
		return this.infoWindowIsShow;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	public String getKey()
	{
		return this.key;
	}
	
	public void setTempLatLng(LatLng tempLatLng)
	{
		this.tempLatLng = tempLatLng;
	}
	
	public LatLng getTempLatLng()
	{
		return this.tempLatLng;
	}
	
	public void setLastTempLatLng(LatLng lastTempLatLng)
	{
		this.lastTempLatLng = lastTempLatLng;
	}
	
	public LatLng getLastTempLatLng()
	{
		return this.lastTempLatLng;
	}
	
	/**
	 * A null argument installs an empty list, so the field is non-null after this call.
	 */
	public void setSourceTrackList(ArrayList<Event> sourceTrackList)
	{
		synchronized (TrackLock)
		{
			if(sourceTrackList == null)
			{
				this.sourceTrackList = new ArrayList<Event>();
			}
			else
			{
				this.sourceTrackList = sourceTrackList;	
			}
						
		}
	}
	public void addSourceTrackEvent(Event event)
	{
		synchronized (TrackLock)
		{
			if (sourceTrackList == null)
			{
				this.sourceTrackList = new ArrayList<Event>();
			}
			
			this.sourceTrackList.add(event);			
		}
	}
	
	/**
	 * Never returns null: an empty list is created on demand and kept.
	 */
	public ArrayList<Event> getSourceTrackList()
	{
		synchronized (TrackLock)
		{
			if (sourceTrackList == null)
				this.sourceTrackList = new ArrayList<Event>();
				
			return this.sourceTrackList;			
		}
	}
	
	/**
	 * Resets both search times to 0 along with the list, but only when a list exists.
	 */
	public void clearSourceTrackList()
	{
		synchronized (TrackLock)
		{
			if (sourceTrackList != null)
			{
				this.sourceTrackList.clear();
				currentSearchTime = 0;
				firstSearchTime = 0;				
			}		
		}
	}	
	
	public void setCurrentSearchTime(long currentSearchTime)
	{
		this.currentSearchTime = currentSearchTime;
	}
	
	public long getCurrentSearchTime()
	{
		return this.currentSearchTime;
	}	
	
	public void setFirstSearchTime(long firstSearchTime)
	{
		this.firstSearchTime = firstSearchTime;
	}
	
	public long getFirstSearchTime()
	{
		return this.firstSearchTime;
	}	
	
	public void setGettingTracking(boolean isGettingTrack)
	{
		this.isGettingTrack = isGettingTrack;
	}
	public boolean getIsGettingTrack()
	{
		return this.isGettingTrack;
	}
	/**
	 * An empty status is the reset case: it also clears and drops the video status set. No lock is
	 * taken here; removeAllStatus calls this under MarkerLock.
	 */
	public void setStatus(String status)
	{		
		if (status.equals(""))
		{
			if (videoStatusList != null)
			{
				videoStatusList.clear();
				videoStatusList = null;				
			}
		}

		this.status = status;
	}
	
	public String getStatus()
	{
		return this.status;
	}

	public void setStatusCode(String statusCode)
	{		
		this.statusCode = statusCode;
	}
	
	public String getStatusCode()
	{
		return this.statusCode;
	}	
	
	/**
	 * Each source id is stored once with value true, so getVideoStatusListSize counts distinct
	 * ids.
	 */
	public void putVideoStatusList(String sourceId)
	{		
		if (videoStatusList == null)
			videoStatusList = new HashMap<String,Boolean>();

		videoStatusList.put(sourceId,true);		
	}
	
	public void removeVideoStatusList(String sourceId)
	{		
		if (videoStatusList != null)
		{
			videoStatusList.remove(sourceId);		
		}
	}	
	public int getVideoStatusListSize()
	{
		if (videoStatusList != null)
		{
			return videoStatusList.size();
		}
		return 0;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public boolean getLive()
	{
		return this.live;
	}
	

	public void setPlayback(boolean playback)
	{
		this.playback = playback;
	}
	
	public boolean getPlayback()
	{
		return this.playback;
	}	
	
	public void setIsGPSEnable(boolean isGPSEnable)
	{
		this.isGPSEnable = isGPSEnable;
	}
	public boolean getIsGPSEnable()
	{
		return this.isGPSEnable;
	}	
	
	/**
	 * Appends rather than replaces. getModificationData returns null before the first call.
	 */
	public void setModifyGPSData(GPSSearchModification data)
	{
		if (modifyGPSData == null)
			modifyGPSData = new ArrayList<GPSSearchModification>();
		
		modifyGPSData.add(data);
	}
	
	public ArrayList<GPSSearchModification> getModificationData()
	{
		return modifyGPSData;
	}
	
	public void setLastEventTime(int lastReceiveEventTime)
	{
		this.lastReceiveEventTime = lastReceiveEventTime;
	}
	public int getLastEventTime()
	{
		return this.lastReceiveEventTime;
	}
	/**
	 * The field ends up holding the given reference, so null leaves it null.
	 */
	public void setModificationGroup(ArrayList<long[]> modificationGroup)
	{
		if (this.modificationGroup == null)
			this.modificationGroup = new ArrayList<long[]>();
		
		this.modificationGroup = modificationGroup;
	}
	public ArrayList<long[]> getModificationGroup()
	{
		return this.modificationGroup;
	}
}
