package info.briletia.database;

/**
 * Receives call backs when a data set has been changed, or made invalid. The
 * typically data sets that are observed are {@link Cursor}s.
 *
 * @see Cursor#registerDataSetObserver(DataSetObserver)
 * @see Cursor#unregisterDataSetObserver(DataSetObserver)
 */
public abstract class DataSetObserver {
    /**
     * This method is called when the entire data set has changed,
     * most likely through a call to {@link Cursor#requery()} on a {@link Cursor}.
     */
    public void onChanged() {
        // Do nothing
    }

    /**
     * This method is called when the entire data becomes invalid,
     * most likely through a call to {@link Cursor#deactivate()} or {@link Cursor#close()} on a
     * {@link Cursor}.
     */
    public void onInvalidated() {
        // Do nothing
    }
}
