/*
 * Looks up call records by id and finds records whose phone fields match a number, each on one
 * shared background thread. Every request's future is cached per key, so repeats share one task,
 * and the optional onResolve runnable is attached as a listener that runs on that executor when a
 * task completes. Phone matching runs one SQL query per parent type reachable through the call
 * type's WhoId and WhatId fields; the queries are built on the first resolve and reused.
 */
package com.salesforce.crm.activities.calllog;

import android.util.Pair;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.salesforce.crm.Uris;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.NoSuchRowException;
import com.salesforce.crm.datastore.QueryBuilder;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolve or cache record resolution requests. The work is done on a
 * background executor.
 * 
 */
class Resolver {
    private static final Logger logger = AXMLog.getLogger(Resolver.class);
    private final DatabaseManager mgr;
    /**
     * Keyed by record id; entries are never removed, so a load that returned null stays cached.
     */
    private final Map<String,ListenableFuture<SObject>> records;
    private final Runnable onResolve;
    /**
     * Keyed by the output of Uris.normalizeTel, so inputs that normalize alike share one lookup.
     */
    private final Map<String,ListenableFuture<ArrayList<PhoneMatch>>> resolved;
    /**
     * Static, so all Resolver instances share one worker thread that runs tasks one at a time in
     * submission order.
     */
    private static final ExecutorService exec = Executors.newSingleThreadExecutor();
    private List<PhoneFieldsQuery> queries;
    
    Resolver(DatabaseManager mgr, Runnable onResolvedRunnable) {
        this.mgr = mgr;
        resolved = Maps.newHashMap();
        records = Maps.newHashMap();
        onResolve = onResolvedRunnable;
    }
    
    /**
     * Loads the call sobject with the given record id.
     */
    ListenableFuture<SObject> loadCallSObject(final String recordId) {
        ListenableFuture<SObject> res = records.get(recordId);
        if (res == null) {
            ListenableFutureTask<SObject> task = ListenableFutureTask.create(loader(recordId));
            // Cached before submission so a call made while the task is queued or running gets
            // this future instead of starting a second load.
            records.put(recordId, task);
            if (onResolve != null) task.addListener(onResolve, exec);
            exec.submit(task);
            res = task;
        }
        return res;
    }
    
    ListenableFuture<ArrayList<PhoneMatch>> resolve(String num) {
        final String normalized = Uris.normalizeTel(num);
        ListenableFuture<ArrayList<PhoneMatch>> res = resolved.get(normalized);
        if (res == null) {
            ListenableFutureTask<ArrayList<PhoneMatch>> task = ListenableFutureTask.create(resolver(normalized));
            resolved.put(normalized, task);
            if (onResolve != null) task.addListener(onResolve, exec);
            exec.submit(task);
            res = task;
        }
        return res;
    }

    
    /**
     * Returns null instead of throwing when the type is no longer mobilized or the row is missing,
     * so the future completes with null and callers must handle a null SObject.
     */
    private Callable<SObject> loader(final String recordId) {
        return new Callable<SObject>() {
            @Override public SObject call() {
                try {
                    return SObject.makeSObject(mgr, recordId);
                } catch (InvalidSchemaReferenceException e) {
                    logger.log(Level.INFO, "Tried to load record "+recordId+" but type no longer mobilized", e);
                } catch (NoSuchRowException e) {
                    logger.log(Level.WARNING, "Tried to load record "+recordId+" but couldn't find it", e);
                }
                return null;
            }};
    }
    
    private Callable<ArrayList<PhoneMatch>> resolver(final String num) {
        return new Callable<ArrayList<PhoneMatch>>() {
            @Override public ArrayList<PhoneMatch> call() {
                return resolveImpl(num);
            }};
    }

    
    // getQueries() builds the queries lazily on first use
    private List<PhoneFieldsQuery> getQueries() {
        if (queries == null) {
            SCObject callType = mgr.getSchemaFactory().getLogACallAsTypePreference();
            List<PhoneFieldsQuery> res = Lists.newArrayList();
            // Without a call-type preference an empty list is cached, so every resolve returns an
            // empty list without checking again.
            if (callType != null) {
                // WhoId parents are queried before WhatId parents, which sets the order of the
                // matches.
                addValidParentTypes(res, callType.getFields().get("WhoId"));
                addValidParentTypes(res, callType.getFields().get("WhatId"));
            }
            
            queries = res;
        }
        return queries;
    }
    
    /**
     * A parent type is queried only if it has a Phone field and a name field, both of which the
     * query needs; a null refField adds nothing.
     */
    private void addValidParentTypes(List<PhoneFieldsQuery> res, SCField refField) {
        if (refField == null) return;
        for (SCObject o : refField.getReferences()) {
            List<SCField> fields = o.getFieldsOfType(SCField.FieldType.Phone);
            if (fields.size() > 0 && o.getNameField() != null) {
                res.add(getPhoneFieldsQuery(o, fields));
            }
        }
    }
    
    /**
     * Selects the id and then the name, the columns 0 and 1 that resolveImpl reads. For phone
     * columns A and B the where clause becomes (substr(alias.Id,4,3) != 'NEW') AND
     * (phone_numbers_equal(A, ?) or phone_numbers_equal(B, ?)) with bindCount 2.
     */
    private PhoneFieldsQuery getPhoneFieldsQuery(SCObject o, List<SCField> fields) {
        QueryBuilder builder = new QueryBuilder(o);
        builder.addSelect("Id", null);
        builder.addSelect(builder.getPrimaryAlias(), o.getNameField(), "Name");
        // Skips rows with NEW in characters 4 to 6 of the Id (SQL substr counts from 1).
        builder.addWhere("(substr(" + builder.getPrimaryAlias() + ".Id,4,3) != 'NEW') AND (");
        int bindCount = 0;
        boolean first = true;
        for (SCField field : fields) {
            if (first) first = false;
            else builder.addWhere(" or ");
            
            builder.addWhere("phone_numbers_equal(" + field.getColumnName() + ", ?)");
            // execute binds the number exactly bindCount times, so this must equal the number of ?
            // marks written.
            bindCount++;
        }
        builder.addWhere(")");
        return new PhoneFieldsQuery(builder.toSql(), bindCount);
    }
    
    // the actual work done by resolve()
    private ArrayList<PhoneMatch> resolveImpl(String phoneNumber) {
        logger.info("starting phone number resolve for "+phoneNumber);
        ArrayList<PhoneMatch> res = Lists.newArrayList();
        SCFactory factory = mgr.getSchemaFactory();
        for (PhoneFieldsQuery q : getQueries()) {
            CursorHelper cursor = q.execute(mgr, phoneNumber);
            try {
                while (cursor.moveToNext()) {
                    res.add(new PhoneMatch(factory, cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                // Released even if reading a row or building a PhoneMatch throws.
                cursor.close();
            }
        }
        return res;
    }
    
    static class PhoneFieldsQuery extends Pair<String,Integer> {
        
        public PhoneFieldsQuery(String query, Integer numBinds) {
            super(query, numBinds);
        }
        
        CursorHelper execute(DatabaseManager mgr, String telNum) {
            // Every placeholder gets the same number: with second = 2, binds is [telNum, telNum].
            List<String> binds = Lists.newArrayListWithCapacity(second);
            for (int i = 0; i < second; i++) binds.add(telNum);
            return mgr.getDataDb().query(this.first, binds);
        }
    }
}
