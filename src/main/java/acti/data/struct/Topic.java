package acti.data.struct;

import java.util.HashMap;

/**
 * A notification topic of the server. listenerList holds the uids of the users that listen to
 * it (uid to uid), or is null when none were listed.
 */
public class Topic extends Element {
	public HashMap<String, String> listenerList;

	public Topic() {
		structType = StructType.Topic;
	}
}
