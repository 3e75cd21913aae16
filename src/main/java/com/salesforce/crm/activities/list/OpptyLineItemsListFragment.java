/*
 * Related list of opportunity line items with a pricebook header above the rows. Once the
 * transport service is available, it loads the parent opportunity into the header. New items are
 * allowed only after that opportunity has a Pricebook2Id. Tapping the header's choose button opens
 * a pricebook picker, after a confirm dialog if local line items exist. The picked id is set on
 * the opportunity, every local line item of the opportunity is deleted, and the opportunity edit
 * is saved.
 */
package com.salesforce.crm.activities.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.detail.ReferencePickerFragment;
import com.salesforce.crm.activities.detail.SObjectLoader;
import com.salesforce.crm.activities.detail.SObjectLoaderResult;
import com.salesforce.crm.datastore.DataEditingFacade;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.EditStatus;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.ui.ButtonsDialogFragment;
import com.salesforce.ui.UiIntent;

public class OpptyLineItemsListFragment extends RelatedListFragment implements View.OnClickListener {

    private static final int OPPTY_LOADER_ID = -3;
    /**
     * Request code for the pricebook picker, checked in onActivityResult.
     */
    private static final int PB_PICKER_ID = 0x2a;

    private PricebookHeader pbHeader;

    @Override
    protected void setupListViewHeader(LayoutInflater inflater, ListView theListView) {
        super.setupListViewHeader(inflater, theListView);

        // The guard keeps the header from being added twice if the list view is set up again. The
        // fragment is passed in as the header's click listener.
        if (pbHeader == null) {
            pbHeader = new PricebookHeader(getActivity(), this);
            theListView.addHeaderView(pbHeader.getHeaderView(), null, true);
        }
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        super.onTransportServiceAvailable(ts);
        // The loader is started only here, because onCreateLoader needs transport to be set.
        loadOppty();
    }

    private void loadOppty() {
        // initLoader reuses an existing loader with this id, so repeated calls do not start a new
        // load. The opportunity id is read from the "rlf_pk_id" argument.
        getLoaderManager().initLoader(OPPTY_LOADER_ID, getArguments(), new LoaderManager.LoaderCallbacks<SObjectLoaderResult>() {
                @Override
                public Loader<SObjectLoaderResult> onCreateLoader(int id, Bundle args) {
                    return new OpptyLoader(getActivity(), args.getString("rlf_pk_id"), transport);
                }

                @Override
                public void onLoadFinished(Loader<SObjectLoaderResult> loader, SObjectLoaderResult res) {
                    pbHeader.setOpportunity(res.getSObject());

                    // Edit availability may have changed
                    getSherlockActivity().invalidateOptionsMenu();
                }

                @Override
                public void onLoaderReset(Loader<SObjectLoaderResult> loader) {
                }
            });
    }

    @Override
    public void onLoadFinished(Loader<CursorHelper> loader, CursorHelper data) {
        super.onLoadFinished(loader, data);
        pbHeader.enableChooseButton();
    }

    @Override
    protected boolean isNewAllowed() {
        // False until the opportunity has loaded and has a pricebook.
        return super.isNewAllowed() &&
                pbHeader != null && pbHeader.getOpportunity() != null &&
                pbHeader.getOpportunity().stringValue("Pricebook2Id") != null;
    }

    @Override
    public void onClick(View v) {
        // If line items exist, the dialog asks before changing the pricebook; otherwise the picker
        // opens directly.
        if (hasLineItems()) {
            ChangePricebookDialog d = new ChangePricebookDialog();
            d.show(getFragmentManager(), "dialog");
        } else {
            startPricebookPicker();
        }
    }

    private boolean hasLineItems() {
        // Counts line items whose OpportunityId equals the opportunity's primary id.
        return QueryHelper.countQuery(transport.getDatabaseManager().getDataDb(),
                0L,
                "select count(*) from SFOpportunityLineItem where OpportunityId=?",
                pbHeader.getOpportunity().getPrimaryId()) > 0L;
    }

    void startPricebookPicker() {
        SObject oppty = pbHeader.getOpportunity();
        // Assumes the opportunity type has a Pricebook2Id field with at least one referenced
        // object, whose label titles the picker.
        SCField pbField = oppty.getSCObject().getFields().get("Pricebook2Id");
        UiIntent i = ReferencePickerFragment.makeIntent(getActivity(),
                oppty, pbField, pbField.getReferences().get(0).getLabel(), false);

        startActivityForResult(i.getIntent(), PB_PICKER_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the picker is handled; the chosen id is in the "selected_value"
        // extra. The base class still sees every result.
        if (requestCode == PB_PICKER_ID && resultCode == Activity.RESULT_OK) {
            changePricebookId(data.getExtras().getString("selected_value"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private CursorHelper getAllLocalLineItems() {
        return transport.getDatabaseManager().getDataDb().query("Select * from SFOpportunityLineItem where OpportunityId=?",
                pbHeader.getOpportunity().getPrimaryId());
    }

    private void changePricebookId(String newPricebookId) {
        SObject oppty = pbHeader.getOpportunity();

        // If the opportunity has no Pricebook2Id field, nothing is changed or deleted.
        if (oppty.setValueIfFieldExists("Pricebook2Id", newPricebookId)) {

            final DataEditingFacade editFacade = transport.getEditFacade();
            final DatabaseManager mgr = transport.getDatabaseManager();
            CursorHelper c = getAllLocalLineItems();

            try {
                if (c.moveToFirst()) {
                    int colIdx = c.getColumnIndexOrThrow("Id");
                    do {
                        String lineItemId = c.getString(colIdx);
                        // Each line item is rebuilt from the current cursor row as the list's
                        // object type before it is deleted.
                        SObject row = SObject.makeSObject(mgr, lineItemId, scobject, null, c, false);
                        editFacade.deleteSObject(row);
                    } while (c.moveToNext());
                }

                // Saved after the deletes, with only the opportunity's changed values.
                editFacade.updateSObject(oppty, oppty.getChanges(), EditStatus.EditType.Edit, null);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                c.close();
            }
        }
    }

    /**
     * Confirm dialog: Yes dismisses it, finds the line-item fragment in the primary or secondary
     * container and opens the picker; No only dismisses. It is a public static class so the
     * framework can recreate it.
     */
    public static class ChangePricebookDialog extends ButtonsDialogFragment {
        @Override
        protected void configureView(View v) {
            Button b = setupButton(v, R.id.dialog_button_1, R.string.confirm_pricebook_change_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    OpptyLineItemsListFragment parent = (OpptyLineItemsListFragment)
                        findFragment(OpptyLineItemsListFragment.class, R.id.primary_fragment, R.id.secondary_fragment);

                    parent.startPricebookPicker();
                }
            });

            setButtonRed(b);

            setupButton(v, R.id.dialog_button_2, R.string.confirm_pricebook_chang_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.confirm_pricebook_change);
        }
    }

    /**
     * Loads the parent opportunity for the header through SObjectLoader.
     */
    private static class OpptyLoader extends SObjectLoader {

        public OpptyLoader(Context ctx, String recordId, ITransportService transport) {
            super(ctx, recordId, transport, false);
        }

        @Override
        protected SObject addtionalBackgroundProcessing(SObject row) {
            // Force loading of PB Id, just in case it hasn't been retrieved already
            SCField pb = row.getSCObject().getFields().get("Pricebook2Id");
            // Skipped when the object type has no Pricebook2Id field.
            if (pb != null) {
                row.valueForField(pb);
            }

            return super.addtionalBackgroundProcessing(row);
        }
    }


}
