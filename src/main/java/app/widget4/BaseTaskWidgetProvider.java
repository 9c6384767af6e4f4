/*
 * Handles the broadcasts fired by a task widget's buttons and rows, and binds those buttons to
 * broadcasts aimed at a concrete subclass. bindClickIntents attaches one PendingIntent per action
 * to the widget's RemoteViews. A later tap arrives as an intent with that action, and handleAction
 * resolves it against the shown list, the account filter and the DAO. currentListId is rebuilt
 * from preferences on every handleAction call and is written back only by the next and previous
 * buttons. Redrawing is left to the subclass through refreshWidgets, which runs after a refresh, a
 * completion toggle or a list switch.
 */
package app.widget4;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.TaskList2;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;

import java.util.Calendar;
import java.util.List;

import app.notify.ReminderScheduler;

public abstract class BaseTaskWidgetProvider extends AppWidgetProvider {

    /**
     * Action strings are compared against incoming intents in handleAction and set on the
     * PendingIntents built in bindClickIntents, so both places must use the same values for taps
     * to be recognised.
     */
    public static String refreshAction = "RefreshAction";
    public static String addAction = "AddAction";
    public static String todayAction = "TodayAction";
    public static String nextAction = "NextAction";
    public static String previousAction = "PreviousAction";
    public static String viewListAction = "ViewList";
    public static String voiceAction = "VoiceAction";

    /**
     * Actions of activities inside this app; each intent built with them calls setPackage so it
     * resolves only within the app's own package.
     */
    protected static String drawerListsAction = "com.taltano.tasks.DRAWER_LISTS";
    protected static String taskDueAction = "com.taltano.tasks.TASK_DUE";

    /**
     * Id of the list the widget acts on, rebuilt at the start of each handleAction call; -1 means
     * no list chosen.
     */
    protected int currentListId;

