/*
 * Shows a one-field dialog offering a follow-up task after a call. The field is prefilled with a
 * call-back or follow-up title naming the caller, which is the contact's name when LOOKUP_ID
 * resolves and the raw number otherwise. Add passes the edited title to saveFollowUp and finishes
 * the activity. Cancel and dismissing the dialog only finish, so the activity lasts only as long
 * as its dialog.
 */
package com.taltano.tasks.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;
import com.taltano.tasks.util.ContactLookup;

/**
 * The follow-up offer after a call, started by IncomingCallService when FOLLOWUP_CALLS is on, with
 * PHONE_NUMBER, LOOKUP_ID (the matched contact), MISSED_CALL and TASK_ID (the logged call task,
 * when one was stored). Adding turns the logged call into a task of the default list with the
 * title the user wrote, or, when no call was logged, adds such a task linked to the contact.
 */
public class FollowCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
        String lookupId = getIntent().getStringExtra("LOOKUP_ID");
        boolean missedCall = getIntent().getBooleanExtra("MISSED_CALL", false);
        // Defaults to -1 when no logged call task was passed, and saveFollowUp treats any id that
        // is not above zero as no task.
        final int taskId = getIntent().getIntExtra("TASK_ID", -1);

        TaskContact contact = null;
        if (lookupId != null) {
            contact = ContactLookup.getContact(getApplicationContext(), lookupId);
        }
        // Copied to a final local so the Add listener can capture it.
        final TaskContact caller = contact;
        // With no matched contact, the phone number stands in for the name in the prefilled title.
        String callerName = caller != null ? caller.getName() : phoneNumber;

        final EditText titleEdit = new EditText(this);
        // The caller name fills the format argument of whichever string the missed-call flag
        // picks.
        titleEdit.setText(getString(missedCall ? R.string.follow_call_back : R.string.follow_call_up, callerName));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(missedCall ? R.string.follow_missed_call : R.string.follow_call_title);
        builder.setView(titleEdit);
        builder.setPositiveButton(R.string.follow_call_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveFollowUp(titleEdit.getText().toString(), phoneNumber, caller, taskId);
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Writes to the default list id from TaskUtils, and on both paths archived is set to true only
     * when that id is positive.
     */
    private void saveFollowUp(String title, String phoneNumber, TaskContact contact, int taskId) {
        TaskDao dao = TaskDao.getInstance(getApplicationContext());
        int listId = TaskUtils.getCurrentDefaultListId(getApplicationContext());
        // A stored id that no longer loads falls through to inserting a new task.
        Task2 task = taskId > 0 ? dao.getTask(taskId) : null;

        if (task != null) {
            task.setTitle(title);
            task.setGroupId(listId);
            task.setArchived(listId > 0);
            dao.updateTask(task);
        } else {
            task = new Task2();
            task.setTitle(title);
            task.setGroupId(listId);
            task.setContactPhone(phoneNumber);
            // A new task starts now and keeps the number, so it still names the caller when no
            // contact matched.
            task.setStartTime(System.currentTimeMillis());
            task.setArchived(listId > 0);
            int id = dao.insertTask(task);

            // The contact is linked through the id that insertTask returned; without a match, only
            // the phone number ties the task to the caller.
            if (contact != null) {
                contact.setTaskId(id);
                dao.insertTaskContact(contact);
            }
        }

        // The DAO is released before the widget refresh broadcast goes out.
        dao.release();
        WidgetRefresher.broadcastRefreshContent(getApplicationContext());
    }
}
