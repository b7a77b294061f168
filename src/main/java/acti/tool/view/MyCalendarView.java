/*
 * A CalendarView that turns straight drags into year and month jumps. onInterceptTouchEvent hands
 * touch events to a GestureDetector unless a finger was lifted within the last 400 ms. The
 * listener's onScroll picks a direction and passes setDate a Calendar from one of four step
 * methods. Each step method rebuilds and replaces the shared field current, so steps build on each
 * other rather than on the date the user tapped.
 */
package acti.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyCalendarView extends CalendarView {
	private GestureDetector mGestureDetector;
	/**
	 * Wall-clock time in ms of the last ACTION_UP or ACTION_CANCEL; 0 means no lift yet, so
	 * gesture detection is active from the first touch.
	 */
	private long upTime = 0;
	/**
	 * Starting point for every step method; set once at construction and replaced by each step,
	 * with no link to the date selected by tapping.
	 */
	private Calendar current = Calendar.getInstance();

	/**
	 * 手勢監聽
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // The drag is measured from the down event e1 to the current event e2. A pull left of more
        // than 10 px with under 10 px of vertical wander goes a year forward, and a pull right
        // goes a year back. Returning true lets onInterceptTouchEvent claim the event stream.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // 向左手勢
            if (e1.getX() - e2.getX() > 10 && Math.abs(e1.getY() - e2.getY()) < 10) {
                setDate(afterYear().getTimeInMillis(), true, true);
                return true;
            }
            //向右手勢
            else if (e2.getX() - e1.getX() > 10 && Math.abs(e1.getY() - e2.getY()) < 10) {
                setDate(beforeYear().getTimeInMillis(), true, true);
                return true;
            }
            // 向上手勢
            else if ((distanceY >= 50) && (e1.getY() - e2.getY()) > 30 && Math.abs(e1.getX() - e2.getX()) < 10) {
                // The vertical cases also need distanceY, the movement since the previous scroll
                // callback, to be at least 50 px in that single step, plus over 30 px overall and
                // under 10 px sideways. Up goes a month forward and down goes a month back.
                setDate(aftereMonth().getTimeInMillis(), true, true);
                return true;
            }
            // 向下手勢
            else if ((distanceY <= -50) && (e2.getY() - e1.getY() > 30) && Math.abs(e1.getX() - e2.getX()) < 10) {
                setDate(beforeMonth().getTimeInMillis(), true, true);
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    };

	public MyCalendarView(Context context) {
		super(context);
		initView();
	}

	public MyCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		mGestureDetector = new GestureDetector(gestureListener);
		mGestureDetector.setIsLongpressEnabled(false);

		setDrawingCacheEnabled(false);
		setShowWeekNumber(false);
		// After 200 ms the view is first moved to one month ago and then to today, both animated,
		// so it ends centred on the current date.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MONTH, -1);
				setDate(calendar.getTimeInMillis(), true, true);
				setDate(Calendar.getInstance().getTimeInMillis(), true, true);
			}
		}, 200);
	}

	/**
	 * 放開手指後 400 毫秒內不做手勢判斷,其餘時間先交給手勢偵測
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// upTime is stamped before the time check below, so the lifting event itself never
				// reaches the detector. For the next 400 ms every event goes straight to
				// CalendarView.
				upTime = new Date().getTime();
				break;
		}
		// 距離上次放開超過 400 毫秒才交給手勢偵測
		if (new Date().getTime() - upTime > 400) {
			if (mGestureDetector.onTouchEvent(event)) {
				// 捕捉到手勢則攔截此事件
				return true;
			} else {
				// 不會攔截此MotionEvent,讓CalendarView 自己處理
				return super.onInterceptTouchEvent(event);
			}
		} else {
			// 不會攔截此MotionEvent,讓CalendarView 自己處理
			return super.onInterceptTouchEvent(event);
		}
	}

	/**
	 * 上個月
	 */
	public Calendar beforeMonth() {
		// Rebuilding from year, month and day drops the time of day. Calendar.add then clamps the
		// day, so March 31 minus one month gives the last day of February.
		current = new GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		current.add(Calendar.MONTH, -1);
		return current;
	}

	/**
	 * 下個月
	 */
	public Calendar aftereMonth() {
		current = new GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		current.add(Calendar.MONTH, 1);
		return current;
	}

	/**
	 * 上一年
	 */
	public Calendar beforeYear() {
		int year;
		// The year must stay above 0; stepping back from year 1 lands on 1970 instead.
		if ((current.get(Calendar.YEAR) - 1) > 0) {
			year = current.get(Calendar.YEAR) - 1;
		} else {
			year = 1970;
		}
		current = new GregorianCalendar(year, current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		return current;
	}

	/**
	 * 下一年
	 */
	public Calendar afterYear() {
		// Keeps day and month and adds a year. The lenient GregorianCalendar constructor rolls an
		// invalid day over, so February 29, 2024 becomes March 1, 2025; beforeYear behaves the
		// same way.
		current = new GregorianCalendar(current.get(Calendar.YEAR) + 1, current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));		return current;
	}
}
