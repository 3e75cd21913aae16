/*
 * A reference picker offering Contact, Lead and User, whichever exist in the schema, with no
 * search and its own title, icon and instructions. addParamsFromDeliveryUrl copies the URL's cc,
 * subject and mb parameters into intent extras under this class's keys. addEmailParams later reads
 * those values back from the fragment arguments and adds the chosen record's email addresses as
 * recipients.
 */
package com.salesforce.crm.activities.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.salesforce.crm.LastSyncedView;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.detail.ReferencePickerFragment;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.NoSuchRowException;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;

import java.util.List;
import java.util.logging.Level;

public class DeliveryChooserFragment extends ReferencePickerFragment {
    /**
     * These keys serve both for the intent extras written from the URL and for reading the
     * fragment arguments; the body comes from the URL's mb parameter.
     */
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_CC = "cc";
    private static final String ARG_BODY = "body";
    
    static void addParamsFromDeliveryUrl(Context ctx, Intent i, String contentDeliveryUrl) {
        logger.info("delivery url is " + contentDeliveryUrl);
        final Uri uri = Uri.parse(contentDeliveryUrl);
        // getQueryParameter yields null when the parameter is absent, so the extra is then null.
        i.putExtra(ARG_CC, uri.getQueryParameter(ARG_CC));
        i.putExtra(ARG_SUBJECT, uri.getQueryParameter(ARG_SUBJECT));
        i.putExtra(ARG_BODY, uri.getQueryParameter("mb"));
    }

    void addEmailParams(Intent i, String type, String rowId) {
        final Bundle args = getArguments();
        // EXTRA_CC takes a String array, so the single cc value is wrapped; a missing cc gives a
        // one-element array holding null.
        i.putExtra(Intent.EXTRA_CC, new String[] { args.getString(ARG_CC) });
        i.putExtra(Intent.EXTRA_SUBJECT, args.getString(ARG_SUBJECT));
        i.putExtra(Intent.EXTRA_TEXT, args.getString(ARG_BODY));
        i.putExtra(Intent.EXTRA_EMAIL, getToAddress(type, rowId));
    }
    
    /**
     * Collects one recipient per Email field of the selected record's type, in the order
     * getFieldsOfType returns them, with no filtering of blank values, so a type with two Email
     * fields yields a two-element array. On missing metadata or a missing row it logs and returns
     * an empty array, so the send still goes ahead without recipients.
     */
    private String[] getToAddress(String type, String rowId) {
        String[] res;
        try {
            SObject row = SObject.makeSObject(transport.getDatabaseManager(), rowId);
            List<SCField> emailFields = row.getSCObject().getFieldsOfType(SCField.FieldType.Email);
            res = new String[emailFields.size()];
            for (int idx = 0; idx < emailFields.size(); idx++) {
                res[idx] = row.stringValue(emailFields.get(idx));
            }
        } catch (InvalidSchemaReferenceException e) {
            logger.log(Level.WARNING, "metadata issue in content delivery", e);
            res = new String[0];
        } catch (NoSuchRowException e) {
            logger.log(Level.WARNING, "unable to load selected row!", e);
            res = new String[0];
        }
        return res;
    }
    
    @Override
    protected int getListViewHeaderLayoutId() {
        return R.layout.reference_picker_header_no_search;
    }
    
    @Override
    public boolean onSearchRequested() {
        // Disables search, in line with the header layout that has no search box.
        return false;
    }
    
    @Override
    protected void setupListViewHeader(View header, Spinner filter, LastSyncedView lastSync) {
        super.setupListViewHeader(header, filter, lastSync);
        final TextView instr = (TextView) header.findViewById(R.id.reference_picker_instructions);
        instr.setText(R.string.content_delivery_instructions);
        instr.setVisibility(View.VISIBLE);
    }
        
    @Override
    protected String getSCObjectName(Bundle args, SCFactory schema) throws InvalidSchemaReferenceException {
        // The same list first fills the type spinner, and its first type becomes the initial
        // target.
        List<SCObject> types = getAvailableTargetTypes(schema);
        setupReferenceTypeSpinner(types);
        return types.get(0).getName();
    }
    /**
     * The order here sets the spinner order and the default: Contact first if present, then Lead,
     * then User.
     */
    private List<SCObject> getAvailableTargetTypes(SCFactory schema) {
        List<SCObject> res = Lists.newArrayList();
        addIfExists(res, schema, "Contact");
        addIfExists(res, schema, "Lead");
        addIfExists(res, schema, "User");
        return res;
    }
    
    private void addIfExists(List<SCObject> list, SCFactory schema, String typeName) {
        SCObject type = schema.getSCObjectNamed(typeName);
        if (type != null) list.add(type);
    }
    
    @Override
    protected Bitmap getTitleIcon() {
        // Uses the ContentVersion icon; getSCObjectNamed can return null, as addIfExists
        // allows for, and then there is no icon.
        SCObject type = transport.getDatabaseManager().getSchemaFactory().getSCObjectNamed("ContentVersion");
        return type == null ? null : type.getIcon();
    }
    
    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.content_delivery_title);
    }
}
