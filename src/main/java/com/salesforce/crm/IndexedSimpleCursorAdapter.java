/*
 * A SimpleCursorAdapter that keeps an AlphabetIndexer on a named sorted column, so that list
 * sections map to row positions. The indexer is built in the constructor and built again on every
 * cursor swap, and all SectionIndexer calls go to it.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

/**
 * Cursor adapter with an alphabetical section index on a sorted column.
 */
public class IndexedSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private AlphabetIndexer idx;
	private final String sortedColumnName;

	public IndexedSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String sortedColumnName) {
		super(context, layout, c, from, to, flags);
		this.sortedColumnName = sortedColumnName;
		createIndexer(c);
	}

	private void createIndexer(Cursor c) {
		// A null cursor uses column 0 and skips the lookup. A cursor without the column makes
		// getColumnIndexOrThrow throw. The leading space adds a section before A.
		idx = new AlphabetIndexer(c, c == null ? 0 : c.getColumnIndexOrThrow(sortedColumnName), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	@Override
	public android.database.Cursor swapCursor(android.database.Cursor c) {
		// The indexer is rebuilt after the swap so that section positions follow the new cursor.
		// The old cursor is handed back to the caller.
		Cursor o = super.swapCursor(c);
		createIndexer(c);
		return o;
	}

	// Indexer implementation

	@Override
	public Object[] getSections() {
		return idx.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return idx.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return idx.getSectionForPosition(position);
	}
}
