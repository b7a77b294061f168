package acti.tool.listener;

public interface OnDateTimeChangedListener {
	void onFinalDateTime(String date, String time);
}
