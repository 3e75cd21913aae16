package com.salesforce.crm.transport;

import java.io.IOException;
import java.util.List;

/**
 * A queue for storing messages that are waiting to be sent.
 * 
 */
public interface TransportQueue {
	/**
	 * Get the number of messages currently on the queue
	 * 
	 * @return size of queue
	 */
	int getQueueDepth();

	/**
	 * @param ident
	 * @param message
	 * @param msgType
	 * @return true if message added to queue
	 */
	boolean add(String ident, byte[] message, int msgType);

	/**
	 * @return the message at the head of the queue
	 * @throws IOException
	 */
	byte[] peek() throws IOException;

	/**
	 * Remove the head of the queue
	 */
	void remove();

	/**
	 * @return true if the queue is empty, false otherwise
	 */
	boolean isEmpty();

	/**
	 * @return list of identifiers on the queue.
	 */
	List<String> getQueuedIdents();

	/**
	 * Clear the queue
	 */
	void clear();
}
