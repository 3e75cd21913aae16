/*
 * Binds recent phone calls into a list sectioned by call date, showing each call's number, cached
 * contact name and time. For each row it asks LoggedCalls whether the call was already logged; a
 * logged call shows its record through Resolver.loadCallSObject, an unlogged one shows the
 * PhoneMatch results Resolver.resolve returns for its number. Both lookups return futures that are
 * read only once complete, so a pending lookup leaves the row blank until it is bound again. The
 * results are kept on the CallViewHolder, where the fragment's click handler reads them.
 */
package com.salesforce.crm.activities.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.LoggedCalls;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.DateSectionedAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;

class Adapter extends DateSectionedAdapter {
	private final SCFactory factory;
	private final Resolver resolver;
    private final LoggedCalls logged;

    Adapter(Context context, SCFactory factory, Cursor callLog, LoggedCalls loggedCalls,
            Resolver resolver) {
        super(context, callLog, 0);
        this.factory = factory;
        this.resolver = resolver;
        logged = loggedCalls;
    }

    /**
     * Reloads the set of logged calls in place; the fragment calls this when the transport
     * reconnects, then redraws the list.
     */
    void refreshLoggedCalls() {
        logged.refresh();
    }

    @Override
    protected Calendar getDateForCurrentRow(Cursor cursor) {
        long time = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @Override
    protected Object newHolder(View view) {
        return new CallViewHolder(view);
    }

    @Override
    protected void bindView(View view, ViewHolder viewHolder, Context context, Cursor cursor, Calendar dateOfRow,
            boolean headerShowing) {
        CallViewHolder vh = (CallViewHolder) viewHolder;

        vh.subject.setText(cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));

        vh.bottomLeft.setText(cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME)));
        // Hide the icon when there is no name for the number.
        try {
            vh.leftIcon.setVisibility(vh.bottomLeft.getText().length() > 0
                    ? View.VISIBLE : View.GONE);
            long t = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
            vh.topRight.setText(DateUtils.formatDateTime(view.getContext(), t, DateUtils.FORMAT_SHOW_TIME));
            int callId = cursor.getInt(cursor.getColumnIndex(Calls._ID));
            String recordId = logged.recordForCall(callId);
            // List views recycle rows, so the holder is reset first; otherwise it would keep the
            // matches, record id or check mark of the call it last showed, and a click would act
            // on the wrong call.
            vh.importedIcon.setVisibility(View.GONE);
            vh.matches = null;
            vh.existingRecordId = recordId;
            // A call that already has a logged record shows that record; only unlogged calls are
            // matched by phone number.
            if (recordId != null) {
                bindLoggedCall(context, vh, recordId);
            } else {
                bindPotentialMatches(vh);
            }
        } catch (InterruptedException e) {
            // Swallow the exception and mark the thread as interrupted.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failed lookup surfaces as an unchecked exception from binding.
            throw new RuntimeException(e);
        }
    }

    private void bindPotentialMatches(CallViewHolder vh) throws InterruptedException, ExecutionException {
        ListenableFuture<ArrayList<PhoneMatch>> matchesResult =
                    resolver.resolve(vh.subject.getText().toString());
        // get() runs only on a finished future, so binding never blocks; an unfinished lookup
        // leaves matches null and the row takes the empty branch.
        if (matchesResult.isDone()) {
            vh.matches = matchesResult.get();
        }
        // No matches shows nothing, one shows its name and icon, and more show a count, e.g. three
        // matches format call_log_matches with 3 and hide the icon because no single record
        // applies.
        if (vh.matches == null || vh.matches.size() == 0) {
            vh.bottomRight.setText("");
            vh.rightIcon.setVisibility(View.GONE);
        } else if (vh.matches.size() == 1) {
            vh.bottomRight.setText(vh.matches.get(0).getName());
            vh.rightIcon.setImageBitmap(vh.matches.get(0).getIcon());
            vh.rightIcon.setVisibility(View.VISIBLE);
        } else {
            vh.bottomRight.setText(context.getString(R.string.call_log_matches, vh.matches.size()));
            vh.rightIcon.setVisibility(View.GONE);
        }
    }

    private void bindLoggedCall(Context ctx, CallViewHolder vh, String recordId)
                                            throws InterruptedException, ExecutionException {
        // Same non-blocking pattern as the match lookup: an unfinished load shows a blank value
        // until a later bind.
        ListenableFuture<SObject> callResult = resolver.loadCallSObject(recordId);
        if (callResult.isDone()) {
            SObject call = callResult.get();
            if (call != null) {
                // Try a series of fields, and show the first one with a non-null result.
                // If the field identifies another object, show the object's icon instead of the call's.
                List<SCField> displayFields =
                        Lists.newArrayList(call.getField("WhoId"), call.getField("WhatId"),
                                call.getSCObject().getNameField());
                CharSequence val = null;
                SCField displayField = null;
                // E.g. WhoId formats as empty and WhatId holds a reference, so WhatId is chosen;
                // if all three are empty, val keeps the last tried value and displayField stays
                // null, which selects the call's own icon.
                for (SCField field: displayFields) {
                    if (field == null) continue;
                    val = call.getFormattedValue(ctx, field);
                    if (val != null && val.length() > 0) {
                        displayField = field;
                        break;
                    }
                }
                vh.bottomRight.setText(val);
                vh.rightIcon.setVisibility(View.VISIBLE);
                boolean isRef = displayField != null && displayField.getType() == SCField.FieldType.Reference;
                // A reference field stores the referenced record's id, and its prefix picks the
                // object type whose icon is shown.
                String refVal = displayField != null ? call.stringValue(displayField.getName()) : null;
                if (isRef && refVal != null) {
                    // Use the icon for the referenced object (WhoId, WhatId).
                    vh.rightIcon.setImageBitmap(factory.getSCObjectWithPrefix(refVal).getIcon());
                } else {
                    // Or just use the call's icon.
                    vh.rightIcon.setImageBitmap(call.getSCObject().getIcon());
                }
            } else {
                vh.bottomRight.setText(R.string.record_not_available);
                vh.rightIcon.setVisibility(View.GONE);
            }
        } else {
            vh.bottomRight.setText("");
            vh.rightIcon.setVisibility(View.GONE);
        }
        // The check mark is shown for every logged call, whatever state its lookup is in.
        vh.importedIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Extends the base row holder with the two icons, the check mark, and the binding results that
     * onListItemClick reads.
     */
    static class CallViewHolder extends DateSectionedAdapter.ViewHolder {
        final ImageView leftIcon;
        final ImageView rightIcon;
        final ImageView importedIcon;
        ArrayList<PhoneMatch> matches;
        String existingRecordId;

        private CallViewHolder(View v) {
            super(v);
            // Order matters: addImportIcon casts child 1 of listRow2 to LinearLayout, which holds
            // only after addIcon has placed the bottomRight wrapper there, so the check mark lands
            // after bottomRight.
            leftIcon = addIcon(bottomLeft, 0);
            rightIcon = addIcon(bottomRight, 1);
            rightIcon.setVisibility(View.GONE);
            importedIcon = addImportIcon(v.getContext());
        }

       private ImageView addImportIcon(Context ctx) {
            ImageView i = new ImageView(ctx);
            i.setImageResource(R.drawable.checkmark);
            setImageLayoutParams(i);
            i.setVisibility(View.GONE);
            LinearLayout ll = (LinearLayout) listRow2.getChildAt(1);
            ll.addView(i);
            return i;
        }

        private void setImageLayoutParams(ImageView i) {
            // Sizes and margins are raw pixels, as LayoutParams takes them, so the icons do not
            // scale with screen density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(18, 18);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(6, 0, 6, 0); // wide separation between item in the same row
            i.setLayoutParams(lp);
        }

        /**
         * Replaces the child at columnIndex of listRow2 with a horizontal wrapper holding the icon
         * and then the text, and returns the icon so callers can toggle it or swap its image.
         */
        private ImageView addIcon(TextView text, int columnIndex) {
            ImageView icon = new ImageView(text.getContext());
            icon.setImageResource(R.drawable.phone);
            setImageLayoutParams(icon);
            listRow2.removeViewAt(columnIndex);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            text.setLayoutParams(lp);
            LinearLayout ll = new LinearLayout(text.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.addView(icon);
            ll.addView(text);
            listRow2.addView(ll, columnIndex);
            return icon;
        }
    }
}
