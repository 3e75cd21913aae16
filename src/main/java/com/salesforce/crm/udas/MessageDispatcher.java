package com.salesforce.crm.udas;

import com.google.common.collect.Lists;
import com.salesforce.crm.util.AXMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Message parser callback that dispatches parser events to the registered
 * {@link MessageHandler}s and {@link TableHandler}s.
 */
public class MessageDispatcher implements UdasMessageParser.Events {

    private static final Logger logger = AXMLog.getLogger(MessageDispatcher.class);

    private final List<TableHandler> tableHandlers;
    private final List<MessageHandler> messageHandlers;

    MessageDispatcher() {
    	// Copy-on-write lets table handlers be registered or removed while parsedTable iterates,
    	// without ConcurrentModificationException. Message handlers use a plain list and have no
    	// such protection.
    	tableHandlers = new CopyOnWriteArrayList<TableHandler>();
    	messageHandlers = Lists.newArrayList();
    }

    @Override
    public void preMessage() throws Exception {
        for (MessageHandler h : messageHandlers) {
            h.preMessage(this);
        }
    }

    @Override
    public boolean parsedTable(Table t) throws Exception {
        // Find the table message handler that can handle this message and let it process the
        // rest of the table. Return true if any of them can handle the table
        for (TableHandler h : tableHandlers) {
            // The first handler returning true wins, so registration order decides precedence.
            // Later handlers never see that table.
            if (h.handleTable(this, t))
                return true;
        }
        logger.info("Table " + t.getName() + " was not handled");
        return false;
    }

    @Override
    public void postMessage() throws Exception {
        for (MessageHandler h : messageHandlers) {
            h.postMessage(this);
        }
    }

    /*
     * Processes a single record that was delivered outside of any regular message, wrapping it
     * in a DBUpdate table with the given name.
     */
    public void processStandAloneRecord(String tableName, Record r) throws Exception {
        Table t = new Table(Table.Type.DBUpdate, tableName);
        t.addRecord(r);
        // Once preMessage completes, postMessage runs even if table handling throws. Message
        // handlers therefore see a matching pre/post pair.
        preMessage();
        try {
            parsedTable(t);
        } finally {
            postMessage();
        }
    }

    /** Registers a table handler with the dispatcher. */
    void registerTableHandler(TableHandler h) {
        this.tableHandlers.add(h);
    }

    /** Registers a message handler with the dispatcher. */
    void registerMessageHandler(MessageHandler h) {
        this.messageHandlers.add(h);
    }

    /** Removes a table handler from the dispatcher. */
    void unregisterTableHandler(TableHandler h) {
    	this.tableHandlers.remove(h);
    }

    /** removes a message handler from the dispatcher. */
    void unregisterMessageHandler(MessageHandler h) {
        this.messageHandlers.remove(h);
    }
}
