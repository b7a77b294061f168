/*
 * Models a device as an Element, holding its ports, video and stream settings, PTZ presets, tours
 * and speeds, motion and IVS regions, digital I/O state, profiles and user permissions. Nearly
 * every member is a plain getter or setter over this state. Several collections are created lazily
 * on first add, so their getters return null until then. motionList and IVSList start out empty in
 * the constructor instead. A few setters change the stored value rather than replace it:
 * setUnitType appends, and setMoblieUUID ignores null.
 */
package acti.data.struct;

import java.util.ArrayList;
import java.util.HashMap;

public class Device extends Element {
	//Device Data

	private String x;
	private String y;
	private String centerCoordinate;
	private String video;

	private String unitType = "";
	private String mediaType = "";
	private String mobileUUID;	//moblie UUID
	private String rtspPort;
	private String videoPort;
	private String controlPort;
	private String defaultLive;	//default video resolution
	private String enlargedLive;	//enlarged video resolution
	private String sequence;
	private String channel;
	private String CompanyName; 	//brand name
	private String direction;
	private String angle;

	private HashMap<Integer,String> ONFIVToken;


	/**
	 * Counts of output and input ports; getDigitalOutputState sizes its array from them on its
	 * first call.
	 */
	private int motions;
	private int input;
	private int output;
	private int presetTourPosition;
	private int defaultSpeedIndex; //PTZ speed

	// Structure Data

	private boolean[] digitalOutputState;
	private boolean isPTZEnable;
	private boolean supportAudioOut;
	private boolean isRecord;
	private boolean isNB;
	//RFID
	private boolean supportRFID;

	// PTZ Data

	private ArrayList<Preset> PTZPresets;
	private ArrayList<Tour> PresetTours;
	private StreamMode streamMode;
	//PTZ Speed
	private String panSpeedRange_Max;
	private String panSpeedRange_Min;
	private String tiltSpeedRange_Max;
	private String tiltSpeedRange_Min;
	private String defaultPanSpeed;
	private String defaultTiltSpeed;

	// Motion Data
	private ArrayList<ArrayList<Point>> motionList;
	/**
	 * Keyed by region name; getIVS returns null for a name that was never put in.
	 */
	private HashMap<String, ArrayList<Point>> IVSList;


	private DevicePermission devicePermission;

	private ArrayList<Profile> profiles;

	//DIO setting
	private HashMap<String, ArrayList<Byte>> DIOConfig;

	private int DIOType;

	private boolean isOldDevice;

	private boolean isDeviceReady;

	/**
	 * Null until setMotionEnableList is called. getMotionEnable treats that as every region
	 * disabled, but setMotionEnable needs the map set first.
	 */
	private HashMap<String, Boolean> motionEnableList;

	public static class Profile{
		public String Name;
		public String Token;
	}

	// PTZ preset tour
	public static class Tour {
		public String Name;
		public String id;
	}

	/**
	 * Inner non-static class, so each instance keeps a reference to its Device; only addResolution
	 * creates them.
	 */
	private class Resolution{
		private String width;
		private String height;
		public void setWidth(String width){
			this.width = width;
		}
		public String getWidth(){
			return this.width;
		}
		public void setHeight(String height){
			this.height = height;
		}
		public String getHeight(){
			return this.height;
		}
	}

	/**
	 * Stays null until the first addResolution; getWidth and getHeigth index it in insertion
	 * order.
	 */
	private ArrayList<Resolution> resolutions;

	/**
	 * Constants are declared in the order that the trailing comments number them, so ordinal()
	 * yields those numbers; for example, TRIPLE.ordinal() is 5.
	 */
	public enum StreamMode {
		SINGLE, // 0
		DUAL, // 1
		QUAD, // 2
		_6VGA, // 3
		_4VGA, // 4
		TRIPLE, // 5
		FIVE, // 6
		_4STREAM; // 7
	}

