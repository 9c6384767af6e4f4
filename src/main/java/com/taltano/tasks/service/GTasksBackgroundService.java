/*
 * Performs a Google Tasks sync as a queued background job and reports the outcome. onHandleWork
 * checks connectivity, runs GoogleSyncHandler.sync for the stored account, and records the sync
 * time and a result code in SETTINGS. It then broadcasts END_SYNC with its own result code to this
 * app only and asks widgets to refresh. Without a network, the sync and the preference writes are
 * skipped, but the END_SYNC broadcast still goes out.
 */
package com.taltano.tasks.service;

import app.tasks.db.TaskDao;
import app.tasks.db.TaskLog;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.sync.GoogleSyncHandler;
import app.sync.GoogleSyncHandler.SyncResult;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.JobIntentService;

import com.taltano.tasks.TasksApplication;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public class GTasksBackgroundService extends JobIntentService {
	
	public static void enqueue(Context context, Intent intent) {
		enqueueWork(context, GTasksBackgroundService.class, 4006, intent);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// When there is no active network the info is null, which counts as unavailable.
		if (activeNetworkInfo != null) {
			return activeNetworkInfo.isConnectedOrConnecting();
		}
		return false;
	}
	

	@Override
	protected void onHandleWork(Intent intent) {
		TaskLog.debug("Syncing GTASKS from alarm trigger..");

		// Starts as SYNCED_NORMAL, so a run with no network or no account reports code 0 to
		// listeners.
		SyncResult syncResult = SyncResult.SYNCED_NORMAL;
		
		SharedPreferences prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		if (isNetworkAvailable()) {

			TaskDao taskDao = TaskDao.getInstance(getApplicationContext());
			int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
			if (accountId > 0) {
				GoogleSyncHandler handler = new GoogleSyncHandler(
						getApplicationContext(),
						(TasksApplication) getApplication(), accountId);
				// Only UserRecoverableAuthIOException is mapped to SYNCED_AUTH_FAILED; every other
				// result comes back from sync itself.
				try {
					syncResult = handler.sync();
				} catch (UserRecoverableAuthIOException e) {
					syncResult = SyncResult.SYNCED_AUTH_FAILED;
				}
			} 
			SharedPreferences.Editor editor = prefs.edit();
			// Written whenever a network is present, even when accountId is 0 or less and no sync
			// ran.
			editor.putBoolean("GTASKS_SETUP", true);
			editor.putLong("LAST_SYNC_TS", System.currentTimeMillis());
			// LAST_SYNC_RESULT uses its own codes 0 to 2; SYNCED_UPDATED_LISTS and SYNCED_FAILED
			// match none of them and leave the previous value in place.
			if (syncResult == SyncResult.SYNCED_NORMAL) {
				editor.putInt("LAST_SYNC_RESULT", 0);
			} else if (syncResult == SyncResult.SYNCED_AUTH_FAILED) {
				editor.putInt("LAST_SYNC_RESULT", 1);
			} 
			else if (syncResult == SyncResult.SYNCED_PERMISSIONS_FAILURE) {
				editor.putInt("LAST_SYNC_RESULT", 2);
			} 
			// commit writes synchronously, so the values are stored before widgets refresh and the
			// broadcast is sent.
			editor.commit();
			TaskUtils.refreshWidgets(getApplicationContext());			
			taskDao.release();
		}
		Intent endSyncIntent = new Intent("com.taltano.tasks.END_SYNC");
		// Broadcast codes differ from the stored ones: e.g. an auth failure stores 1 but sends 3,
		// and any unmatched result sends 0.
		int syncResultCode = 0;
		if (syncResult == SyncResult.SYNCED_NORMAL) {
			syncResultCode = 0;
		} else if (syncResult == SyncResult.SYNCED_UPDATED_LISTS) {
			syncResultCode = 1;
		} else if (syncResult == SyncResult.SYNCED_FAILED) {
			syncResultCode = 2;
		} else if (syncResult == SyncResult.SYNCED_AUTH_FAILED) {
			syncResultCode = 3;
		}
		else if (syncResult == SyncResult.SYNCED_PERMISSIONS_FAILURE) {
			syncResultCode = 4;
		}
		endSyncIntent.putExtra("SYNC_RESULT", syncResultCode);
		// Setting the package limits delivery to receivers in this app.
		endSyncIntent.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(endSyncIntent);
		
		WidgetRefresher.broadcastRefreshContent(getApplicationContext());		
	}
}
