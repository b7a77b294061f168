/*
 * Plain record of one search-result event with UTC start and stop times.
 */
package acti.data.struct;

public class Event {
	public int table;
	public int rowIndex;
	public String Time;
	public long TimeInUTC;
	public long StopInUTC = 0;
	public String deviceId;
	public String itemId;
}
