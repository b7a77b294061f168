package acti.tool.listener;

public interface OnMotionChangedListener {
	void onMotionChanged(byte[] data);

	void onPIRChanged(byte[] data);
}
