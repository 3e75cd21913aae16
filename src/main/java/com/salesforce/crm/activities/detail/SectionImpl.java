/*
 * Implements the abstract row methods of Section over a List, so the row count, the items and
 * iteration all come straight from that list.
 */
package com.salesforce.crm.activities.detail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class SectionImpl<T> extends Section implements Iterable<T> {
    private List<T> items;

    SectionImpl(String label) {
        this(label, new ArrayList<T>());
    }

    /**
     * The list is stored as given, not copied, so later changes made by the caller also show in
     * this section.
     */
    SectionImpl(String label, List<T> items) {
        super(label);
        this.items = items;
    }

    void addItem(T i) {
        items.add(i);
    }

    @Override
    int size() {
        return items.size();
    }

    @Override
    T getItem(int idx) {
        // An index outside 0..size()-1 throws from List.get.
        return items.get(idx);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
