package com.salesforce.crm.datastore;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import java.util.List;

/**
 * Interface for the local definition of a list view.
 *
 * Extends DataFilter to provide the where clause and binds
 * for the query.
 */
public interface ListViewDefinition extends DataFilter {
    /**
     * Get the name or title of the view
     * @return the view label
     */
    public String getLabel();

    /**
     * Get the unique view id
     * @return a unique id for the view
     */
    public String getIdentifier();

    /**
     * Create an Adapter to display the given columns
     * as simple list view rows
     */
    public CursorAdapter makeAdapter(Context context, Cursor cursor);

    /**
     * The columns that must/should be in the table of results to correctly
     * bind a row to the data.
     */
    FieldPaths getDisplayColumns();

    /**
     * Returns the list of column names or field expressions as well
     * as the direction to sort the results.
     */
    List<SortDescriptor> getSortOrder();

    boolean isCustom();
}
