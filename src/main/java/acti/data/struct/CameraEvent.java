/*
 * Adds a camera event's raw string fields to Event: id, code, active state, port, stream, sender,
 * plate number, and unit, confidence and temperature values.
 */
package acti.data.struct;

public class CameraEvent extends Event {
	public String id;
	public String code;
	public String active;
	public String port;
	public String streamId;
	public String sender;
	public String licensePlateNumber;

	public String Identification_SN;
	public String Bias;
	public String DaylightBias;
	public String unit;
	public String confidence;
	public String temperature;
}
