/*
 * Supplies per-object-type behaviour that the schema alone does not give: list view columns, sort
 * order, SQL and SOSL filters, SQL for the display name, the form class and the record class. Each
 * static instance is an anonymous subclass of Default, Activity or PersonTypeObject, keyed by its
 * object name, and overrides only the hooks it needs. The base hooks give the generic result: sort
 * and display by the resolved name field, no filter, the bare object name for SOSL, SCFormImpl and
 * SObject. getNameField resolves the name field and feeds the default sort order and the first
 * list column. Column overrides call super first and then append through addIfExists, so fields
 * missing from the schema are skipped.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.list.EventListCursorAdapter;
import com.salesforce.crm.activities.list.OpportunityListCursorAdapter;
import com.salesforce.crm.activities.list.TaskListCursorAdapter;
import com.salesforce.crm.activities.list.UnreadLeadsCursorAdapter;
import com.salesforce.crm.db.CursorHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

//
// Provides various SCObject-specific specialized behaviour that cannot be generically derived from
// the raw schema.  If you have SCObject-specific UI requirements, this is a good place to start.
//
abstract class ObjectBehaviour implements SchemaConstants {
    /**
     * Case allows assignment rules and shows Subject as the second list column, after the name
     * column.
     */
    static ObjectBehaviour Case = new Default("Case") {
        @Override public boolean canHaveAssignmentRules() { return true; }

        @Override
        FieldPaths getListViewDisplayColumns(Map<String,SCField> fields) {
            // Calling super first puts the name field in ListColumn__1, so Subject lands in
            // ListColumn__2 when the schema has it; without Subject only one column is returned.
            FieldPaths cols = super.getListViewDisplayColumns(fields);
            addIfExists(cols, fields, "Subject", "ListColumn__2");
            return cols;
        }
    };

    /**
     * Opportunity builds OpportunitySObject records, shows CloseDate second, carries Probability
     * and Amount as support columns and renders its list through OpportunityListCursorAdapter.
     */
    static ObjectBehaviour Opportunity = new Default("Opportunity") {
        @Override Class<? extends SObject> getSObjectClass() { return OpportunitySObject.class; }

        @Override
        FieldPaths getListViewDisplayColumns(Map<String,SCField> fields) {
            FieldPaths cols = super.getListViewDisplayColumns(fields);
            addIfExists(cols, fields, "CloseDate", "ListColumn__2");
            return cols;
        }

        @Override FieldPaths getListViewSupportColumns(Map<String,SCField> fields) {
            // Capacity 2 matches the two candidate fields; either one is left out when the schema
            // lacks it.
            FieldPaths cols = new FieldPaths(2);
            addIfExists(cols, fields, "Probability");
            addIfExists(cols, fields, "Amount");
            return cols;
        }

        @Override
        public CursorAdapter makeDefaultAdapter(DatabaseManager dbMgr, Context ctx, SCObject obj, FieldPaths displayCols, Cursor cursor) {
            return new OpportunityListCursorAdapter(ctx, dbMgr, displayCols, cursor);
        }
    };

    static ObjectBehaviour OpportunityLineItem = new Default("OpportunityLineItem") {
        @Override Class<? extends SObject> getSObjectClass() { return OpptyLineItemSObject.class; }
    };

    static ObjectBehaviour CaseSolution = new Default("CaseSolution") {
        @Override Class<? extends SObject> getSObjectClass() { return CaseSolutionSObject.class; }
    };

    /**
     * Event plugs ActivityDateTime into the Activity sort, supplies six support columns and uses
     * EventListCursorAdapter.
     */
    static ObjectBehaviour Event = new Activity("Event") {
        @Override protected void addAdditionalSortOrderFields(List<SortDescriptor> sort, Map<String,SCField> fields) {
            SCField actDateTime = fields.get("ActivityDateTime");
            // Activity.getSortOrder calls this hook after ActivityDate and before the name field,
            // so a full Event sort is ActivityDate, ActivityDateTime, then the name field.
            if (actDateTime != null) sort.add(new SortDescriptorImpl(actDateTime, true));
        }

        @Override Class<? extends SObject> getSObjectClass() { return EventSObject.class; }

        @Override FieldPaths getListViewSupportColumns(Map<String,SCField> fields) {
            // Six candidate support columns for the event adapter; absent fields are skipped, so
            // the list can be shorter than six.
            FieldPaths cols = new FieldPaths(6);
            addIfExists(cols, fields, "ActivityDateTime");
            addIfExists(cols, fields, "IsAllDayEvent");
            addIfExists(cols, fields, "WhoId");
            addIfExists(cols, fields, "WhatId");
            addIfExists(cols, fields, "DurationInMinutes");
            addIfExists(cols, fields, "ActivityDate");
            return cols;
        }

        @Override
        public CursorAdapter makeDefaultAdapter(DatabaseManager dbMgr, Context ctx, SCObject obj, FieldPaths displayCols, Cursor cursor) {
            return new EventListCursorAdapter(dbMgr, ctx, displayCols, cursor, 0);
        }
    };

    /**
     * Task shows WhatId as the second list column and carries ActivityDate and Status as support
     * columns for TaskListCursorAdapter.
     */
    static ObjectBehaviour Task = new Activity("Task") {
        @Override Class<? extends SObject> getSObjectClass() { return TaskSObject.class; }

        @Override
        FieldPaths getListViewDisplayColumns(Map<String,SCField> fields) {
            FieldPaths cols = super.getListViewDisplayColumns(fields);
            addIfExists(cols, fields, "WhatId", "ListColumn__2");
            return cols;
        }

        @Override
        FieldPaths getListViewSupportColumns(Map<String,SCField> fields) {
            FieldPaths cols = new FieldPaths(2);
            addIfExists(cols, fields, "ActivityDate");
            addIfExists(cols, fields, "Status");
            return cols;
        }

        @Override
        public CursorAdapter makeDefaultAdapter(DatabaseManager dbMgr, Context ctx, SCObject obj, FieldPaths displayCols, Cursor cursor) {
            return new TaskListCursorAdapter(ctx, dbMgr, displayCols, cursor);
        }
    };

    /**
     * User records are never clonable and are limited to active users in searches when the schema
     * has IsActive.
     */
    static ObjectBehaviour User = new PersonTypeObject("User") {
        @Override boolean isClonable() { return false; }  // don't ever want to create a user record

        @Override
        public String getSOSLSearchObjectExpr(SCObject obj, SCObject.FilterUsage usage) {
            // Without IsActive this falls back to the bare object name; with it the result is a
            // SOSL returning clause such as "User (Id where IsActive=true)".
            return (obj.getFields().get("IsActive") == null)
                    ? super.getSOSLSearchObjectExpr(obj, usage)
                    : obj.getName() + " (Id where IsActive=true)";
        }

        @Override
        String getDefaultSQLFilter(Map<String,SCField> fields, String primaryTableAlias, SCObject.FilterUsage usage) {
            // Only search usages get the filter; with alias "u" the result is "u.IsActive=1".
            // Other usages fall through to the base null, meaning no filter.
            return usage.isAnySearch() && fields.get("IsActive") != null
                    ? makeFieldName(primaryTableAlias, "IsActive") + "=1"
                    : super.getDefaultSQLFilter(fields, primaryTableAlias, usage);
        }
    };

    static ObjectBehaviour Attachment = new Default("Attachment") {
        @Override boolean isClonable() { return false; }  // a type-specific thing

        @Override SCForm makeSCForm(DatabaseManager mgr, CursorHelper formData, SCObject type) {
            return new AttachmentSCForm(mgr, formData, type);
        }

        @Override Class<? extends SObject> getSObjectClass() { return AttachmentSObject.class; }
    };

    /**
     * Lead hides converted leads, allows assignment rules and marks unread leads through
     * UnreadLeadsCursorAdapter.
     */
    static ObjectBehaviour Lead = new PersonTypeObject("Lead") {

        @Override
        String getDefaultSQLFilter(Map<String, SCField> fields, String primaryTableAlias, SCObject.FilterUsage usage) {
            // Unlike the User filter, this applies to every usage whenever IsConverted exists;
            // with alias "l" it yields "l.IsConverted=0".
            return (fields.get("IsConverted") == null)
                    ? super.getDefaultSQLFilter(fields, primaryTableAlias, usage)
                    : makeFieldName(primaryTableAlias, "IsConverted") + "=0";
        }

        @Override
        public String getSOSLSearchObjectExpr(SCObject obj, SCObject.FilterUsage usage) {
            // SOSL counterpart of the local filter, so server searches also exclude converted
            // leads.
            return (obj.getFields().get("IsConverted") == null)
                    ? super.getSOSLSearchObjectExpr(obj, usage)
                    : obj.getName() + " (Id where IsConverted=false)";
        }

        @Override public boolean canHaveAssignmentRules() { return true; }

        @Override FieldPaths getListViewSupportColumns(Map<String, SCField> fields) {
            // IsUnreadByOwner is the only support column; null when the field is absent, which
            // matches the base default.
            SCField isUnread = fields.get("IsUnreadByOwner");
            return (isUnread != null)
                    ? new FieldPaths(isUnread.makeFieldPath())
                    : null;
        }

        @Override
        public CursorAdapter makeDefaultAdapter(DatabaseManager mgr, Context ctx, SCObject obj, FieldPaths displayCols, Cursor cursor) {
            return new UnreadLeadsCursorAdapter(ctx, mgr, displayCols, cursor);
        }

        @Override Class<? extends SObject> getSObjectClass() { return LeadSObject.class; }
    };

    /**
     * Contact shares PersonAccountSObject with Account, since both sides of a person account are
     * handled by one record class.
     */
    static ObjectBehaviour Contact = new PersonTypeObject("Contact") {
        @Override Class<? extends SObject> getSObjectClass() { return PersonAccountSObject.class; }

        // need to filter out Person Contact records; those come through
        // with Account records.
        @Override
        String getDefaultSQLFilter(Map<String,SCField> fields, String primaryTableAlias, SCObject.FilterUsage usage) {
            // Only GlobalSearch excludes person contacts; with alias "c" the result is
            // "c.IsPersonAccount=0". Other usages get the base null.
            return ((usage == SCObject.FilterUsage.GlobalSearch) && fields.containsKey("IsPersonAccount"))
                    ? makeFieldName(primaryTableAlias, "IsPersonAccount") + "=0"
                    : super.getDefaultSQLFilter(fields, primaryTableAlias, usage);
        }

        @Override
        public String getSOSLSearchObjectExpr(SCObject obj, SCObject.FilterUsage usage) {
            // Same GlobalSearch-only rule expressed as a SOSL returning clause.
            return ((usage == SCObject.FilterUsage.GlobalSearch) && obj.getFields().containsKey("IsPersonAccount"))
                    ? obj.getName() + " (Id where IsPersonAccount=false)"
                    : super.getSOSLSearchObjectExpr(obj, usage);
        }
    };

    static ObjectBehaviour Account = new Default("Account") {
        @Override Class<? extends SObject> getSObjectClass() { return PersonAccountSObject.class; }
    };

    static ObjectBehaviour Pricebook2 = new Default("Pricebook2") {
        @Override boolean isClonable() { return false; }  // a type-specific thing
    };

    /**
     * PricebookEntry displays as its name followed by the unit price in parentheses when UnitPrice
     * exists.
     */
    static ObjectBehaviour PricebookEntry = new Default("PricebookEntry") {
        // [Product Name] - ([UnitPrice])
        @Override
        String getNameFieldSql(Context ctx, SCObject obj, SCFactory factory, String primaryTableAlias) {
            SCField up;
            // Builds a SQL string concatenation. With alias "p" and name field "Name" the result
            // is "(p.Name || ' - (' || p.UnitPrice || ')' )", shown as e.g. "Widget - (10.0)".
            // Without UnitPrice the base name SQL is used.
            return (up = obj.getFields().get("UnitPrice")) != null
                    ? String.format("(%s || ' - (' || %s || ')' )",
                        makeFieldName(primaryTableAlias, obj.getNameField().getName()),
                        makeFieldName(primaryTableAlias, up.getName()))
                    : super.getNameFieldSql(ctx, obj, factory, primaryTableAlias);
        }
    };

    static ObjectBehaviour ContentVersion = new Default("ContentVersion") {
        @Override Class<? extends SObject> getSObjectClass() { return ContentVersionSObject.class; }
    };

    /**
     * Base sort is one descriptor on the resolved name field, or an empty list when no name field
     * can be found.
     */
    List<SortDescriptor> getSortOrder(Map<String,SCField> fields, SCFactory factory) {
        SCField nf = getNameField(fields);
        return (nf == null)
                ? Collections.<SortDescriptor>emptyList()
                : Collections.<SortDescriptor>singletonList(new SortDescriptorImpl(nf, true));
    }

    /**
     * The resolved name field becomes ListColumn__1. Overrides append ListColumn__2, so this alias
     * order is what the adapters see; with no name field an empty FieldPaths is returned.
     */
    FieldPaths getListViewDisplayColumns(Map<String,SCField> fields) {
        SCField nf = getNameField(fields);
        return (nf == null)
            ? new FieldPaths()
            : new FieldPaths(nf.makeFieldPath("ListColumn__1"));
    }

    /**
     * Null, not an empty FieldPaths, means there are no support columns; Lead's override returns
     * null the same way.
     */
    FieldPaths getListViewSupportColumns(Map<String,SCField> fields) {
        return null;
    }

    protected void addIfExists(FieldPaths cols, Map<String,SCField> fields, String fieldName) {
        // Delegates with a null alias, so the column keeps the field path's own default naming.
        addIfExists(cols, fields, fieldName, null);
    }

    /**
     * Fields absent from the schema are skipped without error, so column lists follow whatever
     * fields the object actually has.
     */
    protected void addIfExists(FieldPaths cols, Map<String,SCField> fields, String fieldName, String alias) {
        SCField f = fields.get(fieldName);
        if (f != null) cols.add(f.makeFieldPath(alias));
    }

    // Override this if you need to filter your data
    String getDefaultSQLFilter(Map<String,SCField> fields, String primaryTableAlias, SCObject.FilterUsage usage) {
        // Null means no extra WHERE condition; overrides return a boolean SQL fragment qualified
        // with the table alias.
        return null;
    }

    public String getSOSLSearchObjectExpr(SCObject obj, SCObject.FilterUsage usage) {
        // The bare object name searches all records; overrides append "(Id where ...)" to narrow
        // results.
        return obj.getName();
    }

    public CursorAdapter makeDefaultAdapter(DatabaseManager dbMgr, Context ctx,
                                            SCObject obj, FieldPaths displayCols,
                                            Cursor cursor) {
        // Null unless overridden; in this class Opportunity, Event, Task and Lead supply adapters.
        return null;
    }

    abstract String getName();

    // override this in the exceptional cases when we can't automatically determine the name field
    SCField getNameField(Map<String,SCField> fields) {
        SCField field;
        // Collects every field flagged Name; how many are found picks one of the three branches
        // below.
        List<SCField> nameFields = Lists.newArrayListWithCapacity(5);

        for (SCField f : fields.values()) {
            if (f.hasFlag(SCField.Flag.Name)) nameFields.add(f);
        }

        // With no flagged field the lookups run in order and the first hit wins: the per-object
        // override map, then Role, MasterLabel, Label, Field (history objects only), then Name. If
        // none exist the result is null. For "LeadStatus" the map already gives "MasterLabel".
        if (nameFields.isEmpty()) {
            // Some objects actually does not have a legit name field, but they have
            // this field which can be used as object name. Map their actual name field
            // to nameFieldOverrides if any.
            String overrideName = nameFieldOverrides.get(getName());
            // Tried before every generic fallback, so a mapped field wins even when a Role or
            // MasterLabel field also exists.
            field = fields.get(overrideName);

            if (field == null) {
                // AccountContactRole, CaseContactRole, OpportunityContactRole
                field = fields.get("Role");
            }
            if (field == null) {
                // CaseStatus, LeadStatus, OpportunityStage, TaskPriority
                field = fields.get("MasterLabel");
            }
            if (field == null) {
                // CampaignMemberStatus
                field = fields.get("Label");
            }
            // The name suffix check keeps the generic Field column from being chosen for
            // non-history objects.
            if (field == null && getName().endsWith("History")) {
                // AccountHistory
                field = fields.get("Field");
            }
            if (field == null) {
                field = fields.get("Name");
            }
        } else if (nameFields.size() == 1) {
            field = nameFields.get(0);
        } else {
            // Several flagged fields: one named exactly "Name" is preferred; otherwise the first
            // one met while iterating fields.values() is used, so the order of the map decides.
            field = nameFields.get(0);
            for (SCField f : nameFields) {
                if (f.getName().equals("Name")) {
                    field = f;
                    break;
                }
            }
        }
        return field;
    }

    String getNameFieldSql(Context ctx, SCObject obj, SCFactory factory, String tableAlias) {
        SCField nf = obj.getNameField();
        String def = getDefaultNameIfNil(ctx);
        // With no name field the localized placeholder becomes a quoted SQL literal, so every row
        // shows that text; otherwise the qualified column is selected.
        return (nf == null) ? "'" + def + "'" : makeFieldName(tableAlias, nf.getName());
    }

    protected String makeFieldName(String alias, String fieldName) {
        // A null alias gives the bare column: (null, "Name") gives "Name", while ("t", "Name")
        // gives "t.Name".
        return (alias != null) ? (alias + "." + fieldName) : fieldName;
    }

    //
    // membership methods
    //

    String getDefaultNameIfNil(Context ctx) {
        // Placeholder for rows without a name; Activity substitutes an activity subject string.
        return ctx.getString(R.string.default_pending_name);
    }

    boolean canHaveAssignmentRules() { return false; }

    /**
     * Cloning is allowed by default; User, Attachment, Pricebook2 and Activity types turn it off.
     */
    boolean isClonable() { return true; }

    SCForm makeSCForm(DatabaseManager mgr, CursorHelper formData, SCObject type) {
        // Generic form; Attachment returns AttachmentSCForm instead.
        return new SCFormImpl(mgr, formData, type);
    }

    Class<? extends SObject> getSObjectClass() {
        // Record class for this object type; overrides above return specialized SObject subclasses
        // such as OpportunitySObject.
        return SObject.class;
    }

    // const used to implement overrides on field names.
    private static final Map<String, String> nameFieldOverrides;
    static {
        // Filled once in the static initializer and then wrapped unmodifiable, so lookups from
        // getNameField cannot change it. The static instances declared above are created first;
        // that works because their constructors only store the name.
        Map<String, String> overrides = Maps.newHashMap();

        overrides.put("AccountContactRole", "Role");
        overrides.put("AccountHistory", "Field");
        overrides.put("AccountPartner", "Role");
        overrides.put("Approval", "Status");
        overrides.put("AssignmentRule", "Name");
        overrides.put("CampaignMember", "Status");
        overrides.put("CampaignMemberStatus", "Label");
        overrides.put("CaseComment", "CommentBody");
        overrides.put("CaseContactRole", "Role");
        overrides.put("CaseStatus", "MasterLabel");
        overrides.put("CategoryNode", "MasterLabel");
        overrides.put("ContractContactRole", "Role");
        overrides.put("ContractStatus", "MasterLabel");
        overrides.put("EmailStatus", "EmailTemplateName");
        overrides.put("LeadStatus", "MasterLabel");
        overrides.put("Name", "Name");
        overrides.put("NoteAndAttachment", "Title");
        overrides.put("OpportunityCompetitor", "CompetitorName");
        overrides.put("OpportunityContactRole", "Role");
        overrides.put("OpportunityLineItem", "Description");
        overrides.put("OpportunityPartner", "Role");
        overrides.put("OpportunityStage", "MasterLabel");
        overrides.put("Partner", "Role");
        overrides.put("PartnerRole", "MasterLabel");
        overrides.put("PriceBookEntry", "Name");
        overrides.put("ProcessInstance", "Status");
        overrides.put("SolutionStatus", "MasterLabel");
        overrides.put("TaskPriority", "MasterLabel");
        overrides.put("TaskStatus", "MasterLabel");

        nameFieldOverrides = Collections.unmodifiableMap(overrides);
    }

    //
    // inner types supplying default behaviour though this behaviour is frequently overridden by
    // specific object types.
    //

    static class Default extends ObjectBehaviour {
        /**
         * Returned by getName; used as the key into nameFieldOverrides and for the History suffix
         * check.
         */
        private final String name;

        Default(String name) {
            this.name = name;
        }

        @Override String getName() {
            return name;
        }
    }

    /**
     * Shared base for Event and Task: not clonable, recurrence series rows hidden, sorted by date
     * and then name, with an activity-specific placeholder name.
     */
    static class Activity extends Default {
        Activity(String name) {
            super(name);
        }

        /**
         * Builds up to four descriptors in a fixed order: ActivityDate, whatever the hook adds,
         * then the name field. Each is added only when its field exists, so a Task without
         * ActivityDate sorts by name alone.
         */
        List<SortDescriptor> getSortOrder(Map<String, SCField> fields, SCFactory factory) {
            List<SortDescriptor> sort = Lists.newArrayListWithCapacity(4);
            SCField activityDate = fields.get("ActivityDate");
            if (activityDate != null) {
                sort.add(new SortDescriptorImpl(activityDate, true));
            }

            addAdditionalSortOrderFields(sort, fields);

            SCField nameField = getNameField(fields);
            if (nameField != null) {
                sort.add(new SortDescriptorImpl(nameField, true));
            }

            return sort;
        }

        /**
         * Empty by default; Event adds ActivityDateTime here.
         */
        protected void addAdditionalSortOrderFields(List<SortDescriptor> sort, Map<String,SCField> fields) { }

        @Override public String getDefaultNameIfNil(Context ctx) {
            return ctx.getString(R.string.default_activity_subject_name);
        }

        @Override
        String getDefaultSQLFilter(Map<String,SCField> fields, String primaryTableAlias, SCObject.FilterUsage usage) {
            String rv;
            // NULL counts as non-recurring, so rows are kept when IsRecurrence is 0 or unset; with
            // alias "e" the fragment is "(e.IsRecurrence=0 OR e.IsRecurrence IS NULL)". This
            // applies to every usage.
            if (fields.containsKey("IsRecurrence")) {
                String rec = makeFieldName(primaryTableAlias, "IsRecurrence");
                rv = "(" + rec + "=0 OR " + rec + " IS NULL)";
            } else {
                rv = super.getDefaultSQLFilter(fields, primaryTableAlias, usage);
            }
            return rv;
        }

        /**
         * Overrides the base SOSL expression with the same recurrence rule, so server search hides
         * series rows too.
         */
        public String getSOSLSearchObjectExpr(SCObject obj, SCObject.FilterUsage usage) {
            return (obj.getFields().containsKey("IsRecurrence"))
                    ? obj.getName() + " (Id where IsRecurrence=false)"
                    : super.getSOSLSearchObjectExpr(obj, usage);
        }

        @Override boolean isClonable() { return false; }
    }

    /**
     * Person-like objects sort and display by FirstName and LastName, following the factory's
     * name-order preferences instead of a single name field.
     */
    static class PersonTypeObject extends ObjectBehaviour.Default {
        PersonTypeObject(String name) {
            super(name);
        }

        @Override List<SortDescriptor> getSortOrder(Map<String, SCField> fields, SCFactory factory) {
            // FirstName_LastName sorts first name then last; any other preference reverses the
            // two.
            SortDescriptor fn = new SortDescriptorImpl(fields.get("FirstName"), true);
            SortDescriptor ln = new SortDescriptorImpl(fields.get("LastName"), true);

            return (factory.getNameSortOrderPreference() == SCFactory.NameOrder.FirstName_LastName)
                    ? Lists.newArrayList(fn, ln)
                    : Lists.newArrayList(ln, fn);
        }

        @Override
        String getNameFieldSql(Context ctx, SCObject obj, SCFactory factory, String primaryTableAlias) {
            // sometimes we have non-NULL populated first & last name fields, sometimes
            // only one of them is populated.
            String fmt = "(LTRIM(COALESCE(%s,'') || '%s' || COALESCE(%s,'')))";
            String fn = makeFieldName(primaryTableAlias, "FirstName");
            String ln = makeFieldName(primaryTableAlias, "LastName");

            // Display order is a separate preference from sort order. With alias "c" and
            // FirstName_LastName the SQL is "(LTRIM(COALESCE(c.FirstName,'') || ' ' ||
            // COALESCE(c.LastName,'')))"; otherwise it is last name, ", ", first name. COALESCE
            // turns a missing part into an empty string, and LTRIM drops the leading space left by
            // an empty first part.
            return (factory.getNameDisplayOrderPreference() == SCFactory.NameOrder.FirstName_LastName)
                    ? String.format(fmt, fn, " ", ln)
                    : String.format(fmt, ln, ", ", fn);
        }
    }
}
