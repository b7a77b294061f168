package acti.tool.listener;

public interface NotificationSendedListener {
	void onNotifySuccess();

	void onNotifyFail();

	void onAlarmSuccess();

	void onAlarmFail();
}
