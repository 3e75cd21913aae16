/*
 * Wraps another list view definition and forwards every call to it, except that the WHERE clause
 * gains an extra condition that drops records created on the device and not yet synced. The same
 * condition is exposed through appendNoLocalOnlyFilter, so local search queries can apply it too.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.salesforce.crm.datastore.FieldPaths;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SortDescriptor;

import java.util.List;

public class ReferenceListViewDefinition implements ListViewDefinition {

    private final ListViewDefinition src;

    /**
     * Picker list views are like regular list views except they add the
     * local-only filter.
     *
     * @param src the list view to wrap
     */
    public ReferenceListViewDefinition(ListViewDefinition src) {
        // Rejects a null source at construction, since every method dereferences it.
        if (src == null) {
            throw new NullPointerException();
        }
        this.src = src;
    }

    @Override
    public String getWhereClause(String primaryTableAlias) {
        String f = src.getWhereClause(primaryTableAlias);
        // A blank clause is treated as absent, so the result never starts with "() AND".
        if (f != null && f.trim().length() == 0) {
            f = null;
        }
        // The extra 32 characters make room for the appended filter; for example, alias "t" and
        // clause "x=?" give "(x=?) AND (substr(t.Id,4,3) != 'NEW')".
        StringBuilder w = new StringBuilder(f == null ? 32 : f.length() + 32);
        if (f != null) {
            w.append("(").append(f).append(") AND ");
        }
        appendNoLocalOnlyFilter(w, primaryTableAlias);
        return w.toString();
    }

    static void appendNoLocalOnlyFilter(StringBuilder dest, String primaryTableAlias) {
        //Filter out the records we've created locally that have not been sync'd yet.
        dest.append("(substr(");
        // A null alias leaves Id unqualified, which is how the local search builder calls this.
        if (primaryTableAlias != null) {
            dest.append(primaryTableAlias).append(".");
        }
        dest.append("Id,4,3) != 'NEW')"); //characters 4 to 6 of the Id must not be "NEW"
    }

    /**
     * Binds pass through unchanged because the appended filter has no placeholders, so the
     * source's binds still line up with its clause.
     */
    @Override
    public List<String> getBinds() {
        return src.getBinds();
    }

    @Override
    public String getLabel() {
        return src.getLabel();
    }

    @Override
    public FieldPaths getDisplayColumns() {
        return src.getDisplayColumns();
    }

    @Override
    public List<SortDescriptor> getSortOrder() {
        return src.getSortOrder();
    }

    @Override
    public String getIdentifier() {
        return src.getIdentifier();
    }

    @Override
    public boolean isCustom() {
        return src.isCustom();
    }

    @Override
    public CursorAdapter makeAdapter(Context ctx, Cursor c) {
        return src.makeAdapter(ctx, c);
    }

    @Override
    public String toString() {
        return src.toString();
    }

}
