package com.googlecode.melvono.widgets.DateSlider;

import android.content.Context;

import com.salesforce.crm.R;

import java.util.Calendar;

/**
 * A dialog that prompts the user for a date and time using the full
 * date-time slider layout
 */
public class FullDateTimeSlider extends DateTimeSlider {
    
    /**
     * Passes null min and max calendars, so range limits are left to the superclass.
     */
    public FullDateTimeSlider(Context context, OnDateSetListener callBack, Calendar calendar, boolean allowClear) {
        this(context, callBack, calendar, null, null, allowClear);
    }

    public FullDateTimeSlider(Context context, OnDateSetListener callBack, Calendar calendar, Calendar minCalendar, Calendar maxCalendar, boolean allowClear) {
        super(context, R.layout.date_slider_full_datetimeslider, callBack, calendar, minCalendar, maxCalendar, allowClear);
    }
}
