/*
 * Shows a three-button dialog for one field of a record, titled with that field's formatted value,
 * that opens the phone dialer, opens a text-message composer, or cancels. The layout item and
 * record given to the package-private constructor supply the number; each action reads the field's
 * string value, turns it into a tel or text-message URI, and hands the intent to the host's
 * UiServices. A copy rebuilt by the framework through the no-argument constructor has no record,
 * so onCreate closes it at once.
 */
package com.salesforce.crm.activities.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.salesforce.crm.R;
import com.salesforce.crm.Uris;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.RetainedButtonsDialogFragment;
import com.salesforce.ui.UiIntent;

/**
 * Pop-up menu for choosing what to do with a number: either make a phone
 * call or send a text message.
 */
public class TextDialChooseDialogFragment extends RetainedButtonsDialogFragment {

    /**
     * Names the field of row that holds the number; both actions and the title read it.
     */
    private final SCLayout.SCLayoutItem layoutItem;
    private final SObject row;
    private final UiServicesProvider uiServicesProvider;

    TextDialChooseDialogFragment(SCLayout.SCLayoutItem aItem, SObject aRow, UiServicesProvider uiServicesProvider) {
        layoutItem = aItem;
        row = aRow;
        this.uiServicesProvider = uiServicesProvider;
    }

    /**
     * Used when the dialog is restored after its process was killed. It then has no record to
     * act on, so it closes; tapping the number opens it again.
     */
    public TextDialChooseDialogFragment() {
        this(null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null row means the framework rebuilt this fragment with the no-argument constructor;
        // turning off showsDialog before dismissing keeps an empty dialog window from being shown.
        if (row == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    private void startDialer() {
        final Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                Uris.makeTelUri(row.stringValue(layoutItem.getLayoutField())));
        // Passing null as the ActivityResult leaves any result from the dialer unhandled.
        uiServicesProvider.getUiServices().startActivityForResult(new UiIntent(dialIntent), null);
    }

    private void startTextMsg() {
        final Intent textIntent = new Intent(Intent.ACTION_SENDTO,
                Uris.makeTextMsgUri(row.stringValue(layoutItem.getLayoutField())));
        uiServicesProvider.getUiServices().startActivityForResult(new UiIntent(textIntent), null);
    }

    @Override
    protected void configureView(View aDialogView) {
        // Set up the User interaction
        setupButton(aDialogView, R.id.dialog_button_1, R.string.dial_text_dial,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fields stay set after dismiss, so startDialer can still read the
                        // number once the dialog is closed.
                        dismiss();
                        startDialer();
                    }
                });

        setupButton(aDialogView, R.id.dialog_button_2, R.string.dial_text_text,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        startTextMsg();
                    }
                });
        setupButton(aDialogView, R.id.dialog_button_3, R.string.dial_text_cancel,
                    new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

    }

    @Override
    protected CharSequence getTitleString() {
        return layoutItem.getFormattedValue(getActivity(), row);
    }

}
