package acti.tool.listener;

public interface OnPageChangedListener {
	void onPageSelected(boolean hasLeft, boolean hasRight);
}
