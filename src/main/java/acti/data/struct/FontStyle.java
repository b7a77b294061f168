package acti.data.struct;

/**
 * On-screen text style of an extended device or POS event overlay: rows shown, how long a line
 * stays (seconds), text colour and size, and where the text sits.
 */
public class FontStyle {
	public enum FontPosition {
		Top_Left,
		Top,
		Top_Right,
		Bottom_Left,
		Bottom,
		Bottom_Right,
	}

	public byte DisplayRow;
	public short DisplayDwellTime;
	public int FontColor;
	public short FontSize;
	public FontPosition Position;
}
