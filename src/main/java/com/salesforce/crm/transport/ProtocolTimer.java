package com.salesforce.crm.transport;

/**
 * A count-down protocol timer. A value of 0 means the timer is stopped; a running timer counts
 * down by the ticks passed to {@link #elapsed(int)} and expires once when it reaches 0.
 */
public class ProtocolTimer {

    private int resetSetting;
    private int value;

    /**
     * A timer that starts running with the reset setting.
     */
    public ProtocolTimer(int resetSetting) {
        this(resetSetting, resetSetting);
    }

    public ProtocolTimer(int resetSetting, int value) {
        this.resetSetting = resetSetting;
        this.value = value;
    }

    /**
     * Counts a running timer down by ticks.
     * @return true if the timer expired on this call.
     */
    public boolean elapsed(int ticks) {
        if (value == 0) {
            return false;
        }
        value = Math.max(0, value - ticks);
        return value == 0;
    }

    /**
     * Restarts the timer with its reset setting (a setting of 0 stops it).
     */
    public void reset() {
        value = resetSetting;
    }

    public void resetTo(int newValue) {
        value = newValue;
    }

    public void resetToZero() {
        value = 0;
    }

    public boolean isZero() {
        return value == 0;
    }

    public int getValue() {
        return value;
    }

    public int getResetSetting() {
        return resetSetting;
    }

    /**
     * Changes the value used by later resets; a running timer goes on with its current value.
     */
    public void setResetSetting(int resetSetting) {
        this.resetSetting = resetSetting;
    }
}
