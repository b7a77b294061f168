package acti.tool.listener;

public interface GlobalMenuListListener {
	void onItemClick(int itemId);
}
