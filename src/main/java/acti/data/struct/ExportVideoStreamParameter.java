/*
 * Mutable bundle with connection details, stream identifiers, a UTC time range and a progress
 * listener, used for one video export; it has no behavior.
 */
package acti.data.struct;

import acti.tool.listener.ExportFileProgressListener;

public class ExportVideoStreamParameter {
	public ExportFileProgressListener exportFileProgressListener;
	public String ip;
	public String httpPort;
	public String rtspPort;
	public String account;
	public String password;
	public String deviceId;
	public String sourceId;
	public String connectTimeOut;
	public String identify;
	public String identify_OldCommand;
	public int Cell_Count;
	public String uri;
	public long startUTC;
	public long endUTC;
}
