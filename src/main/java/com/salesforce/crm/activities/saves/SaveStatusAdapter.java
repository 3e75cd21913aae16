/*
 * Binds each row of a save-queue cursor into a row view through a ViewHolder built on
 * DetailViewBaseSaveStatus. The adapter's bindView reads the columns, picks the error text, and
 * for deletes rebuilds the display name from a serialized backup record. It then hands the values
 * to the holder, which shows the name, the pending label or the error, the schema icon, and the
 * pending or failed button state. Edit clicks reach the OnEditSelected listener, and only rows
 * whose status is COMPLETE are enabled.
 */
package com.salesforce.crm.activities.saves;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.detail.DetailViewBaseSaveStatus;
import com.salesforce.crm.activities.detail.SerializerUtil;
import com.salesforce.crm.datastore.EditStatus;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.StatusCode;
import com.salesforce.ui.ViewInflatorCursorAdapter;

import java.io.IOException;

/**
 * Cursor adapter listing the pending and failed record saves.
 */
class SaveStatusAdapter extends ViewInflatorCursorAdapter {
    private final FragmentActivity activity;
    private final ITransportService transport;
    private final OnEditSelected editListener;

    SaveStatusAdapter(FragmentActivity context, OnEditSelected editListener, ITransportService transport, Cursor c) {
        super(context, c, 0, R.layout.save_status_row);
        this.activity = context;
        this.transport = transport;
        this.editListener = editListener;
    }

    @Override
    protected Object newHolder(View v) {
        return new ViewHolder(activity, editListener, transport, v);
    }

    @Override
    protected void bindView(View view, Object viewHolder, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder) viewHolder;
        // The cursor must be a CursorHelper, since its column-name getters are used for every
        // field below.
        CursorHelper c = (CursorHelper) cursor;

        // get all the fields out of the cursor.  Do this here so that if it's null, we can compute
        // something to replace it before passing to the viewholder
        StatusCode sc = StatusCode.fromUdasValue(c.getInt("statusCode"));
        int rc = c.getInt("resultCode");
        String pkid = c.getString("pkid");
        String name = c.getString("name");
        // valueOf needs the stored editType string to match an EditType constant name exactly.
        EditStatus.EditType editType = EditStatus.EditType.valueOf(c.getString("editType"));
        String errStr = c.getString("localizedError");
        // A blank localizedError falls back to the SOAP fault: for example, "  " trims to length
        // 0, so soapFault is shown instead.
        if (errStr == null || errStr.trim().length() == 0) {
            errStr = c.getString("soapFault");
        }
        // For a delete, the name comes from the serialized backup record when both that record and
        // its schema type are found; otherwise the joined name is kept.
        if (editType == EditStatus.EditType.Delete) {
            try {
                Record backupRecord = SerializerUtil.deserializeRecord(c, "backupRecord");
                // The object type is looked up from the record id's prefix, and a null result
                // leaves the name unchanged.
                SCObject type = transport.getDatabaseManager().getSchemaFactory().getSCObjectWithPrefix(pkid);
                if (type != null && backupRecord != null) {
                    name = type.getNameForDbRecord(backupRecord);
                }
            } catch (IOException e) {
                // Deserialization failures are rethrown unchecked, so a backup record that can't
                // be read fails the whole bind.
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        h.bindView(pkid, editType, name, sc, rc, errStr);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because isEnabled decides per row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // getItem returns the cursor moved to this position, so its columns can be read directly;
        // any status other than COMPLETE makes the row disabled.
        CursorHelper res = (CursorHelper) getItem(position);
        StatusCode sc = StatusCode.fromUdasValue(res.getInt("statusCode"));
        return sc == StatusCode.COMPLETE;
    }

    /**
     * The holder fills the view, button bar, edit and revert button, transport and record id
     * fields it inherits, so the base class's button handling works on the adapter's own row view.
     */
    static class ViewHolder extends DetailViewBaseSaveStatus {
        private final ImageView icon;
        private final TextView text1;
        private final TextView text2;
        private final String pendingLabel;
        private final OnEditSelected editListener;
        private EditStatus.EditType editType;

        ViewHolder(FragmentActivity ctx, OnEditSelected editListener, ITransportService transport, View v) {
            super(ctx);
            this.editListener = editListener;
            this.transport = transport;

            view = v;
            icon = (ImageView) v.findViewById(android.R.id.icon);
            text1 = (TextView) v.findViewById(android.R.id.text1);
            text2 = (TextView) v.findViewById(android.R.id.text2);

            buttonBar = (LinearLayout) v.findViewById(R.id.button_bar);
            edit = (Button) v.findViewById(R.id.button_edit);
            revert = (Button) v.findViewById(R.id.button_give_up);
            pendingLabel = ctx.getString(R.string.save_pending);

            // Both buttons send their clicks to this holder, and the base class routes them, with
            // an edit reaching onEditStarted.
            edit.setOnClickListener(this);
            revert.setOnClickListener(this);
        }

        /**
         * The row is already inflated by the adapter and passed in, so the base class must not
         * inflate its own.
         */
        @Override
        protected void inflateIfNeeded() {
            // The calling adapter inflates, and this class just adapts.
        }

        void bindView(String recordId, EditStatus.EditType et, String name, StatusCode sc, int resultCode, String localizedError) {
            this.recordId = recordId;
            this.editType = et;
            // Any status other than COMPLETE counts as pending, which shows the pending label in
            // place of the error text.
            boolean isPending = sc != StatusCode.COMPLETE;

            text1.setText(name);
            text2.setText(isPending ? pendingLabel : localizedError);

            try {
                SCObject type = transport.getDatabaseManager().getSchemaFactory().getSCObjectWithPrefixOrThrow(recordId);
                icon.setImageBitmap(type.getIcon());
            } catch (InvalidSchemaReferenceException e) {
                // record type not found in the schema: show no icon
                icon.setImageBitmap(null);
            }

            if (isPending) {
                showPending();
            } else {
                // The edit type is passed so the failed state can match the kind of edit that
                // failed.
                showEditFailed(editType);
            }
        }

        @Override
        protected void onEditStarted() {
            // The listener may be null, in which case starting an edit notifies no one.
            if (editListener != null) {
                editListener.onUserSelectedEdit(recordId);
            }
        }

        String getText1Text() {
            return text1.getText().toString();
        }
    }

    /**
     * Receives the record id when the user starts editing a row.
     */
    static interface OnEditSelected {
        void onUserSelectedEdit(String recordId);
    }
}
