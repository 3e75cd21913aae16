/*
 * Passcode screen in check mode. It unlocks the app and finishes the host activity when the hash
 * of the entry matches the stored hash. Each mismatch is recorded with the PasscodeManager and the
 * screen shows how many tries remain. Once the returned count reaches MAX_ATTEMPTS, it requests a
 * wipe and reset, opens ActivationActivity and finishes.
 */
package com.salesforce.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.salesforce.crm.activation.ActivationActivity;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.udas.TransportService;

public class PasscodeRequiredFragment extends PasscodeFragment {

    private static final int MAX_ATTEMPTS = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Called after super so the views it updates already exist.
        setMode(PasscodeMode.Check);
        return v;
    }

    /**
     * Check if the user has entered the correct passcode and if so unset the lock flag.
     * @param enteredPasscode
     * @return true if the activity wants to consume the event
     */
    @Override
    protected boolean onSubmit(String enteredPasscode) {
        String thisHash = hash(enteredPasscode);
        String setHash = ActivationStatus.getInstance(getActivity()).getPasscodeHash();
        // If no hash is stored, setHash is null, equals returns false and the entry counts as a
        // failed attempt.
        if (thisHash.equals(setHash)) {
            ((CrmMobileApp) getActivity().getApplication()).getPasscodeManager().unlock(enteredPasscode);
            getActivity().finish();
        } else {
            int attempts = passcodeManager.addFailedPasscodeAttempt();
            setEntryText("");
            // With MAX_ATTEMPTS 10, counts 1 to 8 show the tries left (a count of 3 shows 7), a
            // count of 9 shows the final warning, and 10 or more triggers the wipe.
            if (attempts < MAX_ATTEMPTS - 1) {
                setErrorText(R.string.passcode_try_again, MAX_ATTEMPTS - attempts);
            } else if (attempts < MAX_ATTEMPTS) {
                setErrorText(R.string.passcode_final);
            } else {
                setErrorText(R.string.passcode_erase_data);
                TransportService.WIPE_AND_RESET.sendServiceRequest(getActivity(), true);
                Intent i = new Intent(getActivity(), ActivationActivity.class);
                this.startActivity(i);
                getActivity().setResult(42);
                getActivity().finish();
            }
        }
        // Always true, so the editor action is consumed whether the passcode matched or not.
        return true;
    }

}
