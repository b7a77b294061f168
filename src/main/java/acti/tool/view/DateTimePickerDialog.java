package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.OnDateTimeChangedListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time picker with seconds. OK reports the choice as "yyyy/MM/dd" and "HH:mm:ss" in the
 * local time zone through OnDateTimeChangedListener.onFinalDateTime.
 */
public class DateTimePickerDialog {

	private AlertDialog alertDialog;
	private DatePicker datePicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;
	private OnDateTimeChangedListener listener;

	public DateTimePickerDialog(Context context) {
		Context mContext = new ContextThemeWrapper(context, R.style.BasePickerDialogTheme);

		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		datePicker = new DatePicker(mContext);
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);
		Calendar min = Calendar.getInstance();
		min.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
		Calendar max = Calendar.getInstance();
		max.set(2099, Calendar.DECEMBER, 31, 23, 59, 59);
		datePicker.setMinDate(min.getTimeInMillis());
		datePicker.setMaxDate(max.getTimeInMillis());
		content.addView(datePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout timeFrame = new LinearLayout(mContext);
		timeFrame.setOrientation(LinearLayout.HORIZONTAL);
		timeFrame.setGravity(Gravity.CENTER);
		hourPicker = createPicker(mContext, 23);
		minutePicker = createPicker(mContext, 59);
		secondPicker = createPicker(mContext, 59);
		timeFrame.addView(hourPicker);
		timeFrame.addView(createSeparator(mContext));
		timeFrame.addView(minutePicker);
		timeFrame.addView(createSeparator(mContext));
		timeFrame.addView(secondPicker);
		content.addView(timeFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(content);
		builder.setPositiveButton(R.string.okStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				datePicker.clearFocus();
				hourPicker.clearFocus();
				minutePicker.clearFocus();
				secondPicker.clearFocus();
				if (listener != null) {
					String date = String.format(Locale.US, "%04d/%02d/%02d", datePicker.getYear(),
							datePicker.getMonth() + 1, datePicker.getDayOfMonth());
					String time = String.format(Locale.US, "%02d:%02d:%02d", hourPicker.getValue(),
							minutePicker.getValue(), secondPicker.getValue());
					listener.onFinalDateTime(date, time);
				}
			}
		});
		builder.setNegativeButton(R.string.cancelStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	private NumberPicker createPicker(Context context, int maxValue) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(maxValue);
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		});
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	private TextView createSeparator(Context context) {
		TextView separator = new TextView(context);
		separator.setText(":");
		separator.setPadding(8, 0, 8, 0);
		return separator;
	}

	public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the picker at the given time in milliseconds.
	 */
	public void show(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		secondPicker.setValue(calendar.get(Calendar.SECOND));
		alertDialog.show();
	}

	public boolean isShowing() {
		return alertDialog.isShowing();
	}

	public void dismiss() {
		alertDialog.dismiss();
	}
}
