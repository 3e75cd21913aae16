package info.briletia.database;

/**
 * Provides methods for managing a number of observers and dispatching
 * notifications to those observers.
 */
public class ContentObservable extends Observable<ContentObserver> {
    @Override
    public void registerObserver(ContentObserver observer) {
        super.registerObserver(observer);
    }

    /**
     * Invokes {@link ContentObserver#dispatchChange} on each observer.
     * @param selfChange whether the change was caused by the notifying party itself
     */
    public void dispatchChange(boolean selfChange) {
        // Holding the list lock keeps registration changes from other threads out during the loop.
        // On a self-change, observers that do not ask for self notifications are skipped.
        synchronized(mObservers) {
            for (ContentObserver observer : mObservers) {
                if (!selfChange || observer.deliverSelfNotifications()) {
                    observer.dispatchChange(selfChange);
                }
            }
        }
    }

    /**
     * Invokes {@link ContentObserver#onChange} on each observer.
     * @param selfChange whether the change was caused by the notifying party itself
     */
    public void notifyChange(boolean selfChange) {
        synchronized(mObservers) {
            // Unlike dispatchChange, every observer is called whatever selfChange is.
            for (ContentObserver observer : mObservers) {
                observer.onChange(selfChange);
            }
        }
    }
}
