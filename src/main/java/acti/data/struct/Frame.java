package acti.data.struct;

/**
 * One audio or video frame to send or to write: type code, bytes and used length, chunk index,
 * frame rate, rotation code, and whether it is a special (configuration or key) frame.
 */
public class Frame {
	public int type;
	public byte[] data;
	public int length;
	public int index;
	public byte frameRate;
	public byte videoRotation;
	public boolean isSpecialFrame;
}
