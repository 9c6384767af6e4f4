package app.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.notify.TaskNotifications;

/**
 * The action strings in the intent factories and in the receiver filters must stay identical, or
 * the receivers never fire.
 */
public abstract class WidgetRefresher {

	/**
	 * Create intents used to refresh the app in various ways.
	 */
	public static final Intent createRefreshContentIntent(Context context) {
		final Intent refreshContent = new Intent("REFRESH_CONTENT");
		// Limiting the intent to this package keeps the broadcast inside the app.
		refreshContent.setPackage(context.getPackageName());
		return refreshContent;
	}

	public static final Intent createRefreshListsIntent(Context context) {
		final Intent refreshListsIntent = new Intent("REFRESH_LISTS");

		refreshListsIntent.setPackage(context.getPackageName());
		return refreshListsIntent;
	}

	public static void registerRefreshContentReceiver(Context context,
			BroadcastReceiver receiver) {

		IntentFilter intentFilter = new IntentFilter("REFRESH_CONTENT");
		// Context.RECEIVER_NOT_EXPORTED exists from API 33. With it, only this app can deliver
		// these actions to the receiver. Older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) { // Build.VERSION_CODES.TIRAMISU
			context.registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	public static void registerRefreshListsReceiver(Context context,
			BroadcastReceiver receiver) {

		IntentFilter intentFilter = new IntentFilter("REFRESH_LISTS");

		if (Build.VERSION.SDK_INT >= 33) { // Build.VERSION_CODES.TIRAMISU
			context.registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Registers a screen's receiver for content refreshes and for the end of a sync
	 * (com.taltano.tasks.END_SYNC, sent by the sync services).
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver) {

		IntentFilter intentFilter = new IntentFilter("REFRESH_CONTENT");
		intentFilter.addAction("com.taltano.tasks.END_SYNC");

		if (Build.VERSION.SDK_INT >= 33) { // Build.VERSION_CODES.TIRAMISU
			context.registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Send all refresh broadcasts.
	 */
	public static void broadcastAllRefreshes(Context context) {

		// Refresh the lists.
		broadcastRefreshLists(context);

		// Refresh the task content.
		broadcastRefreshContent(context);

		// Refresh the widgets.
		TaskUtils.refreshWidgets(context);

		// Update the notification.
		TaskNotifications.showTodayNotification(context);
	}

	/**
	 * Broadcast a request to refresh the content.
	 */
	public static void broadcastRefreshContent(Context context) {

		// Widgets and the notification are updated right after sending, so callers need not do
		// that themselves.
		Intent intent = createRefreshContentIntent(context);
		context.sendBroadcast(intent);

		// Refresh the widgets.
		TaskUtils.refreshWidgets(context);

		// Update the notification.
		TaskNotifications.showTodayNotification(context);
	}

	/**
	 * Broadcast a request to refresh the lists.
	 */
	public static void broadcastRefreshLists(Context context) {
		// Same follow-up as the content broadcast: widgets, then the notification.
		Intent intent = createRefreshListsIntent(context);
		context.sendBroadcast(intent);

		// Refresh the widgets.
		TaskUtils.refreshWidgets(context);

		// Update the notification.
		TaskNotifications.showTodayNotification(context);
	}
}
