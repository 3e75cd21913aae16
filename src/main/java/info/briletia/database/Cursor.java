package info.briletia.database;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * This interface provides random read-write access to the result set returned
 * by a database query.
 *
 * Cursor implementations are not required to be synchronized so code using a
 * Cursor from multiple threads should perform its own synchronization when
 * using the Cursor.
 */
public interface Cursor extends android.database.Cursor {
    /**
     * Returns the numbers of rows in the cursor.
     *
     * @return the number of rows in the cursor.
     */
    @Override
    public abstract int getCount();

    /**
     * Returns the current position of the cursor in the row set. The value is
     * zero-based. When the row set is first returned the cursor will be at
     * position -1, which is before the first row. After the last row is
     * returned another call to next() will leave the cursor past the last entry,
     * at a position of count().
     *
     * @return the current cursor position.
     */
    @Override
    public abstract int getPosition();

    /**
     * Move the cursor by a relative amount, forward or backward, from the
     * current position. Positive offsets move forwards, negative offsets move
     * backwards. If the final position is outside of the bounds of the result
     * set then the resultant position will pinned to -1 or count() depending on
     * whether the value is off the front or end of the set, respectively.
     *
     * <p>
     * This method will return true if the requested destination was reachable,
     * otherwise it returns false. For example, if the cursor is at currently on
     * the second entry in the result set and move(-5) is called, the position
     * will be pinned at -1, and false will be returned.
     *
     * @param offset
     * the offset to be applied from the current position.
     * @return whether the requested move fully succeeded.
     */
    @Override
    public abstract boolean move(int offset);

    /**
     * Move the cursor to an absolute position. The valid range of vaules is -1
     * &lt;= position &lt;= count.
     *
     * <p>
     * This method will return true if the request destination was reachable,
     * otherwise it returns false.
     *
     *
     * @param position
     * the zero-based position to move to.
     * @return whether the requested move fully succeeded.
     */
    @Override
    public abstract boolean moveToPosition(int position);

    /**
     * Move the cursor to the first row.
     *
     * <p>
     * This method will return false if the cursor is empty.
     *
     * @return whether the move succeeded.
     */
    @Override
    public abstract boolean moveToFirst();

    /**
     * Move the cursor to the last row.
     *
     *
     * <p>
     * This method will return false if the cursor is empty.
     *
     * @return whether the move succeeded.
     */
    @Override
    public abstract boolean moveToLast();

    /**
     * Move the cursor to the next row.
     *
     *
     * <p>
     * This method will return false if the cursor is already past the last
     * entry in the result set.
     *
     * @return whether the move succeeded.
     */
    @Override
    public abstract boolean moveToNext();

    /**
     * Move the cursor to the previous row.
     *
     *
     * <p>
     * This method will return false if the cursor is already before the first
     * entry in the result set.
     *
     * @return whether the move succeeded.
     */
    @Override
    public abstract boolean moveToPrevious();

    /**
     * Returns whether the cursor is pointing to the first row.
     *
     * @return whether the cursor is pointing at the first entry.
     */
    @Override
    public abstract boolean isFirst();

    /**
     * Returns whether the cursor is pointing to the last row.
     *
     * @return whether the cursor is pointing at the last entry.
     */
    @Override
    public abstract boolean isLast();

    /**
     * Returns whether the cursor is pointing to the position before the first
     * row.
     *
     * @return whether the cursor is before the first result.
     */
    @Override
    public abstract boolean isBeforeFirst();

    /**
     * Returns whether the cursor is pointing to the position after the last
     * row.
     *
     * @return whether the cursor is after the last result.
     */
    @Override
    public abstract boolean isAfterLast();

    /**
     * Removes the row at the cursor's current position from the underlying
     * database and from this Cursor.
     *
     * This Cursor's position will be one less than the row which was deleted.
     *
     * <p>
     * This method can not be used on an aggregate Cursor.
     *
     * @return true if successful, otherwise false
     * @throws UnsupportedOperationException
     *             if this Cursor is from an aggregation query
     */
    @Deprecated
    public boolean deleteRow();

    /**
     * Returns the total number of columns in the Cursor.
     *
     * @return the number of columns.
     */
    @Override
    public abstract int getColumnCount();

    /**
     * Returns the column index of a given column name.
     *
     * @param columnName
     * the name of the column.
     * @return the column index, or -1 if the column does not exist.
     */
    @Override
    public abstract int getColumnIndex(String columnName);

    /**
     * Returns the column index of a given column name.
     *
     * @param columnName
     * the name of the column.
     * @return the column index.
     * @throws IllegalArgumentException
     *             if the column does not exist.
     */
    @Override
    public abstract int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException;

    /**
     * Returns the column name for a given column index.
     *
     * @param columnIndex the position of the column.
     *
     * @return the column name.
     *
     * @throws IllegalArgumentException
     *             if the column does not exist.
     */
    @Override
    public abstract String getColumnName(int columnIndex);

