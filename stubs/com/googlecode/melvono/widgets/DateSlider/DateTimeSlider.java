package com.googlecode.melvono.widgets.DateSlider;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.salesforce.crm.R;

import java.util.Calendar;

/**
 * Stand-in for the DateSlider date-and-time dialog: the DateSlider dialog whose layout also holds
 * a TimePicker, so the chosen calendar carries the picked hour and minute too.
 */
public class DateTimeSlider extends DateSlider {

    private TimePicker timePicker;

    public DateTimeSlider(Context context, int layoutId, OnDateSetListener l, Calendar initialTime,
            Calendar minTime, Calendar maxTime, boolean allowClear) {
        super(context, layoutId, l, initialTime, minTime, maxTime, allowClear);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timePicker = (TimePicker) findViewById(R.id.date_slider_time);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(initialTime.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(initialTime.get(Calendar.MINUTE));
    }

    /**
     * Seconds are set to zero, as the picker has none.
     */
    @Override
    protected Calendar getPickedTime() {
        Calendar rv = super.getPickedTime();
        rv.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        rv.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        rv.set(Calendar.SECOND, 0);
        return rv;
    }
}
