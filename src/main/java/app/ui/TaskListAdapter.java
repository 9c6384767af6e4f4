/*
 * Supplies the shared row logic for task list adapters: subclasses bind rows through the helper
 * methods here, which read a Task2 and fill in checkboxes, dates, contacts, attachments and
 * subtask toggles. Checking off, deleting or moving a task is staged rather than written at once.
 * The row leaves the tasks list and the task goes into one of three position-keyed maps. A reused
 * snackbar then either commits that map through TaskDao and the sync services when it is
 * dismissed, or reinserts the rows when its undo action runs. The bind helpers write checkedStates
 * at the row's index, so that list needs an entry for each bound position.
 */
package app.ui;

import app.tasks.db.Account2;
import app.tasks.db.Alarm;
import app.tasks.db.TaskContact;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;

import app.listeners.AttachSource;
import app.listeners.ListActionCallbacks;
import app.listeners.ListDataSource;
import app.listeners.ListOptions;
import app.listeners.SyncListener;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import calendar.CalendarEvents;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;

import app.tasks.ui2.NewTaskFragment;
import app.fragments.detail.MessageDetailFragment;

import app.drawables.RepeatProgressDrawable;
import app.drawables.StartProgressDrawable;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * tasks, activity, inflater and adapterCallback are read here but never assigned in this class, so
 * a subclass must set them before any bind, staging or snackbar method runs. The activity's view
 * tree must contain main_content for the snackbars to appear.
 */
public abstract class TaskListAdapter extends SelectableAdapter {

    protected final Context context;
    protected ListDataSource delegateSource;
    protected SyncListener dataSource;
    protected ListActionCallbacks adapterCallback;
    protected LayoutInflater inflater;
    protected AppCompatActivity activity;
    protected ExecutorService executor;
    protected Handler handler;
    protected boolean isTablet;
    /**
     * Rows currently shown, in display order. Staging removes entries from this list, and undo
     * reinserts them at their staged keys.
     */
    protected List<Task2> tasks;
    protected List selectedItems;
    /**
     * In selection mode, checking a row writes the completion at once instead of staging it, and
     * expanding a parent also shows its starred children.
     */
    protected boolean selectionMode;
    protected boolean hasMore;
    /**
     * Read only after staged completions commit: when it is set and every task is complete,
     * checkSyncPrompt runs.
     */
    protected boolean syncPending;
    /**
     * Each commit and each undo clears this flag. An undo that finds it set broadcasts widget
     * refreshes first.
     */
    protected boolean refreshPending;
    /**
     * When set, repeating completions use the task's reminder day instead of searching for the
     * next instance, and the sync prompt after completion is skipped.
     */
    protected boolean fixedStartTime;
    /**
     * Each of the three maps holds the tasks staged for one snackbar, keyed by list position at
     * staging time. After a commit or an undo, each map is replaced with a fresh one rather than
     * cleared.
     */
    protected ConcurrentMap<Integer, Task2> deletedTasks = new ConcurrentHashMap<>();
    protected ConcurrentMap<Integer, Task2> completedTasks = new ConcurrentHashMap<>();
    protected ConcurrentMap<Integer, Task2> removedTasks = new ConcurrentHashMap<>();
    /**
     * Each snackbar is built on first use and then reused. Later stagings only update its text and
     * show it again, so its dismiss callback commits everything staged since the last commit or
     * undo.
     */
    protected Snackbar deleteSnackbar;
    protected Snackbar completedSnackbar;
    protected Snackbar removedSnackbar;
    // Target list of each staged move, keyed by task id.
    private final ConcurrentMap<Integer, TaskList2> removedTargets = new ConcurrentHashMap<>();
    protected boolean subtasksCollapsed;
    /**
     * Passed to TaskUtils.deleteTask when staged deletions commit.
     */
    protected boolean showDetails;
    /**
     * Checkbox state per row index, written with set() by the bind methods. Expanding and
     * collapsing subtasks add and remove entries at the same indices as the rows.
     */
    protected ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * Square image slots of 50 dp. imageParams adds a 5-pixel margin on each side; noMarginParams
     * has none.
     */
    protected LinearLayout.LayoutParams imageParams;
    protected LinearLayout.LayoutParams noMarginParams;
    protected AttachSource delegateHelper;
    protected DisplayImageOptions imageOptions;
    protected DisplayImageOptions contactOptions;
    protected WindowManager windowManager;
    /**
     * Read once in the constructor, so a permission granted later is not seen by this instance.
     */
    protected boolean hasContactPermission;
    protected ListOptions selector;
    protected int pendingCount;
    /**
     * Special values checked here: -14 and -15 use the reminder day for repeating tasks; -52 does
     * so only when completing; -15 also controls the sync prompt and the due-day text; negative
     * values other than -50 make commitChanges move tasks at once.
     */
    protected int viewMode;
    /**
     * A positive value turns on the first-task lookup and sync when tasks are moved, and sets
     * saveActive when deletions commit.
     */
    protected int displayMode;
    /**
     * The theme's colorAccent, used to tint the flag button.
     */
    protected int accentColor;
    protected boolean flagged;

