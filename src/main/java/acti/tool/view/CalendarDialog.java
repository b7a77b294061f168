/*
 * Shows a two-page picker in one dialog, first a date and then a 24-hour time, and hands the
 * chosen moment to a CalendarPickerListener. The date and time listeners both write into the
 * single selectDate Calendar and refresh the dialog title from it. The buttonStstus field decides
 * whether a button press moves to the time page or finishes. The constructor's call order matters:
 * the dialog and the inflated content must exist before initDailogStyle sets the title, the window
 * size and the content view.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.OnClickOnceListener;
import acti.com.util.UIAdjuster;
import acti.tool.listener.CalendarPickerListener;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CalendarView.OnDateChangeListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarDialog implements OnKeyListener{
	/**
	 * Two-step state of the single button: Next while the date page is visible, OK while the time
	 * page is visible.
	 */
	private enum ButtonStstus{
		Next,
		OK,
	}
	
	private Context ctx;
	private android.app.Dialog dialog;
	private LayoutParams params = new LayoutParams();
	private View content;
	private MyCalendarView calendar;
	private TimePicker time;
	private Button button;
	private ButtonStstus buttonStstus = ButtonStstus.Next;
	private CalendarPickerListener listener;
	
	/**
	 * Starts at the current moment and is never reset by show, so a reopened dialog keeps earlier
	 * picks; the listener receives this same object, not a copy.
	 */
	private Calendar selectDate = Calendar.getInstance();
	
	public CalendarDialog(Context ctx,CalendarPickerListener listener){
		this.ctx = ctx;
		this.listener = listener;
		initDailog();
		initView();
		setUpListener();
		initDailogStyle();
	}
	
	private void initView(){
		content = LayoutInflater.from(ctx).inflate(R.layout.calendar_picker_content, null);
		calendar = (MyCalendarView) content.findViewById(R.id.calendar);
		time = (TimePicker) content.findViewById(R.id.time);
		button = (Button) content.findViewById(R.id.button);
		
		time.setIs24HourView(true);
		button.setText("Next");
	}
	
	private void setUpListener(){
		calendar.setOnDateChangeListener(dateChangeListener);
		time.setOnTimeChangedListener(onTimeChangedListener);
		button.setOnClickListener(clicklistener);
	}
	
	private void initDailog(){
		if(dialog == null)
			dialog = new Dialog(ctx);
	}
	
	private void initDailogStyle(){
		dialog.setTitle(calendarToString(selectDate));
		params.copyFrom(dialog.getWindow().getAttributes());
		// The width is the screen width less 40 dp; if 40 dp converts to 120 px on a 1080 px
		// screen, the window is 960 px wide.
		params.width = UIAdjuster.getDeviceWidth(ctx)-(int)UIAdjuster.computeDIPtoPixel(ctx, 40);
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(params);
		dialog.setContentView(content);
	}
	
	public String calendarToString(Calendar date){
		// A new formatter is built on each call; minutes appear in the title but seconds do not.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.format(date.getTime());
	}
	
	public void show(){
		// Each show returns to the date page, so a dialog closed on the time page starts over at
		// the date.
		buttonStstus = ButtonStstus.Next;
		button.setText("Next");
		calendar.setVisibility(View.VISIBLE);
		time.setVisibility(View.GONE);
		dialog.show();
	}
	
	public void dismiss(){
		if(dialog != null)
			dialog.dismiss();
	}
	
	private OnTimeChangedListener onTimeChangedListener = new OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			selectDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			selectDate.set(Calendar.MINUTE, minute);
			// Seconds are zeroed so the delivered time falls on a whole minute; milliseconds keep
			// the value they had when selectDate was created.
			selectDate.set(Calendar.SECOND, 0);
			dialog.setTitle(calendarToString(selectDate));
		}
	};
	
	private OnDateChangeListener dateChangeListener = new OnDateChangeListener() {
		@Override
		public void onSelectedDayChange(CalendarView view, int year,int month, int dayOfMonth) {
			selectDate.set(Calendar.YEAR,year);
			// CalendarView reports a zero-based month, as Calendar.MONTH expects, so it is stored
			// unchanged.
			selectDate.set(Calendar.MONTH,month);
			selectDate.set(Calendar.DAY_OF_MONTH,dayOfMonth);
			dialog.setTitle(calendarToString(selectDate));
		}
	};
	
	// First press switches from the date page to the time page, second press delivers the result
	private OnClickOnceListener clicklistener = new OnClickOnceListener() {
		@Override
		protected boolean handleClick(View v) {
			if(v.getId() == R.id.button){
				switch (buttonStstus) {
				case Next:
					button.setText("OK");
					calendar.setVisibility(View.GONE);
					time.setVisibility(View.VISIBLE);
					buttonStstus = ButtonStstus.OK;
					break;
				case OK:
					// The dialog closes before the callback runs, and the state goes back to Next
					// for the next use.
					dismiss();
					listener.finishSelectDate(selectDate);
					buttonStstus = ButtonStstus.Next;
					break;
				}
			}
			return true;
		}
	};

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		dismiss();
		return false;
	}
}
