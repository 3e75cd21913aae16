/*
 * Builds and binds the list rows that show a record's layout items, in a read-only mode and an
 * edit mode. A RendererFactory picks an ItemRenderer for each item and record from the item's type
 * and the field's type; the list inflates a row with newView, fills it with renderView and passes
 * taps to onItemClick. checkType gives every renderer in a factory its own view type number, and
 * the edit factory numbers its renderers after those of the read-only factory it falls back to.
 * Edit renderers write input straight into the SObject (text watchers, checkbox listeners, date
 * dialogs) or through activity-result callbacks (pickers, barcode scans, attachments).
 * setUiServicesProvider has to be called before a file-picker or barcode button is tapped, because
 * those two renderers keep the provider themselves.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Sets;
import com.google.zxing.integration.android.BarcodeScanner;
import com.google.zxing.integration.android.IntentResult;
import com.googlecode.melvono.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;
import com.googlecode.melvono.widgets.DateSlider.FullDateTimeSlider;
import com.salesforce.crm.Formatter;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.AttachmentSObject;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCLayout.ItemType;
import com.salesforce.crm.datastore.SCLayout.SCLayoutItem;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.StandardObject;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.ui.DialogFragmentWithEvents;
import com.salesforce.ui.UiIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DetailRowRenderers handle the display of and interaction with {@linkplain SCLayoutItem}s.
 * 
 */
class DetailRowRenderers {
    private static final Logger logger = AXMLog.getLogger(DetailRowRenderers.class);

    /**
     * Blue marks labels and values that react to a tap; UNTAPPABLE_COLOR (black) marks everything
     * else, in both view and edit rows.
     */
    private static final int TAPPABLE_COLOR = Color.rgb(0x16, 0x79, 0xC9);
    private static final int UNTAPPABLE_COLOR = Color.BLACK;

    /**
     * Maps a layout item and its record to the renderer that draws it. For both factories here,
     * every renderer's view type lies in 0..getViewTypeCount()-1, so an adapter can use these
     * numbers directly to recycle rows. The read-only factory uses 0..4 (count 5), and the edit
     * factory adds 5..14 (count 15).
     */
    interface RendererFactory {
        ItemRenderer getRenderer(SCLayoutItem layoutItem, SObject row);

        /**
         * @return The total number of different view types returned by this RendererFactory.
         */
        int getViewTypeCount();

        /**
         * Passes the provider to the renderers that start activities from their own button
         * listeners rather than from onItemClick.
         */
        void setUiServicesProvider(UiServicesProvider ui);

    }

    /**
     * An {@link ItemRenderer} draws individual {@linkplain SCLayoutItem}s, such as heading rows and
     * field rows, and handles clicks on them.
     */
    abstract static class ItemRenderer {
        /**
         * Number assigned by the factory. checkType keeps it unique among that factory's
         * renderers, so recycled views are only rebound by a renderer of the same kind.
         */
        protected final int itemViewType;
        /**
         * When false, the default onItemClick starts nothing and field values stay black. The
         * edit-mode base classes always pass true.
         */
        protected final boolean allowClick;

        ItemRenderer(int itemViewType, boolean allowClick) {
            this.itemViewType = itemViewType;
            this.allowClick = allowClick;
        }

        int getItemViewType() {
            return itemViewType;
        }

        /**
         * Subclasses can use this method or override it to create their own UI view object.
         */
        View newView(final LayoutInflater inf) {
            // Inflated with a null parent, so the row's root layout parameters come from the list
            // when the view is attached.
            return inf.inflate(getLayoutId(), null);
        }

        /**
         * Subclasses can use their own layout id handle their specific rendering use cases.
         */
        protected abstract int getLayoutId();

        /**
         * Binds a view that newView of this same renderer created. Views are recycled between
         * items and records, so each binding has to set again every text, color, listener and tag
         * it relies on.
         */
        abstract void renderView(View v, SCLayoutItem layoutItem, SObject row);

