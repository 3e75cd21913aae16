/*
 * Turns a form's view or edit layout into a list adapter for a record. buildSections groups layout
 * items into sections by heading and walks twistie layouts recursively; view mode then adds a
 * related-list section and drops empty items. AdapterResult wraps either a flat DetailListAdapter
 * or a DetailExpandableAdapter, and callers ask it which one is set.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.view.LayoutInflater;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.util.Pair;

import java.util.List;

public class DetailAdapterFactory {
    
    public static AdapterResult getViewAdapter(LayoutInflater inflater, Context ctx,
            SCFactory factory, SCForm form, SObject row) {
        return getDetailAdapter(inflater, ctx, factory, form.getFormId(), form.getView(), row,
                DetailRowRenderers.makeViewRenderers(), false);
    }
    
    public static AdapterResult getEditAdapter(LayoutInflater inflater, Context ctx,
            SCFactory factory, SCForm form, SObject row) {
        return getDetailAdapter(inflater, ctx, factory, form.getFormId(), form.getEdit(), row,
                DetailRowRenderers.makeEditRenderers(), true);
    }
    
    
    private static AdapterResult getDetailAdapter(LayoutInflater inflater, Context ctx,
            SCFactory factory, int formId, SCLayout layout, SObject row,
            DetailRowRenderers.RendererFactory rendererFactory, boolean isEdit) {
        DetailSections sections = new DetailSections();
        buildSections(sections, layout.getLayoutItems());
        // Related lists and empty-item removal apply only to viewing, so an edit screen keeps
        // blank fields and has no related lists.
        if (!isEdit) {
            List<SCRelated> relatedLists = factory.getSCRelated(row.getSCObject(), formId);
            // The related-list section is added last, and only when the form has any related
            // lists.
            if (relatedLists.size() > 0) {
                sections.addSection(new RelatedListSection(ctx.getString(R.string.detail_related_lists), relatedLists));
            }
            sections.removeEmptyItems(row);
        }
        // Exactly one layout section gets a flat list adapter; anything else, zero sections
        // included, gets the expandable adapter.
        return sections.size() == 1 && sections.getSection(0) instanceof LayoutSection ? new AdapterResult(new DetailListAdapter(inflater, rendererFactory, sections, row)) :
                new AdapterResult(new DetailExpandableAdapter(inflater, rendererFactory, sections, row));
    }
    
    /**
     * Headings start a new section, and fields and compounds that come before any heading go into
     * sections.getLastLayoutSection(). A twistie resets current and recurses, so later items at
     * this level go to getLastLayoutSection() as well. For Heading A, Field x, Twistie{Heading B,
     * Field y}, Field z, x lands in A and z goes to getLastLayoutSection() rather than back to A.
     * Item types with no case are skipped.
     */
    private static void buildSections(DetailSections sections, List<SCLayout.SCLayoutItem> items) {
        LayoutSection current = null;
        for (SCLayout.SCLayoutItem i : items) {
            switch (i.getType()) {
            case Heading:
                current = new LayoutSection(i.getLabel());
                sections.addSection(current);
                break;
            
            case Compound:
                if (current == null) current = sections.getLastLayoutSection();
                current.addItem(i);
                break;
                
            case Field:
                if (current == null) current = sections.getLastLayoutSection();
                current.addItem(i);
                // Force the lazily loaded field metadata to load
                i.ensureMetadataLoaded();
                break;
            
            case Twistie:
                current = null;
                buildSections(sections, i.getTwistieLayout().getLayoutItems());
                break;
            }
        }
    }
    
    /**
     * The two single-adapter constructors set exactly one of first and second, and the copy
     * constructor keeps both as they were. The methods below test which one is non-null.
     */
    public static class AdapterResult extends Pair<DetailExpandableAdapter,DetailListAdapter> {
        @SuppressWarnings("synthetic-access")
        AdapterResult(DetailExpandableAdapter expandableAdapter) {
            super(expandableAdapter, null);
        }
        
        @SuppressWarnings("synthetic-access")
        AdapterResult(DetailListAdapter listAdapter) {
            super(null, listAdapter);
        }
        
        AdapterResult(AdapterResult rhs) {
            super(rhs.first, rhs.second);
        }
        
        void setUiServicesProvider(UiServicesProvider ui) {
            if (first != null) first.setUiServicesProvider(ui);
            if (second != null) second.setUiServicesProvider(ui);
        }
        
        boolean isExapndableListAdapter() {
            return first != null;
        }
        
        DetailExpandableAdapter getExpandableListAdapter() {
            return first;
        }
        
        DetailListAdapter getListAdapter() {
            return second;
        }
        
        public DetailAdapterBase getAdapterBase() {
            // The expandable adapter wins when both are set.
            return first != null ? first : second;
        }
    }
    
}
