package com.salesforce.crm.activities.webview;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.salesforce.crm.R;

/** A simple indeterminate progress dialog to indicate that a download is going on
 *  in the background. Note that this progress dialog is cancellable.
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
    
    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
    	cancelListener = l;
    }
    
    @Override
	public void onCancel(DialogInterface dialog) {
    	if (cancelListener != null) {
    		cancelListener.onCancel(dialog);
    	}
	}
}
