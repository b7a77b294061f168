package acti.data.struct;

/**
 * Server-wide rights of the logged-in user, as the server's access values: 1 allows, 0 denies.
 */
public class ServerPermission {
	public int PermitLive = 0;
	public int PermitPlayback = 0;
	public int PermitBookmark = 0;
	public int PermitSendNotification = 0;
}
