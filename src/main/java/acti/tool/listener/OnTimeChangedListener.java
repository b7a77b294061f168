package acti.tool.listener;

public interface OnTimeChangedListener {
	void onFrameTimeChanged(long time, boolean run);

	void onFrameTimeGreater();
}
