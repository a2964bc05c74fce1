/*
 * Shows a spinner-style date dialog and hands the chosen date back to the fragment that opened it.
 * onCreateDialog requires a target fragment that implements DatePickerListener. It seeds the
 * picker from optional "date" and "dateFormat" arguments, or from a fixed default, and stores the
 * listener. onDateSet then turns the picked day into a midnight Date for that listener, so it
 * depends on onCreateDialog having run first.
 */
package com.meldetec.ecg.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	public static String DATE_PICKER_FRAGMENT_TAG = "date_picker_fragment_tag";
	
	private DatePickerListener listener;

	public static interface DatePickerListener {
		public void onDatePickerListenerDateSet(DatePicker datePicker, Date date);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Fragment targetFragment = getTargetFragment();
		// Failing here stops the dialog from appearing without anywhere to deliver the chosen
		// date.
		if (targetFragment == null) {
			throw new IllegalArgumentException ("TargetFragment must be set");
		}
		
		try {
			listener = (DatePickerListener) targetFragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(targetFragment.toString()
					+ " must implement DatePickerFragment.DatePickerListener");
		}

		Calendar cal = Calendar.getInstance();
		
		// Default date shown when no date is passed in
		int fakeTodayMonth = Calendar.JANUARY;
		int fakeTodayYear = 1980;
		int fakeTodayDay = 1;
		cal.set (fakeTodayYear, fakeTodayMonth, fakeTodayDay);
		
		Bundle args = getArguments();
		if (args != null) {
			String dateString = args.getString("date");
			String dateFormatString = args.getString("dateFormat");
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					dateFormatString);
			// A date string that does not fit the given pattern leaves the default date in place.
			try {
				Date date = dateFormat.parse(dateString);
				cal.setTime(date);
			} catch (ParseException ex) {
				Log.e("Cardiona", "DatePickerFragment failed to parse input date so will use default.");
			}
		}
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
		// Hides the calendar widget so that only the year, month and day spinners are shown.
		datePickerDialog.getDatePicker().setCalendarViewShown(false);
		return datePickerDialog;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Hour, minute, second and millisecond are zeroed, so two picks of the same day give equal
		// Date values.
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();
		listener.onDatePickerListenerDateSet(datePicker, date);
	}
}
