/*
 * Binds cursor rows of mixed record types into list items showing a name and a type icon. bindView
 * reads the name, record Id and DetailId columns and asks the SCFactory to resolve the record type
 * from the Id's prefix. It then stores the type name and DetailId on the row's ViewHolder, so
 * other code can read them back through getObjectType and getRowId.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.ui.ViewInflatorCursorAdapter;

/**
 * A result adapter for rows of mixed SObject types.  Rows are expected to have string names-of-rows,
 * string IDs-of-rows and string SObject IDs.  The SObject type is resolved from the SObject ID prefix.
 */
public class MixedTypeCursorAdapter extends ViewInflatorCursorAdapter {
    
    public static final String COL_NAME = "name";
    public static final String COL_SOBJECT_ID = "Id";
    public static final String COL_DETAIL_ID = "DetailId";
    private final SCFactory schemaFactory;
    
    SCFactory getSchemaFactory() {
        return schemaFactory;
    }

    public MixedTypeCursorAdapter(Context context, Cursor c, int flags, SCFactory schemaFactory) {
        super(context, c, flags, R.layout.mixed_list_item);
        this.schemaFactory = schemaFactory;
    }
    
    /**
     * Created once per inflated view by newHolder; objectType and rowId are written only by
     * bindView and describe the row most recently bound.
     */
    public static class ViewHolder {
        private final TextView text;
        private final ImageView icon;
        private String objectType;
        private String rowId;
        
        ViewHolder(View view) {
            this.text = (TextView) view.findViewById(android.R.id.text1);
            this.icon = (ImageView) view.findViewById(R.id.item_icon);
        }
        
        public String getObjectType() {
            return objectType;
        }
        public String getRowId() {
            return rowId;
        }
    }

    @Override
    protected Object newHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void bindView(View view, Object viewHolder, Context context, Cursor cursor) {
        
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of the
        // three columns.
        String name = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
        String objId = cursor.getString(cursor.getColumnIndexOrThrow(COL_SOBJECT_ID));
        String detailId = cursor.getString(cursor.getColumnIndexOrThrow(COL_DETAIL_ID));
        
        ViewHolder holder = (ViewHolder) viewHolder;
        
        holder.text.setText(name);
        
        try {
            SCObject sobject = schemaFactory.getSCObjectWithPrefixOrThrow(objId);
            holder.icon.setImageBitmap(sobject.getIcon()); 
            holder.objectType = sobject.getName();
            holder.rowId = detailId;
        } catch (InvalidSchemaReferenceException e) {
            // Unresolvable prefix: type and row id are cleared so the holder reports null instead
            // of values left by an earlier bind; the name text is still set and the icon is left
            // unchanged.
            holder.objectType = null;
            holder.rowId = null;
        }
    }
}
