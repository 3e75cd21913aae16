package com.salesforce.crm.transport;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base implementation of a transport queue.
 */
public class TransportQueueLinkedList implements TransportQueue {

    private PriorityQueue<Item> queue = new PriorityQueue<Item>();

    /**
     * @param ident String
     * @param msg byte[]
     */

    @Override
    public boolean add(final String ident, final byte[] msg, final int priority) {
        return queue.add(new Item(ident, msg, priority));
    }

    /**
     * @return byte[] the head of the queue. It is not removed.
     */

    @Override
    public byte[] peek() {
        final Item p = queue.peek();
        return (p == null) ? null : p.msg;
    }

    /**
     * Removes the head of the queue.
     */

    @Override
    public void remove() {
        queue.remove();
    }

    /**
     * @return boolean true when the queue is empty.
     */

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * @return int the number of entries in the queue.
     */

    @Override
    public int getQueueDepth() {
        return queue.size();
    }

    /**
     * Removes all queued messages from the queue
     */

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public List<String> getQueuedIdents() {
        final List<String> idents = Lists.newArrayListWithCapacity(queue.size());
        for (final Item i : queue) {
            idents.add(i.getId());
        }
        return idents;
    }

    /***
     * The lowest level send queue item.
     * 
     * Contains the client's unique message id and data byte array to send.
     */
    static class Item implements PriorityQueue.QueueItem {

        final String ident;
        final byte[] msg;
        final int priority;

        Item(String ident, byte[] msg, int priority) {
            this.ident = ident;
            this.msg = msg;
            this.priority = priority;
        }

        public String getId() {
            return ident;
        }

        public int getPriority() {
            return priority;
        }

    }

}
