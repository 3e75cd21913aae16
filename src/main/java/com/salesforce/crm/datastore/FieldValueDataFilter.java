package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;
import com.salesforce.crm.util.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Selects from entities only those with values in certain fields.
 */
public class FieldValueDataFilter implements DataFilter {
    /**
     * The column compared; its type decides whether a relative date term is recognised.
     */
    protected final SCField field;
    protected final FilterOperator comp;
    /**
     * Bind values, one OR'ed term each. For the relative date subclass this starts empty and is
     * filled while the where clause is built.
     */
    protected final List<String> values;

    /**
     * Static factory that turns NotEqual into a negated Equal filter and
     * special cases relative Date/DateTime values.
     */
    public static DataFilter makeFieldValueDataFilter(SCField field, FilterOperator comp, List<String> values){
        DataFilter filter = null;
        // Special cases
        if(comp == FilterOperator.NotEqual){
            DataFilter equalFilter = makeFieldValueDataFilter(field, FilterOperator.Equal, values);
            filter = new DataFilters.Not(equalFilter);

        } else if (isRelativeDate(field, comp, values)) {
            filter = new RelativeDateFieldValueDataFilter(field, comp, values);
        } else {
            // otherwise we return a plain filter
            filter = new FieldValueDataFilter(field, comp, values);
        }


        return filter;
    }

    /**
     * True only when there is at least one value, the field is Date or Datetime, and the first
     * value is a relative date term. An empty list is never relative.
     */
    private static boolean isRelativeDate(SCField field, FilterOperator comp, List<String> values) {
        return values.size() > 0 && (field.getType() == SCField.FieldType.Date || field.getType() == SCField.FieldType.Datetime) &&
                DateRange.isRelativeDate(values.get(0));
    }

    /**
     * Private so instances come from makeFieldValueDataFilter. The list is kept as passed, not
     * copied.
     */
    private FieldValueDataFilter(SCField field, FilterOperator comp, List<String> values) {
        this.field = field;
        this.comp = comp;
        this.values = values;
    }

    /**
     * This enum defines the SQL operators to use in our where clause as well as
     * other helper methods for FieldValueDataFilter instances
     */
    public enum FilterOperator {
        Equal(null), // note in practice the query can't use an
        // actual =, as we don't want null to match
        GreaterThan(" >?"),
        GreaterThanOrEqual(" >=?"),
        LessThan(" <?"),
        LessThanOrEqual(" <=?"),
        Between(" between ? and ?"),
        NotEqual(null), // handled by negating an Equal filter
        BeginsWith(" like ?"),
        EndsWith(" like ?"),
        Contains(" like ?");

        private final String sqlOperator;

        private FilterOperator(String op) {
            sqlOperator = op;
        }

        /**
         * Adds LIKE wildcards by operator: "ab" becomes "ab%%" for BeginsWith, "%%ab" for EndsWith
         * and "%%ab%%" for Contains. Other operators return the value unchanged.
         */
        private String addBindValuePattern(String v) {
            if (this == BeginsWith) {
                v = v + "%%";
            }

            else if (this == EndsWith) {
                v = "%%" + v;
            } else if (this == Contains) {
                v = "%%" + v + "%%";
            }

            return v;
        }

        private boolean bindValuesNeedPatterns() {
            return this == BeginsWith || this == EndsWith || this == Contains;
        }
    }

    @Override
    public String getWhereClause(String primaryAlias) {
        StringBuilder clause = new StringBuilder();

        // Date and Datetime fields without values get an empty string; with absolute values they
        // are compared like any other field. Relative dates are handled by the subclass.
        switch(field.getType()) {
        case Date:
        case Datetime:
            if (values.size() == 0) {
                return clause.toString();
            }
        default:
            // Several values are OR'ed and parenthesised so the group combines correctly with
            // other clauses; three values give "(a or b or c)".
            if (values.size() > 1) {
                clause.append("(");
            }

            // The first term gets the full value count. Only Equal uses it: zero gives the "is
            // NULL" form, any positive count gives the bound comparison.
            appendFilterString(clause, primaryAlias, field.getName(), comp, values.size());

            // Each further value (each further pair for Between) adds one more bound term,
            // keeping placeholders in step with getBinds.
            int step = comp == FilterOperator.Between ? 2 : 1;
            for (int i = step; i < values.size(); i += step) {
                clause.append(" or ");
                appendFilterString(clause, primaryAlias, field.getName(), comp, 1);

            }

            if (values.size() > 1) {
                clause.append(")");
            }

            break;
        }

        return clause.toString();
    }

    @Override
    public List<String> getBinds() {
        List<String> res;
        // LIKE operators get a new list with wildcards added. Otherwise the stored list itself is
        // returned.
        if (values.size() > 0 && comp.bindValuesNeedPatterns()) {
            res = Lists.newArrayListWithCapacity(values.size());
            for (String v : values) {
                res.add(comp.addBindValuePattern(v));
            }
        } else {
            res = values;
        }

        return res;
    }

