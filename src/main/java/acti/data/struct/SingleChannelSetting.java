package acti.data.struct;

import java.util.HashMap;

/**
 * Per-page settings of the detail view: the display mode and the stream chosen for each element,
 * keyed by element id.
 */
public class SingleChannelSetting {
	private HashMap<String, DisplayMode> displayModeList = new HashMap<String, DisplayMode>();
	private HashMap<String, String> streamIdList = new HashMap<String, String>();

	public void setDisplayModeList(HashMap<String, DisplayMode> displayModeList) {
		this.displayModeList = displayModeList;
	}

	public HashMap<String, DisplayMode> getDisplayModeList() {
		return displayModeList;
	}

	public void setStreamIdList(HashMap<String, String> streamIdList) {
		this.streamIdList = streamIdList;
	}

	public HashMap<String, String> getStreamIdList() {
		return streamIdList;
	}
}
