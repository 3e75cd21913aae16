package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.salesforce.crm.datastore.AttachmentSObject;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.UiIntent;

import java.io.File;

/**
 * Signature capture that saves to an attachment.
 */
public class SigCaptureCreateAttachementFragment extends SigCaptureEntryFragment {

    // Construction parameters:
    /** The ID of the record that the created attachment will be added to. */
    private static final String EXTRA_PARENT_ID = "parent_id";
    /** The ID of an existing image attachment which will be deleted on save. (optional) */
    private static final String EXTRA_EXISTING_ATT_ID = "attachment_id";

    /**
     * Make a UiIntent for starting this fragment in a SigCaptureActivity.
     *
     * @param ctx the Context to use for the Intent
     * @param parentId the ID of the parent object
     * @param existingAttachmentId the ID of an existing attachment to delete on save (or NULL)
     */
    static UiIntent makeIntent(Context ctx, String parentId, String existingAttachmentId) {
        Bundle b = new Bundle();
        b.putString(EXTRA_PARENT_ID, parentId);
        // A null ID is stored as is, and performSave then skips the delete.
        b.putString(EXTRA_EXISTING_ATT_ID, existingAttachmentId);
        // Set SAVE_TO_ATTACHMENT flag so we are using the correct activity wrapper:
        b.putBoolean(SigCaptureActivity.ARG_SAVE_TO_ATTACHMENT, true);

        return new UiIntent(new Intent(ctx, SigCaptureActivity.class),
                SigCaptureCreateAttachementFragment.class, b);
    }

    /**
     * Creates the signature attachment on the parent record and deletes the replaced
     * attachment, if any.
     */
    @Override
    protected Intent performSave(File sig) throws Exception {
        // A schema without an Attachment type throws here, before anything is written. save()
        // reports it and cancels.
        SCObject sct =
            transport.getDatabaseManager().getSchemaFactory().getSCObjectNamedOrThrow("Attachment");
        AttachmentSObject a = (AttachmentSObject)SObject.makeNewSObject(
                transport.getDatabaseManager(), sct);
        // SigCaptureQueryTask finds the signature by this name, so the name must stay in step with
        // that query.
        a.setValueIfFieldExists("Name", SigCaptureEntryFragment.SIG_CAP_FILENAME);
        a.setValueIfFieldExists("ParentId", getArguments().getString(EXTRA_PARENT_ID));
        a.setAttachmentInfo(Uri.fromFile(sig), JPEG_MEDIA_TYPE);

        // Write to the remote object:
        transport.getEditFacade().createSObject(a, a.getChanges(), null);

        // An existing attachment ID will indicate we need to remove an existing sig:
        String oldAttId = getArguments().getString(EXTRA_EXISTING_ATT_ID);
        // The delete runs only after the create has succeeded. If the create throws, the old
        // signature stays in place.
        if (oldAttId != null) {
            transport.getEditFacade().deleteSObject(SObject.makeSObject(
                    transport.getDatabaseManager(), oldAttId));
        }

        // No result data is returned on success:
        return null;
    }

}
