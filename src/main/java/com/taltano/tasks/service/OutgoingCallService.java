/*
 * Records one outgoing call as a task in the -51 list with status 1, stamped with the current
 * time. If ContactLookup finds a contact for the number, that contact is linked to the new task.
 * Otherwise the raw number is stored on the task.
 */
package com.taltano.tasks.service;

import android.app.IntentService;
import android.content.Intent;

import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import com.taltano.tasks.util.ContactLookup;

public class OutgoingCallService extends IntentService {

    public OutgoingCallService() {
        super("OutgoingCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        TaskContact contact = null;
        String lookupId = ContactLookup.getLookupId(getApplicationContext(), phoneNumber);
        if (lookupId != null) {
            contact = ContactLookup.getContact(getApplicationContext(), lookupId);
        }
        TaskDao database = TaskDao.getInstance(getApplicationContext());
        Task2 task = new Task2();
        task.setTitle("[CALL-PLACEHOLDER]");
        long timestamp = System.currentTimeMillis();
        task.setStartTime(timestamp);
        // Assign the call placeholder list
        task.setGroupId(-51);
        // Outgoing call type
        task.setStatus(1);
        // The number is stored on the task only when no contact matched. A matched contact carries
        // the caller identity through insertTaskContact.
        if (contact == null) {
            task.setContactPhone(phoneNumber);
        }
        int taskId = database.insertTask(task);
        if (contact != null) {
            // The contact link needs the id that insertTask returns, so the task must be inserted
            // first.
            contact.setTaskId(taskId);
            database.insertTaskContact(contact);
        }
        database.release();
    }
}
