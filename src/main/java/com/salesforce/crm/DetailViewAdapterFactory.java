/*
 * Builds the adapter for a record's detail screen from its form layout. buildSections turns the
 * layout items into labeled LayoutSections, flattening nested twistie layouts into the same list.
 * A RelatedListSection is appended when the schema factory reports related lists. Items with no
 * value in the row are then pruned, and emptied layout sections are dropped. When a single layout
 * section remains, a flat DetailViewListAdapter is returned; otherwise a
 * DetailViewExpandableAdapter over all sections is returned, wrapped in an AdapterResult.
 */
package com.salesforce.crm;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.salesforce.crm.DetailViewRowRenderers.ItemRenderer;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCLayout.SCLayoutItem;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DetailViewAdapterFactory {
    
    /**
     * Receives the intent built for a tapped row; DetailViewFragment implements it and starts the
     * activity.
     */
    protected interface RowClickedListener {
        void onRowClicked(Intent rowAction);
    }
    
    /**
     * The order matters: sections are built, the related-list section goes last, and pruning runs
     * before the size check. For example, a form with two headings whose second section has only
     * blank fields reduces to one LayoutSection and gets the flat list.
     */
    static AdapterResult getDetailAdapter( LayoutInflater inf,  Context ctx, SCFactory factory, SCForm form, SObject row) {
        
        Sections sections = new Sections();
        buildSections(sections, form.getView().getLayoutItems());
        
        // Build the related lists now
        List<SCRelated> relatedLists = factory.getSCRelated(row.getSCObject(), form);
        // Only a non-empty result adds the section, so an empty related-lists group is never
        // shown.
        if (relatedLists.size() > 0) {
            sections.add(new RelatedListSection(ctx.getString(R.string.detail_related_lists), relatedLists));
        }
        
        // Now remove any layout items that don't have data
        sections.removeEmptyItems(row);

        // With one layout section left no grouping is needed, so a flat list is shown. Otherwise
        // the expandable adapter is used.
        if (sections.size() == 1 && sections.get(0) instanceof LayoutSection) {
            return new AdapterResult(new DetailViewListAdapter(inf, ((LayoutSection) sections.get(0)).items, row));
        } else {
            // Also reached when the only remaining section is the related-list section, or when
            // several sections remain.
            return new AdapterResult(new DetailViewExpandableAdapter(inf, sections, row));
        }
        
    }
    
    /**
     * current is the section receiving field and compound items, and null means "use
     * sections.lastSection()". Tracing [Field A, Heading H, Field B, Twistie(Heading T, Field C),
     * Field D] gives "" [A], H [B], T [C, D], because D falls into the last section added.
     */
    private static void buildSections(Sections sections, List<SCLayoutItem> items) {
        LayoutSection current = null;
        
        for(SCLayoutItem i : items) {
            switch(i.getType()) {
                case Heading:
                    current = new LayoutSection(i.getLabel());
                    sections.add(current);
                    break;
                case Compound:
                    if (current == null) {
                        current = sections.lastSection();
                    }
                    current.items.add(i);
                    break;
                case Field:
                    if (current == null) {
                        current = sections.lastSection();
                    }
                    current.items.add(i);
                    // Only Field items get ensureMetadataLoaded; Compound items are added as they
                    // are.
                    i.ensureMetadataLoaded();
                    break;
                case Twistie:
                    // Resetting current makes items after the twistie join the last section added
                    // during the recursion, not the section open before it.
                    current = null;
                    buildSections(sections, i.getTwistieLayout().getLayoutItems());
                    break;
            }
        }
    }

    /**
     * Lets the fragment set the click listener and read the row without knowing which adapter kind
     * it holds.
     */
    protected static interface DetailViewAdatperBase {
        void setRowClickedListener(RowClickedListener rowHandler);
        SObject getRow();
    }
    
    /**
     * The constructor sets exactly one of the pair and leaves the other null, and the accessors
     * test which one is non-null.
     */
    static class AdapterResult extends Pair<DetailViewExpandableAdapter, DetailViewListAdapter> {
        AdapterResult(DetailViewExpandableAdapter expandableAdapter) {
            super(expandableAdapter,null);
        }
        AdapterResult(DetailViewListAdapter listAdapter) {
            super(null,listAdapter);
        }
        
        boolean isExapndableListAdapter() {return first != null; }
        DetailViewExpandableAdapter getExpandableListAdapter() {return first; }
        DetailViewListAdapter getListAdapter() {return second; }
        DetailViewAdatperBase getAdapterBase() {return first != null ? first : second; }
    }
    
    /**
     * ArrayList with an initial capacity of 4, holding the sections in display order.
     */
    static class Sections extends ArrayList<Section> {
        Sections() {
            super(4);
        }
        /**
         * Casts the last element to LayoutSection, so it must only be called while layout sections
         * are built, before the related-list section is appended. When the list is empty, it adds
         * an unlabeled section and returns that.
         */
        LayoutSection lastSection() {
            LayoutSection s;
            if (size() > 0) {
                s = (LayoutSection) this.get(size()-1);
            } else {
                s = new LayoutSection("");
                add(s);
            }
            return s;
        }
        
        /**
         * Only LayoutSections are pruned; the related-list section is kept whatever it holds.
         * Removal goes through the iterator so the list can shrink while it is walked.
         */
        void removeEmptyItems(SObject row) {
            Iterator<Section> itr = iterator();
            while(itr.hasNext()) {
                Section s = itr.next();
                if (s instanceof LayoutSection) {
                    LayoutSection ls = (LayoutSection) s;
                    ls.removeEmptyItems(row);
                    if (ls.items.size() == 0) {
                        itr.remove();
                    }
                }
            }
        }
    }
    
    /**
     * One group of rows: a label, a row count, the row objects, their views, and a click intent.
     * The default intent is null, meaning a tap does nothing.
     */
    static abstract class Section {
        final String label;
        
        Section(String label) {
            this.label=label;
        }
        
        abstract int size();
        abstract Object getItem(int position);
        abstract View getChildView(int childPosition, LayoutInflater inf, View convertView, SObject row);
        Intent getIntentForClickAction(int childPosition, View viewClicked, SObject row) {return null; }
    }
    
    static abstract class SectionImpl<T> extends Section {
        final List<T> items;
        SectionImpl(String title) {
            this(title, new ArrayList<T>());
        }
        /**
         * Stores the given list itself, so the related-list section keeps the list returned by the
         * schema factory.
         */
        SectionImpl(String title,List<T> items) {
            super(title);
            this.items = items;
        }
        
        int size() {
            return items.size();
        }
        Object getItem(int position) {
            return items.get(position);
        }
    }
    
    static class LayoutSection extends SectionImpl<SCLayoutItem> {
        LayoutSection(String label) {
            super(label);
        }

        /**
         * The renderer is picked per item, and a recycled view is used only if its Integer tag
         * matches that renderer's view type. Views tagged with RL_TAG, or with another type, are
         * inflated anew and tagged.
         */
        View getChildView(int childPosition, LayoutInflater inf, View convertView, SObject row) {
            SCLayoutItem item = items.get(childPosition);
            ItemRenderer render = DetailViewRowRenderers.getRenderer(item);
            int renderViewType = render.getItemViewType();
            
            if (convertView == null || !(convertView.getTag() instanceof Integer) || ((Integer)convertView.getTag()).intValue() != renderViewType) {
                convertView = inf.inflate(render.getLayoutId(), null);
                convertView.setTag(Integer.valueOf(renderViewType));
            }
            render.renderView(convertView, item, row);
            return convertView;
        }
        
        Intent getIntentForClickAction(int childPosition, View viewClicked, SObject row) {
            SCLayoutItem item = items.get(childPosition);
            return item.getIntentForClickAction(viewClicked.getContext(), row);
        }

        /**
         * Drops each item that reports no value for this row, using iterator removal.
         */
        void removeEmptyItems(SObject row) {
            Iterator<SCLayoutItem> itr = items.iterator();
            while(itr.hasNext()) {
                SCLayoutItem i = itr.next();
                if (!i.hasValueInRow(row)) {
                    itr.remove();
                }
            }
        }
    }
    
    static class RelatedListSection extends SectionImpl<SCRelated> {
        /**
         * Tag marking views inflated from the related-row layout, so they are not reused for
         * layout rows or the other way round.
         */
        private final static String RL_TAG = "RL_TAG";
        
        RelatedListSection(String title, List<SCRelated> relateds) {
            super(title, relateds);
        }

        View getChildView(int childPosition, LayoutInflater inf, View convertView, SObject row) {
            if (convertView == null || !RL_TAG.equals(convertView.getTag())) {
                convertView = inf.inflate(R.layout.detail_view_row_related, null);
                convertView.setTag(RL_TAG);
            }
            SCRelated rl = items.get(childPosition);
            TextView lbl = (TextView) convertView.findViewById(R.id.row_name);
            lbl.setText(rl.getLabel());

            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageBitmap(rl.getIcon());
            
            return convertView;
        }
        
        Intent getIntentForClickAction(int childPosition, View viewClicked, SObject row) {
            // Opens the related list for the tapped position, with the current row as its parent.
            return RelatedListActivity.intentForParent(viewClicked.getContext(), row, items.get(childPosition));
        }
    }
}