	public Device() {
		// Besides its own fields, sets inherited Element state: an empty name and uid, the Device
		// struct type, a Filter bound to this device, and Camera as the default display mode.
		super();
		name = "";
		uid = "";
		mobileUUID = "";
		motionList = new ArrayList<ArrayList<Point>>();
		IVSList = new HashMap<String, ArrayList<Point>>();
		isOldDevice = false;
		isDeviceReady = false;
		structType = StructType.Device;
		filter = new Filter(this);
		presetTourPosition = 0;
		DefaultDisplayMode = DisplayMode.Camera;
		supportAudioOut = true;
		supportRFID = false; // RFID
		defaultSpeedIndex = 4;// PTZ speed
	}

	public void setNB(boolean isNB){
		// NB support flag is not stored
	}

	public boolean[] getDigitalOutputState() {
		// Built once, on the first call, with output + input + 1 slots; for example, output 2 and
		// input 1 give 4. Later setOutput or setInput calls do not resize an array that already
		// exists. A caller can still replace it through setDigitalOutputState.
		if (digitalOutputState == null){
			digitalOutputState = new boolean[output+input + 1];
		}
		return digitalOutputState;
	}

	public void setDigitalOutputState(boolean[] digitalOutputState) {
		this.digitalOutputState = digitalOutputState;
	}

	public ArrayList<Preset> getPTZPresets() {
		return PTZPresets;
	}	

	public void addPresetTour(Tour tour){
		// The first added tour also creates the list, with a Stop entry of id "0" at index 0. The
		// first real tour therefore lands at index 1, and the list is never empty once it exists.
		if(PresetTours == null){
			PresetTours = new ArrayList<Tour>();
			// first entry is the "Stop" tour
			Tour stopTour = new Tour();
			stopTour.id = "0";
			stopTour.Name = "Stop";
			PresetTours.add(stopTour);
		}
		PresetTours.add(tour);
	}	

	public ArrayList<Tour> getPresetTours(){
		return PresetTours;
	}

	public boolean isNB(){
		return isNB;
	}

	public void addResolution(String width, String height){
		if(resolutions == null){
			resolutions = new ArrayList<Resolution>();
		}
		Resolution r = new Resolution();
		r.setWidth(width);
		r.setHeight(height);
		resolutions.add(r);
	}

	public String getWidth(int index){
		// Index follows addResolution order; throws if no resolution was added or the index is out
		// of range.
		return resolutions.get(index).getWidth();
	}
	public String getHeigth(int index){
		return resolutions.get(index).getHeight();
	}

	/**
	 * Index 0 holds the off value and index 1 the on value; the array is created on the first set
	 * with exactly two slots, so any other index throws.
	 */
	private String[] outputValue;

	public void setOutputValue(int index,String value){
		if(outputValue == null){
			outputValue = new String[2];
		}
		outputValue[index] = value;
	}

	public String getOutputValue(boolean isOn){
		// The "1" and "0" defaults apply only while no value has been set. After setOutputValue(1,
		// "5") alone, getOutputValue(true) gives "5" but getOutputValue(false) gives null.
		if(isOn){
			if(outputValue == null){
				return "1";
			}else{
				return outputValue[1];
			}
		}else{
			if(outputValue == null){
				return "0";
			}else{
				return outputValue[0];
			}
		}
	}

	public void setOutput(int output) {
		this.output = output;
	}	

	public int getOutput(){
		return output;
	}

	public void setMotions(int motions){
		this.motions = motions;
	}

	public int getMotions(){
		return motions;
	}

	public void addPTZPreset(Preset preset) {
		if (PTZPresets == null)
			PTZPresets = new ArrayList<Preset>();

		PTZPresets.add(preset);
	}
	
	// Insert preset at the given position
	public void addPTZPreset(Preset preset,int position) {
		if (PTZPresets == null)
			PTZPresets = new ArrayList<Preset>();

		// Standard ArrayList insertion: position must be between 0 and the current size, and later
		// presets shift up by one.
		PTZPresets.add(position,preset);
	}

	public String getPTZPresetName(int position){
		// Throws if no preset was ever added, since PTZPresets is still null then.
		return PTZPresets.get(position).Name;
	}

	public int getPTZPresetsSize() {
		// Unlike getPTZPresets, reports 0 rather than null when no preset has been added.
		if(PTZPresets != null)
			return PTZPresets.size();
		return 0;
	}

