/*
 * Ordered list of picklist entries with lookups by value or label, and a filter for dependent
 * picklists. Value lookups use each entry's isThisValue rule, so they ignore case and a null value
 * matches an entry whose value is empty, while label lookups are exact. Every lookup is a linear
 * scan that returns the first match.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * @see SCPicklist
 */
public class SCPicklistEntries {
    final private List<SCPicklistEntry> items;

    public SCPicklistEntries() {
        this(Lists.<SCPicklistEntry>newArrayList());
    }

    public SCPicklistEntries(List<SCPicklistEntry> items) {
        // Stores the given list itself, so changes made through addItem or getItems are seen by
        // anyone else holding that list.
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public SCPicklistEntry getItem(int index) {
        return items.get(index);
    }

    public List<SCPicklistEntry> getItems() {
        return items;
    }

    public void addItem(int index, SCPicklistEntry picklistEntry) {
        items.add(index, picklistEntry);
    }

    public void addItem(SCPicklistEntry o) {
        items.add(o);
    }

    /**
     * Returns a boxed index, or null when no entry matches; e.g. values [A, B] with val "b" give
     * 1.
     */
    public Integer getIndexOfItemWithValue(String val) {
        int idx = 0;
        for (SCPicklistEntry item : items) {
            if (item.isThisValue(val)) {
                return idx;
            }
            idx += 1;
        }
        return null;
    }

    public SCPicklistEntry getItemWithValue(String val) {
        for (SCPicklistEntry item : items) {
            if (item.isThisValue(val)) {
                return item;
            }
        }
        return null;
    }

    public boolean hasItemWithValue(String val) {
        return getItemWithValue(val) != null;
    }

    public SCPicklistEntry getItemWithLabel(String label) {
        for (SCPicklistEntry item : items) {
            // Compares against getLabel, which falls back to the entry's value when its label is
            // null or empty.
            if (item.getLabel().equals(label)) {
                return item;
            }
        }
        return null;
    }

    public boolean hasItemWithLabel(String label) {
        return getItemWithLabel(label) != null;
    }

    /**
     * Get picklist items that are valid for a given controller value
     */
    public SCPicklistEntries getItemsForControllerValue(SCField controller, Object controllerValue) {
        // The controller field turns its value into a position, and each entry's validFor bitmask
        // is then tested at that position.
        Integer masterIdx = controller.getControllerValueIndexWithValue(controllerValue);
        // An unknown controller value gives null rather than an empty list, so callers must handle
        // both.
        if (masterIdx == null) return null;
        List<SCPicklistEntry> newItems = Lists.newArrayListWithCapacity(items.size());
        for (SCPicklistEntry item : items) {
            if (item.isValidForControllerIndex(masterIdx)) {
                newItems.add(item);
            }
        }
        // The filtered entries keep their original order.
        return new SCPicklistEntries(newItems);
    }
}
