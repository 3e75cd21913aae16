/*
 * Shows a username and password form and hands its submission to the hosting activity. The submit
 * button is enabled only while the input passes a simple check. The activity must implement
 * CredentialsSubmitListener, since onAttach casts it. A button click and any editor action on the
 * password field both go through onSubmit, which hides the keyboard and then calls the listener.
 * The activity reads the values back through getUsername and getPassword. The instructions text
 * also serves as the error line.
 */
package com.salesforce.crm.activation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.salesforce.crm.R;

/**
 * Fragment to collect user credentials from the user for activation.
 */
public class CredentialsFragment extends SherlockFragment implements TextWatcher,
        TextView.OnEditorActionListener, View.OnClickListener {

    public interface CredentialsSubmitListener {
        public void onCredentialsSubmit();
    }

    /**
     * Set in onAttach and called by onSubmit, so submitting needs the fragment attached to a
     * listening activity.
     */
    private CredentialsSubmitListener listener;

    private TextView instructions;
    private EditText username;
    private EditText password;
    private Button activate;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.credentials_f, container, false);
        instructions = (TextView) v.findViewById(R.id.activation_instructions);

        // Both fields register this fragment as their text watcher, so every edit reruns the
        // enabling check in afterTextChanged.
        username = editText(v, R.id.activate_username, "");
        password = editText(v, R.id.activate_password, "");
        password.setOnEditorActionListener(this);

        activate = (Button) v.findViewById(R.id.activation_activate_button);
        // Starts disabled because empty fields fail the check in afterTextChanged.
        activate.setEnabled(false);
        activate.setOnClickListener(this);

        return v;
    }

    /**
     * Shows an error in red in place of the instructions. showInstructions restores the default
     * text and black colour.
     */
    void setErrorText(CharSequence c) {
        instructions.setText(c);
        instructions.setTextColor(Color.RED);
    }

    void showInstructions() {
        instructions.setText(R.string.activation_instructions);
        instructions.setTextColor(Color.BLACK);
    }

    private EditText editText(View v, int id, String deflt) {
        final EditText editText = (EditText)v.findViewById(id);
        editText.setText(deflt);
        editText.addTextChangedListener(this);
        return editText;
    }

    String getUsername() {
        return username.getText().toString();
    }
    
    String getPassword() {
        return password.getText().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (CredentialsSubmitListener)activity;
    }

	@Override
	public void onClick(View v) {
		onSubmit();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The username must be longer than two characters and contain an @, and the password must
		// be non-empty. For example, "a@" fails on length, while "a@b" with a one-character
		// password enables the button.
		activate.setEnabled(
        		username.getText().length() > 2 &&
        		password.getText().length() > 0 &&
        		username.getText().toString().contains("@"));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onSubmit();
		return true;
	}

    /**
     * setText notifies the text watchers, so clearing the password also disables the submit
     * button.
     */
    public void resetPassword() {
        password.setText("");
    }
    
    private void onSubmit() {
		// Hides the soft keyboard before notifying the listener, using the button's window token.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activate.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		listener.onCredentialsSubmit();
    }
}
