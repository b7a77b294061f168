package acti.tool.listener;

public interface OnUploadProgressChangedListener {
	void OnUploadProgressChanged(int index, int total, long fileSize);
}
