/*
 * Cursor view binder that fills text1 and text2 of a list row from the first two list columns.
 * When a column's path ends in a field, it reads the typed value from the named column
 * ListColumn__1 or ListColumn__2 and formats it. Otherwise it shows the raw string at the
 * adapter's column index. text2 is hidden when it ends up empty.
 */
package com.salesforce.crm;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.salesforce.crm.datastore.FieldPath;
import com.salesforce.crm.datastore.FieldPathElement;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.db.CursorHelper;

import java.util.List;

/**
 * Binds the first two columns to text1 and text2 (or the default text columns if one is not present)
 */
class SCObjectListDefaultViewBinder implements SimpleCursorAdapter.ViewBinder {
    /**
     * Null when the list has fewer columns than needed or the column path ends in a non-field
     * element.
     */
    private final SCField col1;
    private final SCField col2;

    SCObjectListDefaultViewBinder(List<FieldPath> cols) {
        col1 = getFieldForColumn(cols, 0);
        col2 = getFieldForColumn(cols, 1);
    }

    private SCField getFieldForColumn(List<FieldPath> cols, int idx) {
        SCField field;
        // A one-column list, for example, leaves col2 null.
        if (idx >= cols.size()) field = null;
        else {
            FieldPathElement e = cols.get(idx).getLastItem();
            field = e.isField() ? e.getField() : null;
        }
        return field;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean isCol1 = view.getId() == android.R.id.text1;
        // Any view other than text1 is bound as the second column.
        SCField col = isCol1 ? col1 : col2;
        CharSequence fmtVal;
        if (col == null) {
            //an expression (e.g. IsDeleted = true) or some derived column (e.g. sobject type in search)
            fmtVal = cursor.getString(columnIndex);
        } else {
            // This cast requires the adapter's cursor to be a CursorHelper; on this path the value
            // is read by column name and columnIndex is not used.
            CursorHelper h = (CursorHelper)cursor;
            Object val = col.getTypedValue(h, isCol1 ? "ListColumn__1" : "ListColumn__2");
            fmtVal = Formatter.formatVal(view.getContext(), col, val, false);
        }

        TextView tv = ((TextView) view);
        tv.setText(fmtVal);
        checkVisibility(tv);
        // Returning true tells SimpleCursorAdapter the view is bound, so it skips its own default
        // binding.
        return true;
    }

    protected void checkVisibility(TextView v) {
        if (v.getId() == android.R.id.text2) {
            CharSequence val = v.getText();
            // GONE rather than INVISIBLE, so an empty or null second line takes no space in the
            // row.
            v.setVisibility(val != null && val.length() != 0 ? View.VISIBLE : View.GONE);
        }
    }

}
