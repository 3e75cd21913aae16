package com.salesforce.crm.activities.passcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.R;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.udas.TransportService;

/**
 * Displays passcode re-auth text entry field, as well as instructions, errors, and an ok button.
 */
public class PasscodeRequiredFragment extends PasscodeFragment {

    /** Number of failed attempts after which the data gets wiped. */
    private static final int MAX_ATTEMPTS = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setMode(PasscodeMode.Check);
        return v;
    }

    @Override
    protected boolean onSubmit(String enteredPasscode) {
        final String thisHash = hash(enteredPasscode);
        final String setHash = ActivationStatus.getInstance(getActivity()).getPasscodeHash();

        if (thisHash.equals(setHash)) {
            ((CrmMobileApp) getActivity().getApplication()).getPasscodeManager().unlock(enteredPasscode);

            // "poke" TransportService, which may have been waiting while locked,
            // so syncing starts without the user having to do something else.
            TransportService.SYNC_POLL.sendServiceRequest(getActivity());
            getActivity().finish();

        } else {
            // Bad passcode attempt, increment the counter and maybe do something.
            int attempts = passcodeManager.addFailedPasscodeAttempt();

            entry.setText("");
            if (attempts < MAX_ATTEMPTS - 1) {
                setErrorText(R.string.passcode_try_again, MAX_ATTEMPTS - attempts);
            } else if (attempts < MAX_ATTEMPTS) {
                setErrorText(R.string.passcode_final);
            } else {
                setErrorText(R.string.passcode_erase_data);
                TransportService.WIPE_AND_RESET.sendServiceRequest(getActivity(), true);

                // revert to default account so we get a new user the next time we login
                ActivationStatus.getInstance(getActivity()).addAccount(getActivity());

                // result code telling the caller that the data was wiped
                getActivity().setResult(BaseActivity.ACTIVITY_RESULT_FINISH_TASK);
                getActivity().finish();
            }
        }

        return true;
    }
}
