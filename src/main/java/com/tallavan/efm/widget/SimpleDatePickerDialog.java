/*
 * Builds an alert dialog with a DatePicker above a TimePicker in one vertical layout, with the
 * time part hidden unless requested. The constructor fills both pickers through updateDate, which
 * can be called again to reset them. Only the Set button reaches onClick, which reads both pickers
 * and hands their values to the listener registered with setOnDateSetListener.
 */
package com.tallavan.efm.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * A date picker with a time picker below it that shows only when the time is asked for. Set hands
 * the picked date and time to the listener.
 */
public class SimpleDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int minute);
	}

	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private OnDateSetListener listener;

	public SimpleDatePickerDialog(Context context, int year, int monthOfYear, int dayOfMonth,
			int hour, int minute, boolean useTime) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		datePicker.setCalendarViewShown(false);
		timePicker = new TimePicker(context);
		layout.addView(datePicker);
		layout.addView(timePicker);
		setView(layout);
		setMessage("");
		setButton(BUTTON_POSITIVE, "Set", this);
		// A null click listener makes Cancel only dismiss the dialog, without a call to the date
		// listener.
		setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
		updateDate(year, monthOfYear, dayOfMonth, hour, minute, useTime);
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		this.listener = listener;
	}

	public void updateDate(int year, int monthOfYear, int dayOfMonth, int hour, int minute, boolean useTime) {
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
		// The time picker keeps these values even while hidden, so onClick still reports an hour
		// and minute when the time is not shown.
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		timePicker.setVisibility(useTime ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// Clearing focus commits any value still being typed into a picker field before it is
			// read.
			datePicker.clearFocus();
			timePicker.clearFocus();
			// monthOfYear is zero-based, as DatePicker reports it, so March arrives as 2.
			listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
					timePicker.getHour(), timePicker.getMinute());
		}
	}
}
