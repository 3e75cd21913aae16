/*
 * Lets the user pick a record for a reference field. makeIntent puts the field, the current value
 * and whether a value is required into the extras, and getSCObjectName later reads them back. It
 * resolves the field, sets up a type spinner when the field can point at several object types, and
 * adds a None header row when the field is optional. Each list view is wrapped so that records
 * created locally and not yet synced are hidden, and search goes through a loader that applies the
 * same filter. Picking another type in the spinner swaps the current object, rebuilds the list
 * views and reruns any active search.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.salesforce.crm.Formatter;
import com.salesforce.crm.LastSyncedView;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.list.ListViewFactory;
import com.salesforce.crm.activities.list.SCObjectListViewFragment;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.StandardObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.ui.UiIntent;

import java.util.List;

/**
 * List Pickers are used when a user wants to assign a value to a reference field.
 */
public class ReferencePickerFragment extends SCObjectListViewFragment {

    /**
     * Extra keys that makeIntent writes and that the header, title and getSCObjectName read back.
     */
    private static final String ARG_FIELD_NAME = "field_name";
    private static final String ARG_REQUIRED_VAL = "required";
    private static final String ARG_CURRENT_VAL = "current_val";
    private static final String ARG_CURRENT_NAME = "current_name";
    private static final String ARG_REFERENCE_LABEL = "ref_label";
    /**
     * Assigned in setupListViewHeader and used by setupReferenceTypeSpinner, so the header must be
     * set up before the spinner.
     */
    private Spinner referenceTypes;
    private ArrayAdapter<SCObject> referenceTypesAdapter;
    /**
     * The field's current id; its key prefix decides which type the spinner starts on.
     */
    private String startingValue;
    private SCField referenceField;
    /**
     * Identity marker stored as the None header's data, so hasListViewHeaderForNone can find it
     * with ==.
     */
    private static final Object NONE_ROW_MARKER_VALUE = new Object();

    /**
     * Builds the picker intent from a layout item's field, label and required flag.
     */
    public static UiIntent makeIntent(Context ctx, SCLayout.SCLayoutItem item, SObject row) {
        SCField f = item.getLayoutField();
        UiIntent i = makeIntent(ctx, row, f, item.getLabel(), item.isRequired());
        // The OpportunityId value is cast to SObject, so on this path it must hold the related
        // opportunity record, not an id string.
        if (f.getName().equals("PricebookEntryId") && f.getSCObject().isObject(StandardObject.OpportunityLineItem)) {
            //A line item's PricebookEntry must come from the opportunity's pricebook,
            //so use the pricebook entry picker.
            i = PricebookEntryPickerFragment.makeIntent(i, (SObject) row.valueForField(row.getField("OpportunityId")));
        }
        return i;
    }

    /**
     * The target is ReferencePickerActivity, which chooses the fragment, and the same extras
     * become the fragment's arguments.
     */
    public static UiIntent makeIntent(Context ctx, SObject row, SCField f, String label, boolean required) {
        Intent i = new Intent(ctx, ReferencePickerActivity.class);
        i.putExtra(ARG_REFERENCE_LABEL, label);
        // The raw value is cast to String, so the reference field must hold its id here.
        i.putExtra(ARG_CURRENT_VAL, (String) row.valueForField(f.getName()));
        // An empty field shows the none string instead of a formatted name, so this extra is
        // always set.
        i.putExtra(ARG_CURRENT_NAME, getCurrentName(ctx, row, f).toString());
        i.putExtra(ARG_REQUIRED_VAL, required);
        // Name of the object that owns the field; getSCObjectName uses it to look the field up
        // again.
        i.putExtra("object_type", f.getSCObject().getName());
        i.putExtra(ARG_FIELD_NAME, f.getName());
        return new UiIntent(i, ReferencePickerFragment.class, i.getExtras());
    }

