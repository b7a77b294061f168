package acti.data.struct;

/**
 * Mode of a Google-map view cell; with Tracking the map follows its tracking target.
 */
public enum GoogleMapMode {
	Tracking,
}
