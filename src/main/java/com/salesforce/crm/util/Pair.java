package com.salesforce.crm.util;

/**
 * A pair of values, equal to another pair with equal first and second values.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
