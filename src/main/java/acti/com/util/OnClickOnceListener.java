/*
 * Guards a view against repeated taps: each click disables the view, runs the subclass's
 * handleClick, and, when that returns true, re-enables the view 500 ms later through a delayed
 * Handler message. The clicked view is kept in a field that both onClick and the Handler read, so
 * the delayed message re-enables whichever view was clicked last.
 */
package acti.com.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;

public abstract class OnClickOnceListener implements View.OnClickListener {

	private Context act;
	private View eachView;

	public OnClickOnceListener() {
		this(null);
	}

	public OnClickOnceListener(Context act) {
		this.act = act;
	}

	@SuppressWarnings("deprecation")
	public void onClick(View view) {

		eachView = view;
		eachView.setEnabled(false);
		eachView.setClickable(false);

		if (act != null&&act instanceof Activity) {
			UIAdjuster.closeKeyBoard((Activity)act);
		}
		handleEvent(view);
	}

	private void handleEvent(View view) {
		// A false result leaves the view disabled, so the subclass must restore it itself.
		if (handleClick(view)) {
			buttonController.sendEmptyMessageDelayed(0, 500);
		}
	}

	private Handler buttonController = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Null only while no click has happened yet.
			if (eachView != null) {
				eachView.setEnabled(true);
				eachView.setClickable(true);
			}
		}
	};

	protected abstract boolean handleClick(View view);

	public void showClickAnimation(View view) {
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.2f);
		animation.setDuration(500);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	public void showClickAnimation() {
		if (eachView != null) {
			AlphaAnimation animation = new AlphaAnimation(0.5f, 1.2f);
			animation.setDuration(500);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			eachView.startAnimation(animation);
		}
	}
}
