/*
 * Builds a header view that shows an opportunity's current price book and a button to choose one.
 * The view is inflated lazily on the first getHeaderView call. setOpportunity registers this
 * object as the opportunity's edit listener, so every field change re-renders the label through
 * showPricebook. Both paths call showPricebook, which does nothing until both the views and the
 * opportunity exist, so either call order works.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SObject;

class PricebookHeader implements SObject.SObjectEditListener {
    private final Context context;
    private final View.OnClickListener choosePbListener;
    private View headerView;
    private TextView currentPricebook;
    private Button choose;
    private SObject opportunity;

    PricebookHeader(Context ctx, View.OnClickListener choosePbListener) {
        this.context = ctx;
        this.choosePbListener = choosePbListener;
    }	

    View getHeaderView() {
        if (headerView == null) {
            headerView = LayoutInflater.from(context).inflate(R.layout.pricebook_header, null);
            currentPricebook = (TextView) headerView.findViewById(R.id.current_pricebook);
            currentPricebook.setText("");
            choose = (Button) headerView.findViewById(R.id.choose_pricebook);
            choose.setOnClickListener(choosePbListener);
            // The button starts disabled; enableChooseButton turns it on and must be called only
            // after getHeaderView has created it.
            choose.setEnabled(false);
            showPricebook();
        }
        return headerView;
    }

    void enableChooseButton() {
        choose.setEnabled(true);
    }

    SObject getOpportunity() {
        return opportunity;
    }

    void setOpportunity(SObject oppty) {
        this.opportunity = oppty;
        oppty.setSObjectEditListener(this);
        showPricebook();
    }

    private void showPricebook() {
        // NO-OP until we have views ready
        if (currentPricebook == null || opportunity == null) return;
        // Example: with no Pricebook2Id value the label shows the select prompt in gray; with one,
        // it shows that price book's description in black.
        SObject pb = (SObject) opportunity.valueForField(opportunity.getField("Pricebook2Id"));
        if (pb == null) {
            currentPricebook.setText(R.string.select_a_price_book);
            currentPricebook.setTextColor(Color.GRAY);
        }
        else {
            currentPricebook.setText(pb.getDescription());
            currentPricebook.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void fieldChangeValue(SObject row, SCField field, Object oldValue, Object newValue) {
        showPricebook();
    }
}
