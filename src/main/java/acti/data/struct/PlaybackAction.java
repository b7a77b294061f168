package acti.data.struct;

/**
 * Codes of the playback commands. They travel as ints to PlaybackUILockListener.LockUI and as
 * their String form in OnHttpGetListener.onFinished.
 */
public class PlaybackAction {
	public static final int Playback_None = 0;
	public static final int Playback_SetCurrentTime = 1;
	public static final int Playback_Play = 2;
	public static final int Playback_Pause = 3;
	public static final int Playback_GoToPreviousNext = 4;
	public static final int Playback_Set_PlayRate = 5;
}
