/*
 * A candidate record for a phone number, holding its id, display name and icon, passed to the
 * call-log picker dialog as a Parcelable.
 */
package com.salesforce.crm.activities.calllog;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCObject;

public class PhoneMatch implements Parcelable {
    private final String id;
    private final String name;
    private Bitmap icon;
    private final SCFactory factory;

    PhoneMatch(SCFactory factory, String id, String name) {
        this.id = id;
        this.name = name;
        this.factory = factory;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Prefers the icon read from a parcel; otherwise it looks up the object type by the id's
     * prefix on each call, without storing the result, and returns null when neither source is
     * available.
     */
    public Bitmap getIcon() {
        Bitmap bitmap = null;
        if (icon != null) {
            bitmap = icon;
        } else if (factory != null) {
            SCObject scObject = factory.getSCObjectWithPrefix(id);
            if (scObject != null) {
                bitmap = scObject.getIcon();
            }
        }
        return bitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as marker, id, name, icon, and the parcel constructor must read them
        // back in that order.
        dest.writeInt(42); // marker checked when unparcelling
        dest.writeString(id);
        dest.writeString(name);
        // Writing the resolved bitmap lets copies that lose the factory still show an icon.
        dest.writeParcelable(getIcon(), 0);
    }

    public static final Parcelable.Creator<PhoneMatch> CREATOR = new Parcelable.Creator<PhoneMatch>() {
        public PhoneMatch createFromParcel(Parcel in) {
            return new PhoneMatch(in);
        }

        public PhoneMatch[] newArray(int size) {
            return new PhoneMatch[size];
        }
    };

    private PhoneMatch(Parcel parcel) {
        int marker = parcel.readInt();
        assert (marker == 42);
        id = parcel.readString();
        name = parcel.readString();
        icon = parcel.readParcelable(null);
        factory = null;
    }
}
