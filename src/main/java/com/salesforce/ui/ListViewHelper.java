package com.salesforce.ui;

import android.widget.ListView;

public class ListViewHelper {
    public static void smoothScrollToPosition(ListView lv, int pos) {
        int scrollToPos = pos;
        // When the target is outside the visible range, aim one row past it,
        // bounded by pos itself
        if (lv.getLastVisiblePosition() < pos && pos < lv.getCount() - 1) {
            scrollToPos++;
        }
        if (lv.getFirstVisiblePosition() > pos && pos > 0) {
            scrollToPos--;
        }
        // The second argument bounds the scroll, so pos stays on screen while scrolling toward the
        // neighbouring row.
        lv.smoothScrollToPosition(scrollToPos, pos);
    }
}
