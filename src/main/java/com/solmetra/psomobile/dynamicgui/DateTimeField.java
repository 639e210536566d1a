/*
 * Date-and-time form field shown as a DatePicker plus a TimePicker. It holds the moment both as
 * separate year, month, day, hour and minute fields and as value, a string in dateFormat. Picker
 * callbacks write the fields, and refreshValue formats them and hands the text to updateValue.
 * updateValue parses the text back into the fields before storing it and firing events. Because
 * the format has no seconds, everything is kept to the minute.
 */
package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solmetra.psomobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeField extends FormField implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * A 12-hour pattern with an AM/PM marker in the US locale: hour 14, minute 5 formats as "02:05
     * PM". It is shared by all instances.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);

    private int day;
    /**
     * Zero-based, as in Calendar and DatePicker, so January is 0.
     */
    private int month;
    private int year;
    private int hour;
    private int minute;

    public DateTimeField(Context context, FormAdapter form, String name, Date d) {
        super(context, form, name);

        setDate(d);
        refreshValue();
    }

    private void setDate(Date d) {
        if (d == null) {
            // A null date falls back to the current time.
            d = new Date();
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }

    private void refreshValue() {
        Date d = new GregorianCalendar(year, month, day, hour, minute).getTime();
        updateValue(dateFormat.format(d));
    }

    @Override
    public View createView(int position, int viewType, ViewGroup parent) {
        // The inflater is cloned with a Holo theme wrapper so the pickers in this layout get Holo
        // styling.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo);
        LayoutInflater localInflater = getInflater().cloneInContext(wrapper);
        ViewGroup v = (ViewGroup) localInflater.inflate(R.layout.dyn_datetimeicker, parent, false);

        DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker);

        // init sets the date and this listener together. The time picker gets its values before
        // its listener is attached, so filling it does not call back.
        datePicker.init(year, month, day, this);
        timePicker.setIs24HourView(false);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(this);

        return v;
    }

    @Override
    public void updateValue(String newValue) {
        try {
            // Text that does not parse leaves the fields and value unchanged and fires no events.
            setDate(dateFormat.parse(newValue));
            super.updateValue(newValue);
        } catch (ParseException e) {
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        refreshValue();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        refreshValue();
    }

    @Override
    public int compareTo(FormField field) {
        if (!(field instanceof DateTimeField)) {
            throw new IllegalArgumentException();
        }
        DateTimeField dtField = (DateTimeField) field;
        // Both sides are rebuilt to the minute in the default time zone before comparing.
        Date d1 = new GregorianCalendar(year, month, day, hour, minute).getTime();
        Date d2 = new GregorianCalendar(dtField.year, dtField.month, dtField.day, dtField.hour, dtField.minute).getTime();
        return d1.compareTo(d2);
    }

    public Date getDate() {
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    @Override
    public int getViewType() {
        // Shares view type 1 with EditTextField.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return this;
    }

}