    /**
     * Appends one comparison. For Equal, a bindingCount of 0 matches NULL; otherwise the column
     * must be non-null and equal ignoring case, so a null column never matches.
     */
    private StringBuilder appendFilterString(StringBuilder to, String primaryAlias, String colName, FilterOperator comp, int bindingCount) {
        switch (comp) {
            case Equal:
                if (bindingCount > 0) {
                    to.append(String.format("(%s.%s is NOT NULL and %s.%s=? COLLATE NOCASE)",
                            primaryAlias, colName, primaryAlias, colName));
                } else {
                    to.append("(").append(primaryAlias).append(".").append(colName).append(" is NULL)");
                }
                break;
            default:
                // NotEqual also has no operator, but the factory turns it into a negated Equal
                // before it can get here.
                assert comp.sqlOperator != null : "createFilterString should handle Comparision type " + comp;
                to.append(primaryAlias).append(".").append(colName).append(comp.sqlOperator);
        }
        return to;
    }

    /**
     * Specialized FieldValueDataFilter that will filter based on known relative date terms
     *
     * @see DateRange
     */
    static class RelativeDateFieldValueDataFilter extends FieldValueDataFilter {

        /**
         * Built on the first call and reused. A later call with another alias still returns the
         * first result.
         */
        private String where;
        private final String relativeDate;

        private RelativeDateFieldValueDataFilter(SCField field, FilterOperator comp, List<String> values) {
            // Starts empty and receives the millisecond binds as the clause is built, so getBinds
            // is only complete after getWhereClause.
            super(field, comp, Lists.<String>newArrayListWithCapacity(4));
            // the binds are filled in when the where clause is built
            relativeDate = values.get(0);
        }

        @Override
        public String getWhereClause(String primaryAlias) {

            // Building again would append the binds a second time, so the clause is cached.
            if (where == null) {
                where = createRelativeDateFilter(relativeDate, primaryAlias);
            }
            return where;
        }

        /*
         * For standard date filters, start<comp><ConvertedRelativeDate>
         */
        private String getQueryWithStartEndDates(Calendar start, Calendar end, int delta, String primaryAlias) {
            // Equal binds the half-open range [start, end). GreaterThan uses >= and LessThan uses
            // <, both bound to end when delta is zero or more and to start when it is negative.
            // GreaterThanOrEqual binds >= start and LessThanOrEqual < end. Other operators throw.
            String sql;
            List<Calendar> binds = Lists.newArrayListWithCapacity(2);
            switch(comp) {
            case Equal:
                sql = String.format("(%s.%s >= ? AND %s.%s < ?)",primaryAlias, field.getName(), primaryAlias, field.getName());
                binds.add(start);
                binds.add(end);
                break;
            case GreaterThan:
                sql = String.format("(%s.%s >= ?)",primaryAlias, field.getName());
                binds.add(delta >= 0 ? end : start);
                break;
            case LessThan:
                sql = String.format("(%s.%s < ?)",primaryAlias, field.getName());
                binds.add(delta >= 0 ? end : start);
                break;
            case GreaterThanOrEqual:
                sql = String.format("(%s.%s >= ?)",primaryAlias, field.getName());
                binds.add(start);
                break;
            case LessThanOrEqual:
                sql = String.format("(%s.%s < ?)",primaryAlias, field.getName());
                binds.add(end);
                break;
            default:
                throw new RuntimeException("Unexpected filter operator of " + comp + " for a date filter");
            }

            for (Calendar bind : binds) {
                // Each bind is appended as epoch milliseconds, in the same order as the
                // placeholders.
                values.add(String.valueOf(bind.getTimeInMillis()));
            }
            return sql;
        }

        private String createRelativeDateFilter(String value, String primaryAlias) {
            DateRange dates = DateRange.calculateDateRange(value);
            String res;

            // StartDateTime and EndDateTime are split on IsAllDayEvent: all-day rows use the range
            // moved to midnight GMT, other rows the exact range. Each half adds its own binds,
            // all-day first.
            if (field.getName().equals("StartDateTime") || field.getName().equals("EndDateTime")) {
                Calendar startCal = DateUtil.localDateAtMidnightGMT(dates.getStart());
                Calendar endCal = DateUtil.localDateAtMidnightGMT(dates.getEnd());
                String allDayRangeSql = getQueryWithStartEndDates(startCal, endCal, dates.getDelta(), primaryAlias);
                String allDaySql = String.format("(%s.%s=1 AND %s)", primaryAlias, "IsAllDayEvent", allDayRangeSql);
                String nonAllDayRangeSql= getQueryWithStartEndDates(dates.getStart(), dates.getEnd(), dates.getDelta(), primaryAlias);
                String nonAllDaySql = String.format("(%s.%s=0 AND %s)", primaryAlias, "IsAllDayEvent", nonAllDayRangeSql);
                res = "(" + allDaySql + " OR " + nonAllDaySql + ")";
            } else {
                // Datetime fields use the exact range. Date fields use the range converted to
                // midnight GMT.
                if (field.getType() == SCField.FieldType.Datetime) {
                    res = getQueryWithStartEndDates(dates.getStart(), dates.getEnd(), dates.getDelta(), primaryAlias);
                } else {
                    Calendar startCal = DateUtil.localDateAtMidnightGMT(dates.getStart());
                    Calendar endCal = DateUtil.localDateAtMidnightGMT(dates.getEnd());
                    res = getQueryWithStartEndDates(startCal, endCal, dates.getDelta(), primaryAlias);
                }
            }
            return res;
        }
    }
}
