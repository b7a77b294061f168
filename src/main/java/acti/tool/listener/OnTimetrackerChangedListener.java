package acti.tool.listener;

public interface OnTimetrackerChangedListener {
	void OnCurrentTimeChanged(long time);

	void onPlaybackStatusChanged(boolean isPlay);
}
