package acti.tool.listener;

/**
 * Locks the playback controls while a playback command (a PlaybackAction code) is pending.
 */
public interface PlaybackUILockListener {
	void LockUI(int action);

	void UnLockUI();

	boolean getLockUIStatus();
}
