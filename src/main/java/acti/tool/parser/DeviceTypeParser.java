/*
 * Reads a device's key=value info text line by line and decides whether the device is a camera or
 * a video server, saving the outcome in the shared DataManager. Some model names found in
 * Production ID end the read at once and set up an old device, either by creating and registering
 * a device under id "0" or by changing the device looked up in the constructor. Firmware Version,
 * Unit Type and Channel lines set the NB flag, product type and channel count. The isNB,
 * isOldDevice and ismIsLogin getters are only meaningful after parse has run.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.ProductInfo;
import acti.data.struct.VideoServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * acti.tool.parser DeviceTypeParser.java
 * 
 * This class is used to parse the device type.
 */
public class DeviceTypeParser{

	/**
	 * Set by the last Firmware Version line read before parse stops. It stays false if no such
	 * line appears in the first call.
	 */
	private boolean mIsNB;
	/**
	 * When null, parse writes product and channel data into DataManager and may create a new
	 * device with id "0". Otherwise only this device is changed.
	 */
	private Device device;
	private boolean mIsOldDevice;
	private boolean mIsLogin;
	
	/**
	 * Constructor with device Id.
	 * 
	 * @param deviceId device Id.
	 */
	public DeviceTypeParser(String deviceId){
		
		// Without an id, parse runs in the path that treats the device as new.
		if(deviceId != null){
			device = DataManager.getInstance().getDevice(deviceId);
		}
		else{
			device = null;
		}
	}
	
