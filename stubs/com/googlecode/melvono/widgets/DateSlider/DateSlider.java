package com.googlecode.melvono.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.salesforce.crm.R;

import java.util.Calendar;

/**
 * Stand-in for the DateSlider dialog widget: a Dialog showing the layout it is given, with a
 * DatePicker, a Set button that hands the chosen date to the listener and a Clear button, shown
 * only when clearing is allowed, that hands it null.
 */
public class DateSlider extends Dialog {

    /**
     * selectedDate is null when the user cleared the value.
     */
    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final int layoutId;
    private final OnDateSetListener onDateSetListener;
    protected final Calendar initialTime;
    private final Calendar minTime, maxTime;
    private final boolean allowClear;
    private DatePicker datePicker;

    /**
     * A null minTime or maxTime leaves that end open. The initial calendar is copied, never
     * changed.
     */
    public DateSlider(Context context, int layoutId, OnDateSetListener l, Calendar initialTime,
            Calendar minTime, Calendar maxTime, boolean allowClear) {
        super(context);
        this.layoutId = layoutId;
        this.onDateSetListener = l;
        this.initialTime = (Calendar) initialTime.clone();
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.allowClear = allowClear;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        datePicker = (DatePicker) findViewById(R.id.date_slider_date);
        datePicker.updateDate(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH),
                initialTime.get(Calendar.DAY_OF_MONTH));

        Button set = (Button) findViewById(R.id.date_slider_set);
        set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDateSetListener.onDateSet(DateSlider.this, withinLimits(getPickedTime()));
                dismiss();
            }
        });

        Button clear = (Button) findViewById(R.id.date_slider_clear);
        clear.setVisibility(allowClear ? View.VISIBLE : View.GONE);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDateSetListener.onDateSet(DateSlider.this, null);
                dismiss();
            }
        });
    }

    /**
     * The initial calendar with the picked date.
     */
    protected Calendar getPickedTime() {
        Calendar rv = (Calendar) initialTime.clone();
        rv.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return rv;
    }

    private Calendar withinLimits(Calendar rv) {
        if (minTime != null && rv.before(minTime)) {
            rv.setTimeInMillis(minTime.getTimeInMillis());
        }
        if (maxTime != null && rv.after(maxTime)) {
            rv.setTimeInMillis(maxTime.getTimeInMillis());
        }
        return rv;
    }
}
