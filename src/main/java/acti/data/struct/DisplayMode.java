package acti.data.struct;

/**
 * How a channel cell shows its element. Element parcels carry the ordinal, read back with
 * getStatus.
 */
public enum DisplayMode {
	Unknow,
	Camera,
	Event,
	Map;

	/**
	 * The constant with the given ordinal, or Unknow for an ordinal out of range.
	 */
	public static DisplayMode getStatus(int ordinal) {
		DisplayMode[] modes = values();
		if (ordinal < 0 || ordinal >= modes.length)
			return Unknow;
		return modes[ordinal];
	}
}
