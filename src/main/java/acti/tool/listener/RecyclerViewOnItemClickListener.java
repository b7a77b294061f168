/*
 * Callback for a clicked item, passed as an Object with its position.
 */
package acti.tool.listener;

public interface RecyclerViewOnItemClickListener {
	public void onItemClickListener(Object sender, int position);
}
