package com.salesforce.crm.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result. Starting delivers the kept result at once and loads
 * again when the content changed or nothing is kept yet. Results that are replaced, cancelled or
 * dropped on reset are handed to close(D).
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {
    private D data;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D result) {
        if (isReset()) {
            // A result arriving after reset is never shown.
            close(result);
            return;
        }
        D old = data;
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        if (old != null && old != result) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D result) {
        super.onCanceled(result);
        close(result);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (data != null) {
            close(data);
            data = null;
        }
    }

    /**
     * Releases a result that is no longer delivered. Does nothing by default.
     */
    protected void close(D result) {
    }
}
