package com.taltano.tasks.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.tasks.db.TaskContact;

/**
 * Finds phone-book contacts for call reminders: by phone number, by lookup key and by name.
 * Contacts are returned as TaskContact (contact id = the lookup key), ready to be linked to a task.
 */
public abstract class ContactLookup {

	/**
	 * Lookup key of the contact with this phone number, or null.
	 */
	public static String getLookupId(Context context, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor c = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null, null);
		String lookupKey = null;
		if (c != null) {
			if (c.moveToFirst()) {
				lookupKey = c.getString(0);
			}
			c.close();
		}
		return lookupKey;
	}

	/**
	 * The contact with this lookup key, or null.
	 */
	public static TaskContact getContact(Context context, String lookupKey) {
		return queryContact(context, ContactsContract.Contacts.LOOKUP_KEY + " = ?", lookupKey);
	}

	/**
	 * The first contact shown under this name, or null.
	 */
	public static TaskContact lookupContact(Context context, String displayName) {
		return queryContact(context, ContactsContract.Contacts.DISPLAY_NAME + " = ?", displayName);
	}

	/**
	 * Photo of the contact with this lookup key.
	 */
	public static Uri getPhotoUri(String lookupKey) {
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
		return Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	private static TaskContact queryContact(Context context, String selection, String value) {
		Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME },
				selection, new String[] { value }, null);
		TaskContact contact = null;
		if (c != null) {
			if (c.moveToFirst()) {
				contact = new TaskContact();
				contact.setContactId(c.getString(0));
				contact.setName(c.getString(1));
				contact.setPhotoUri(getPhotoUri(c.getString(0)));
			}
			c.close();
		}
		return contact;
	}
}