    private static CharSequence getCurrentName(Context ctx, SObject row, SCField refField) {
        Object val = row.valueForField(refField);
        return val == null ? ctx.getString(R.string.picker_none) : Formatter.format(ctx, refField, row, false);
    }

    @Override
    protected String getPersistentListViewNameSuffix() {
        return " Picker";
    }

    @Override
    protected boolean shouldHaveMenu() {
        return false;
    }

    @Override
    protected int getListViewHeaderLayoutId() {
        return R.layout.reference_picker_header;
    }

    @Override
    protected boolean shouldUseExplicitListViewDefinitionSpinner() {
        return true;
    }

    /**
     * The current-value line is hidden only when no name was passed in the arguments.
     */
    @Override
    protected void setupListViewHeader(View header, Spinner filter, LastSyncedView lastSync) {
        referenceTypes = (Spinner) header.findViewById(R.id.object_type_filter);
        TextView current = (TextView) header.findViewById(R.id.reference_picker_current_value);
        String currentName = getArguments().getString(ARG_CURRENT_NAME);
        if (currentName == null) {
            current.setVisibility(View.GONE);
        } else {
            current.setText(getString(R.string.reference_picker_current_value, currentName));
        }
    }

    /**
     * Guarded, so repeated calls still leave only one None row.
     */
    private void addListViewHeaderForNone() {
        if (!hasListViewHeaderForNone()) {
            // Reuses the record row layout with only the title shown, so None looks like an
            // ordinary entry.
            View noneHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.scobject_list_item, getListView(), false);
            ((TextView)noneHeaderView.findViewById(android.R.id.title)).setText(R.string.picker_none);
            noneHeaderView.findViewById(android.R.id.text1).setVisibility(View.GONE);
            noneHeaderView.findViewById(android.R.id.text2).setVisibility(View.GONE);
            // Added as selectable, with the marker as its item data.
            getListView().addHeaderView(noneHeaderView, NONE_ROW_MARKER_VALUE, true);
        }
    }

    private boolean hasListViewHeaderForNone() {
        ListView lv = getListView();
        // Header views take the first getHeaderViewsCount positions, so only those positions are
        // scanned.
        for (int i = 0; i<lv.getHeaderViewsCount(); i++) {
            Object rv = lv.getItemAtPosition(i);
            if (rv == NONE_ROW_MARKER_VALUE) {
                return true;
            }
        }
        return false;
    }

    protected void setupReferenceTypeSpinner(final List<SCObject> types) {
        // With only one possible type there is nothing to choose, so the spinner is hidden and no
        // listener is attached.
        if (types.size() == 1) {
            referenceTypes.setVisibility(View.GONE);
        } else {
            this.referenceTypesAdapter = new SCObjectTypeAdapter(getActivity(), android.R.layout.simple_spinner_item, types);
            referenceTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The order matters: clear the old loader, switch scobject, then rebuild the
                    // list views, because getListViewDefinitions reads scobject.
                    destoryPreviousSObjectLoaders();

                    scobject = types.get(pos);

                    //Handle List Views
                    setListViewDefinitions(getListViewDefinitions(databases));
                    int selected = findPersistedListViewSelection();
                    setIndexOfSelectedListView(selected);

                    //Handle Search
                    if (isInSearchMode()) {
                        startLocalSearch();
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            referenceTypes.setAdapter(referenceTypesAdapter);

            // Preselects the type whose key prefix starts the current value. For example, with
            // prefixes "001" and "003" and the value "003xyz", position 1 is chosen. When nothing
            // matches, the spinner keeps its first entry.
            if (startingValue != null) {
                int position = 0;
                for (SCObject o : types) {
                    // If prefixes overlap, the first matching type in list order wins.
                    if (startingValue.startsWith(o.getPrefix())) {
                        referenceTypes.setSelection(position);
                        break;
                    }
                    position ++;
                }
            }
        }
    }

    @Override
    protected List<ListViewDefinition> getListViewDefinitions(DatabaseManager databases) {
        // Every definition is wrapped, so records that exist only locally are left out of the
        // picker's lists.
        List<ListViewDefinition> defs =  ListViewFactory.getListViews(getActivity(), databases, scobject);
        List<ListViewDefinition> res = Lists.newArrayListWithCapacity(defs.size());
        for (ListViewDefinition d : defs) {
            res.add(new ReferenceListViewDefinition(d));
        }
        return res;
    }

    @Override
    protected Loader<CursorHelper> createSearchLoader(Bundle args, long searchId) {
        // Uses the current scobject, so a search follows the spinner's type; the term comes from
        // the "term" argument.
        return new ReferencePickerLocalSearchLoader(getActivity(), databases, args.getString("term"), searchId, scobject);
    }

    private void destoryPreviousSObjectLoaders() {
        getLoaderManager().destroyLoader(0);
    }

    /**
     * Besides naming the starting object, this reads the arguments into fields, throws when the
     * named field does not exist, and builds the spinner and the None row.
     */
    @Override
    protected String getSCObjectName(Bundle args, SCFactory schema) throws InvalidSchemaReferenceException {
        SCObject o = schema.getSCObjectNamedOrThrow(args.getString("object_type"));
        String fn = args.getString(ARG_FIELD_NAME);
        referenceField = o.getFields().get(fn);
        if (referenceField == null) {
            throw new InvalidSchemaReferenceException("No field " + fn + " in object " + o.getName());
        }
        // Must be set before the spinner is built on the next lines, because the spinner uses it
        // to preselect a type.
        startingValue = args.getString(ARG_CURRENT_VAL);

        // When the flag is missing the field counts as optional, so a None row is offered.
        boolean isRequiredField = args.getBoolean(ARG_REQUIRED_VAL, false);
        setupReferenceTypeSpinner(referenceField.getReferences());

        //If this is a field that is not required, then we need to add the NONE option
        //as a header of the list.
        if (!isRequiredField) {
            addListViewHeaderForNone();
        }

        // Starts on the first referenced type, which is also the spinner's first entry.
        return referenceField.getReferences().get(0).getName();
    }

    @Override
    protected void postListViewDefinitionSetup() {
        //With a single list view, a single reference type and no search icon,
        //the list view spinner offers no choice, so hide it.
        if (getCountOfListViewDefinitions() == 1 && referenceField.getReferences().size() <= 1 && !hasSearchIcon()) {
            hideExplictListViewSpinner();
        }
    }

    /**
     * Uses the icon of the object that owns the field, not the icon of the referenced type.
     */
    @Override
    protected Bitmap getTitleIcon() {
        return referenceField.getSCObject().getIcon();
    }

    @Override
    protected CharSequence getTitleText() {
        String label = getArguments().getString(ARG_REFERENCE_LABEL);
        // The layout label fills in the title format string.
        return getString(R.string.reference_picker_title, label);
    }

    /**
     * Adapter for SCObject types; the drop-down shows the label from
     * {@link SCObject#getLabel()} and the object's icon.
     */
    private static class SCObjectTypeAdapter extends ArrayAdapter<SCObject> {

        /**
         * Used only for drop-down rows; the closed spinner keeps ArrayAdapter's own view, which
         * shows the item's toString.
         */
        private final LayoutInflater inf;

        SCObjectTypeAdapter(Context ctx, int layoutId, List<SCObject> items) {
            super(ctx, layoutId, items);
            inf = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled drop-down view is reused, and its label and icon are set again on every
            // call.
            if (convertView == null) {
                convertView = inf.inflate(R.layout.reference_picker_spinner_dropdown_item, parent, false);
            }
            SCObject obj = getItem(position);
            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            tv.setText(obj.getLabel());
            ImageView icon = (ImageView)convertView.findViewById(android.R.id.icon);
            icon.setImageBitmap(obj.getIcon());
            return convertView;
        }
    }
}
