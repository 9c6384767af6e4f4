package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltano.tasks.service.GTasksBackgroundService;

/**
 * The periodic Google Tasks sync alarm (scheduled by the settings, the sync settings page and the
 * first-run setup): each alarm hands a background sync to GTasksBackgroundService.
 */
public class TasksSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GTasksBackgroundService.enqueue(context, new Intent(context, GTasksBackgroundService.class));
	}
}
