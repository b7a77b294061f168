package acti.tool.listener;

public interface NotificationBannerListener {
	void onNotificationBannerClick();
}
