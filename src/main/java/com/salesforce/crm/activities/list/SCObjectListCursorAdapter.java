/*
 * Binds each cursor row to a list item with one or two lines of text taken from the ListColumn__1
 * and ListColumn__2 columns. Values are formatted by field type. Reference fields resolve to a
 * name through a shared name cache, other typed fields go through Formatter, and columns with no
 * matching field are read as raw strings. When the second value is empty, the row shows a single
 * line.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.salesforce.crm.Formatter;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.NameLoaderCache;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.TypedDataProvider;
import com.salesforce.crm.db.EasyCursor;
import com.salesforce.ui.ViewInflatorCursorAdapter;

public class SCObjectListCursorAdapter extends ViewInflatorCursorAdapter {
	
	private final NameLoaderCache nameLoader;
    private final SCField col1;
    private final SCField col2;
	
	public SCObjectListCursorAdapter(Context context, DatabaseManager mgr, FieldPaths cols, Cursor c) {
		this(context, mgr, cols, c, R.layout.scobject_list_item);
	}
	
	protected SCObjectListCursorAdapter(Context context, DatabaseManager mgr, FieldPaths cols, Cursor c, int layoutId) {
		super(context, c, 0, layoutId);
		// A null column set leaves both fields null, and the values are then shown as raw cursor
		// strings.
		this.col1 = cols == null ? null : cols.fieldForAlias("ListColumn__1");
        this.col2 = cols == null ? null : cols.fieldForAlias("ListColumn__2");
        this.nameLoader = new NameLoaderCache(mgr);
	}


	@Override
	protected Object newHolder(View v) {
		return new Holder(v);
	}
	

	
	static CharSequence getFormattedValue(Context ctx, Cursor c, String fieldValue, SCField field, NameLoaderCache nameLoader, boolean useShortFormat) {
        CharSequence result = null;
		// A column missing from the cursor gives null, not an error.
		final int columnIndex = c.getColumnIndex(fieldValue);
        if(columnIndex >= 0) {
            if(field == null) {
                result = c.getString(columnIndex);
            } else {
                if (SCField.FieldType.Reference == field.getType()) {
                	// These lookups cast the cursor, so it must be an EasyCursor for reference
                	// fields and a TypedDataProvider for other typed fields.
                	result = nameLoader.getFkName((EasyCursor)c, fieldValue, null);
                } else { 
                    result = Formatter.formatVal(ctx, field, field.getTypedValue((TypedDataProvider) c, fieldValue), useShortFormat);
                }
            }
		}
        // Results are trimmed; for example, "  Acme " is shown as Acme.
        return (result == null) ? null : result.toString().trim();
	}

    protected CharSequence getFormattedValue(Cursor c, boolean firstColumn) {
       return getFormattedValue(context, c, firstColumn ? "ListColumn__1" : "ListColumn__2", firstColumn ? col1 : col2, nameLoader, false);
    }
	
	@Override
	protected void bindView(View view, Object viewHolder, Context context, Cursor cursor) {
		Holder h = (Holder) viewHolder;

        CharSequence t1 = getFormattedValue(cursor, true);
        CharSequence t2 = getFormattedValue(cursor, false);

        // A null or empty second value picks the single-line layout.
        if ((t2 != null) && (t2.length() != 0)) {
            h.set2Lines(t1, t2);
        } else {
            h.setSingleText(t1);
        }
	}
	
	/**
	 * Holds the three text views, looked up once per inflated row.
	 */
	static class Holder {
		final TextView singleText;
		final TextView text1;
		final TextView text2;
		
		Holder(View v) {
			this.singleText = (TextView) v.findViewById(android.R.id.title);
			this.text1 = (TextView) v.findViewById(android.R.id.text1);
			this.text2 = (TextView) v.findViewById(android.R.id.text2);
		}
		
		private void setSingleText(CharSequence t) {
			singleText.setText(t);
			singleText.setVisibility(View.VISIBLE);

			text1.setVisibility(View.GONE);
			text2.setVisibility(View.GONE);
		}
		
		private void set2Lines(CharSequence t1, CharSequence t2) {
			text1.setText(t1);
			text2.setText(t2);

			// INVISIBLE rather than GONE keeps the single-line view's space in the layout while
			// the two lines show.
			singleText.setVisibility(View.INVISIBLE);

			text1.setVisibility(View.VISIBLE);
			text2.setVisibility(View.VISIBLE);
		}
	}
}
