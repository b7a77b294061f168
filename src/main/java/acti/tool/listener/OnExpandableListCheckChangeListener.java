package acti.tool.listener;

public interface OnExpandableListCheckChangeListener {
	void OnCheckBoxChangeListener();

	void onGroupCheckCounterChangeListener(boolean isGroupCheck);
}
