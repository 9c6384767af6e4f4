/*
 * Runs one background sync operation per incoming intent, sending a local change to the shared
 * backend through DynamoSyncUtils. onHandleIntent reads TYPE, ENTITY_ID and OLD_LIST_ID from the
 * extras and loads the stored Cognito identity and Google token. It does nothing unless a local
 * account exists. handlePush maps the numeric type to a push or delete call. If the backend
 * rejects the credentials, the identity is refreshed through IdentityUtils, the new Google token
 * is saved, and the operation is tried exactly once more.
 */
package com.taltano.tasks.aws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.taltano.tasks.TasksApplication;

import app.schedule.TaskUtils;
import app.tasks.db.Account2;
import app.tasks.db.Reminder;
import app.tasks.db.TaskDao;

public class SharingPushService extends IntentService {
    private DynamoSyncUtils mDynamoSyncUtils;
    private String mCognitoIdentity;
    private int numberAttempts = 0;
    /**
     * Overwritten for each intent; IntentService handles intents one at a time on its worker
     * thread, so values from different intents never mix.
     */
    private Integer type;
    private Integer entityId;
    private String oldListId;

    public SharingPushService() {
        super("SharingPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The casts require TYPE and ENTITY_ID to have been stored as Integer and OLD_LIST_ID as
        // String; a missing extra yields null.
        type = (Integer) intent.getExtras().get("TYPE");
        entityId = (Integer) intent.getExtras().get("ENTITY_ID");
        oldListId = (String) intent.getExtras().get("OLD_LIST_ID");
        TaskUtils.log("handling web push, type: "+type+", Id: "+entityId);

        SharedPreferences prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        mCognitoIdentity = prefs.getString("COGNITO_IDENTITY", null);
        String googleToken = prefs.getString("COGNITO_GOOGLE_TOKEN",null);
        TaskDao accountDb = TaskDao.getInstance(getApplicationContext());
        Account2 account = accountDb.getAccount();
        accountDb.close();

        // Without a signed-in account there is nothing to sync, so the intent is dropped.
        if (account != null) {

            TasksApplication tasksApplication = (TasksApplication) getApplication();

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setUserAgent("MobileHub YOUR_MOBILEHUB_PROJECT_ID " + "aws-my-sample-app-android-v0.7");

            // A new DynamoSyncUtils is built for each intent from the identity read just above.
            mDynamoSyncUtils = new DynamoSyncUtils(getApplicationContext(), mCognitoIdentity, tasksApplication);
            try {
                Log.v("TASKARY", "Cognito logins:" + tasksApplication.getCredentialsProvider().getLogins().keySet().toString());

                handlePush(account, type, entityId);
            } catch (NotAuthorizedException exception) {
                Log.e("TASKARY", "AWS service exception: " + exception.getMessage());
                // refresh the identity and retry once
                String mNewGoogleToken = IdentityUtils.refreshIdentity(getApplicationContext(), tasksApplication, account.getAccountName(), googleToken);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("COGNITO_GOOGLE_TOKEN", mNewGoogleToken);
                ed.commit();
                // A NotAuthorizedException on this second attempt is only logged, so each intent
                // gets at most two tries.
                try {
                    handlePush(account, type, entityId);
                } catch (NotAuthorizedException retryException) {
                    Log.e("TASKARY", "AWS service exception after identity refresh: " + retryException.getMessage());
                }
            } //end not authorized exception
        }



    }

    /**
     * Type codes: 1 pushes a task, 2 deletes a task, 4 pushes a task and its children, 8 deletes a
     * task contact, 9 pushes an inbox task, 10 deletes a location, 11 a task location, 12 a task
     * file, and 13 an outbox task. Any other code does nothing. Every type except 2 and 9 runs
     * only for account type 2. type is unboxed, so it must not be null. Deletes pass the record
     * that getPendingOperation returns for taskId.
     */
    private void handlePush(Account2 account, Integer type, Integer taskId) {
        if (type == 1){
            if (account.getType() == 2) {
                mDynamoSyncUtils.pushTask(taskId);
            }
        } else if (type == 2) {
            TaskDao db = TaskDao.getInstance(getApplicationContext());
            Reminder task = db.getPendingOperation(taskId);
            // Type 2 runs for any account type and closes its TaskDao after the delete.
            mDynamoSyncUtils.deleteTask(db,task);
            db.close();

        } else if (type == 4) {
            if (account.getType() == 2) {
                mDynamoSyncUtils.pushTaskAndChildren(taskId);
            }
        } else if (type == 8) {
            if (account.getType() == 2) {
                TaskDao db = TaskDao.getInstance(getApplicationContext());
                Reminder task = db.getPendingOperation(taskId);
                mDynamoSyncUtils.deleteTaskContact(db,task);
            }
        } else if (type == 9) {
            mDynamoSyncUtils.pushInboxTask(taskId);
        } else if (type == 10) {

            if (account.getType() == 2) {
                TaskDao db = TaskDao.getInstance(getApplicationContext());
                Reminder task = db.getPendingOperation(taskId);
                mDynamoSyncUtils.deleteLocation(db,task);
            }
        } else if (type == 11) {

            if (account.getType() == 2) {
                TaskDao db = TaskDao.getInstance(getApplicationContext());
                Reminder task = db.getPendingOperation(taskId);
                mDynamoSyncUtils.deleteTaskLocation(db,task);
            }
        } else if (type == 12) {
            if (account.getType() == 2) {
                TaskDao db = TaskDao.getInstance(getApplicationContext());
                Reminder task = db.getPendingOperation(taskId);
                mDynamoSyncUtils.deleteTaskFile(db, task);
            }
        } else if (type == 13) {
            if (account.getType() == 2) {
                TaskDao db = TaskDao.getInstance(getApplicationContext());
                Reminder task = db.getPendingOperation(taskId);
                mDynamoSyncUtils.deleteOutboxTask(db, task);
            }
        }
    }

}