    public TaskListAdapter(Context context, WindowManager windowManager) {
        // The single worker thread runs flag toggles off the main thread. The main-looper handler
        // posts their UI updates back to the main thread.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.windowManager = windowManager;
        float px;
        // Converts 50 dp to pixels; for example, 100 px at density 2.0. Both layout param sets use
        // this value as width and height.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        int w = (int) px;
        imageParams = new LinearLayout.LayoutParams(w, w);
        noMarginParams = new LinearLayout.LayoutParams(w, w);
        noMarginParams.setMargins(0, 0, 0, 0);
        // These margins are raw pixels, not dp.
        imageParams.setMargins(5, 5, 5, 5);
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).build();
        // Contact avatars use the same caching as other images, plus RoundedBitmapDisplayer with a
        // corner radius equal to the full slot size.
        contactOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(w)).build();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            hasContactPermission = true;
        }
        final TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, data holds the final colour value rather than a reference
        // to it.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
    }

    /**
     * Returns false if any top-level row (sequence 0) is still open, and true otherwise, including
     * for an empty list. A repeating row counts as open only when its RecurrenceRule for today
     * exists and is disabled; a missing rule counts as done. A non-repeating row counts as open
     * unless it is starred. Rows with a nonzero sequence are ignored.
     */
    protected boolean allTasksComplete() {
        List<Task2> tasks = this.tasks;
        TaskDao taskDao = TaskDao.getInstance(context);
        boolean allComplete = true;
        Calendar calendar = Calendar.getInstance();
        for (Task2 t : tasks) {
            if (t.getSequence() == 0) {
                if (t.getRepeatType() > 0) {
                    // The rule is looked up by today's year and day of year, not by the row's
                    // reminder day.
                    RecurrenceRule rule = taskDao.getRepeatingTaskComplete(t.getCategoryId(), calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
                    if (rule != null && !rule.isEnabled()) {
                        allComplete = false;
                    }
                } else {
                    if (!t.isStarred()) {
                        allComplete = false;
                    }
                }
            }
        }
        return allComplete;
    }

    /**
     * Stages a task for a snackbar's undo. Keys are list positions at staging time. When a key is
     * taken, it probes upward to the first free one so an earlier staged task is not overwritten.
     * Completing row 2 twice in a row stores keys 2 and 3.
     */
    protected static void stage(ConcurrentMap<Integer, Task2> staged, int position, Task2 task) {
        int key = position;
        while (staged.containsKey(key)) {
            key++;
        }
        staged.put(key, task);
    }

    // Has the web service sync the list's first task after a move (type 6).
    private void syncMovedTask(Task2 task) {
        int[] taskIds = new int[1];
        taskIds[0] = task.getCategoryId();
        Intent intent = new Intent(context, TasksWebService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TASK_IDS", taskIds);
        intent.putExtra("TYPE", 6);
        TasksWebService.startSync(context, intent);
    }

    /**
     * Repeating tasks, and any task in selection mode, are completed at once and keep their row,
     * now checked. Other tasks are staged in completedTasks and removed from the list, and are
     * written only when the completed snackbar is dismissed. Reordering stays off until that
     * commit or an undo turns it back on.
     */
    public void completeTaskAt(int position) {
        Task2 task = (Task2) tasks.get(position);
        if (selectionMode || task.getRepeatType() > 0) {
            markComplete(task);
            task.setStarred(true);
            // checkedStates must already have an entry at this position.
            checkedStates.set(position, true);
            notifyItemChanged(position);
        } else {
            stage(completedTasks, position, (Task2) tasks.get(position));
            tasks.remove(position);
            notifyItemRemoved(position);
            showCompletedSnackbar();
            adapterCallback.setReorderable(false);
        }
    }

    /**
     * Stages the selected positions for deletion and closes the selection action mode. The
     * caller's list is sorted in place into ascending order, so subtracting the number of rows
     * already removed gives each item's current index.
     */
    public void stageDeletion(List items) {
        Collections.sort(items);
        int removed = 0;
        for (Object i : items) {
            int position = (int) i;
            // Worked example: selections 5 and 2 sort to 2, 5. Position 2 is removed at index 2,
            // then position 5 is removed at index 5 - 1 = 4.
            int adjustedPosition = position - removed;
            // The staging map is keyed by the original position.
            stage(deletedTasks, position, (Task2) tasks.get(adjustedPosition));
            Task2 task = (Task2) tasks.remove(adjustedPosition);
            if (task != null) {
                TaskUtils.logDebug("Deleting Task '" + task.getTitle() + "' at position: " + position);
            }
            // Notifies with the shifted index, which is where the row sits in the adapter at this
            // moment.
            notifyItemRemoved(adjustedPosition);
            removed++;
        }
        showDeletedSnackbar();
        adapterCallback.finishActionMode();
        adapterCallback.setReorderable(false);
    }

    /**
     * Undo path for deletions. Each staged task is reinserted at its key unless the list already
     * contains it by equals. The map is then swapped for an empty one, so a later dismissal has
     * nothing to delete. Inserting in ascending key order rebuilds the original layout: after
     * removing 2 and 5 from rows 0 to 6, inserting at 2 and then at 5 restores 0 to 6. Each key
     * must not exceed the list size when its turn comes.
     */
    protected void restoreDeletedTasks() {
        ConcurrentMap<Integer, Task2> tasksToRestore = deletedTasks;
        for (Integer position : tasksToRestore.keySet()) {
            Task2 item = tasksToRestore.get(position);
            if (!tasks.contains(item)) {
                tasks.add(position, item);
                notifyItemInserted(position);
            }
        }
        deletedTasks = new ConcurrentHashMap<>();
        adapterCallback.setReorderable(true);
        // The commit path, which would also clear this flag, does not run after an undo, so a
        // pending refresh is broadcast here.
        if (refreshPending) {
            WidgetRefresher.broadcastAllRefreshes(context);
            refreshPending = false;
        }
    }

    /**
     * Undo path for completions. Each task's starred flag, set when its box was checked, is
     * cleared, and the task is reinserted at its key. Unlike the deletion undo, this path makes no
     * presence check. No database write has happened for staged completions, so only the in-memory
     * list changes.
     */
    protected void restoreCompletedTasks() {
        ConcurrentMap<Integer, Task2> tasksToRestore = completedTasks;
        for (Integer position : tasksToRestore.keySet()) {
            Task2 item = tasksToRestore.get(position);
            item.setStarred(false);
            tasks.add(position, item);
            notifyItemInserted(position);
        }
        completedTasks = new ConcurrentHashMap<>();
        adapterCallback.setReorderable(true);
        if (refreshPending) {
            WidgetRefresher.broadcastAllRefreshes(context);
            refreshPending = false;
        }
    }

    /**
     * Undo path for moves. Staged rows are reinserted, and both the staged map and the recorded
     * destinations are cleared, so the next move records fresh destinations.
     */
    protected void restoreRemovedTasks() {
        ConcurrentMap<Integer, Task2> tasksToRestore = removedTasks;
        for (Integer position : tasksToRestore.keySet()) {
            Task2 item = tasksToRestore.get(position);
            tasks.add(position, item);
            notifyItemInserted(position);
        }
        removedTasks = new ConcurrentHashMap<>();
        removedTargets.clear();
        adapterCallback.setReorderable(true);
        if (refreshPending) {
            WidgetRefresher.broadcastAllRefreshes(context);
            refreshPending = false;
        }
    }

    /**
     * Moves the rows at the given positions to taskList. For negative viewMode values other than
     * -50, each task is moved in the database at once through TaskUtils.moveTask and stays in this
     * list. Otherwise the rows are staged in removedTasks and moved only when the removed snackbar
     * is dismissed. In both cases selection mode ends.
     */
    public void commitChanges(TaskList2 taskList, List items) {
        boolean prependTasks = TaskUtils.getSettingsPreferences(context).getBoolean("PREPEND_TASKS", false);
        Collections.sort(items);
        if (viewMode < 0 && viewMode != -50) {
            TaskDao taskDao = TaskDao.getInstance(context);
            Task2 lastTask = null;
            // When prepending is on and displayMode is positive, the target list's first task
            // under the "p" sort is captured before any move happens. It is synced after the moved
            // tasks are written.
            if (displayMode > 0 && prependTasks) {
                List dbItems = taskDao.getTasksForList(taskList.getId(), true);
                if (dbItems.size() > 0) {
                    dbItems = TaskUtils.sortTasks(dbItems, "p", false);
                    if (dbItems.size() > 0) {
                        lastTask = (Task2) dbItems.get(0);
                    }
                }
            }
            for (Object o : items) {
                int position = (int) o;
                // Nothing is removed from the list in this branch, so the positions still index
                // the unchanged list.
                Task2 task = (Task2) tasks.get(position);
                TaskUtils.moveTask(context, taskDao, task, taskList, task.getGroupId(), -1, true);
            }
            if (displayMode > 0 && lastTask != null) {
                syncMovedTask(lastTask);
            }
            WidgetRefresher.broadcastAllRefreshes(context);
        } else {
            // Uses the same sorted index adjustment as stageDeletion: keys stay the original
            // positions, while removals use the shifted index.
            int removed = 0;
            for (Object i : items) {
                int position = (int) i;
                int adjustedPosition = position - removed;
                stage(removedTasks, position, (Task2) tasks.get(adjustedPosition));
                Task2 task = (Task2) tasks.remove(adjustedPosition);
                if (task != null) {
                    TaskUtils.logDebug("Removing Task '" + task.getTitle() + "' at position: " + position);
                }
                notifyItemRemoved(adjustedPosition);
                removed++;
            }
            TaskUtils.logDebug("Tasks: " + tasks.size());
            // showRemovedSnackbar records taskList as the destination for every staged task that
            // has none yet.
            showRemovedSnackbar(taskList);
            adapterCallback.setReorderable(false);
        }
        adapterCallback.finishActionMode();
    }

    /**
     * The three undo handlers are passed as method references to the snackbars' setAction. The
     * clicked view is not used.
     */
    private void undoDeletedClick(View view) {
        restoreDeletedTasks();
    }

    private void undoCompletedClick(View view) {
        restoreCompletedTasks();
    }

    private void undoRemovedClick(View view) {
        restoreRemovedTasks();
    }

    /**
     * Returns a generic file icon in a margined 50 dp slot; bindContactList shows it for contacts
     * that have no contact id.
     */
    protected ImageView createPhotoPlaceholder() {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_method_description));
        return imageView;
    }

    protected void openAttachment(final String uri) {
        TaskUtils.openImage(context, uri);
    }

    /**
     * Builds the avatar view for a contact. The contact id is matched as a LOOKUP_KEY among
     * visible contacts. If a matching row has a photo, the photo uri is loaded asynchronously; if
     * that load fails, the contact's email string is tried as an image uri. If a row matches but
     * has no photo, an initials view is returned instead. If no row matches, the email string is
     * loaded when present, and initials are used otherwise. The returned image view may still be
     * empty when this method returns.
     */
    protected View loadContactPhoto(final TaskContact contact) {
        final ImageView photoView = new ImageView(context);
        photoView.setLayoutParams(imageParams);
        ContentResolver contentResolver = context.getContentResolver();
        String contactSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND " +
                ContactsContract.Contacts.LOOKUP_KEY + " = ?";
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, contactSelection,
                new String[]{String.valueOf(contact.getContactId())}, ContactsContract.Contacts.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC");
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idIndex));
            // The stream is opened only to learn whether a photo exists, and is closed at once.
            // The image loader reads the photo itself.
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), uri);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
                // Appends the photo sub-directory to the contact uri; this is the form passed to
                // the loader.
                uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                TaskUtils.logDebug("Loading Photo: " + uri.getEncodedPath());
                SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ImageLoader.getInstance().displayImage(contact.getEmail(), photoView, contactOptions);
                    }
                };
                ImageLoader.getInstance().displayImage(uri.toString(), photoView, contactOptions, listener);
                cursor.close();
            } else {
                cursor.close();
                return createInitialsView(contact);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (contact.getEmail() != null) {
                ImageLoader.getInstance().displayImage(contact.getEmail(), photoView, contactOptions);
            } else {
                TaskUtils.logDebug("Loading Text Contact Photo");
                return createInitialsView(contact);
            }
        }
        return photoView;
    }

    /**
     * Fills the row's contact strip from task.getReminders(): one clickable avatar per entry, and
     * a label with up to five names followed by a count of the rest. Seven contacts give "A, B, C,
     * D, E and 2 more" (7 - 5). A null list leaves both views as the recycled row had them; an
     * empty list hides both.
     */
    protected void bindContacts(LinearLayout contactLayout, TextView noteLabel, final Task2 task) {
        // Rows are recycled, so avatars from the previous binding are removed first.
        contactLayout.removeAllViews();
        int i = 0;
        String contactMessage = "";
        if (task.getReminders() != null && task.getReminders().size() > 0) {
            for (final TaskContact contact : task.getReminders()) {
                View contactView = loadContactPhoto(contact);
                contactView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the contact by lookup key. FLAG_ACTIVITY_NEW_TASK allows starting
                        // from a context that is not an activity.
                        viewIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getContactId()));
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(viewIntent);
                    }
                });
                if (i < 5) {
                    if (contactMessage != "") {
                        contactMessage += ", ";
                    }
                    contactMessage += contact.getName();
                } else if (i == 5) {
                    contactMessage += " and " + (task.getReminders().size() - i) + " more";
                }
                i++;
                contactLayout.addView(contactView, imageParams);
            }
            if (!contactMessage.equals("")) {
                noteLabel.setText(contactMessage);
            }
            contactLayout.setVisibility(View.VISIBLE);
            noteLabel.setVisibility(View.VISIBLE);
        }
        if (!contactMessage.equals("")) {
            noteLabel.setText(contactMessage);
        }
        if (task.getReminders() != null && task.getReminders().size() == 0) {
            contactLayout.setVisibility(View.GONE);
            noteLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sender's contact photo when the contacts permission was granted and CalendarEvents
     * finds a contact for the from address. The first result serves as the lookup key for both the
     * photo query and the tap intent. Otherwise a letter badge shows the upper-cased first
     * character of the sender name, or of the address when the name is null or empty; in that case
     * the address must be non-empty.
     */
    protected void bindEmailContact(TaskEmail email, ImageView emailContactPhoto, TextView emailContactText) {
        List contacts = null;
        if (hasContactPermission) {
            contacts = CalendarEvents.findContactsByEmail(context, email.getFromEmail());
        }
        if (contacts != null && contacts.size() > 0) {
            TaskUtils.logDebug("Found " + contacts.size() + " contacts for emaiL: " + email.getFromEmail());
            emailContactText.setVisibility(View.GONE);
            emailContactPhoto.setVisibility(View.VISIBLE);
            final String lookupId = (String) contacts.get(0);
            ContentResolver contentResolver = context.getContentResolver();
            String contactSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND " +
                    ContactsContract.Contacts.LOOKUP_KEY + " = ?";
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, contactSelection,
                    new String[]{String.valueOf(lookupId)}, ContactsContract.Contacts.DISPLAY_NAME
                    + " COLLATE LOCALIZED ASC");
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idIndex));
                uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                ImageLoader.getInstance().displayImage(uri.toString(), emailContactPhoto, contactOptions);
            } else {
                // If the lookup key matches no visible contact row, the generic account drawable
                // is shown through the same loader.
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_account_circle_black_24dp, emailContactPhoto, contactOptions);
            }
            cursor.close();
            emailContactPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupId));
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewIntent);
                }
            });
        } else {
            emailContactText.setVisibility(View.VISIBLE);
            emailContactPhoto.setVisibility(View.GONE);
            if (email.getFromName() != null && !email.getFromName().equals("")) {
                emailContactText.setText(new String(email.getFromName().charAt(0) + "").toUpperCase());
            } else {
                emailContactText.setText(new String(email.getFromEmail().charAt(0) + "").toUpperCase());
            }
        }
    }

    /**
     * Binds a row's checkbox and title styling. For repeating tasks it stores the RepeatingTask on
     * the task, which lets bindDueDate skip its own query, and asks TaskDao whether the instance
     * on the reminder's day is complete. Other tasks use their starred flag. A complete title is
     * struck through; an open one is coloured as overdue when its reminder falls before the start
     * of today, and a reminder time of 0 passes that test.
     */
    protected void bindCheckBox(final CheckBox checkBox, final TextView textView, TaskDao taskDao, final Task2 task, final int position) {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(task.getReminderTime());
        boolean complete = false;
        if (task.getRepeatType() > 0) {
            Calendar completeDate = Calendar.getInstance();
            completeDate.setTimeInMillis(task.getReminderTime());
            RepeatingTask repeatingTask = taskDao.getRepeatingDetails(task.getCategoryId());
            task.setRepeatingTask(repeatingTask);
            if (taskDao.isRepeatingTaskComplete(task, currentCal.get(Calendar.YEAR), currentCal.get(Calendar.DAY_OF_YEAR))) {
                TaskUtils.logDebug("Task: " + task.getTitle() + " instance is complete");
                complete = true;
            }
        }
        final int year = currentCal.get(Calendar.YEAR);
        final int day = currentCal.get(Calendar.DAY_OF_YEAR);
        boolean overdue = task.getReminderTime() < TaskUtils.getStartOfTodayMillis();
        checkBox.setVisibility(View.VISIBLE);
        View.OnClickListener checkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    task.setStarred(true);
                    // Repeating tasks, and any task in selection mode, are written now and keep
                    // their row. All other tasks are staged for the completed snackbar.
                    if (task.getRepeatType() != 0 || selectionMode) {
                        markComplete(task);
                        checkedStates.set(position, true);
                        notifyItemChanged(position);
                    } else {
                        // The position captured at bind time can be stale once earlier rows have
                        // been removed, so the current index is looked up. An index of -1 means
                        // the row has already left the list, and the click is ignored.
                        int livePosition = tasks.indexOf(task);
                        if (livePosition < 0) {
                            return;
                        }
                        stage(completedTasks, livePosition, (Task2) tasks.get(livePosition));
                        tasks.remove(livePosition);
                        notifyItemRemoved(livePosition);
                        showCompletedSnackbar();
                    }
                } else {
                    // Unchecking always writes at once, whatever the task type.
                    markIncomplete(task);
                    task.setStarred(false);
                    checkedStates.set(position, false);
                    notifyItemChanged(position);
                }
                // Reached after every click except the ignored one; refreshes the today
                // notification and the widgets.
                TaskNotifications.showTodayNotification(context);
                WidgetRefresher.broadcastRefreshContent(context);
                TaskUtils.refreshWidgets(context);
            }
        };
        checkBox.setOnClickListener(null);
        checkBox.setOnClickListener(checkListener);
        if (task.getRepeatType() > 0) {
            if (complete) {
                checkedStates.set(position, true);
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                textView.setTextColor(ContextCompat.getColor(context, R.color.task_completed_text_color));
            } else {
                checkedStates.set(position, false);
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (overdue) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.list_header_text_color));
                } else {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
                }
            }
        } else {
            if (task.isStarred()) {
                checkedStates.set(position, true);
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                textView.setTextColor(ContextCompat.getColor(context, R.color.task_completed_text_color));
            } else {
                checkedStates.set(position, false);
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (overdue) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.list_header_text_color));
                } else {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
                }
            }
        }
        // Tint precedence: overdue first, then the all-day flag, then starred, then the default
        // unchecked colour.
        if (overdue) {
            checkBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.list_header_text_color)));
        } else {
            if (task.isAllDay()) {
                checkBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.checkbox_unchecked_all_day_color)));
            } else {
                if (task.isStarred()) {
                    checkBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccentLight)));
                } else {
                    checkBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.checkbox_unchecked_color)));
                }
            }
        }
        // setChecked does not fire the OnClickListener, so binding the state writes nothing.
        checkBox.setChecked(checkedStates.get(position));
    }

    /**
     * Picks the day to complete or uncomplete for a repeating task. It walks the RecurrenceRule
     * list from getRepeatingCompletes in the order returned and takes the first date on or after
     * the start of today. Each date is built on the current time, with the rule's getWeekOfMonth
     * value as the day of year and its getDayOfMonth value as the year. If no date qualifies, the
     * task's reminder time is returned.
     */
    protected Calendar getNextInstanceCalendar(Task2 task) {
        TaskDao taskDao = TaskDao.getInstance(context);
        boolean foundInstance = false;
        List<RecurrenceRule> taskIds = taskDao.getRepeatingCompletes(task);
        Calendar recurrenceCal = Calendar.getInstance();
        recurrenceCal.setTimeInMillis(task.getReminderTime());
        for (RecurrenceRule rule : taskIds) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_YEAR, rule.getWeekOfMonth());
            cal.set(Calendar.YEAR, rule.getDayOfMonth());
            if (!foundInstance) {
                // A date built from today carries the current time of day, which is never before
                // today's start, so an entry for today qualifies.
                if (cal.getTimeInMillis() >= TaskUtils.getStartOfTodayMillis()) {
                    recurrenceCal = cal;
                    foundInstance = true;
                }
            }
        }
        return recurrenceCal;
    }

    /**
     * Writes a completion. For repeating tasks it picks the instance day: the reminder day when
     * fixedStartTime is set or viewMode is -14, -52 or -15, and getNextInstanceCalendar otherwise.
     * It records that day through TaskDao and enqueues RepeatingTaskService with TYPE 0 plus the
     * year and day. Other tasks are completed by id and queued for web sync with TYPE 1. In both
     * cases the notification posted under the task's id is cancelled.
     */
    protected void markComplete(Task2 task) {
        TaskDao taskDao = TaskDao.getInstance(context);
        if (task.getRepeatType() > 0) {
            Calendar recurrenceCal = Calendar.getInstance();
            if (fixedStartTime) {
                recurrenceCal.setTimeInMillis(task.getReminderTime());
            } else {
                if (task.getRepeatType() > 0) {
                    if (viewMode == -14 || viewMode == -52 || viewMode == -15) {
                        recurrenceCal.setTimeInMillis(task.getReminderTime());
                    } else {
                        recurrenceCal = getNextInstanceCalendar(task);
                    }
                }
            }
            int year = recurrenceCal.get(Calendar.YEAR);
            int day = recurrenceCal.get(Calendar.DAY_OF_YEAR);
            taskDao.completeRepeatingTask(task, year, day);
            Intent intent = new Intent(context, RepeatingTaskService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("TASK_ID", task.getCategoryId());
            intent.putExtra("TYPE", 0);
            intent.putExtra("YEAR", year);
            intent.putExtra("DAY_IN_YEAR", day);
            RepeatingTaskService.enqueue(context, intent);
        } else {
            taskDao.completeTask(task.getCategoryId());
            Intent intent = new Intent(context, TasksWebService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ENTITY_ID", task.getCategoryId());
            intent.putExtra("TYPE", 1);
            TasksWebService.startSync(context, intent);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(task.getCategoryId());
    }

    /**
     * Reverses markComplete and picks the instance day the same way, except that viewMode -52 uses
     * getNextInstanceCalendar here. Non-repeating tasks are again queued for web sync with TYPE 1.
     * For both kinds, the reminder is scheduled again at the end.
     */
    protected void markIncomplete(Task2 task) {
        TaskDao taskDao = TaskDao.getInstance(context);
        // An Alarm is created and given the task id only when TaskDao reports no active reminder.
        // The object is not kept afterwards.
        if (taskDao.getActiveReminder(task, false) == null) {
            new Alarm().setMinute(task.getCategoryId());
        }
        if (task.getRepeatType() > 0) {
            Calendar recurrenceCal = Calendar.getInstance();
            if (fixedStartTime) {
                recurrenceCal.setTimeInMillis(task.getReminderTime());
            } else {
                if (task.getRepeatType() > 0) {
                    if (viewMode == -14 || viewMode == -15) {
                        recurrenceCal.setTimeInMillis(task.getReminderTime());
                    } else {
                        recurrenceCal = getNextInstanceCalendar(task);
                    }
                }
            }
            taskDao.uncompleteRepeatingTask(task, recurrenceCal.get(Calendar.YEAR), recurrenceCal.get(Calendar.DAY_OF_YEAR));
        } else {
            taskDao.uncompleteTask(task.getCategoryId());
            Intent intent = new Intent(context, TasksWebService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ENTITY_ID", task.getCategoryId());
            intent.putExtra("TYPE", 1);
            TasksWebService.startSync(context, intent);
        }
        ReminderScheduler.scheduleReminder(context, taskDao, task);
    }

    /**
     * Asks whether to sync. OK forwards to DrawerActivity.onSyncPromptConfirmed when the host is a
     * DrawerActivity; any other host is ignored by catching the ClassCastException.
     */
    protected void showSyncPrompt() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(activity.getString(R.string.sync_completed_dialog_message))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            DrawerActivity drawerActivity = (DrawerActivity) activity;
                            drawerActivity.onSyncPromptConfirmed();
                        } catch (ClassCastException e) {
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show().create();
    }

    /**
     * Shows a confirmation that cannot be cancelled before deleting the calendar event stored in
     * task.getDetails(). A SecurityException from CalendarEvents leaves the count at 0, so a
     * missing calendar permission ends in the failure toast. The callbacks are notified after a
     * successful delete and also after Cancel; a failed delete only shows the toast.
     */
    protected void confirmDeleteEvent(final Task2 task, final ListActionCallbacks callbacks) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Please Confirm");
        builder.setMessage("Delete this Event?")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int count = 0;
                        try {
                            count = CalendarEvents.deleteEvent(context, task.getDetails().getId());
                        } catch (SecurityException e) {
                        }
                        if (count > 0) {
                            callbacks.onTasksChanged();
                            WidgetRefresher.broadcastRefreshContent(context);
                        } else {
                            Toast.makeText(context, "Unable to delete Event", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        callbacks.onTasksChanged();
                        WidgetRefresher.broadcastRefreshContent(context);
                    }
                });
        builder.create().show();
    }

    /**
     * Offers to add a subtask. Accepting replaces the tablet detail pane, or the main container
     * otherwise, with a NewTaskFragment carrying the parent's id and SUBTASK_PROMPT. The
     * transaction goes on the back stack, so Back returns to the list.
     */
    protected void showAddSubtaskPrompt(final Task2 task) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(context.getString(R.string.task_row_add_subtask_message));
        builder.setPositiveButton(context.getString(R.string.task_row_add_subtask), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int containerId = isTablet ? R.id.detail_right : R.id.container;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                NewTaskFragment fragment = new NewTaskFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_TABLET", isTablet);
                bundle.putInt("PARENT_TASK_ID", task.getCategoryId());
                bundle.putBoolean("SUBTASK_PROMPT", true);
                fragment.setArguments(bundle);
                transaction.replace(containerId, fragment, "addFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(context.getString(R.string.task_row_maybe_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Runs after staged completions commit and every task is complete. Only viewMode -15 prompts:
     * pro users get the dialog and others get a toast. The completion sound plays in every view
     * mode.
     */
    protected void checkSyncPrompt() {
        if (viewMode == -15) {
            if (TaskUtils.isProUser(context)) {
                showSyncPrompt();
            } else {
                Toast.makeText(context, context.getString(R.string.sync_completed_message), Toast.LENGTH_LONG).show();
            }
        }
        playCompletionSound();
    }

    /**
     * Shows or refreshes the undo snackbar for staged completions. The count comes from the staged
     * map's size, so three quick completions update one snackbar to report 3 tasks. The snackbar
     * is created only if the activity has a main_content view.
     */
    protected void showCompletedSnackbar() {
        String localizedMsg = context.getString(R.string.completed_menu_capital) + " " + completedTasks.size() + (completedTasks.size() > 1 ? " " + context.getString(R.string.tasks) : " " + context.getString(R.string.task));
        if (completedSnackbar == null) {
            View view = activity.findViewById(R.id.main_content);
            if (view != null) {
                completedSnackbar = Snackbar.make(view, localizedMsg, Snackbar.LENGTH_LONG);
                completedSnackbar.setAnchorView(R.id.fab);
                completedSnackbar.setAction(context.getString(R.string.dialog_undo), this::undoCompletedClick);
                completedSnackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Commit the pending completions unless the undo action dismissed the snackbar
                        if (event == 3 || event == 2 || event == 0) {
                            // Events 0, 2 and 3 are the Material Snackbar swipe, timeout and
                            // manual dismissals. The action event (1) and the consecutive event
                            // (4) leave the map untouched.
                            for (Integer position : completedTasks.keySet()) {
                                Task2 item = (Task2) completedTasks.get(position);
                                // This is where each staged completion is actually written.
                                markComplete(item);
                            }
                            // Swapping in a fresh map leaves an undo after this point with nothing
                            // to reinsert.
                            completedTasks = new ConcurrentHashMap<>();
                            WidgetRefresher.broadcastAllRefreshes(context);
                            adapterCallback.setReorderable(true);
                            // The sync prompt is skipped when fixedStartTime is set. Otherwise it
                            // needs both allTasksComplete and syncPending.
                            if (!fixedStartTime) {
                                if (allTasksComplete()) {
                                    if (syncPending) {
                                        checkSyncPrompt();
                                    }
                                }
                            }
                            refreshPending = false;
                        }
                    }
                });
            }
        } else {
            completedSnackbar.setText(localizedMsg);
        }
        if (completedSnackbar != null) {
            completedSnackbar.show();
        }
    }

    /**
     * Follows the same lifecycle as the completed snackbar, but for staged deletions. It is built
     * without a null check on main_content.
     */
    protected void showDeletedSnackbar() {
        String localizedMsg = context.getString(R.string.deleted_menu_capital) + " " + deletedTasks.size() + (deletedTasks.size() > 1 ? " " + context.getString(R.string.tasks) : " " + context.getString(R.string.task));
        if (deleteSnackbar == null) {
            deleteSnackbar = Snackbar.make(activity.findViewById(R.id.main_content), localizedMsg, Snackbar.LENGTH_LONG);
            deleteSnackbar.setAnchorView(R.id.fab);
            deleteSnackbar.setAction(context.getString(R.string.dialog_undo), this::undoDeletedClick);
            deleteSnackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Commit the pending deletions unless the undo action dismissed the snackbar
                    if (event == 3 || event == 2 || event == 0) {
                        TaskDao taskDao = TaskDao.getInstance(context);
                        // saveActive is passed through to TaskUtils.deleteTask.
                        boolean saveActive = displayMode > 0;
                        for (Integer position : deletedTasks.keySet()) {
                            Task2 item = (Task2) deletedTasks.get(position);
                            // Each task is read again from TaskDao by id, so the deletion works
                            // from the stored record rather than the row copy.
                            item = taskDao.getTask(item.getCategoryId());
                            TaskUtils.deleteTask(context, displayMode, taskDao, item, saveActive, showDetails);
                        }
                        deletedTasks = new ConcurrentHashMap<>();
                        WidgetRefresher.broadcastAllRefreshes(context);
                        adapterCallback.setReorderable(true);
                        refreshPending = false;
                    }
                }
            });
        } else {
            deleteSnackbar.setText(localizedMsg);
        }
        deleteSnackbar.show();
    }

    /**
     * Shows the undo snackbar for staged moves and records taskList as the destination of each
     * staged task that has no destination yet. putIfAbsent keeps an earlier destination: if task 7
     * was staged for list A and another task is staged for list B before dismissal, task 7 still
     * goes to A. Only the single-task message appends the "from" string and the list name, because
     * the ternary's second branch ends there.
     */
    protected void showRemovedSnackbar(final TaskList2 taskList) {
        String localizedMsg = context.getString(R.string.removed_menu_capital) + " " + removedTasks.size() + (removedTasks.size() > 1 ? " " + context.getString(R.string.tasks) : " " + context.getString(R.string.task) + " " + context.getString(R.string.from) + " " + taskList.getName());
        for (Task2 staged : removedTasks.values()) {
            removedTargets.putIfAbsent(staged.getCategoryId(), taskList);
        }
        if (removedSnackbar == null) {
            removedSnackbar = Snackbar.make(activity.findViewById(R.id.main_content), localizedMsg, Snackbar.LENGTH_LONG);
            removedSnackbar.setAnchorView(R.id.fab);
            removedSnackbar.setAction(context.getString(R.string.dialog_undo), this::undoRemovedClick);
            removedSnackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Commit the pending moves unless the undo action dismissed the snackbar
                    if (event == 3 || event == 2 || event == 0) {
                        TaskDao taskDao = TaskDao.getInstance(context);
                        boolean prependTasks = TaskUtils.getSettingsPreferences(context).getBoolean("PREPEND_TASKS", false);
                        List dbItems;
                        List<Task2> lastTasks = new ArrayList<>();
                        // Distinct destinations in first-seen order, each queried only once.
                        Set<TaskList2> targets = new LinkedHashSet<>(removedTargets.values());
                        if (displayMode > 0 && prependTasks) {
                            // Captures each destination's first task under the "p" sort before any
                            // move is written.
                            for (TaskList2 target : targets) {
                                dbItems = taskDao.getTasksForList(target.getId(), true);
                                if (dbItems.size() > 0) {
                                    dbItems = TaskUtils.sortTasks(dbItems, "p", false);
                                    if (dbItems.size() > 0) {
                                        lastTasks.add((Task2) dbItems.get(0));
                                    }
                                }
                            }
                        }
                        for (Integer position : removedTasks.keySet()) {
                            Task2 item = (Task2) removedTasks.get(position);
                            // Each task goes to its own recorded destination, using the stored
                            // record read again by id.
                            TaskList2 target = removedTargets.get(item.getCategoryId());
                            item = taskDao.getTask(item.getCategoryId());
                            TaskUtils.moveTask(context, taskDao, item, target, item.getGroupId(), -1, true);
                        }
                        // Filled only when displayMode > 0.
                        for (Task2 lastTask : lastTasks) {
                            syncMovedTask(lastTask);
                        }
                        removedTargets.clear();
                        removedTasks = new ConcurrentHashMap<>();
                        adapterCallback.setReorderable(true);
                        WidgetRefresher.broadcastAllRefreshes(context);
                        refreshPending = false;
                    }
                }
            });
        } else {
            removedSnackbar.setText(localizedMsg);
        }
        removedSnackbar.show();
    }

    /**
     * Plays the tick sound only in normal ringer mode, so silent and vibrate modes stay quiet.
     * Each player releases itself when playback ends.
     */
    protected void playCompletionSound() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                MediaPlayer mp = MediaPlayer.create(activity, R.raw.tick);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
                break;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Fills the people section of a detail container. A contact with a contact id is hidden when
     * its account name equals any Account2 name from TaskDao, when its name and account name are
     * both null, or when both are the string "null". A hidden contact is skipped entirely,
     * including from the label. Visible contacts get a clickable avatar, with a coloured strip for
     * sort order 1 or 2. Contacts without an id get the placeholder icon when they have a usable
     * name or account name.
     */
    protected void bindContactList(LinearLayout parentContainer, List<TaskContact> contacts) {
        TextView gdaPeople = parentContainer.findViewById(R.id.people);
        LinearLayout contactListLayout = parentContainer.findViewById(R.id.contact_list_layout);
        int i = 0;
        String contactMessage = "";
        contactListLayout.removeAllViews();
        TaskDao taskDao = TaskDao.getInstance(context);
        List<Account2> accounts = taskDao.getAccounts();
        if (contacts != null && contacts.size() > 0) {
            gdaPeople.setVisibility(View.VISIBLE);
            contactListLayout.setVisibility(View.VISIBLE);
            for (final TaskContact contact : contacts) {
                // Inflated with no parent; it is added to the list only for contacts that are
                // shown.
                LinearLayout contactContainer = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.person_layout, null);
                boolean show = true;
                if (contact.getContactId() != null) {
                    for (Account2 account : accounts) {
                        if (account.getAccountName().equals(contact.getAccountName())) {
                            show = false;
                        }
                    }
                    if (contact.getName() == null && contact.getAccountName() == null) {
                        show = false;
                    }
                    if (contact.getName() != null && contact.getName().equals("null") &&
                            contact.getAccountName() != null && contact.getAccountName().equals("null")) {
                        show = false;
                    }
                    if (show) {
                        View contactView = loadContactPhoto(contact);
                        contactView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getContactId()));
                                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(viewIntent);
                            }
                        });
                        LinearLayout categoryView = contactContainer.findViewById(R.id.category_view);
                        if (contact.getSortOrder() == 1) {
                            categoryView.setBackgroundColor(Color.parseColor("#00aa00"));
                        } else if (contact.getSortOrder() == 2) {
                            categoryView.setBackgroundColor(Color.parseColor("#aa0000"));
                        }
                        LinearLayout contactLayout = contactContainer.findViewById(R.id.contact_layout);
                        contactLayout.addView(contactView);
                        contactListLayout.addView(contactContainer);
                    }
                    if (!show) {
                        continue;
                    }
                } else {
                    if ((contact.getName() != null && !contact.getName().equals("") && !contact.getName().equals("null")) ||
                            (contact.getAccountName() != null && !contact.getAccountName().equals("") && !contact.getAccountName().equals("null"))) {
                        ImageView placeHolderView = createPhotoPlaceholder();
                        LinearLayout contactLayout = contactContainer.findViewById(R.id.contact_layout);
                        contactLayout.addView(placeHolderView);
                        contactListLayout.addView(contactContainer);
                    }
                }
                // The label lists up to five entries, preferring the name over the account name,
                // then adds " and N more". N counts every contact in the list, hidden ones
                // included, minus the five listed.
                if (i < 5) {
                    if (contact.getName() != null && !contact.getName().equals("") && !contact.getName().equals("null")) {
                        if (contactMessage != "") {
                            contactMessage += ", ";
                        }
                        contactMessage += contact.getName();
                    } else {
                        if (contactMessage != "") {
                            contactMessage += ", ";
                        }
                        contactMessage += contact.getAccountName();
                    }
                } else if (i == 5) {
                    contactMessage += " and " + (contacts.size() - i) + " more";
                }
                i++;
            }
            if (!contactMessage.equals("")) {
                gdaPeople.setText(contactMessage);
            }
        } else {
            gdaPeople.setVisibility(View.GONE);
            contactListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the subtask count and, where it applies, an expand/collapse toggle. When subtasks are
     * not collapsed and getTags() is non-empty, only the layout and the count are shown and no
     * toggle is wired. Otherwise the children are getComments() outside selection mode and
     * getTags() inside it. When there are children, the toggle icon follows task.isEnabled(), and
     * a click expands or collapses them in place.
     */
    protected void bindSubtaskToggle(LinearLayout subtaskLayout, AppCompatImageButton subtaskToggle, TextView subtaskCount, final Task2 task) {
        List<Task2> children = null;
        if (!subtasksCollapsed && task.getTags() != null && task.getTags().size() > 0) {
            subtaskLayout.setVisibility(View.VISIBLE);
            subtaskCount.setVisibility(View.VISIBLE);
            // The count always shows the size of getComments(), whichever list drives the toggle.
            subtaskCount.setText("" + task.getComments().size());
        } else {
            if (!selectionMode) {
                children = task.getComments();
            } else {
                children = task.getTags();
            }
            if (children != null && children.size() > 0) {
                subtaskLayout.setVisibility(View.VISIBLE);
                subtaskToggle.setVisibility(View.VISIBLE);
                if (task.isEnabled()) {
                    TaskUtils.logDebug("Task: " + task.getTitle() + " is expanded");
                    subtaskToggle.setImageResource(R.drawable.ic_chevron_down_expanded);
                } else {
                    TaskUtils.logDebug("Task: " + task.getTitle() + " is collapsed");
                    subtaskToggle.setImageResource(R.drawable.ic_chevron_right_collapsed);
                }
                final List<Task2> taskList = children;
                subtaskToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskDao taskDao = TaskDao.getInstance(context);
                        if (task.isEnabled()) {
                            task.setEnabled(false);
                            subtaskToggle.setImageResource(R.drawable.ic_chevron_right_collapsed);
                            // Collapse: starting just after the parent, counter advances over
                            // consecutive rows that belong to the child list, so only that
                            // contiguous block is removed.
                            int position = tasks.indexOf(task);
                            int start = position + 1;
                            int counter = position;
                            while (counter + 1 < tasks.size() && taskList.contains(tasks.get(counter + 1))) {
                                counter++;
                            }
                            // Removing from the highest index down keeps the lower indices valid,
                            // and checkedStates drops the same indices. With the parent at 3 and
                            // children at 4 and 5, rows 5 and then 4 are removed, and the notified
                            // range starts at 4 with a count of 2.
                            for (int i = counter; i >= start; i--) {
                                if (i > tasks.size() - 1)
                                    continue;
                                tasks.remove(i);
                                checkedStates.remove(i);
                            }
                            notifyItemRangeRemoved(start, counter - position);
                            taskDao.collapseTask(task.getCategoryId());
                        } else {
                            task.setEnabled(true);
                            subtaskToggle.setImageResource(R.drawable.ic_chevron_down_expanded);
                            int position = tasks.indexOf(task) + 1;
                            int childCount = taskList.size();
                            int index = position;
                            for (Task2 subtask : taskList) {
                                // Outside selection mode starred children are skipped, so index -
                                // position counts only the rows actually inserted. checkedStates
                                // gets a matching entry for each inserted row.
                                if (selectionMode || !subtask.isStarred()) {
                                    tasks.add(index, subtask);
                                    checkedStates.add(index, subtask.isStarred());
                                    index++;
                                }
                            }
                            notifyItemRangeInserted(position, index - position);
                            // The expanded state is saved through TaskDao, as the collapsed state
                            // is in the other branch.
                            taskDao.markTaskExpanded(task.getCategoryId());
                        }
                    }
                });
                subtaskCount.setVisibility(View.VISIBLE);
                subtaskCount.setText("" + task.getComments().size());
            } else {
                subtaskLayout.setVisibility(View.GONE);
                subtaskToggle.setVisibility(View.GONE);
                subtaskCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides a row's bottom divider when the next row has a negative category id, and at the end of
     * the list. While at least two rows follow, only the next row is checked; with 10 rows,
     * position 7 looks at row 8. For the last two positions, the divider is hidden when the final
     * row's sequence is 6, and otherwise only under the last row.
     */
    protected void updateDividerVisibility(View divider, int position) {
        divider.setVisibility(View.VISIBLE);
        if ((position + 2) < tasks.size()) {
            if (((Task2) tasks.get(position + 1)).getCategoryId() < 0) {
                divider.setVisibility(View.GONE);
            }
        } else {
            if (((Task2) tasks.get(tasks.size() - 1)).getSequence() == 6) {
                divider.setVisibility(View.GONE);
            } else {
                if (position + 1 == tasks.size()) {
                    divider.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void addImage(final String uri, LinearLayout photoContainer) {
        if (uri != null) {
            TaskUtils.logDebug("Loading image: " + uri);
            View photoLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_layout,
                    null, false);
            ImageView photoView = photoLayout.findViewById(R.id.photo);
            photoView.setTag(uri);
            String fullUri = uri;
            if (!fullUri.startsWith("content://") && !fullUri.startsWith("file://")) {
                fullUri = "file://" + fullUri;
            }
            ImageLoader.getInstance().displayImage(fullUri, photoView, imageOptions);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(uri);
                }
            });
            photoContainer.addView(photoLayout);
        }
    }

    /**
     * A simpler checkbox binding with no repeating-task lookup. The click handler uses the
     * bind-time position directly for staging and for checkedStates, so the row must still be at
     * that index when clicked. Outside selection mode a check is staged and the row removed; in
     * selection mode it is written at once. The repeat progress view is always hidden here.
     */
    protected void bindTaskRow(Context context, CheckBox checkBox, ImageView priorityView, TextView titleView, ImageView repeatProgress, final int position, final Task2 task) {
        // The checkbox's view id is set to the row position.
        checkBox.setId(position);
        View.OnClickListener checkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    task.setStarred(true);
                    if (!selectionMode) {
                        stage(completedTasks, position, (Task2) tasks.get(position));
                        tasks.remove(position);
                        notifyItemRemoved(position);
                        showCompletedSnackbar();
                        adapterCallback.setReorderable(false);
                    } else {
                        markComplete(task);
                        checkedStates.set(position, true);
                        notifyItemChanged(position);
                    }
                } else {
                    markIncomplete(task);
                    task.setStarred(false);
                    checkedStates.set(position, false);
                    notifyItemChanged(position);
                }
                TaskNotifications.showTodayNotification(TaskListAdapter.this.context);
                WidgetRefresher.broadcastRefreshContent(TaskListAdapter.this.context);
                TaskUtils.refreshWidgets(TaskListAdapter.this.context);
            }
        };
        checkBox.setOnClickListener(null);
        checkBox.setOnClickListener(checkListener);
        checkBox.setVisibility(View.VISIBLE);
        // Here overdue affects only the title colour; the checkbox tint is left as it was.
        final boolean overdue = task.getReminderTime() < TaskUtils.getStartOfTodayMillis();
        if (task.isStarred()) {
            checkedStates.set(position, true);
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            titleView.setTextColor(ContextCompat.getColor(TaskListAdapter.this.context, R.color.task_completed_text_color));
        } else {
            checkedStates.set(position, false);
            titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (overdue) {
                titleView.setTextColor(ContextCompat.getColor(TaskListAdapter.this.context, R.color.list_header_text_color));
            } else {
                titleView.setTextColor(ContextCompat.getColor(TaskListAdapter.this.context, R.color.dark_grey));
            }
        }
        checkBox.setChecked(checkedStates.get(position));
        repeatProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the first character of the name, or of the account name when the name is null,
     * upper-cased. The text used must be non-null and non-empty, or charAt throws.
     */
    protected View createInitialsView(final TaskContact contact) {
        // inflater is never assigned in this class, so a subclass must set it before this runs.
        View contactContainer = (LinearLayout) inflater.inflate(R.layout.row_contact_initial, null);
        TextView contactInitialText = contactContainer.findViewById(R.id.text_contact_initial);
        String initialSource = contact.getName() != null ? contact.getName() : contact.getAccountName();
        contactInitialText.setText(new String(initialSource.charAt(0) + "").toUpperCase());
        return contactContainer;
    }

    /**
     * Returns the display width in pixels minus 35; for example, 1080 gives 1045. The
     * NoSuchMethodError catch falls back to the older getWidth() call on platforms where
     * Display.getSize is not available.
     */
    protected int getDisplayWidth() {
        Point size = new Point();
        int width = 0;
        try {
            windowManager.getDefaultDisplay().getSize(size);
            width = size.x;
        } catch (NoSuchMethodError e) {
            width = windowManager.getDefaultDisplay().getWidth();
        }
        return width - 35;
    }

    /**
     * Renders a RepeatProgressDrawable into a full-width bitmap 10 dp tall and wraps it in an
     * ImageView. The drawable is given a width 2 pixels smaller than the bitmap.
     */
    protected ImageView createProgressBar(final int taskProgress, final int repeatDays) {
        int screenWidth = getDisplayWidth();
        float px;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int pxHeight = (int) px;
        Bitmap icon = Bitmap.createBitmap(screenWidth, pxHeight, Bitmap.Config.ARGB_4444);
        RepeatProgressDrawable progressDrawable = new RepeatProgressDrawable(context, screenWidth - 2, repeatDays, taskProgress, false);
        Canvas canvas = new Canvas(icon);
        progressDrawable.draw(canvas);
        ImageView progressImage = new ImageView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressImage.setLayoutParams(lp);
        progressImage.setBackgroundColor(Color.TRANSPARENT);
        progressImage.setImageBitmap(icon);
        return progressImage;
    }

    /**
     * Uses the same bitmap rendering with StartProgressDrawable. startsToday stays false when the
     * start date is 0 or less.
     */
    protected ImageView createRepeatIndicator(final long startDate, final int repeatDays, final int taskProgress, final boolean completed) {
        int screenWidth = getDisplayWidth();
        boolean startsToday = false;
        if (startDate > 0) {
            startsToday = TaskUtils.isToday(startDate);
        }
        float px;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int pxHeight = (int) px;
        TaskUtils.logDebug("Task Progress: " + taskProgress + ", Starts Today: " + startsToday);
        Bitmap icon = Bitmap.createBitmap(screenWidth, pxHeight, Bitmap.Config.ARGB_4444);
        StartProgressDrawable progressDrawable = new StartProgressDrawable(context, screenWidth, repeatDays, taskProgress, completed, startsToday);
        Canvas canvas = new Canvas(icon);
        progressDrawable.draw(canvas);
        ImageView progressImage = new ImageView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressImage.setLayoutParams(lp);
        progressImage.setBackgroundColor(Color.TRANSPARENT);
        progressImage.setImageBitmap(icon);
        return progressImage;
    }

    /**
     * Shows the linked email block when the task has an email with a from address: the sender
     * badge, the sender name or address as the header, and the subject when it is non-empty.
     * Tapping opens MessageDetailFragment for the task in the tablet detail pane or the main
     * container, with the transaction on the back stack.
     */
    protected void bindMessage(LinearLayout emailLayout, ImageView contactPhoto, TextView initialsView, TextView messageHeader, TextView messageText, ImageView appIcon, final Task2 task) {
        if (task.getEmail() != null && task.getEmail().getFromEmail() != null) {
            emailLayout.setVisibility(View.VISIBLE);
            bindEmailContact(task.getEmail(), contactPhoto, initialsView);
            String name = task.getEmail().getFromName();
            if (name == null || name.equals("")) {
                name = task.getEmail().getFromEmail();
            }
            messageHeader.setText(name);
            if (task.getEmail().getSubject() == null || task.getEmail().getSubject().equals("")) {
                messageText.setVisibility(View.GONE);
            } else {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(task.getEmail().getSubject());
            }
            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int containerId = isTablet ? R.id.detail_right : R.id.container;
                    MessageDetailFragment fragment = new MessageDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("TASK_ID", task.getCategoryId());
                    bundle.putBoolean("IS_TABLET", isTablet);
                    bundle.putBoolean("FROM_TASK", true);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(containerId, fragment, "viewMessage");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            emailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When showDetails is on, shows the getRemoteId() text, shortened if long. Text longer than
     * 150 characters keeps its first 149 plus "..", so a 200-character note shows 151 characters;
     * text of exactly 150 shows in full.
     */
    protected void bindDescription(TextView notesPreview, Task2 task, boolean showDetails) {
        if (showDetails) {
            if (task.getRemoteId() != null && !task.getRemoteId().equals("")) {
                notesPreview.setVisibility(View.VISIBLE);
                String preview = task.getRemoteId();
                if (task.getRemoteId().length() > 150) {
                    preview = task.getRemoteId().substring(0, 149) + "..";
                }
                notesPreview.setText(preview);
            } else {
                notesPreview.setVisibility(View.GONE);
            }
        } else {
            notesPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the image strip from task.getAssignees(), one thumbnail per file. Views from the
     * recycled row are cleared first, and the strip is hidden when there are no files.
     */
    protected void bindAttachmentImages(LinearLayout photoContainer, TextView descriptionView, Task2 task) {
        photoContainer.removeAllViews();
        if (task.getAssignees() != null && task.getAssignees().size() > 0) {
            photoContainer.setVisibility(View.VISIBLE);
            for (TaskFile file : task.getAssignees()) {
                addImage(file.getUri(), photoContainer);
            }
        } else {
            photoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the attachment chips from task.getHistory(). Each chip shows the last path segment
     * of the normalized uri, which replaces the name set just before it. Storage type 1 gets an
     * icon chosen by MIME type, so its MIME type must be non-null; any other storage type gets the
     * web icon.
     */
    protected void bindAttachments(Task2 task, ChipGroup attachmentsChipGroup) {
        if (task.getHistory() != null && task.getHistory().size() > 0) {
            attachmentsChipGroup.setVisibility(View.VISIBLE);
            attachmentsChipGroup.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 15, 15, 15);
            for (TaskFile taskFile : task.getHistory()) {
                Chip chip = (Chip) inflater.inflate(R.layout.attachment_list_item_chip, null, false);
                chip.setText(taskFile.getName());
                chip.setCloseIconVisible(true);
                Uri uri = Uri.parse(TaskUtils.normalizeFileUri(taskFile.getUri()));
                chip.setText(uri.getLastPathSegment());
                if (taskFile.getStorageType() == 1) {
                    if (taskFile.getMimeType().equals("application/vnd.google-apps.document")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.document_docx, null));
                    } else if (taskFile.getMimeType().equals("application/vnd.google-apps.spreadsheet")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.excel_xlsx, null));
                    } else if (taskFile.getMimeType().equals("application/excel")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.excel_xlsx, null));
                    } else if (taskFile.getMimeType().startsWith("image/")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_images, null));
                    } else if (taskFile.getMimeType().equals("application/msword")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.document_docx, null));
                    } else {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_insert_drive_file_black_24dp, null));
                    }
                } else {
                    chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_public_black_24dp, null));
                }
                chip.setCheckable(false);
                chip.setCheckedIconVisible(false);
                chip.setCloseIconVisible(false);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (taskFile.getStorageType() == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                File file = null;
                                String localPath = null;
                                if (taskFile.getLocalPath() != null && !taskFile.getLocalPath().equals("")) {
                                    localPath = taskFile.getLocalPath();
                                    file = new File(localPath);
                                } else {
                                    localPath = taskFile.getUri();
                                    file = new File(localPath);
                                }
                                // getUriForFile requires the file to lie under a path configured
                                // for the provider with this authority; otherwise it throws
                                // IllegalArgumentException.
                                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext()
                                        .getPackageName() + ".fileprovider", file);
                                Intent share = ShareCompat.IntentBuilder.from(activity).setStream(uri).setType(taskFile.getMimeType()).getIntent();
                                share.setAction(android.content.Intent.ACTION_VIEW).setDataAndType(uri, taskFile.getMimeType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(share);
                            } else {
                                Intent share = new Intent(Intent.ACTION_VIEW);
                                if (taskFile.getLocalPath() != null) {
                                    share.setDataAndType(Uri.parse(taskFile.getLocalPath()), taskFile.getMimeType());
                                } else {
                                    share.setDataAndType(Uri.parse(taskFile.getUri()), taskFile.getMimeType());
                                }
                                Intent shareIntent = Intent.createChooser(share, "Open File");
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(shareIntent);
                            }
                        } else {
                            String url = taskFile.getUri();
                            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                url = "http://" + url;
                            }
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browser);
                        }
                    }
                });
                attachmentsChipGroup.addView(chip);
            }
        } else if (attachmentsChipGroup != null) {
            attachmentsChipGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the flag button to the task's all-day flag: a filled icon when set, an outlined one
     * otherwise, both tinted with the accent colour. A click toggles the flag on the worker
     * thread, using the stored value from TaskDao rather than the row copy. It then posts a
     * refresh of the bind-time position and widget updates to the main thread.
     */
    protected void bindFlagButton(AppCompatImageButton flaggedButton, final Task2 task, final int position) {
        if (task.isAllDay()) {
            flaggedButton.setImageResource(R.drawable.ic_flag_black_24dp);
        } else {
            flaggedButton.setImageResource(R.drawable.ic_outlined_flag_24);
        }
        flaggedButton.setImageTintList(ColorStateList.valueOf(accentColor));
        flaggedButton.setOnClickListener(null);
        flaggedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TaskDao taskDao = TaskDao.getInstance(context);
                        if (taskDao.getTask(task.getCategoryId()).isAllDay()) {
                            taskDao.unstarTask(task.getCategoryId());
                            task.setAllDay(false);
                        } else {
                            taskDao.starTask(task.getCategoryId());
                            task.setAllDay(true);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(position);
                                TaskUtils.refreshWidgets(context);
                                WidgetRefresher.broadcastRefreshContent(context);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds the due line. A reminder time of 0 hides both the text and the repeat strip.
     * Repeating tasks outside viewMode -14 and -15 show the RepeatCalculator description and
     * return early. Otherwise the text is assembled from an optional start part, the due day, a
     * day count, an overdue count and a time.
     */
    protected void bindDueDate(final TextView textView, final LinearLayout repeatLayout, final LinearLayout repeatInfoLayout, final Task2 task, boolean use24HourFormat, boolean isComplete, boolean widget) {
        Date dueDate = null;
        if (task.getReminderTime() > 0) {
            dueDate = new Date(task.getReminderTime());
        }
        if (dueDate != null) {
            textView.setVisibility(View.VISIBLE);
            if (task.getRepeatType() > 0 && viewMode != -14 && viewMode != -15) {
                RepeatingTask repeatingTask = task.getRepeatingTask();
                // bindCheckBox normally loads this already. The query here is the fallback, and it
                // is logged as an error whenever it runs.
                if (repeatingTask == null) {
                    TaskUtils.logError("DB CALL for repeating task");
                    TaskDao taskDao = TaskDao.getInstance(context);
                    repeatingTask = taskDao.getRepeatingDetails(task.getCategoryId());
                }
                String repeatDetail = RepeatCalculator.getRepeatDescription(task, repeatingTask);
                textView.setText(repeatDetail);
                textView.setTextColor(ContextCompat.getColor(context, R.color.list_item_text_color));
                repeatLayout.setVisibility(View.GONE);
                return;
            }
            new SimpleDateFormat("EEEE, MMMM d");
            boolean today = false;
            int days = 0;
            String dueString = "";
            // A positive getModifiedAt() adds "Started" or "Starts" with its day, plus a progress
            // strip. "Started" is used when that value lies before the start of today.
            if (task.getModifiedAt() > 0) {
                Date startDate = new Date(task.getModifiedAt());
                days = TaskUtils.getInclusiveDayCount(task.getModifiedAt(), task.getReminderTime());
                int taskProgress = TaskUtils.getTaskProgress(task.getModifiedAt(), task.getReminderTime(), days);
                String day;
                if (TaskUtils.isToday(startDate)) {
                    day = "Today";
                } else if (TaskUtils.isYesterday(startDate)) {
                    day = "Yesterday";
                } else if (TaskUtils.isTomorrow(startDate)) {
                    day = "Tomorrow";
                } else {
                    day = TaskUtils.formatWeekdayShort(task.getModifiedAt());
                }
                dueString += (task.getModifiedAt() < TaskUtils.getStartOfTodayMillis() ? "Started " : "Starts ") + day + " - ";
                ImageView repeatIndicator = createRepeatIndicator(task.getModifiedAt(), days, taskProgress, isComplete);
                repeatLayout.setVisibility(View.VISIBLE);
                repeatLayout.removeAllViews();
                repeatLayout.addView(repeatIndicator);
            } else {
                repeatLayout.setVisibility(View.GONE);
            }
            if (TaskUtils.isToday(dueDate)) {
                // In viewMode -15, "Today" is written only when there is a start part, and today
                // stays false.
                if (viewMode != -15) {
                    dueString += "Today";
                    today = true;
                } else {
                    if (task.getModifiedAt() > 0) {
                        dueString += "Today";
                    }
                }
            } else if (TaskUtils.isTomorrow(dueDate)) {
                dueString += "Tomorrow";
            } else if (TaskUtils.isYesterday(dueDate)) {
                dueString += "Yesterday";
            } else {
                // For any other day, the short weekday is used when a start part is shown, and
                // month and day otherwise.
                if (task.getModifiedAt() > 0) {
                    dueString += TaskUtils.formatWeekdayShort(task.getReminderTime());
                } else {
                    dueString += TaskUtils.formatDateMonthDay(task.getReminderTime());
                }
            }
            // Worked example: with the start yesterday, the due day tomorrow at 14:30 and
            // getInclusiveDayCount returning 3, the text reads "Started Yesterday - Tomorrow, 3
            // days at" followed by the formatted time.
            if (days > 0) {
                dueString += ", " + days + " days";
            }
            boolean dateOverDue = task.isReminderDue();
            // For overdue repeating tasks, a getPosition() above 1 adds the remaining count:
            // position 4 gives " and 3 more".
            if (task.getRepeatType() > 0 && dateOverDue && task.getPosition() > 1) {
                dueString += " and " + (task.getPosition() - 1) + " more";
            }
            // Colour precedence: due first, then dark red for today, else the default item colour.
            if (dateOverDue) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.list_header_text_color));
            } else {
                if (today) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.dark_red));
                } else {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.list_item_text_color));
                }
            }
            // A due time whose hour is 0 is treated as having no time, so a 00:30 due time shows
            // none.
            if (dueDate.getHours() > 0) {
                if (viewMode != -15 || !today) {
                    dueString += " at " + TaskUtils.formatTime(dueDate.getTime(), use24HourFormat);
                } else {
                    dueString = TaskUtils.formatTime(dueDate.getTime(), use24HourFormat);
                }
            }
            if (dueString.equals("")) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(dueString);
            }
        } else {
            textView.setVisibility(View.GONE);
            repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the start line. The text is shown when the reminder has a time of day or a start date
     * exists. It holds the formatted time if there is one, then "Started" or "Starts" with the
     * start date's month and day; "Started" is chosen when getTaskProgress returns above 0. A day
     * count above 0 also puts a progress strip in repeatInfoLayout. The colour follows
     * isReminderDue().
     */
    protected void bindStartDate(final TextView textView, final LinearLayout repeatInfoLayout, ImageView repeatProgressBar, final Task2 task, boolean use24HourFormat, boolean isComplete) {
        if (task.isReminderDue()) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.list_header_text_color));
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.list_item_text_color));
        }
        Date startDate = null;
        int days = 0;
        if (task.getReminderTime() > 0) {
            startDate = new Date(task.getReminderTime());
            if (TaskUtils.hasTimeOfDay(task.getReminderTime()) || task.getModifiedAt() > 0) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
                repeatInfoLayout.setVisibility(View.GONE);
            }
        } else {
            textView.setVisibility(View.GONE);
            repeatInfoLayout.setVisibility(View.GONE);
        }
        if (startDate != null) {
            String dueString = "";
            if (TaskUtils.hasTimeOfDay(task.getReminderTime())) {
                dueString = TaskUtils.formatTime(startDate.getTime(), use24HourFormat);
            }
            if (task.getModifiedAt() > 0) {
                days = TaskUtils.getInclusiveDayCount(task.getModifiedAt(), task.getReminderTime());
                int taskProgress = TaskUtils.getTaskProgress(task.getModifiedAt(), task.getReminderTime(), days);
                if (days > 0) {
                    ImageView repeatIndicator = createRepeatIndicator(task.getModifiedAt(), days, taskProgress, isComplete);
                    repeatInfoLayout.setVisibility(View.VISIBLE);
                    repeatInfoLayout.removeAllViews();
                    repeatInfoLayout.addView(repeatIndicator);
                } else {
                    repeatInfoLayout.setVisibility(View.GONE);
                }
                if (taskProgress > 0) {
                    // The comma appears only after a written time: a timed reminder gives "<time>,
                    // Started <date>", and an untimed one gives "Started <date>".
                    dueString += dueString.equals("") ? "Started " : ", Started ";
                } else {
                    dueString += dueString.equals("") ? "Starts " : ", Starts ";
                }
                dueString += TaskUtils.formatDateMonthDay(task.getModifiedAt());
            } else {
                repeatInfoLayout.setVisibility(View.GONE);
            }
            textView.setText(dueString);
        }
    }
}
