/*
 * Shows one task, found by the "TASK_ID" argument, and lets the user complete, snooze, reschedule,
 * edit, share or delete it. onAttach stores the context and activity and builds the image options.
 * onCreateView reads the launch flags, loads the task and wires the done checkbox and the close,
 * schedule and snooze buttons. onResume then calls bindTask, which reloads the task and fills each
 * section from the DAO; the refresh receiver and onEditClosed (when opened from a list) call
 * bindTask again. Every click handler reads the shared task field when it runs, so it acts on the
 * record loaded by the most recent bind.
 */
package app.tasks.ui2;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;
import app.tasks.db.Location2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskLog;

import app.tasks.ui.TaskListFragment2;
import app.fragments.detail.MessageDetailFragment;
import app.location.LocationPickerFragment;
import app.recurrence.EditTaskBottomSheet;
import app.recurrence.DueDatePickerSheet;
import app.schedule.TaskUtils;
import app.schedule.RepeatCalculator;
import app.schedule.WidgetRefresher;
import app.notify.ReminderScheduler;

import calendar.CalendarEvents;

import app.base.BaseFragment;

import app.listeners.ListActionCallbacks;
import app.listeners.AttachSource;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;
import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.taltano.tasks.view.custom.SquareImageView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TaskDueFragment extends BaseFragment implements ListActionCallbacks, AttachSource {

    /**
     * Set in onAttach and used for DAO lookups, resources, system services and starting
     * activities, so it is non-null only once the fragment is attached.
     */
    private Context context;

    /**
     * Captured in onAttach. It is the activity finished when this screen closes outside a list,
     * and the one searched for the tablet pane.
     */
    private Activity activity;

    /**
     * Inflated in onCreateView. bindTask finds every section view through it, so bindTask can only
     * run after onCreateView.
     */
    private View rootView;

    private Button snoozeButton;

    /**
     * bindTask gives it a new adapter on each bind; its selection listener writes the chosen
     * length into snoozeDuration.
     */
    private Spinner snoozeSpinner;

    /**
     * Loaded in onCreateView and replaced on every bindTask call; handlers read it at click time,
     * not at wiring time.
     */
    private Task2 task;

    /**
     * Read from the "FROM_LIST" and "FROM_NOTIFICATION" arguments. fromList decides whether
     * leaving pops the back stack or finishes the activity; fromNotification decides whether
     * snooze controls stay visible.
     */
    private boolean fromList, fromNotification;

    /**
     * startReminder comes from "START_REMINDER" and is passed to bindTask as isReminder.
     * hasContactsPermission is set to true by bindTask once READ_CONTACTS is granted and gates the
     * contact rows.
     */
    private boolean startReminder, hasContactsPermission;

    /**
     * Section containers looked up in onCreateView; bindTask toggles listRow and reminderLayout,
     * and extraLayout starts hidden.
     */
    private LinearLayout headerLayout, listRow, reminderLayout, extraLayout;

    private TextView extraText;

    private CheckBox doneCheckBox;

    // Tablets
    private boolean isTablet;

    /**
     * Holds the edit sheet given through setBottomSheet; it stays null until the edit menu item is
     * used, and showAddTaskSheet and dismissSheet do nothing while it is null.
     */
    private EditTaskBottomSheet editSheet;

    /**
     * Built in onAttach with a placeholder for loading and failure and a rounded displayer; used
     * for contact photos. The attachment grid builds its own options.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Registered in onResume through WidgetRefresher and unregistered in onDestroy, so refresh
     * broadcasts reach this screen while it exists.
     */
    protected BroadcastReceiver refreshReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive(Context context, Intent intent) {

            TaskUtils.logDebug("TadkDueFragment refreshReceiver()");

            // Rebinds using the task id from the arguments, as onResume does, so a task that
            // could not be loaded is handled by bindTask.
            bindTask(getArguments().getInt("TASK_ID", -1), startReminder);

        }

    };

    /**
     * Keeps onResume from registering the receiver a second time when the fragment resumes again,
     * and keeps onDestroy from unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Snooze length in minutes. The default of 20 matches spinner position 0, which bindTask
     * selects on each bind.
     */
    private int snoozeDuration = 20;

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by tapping outside it. Only the
     * delete button changes data; cancel just closes the dialog.
     */
    private void showDeleteDialog() {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(getString(R.string.label_confirm_delete));

        builder.setMessage(getString(R.string.confirm_delete_cannot_be_undone)).setCancelable(false).setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        TaskDao dao = TaskDao.getInstance(context);

                        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

                        // Gather entity Id for sync
                        int entityId = -1;
                        // The entity id for remote sync is looked up only when an account is set
                        // and the task belongs to a list with a positive id; otherwise it stays -1
                        // and no remote delete request is sent.
                        int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
                        if (accountId > 0 && task.getGroupId() > 0) {
                            entityId = dao.getSyncEntityId(task, accountId);
                        }

                        // Cancel alarm
                        ReminderScheduler.cancelReminders(context, dao, task);

                        // The remote branch runs only when sync is set up and export is on; export
                        // defaults to true, so an unset value counts as enabled.
                        boolean sync = prefs.getBoolean("GTASKS_SETUP", false);
                        boolean tasksTwoWay = prefs.getBoolean("GTASKS_EXPORT", true);
                        if (sync && tasksTwoWay) {

                            TaskUtils.logDebug("Sending remote delete requests..");

                            // Delete related records
                            TaskUtils.deleteTaskRecursive(task, accountId, dao, context);

                            // Delete remote task
                            if (entityId > 0) {
                                // Remote deletion is queued as a service request carrying the
                                // entity id and a type of 2, instead of being done on this thread.
                                Intent serviceIntent = new Intent(context, TasksWebService.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                serviceIntent.putExtra("ENTITY_ID", entityId);
                                serviceIntent.putExtra("TYPE", 2);
                                TasksWebService.startSync(context, serviceIntent);
                            }

                        }

                        // Local delete
                        dao.deleteTask(task);
                        dao.deleteChildTasks(task.getCategoryId());
                        dao.deleteTaskLinks(task);
                        dao.deleteTaskAttachments(task);
                        dao.deleteTaskAlarms(task);
                        dao.deleteTaskEmails(task.getCategoryId());
                        dao.deleteRepeatingTaskDetails(task.getCategoryId());
                        dao.deleteTaskHistory(task.getCategoryId());

                        // Widgets are refreshed after the rows are gone so they no longer list the
                        // deleted task.
                        TaskUtils.refreshWidgets(context);

                        // Back
                        if (fromList) {
                            getFragmentManager().popBackStack();
                        }
                        else {
                            activity.finish();
                        }

                    }

                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }

                });

        builder.create().show();

    }

    /**
     * Reloads the task by id and fills every section of rootView from the DAO. isReminder puts the
     * reminder label in front of the due text and colours it orange. Each section is shown or
     * hidden on every call, so a rebind after an edit also hides sections whose data has been
     * removed.
     */
    private void bindTask(int taskId, boolean isReminder) {

        TaskDao dao = TaskDao.getInstance(context);

        task = dao.getTask(taskId);

        // -1 means no location. Only on legacy Android is a location id read from the arguments,
        // and that id later replaces the due text.
        long locationId = -1;

        // Legacy for older Android versions
        if (TaskUtils.isLegacyAndroid()) {
            locationId = getArguments().getLong("LOCATION_ID", -1);
        }

        // A missing task or a category id of zero or below means no usable task. The activity finishes and nothing
        // is bound.
        if (task == null || task.getCategoryId() <= 0) {

            activity.finish();

            return;

        }

        // Display list name if chosen
        TaskList2 list = dao.getListById(task.getGroupId());
        if (list != null) {
            setToolbarTitle(list.getListName());
        }
        else {
            if (task.getGroupId() == -50) {
                setToolbarTitle(getString(R.string.button_starred));
            }
        }

        // Title
        TextView title = rootView.findViewById(R.id.task_title);
        title.setText(task.getTitle());

        // Has sub-tasks and if so, display button
        LinearLayout listBtn = rootView.findViewById(R.id.list_btn);
        // Child tasks are found by this task's category id. With one or more, the row shows their
        // count and tapping it opens TaskListFragment2 with that id.
        List childTasks = dao.getChildTasks(task.getCategoryId());
        TextView childCount = rootView.findViewById(R.id.child_count);
        if (childTasks.size() > 0) {

            listRow.setVisibility(View.VISIBLE);

            childCount.setText("" + childTasks.size());

            // Click action for sub-tasks
            listBtn.setClickable(true);
            listBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new TaskListFragment2();
                    FragmentTransaction f = getFragmentManager().beginTransaction();

                    Bundle args = new Bundle();
                    args.putBoolean("IS_TABLET", isTablet);
                    args.putInt("TASK_ID", task.getCategoryId());
                    fragment.setArguments(args);

                    // On tablets, found in onCreateView by the presence of the secondary pane, the
                    // new screen replaces the secondary pane; on phones it replaces the main
                    // fragment container.
                    int detailsFragmentId = R.id.fragment_secondary;
                    if (!isTablet) {
                        detailsFragmentId = R.id.fragment;
                    }

                    f.replace(detailsFragmentId, fragment);
                    f.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    f.addToBackStack(null);
                    f.commit();

                }

            });

        }
        else {
            listRow.setVisibility(View.GONE);
        }

        // Notes
        LinearLayout notesLayout = rootView.findViewById(R.id.notes_layout);
        // The text from getRemoteId is shown as the notes; a null or empty value hides the notes
        // section.
        if (task.getRemoteId() != null && !task.getRemoteId().equals("")) {

            notesLayout.setVisibility(View.VISIBLE);

            TextView notes = rootView.findViewById(R.id.notes);
            notes.setText(task.getRemoteId());

        }
        else {
            notesLayout.setVisibility(View.GONE);
        }

        // Reminder time
        TextView due = rootView.findViewById(R.id.due_date);
        // Both strings start empty, so with no reminder time the due text stays empty unless a
        // later branch sets it.
        String timefmt = "";
        String duetxt = "";
        if (task.getReminderTime() > 0) {

            // Set time
            boolean twenty4Hour = TaskUtils.is24HourFormat(context);
            // For example, a reminder at nine with a 12-hour setting gives a time such as "9:00
            // AM", and the due text becomes the due label, a space and that time. If formatting
            // returns an empty string, the second due label is used alone.
            timefmt = TaskUtils.formatTime(task.getReminderTime(), twenty4Hour);
            duetxt = timefmt.equals("") == true ? getString(R.string.label_due_text2) : getString(R.string.label_due_text) + " ";
            duetxt += "" + timefmt;

        }

        if (isReminder) {
            // Builds "<reminder label>, <due text>", and the prefix is added even when the due
            // text is still empty.
            duetxt = getString(R.string.label_reminder) + ", " + duetxt;
        }

        // With no reminder time this Date holds the epoch, so none of the today, yesterday or
        // tomorrow checks match, and the else branch adds nothing because the reminder time is not
        // positive.
        Date remMillis = new Date();
        remMillis.setTime(task.getReminderTime());

        // Repeats
        LinearLayout repeatLayout = rootView.findViewById(R.id.repeat_task_layout);
        // For a repeating task the repeat description from RepeatCalculator replaces the whole due
        // text, including any reminder prefix. Tapping the row opens TaskDetailFragment for the
        // same id.
        if (task.getRepeatType() > 0) {

            // Display
            repeatLayout.setVisibility(View.VISIBLE);

            RepeatingTask rTask = dao.getRepeatingDetails(task.getCategoryId());
            duetxt = RepeatCalculator.getRepeatDescription(task, rTask);

            // Click action to view repeating task
            repeatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new TaskDetailFragment();
                    Bundle args = new Bundle();
                    args.putInt("TASK_ID", task.getCategoryId());

                    fragment.setArguments(args);

                    int detailsFragmentId = R.id.fragment_secondary;
                    if (!isTablet) {
                        detailsFragmentId = R.id.fragment;
                    }

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(detailsFragmentId, fragment, "viewRepeatingTask");
                    ft.addToBackStack(null);
                    ft.commit();

                }

            });

        }
        else {

            // Hide
            repeatLayout.setVisibility(View.GONE);

            // Append day text
            if (TaskUtils.isToday(remMillis)) {
                if (timefmt.equals("")) {
                    duetxt = getString(R.string.text_due_today);
                }
            }
            else if (TaskUtils.isYesterday(remMillis)) {
                duetxt += (" " + getString(R.string.task_overdue));
            }
            else if (TaskUtils.isTomorrow(remMillis)) {
                duetxt += (" " + getString(R.string.label_tomorrow));
            }
            else {
                if (task.getReminderTime() > 0) {
                    duetxt += (" " + TaskUtils.formatDayMonth(task.getReminderTime()));
                }
            }

        }

        AppCompatImageView locImg = rootView.findViewById(R.id.location_img);
        // A location passed in on legacy Android replaces the due text with the on or off label,
        // chosen by whether the trigger type is positive, followed by the location name.
        if (locationId > 0) {

            locImg.setVisibility(View.VISIBLE);

            Location2 location = dao.getLocation(locationId);
            if (location.getTriggerType() > 0) {
                duetxt = getString(R.string.text_on) + " " + location.getLocationName();
            }
            else {
                duetxt = getString(R.string.text_off) + " " + location.getLocationName();
            }

        }
        else {
            locImg.setVisibility(View.GONE);
        }

        // Linked location
        List locations = dao.getTaskLocations(task);
        LinearLayout placeRow = rootView.findViewById(R.id.place_row_layout);
        TextView placeText = rootView.findViewById(R.id.place_row_text);

        // The place row is shown only on legacy Android, when no location came in the arguments,
        // and when the task has linked locations. Names are joined with ", ", and locationId ends
        // up as the id of the last non-null location.
        if (locations.size() > 0 && locationId <= 0 && TaskUtils.isLegacyAndroid()) {

            placeRow.setVisibility(View.VISIBLE);

            // Display linked location's name
            String text = "";
            for (Iterator < Location2 > i = locations.iterator(); i.hasNext(); ) {

                Location2 location = i.next();
                if (location != null) {
                    locationId = location.getLocationId();
                    text = text + (text.equals("") ? location.getLocationName() : ", " + location.getLocationName());
                }

            }

            placeText.setText(text);

            // Show view location screen if one described for task
            if ((locations.size() > 0 && locations.size() == 1)) {

                placeRow.setClickable(true);

                // A final copy is needed because the listener captures it and locationId is
                // reassigned above.
                final long _locationId = locationId;
                placeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Fragment fragment = LocationPickerFragment.newInstance(null, _locationId);

                        int detailsFragmentId = R.id.fragment_secondary;
                        if (!isTablet) {
                            detailsFragmentId = R.id.fragment;
                        }

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(detailsFragmentId, fragment, "viewLocation");
                        ft.addToBackStack(null);
                        ft.commit();

                    }

                });

            }

        }
        else {
            placeRow.setVisibility(View.GONE);
        }

        // Reminder-mode text is orange and a due reminder is red. Otherwise the text turns orange
        // only when modifiedAt is zero or below, and in all other cases the colour is left as it
        // was.
        if (duetxt != null && !duetxt.equals("")) {

            reminderLayout.setVisibility(View.VISIBLE);

            due.setText(duetxt);

            if (isReminder) {

                due.setTextColor(ContextCompat.getColor(context, R.color.color_orange));

            }
            else {

                if (task.isReminderDue()) {

                    due.setTextColor(ContextCompat.getColor(context, R.color.Red));

                }
                else {

                    if (task.getModifiedAt() <= 0) {
                        due.setTextColor(ContextCompat.getColor(context, R.color.color_orange));
                    }

                }

            }

        }
        else {
            reminderLayout.setVisibility(View.GONE);
        }

        // Associated email
        TaskEmail email = dao.getTaskEmail(task.getCategoryId());
        LinearLayout emailLayout = rootView.findViewById(R.id.email_layout);
        if (email != null && email.getFromEmail() != null) {

            emailLayout.setVisibility(View.VISIBLE);

            ImageView defaultPhoto = rootView.findViewById(R.id.default_person_photo);
            final TextView headerTitle = rootView.findViewById(R.id.default_person_photo_text);
            LinearLayout layout = rootView.findViewById(R.id.email_contact_layout);
            TextView mTitleTxt = rootView.findViewById(R.id.list_item_entry_title);
            TextView subjectTxt = rootView.findViewById(R.id.list_item_entry_summary);

            // Set photo
            bindContact(email, defaultPhoto, headerTitle);

            mTitleTxt.setText(email.getFromName());
            subjectTxt.setText(email.getSubject());

            // Click event to view related email
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new MessageDetailFragment();
                    Bundle args = new Bundle();
                    args.putInt("TASK_ID", task.getCategoryId());
                    args.putBoolean("FROM_TASK", true);
                    fragment.setArguments(args);

                    int detailsFragmentId = R.id.fragment_secondary;
                    if (!isTablet) {
                        detailsFragmentId = R.id.fragment;
                    }

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(detailsFragmentId, fragment, "viewMessage");
                    ft.addToBackStack(null);
                    ft.commit();

                }

            });

        }
        else {
            emailLayout.setVisibility(View.GONE);
        }

        // Related contacts
        List contacts = dao.getTaskContacts(task);
        List attachments = dao.getTaskImages(task);
        List files = dao.getTaskFiles(task);

        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) pixels, (int) pixels);
        params.setMargins(5, 5, 5, 5);

        LinearLayout contactsContainer = rootView.findViewById(R.id.recipient_layout);
        // Emptied first so that a rebind does not stack a second copy of each contact row.
        contactsContainer.removeAllViews();
        // Permission is checked on each bind, so granting it while the screen is open takes effect
        // on the next refresh or resume.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            hasContactsPermission = true;
        }

        if (hasContactsPermission) {

            for (Iterator < TaskContact > i = contacts.iterator(); i.hasNext(); ) {

                final TaskContact contact = i.next();

                LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_contact, null, false);
                ImageView photo = layout.findViewById(R.id.default_person_photo);

                ContentResolver cr = activity.getContentResolver();
                // The stored contact id is used as the contact's LOOKUP_KEY, limited to visible
                // groups. Only the first row is used, and its _ID builds the photo URI; with no
                // row the placeholder icon is shown.
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP + " = '1' " + "AND " + ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?", new String[]{String.valueOf(contact.getContactId())}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

                if (cur != null && cur.moveToFirst()) {

                    long contactId = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                    if (photoUri != null) {
                        ImageLoader.getInstance().displayImage(photoUri.toString(), photo, imageOptions);
                    }
                    else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_account_circle_cyan_48dp, photo, imageOptions);
                    }

                }
                else {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_account_circle_cyan_48dp, photo, imageOptions);
                }
                // The cursor is closed whether or not a row was found.
                if (cur != null) {
                    cur.close();
                }

                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Tapping a photo opens the contact by its lookup URI in a new task.
                        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getContactId()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }

                });
                TextView name = layout.findViewById(R.id.contact_name);
                name.setText(contact.getName());

                contactsContainer.addView(layout);

            }

        }

        LinearLayout contactLayout = rootView.findViewById(R.id.contact_layout);
        // The contacts section shows only when there is at least one contact and the permission is
        // held, matching the condition under which rows were added.
        if (contacts.size() > 0 && hasContactsPermission) {
            contactLayout.setVisibility(View.VISIBLE);
        }
        else {
            contactLayout.setVisibility(View.GONE);
        }

        // The four options map by position in the listener below to 20, 60, 240 and 1440 minutes.
        // The spinner is reset to the first option on each bind.
        String[] snoozeArray = new String[]{getString(R.string.time_twenty_mins), getString(R.string.time_sixty_mins), getString(R.string.time_four_hours), getString(R.string.time_twenty_four_hours)};
        ArrayAdapter < String > adapter = new ArrayAdapter < String >(context, R.layout.layout_spinner, snoozeArray);
        adapter.setDropDownViewResource(R.layout.layout_spinner_closed_item);
        snoozeSpinner.setAdapter(adapter);
        snoozeSpinner.setSelection(0);
        snoozeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // Time
                if (position == 0) {
                    snoozeDuration = 20;
                }
                else if (position == 1) {
                    snoozeDuration = 60;
                }
                else if (position == 2) {
                    snoozeDuration = 240;
                }
                else if (position == 3) {
                    snoozeDuration = 1440;
                }

            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }

        });

        // Attachments
        LinearLayout imgLayout = rootView.findViewById(R.id.image_layout);
        if (attachments.size() > 0) {

            imgLayout.setVisibility(View.VISIBLE);

            // Set image count title
            String imgTitle = attachments.size() + " " + getString(R.string.label_attachment_many);

            if (attachments.size() == 1) {
                imgTitle = "1 " + getString(R.string.label_attachment_one);
            }

            TextView attachText = imgLayout.findViewById(R.id.attachments_text);
            attachText.setText(imgTitle);

            final LinearLayout attachmentContainer = rootView.findViewById(R.id.image_container);
            // Waits for layout so that getWidth inside populateImageGrid is not zero. The listener
            // removes itself first, so the grid is built once for each bind.
            attachmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    attachmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    populateImageGrid(attachmentContainer, attachments);

                }

            });

        }
        else {
            imgLayout.setVisibility(View.GONE);
        }

        // Related docs
        ChipGroup ingredientsChipGroup = rootView.findViewById(R.id.task_links_chips);
        if (files.size() > 0) {

            ingredientsChipGroup.setVisibility(View.VISIBLE);

            // Cleared before the chips are added so that rebinding does not duplicate them.
            ingredientsChipGroup.removeAllViews();

            LayoutInflater inflater = activity.getLayoutInflater();

            for (Iterator < TaskFile > i = files.iterator(); i.hasNext(); ) {

                final TaskFile taskFile = i.next();

                // The chip's text is first the file name and is then replaced by the last path
                // segment of the normalized URI, so the path segment is what gets shown.
                Chip chip = (Chip) inflater.inflate(R.layout.layout_ingredient_chip, null, false);
                chip.setText(taskFile.getFileName());
                chip.setCloseIconVisible(true);
                Uri uri = Uri.parse(TaskUtils.normalizeFileUri(taskFile.getFilePath()));
                chip.setText(uri.getLastPathSegment());

                // Set chip icon
                if (taskFile.getFileType() == 1) {

                    if (taskFile.getMimeType().equals("application/vnd.google-apps.document")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_description_white_24dp, null));
                    }
                    else if (taskFile.getMimeType().equals("application/vnd.google-apps.spreadsheet")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_table_white_24dp, null));
                    }
                    else if (taskFile.getMimeType().equals("application/excel")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_table_white_24dp, null));
                    }
                    else if (taskFile.getMimeType().startsWith("image/")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_photo_white_24dp, null));
                    }
                    else if (taskFile.getMimeType().equals("application/msword")) {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_microsoft_word_white_24dp, null));
                    }
                    else {
                        chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_attach_file_white_24dp, null));
                    }

                }
                else {

                    chip.setChipIcon(context.getResources().getDrawable(R.drawable.ic_link_white_24dp, null));

                }

                // Chips only open their target: they cannot be checked, and the close icon set
                // above is hidden again.
                chip.setCheckable(false);
                chip.setCheckedIconVisible(false);
                chip.setCloseIconVisible(false);

                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (taskFile.getFileType() == 1) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                File ff = null;
                                // The local path is used when present; otherwise the stored file
                                // path is used.
                                if (taskFile.getLocalPath() != null) {
                                    ff = new File(taskFile.getLocalPath());
                                }
                                else {
                                    ff = new File(taskFile.getFilePath());
                                }

                                Uri u = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", ff);

                                ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity).setStream(u).setType(taskFile.getMimeType());

                                Intent intent = intentBuilder.getIntent().setAction(Intent.ACTION_VIEW).setDataAndType(u, taskFile.getMimeType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                context.startActivity(intent);

                            }
                            else {

                                // Before N the path is parsed straight into a URI and offered
                                // through a chooser started in a new task.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (taskFile.getLocalPath() != null) {
                                    intent.setDataAndType(Uri.parse(taskFile.getLocalPath()), taskFile.getMimeType());
                                }
                                else {
                                    intent.setDataAndType(Uri.parse(taskFile.getFilePath()), taskFile.getMimeType());
                                }
                                Intent openInChooser = Intent.createChooser(intent, "Open File");
                                openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(openInChooser);

                            }

                        }
                        else {

                            String url = taskFile.getFilePath();
                            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                url = "http://" + url;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);

                        }

                    }

                });
                ingredientsChipGroup.addView(chip);

            }

        }
        else {
            ingredientsChipGroup.setVisibility(View.GONE);
        }

    }

    /**
     * Refuses a null or empty title with a toast. Otherwise it sends the title as the subject and
     * the getRemoteId text, shown elsewhere as the notes, as the body.
     */
    private void shareTask() {

        String title = task.getTitle();
        String notes = task.getRemoteId();

        if (title == null || title.equals("")) {
            Toast.makeText(context, "Task is empty", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, notes);
        startActivity(sharingIntent);

    }

    private void openAttachment(String path) {

        TaskUtils.openImage(context, path);

    }

    /**
     * The list-action callbacks below that only return false or have empty bodies do nothing on
     * this screen.
     */
    @Override
    public boolean onItemClick(int menuItemId) {

        // Unused
        return false;

    }

    @Override
    public void showAddTaskSheet() {

        // The sheet is known only after setBottomSheet has run.
        if (editSheet != null) {
            editSheet.show(getFragmentManager(), "add_task_sheet");
        }

    }

    @Override
    public boolean onItemLongClick(int itemId) {

        // Unused
        return false;

    }

    @Override
    public void setReorderable(boolean open) {

    }

    @Override
    public void finishActionMode() {


    }

    @Override
    public void onTasksChanged() {


    }

    @Override
    public void dismissSheet() {
        if (editSheet != null) {

            editSheet.dismiss();

        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

    }

    /**
     * Looks up device contacts by the sender address and uses the first match: its photo, or the
     * placeholder when the lookup returns no row, and a tap that opens the contact. With no match
     * the photo is hidden and the first letter of the sender name, or of the address when the name
     * is empty, is shown in upper case.
     */
    protected void bindContact(TaskEmail email, ImageView defaultPhoto, final TextView headerTitle) {

        List < String > contactIds = CalendarEvents.findContactsByEmail(context, email.getFromEmail());
        if (contactIds.size() > 0) {

            headerTitle.setVisibility(View.GONE);
            defaultPhoto.setVisibility(View.VISIBLE);

            final String contactId = contactIds.get(0);

            TaskUtils.logDebug("Contact Id: " + contactId + " for email: " + email.getFromEmail());

            ContentResolver cr = context.getContentResolver();
            final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP + " = '1' " + "AND " + ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " = ?", new String[]{String.valueOf(contactId)}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            if (cur != null && cur.moveToFirst()) {

                long id = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                ImageLoader.getInstance().displayImage(photoUri.toString(), defaultPhoto, imageOptions);

            }
            else {

                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_account_circle_cyan_48dp, defaultPhoto, imageOptions);

            }
            cur.close();

            // Click event to open contact
            defaultPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                }

            });

        }
        else {

            headerTitle.setVisibility(View.VISIBLE);
            defaultPhoto.setVisibility(View.GONE);

            // Show first character of email or name
            String display = "";

            if (email.getFromName() != null && !email.getFromName().equals("")) {
                // For example, a sender with no name whose address starts with "m" is shown as
                // "M".
                display = new String("" + email.getFromName().charAt(0));
            }
            else {
                display = new String("" + email.getFromEmail().charAt(0));
            }

            headerTitle.setText(display.toUpperCase());

        }

    }

    /**
     * Lays the images out in rows of two squares, each half the container's width; for example, a
     * width of 1080 gives 540-pixel squares, and five images fill rows of 2, 2 and 1. It must run
     * after layout, since it reads the container's width.
     */
    public void populateImageGrid(LinearLayout container, List taskImages) {

        int viewPadding = 1;
        int screenWidth = container.getWidth();
        int imageViewSize = screenWidth / 2;

        container.removeAllViews();

        LinearLayout parentLayout = new LinearLayout(context);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        int colCount = 0;
        for (Iterator < TaskFile > i = taskImages.iterator(); i.hasNext(); ) {

            TaskFile taskFile = i.next();

            // A row is flushed only when a third image arrives, so the last row, full or partial,
            // is added after the loop; an empty list still adds one empty row.
            if (colCount == 2) {

                container.addView(parentLayout, parentParams);

                colCount = 0;

                parentLayout = new LinearLayout(context);
                parentLayout.setOrientation(LinearLayout.HORIZONTAL);

            }

            SquareImageView iconImage = new SquareImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);
            iconImage.setLayoutParams(params);
            iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconImage.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);

            String uri = taskFile.getFilePath();
            if (!taskFile.getFilePath().startsWith("content://") && !taskFile.getFilePath().startsWith("file://")) {
                uri = "file://" + taskFile.getFilePath();
            }
            ImageLoader.getInstance().displayImage(uri, iconImage, options);

            final String path = taskFile.getFilePath();

            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(path);
                }
            });

            // Added with iconParams, which have the same size as the params set on the view just
            // above.
            parentLayout.addView(iconImage, iconParams);

            colCount++;

        }

        container.addView(parentLayout, parentParams);

    }

    /**
     * Leaves the screen the same way the delete and close paths do: pops the back stack inside a
     * list, otherwise finishes the activity.
     */
    public void closeScreen() {

        if (fromList) {

            getFragmentManager().popBackStack();

        }
        else {

            activity.finish();

        }

    }

    /**
     * Stores the sheet for showAddTaskSheet and dismissSheet; the cast holds only when an
     * EditTaskBottomSheet is passed in.
     */
    @Override
    public void setBottomSheet(com.google.android.material.bottomsheet.BottomSheetDialogFragment sheetDialog) {
        editSheet = (EditTaskBottomSheet) sheetDialog;
    }

    @Override
    public void onEditClosed() {

        // Inside a list the screen stays and is rebound with the current task's id. Otherwise the
        // activity finishes and the home screen is brought up.
        if (fromList) {

            bindTask(task.getCategoryId(), startReminder);

        }
        else {

            activity.finish();

            // Return home
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1001 with RESULT_OK finishes the activity; every result is still
        // passed on to super.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

            activity.finish();

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;

        activity = getActivity();

        // Set image loader options
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_account_circle_cyan_48dp).showImageOnFail(R.drawable.ic_account_circle_cyan_48dp).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer((int) pixels)).build();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu before inflating this screen's menu, so they are
        // not duplicated.
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_task, menu);

    }

     /**
      * Reads the arguments, loads the task once and wires the controls whose setup depends on how
      * the screen was opened. The task's sections themselves are filled later by bindTask in
      * onResume.
      */
     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.task_due, container, false);

        startReminder = getArguments().getBoolean("START_REMINDER", false);

        fromList = getArguments().getBoolean("FROM_LIST", false);

        fromNotification = getArguments().getBoolean("FROM_NOTIFICATION", false);

        setHasOptionsMenu(true);

        headerLayout = rootView.findViewById(R.id.header_layout);

        // The presence of the secondary pane in the activity marks a tablet layout, which decides
        // where the detail screens open.
        LinearLayout detailsLayout = activity.findViewById(R.id.fragment_secondary);

        if (detailsLayout != null) {
            isTablet = true;
        }

        TaskDao dao = TaskDao.getInstance(context);

        task = dao.getTask(getArguments().getInt("TASK_ID", -1));

        // With no task the view is returned without any controls wired, and the finishing activity
        // takes it away.
        if (task == null) {
            activity.finish();
            return rootView;
        }

        listRow = rootView.findViewById(R.id.list_row);
        reminderLayout = rootView.findViewById(R.id.layout_reminder);
        extraLayout = rootView.findViewById(R.id.extra_layout);
        extraText = rootView.findViewById(R.id.extra_text);
        extraLayout.setVisibility(View.GONE);

        // Defaults to today
        Calendar cal = Calendar.getInstance();
        // For repeating tasks the occurrence comes from "TASK_YEAR" and "TASK_DAY". When the year
        // is -1, today's year and day of year are used, for example day 45 of the current year;
        // the chosen pair is passed to setOccurrence.
        int year = getArguments().getInt("TASK_YEAR", -1);
        int dayInYear = getArguments().getInt("TASK_DAY", -1);

        if (task.getRepeatType() > 0) {

            dao.getRepeatingDetails(task.getCategoryId());

            // Check what time user wants to complete
            if (year == -1) {
                year = cal.get(Calendar.YEAR);
                dayInYear = cal.get(Calendar.DAY_OF_YEAR);
            }
            else {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.DAY_OF_YEAR, dayInYear);
            }

            dao.setOccurrence(task, year, dayInYear);

        }

        cal.getTimeInMillis();

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        doneCheckBox = rootView.findViewById(R.id.task_done);
        doneCheckBox.setVisibility(View.VISIBLE);

        // Final copies are kept for the checkbox handler, which completes or uncompletes exactly
        // this occurrence.
        final int completeYear = year;
        final int completeDayInYear = dayInYear;
        doneCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The starred flag mirrors the checkbox. Checking also cancels the notification
                // whose id is the task's category id.
                if (doneCheckBox.isChecked()) {

                    task.setStarred(true);
                    notificationManager.cancel(task.getCategoryId());

                }
                else {

                    task.setStarred(false);

                }

                // Check if completing a repeating task
                TaskDao dao = TaskDao.getInstance(context);
                if (task.getRepeatType() > 0) {

                    // Completing an occurrence records it in the DAO and queues
                    // RepeatingTaskService with TYPE 0 and the occurrence's year and day;
                    // unchecking only reverts the occurrence in the DAO.
                    if (doneCheckBox.isChecked()) {


                        dao.completeRepeatingTask(task, completeYear, completeDayInYear);

                        // Reschedule
                        Intent repeatIntent = new Intent(context, RepeatingTaskService.class);
                        repeatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        repeatIntent.putExtra("TASK_ID", task.getCategoryId());
                        repeatIntent.putExtra("TYPE", 0);
                        repeatIntent.putExtra("YEAR", completeYear);
                        repeatIntent.putExtra("DAY_IN_YEAR", completeDayInYear);

                        RepeatingTaskService.enqueue(context, repeatIntent);

                    }
                    else {

                        dao.uncompleteRepeatingTask(task, completeYear, completeDayInYear);

                    }

                }
                else {

                    // For a non-repeating task the task is marked archived and saved through
                    // updateTask.
                    task.setArchived(true);
                    dao.updateTask(task);

                }

                // Update widgets
                TaskUtils.refreshWidgets(context);

            }

        });

        // Show as done
        if (task.getRepeatType() <= 0 && task.isStarred()) {
            doneCheckBox.setChecked(true);
        }

        Button closeRem = rootView.findViewById(R.id.btn_close_reminder);
        Button scheduleRem = rootView.findViewById(R.id.btn_schedule_alarm);
        snoozeButton = rootView.findViewById(R.id.btn_snooze_reminder);
        snoozeSpinner = rootView.findViewById(R.id.btn_dismiss_spinner);

        // Opening from an agenda widget hides close and snooze regardless of the flags checked below.
        if (getArguments().getBoolean("FROM_AGENDA", false)) {
            closeRem.setVisibility(View.GONE);
            snoozeButton.setVisibility(View.GONE);
            snoozeSpinner.setVisibility(View.GONE);
        }

        // Show snooze if from notification
        if (!fromNotification) {
            snoozeButton.setVisibility(View.GONE);
            snoozeSpinner.setVisibility(View.GONE);
        }
        // Close clears the task's notification, then either leaves the list or finishes the
        // activity and brings up the home screen.
        closeRem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clear
                notificationManager.cancel(task.getCategoryId());

                // Close
                if (fromList) {
                    closeScreen();
                }
                else {

                    activity.finish();

                    // Return home
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                }

            }

        });

        // Reschedule button
        if (task.getRepeatType() == 0) {

            // Set reminder text
            if (task.getReminderTime() <= 0) {
                scheduleRem.setText(getString(R.string.button_reminder));
            }

            final TaskDueFragment _fragment = this;
            scheduleRem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Clear
                    notificationManager.cancel(task.getCategoryId());

                    // The picker starts from the modified time in reminder mode, otherwise from
                    // the reminder time, and falls back to now when the chosen value is not
                    // positive.
                    Calendar cal = Calendar.getInstance();
                    if (startReminder) {
                        if (task.getModifiedAt() > 0) {
                            cal.setTimeInMillis(task.getModifiedAt());
                        }
                    }
                    else {
                        if (task.getReminderTime() > 0) {
                            cal.setTimeInMillis(task.getReminderTime());
                        }
                    }

                    // If schedule starting from reminder text
                    int reminderMode = 6;
                    if (startReminder) {
                        reminderMode = 11;
                    }

                    DueDatePickerSheet.newRefreshSheet(cal.getTimeInMillis(), reminderMode, task.getCategoryId(), _fragment).show(getFragmentManager(), "dateAndTimeBottomSheet");

                }

            });

        }
        else {
            scheduleRem.setVisibility(View.GONE);
        }

        if (fromList) {

            // Hide snooze and close buttons if from list
            snoozeButton.setVisibility(View.GONE);
            snoozeSpinner.setVisibility(View.GONE);
            closeRem.setVisibility(View.GONE);

        }
        else {

            // Snoozes from the current time; for example, 240 minutes chosen at 10:00 sets the
            // alarm for 14:00. The reminder is saved first, and the code returned by
            // insertReminder goes into the alarm's hour field before the alarm is scheduled.
            snoozeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    TaskDao dao = TaskDao.getInstance(context);

                    Calendar snoozeAlert = Calendar.getInstance();
                    snoozeAlert.add(Calendar.MINUTE, snoozeDuration);

                    boolean twenty4Hour = TaskUtils.is24HourFormat(context);
                    String formatTime = TaskUtils.formatTime(snoozeAlert.getTimeInMillis(), twenty4Hour);

                    TaskLog.debug("Reminder snoozed to : " + TaskUtils.formatDateMonthDay(snoozeAlert.getTimeInMillis()) + " at " + formatTime);

                    // Save Reminder as alarm (snoozed)
                    int alarmTypeCode = dao.insertReminder(task, snoozeAlert.getTimeInMillis(), true, startReminder);

                    // Set Alarm
                    Alarm alarm = new Alarm();
                    alarm.setHour(alarmTypeCode);
                    alarm.setTimestampMillis(snoozeAlert.getTimeInMillis());
                    ReminderScheduler.scheduleAlarm(context, task, alarm);

                    // After scheduling, the activity finishes and the home screen is brought up,
                    // so the snoozed reminder leaves the foreground.
                    activity.finish();

                    // Return home
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                }

            });

        }

        return rootView;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregisters only if onResume registered it, which avoids an IllegalArgumentException
        // from unregistering an unknown receiver.
        if (receiverRegistered) {
            context.unregisterReceiver(refreshReceiver);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.edit_task:
                // Open sheet dialog
                EditTaskBottomSheet editTaskFragment = EditTaskBottomSheet.newTaskInstance(task.getCategoryId(), this, isTablet);
                editTaskFragment.show(((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager(), "editTaskBottomSheet");
                setBottomSheet(editTaskFragment);
                break;
            case R.id.delete_task:
                showDeleteDialog();
                break;
            case R.id.share_task:
                shareTask();
                break;
            // The toolbar's up arrow leaves the same way as closeScreen does elsewhere.
            case android.R.id.home:
                closeScreen();
                break;
            default:
                // Items of the pickers opened over this screen are theirs to handle.
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    @Override
    public void onResume() {

        super.onResume();

        setupToolbar();

        setHomeAsUpEnabled(true);

        // Rebinds on every resume so that changes made on screens opened from here show up when
        // returning.
        bindTask(getArguments().getInt("TASK_ID", -1), startReminder);

        // Registration follows the bind, so refresh broadcasts are received only while this
        // fragment has been resumed at least once.
        if (!receiverRegistered) {
            WidgetRefresher.registerRefreshContentReceiver(context, refreshReceiver);
            receiverRegistered = true;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        TaskUtils.logDebug(activity.getClass().getSimpleName() + ".onViewCreated()");

    }

}
