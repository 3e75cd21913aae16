package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.NameLoaderCache;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.ui.FourFieldViewHolder;
import com.salesforce.ui.ViewInflatorCursorAdapter;

public class TwoPlusTwoCursorAdapter extends ViewInflatorCursorAdapter {

    protected final FieldPaths columns;
    protected final String[] colAliases;
    protected final SCField[] fields;

    private final NameLoaderCache nameLoader;

    /**
     * Builds a cursor adapter for showing rows with four fields. The first two fields are the list columns
     * of the cursor.
     *
     * The names of the fields to show on the right side are passed directly, the layout then displays the 4 texts.
     */
    public TwoPlusTwoCursorAdapter(Context context, DatabaseManager dbm, FieldPaths columns, Cursor cursor, String topRightFieldName, String bottomRightFieldName) {
        super(context, cursor, 0, R.layout.scobject_list_item_4val);
        this.columns = columns;

        colAliases = new String[] { "ListColumn__1", "ListColumn__2", topRightFieldName, bottomRightFieldName };

        fields = new SCField[4];
        for (int idx = 0 ; idx < colAliases.length ; idx++) {
            fields[idx] = columns.fieldForAlias(colAliases[idx]);
        }

        this.nameLoader = new NameLoaderCache(dbm);

    }


    @Override
    protected Object newHolder(View view) {
        return new FourFieldViewHolder(view);
    }

    @Override
    protected void bindView(View v, Object holder, Context context, Cursor c) {

        FourFieldViewHolder h = (FourFieldViewHolder) holder;

        // 4 columns:
        for (int idx = 0 ; idx < colAliases.length ; idx++) {
            setText(context, h.textViews[idx], colAliases[idx], fields[idx], c);
        }

        // hide the second row if both text fields are empty
        h.listRow2.setVisibility((h.bottomLeft.getText().length() == 0 && h.bottomRight.getText().length() == 0) ? View.GONE : View.VISIBLE);

    }

    protected void setText(Context context, TextView tv, String columnAlias, SCField field, Cursor c) {
        if (field == null) {
            tv.setText("");
        } else {
            CharSequence val = SCObjectListCursorAdapter.getFormattedValue(context, c, columnAlias, field, nameLoader, useShortFormatForField(field));
            tv.setText(val);
        }
    }

    protected boolean useShortFormatForField(SCField field) {
        return true;
    }
}