    /**
     * Returns a string array holding the names of all of the columns in the
     * result set in the order in which they were listed in the result.
     *
     * @return the names of the columns returned in this query.
     */
    @Override
    public abstract String[] getColumnNames();

    /**
     * Closes the Cursor, releasing all of its resources and making it
     * completely invalid. Unlike {@link #deactivate()} a call to
     * {@link #requery()} will not make the Cursor valid again.
     */
    @Override
    public abstract void close();

    /**
     * return true if the cursor is closed
     *
     * @return true if the cursor is closed.
     */
    @Override
    public abstract boolean isClosed();

    /**
     * Deactivates the Cursor, making all calls on it fail until {@link #requery}
     * is called.
     */
    @Override
    public abstract void deactivate();

    /**
     * Performs the query that created the Cursor again, refreshing its contents.
     * If {@link #supportsUpdates} returns true, the refreshed contents may
     * include the effects of updates.
     *
     * @return true if the requery succeeded, false if not, in which case the
     *         Cursor becomes empty.
     */
    @Override
    public abstract boolean requery();

    /**
     * Commits changes that were performed on rows of this Cursor's result set.
     * Calling this method also has the effect of requerying the database with
     * the Cursor's query, thereby refreshing its contents. If
     * {@link #supportsUpdates}returns false, nothing has to be done. If
     * {@link #hasUpdates} returns false, then no changes have been applied to
     * the data in this Cursor's result set, and no updates will be performed.
     *
     * <p>
     * If any of the commits fail, the database is not updated and this returns
     * false.
     *
     * @return true if the commit operation was successful, false if not.
     */
    @Deprecated
    public boolean commitUpdates();

    /**
     * Commits the updates that were performed on this Cursor to the underlying
     * database. Calling this method also has the effect of requerying the
     * database with the Cursor's query, thereby refreshing its contents. If
     * {@link #supportsUpdates}returns false, nothing has to be done.
     *
     * <p>
     * If any of the commits fail, the database is not updated and this returns
     * false.
     *
     * @param values
     * a Map that maps each row identifier whose data needs to be
     *            updated to a Map of its column name and the new value for that
     *            column. (This value can be null). The row identifiers are
     *            either values under the rowIdColumnName column in the
     *            database, or their position in the Cursor (if
     *            rowIdColumnName is null).
     * @return true if the commit operation was successful, false if not.
     */
    @Deprecated
    public boolean commitUpdates(Map<? extends Long,? extends Map<String,Object>> values);

    /**
     * Aborts the updates that were performed on this Cursor. This implicitly
     * requeries the database, thus refreshing its contents. If
     * {@link #supportsUpdates} returns false, nothing has to be done.
     *
     * @throws IllegalStateException
     *             if updates cannot be aborted, because the Cursor's result set
     *             does not contain any rows.
     */
    @Deprecated
    public void abortUpdates();

    /**
     * True if this Cursor supports the use of {@link #commitUpdates()}
     * and any of the commitXxx() methods to persist updates.
     *
     * @return true if this Cursor supports updates, false if not.
     */
    @Deprecated
    public boolean supportsUpdates();

    /**
     * True if this Cursor's result set has been modified using any
     * of the <code>updateXxx</code> methods, false if not. If
     * {@link #supportsUpdates} returns false, then this should also return
     * false.
     *
     * @return true if this Cursor's result set has any uncommitted
     *         changes, false if not.
     */
    @Deprecated
    public boolean hasUpdates();

    /**
     * Updates the value of a given long column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateLong(int columnIndex, long value);

    /**
     * Updates the value of a given int column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateInt(int columnIndex, int value);

    /**
     * Updates the value of a given short column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateShort(int columnIndex, short value);

    /**
     * Updates the value of a given float column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateFloat(int columnIndex, float value);

    /**
     * Updates the value of a given double column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateDouble(int columnIndex, double value);

    /**
     * Updates the value of a given String column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateString(int columnIndex, String value);

    /**
     * Updates the value of a given byte[] column in the current row.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param value the value to be updated.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateBlob(int columnIndex, byte[] value);

    /**
     * Updates the value of a given database column to <code>null</code>.
     *
     * When the value of a column is updated, the Cursor caches the
     * update result, but the updated value is not persisted in the
     * database unless you {@link #commitUpdates()} the update.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return true if the update was successful, false if not.
     */
    @Deprecated
    public boolean updateToNull(int columnIndex);

    /**
     * Returns the value of the requested column as a long. If the original
     * type of the column is long, its value will be returned directly,
     * otherwise a conversion is made to long. Therefore this method might not
     * be appropriate when the type of the requested column is for example String
     * or double, in which case the conversion might loose data.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a long.
     */
    @Override
    public long getLong(int columnIndex);

    /**
     * Returns the value of the requested column as an int. If the original
     * type of the column is int, its value will be returned directly,
     * otherwise a conversion is made to int. Therefore this method might not
     * be appropriate when the type of the requested column is for example String
     * or float, in which case the conversion might loose data.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a int.
     */
    @Override
    public int getInt(int columnIndex);

