package acti.tool.listener;

public interface OnSoundDetectedListener {
	void onSoundDetectedChanged(byte[] data);
}
