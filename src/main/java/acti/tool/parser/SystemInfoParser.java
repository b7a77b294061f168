/*
 * Reads a device's plain-text system information, one key = value line at a time, and applies it
 * to a Device held by DataManager. A null id targets the local entry "0", created if absent, while
 * a non-null id must already name a device. Raw strings are collected first, then permissions,
 * stream mode, PTZ, I/O counts and audio are set on the device, and any exception makes parse
 * return false.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Device.StreamMode;
import acti.data.struct.DevicePermission;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemInfoParser {

	/**
	 * Target device key; null selects the local device "0" and also allows renaming it from the
	 * product ID.
	 */
	private	String	id;
	
	public	SystemInfoParser(String id){
		this.id = id;
	}
	
	public	boolean	parse(InputStream in){
		try {
			ActiLog.getInstance().log("Start SystemInfoParser");
			BufferedReader br  = new BufferedReader(new InputStreamReader(in));
			String		tmp;
			// These defaults apply when a key is missing: PTZ off and single-stream mode; the
			// empty DI, DO and motions strings fail to parse later, which makes parse return
			// false.
			String		productionID = "", DI = "", DO = "", motions = "", PTZ_Enable = "0", STREAMING_MODE = "Single Stream", max_video_streams = "";
			int			dioType = 0;
			boolean		supportAudioOut = true;
			while((tmp=br.readLine())!=null){
				if(tmp.startsWith("Production ID")){
					productionID = tmp.substring(tmp.indexOf("=")+1).trim();
				}else if(tmp.startsWith("DIO Type")){
					dioType = Integer.valueOf(tmp.substring(tmp.indexOf("=")+1).trim());
				}else if(tmp.startsWith("DI")){
					DI = tmp.substring(tmp.indexOf("=")+1).trim();
				}else if(tmp.startsWith("DO")){
					DO = tmp.substring(tmp.indexOf("=")+1).trim();
				}else if(tmp.startsWith("Motions")){
					motions = tmp.substring(tmp.indexOf("=")+1).trim();
					// None is stored as 0 so the later parseInt succeeds.
					if(motions.equals("None")){
						motions = "0";
					}
				}else if(tmp.startsWith("PT_ENABLE")){
					PTZ_Enable = tmp.substring(tmp.indexOf("=")+1).trim();
				}else if(tmp.startsWith("Unit Type") && tmp.contains("PTZ")){
					PTZ_Enable = "1";
				}else if(tmp.startsWith("ZOOM_CAP") && tmp.contains("OPTICAL")){
					PTZ_Enable = "1";
				}else if(tmp.startsWith("STREAMING MODE") && (tmp.substring(0, tmp.indexOf("=")).trim().equals("STREAMING MODE"))){
					STREAMING_MODE = tmp.substring(tmp.indexOf("=")+1).trim();
				}else if(tmp.startsWith("MAX_VIDEO_STREAMS")){
					max_video_streams = tmp.substring(tmp.indexOf("=")+1).trim();
				}else if(tmp.startsWith("OEM_MODEL_NAME")){
					// Takes the text between the first and last single quote, e.g. OEM_MODEL_NAME
					// = 'ABC' gives ABC, and a non-empty name replaces the product ID.
					String name = tmp.substring(tmp.indexOf("'")+1, tmp.lastIndexOf("'")).trim();
					if(!name.equals("")){
						productionID = name;
					}
				}else if(tmp.startsWith("Audio =")){
					// Audio output is supported only for the value 2; with no Audio line the
					// default of true stands.
					if(tmp.substring(tmp.indexOf("=")+1).trim().equals("2")){
						supportAudioOut = true;
					}else{
						supportAudioOut = false;
					}
				}
			}
			
			Device	dev;
			if(id == null){
				// Locking the shared config map makes the check and insert of device 0 one step.
				synchronized (DataManager.getInstance().getDeviceConfig()) {
					if(!DataManager.getInstance().getDeviceConfig().containsKey("0")){
						dev = new Device();
						dev.setId("0");
						DataManager.getInstance().getDeviceConfig().put("0", dev);
					}else{
						dev	=	DataManager.getInstance().getDevice("0");
					}
				}
				DevicePermission dp = new DevicePermission();
				dp.setLive(true);
				dp.setLiveManaulRecord(false);
				dp.setLivePTZ(true);
				dp.setLiveSendDO(true);
				dp.setPlayback(false);
				dp.setLiveSendAudio(true);
				dev.setDevicePermission(dp);
			}else{
				dev	=	DataManager.getInstance().getDevice(id);
				
				// A fresh permission object keeps the existing live and playback flags and sets
				// the other rights as in the local case.
				DevicePermission dp = new DevicePermission();
				dp.setLive(dev.getDevicePermission().getLive());
				dp.setLiveManaulRecord(false);
				dp.setLivePTZ(true);
				dp.setLiveSendDO(true);
				dp.setPlayback(dev.getDevicePermission().getPlayback());
				dp.setLiveSendAudio(true);
				dev.setDevicePermission(dp);
			}
			
			// Matched by lower-cased substring in this order, so a value holding both quad and
			// dual ends up QUAD; triple with MAX_VIDEO_STREAMS 5 becomes FIVE.
			if(STREAMING_MODE.toLowerCase().contains("quad")){
				dev.setStreamMode(StreamMode.QUAD);
			}else if(STREAMING_MODE.toLowerCase().contains("dual")){
				dev.setStreamMode(StreamMode.DUAL);
			}else if(STREAMING_MODE.toLowerCase().contains("triple")){
				if(max_video_streams.equals("5")){
					dev.setStreamMode(StreamMode.FIVE);
				}else{
					dev.setStreamMode(StreamMode.TRIPLE);
				}
			}else if(STREAMING_MODE.toLowerCase().contains("6vga")){
				// VGA multi-view and fisheye modes force PTZ off and eptz forces it on, overriding
				// earlier PTZ lines.
				PTZ_Enable = "0";
				dev.setStreamMode(StreamMode._6VGA);
			}else if(STREAMING_MODE.toLowerCase().contains("4vga")){
				PTZ_Enable = "0";
				dev.setStreamMode(StreamMode._4VGA);
			}else if(STREAMING_MODE.toLowerCase().contains("4streams")){
				dev.setStreamMode(StreamMode._4STREAM);
			}else if(STREAMING_MODE.toLowerCase().contains("eptz")){
				PTZ_Enable = "1";
				// Here and in the two branches below, a stream count other than empty, 1, 2, 3 or
				// 5 leaves the stream mode unchanged.
				if(max_video_streams.equals("") || max_video_streams.equals("1")){
					dev.setStreamMode(StreamMode.SINGLE);
				}else if(max_video_streams.equals("2")){
					dev.setStreamMode(StreamMode.DUAL);
				}else if(max_video_streams.equals("3")){
					dev.setStreamMode(StreamMode.TRIPLE);
				}else if(max_video_streams.equals("5")){
					dev.setStreamMode(StreamMode.FIVE);
				}
			}else if(STREAMING_MODE.toLowerCase().contains("fisheye_view")){
				PTZ_Enable = "0";
				if(max_video_streams.equals("") || max_video_streams.equals("1")){
					dev.setStreamMode(StreamMode.SINGLE);
				}else if(max_video_streams.equals("2")){
					dev.setStreamMode(StreamMode.DUAL);
				}else if(max_video_streams.equals("3")){
					dev.setStreamMode(StreamMode.TRIPLE);
				}else if(max_video_streams.equals("5")){
					dev.setStreamMode(StreamMode.FIVE);
				}
			}else{
				if(max_video_streams.equals("") || max_video_streams.equals("1")){
					dev.setStreamMode(StreamMode.SINGLE);
				}else if(max_video_streams.equals("2")){
					dev.setStreamMode(StreamMode.DUAL);
				}else if(max_video_streams.equals("3")){
					dev.setStreamMode(StreamMode.TRIPLE);
				}else if(max_video_streams.equals("5")){
					dev.setStreamMode(StreamMode.FIVE);
				}
			}
			
			// A NumberFormatException here is caught below, so parse returns false after the
			// device is already partly updated.
			dev.setInput(Integer.valueOf(DI));
			dev.setOutput(Integer.valueOf(DO));
			dev.setMotions(Integer.parseInt(motions));
			// Only the local device takes the product ID as its name.
			if(id == null){
				dev.setName(productionID);
			}
			if(PTZ_Enable.equals("1")){
				dev.setPTZEnable(true);
			}else{
				dev.setPTZEnable(false);
			}
			dev.setDefaultLive("1");
			dev.setDIOType(dioType);
			dev.setSupportAudioOut(supportAudioOut);
			in.close();
			ActiLog.getInstance().log("End SystemInfoParser");
			return true;
		} catch (Exception e) {
			ActiLog.getInstance().log("SystemInfoParser Error");
			return false;
		}
	}
	
}
