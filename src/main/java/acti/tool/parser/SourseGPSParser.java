/*
 * Turns a line-oriented XML stream of GPS fixes into per-source event lists, converts coordinates
 * to signed decimal degrees, and tracks for each source the list index and position state that
 * apply at a playback time. Callers set the playback time, live flag, range and map key first,
 * then call parse. parse rebuilds the three maps, hands each finished Event record to addEvent,
 * and finally splices in stored GPS modifications through checkDevcieGPSModification. The index
 * and state maps are read afterwards through the getters, and several instance fields serve as
 * scratch state shared between addEvent calls.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.GPSSearchModification;
import acti.data.struct.GoogleMap;
import acti.data.struct.SourceGPS;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/** 소스 GPS Parser */
public class SourseGPSParser{

	private String key;
	private String currentPostionState;
	/**
	 * Scratch index, reloaded from totalCurrentIndex for each event that addEvent stores.
	 */
	private int currentIndex;
	private String sourceKey;
	/**
	 * Playback time in milliseconds, compared with each event's TimeInUTC to pick indexes,
	 * staleness and the modification window.
	 */
	private long lastCurrentTime;
	private String deviceKey;
	/**
	 * Per map key, the index of the event that applies at the playback time; -1 means none
	 * applies.
	 */
	private HashMap<String, Integer> totalCurrentIndex;
	/**
	 * Per map key, the events in arrival order, with modification points inserted among them.
	 */
	private HashMap<String, ArrayList<Event>> totalResult;
	private HashMap<String, String> totalCurrentPostionState;
	/**
	 * Live mode skips the staleness check and uses a window that only looks back from the playback
	 * time.
	 */
	private boolean isLive;
	/**
	 * Width of the modification window in milliseconds.
	 */
	private long rangeTime;
	
	
	/** NMEA 형식의 좌표값을 WGS84로 변경하고 방향에 따라 부호 설정*/
	private SourceGPS checklatlon(SourceGPS gpsEvent, String type){
		// Code "101" marks raw NMEA ddmm.mmmm values that need full conversion; any other code
		// already holds decimal degrees and only gets its sign set. gpsEvent is modified in place
		// and also returned.
		String East =  gpsEvent.EastOrWest;
		String North =  gpsEvent.NorthOrSouth;
		Double latitude = gpsEvent.Latitude;
		Double lonitude = gpsEvent.Lonitude;
		if(gpsEvent.code.equals("101")){ //NEMA 일떄만
			double[] changeResult = {latitude, lonitude};
			changeResult = changeNMEAToWGS84(changeResult, North, East);
			gpsEvent.Latitude = changeResult[0];
			gpsEvent.Lonitude = changeResult[1];
		}else{
			// The positive check keeps an already negative value from being flipped back; a null
			// hemisphere leaves the value unchanged.
			if(East != null && East.equals("W") && lonitude>0){
				gpsEvent.Lonitude = lonitude*-1;
			}
			if(North != null && North.equals("S") && latitude>0){
				gpsEvent.Latitude = latitude*-1;
			}
		}
		return gpsEvent;
	}
	
	/**NMEA 좌표계를 WGS84로 변환*/
	private double[] changeNMEAToWGS84(double[] geoPoints, String northOrSouth, String eastOrWest){
		// Converts ddmm.mmmm to degrees: 3745.5 / 100 = 37.455, the whole part is 37, and 0.455 *
		// 100 / 60 ≈ 0.7583, giving about 37.7583.
		double[] geoPoints84 = new double[2];
	
		double d = geoPoints[0] / 100.0;
		int i = (int) d;
		geoPoints84[0] = ((double) i + ((d - (double) i) * 100.0d / 60.0d)); // 위도를 변환
		// The sign comes only from the hemisphere letter, so the input must be the unsigned NMEA
		// magnitude and both letters must be non-null.
		if(northOrSouth.equals("S")){
			geoPoints84[0] *= -1;
		}
		
		// Longitude follows the same rule: 12658.2 gives 126 + 58.2 / 60 ≈ 126.97.
		d = geoPoints[1] / 100.0;
		i = (int) d;
		geoPoints84[1] = ((double) i + ((d - (double) i) * 100.0d / 60.0d)); // 경도를 변환
		if(eastOrWest.equals("W")){
			geoPoints84[1] *= -1;
		}
		
		return geoPoints84;
	}
	
