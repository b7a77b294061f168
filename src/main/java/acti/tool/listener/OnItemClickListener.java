package acti.tool.listener;

public interface OnItemClickListener {
	/**
	 * sender is the clicked object, and requestCode lets one listener tell click sources apart.
	 */
	public void onItemClickListener(Object sender, int requestCode);
}
