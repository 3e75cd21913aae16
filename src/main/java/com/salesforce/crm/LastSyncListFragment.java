/*
 * List fragment base with helpers for subclasses: soft keyboard control through the activity's
 * input method service, forwarding title changes to a listening activity, and launching the
 * embedded barcode scanner for a result; an optional last-sync view is disconnected when the
 * fragment's view is destroyed.
 */
package com.salesforce.crm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.zxing.integration.android.BarcodeScanner;

/**
 * Base class that list fragments may extend to access utility methods
 * for keyboard visibility, title change notification, the "last sync" view
 * and starting the barcode scanner.
 */
public class LastSyncListFragment extends SherlockListFragment {

    /**
     * Optional
     */
    protected LastSyncedView lastSync;
    
    /**
     * Subclasses compare against this in onActivityResult and can hand the returned data to
     * BarcodeScanner.parseActivityResult.
     */
    protected static final int BARCODE_SCANNER_REQUEST_CODE = 0xC0DE;
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.lastSync != null) {
            this.lastSync.disconnect();
        }
    }


    protected void hideSoftKeyboard(final View v) {
        getInputMethodManager().hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showSoftKeyboard(final View v) {
        getInputMethodManager().showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    protected InputMethodManager getInputMethodManager() {
        // Needs an attached activity, since getActivity is null before attach and after detach.
        return (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected void setTitle(CharSequence title, Bitmap newIcon, int newIconResourceId) {
        // Silently dropped when the activity does not implement the listener; BaseActivity applies
        // it only for fragments outside the secondary pane.
        if (this.getActivity() instanceof TitleAndListViewFragment.OnTitleChangeListener) {
            ((TitleAndListViewFragment.OnTitleChangeListener)this.getActivity()).onTitleChanged(this, title, newIcon, newIconResourceId);
        }
    }
    
    protected void startBarcodeCapture() {
        Intent zxingIntent = BarcodeScanner.getIntent(getActivity());
        this.startActivityForResult(zxingIntent, BARCODE_SCANNER_REQUEST_CODE);
    }
}