	public void setDevicePermission(DevicePermission devicePermission) {
		this.devicePermission = devicePermission;
	}

	public DevicePermission getDevicePermission() {
		return devicePermission;
	}

	public void setPTZEnable(boolean isPTZEnable) {
		this.isPTZEnable = isPTZEnable;
	}

	public boolean isPTZEnable() {
		return isPTZEnable;
	}
	public void setRecord(boolean isRecord) {
		this.isRecord = isRecord;
	}

	public boolean isRecord() {
		return isRecord;
	}

	public void setSupportAudioOut(boolean supportAudioOut){
		this.supportAudioOut = supportAudioOut;
	}

	public boolean getSupportAudioOut(){
		return supportAudioOut;
	}	

	public void setPresetTourPosition(int presetTourPosition){
		this.presetTourPosition = presetTourPosition;
	}

	public int getPresetTourPosition() {
		return presetTourPosition;
	}

	public void setInput(int input){
		this.input = input;
	}
	public int getInput(){
		return input;
	}

	public void setMotionList(ArrayList<ArrayList<Point>> motionList){
		this.motionList = motionList;
	}

	public ArrayList<ArrayList<Point>> getMotionList(){
		return this.motionList;
	}

	public void addMotion(ArrayList<Point> motionArray ){
		// Relies on motionList being non-null, which holds unless setMotionList was given null.
		motionList.add(motionArray);
	}

	public ArrayList<Point> getMotion( int index){
		return motionList.get(index);
	}

	public int getMotionListSize(){
		return motionList.size();
	}

	public void setIVSList(HashMap<String, ArrayList<Point>> ivsList){
		this.IVSList = ivsList;
	}

	public HashMap<String,ArrayList<Point>> getIVSList(){
		return this.IVSList;
	}

	public ArrayList<Point> getIVS(String name){
		return IVSList.get(name);
	}

	public int getIVSListSize(){
		return IVSList.size();
	}

	public void setVideoPort(String videoPort){
		this.videoPort = videoPort;
	}

	public String getVideoPort(){
		return videoPort;
	}

	public void setControlPort(String controlPort){
		this.controlPort = controlPort;
	}

	public String getControlPort(){
		return controlPort;
	}

	public void setRTSPPort(String rtspPort){
		this.rtspPort = rtspPort;
	}

	public String getRTSPPort(){
		return rtspPort;
	}



	public void setStreamMode(StreamMode streamMode){
		this.streamMode = streamMode;
	}

	public StreamMode getStreamMode(){
		return streamMode;
	}

	public void setDefaultLive(String defaultLive) {
		this.defaultLive = defaultLive;
	}

	public String getDefaultLive() {
		return defaultLive;
	}

	public void setEnlargedLive(String enlargedLive){
		this.enlargedLive = enlargedLive;
	}

	public String getEnlargedLive(){
		return enlargedLive;
	}

	public void setAngle(String angle) {
		this.angle = angle;
	}

	public String getAngle() {
		return this.angle;
	}

	public void setDirection(String direction){
		this.direction = direction;
	}

	public String getDirection() {
		return this.direction;
	}

	public void setVideo(String video){
		this.video = video;
	}

	public String getVideo(){
		return this.video;
	}

	public void setX(String x){
		this.x = x;
	}

	public String getX(){
		return this.x;
	}

	public void setY(String y){
		this.y = y;
	}

	public String getY(){
		return this.y;
	}

	public void setCenterCoordinate(String centerCoordinate){
		this.centerCoordinate = centerCoordinate;
	}

	public String getCenterCoordinate(){
		return this.centerCoordinate;
	}

	public void setSequence(String sequence){
		this.sequence = sequence;
	}

	public String getSequence(){
		return this.sequence;
	}

	public HashMap<String, ArrayList<Byte>> getDIOConfig() {
		return DIOConfig;
	}

	public void setProfiles(ArrayList<Profile> profiles) {
		this.profiles = profiles;
	}

	public ArrayList<Profile> getProfiles() {
		return this.profiles;
	}


	public void setDIOConfig(HashMap<String, ArrayList<Byte>> DIOConfig) {
		this.DIOConfig = DIOConfig;
	}

	public void setDIOType(int DIOType){
		this.DIOType = DIOType;
	}

