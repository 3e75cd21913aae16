/*
 * Defines the read side of activation state, including the ordered steps of activation.
 * ActivationStatus implements it and stores the step's enum name in preferences.
 */
package com.salesforce.crm.activation;

import com.salesforce.crm.datastore.ReadOAuthInfo;

public interface IActivationStatus extends ReadOAuthInfo{
    public enum Status {
        Unauthenticated(1),
        RegistrationInProgress(2),
        CreatingPasscode(3),
        ActivationInProgress(4),
        DataDownloadInProgress(5),
        Activated(6);

        private final int step;

        Status(int step) {
            this.step = step;
        }

        /**
         * True from CreatingPasscode onward; Unauthenticated and RegistrationInProgress count as
         * not registered.
         */
        boolean hasRegistered() {
            return step > RegistrationInProgress.step;
        }

        /**
         * True only for DataDownloadInProgress and Activated.
         */
        boolean hasActivated() {
            return step > ActivationInProgress.step;
        }

        /**
         * Returns the status whose step is one higher, e.g. CreatingPasscode gives
         * ActivationInProgress. Activated has no successor and gives null.
         */
        public Status next() {
        	Status next = null;
        	Status[] vals = Status.values();
        	for(Status val : vals) {
        		if(val.step == this.step + 1) {
        			next = val;
        			break;
        		}
        	}
            return next;
        }
    }

    public com.salesforce.crm.activation.IActivationStatus.Status getStatus();
    public String getUsername();
    public String getPassword();
    public String getServer(String dflt);
    public int getLockTimeoutMinutes();
	public String getMaxStrLength();
}