        /**
         * Returns true only when an activity was started. The default asks the layout item for a
         * click intent for this row and starts it with no result callback, so nothing is written
         * back.
         */
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            if (allowClick) {
                UiIntent i = layoutItem.getIntentForClickAction(ctx, row);
                if (i != null) {
                    uiServicesProvider.getUiServices().startActivityForResult(i, null);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Shows only the item's label in row_name. Field and checkbox renderers call this first and
     * then fill in their value views.
     */
    private static class HeadingRenderer extends ItemRenderer {
        HeadingRenderer(int itemViewType, boolean allowClick) {
            super(itemViewType, allowClick);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_view_row_heading;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            final TextView h = (TextView) v.findViewById(R.id.row_name);
            h.setText(layoutItem.getLabel());
        }

    }

    private static class FieldViewRenderer extends HeadingRenderer {
        FieldViewRenderer(int itemViewType, boolean allowClick) {
            super(itemViewType, allowClick);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_view_row_field;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final TextView tv = (TextView) v.findViewById(R.id.row_value);
            setRowValue(tv, layoutItem, row);
        }

        /**
         * The value is blue only when clicks are allowed and the item reports itself clickable for
         * this row. isEdit tells the item whether that check is for view or edit mode.
         */
        protected void setRowValue(TextView tv, SCLayoutItem layoutItem, SObject row) {
            tv.setText(getValue(tv.getContext(), row, layoutItem));
            tv.setTextColor(allowClick && layoutItem.isClickable(row, isEdit()) ? TAPPABLE_COLOR : UNTAPPABLE_COLOR);
        }

        /**
         * False for the read-only renderers. BaseFieldViewEditRenderer returns true, which changes
         * the clickability question put to the layout item.
         */
        protected boolean isEdit() {
            return false;
        }

        protected CharSequence getValue(Context ctx, SObject row, SCLayoutItem layoutItem) {
            return layoutItem.getFormattedValue(ctx, row);
        }

    }

    private static class ReferenceFieldViewRenderer extends FieldViewRenderer {
        ReferenceFieldViewRenderer(int itemViewType, boolean allowClick) {
            super(itemViewType, allowClick);
        }

        @Override
        protected CharSequence getValue(Context ctx, SObject row, SCLayoutItem layoutItem) {
            CharSequence fv = layoutItem.getFormattedValue(ctx, row);
            // An empty formatted value still counts as a stored reference when the row has a value
            // for the field. In that case the row shows the record-not-available text instead of a
            // blank. A field with no value at all stays empty.
            if ((fv == null || fv.length() == 0) && row.hasValueForField(layoutItem.getLayoutField().getName())) {
                fv = ctx.getString(R.string.record_not_available);
            }
            return fv;
        }

    }

    private static class PhoneFieldViewRenderer extends FieldViewRenderer {
        PhoneFieldViewRenderer(int itemViewType, boolean allowClick) {
            super(itemViewType, allowClick);
        }

        @Override
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            if (!allowClick) {
                return false;
            }

            // On devices with telephony, a tap shows a TextDialChooseDialogFragment for this item
            // and row. Tablets and other devices without telephony get the layout item's ordinary
            // click intent.
            if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                TextDialChooseDialogFragment df = new TextDialChooseDialogFragment(layoutItem, row, uiServicesProvider);
                uiServicesProvider.getUiServices().showDialog(df);
                return true;
            }

            // Must not be able to make calls. Just do whatever the default action is.
            return super.onItemClick(ctx, layoutItem, row, uiServicesProvider);
        }

    }

    private static class CheckboxFieldViewRenderer extends HeadingRenderer {
        CheckboxFieldViewRenderer(int itemViewType, boolean allowClick) {
            super(itemViewType, allowClick);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_view_row_checkbox;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final ImageView cb = (ImageView) v.findViewById(R.id.row_value);
            // The stored value is cast to Boolean. Null shows the unchecked image, and a value of
            // any other type would throw ClassCastException here.
            final Boolean val = (Boolean) row.valueForField(layoutItem.getLayoutField());
            cb.setImageResource(val != null && val ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        }
    }

    /**
     * Edit rows built on this class are always clickable. Only the label's color shows whether the
     * field can be edited for this row.
     */
    private static class BaseInlineEditRenderer extends HeadingRenderer {
        BaseInlineEditRenderer(int itemViewType) {
            super(itemViewType, true);
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final TextView h = (TextView) v.findViewById(R.id.row_name);
            h.setTextColor(layoutItem.isEditable(row) ? TAPPABLE_COLOR : UNTAPPABLE_COLOR);
        }
    }

    /**
     * Base for edit rows that show a read-only value and edit it elsewhere: a picker, a dialog or
     * another screen opened by onItemClick.
     */
    private static class BaseFieldViewEditRenderer extends FieldViewRenderer {
        BaseFieldViewEditRenderer(int itemViewType) {
            super(itemViewType, true);
        }

        @Override
        protected boolean isEdit() {
            return true;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final TextView h = (TextView) v.findViewById(R.id.row_name);
            h.setTextColor(layoutItem.isEditable(row) ? TAPPABLE_COLOR : UNTAPPABLE_COLOR);
        }

        @Override
        protected void setRowValue(TextView tv, SCLayoutItem layoutItem, SObject row) {
            super.setRowValue(tv, layoutItem, row);

            // The hint appears when the value is empty and says whether the field is required. The
            // color reset overrides the tappable blue chosen in super.setRowValue, so edit values
            // are always black.
            tv.setHint(layoutItem.isRequired() ? R.string.field_required_hint : R.string.field_not_required_hint);
            tv.setTextColor(UNTAPPABLE_COLOR);
        }
    }

