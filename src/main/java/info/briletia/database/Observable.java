package info.briletia.database;

/**
 * Observable whose observer list (mObservers) subclasses use directly.
 */
public abstract class Observable<T> extends android.database.Observable<T> {
}