	public int getDIOType(){
		return DIOType;
	}

	public boolean isOldDevice() {
		return isOldDevice;
	}

	public void setOldDevice(boolean isOldDevice) {
		this.isOldDevice = isOldDevice;
	}

	public boolean isDeviceReady(){
		return isDeviceReady;
	}

	public void setDeviceReady(boolean isDeviceReady){
		this.isDeviceReady = isDeviceReady;
	}

	//moblie UUID
	public String getMoblieUUID(){
		return mobileUUID;
	}

	public void setMoblieUUID(String moblieUUID){
		// A null argument is ignored, so the field keeps "" from the constructor or its last
		// non-null value.
		if(moblieUUID != null){
			this.mobileUUID = moblieUUID;
		}
	}

	// appends to the current unit type
	public void setUnitType(String unitType){
		// Starts from "", so setUnitType("A") followed by setUnitType("B") leaves "AB"; no member
		// shown here resets it.
		this.unitType = this.unitType + unitType;
	}

	public String getUnitType(){
		return unitType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaType() {
		return this.mediaType;
	}

	public void setChannel(String channel){
		this.channel = channel;
	}

	public String getChannel(){
		return channel;
	}

	//brand name
	public void setCompanyName(String CompanyName) {
		this.CompanyName = CompanyName;
	}

	public String getCompanyName(){
		return CompanyName;
	}	

	public void setONFIVToken(HashMap<Integer, String> ONFIVToken) {
		this.ONFIVToken = ONFIVToken;
	}

	public HashMap<Integer, String> getONFIVToken() {
		return ONFIVToken;
	}

	public boolean getMotionEnable(String region) {
		// A missing map and an unknown region both read as disabled.
		if (motionEnableList != null) {
			if(motionEnableList.get(region) != null){
				return motionEnableList.get(region).booleanValue();
			}
		}
		return false;
	}
	
	public void setMotionEnableList(HashMap<String, Boolean> motionEnableList){
		this.motionEnableList = motionEnableList;
	}

	public void setMotionEnable(String region, boolean motionEnable){
		// Throws if setMotionEnableList has not supplied a map; an existing region's flag is
		// overwritten.
		motionEnableList.put(region, motionEnable);
	}

	public void setSupportRFID(boolean supportRFID){
		this.supportRFID = supportRFID;
	}

	public boolean getSupportRFID(){
		return supportRFID;
	}	

	//PTZ Speed
	public void setPanSpeedRange_Max(String panSpeedRange_Max){
		this.panSpeedRange_Max = panSpeedRange_Max;
	}

	public String getPanSpeedRange_Max(){
		return this.panSpeedRange_Max;
	}

	public void setPanSpeedRange_Min(String panSpeedRange_Min){
		this.panSpeedRange_Min = panSpeedRange_Min;
	}

	public String getPanSpeedRange_Min(){
		return this.panSpeedRange_Min;
	}

	public void setTiltSpeedRange_Max(String tiltSpeedRange_Max){
		this.tiltSpeedRange_Max = tiltSpeedRange_Max;
	}

	public String getTiltSpeedRange_Max(){
		return this.tiltSpeedRange_Max;
	}

	public void setTiltSpeedRange_Min(String tiltSpeedRange_Min){
		this.tiltSpeedRange_Min = tiltSpeedRange_Min;
	}

	public String getTiltSpeedRange_Min(){
		return this.tiltSpeedRange_Min;
	}

	public void setDefaultPanSpeed(String defaultPanSpeed){
		this.defaultPanSpeed = defaultPanSpeed;
	}

	public String getDefaultPanSpeed(){
		return this.defaultPanSpeed;
	}

	public void setDefaultTiltSpeed(String defaultTiltSpeed){
		this.defaultTiltSpeed = defaultTiltSpeed;
	}

	public String getDefaultTiltSpeed(){
		return this.defaultTiltSpeed;
	}

	public void setDefaultSpeedIndex(int defaultSpeedIndex){
		this.defaultSpeedIndex = defaultSpeedIndex;
	}

	public int getDefaultSpeedIndex(){
		return this.defaultSpeedIndex;
	}
}
