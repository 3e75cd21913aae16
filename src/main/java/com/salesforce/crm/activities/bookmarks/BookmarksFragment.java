/*
 * Reuses the recent-records list for bookmarks: the superclass drives loading, reloading and
 * clearing, while these overrides swap in the bookmark title, icon, empty-list text, loader and
 * delete-all action.
 */
package com.salesforce.crm.activities.bookmarks;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.salesforce.crm.MixedTypeCursorAdapter;
import com.salesforce.crm.R;
import com.salesforce.crm.activities.recent.RecentFragment;
import com.salesforce.crm.datastore.Bookmarks;

import java.util.ArrayList;

public class BookmarksFragment extends RecentFragment {
    protected int getTitleIconId() { return R.drawable.favorites; }

    @Override
    protected String getTitleText() {
        return getString(R.string.bookmarks_title);
    }

    @Override
    protected int getEmptyInstructionsStringId() {
        return R.string.bookmarks_instructions;
    }

    @Override
    protected ArrayList<String> getActionsThatShouldReloadList() {
        // Keeps every reload trigger of the superclass and adds the bookmark update action, so
        // that action also reloads the list.
        ArrayList<String> actions = super.getActionsThatShouldReloadList();
        actions.add("crm.BOOKMARKS_UPDATED");
        return actions;
    }

    @Override
    protected Loader<MixedTypeCursorAdapter> createLoader(int id, Bundle args) {
        return new BookmarksLoader(getActivity(), transport.getDatabaseManager());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the superclass menu containing menu_clear_items; only its title is changed
        // here.
        menu.findItem(R.id.menu_clear_items).setTitle(R.string.menu_clear_bookmarks);
    }

    @Override
    protected String getDeleteDialogTitle() {
        return getString(R.string.delete_bookmarks);
    }

    @Override
    protected void reallyDelete() {
        // Deletes every bookmark row, then reloads so the now-empty list is shown at once.
        Bookmarks.deleteAll(transport.getDatabaseManager());
        loadDataForList();
    }
}
