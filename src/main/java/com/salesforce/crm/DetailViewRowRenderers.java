/*
 * Maps layout items to one of three shared renderer instances, each with its own view type and row
 * layout. The static block registers them through checkType, which rejects duplicate view types
 * and counts the distinct ones for getViewTypeCount. getRenderer sends Boolean fields to the
 * checkbox renderer, other fields and compound items to the field renderer, and headings and
 * twisties to the heading renderer.
 */
package com.salesforce.crm;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.salesforce.crm.datastore.SCField.FieldType;
import com.salesforce.crm.datastore.SCLayout.ItemType;
import com.salesforce.crm.datastore.SCLayout.SCLayoutItem;
import com.salesforce.crm.datastore.SObject;

import java.util.Set;

class DetailViewRowRenderers {
    
    private static final ItemRenderer headingRenderer;
    private static final ItemRenderer fieldRenderer;
    private static final ItemRenderer checkboxRenderer;
    /**
     * Number of distinct view types, 3 for the types 0, 1 and 2 registered below.
     */
    private static final int typeCount;
    
    static {
        Set<Integer> itemTypes = Sets.newHashSet();
        headingRenderer = checkType(new HeadingRenderer(), itemTypes);
        fieldRenderer = checkType(new FieldRenderer(), itemTypes);
        checkboxRenderer = checkType(new CheckboxFieldRenderer(), itemTypes);
        typeCount = itemTypes.size();
    }
    
    /**
     * For example, a Field whose layout field is Boolean gets checkboxRenderer (type 2), and a
     * Compound gets fieldRenderer (type 1). Any other item type throws.
     */
    static ItemRenderer getRenderer(SCLayoutItem layoutItem) {
        final ItemRenderer renderer;
        ItemType t = layoutItem.getType();
        
        switch(t) {
            case Field:
                if (layoutItem.getLayoutField().getType() == FieldType.Boolean) {
                    renderer = checkboxRenderer;
                } else {
                    renderer = fieldRenderer;
                }
                break;
            case Compound:
                renderer = fieldRenderer;
                break;
            case Heading:
            case Twistie:
                renderer = headingRenderer;
                break;
            default:
                throw new RuntimeException("Unexpected LayoutItemType of " + t);
        }
        return renderer;
    }
    
    static int geViewTypeCount() {
        return typeCount;
    }
    
    private static ItemRenderer checkType(ItemRenderer r, Set<Integer> types) {
        // Set.add returns false when the type is already present, so two renderers sharing a view
        // type fail class initialization.
        if (!types.add(r.getItemViewType())) {
            throw new RuntimeException("Error, " + r + " returned itemType " + r.getItemViewType() + " but that's already in use");
        }
        return r;
    }
    
    abstract static class ItemRenderer {
        /**
         * Adapters need view types to run from 0 to getViewTypeCount() - 1; the values 0, 1 and 2
         * with a count of 3 meet that.
         */
        abstract int getItemViewType(); //currently only one view per item type
        abstract int getLayoutId();
        abstract void renderView(View v, SCLayoutItem layoutItem, SObject row);
    }
    
    static class HeadingRenderer extends ItemRenderer {
        @Override
        int getItemViewType() {
            return 0;
        }
        @Override
        int getLayoutId() {
            return R.layout.detail_view_row_heading;
        }
        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            TextView h = (TextView) v.findViewById(R.id.row_name);
            h.setText(layoutItem.getLabel());
        }
    }
    
    /**
     * Extends HeadingRenderer to reuse the label in row_name, and adds the value text in
     * row_value.
     */
    static class FieldRenderer extends HeadingRenderer {
        private final int tappableColor;
        
        FieldRenderer() {
            tappableColor = Color.rgb(22,  121, 201);
        }
        
        @Override
        int getItemViewType() {
            return 1;
        }
        @Override
        int getLayoutId() {
            return R.layout.detail_view_row_field;
        }
        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);
            TextView tv = (TextView) v.findViewById(R.id.row_value);
            tv.setText(getValue(v.getContext(), row, layoutItem));
            // Values the item marks as clickable for this row are drawn in the tap color, others
            // in black.
            tv.setTextColor(layoutItem.isClickable(row, false) ? tappableColor : Color.BLACK);
        }
        protected CharSequence getValue(Context ctx, SObject row, SCLayoutItem layoutItem) {
            return layoutItem.getFormattedValue(ctx, row);
        }
    }
    
    static class CheckboxFieldRenderer extends HeadingRenderer {
        @Override
        int getItemViewType() {
            return 2;
        }
        @Override
        int getLayoutId() {
            return R.layout.detail_view_row_checkbox;
        }
        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);
            ImageView cb = (ImageView) v.findViewById(R.id.row_value);
            // The cast expects a Boolean or null; null and false both show the unchecked image.
            Boolean val = (Boolean) row.valueForField(layoutItem.getLayoutField());
            cb.setImageResource(val != null && val.booleanValue() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        }
    }
}
