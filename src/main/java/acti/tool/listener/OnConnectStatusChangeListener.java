/*
 * Callback reporting a connection's new status as one of five ConnectStatus values.
 */
package acti.tool.listener;

public interface OnConnectStatusChangeListener {
	public static enum ConnectStatus {
		Success,VideoLoss,Disconnection,No_Content,Occupy
	}
	public void onConnectStatusChange(ConnectStatus status);
}
