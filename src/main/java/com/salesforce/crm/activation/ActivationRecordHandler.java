/*
 * Handles server replies for the RegisterUser and ActivateUser tables and turns them into
 * ActivationStatus changes. A successful, complete RegisterUser reply stores the OAuth details and
 * max string length and advances the status one step. ActivateUser moves to DataDownloadInProgress
 * while in progress and to Activated when complete, switching byte-count broadcasts on and then
 * off. A failed, complete reply either retries registration against a redirect server or sets
 * Unauthenticated with an error bundle. processRecord returns true only for the replies it
 * consumed.
 */
package com.salesforce.crm.activation;

import android.content.Context;
import android.os.Bundle;

import com.salesforce.crm.udas.BaseTableHandler;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.StatusCode;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;

import java.util.logging.Logger;

public class ActivationRecordHandler extends BaseTableHandler {

    private static final Logger logger = AXMLog.getLogger(ActivationRecordHandler.class);

    private final ActivationStatus status;
    private final Context ctx;

    public ActivationRecordHandler(Context ctx) {
        this.ctx = ctx;

        // cache a reference to our singleton
        this.status = ActivationStatus.getInstance(ctx);
    }

    @Override
    protected boolean canHandleTable(Table table) {
        final String tableName = table.getName();
        return tableName.equals("RegisterUser") || tableName.equals("ActivateUser");
    }

    @Override
    protected boolean processRecord(MessageDispatcher messageDispatcher, Table table, Record record)  {
        final String tableName = table.getName();
        StatusCode statusCode = record.getStatusCode();
        // Both the result flag and the status code decide the branch: success with COMPLETE or
        // IN_PROGRESS, and failure only with COMPLETE.
        boolean success = record.isResultCodeSuccess();

        if (success) {
            logger.info("success response for " + tableName + ":" + record.getId());
        } else {
            logger.info("error response for " + tableName + " : " + record);
        }

        if (success) {
            if (statusCode == StatusCode.COMPLETE) {
                // RegisterUser reply - store the oauth information for later
                if (tableName.equals("RegisterUser")) {
                    String oauth = record.get("token");
                    String secret = record.get("secret");
                    String serverUrl = record.get("login");
                    String operationUrl = record.get("page");
                    status.setOAuthInfo(oauth, secret, serverUrl, operationUrl);

                    // save client maxstr length to shared preferences
                    String maxstr = record.get("maxstr");
                    status.setMaxStrLength(maxstr);
                    // Move to next stage
                    status.setStatus(status.getStatus().next());
                    return true;

                // ActivateUser reply - activation complete
                } else if (tableName.equals("ActivateUser")) {
                    status.setStatus(IActivationStatus.Status.Activated);
                    // Byte-count broadcasts are switched off once ActivateUser completes; they are
                    // also switched off on any failed complete reply below.
                    TransportService.DISABLE_BYTE_COUNT_BROADCASTS.sendServiceRequest(this.ctx);
                    return true;
                }
            } else if (statusCode == StatusCode.IN_PROGRESS) {
                // download started
                if (tableName.equals("ActivateUser")) {
                    // Switched on only while ActivateUser reports IN_PROGRESS, together with the
                    // move to DataDownloadInProgress.
                    TransportService.ENABLE_BYTE_COUNT_BROADCASTS.sendServiceRequest(this.ctx);
                    status.setStatus(IActivationStatus.Status.DataDownloadInProgress);
                    return true;
                }
            }
        } else { // result == false
            if (statusCode == StatusCode.COMPLETE) {
               if (record.getResultCode() == Record.RESULT_CODE_REDIRECT) {
                   // Do a redirect
                   String redirectServer = record.get("redirect");
                   // Resends registration with the stored username and password plus the redirect
                   // server; the status is left unchanged, so the progress screen stays up.
                   TransportService.REGISTER_USER.sendServiceRequest(this.ctx, status.getUsername(), status.getPassword(), redirectServer);
               } else { // Failed: show an error
                   // The keys match those ActivationActivity reads from the status-change intent:
                   // "3" holds the result code, "4" the server message, and PREFIXACTIVATION_ERROR
                   // is true only for ActivateUser failures.
                   Bundle data = new Bundle();
                   data.putInt("3", record.getResultCode());
                   data.putString("4", record.getErrorMessage());
                   data.putBoolean("PREFIXACTIVATION_ERROR", tableName.equals("ActivateUser"));
                   TransportService.DISABLE_BYTE_COUNT_BROADCASTS.sendServiceRequest(this.ctx);
                   status.setStatus(IActivationStatus.Status.Unauthenticated, data);
               }
               return true;
            }
        }
        // Reached for an IN_PROGRESS RegisterUser reply, a successful reply with any other status
        // code, or a failure that is not COMPLETE; the status is left untouched.
        return false;
    }
}
