package acti.tool.listener;

public interface BlueLineClickListener {
	void onBlueLineClick(long time);
}
