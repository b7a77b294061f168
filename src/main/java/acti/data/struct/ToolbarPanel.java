package acti.data.struct;

/**
 * Ids of the detail-view tool panels; a panel's id is its PanelId ordinal.
 */
public class ToolbarPanel {
	public enum PanelId {
		PresetPoint,
		PresetTour,
		Stream,
		PTZ,
		PlaybackSpeed,
		PTZSpeed,
		TimeTrackScale,
		DO,
		MapPreset,
	}
}
