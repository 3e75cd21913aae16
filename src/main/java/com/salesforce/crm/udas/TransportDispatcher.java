/*
 * Builds the chain that turns an incoming ServerSwitch message into database and scheduler
 * updates. The constructor creates one MessageDispatcher, registers every message and table
 * handler on it, and only then binds a UdasMessageParser to it. processData feeds a raw stream to
 * that parser and returns whether the whole message was handled. The registered handlers share the
 * one DatabaseManager handed in. getSSConfig creates its object on first use, and onDestroy
 * releases the usage tracker and, only if it was created, that config.
 */
package com.salesforce.crm.udas;

import android.content.Context;

import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.SSConfig;
import com.salesforce.crm.activation.ActivationRecordHandler;
import com.salesforce.crm.datastore.DataEditingFacade;
import com.salesforce.crm.datastore.DataRecordHandler;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.EditTableHandler;
import com.salesforce.crm.datastore.LeadConvertCleanupHandler;
import com.salesforce.crm.datastore.SSConfigHandler;
import com.salesforce.crm.datastore.SchemaHandlers;
import com.salesforce.crm.datastore.SysEventsHandler;
import com.salesforce.crm.datastore.TransactionDataMessageHandler;
import com.salesforce.crm.datastore.TransactionSchemaMessageHandler;
import com.salesforce.crm.shared.util.TestAccessible;
import com.salesforce.crm.util.AXMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransportDispatcher {
    private static final Logger logger = AXMLog.getLogger(TransportDispatcher.class);
    
    // In debug builds, write the raw UDAS message to a file. Useful when diagnosing parse problems.
    private static boolean GENERATE_MSG_FILE = false;

    private final Context context;
    private final MessageDispatcher messageDispatcher;
    /**
     * Stays null until getSSConfig is first called, which is why onDestroy checks for null before
     * tearing it down.
     */
    private SSConfig ssConfig; //lazy load
    
    public final DatabaseManager dbManager;
    public final SyncScheduler syncScheduler;
    public final DataEditingFacade dataEditingFacade;
    private final UdasMessageParser parser;
    private final UsageTracker usageTracker;

    @TestAccessible
    TransportDispatcher(ITransportService transportService, PasscodeManager passcodeManager, Context _context) {
        this(transportService, passcodeManager, _context, new DatabaseManager(passcodeManager, _context));
    }
    
    /**
     * Order matters here: the dispatcher and dbManager must be set before any handler or facade is
     * built from them, and the parser must come last.
     */
    TransportDispatcher(ITransportService transportService, PasscodeManager passcodeManager, Context _context, DatabaseManager dbMgr) {
        context = _context;

        messageDispatcher = new MessageDispatcher();
        this.dbManager = dbMgr;
        
        dataEditingFacade = new DataEditingFacade(transportService, messageDispatcher, dbManager);
        // The scheduler is kept as a public field so callers can request syncs, and it is also
        // registered below as a table handler so it can record completions from ActivateUser and
        // SDScheduler tables.
        syncScheduler = new SyncScheduler(context, dbManager);
        
        TransactionDataMessageHandler dtx = new TransactionDataMessageHandler(dbManager);
        TransactionSchemaMessageHandler stx = new TransactionSchemaMessageHandler(dbManager);
        messageDispatcher.registerMessageHandler(dtx);
        messageDispatcher.registerMessageHandler(stx);
        
        // the transaction message handlers are registered first
        messageDispatcher.registerTableHandler(dtx);
        messageDispatcher.registerTableHandler(stx);
        messageDispatcher.registerTableHandler(syncScheduler);
        messageDispatcher.registerTableHandler(new LeadConvertCleanupHandler(dbManager));
        messageDispatcher.registerTableHandler(new DataRecordHandler(dbManager));
        messageDispatcher.registerTableHandler(new SchemaHandlers(dbManager));
        messageDispatcher.registerTableHandler(new ActivationRecordHandler(context));
        messageDispatcher.registerTableHandler(new SSConfigHandler(dbManager));
        messageDispatcher.registerTableHandler(new SysEventsHandler(context));
        messageDispatcher.registerTableHandler(new SearchHandlers.SDSearchHandler(dbManager));
        messageDispatcher.registerTableHandler(new SearchHandlers.SSSearchResultHandler(context));
        messageDispatcher.registerTableHandler(new SearchHandlers.SDIgnoreHandler());
        messageDispatcher.registerTableHandler(new EditTableHandler(dbManager));
        
        // Unlike the other handlers, the usage tracker is held in a field because onDestroy must
        // call it.
        usageTracker = new UsageTracker(dbManager, transportService);
        messageDispatcher.registerTableHandler(usageTracker);
        
        // Created after all registrations, so the dispatcher it drives already holds every handler
        // before any message is parsed.
        parser = new UdasMessageParser(messageDispatcher);
    }

    @TestAccessible
    void onDestroy() {
        usageTracker.onDestroy();
        if (ssConfig != null) {
            ssConfig.onDestroy(context);
        }
    }
    
    /**
     * Process a UDAS message from ServerSwitch 
     * @return true if all of the message was parsed successfully 
     */
    boolean processData(String ident, InputStream sessionData, int originalPacketLength) throws Exception {
        long start = System.currentTimeMillis();
        
        File msgFile = null;
        // Both the flag and a debug build are required; in every other case msgFile stays null and
        // is passed to the parser as null.
        if (GENERATE_MSG_FILE && CrmMobileApp.isDebugBuild(context.getApplicationInfo())) {
            msgFile = new File(context.getCacheDir(), "udas.msg");
        }
        
        boolean processedAll;
        try {
        	// Parse and IO failures are logged here and rethrown unchanged, so the caller still
        	// sees the exception; a false result means parsing completed but not every part was
        	// handled.
        	processedAll = parser.parse(sessionData, msgFile, true); 
        } catch (ParseException pe) {
        	logger.log(Level.WARNING, "Unable to parse message", pe);
        	throw pe;
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "IOException while processing Message", ioe);
            throw ioe;
        }
        
        // The guard skips the clock read and string building when FINE logging is off.
        if (logger.isLoggable(Level.FINE)) {
            long elapsed = System.currentTimeMillis() - start;
            logger.fine("processed session data with " + originalPacketLength + " byte message in " + elapsed + "ms");
        }
        return processedAll;
    }
    
    public SSConfig getSSConfig() {
    	// Built on the first call and reused by every later call until onDestroy.
    	if (ssConfig == null) {
    		ssConfig = new SSConfig(context, dbManager);
    	}
    	return ssConfig;
    }
}
