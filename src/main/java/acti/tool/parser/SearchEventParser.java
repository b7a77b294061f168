/*
 * Turns a multipart event-search response into a sorted list of CameraEvent objects. parse first
 * buffers the stream up to the closing multipart boundary. It then consumes the buffer line by
 * line: an "<Event " line starts a new event whose attributes are cut out by fixed-offset
 * substring searches and folded into a display id. Later child lines (Temperature, Unit,
 * LicensePlateNumber, SN) fill in the most recently started event. An event is added either when
 * its own line completes it or at "</Event>", where some OFF events are dropped, and the private
 * helpers supply the digit, active-state and OFF rules and the analytic code names.
 */
package acti.tool.parser;

import acti.data.struct.CameraEvent;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchEventParser { 
	/**
	 * Built afresh by each parse call and returned to the caller; the instance keeps a reference
	 * to the last list built.
	 */
	private ArrayList<Event> result;
	/**
	 * When set, each event's device id is replaced by the preferences' deviceIdMap entry for the
	 * key "sourceId,deviceId"; when null the raw device id is kept.
	 */
	private String sourceId;
	
	public SearchEventParser() {
		
	}
	public SearchEventParser(String sourceId) {
		this.sourceId = sourceId;
	}
	
	public ArrayList<Event> parse(InputStream is) {
		DataManager.getInstance().getSearchResultPerferences();
        try {
            result = new ArrayList<Event>();
            
            StringBuilder strBuilder = new StringBuilder();
            byte[] buffer = new byte[1024*8];
            int byteCount = 0;
            String boundName = null;
        	// Reading stops at the closing boundary rather than at end of stream. The boundary is
        	// taken from the body's first line once that line is whole.
        	while((byteCount = is.read(buffer)) != -1) {
        		// The start-and-end test just below looks at this chunk alone, while the
        		// closing-boundary search looks at the whole buffer.
        		String buf_str = new String(buffer, 0, byteCount);
        		strBuilder.append(buf_str);
        		if(boundName == null) {
        			// Before a boundary is known, a chunk that both begins with "--" and ends with
        			// "--\r\n" is taken as a complete body and ends reading.
        			if(buf_str.startsWith("--") && buf_str.endsWith("--\r\n")) {
        				break;
        			}
    				else if(strBuilder.indexOf("--") == 0 && strBuilder.indexOf("\n") != -1) {
    					// Example: a body starting "--abc\r\n..." gives the boundary "abc", and
    					// reading stops once "--abc--" has been buffered.
    					boundName = strBuilder.substring(2, strBuilder.indexOf("\n")).trim();
    				}
        		}
        		// lastIndexOf over the whole buffer also finds a terminator that was split across
        		// two reads.
        		if(boundName != null && strBuilder.lastIndexOf("--" + boundName + "--") != -1) break;
            }
        	is.close();
        	
        	//event info
        	CameraEvent cameraEvent = null;
        	// Each pass removes one newline-terminated line from the front of the buffer; a
        	// trailing fragment without a newline is never processed, and the loop ends when no
        	// newline remains.
        	while(true) {
	        	int end = strBuilder.indexOf("\n");
	    		if(end != -1) {
	    			String text = strBuilder.substring(0, end + 1);
	    			strBuilder.delete(0, end + 1);
			    	if (text.startsWith("<Event ")) {
			    		cameraEvent = new CameraEvent();
			    		if(text.indexOf(" id=") != -1){
			    			// Attributes are read by finding ' name="' and skipping its length: '
			    			// id="' is five characters, so '<Event id="DI" ...' yields DI up to
			    			// the next quote. The other attributes use the same pattern with
			    			// offsets 9, 7, 7, 11, 12, 7 and 15.
			    			String tmp = text.substring(text.indexOf(" id="));
	    					cameraEvent.id = tmp.substring(5);
	    					cameraEvent.id = cameraEvent.id.substring(0, cameraEvent.id.indexOf("\""));
			    		}
	    				if(text.indexOf(" active=") != -1){
	    					String tmp = text.substring(text.indexOf(" active="));
	    					cameraEvent.active = tmp.substring(9);
	    					cameraEvent.active = cameraEvent.active.substring(0, cameraEvent.active.indexOf("\""));
	    					// Uppercased so the suffix built below reads ON or OFF; notHasOffEvent
	    					// lowercases it again for its own test.
	    					cameraEvent.active = cameraEvent.active.toUpperCase();
	    				}
	    				else {
	    					cameraEvent.active = "";
	    				}
	    				if(text.indexOf(" code=") != -1){
	    					String tmp = text.substring(text.indexOf(" code="));
	    					cameraEvent.code = tmp.substring(7);
	    					cameraEvent.code = cameraEvent.code.substring(0, cameraEvent.code.indexOf("\""));
						}
	    				else {
	    					cameraEvent.code = "";
	    				}
	    				// Codes 80 and 79 force the VideoAnalytic id so the code-to-name step
	    				// below renames it to StoppedVehicle or IncorrectDirection.
	    				if(cameraEvent.code.equals("80") || cameraEvent.code.equals("79")) {
	    					cameraEvent.id = "VideoAnalytic";
	    				}
	    				// SoundDetection is reported as audio input code 9 and defaults to ON when
	    				// no active attribute was given, so it picks up the ON suffix below.
	    				if(cameraEvent.id.equals("SoundDetection")) {
	    					cameraEvent.id = "AudioIn";
	    					cameraEvent.code = "9";
	    					if(cameraEvent.active.equals("")) cameraEvent.active = "ON"; 
	    				}
	    				if(text.indexOf(" port=") != -1){
							if(cameraEvent.code != null && cameraEvent.code.equals("6")) {	//input port is not kept for code 6
								cameraEvent.port = "";
							}
							else {
		    					String tmp = text.substring(text.indexOf(" port="));
		    					cameraEvent.port = tmp.substring(7);
		    					cameraEvent.port = cameraEvent.port.substring(0, cameraEvent.port.indexOf("\""));
	    					}
						}
	    				else {
	    					cameraEvent.port = "";
	    				}
	    				// contains rather than equals, so any id with VideoAnalytic in it is
	    				// renamed; Integer.valueOf throws on a non-numeric code, which makes parse
	    				// return null, and an unmapped code leaves an empty id.
	    				if(cameraEvent.id.contains("VideoAnalytic")) {
	    					if(!cameraEvent.code.equals("")) {
	    						cameraEvent.id = getEventString(Integer.valueOf(cameraEvent.code));
	    					}
	    				}
	    				// Worked example: id "DI", port "1", code "7", active "on" becomes "DI1"
	    				// here, since the id has no digit yet, and "DI1ON" below, since code 7
	    				// qualifies and the id holds no ON or OFF.
	    				if(!hasDigit(cameraEvent.id) && !cameraEvent.port.equals("")) {
	    					cameraEvent.id += cameraEvent.port;
	    				}
	    				if(eventHasActive(cameraEvent) && !cameraEvent.active.equals("")) {
	    					cameraEvent.id += cameraEvent.active;
	    				}
	    				// Only an id that is exactly Tamper after the suffix steps, that is with
	    				// no port and no active suffix, gets the trailing 0.
	    				if(cameraEvent.id.equals("Tamper")) {			//plain Tamper is stored as Tamper0
	    					cameraEvent.id += "0";
	    				}
    					// deviceid and timestamp must be present: if either is absent indexOf
    					// returns -1, substring throws, and parse returns null.
    					String tmp = text.substring(text.indexOf(" deviceid="));
    					cameraEvent.deviceId = tmp.substring(11);
    					cameraEvent.deviceId = cameraEvent.deviceId.substring(0, cameraEvent.deviceId.indexOf("\""));
    					tmp = text.substring(text.indexOf(" timestamp="));
    					String timestamp = tmp.substring(12);
    					timestamp = timestamp.substring(0, timestamp.indexOf("\""));
    					// The timestamp is read as epoch milliseconds and formatted in the default
    					// time zone.
    					cameraEvent.TimeInUTC = Long.valueOf(timestamp);
    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    					cameraEvent.Time = sdf.format(new Date(cameraEvent.TimeInUTC));
    					if(text.contains(" Bias=")) {
    						tmp = text.substring(text.indexOf(" Bias="));
	    					cameraEvent.Bias = tmp.substring(7);
    	    				cameraEvent.Bias = cameraEvent.Bias.substring(0, cameraEvent.Bias.indexOf("\""));
    					}
    					if(text.contains(" DaylightBias=")) {
    						tmp = text.substring(text.indexOf(" DaylightBias="));
	    					cameraEvent.DaylightBias = tmp.substring(15);
    	    				cameraEvent.DaylightBias = cameraEvent.DaylightBias.substring(0, cameraEvent.DaylightBias.indexOf("\""));
    					}
    					if(text.contains("<Sender")) {
    						tmp = text.substring(text.indexOf("<Sender"));
    						String sender = tmp.substring(tmp.indexOf(" id=")).substring(5);
    						cameraEvent.sender = sender.substring(0, sender.indexOf("\""));
    					}
    					if(sourceId != null) {
							cameraEvent.deviceId = DataManager.getInstance().getSearchResultPerferences().deviceIdMap.get(sourceId + "," + cameraEvent.deviceId);
						}
				    	// An event that is complete on one line (self-closing, or closed on the same
				    	// line) is added here, and the OFF filter at </Event> does not apply to it.
				    	if(text.substring(0, text.indexOf(">") + 1).endsWith("/>") || text.contains("</Event>")) {
			                result.add(cameraEvent);
				    	}
			    	}
			    	else if(text.startsWith("<Temperature>") && text.contains("</Temperature>")) {
			    		if(text.contains("<Temperature>")) {
			    			String tmp = text.substring(text.indexOf("<Temperature>"));
			    			cameraEvent.temperature = tmp.substring(13);
			    			cameraEvent.temperature = cameraEvent.temperature.substring(0, cameraEvent.temperature.indexOf("</Temperature>"));
			    		}
		    		}
			    	else if(text.startsWith("<Unit>")) {
			    		if(text.contains("<Unit>")) {
			    			String tmp = text.substring(text.indexOf("<Unit>"));
			    			String unit = tmp.substring(6);
			    			unit = unit.substring(0, unit.indexOf("</Unit>"));
			    			// Only the exact text Celsius gives the Celsius suffix; any other unit
			    			// is shown as Fahrenheit.
			    			if(unit.equals("Celsius")) {
			    				cameraEvent.unit = " ℃";
			    			}
			    			else {
			    				cameraEvent.unit = " ℉";
			    			}
			    		}
		    		}
			    	else if(text.startsWith("<LicensePlateNumber ")) {
			    		if(text.contains(" confidence=")) {
			    			String tmp = text.substring(text.indexOf(" confidence="));
			    			cameraEvent.confidence = tmp.substring(13);
			    			cameraEvent.confidence = cameraEvent.confidence.substring(0, cameraEvent.confidence.indexOf("\""));
			    			// Confidence is truncated, not rounded: "87.9" becomes "87".
			    			if(cameraEvent.confidence.indexOf(".") != -1) {
			    				cameraEvent.confidence = cameraEvent.confidence.substring(0, cameraEvent.confidence.indexOf("."));
			    			}
			    			
			    		}
			    		// The plate text lies between the first ">" and the first "</" on the
			    		// line.
			    		String tmp = text.substring(text.indexOf(">") + 1);
			    		cameraEvent.licensePlateNumber = tmp.substring(0, tmp.indexOf("</"));
		    		}
			    	else if(text.startsWith("<SN>")) {
			    		if(text.contains("<SN>")) {
			    			String tmp = text.substring(text.indexOf("<SN>"));
			    			cameraEvent.Identification_SN = tmp.substring(4);
			    			cameraEvent.Identification_SN = cameraEvent.Identification_SN.substring(0, cameraEvent.Identification_SN.indexOf("</SN>"));
			    		}
		    		}
			    	else if (text.startsWith("</Event>")) {
	    				// Events closed on their own line are added unless notHasOffEvent reports
	    				// an OFF state for one of its listed codes.
	    				if (cameraEvent != null && !notHasOffEvent(cameraEvent)) {
		    				result.add(cameraEvent);
	    				}
			    	}
    			}
    			else break;
        	}
	    	Sort.EventSort(result);
	    	return result;
        } 
        catch (Exception e) {
            // Any failure yields null rather than a partial list, so callers must check for null.
            return null;
        }
        finally {
            try {
                // The stream was already closed after reading; this second close also covers the
                // exception path.
                is.close();
            } catch (Exception e) {
            }
        }
    }
    
    private boolean hasDigit(String content) {
        boolean flag = false;
         
        // Matches when the string contains at least one digit anywhere, e.g. "DI1" but not "DI".
        Pattern p = Pattern.compile(".*\\d+.*");
        Matcher m = p.matcher(content);
        if (m.matches()) flag = true;
        return flag;
    }
    
    //distinguish event with active or not
    private boolean eventHasActive(CameraEvent cameraEvent) {
    	boolean result= false;
    	String code = cameraEvent.code;
    	// Codes 7, 9 and 20 take an active suffix only when the id does not already contain ON or
    	// OFF in any case; codes 57, 67, 62, 63 and 64 always do.
    	if(code.equals("7") || code.equals("9") || code.equals("20")) {
    		if(!cameraEvent.id.toUpperCase().contains("ON") && !cameraEvent.id.toUpperCase().contains("OFF")) {
    			result = true;
    		}
    	}
    	else if(code.equals("57") || code.equals("67") || code.equals("62") || code.equals("63") || code.equals("64")) {
    		result = true;
    	}
    	return result;
    }
    
    private boolean notHasOffEvent(CameraEvent cameraEvent) {
    	boolean result= false;
    	String code = cameraEvent.code;
    	// True only for an OFF state on codes 41, 43, 44, 48, 50, 52 or 55, whose OFF events the
    	// </Event> branch drops.
    	if(cameraEvent.active.toLowerCase().equals("off")) {
	    	if(code.equals("41") || code.equals("43") || code.equals("44") || code.equals("48") || code.equals("50") || code.equals("52") || code.equals("55")) {
	    		result = true;
	    	}
    	}
    	return result;
    }
    
    private String getEventString(int id) {
    	// Codes without a case return the empty string, which then becomes the event id.
    	String result = "";
    	switch(id) {
		case 41:
			result = "FaceDetection";
			break;
    	case 52:
			result = "LPR";
			break;
    	case 53:
			result = "CarDetection";
			break;
		case 43:
			result = "ForbiddenArea";
			break;
		case 74:
			result = "PeopleDetection";
			break;
		case 66:
			result = "FireDetection";
			break;
		case 79:
			result = "IncorrectDirection";
			break;
		case 62:
			result = "SmokeDetection";
			break;
		case 80:
			result = "StoppedVehicle";
			break;
		case 55:
			result = "VehicleIncorrectDirection";
			break;
		case 57:
			result = "LongQueue";
			break;
		case 48:
			result = "UnattendedObject";
			break;
		case 44:
			result = "Loitering";
			break;
		case 63:
			result = "Shock";
			break;
		case 50:
			result = "Tamper";
			break;
		case 47:
			result = "MissingObject";
			break;
		case 42:
			result = "LineCrossing";
			break;
		case 45:
			result = "EnterArea";
			break;
		case 46:
			result = "LeaveArea";
			break;
		case 64:
			result = "AutoTracking";
			break;
		case 81:
			result = "TemperatureDetection";
			break;
    	}
    	return result;
    }
}
