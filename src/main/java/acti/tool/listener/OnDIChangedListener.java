package acti.tool.listener;

public interface OnDIChangedListener {
	void onDIChanged(byte[] data);
}
