/*
 * Reads the device contacts through the Contacts provider and turns each row into a TaskContact.
 * queryContacts builds a query over visible contacts with an optional name filter, appending LIMIT
 * and OFFSET to the sort order. loadContacts walks that cursor, marks contacts whose lookup key
 * appears in a given selection as synced, adds a photo Uri, and closes the cursor.
 */
package app.schedule;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.tasks.db.TaskContact;

import java.util.ArrayList;
import java.util.List;

/**
 * View contacts as {@link TaskContact} instances.
 */
public abstract class ContactQueries {

	/**
	 * Appends the contact id and then the photo directory segment to the contacts Uri; nothing is
	 * queried, so the Uri is returned whether or not a photo exists.
	 */
	public static Uri contactPhotoUri(long contactId) {
		Uri baseContactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(baseContactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		return photoUri;
	}

	public static Cursor queryContacts(
			Context context, 
			String searchQuery,
			int offset) {

		// Contacts holds one row per contact, so each contact yields a single row.
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Data.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME };
		
		// Restricts results to contacts in a visible group.
		String selection = ContactsContract.Data.IN_VISIBLE_GROUP+" = '1'";

		String[] selectionArgs = null;
		if (searchQuery != null && !searchQuery.equals("")) {
			selection +=  " and " + ContactsContract.Contacts.DISPLAY_NAME+" like ?";
			// Wrapping the text in % makes the filter a substring match, so "ann" matches any name
			// containing it.
			selectionArgs = new String[] {"%"+searchQuery+"%"};
		}

		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";

		// The 500-row limit applies only to a null query; an empty string adds neither a filter
		// nor a limit.
		if(searchQuery == null) {
			//  No search text: limit the result size
			sortOrder += " LIMIT 500";
		}
		
		// For example, a null query with offset 500 gives "... ASC LIMIT 500 OFFSET 500", and a
		// non-null query with offset 20 gives "... ASC LIMIT -1 OFFSET 20", since SQLite needs a
		// LIMIT before OFFSET and -1 means no upper bound.
		if (offset > 0) {
			if (searchQuery != null) {
				sortOrder += " LIMIT -1";
			}
			sortOrder = sortOrder + " OFFSET " + offset;
		}

		Cursor c = context.getContentResolver().query(uri, projection,
				selection, selectionArgs, sortOrder);
		return c;
	}

	public static List loadContacts(
			Context context,
			String searchQuery,
			List selectedContacts,
			int offset
			) {
		
		Cursor c = queryContacts(context, searchQuery, offset);
		List<TaskContact> contacts = new ArrayList<TaskContact>();

		// A null or empty cursor yields an empty list.
		if (c != null && c.getCount() > 0) {
			int contactIdIdx = c
					.getColumnIndex(ContactsContract.Contacts._ID);
			int lookupIdIdx = c.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
			int displayNameIdx = c
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			
			while (c.moveToNext()) {
				TaskContact contact = new TaskContact();
				long contactId = c.getLong(contactIdIdx);
				String lookupId = c.getString(lookupIdIdx);
				
				if(selectedContacts != null) {
					for(TaskContact selectedContact : (List<TaskContact>) selectedContacts) {
						// Selected contacts are matched by lookup key, which is also what is
						// stored as the new contact's id.
						if(selectedContact.getContactId().equals(lookupId)) {
							contact.setSynced(true);
						}
					}
				}
				
				contact.setContactId(lookupId);
				
				contact.setName(c.getString(displayNameIdx));
				
				// Set the contact photo.
				Uri uri = contactPhotoUri(contactId);
				if (uri != null) {
					contact.setPhotoUri(uri);
				}
				contacts.add(contact);
			}
		}
		if (c != null) {
			c.close();
		}
		return contacts;
	}	
}
