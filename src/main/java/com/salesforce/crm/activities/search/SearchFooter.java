/*
 * Drives the search header view: it shows the local result count, shows a refine hint only when
 * there are at least 100 local results, and offers a button that starts a server search. A tap on
 * that button disables the button and shows the spinner before it passes the click to the caller's
 * listener. The caller then ends the search with setServerResults or setSearchError. Both hide the
 * button, the spinner and the hint.
 */
package com.salesforce.crm.activities.search;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.salesforce.crm.R;

public class SearchFooter implements View.OnClickListener {

    private final TextView    footerText;
    private final TextView    refineSearchText;
    private final Button      searchOnServer;
    private final ProgressBar serverSearchProgress;
    /**
     * Caller's handler. It runs only after the footer has switched itself to the in-progress
     * state.
     */
    private final View.OnClickListener serverSearchListener;

    /**
     * The views are looked up once and cast without null checks, so the header layout must contain
     * every one of these ids.
     */
    public SearchFooter(View headerView, int localResultsCount, View.OnClickListener serverSearchListener) {
        footerText = (TextView) headerView.findViewById(R.id.search_local_count);
        footerText.setText(headerView.getContext().getString(R.string.search_local_results, localResultsCount));
        refineSearchText = (TextView) headerView.findViewById(R.id.search_refine);
        refineSearchText.setText(headerView.getContext().getString(R.string.search_refine));
        // For example, a count of 42 hides the hint, while 100 or more keeps it visible.
        if (localResultsCount < 100) {
            refineSearchText.setVisibility(View.GONE);
        }
        searchOnServer = (Button) headerView.findViewById(R.id.search_on_server);
        searchOnServer.setOnClickListener(this);
        serverSearchProgress = (ProgressBar) headerView.findViewById(R.id.search_progress_bar);
        this.serverSearchListener = serverSearchListener;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the listener runs, so further taps on it during the
        // request start no second search.
        setServerSearchInProgress();
        serverSearchListener.onClick(v);
    }

    public void setServerSearchInProgress() {
        searchOnServer.setEnabled(false);
        serverSearchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the local count with the server total. Nothing in this class shows the button or
     * the hint again afterwards.
     */
    public void setServerResults(int totalCount) {
        footerText.setText(footerText.getContext().getString(R.string.search_results, totalCount));
        searchOnServer.setVisibility(View.GONE);
        serverSearchProgress.setVisibility(View.GONE);
        refineSearchText.setVisibility(View.GONE);
    }

    /**
     * Puts the error text where the count was shown and removes the same controls that
     * setServerResults removes.
     */
    public void setSearchError(CharSequence errText) {
        footerText.setText(errText);
        searchOnServer.setVisibility(View.GONE);
        serverSearchProgress.setVisibility(View.GONE);
        refineSearchText.setVisibility(View.GONE);
    }

    /**
     * Hides only the two text views; the button and the spinner keep their current visibility.
     */
    public void hideFooterText() {
        footerText.setVisibility(View.GONE);
        refineSearchText.setVisibility(View.GONE);
    }

}
