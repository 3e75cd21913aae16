package com.salesforce.crm.datastore;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.google.common.collect.Lists;
import com.salesforce.crm.db.CursorHelper;

import java.util.List;

/**
 * 
 * A custom list view loaded from the schema database.  It supports at most two display
 * columns and two sort columns, and a filter built from the _customviewFilters rows.
 */
public class CustomView implements ListViewDefinition {
    
    /**
     * Maps the operator codes stored in _customviewFilters to filter operators. And, Or and Not
     * have no field operator; they combine filters loaded earlier.
     */
    private enum Operator {
        Equal("=", FieldValueDataFilter.FilterOperator.Equal), 
        NotEqual("!=", FieldValueDataFilter.FilterOperator.NotEqual), 
        GreaterThan(">", FieldValueDataFilter.FilterOperator.GreaterThan),
        GreaterThanOrEqual(">=", FieldValueDataFilter.FilterOperator.GreaterThanOrEqual), 
        LessThen("<", FieldValueDataFilter.FilterOperator.LessThan), 
        LessThanOrEqual("<=", FieldValueDataFilter.FilterOperator.LessThanOrEqual),
        Between("bt", FieldValueDataFilter.FilterOperator.Between), 
        BeginsWith("b", FieldValueDataFilter.FilterOperator.BeginsWith), 
        EndsWith("e", FieldValueDataFilter.FilterOperator.EndsWith), 
        Contains("c", FieldValueDataFilter.FilterOperator.Contains),
        And("AND", null),
        Or("OR", null),
        Not("NOT", null);
        
        final String dbVal;
        final FieldValueDataFilter.FilterOperator filterOp;
        
        private Operator(String dbVal, FieldValueDataFilter.FilterOperator filterOp) {
            this.dbVal = dbVal;
            this.filterOp = filterOp;
        }
        
        /**
         * An unknown code returns null, which loadFilter treats as the end of the filter list.
         */
        static Operator forDbVal(String dbVal) {
            Operator[] values = values();
            for (Operator o : values) {
                if (o.dbVal.equals(dbVal)) {
                    return o;
                }
            }
            return null;
        }
    }
    private final SCObject type;
    private final String id;
    private final String label;
    private final FieldPaths columns;
    private final List<SortDescriptor> sort;
    private final DataFilter filter;

    CustomView(Database schema, CursorHelper c, SCObject type) {
        this.type = type;
        this.id = c.getString("_id");
        this.label = c.getString("t");
        this.columns = setupColumns(c);
        // At most two sorts, from o1 and o2. An empty value or a name that isn't a field of the
        // type adds none.
        this.sort = Lists.newArrayListWithCapacity(2);
        addSort(c.getString("o1"));
        addSort(c.getString("o2"));
        this.filter = loadFilter(schema);
    }
    
    public SCObject getType() {
        return type;
    }

    /**
     * Columns d1 and d2 name fields of the type.  They get the aliases ListColumn__1 and ListColumn__2,
     * and the type's list view support columns are combined with them.
     */
    private FieldPaths setupColumns(CursorHelper c) {
        FieldPaths cols = new FieldPaths();
        addColumn(cols,c.getString("d1"), "ListColumn__1");
        addColumn(cols,c.getString("d2"), "ListColumn__2");
        // Either display column may be missing; the type's list view support columns are combined
        // in regardless.
        return FieldPaths.combine( cols, type.getListViewSupportColumns());
    }
    
    private void addColumn(FieldPaths cols, String dcolumn, String alias) {
        if (dcolumn != null) {
            String fname = dcolumn.trim();
            if (fname.length() != 0) {
                SCField field = type.getFields().get(fname);
                if( field != null) {
                    cols.add(field.makeFieldPath(alias));
                }
            }
        }
    }
    
    /**
     * Adds an optional sort on the named field; a trailing "-R" means descending.
     */
    private void addSort(String column) {
        if (column != null) {
            String fname = column.trim();
            if (fname.length() != 0) {
                boolean ascending = true;
                // Names of two characters or fewer are never treated as descending. "Name-R"
                // becomes field "Name", descending.
                if (fname.length() > 2) { // strip the "-R" off the end - if present - and set ascending.
                    ascending = !fname.endsWith("-R");
                    fname = ascending ? fname : fname.substring(0, fname.length()-2); 
                }
                SCField field = type.getFields().get(fname);
                if( field != null) {
                    sort.add(field.makeSortDescriptor(ascending));
                }
            }
        }              
    }
    
