/*
 * Creates a new passcode from two entries. The first submit stores the code and switches to
 * confirm mode; the second compares it with the first. On a match it stores the hash, unlocks,
 * requests activation and hides the keyboard; on a mismatch it shows an error. After a successful
 * creation every later submit returns true at once.
 */
package com.salesforce.crm;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.udas.TransportService;

public class CreatePasscodeFragment extends PasscodeFragment {
    private String firstPasscode;
    private boolean didActivate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The mode is set after the base view is built, so creation always starts in Create.
        setMode(PasscodeMode.Create);
        return view;
    }

    @Override
    protected boolean onSubmit(String passcode) {
        // Guards against repeat submits after activation, which would otherwise compare again and
        // could store and activate a second time.
        if (didActivate) {
            return true;
        }
        switch (getMode()) {
        case Create:
            firstPasscode = passcode;
            setMode(PasscodeMode.CreateConfirm);
            return false;
        case Check:
            // With assertions disabled this falls through to return false.
            assert false : "Unexpected passcode mode for this fragment";
            break;
        case CreateConfirm:
            if (passcode.equals(firstPasscode)) {
                onPasscodeCreated(passcode);
            } else {
                // On a mismatch the first code is kept and the mode stays CreateConfirm, so the
                // next entry is compared with it again.
                onPasscodesDontMatch(passcode);
            }
            return true;
        }
        return false;
    }

    private void onPasscodeCreated(String passcode) {
        ActivationStatus status = ActivationStatus.getInstance(getActivity());
        // Only the hash goes into the activation status; the plain passcode goes to the passcode
        // manager to unlock.
        status.setPasscodeHash(hash(passcode));
        passcodeManager.unlock(passcode);
        TransportService.ACTIVATION.sendServiceRequest(getActivity());
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(entry.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        didActivate = true;
    }

    private void onPasscodesDontMatch(String passcode) {
        setErrorText(R.string.passcodes_dont_match);
    }
}
