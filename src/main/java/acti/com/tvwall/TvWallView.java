package acti.com.tvwall;

import acti.tool.listener.TvWallViewListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Draws a TV wall for choosing where to send video. In screen layout mode it draws every screen
 * of the wall at its place (setScreenCell with the screens); otherwise it draws one screen filling
 * the view (setScreenCell with that screen). Each screen shows the windows of its layout.
 * <p>
 * A single tap reports the window under the finger, numbered from 1 within its screen, with the
 * screen's mapper; FocusType.Entire highlights the whole screen while pressed, EachCell only the
 * window. Pinch, drag and double tap zoom between 1x and 2x through TvWallZoomHandler.
 */
public class TvWallView extends View {

	public enum FocusType {
		Entire, EachCell
	}

	/** Size of the drawing before the zoom matrix maps it into the view. */
	private static final int CONTENT_WIDTH = 1600;
	private static final float SCREEN_ASPECT = 16f / 9f;

	private final TvWallZoomHandler zoomHandler;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint wallPaint = new Paint();
	private final Paint screenPaint = new Paint();
	private final Paint focusPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private FocusType focusType = FocusType.Entire;
	private TvWallViewListener listener;
	private boolean isScreenLayout = false;
	private TvWallMapper[] screens = new TvWallMapper[0];
	private int contentWidth = CONTENT_WIDTH;
	private int contentHeight = (int) (CONTENT_WIDTH / SCREEN_ASPECT);
	private boolean drawing = true;

	private int focusScreen = -1;
	private int focusCell = -1;

	private float downX, downY;
	private boolean tapCandidate;
	private long lastTapTime = 0;
	private float lastTapX, lastTapY;
	private Runnable pendingClick;

	public TvWallView(Context context) {
		this(context, null);
	}

	public TvWallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvWallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		zoomHandler = new TvWallZoomHandler(context);
		zoomHandler.init();

		wallPaint.setColor(Color.rgb(32, 32, 32));
		screenPaint.setColor(Color.rgb(70, 70, 70));
		focusPaint.setColor(Color.rgb(0, 122, 204));
		linePaint.setColor(Color.rgb(200, 200, 200));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setFocusType(FocusType focusType) {
		this.focusType = focusType;
	}

	public void setTvWallViewListener(TvWallViewListener listener) {
		this.listener = listener;
	}

	public void setIsScreenLayout(boolean isScreenLayout) {
		this.isScreenLayout = isScreenLayout;
		updateContentSize();
	}

	public void setScreenCell(TvWallMapper screen) {
		setScreenCell(screen == null ? new TvWallMapper[0] : new TvWallMapper[]{screen});
	}

	public void setScreenCell(TvWallMapper[] screens) {
		this.screens = screens == null ? new TvWallMapper[0] : screens;
		resetTouchTimeStamp();
		drawing = true;
		updateContentSize();
		remeasure();
	}

	public TvWallZoomHandler getZoomHandler() {
		return zoomHandler;
	}

	/**
	 * Restores a zoom saved from getZoomHandler(); a status taken before the view was ever laid
	 * out is ignored.
	 */
	public void setZoomStatus(float saveScale, float[] viewSize, float[] drawPoint) {
		if (saveScale < 1 || viewSize == null || viewSize.length < 2 || viewSize[0] <= 0 || viewSize[1] <= 0
				|| drawPoint == null || drawPoint.length < 2) {
			return;
		}
		zoomHandler.setZoomStatus(saveScale, viewSize, drawPoint);
		remeasure();
	}

	/**
	 * Forgets the last tap, so the next tap is a single tap and not the second half of a double
	 * tap, and drops a tap still waiting to be reported.
	 */
	public void resetTouchTimeStamp() {
		lastTapTime = 0;
		if (pendingClick != null) {
			handler.removeCallbacks(pendingClick);
			pendingClick = null;
		}
		focusScreen = -1;
		focusCell = -1;
		invalidate();
	}

	/**
	 * Stops drawing and reporting taps until the view is laid out again or given new screens.
	 */
	public void stopDraw() {
		drawing = false;
		resetTouchTimeStamp();
	}

	private void updateContentSize() {
		float aspect = SCREEN_ASPECT;
		if (isScreenLayout && screens.length > 0) {
			TvWallMapper first = screens[0];
			float widthFraction = first.right - first.left;
			float heightFraction = first.bottom - first.top;
			if (widthFraction > 0 && heightFraction > 0) {
				aspect = SCREEN_ASPECT * heightFraction / widthFraction;
			}
		}
		contentWidth = CONTENT_WIDTH;
		contentHeight = Math.max(1, (int) (CONTENT_WIDTH / aspect));
	}

