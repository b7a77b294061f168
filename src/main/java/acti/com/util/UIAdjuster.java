package acti.com.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Window, keyboard and touch-state helpers shared by the screens.
 */
public class UIAdjuster {

	private static final int MAX_SNAPSHOT_WIDTH = 1280;
	private static final int MAX_SNAPSHOT_HEIGHT = 720;
	private static final int[] DEFAULT_SNAPSHOT_SIZE = { 320, 240 };

	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void closeScreenOn(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void hideStatusBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Hides the soft keyboard of the view that has the focus in the activity.
	 */
	public static void closeKeyBoard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		closeKeyBoard(activity, focus);
	}

	/**
	 * Hides the soft keyboard opened for the given view.
	 */
	public static void closeKeyBoard(Activity activity, View view) {
		if (activity == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void restartInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.restartInput(view);
		}
	}

	public static void enableViewClick(View view, View.OnClickListener listener) {
		view.setEnabled(true);
		view.setOnClickListener(listener);
	}

	public static void disableViewClick(View view) {
		view.setOnClickListener(null);
		view.setClickable(false);
		view.setEnabled(false);
	}

	/**
	 * Enables or disables a view and its touch handling, e.g. while a click is being handled.
	 */
	public static void adjustViewStatus(View view, boolean enable) {
		if (view == null) {
			return;
		}
		view.setEnabled(enable);
	}

	/**
	 * Enables or disables a list container and every view inside it.
	 */
	public static void adjustListStatus(View view, boolean enable) {
		if (view == null) {
			return;
		}
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				adjustListStatus(group.getChildAt(i), enable);
			}
		}
	}

	public static float computeDIPtoPixel(Context context, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	public static int getDeviceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	/**
	 * The snapshot size to ask a server for a view of width x height pixels: the view's size, scaled
	 * down with its aspect ratio to at most 1280x720 and made even. {width, height}; a view not
	 * measured yet (a side of 0) gets 320x240.
	 */
	public static int[] getResolution(int width, int height) {
		if (width <= 0 || height <= 0) {
			return DEFAULT_SNAPSHOT_SIZE.clone();
		}
		double scale = Math.min(1.0, Math.min((double) MAX_SNAPSHOT_WIDTH / width,
				(double) MAX_SNAPSHOT_HEIGHT / height));
		int w = Math.max(2, ((int) (width * scale)) & ~1);
		int h = Math.max(2, ((int) (height * scale)) & ~1);
		return new int[] { w, h };
	}
}
