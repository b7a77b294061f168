package acti.tool.listener;

import java.util.Calendar;

public interface CalendarPickerListener {
	void finishSelectDate(Calendar selectDate);
}
