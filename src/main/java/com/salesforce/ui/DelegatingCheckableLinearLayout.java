/*
 * Lets a linear layout act as Checkable, for example as a list row, by forwarding isChecked,
 * setChecked and toggle to the first child that implements Checkable.
 */
package com.salesforce.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that delegates its Checkable interface to the first Checkable child
 */
public class DelegatingCheckableLinearLayout extends LinearLayout implements Checkable {
    private Checkable delegate;

    public DelegatingCheckableLinearLayout(Context context) {
        super(context);
    }

    public DelegatingCheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looked up on first use and cached; later changes to the children are not seen. If no child
     * is Checkable the result is null, the search repeats on each call, and the forwarding methods
     * throw NullPointerException.
     */
    private Checkable getDelegate() {
        if (this.delegate == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (c instanceof Checkable) {
                    this.delegate = (Checkable)c;
                    break;
                }
            }
        }
        return this.delegate;
    }

    @Override
    public boolean isChecked() {
        return getDelegate().isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        getDelegate().setChecked(checked);
    }

    @Override
    public void toggle() {
        getDelegate().toggle();
    }

}
