package acti.tool.listener;

public interface RecordingInfoListener {
	void onRecordingLock();

	void onRecordingUnlock();

	void onError();

	void onSizeNotEnough();
}