	private void remeasure() {
		if (getWidth() > 0 && getHeight() > 0) {
			zoomHandler.init();
			zoomHandler.initMeasure(contentWidth, contentHeight, getWidth(), getHeight());
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		drawing = true;
		remeasure();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		resetTouchTimeStamp();
	}

	/**
	 * Place of a screen in content coordinates.
	 */
	private RectF getScreenRect(TvWallMapper screen) {
		if (!isScreenLayout) {
			return new RectF(0, 0, contentWidth, contentHeight);
		}
		return new RectF(screen.left * contentWidth, screen.top * contentHeight,
				screen.right * contentWidth, screen.bottom * contentHeight);
	}

	private RectF getCellRect(RectF screenRect, RectF cell) {
		return new RectF(screenRect.left + cell.left * screenRect.width(),
				screenRect.top + cell.top * screenRect.height(),
				screenRect.left + cell.right * screenRect.width(),
				screenRect.top + cell.bottom * screenRect.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = zoomHandler.getScaleMatrix();
		if (!drawing || matrix == null || screens.length == 0) {
			return;
		}
		canvas.save();
		canvas.concat(matrix);
		canvas.drawRect(0, 0, contentWidth, contentHeight, wallPaint);
		float gap = contentWidth / 200f;
		for (int s = 0; s < screens.length; s++) {
			TvWallMapper screen = screens[s];
			if (screen == null) {
				continue;
			}
			RectF screenRect = getScreenRect(screen);
			screenRect.inset(gap, gap);
			boolean screenFocused = focusScreen == s && focusType == FocusType.Entire;
			canvas.drawRect(screenRect, screenFocused ? focusPaint : screenPaint);

			RectF[] cells = screen.getCells();
			for (int c = 0; c < cells.length; c++) {
				RectF cellRect = getCellRect(screenRect, cells[c]);
				if (focusScreen == s && focusCell == c && focusType == FocusType.EachCell) {
					canvas.drawRect(cellRect, focusPaint);
				}
				canvas.drawRect(cellRect, linePaint);
				if (!isScreenLayout) {
					textPaint.setTextSize(Math.min(cellRect.height(), cellRect.width()) / 4);
					canvas.drawText(String.valueOf(c + 1), cellRect.centerX(),
							cellRect.centerY() + textPaint.getTextSize() / 3, textPaint);
				}
			}

			String label = getLabel(screen);
			if (label != null && isScreenLayout) {
				textPaint.setTextSize(Math.max(12, Math.min(screenRect.height(), screenRect.width()) / 6));
				canvas.drawText(label, screenRect.centerX(), screenRect.centerY() + textPaint.getTextSize() / 3, textPaint);
			}
		}
		canvas.restore();
	}

	private String getLabel(TvWallMapper screen) {
		if (screen.screenName != null && screen.screenName.length() > 0) {
			return screen.screenName;
		}
		if (screen.screenNumber > 0) {
			return String.valueOf(screen.screenNumber);
		}
		return null;
	}

	/**
	 * Finds the screen and window under a point of the view: {screen, window}, or null.
	 */
	private int[] findCell(float x, float y) {
		Matrix matrix = zoomHandler.getScaleMatrix();
		if (matrix == null) {
			return null;
		}
		Matrix inverse = new Matrix();
		if (!matrix.invert(inverse)) {
			return null;
		}
		float[] point = new float[]{x, y};
		inverse.mapPoints(point);
		for (int s = 0; s < screens.length; s++) {
			TvWallMapper screen = screens[s];
			if (screen == null) {
				continue;
			}
			RectF screenRect = getScreenRect(screen);
			if (!screenRect.contains(point[0], point[1])) {
				continue;
			}
			RectF[] cells = screen.getCells();
			for (int c = 0; c < cells.length; c++) {
				if (getCellRect(screenRect, cells[c]).contains(point[0], point[1])) {
					return new int[]{s, c};
				}
			}
			return new int[]{s, 0};
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!drawing) {
			return true;
		}
		zoomHandler.detect(event);
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				tapCandidate = true;
				int[] cell = findCell(downX, downY);
				focusScreen = cell == null ? -1 : cell[0];
				focusCell = cell == null ? -1 : cell[1];
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
				tapCandidate = false;
				focusScreen = -1;
				focusCell = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
					tapCandidate = false;
					focusScreen = -1;
					focusCell = -1;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (tapCandidate) {
					onTap(event);
				} else {
					focusScreen = -1;
					focusCell = -1;
				}
				tapCandidate = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				tapCandidate = false;
				focusScreen = -1;
				focusCell = -1;
				break;
		}
		invalidate();
		return true;
	}

	private void onTap(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		long now = event.getEventTime();
		int doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
		if (lastTapTime > 0 && now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
				&& Math.abs(x - lastTapX) <= doubleTapSlop && Math.abs(y - lastTapY) <= doubleTapSlop) {
			if (pendingClick != null) {
				handler.removeCallbacks(pendingClick);
				pendingClick = null;
			}
			lastTapTime = 0;
			focusScreen = -1;
			focusCell = -1;
			zoomHandler.onDoubleTap(event);
			return;
		}
		lastTapTime = now;
		lastTapX = x;
		lastTapY = y;
		final int[] cell = findCell(x, y);
		if (pendingClick != null) {
			handler.removeCallbacks(pendingClick);
		}
		pendingClick = new Runnable() {
			@Override
			public void run() {
				pendingClick = null;
				focusScreen = -1;
				focusCell = -1;
				invalidate();
				if (cell != null && listener != null && drawing) {
					listener.onClickCell(cell[1] + 1, screens[cell[0]]);
				}
			}
		};
		handler.postDelayed(pendingClick, ViewConfiguration.getDoubleTapTimeout());
	}
}
