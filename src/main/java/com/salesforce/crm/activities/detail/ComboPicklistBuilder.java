/*
 * Builds a picklist whose first row is a free-text field, followed by the regular entries.
 * handleInactiveValue inserts that editable entry at position 0 and buildAdapter hands it to
 * ComboPicklistAdapter. The adapter draws position 0 from its own layout holding an EditText and
 * delegates every other position to the parent adapter.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCPicklist;
import com.salesforce.crm.datastore.SCPicklistEntries;
import com.salesforce.crm.datastore.SCPicklistEntry;

/**
 * Builds a picklist that allows the user to select any given value, but also offers them some
 * suggestions.
 * 
 */
public class ComboPicklistBuilder extends PicklistBuilder {

    public ComboPicklistBuilder(Context ctx, SCField field, String currentValue,
            Object masterValue, boolean required, SCForm form) {
        super(ctx, field, currentValue, masterValue, required, form);
    }

    @Override
    protected boolean shouldAddInactiveValue() {
        return false;
    }

    @Override
    protected void handleInactiveValue(SCPicklistEntries items, SCPicklist all, SCPicklist pl) {
        // This is the "catch-all" that allows users to enter an arbitrary free form value. Every
        // other entry is a dropdown item.
        final SCPicklistEntry editable =
                SCPicklistEntry.makeInactiveValue(items.getItemWithValue(currentValue) == null ? currentValue : "");
        items.addItem(0, editable);
    }

    @Override
    protected PicklistEntryAdapter buildAdapter(SCPicklistEntries items) {
        // Expects the editable entry that handleInactiveValue inserted at index 0.
        return new ComboPicklistAdapter(context, getListLayoutId(), items,
                items.getItems().get(0));
    }
    
    /**
     * The ComboPicklistAdapter is like the PicklistEntryAdapter, but forces the first entry to be
     * an <code>EditText</code> field.
     * 
     */
    static class ComboPicklistAdapter extends PicklistEntryAdapter {
        private final SCPicklistEntry editableEntry;
        /**
         * Inflated once and returned for every position-0 request, so the same EditText keeps its
         * text across redraws; convertView is not used for it.
         */
        private View editableView;

        ComboPicklistAdapter(Context ctx, int layoutId, SCPicklistEntries items,
                SCPicklistEntry editable) {
            super(ctx, layoutId, items);
            editableEntry = editable;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return pos == 0 ? getEditableView(convertView, parent) : super.getView(pos, convertView, parent);
        }
        
        private View getEditableView(View convertView, ViewGroup parent) {
            if (editableView == null) {
                editableView = LayoutInflater.from(getContext()).inflate(R.layout.picklist_combo_entry, null);
                final String val = editableEntry.getValue();
                ((CheckedTextView) editableView.findViewById(R.id.check_view)).setChecked(val != null && val.length() > 0);
                final EditText editText = (EditText) editableView.findViewById(android.R.id.text1);
                editText.setText(editableEntry.getValue());
            }
            return editableView;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is reserved for the editable row and the parent's types shift up by one,
            // so 0 and 1 become 1 and 2.
            return position == 0 ? 0 : super.getItemViewType(position) + 1;
        }
        
        @Override
        public int getViewTypeCount() {
            // One more type covers the reserved editable row.
            return super.getViewTypeCount() + 1;
        }
        
        void setOnEditorActionListener(TextView.OnEditorActionListener lsnr) {
            // getEditableView ignores its arguments, so passing nulls works, and this call may
            // inflate the row before the list draws it.
            final EditText editText = (EditText) getEditableView(null, null).findViewById(android.R.id.text1);
            editText.setOnEditorActionListener(lsnr);
        }
    }
}
