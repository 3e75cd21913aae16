/*
 * Immutable record of one phone call (start, duration in milliseconds, number and call id) that
 * can travel in a Parcel. writeToParcel and the private Parcel constructor share one layout: a
 * version int of 1, then callId, start, duration and number. Both must change together.
 */
package com.salesforce.crm;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneEvent  implements Parcelable {

    private final long start;
    private final long durationInMillis;
    private final String number;
    private final int callId;
    
    public PhoneEvent(long start, long durationInMillis, String number, int callId) {
        super();
        this.start = start;
        this.durationInMillis = durationInMillis;
        this.number = number;
        this.callId = callId;
    }

    public static final Parcelable.Creator<PhoneEvent> CREATOR
    = new Parcelable.Creator<PhoneEvent>() {
        public PhoneEvent createFromParcel(Parcel in) {
            return new PhoneEvent(in);
        }
    
        public PhoneEvent[] newArray(int size) {
            return new PhoneEvent[size];
        }
    };

    private PhoneEvent(Parcel src) {
        int version = src.readInt();
        // Checked only when Java assertions are enabled; otherwise any version is read with the
        // same layout.
        assert version == 1;
        callId = src.readInt();
        start = src.readLong();
        durationInMillis = src.readLong();
        number = src.readString();
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return durationInMillis;
    }

    /**
     * Example: start 10,000 and duration 5,000 give 15,000.
     */
    public long getEnd() {
        return start + durationInMillis;
    }

    public String getNumber() {
        return number;
    }

    public int getCallId() {
        return callId;
    }

    public String toString() {
        return "PhoneEvent id=" + callId + " start=" + start + " duration=" + durationInMillis
            +  " number=" + number;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeInt(callId);
        dest.writeLong(start);
        dest.writeLong(durationInMillis);
        dest.writeString(number);
    }

}
