package com.taltano.tasks.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.taltano.tasks.data.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's contacts by e-mail address: their lookup key (contact id), name, address and
 * photo.
 */
public class CalendarContactFinder {

    private static final String[] COLUMNS = {ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.PHOTO_URI};

    private static List<Contact> query(Context context, String selection, String[] args) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, COLUMNS,
                selection, args, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY);
        if (c == null) {
            return contacts;
        }
        try {
            while (c.moveToNext()) {
                Contact contact = new Contact();
                contact.setContactId(c.getString(0));
                contact.setName(c.getString(1));
                contact.setEmail(c.getString(2));
                if (c.getString(3) != null) {
                    contact.setPhotoUri(Uri.parse(c.getString(3)));
                }
                contacts.add(contact);
            }
        } finally {
            c.close();
        }
        return contacts;
    }

    /**
     * Every contact that has an e-mail address, once per address.
     */
    public static List<Contact> findContacts(Context context) {
        return query(context, null, null);
    }

    /**
     * The contact with this address, or null.
     */
    public static Contact findContact(Context context, String email) {
        List<Contact> contacts = query(context, ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[] {email});
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * The lookup key and the name of the contact with this address; empty when there is none.
     */
    public static List<String> findContactDetails(Context context, String email) {
        List<String> details = new ArrayList<String>();
        Contact contact = findContact(context, email);
        if (contact != null) {
            details.add(contact.getContactId());
            details.add(contact.getName());
        }
        return details;
    }
}
