/*
 * Date slider dialog that hands the alternative slider layout to DateSlider and passes the
 * callback, start date, optional bounds and clear option through unchanged.
 */
package com.googlecode.melvono.widgets.DateSlider;

import android.content.Context;

import com.salesforce.crm.R;

import java.util.Calendar;

/**
 * A dialog that prompts the user for a date using the alternative date
 * slider layout
 */
public class AlternativeDateSlider extends DateSlider {
    public AlternativeDateSlider(Context context, OnDateSetListener callBack,
            Calendar calendar, boolean allowClear) {
        // Shorter form that passes null for both the minimum and the maximum date.
        this(context, callBack, calendar, null, null, allowClear);
    }
    
    public AlternativeDateSlider(Context context, OnDateSetListener callBack,
            Calendar calendar, Calendar minCalendar, Calendar maxCalendar,
            boolean allowClear) {
        super(context, R.layout.date_slider_altdateslider, callBack, calendar,
                minCalendar, maxCalendar, allowClear);
    }
}
