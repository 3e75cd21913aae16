package com.salesforce.crm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A simple fragment that displays an indeterminate, cancelable progress dialog
 * while a WebView download is running, and forwards cancellation to an
 * optional listener.
 *
 */
public class WebViewFileDownloadProgressFragment extends DialogFragment {
    private DialogInterface.OnCancelListener cancelListener;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle(R.string.webview_download_title);
        pd.setMessage(getString(R.string.webview_download_msg));
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        setCancelable(true);
        return pd;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener!=null) {
            cancelListener.onCancel(dialog);
        }
    }
}
