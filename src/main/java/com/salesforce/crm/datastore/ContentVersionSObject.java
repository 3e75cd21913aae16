/*
 * Adds a preview action to the ContentVersion detail menu. The item is always made visible but is
 * enabled only when a content viewer pattern is configured. Selecting it builds a web view intent
 * from that pattern with this record's id substituted in. Every other menu item is handled by
 * SObject.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.R;
import com.salesforce.crm.SSConfig;
import com.salesforce.crm.activities.webview.WebViewActivity;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.ui.UiIntent;

import java.util.List;

/**
 * Special-case logic for the ContentVersion SObject
 *
 */
public class ContentVersionSObject extends SObject {
    
    /**
     * Created on first use by getSSConfig and then reused for the life of this object.
     */
    private SSConfig ssconfig;

    public ContentVersionSObject(DatabaseManager dbMgrToUse,
            String primaryTable, SCObject schema,
            List<SCField> cursorFields,
            TypedDataProvider sideloadData, boolean isLocalToDevice) throws NoSuchRowException {
        super(dbMgrToUse, primaryTable, schema, cursorFields, sideloadData, isLocalToDevice);
    }
    
    private SSConfig getSSConfig() {
        if( ssconfig == null) {
            ssconfig = new SSConfig( databases.getContext(), databases);
        }
        return ssconfig;
    }
    
    
    /**
     * Shows the preview item, enabled only when a content viewer is configured.
     */
    @Override
    public void onPrepareViewDetailsMenu(Menu menu) {
        super.onPrepareViewDetailsMenu(menu);
        
        MenuItem preview = menu.findItem(R.id.menu_preview);
        if (preview != null) {
            preview.setVisible(true);
            preview.setEnabled(getSSConfig().getContentViewer() == null ? false : true);
            
        }
    }

    /**
     * Asks if targeted menuitem is the R.id.menu_preview item and sets up the related activity.
     */
    @Override    
    public Intent getIntentForSelectedMenuItem(Context ctx, ITransportService ts, MenuItem item) {
        Intent intent = null;
        if( item.getItemId() == R.id.menu_preview) {
            // This reads the pattern from the transport service's config, not from the cached
            // ssconfig. When the pattern is null, the method returns null for the preview item.
            String pattern = ts.getSSConfig().getContentViewer();
            if( pattern != null) {
                // String.replace substitutes every occurrence of the placeholder. For example,
                // "/view/$$ID$$" with primary id "abc" becomes "/view/abc".
                Uri uri = Uri.parse( pattern.replace( "$$ID$$", getPrimaryId()));
                UiIntent intentCommand = WebViewActivity.makeUiIntent( ctx, uri, null, null);
                intent = intentCommand.getIntent();
            }
        } else {
            intent = super.getIntentForSelectedMenuItem(ctx, ts, item);
        }
        return intent;
    }
    

}
