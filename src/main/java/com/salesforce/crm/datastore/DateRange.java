/*
 * Parses relative date expressions made of a sign, an integer count and a one-letter unit (d, w,
 * m, q or y) into start and end Calendars around a reference date, which defaults to
 * DateUtil.today(). calculateDateRange validates the string, computes the signed delta and looks
 * up a Unit in a static map keyed by abbreviation. The Unit clones the reference date and moves it
 * to the start of its period. It then shifts start and end by whole periods, depending on whether
 * delta is zero, positive or negative. Subclasses override the hooks where their rules differ.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;
import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

/**
 * The date range helper handles relative date expressions such as +7d.
 */
public class DateRange {

    private final Calendar start;
    private final Calendar end;
    private final int delta;
    private final Unit units;

    /**
     * Built once in the static block and unmodifiable. A new Unit must be listed there, or
     * unitOfRange will not find it.
     */
    private final static Map<String, Unit> allUnits;

    static {
        Unit[] units = {new Days(), new Weeks(), new Months(), new Quarters(), new Years()};
        Map<String, Unit> byAbbr = Maps.newHashMap();
        for (Unit u : units) {
            byAbbr.put(u.getAbbriviation(), u);
        }
        allUnits = Collections.unmodifiableMap(byAbbr);
    }

