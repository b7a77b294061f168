package acti.data.struct;

/**
 * Playback choices kept across channels: the play-rate index into {"f", "0.5", "1.0", "2.0",
 * "4.0", "8.0"} (starts at 2, normal speed) and the timeline duration index into {5 min, 10 min,
 * 30 min, 1 h, 2 h, 4 h} (starts at 3, one hour).
 */
public class PlaybackParameter {
	private int playRateIndex = 2;
	private int durationIndex = 3;

	public void setPlayRateIndex(int playRateIndex) {
		this.playRateIndex = playRateIndex;
	}

	public int getPlayRateIndex() {
		return playRateIndex;
	}

	public void setDurationIndex(int durationIndex) {
		this.durationIndex = durationIndex;
	}

	public int getDurationIndex() {
		return durationIndex;
	}
}
