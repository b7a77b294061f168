package acti.data.struct;

/**
 * A network DIO event: io is "input" or "output", port the port number, code 101 (on) or 102
 * (off), or 4/5 for network recovery/loss.
 */
public class NetworkDIOEvent extends Event {
	public String io;
	public String port;
	public String code;
}
