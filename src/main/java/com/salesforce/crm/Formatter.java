/*
 * Turns record field values into display text. The static entry points delegate to one private
 * instance whose number format is created once in the default locale and cloned for each call.
 * format reads the value and its type from the record, while formatVal takes a raw value with the
 * field's declared type. formatValImpl picks a rendering by the value's Java class and refines it
 * by field type, and formatCalendar can also be called on its own for any date-time.
 */
package com.salesforce.crm;

import android.content.Context;
import android.text.format.DateUtils;

import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCField.FieldType;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCPicklist;
import com.salesforce.crm.datastore.SCPicklistEntry;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.util.AXMLog;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.logging.Logger;

public class Formatter {

    private static final Formatter INSTANCE = new Formatter();
    private static final Logger logger = AXMLog.getLogger(Formatter.class);

    public static CharSequence format(Context context, SCField field, SObject obj, boolean shortFormat) {
        return INSTANCE.formatImpl(context, field, obj, shortFormat);
    }

    public static CharSequence formatVal(Context context, SCField field, Object obj, boolean shortFormat) {
        return INSTANCE.formatValImpl(context, field, field.getType(), obj, shortFormat);
    }

    /**
     * Only read after construction; each number is formatted with its own clone.
     */
    private final NumberFormat numFormat;
    private Formatter() {
        numFormat = NumberFormat.getInstance();
        numFormat.setMinimumIntegerDigits(1);
    }

    private CharSequence formatImpl(Context context, SCField field, SObject obj, boolean shortFormat) {
        final Object val = obj.valueForField(field);
        // The type comes from the record rather than from the field's declared type that formatVal
        // uses.
        return this.formatValImpl(context, field, obj.getTypeOfField(field), val, shortFormat);
    }
    
    // This is public static so it can be shared with all who need to render a DateTime object.
    //
    // @param dateOnly if true, don't show any portion of the time, just the date.
    public static String formatCalendar(final Context context, final Calendar c, final boolean UTC, final boolean dateOnly, final boolean shortFormat) {
        
        // NOTE: All flags are applied as needed to get the desired behaviour to occur!
        // If you add some flags without fully understanding what they do, you should expect
        // the unexpected.
        int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | (dateOnly ? (shortFormat ? 0 : DateUtils.FORMAT_SHOW_WEEKDAY) : DateUtils.FORMAT_SHOW_TIME); 
        // Example: dateOnly with shortFormat gives year and date, fully abbreviated, with no
        // weekday; dateOnly alone adds the weekday; otherwise the time is shown instead of the
        // weekday.
        if (shortFormat) {
            flags |= DateUtils.FORMAT_ABBREV_ALL; // abbreviate everything in short format only.
        }
        if (UTC) {
            // FORMAT_UTC reads the calendar day in UTC instead of the device time zone.
            flags |= DateUtils.FORMAT_UTC;
        }
        return DateUtils.formatDateTime(context, c.getTimeInMillis(), flags);
    }

    private CharSequence formatValImpl(Context context, SCField field, FieldType type, Object val, boolean shortFormat) {
        String f;
        if (val == null) {
            f = "";
        } else if (val instanceof Calendar) {
            final Calendar cal = (Calendar)val;
            // Only Date fields use UTC and drop the time; DateTime and other types show local date
            // and time.
            final boolean UTC = type == FieldType.Date;
            
            // Date fields are formatted in UTC and without a time portion.
            f = formatCalendar(context, cal, UTC, type == FieldType.Date, shortFormat);
            
        } else if (val instanceof SObject) {
            final SObject obj = (SObject)val;
            // Shows the referenced record as the value of its object's name field.
            f = obj.stringValue(obj.getSCObject().getNameField().getName());
        } else if (val instanceof SCForm) {
            final SCForm form = (SCForm)val;
            f = form.getName();
            
        } else if (val instanceof Boolean) {
            f = context.getString( ((Boolean)val).booleanValue() ? R.string.yes : R.string.no );
            
        } else if (val instanceof Integer || val instanceof Double) {
            final NumberFormat nfmt = (NumberFormat) numFormat.clone();
            if (type == FieldType.Int) {
                // Int fields show no fraction, so a Double value in an Int field is rounded to a
                // whole number.
                nfmt.setMaximumFractionDigits(0);
                nfmt.setMinimumFractionDigits(0);
            } else {
                nfmt.setMinimumIntegerDigits(1);
                // Allows one more integer digit than precision minus scale: precision 5 and scale
                // 2 give at most 4 integer digits and exactly 2 decimals, so 1234.5 prints as
                // 1,234.50 in an English locale, or 1234.50 in short format without grouping.
                nfmt.setMaximumIntegerDigits(field.getPrecision() - field.getScale() + 1);
                nfmt.setMinimumFractionDigits(field.getScale());
                nfmt.setMaximumFractionDigits(field.getScale());
                nfmt.setGroupingUsed( !shortFormat );
            }
            f = nfmt.format(val);
            
            // Short format drops the sign, so 12.5 with scale 1 shows as 12.5 rather than 12.5%.
            if (type == FieldType.Percent && !shortFormat) {
                f = f + "%";
            }
            
        } else if (val instanceof String) {
            if (type == FieldType.Picklist) {
                f = (String)val;
                // A value with no matching entry is shown as stored.
                SCPicklistEntry e = field.getPicklist().getItemWithValue(f);
                if (e != null) {
                    f = e.getLabel();
                }
            } else if (type == FieldType.Multipicklist) {
                final SCPicklist picklist = field.getPicklist();
                // Values are split on semicolons and shown one per line; each is trimmed only for
                // the label lookup, so an unmatched " B" in "A; B" keeps its leading space.
                final String[] pvals = ((String)val).split(";");
                final StringBuilder res = new StringBuilder(Math.max(32, ((String)val).length()));
                for (String pval : pvals) {
                    SCPicklistEntry e = picklist.getItemWithValue(pval.trim());
                    if (res.length() > 0) {
                        res.append("\n");
                    }
                    if (e != null) {
                        pval = e.getLabel();
                    }
                    res.append(pval);
                }
                f = res.toString();
            } else {
            	// normalize \r\n line breaks to \n
            	String stringVal = (String) val;
            	f = stringVal.replace("\r\n", "\n");
            }
            
        } else {
            // Any other type, such as Long, is logged and shown with toString.
            logger.info("got value of type " + val.getClass().getName() + " which isn't handled by Formatter, for field " + field.getName() + "(" + field.getFieldId() + ")");
            f = val.toString();
        }

        return f;
    }
}
