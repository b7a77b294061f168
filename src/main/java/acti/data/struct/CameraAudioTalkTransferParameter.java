/*
 * Groups the RTSP and control ports, login, timeout, play file name and status listener settings
 * that one camera audio talk transfer needs.
 */
package acti.data.struct;

import acti.tool.listener.TransferStatusListener;

public class CameraAudioTalkTransferParameter {

	public int isSSL;
	public String ip;
	public String rtspPort;
	public String connectTimeOut;
	public String account;
	public String password;
	
	public String controlPort;
	public String playFileName;
	public TransferStatusListener transferStatusListener;
}
