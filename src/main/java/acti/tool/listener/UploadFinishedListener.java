package acti.tool.listener;

public interface UploadFinishedListener {
	void onUploadFinished(int which);
}
