package acti.com.tvwall;

/**
 * The screen a send to the TV wall started from. A send started from an overview also closes
 * DetailView once it succeeds.
 */
public enum TvWallSettingPlace {
	OverView, DetailView, LiveView
}
