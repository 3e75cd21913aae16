/*
 * Runs the two-step passcode setup. The first submit stores the text and switches to confirmation;
 * a matching second entry stores the passcode hash, unlocks the passcode manager, asks the
 * transport service to activate and hides the keyboard. A mismatch drops the stored first entry
 * and returns to Create with an error. Mode, entry text and first passcode go into the instance
 * state and are restored on recreation, so a rotation during confirmation keeps progress.
 */
package com.salesforce.crm.activities.passcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.salesforce.crm.R;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.udas.TransportService;

/**
 * Displays passcode creation screen including instructions, and text entry field.
 */
public class CreatePasscodeFragment extends PasscodeFragment {

    private static final String KEY_MODE = "pc_mode";
    private static final String KEY_PC = "pc_text";
    private static final String KEY_FPC = "fpc_text";


    private String firstPasscode;

    /**
     * Set once activation has been started, so that repeated submits
     * (button taps or soft key) are ignored.
     */
    private boolean didActivate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Recreated?  Get stateful UI info.
        if (savedInstanceState != null) {
            // A bundle without a mode key falls through to a fresh Create mode below.
            String m = savedInstanceState.getString(KEY_MODE);
            if (m != null) {
                final PasscodeMode mode = PasscodeMode.valueOf(m);
                // Passing false leaves the entry untouched, because the saved text is put back on
                // the next line.
                setMode(mode, false);
                setEntryText(savedInstanceState.getString(KEY_PC));
                firstPasscode = savedInstanceState.getString(KEY_FPC);
                return v;
            }
        }


        setMode(PasscodeMode.Create);
        return v;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MODE, getMode().toString());
        outState.putString(KEY_PC, entry.getText().toString());
        // firstPasscode is null while in Create mode, and restoring it gives null again.
        outState.putString(KEY_FPC, firstPasscode);
    }


    @Override
    protected boolean onSubmit(String enteredPasscode) {
        // Once activation has started, every submit returns false and does nothing until
        // clearEntryText resets the flag.
        if (!didActivate) {
            switch (getMode()) {
                case Create:
                    this.firstPasscode = enteredPasscode;
                    setMode(PasscodeMode.CreateConfirm);
                    // Returns false after the first step and true after any confirm attempt; the
                    // value is passed back as the editor action result.
                    return false;

                case CreateConfirm:
                    if (enteredPasscode.equals(firstPasscode)) {
                        onPasscodeCreated(enteredPasscode);
                    } else {
                        onPasscodesDontMatch(enteredPasscode);
                    }
                    return true;

                case Check:
                    // With assertions disabled, this case simply returns false.
                    assert false : "Unexpected passcode mode for this fragment";
                    return false;
            }
        }
        return false;
    }

    private void onPasscodeCreated(String passcode) {
        // save passcode hash in activationStatus
        final ActivationStatus activationStatus = ActivationStatus.getInstance(getActivity());
        // Only the hash is persisted; the plain passcode goes solely to the manager to unlock it.
        activationStatus.setPasscodeHash(hash(passcode));
        passcodeManager.unlock(passcode);


        TransportService.ACTIVATION.sendServiceRequest(getActivity());

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(entry.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Set after the activation request and the keyboard hiding, so the guard applies from the
        // next submit on.
        didActivate = true;

    }

    private void onPasscodesDontMatch(String passcode) {
        this.firstPasscode = null;
        setMode(PasscodeMode.Create);
        setErrorText(R.string.passcodes_dont_match);
    }


    /**
     * Clears the field and re-enables submits, so setup can run again after an activation.
     */
    public void clearEntryText() {
        setEntryText("");
        didActivate = false;
    }

}
