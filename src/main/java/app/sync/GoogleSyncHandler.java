/*
 * Synchronizes one account's lists and tasks between the local TaskDao store and the Google Tasks
 * API, and for tasks linked to a Gmail message reads sender, subject and date through the Gmail
 * API. The constructors load the account, its credentials and the stored updatedMin timestamp into
 * fields that syncLists and sync then share. syncLists only creates local copies of chosen remote
 * lists. sync pushes dirty local lists and tasks, sends pending deletions, then pulls remote lists
 * and changed tasks, removes local lists that vanished remotely, links orphaned subtasks and saves
 * a new timestamp. Requests in sync are paced in windows of 15 through throttle, and reminders for
 * pulled due dates are built by scheduleReminder.
 */
package app.sync;

import app.tasks.db.Account2;
import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;
import app.tasks.db.TaskLog;

import app.schedule.AccountManager2;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.service.RepeatingTaskService;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one account's sync state; the constructors fill the fields that syncLists, sync and the
 * private helpers read, so a handler is built per account id before either sync method runs.
 */
public class GoogleSyncHandler {
    /**
     * sync returns SYNCED_UPDATED_LISTS when lists were added, renamed or removed during the pull,
     * SYNCED_PERMISSIONS_FAILURE when a client call throws IllegalArgumentException, and
     * SYNCED_FAILED when there is no credential, no account name, or an HTTP 401 or 403 at the
     * fetch sites that check shouldRetry.
     */
    public enum SyncResult { SYNCED_NORMAL, SYNCED_UPDATED_LISTS, SYNCED_FAILED, SYNCED_AUTH_FAILED, SYNCED_PERMISSIONS_FAILURE }

    private Context context;
    /**
     * Null when the handler was built with an account id of zero or less; sync then stops early
     * because accountName is null too, and the email steps skip their work because they test for
     * it.
     */
    private Account2 account;
    private String accountName;
    private GoogleAccountCredential tasksCredential;
    /**
     * Set only for Gmail-enabled accounts; fetchEmail builds its client from it and is reached
     * only inside account.isGmailEnabled() checks.
     */
    private GoogleAccountCredential gmailCredential;
    /**
     * Built on the first fetchEmail call and reused for every later message fetched by the same
     * handler.
     */
    private Gmail gmailService;
    /**
     * Parses Gmail Date header values made of a day name, day, month name, year, time and zone;
     * Locale.ENGLISH keeps the day and month names parsable whatever the device language is.
     */
    private DateFormat dateFormat;
    /**
     * updatedMin string handed to getTasks so only tasks changed since then come back; null asks
     * for every task. sync replaces it, and the LAST_GTASKS_UPDATED setting, after a pull in which
     * no task fetch failed.
     */
    private String lastUpdated;


    /**
     * Loads the account row and its name for a positive id, takes the Tasks credential from
     * AccountManager2 and, for Gmail-enabled accounts, a second credential from the same call. The
     * stored timestamp is read only when SYNC_USE_UPDATED_TIMESTAMP is true, which is its default;
     * otherwise lastUpdated stays null and the next sync fetches all tasks of every list.
     */
    public GoogleSyncHandler(Context context, TasksApplication application, int accountId) {
        this.context = context;
        TaskDao taskDao = TaskDao.getInstance(context);
        if (accountId > 0) {
            account = taskDao.getAccount(accountId);
            accountName = account.getAccountName();
        }
        AccountManager2 accountManager2 = new AccountManager2(context);
        tasksCredential = accountManager2.getCredential();
        if (account != null && account.isGmailEnabled()) {
            gmailCredential = accountManager2.getCredential();
        }
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

        SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        taskDao.countIncompleteTasksForAccount(accountId);
        if (settings.getBoolean("SYNC_USE_UPDATED_TIMESTAMP", true)) {
            lastUpdated = settings.getString("LAST_GTASKS_UPDATED", null);
        }
    }


    /**
     * Same setup as the other constructor, except that the stored timestamp is read only when
     * isGoogleAccount is true and the SYNC_USE_UPDATED_TIMESTAMP setting is not consulted; for
     * other accounts lastUpdated stays null, so each sync pulls every task.
     */
    public GoogleSyncHandler(Context context, TasksApplication application, int accountId, boolean isGoogleAccount) {
        this.context = context;
        TaskDao taskDao = TaskDao.getInstance(context);
        if (accountId > 0) {
            account = taskDao.getAccount(accountId);
            accountName = account.getAccountName();
        }
        AccountManager2 accountManager2 = new AccountManager2(context);
        tasksCredential = accountManager2.getCredential();
        if (account != null && account.isGmailEnabled()) {
            gmailCredential = accountManager2.getCredential();
        }
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

        if(isGoogleAccount) {
            SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            lastUpdated = settings.getString("LAST_GTASKS_UPDATED", null);
        }
    }


