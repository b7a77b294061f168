package acti.tool.listener;

public interface OnItemClickListener {
	/**
	 * sender is the clicked object, and position is its adapter position.
	 */
	public void onItemClickListener(Object sender, int position);
}