	@SuppressWarnings("resource")
	public boolean parse(InputStream inputStream){
		
		try{
			VideoServer videoServer = new VideoServer();
		    BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
		    String temp = null;
		    int index1;	    
			    	
//			    Production ID=DCS-5221K
//			    UI Type=null
//			    OEMID=0000
//			    SerialNumber=0040561D67FD
//			    Recording Support=
//			    Channel=1
//			    Firmware Version=V3-Official-2505C-NB
//			    Build Number=2012-07-20-17:24
//			    Unit Type=DomeCam
//			    CGI=
//			    Alarm=
//			    TCD=
//			    DO=
//			    Browser=
//			    Cookie=
//			    SD=Normal
//			    DDNS=Normal
//			    MotionDetection=Normal
//			    InputAlarm=Normal
//			    OSDImage=Normal
					   
			    mIsOldDevice = false;
							// Set from the Production ID line and only read by the Unit Type
							// branch, so it has an effect only when Production ID comes first.
							boolean isTCD = false;
			  	    mIsLogin = true;
							
			    while ((temp = bf.readLine()) != null) {
				    
				    // An ERROR line marks the login as failed but reading goes on. parse can still
				    // return true if a Production ID line follows.
				    if(temp.startsWith("ERROR")){
				    	// Login is fail.
				    	mIsLogin = false;
				    }
				    else if(temp.startsWith("Production ID")){
					    index1 = temp.indexOf("=");
					    
					    temp = temp.substring(index1+1).trim();
					    videoServer.name = temp;

				    	// The first matching model family ends parse with true, so later lines
				    	// such as Unit Type are never read. These server models get fixed channel
				    	// counts of 1, 4 and 8.
				    	if(temp.contains("SED2120") || temp.contains("SED2140")){
					    	mIsOldDevice = true;
						    
							if(this.device == null){								
								ProductInfo info = new ProductInfo();
								info.setProduct("VideoServer");
								DataManager.getInstance().setProductInfo(info);
								
								videoServer.channels = 1;
								// Keeps the channel the user had selected on the earlier video
								// server, or uses channel 1 when there is none.
								if(DataManager.getInstance().getVideoServer() != null){
									videoServer.selectedChannel = DataManager.getInstance().getVideoServer().selectedChannel;
								}
								else{
									videoServer.selectedChannel = 1;
								}

								DataManager.getInstance().setVideoServer(videoServer);
								DataManager.getInstance().getProductInfo().setOldDevice(true);

								setDeviceInfo(temp);
							}
							else{
								this.device.setOldDevice(true);
								setDeviceInfo();
							}
							return true;
				    	}
				    	else if(temp.contains("SED2320Q")){
					    	mIsOldDevice = true;
						    
							if(this.device == null){
								ProductInfo info = new ProductInfo();
								info.setProduct("VideoServer");
								DataManager.getInstance().setProductInfo(info);
								
								videoServer.channels = 4;
								if(DataManager.getInstance().getVideoServer() != null){
									videoServer.selectedChannel = DataManager.getInstance().getVideoServer().selectedChannel;
								}
								else{
									videoServer.selectedChannel = 1;
								}
								DataManager.getInstance().setVideoServer(videoServer);
								DataManager.getInstance().getProductInfo().setOldDevice(true);
								
								setDeviceInfo(temp);
							}
							else{
								this.device.setOldDevice(true);
								setDeviceInfo();
							}
							return true;
				    	}
				    	else if(temp.contains("SED2610")){
				    		mIsOldDevice = true;
						    
							if(this.device == null){
								ProductInfo info = new ProductInfo();
								info.setProduct("VideoServer");
								DataManager.getInstance().setProductInfo(info);
								
								videoServer.channels = 8;
								if(DataManager.getInstance().getVideoServer() != null){
									videoServer.selectedChannel = DataManager.getInstance().getVideoServer().selectedChannel;
								}
								else{
									videoServer.selectedChannel = 1;
								}
								DataManager.getInstance().setVideoServer(videoServer);
								DataManager.getInstance().getProductInfo().setOldDevice(true);
								
								setDeviceInfo(temp);
							}
							else{
								this.device.setOldDevice(true);
								setDeviceInfo();
							}
							return true;
				        }
				    	else if(temp.contains("CAM5321")
				    		|| temp.contains("CAM5322")
				    		|| temp.contains("CAM6510")
				    		|| temp.contains("CAM6520")
				    		|| temp.contains("CAM6610")
				    		|| temp.contains("CAM6620")
				    		|| temp.contains("CAM6630")
				    		|| temp.contains("CAM7321")){
				    		
				    		mIsOldDevice = true;
				    		
				    		if(this.device == null){
							    ProductInfo info = new ProductInfo();
							    info.setProduct("Cam");
							    DataManager.getInstance().setProductInfo(info);							    
							    DataManager.getInstance().getProductInfo().setOldDevice(true);
							    
							    setDeviceInfo(temp);
				    		}
				    		else{
				    			// For a known device, clearing the channel marks it as a camera
				    			// rather than a channel of a video server.
				    			device.setChannel(null);
				    			this.device.setOldDevice(true);
				    			setDeviceInfo();
				    		}				 
				    		return true;
				    	}
				    	else{
				    		isTCD = temp.contains("TCD");
				    	}
				    }//Production ID	    
					else if(temp.startsWith("Firmware Version")){
					    // The suffix after the last dash decides the flag. For example,
					    // V3-Official-2505C-NB gives NB and sets it true, while a version with no
					    // dash compares the whole line.
					    index1 = temp.lastIndexOf("-");
					    
					    temp = temp.substring(index1+1);
					    
					    if(temp.equals("NB")){
					    	mIsNB = true;
					    }
					    else{
					    	mIsNB = false;
					    }
					    
					}// Firmware Version
				    else if(temp.startsWith("Unit Type")){
					    index1 = temp.indexOf("=");
					    
					    temp = temp.substring(index1+1).trim();
					    
					    //  Unit Type=2-channel ENR Device
					    if(temp.contains("ENR")){
					    	// ENR and ECD units make parse return false without setting a product.
					    	return false;
					    }
					    // Unit Type=1-channel ECD Device
					    else if(temp.contains("ECD")){
					    	return false;
					    }
					    else if(temp.equals("Quad Server")){
					    	if(this.device == null){
					    		ProductInfo info = new ProductInfo();
							    info.setProduct("Cam");
							    DataManager.getInstance().setProductInfo(info);
							    
					    	}
					    	else{
			    				device.setChannel(null);
			    			}
					    	// Breaking here skips the rest of the stream, so a Channel line after
					    	// Unit Type is ignored. The stream is still closed below.
					    	break;
					    }
					    else if(temp.equals("Video Server") && !isTCD){
					    	
					    	// Unlike the camera branches, the loop goes on so that a later Channel
					    	// line can set the channel count. When TCD was seen in Production ID,
					    	// the unit falls through to the camera branch instead.
					    	if(this.device == null){
					    		ProductInfo info = new ProductInfo();
					    		info.setProduct("VideoServer");
					    		DataManager.getInstance().setProductInfo(info);
					    	}				    	
					    
					    }
					    else{
					    	
					    	if(this.device == null){
					    		ProductInfo info = new ProductInfo();
							    info.setProduct("Cam");
							    DataManager.getInstance().setProductInfo(info);
							    
					    	}
					    	else{
			    				device.setChannel(null);
			    			}
					    	break;
					    }
					    
					}//Unit Type   
				    else if(temp.startsWith("Channel") && this.device == null){				    
				    	// Runs only when there is no known device. A line such as Channel=4 stores
				    	// a video server with 4 channels, and text that is not a number throws and
				    	// makes parse return false.
				    	index1 = temp.indexOf("=");
				    	
					    temp = temp.substring(index1+1).trim();	    	
					    
				    	videoServer.channels = Integer.valueOf(temp);
					    
						if(DataManager.getInstance().getVideoServer() != null){
							videoServer.selectedChannel = DataManager.getInstance().getVideoServer().selectedChannel;
						}
						else{
							videoServer.selectedChannel = 1;
						}
					
						DataManager.getInstance().setVideoServer(videoServer);
				    }//Channel
			    }
			    
			    // No Production ID line was read, so the input is not treated as device info.
			    if(videoServer.name == null){
			    	return false;
			    }
			    
			    inputStream.close();
					    
			    return true;
		    
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Creates and registers the stand-alone device under id "0", replacing any entry already
	 * stored under that key.
	 */
	private void setDeviceInfo(String name){
		
		device = new Device();
		device.setId("0");
		device.setName(name);
		setDeviceInfo();
		DataManager.getInstance().getDeviceConfig().put("0", device);
		
	}
	
	/**
	 * Applies the fixed defaults for old devices: no I/O or PTZ control, live view with PTZ, DO
	 * and audio allowed, no playback or manual recording, and a single stream starting on live
	 * view 1.
	 */
	private void setDeviceInfo(){
		
		device.setInput(0);
		device.setOutput(0);
		device.setPTZEnable(false);
		
		DevicePermission dp = new DevicePermission();
		dp.setLive(true);
		dp.setLiveManaulRecord(false);
		dp.setLivePTZ(true);
		dp.setLiveSendDO(true);
		dp.setPlayback(false);
		dp.setLiveSendAudio(true);
		
		device.setDevicePermission(dp);
		device.setDefaultLive("1");
		device.setStreamMode(Device.StreamMode.SINGLE);
		
	}
	
	/**
	 * @return true if the device is NB.
	 */
	public boolean isNB(){
		return mIsNB;
	}
	
	/**
	 * @return true if the device is old device.
	 */
	public boolean isOldDevice(){
		return mIsOldDevice;
	}
	
	/**
	 * @return true if the username and password are correct.
	 */
	public boolean ismIsLogin(){
		// Stays true unless an ERROR line was read before parse returned.
		return mIsLogin;
	}
}
