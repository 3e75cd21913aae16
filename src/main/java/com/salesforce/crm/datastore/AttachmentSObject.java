package com.salesforce.crm.datastore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.salesforce.crm.R;

import java.util.List;

/**
 * Attachment SObjects associate files with other parent SObjects.
 */
public class AttachmentSObject extends SObject {
    /**
     * Content Uri of the file to attach.
     */
    private Uri body;
    /**
     * Set together with body by setAttachmentInfo; both stay null until a file is chosen.
     */
    private String mediaType;
    

    public AttachmentSObject(DatabaseManager db,
            String table, SCObject schema,
            List<SCField> cursorFields,
            TypedDataProvider sideloadData, boolean isLocalToDevice) throws NoSuchRowException {
        super(db, table, schema, cursorFields, sideloadData, isLocalToDevice);
    }

    public void setAttachmentInfo( Uri body, String mediaType) {
        this.body = body;
        this.mediaType = mediaType;
    }
    
    public Uri getBodyContent() {
        return this.body;
    }
    
    public String getMediaType() {
        return mediaType;
    }
    
    @Override
    public void initializeDefaults(SCForm form, Bundle initOptions) {
        super.initializeDefaults(form, initOptions);
        
        // Pick up a shared file stream, stashing its Uri and mime type
        // and using its last path segment as the Name.
        if( initOptions != null && initOptions.containsKey( Intent.EXTRA_STREAM)) {
            // Only a non-null EXTRA_STREAM Uri is taken. Otherwise body stays null and the create
            // check reports a missing file.
            Uri body = (Uri) initOptions.getParcelable( Intent.EXTRA_STREAM);
            if (body != null) {
                // ContentResolver.getType returns null when the provider knows no type for the
                // Uri.
                String mimeType = databases.getContext().getContentResolver().getType(body);
                if (mimeType == null) {
                    // Treat as a generic binary stream
                    mimeType = "application/octet-stream";
                }
                setAttachmentInfo(body, mimeType);
                String name = body.getLastPathSegment();
                // Name is left unset when the Uri has no path segments.
                if( name != null) {
                    setValueIfFieldExists( "Name", name);
                }
            }
        }
    }
    
    

    /**
     * Checks common with SObject plus the requirement that an attachment being created
     * has a chosen file.
     */
    @Override
    protected boolean checkRequiredness(List<ValidationError> errors,
            SCLayout.SCLayoutItem item, SCField field, boolean isCreate) {
        boolean hasErrors = super.checkRequiredness(errors, item, field, isCreate);
        
        // On create, a missing file is reported against the Name field.
        if( isCreate && !hasErrors && field != null && field.getName().equalsIgnoreCase( "Name")) {
            if( body == null) {
                errors.add( new ValidationError( databases.getContext().getString( R.string.file_required_error), item));
                hasErrors = true;
            }
        }
        return hasErrors;
    }
    
}
