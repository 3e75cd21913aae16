package com.salesforce.crm;

/**
 * ActivityLifecycleProvider provides a method for determining an activity's lifecycle state.
 * Implementations must keep the reported state up to date themselves; nothing here ensures
 * the state is valid.
 */
public interface ActivityLifecycleProvider {
    /**
     * BaseActivity synchronizes this getter and its setter, so other threads can read the state.
     */
    public Lifecycle getCurrentLifecycleState();
    
    /**
     * Lifecycle states an implementation reports.
     */
    public enum Lifecycle {
        /**
         * BaseActivity never assigns NEWOBJECT; before onCreate it reports null instead.
         */
        NEWOBJECT,
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }
}