    // Sleeps until at least one second has passed since the given time.
    private void throttle(long then) {
        try {
            long now = System.currentTimeMillis();
            long elapsed = now - then;
            // Example: with then at 10,000 ms and now at 10,350 ms, elapsed is 350 and the thread
            // sleeps 650 ms; when 1,000 ms or more have passed it returns at once.
            if (elapsed < 1000) {
                long sleepTime = 1000 - elapsed;
                Thread.sleep(sleepTime);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early; the method still returns normally and the caller
            // goes on with its next request.
            e.printStackTrace();
        }
    }


    /**
     * Deletes a local task and the tasks found below it through getChildTasks, keyed by
     * categoryId, the id that insertTask returns. For each task, ReminderScheduler cancels its
     * reminders before its alarm, repeat, contact, file, email, task and location rows are
     * removed, and child subtrees are handled before their parent. sync calls it with level 1 when
     * the server reports a task as deleted.
     */
    private void removeTaskTree(Task2 task, int level) {
        TaskDao taskDao = TaskDao.getInstance(context);

        // Bounds the recursion: above level 20 the method releases the DAO and returns, leaving
        // that task and anything below it in the database.
        if (level > 20){
            taskDao.release();
            return;
        }

        // Children are looked up by the parent's categoryId; an empty result sends the task
        // straight to the single-task deletion in the else branch.
        List<Task2> childTasks = taskDao.getChildTasks(task.getCategoryId());

        if (childTasks.size() > 0) {
            int newLevel = level;

            for (Task2 childTask : childTasks) {
                newLevel++;
                removeTaskTree(childTask, newLevel);

                // Reminders are cancelled before the task's rows are removed, the same order used
                // for the parent and for childless tasks below.
                ReminderScheduler.cancelReminders(context, taskDao, childTask);
                taskDao.deleteTaskAlarms(childTask);
                taskDao.deleteRepeatingTaskDetails(childTask.getCategoryId());
                taskDao.deleteRepeatingTaskCompletes(childTask);
                taskDao.deleteTaskContacts(childTask);
                taskDao.deleteTaskFiles2(childTask);
                taskDao.deleteTaskEmails(childTask.getCategoryId());
                taskDao.deleteTask(childTask.getCategoryId());
                taskDao.deleteTaskLocations(childTask.getCategoryId());
            }

            // With its children handled, the parent task's own rows are removed in the same order.
            ReminderScheduler.cancelReminders(context, taskDao, task);
            taskDao.deleteTaskAlarms(task);
            taskDao.deleteRepeatingTaskDetails(task.getCategoryId());
            taskDao.deleteRepeatingTaskCompletes(task);
            taskDao.deleteTaskContacts(task);
            taskDao.deleteTaskFiles2(task);
            taskDao.deleteTaskEmails(task.getCategoryId());
            taskDao.deleteTask(task.getCategoryId());
            taskDao.deleteTaskLocations(task.getCategoryId());
        }
        else {
            ReminderScheduler.cancelReminders(context, taskDao, task);
            taskDao.deleteTaskAlarms(task);
            taskDao.deleteRepeatingTaskDetails(task.getCategoryId());
            taskDao.deleteRepeatingTaskCompletes(task);
            taskDao.deleteTaskContacts(task);
            taskDao.deleteTaskFiles2(task);
            taskDao.deleteTaskEmails(task.getCategoryId());
            taskDao.deleteTask(task.getCategoryId());
            taskDao.deleteTaskLocations(task.getCategoryId());
        }
    }


    /**
     * Reads one Gmail message's headers and returns a new TaskEmail holding the message id, sender
     * name and address, subject and received time. The caller replaces its own TaskEmail with the
     * result, so fields set on the caller's object beforehand are not carried over. Any
     * IOException from the request, including UserRecoverableAuthIOException, goes up to sync.
     */
    private TaskEmail fetchEmail(String messageId) throws IOException {
        if(gmailService == null) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from the GMAIL_ROOT_URL setting and falls back to
            // Gmail.DEFAULT_ROOT_URL, so the endpoint can be redirected through settings.
            gmailService = new Gmail.Builder(transport, jsonFactory, gmailCredential).setApplicationName("Taskary")
                    .setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL)).build();
        }

        TaskEmail taskEmail = new TaskEmail();
        taskEmail.setMessageId(messageId);

        // The metadata format returns the headers without the body, which is all this method
        // reads; "me" names the mailbox of the authorized user.
        Message message = gmailService.users().messages().get("me", messageId).setFormat("metadata").execute();
        List<MessagePartHeader> headers = message.getPayload().getHeaders();
        for (MessagePartHeader header : headers) {
            String name = header.getName();
            String value = header.getValue();
            if(name.equalsIgnoreCase("from")) {
                // Splits a sender written as an optional quoted display name followed by an
                // address in angle brackets. If '<' sits at index 10, start is 11, fromName is the
                // first 10 characters with double quotes removed (a trailing space is kept) and
                // fromEmail runs from index 11 up to the first '>'. If '<' is at index 0, start is
                // 1, so no name is taken and fromName stays empty.
                if(value.indexOf("<") > -1) {
                    int index = value.indexOf("<");
                    int start = index + 1;
                    int end = value.indexOf(">");
                    String fromName = "";
                    if(start > 1) {
                        fromName = value.substring(0, index);
                        fromName = fromName.replace("\"", "");
                    }
                    String fromEmail = value.substring(start, end);
                    taskEmail.setFromName(fromName);
                    taskEmail.setFromEmail(fromEmail);
                }
                else {
                    // Without angle brackets the whole header value is taken as the address and no
                    // name is set.
                    taskEmail.setFromEmail(value);
                }
            }
            else if(name.equalsIgnoreCase("date")) {
                // d starts as the current time, so a Date header that fails to parse records the
                // fetch time as the received time instead of leaving it unset.
                Date d = new Date();
                try {
                    d = dateFormat.parse(value);
                }
                catch (ParseException ex) {}
                taskEmail.setReceivedOn(d.getTime());
            }
            else if(name.equalsIgnoreCase("subject")) {
                taskEmail.setSubject(value);
            }
        }
        return taskEmail;
    }


    /**
     * Returns the text after the last '/' of the link, which sync uses as the Gmail message id. A
     * link ending in /abc gives abc; String.split drops trailing empty strings, so a link ending
     * in /abc/ also gives abc. An unparsable link throws MalformedURLException, which sync catches
     * and then stores no email for that task.
     */
    private String extractMessageId(String url) throws MalformedURLException {
        URL uri = new URL(url);
        String[] pathParts = uri.toString().split("/");
        return pathParts[pathParts.length - 1];
    }


    /**
     * Builds the next push level: each task's categoryId is passed to getDirtyTasksForAccount and
     * the results are joined. sync calls this after pushing a batch, so a level is uploaded only
     * after the level above it, and its loop ends when this returns an empty list.
     */
    private List loadChildTasks(List tasks) {
        List childTasks = new ArrayList();
        TaskDao taskDao = TaskDao.getInstance(context);

        for(Iterator it = tasks.iterator(); it.hasNext();) {
            Task2 task = (Task2) it.next();
            childTasks.addAll(taskDao.getDirtyTasksForAccount(task.getCategoryId()));
        }
        taskDao.release();

        return childTasks;
    }


    /**
     * Returns the dirty tasks of one local list; they form the first level of the push loop in
     * sync before loadChildTasks descends.
     */
    private List loadTasksForList(int listId) {
        TaskDao taskDao = TaskDao.getInstance(context);
        List tasks = taskDao.getDirtyTasksForList(listId);

        return tasks;
    }


    /**
     * Logs the exception and returns false only for HTTP 401 or 403; every other exception,
     * including non-HTTP IOExceptions such as a lost connection, returns true. Some callers in
     * sync return SYNCED_FAILED on false, others only log and carry on with the next item.
     */
    private boolean shouldRetry(Exception ex) {
        ex.printStackTrace();

        boolean shouldRetry = true;

        if(ex instanceof HttpResponseException) {
            HttpResponseException httpEx = (HttpResponseException) ex;
            int code = httpEx.getStatusCode();
            if(code == 401 || code == 403) {
                Log.e("TASKARY", "Status Code: " + code + " - " + ex.getMessage());
                shouldRetry = false;
            }
        }

        return shouldRetry;
    }


    /**
     * Replaces the task's active reminder with one derived from its reminderTime, which sync fills
     * with the due date, and schedules the alarm. Needs a stored task, meaning categoryId above
     * zero. Any existing reminder is deleted first; when reminderTime is zero, or a non-repeating
     * due time has already passed with no earlier reminder, no new one is created. reminderMinutes
     * arrives already negative, so adding it moves the alarm earlier.
     */
    private void scheduleReminder(TaskDao taskDao, Task2 task, int reminderHour, int reminderMinute, int reminderMinutes) {
        if(task.getCategoryId() > 0) {
            Alarm curReminder = taskDao.getActiveReminder(task, false);
            long curTimestamp = 0;
            if(curReminder != null) {
                curTimestamp = curReminder.getTimestampMillis();
                // The reminder row id travels in the Alarm hour field here: deleteReminder is
                // given getHour(), and each new Alarm below receives the id from insertReminder
                // through setHour.
                taskDao.deleteReminder(curReminder.getHour());
            }

            if(task.getReminderTime() > 0) {
                // An earlier reminder keeps its time of day. Example: an old reminder at 09:30 on
                // a non-repeating task now due on a later day gives 09:30 on that day with seconds
                // and milliseconds zeroed; a repeating task keeps the old reminder's own date
                // instead of the due date.
                if(curTimestamp > 0) {
                    Calendar reminderCal = Calendar.getInstance();
                    reminderCal.setTimeInMillis(curTimestamp);

                    Calendar taskCal = Calendar.getInstance();

                    if(task.getRepeatType() > 0) {
                        taskCal.setTimeInMillis(curTimestamp);
                    }
                    else {
                        taskCal.setTimeInMillis(task.getReminderTime());
                    }
                    taskCal.set(Calendar.HOUR_OF_DAY, reminderCal.get(Calendar.HOUR_OF_DAY));
                    taskCal.set(Calendar.MINUTE, reminderCal.get(Calendar.MINUTE));
                    taskCal.set(Calendar.SECOND, 0);
                    taskCal.set(Calendar.MILLISECOND, 0);

                    int reminderId = taskDao.insertReminder(task, taskCal.getTimeInMillis(), false, false);
                    Alarm reminder = new Alarm();
                    reminder.setHour(reminderId);
                    reminder.setTimestampMillis(taskCal.getTimeInMillis());
                    ReminderScheduler.scheduleAlarm(context, task, reminder);
                }
                else if(task.getReminderTime() > System.currentTimeMillis()) {
                    Calendar taskCal = Calendar.getInstance();
                    taskCal.setTimeInMillis(task.getReminderTime());

                    int hour = taskCal.get(Calendar.HOUR_OF_DAY);
                    int minute = taskCal.get(Calendar.MINUTE);

                    if(hour <= 0 && minute <= 0) {
                        taskCal.set(Calendar.HOUR_OF_DAY, reminderHour);
                        taskCal.set(Calendar.MINUTE, reminderMinute);
                    }
                    else {
                        taskCal.set(Calendar.HOUR_OF_DAY, hour);
                        taskCal.set(Calendar.MINUTE, minute);
                        taskCal.add(Calendar.MINUTE, reminderMinutes);
                    }
                    int reminderId = taskDao.insertReminder(task, taskCal.getTimeInMillis(), false, false);

                    Alarm reminder = new Alarm();
                    reminder.setHour(reminderId);
                    reminder.setTimestampMillis(taskCal.getTimeInMillis());
                    ReminderScheduler.scheduleAlarm(context, task, reminder);
                }
                else {
                    // A past due time is used only for repeating tasks: RepeatCalculator gives the
                    // last occurrence and the next trigger after it, and that trigger takes the
                    // same midnight-or-offset rule as above.
                    if(task.getRepeatType() > 0) {
                        RepeatingTask rt = taskDao.getRepeatingDetails(task.getCategoryId());
                        long lastOccurrence = RepeatCalculator.getLastOccurrence(context, task, rt);
                        long nextTime = RepeatCalculator.getNextTriggerTime(context, task, rt, lastOccurrence);

                        Calendar taskCal = Calendar.getInstance();
                        taskCal.setTimeInMillis(nextTime);

                        int hour = taskCal.get(Calendar.HOUR_OF_DAY);
                        int minute = taskCal.get(Calendar.MINUTE);

                        if (hour <= 0 && minute <= 0) {
                            taskCal.set(Calendar.HOUR_OF_DAY, reminderHour);
                            taskCal.set(Calendar.MINUTE, reminderMinute);
                        }
                        else {
                            taskCal.set(Calendar.HOUR_OF_DAY, hour);
                            taskCal.set(Calendar.MINUTE, minute);
                            taskCal.add(Calendar.MINUTE, reminderMinutes);
                        }

                        int reminderId = taskDao.insertReminder(task, taskCal.getTimeInMillis(), false, false);
                        Alarm reminder = new Alarm();
                        reminder.setHour(reminderId);
                        reminder.setTimestampMillis(taskCal.getTimeInMillis());
                        ReminderScheduler.scheduleAlarm(context, task, reminder);
                    }
                }
            }
        }
    }



    /**
     * Creates local copies of selected remote lists for the account in CURRENT_ACCOUNT_ID, without
     * pushing or pulling tasks. Unknown remote lists titled with the localized default list name
     * are added first; only when none was added are unknown lists accepted by
     * TaskUtils.isSpecialListName added, and then the first remote list if it still has no local
     * copy. New lists are sync-enabled and marked dirty with the remote id and etag.
     */
    public SyncResult syncLists() throws UserRecoverableAuthIOException {
        if(tasksCredential == null) {
            return SyncResult.SYNCED_FAILED;
        }

        GoogleTasksClient googleTasks = new GoogleTasksClient(context, tasksCredential);
        TaskDao taskDao = TaskDao.getInstance(context);

        Resources res = context.getResources();

        SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Local lists are tied to the CURRENT_ACCOUNT_ID setting, -1 when unset, not to the
        // handler's account field.
        int currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

        List<TaskList> remoteListLists = null;

        try {
            remoteListLists = googleTasks.getTaskLists();
        }
        catch (UserRecoverableAuthIOException ex) {
            Log.e("TASKARY", "Recoverable auth Exception getting lists: " + ex.getMessage(), ex);
            taskDao.release();
            // The DAO is released before the auth exception goes back to the caller, which can
            // then resolve it with the user.
            throw ex;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            Log.e("TASKARY", "IO Exception updating tasks/lists from web: " + ex.getMessage(), ex);
            // A 401 or 403 ends with SYNCED_FAILED; any other IOException leaves remoteListLists
            // null, so nothing is created and the method still reports SYNCED_NORMAL.
            if(!shouldRetry(ex)) {
                taskDao.release();
                return SyncResult.SYNCED_FAILED;
            }
        }
        catch (IllegalArgumentException ex) {
            // IllegalArgumentException from the client is reported as a permissions problem rather
            // than a general failure.
            Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
            return SyncResult.SYNCED_PERMISSIONS_FAILURE;
        }

        // Set only when the first pass created a local list; a default list that already had a
        // local copy leaves it false, so the later passes still run.
        boolean foundDefaultList = false;

        if (remoteListLists != null) {
            for (TaskList remoteList : remoteListLists) {
                TaskList2 localList = taskDao.findListByRemoteId(remoteList.getId());

                if (localList == null && remoteList.getTitle().equals(res.getString(R.string.tasks_default_list_name))) {
                    localList = new TaskList2();
                    localList.setTitle(res.getString(R.string.tasks_default_list_name));
                    localList.setSyncEnabled(true);
                    localList.setRemoteId(remoteList.getId());
                    localList.setAccountId(currentAccountId);
                    localList.setEtag(remoteList.getEtag());
                    localList.setDirty(true);
                    localList.setId(taskDao.insertList(localList));

                    foundDefaultList = true;
                }
            }

            if (!foundDefaultList) {
                for (TaskList remoteList : remoteListLists) {
                    TaskList2 localList = taskDao.findListByRemoteId(remoteList.getId());

                    if (localList == null) {
                        boolean isMyTasksList = TaskUtils.isSpecialListName(remoteList.getTitle());
                        if(isMyTasksList) {
                            localList = new TaskList2();
                            localList.setTitle(remoteList.getTitle());
                            localList.setSyncEnabled(true);
                            localList.setRemoteId(remoteList.getId());
                            localList.setAccountId(currentAccountId);
                            localList.setEtag(remoteList.getEtag());
                            localList.setDirty(true);
                            localList.setId(taskDao.insertList(localList));
                        }
                    }
                }
            }

            // Fallback when no default list was created: the first list in the server's order gets
            // a local copy if it lacks one, so the account has at least one local list linked to
            // the server whenever the server returned any list.
            if (!foundDefaultList && remoteListLists.size() >= 1) {
                TaskList remoteList = remoteListLists.get(0);
                TaskList2 localList = taskDao.findListByRemoteId(remoteList.getId());

                if (localList == null) {
                    localList = new TaskList2();
                    localList.setTitle(remoteList.getTitle());
                    localList.setSyncEnabled(true);
                    localList.setRemoteId(remoteList.getId());
                    localList.setAccountId(currentAccountId);
                    localList.setEtag(remoteList.getEtag());
                    localList.setDirty(true);
                    localList.setId(taskDao.insertList(localList));
                }
            }
        }

        return SyncResult.SYNCED_NORMAL;
    }


    /**
     * Runs a full two-way sync for the handler's account in a fixed order: push dirty lists, push
     * dirty tasks level by level, send pending task and list deletions, fetch the lists again,
     * delete local lists missing on the server, pull each list's tasks, link orphaned subtasks,
     * then save the new timestamp. UserRecoverableAuthIOException is rethrown at each request site
     * so the caller can ask the user to authorize again.
     */
    public SyncResult sync() throws UserRecoverableAuthIOException {
        if(tasksCredential == null) {
            return SyncResult.SYNCED_FAILED;
        }

        SharedPreferences settings = TaskUtils.getSettingsPreferences(context);
        int currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
        int reminderMinutes = settings.getInt("DEFAULT_REMINDER_MINUTES", 20);
        // Negated so it can be added to a due time: the default 20 becomes -20 and moves the
        // reminder 20 minutes earlier.
        reminderMinutes = reminderMinutes * -1;
        // REMINDERS_TIME is read as hours and minutes split on the colon; the default 08:00 gives
        // reminderHour 8 and reminderMinute 0, used for tasks due at midnight.
        String[] parts = settings.getString("REMINDERS_TIME", "08:00").split(":");
        int reminderHour = Integer.parseInt(parts[0]);
        int reminderMinute = Integer.parseInt(parts[1]);
        boolean remindersEnabled = settings.getBoolean("REMINDERS", true);
        boolean showCompletes = settings.getBoolean("SHOW_COMPLETES", false);
        // Tasks whose remote parent had no local match during the pull; each keeps the remote
        // parent id through setLocation and is linked after every list has been pulled.
        List<Task2> orphans = new ArrayList<Task2>();
        boolean listsChanged = false;
        boolean listsDeleted = false;
        boolean tasksFetchFailed = false;

        TaskDao taskDao = TaskDao.getInstance(context);

        // accountName is null when the constructor received an id of zero or less.
        if (accountName == null) {
            return SyncResult.SYNCED_FAILED;
        }

        GoogleTasksClient googleTasks = new GoogleTasksClient(context, tasksCredential);

        // Start of the current 15-request window; throttle measures from here and the value is
        // reset after each pause.
        long startSyncTime = System.currentTimeMillis();
        // Counts requests in the current window; each site compares it with 15, calls throttle so
        // the window lasts at least one second, then resets it. Example: 15 requests done 400 ms
        // after the window began cause a 600 ms sleep before the next one.
        int throttledRequestCount = 0;

        List<TaskList> remoteLists = null;

        // This first list fetch serves only to link dirty local lists that have no remote id to
        // remote lists by title. On a non-auth IOException remoteLists stays null and each such
        // local list is inserted on the server as a new list.
        try {
            remoteLists = googleTasks.getTaskLists();
            throttledRequestCount++;
        }
        catch (UserRecoverableAuthIOException ex) {
            Log.e("TASKARY", "Recoverable auth Exception getting list: " + ex.getMessage(), ex);
            throw ex;
        }
        catch(IOException ex) {
            Log.e("TASKARY", "IO Exception updating list: " + ex.getMessage(), ex);
            shouldRetry(ex);
        }
        catch (IllegalArgumentException ex) {
            Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
            return SyncResult.SYNCED_PERMISSIONS_FAILURE;
        }

        // Pushes each dirty local list of the account: one with no remote id is linked or created
        // remotely, one with a remote id has its title sent through updateTaskList and takes the
        // returned etag.
        List<TaskList2> localLists = taskDao.getDirtyLists(currentAccountId);
        for(TaskList2 localList : localLists) {
            if(localList.getRemoteId() == null || localList.getRemoteId().equals("")) {
                TaskList list = new TaskList();
                list.setTitle(localList.getTitle());
                try {
                    String remoteId = null;
                    String remoteEtag = null;

                    if(remoteLists != null) {
                        // Every remote list is checked and the last title match wins; with two
                        // remote lists of the same title, the local list takes the second one's id
                        // and etag. A match avoids creating a second remote list with that title.
                        for(TaskList remoteList : remoteLists) {
                            String title = remoteList.getTitle();
                            if(title.equals(localList.getTitle())) {
                                remoteId = remoteList.getId();
                                remoteEtag = remoteList.getEtag();
                            }
                        }
                    }

                    if(remoteId != null) {
                        localList.setRemoteId(remoteId);
                        localList.setEtag(remoteEtag);
                        localList.setDirty(false);
                    }
                    else{
                        TaskList remoteList = googleTasks.insertTaskList(list);
                        localList.setRemoteId(remoteList.getId());
                        localList.setEtag(remoteList.getEtag());
                        localList.setDirty(false);

                        throttledRequestCount++;
                    }
                    // Saved in both the linked and the inserted case with the dirty flag cleared,
                    // so the list no longer counts as dirty.
                    taskDao.updateList(localList);

                    if(throttledRequestCount == 15) {
                        throttle(startSyncTime);
                        throttledRequestCount = 0;
                        startSyncTime = System.currentTimeMillis();
                    }
                }
                catch(UserRecoverableAuthIOException ex) {
                    Log.e("TASKARY", "Recoverable auth Exception adding list: " + localList.getTitle() + ":" + ex.getMessage(), ex);
                    throw ex;
                }
                catch(IOException ex) {
                    Log.e("TASKARY", "IO Exception adding list: " + ex.getMessage(), ex);
                    // After logging, the loop continues with the next list; updateList was not
                    // reached, so the failed list keeps its stored dirty state and no remote id.
                    shouldRetry(ex);
                }
                catch (IllegalArgumentException ex) {
                    Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                    return SyncResult.SYNCED_PERMISSIONS_FAILURE;
                }
            }
            else {
                try {
                    String remoteEtag = googleTasks.updateTaskList(localList.getTitle(), localList.getRemoteId());
                    localList.setDirty(false);
                    localList.setEtag(remoteEtag);
                    taskDao.updateList(localList);

                    throttledRequestCount++;

                    if(throttledRequestCount == 15) {
                        throttle(startSyncTime);
                        throttledRequestCount = 0;
                        startSyncTime = System.currentTimeMillis();
                    }
                }
                catch(UserRecoverableAuthIOException ex) {
                    Log.e("TASKARY", "Recoverable auth Exception updating list: " + localList.getTitle() + ":" + ex.getMessage(), ex);
                    throw ex;
                }
                catch(IOException ex) {
                    Log.e("TASKARY", "IO Exception updating list: " + ex.getMessage(), ex);
                    if(ex instanceof HttpResponseException) {
                        HttpResponseException httpEx = (HttpResponseException) ex;
                        int code = httpEx.getStatusCode();
                    }
                    // As with inserts, the loop continues; the stored list keeps its dirty flag
                    // and old etag because updateList was not reached.
                    shouldRetry(ex);
                }
                catch (IllegalArgumentException ex) {
                    Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                    return SyncResult.SYNCED_PERMISSIONS_FAILURE;
                }
            }
        }

        // Pushes dirty tasks of every local list of the account. Each pass handles one level, then
        // loadChildTasks finds the dirty tasks below it, so a parent gets its remote id before its
        // subtasks look it up as subTaskParentId.
        List<TaskList2> allLists = taskDao.getLists(currentAccountId);

        for(TaskList2 list : allLists) {
            List dirtyTasks = loadTasksForList(list.getId());
            while(dirtyTasks.size() > 0) {
                for (Iterator it = dirtyTasks.iterator(); it.hasNext(); ) {
                    Task2 task = (Task2) it.next();

                    String listId = null;
                    // groupId holds the local list id and the list's remote id is the upload
                    // target; a task with no list, or whose list has no remote id yet, is skipped
                    // in this pass.
                    if (task.getGroupId() > 0) {
                        TaskList2 taskList = taskDao.getListById(task.getGroupId());
                        listId = taskList.getRemoteId();
                    }

                    if (listId != null) {
                        // An empty owner means the task has no remote id yet, so it is inserted;
                        // otherwise the existing remote task is updated.
                        if (task.getOwner() == null || task.getOwner().equals("")) {
                            Task2 parent = null;
                            // progress holds the local id of the parent task, as the pull stores
                            // remoteParent.getCategoryId() there, and that parent is handed to
                            // toGoogleTask along with any stored email row.
                            if (task.getProgress() > 0) {
                                parent = taskDao.getTask(task.getProgress());
                            }

                            TaskEmail taskEmail = taskDao.getTaskEmail(task.getCategoryId());
                            if(taskEmail != null) {
                                task.setEmail(taskEmail);
                            }
                            Task googleTask = TaskUtils.toGoogleTask(task, parent);
                            Task2 subTaskParent = taskDao.getParentTask(task);
                            String subTaskParentId = null;
                            // The task is inserted as a subtask only when its parent already has a
                            // remote id in owner; otherwise it goes in at the top level of the
                            // list.
                            if (subTaskParent != null && (subTaskParent.getOwner() != null && !subTaskParent.getOwner().equals(""))) {
                                subTaskParentId = subTaskParent.getOwner();
                            }

                            try {
                                Task addedTask;

                                if (subTaskParentId != null) {
                                    addedTask = googleTasks.insertSubTask(googleTask, listId, subTaskParentId);
                                }
                                else {
                                    addedTask = googleTasks.insertTask(googleTask, listId);
                                }
                                // The new remote id is kept in owner and the etag in color, and
                                // archived is cleared; a later run sees the non-empty owner and
                                // takes the update branch.
                                task.setOwner(addedTask.getId());
                                task.setArchived(false);
                                task.setColor(addedTask.getEtag());
                                taskDao.updateTask(task);

                                throttledRequestCount++;

                                if(throttledRequestCount == 15) {
                                    throttle(startSyncTime);
                                    throttledRequestCount = 0;
                                    startSyncTime = System.currentTimeMillis();
                                }
                            }
                            catch (UserRecoverableAuthIOException ex) {
                                Log.e("TASKARY", "Recoverable auth Exception adding task: " + task.getTitle() + ":" + ex.getMessage(), ex);
                                throw ex;
                            }
                            catch (IOException ex) {
                                // After logging, the loop moves on; owner is still empty, so a
                                // later attempt takes the insert branch again.
                                Log.e("TASKARY", "IO Exception adding task: " + ex.getMessage(), ex);
                                if (ex instanceof HttpResponseException) {
                                    HttpResponseException httpEx = (HttpResponseException) ex;
                                    int code = httpEx.getStatusCode();
                                }
                                shouldRetry(ex);
                            }
                            catch (IllegalArgumentException ex) {
                                Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                                return SyncResult.SYNCED_PERMISSIONS_FAILURE;
                            }
                        }
                        else {
                            Task2 parent = null;
                            if (task.getProgress() > 0) {
                                parent = taskDao.getTask(task.getProgress());
                            }
                            TaskEmail taskEmail = taskDao.getTaskEmail(task.getCategoryId());
                            if(taskEmail != null) {
                                task.setEmail(taskEmail);
                            }
                            Task googleTask = TaskUtils.toGoogleTask(task, parent);

                            Task2 subTaskParent = taskDao.getParentTask(task);
                            String subTaskParentId = null;
                            if (subTaskParent != null && (subTaskParent.getOwner() != null && !subTaskParent.getOwner().equals(""))) {
                                subTaskParentId = subTaskParent.getOwner();
                            }
                            try {
                                // The update returns the new etag, which is stored in color. For a
                                // subtask, moveTask is then called with the same list as source
                                // and destination.
                                String etag = googleTasks.updateTask(googleTask, listId);
                                if (subTaskParentId != null) {
                                    googleTasks.moveTask(googleTask, listId, listId, null);
                                }
                                task.setArchived(false);
                                task.setColor(etag);
                                taskDao.updateTask(task);

                                throttledRequestCount++;

                                if(throttledRequestCount == 15) {
                                    throttle(startSyncTime);
                                    throttledRequestCount = 0;
                                    startSyncTime = System.currentTimeMillis();
                                }
                            }
                            catch (UserRecoverableAuthIOException ex) {
                                Log.e("TASKARY", "Recoverable auth Exception updating task: " + task.getTitle() + ":" + ex.getMessage(), ex);
                                throw ex;
                            }
                            catch (IOException ex) {
                                Log.e("TASKARY", "IO Exception updating task: " + ex.getMessage(), ex);
                                if (ex instanceof HttpResponseException) {
                                    HttpResponseException httpEx = (HttpResponseException) ex;
                                    int code = httpEx.getStatusCode();
                                }
                                shouldRetry(ex);
                            }
                            catch (IllegalArgumentException ex) {
                                Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                                return SyncResult.SYNCED_PERMISSIONS_FAILURE;
                            }
                        }
                    }
                }

                // Descends one level; the while loop for this list ends when a batch has no dirty
                // children.
                dirtyTasks = loadChildTasks(dirtyTasks);
            }
        }

        // Sends pending task deletions. Each record's author field gives the remote list id and
        // owner the remote task id; the pending operation is removed only after the server accepts
        // the delete, so a failed delete remains pending for a later run.
        List<Task2> deletedTasks = taskDao.getDeletedTasks(currentAccountId);
        for(Task2 deletedTask : deletedTasks) {
            String listId = deletedTask.getAuthor();

            try {
                googleTasks.deleteTask(listId, deletedTask.getOwner());
                taskDao.deletePendingOperation(deletedTask.getCategoryId());

                throttledRequestCount++;

                if(throttledRequestCount == 15) {
                    throttle(startSyncTime);
                    throttledRequestCount = 0;
                    startSyncTime = System.currentTimeMillis();
                }
            }
            catch(UserRecoverableAuthIOException ex) {
                Log.e("TASKARY", "Recoverable auth Exception deleting task: " + ex.getMessage(), ex);
                throw ex;
            }
            catch(IOException ex) {
                Log.e("TASKARY", "IO Exception deleting task: " + ex.getMessage(), ex);
                shouldRetry(ex);
            }
            catch (IllegalArgumentException ex) {
                Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                return SyncResult.SYNCED_PERMISSIONS_FAILURE;
            }
        }

        // Sends pending list deletions the same way, clearing the pending operation by the list's
        // local id.
        List<TaskList2> deletedLists = taskDao.getPendingListDeletions(currentAccountId);
        for(TaskList2 deletedList : deletedLists ) {
            try {
                googleTasks.deleteTaskList(deletedList.getRemoteId());
                taskDao.deletePendingOperation(deletedList.getId());

                throttledRequestCount++;

                if(throttledRequestCount == 15) {
                    throttle(startSyncTime);
                    throttledRequestCount = 0;
                    startSyncTime = System.currentTimeMillis();
                }
            }
            catch(UserRecoverableAuthIOException ex) {
                Log.e("TASKARY", "Recoverable auth Exception deleting list: " + ex.getMessage(), ex);
                throw ex;
            }
            catch(IOException ex) {
                Log.e("TASKARY", "IO Exception deleting list: " + ex.getMessage(), ex);
                if(ex instanceof HttpResponseException) {
                    HttpResponseException httpEx = (HttpResponseException) ex;
                    int code = httpEx.getStatusCode();
                    // 404 means the list no longer exists on the server, so the pending operation
                    // is cleared as if the delete had succeeded.
                    if(code == 404) {
                        taskDao.deletePendingOperation(deletedList.getId());
                    }
                }
                shouldRetry(ex);
            }
            catch (IllegalArgumentException ex) {
                Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                return SyncResult.SYNCED_PERMISSIONS_FAILURE;
            }
        }

        long startUpdateRemoteListsTime = System.currentTimeMillis();

        // Lists are fetched again so that lists inserted above are present and are not taken as
        // removed on the server in the next step.
        remoteLists = null;

        try {
            remoteLists = googleTasks.getTaskLists();

            throttledRequestCount++;

            if(throttledRequestCount == 15) {
                throttle(startSyncTime);
                throttledRequestCount = 0;
                startSyncTime = System.currentTimeMillis();
            }
        }
        catch (UserRecoverableAuthIOException ex) {
            Log.e("TASKARY", "Recoverable auth Exception getting lists: " + ex.getMessage(), ex);
            taskDao.release();
            throw ex;
        }
        catch (IOException ex) {
            ex.printStackTrace();

            Log.e("TASKARY", "IO Exception updating tasks/lists from web: " + ex.getMessage(), ex);

            // Here a 401 or 403 ends the sync with SYNCED_FAILED; other IOExceptions leave
            // remoteLists null, which skips both the list removal and the task pull.
            if(!shouldRetry(ex)) {
                taskDao.release();
                return SyncResult.SYNCED_FAILED;
            }
        }
        catch (IllegalArgumentException ex) {
            Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
            return SyncResult.SYNCED_PERMISSIONS_FAILURE;
        }

        // Deletes local lists that hold a remote id the server no longer returns, along with all
        // their tasks, and sets listsDeleted. Local lists without a remote id are kept. The null
        // check matters: without it a failed fetch would make every linked list look deleted.
        if(remoteLists != null) {
            List<TaskList2> accountLists = taskDao.getAllLists(currentAccountId);
            for (TaskList2 localList : accountLists) {
                if (localList.getRemoteId() != null && !localList.getRemoteId().equals("")) {
                    boolean existsOnServer = false;

                    for (TaskList remoteList : remoteLists) {
                        String remoteListId = remoteList.getId();
                        if (remoteListId.equals(localList.getRemoteId())) {
                            existsOnServer = true;
                        }
                    }

                    if (!existsOnServer) {
                        List<Task2> listTasks = taskDao.getTasksInListOrdered(localList.getId());
                        // Each task gets the same per-task cleanup as removeTaskTree, run over the
                        // list's tasks directly instead of walking children.
                        for(Task2 task : listTasks) {
                            ReminderScheduler.cancelReminders(context, taskDao, task);
                            taskDao.deleteTaskAlarms(task);
                            taskDao.deleteRepeatingTaskDetails(task.getCategoryId());
                            taskDao.deleteRepeatingTaskCompletes(task);
                            taskDao.deleteTaskContacts(task);
                            taskDao.deleteTaskFiles2(task);
                            taskDao.deleteTaskEmails(task.getCategoryId());
                            taskDao.deleteTask(task.getCategoryId());
                            taskDao.deleteTaskLocations(task.getCategoryId());
                        }
                        taskDao.deleteList(localList.getId());
                        if (listsDeleted == false) {
                            listsDeleted = true;
                        }
                    }
                }
            }
        }

        long endUpdateRemoteListsTime = System.currentTimeMillis();
        long updateRemoteListsDuration = endUpdateRemoteListsTime - startUpdateRemoteListsTime;

        TaskUtils.logDebug("GoogleSyncHandler UPDATE REMOTE LISTS DURATION: " + updateRemoteListsDuration + "ms");

        // Pull phase, per remote list: create or update the local list, then fetch its tasks and
        // apply remote deletions, updates and new tasks.
        if (remoteLists != null) {
            for (TaskList remoteList : remoteLists) {
                TaskList2 localList = taskDao.findListByRemoteId(remoteList.getId());

                boolean listNew = false;

                // An unknown remote list becomes a new local list marked dirty, and listsChanged
                // turns the result into SYNCED_UPDATED_LISTS.
                if (localList == null) {
                    localList = new TaskList2();
                    localList.setTitle(remoteList.getTitle());
                    localList.setRemoteId(remoteList.getId());
                    localList.setEtag(remoteList.getEtag());
                    localList.setAccountId(currentAccountId);
                    localList.setDirty(true);
                    localList.setId(taskDao.insertList(localList));

                    listNew = true;

                    if (listsChanged == false) {
                        listsChanged = true;
                    }
                } else {
                    // For a known list only the title is taken from the server; a changed title
                    // also sets listsChanged.
                    String title = localList.getTitle();
                    if (!title.equals(remoteList.getTitle())) {
                        localList.setTitle(remoteList.getTitle());
                        listsChanged = true;
                    }
                    taskDao.updateList(localList);
                }

                if (lastUpdated != null) {
                    TaskLog.debug("Getting tasks with updateMin: " + lastUpdated);
                }

                List<com.google.api.services.tasks.model.Task> remoteTasks = null;

                // A list created locally just above has no tasks yet, so it is fetched without
                // updatedMin.
                if (listNew)
                    lastUpdated = null;

                try {
                    // Passes lastUpdated as the minimum update time; null fetches every task of
                    // the list.
                    remoteTasks = googleTasks.getTasks(remoteList.getId(), lastUpdated, true);
                }
                catch (UserRecoverableAuthIOException ex) {
                    Log.e("TASKARY", "Recoverable auth Exception getting list tasks: " + ex.getMessage(), ex);
                    throw ex;
                }
                catch (IOException ex) {
                    ex.printStackTrace();

                    Log.e("TASKARY", "IO Exception updating tasks/lists from web: " + ex.getMessage(), ex);

                    if (!shouldRetry(ex)) {
                        taskDao.release();
                        return SyncResult.SYNCED_FAILED;
                    }
                    // Keeps the saved timestamp from advancing, so the next sync asks again from
                    // the old timestamp and picks up what this fetch missed.
                    tasksFetchFailed = true;
                }
                catch (IllegalArgumentException ex) {
                    Log.e("TASKARY", "IllegalArgumentException, possible permissions issue", ex);
                    return SyncResult.SYNCED_PERMISSIONS_FAILURE;
                }

                // Counted whether or not the fetch succeeded.
                throttledRequestCount++;

                if(throttledRequestCount == 15) {
                    throttle(startSyncTime);
                    startSyncTime = System.currentTimeMillis();
                    throttledRequestCount = 0;
                }

                if (remoteTasks != null) {
                    Iterator it;
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (!showCompletes) {
                        for (it = remoteTasks.iterator(); it.hasNext(); ) {
                            com.google.api.services.tasks.model.Task tempTask = (com.google.api.services.tasks.model.Task) it.next();

                            // Remote tasks flagged deleted remove the matching local task and its
                            // subtasks. A repeating task is removed only when
                            // getRepeatingCompletes has no rows for it; otherwise it stays.
                            if (tempTask.getDeleted() != null && tempTask.getDeleted() == true) {
                                Task2 task = taskDao.getTaskByRemoteId(tempTask.getId());
                                if (task != null) {
                                    if (task.getRepeatType() > 0) {
                                        List completes = taskDao.getRepeatingCompletes(task);
                                        if (completes.size() == 0) {
                                            removeTaskTree(task, 1);
                                        }
                                    }
                                    else {
                                        removeTaskTree(task, 1);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        for (it = remoteTasks.iterator(); it.hasNext(); ) {
                            com.google.api.services.tasks.model.Task tempTask = (com.google.api.services.tasks.model.Task) it.next();

                            if (tempTask.getDeleted() != null && tempTask.getDeleted() == true) {
                                Task2 task = taskDao.getTaskByRemoteId(tempTask.getId());
                                if (task != null) {
                                    if (task.getRepeatType() > 0) {
                                        List completes = taskDao.getRepeatingCompletes(task);
                                        if (completes.size() == 0) {
                                            removeTaskTree(task, 1);
                                        }
                                    }
                                    else {
                                        removeTaskTree(task, 1);
                                    }
                                }
                            }
                        }
                    }

                    TaskUtils.logDebug("Got " + remoteTasks.size() + " tasks from google tasks for list: " + remoteList.getTitle());

                    // Applies each task not flagged deleted: a known local task is updated, an
                    // unknown one is inserted.
                    for (it = remoteTasks.iterator(); it.hasNext(); ) {
                        com.google.api.services.tasks.model.Task tempTask = (com.google.api.services.tasks.model.Task) it.next();
                        String taskRemoteId = tempTask.getId();

                        Task2 task = taskDao.getTaskByRemoteId(taskRemoteId);

                        if (tempTask.getDeleted() == null || !tempTask.getDeleted()) {
                            if (task != null) {
                                TaskUtils.logDebug("Google Tasks Updated Task: " + task.getTitle());

                                // Archived local tasks are left untouched by the pull.
                                if (!task.isArchived()) {
                                    String emailId = "";
                                    // A link of type email, compared ignoring case, gives the
                                    // message URL; with several such links the last one wins.
                                    List<Task.Links> links = tempTask.getLinks();
                                    if(links != null) {
                                        for(Task.Links link : links) {
                                            if(link.getType().equalsIgnoreCase("email")) {
                                                emailId = link.getLink();
                                            }
                                        }
                                    }

                                    task.setTitle(tempTask.getTitle());

                                    // A task moved to another list on the server follows it
                                    // locally, and setSubTasksListId updates its subtasks for the
                                    // new list.
                                    if (task.getGroupId() != localList.getId()) {
                                        task.setGroupId(localList.getId());
                                        TaskUtils.setSubTasksListId(task, taskDao);
                                    }
                                    if(emailId != null && !emailId.equals("")) {
                                        try {
                                            String messageId = extractMessageId(emailId);
                                            // Email rows are stored only when the handler has an
                                            // account. Without Gmail access the row holds just the
                                            // message id; with it, fetchEmail replaces the object
                                            // with sender, subject and received time.
                                            if(account != null && messageId != null) {
                                                TaskEmail taskEmail = taskDao.getTaskEmail(task.getCategoryId());
                                                if(taskEmail == null) {
                                                    taskEmail = new TaskEmail();
                                                }
                                                taskEmail.setMessageId(messageId);
                                                if(account.isGmailEnabled()) {
                                                    try {
                                                        taskEmail = fetchEmail(messageId);
                                                    }
                                                    catch (UserRecoverableAuthIOException ex) {
                                                        Log.e("TASKARY", "Recoverable auth Exception getting list tasks: " + ex.getMessage(), ex);
                                                        throw ex;
                                                    }
                                                    catch (IOException ex) {
                                                        ex.printStackTrace();

                                                        Log.e("TASKARY", "IO Exception updating tasks/lists from web: " + ex.getMessage(), ex);

                                                        // On a retryable error the object built above,
                                                        // holding only the message id, is still stored
                                                        // below.
                                                        if (!shouldRetry(ex)) {
                                                            taskDao.release();
                                                            return SyncResult.SYNCED_FAILED;
                                                        }
                                                    }
                                                }
                                                // Any rows already stored for the task are
                                                // removed before the new one is inserted.
                                                if(taskDao.getTaskEmail(task.getCategoryId()) != null) {
                                                    taskDao.deleteTaskEmails(task.getCategoryId());
                                                }
                                                // The row is tied to the task by categoryId before
                                                // insertion.
                                                taskEmail.setTaskId(task.getCategoryId());
                                                taskDao.insertTaskEmail(taskEmail);
                                            }
                                        }
                                        catch (MalformedURLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The remote notes text is stored through setRemoteId.
                                    task.setRemoteId(tempTask.getNotes());
                                    // A status of completed maps to starred. When a task becomes
                                    // completed here its notification, whose id is the task's
                                    // categoryId, is cancelled; an already starred task is not
                                    // cancelled again.
                                    if (tempTask.getStatus() != null && tempTask.getStatus().equals("completed")) {
                                        if (!task.isStarred()) {
                                            nm.cancel(task.getCategoryId());
                                        }
                                        task.setStarred(true);
                                    } else {
                                        task.setStarred(false);
                                    }

                                    // A remote parent found locally sets progress to its local id.
                                    // When the parent is not local yet, its remote id is kept
                                    // through setLocation and the task joins orphans for the pass
                                    // after all lists. With no remote parent, a task that had one
                                    // moves to the top level.
                                    if (tempTask.getParent() != null) {
                                        Task2 remoteParent = taskDao.getTaskByRemoteId(tempTask.getParent());
                                        if (remoteParent != null) {
                                            task.setProgress(remoteParent.getCategoryId());
                                        }
                                        else {
                                            task.setLocation(tempTask.getParent());
                                            orphans.add(task);
                                        }
                                    }
                                    else if (task.getProgress() > 0) {
                                        task.setProgress(0);
                                    }
                                    // The raw position string is kept in dueDateText and, parsed
                                    // as a long, in createdAt, the sort key within a list and
                                    // parent; 00000000000000000005 parses to 5. A non-numeric
                                    // value places the task after getLastPosition for the same
                                    // list and parent; a null or empty value keeps the old
                                    // createdAt.
                                    task.setDueDateText(tempTask.getPosition());

                                    if(tempTask.getPosition() != null && !tempTask.getPosition().equals("")) {
                                        try {
                                            task.setCreatedAt(Long.parseLong(tempTask.getPosition()));
                                        } catch(NumberFormatException ex) {
                                            TaskUtils.logException("Error parsing sort position", ex);
                                            long pos = taskDao.getLastPosition(task.getGroupId(), task.getProgress());
                                            task.setCreatedAt(pos+1);
                                        }
                                    }
                                    // When isTaskStateDifferent reports true for this list,
                                    // parent, position and task id, shiftSortPositions moves tasks
                                    // down from that position.
                                    boolean positionInUse = taskDao.isTaskStateDifferent(task.getGroupId(), task.getProgress(), task.getCreatedAt(), task.getCategoryId());
                                    if (positionInUse) {
                                        TaskUtils.logError("Sort position in use, moving tasks down from: " + task.getCreatedAt());
                                        taskDao.shiftSortPositions(task.getGroupId(), task.getProgress(), task.getCreatedAt());
                                    }

                                    // The due value's year, month and day are read in UTC and
                                    // copied into a local Calendar. Example: a due value at
                                    // midnight UTC is the previous evening in a UTC-5 zone;
                                    // reading the fields in UTC keeps the day the server sent.
                                    DateTime gTaskDate = tempTask.getDue() != null ? DateTime.parseRfc3339(tempTask.getDue()) : null;
                                    long oldDate = task.getReminderTime();
                                    Calendar oldCal = Calendar.getInstance();
                                    oldCal.setTimeInMillis(oldDate);

                                    boolean dateChanged = false;
                                    if (gTaskDate != null) {
                                        long newDate = gTaskDate.getValue();

                                        long existingTime = task.getReminderTime();
                                        Calendar newCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        Calendar taskCal = Calendar.getInstance();
                                        newCal.setTimeInMillis(newDate);
                                        taskCal.set(Calendar.YEAR, newCal.get(Calendar.YEAR));
                                        taskCal.set(Calendar.MONTH, newCal.get(Calendar.MONTH));
                                        taskCal.set(Calendar.DATE, newCal.get(Calendar.DATE));

                                        Calendar existingTimeCal = Calendar.getInstance();
                                        // An existing reminderTime keeps its hour and minute on
                                        // the new day; otherwise the time is local midnight, which
                                        // scheduleReminder treats as a cue to use REMINDERS_TIME.
                                        if(existingTime > 0) {
                                            existingTimeCal.setTimeInMillis(existingTime);
                                            taskCal.set(Calendar.HOUR_OF_DAY, existingTimeCal.get(Calendar.HOUR_OF_DAY));
                                            taskCal.set(Calendar.MINUTE, existingTimeCal.get(Calendar.MINUTE));
                                        }
                                        else {
                                            taskCal.set(Calendar.HOUR_OF_DAY, 0);
                                            taskCal.set(Calendar.MINUTE, 0);
                                        }

                                        task.setReminderTime(taskCal.getTimeInMillis());
                                        // dateChanged compares local year, month and day with the
                                        // old value. A task with no earlier due date, reminderTime
                                        // 0, compares against the epoch day, so its first due date
                                        // counts as changed.
                                        if ((oldCal.get(Calendar.MONTH) != taskCal.get(Calendar.MONTH)) || (oldCal.get(Calendar.DATE) != taskCal.get(Calendar.DATE)) || (oldCal.get(Calendar.YEAR) != taskCal.get(Calendar.YEAR))) {
                                            dateChanged = true;
                                        }
                                    }
                                    else {
                                        // No due date on the server clears the local one.
                                        if(task.getReminderTime() > 0) {
                                            task.setReminderTime(0);
                                        }
                                    }

                                    task.setArchived(false);
                                    taskDao.updateTask(task);

                                    // Reminders are set only for dated, not completed tasks while
                                    // reminders are enabled. An existing reminder is rebuilt only
                                    // when the day changed. Without one, a reminder is made only
                                    // for a due date at or after the start of tomorrow, so a task
                                    // due today gets none here.
                                    if (gTaskDate != null && (remindersEnabled && !task.isStarred())) {
                                        Alarm curReminder = taskDao.getActiveReminder(task, false);

                                        if (curReminder != null) {
                                            if(dateChanged) {
                                                scheduleReminder(taskDao, task, reminderHour, reminderMinute, reminderMinutes);
                                            }
                                        }
                                        else {
                                            Calendar tomorrowStart = Calendar.getInstance();
                                            tomorrowStart.setTimeInMillis(TaskUtils.getStartOfTomorrowMillis());

                                            if(task.getReminderTime() >= tomorrowStart.getTimeInMillis()) {
                                                scheduleReminder(taskDao, task, reminderHour, reminderMinute, reminderMinutes);
                                            }
                                        }
                                    }

                                    // For a repeating task whose due day moved, its completion
                                    // records are cleared and RepeatingTaskService is queued with
                                    // the task id and TYPE 0.
                                    if (task.getRepeatType() > 0) {
                                        boolean sameDay = TaskUtils.isSameDay(oldDate, task.getReminderTime());
                                        if(!sameDay) {
                                            taskDao.deleteRepeatingTaskCompletes(task);
                                            Intent intent = new Intent(context, RepeatingTaskService.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("TASK_ID", task.getCategoryId());
                                            intent.putExtra("TYPE", 0);
                                            RepeatingTaskService.enqueue(context, intent);
                                        }
                                    }
                                }
                            } else {
                                // New remote task. Tasks with a null or empty title are skipped
                                // and never stored.
                                task = new Task2();

                                TaskUtils.logDebug("Google Tasks New Task: " + tempTask.getTitle() + ", Remote Id: " + tempTask.getId());

                                String emailId = "";
                                List<Task.Links> links = tempTask.getLinks();
                                if(links != null) {
                                    for(Task.Links link : links) {
                                        if(link.getType().equalsIgnoreCase("email")) {
                                            emailId = link.getLink();
                                        }
                                    }
                                }

                                if (tempTask.getTitle() != null && !tempTask.getTitle().equals("")) {
                                    task.setTitle(tempTask.getTitle());
                                    task.setGroupId(localList.getId());
                                    TaskEmail taskEmail = null;

                                    if(emailId != null && !emailId.equals("")) {
                                        try {
                                            // The TaskEmail is built now but inserted only after
                                            // insertTask has produced the id it links to.
                                            String messageId = extractMessageId(emailId);
                                            if(account != null && messageId != null) {
                                                taskEmail = new TaskEmail();
                                                taskEmail.setMessageId(messageId);
                                                if(account.isGmailEnabled()) {
                                                    try {
                                                        taskEmail = fetchEmail(messageId);
                                                    }
                                                    catch (UserRecoverableAuthIOException ex) {
                                                        Log.e("TASKARY", "Recoverable auth Exception getting list tasks: " + ex.getMessage(), ex);
                                                        throw ex;
                                                    }
                                                    catch (IOException ex) {
                                                        ex.printStackTrace();

                                                        Log.e("TASKARY", "IO Exception updating tasks/lists from web: " + ex.getMessage(), ex);

                                                        if (!shouldRetry(ex)) {
                                                            taskDao.release();
                                                            return SyncResult.SYNCED_FAILED;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (MalformedURLException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    task.setRemoteId(tempTask.getNotes());

                                    if (tempTask.getStatus() != null && tempTask.getStatus().equals("completed")) {
                                        task.setStarred(true);
                                    } else {
                                        task.setStarred(false);
                                    }

                                    if (tempTask.getParent() != null) {
                                        Task2 parent = taskDao.getTaskByRemoteId(tempTask.getParent());

                                        if (parent != null) {
                                            task.setProgress(parent.getCategoryId());
                                        } else {
                                            task.setLocation(tempTask.getParent());
                                            orphans.add(task);
                                        }
                                    }
                                    // Same position handling as the update branch; a null or empty
                                    // position leaves createdAt unset.
                                    task.setDueDateText(tempTask.getPosition());

                                    if(tempTask.getPosition() != null && !tempTask.getPosition().equals("")) {
                                        try {
                                            task.setCreatedAt(Long.parseLong(tempTask.getPosition()));
                                        } catch(NumberFormatException ex) {
                                            TaskUtils.logException("Error parsing sort position", ex);
                                            long pos = taskDao.getLastPosition(task.getGroupId(), task.getProgress());
                                            task.setCreatedAt(pos+1);
                                        }
                                    }
                                    // Here the check is whether getTaskBySortPosition finds a task
                                    // at that spot; if so, shiftSortPositions moves tasks down
                                    // from it.
                                    Task2 existingTask = taskDao.getTaskBySortPosition(task.getGroupId(), task.getProgress(), task.getCreatedAt());
                                    if (existingTask != null) {
                                        TaskUtils.logError("Sort position in use, moving tasks down from: " + task.getCreatedAt());
                                        taskDao.shiftSortPositions(task.getGroupId(), task.getProgress(), task.getCreatedAt());
                                    }

                                    DateTime gTaskDate = tempTask.getDue() != null ? DateTime.parseRfc3339(tempTask.getDue()) : null;

                                    // Only the UTC day is taken and the time set to local
                                    // midnight, so scheduleReminder reminds a future due day at
                                    // REMINDERS_TIME.
                                    if (gTaskDate != null) {
                                        long newDate = gTaskDate.getValue();

                                        Calendar newCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        Calendar taskCal = Calendar.getInstance();
                                        newCal.setTimeInMillis(newDate);
                                        taskCal.set(Calendar.YEAR, newCal.get(Calendar.YEAR));
                                        taskCal.set(Calendar.MONTH, newCal.get(Calendar.MONTH));
                                        taskCal.set(Calendar.DATE, newCal.get(Calendar.DATE));
                                        taskCal.set(Calendar.HOUR_OF_DAY, 0);
                                        taskCal.set(Calendar.MINUTE, 0);

                                        task.setReminderTime(taskCal.getTimeInMillis());
                                    }

                                    // owner takes the remote id and color the etag, matching what
                                    // the push stores for tasks it inserts.
                                    task.setOwner(tempTask.getId());
                                    task.setColor(tempTask.getEtag());

                                    task.setArchived(false);
                                    // insertTask returns the local id; it is copied into
                                    // categoryId because scheduleReminder and the email row both
                                    // need it.
                                    int taskId = taskDao.insertTask(task);
                                    task.setCategoryId(taskId);

                                    // Unlike the update branch, every dated, not completed new
                                    // task gets a scheduleReminder call, whatever its due day.
                                    if (gTaskDate != null && (remindersEnabled && !task.isStarred())) {
                                        scheduleReminder(taskDao, task, reminderHour, reminderMinute, reminderMinutes);
                                    }
                                    if(taskEmail != null) {
                                        taskEmail.setTaskId(taskId);
                                        taskDao.insertTaskEmail(taskEmail);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Links orphans once every list has been pulled, so a parent that arrived later in the
        // same run is found. An orphan whose parent is still unknown is left unchanged.
        for(Task2 orphan : orphans) {
            Task2 parent = taskDao.getTaskByRemoteId(orphan.getLocation());
            if(parent != null) {
                orphan.setProgress(parent.getCategoryId());
                taskDao.updateTask(orphan);
            }
        }

        // The timestamp advances only when no task fetch failed. It is set five minutes before now
        // and written as ISO time with offset, for example 09:55:00.000+02:00 for a sync at 10:00
        // in that zone, so changes made just before or during the sync fall inside the next fetch
        // window.
        if (!tasksFetchFailed) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -5);
            lastUpdated = dateFormat.format(cal.getTime());
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putString("LAST_GTASKS_UPDATED", lastUpdated);
            // commit writes the setting synchronously, before the notification is refreshed.
            prefEditor.commit();
        }

        // Refreshes the today notification after local tasks may have changed.
        TaskNotifications.showTodayNotification(context);

        // Lists added, renamed or removed during the pull report SYNCED_UPDATED_LISTS; otherwise
        // the run reports SYNCED_NORMAL.
        if(listsChanged || listsDeleted) {
            return SyncResult.SYNCED_UPDATED_LISTS;
        }
        else {
            return SyncResult.SYNCED_NORMAL;
        }
    }
}
