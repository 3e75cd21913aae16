/*
 * Adds event rules to an activity record: all-day handling, privacy, start/end validation and
 * log-a-call defaults. Two field sets are handled: StartDateTime/EndDateTime where present, and
 * otherwise ActivityDateTime, DurationInMinutes and ActivityDate. Edits go through
 * additionalUpdateEditLayoutFromFieldChange, which rewrites values when the flags or the start
 * change. Times replaced when an event turns all-day are kept in the copy fields so that clearing
 * the flag can bring back the time of day. After a local save, denormLocalRow updates the SFEVENT
 * row so the ActivityDate, ActivityDateTime and DurationInMinutes columns follow the start and end
 * values.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.detail.DetailSections;
import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class EventSObject extends ActivitySObject {
    /**
     * Start time, or ActivityDateTime in the single-date path, saved when the event turns all-day;
     * it stays null until then.
     */
    private DateTime startDateTimeCopy;
    /**
     * End time saved when the event turns all-day, or the end computed for a timed event when its
     * start changes.
     */
    private DateTime endDateTimeCopy;
    /**
     * Duration saved before the single-date path forces it to a full day.
     */
    private Integer durationInMinsCopy;

    public EventSObject(DatabaseManager mgr, String pk, SCObject otype, List<SCField> fields, TypedDataProvider serverValues, boolean isNew) throws NoSuchRowException {
        super(mgr, pk, otype, fields, serverValues, isNew);
    }


    @Override
    public boolean isAllDayEvent() {
        Object allDay = valueForField("IsAllDayEvent");
        return allDay != null && (Boolean) allDay; 
    }

    private boolean isStartOrEndDateTimeField(SCField field) {
        return field.getName().equals("StartDateTime") || field.getName().equals("EndDateTime");
    }

    @Override
    public SCField.FieldType getTypeOfField(SCField field) {
        if (isAllDayEvent() && isStartOrEndDateTimeField(field)) {
            return SCField.FieldType.Date;
        }
        return super.getTypeOfField(field);
    }

    @Override
    protected void checkOtherValidations(List<ValidationError> errors, DetailSections sections)
    {
        super.checkOtherValidations(errors, sections);
        Calendar sd = (Calendar) valueForField("StartDateTime");
        Calendar ed = (Calendar) valueForField("EndDateTime");
        // An error is added only when both values are present and end is strictly before start.
        // Layout labels are preferred over field labels, and the error is tied to the start layout
        // item, which is null if start is not on the layout.
        if (ed != null && sd != null && ed.before(sd)) {
            SCField startDateTimeField = type.getFields().get("StartDateTime");
            SCField endDateTimeField = type.getFields().get("EndDateTime");
            SCLayout.SCLayoutItem layoutItemForStartDateTime = sections.getLayoutItemForField(startDateTimeField);
            SCLayout.SCLayoutItem layoutItemForEndDateTime = sections.getLayoutItemForField(endDateTimeField);
            String startDateLabel = layoutItemForStartDateTime == null ? startDateTimeField.getLabel() : layoutItemForStartDateTime.getLabel();
            String endDateLabel = (layoutItemForEndDateTime == null ? endDateTimeField.getLabel() : layoutItemForEndDateTime.getLabel());
            String errMsg = getContext().getString(R.string.end_date_after_start_date, endDateLabel, startDateLabel);
            errors.add(new ValidationError(errMsg, layoutItemForStartDateTime));
        }
    }

    @Override
    protected boolean additionalUpdateEditLayoutFromFieldChange(SCField field, Object oldValue, Object value, DetailSections sections) {
        String fname = field.getName();
        boolean changed = false;
        // Returns true for IsPrivate and IsAllDayEvent changes; a StartDateTime change adjusts the
        // end but still returns false. Making the event private clears WhoId and WhatId.
        if (fname.equals("IsPrivate")) {
            changed = true;
            if (isPrivate()) {
                setValueIfFieldExists("WhoId", null);
                setValueIfFieldExists("WhatId", null);
            }
        } else if (fname.equals("IsAllDayEvent")) {
            changed = true;
            if (isMultidayEventsEnabled(sections)) {
                handleAllDayEventChangeWithMultidayEvents();
            } else {
                handleAllDayEventChangeWithOldSkoolEvents();
            }
        } else if (fname.equals("StartDateTime")) {
            handleStartDateTimeChange((Calendar) value);
        }
        return changed;
    }

    private void handleStartDateTimeChange(Calendar newStartDateTime) {
        Calendar endDateTime = (Calendar) valueForField("EndDateTime");
        // An existing end is marked dirty whenever start changes, even if it is not replaced
        // below.
        if (endDateTime != null) {
            markDirtyIfFieldExists("EndDateTime");
        }
        // A missing end, or one before the new start, is replaced. All-day events get the same
        // instant. Timed events get start plus one hour, so a 10:00 start gives an 11:00 end.
        if (endDateTime == null || endDateTime.before(newStartDateTime)) {
            Calendar newEndDateTime = (Calendar) newStartDateTime.clone();
            if (isAllDayEvent()) {
                setValueIfFieldExists("EndDateTime", newEndDateTime);
            } else {
                newEndDateTime.add(Calendar.HOUR, 1);
                setValueIfFieldExists("EndDateTime", newEndDateTime);
                endDateTimeCopy = new DateTime(newEndDateTime);
            }
        }
    }

    private void handleAllDayEventChangeWithOldSkoolEvents() {
        // Going all-day saves time and duration, then sets ActivityDate to midnight GMT of the
        // local date and the duration to 1440 minutes. Going back restores both from the copies.
        if (isAllDayEvent()) {
            startDateTimeCopy = new DateTime(valueForField("ActivityDateTime"));
            durationInMinsCopy = (Integer) valueForField("DurationInMinutes");
            setValueIfFieldExists("ActivityDate", DateUtil.localDateAtMidnightGMT((Calendar) valueForField("ActivityDateTime")));
            setValueIfFieldExists("DurationInMinutes", 24*60);
        } else {
            restoreDateTime("ActivityDate", "ActivityDateTime", startDateTimeCopy);
            setValueIfFieldExists("DurationInMinutes", durationInMinsCopy);
        }
    }

    private void handleAllDayEventChangeWithMultidayEvents() {
        // Saves start and end, then moves both to midnight GMT of their local dates; clearing the
        // flag restores each one.
        if (isAllDayEvent()) {
            startDateTimeCopy = new DateTime(valueForField("StartDateTime"));
            endDateTimeCopy = new DateTime(valueForField("EndDateTime"));
            setValueIfFieldExists("StartDateTime", DateUtil.localDateAtMidnightGMT((Calendar) valueForField("StartDateTime")));
            setValueIfFieldExists("EndDateTime", DateUtil.localDateAtMidnightGMT((Calendar) valueForField("EndDateTime")));
        } else {
            restoreDateTime("StartDateTime", "StartDateTime", startDateTimeCopy);
            restoreDateTime("EndDateTime", "EndDateTime", endDateTimeCopy);
        }
    }

    /**
     * Keeps the day now in the source field but takes the time of day from previousTime, shifted
     * by the whole days between the two local dates. For example, day 2 at 14:30 saved and day 5
     * at 00:00 current give an offset of 3, so day 5 at 14:30 is written. With no saved time, the
     * current value is set to local midnight.
     */
    private void restoreDateTime(String srcFieldName, String destFiledName, DateTime previousTime) {
        Calendar v = (Calendar) valueForField(srcFieldName);
        if (previousTime == null) {
            DateUtil.setTimeToMidnightLocal(v);
        } else {
            DateTime n = new DateTime(v);
            Days offset = Days.daysBetween(previousTime.toLocalDate(), n.toLocalDate());
            DateTime previousWithOffset = previousTime.plusDays(offset.getDays());
            v = previousWithOffset.toGregorianCalendar();
        }
        setValueIfFieldExists(destFiledName, v);
    }

    boolean isPrivate() {
        Boolean p = (Boolean) valueForField("IsPrivate");
        return p != null && p;
    }

    @Override
    protected boolean shouldShowWho() {
        return !isPrivate();
    }

    @Override
    protected boolean shouldShowWhat() {
        return !isPrivate() && super.shouldShowWhat();
    }

    /**
     * Depends on whether StartDateTime is on the current layout, while isMultidayOrg checks only
     * that the type defines both fields.
     */
    private boolean isMultidayEventsEnabled(DetailSections sections) {
        SCField sdtField = type.getFields().get("StartDateTime");
        SCLayout.SCLayoutItem layoutItem = sdtField == null ? null : sections.getLayoutItemForField(sdtField);
        return layoutItem != null;
    }

    private boolean isMultidayOrg() {
        Map<String, SCField> fields = getSCObject().getFields();
        return fields.containsKey("StartDateTime") && fields.containsKey("EndDateTime");
    }

    @Override
    protected void addToShowHide(DetailSections sections, List<SCField> toShow, List<SCField> toHide) {
        super.addToShowHide(sections, toShow, toHide);
        if (!isMultidayEventsEnabled(sections)) {
            if (isAllDayEvent()) {
                addIfExists(toHide, "ActivityDateTime", "DurationInMinutes");
                addIfExists(toShow, "ActivityDate");
            } else {
                addIfExists(toShow, "ActivityDateTime", "DurationInMinutes");
                addIfExists(toHide, "ActivityDate");
            }
        }
    }

    @Override
    public void initializeLogACall(SObject whoOrWhat, PhoneEvent phoneEvent) {
        super.initializeLogACall(whoOrWhat, phoneEvent);
        Calendar start;
        Calendar end;
        // Without a phone event, the call is taken to have ended now and started 30 minutes
        // earlier; otherwise the event's epoch-millisecond start and end are used.
        if (phoneEvent == null) {
            end = Calendar.getInstance();
            start = (Calendar) end.clone();
            start.add(Calendar.MINUTE, -30);
        } else {
            start = Calendar.getInstance();
            start.setTimeInMillis(phoneEvent.getStart());
            end = Calendar.getInstance();
            end.setTimeInMillis(phoneEvent.getEnd());
        }
        if (isMultidayOrg()) {
            setValueIfFieldExists("StartDateTime", start, false);
            setValueIfFieldExists("EndDateTime", end, false);
        } else {
            setValueIfFieldExists("ActivityDateTime", start, false);
            // Takes the millisecond difference divided by 60000, so a call of 1800000 ms gives 30.
            setValueIfFieldExists("DurationInMinutes", ((int) (end.getTimeInMillis() - start.getTimeInMillis())) / 60000);
        }
    }

    @Override
    public void denormLocalRow(boolean wasUpdate) {
        super.denormLocalRow(wasUpdate);
        // The SQL copies start-derived values into the ActivityDate, ActivityDateTime and
        // DurationInMinutes columns, and DurationInMinutes is the stored end minus start divided
        // by 60000. In the single-date layout, only timed events get ActivityDate copied from
        // ActivityDateTime.
        if (isMultidayOrg()) {
            Calendar start = (Calendar) valueForField("StartDateTime");
            Calendar end = (Calendar) valueForField("EndDateTime");
            if (start != null && end != null) {
                if (isAllDayEvent()) {
                    databases.getDataDb().execSQL("UPDATE SFEVENT SET ActivityDate=StartDateTime Where Id=?", getPrimaryId());
                } else {
                    databases.getDataDb().execSQL("UPDATE SFEVENT SET ActivityDate=StartDateTime, ActivityDateTime=StartDateTime, DurationInMinutes= ((EndDateTime-StartDateTime)/60000) Where Id=?", getPrimaryId());
                }
            }
        } else {
            if (!isAllDayEvent()) {
                databases.getDataDb().execSQL("UPDATE SFEVENT SET ActivityDate=ActivityDateTime WHERE Id=?", getPrimaryId());
            }
        }
    }
}
