/*
 * Holds the ordered sections of a detail screen and routes work on them in list order. It hands
 * out the last section either as the related-list section or as the layout section to append to,
 * and creates an unnamed layout section when the list is empty. It also drops sections that become
 * empty for a row, finds the layout item for a field, and passes show or hide requests to the
 * sections.
 */
package com.salesforce.crm.activities.detail;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DetailSections implements Iterable<Section> {
    /**
     * Order of insertion is display order.
     */
    private final List<Section> sections = Lists.newArrayListWithCapacity(4);
    
    DetailSections() {
    }
    
    void setUiServicesProvider(UiServicesProvider uiServicesProvider) {
        for (Section section : sections) {
            section.setUiServicesProvider(uiServicesProvider);
        }
    }
    
    public int size() {
        return sections.size();
    }

    
    
    @Override
    public Iterator<Section> iterator() {
        return sections.iterator();
    }

    Section getSection(int index) {
        return sections.get(index);
    }
    
    void addSection(Section section) {
        sections.add(section);
    }
    
    /**
     * Only the last section is checked; any other type gives null, and an empty list throws
     * IndexOutOfBoundsException.
     */
    RelatedListSection getRelatedListSection() {
        Section s = sections.get(sections.size()-1);
        if ((s instanceof RelatedListSection))
            s = (RelatedListSection) s;
        else
            s = null;
        return (RelatedListSection) s;
    }
    
    /**
     * The last section is returned; on an empty list an unnamed section is created and appended,
     * so callers always get one to add to.
     */
    LayoutSection getLastLayoutSection() {
        LayoutSection s;
        if (size() > 0)
            s = (LayoutSection) getSection(size()-1);
        else {
            s = new LayoutSection("");
            addSection(s);
        }
        return s;
    }

    void removeEmptyItems(SObject row) {
        Iterator<Section> itr = iterator();
        while (itr.hasNext()) {
            Section s = itr.next();
            // Removal goes through the iterator so the list can shrink while it is walked.
            if (s.removeEmptyItems(row))
                itr.remove();
        }
    }
    
    public SCLayout.SCLayoutItem getLayoutItemForField(SCField field) {
        if (field != null) {
            // A null field gives null without searching; otherwise the first section that knows
            // the field wins.
            for (Section section : sections) {
                SCLayout.SCLayoutItem item = section.getLayoutItemForField(field);
                if (item != null)
                    return item;
            }
        }
        return null;
    }

    public void showHideItems(Collection<SCField> fields, Collection<SCField> fieldsToHide) {
        for (Section section : sections) {
            // Stops at the first section that reports true, leaving later sections untouched.
            if (section.showHideItems(fields, fieldsToHide))
                break;
        }
    }

}
