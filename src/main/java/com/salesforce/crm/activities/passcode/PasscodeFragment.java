/*
 * Base passcode screen that inflates the layout and sends both the enter button and the keyboard
 * editor action down one submit path. Each mode sets its own title and instruction strings.
 * trySubmit enforces the minimum length and passes the text to onSubmit, which subclasses
 * override; here it returns false. hash turns the passcode into a keyed SHA-1 signature whose key
 * includes the device id. The passcode manager is taken from the application in onAttach, which
 * runs before onCreateView, so subclasses can use it whenever a submit arrives.
 */
package com.salesforce.crm.activities.passcode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.R;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Sha1Signer;
import com.salesforce.device.DeviceId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

/**
 * Displays passcode screen including title, instructions, errors, and text entry field.
 * Validation left up to subclasses, this is just the UI.
 */
class PasscodeFragment extends Fragment implements TextView.OnEditorActionListener, View.OnClickListener {
    protected static final Logger logger = AXMLog.getLogger(PasscodeFragment.class);

    /**
     * Inputs of 1 to 3 characters are rejected with a toast in trySubmit.
     */
    protected static final int MIN_PASSCODE_LENGTH = 4;

    private TextView title;
    private TextView error;
    private TextView instr;
    protected EditText entry;

    /**
     * Null until the first setMode call, so that first call always differs and applies its texts.
     */
    private PasscodeMode currentMode;

    protected PasscodeManager passcodeManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.passcode_f, container, false);
        title = (TextView) v.findViewById(R.id.passcode_title);
        error = (TextView) v.findViewById(R.id.passcode_error);
        instr = (TextView) v.findViewById(R.id.passcode_instructions);
        entry = (EditText) v.findViewById(R.id.passcode_text);
        entry.setOnEditorActionListener(this);
        Button go = (Button) v.findViewById(R.id.passcode_enter_button);
        go.setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the application object is a CrmMobileApp; any other type throws
        // ClassCastException.
        this.passcodeManager = ((CrmMobileApp) activity.getApplication()).getPasscodeManager();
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
        // The params fill the format arguments of the string resource, such as the remaining
        // attempt count.
        error.setText(getString(stringId, params));
    }

    protected void setEntryText(String txt) {
        entry.setText(txt);
    }

    public void requestFocus() {
        // Allows focus by touch first, so requestFocus can take focus before the keyboard is
        // shown.
        entry.setFocusableInTouchMode(true);
        entry.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(entry, 0);
    }

    /**
     * Each mode pairs a title string with an instruction string; Create and CreateConfirm share a
     * title and differ only in instructions.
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

    protected PasscodeMode getMode() {
        return currentMode;
    }

    protected void setMode(PasscodeMode newMode) {
        setMode(newMode, true);
    }

    protected void setMode(PasscodeMode newMode, boolean clearEntry) {
            // Setting the current mode again does nothing, so neither the entry nor the error text
            // is cleared.
            if (newMode != currentMode) {
            setTitleText(newMode.titleId);
            setInstructionText(newMode.instructionsId);
            if (clearEntry) {
                entry.setText("");
            }
            // The error text is always cleared on a real mode change, so setErrorText must follow
            // setMode to stay visible.
            error.setText("");
            currentMode = newMode;
            entry.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        trySubmit();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Logs every editor action with its id and key event.
        logger.info("onEditorAction view=" + v + " actionId=" + actionId + " event=" + event);
        return trySubmit();
    }

    private boolean trySubmit() {
        CharSequence pc = entry.getText();
        // Empty input returns false and does nothing; "123" shows the minimum-length toast and
        // returns false; "1234" goes to onSubmit, whose result is returned.
        if (pc.length() > 0 && pc.length() < MIN_PASSCODE_LENGTH) {
            Toast.makeText(getActivity(), getString(R.string.passcode_min_length, MIN_PASSCODE_LENGTH), Toast.LENGTH_SHORT).show();
        } else if (pc.length() > 0) {
            return onSubmit(pc.toString());
        }
        return false;
    }

    protected boolean onSubmit(String enteredPasscode) {
        return false;
    }

    protected String hash(String passcode) {
        // The passcode is wrapped in fixed prefix and suffix strings before signing.
        String toHash = "aw90uq0w912309l1kn23" + passcode + "asdu9sadua-0sd";
        // The key includes the device id, so the same passcode gives a different hash on another
        // device.
        String key = "asd0asdkjapsdokj" + DeviceId.getDeviceId(getActivity());

        try {
            return Sha1Signer.sign(toHash, key);
        } catch (InvalidKeyException e) {
            // Both checked signing exceptions are rethrown unchecked, so callers get a String or
            // an exception.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
