/*
 * Keeps an ordered, mutable list of FieldPath entries with lookup by alias, and equality compares
 * the lists in order. combine leaves both inputs untouched. If one side is null the other instance
 * itself is returned; otherwise a new list holds a's paths followed by b's.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class FieldPaths implements Iterable<FieldPath> {
    private final List<FieldPath> cols;

    public static FieldPaths combine(FieldPaths a, FieldPaths b) {
        FieldPaths res;
        if (b != null) {
            if (a == null) {
                res = b;
            } else {
                List<FieldPath> res2 = Lists.newArrayListWithCapacity(a.cols.size() + b.cols.size());
                res2.addAll(a.cols);
                res2.addAll(b.cols);
                res = new FieldPaths(res2);
            }
        } else {
            res = a;
        }
        return res;
    }

    public FieldPaths(int initialCapacity) {
        this(Lists.<FieldPath>newArrayListWithCapacity(initialCapacity));
    }

    public FieldPaths() {
        this(Lists.<FieldPath>newArrayList());
    }

    public FieldPaths(FieldPath ... elems) {
        this(Lists.newArrayList(elems));
    }

    /**
     * The public constructors all pass a new list, so the null check guards only direct use of
     * this constructor; add mutates this owned list.
     */
    private FieldPaths(List<FieldPath> elems) {
        if (elems == null) {
            throw new NullPointerException();
        }
        this.cols = elems;
    }

    public void add(FieldPath fp) {
        this.cols.add(fp);
    }

    @Override
    public Iterator<FieldPath> iterator() {
        return this.cols.iterator();
    }

    public int size() {
        return this.cols.size();
    }

    public FieldPath get(int idx) {
        return this.cols.get(idx);
    }

    /**
     * Scans the list and returns the first path whose alias matches, or null; a null argument
     * throws NullPointerException.
     */
    public FieldPath fieldPathWithAlias(String alias) {
        for (FieldPath p:this.cols) {
            if (alias.equals(p.getAlias())) {
                return p;
            }
        }
        return null;
    }

    public SCField fieldForAlias(String alias) {
        FieldPath fp = fieldPathWithAlias(alias);
        // Only the first step is checked, so a multi-step path that starts with a field still
        // yields that field.
        if (fp != null && fp.getPath().get(0).isField()) {
            return fp.getPath().get(0).getField();
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cols == null) ? 0 : cols.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FieldPaths other = (FieldPaths) obj;
        return cols.equals(other.cols);
    }
}
