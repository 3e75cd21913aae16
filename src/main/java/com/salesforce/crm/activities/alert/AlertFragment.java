/*
 * Shows an alert whose title and message travel as extras on the intent that launched the hosting
 * activity. A caller builds that intent with getPendingIntent, the fragment copies the extras into
 * its views on each resume, and the close button leaves for the home screen.
 */
package com.salesforce.crm.activities.alert;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.home.HomeScreenActivity;

/**
 * Fragment to display alerts. Use this by selecting the specific PendingIntent with
 * getPendingIntent().
 * 
 */
public class AlertFragment extends Fragment implements View.OnClickListener {
  
  /**
   * Extra keys shared by getPendingIntent, which writes them, and onResume, which reads them back.
   */
  private static final String EXTRA_DIALOG_TITLE = "com.salesforce.crm.dialog_title";
  private static final String EXTRA_DIALOG_MSG = "com.salesforce.com.dialog_msg";

  private Button close;
  private TextView title;
  private TextView msg;

  public static PendingIntent getPendingIntent(Context ctx, String title, String msg) {
    final Intent i = new Intent(ctx, AlertActivity.class);
    i.putExtra(EXTRA_DIALOG_TITLE, title);
    i.putExtra(EXTRA_DIALOG_MSG, msg);
    // With a fixed request code and FLAG_CANCEL_CURRENT, each call cancels the earlier pending
    // intent, so only the latest title and message stay deliverable.
    return PendingIntent.getActivity(ctx, 1 /* requestCode */, i, PendingIntent.FLAG_CANCEL_CURRENT);
  }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        final View v = inflater.inflate(R.layout.alert_f, container);
        
        title = (TextView) v.findViewById(R.id.alert_title);
        msg = (TextView) v.findViewById(R.id.alert_message);
        close = (Button) v.findViewById(R.id.alert_close);
        close.setOnClickListener(this);
        
        return v;
    }
    
	@Override
	public void onClick(View v) {
        // Starts the home screen and finishes the host activity, so pressing back does not return
        // to the alert.
        final Intent i = new Intent(getActivity(), HomeScreenActivity.class);
        startActivity(i);
        getActivity().finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();

        final Intent i = getActivity().getIntent();

        // getStringExtra returns null for a missing extra, so an absent title or message shows as
        // empty text.
        title.setText(i.getStringExtra(EXTRA_DIALOG_TITLE));
        msg.setText(i.getStringExtra(EXTRA_DIALOG_MSG));
	}

}
