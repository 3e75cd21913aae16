/*
 * Stops new-attachment editing with a message when the schema has no Attachment type or that type
 * is not creatable; otherwise normal setup proceeds.
 */
package com.salesforce.crm.activities.detail;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.udas.ITransportService;

public class AttachmentShareTargetFragment extends DetailNewFragment {
    @Override
    public void onTransportServiceAvailable(ITransportService service) {
        final DatabaseManager mgr = service.getDatabaseManager();
        final SCObject attachmentType = mgr.getSchemaFactory().getSCObjectNamed("Attachment");
        if (attachmentType == null || !attachmentType.hasFlag(SCObject.Flag.Creatable)) {
            setEmptyText(getString(R.string.attach_file_not_mobilized));
            return;
        }
        // Reached only after the check, so the early return skips all of the parent's setup.
        super.onTransportServiceAvailable(service);
    }
}
