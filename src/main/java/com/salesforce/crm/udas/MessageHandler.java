package com.salesforce.crm.udas;

/**
 * Interface used by operations that register themselves with the dispatcher and are invoked before
 * or after a message is processed.
 */
public interface MessageHandler {

    /**
     * Invoked before processing any tables of a message
     */
    void preMessage(MessageDispatcher md) throws Exception;

    /**
     * Invoked after finishing processing all tables of a message.
     */
    void postMessage(MessageDispatcher md) throws Exception;
}
