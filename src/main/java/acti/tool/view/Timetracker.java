package acti.tool.view;

import acti.com.util.JUtil;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo.ServerType;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zendeza.connection.IPlayback;

/**
 * The playback timeline: a TimeContainer between two arrows. An arrow shows when the blue line
 * (the search result time in the activity's "blueLineTime" extra) lies off screen on its side;
 * tapping it moves playback to that time.
 */
public class Timetracker extends RelativeLayout {

	private static final int BLUE_LINE_COLOR = Color.rgb(0x1e, 0x90, 0xff);

	private TimeContainer timeContainer;
	private ArrowView leftArrow;
	private ArrowView rightArrow;

	public Timetracker(Context context, AttributeSet attrs) {
		super(context, attrs);
		int height = JUtil.dip2px(context, 60);

		timeContainer = new TimeContainer(context, null);
		addView(timeContainer, new LayoutParams(LayoutParams.MATCH_PARENT, height));

		int arrowWidth = JUtil.dip2px(context, 20);
		leftArrow = new ArrowView(context, true);
		LayoutParams leftParams = new LayoutParams(arrowWidth, height);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(leftArrow, leftParams);

		rightArrow = new ArrowView(context, false);
		LayoutParams rightParams = new LayoutParams(arrowWidth, height);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(rightArrow, rightParams);

		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);

		OnClickListener arrowClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				long blueLineTime = getBlueLineTime();
				if (blueLineTime != 0)
					timeContainer.onBlueLineClick(blueLineTime);
			}
		};
		leftArrow.setOnClickListener(arrowClick);
		rightArrow.setOnClickListener(arrowClick);
	}

	private long getBlueLineTime() {
		if (getContext() instanceof Activity)
			return ((Activity) getContext()).getIntent().getLongExtra("blueLineTime", 0);
		return 0;
	}

	public void setParameter(String account, String password, String ip, String port, String deviceId, Element element,
			String channel, ServerType serverType, DisplayMode displayMode) {
		timeContainer.setParameter(account, password, ip, port, deviceId, element, channel, serverType, displayMode,
				leftArrow, rightArrow);
	}

	public void setOnTimetrackerChangedListener(OnTimetrackerChangedListener listener) {
		timeContainer.setOnTimetrackerChangedListener(listener);
	}

	public void setScreenTime(long screenTime) {
		timeContainer.setScreenTime(screenTime);
	}

	public long getCurrentTime() {
		return timeContainer.getCurrentTime();
	}

	public void start(long startTime, String streamId) {
		timeContainer.start(startTime, streamId);
	}

	public void stop() {
		timeContainer.stop();
		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);
	}

	public void pause(boolean callBack) {
		timeContainer.pause(callBack);
	}

	public void play(boolean callBack) {
		timeContainer.play(callBack);
	}

	public void setPlaybackStream(IPlayback stream) {
		timeContainer.setPlaybackStream(stream);
	}

	public void setCurrentTime(long time, boolean modified) {
		timeContainer.setCurrentTime(time, modified);
	}

	public void setNearTime(long time) {
		timeContainer.setNearTime(time);
	}

	public boolean isScrolling() {
		return timeContainer.isScrolling();
	}

	public OnTimeChangedListener getTimeChangedListener() {
		return timeContainer;
	}

	public void clearStreamQueue() {
		timeContainer.clearStreamQueue();
	}

	public long getCurrentFrameTime() {
		return timeContainer.getCurrentFrameTime();
	}

	public void setEnableFilter(boolean[] isEventEnable) {
		timeContainer.setEnableFilter(isEventEnable);
	}

	/**
	 * A blue triangle pointing left or right.
	 */
	private static class ArrowView extends View {
		private final boolean pointsLeft;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();

		ArrowView(Context context, boolean pointsLeft) {
			super(context);
			this.pointsLeft = pointsLeft;
			paint.setColor(BLUE_LINE_COLOR);
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float w = getWidth();
			float h = getHeight();
			float half = Math.min(w, h / 2) * 0.8f;
			float cy = h / 2;
			path.reset();
			if (pointsLeft) {
				path.moveTo(w * 0.15f, cy);
				path.lineTo(w * 0.15f + half, cy - half);
				path.lineTo(w * 0.15f + half, cy + half);
			} else {
				path.moveTo(w * 0.85f, cy);
				path.lineTo(w * 0.85f - half, cy - half);
				path.lineTo(w * 0.85f - half, cy + half);
			}
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