    /**
     * Here we load the filters associated with this customview; the last one loaded is the result.
     */
    private DataFilter loadFilter(Database schema) {
        // Filter indexes start at 1 and are read in order until an index yields no recognised
        // operator.
        int idx = 1;                                                  // query for customviewFilters by
        boolean valid = true;                                         // (CustomView="id" AND filterIdx="idx")
        final String sFilterQuery = "select parameter, value from _customviewFilters where CustomView=? and filterIdx=?";
        List<DataFilter> filters = Lists.newArrayList();
        
        while (valid) {
            // idx is queried and then incremented, so the first pass reads filterIdx "1".
            CursorHelper c = schema.query(sFilterQuery, id, String.valueOf(idx++));
            Operator op = null;
            SCField field = null;
            List<String> values = Lists.newArrayList();
            try {
                while (c.moveToNext()) {
                    String param = c.getString("parameter");
                    String value = c.getString("value");
                    // Parameter "o" holds the operator, "1" the field as "v<fieldName>", and every
                    // other row is kept as a value in cursor order.
                    if( param != null && param.equals("o")) {
                        // The 'operator', determine which type of filter it will be.
                        op = Operator.forDbVal( value);
                    } else if( param != null && param.equals("1") && value != null && value.startsWith("v")) {
                        // the operand to operator must be a field; no allowance is made for
                        // constants on the left hand side of an expression
                        String fname = value.substring(1);
                        field = type.getFields().get(fname);
                    } else {
                        // In other cases, we accumulate the values.
                        values.add(value);
                    }
                }
            } finally {
                c.close();
            }
            
            // Loading stops at the first index without an operator, so any indexes after a gap are
            // never read.
            if (op == null) { // the loop at the top ends when no filters are found.
                valid = false;
            } else if( op == Operator.And || op == Operator.Not || op == Operator.Or) {
                // Composite filters reference earlier filters as "f<index>"
                List<DataFilter> subfilters = Lists.newArrayList();
                for( String val : values) {
                    // "f2" means the filter loaded at index 2, which is list position 1. Values
                    // without the "f" prefix are skipped.
                    if (val.startsWith("f")) {
                        int subfilterIdx = Integer.valueOf(val.substring(1));
                        DataFilter filter = filters.get(subfilterIdx-1);
                        subfilters.add( filter);
                    }
                }
                
                if( op == Operator.And) {
                	filters.add( new DataFilters.And(subfilters));
                } else if( op == Operator.Or) {
                	filters.add(  new DataFilters.Or(subfilters));
                } else if( op == Operator.Not) {
                	// Not negates only the first referenced filter; any others are ignored.
                	filters.add( new DataFilters.Not( subfilters.get(0)));
                }
            } else {
                DataFilter f = FieldValueDataFilter.makeFieldValueDataFilter(field, op.filterOp, values);
                filters.add(f);
            }
        }
        
        // The last filter is taken as the whole filter, since composites can only refer to earlier
        // ones. With no filters the result is null.
        return filters.size() > 0 ?  filters.get(filters.size()-1) : null;
    }
    
    @Override
    public String getWhereClause( String tableAlias) {
        // No filter gives an empty where clause here and null binds below.
        return filter == null ? "" : filter.getWhereClause( tableAlias);
    }
    
    @Override
    public List<String> getBinds() {
        return filter == null ? null : filter.getBinds(); 
    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewDefinition#getLabel()
     */
    @Override
    public String getLabel() {
        return label;
    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewDefinition#getDisplayColumns()
     */
    @Override
    public FieldPaths getDisplayColumns() {
        return columns;
    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewDefinition#getSortOrder()
     */
    @Override
    public List<SortDescriptor> getSortOrder() {
        return sort;
    }
    
    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewDefinition#getIdentifier()
     */
    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewDefinition#isCustom()
     */
    @Override
    public boolean isCustom() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.ListViewDefinition#makeAdapter(android.content.Context, android.database.Cursor)
     */
    @Override
    public CursorAdapter makeAdapter(Context ctx, Cursor c) {
        return type.makeDefaultAdapter(ctx, getDisplayColumns(), c);
    }
}