    /**
     * Returns the value of the requested column as a short. If the original
     * type of the column is short, its value will be returned directly,
     * otherwise a conversion is made to short. Therefore this method might not
     * be appropriate when the type of the requested column is for example String
     * or float, in which case the conversion might loose data.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a short.
     */
    @Override
    public short getShort(int columnIndex);

    /**
     * Returns the value of the requested column as a float. If the original
     * type of the column is float, its value will be returned directly,
     * otherwise a conversion is made to float. Therefore this method might not
     * be appropriate when the type of the requested column is for example String
     * or short, in which case the conversion might loose data.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a float.
     */
    @Override
    public float getFloat(int columnIndex);

    /**
     * Returns the value of the requested column as a double. If the original
     * type of the column is double, its value will be returned directly,
     * otherwise a conversion is made to double. Therefore this method might not
     * be appropriate when the type of the requested column is for example
     * String or short, in which case the conversion might loose data.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a double.
     */
    @Override
    public double getDouble(int columnIndex);

    /**
     * Returns the value of the requested column as a byte array. If the
     * original type of the column is BLOB, its value will be returned directly,
     * otherwise a conversion is made. Therefore this method might not be
     * appropriate when the type of the requested column is for example double
     * or float, in which case the conversion might loose data.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a byte array.
     */
    @Override
    public byte[] getBlob(int columnIndex);

    /**
     * Returns the value of the requested column as a string. If the original
     * type of the column is string, its value will be returned directly,
     * otherwise a conversion is made to string. Therefore this method might not
     * be appropriate when the type of the requested column is for example float
     * or double.
     *
     * @param columnIndex
     * the zero-based index of the target column.
     * @return the value of that column as a String.
     */
    @Override
    public String getString(int columnIndex);

    /**
     * This function populates a CharArrayBuffer
     * for a given column, which is related to the
     * current row. The offset of the next character
     * to write into the buffer is contained in the
     * CharArrayBuffer.sizeCopied struct parameter!
     * CharArrayBuffer has two members: data and sizeCopied
     * sizeCopied contains the offset index and data contains
     * the data to populate (and is increased if needed)
     *
     * @param columnIndex the zero-based index of the target column.
     * @param buffer the buffer which will get populated.
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer);

    /**
     * Returns <code>true</code> if the value in the indicated column is null.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return whether the column value is null.
     */
    @Override
    public boolean isNull(int columnIndex);

    /**
     * Causes the Uri that is associated with the Cursor to be notified when
     * the Cursor's dataset changes. To delete the <code>URI</code> from the
     * <code>ContentResolver</code>, the same <code>ContentResolver</code>
     * instance must be used. In other words, the code that sets the
     * <code>URI</code> should be associated with an Activity and when the
     * Activity goes away the <code>URI</code> should go away with it.
     *
     * @param cr The {@link ContentResolver} with which the Uri is associated
     * @param uri
     * a URI that, when the Cursor's dataset changes, will be
     *                notified.
     */
    @Override
    public void setNotificationUri(ContentResolver cr, android.net.Uri uri);

    /**
     * Registers an observer object for change notifications for this
     * cursor. The content observer's <code>onChange</code> method gets called
     * immediately when a commit occurs.
     *
     * <p>The object needs to be unregistered. To do that, call
     * <code>unregisterContentObserver</code> with the same argument.
     *
     * <p>If several {@link ContentObserver}s where registed for the same
     * <code>URI</code> then the system does not guarentee in which
     * order the <code>URI</code>s will get notified.
     *
     * @param observer the object that gets notified when the content changes.
     *
     */
    public void registerContentObserver(ContentObserver observer);

    /**
     * Unregisters an observer object from change notifications for this
     * cursor.
     *
     * @param observer the object that gets notified when the content changes.
     */
    public void unregisterContentObserver(ContentObserver observer);

    /**
     * Registers an observer to get notifications about changes to this
     * cursor's data. The observer's <code>onChanged</code> method gets
     * called immediately when a commit occurs.
     *
     * <p>The object needs to be unregistered. To do that, call
     * <code>unregisterDataSetObserver</code> with the same argument.
     *
     * @param observer the object that gets notified when the data set changes.
     *
     * @see #unregisterDataSetObserver(DataSetObserver)
     */

    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregisters an observer object from data change notifications for this
     * cursor.
     * @param observer the object that gets notified when the data set changes.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
    
    /**
     * Returns whether the cursor wants to be told about every move.
     *
     * @return true if the cursor wants all onMove calls.
     *
     */
    @Override
    public boolean getWantsAllOnMoveCalls();

    /**
     * Returns values for any additional information that the cursor
     * wants to return to cursor clients.
     *
     * @return the extras.
     */
    @Override
    public Bundle getExtras();

    /**
     * Performs an out-of-band operation on the cursor, passing extras in
     * and returning any results.
     *
     * @param extras extras to sent send to the cursor implementation.
     * @return any results from the cursor
     */
    @Override
    public Bundle respond(Bundle extras);
}