    DateRange(Calendar start, Calendar end, int delta, Unit units) {
        this.start = start;
        this.end = end;
        this.delta = delta;
        this.units = units;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public int getDelta() {
        return delta;
    }

    public Unit getUnits() {
        return units;
    }

    /**
     * Accepts an expression like +7d
     */
    public static DateRange calculateDateRange(String rangeString) {
        return calculateDateRange(DateUtil.today(), rangeString);
    }

    /**
     * Accepts an expression like +7d
     */
    public static DateRange calculateDateRange(Calendar refDate, String rangeString) {
        if (!isRelativeDate(rangeString)) throw new IllegalArgumentException("'" + rangeString + "' is not a valid relative date reference");
        // Parses the characters between the sign and the unit; for example, "-12m" gives -1 * 12 =
        // -12. A non-numeric middle such as "+xd" passes isRelativeDate, but Integer.valueOf then
        // throws NumberFormatException.
        int delta = (rangeString.charAt(0) == '-' ? -1 : 1) * Integer.valueOf(rangeString.substring(1, rangeString.length() - 1));
        Unit unit = unitOfRange(rangeString);
        return unit.resolveDateRange(refDate, delta);
    }

    public static boolean isRelativeDate(String rangeString) {
        boolean rv = false;
        // At least three characters are required, so "+d" is rejected even though its sign and
        // unit are valid.
        if (rangeString.length() > 2) {
            char dir = rangeString.charAt(0);
            if ((dir == '-' || dir == '+') && unitOfRange(rangeString) != null) {
                rv = true;
            }
        }
        return rv;
    }

    static Unit unitOfRange(String rangeString) {
        // The lookup is case-sensitive, so "+7D" finds no unit and is not a relative date.
        String abbr = rangeString.substring(rangeString.length() - 1); // just the last char
        return allUnits.get(abbr);
    }

    /**
     * Based on the units this date range represents, adjust the calendar to the start
     * of the period we are representing.
     */
    static abstract class Unit {

        /** Delegates to subclass functions */
        final DateRange resolveDateRange(Calendar referenceDate, int delta) {
            // Cloning leaves the caller's reference date unchanged; start and end begin at the
            // same period start.
            final Calendar start = (Calendar)referenceDate.clone();
            setCalendarToStartOfPeriod(start);
            final Calendar end = (Calendar)start.clone();
    
            setStartEndDates(start, end, delta);
    
            return new DateRange(start, end, delta, this);
        }
        
        /**
         * Example with Months and a reference date of 15 March. For +2m, start moves from 1 March
         * to 1 April and end to 1 June (1 * (2 + 1) months). For 0m, end becomes 1 April. For -2m,
         * start becomes 1 January and end stays at 1 March.
         */
        void setStartEndDates(Calendar start, Calendar end, int delta) {
            if (delta == 0) {
                setStartEndDatesCurrentPeriod(start, end);
                
            } else if (delta > 0) {
                setStartEndDatesFuturePeriod(start, end, delta);
                
            } else {
                setStartEndDatesEarlierPeriod(start, end, delta);
            }
        }
        
        void setStartEndDatesCurrentPeriod(Calendar s, Calendar e) {
            e.add(getPeriodField(), getPeriodCount());
        }

        void setStartEndDatesFuturePeriod(Calendar s, Calendar e, int delta) {
            s.add(getPeriodField(), getPeriodCount());
            e.add(getPeriodField(), getPeriodCount() * (delta + 1));
        }

        /**
         * Default for negative deltas: end stays at the start of the current period, so the range
         * covers the |delta| periods before it.
         */
        void setStartEndDatesEarlierPeriod(Calendar s, Calendar e, int delta) {
            s.add(getPeriodField(), getPeriodCount() * delta);
        }

        public abstract String getAbbriviation();
        
        /** Any calendar constant field, such as Calendar.DAY_OF_MONTH */
        abstract int getPeriodField();
        
        abstract int getPeriodCount();
        
        abstract void setCalendarToStartOfPeriod(Calendar start);
    }

    static class Days extends Unit {
        @Override
        public String getAbbriviation() {
            return "d";
        }
        
        @Override
        int getPeriodField() {
            return Calendar.DAY_OF_MONTH;
        }

        @Override
        int getPeriodCount() {
            return 1;
        }

        @Override
        void setCalendarToStartOfPeriod(Calendar c) {
            // we are already good
        }
        
        @Override
        void setStartEndDatesEarlierPeriod(Calendar s, Calendar e, int delta) {
            // For -3d, start moves back three days and end moves forward to tomorrow; for -1d, end
            // stays on the reference day.
            s.add(getPeriodField(), delta);
            if (delta != -1) {
                // TODO: why should end date be tomorrow when the date range is negative?
                e.add(getPeriodField(), 1);
            }
        }
    }

    static class Weeks extends Unit {
        @Override
        public String getAbbriviation() {
            return "w";
        }

        @Override
        int getPeriodField() {
            return Calendar.DAY_OF_MONTH;
        }

        @Override
        int getPeriodCount() {
            return 7; // days in a week
        }

        @Override
        void setCalendarToStartOfPeriod(Calendar c) {
            // DAY_OF_WEEK is 1 for Sunday, so this moves back to that week's Sunday whatever the
            // locale's first weekday; for example, Wednesday (4) moves back 3 days.
            c.add(Calendar.DAY_OF_MONTH, -c.get(Calendar.DAY_OF_WEEK) + 1);
        }
    }

    static class Months extends Unit {
        @Override
        public String getAbbriviation() {
            return "m";
        }

        @Override
        int getPeriodField() {
            return Calendar.MONTH;
        }
        
        @Override
        int getPeriodCount() {
            return 1;
        }
        
        @Override
        void setCalendarToStartOfPeriod(Calendar c) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
    }

    static class Quarters extends Unit {
        
        @Override
        public String getAbbriviation() {
            return "q";
        }

        @Override
        int getPeriodField() {
            return Calendar.MONTH;
        }

        @Override
        int getPeriodCount() {
            return 3;
        }
        
        @Override
        void setCalendarToStartOfPeriod(Calendar c) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            // MONTH is zero-based, and integer division snaps it to the quarter start; for
            // example, May (4) gives 4 / 3 * 3 = 3, which is April.
            c.set(Calendar.MONTH, c.get(Calendar.MONTH)/3 * 3);
        }

        @Override
        void setStartEndDatesEarlierPeriod(Calendar s, Calendar e, int delta) {
            // Same arithmetic as the base version: -1q moves start back three months and leaves
            // end at the current quarter start.
            s.add(getPeriodField(), getPeriodCount() * delta);
        }
    }

    static class Years extends Unit {
        @Override
        public String getAbbriviation() {
            return "y";
        }
        
        @Override
        int getPeriodField() {
            return Calendar.YEAR;
        }

        @Override
        int getPeriodCount() {
            return 1;
        }
        
        @Override
        void setCalendarToStartOfPeriod(Calendar c) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            // Moves to 1 January of the reference year; the time-of-day fields are not touched.
            c.set(Calendar.MONTH, Calendar.JANUARY);
        }
    }
}
