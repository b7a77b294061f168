package acti.tool.listener;

public interface OnHttpGetListener {
	void onFinished(String command, boolean isSuccess);
}
