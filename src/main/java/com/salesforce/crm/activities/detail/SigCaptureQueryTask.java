package com.salesforce.crm.activities.detail;

import android.os.AsyncTask;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.db.QueryHelper;

/**
 * Looks up the ID of the signature attachment of a parent record in the local database
 * and reports it to the listener.
 */
class SigCaptureQueryTask extends AsyncTask<String/*parentId*/, Void, String/*attId*/> {
    private final DatabaseManager mgr;
    private final CompletionListener listener;

    SigCaptureQueryTask(DatabaseManager mgr, CompletionListener l) {
        assert mgr != null;
        this.mgr = mgr;
        this.listener = l;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is read. execute() needs at least one, or this throws
        // ArrayIndexOutOfBoundsException.
        String parentId = params[0];
        // Matches on both parent and SIG_CAP_FILENAME, so other attachments of the parent are
        // ignored.
        return QueryHelper.stringQuery(mgr.getDataDb(), null,
                "select Id from SFAttachment where parentId=? and name=?", parentId,
                SigCaptureEntryFragment.SIG_CAP_FILENAME);
    }

    @Override
    protected void onPostExecute(String attId) {
        // The listener is optional. onPostExecute runs on the main thread.
        if (listener != null) {
            listener.onSigCaptureQueryResult(attId);
        }
    }

    interface CompletionListener {
        void onSigCaptureQueryResult(String attachmentId);
    }
}
