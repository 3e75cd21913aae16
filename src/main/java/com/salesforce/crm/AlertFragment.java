/*
 * Shows a title and message carried as intent extras, with a close button that leaves for the home
 * screen. getPendingIntent packs the two strings into an intent aimed at AlertActivity, so a
 * notification or alarm can open it later. onResume reads the same extras back from the hosting
 * activity's intent each time the fragment resumes. The views must be bound in onCreateView before
 * onResume runs, and the two key constants are the only link between the writer and the reader of
 * the extras.
 */
package com.salesforce.crm;

import android.app.Activity;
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

public class AlertFragment extends Fragment implements View.OnClickListener  {
	
	/**
	 * Both keys are private, so getPendingIntent and onResume are the only writer and reader of
	 * these extras.
	 */
	private static final String EXTRA_DIALOG_TITLE = "com.salesforce.crm.dialog_title";
    private static final String EXTRA_DIALOG_MSG = "com.salesforce.com.dialog_msg";
	
	private TextView title;
	private TextView msg;
	
	private Button close;
	
	/**
     * Returns a PendingIntent which when fired launches the AlertActivity with the given title / message.
     * This can be used to pass to a notification or alarm.
     */
    public static PendingIntent getPendingIntent(Context ctx, String title, String msg) {
        Intent out = new Intent(ctx, AlertActivity.class);
        out.putExtra(EXTRA_DIALOG_TITLE, title);
        out.putExtra(EXTRA_DIALOG_MSG, msg);
        return PendingIntent.getActivity(ctx, 1, out, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.alert_f, container);
		
		title = (TextView) view.findViewById(R.id.alert_title);
		msg   = (TextView) view.findViewById(R.id.alert_message);
		
		close = (Button) view.findViewById(R.id.alert_close);
		close.setOnClickListener(this);
		
		
		return view;
		
	}

	@Override
	public void onClick(View v) {
        
		// Closing starts the home screen first and then finishes the host activity, so back does
		// not return to the alert.
		Intent i = new Intent(getActivity(), HomeScreenActivity.class);
       	startActivity(i);
       	getActivity().finish();
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// we'll get the data from the extras of the intent.
		
		Activity parent = getActivity();
		Intent intent = parent.getIntent();
		
		// A missing extra gives null, which a TextView shows as empty text.
		title.setText(intent.getStringExtra(EXTRA_DIALOG_TITLE));
		msg.setText(intent.getStringExtra(EXTRA_DIALOG_MSG));
		
	}

}
