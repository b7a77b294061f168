package acti.tool.listener;

import acti.data.struct.NotificationMessage;

public interface NotificationSnapshotListener {
	/**
	 * Passes raw snapshot bytes together with the notification's DB index and the originating notification.
	 */
	public void onSnapshotDataReceived(byte[] imageData, String notifyDBIndex, NotificationMessage message);
}