    private static class CheckboxFieldEditRenderer extends BaseInlineEditRenderer {
        CheckboxFieldEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_checkbox;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, final SObject row) {
            super.renderView(v, layoutItem, row);

            final SCField fld = layoutItem.getLayoutField();
            final CheckBox cb = (CheckBox) v.findViewById(R.id.row_value);

            final Boolean val = (Boolean) row.valueForField(fld);
            // A missing value is shown unchecked. Nothing is written to the row until the user
            // taps the box.
            cb.setChecked(val == null ? false : val);

            // setOnClickListener replaces the listener from any earlier binding of this recycled
            // view. Taps therefore update only the current row and field. setChecked above runs
            // before this and does not fire the click listener.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.setValue(fld, ((CheckBox) v).isChecked());
                }
            });
        }

    }

    private static class ReferenceEditRenderer extends BaseFieldViewEditRenderer {
        ReferenceEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_reference;
        }

        @Override
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            // Opens the reference picker screen for this item. The result goes to an
            // EditActivityCallback built for this row and field, which keeps the provider so it
            // can reach the UI later.
            final UiIntent i = ReferencePickerFragment.makeIntent(ctx, layoutItem, row);
            uiServicesProvider.getUiServices().startActivityForResult(i,
                    new EditActivityCallback(row, layoutItem.getLayoutField(), uiServicesProvider));
            return true;
        }
    }

    private static class PicklistEditRenderer extends BaseFieldViewEditRenderer {
        PicklistEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_reference;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final ImageView icon = (ImageView) v.findViewById(R.id.edit_row_icon);
            // Uses the same layout as reference editing, with a picklist icon in place of the
            // reference one.
            icon.setImageResource(R.drawable.picklist_field);
        }

        @Override
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            final UiIntent i = PicklistPickerFragment.makeIntent(ctx, layoutItem, row);
            // makeIntent returns null when it cannot offer choices. The toast then names the
            // field's controller field, and returning false tells the caller that nothing was
            // opened.
            if (i == null) {
                Toast.makeText(ctx, ctx.getString(R.string.picklist_needs_master_first, layoutItem.getLayoutField()
                        .getControllerField().getLabel()), Toast.LENGTH_LONG).show();
                return false;
            } else {
                uiServicesProvider.getUiServices().startActivityForResult(i,
                        new EditActivityCallback(row, layoutItem.getLayoutField(), uiServicesProvider));
                return true;
            }
        }
    }

    private static class DateEditRenderer extends BaseFieldViewEditRenderer {
        DateEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_reference;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final ImageView icon = (ImageView) v.findViewById(R.id.edit_row_icon);
            icon.setImageResource(R.drawable.calendar_field);
        }

        @Override
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            // The dialog writes the chosen date straight into the row in onDateSet, so no activity
            // callback is needed.
            uiServicesProvider.getUiServices().showDialog(
                    new DatePickerDialogFragment(layoutItem.getLayoutField(), row, layoutItem.isRequired()));
            return true;
        }
    }

    public static class DatePickerDialogFragment extends DialogFragmentWithEvents implements
            DateSlider.OnDateSetListener {
        /**
         * Field, row and flag live only in these fields and are not written to a saved-state
         * bundle. They survive rotation only because the instance is retained.
         */
        protected final SCField field;
        protected final SObject row;
        protected final boolean required;

        DatePickerDialogFragment(SCField dateField, SObject row, boolean required) {
            this.field = dateField;
            this.row = row;
            this.required = required;
        }

        /** Used when the dialog is restored after its process was killed; with no record it closes. */
        public DatePickerDialogFragment() {
            this(null, null, false);
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            setRetainInstance(true); // Keep this fragment across device rotation
            // Hides and dismisses a fragment that has no record to edit, so onCreateDialog is not
            // asked to read a value from a null row.
            if (row == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The field's value must be a Calendar or null. A null value opens the slider at the
            // current date and time.
            Calendar cv = (Calendar) row.valueForField(field);
            cv = cv != null ? cv : Calendar.getInstance();

            return createCalendarDialog(cv);
        }

        protected Dialog createCalendarDialog(Calendar calVal) {
            // The last argument is true only for optional fields; required fields pass false.
            return new AlternativeDateSlider(getActivity(), this, calVal, !required);
        }

        @Override
        public void onDateSet(DateSlider view, Calendar selectedDate) {
            // Clears milliseconds so the stored time has whole-second precision. A null selection
            // skips this and is stored as null, clearing the field.
            if (selectedDate != null) {
                selectedDate.set(Calendar.MILLISECOND, 0);
            }
            row.setValue(field, selectedDate);

        }
    }

    private static class DateTimeEditRenderer extends DateEditRenderer {
        DateTimeEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            // Same flow as DateEditRenderer, but the dialog also edits the time of day.
            uiServicesProvider.getUiServices().showDialog(
                    new DateTimePickerDialogFragment(layoutItem.getLayoutField(), row, layoutItem.isRequired()));
            return true;
        }
    }

    public static class DateTimePickerDialogFragment extends DatePickerDialogFragment {

        DateTimePickerDialogFragment(SCField dateField, SObject row, boolean required) {
            super(dateField, row, required);
        }

        public DateTimePickerDialogFragment() {
        }

        @Override
        protected Dialog createCalendarDialog(Calendar calVal) {
            // Only the slider differs from the date dialog. Reading the initial value and storing
            // the result are inherited unchanged.
            return new FullDateTimeSlider(getActivity(), this, calVal, !required);
        }
    }

    /**
     * Writes the text of an edit field back into the given row, converting it to the field's
     * numeric type where needed.
     */
    private static class SObjectTextWatcher implements TextWatcher {
        /**
         * Set while the renderer fills the EditText itself, so the text it loads is not parsed and
         * written back into the row.
         */
        private boolean ignore;
        private final SObject row;
        /**
         * Not final, so setField can point an existing watcher at another field. Both the
         * constructor and setField reject null.
         */
        private SCField field;

        SObjectTextWatcher(SObject row, SCField f) {
            if (row == null) {
                throw new NullPointerException("row can not be null");
            }
            if (f == null) {
                throw new NullPointerException("f can not be null");
            }
            this.row = row;
            this.field = f;
        }

        void setField(SCField f) {
            if (f == null) {
                throw new NullPointerException("f can not be null");
            }
            this.field = f;
        }

        void setIgnoreEdits(boolean ignore) {
            this.ignore = ignore;
        }

        /**
         * Trims the text and maps blank or null text to null, which clears the field. Currency,
         * Double and Percent parse as Double, Int parses as Integer, and every other type keeps
         * the trimmed string. For example, " 42 " on an Int field gives 42, "4.5" on a Percent
         * field gives 4.5, and "abc" on an Int field throws NumberFormatException.
         */
        public Object makeValueObject(String val) {
            if (val == null) {
                return null;
            }
            final String s = val.trim();
            if (s.length() == 0) {
                return null;
            }
            switch (field.getType()) {
            case Currency:
            case Double:
            case Percent:
                return Double.valueOf(s);
            case Int:
                return Integer.valueOf(s);
            default:
                return s;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignore) {
                return;
            }
            try {
                final Object val = makeValueObject(s.toString());
                row.setValue(field, val);
            } catch (NumberFormatException ex) {
                logger.log(Level.INFO, "ignoring invalid number input '" + s.toString() + "'", ex);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private static class TextFieldEditRenderer extends BaseInlineEditRenderer {
        TextFieldEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_field;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            final EditText et = (EditText) v.findViewById(R.id.row_value);
            // Set on every binding so a recycled EditText does not keep the previous field's hint.
            et.setHint(layoutItem.isRequired() ? R.string.field_required_hint : R.string.field_not_required_hint);

            final SCField f = layoutItem.getLayoutField();
            // The watcher is attached and silenced before setText, so loading the value does not
            // write it back. The finally block turns it back on even if constrainEditText throws;
            // otherwise later typing would be ignored.
            final SObjectTextWatcher watcher = getWatcher(et, row, f);
            watcher.setIgnoreEdits(true);
            try {
                final String val = getValue(v.getContext(), row, layoutItem);
                et.setText(val);

                constrainEditText(et, layoutItem, f, row);
            } finally {
                watcher.setIgnoreEdits(false);
            }
        }

        protected SObjectTextWatcher getWatcher(EditText et, SObject row, SCField f) {
            // Attach a fresh TextWatcher for each binding and drop the previous one, because the
            // EditText persists across different fields/records when recycled.
            SObjectTextWatcher watcher = (SObjectTextWatcher) et.getTag();
            if (watcher != null) {
                et.removeTextChangedListener(watcher);
            }
            watcher = new SObjectTextWatcher(row, f);
            // The tag is how the next binding of this EditText finds the old watcher to remove.
            // Without removal, edits would also go to an earlier row or field.
            et.setTag(watcher);
            et.addTextChangedListener(watcher);
            return watcher;
        }

        protected void constrainEditText(EditText et, SCLayoutItem i, SCField f, SObject row) {
            final int maxLen = f.getMaxLengthOfTextInput();
            // A limit of zero or less means no limit. The empty filter array then clears any
            // length filter left by an earlier binding of the recycled view.
            if (maxLen > 0) {
                final InputFilter lf = new InputFilter.LengthFilter(f.getMaxLengthOfTextInput());
                et.setFilters(new InputFilter[] { lf });
            } else {
                et.setFilters(new InputFilter[] {});
            }

            et.setInputType(getInputType(f));
        }

        /**
         * Double values go through Formatter with the extra flag set to true. Other values use
         * toString, and null gives null, which the EditText shows as empty text.
         */
        protected String getValue(Context ctx, SObject row, SCLayoutItem layoutItem) {
            final SCField field = layoutItem.getLayoutField();
            Object v = row.valueForField(field);
            if (v instanceof Double) {
                v = Formatter.format(ctx, field, row, true);
            }
            return v == null ? null : v.toString();
        }

        /**
         * Numeric types get the signed number keyboard. The decimal flag is added only when the
         * field's scale is positive: an Int with scale 0 allows no decimal point, while a Currency
         * with scale 2 does. Types without a case are logged and fall back to plain text.
         */
        protected int getInputType(SCField f) {
            switch (f.getType()) {
            case Int:
            case Double:
            case Percent:
            case Currency:
                int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                if (f.getScale() > 0) {
                    type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                }
                return type;
            case String:
                return InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        | InputType.TYPE_CLASS_TEXT;
            case Phone:
                return InputType.TYPE_CLASS_PHONE;
            case Url:
                return InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
            case Email:
                return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            default:
                // Log and fall back to plain text input
                logger.warning(getClass().getSimpleName() + " unexpected fieldType in getInputType() for type "
                        + f.getType() + " in field " + f.getName());
                return InputType.TYPE_CLASS_TEXT;
            }
        }
    }

    /**
     * Pairs a row with a field. It is kept as the scan button's tag because one renderer instance
     * serves many rows at once.
     */
    private static class FieldState {
        private final SObject row;
        private final SCField field;

        FieldState(SObject row, SCField field) {
            this.row = row;
            this.field = field;
        }
    }

    private static class BarcodeFieldEditRenderer extends TextFieldEditRenderer implements View.OnClickListener {
        private UiServicesProvider ui;

        BarcodeFieldEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        /**
         * Must be set before any scan button is tapped, since onClick reaches the UI only through
         * this provider.
         */
        void setUiServicesProvider(UiServicesProvider ui) {
            this.ui = ui;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_filename;
        }

        @Override
        View newView(final LayoutInflater inf) {
            // The listener is attached once per inflated view and is this renderer itself. The row
            // and field come from the button's tag, which renderView sets on every binding.
            final View v = super.newView(inf);
            Button b = ((Button) v.findViewById(R.id.button_attach));
            b.setBackgroundResource(R.drawable.barcode_states);
            b.setOnClickListener(this);
            return v;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);

            // Remember which row and field the scan button belongs to
            Button b = ((Button) v.findViewById(R.id.button_attach));
            b.setTag(new FieldState(row, layoutItem.getLayoutField()));
        }

        @Override
        public void onClick(View v) {
            FieldState fs = (FieldState) v.getTag();
            // The callback is built from the tagged row and field, so the scanned text goes to the
            // row whose button was tapped.
            final UiServices.ActivityResult callback = new BarcodeEditActivityCallback(fs.row, fs.field, ui);
            final Intent bs = BarcodeScanner.getIntent(ui.getUiServices().getContext());
            ui.getUiServices().startActivityForResult(new UiIntent(bs), callback);
        }
    }

    // activity result callback for scanning a barcode.
    private static class BarcodeEditActivityCallback extends EditActivityCallback {
        BarcodeEditActivityCallback(SObject row, SCField f, UiServicesProvider uiServicesProvider) {
            super(row, f, uiServicesProvider);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            IntentResult scanResult = BarcodeScanner.parseActivityResult(requestCode, resultCode, data);

            // A cancelled scan or one with no contents leaves the field unchanged.
            if (scanResult != null && scanResult.getContents() != null) {
                setValue(scanResult.getContents());
            }
        }
    }

    private static class FilePickerFieldRenderer extends TextFieldEditRenderer implements View.OnClickListener {
        private UiServicesProvider ui;
        /**
         * Holds the row from the latest renderView call. startFilePicker hands this row to the
         * result handler.
         */
        private SObject row;

        FilePickerFieldRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_filename;
        }

        @Override
        View newView(LayoutInflater inf) {
            View v = super.newView(inf);

            Button b = (Button) v.findViewById(R.id.button_attach);
            b.setOnClickListener(this);

            return v;
        }

        void setUiServicesProvider(UiServicesProvider ui) {
            this.ui = ui;
        }

        @Override
        void renderView(View v, SCLayoutItem layoutItem, SObject row) {
            super.renderView(v, layoutItem, row);
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // The chooser dialog calls back startFilePicker on this renderer with the type the
            // user picked.
            final FilePickerDialog d = new FilePickerDialog(this);
            ui.getUiServices().showDialog(d);
        }

        void startFilePicker(FilePickerType type) {
            // The result handler is built before the intent is launched and is paired with it in
            // startActivityForResult.
            final UiServices.ActivityResult ar = type.makeResultHandler(ui, row);
            final UiServices s = ui.getUiServices();
            s.startActivityForResult(new UiIntent(type.getIntent(s.getContext())), ar);
        }

    }

    /**
     * Each attachment source has a label, an icon, an intent and a result handler.
     * FilePickerDialog lists the sources in declaration order, so a dialog position matches the
     * constant's ordinal.
     */
    private enum FilePickerType {
        TAKE_PHOTO(R.string.attach_photo, R.drawable.btn_camera),

        ATTACH_IMAGE(R.string.attach_image, R.drawable.btn_gallery),

        ATTACH_FILE(R.string.attach_file, R.drawable.ic_menu_archive),

        CAPTURE_SIG(R.string.attach_sig, R.drawable.btn_sig);

        final int labelId;
        final int iconId;

        FilePickerType(int labelId, int iconId) {
            this.labelId = labelId;
            this.iconId = iconId;
        }

        Intent getIntent(Context context) {
            Intent intent;
            switch (this) {
            case TAKE_PHOTO:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is private; the camera writes it through CameraFileProvider with this grant.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://" + CameraFileProvider.AUTHORITY + "/"
                        + getTempFileForCamera(context, true).getName()));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return intent;
            case ATTACH_IMAGE:
                return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            case ATTACH_FILE:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Accepts any MIME type. CATEGORY_OPENABLE limits results to content that can be
                // opened as a stream, which setResult needs later.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                return intent;
            case CAPTURE_SIG:
                return SigCaptureEntryFragment.makeIntent(context).getIntent();
            default:
                throw new IllegalArgumentException("Unexpected FilePickerType value");
            }
        }

        UiServices.ActivityResult makeResultHandler(UiServicesProvider uip, SObject row) {
            // All four handlers extend TakePhotoActivityResult, so they share setResult's checks
            // and row updates and differ only in how they read the returned data.
            TakePhotoActivityResult result;
            switch (this) {
            case TAKE_PHOTO:
                result = new TakePhotoActivityResult(uip, row);
                break;
            case ATTACH_IMAGE:
                result = new AttachImageActivityResult(uip, row);
                break;
            case ATTACH_FILE:
                result = new AttachFileActivityResult(uip, row);
                break;
            case CAPTURE_SIG:
                result = new SigCaptureActivityResult(uip, row);
                break;
            default:
                throw new IllegalArgumentException("Unexpected FilePickerType value");
            }

            return result;
        }

        /**
         * There is a single fixed file, so each capture overwrites the previous photo.
         */
        private static final String CAMERA_FILE_NAME = "camera.jpg";

        /**
         * Returns the internal file the camera writes its picture to, creating it first when
         * requested.
         */
        static File getTempFileForCamera(Context context, boolean ensureDirs) {
            try {
                if (ensureDirs) {
                    FileOutputStream fos = context.openFileOutput(CAMERA_FILE_NAME, Context.MODE_PRIVATE);
                    fos.close();
                }
                return context.getFileStreamPath(CAMERA_FILE_NAME);
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Unable to create tmp file for camera", ex);
                throw new RuntimeException(ex);
            }
        }
    }

    private static class AttachImageActivityResult extends TakePhotoActivityResult {
        AttachImageActivityResult(UiServicesProvider uip, SObject row) {
            super(uip, row);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled picks are ignored, and the row keeps its current attachment.
            if (resultCode == Activity.RESULT_OK) {
                // figure out what the data was
                final Uri selectedImage = data.getData();

                // Get the Image's file name
                String[] fileNameColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.MIME_TYPE };
                // Get cursor
                Cursor cursor = getContext().getContentResolver().query(selectedImage, fileNameColumn, null, null, null);
                // A null cursor or one with no rows leaves the row unchanged. The cursor is closed
                // in the finally block even if reading a column throws.
                if (cursor != null) {
                    try {
                        // Move to first row
                        if (cursor.moveToFirst()) {
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                            String type = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                            // The attachment URI is built from the DATA column's file path rather
                            // than from the content URI the picker returned.
                            final Uri uri = Uri.fromFile(new File(path));
                            setResult(name, uri, type);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    private static class AttachFileActivityResult extends TakePhotoActivityResult {
        AttachFileActivityResult(UiServicesProvider uip, SObject row) {
            super(uip, row);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // figure out what the data was
                final String name = data.getData().getLastPathSegment();
                setResult(name, data.getData(), data.getType());
            }
        }
    }

    private static class SigCaptureActivityResult extends TakePhotoActivityResult {
        SigCaptureActivityResult(UiServicesProvider uip, SObject row) {
            super(uip, row);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // Signatures always get the fixed name "signature.jpg"; the URI and type come from
                // the capture screen's result.
                setResult("signature.jpg", data.getData(), data.getType());
            }
        }
    }

    private static class TakePhotoActivityResult implements UiServices.ActivityResult {
        protected final AttachmentSObject row;
        protected final UiServicesProvider ui;

        TakePhotoActivityResult(UiServicesProvider uip, SObject row) {
            // The row must be an AttachmentSObject. Any other SObject throws ClassCastException
            // when the handler is created, before the picker opens.
            this.row = (AttachmentSObject) row;
            this.ui = uip;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads back the file that getIntent prepared, without recreating it, so the
                // captured picture is kept.
                setResult("photo.jpeg", Uri.fromFile(FilePickerType.getTempFileForCamera(getContext(), false)),
                        "image/jpeg");
            }
        }

        /**
         * Opens the URI once to check that the content can still be read. On IOException it shows
         * a toast and returns before touching the row. On success it sets Name only if the object
         * has that field, stores the URI and type, and refreshes the list rows so the new name
         * appears.
         */
        protected void setResult(String filename, Uri path, String mimeType) {
            logger.fine("file attachment result name=" + filename + " type=" + mimeType + " path=" + path);

            // Test to make sure file is still there
            Context ctx = getContext();
            try {
                InputStream is = ctx.getContentResolver().openInputStream(path);
                is.close();
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Unable to open selected file attachemnt", ex);
                Toast.makeText(ctx, R.string.attach_file_missing, Toast.LENGTH_LONG).show();
                return;
            }

            row.setValueIfFieldExists("Name", filename);
            row.setAttachmentInfo(path, mimeType);
            ui.getUiServices().invalidateListViewRows();
        }

        protected Context getContext() {
            return ui.getUiServices().getContext();
        }

    }

    public static class FilePickerDialog extends DialogFragmentWithEvents {
        private final FilePickerFieldRenderer fpfr;

        FilePickerDialog(FilePickerFieldRenderer fr) {
            this.fpfr = fr;
        }

        /** Used when the dialog is restored after its process was killed; with no field it closes. */
        public FilePickerDialog() {
            this(null);
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            // Keeps the reference to the renderer across rotation, since a renderer cannot be
            // saved in a bundle.
            setRetainInstance(true); // Keep this fragment across device rotation
            // Fragments recreated through the no-argument constructor have no renderer to call
            // back, so they close without showing.
            if (fpfr == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.choose_attachment);
            b.setCancelable(true);
            // The adapter and the click handler share this list, so `which` indexes the same type
            // that was drawn at that position.
            final List<FilePickerType> types = Arrays.asList(FilePickerType.values());
            b.setAdapter(new FilePickerTypeAdapter(getActivity(), R.layout.dialog_list_item_with_icon, types),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses the chooser before the picker activity starts.
                            dismiss();

                            final FilePickerType t = types.get(which);
                            fpfr.startFilePicker(t);
                        }
                    });
            return b.create();
        }
    }

    private static class FilePickerTypeAdapter extends ArrayAdapter<FilePickerType> {
        private final LayoutInflater inf;

        FilePickerTypeAdapter(Context ctx, int layoutId, List<FilePickerType> items) {
            super(ctx, layoutId, items);
            this.inf = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new row only when there is no recycled one. It uses the parent for
                // layout parameters without attaching the view, as getView requires.
                convertView = inf.inflate(R.layout.dialog_list_item_with_icon, parent, false);
            }

            FilePickerType obj = getItem(position);
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            // Label and icon are set on every call because a recycled row may be showing another
            // type.
            tv.setText(obj.labelId);

            ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
            icon.setImageResource(obj.iconId);

            return convertView;
        }

    }

    private static class TextAreaFieldEditRenderer extends BaseFieldViewEditRenderer {

        TextAreaFieldEditRenderer(int itemViewType) {
            super(itemViewType);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.detail_edit_row_textarea_field;
        }

        @Override
        boolean onItemClick(Context ctx, SCLayoutItem layoutItem, SObject row, UiServicesProvider uiServicesProvider) {
            // Text areas are edited on a separate screen. The result goes to an
            // EditActivityCallback for this row and field.
            final UiIntent i = TextAreaEditFragment.makeIntent(ctx, layoutItem, row);
            uiServicesProvider.getUiServices().startActivityForResult(i,
                    new EditActivityCallback(row, layoutItem.getLayoutField(), uiServicesProvider));
            return true;
        }

    }

    /**
     * An {@link RendererFactory} that chooses an editing {@link ItemRenderer} for each
     * {@link SCLayoutItem}, and falls back to the view renderers for items that can't be edited.
     */
    private static class EditRendererFactory implements RendererFactory {
        /**
         * Read-only renderers with clicks turned off, used for items this record can't edit. Their
         * view types fill 0..count-1, so the edit renderers are numbered after them.
         */
        private final ViewRendererFactory viewRenderers = new ViewRendererFactory(false);

        private final ItemRenderer headingRenderer;
        private final ItemRenderer fieldRenderer;
        private final ItemRenderer textAreaRenderer;
        private final ItemRenderer checkboxRenderer;
        private final ItemRenderer picklistRenderer;
        private final ItemRenderer dateRenderer;
        private final ItemRenderer dateTimeRenderer;
        private final ItemRenderer referenceRenderer;
        private final FilePickerFieldRenderer filePickerRenderer;
        private final BarcodeFieldEditRenderer barcodeFieldRenderer;
        private final int typeCount;

        EditRendererFactory() {
            int itemRenderType = viewRenderers.getViewTypeCount();
            Set<Integer> itemTypes = Sets.newHashSet();

            // Each renderer is numbered from the set's current size before checkType adds that
            // number. This gives consecutive numbers: heading 5, text field 6, and so on up to
            // barcode 14, for a typeCount of 10.
            headingRenderer = checkType(new HeadingRenderer(itemRenderType + itemTypes.size(), false), itemTypes);
            fieldRenderer = checkType(new TextFieldEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            textAreaRenderer = checkType(new TextAreaFieldEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            checkboxRenderer = checkType(new CheckboxFieldEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            picklistRenderer = checkType(new PicklistEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            dateRenderer = checkType(new DateEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            dateTimeRenderer = checkType(new DateTimeEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            referenceRenderer = checkType(new ReferenceEditRenderer(itemRenderType + itemTypes.size()), itemTypes);
            filePickerRenderer = checkType(new FilePickerFieldRenderer(itemRenderType + itemTypes.size()), itemTypes);
            barcodeFieldRenderer = checkType(new BarcodeFieldEditRenderer(itemRenderType + itemTypes.size()), itemTypes);

            typeCount = itemTypes.size();
        }

        @Override
        public int getViewTypeCount() {
            // Covers both ranges, so an adapter can hold views from both factories: 10 edit types
            // plus 5 view types gives 15.
            return typeCount + viewRenderers.getViewTypeCount();
        }

        @Override
        public void setUiServicesProvider(UiServicesProvider ui) {
            // Only these two renderers start activities from their own button listeners, so only
            // they need the provider.
            filePickerRenderer.setUiServicesProvider(ui);
            barcodeFieldRenderer.setUiServicesProvider(ui);
        }

        @Override
        public ItemRenderer getRenderer(SCLayoutItem layoutItem, SObject row) {
            // Items that fail the edit check get the non-clickable view renderers, which keeps
            // their view types below the edit range.
            if (!canEditReference(layoutItem, row)) {
                // Items that can't be edited are only displayed
                return viewRenderers.getRenderer(layoutItem, row);
            }

            final ItemType t = layoutItem.getType();
            switch (t) {
            case Heading:
            case Twistie:
                return headingRenderer;
            case Compound:
                return fieldRenderer;
            case Field:
                final SCField field = layoutItem.getLayoutField();
                // The renderer is chosen from the type the row reports for the field. Picklist,
                // combobox and multipicklist fields all share the picker renderer.
                switch (row.getTypeOfField(field)) {
                case Boolean:
                    return checkboxRenderer;
                case Picklist:
                case Combobox:
                case Multipicklist:
                    return picklistRenderer;
                case Date:
                    return dateRenderer;
                case Datetime:
                    return dateTimeRenderer;
                case Reference:
                    return referenceRenderer;
                case Textarea:
                    return textAreaRenderer;
                case Currency:
                case Double:
                case Int:
                case Percent:
                case Email:
                case Phone:
                case Url:
                case Id:
                    return fieldRenderer;
                case String:
                    // The Name of a new, local Attachment record is filled through the file
                    // picker. This check comes first, so it wins over the barcode flag if both
                    // apply.
                    if (row.getSCObject().isObject(StandardObject.Attachment) && field.getName().equals("Name")
                            && row.isLocalNewRecord()) {
                        return filePickerRenderer;
                    }

                    // Other string fields with the BarcodeSanner flag get a scan button next to
                    // the text box; the rest get plain text editing.
                    if (field.hasFlag(SCField.Flag.BarcodeSanner)) {
                        return barcodeFieldRenderer;
                    }

                    return fieldRenderer;
                case AnyType:
                // AnyType and Base64 fields cannot be edited in a row and fail loudly rather than
                // falling back to a renderer.
                case Base64:
                    throw new RuntimeException("Unsupported Layout FieldType of " + field.getType());
                default:
                    // Field types not listed break out to the final throw, just like unknown item
                    // types.
                    break;
                }
                break;
            default:
                break;
            }

            throw new RuntimeException("Unexpected LayoutItemType of " + t);
        }

        private boolean canEditReference(SCLayoutItem item, SObject row) {
            if (row.getSCObject().isObject(StandardObject.OpportunityLineItem)
                    && item.getLayoutField().getName().equals("OpportunityId")) {
                // The Opportunity reference of an OpportunityLineItem can't be edited here
                return false;
            }

            // Apart from that one field, the layout item decides whether this row can be edited.
            return item.isEditable(row);
        }
    }

    /**
     * A {@link ViewRendererFactory} can service a limited number of {@linkplain SCLayoutItem}s and
     * attempts to choose the most appropriate display method.
     * 
     */
    private static class ViewRendererFactory implements RendererFactory {
        /**
         * Shared, stateless renderers. One instance of each draws every matching row of the list.
         */
        private final ItemRenderer headingRenderer;
        private final ItemRenderer fieldRenderer;
        private final ItemRenderer refFieldRenderer;
        private final ItemRenderer phoneFieldRenderer;
        private final ItemRenderer checkboxRenderer;
        private final int typeCount;

        ViewRendererFactory(boolean allowClick) {
            Set<Integer> itemTypes = Sets.newHashSet();
            // Numbered 0 to 4 in order, from the set's size before each checkType call, so
            // typeCount is 5.
            headingRenderer = checkType(new HeadingRenderer(itemTypes.size(), allowClick), itemTypes);
            fieldRenderer = checkType(new FieldViewRenderer(itemTypes.size(), allowClick), itemTypes);
            refFieldRenderer = checkType(new ReferenceFieldViewRenderer(itemTypes.size(), allowClick), itemTypes);
            phoneFieldRenderer = checkType(new PhoneFieldViewRenderer(itemTypes.size(), allowClick), itemTypes);
            checkboxRenderer = checkType(new CheckboxFieldViewRenderer(itemTypes.size(), allowClick), itemTypes);

            typeCount = itemTypes.size();
        }

        // nothing to setup here
        @Override
        public void setUiServicesProvider(UiServicesProvider ui) {
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        @Override
        public ItemRenderer getRenderer(SCLayoutItem layoutItem, SObject row) {
            final ItemType t = layoutItem.getType();
            switch (t) {
            case Heading:
            case Twistie:
                return headingRenderer;
            case Compound:
                return fieldRenderer;
            case Field:
                // Only Boolean, Reference and Phone fields get special display. Every other field
                // type is shown as formatted text.
                switch (row.getTypeOfField(layoutItem.getLayoutField())) {
                case Boolean:
                    return checkboxRenderer;
                case Reference:
                    return refFieldRenderer;
                case Phone:
                    return phoneFieldRenderer;
                default:
                    return fieldRenderer;
                }
            default:
                // Unknown item types throw instead of falling back, unlike unlisted field types
                // above.
                throw new RuntimeException("Unexpected LayoutItemType of " + t);
            }
        }
    }

    /**
     * Set.add returns false for a number already present, so a duplicate view type fails when the
     * factory is built rather than corrupting view recycling later. It returns the renderer itself
     * so the call can be assigned directly to a field.
     */
    private static <T extends ItemRenderer> T checkType(T r, Set<Integer> types) {
        if (!types.add(r.getItemViewType())) {
            throw new RuntimeException("Error, " + r + " returned itemType " + r.getItemViewType()
                    + " but that's already in use");
        }
        return r;
    }

    /**
     * Read-only rows that can be tapped, each opening the layout item's click intent.
     */
    static RendererFactory makeViewRenderers() {
        return new ViewRendererFactory(true);
    }

    /**
     * Each call builds a new factory with its own renderers, including its own read-only fallback
     * factory with clicks turned off.
     */
    static RendererFactory makeEditRenderers() {
        return new EditRendererFactory();
    }

}
