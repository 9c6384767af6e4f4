/*
 * Runs one DynamoDB sync per intent when the device is online and a current account is stored,
 * choosing the DynamoDbSyncHandler constructor from the FROM_PUSH and FROM_SETUP extras. An auth
 * failure triggers one token refresh through IdentityUtils followed by a single retry. Afterwards
 * the account row and LAST_SYNC_TS get the current time and the DAO is closed. Widgets are
 * refreshed only on the online path, and the final broadcast turns the sync result into a small
 * integer code.
 */
package com.taltano.tasks.aws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.taltano.tasks.TasksApplication;

import app.schedule.WidgetRefresher;
import app.sync.GoogleSyncHandler.SyncResult;
import app.tasks.db.Account2;
import app.tasks.db.TaskDao;

/**
 * Syncs with DynamoDB on the IntentService worker thread, one intent at a time. END_SYNC and
 * REFRESH_CONTENT are broadcast on every run, including when offline or when no account is set.
 */
public class DynamoBackgroundService extends IntentService
{

	public DynamoBackgroundService(String name) {
		super(name);
	}
	/**
	 * No-argument constructor, which Android needs to instantiate the service from its manifest
	 * entry.
	 */
	public DynamoBackgroundService() {
		super("DynamoBackgroundService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        // Stays SYNCED_NORMAL when offline or without an account, so those runs report code 0.
        SyncResult syncResult = SyncResult.SYNCED_NORMAL;

        SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if(isOnline())
        {
            int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
            // The -1 default marks no account; zero is treated as none as well.
            if(accountId > 0)
            {
                TaskDao db = TaskDao.getInstance(getApplicationContext());
                DynamoDbSyncHandler mDynamoDbsyncUtil;

                boolean fromPush = intent.getBooleanExtra("FROM_PUSH",false);
                if (fromPush) {
                    // FROM_SETUP is read only for push-triggered intents; a non-push intent uses
                    // the plain constructor.
                    boolean fromSetup = intent.getBooleanExtra("FROM_SETUP", false);
                    if (fromSetup) {
                        mDynamoDbsyncUtil = new DynamoDbSyncHandler(getApplicationContext(), (TasksApplication)getApplication(), true, true);
                    } else {
                        mDynamoDbsyncUtil = new DynamoDbSyncHandler(getApplicationContext(), (TasksApplication)getApplication(), true);
                    }
                } else {
                    mDynamoDbsyncUtil = new DynamoDbSyncHandler(getApplicationContext(), (TasksApplication)getApplication());
                }

                syncResult = mDynamoDbsyncUtil.sync();
                // Only one retry is made; whatever the second sync returns, including another auth
                // failure, becomes the final result.
                if (syncResult == SyncResult.SYNCED_AUTH_FAILED) {
                    //refresh the identity token and retry the sync once
                    Account2 account = db.getAccount();
                    // The refresh uses the account name from the DAO's current account and the
                    // previously stored token.
                    String oldToken = settings.getString("COGNITO_GOOGLE_TOKEN", null);
                    String token = IdentityUtils.refreshIdentity(
                            getApplicationContext(), (TasksApplication)getApplication(), account.getAccountName(), oldToken);

                    //Put the token to shared preferences for later use
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("COGNITO_GOOGLE_TOKEN", token);
                    editor.commit();
                    syncResult = mDynamoDbsyncUtil.sync();
                }

                Log.v("TASKARY", "Dynamo Background Sync finished normally");

                //Update the last sync time
                SharedPreferences.Editor editor = settings.edit();
                // The sync time is recorded whatever the sync result was, failure included.
                long currentTime = System.currentTimeMillis();
                Account2 account = db.getAccount(accountId);
                account.setLastSyncTime(currentTime);
                db.updateAccount(account);
                editor.putLong("LAST_SYNC_TS", currentTime);
                editor.commit();
                db.close();
            }

            WidgetRefresher.broadcastAllRefreshes(getApplicationContext());
        }

        //1 = lists updated, 2 = sync failed, 0 = otherwise
        Intent intent2 = new Intent("com.taltano.tasks.END_SYNC");
        // Example: two auth failures in a row leave SYNCED_AUTH_FAILED, which maps to 0 just like
        // a normal sync.
        intent2.putExtra("SYNC_RESULT",
                syncResult == SyncResult.SYNCED_UPDATED_LISTS ? 1 : (
                 syncResult == SyncResult.SYNCED_FAILED       ? 2 : 0
                )
                );

        sendBroadcast(intent2);
        sendBroadcast(WidgetRefresher.createRefreshContentIntent(this));
	}

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network means offline, while a connection still being set up already counts as
        // online.
        if (netInfo != null) {
            return netInfo.isConnectedOrConnecting();
        }
        return false;
    }
}