    /**
     * Resolves the current list, then runs the branch whose action matches; the action constants
     * differ, so at most one branch runs per intent.
     */
    protected void handleAction(Context context, Intent intent) {

        SharedPreferences settings = TaskUtils.getSettingsPreferences(context);
        // Resolution order: the stored id, cleared to -1 when that list belongs to an account
        // other than the selected one, then the first list of that account, or of all accounts
        // when no account id above 0 is stored. A stored id whose list no longer exists is kept as
        // is. The list factory's onDataSetChanged repeats these steps, so the buttons act on the
        // list the rows show.
        currentListId = settings.getInt("CURRENT_WIDGET_LIST", -1);

        int currentWidgetAccount = settings.getInt("CURRENT_ACCOUNT_ID", -1);

        TaskDao dao = TaskDao.getInstance(context);
        List<TaskList2> lists;
        if (currentWidgetAccount > 0) {
            lists = dao.getLists(currentWidgetAccount);
        } else {
            lists = dao.getAllLists();
        }
        TaskList2 currentList = dao.getListById(currentListId);

        if (currentList != null && currentWidgetAccount > 0) {
            if (currentList.getAccountId() != currentWidgetAccount) {
                currentListId = -1;
            }
        }

        if (currentListId == -1 && lists.size() > 0) {
            currentListId = lists.get(0).getId();
        }

        // Handle widget refresh
        if (intent.getAction().equals(refreshAction)) {

            TaskUtils.logDebug("Received Refresh Broadcast");

            refreshWidgets(context);

        }

        // Handle add button
        if (intent.getAction().equals(addAction)) {

            Intent addIntent = new Intent(drawerListsAction);
            addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.putExtra("QUICK_ADD", true);
            addIntent.putExtra("LIST_ID", currentListId);
            addIntent.setPackage(context.getPackageName());
            context.startActivity(addIntent);
        }

        // Handle voice button
        if (intent.getAction().equals(voiceAction)) {

            Intent addIntent = new Intent(drawerListsAction);
            addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.putExtra("VOICE_INPUT", true);
            addIntent.setPackage(context.getPackageName());
            context.startActivity(addIntent);

        }

        // Handle a today item being tapped.
        if (intent.getAction().equals(todayAction)) {

            // Row fill-in intents carry either COMPLETE_TASK_ID from a checkbox tap or TASK_ID
            // from a row tap. A positive COMPLETE_TASK_ID takes precedence and toggles completion;
            // otherwise the task is opened.
            int taskId = intent.getIntExtra("COMPLETE_TASK_ID", 0);

            if (taskId > 0) {

                Task2 task = dao.getTask(taskId);
                if (task != null) {
                    if (task.getRepeatType() > 0) {

                        // A repeating task's completion is tracked per occurrence, keyed by the
                        // year and day of year of its next occurrence. If no next occurrence is
                        // found, nothing is toggled, and this path starts no sync.
                        Calendar calendar = RepeatCalculator.findNextOccurrenceDate(context, task);
                        if (calendar != null) {

                            int year = calendar.get(Calendar.YEAR);
                            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                            if (dao.isRepeatingTaskComplete(task, year, dayOfYear)) {
                                dao.uncompleteRepeatingTask(task, year, dayOfYear);
                            } else {
                                dao.completeRepeatingTask(task, year, dayOfYear);
                            }
                        }

                    } else {

                        // For plain tasks the starred flag is the completion state: a completed
                        // task is reopened and its reminder scheduled again, and an open one is
                        // completed and its reminders cancelled.
                        if (task.isStarred()) {
                            dao.uncompleteTask(taskId);

                            ReminderScheduler.scheduleReminder(context, dao, task);

                        } else {
                            dao.completeTask(taskId);

                            ReminderScheduler.cancelReminders(context, dao, task);
                        }

                        // Update cloud
                        Intent updateIntent = new Intent(context, TasksWebService.class);
                        // Queues an upload of the changed task through the web service, identified
                        // by ENTITY_ID.
                        updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        updateIntent.putExtra("ENTITY_ID", taskId);
                        updateIntent.putExtra("TYPE", 1);

                        TasksWebService.startSync(context, updateIntent);

                    }

                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // Dismisses any notification posted under the task's getCategoryId value, the
                    // same value the rows send as their task id.
                    notificationManager.cancel(task.getCategoryId());
                }

                refreshWidgets(context);

            } else {
                taskId = intent.getIntExtra("TASK_ID", 0);

                if (taskId > 0) {
                    // Combined with the new-task flag, clear-task and clear-top start the task
                    // screen in a cleared task instead of stacking it on an existing one.
                    Intent viewIntent = new Intent(taskDueAction);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    viewIntent.putExtra("TASK_ID", taskId);
                    viewIntent.setPackage(context.getPackageName());
                    context.startActivity(viewIntent);
                }

            }
        }

        // Handle view list button
        if (intent.getAction().equals(viewListAction)) {

            Intent addIntent = new Intent(drawerListsAction);
            addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.putExtra("LIST_ID", currentListId);
            addIntent.setPackage(context.getPackageName());
            context.startActivity(addIntent);
        }

        // Handle next button
        if (intent.getAction().equals(nextAction)) {

            // Moves to the list after the current one, wrapping to the first. With list ids 3, 7,
            // 9 and current 9, i is 2 and i + 1 equals the size, so 3 is chosen. If the current id
            // is not among the lists, it stays unchanged but is still saved.
            if (lists.size() > 0) {

                for (int i = 0; i < lists.size(); i++) {
                    if (lists.get(i).getId() == currentListId) {

                        if (i + 1 < lists.size()) {
                            currentListId = lists.get(i+1).getId();
                        } else {
                            currentListId = lists.get(0).getId();
                        }
                        break;

                    }
                }
            }

            // commit writes synchronously, so the new id is stored before refreshWidgets runs.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("CURRENT_WIDGET_LIST", currentListId);
            editor.commit();

            refreshWidgets(context);
        }

        // Handle previous button
        if (intent.getAction().equals(previousAction)) {

            if (lists.size() > 0) {

                // Mirrors the next button by scanning from the end and wrapping to the last list:
                // with ids 3, 7, 9 and current 3, the result is 9.
                for (int i = lists.size() - 1; i >= 0; i--) {
                    if (lists.get(i).getId() == currentListId) {

                        if (i > 0) {
                            currentListId = lists.get(i - 1).getId();
                        } else {
                            currentListId = lists.get(lists.size() - 1).getId();
                        }
                        break;

                    }
                }
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("CURRENT_WIDGET_LIST", currentListId);
            editor.commit();

            refreshWidgets(context);
        }

    }

    /**
     * Implemented by each widget subclass to redraw its instances.
     */
    protected abstract void refreshWidgets(Context context);

    // Bind pending intent template to list items and buttons.
    protected void bindClickIntents(RemoteViews rv, Context context, boolean listOnly, Class clazz) {

        // When listOnly is true, only the next and previous buttons are bound. Every PendingIntent
        // uses request code 0 and they differ only by action, which is enough for the system to
        // keep them apart. FLAG_MUTABLE lets row fill-in extras be merged into the list template.
        if (!listOnly) {
            Intent todayIntent = new Intent(context, clazz);
            todayIntent.setAction(BaseTaskWidgetProvider.todayAction);
            PendingIntent todayPendingIntent = PendingIntent.getBroadcast(context, 0, todayIntent, PendingIntent.FLAG_MUTABLE);

            Intent listIntent = new Intent(context, clazz);
            listIntent.setAction(BaseTaskWidgetProvider.viewListAction);
            PendingIntent listPendingIntent = PendingIntent.getBroadcast(context, 0, listIntent, PendingIntent.FLAG_MUTABLE);

            rv.setOnClickPendingIntent(R.id.titleText, listPendingIntent);
            // Rows get no PendingIntent of their own; the factory's fill-in intents add TASK_ID or
            // COMPLETE_TASK_ID to this todayAction template per row.
            rv.setPendingIntentTemplate(R.id.taskList, todayPendingIntent);

            Intent addIntent = new Intent(context, clazz);
            addIntent.setAction(BaseTaskWidgetProvider.addAction);
            PendingIntent addPendingIntent = PendingIntent.getBroadcast(context, 0, addIntent, PendingIntent.FLAG_MUTABLE);
            rv.setOnClickPendingIntent(R.id.addButton, addPendingIntent);

            Intent voiceIntent = new Intent(context, clazz);
            voiceIntent.setAction(BaseTaskWidgetProvider.voiceAction);
            PendingIntent voicePendingIntent = PendingIntent.getBroadcast(context, 0, voiceIntent, PendingIntent.FLAG_MUTABLE);
            rv.setOnClickPendingIntent(R.id.voiceButton, voicePendingIntent);
        }

        Intent nextIntent = new Intent(context, clazz);
        nextIntent.setAction(BaseTaskWidgetProvider.nextAction);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.nextButton, nextPendingIntent);

        Intent previousIntent = new Intent(context, clazz);
        previousIntent.setAction(BaseTaskWidgetProvider.previousAction);
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, previousIntent, PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.prevButton, previousPendingIntent);

    }

}
