package acti.tool.listener;

public interface OnSlideableToolBarChangedListener {
	void onStartScroll();
}
