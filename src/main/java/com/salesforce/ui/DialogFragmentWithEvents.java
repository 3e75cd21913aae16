/*
 * Adds listener hooks to a support DialogFragment: the cancel and dismiss callbacks run after the
 * base class handles the event and receive this fragment rather than the dialog. findFragment
 * looks up another fragment by container id and type.
 */
package com.salesforce.ui;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class DialogFragmentWithEvents extends DialogFragment {

    /**
     * One listener of each kind; setting a new one replaces the old, and null turns the callback
     * off.
     */
    private DialogOnDismissListener onDismissListener;
    private DialogOnCancelListener onCancelListener;

    public static interface DialogOnDismissListener {
        void onDismiss(DialogFragmentWithEvents dialog);
    }

    public static interface DialogOnCancelListener {
        void onCancel(DialogFragmentWithEvents dialog);
    }

    public void setOnDismissListener(DialogOnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogOnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.onCancelListener != null) {
            this.onCancelListener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(this);
        }
    }

    /**
     * Tries ids in the order given and returns the first fragment whose class is fragmentClz or a
     * subclass; returns null if none match or no ids are passed. The unchecked cast is guarded by
     * the isAssignableFrom test.
     */
    protected <T> T findFragment(Class<T> fragmentClz, int ...layoutIdsToLookAt) {
        T ret = null;
        FragmentManager fm = getFragmentManager();
        Fragment fragment;
        for (int id : layoutIdsToLookAt) {
            fragment = fm.findFragmentById(id);
            if (fragment != null && fragmentClz.isAssignableFrom(fragment.getClass())) {
                ret = (T) fragment;
                break;
            }
        }
        return ret;
    }
}
