package com.salesforce.crm.activities.detail;

import android.os.Bundle;

import com.google.common.collect.Lists;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DataFilter;
import com.salesforce.crm.datastore.DataFilters;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.DefaultFilters;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.SchemaConstants;
import com.salesforce.crm.datastore.SimpleValueDataFilter;
import com.salesforce.ui.UiIntent;

import java.util.Collections;
import java.util.List;

/**
 * Picker for PricebookEntry records. Search is not offered; the single list view
 * is restricted to the pricebook and currency of the parent opportunity.
 */
public class PricebookEntryPickerFragment extends ReferencePickerFragment implements SchemaConstants {

    private static final String ARG_PRICEBOOK_ID = "pricebookId";
    private static final String ARG_CURRENCY_CODE = "currencyIsoCode";

    /**
     * When creating Opportunity Line Items, the only valid PriceBookEntry are
     * in the pricebook for the opportunity, so the opportunity's pricebook and
     * currency are added to the picker arguments.
     *
     * @return an intent for this picker fragment
     */
    public static UiIntent makeIntent(UiIntent refPicker, SObject oppty) {
        // The pricebook and currency are added to refPicker's arguments, and those arguments are
        // passed on with its intent.
        Bundle args = refPicker.getArguments();
        args.putString(ARG_PRICEBOOK_ID, oppty.stringValue("Pricebook2Id"));
        args.putString(ARG_CURRENCY_CODE, oppty.stringValue("CurrencyIsoCode"));
        return new UiIntent(refPicker.getIntent(), PricebookEntryPickerFragment.class, args);
    }

    /**
     * Any intent built by makeIntent qualifies, because it always puts the pricebook key, even
     * when the opportunity has no pricebook and the stored value is null.
     */
    static boolean shouldUsePricebookEntryPicker(Bundle args) {
        return args.containsKey(ARG_PRICEBOOK_ID);
    }

    @Override
    protected int getListViewHeaderLayoutId() {
        return R.layout.reference_picker_header_no_search;
    }

    /**
     * Search is turned off to match the header layout without a search box.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected List<ListViewDefinition> getListViewDefinitions(DatabaseManager databases) {
        String pbId = getArguments().getString(ARG_PRICEBOOK_ID);
        String curr = getArguments().getString(ARG_CURRENCY_CODE);
        List<DataFilter> filters = Lists.newArrayList();
        // A null pricebook or currency drops that condition, so the list is restricted only by the
        // values present.
        if (pbId != null) {
            filters.add(new SimpleValueDataFilter("Pricebook2Id", "=", pbId));
        }
        if (curr != null) {
            filters.add(new SimpleValueDataFilter("CurrencyIsoCode", "=", curr));
        }
        final DataFilter pricebookFilter = new DataFilters.And(filters);

        // Unlike the superclass, this definition is not wrapped in ReferenceListViewDefinition, so
        // the local-only filter is not added to this list.
        ListViewDefinition pricebookListView = new DefaultFilters.All(getActivity(), scobject) {
            @Override
            public String getWhereClause(String primaryAlias) {
                return pricebookFilter.getWhereClause(primaryAlias);
            }
            @Override
            public List<String> getBinds() {
                return pricebookFilter.getBinds();
            }
        };
        return Collections.singletonList(pricebookListView);
    }

}
