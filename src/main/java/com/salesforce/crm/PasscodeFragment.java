/*
 * Base fragment for a passcode screen. It inflates a layout with title, instructions, error and
 * entry views, and listens for the editor action on the entry field. On submit, an entry of one to
 * three characters gets a toast, and any longer entry goes to onSubmit, which returns false here
 * and is overridden by subclasses to check or store the passcode. setMode loads the title and
 * instruction texts from a PasscodeMode and clears the entry and error. hash salts the passcode
 * and signs it with Sha1Signer, using a key that includes the device id from DeviceId.
 */
package com.salesforce.crm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Sha1Signer;
import com.salesforce.device.DeviceId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

class PasscodeFragment extends Fragment implements TextView.OnEditorActionListener {
    protected static final Logger logger = AXMLog.getLogger(PasscodeFragment.class);
    protected static final int MIN_PASSCODE_LENGTH = 4;

    /**
     * Each mode pairs a title string resource with an instructions string resource; Create and
     * CreateConfirm share a title but differ in their instructions.
     */
    enum PasscodeMode {
        Create(R.string.passcode_create_title, R.string.passcode_create_instr),
        CreateConfirm(R.string.passcode_create_title, R.string.passcode_confirm_instr),
        Check(R.string.passcode_enter_title, R.string.passcode_enter_instr);

        final int titleId;
        final int instructionsId;

        PasscodeMode(int titleStringId, int instrStringId) {
            this.titleId = titleStringId;
            this.instructionsId = instrStringId;
        }
    }

    /**
     * Set in onAttach from the application's PasscodeManager, so it is null until the fragment is
     * attached.
     */
    protected PasscodeManager passcodeManager;

    /**
     * Null until the first setMode call, so that first call always differs from it and updates the
     * views.
     */
    private PasscodeMode currentMode;
    private TextView title;
    private TextView error;
    private TextView instr;
    protected EditText entry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here stay null until this method runs, so every setter below needs
        // onCreateView to have run first; attachToRoot is false because the fragment manager adds
        // the returned view itself.
        View v = inflater.inflate(R.layout.passcode_f, container, false);
        title = (TextView) v.findViewById(R.id.passcode_title);
        error = (TextView) v.findViewById(R.id.passcode_error);
        instr = (TextView) v.findViewById(R.id.passcode_instructions);
        entry = (EditText) v.findViewById(R.id.passcode_text);
        entry.setOnEditorActionListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting application to be CrmMobileApp, otherwise it throws
        // ClassCastException.
        passcodeManager = ((CrmMobileApp)activity.getApplication()).getPasscodeManager();
    }

    protected void setInstructionText(int stringId) {
        instr.setText(stringId);
    }
    protected void setTitleText(int stringId) {
        title.setText(stringId);
    }
    protected void setErrorText(int stringId) {
        error.setText(stringId);
    }
    protected void setErrorText(int stringId, Object... params) {
        // The params fill the format placeholders of the string resource through getString.
        error.setText(getString(stringId, params));
    }
    protected void setEntryText(String txt) {
        entry.setText(txt);
    }
    public void requestFocus() {
        entry.requestFocus();
    }

    protected PasscodeMode getMode() {
        return currentMode;
    }

    protected void setMode(PasscodeMode newMode) {
        // Setting the mode that is already current does nothing, so the entry text and error
        // survive; only a real change clears both and moves focus back to the entry.
        if (newMode != currentMode) {
            setTitleText(newMode.titleId);
            setInstructionText(newMode.instructionsId);
            entry.setText("");
            error.setText("");
            currentMode = newMode;
            entry.requestFocus();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        logger.info("onEditorAction view=" + v + " actionId=" + actionId + " event=" + event);
        String pc = entry.getText().toString();
        boolean handled = false;
        // An empty entry is ignored with no toast. One to three characters show the minimum-length
        // toast, so "12" is rejected, while "1234" reaches onSubmit.
        if (pc.length() > 0 && pc.length() < MIN_PASSCODE_LENGTH) {
            Toast.makeText(getActivity(),
                    getString(R.string.passcode_min_length, MIN_PASSCODE_LENGTH),
                    Toast.LENGTH_SHORT)
                    .show();
        } else if (pc.length() > 0) handled = onSubmit(pc);
        // This tells the framework whether the action was consumed; false lets the default editor
        // handling run.
        return handled;
    }

    /**
     * Default no-op that leaves the action unhandled.
     */
    protected boolean onSubmit(String enteredPasscode) {
        return false;
    }

    protected String hash(String passcode) {
        // The same passcode and the same device key give the same string, so a stored hash can
        // later be checked with plain equals.
        String toHash = "aw90uq0w912309l1kn23" + passcode + "asdu9sadua-0sd";
        String key = "asd0asdkjapsdokj" + DeviceId.getDeviceId(getActivity());
        try {
            // Both checked exceptions are rethrown as RuntimeException, so a signing failure
            // propagates to the caller rather than returning a value.
            return Sha1Signer.sign(toHash, key);
        } catch (InvalidKeyException e) {
            //no crypto exception handling really...
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
