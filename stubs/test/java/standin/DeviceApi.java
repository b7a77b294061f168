package standin;

import java.io.IOException;

/**
 * The API of one kind of device. {@link StandInServer} authenticates a request, logs it and hands
 * it to each API registered for the device's kind in turn, until one answers (returns true).
 * <p>
 * To add a device kind's API: write a class implementing this interface in package
 * {@code standin}, and add one line to the static block of {@link StandInServer}, e.g.
 * {@code register(new CameraCgi(), "Cam", "VideoServer");}. An API reads the world through
 * {@code dev} (its lines, cameras, events, recordings) and keeps what requests change in the
 * device's state fields ({@link World.Device#outputs}, {@link World.Device#commands},
 * {@link World.Device#state}, ...).
 */
public interface DeviceApi {

	/**
	 * Answers the request through res and returns true, or returns false to leave it to the next
	 * API of the kind (the last one gives 404). req.account is the authenticated account, or null
	 * for an open request.
	 */
	boolean handle(Req req, Res res, World.Device dev) throws IOException;

	/** True for a request that needs no account (it is then handled without authentication). */
	default boolean open(Req req, World.Device dev) {
		return false;
	}

	/**
	 * Writes the body of a refused login (status 401 or 400) in the form this API's clients read,
	 * and returns true; false leaves the default text body {@code ErrorCode=<code>}.
	 */
	default boolean refuse(Req req, Res res, World.Device dev, Auth.Failure failure) throws IOException {
		return false;
	}
}
