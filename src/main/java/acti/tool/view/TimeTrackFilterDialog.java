package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Filter of the timeline tracks. Indexes of the track array: 0 motion, 1 DI, 2 sound, 3 auto
 * track, 4 bookmark. The boxes change the array that getTimeTrackFilter returns.
 */
public class TimeTrackFilterDialog extends FilterDialog_new {
	private CheckBox[] trackChecks;

	public TimeTrackFilterDialog(Context context, View.OnClickListener listener) {
		super(context, listener);
		filterDialog.setParameters(context.getResources().getString(R.string.filter_time_track),
				R.layout.time_track_filter_dialog, listener, false);
		// A restored fragment already shows its content, so the views are bound at once.
		FragmentFilterDialog frag = (FragmentFilterDialog) ((Activity) context).getFragmentManager().findFragmentByTag(
				context.getResources().getString(R.string.filter_time_track));
		if (frag != null) {
			initView();
			isInit = true;
		}
	}

	@Override
	protected void initView() {
		View v = filterDialog.getV();
		trackChecks = new CheckBox[] {
				(CheckBox) v.findViewById(R.id.motion_check),
				(CheckBox) v.findViewById(R.id.di_check),
				(CheckBox) v.findViewById(R.id.sound_check),
				(CheckBox) v.findViewById(R.id.auto_track_check),
				(CheckBox) v.findViewById(R.id.bookmark_check) };
		itemList = (LinearLayout) v.findViewById(R.id.item_list);
		itemText = (TextView) v.findViewById(R.id.item_text);
		item_text_ll = (RelativeLayout) v.findViewById(R.id.item_text_ll);

		// The boxes ignore taps; their rows toggle them, so the box and the array change together.
		for (int i = 0; i < trackChecks.length; i++) {
			trackChecks[i].setClickable(false);
			View row = (View) trackChecks[i].getParent();
			row.setTag(i);
			row.setOnClickListener(this);
		}

		itemCheckedChangedListener = new ItemCheckedChangedListener();
	}

	@Override
	protected void updateFilter() {
		super.updateFilter();
		if (trackChecks == null)
			return;
		boolean[] tracks = getTimeTrackFilter();
		if (tracks == null)
			return;
		for (int i = 0; i < trackChecks.length && i < tracks.length; i++)
			trackChecks[i].setChecked(tracks[i]);
	}

	@Override
	public void onClick(View view) {
		if (!(view.getTag() instanceof Integer))
			return;
		int index = (Integer) view.getTag();
		boolean[] tracks = getTimeTrackFilter();
		if (tracks == null || index >= tracks.length)
			return;
		tracks[index] = !tracks[index];
		trackChecks[index].setChecked(tracks[index]);
	}
}
