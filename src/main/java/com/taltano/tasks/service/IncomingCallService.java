/*
 * Runs on an IntentService worker thread and turns each state summary from IncomingCallReceiver
 * into call records and an optional follow-up screen. Only the summary for a finished call that
 * rang and carries a number goes further. That summary may insert a call task linked to the
 * matched contact, refresh widget content, and open FollowCallActivity, depending on three
 * settings.
 */
package com.taltano.tasks.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import com.taltano.tasks.task.FollowCallActivity;
import com.taltano.tasks.util.ContactLookup;

public class IncomingCallService extends IntentService {

    public IncomingCallService() {
        super("IncomingCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        SharedPreferences preferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean followupCalls = preferences.getBoolean("FOLLOWUP_CALLS", false);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        boolean logCalls = preferences.getBoolean("LOG_CALLS", hasTelephony);
        boolean inboxMissingCalls = preferences.getBoolean("INBOX_MISSING_CALLS", true);
        boolean ringing = intent.getBooleanExtra("RINGING", false);
        boolean callReceived = intent.getBooleanExtra("CALL_RECEIVED", false);
        boolean callEnded = intent.getBooleanExtra("CALL_ENDED", false);
        String phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        String lookupId = null;
        try {
            // The lookup runs before the early return below, so it also runs for intermediate call
            // states that are then discarded.
            lookupId = ContactLookup.getLookupId(context, phoneNumber);
        } catch (IllegalArgumentException e) {
            TaskUtils.logException("Unable to lookup phone contact", e);
        }
        // Skips everything except the end of a call that rang and has a number, such as the idle
        // summary the receiver sends after a call it saw ringing.
        if (!callEnded || phoneNumber.equals("") || !ringing) {
            return;
        }
        int taskId = -1;
        if (logCalls || inboxMissingCalls) {
            TaskDao database = TaskDao.getInstance(context);
            Task2 task = new Task2();
            task.setTitle("[CALL-PLACEHOLDER]");
            long timestamp = System.currentTimeMillis();
            task.setStartTime(timestamp);
            task.setContactPhone(phoneNumber);
            // Rang but never went off-hook means missed (status 2); rang and was answered means
            // status 0.
            if (ringing && !callReceived) {
                // Missed type
                task.setStatus(2);
            } else {
                // General type
                task.setStatus(0);
            }
            int currentAccountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
            // Missed calls go to the list returned by getDefaultListId only when the inbox setting
            // is on. Every other call is put in the -51 list.
            currentAccountId = TaskUtils.getDefaultListId(database, currentAccountId);
            // Assign the inbox for missed calls
            if (inboxMissingCalls && ringing && !callReceived) {
                task.setGroupId(currentAccountId);
            } else {
                // Otherwise assign the call placeholder list
                task.setGroupId(-51);
            }
            // With logging on, every finished call is stored. With logging off, only missed calls
            // are stored, for the inbox. Example: inbox on, logging off, answered call gives
            // status 0, nothing is inserted, and taskId stays -1.
            if (logCalls) {
                taskId = database.insertTask(task);
                TaskContact contact = null;
                if (lookupId != null) {
                    contact = ContactLookup.getContact(context, lookupId);
                }
                if (contact != null) {
                    Log.v("TASKARY", "Found call contact: " + contact.getName());
                    contact.setTaskId(taskId);
                    database.insertTaskContact(contact);
                }
            } else if (task.getStatus() == 2) {
                taskId = database.insertTask(task);
                TaskContact contact = null;
                if (lookupId != null) {
                    contact = ContactLookup.getContact(context, lookupId);
                }
                if (contact != null) {
                    Log.v("TASKARY", "Found call contact: " + contact.getName());
                    contact.setTaskId(taskId);
                    database.insertTaskContact(contact);
                }
            }
            database.release();
            // The widget refresh broadcast is sent even when no task was inserted.
            Intent refreshIntent = WidgetRefresher.createRefreshContentIntent(context);
            context.sendBroadcast(refreshIntent);
        }
        if (followupCalls) {
            Intent followupIntent = new Intent(context, FollowCallActivity.class);
            if (lookupId != null) {
                followupIntent.putExtra("LOOKUP_ID", lookupId);
            }
            followupIntent.putExtra("PHONE_NUMBER", phoneNumber);
            if (ringing && !callReceived) {
                followupIntent.putExtra("MISSED_CALL", true);
            }
            // TASK_ID is only passed when a task was actually inserted; the -1 default fails this
            // check.
            if (taskId > 0) {
                followupIntent.putExtra("TASK_ID", taskId);
            }
            followupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(followupIntent);
        }
    }
}
