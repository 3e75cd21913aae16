/*
 * Opens the new-record editor for an Attachment, passing on any content shared with it through
 * ACTION_SEND.
 */
package com.salesforce.crm.activities.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class AttachmentShareTargetActivity extends DetailNewActivity {
    
    @Override
    protected Fragment makeInitialPrimaryFragment() {
        editFragment = new AttachmentShareTargetFragment();
        final Bundle args = new Bundle();
        args.putString("def_object_type", "Attachment");
        final String action = getIntent().getAction();
        // Only a SEND action carries a stream; other actions, or a SEND without one, leave
        // EXTRA_STREAM out of the arguments.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri content = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (content != null) {
                args.putParcelable(Intent.EXTRA_STREAM, content);
            }
        }
        editFragment.setArguments(args);
        return editFragment;
    }
}
