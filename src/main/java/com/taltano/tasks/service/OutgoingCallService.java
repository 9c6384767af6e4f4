package com.taltano.tasks.service;

import android.app.IntentService;
import android.content.Intent;

import com.taltano.tasks.data.Contact;
import com.taltano.tasks.data.Task2;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.util.ContactLookup;

/**
 * Stores every outgoing call as a type 1 placeholder task on the call list.
 */
public class OutgoingCallService extends IntentService {

    public OutgoingCallService() {
        super("OutgoingCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        Contact contact = null;
        String lookupId = ContactLookup.getLookupId(getApplicationContext(), phoneNumber);
        if (lookupId != null) {
            contact = ContactLookup.getContact(getApplicationContext(), lookupId);
        }
        TaskDatabase database = TaskDatabase.getInstance(getApplicationContext());
        Task2 task = new Task2();
        task.setTitle("[CALL-PLACEHOLDER]");
        long timestamp = System.currentTimeMillis();
        task.setTimestamp(timestamp);
        // Assign the call placeholder list
        task.setListId(-51);
        // Outgoing call type
        task.setType(1);
        // The raw number is kept on the task only when no contact matched. Otherwise the linked
        // contact row identifies the caller.
        if (contact == null) {
            task.setPhoneNumber(phoneNumber);
        }
        // The task is inserted first so its id can be set on the contact.
        int taskId = database.insertTask(task);
        if (contact != null) {
            contact.setTaskId(taskId);
            database.insertContact(contact);
        }
        database.close();
    }
}
