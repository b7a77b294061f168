package acti.data.struct;

/**
 * The video server site logged in to: its name, how many channels it has and the channel chosen.
 */
public class VideoServer {
	public String name;
	public int channels;
	public int selectedChannel;
}
