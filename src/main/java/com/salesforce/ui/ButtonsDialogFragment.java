/*
 * Builds a cancelable AlertDialog whose body is the vertical_buttons_dialog layout. Subclasses
 * supply the title and wire up buttons in configureView, using setupButton to label, show and
 * attach a click handler to each button, and setButtonRed to restyle one.
 */
package com.salesforce.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.salesforce.crm.R;

public abstract class ButtonsDialogFragment extends DialogFragmentWithEvents {

    /**
     * Sets the button visible, so any button a subclass never sets up keeps whatever visibility
     * the layout gives it.
     */
    protected Button setupButton(View v, int btnId, int stringId, View.OnClickListener clicker) {
        Button b = (Button) v.findViewById(btnId);
        b.setText(stringId);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(clicker);
        return b;
    }

    protected void setButtonRed(Button b) {
        b.setBackgroundResource(R.drawable.red_btn_states);
        b.setTextColor(b.getContext().getResources().getColorStateList(R.drawable.red_btn_colors));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.vertical_buttons_dialog, null);
        // configureView runs before the dialog is built, so the buttons and their handlers are
        // ready when the dialog first shows.
        configureView(v);
        return new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(getTitleString()).setView(v).create();
    }

    /**
     * @return the title to display in the dialog
     */
    protected abstract CharSequence getTitleString();

    /**
     * Attach handlers to the buttons
     * @param v the inflated dialog content
     */
    protected abstract void configureView(View v);
}
