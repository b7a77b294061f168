package acti.data.struct;

import acti.tool.listener.OnDataReceivedListener;

/**
 * Plain holder of cloud RTMP stream settings.
 */
public class RTMPStreamParameter {
	public String connectTimeOut;
	public OnDataReceivedListener dataReceivedListener;
}
