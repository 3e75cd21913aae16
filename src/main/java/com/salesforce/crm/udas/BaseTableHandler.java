package com.salesforce.crm.udas;

import com.salesforce.crm.util.AXMLog;

import java.util.logging.Logger;

/** Basic table handler */
public abstract class BaseTableHandler implements TableHandler {

    protected static final Logger logger = AXMLog.getLogger(BaseTableHandler.class);

    /**
     * Final, so subclasses customize only through the hooks. preTable and postTable run only when
     * canHandleTable accepts the table. A false result lets the dispatcher offer the table to the
     * next handler.
     */
    @Override
    public final boolean handleTable(MessageDispatcher md, Table t) throws Exception {
        boolean ret = false;
        if (canHandleTable(t)) {
            preTable(t);
            ret = processTable(md, t);
            ret = postTable(t, ret);
        }
        return ret;
    }

    /** Invoked before the records of a handled table are processed. */
    protected void preTable(Table t) throws Exception {
        // default implementation does nothing
    }

    /** Invoked after the records of a handled table were processed; returns the handling result. */
    protected boolean postTable(Table t, boolean handledOk) throws Exception {
        return handledOk;
    }

    /**
     * Returns <code>true</code> only if all records were processed successfully. A single failure
     * in processing won't cause the processing to stop though.
     */
    protected boolean processTable(MessageDispatcher md, Table t) throws Exception {
        boolean ret = true;
        for (Record r : t.getRecords()) {
            // The non-short-circuit &= keeps processing every record after a failure. A single
            // false makes the whole table result false.
            ret &= processRecord(md, t, r);
        }
        return ret;
    }

    /** Processes a single record */
    protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        // default implementation is a no-op
        return true;
    }

    /** Returns <code>true</code> if this handler is supposed to process the given table. */
    protected abstract boolean canHandleTable(Table t);

}
