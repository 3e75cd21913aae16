package com.salesforce.crm.transport;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Queue of items ordered by priority, higher first, and in insertion order within a priority.
 * The head is the item being sent: a new item is never placed in front of it, whatever its
 * priority.
 */
public class PriorityQueue<T extends PriorityQueue.QueueItem> implements Iterable<T> {

    public interface QueueItem {
        String getId();
        int getPriority();
    }

    private final LinkedList<T> items = new LinkedList<T>();

    public boolean add(T item) {
        ListIterator<T> it = items.listIterator();
        if (it.hasNext()) {
            it.next(); // keep the head in place
        }
        while (it.hasNext()) {
            if (it.next().getPriority() < item.getPriority()) {
                it.previous();
                break;
            }
        }
        it.add(item);
        return true;
    }

    /**
     * @return the head, or null when the queue is empty.
     */
    public T peek() {
        return items.peek();
    }

    /**
     * Removes and returns the head, or null when the queue is empty.
     */
    public T remove() {
        return items.poll();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public boolean exists(String id) {
        for (T item : items) {
            if (item.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
