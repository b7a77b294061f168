/*
 * Groups the connection, login, device id and status listener settings that one audio talk
 * transfer over an HTTP port needs.
 */
package acti.data.struct;

import acti.tool.listener.TransferStatusListener;

public class AudioTalkTransferParameter {
	public int isSSL;
	public String ip;
	public String httpPort;
	public String connectTimeOut;
	public String account;
	public String password;
	public String deviceId;
	public TransferStatusListener listener;
}
