/*
 * Extends a table layout so drawable selectors can style it by two flags: when checked it adds
 * state_checked to its drawable state, and only when not checked does the new flag add
 * state_active.
 */
package com.salesforce.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TableLayout;

/**
 * A TableLayout with a checked state and a "new" state reflected in its drawable state.
 */
public class CheckableTableLayout extends TableLayout implements Checkable {

    private static final int[] CheckedStateSet = { android.R.attr.state_checked };
    private static final int[] NewStateSet = { android.R.attr.state_active };
    private boolean mChecked = false;
    private boolean mNew = false;

    public CheckableTableLayout(Context context) {
        super(context);
    }

    public CheckableTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    public boolean isNew() {
        return mNew;
    }
    
    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Refreshing rebuilds the drawable state through onCreateDrawableState, so the background
        // reflects the new checked value at once.
        refreshDrawableState();
    }
    
    public void setNew(boolean value) {
        // No refresh happens here; the new flag shows only at the next drawable-state refresh,
        // e.g. a later setChecked call.
        mNew = value;
    }

    @Override
    public void toggle() {
        // Unlike setChecked, this does not refresh the drawable state.
        mChecked = !mChecked;
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one of the two state sets, each a single
        // entry, is merged below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {     
            mergeDrawableStates(drawableState, CheckedStateSet);
        } else if (isNew()) {
            mergeDrawableStates(drawableState, NewStateSet);
        }
        return drawableState;
    }

}
