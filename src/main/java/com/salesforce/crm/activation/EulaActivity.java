package com.salesforce.crm.activation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.R;
import com.salesforce.crm.activation.IActivationStatus.Status;
import com.salesforce.crm.activities.home.HomeScreenActivity;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;

import java.util.logging.Logger;

public class EulaActivity extends SherlockActivity {

    private static final Logger logger = AXMLog.getLogger(EulaActivity.class);

    private EulaManager eula;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        eula = new EulaManager(this);
        if (eula.hasAccepted()) {
        	// An accepted EULA skips the layout and continues at once.
        	startMobileCrm();
        } else {
        	setContentView(R.layout.eula);
        }
	}


	private void startTransportService(){
		TransportService.START.sendServiceRequest(this);
	}

    private void startMobileCrm() {
    	startTransportService();
    	
    	ActivationStatus as = ActivationStatus.getInstance(this);

    	Status activationStatus = as.getStatus();
    	logger.info("activation status is " + activationStatus.toString());
    	// Activation that stalled without a passcode is reset to Unauthenticated, which clears all
    	// activation preferences.
    	if (activationStatus == Status.ActivationInProgress  && !((CrmMobileApp)getApplication()).getPasscodeManager().hasUserPasscode()) {
    		//if we make it to eula and are still in activation in progress, pretend that
    		//we haven't been started before.  this will act as though we are creating a 
    		//passcode for the first time
    		logger.warning("activationInProgress but no passcode, reseting back to start");
    		as.setUnauthenticated();
    		activationStatus = as.getStatus();
    	}
    	
    	Intent ready = null;
    	// A pre-migration user goes through addAccount even when Activated.
    	if (activationStatus == Status.Activated && ! as.hasOldUser()) {
    			ready = new Intent(this, HomeScreenActivity.class);
    	} else {
    		as.addAccount(this);
    	}

        if (ready != null) {
            startActivity(ready);
        }
        // The activity finishes in every path. Only an Activated, migrated user is sent to the
        // home screen.
        finish();
    }


    public void onAcceptEula(View view) {

    	eula.userAccepted();
    	//we need to make sure to reregister on EULA update
    	ActivationStatus.getInstance(this).setReregisterNeeded(true);
        startMobileCrm();
    }
}
