package acti.tool.listener;

public interface OnIVSChangedListener {
	void onIVSChanged(byte[] data, int msgType);
}
