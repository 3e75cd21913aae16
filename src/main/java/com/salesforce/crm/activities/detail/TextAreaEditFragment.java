package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.UiIntent;

/**
 * Edits a text area value. The hosting activity must implement ResultListener, because onClick
 * casts to it.
 */
public class TextAreaEditFragment extends Fragment implements View.OnClickListener {
    // Construction/start parameters.
    // See {@link #makeIntent}.
    static final String EXTRA_FIELD_LABEL = "field_label";
    private static final String EXTRA_VALUE = "value";
    private static final String EXTRA_MAX_LEN = "max_len";
    private static final String EXTRA_REQUIRED = "required";


    /**
     * Creates the data to start this activity.
     * @param ctx the context required to launch the Activity through the Intent
     * @param item the layout item of the field being edited
     * @param rowToEdit the row to fetch the current value from
     */
    static UiIntent makeIntent(Context ctx, SCLayout.SCLayoutItem item, SObject rowToEdit) {
        SCField textAreaFieldToEdit = item.getLayoutField();
        return makeIntent(ctx, textAreaFieldToEdit, item.getLabel(), item.isRequired(), rowToEdit);
    }

    /**
     * Creates the data to start this activity.
     * @param ctx the context required to launch the Activity through the Intent
     * @param textAreaFieldToEdit the field being edited
     * @param rowToEdit the row to fetch the current value from
     */
    static UiIntent makeIntent(Context ctx, SCField textAreaFieldToEdit,
            String label, boolean isRequired, SObject rowToEdit) {
        Intent intent = new Intent(ctx, TextAreaEditActivity.class);
        intent.putExtra(EXTRA_FIELD_LABEL, label);
        intent.putExtra(EXTRA_VALUE, rowToEdit.stringValue(textAreaFieldToEdit));
        intent.putExtra(EXTRA_MAX_LEN, textAreaFieldToEdit.getMaxLengthOfTextInput());
        intent.putExtra(EXTRA_REQUIRED, isRequired);
        // The intent extras double as the fragment arguments, so the activity reads the label and
        // the fragment reads the value from the same keys.
        return new UiIntent(intent,
                TextAreaEditFragment.class, intent.getExtras());
    }

    public interface ResultListener {
        void onTextAreaEditCanceled(Fragment src);
        void onTextAreaEditResult(Fragment src, String newValue);
    }

    private EditText editText;
    private Button cancelButton;
    private Button saveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.textarea_edit_f, container, false/*attachToRoot*/);
        editText = (EditText)v.findViewById(R.id.row_value);
        Bundle args = getArguments();

        // A required field only gets a hint here.
        if (args.getBoolean(EXTRA_REQUIRED, false)) {
            editText.setHint(R.string.field_required_hint);
        }

        int maxLen = args.getInt(EXTRA_MAX_LEN, 0);
        if (maxLen > 0) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
        }

        String txt;
        // Saved state wins over the arguments, so edits survive a rotation instead of reverting to
        // the original value.
        if (savedInstanceState == null) {
            txt = args.getString(EXTRA_VALUE);
        } else {
            txt = savedInstanceState.getString(EXTRA_VALUE);
        }

        editText.setText(txt);

        cancelButton = (Button)v.findViewById(R.id.cancel_button);
        saveButton = (Button)v.findViewById(R.id.save_button);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses the EXTRA_VALUE key, which onCreateView reads back.
        outState.putString(EXTRA_VALUE, editText.getText().toString());
    }

    @Override
    public void onClick(View v) {
        // The cast throws ClassCastException if the host activity doesn't implement
        // ResultListener.
        if (v == cancelButton) {
            ((ResultListener)getActivity()).onTextAreaEditCanceled(this);
        } else if (v == saveButton) {
            ((ResultListener)getActivity()).onTextAreaEditResult(this,
                    editText.getText().toString());
        }
    }

}
