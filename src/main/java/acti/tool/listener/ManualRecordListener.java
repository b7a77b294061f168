package acti.tool.listener;

public interface ManualRecordListener {
	void onReceivedManualRecordStatus(boolean isManualRecording);
}
