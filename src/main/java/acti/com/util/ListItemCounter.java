package acti.com.util;

/**
 * Tells a paged list how many rows fit on one page.
 */
public class ListItemCounter {

	public interface ListItemCounterListener {
		void receiveCount(int number);
	}
}
