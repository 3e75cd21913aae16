/*
 * Groups the rows of one section in a list under a fixed label and supplies default behaviour that
 * subclasses may override. A UiServicesProvider is injected through the setter and must be set
 * before either getter is used. Subclasses supply the row count, the row items, the row views and
 * the click handling; the hook defaults report that nothing changed.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;

import java.util.Collection;

/**
 * Base helper class for the rows in a Section list.
 *
 */
public abstract class Section {
    private final String label;
    private UiServicesProvider uiServicesProvider;

    protected Section(String label) {
        this.label = label;
    }

    /**
     * Must run before getUiServicesProvider or getUiServices, whose null asserts only fire when
     * assertions are enabled.
     */
    void setUiServicesProvider(final UiServicesProvider uiServicesProvider) {
        this.uiServicesProvider = uiServicesProvider;
    }

    UiServicesProvider getUiServicesProvider() {
        assert uiServicesProvider != null;
        return uiServicesProvider;
    }

    UiServices getUiServices() {
        assert uiServicesProvider != null;
        return uiServicesProvider.getUiServices();
    }

    /**
     * The Context is ignored here; the label given to the constructor is returned.
     */
    public String getLabel(Context ctx) {
        return label;
    }

    SCLayout.SCLayoutItem getLayoutItemForField(SCField field) {
        return null;
    }

    /**
     * By default no fields are shown or hidden and false is returned.
     */
    boolean showHideItems(Collection<SCField> toShow, Collection<SCField> toHide) {
        return false;
    }

    /**
     * The row is not inspected here; the result is true only when the section has zero rows.
     */
    boolean removeEmptyItems(SObject row) {
        return size() == 0;
    }

    abstract int size();
    abstract Object getItem(int position);
    abstract View getChildView(int position, LayoutInflater inflater, DetailRowRenderers.RendererFactory rendererFactory,
                        View convertView, SObject row);
    abstract boolean onChildClick(Context ctx, int position, SObject row);
}
