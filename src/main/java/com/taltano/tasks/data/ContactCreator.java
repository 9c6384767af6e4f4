package com.taltano.tasks.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recreates a {@link Contact} from the parcel that Contact.writeToParcel wrote.
 */
public class ContactCreator implements Parcelable.Creator<Contact> {

    @Override
    public Contact createFromParcel(Parcel in) {
        return new Contact(in);
    }

    @Override
    public Contact[] newArray(int size) {
        return new Contact[size];
    }
}