	/** 스트림의 XML을 파싱 */
	public HashMap<String, ArrayList<Event>> parse(InputStream is)  {	
		try {
			// The whole loop runs inside one try, so a malformed line ends reading and the maps
			// keep only the events added before it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        	StringBuilder message = new StringBuilder();
        	
        	SourceGPS gpsEvent = null;
        	// Each call replaces all three maps, so results from an earlier parse are never merged
        	// into this one.
        	currentIndex = -1;
        	currentPostionState = null;
        	totalCurrentIndex = new HashMap<String, Integer>();
        	totalResult = new HashMap<String, ArrayList<Event>>();
        	totalCurrentPostionState = new HashMap<String, String>();
        	String line;
        	String subBoundary = null;
            while ((line = reader.readLine()) != null) {
            	Log.d("JUAMN", line);
            	// message accumulates every line read so far and is used only to detect the
            	// closing boundary.
            	message.append(line).append("\n");
	            // An <Event line starts a new record. Attributes are cut out by offset: ` src="`
	            // is 6 characters, so substring(6) lands on the first character of the value,
	            // which runs to the next quote.
	            if(line.contains("<Event")){
	            	gpsEvent = new SourceGPS();
	            	if(line.indexOf(" src=") != -1){
	            		String splitedString = line.substring(line.indexOf(" src=")).substring(6);
	            		String id = splitedString.substring(0,splitedString.indexOf("\""));
	            		gpsEvent.deviceId = id;
	            	}
	            	if(line.indexOf(" srctype=") != -1){
	            		String splitedString = line.substring(line.indexOf(" srctype=")).substring(10);
	            		String srcType = splitedString.substring(0,splitedString.indexOf("\""));
	            		gpsEvent.srcType = srcType;
	            	}
	            	
	            	if(line.indexOf(" itemid=") != -1){
	            		String splitedString = line.substring(line.indexOf(" itemid=")).substring(9);
	            		String itemId = splitedString.substring(0,splitedString.indexOf("\""));
	            		gpsEvent.itemId = itemId;
	            	}
	            	// code and time have no presence check, so every <Event line must carry both
	            	// attributes.
	            	String splitedString = line.substring(line.indexOf(" code=")).substring(7); // start
				    String code = splitedString.substring(0,splitedString.indexOf("\""));
				    gpsEvent.code = code;
				    splitedString = line.substring(line.indexOf(" time=")).substring(7); // start
				    // Dots are removed, so a seconds value with three decimals, such as
				    // 1700000000.250, becomes the millisecond count 1700000000250.
				    String time = splitedString.substring(0,splitedString.indexOf("\"")).replace(".", "");
				    gpsEvent.TimeInUTC = Long.valueOf(time);
				    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				    // The clock text is formatted in the device's default time zone.
				    gpsEvent.Time = sdf.format(Long.valueOf(time));
				    // 같은 줄에 있는 좌표 정보도 읽기
				    if(line.indexOf("<Latitude>") != -1){
				    	splitedString = line.substring(line.indexOf("<Latitude>")).substring(10);
				    	gpsEvent.Latitude = Double.valueOf(splitedString.substring(0,splitedString.indexOf("</")));
				    }
				    if(line.indexOf("<Longitude>") != -1){
				    	splitedString = line.substring(line.indexOf("<Longitude>")).substring(11);
				    	gpsEvent.Lonitude = Double.valueOf(splitedString.substring(0,splitedString.indexOf("</")));
				    }
				    if(line.indexOf("<PositionState>") != -1){
				    	splitedString = line.substring(line.indexOf("<PositionState>")).substring(15);
				    	gpsEvent.PostionState = splitedString.substring(0,splitedString.indexOf("</"));
				    }
				    if(line.contains("<NorthOrSouth")){
				    	splitedString = line.substring(line.indexOf("<NorthOrSouth>")).substring(14);
				    	gpsEvent.NorthOrSouth = splitedString.substring(0,splitedString.indexOf("</"));
				    }
				    if(line.contains("<EastOrWest")){
				    	splitedString = line.substring(line.indexOf("<EastOrWest>")).substring(12);
				    	gpsEvent.EastOrWest = splitedString.substring(0,splitedString.indexOf("</"));
				    }
				    // A one-line record is stored at once; otherwise it is stored when a later
				    // </Event> line arrives.
				    if(line.contains("</Event>")){
				    	addEvent(gpsEvent);
				    }
	            }else if(line.contains("<Latitude>")){
	            	String splitedString = line.substring(line.indexOf("<Latitude>")).substring(10); // start
				    gpsEvent.Latitude = Double.valueOf(splitedString.substring(0,splitedString.indexOf("</")));
	            }else if(line.contains("<Longitude>")){
	            	String splitedString = line.substring(line.indexOf("<Longitude>")).substring(11); // start
				    gpsEvent.Lonitude = Double.valueOf(splitedString.substring(0,splitedString.indexOf("</")));
	            }else if(line.contains("<PositionState>")){
	            	 String splitedString = line.substring(line.indexOf("<PositionState>")).substring(15); // start
				    gpsEvent.PostionState = splitedString.substring(0,splitedString.indexOf("</"));
	            }else if(line.contains("<NorthOrSouth")){
	            	 String splitedString = line.substring(line.indexOf("<NorthOrSouth>")).substring(14); // start
				    gpsEvent.NorthOrSouth = splitedString.substring(0,splitedString.indexOf("</"));
	            }else if(line.contains("<EastOrWest")){
	            	String splitedString = line.substring(line.indexOf("<EastOrWest>")).substring(12); // start
				    gpsEvent.EastOrWest = splitedString.substring(0,splitedString.indexOf("</"));
	            }else if(line.contains("</Event>")  ){
	            	addEvent(gpsEvent);
	            }
            	
            	// The first line starting with "--" is taken as the multipart boundary. If it
            	// already ends with "--", it is a closing boundary and reading stops.
            	if(subBoundary == null){
            		if(line.startsWith("--") && (line.endsWith("--\r\n") || line.endsWith("--"))){
            			break;
            		}else if(line.startsWith("--")){
            			if(line.contains("\r\n")){
            				subBoundary = line.substring(2, line.indexOf("\r\n"));
            			}else{
            				// replace strips every "--", so "--abc" yields "abc".
            				subBoundary = line.replace("--", "");
            			}
            			
            		}
            	}
            	
            	// Reading stops as soon as the accumulated text contains "--boundary--", so
            	// nothing after the closing boundary is read.
            	if(subBoundary != null && message.lastIndexOf("--"+subBoundary+"--") != -1){
            		break;
            	}
            }
        
		
            // The finally block closes the stream in every case, including after a parse error.
            reader.close();
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                is.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
	
		// Modifications are applied only after all parsed events are stored. They are looked up
		// under the map key, or under "System" when no key was set.
		if(sourceKey == null){
            checkDevcieGPSModification("System");
		}else{
            checkDevcieGPSModification(sourceKey);
		}
		return totalResult;
	}
	
	
	/** 타임코드 설정 */
	public void setlastCurrent(long time) {
		this.lastCurrentTime = time;
	}
	
	/** 고유 키값 설정 */
	public void setSourse(String key) {
		this.key = key;
	}
	
	/** eventList중 현재 이벤트의 인덱스를 반환*/
	public HashMap<String, Integer> getTotalCurrentIndex() {
		// Returns the map built by the last parse; it is null before the first parse.
		return totalCurrentIndex;
	}
	
	/** eventList의 AV 정보 반환*/
	public HashMap<String, String> getTotalCurrentPostionState(){
		return totalCurrentPostionState;
	}
	
	/** srcType과 srcID를 통해 map의 키값을 반환*/
	private String getMapKey(String category, String id){
		// Builds the totalResult key by prefixing the device id with a type word chosen from the
		// source type, which may be given as a name or a digit. A null or unknown type yields
		// null, and addEvent then drops the event.
		if(category != null){
			// srcType 이 0일떄 srcId가 0 도 0인데 받음
			if(category.equals("0") && id.equals("0")){
				id = sourceKey;
			}else if(category.equals("0") && id.contains("Source")){
				
			}else if(category.equals("Source") || category.equals("1")){
				id = Element.StructType.Source+" "+id;
			}else if(category.equals("Camera") || category.equals("2")){
				id = Element.StructType.Device+" "+id;
			}else if(category.equals("ExtendedDevice") || category.equals("3")){
				// ExtendedDevice ids that contain "Item" are kept unchanged.
				if(id.contains("Item")){
					
				}else{
					id = Element.StructType.ExtendedDevice+" "+id;
				}
				
			}else if(category.equals("POS") || category.equals("4")){
				id = Element.StructType.POS+" "+id;
			}else if(category.equals("item")){
				id = Element.StructType.Item+" "+id;
			}else{
				id = null;
			}
		}else{
			id = null;
		}
		return id;
		
	}
	
	/** 소스 GPS 정보 담기*/
	private void addEvent(SourceGPS gpsEvent){
		// This local sourceKey shadows the field; it is the per-source key into the three maps.
		String sourceKey = getMapKey(gpsEvent.srcType, gpsEvent.deviceId);
		if(sourceKey != null){
			// Only state "A" with both coordinates non-zero is stored as a position. An "A" fix
			// with a zero coordinate falls through to the final branch.
			if(gpsEvent.PostionState.equals("A") && gpsEvent.Latitude != 0.0 && gpsEvent.Lonitude != 0.0){
				ArrayList<Event> subResult;
				if(totalResult.containsKey(sourceKey)){
					subResult = totalResult.get(sourceKey);
				}else{
					subResult = new ArrayList<Event>();
				}
	
				subResult.add(checklatlon(gpsEvent, sourceKey));
				totalResult.put(sourceKey, subResult);
	
				// currentIndex and currentPostionState are reloaded from the per-source maps, so
				// earlier sources do not leak into this one.
				currentIndex = -1;
				if(totalCurrentIndex.containsKey(sourceKey)){
					currentIndex = totalCurrentIndex.get(sourceKey);
				}
				if(totalCurrentPostionState.containsKey(sourceKey)){
					currentPostionState = totalCurrentPostionState.get(sourceKey);
				}else{
					currentPostionState = gpsEvent.PostionState;
				}
				
				// An event before the playback time moves the index to the newest element. A later
				// event keeps the previous index, or 0 if there is none. For example, events at
				// 1000 and 2000 with playback time 1500 both leave the index at 0.
				if(lastCurrentTime > gpsEvent.TimeInUTC){
					currentIndex = subResult.size()-1;
				}else{
					if(currentIndex == -1)
						currentIndex = 0;
				}
				
				// In playback mode, an event 15000 ms or more before the playback time marks the
				// source "V"; for example, playback 100000 and an event at 80000 differ by 20000.
				if(!isLive && lastCurrentTime - gpsEvent.TimeInUTC >= 15000){
					currentPostionState = "V";
				}
				
				totalCurrentIndex.put(sourceKey, currentIndex);
				totalCurrentPostionState.put(sourceKey, currentPostionState);
			}else if(gpsEvent.PostionState.equals("MS") || gpsEvent.PostionState.equals("ME")){
				ArrayList<Event> subResult;
				if(totalResult.containsKey(sourceKey)){
					subResult = totalResult.get(sourceKey);
				}else{
					subResult = new ArrayList<Event>();
				}
	
				subResult.add(checklatlon(gpsEvent, sourceKey));
				totalResult.put(sourceKey, subResult);
	
				currentIndex = -1;
				// Modification start and end markers rescan the whole list. The index becomes the
				// last element earlier than the playback time, or 0 if no element is earlier.
				for(int j=0; j<subResult.size(); j++){
					if(lastCurrentTime > subResult.get(j).TimeInUTC){
						currentIndex = j;
						currentPostionState = gpsEvent.PostionState;
					}else{
						if(currentIndex == -1)
							currentIndex = 0;
					}
				}
				
				totalCurrentIndex.put(sourceKey, currentIndex);
				// The stored state is always "A", whatever the scan set, so the marker is shown as
				// a normal position.
				totalCurrentPostionState.put(sourceKey, "A");
				
			}else if(gpsEvent.PostionState.equals("deleteMark")){
				ArrayList<Event> subResult;
				if(totalResult.containsKey(sourceKey)){
					subResult = totalResult.get(sourceKey);
				}else{
					subResult = new ArrayList<Event>();
				}
	
				// deleteMark events are stored without coordinate conversion, and the source's
				// index is reset to 0.
				subResult.add(gpsEvent);
				totalResult.put(sourceKey, subResult);
	
				totalCurrentIndex.put(sourceKey, 0);
				currentPostionState = "deleteMark";
				totalCurrentPostionState.put(sourceKey, currentPostionState);
				
				
			}else{
				// Any other state, such as "V", is not stored as an event. It only replaces the
				// source's state when it comes before the playback time.
				if(lastCurrentTime > gpsEvent.TimeInUTC){
					currentPostionState = gpsEvent.PostionState;
					totalCurrentPostionState.put(sourceKey, currentPostionState);
				}
			}
		}
	}


	/** 소스 맵 키 설정 */
	public void setMapKey(String mapKey) {
		sourceKey = mapKey;
	}

	/** 소스GPS 수정내역이 있는지 확인*/
	public void checkDevcieGPSModification(String mapKey) {
		// Lists the view ids whose GPS was edited for this map key; with none, nothing changes.
		ArrayList<String> modificatedId = DataManager.getInstance().getGPSModificationList().get(mapKey);
		if(modificatedId != null && modificatedId.size() > 0){
			long beforeTime;
			long afterTime;
			// Live mode looks back rangeTime from the playback time, while playback mode centers
			// the window on it. For example, time 60000 and range 20000 give 40000–60000 in live
			// mode and 50000–70000 otherwise.
			if(isLive){
				beforeTime = lastCurrentTime - rangeTime;
				afterTime = lastCurrentTime;
			}else{
				beforeTime = lastCurrentTime-rangeTime/2;
				afterTime = lastCurrentTime+rangeTime/2;
			}
			for(int j=0; j< modificatedId.size(); j++){
				String id = modificatedId.get(j);
				// Each id must exist in the map-view config. Its modification data holds a start
				// and an end entry per group, read as index*2 and index*2+1.
				GoogleMap gMap = DataManager.getInstance().getMapOnViewConfig().get(id);
				ArrayList<GPSSearchModification> gpsModifcation = DataManager.getInstance().getMapOnViewConfig().get(id).getModificationData();

				// Each group is a [start, end] pair of times.
				ArrayList<long[]> group = gMap.getModificationGroup();
				if(group != null && group.size() > 0){
					int startIndex = -1;
					int endIndex = -1;

					// 재생시간과 구간 비교해서 
					for(int i=0; i< group.size(); i++){
						// A group counts when the window start lies inside it, when it lies wholly
						// inside the window, or when the window end lies inside it. The
						// comparisons are strict, so touching edges do not count. startIndex is
						// the first matching group and endIndex the last.
						if((group.get(i)[0] < beforeTime && beforeTime < group.get(i)[1])   // start< 시작시간 <end
								|| (beforeTime < group.get(i)[0] && group.get(i)[1] < afterTime) // 시작시간 <  start&&end < 끝시간
								|| (group.get(i)[0] < afterTime && afterTime < group.get(i)[1])){ // start < 끝시간 < end -> 구간안에 재생시간이 속해있는지 체크
							if(startIndex == -1){
								startIndex = i;
							}else{
								endIndex = i;
							}
						}
					}

					// A single matching group gives startIndex == endIndex.
					if(startIndex != -1 && endIndex == -1){
						endIndex = startIndex;
					}
					if( (startIndex != -1 && endIndex != -1) ||  // 시작,끝나는 인덱스가 있을 때 (구간 시작사이에 재생위치가 있는)
							(startIndex != -1 && endIndex == -1 )){// 시작하는 인덱스만  있을 때(구간안에는 없는)
						// Sources that already have events get the window cut out of their list
						// and replaced by the modification's start and end points.
						if(totalResult.containsKey(modificatedId.get(j)) && startIndex != -1){ // 수정 전 이벤트가 있는 경우(gpsmodification 수 만큼)
							ArrayList<Event> subResult = totalResult.get(modificatedId.get(j));
							if((startIndex != -1 && endIndex != -1) ||  // 시작,끝나는 인덱스가 있을 때 (구간 시작사이에 재생위치가 있는)
									(startIndex != -1 && endIndex == -1 )){ // 시작하는 인덱스만  있을 때(구간안에는 없는)

								if(startIndex != -1 && endIndex == -1 ){ // 시작하는 인덱스만  있을 때(구간안에는 없는)
									endIndex = startIndex;
								}

								// idx carries the scan position from one group to the next, so
								// later groups resume after earlier insertions.
								int idx = 0;
								long flagStart = 0;
								long flagEnd = 0;
		
								for(int index = startIndex; index<=endIndex; index++){
									boolean afterSet = false;
									int tempIndex = idx;
									for(int m = idx; m < subResult.size(); m++){
										// Events strictly inside the window are removed. Removal
										// shifts the list, so position m is re-checked in place.
										while(m < subResult.size()  && beforeTime < subResult.get(m).TimeInUTC  && afterTime > subResult.get(m).TimeInUTC){ // 자르는 기준 안에 있는 데이터 없애기
											subResult.remove(m);
										}
	
										if(m < subResult.size()){
											// 이번 반복에서 구간 시작 데이터를 넣었는지 여부
											boolean startSetNow = false;
											// The group's start entry is inserted before the first
											// event after the window start. Setting flagStart to
											// beforeTime prevents a second insert for the same
											// window.
											if(!afterSet && subResult.get(m).TimeInUTC > beforeTime){ // 구간 데이터 넣어주기 with index
												GPSSearchModification tempModi ;
												if(index>0){
													tempModi = gpsModifcation.get(index*2);
												}else{
													tempModi = gpsModifcation.get(0);
												}
												
												if(flagStart != beforeTime){
													SourceGPS tempEvent = new SourceGPS();
													tempEvent.code = tempModi.code;
													tempEvent.deviceId = getKeyId(id, tempModi.srcType);
													tempEvent.Latitude = tempModi.Latitude;
													tempEvent.Lonitude = tempModi.Lonitude;
													tempEvent.srcType = tempModi.srcType;
													tempEvent.PostionState =  "A";
													tempEvent.TimeInUTC = tempModi.TimeInUTC;
													
													subResult.add(m, tempEvent);
													
													
													flagStart = beforeTime;
													
													
													tempIndex = m+1;
												}
		
												if(afterTime == 0){
													break;
												}
												
												startSetNow = true;
												afterSet = true;
											}
		
											// After the start entry is inserted at m, element m+1
											// is the first surviving event. If that event lies
											// past the window end, the end entry goes between them
											// and the scan for this group stops.
											if(startSetNow && afterSet && afterTime != 0 && subResult.get(m+1).TimeInUTC > afterTime){ // 구간 데이터 넣어주기 with index
												GPSSearchModification tempModi ;
												if(index>0){
													// When the list ends right after this group's start
													// entry, the start entry is reused as the end.
													if(gpsModifcation.size() == index*2+1){
														tempModi = gpsModifcation.get(index*2);
													}else{
														tempModi = gpsModifcation.get(index*2+1);
													}
												}else{
													tempModi = gpsModifcation.get(1);
												}
												
												if(flagEnd != afterTime){
													SourceGPS tempEvent = new SourceGPS();
													tempEvent.code = tempModi.code;
													tempEvent.deviceId = getKeyId(id, tempModi.srcType);
													tempEvent.Latitude = tempModi.Latitude;
													tempEvent.Lonitude = tempModi.Lonitude;
													tempEvent.srcType = tempModi.srcType;
													tempEvent.PostionState =  "A";
													tempEvent.TimeInUTC = tempModi.TimeInUTC ;
													
													subResult.add(m+1, tempEvent);
													flagEnd = afterTime;
													tempIndex = m+2;
												}
		
												break;
											}else if(!startSetNow && afterSet && afterTime != 0 &&  subResult.get(m).TimeInUTC > afterTime){ // 구간 데이터 넣어주기 with index
												GPSSearchModification tempModi ;
												if(index>0){
													tempModi = gpsModifcation.get(index*2+1);
												}else{
													tempModi = gpsModifcation.get(1);
													
												}
												
												if(flagEnd != afterTime){
													SourceGPS tempEvent = new SourceGPS();
													tempEvent.code = tempModi.code;
													tempEvent.deviceId = getKeyId(id, tempModi.srcType);
													tempEvent.Latitude = tempModi.Latitude;
													tempEvent.Lonitude = tempModi.Lonitude;
													tempEvent.srcType = tempModi.srcType;
													tempEvent.PostionState =  "A";
													tempEvent.TimeInUTC = tempModi.TimeInUTC;
		
													subResult.add(m, tempEvent);
													tempIndex = m+1;
													flagEnd = afterTime;
												}
												break;
											}
										}
	
										// Reaching the last element, or having an empty list,
										// means no later event anchored the markers. The start and
										// end entries are then appended at the end, each still
										// guarded by its flag.
										if((subResult.size() > 0 && m >= subResult.size()-1)  // 자르는 기준 안에 있는 데이터가 없는 경우 start end 넣어주기
												||  (subResult.size() == 0)){
											if(beforeTime != 0 ){  
												GPSSearchModification tempModi ;
												if(index>0){
													tempModi = gpsModifcation.get(index*2);
												}else{
													tempModi = gpsModifcation.get(0);
												}
												if(flagStart != beforeTime){
													SourceGPS tempEvent = new SourceGPS();
													tempEvent.code = tempModi.code;
													tempEvent.deviceId = getKeyId(id, tempModi.srcType);
													tempEvent.Latitude = tempModi.Latitude;
													tempEvent.Lonitude = tempModi.Lonitude;
													tempEvent.srcType = tempModi.srcType;
													tempEvent.PostionState =  "A";
													tempEvent.TimeInUTC = tempModi.TimeInUTC;
			
													subResult.add(tempEvent);
													flagStart = beforeTime;
													tempIndex = m+1;
												}
											}
											if(afterTime != 0 ){
												GPSSearchModification tempModi ;
												if(index>0){
													tempModi = gpsModifcation.get(index*2+1);
												}else{
													tempModi = gpsModifcation.get(1);
												}
												
												if(flagEnd != afterTime){
													SourceGPS tempEvent = new SourceGPS();
													tempEvent.code = tempModi.code;
													tempEvent.deviceId = getKeyId(id, tempModi.srcType);
													tempEvent.Latitude = tempModi.Latitude;
													tempEvent.Lonitude = tempModi.Lonitude;
													tempEvent.srcType = tempModi.srcType;
													tempEvent.PostionState =  "A";
													tempEvent.TimeInUTC = tempModi.TimeInUTC;
			
													subResult.add(tempEvent);
													flagEnd = afterTime;
													tempIndex = m+2;
												}
											}
										}
									}
									idx = tempIndex;
								}
	
	
								// Recomputes the index as the last element with a non-zero time
								// before the playback time, or 0 if the first timed element lies
								// after it. An empty list leaves -1.
								int tempCurrentIndex = -1;
								
								if(subResult.size() > 0){
									for(int k=0; k<subResult.size(); k++){
										
										if(lastCurrentTime > subResult.get(k).TimeInUTC   && subResult.get(k).TimeInUTC != 0){
											tempCurrentIndex = k;
										}else{
											if(tempCurrentIndex == -1 && lastCurrentTime < subResult.get(k).TimeInUTC)
												tempCurrentIndex = 0;
										}
									}
								}
								
								totalCurrentIndex.put(modificatedId.get(j), tempCurrentIndex);
								totalResult.put(modificatedId.get(j), subResult);
							}
						}else if(!totalResult.containsKey(modificatedId.get(j))){ //수정전 이벤트가 없는 소스인 경우
							long fIndex = 0;
							if(group.size() > 0)
								fIndex = group.get(0)[0];
							
							if(gpsModifcation.size() <= 0){
								Log.d("J","J");
							}
							
							
							boolean afterSet = false;
							
							for(int i=0; i< gpsModifcation.size(); i++){
								if(gpsModifcation.get(i).TimeInUTC >= beforeTime && gpsModifcation.get(i).TimeInUTC <= afterTime ){
									SourceGPS tempEvent = new SourceGPS();
									tempEvent.code = gpsModifcation.get(i).code;
									tempEvent.deviceId = getKeyId(id, gpsModifcation.get(i).srcType);
									tempEvent.Latitude = gpsModifcation.get(i).Latitude;
									tempEvent.Lonitude = gpsModifcation.get(i).Lonitude;
									tempEvent.srcType = gpsModifcation.get(i).srcType;
									tempEvent.PostionState =  gpsModifcation.get(i).PostionState;
									tempEvent.TimeInUTC = gpsModifcation.get(i).TimeInUTC;
									addEvent(tempEvent);
									afterSet = true;
								}
							}

							// If no entry falls inside the window, the end entry of the first
							// overlapping group is added instead.
							if(!afterSet){
								GPSSearchModification tempModi = gpsModifcation.get(startIndex*2+1);

								SourceGPS tempEvent = new SourceGPS();
								tempEvent.code = tempModi.code;
								tempEvent.deviceId = getKeyId(id, tempModi.srcType);
								tempEvent.Latitude = tempModi.Latitude;
								tempEvent.Lonitude = tempModi.Lonitude;
								tempEvent.srcType = tempModi.srcType;
								tempEvent.PostionState =  tempModi.PostionState;
								tempEvent.TimeInUTC = tempModi.TimeInUTC;
								addEvent(tempEvent);
							}
						}
					}else if(!totalResult.containsKey(modificatedId.get(j)) && gpsModifcation.size() > 0){ // 재생구간에 걸친 수정 구간이 없고 해당 소스 이벤트도 없을 때
						// No group overlaps the window and the source has no events, so the
						// nearest entry decides. targetTime ends as the latest entry at or before
						// the window start or, failing that, the first entry after the window end.
						Long targetTime = null;
						boolean setedStart = true;
						int targeIndex = 0;
						for(int i=0 ; i< gpsModifcation.size(); i++){ //gps수정 시작 전에 start가 등록되어있는 값 찾기  
							if(gpsModifcation.get(i).TimeInUTC <= beforeTime){
								targetTime = gpsModifcation.get(i).TimeInUTC;
								setedStart = true;
								targeIndex = i;
							}else if(targetTime == null){
								if(gpsModifcation.get(i).TimeInUTC > afterTime){
									targetTime = gpsModifcation.get(i).TimeInUTC;
									setedStart = false;
									targeIndex = i;
								}
							}
						}
						
						if(targetTime != null ){ 
							GPSSearchModification tempModi = gpsModifcation.get(targeIndex);
							// An "MS" entry before the window, or an "ME" entry after it, means
							// the window lies inside a modified span, so that entry is added with
							// its own state.
							if(setedStart && tempModi.PostionState.equals("MS") || !setedStart && tempModi.PostionState.equals("ME")){ // 수정 구간 안에 있는 경우 수정 상태 그대로 이벤트 넣기
								SourceGPS tempEvent = new SourceGPS();
								tempEvent.code = tempModi.code;
								tempEvent.deviceId = getKeyId(id, tempModi.srcType);
								tempEvent.Latitude = tempModi.Latitude;
								tempEvent.Lonitude = tempModi.Lonitude;
								tempEvent.srcType = tempModi.srcType;
								tempEvent.PostionState =  tempModi.PostionState;
								tempEvent.TimeInUTC = tempModi.TimeInUTC;
								addEvent(tempEvent);

							} else if(setedStart && tempModi.PostionState.equals("ME") || !setedStart && tempModi.PostionState.equals("MS")){ // 수정 구간 밖인 경우 삭제 표시 이벤트 넣기
								// The window lies outside any modified span, so a deleteMark event
								// with coordinates 404.0 is added. addEvent stores it as is and
								// resets the source's index to 0.
								SourceGPS tempEvent = new SourceGPS();
								tempEvent.code = tempModi.code;
								tempEvent.deviceId = getKeyId(id, tempModi.srcType);
								tempEvent.Latitude = 404.0;
								tempEvent.Lonitude = 404.0;
								tempEvent.srcType = tempModi.srcType;
								tempEvent.PostionState =  "deleteMark";
								tempEvent.TimeInUTC = tempModi.TimeInUTC;
								addEvent(tempEvent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the type-named prefix that matches srctype from a view id, giving the bare id that
	 * addEvent passes back through getMapKey. Type "0" or an unknown type leaves the id unchanged.
	 */
	private String getKeyId(String mapKey, String srctype){
		if(!srctype.equals("0")){
			if(srctype.equals("Source") || srctype.equals("1")){
				mapKey = mapKey.replace("Source ", "");
			}else if(srctype.equals("Camera") || srctype.equals("2")){
				mapKey = mapKey.replace("Device ", "");
			}else if(srctype.equals("ExtendedDevice") || srctype.equals("3")){
				mapKey = mapKey.replace("ExtendedDevice ", "");
			}else if(srctype.equals("POS") || srctype.equals("4")){
				mapKey = mapKey.replace("POS ", "");

			}else if(srctype.equals("item")){
				mapKey = mapKey.replace("Item ", "");
			}
		}

		return mapKey;
	}

	public void setIsLive(boolean isLive) {
		this.isLive = isLive;
	}

	public void setRangeTime(long rangeTime) {
		// Read only by checkDevcieGPSModification, so it must be set before parse for the window
		// to have any width.
		this.rangeTime = rangeTime;
	}
}
