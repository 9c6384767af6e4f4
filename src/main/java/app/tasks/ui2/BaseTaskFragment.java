/*
 * Shared editing logic for task screens. It keeps the start, due, reminder and repeat state that
 * dialog callbacks set, and draws the attached contacts, images, drive files, email and due-date
 * alarms into layouts that subclasses bind. Picker results arrive through the listener methods
 * (onDateSelected, onDateTimeSelected, onFileAttached, onItemsSelected, setEmail); each one
 * updates a field and redraws its layout. The save methods compare the in-memory lists with the
 * rows the TaskDao returns: they insert new entries, delete dropped ones and, for an active
 * account, queue a deletion record and start a TasksWebService sync. onAttach must run first,
 * because it sets hostActivity, appContext and imageOptions, which most methods use; the view
 * fields are left for subclasses to assign.
 */
package app.tasks.ui2;

import app.base.BaseFragment;

import app.fragments.detail.InboxFragment;
import app.fragments.detail.MessageDetailFragment;
import app.location.GeofenceHelper;
import app.location.TaskLocationsFragment;
import app.notify.ReminderScheduler;
import app.recurrence.DueDatePickerSheet;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.TaskContact;
import app.tasks.db.Location2;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Reminder;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskLog;

import app.tasks.editor.TaskEditorCallback;

import calendar.CalendarEvents;

import app.listeners.AttachResultListener;
import app.listeners.AttachmentListener;
import app.listeners.AttachmentSourceListener;
import app.listeners.ContactPickerListener;
import app.listeners.DateSelectedListener;
import app.listeners.DateTimeSelectedListener;
import app.listeners.LinkedItemListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.gms.location.Geofence;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Base fragment for task editing screens with their attachments, contacts, locations, reminders and repeat rules
 */

public abstract class BaseTaskFragment extends BaseFragment implements TaskEditorCallback, DateSelectedListener,
        AttachmentListener, ContactPickerListener, LinkedItemListener, AttachResultListener, AttachmentSourceListener, DateTimeSelectedListener  {

	/**
	 * Set in onAttach. Used for layout inflaters, contact queries, dialogs and the geofencing
	 * client.
	 */
	protected Activity hostActivity;
	protected LinearLayout linksLayout;
	protected LinearLayout driveFilesLayout;
	protected LinearLayout contactsRowLayout;
	protected LinearLayout attachmentsLayout;
	protected LinearLayout repeatLayout;
	protected LinearLayout locationLayout;

	protected LinearLayout tasksLayout;
	protected LinearLayout imagesLayout;
	protected LinearLayout dateRowLayout;
	protected LinearLayout notesLayout;
	protected LinearLayout messagesLayout;
	/**
	 * Holds the list given to onItemsSelected or onContactsLoaded. saveLocations and
	 * removeGeofences cast each entry to Location2, so entries must be locations.
	 */
	protected List googleAccountList;

    /**
     * Date parts use -1 for "not set". Months are zero-based as in Calendar, so the label code
     * adds 1 before parsing; for example dueMonth 0 is written as month 1.
     */
    protected int startYear = -1;
    protected int startMonth = -1;
    protected int startDay = -1;
    protected int dueYear = -1;
    protected int dueMonth = -1;
    protected int dueDay = -1;
    protected int startHour = -1;
    protected int startMinute = -1;
    /**
     * Written by setReminderTime and setStartTime. An hour of 0 marks the reminder as unset.
     */
    protected int reminderHour = -1;
    protected int reminderMinute = -1;

    /**
     * Filled by updateRepeatLabel from the repeat rule's end timestamp, when the rule has one.
     */
    protected int repeatYear = -1;
    protected int repeatMonth = -1;
    protected int repeatDay = -1;

    /**
     * A value of 0 means the task has no stored id. The pickers receive this value as TASK_ID, and
     * showEmailView makes the email row clickable only when it is positive.
     */
    protected int taskId = 0;

    protected boolean hasStartDate = false;
    protected boolean hasDueDate = false;
    protected boolean hasRepeat = false;
    protected boolean hasReminder = false;
    protected boolean hasStartTime = false;

    protected boolean hasDueTime = false;
    protected boolean hasStartTimeSet = false;

    /**
     * Set when a due-date pick adds or moves an alarm. updateDueDateLabel clears it when it
     * empties the alarm list for a repeating task.
     */
    protected boolean dueDateChanged = false;
    protected boolean reminderSet = false;
    protected boolean isSyncEnabled = false;

	/**
	 * setReminderTime and setStartTime pick one of these patterns through
	 * TaskUtils.is24HourFormat; for example 14:05 is shown as "2:05 PM" or "14:05".
	 */
	protected String timeFormat = "h:mm a";
	protected String time24Format = "H:mm";

	/**
	 * Built in onAttach with a placeholder image and rounded corners. Used for contact and sender
	 * photos; image thumbnails use imageLoaderOptions instead.
	 */
	protected DisplayImageOptions imageOptions;
	protected View rootView;

	protected boolean isNewTask = false;
	protected boolean isEditing = false;
	protected boolean isTablet = false;
	protected int calendarRequestCode = -1;

	protected Button startDateButton;
	protected Button dueDateButton;
	protected Button contactButton;
	protected Button emailButton;
	protected Button reminderDateButton;
	protected Button reminderTimeButton;
	protected Button reminderTimeLabelButton;
	protected Button attachCountButton;

	protected Button repeatButton;
	protected Button locationButton;
	protected Button linkButton;

	/**
	 * The contacts shown by showContacts. Its remove buttons delete entries from this list, and
	 * saveContacts compares it with stored rows. Null makes saveContacts delete every stored
	 * contact.
	 */
	protected List selectedContacts;
	protected TaskEmail attachedEmail;
	protected AppCompatImageButton dueButton;
	protected AppCompatImageButton attachButtonTop;
	protected AppCompatImageButton attachButtonBottom;
	protected AppCompatImageButton removeAttachButton;
	protected AppCompatImageButton addReminderButton;
	protected AppCompatImageButton attachmentButton;

	private static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

	/**
	 * The camera writes to this uri. For request 115, onActivityResult reads the image from here
	 * rather than from the result intent. ImageCopyTask also overwrites it with the cached copy's
	 * uri.
	 */
	protected Uri pendingImageUri;

	protected CheckBox allDayCheckBox;

	protected ImageView imageView;
	protected TextView bodyView;
	protected TextView titleView;

	protected RepeatingTask repeatRule;
	protected Spinner startSpinner;
	protected Spinner endSpinner;

	protected SharedPreferences preferences;
	protected Context appContext;

	/**
	 * One ImageView per image row drawn. showImages replaces the list before drawing the rows
	 * again.
	 */
	protected List imageViews = new ArrayList();
	/**
	 * String uris of attached images, normalised by toFileUriString. The remove buttons and
	 * saveLinks compare these strings exactly, so every entry must go through the same
	 * normalisation.
	 */
	protected List imagePaths = new ArrayList();
	/**
	 * Files attached through onFileAttached. saveDriveFiles matches them to stored rows by path.
	 */
	protected List<TaskFile> driveFiles = new ArrayList();
	private int imageCount = 0;
	/**
	 * The alarm whose row was last tapped in showDueDates. onDateTimeSelected uses it to find an
	 * alarm that has no positive getHour value.
	 */
	private Alarm editingAlarm;
	/**
	 * Alarms drawn by showDueDates into imagesLayout. Due-date picks add to or move entries in
	 * this list, and updateDueDateLabel empties it for repeating tasks.
	 */
	protected List<Alarm> dueDateEntries = new ArrayList();

	/**
	 * 0 or less means no repeat. updateRepeatLabel maps 1 to 6 to daily, weekdays, weekly, monthly
	 * by day, yearly and monthly by weekday.
	 */
	protected int repeatType = 0;
	protected String subject;
	protected TextView repeatLabel;

	protected static final String[] contactsPermissions = { Manifest.permission.READ_CONTACTS };
	protected static final String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	protected static final String[] accountsPermissions = { Manifest.permission.GET_ACCOUNTS };
	protected static final String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Registered in the constructor because an activity result launcher must be registered before
	 * the fragment is created; showImageDialog launches it for the gallery choice.
	 */
	protected ActivityResultLauncher imagePickerLauncher;
	/**
	 * Caching options with no placeholder and no rounding, used for image thumbnails in
	 * addImageView.
	 */
	protected DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true).build();

	/**
	 * Registers the system photo picker. Its uri goes through onImagePicked to startImageCopy;
	 * when the user backs out, the uri is null and startImageCopy shows a toast instead of
	 * copying.
	 */
	public BaseTaskFragment(){
		this.imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onImagePicked(this, (Uri) uri));
	}

	/**
	 * Static bridge from the launcher callback; it hands the uri to the given fragment's copy
	 * routine.
	 */
	public static void onImagePicked(BaseTaskFragment fragment, Uri uri) {
		fragment.startImageCopy(uri);
	}

	/**
	 * Passes the uri string to TaskUtils.openImage for viewing.
	 */
	private void viewImage(Uri uri) {
		TaskUtils.openImage(appContext, uri.toString());
	}

	/**
	 * Copies the content behind the uri into a "Cache" folder under the app's external files
	 * directory and returns the new absolute path. Returns null when the resolver gives no stream
	 * or the folder cannot be created. ImageCopyTask runs this on its background thread.
	 */
	private String copyUriToCache(Uri uri) throws IOException {
		InputStream inputStream = appContext.getContentResolver().openInputStream(uri);

		String filePath = null;
		if (inputStream != null) {
			int read;
			File file = new File(appContext.getExternalFilesDir(null), "Cache");
			// The folder is created on first use. If mkdirs fails, the stream is closed and null
			// is returned.
			boolean success = file.exists();
			if (!success) success = file.mkdirs();
			if (success) {
				// A null display name goes through String.valueOf, so the name part is "null".
				// A time prefix gives each pick its own cache file.
				String displayName = System.currentTimeMillis() + "_" + new File(String.valueOf(getDisplayName(uri))).getName();
				File target = new File(file, displayName);
				// The resolved target must sit directly inside the Cache folder. Otherwise the
				// stream is closed and the IOException ends the copy, which ImageCopyTask logs.
				if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
					inputStream.close();
					throw new IOException("Invalid file name: " + displayName);
				}
				filePath = target.getAbsolutePath();

				FileOutputStream outputStream = new FileOutputStream(filePath);
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				byte[] buffers = new byte[1024];
				while ((read = inputStream.read(buffers)) > 0) {
					outputStream.write(buffers, 0, read);
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} else {
				inputStream.close();
			}
		}
		return filePath;
	}

	/**
	 * Finds a visible contact by its lookup key and builds the contact's photo uri from its _ID.
	 * Returns null when no row matches; if several rows match, the first by localised display name
	 * is used.
	 */
	private Uri findContactPhotoUri(String lookupKey) {

		final Cursor cursor = hostActivity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'" + " AND " + ContactsContract.Contacts.LOOKUP_KEY
				+ " = ?", new String[] { String.valueOf(lookupKey) }, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		Uri photoUri = null;

		if (cursor != null && cursor.moveToFirst()) {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));

			photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}
		cursor.close();

		return photoUri;
	}

	/**
	 * Reads OpenableColumns.DISPLAY_NAME from the first row the provider returns, or null when
	 * there is no row. The try-with-resources block closes the cursor.
	 */
	private String getDisplayName(Uri uri) {
		String filename = null;

		try (Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null)) {

			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				filename = cursor.getString(index);
				TaskUtils.logDebug("Display Name {}" + filename);
			}
		}

		return filename;
	}

	/**
	 * Runs the copy off the main thread through ImageCopyTask, which shows a progress dialog and
	 * adds the image row when the copy finishes.
	 */
	private void startImageCopy(Uri fileUri) {
		if (fileUri != null) {
			new ImageCopyTask().execute(new Uri[]{fileUri});

		} else {
			TaskUtils.logError("File uri not found {}");
			Toast.makeText(appContext, "Unable to attach picture", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callback from the note editor; the saved text replaces the body view.
	 */
	@Override
	public void onNoteSaved(String note) {
		bodyView.setText(note);
	}

	/**
	 * Sends the title as the subject and the body as the text through ACTION_SEND. An empty title
	 * blocks sharing with a toast, even when the body has text.
	 */
	protected void shareTask() {
		String title = titleView.getText().toString();
		String body = bodyView.getText().toString();

		if (title != null && !title.equals("")) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, body);

			startActivity(intent);
		} else {
			Toast.makeText(appContext, "Task is empty", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDateSelected(int year, int monthOfYear, int dayOfMonth, int requestCodeX) {
		if (requestCodeX == 19) {
			dueYear = year;
			dueMonth = monthOfYear;
			dueDay = dayOfMonth;

			// Set day label
			updateDueDateLabel(false);
			// hasDueTime is set after updateDueDateLabel has drawn the label, so the "Starts"
			// prefix on this pick depends on the value hasDueTime had before it.
			hasDueTime = true;

			// Set default time for due date
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, dueYear);
			calendar.set(Calendar.MONTH, dueMonth);
			calendar.set(Calendar.DAY_OF_MONTH, dueDay);

			// A default reminder is set up only when sync is enabled. Repeating tasks get a
			// reminder-time label; one-off tasks get an entry in dueDateEntries.
			if (isSyncEnabled) {
				if (repeatType > 0) {
					long ms = 0;
					// When a start time other than 00:00 is set, the reminder is computed from it;
					// otherwise ReminderScheduler works from the preferences alone. Unset fields
					// hold -1, which also takes the else branch.
					if (startHour > 0 || startMinute > 0) {
						ms = ReminderScheduler.computeReminderTimeAt(preferences, calendar.getTimeInMillis(), startHour, startMinute);
					} else {
						ms = ReminderScheduler.computeReminderTime(preferences, calendar.getTimeInMillis());
					}
					// A result of 0 or less leaves the reminder label as it was.
					if (ms > 0) {
						calendar.setTimeInMillis(ms);
						setReminderTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
					}

				} else {
					// The first pick creates the alarm. Later picks move the first alarm to the
					// new day and keep its time of day, so an alarm at 9:30 moved to the newly
					// picked day still fires at 9:30.
					if (dueDateEntries.size() == 0) {
						Alarm alarm = new Alarm();
						if (startHour > 0 || startMinute > 0) {
							alarm.setTimestampMillis(ReminderScheduler.computeReminderTimeAt(preferences, calendar.getTimeInMillis(), startHour, startMinute));
						} else {
							alarm.setTimestampMillis(ReminderScheduler.computeReminderTime(preferences, calendar.getTimeInMillis()));
						}
						dueDateEntries.add(alarm);
					} else {

						Alarm alarm = (Alarm) dueDateEntries.get(0);

						calendar.setTimeInMillis(alarm.getTimestampMillis());
						calendar.set(Calendar.YEAR, dueYear);
						calendar.set(Calendar.MONTH, dueMonth);
						calendar.set(Calendar.DAY_OF_MONTH, dueDay);

						alarm.setTimestampMillis(calendar.getTimeInMillis());
					}

					dueDateChanged = true;
					showDueDates();
				}
			}

			// Refreshed because the monthly and yearly repeat labels are built from the due date.
			if (repeatType > 0) {
				updateRepeatLabel();
			}

		} else if (requestCodeX == 16) {
			// Picking a start date also clears any repeat rule and shows the repeat row with the
			// "once" label.
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;

			updateStartDateLabel();
			hasStartDate = true;

			repeatLayout.setVisibility(View.VISIBLE);
			repeatType = 0;
			repeatRule = null;
			updateRepeatLabel();

		}
	}




	/**
	 * Sets the due button to "Due <weekday month day>", or to "Starts ..." when hasDueTime is set
	 * and the task repeats. With skipIfUnset, nothing happens while no due year is set. For
	 * repeating tasks it also empties dueDateEntries and clears their rows.
	 */
	protected void updateDueDateLabel(boolean skipIfUnset){
		if ((skipIfUnset && dueYear == -1)) return;
		// Builds a string without zero padding; for example, dueMonth 0 and dueDay 5 give
		// "...-1-5". The yyyy-MM-dd parser reads that as the fifth of January, because the dashes
		// separate the fields.
		String isoDate = dueYear + "-" + (dueMonth + 1) + "-" + dueDay;
		Date itemDate = null;
		if (isoDate != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				itemDate = dateFormat.parse(isoDate);
			} catch (ParseException ex) {
				Log.e("Tasks", "Parsing ISO date failed", ex);
			}
		}

		String dueDateLabel;
		if (itemDate != null) {
			// If parsing fails, the label falls back to "Due Date", which still gets the "Due" or
			// "Starts" prefix below.
			dueDateLabel = new SimpleDateFormat("EEEE MMMM d").format(itemDate);
		} else {
			dueDateLabel = "Due Date";
		}

		if (hasDueTime && repeatType > 0) {
			dueDateLabel = "Starts " + dueDateLabel;
		} else {
			dueDateLabel = "Due " + dueDateLabel;
		}

		dueDateButton.setText(dueDateLabel);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, dueYear);
		calendar.set(Calendar.MONTH, dueMonth);
		calendar.set(Calendar.DAY_OF_MONTH, dueDay);

		// A repeating task replaces the alarm list with a new empty one and clears the drawn rows;
		// one-off tasks keep their alarms.
		if(repeatType > 0) {
			dueDateChanged = false;
			dueDateEntries = new ArrayList();
			showDueDates();
		}
	}

	/**
	 * Stores the time and shows "Reminder: <time>". An hour of 0 or less, midnight included, sets
	 * the label to "Reminder Time" and reminderSet to false, so 0:30 counts as no reminder.
	 */
	public void setReminderTime(int hour, int minute){
		reminderHour = hour;
		reminderMinute = minute;

		  if (hour > 0) {
			 // Today's Date only carries the hour and minute for formatting; its day is never
			 // shown.
			 Date date = new Date();
			date.setHours(reminderHour);
			date.setMinutes(reminderMinute);

			SimpleDateFormat format;
			if (TaskUtils.is24HourFormat(appContext)) {
				format = new SimpleDateFormat(time24Format);
			} else {
				format = new SimpleDateFormat(timeFormat);
			}

			String time = format.format(date);
			reminderTimeLabelButton.setText("Reminder: " + time);
			reminderSet = true;
		}  else {
			 reminderTimeLabelButton.setText("Reminder Time");
			 reminderSet = false;
		 }

	}

	@Override
	public void showContacts(List items, boolean isSelection) {
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				getResources().getDisplayMetrics());

		int layoutSize =  (int) pixels;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutSize, layoutSize);
		layoutParams.setMargins(5, 5, 5, 5);

		contactsRowLayout.setVisibility(View.VISIBLE);
		contactsRowLayout.removeAllViews();

		LayoutInflater layoutInflater = hostActivity.getLayoutInflater();

		for(Iterator it = items.iterator(); it.hasNext();) {
			final TaskContact contact = (TaskContact) it.next();

			final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.contact_item_2, null, false);
			ImageView picture = row.findViewById(R.id.picture);

			// getContactId holds the lookup key used both for the photo query and for the
			// CONTENT_LOOKUP_URI the tap opens.
			Uri contactUri = findContactPhotoUri(contact.getContactId());

			if(contactUri != null){
				ImageLoader.getInstance().displayImage(contactUri.toString(), picture, imageOptions);

			} else {
				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.no_photo_large, picture, imageOptions);
			}

			picture.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getContactId()));
					// FLAG_ACTIVITY_NEW_TASK lets the contact screen start from appContext, which
					// need not be an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					appContext.startActivity(intent);
				}
			});

			TextView contactName = row.findViewById(R.id.contactName);

			// Falls back to the account name when the contact has no name or an empty one.
			if (contact.getName() != null && !contact.getName().equals("")) {
				contactName.setText(contact.getName());
			} else {
				contactName.setText(contact.getAccountName());
			}

			ImageButton removeContactButton = row.findViewById(R.id.remove);
			removeContactButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// Removes every selected entry that matches this tile's contact id, then hides
					// the tile instead of rebuilding the strip.
					for(Iterator it = selectedContacts.iterator(); it.hasNext();) {
						if (((TaskContact) it.next()).getContactId() == contact.getContactId()) {
							it.remove();
							row.setVisibility(View.GONE);
						}
					}
				}
			});


			contactsRowLayout.addView(row);
		}
		selectedContacts = items;
	}

	/**
	 * Sets the start button to "Starts <weekday short-month day>", or "Start Date" if parsing
	 * fails. It also clears the repeat rule, sets the repeat button to "once" and hides the
	 * location row, so any call throws away the current repeat settings.
	 */
	public void updateStartDateLabel(){
		String date = startYear + "-" + (startMonth + 1) + "-" + startDay;
		Date itemDate = null;
		if (date != null) {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				itemDate = dateFormat.parse(date);
			} catch (ParseException e) {
				Log.e("Tasks", "Parsing ISO date failed", e);
			}
		}

		String dueDateLabel;
		if (itemDate != null) {
			dueDateLabel = "Starts " + new SimpleDateFormat("EEEE MMM d").format(itemDate);
		} else {
			dueDateLabel = "Start Date";
		}

		startDateButton.setText(dueDateLabel);
		repeatType = 0;
		repeatRule = null;

		repeatButton.setText(R.string.repeat_once);
		locationLayout.setVisibility(View.GONE);

	}

	@Override
	public void onDateTimeSelected(int year, int monthOfYear, int dayOfMonth, int hour, int minutes, int requestCodeX, long id){
		Calendar calendar = Calendar.getInstance();
		// set(year, month, day, hour, minute) keeps the current seconds and milliseconds on the
		// new timestamp.
		calendar.set(year, monthOfYear, dayOfMonth, hour, minutes);

		if (requestCodeX == 14) {
			Alarm alarm = new Alarm();
			alarm.setTimestampMillis(calendar.getTimeInMillis());
			dueDateEntries.add(alarm);

			showDueDates();

		} else if (requestCodeX == 15) {
			Iterator<Alarm> iterator = dueDateEntries.iterator();
			while (iterator.hasNext()) {
				Alarm d = iterator.next();
				// For example, a tapped row whose getHour is 7 passes id 7, and every alarm with
				// getHour 7 is moved. A row with getHour 0 passes -99, and only the alarm held in
				// editingAlarm is moved.
				if ((d.getHour()) == id || (id == -99 && d == editingAlarm)) {
					d.setTimestampMillis(calendar.getTimeInMillis());
					if(id == -99)  d.setHour(0);
				}
			}

			showDueDates();
		}
	}

	/**
	 * Sets the starting time for a date
	 * @param hour Sets the hour.
	 * @param minute The minute value
	 */
	public void setStartTime(int hour, int minute) {
		startHour = hour;
		startMinute = minute;

		hasStartTimeSet = true;


		// The default reminder lead from preferences, 20 minutes if unset, is negated so that
		// adding it moves the time earlier.
		int defaultReminderMinutes = preferences.getInt("DEFAULT_REMINDER_MINUTES", 20) * -1;
		// An hour of 0 records the start time but leaves the start-time label unchanged.
		if (hour > 0) {

			Date date = new Date();
			date.setHours(startHour);
			date.setMinutes(startMinute);

			SimpleDateFormat format;
			if (TaskUtils.is24HourFormat(appContext)) {
				format = new SimpleDateFormat(time24Format);
			} else {
				format = new SimpleDateFormat(timeFormat);
			}

			String startTime = format.format(date);
			reminderDateButton.setText(startTime);

			// Only an existing task being edited with sync enabled gets its reminder moved. A
			// start at 9:10 with the default 20 gives 8:50; 0:10 wraps to 23:50, since only the
			// hour and minute are kept.
			if(isSyncEnabled && !isNewTask && isEditing){
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, startHour);
				calendar.set(Calendar.MINUTE, startMinute);
				calendar.add(Calendar.MINUTE,  defaultReminderMinutes);

				reminderHour = calendar.get(Calendar.HOUR_OF_DAY);
				reminderMinute = calendar.get(Calendar.MINUTE);

				setReminderTime(reminderHour, reminderMinute);
			}

		}

	}

	/**
	 * Builds one circular geofence per Location2, with a 150 m radius, enter and exit triggers, no
	 * expiry and the location id as request id, and registers them in a single request through
	 * GeofenceHelper's pending intent. Latitude and longitude are parsed as doubles, so
	 * non-numeric text throws NumberFormatException. An empty list registers nothing.
	 */
	protected void addGeofences(Context appContext, List items){
		GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(hostActivity);

		List geofences = new ArrayList<Geofence>();
		Iterator it = items.iterator();

		//Register a geofence for each location
		while (it.hasNext()) {
			Location2 location  = (Location2) it.next();

			Geofence geofence = new Geofence.Builder()
				.setRequestId(Long.toString(location.getId()))
				.setCircularRegion(Double.parseDouble(location.getLatitude()),
						Double.parseDouble(location.getLongitude()), 	150)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.build();
			
			
			new StringBuilder().append("Adding GeoFence: ").append(location.getDescription());
			geofences.add(geofence);
		}
		
		if(geofences.size() > 0) {
			mGeofencingClient.addGeofences(GeofenceHelper.buildGeofencingRequest(geofences),
					GeofenceHelper.getGeofencePendingIntent(appContext));
		}
	}

	/**
	 * Starts the camera with a timestamped png uri in the app's pictures directory as its output.
	 * The result returns to onActivityResult with request code 115 and is read from
	 * pendingImageUri. If that directory does not exist, a toast is shown instead.
	 */
	public void takePhoto() {
		String noteTitle = "note_photo_" + System.currentTimeMillis();
		String filename = noteTitle + ".png";

		File storageDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (storageDir.exists()) {

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			pendingImageUri = TaskUtils.getImageUri(appContext, storageDir.getAbsolutePath(), filename);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri);

			startActivityForResult(cameraIntent, 115);
		} else {
			Toast.makeText(appContext, "External Storage "
			                           + " required for attachments", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The inbox picker's result goes through setEmail, which stores, draws and confirms it.
	 */
	@Override
	public void onItemPicked(TaskEmail email) {
		setEmail(email);
	}


	/**
	 * Asks for confirmation before opening the drive file picker; cancel only closes the dialog.
	 */
	protected void showDriveDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
		builder.setMessage("You can attach Google Drive files to your tasks");

		builder.setPositiveButton(getString(R.string.set_attach), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showDrivePicker();
			}
		});

		builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * Offers the camera (takePhoto), the photo picker limited to images, or cancel. Touching
	 * outside the dialog does not close it.
	 */
	public void showImageDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
		builder.setTitle("Add Image");
		builder.setMessage("Do you want to take a new photo or pick one from your gallery?")
					 .setCancelable(false)
				.setPositiveButton("Take Photo",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						takePhoto();
					}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
			    .setNeutralButton("View Gallery", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						imagePickerLauncher.launch(new PickVisualMediaRequest.Builder()
								.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
					}
				});

		builder.create().show();
	}

	protected String toFileUriString(Uri uri){
		String uriString = uri.toString();

		if(uri.toString().startsWith("content://")){
			uriString = uri.toString();
		} else {
			if (!uriString.startsWith("file://"))
				uriString =  "file://" + uriString;
		}

		return uriString.replace("%20", " ");
	}

	/**
	 * Starts from the DAO's active reminder. When sync is on, the all-day box is checked and
	 * getModifiedAt is positive, it creates a reminder if none exists and sets it to
	 * REMINDERS_TIME (08:00 by default) on that timestamp's day, with seconds zeroed. Otherwise it
	 * returns the DAO result, which may be null.
	 */
	protected Alarm buildReminder(TaskDao taskDao, Task2 item){
		Alarm alarm = taskDao.getActiveReminder(item, true);

		if(item.getModifiedAt() > 0 && isSyncEnabled
				   && allDayCheckBox.isChecked()){
			if (alarm == null) {
				alarm = new Alarm();
			}
			// Links the alarm to the task by passing getCategoryId, the same value the save
			// methods use as the task id, to setMinute.
			alarm.setMinute(item.getCategoryId());

			SharedPreferences preferences = hostActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
			String reminderTime = preferences.getString("REMINDERS_TIME", "08:00");

			// The preference must hold hour and minute separated by a colon; "07:45" gives hour 7
			// and minute 45.
			String[] time = reminderTime.split(":");
			int reminderHour = Integer.parseInt(time[0]);
			int reminderMinutes = Integer.parseInt(time[1]);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(item.getModifiedAt());
			calendar.set(Calendar.HOUR_OF_DAY, reminderHour);
			calendar.set(Calendar.MINUTE, reminderMinutes);
			calendar.set(Calendar.SECOND, 0);

			alarm.setTimestampMillis(calendar.getTimeInMillis());
		}

		return alarm;
	}

	@Override
	public void onFileAttached(TaskFile file, boolean newFile){
		driveFiles.add(file);
		addDriveFileView(file);
	}

	/**
	 * Adds one row per file. Remove deletes every driveFiles entry with the same path and hides
	 * the row. Tapping opens the file's link when it has one, or its path otherwise. getMimeType
	 * must be non-null for the icon choice.
	 */
	protected void addDriveFileView(final TaskFile file){
		driveFilesLayout.setVisibility(View.VISIBLE);

		final LinearLayout row = (LinearLayout) hostActivity.getLayoutInflater().inflate(R.layout.drive_file_item, null, false);
		TextView fileName = row.findViewById(R.id.file_name);
		fileName.setText(file.getName());

		AppCompatImageButton removeContactButton = row.findViewById(R.id.remove_file);
		removeContactButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				for(Iterator it = driveFiles.iterator(); it.hasNext();) {
					if (((TaskFile) it.next()).getPath().equals(file.getPath())) {
						it.remove();
						row.setVisibility(View.GONE);
					}
				}
			}
		});

		if(file.getLink() != null && !file.getLink().equals("")){
			row.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(file.getLink()));
					startActivity(intent);
				}
			});
		} else {
			row.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(file.getPath()));
					startActivity(intent);
				}
			});
		}

		ImageView fileIcon = row.findViewById(R.id.file_icon);

		if(file.getMimeType().equals("application/vnd.google-apps.document")){
			fileIcon.setImageResource(R.drawable.docs);
		} else if(file.getMimeType().equals("application/vnd.google-apps.spreadsheet")){
			fileIcon.setImageResource(R.drawable.sheets);
		} else if(file.getMimeType().equals("application/excel")){
			fileIcon.setImageResource(R.drawable.sheets);
		} else if(file.getMimeType().startsWith("image/")){
			fileIcon.setImageResource(R.drawable.images);
		} else if(file.getMimeType().equals("application/msword")){
			fileIcon.setImageResource(R.drawable.word);
		}else {
			fileIcon.setImageResource(R.drawable.attachment);
		}

		driveFilesLayout.addView(row);
	}

	@Override
	public void showDrivePicker(){
		int layoutId = R.id.layout_main;
		if(this.isTablet) layoutId = R.id.detailContainer;

		DriveFilesFragment driveFragment = new DriveFilesFragment();
		driveFragment.setListener(this);

		FragmentTransaction q = getFragmentManager().beginTransaction();
		q.replace(layoutId, driveFragment, "googleDriveFragment");
		q.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		q.addToBackStack(null);
		q.commit();
	}

	/**
	 * Presents an inline view for an attached message
	 */
	protected void showEmailView() {
		// Nothing is drawn without a sender address, because both the contact lookup and the
		// initial-letter fallback need it.
		if (attachedEmail == null || attachedEmail.getFromEmail() == null) {
			return;
		}

		FrameLayout view = (FrameLayout) hostActivity.getLayoutInflater().inflate(R.layout.message_item, null, false);

		ImageView senderPhoto = view.findViewById(R.id.picture);
		TextView undefinedTextView = view.findViewById(R.id.txt_undefined);
		TextView senderTextView = view.findViewById(R.id.firstLine);
		TextView subjectTextView = view.findViewById(R.id.secondLine);
		TextView receivedTextView = view.findViewById(R.id.receivedOn);
		CheckBox messageCheckBox = view.findViewById(R.id.message_checkbox);
		ImageButton moreButton = view.findViewById(R.id.more);

		messageCheckBox.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);

		// If the sender matches a device contact, the first match's lookup key supplies the photo
		// and the tap target. Otherwise the photo is hidden and the first letter of the sender's
		// name, or of the address if the name is blank, is shown in upper case; "mail@..." shows
		// "M".
		List contacts = CalendarEvents.findContactsByEmail(appContext, attachedEmail.getFromEmail());
		if (contacts.size() > 0) {

			senderPhoto.setVisibility(View.VISIBLE);
			undefinedTextView.setVisibility(View.GONE);

			final String lookupKey = (String) contacts.get(0);
			Uri contactUri = findContactPhotoUri(lookupKey);

			if (contactUri != null) {

				ImageLoader.getInstance().displayImage(contactUri.toString(), senderPhoto, imageOptions);
			} else {

				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.no_photo_large, senderPhoto,
						imageOptions);
			}

			senderPhoto.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					appContext.startActivity(intent);
				}
			});

		}else {
			senderPhoto.setVisibility(View.GONE);
			undefinedTextView.setVisibility(View.VISIBLE);

			if (attachedEmail.getFromName() != null && !attachedEmail.getFromName().equals("")) {
				String name = attachedEmail.getFromName();
				StringBuilder firstNameBuilder = new StringBuilder();
				firstNameBuilder.append(name.charAt(0));

				undefinedTextView.setText(new String(firstNameBuilder).toUpperCase());

			} else {
				String name = attachedEmail.getFromEmail();
				StringBuilder firstNameBuilder = new StringBuilder();
				firstNameBuilder.append(name.charAt(0));

				undefinedTextView.setText(new String(firstNameBuilder).toUpperCase());
			}

		}

		if (attachedEmail.getFromName() != null && !attachedEmail.getFromName().equals("")) {
			senderTextView.setText(attachedEmail.getFromName());
		} else {
			senderTextView.setText(attachedEmail.getFromEmail());
		}


		if (attachedEmail.getSubject() != null && !attachedEmail.getSubject().equals("")) {
			subjectTextView.setText(attachedEmail.getSubject());
		} else {
			subjectTextView.setText("(no subject)");
		}

		receivedTextView.setText(TaskUtils.formatDateMonthDay(attachedEmail.getReceivedOn()));

		// Only a task with a stored id gets a click handler, which opens MessageDetailFragment
		// with TASK_ID and FROM_TASK.
		if (taskId > 0) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int layoutId = R.id.layout_main;
					if (isTablet) layoutId = R.id.detailContainer;

					Fragment messageFragment = new MessageDetailFragment();
					Bundle args = new Bundle();
					args.putInt("TASK_ID", taskId);
					args.putBoolean("FROM_TASK", true);

					messageFragment.setArguments(args);

					FragmentTransaction q = getFragmentManager().beginTransaction();
					q.replace(layoutId, messageFragment, "viewMessage");
					q.addToBackStack(null);
					q.commit();

				}
			});


		}

		// Clears attachmentsLayout first, so at most one email view is shown.
		attachmentsLayout.removeAllViews();
		attachmentsLayout.addView(view);
	}

	/**
	 * Draws every path in imagePaths again into linksLayout and resets imageViews. An empty or
	 * null list does nothing, so any rows already there stay.
	 */
	protected void showImages() {
		if (imagePaths != null && imagePaths.size() > 0) {

			imageViews = new ArrayList();
			linksLayout.removeAllViews();

			Iterator it = imagePaths.iterator();
			while (it.hasNext()) {
				String imagePath = (String) it.next();
				addImageView(Uri.parse(imagePath), imagePath);
			}
		}

	}

	/**
	 * Clears imagesLayout and adds one "<short weekday>, <time>" row per alarm. Remove drops that
	 * alarm from the list and hides its row. Tapping opens the date-time sheet with request code
	 * 15, so the result reaches the edit branch of onDateTimeSelected.
	 */
	protected void showDueDates() {
		imagesLayout.removeAllViews();

		LayoutInflater layoutInflater = hostActivity.getLayoutInflater();
		Iterator it = dueDateEntries.iterator();

		while (it.hasNext()) {
			final Alarm alarm  = (Alarm) it.next();
			final LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.alarm_item_2, imagesLayout, false);

			String alarmTime = TaskUtils.formatWeekdayShort(alarm.getTimestampMillis());
			alarmTime += ", " + TaskUtils.formatTimeMillis(appContext, alarm.getTimestampMillis());

			TextView alarmDate = row.findViewById(R.id.alarmDate);
			alarmDate.setText(alarmTime);

			AppCompatImageButton removeAlarmButton = row.findViewById(R.id.remove_alarm);

			removeAlarmButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					dueDateEntries.remove(alarm);
					row.setVisibility(View.GONE);
				}
			});

			BaseTaskFragment addItemFragment = this;

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int itemId = alarm.getHour();
					// An alarm with no positive getHour is sent as -99 and found again through
					// editingAlarm.
					if(itemId <= 0) itemId = -99;
					editingAlarm = alarm;

					DueDatePickerSheet.newDateTimeSheet(alarm.getTimestampMillis(), 15, itemId, addItemFragment)
							.show(getFragmentManager(), "dateTimeBottomSheet");
				}
			});

			imagesLayout.addView(row);
		}
	}

	/**
	 * Binds the location layout
	 */
	protected void bindLocationLayout(View v) {
		locationLayout = v.findViewById(R.id.location_root);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == 115) {
			new StringBuilder().append("onActivityResult - result: ").append(resultCode);

			if (resultCode == Activity.RESULT_OK) {
				String path = toFileUriString(pendingImageUri);

				// The normalised path is the duplicate check, so the same output uri is never
				// added twice.
				if (!imagePaths.contains(path)) {
					imagePaths.add(path);
					addImageView(pendingImageUri, path);
				}
			}

		} else if(requestCode == 116){
			if (resultCode ==  Activity.RESULT_OK) {

				if (intent != null && intent.getData() != null) {
					new ImageCopyTask().execute(new Uri[]{intent.getData()});

				} else {
					TaskUtils.logError("File uri not found {}");
					Toast.makeText(appContext, "Unable to attach picture", Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.hostActivity = getActivity();
		this.appContext = context;

		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				context.getResources().getDisplayMetrics());

		int size =  (int) pixels;
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_photo_large).showImageOnFail(R.drawable.no_photo_large)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(size))
				.build();
	}

	/**
	 * Sets the repeat button text and the detail label from repeatType. With no type or no rule,
	 * it shows "once" and hides the label. Monthly and yearly text is set only when dueYear is
	 * positive; otherwise the label keeps its previous text.
	 */
	protected void updateRepeatLabel() {

		if (repeatType <= 0 || repeatRule == null) {
			repeatButton.setText(R.string.repeat_once);
			repeatLabel.setVisibility(View.GONE);
			return;
		}

		repeatLabel.setVisibility(View.VISIBLE);

		TaskLog.debug(repeatRule.toString());

		// When the rule has an end timestamp, its date is copied into repeatYear, repeatMonth and
		// repeatDay.
		if(repeatRule.getRepeatingEnd() > 0) {
			Calendar endDate = Calendar.getInstance();
			endDate.setTimeInMillis(repeatRule.getRepeatingEnd());

			repeatYear = endDate.get(Calendar.YEAR);
			repeatMonth = endDate.get(Calendar.MONTH);
			repeatDay = endDate.get(Calendar.DAY_OF_MONTH);
		}

		int days = 0;
		boolean startOnSunday = TaskUtils.isWeekStartSunday(appContext);


		if (repeatType == 1) {
			repeatButton.setText(R.string.repeats_daily);

		} else if (repeatType == 2) {
			repeatButton.setText(R.string.repeats_weekdays);

		} else if (repeatType == 3) {

			repeatButton.setText(R.string.repeat_weekly);

			String  dueLabel = "Repeats ";
			// Weekly days are listed in week order, starting on Sunday or Monday according to
			// TaskUtils.isWeekStartSunday, with commas between them; Monday and Friday give
			// "Repeats Monday, Friday". The count only decides whether a comma is needed, so the
			// last day leaves it as it is.
			if(startOnSunday) {
				if (repeatRule.isSunday()) {
					dueLabel += "Sunday";
					days++;
				}
				if (repeatRule.isMonday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Monday";
					days++;
				}

				if (repeatRule.isTuesday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Tuesday";
					days++;
				}

				if (repeatRule.isWednesday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Wednesday";
					days++;
				}

				if (repeatRule.isThursday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Thursday";
					days++;
				}

				if (repeatRule.isFriday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Friday";
					days++;
				}
				if (repeatRule.isSaturday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Saturday";
				}

			} else {
				if (repeatRule.isMonday()) {
					dueLabel += "Monday";
					days++;
				}
				if (repeatRule.isTuesday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Tuesday";
					days++;
				}

				if (repeatRule.isWednesday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Wednesday";
					days++;
				}

				if (repeatRule.isThursday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Thursday";
					days++;
				}

				if (repeatRule.isFriday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Friday";
					days++;
				}
				if (repeatRule.isSaturday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Saturday";
					days++;
				}
				if (repeatRule.isSunday()) {
					dueLabel += ((days > 0) ? ", " : "") + "Sunday";
				}

			}

			repeatLabel.setText(dueLabel);
		} else if (repeatType  == 4) {
			repeatButton.setText(R.string.repeats_monthly);

			if (dueYear > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, dueYear);
				calendar.set(Calendar.MONTH, dueMonth);
				calendar.set(Calendar.DAY_OF_MONTH, dueDay);

				// The quoted parts are literal text, so day 15 gives "Repeats Day 15 of Month".
				String repeatDay = "Repeats " + new SimpleDateFormat("'Day' d 'of Month'").format(calendar.getTime());
				repeatLabel.setText(repeatDay);
			}

		} else if (repeatType  == 5) {

			repeatButton.setText(R.string.repeat_yearly);
			if (dueYear > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, dueYear);
				calendar.set(Calendar.MONTH, dueMonth);
				calendar.set(Calendar.DAY_OF_MONTH, dueDay);

				// Day 3 of June gives "Repeats 3 June".
				String repeatDay = "Repeats " + new SimpleDateFormat("d MMMM").format(calendar.getTime());
				repeatLabel.setText(repeatDay);
			}
		} else  if (repeatType  == 6) {
			repeatButton.setText(R.string.repeats_monthly);

			if (dueYear > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, dueYear);
				calendar.set(Calendar.MONTH, dueMonth);
				calendar.set(Calendar.DAY_OF_MONTH, dueDay);
				String repeatDay = new SimpleDateFormat("EEEE").format(calendar.getTime());

				// A result of 0 is shown as "Last", and 1 to 4 as ordinals. Any other value leaves
				// the label empty.
				int week = RepeatCalculator.countWeekdayInMonth(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DATE));


				// This local shadows the field, which is why the field is reached through
				// this.repeatLabel.
				String repeatLabel = "";
				if (week == 0) {
					repeatLabel = "Last " + repeatDay + " of Month";
				} else if (week == 1) {
					repeatLabel = "1st " + repeatDay + " of Month";
				} else if (week == 2) {
					repeatLabel = "2nd " + repeatDay + " of Month";
				} else if (week == 3) {
					repeatLabel = "3rd " + repeatDay + " of Month";
				} else if (week == 4) {
					repeatLabel = "4th " + repeatDay + " of Month";
				}
				this.repeatLabel.setText(repeatLabel);
			}
		}

	}

	/**
	 * Loads the stored locations for the task id and removes the geofence of each one that is not
	 * in items; a null items list removes all of them. The request ids are built with
	 * Long.toString, as in addGeofences, so the two match.
	 */
	protected void removeGeofences(Context appContext, TaskDao taskDao, int taskId, List items){

		// The Task2 only carries the task id for the DAO lookup.
		Task2 item = new Task2();
		item.setCategoryId(taskId);
		List taskLocations = taskDao.getTaskLocations(item);

		List localLocations = new ArrayList();
		GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(hostActivity);

		Iterator it = taskLocations.iterator();

		while (it.hasNext()) {
			Location2 location = (Location2) it.next();
			boolean remove = true;

			if(items != null){
				Iterator it2 = items.iterator();
				while (it2.hasNext()) {
					Location2 loc = (Location2) it2.next();
					if (loc.getId()
								== location.getId()) {
						remove = false;
					}
				}
			}
			if(remove){
				localLocations.add(Long.toString(location.getId()));
			}
		}

		if(localLocations.size() > 0) {
			mGeofencingClient.removeGeofences(localLocations);
		}

	}

	@Override
	public void onItemsSelected(List locations){
		this.googleAccountList = locations;
		if(locations.size() > 0) {
			attachCountButton.setText(getString(R.string.share_with) + " (" + this.googleAccountList.size() + ")");
		}
	}

	@Override
	public void onContactsLoaded(List items){
		this.googleAccountList = items;
		if(items.size() > 0) {
			attachCountButton.setText(getString(R.string.share_with) + " (" + this.googleAccountList.size() + ")");
		}
	}

	/**
	 * Compares selectedContacts with the stored contacts by getContactId: inserts the selected
	 * ones not stored and deletes the stored ones not selected. A null selection deletes every
	 * stored contact. Each deleted contact that has a remote id, while CURRENT_ACCOUNT_ID is
	 * positive, also gets a queued deletion and a sync request with TYPE 8.
	 */
	protected void saveContacts(TaskDao taskDao, Task2 item){
		List existing = taskDao.getTaskContacts(item);
		SharedPreferences preferences = appContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		int currentAccountId= preferences.getInt("CURRENT_ACCOUNT_ID", -1);

		if(selectedContacts != null) {
			for (Iterator it2 = selectedContacts.iterator(); it2.hasNext(); ) {
				TaskContact contact = (TaskContact) it2.next();
				boolean isInDb = false;
				for (Iterator it3 = existing.iterator(); it3.hasNext(); ) {
					TaskContact savedContact = (TaskContact) it3.next();
					if (contact.getContactId().equals(savedContact.getContactId())) {
						isInDb = true;
					}
				}
				if (!isInDb) {
					taskDao.insertNamedTaskContact(item, contact.getContactId(), contact.getName());
				}
			}

			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				TaskContact contact = (TaskContact) it.next();
				// isInList stays true only when no selected contact shares the id, and true here
				// means the stored row is deleted.
				boolean isInList = true;

				for (Iterator it2 = selectedContacts.iterator(); it2.hasNext(); ) {
					TaskContact listContact = (TaskContact) it2.next();
					if (listContact.getContactId().equals(contact.getContactId())) {
						isInList = false;
					}
				}
				if (isInList) {
					taskDao.deleteTaskContacts(contact.getLocalId());

					//Queue the deletion to be sent back to the server
					if (currentAccountId > 0 && contact.getRemoteId() != null && !contact.getRemoteId().equals("")) {

						// The deletion record carries the remote id in setMessage and the entity
						// type in setHours; the same type number goes in the TYPE extra.
						Reminder deletion = new Reminder();
						deletion.setMessage(contact.getRemoteId());
						deletion.setHours(8);

						taskDao.insertDeletion(deletion, currentAccountId);

						Intent intent = new Intent(appContext, TasksWebService.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// ENTITY_ID is read from the record after insertDeletion has run.
						intent.putExtra("ENTITY_ID", deletion.getMinutes());
						intent.putExtra("TYPE", 8);
						TasksWebService.startSync(appContext, intent);
					}
				}
			}
		} else {
			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				TaskContact contact = (TaskContact) it.next();
				taskDao.deleteTaskContacts(contact.getLocalId());

				if (currentAccountId > 0 && contact.getRemoteId() != null && !contact.getRemoteId().equals("")) {
					Reminder deletion = new Reminder();
					deletion.setMessage(contact.getRemoteId());
					deletion.setHours(8);

					taskDao.insertDeletion(deletion, currentAccountId);

					Intent intent = new Intent(appContext, TasksWebService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ENTITY_ID", deletion.getMinutes());
					intent.putExtra("TYPE", 8);
					TasksWebService.startSync(appContext, intent);
				}
			}
		}

	}

	/**
	 * Deletes every email stored for the task first, then inserts the current one with its task id
	 * set, so this save leaves at most one email, and a null attachedEmail detaches it.
	 */
	protected void saveEmail(TaskDao taskDao, Task2 item) {
		taskDao.deleteTaskEmails(item.getCategoryId());

		if (attachedEmail != null) {
			attachedEmail.setTaskId(item.getCategoryId());

			long result = taskDao.insertTaskEmail(attachedEmail);
			if (result > 0) {
				new StringBuilder().append("Saved email: ").append(attachedEmail.getMessageId());
			}

		}
	}

	/**
	 * Compares driveFiles with the stored files by path: inserts the new ones with the task id set
	 * and deletes the stored ones that are no longer listed. An empty list deletes all of them.
	 * Unlike the other save methods, it queues no server deletions.
	 */
	protected void saveDriveFiles(TaskDao taskDao, Task2 item){
		List existing = taskDao.getTaskFiles(item);

		if(driveFiles.size() > 0) {
			for (Iterator it2 = driveFiles.iterator(); it2.hasNext(); ) {
				TaskFile taskFile = (TaskFile) it2.next();
				boolean isInDb = false;
				for (Iterator it3 = existing.iterator(); it3.hasNext(); ) {
					TaskFile taskFile1 = (TaskFile) it3.next();
					if (taskFile.getPath().equals(taskFile1.getPath())) {
						isInDb = true;
					}
				}
				if (!isInDb) {
					taskFile.setTaskId(item.getCategoryId());
					taskDao.insertTaskFile(taskFile);
				}
			}

			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				TaskFile taskFile1 = (TaskFile) it.next();
				boolean isInList = true;

				for (Iterator it2 = driveFiles.iterator(); it2.hasNext(); ) {
					TaskFile taskFile = (TaskFile) it2.next();
					if (taskFile1.getPath().equals(taskFile.getPath())) {
						isInList = false;
					}
				}
				if (isInList) {
					taskDao.deleteTaskFile((int) taskFile1.getId());
				}
			}
		} else {

			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				TaskFile taskFile1 = (TaskFile) it.next();
				taskDao.deleteTaskFile((int) taskFile1.getId());
			}
		}
	 }

	 /**
	  * Removes the geofences of dropped locations before the DAO rows change, because
	  * removeGeofences reads the stored list. It then inserts the new locations marked dirty,
	  * deletes the dropped ones with a TYPE 11 queued deletion, and registers geofences again for
	  * every selected location. A null list deletes all stored locations.
	  */
	 protected void saveLocations(TaskDao taskDao, Task2 item) {
		List existing = taskDao.getTaskLocations(item);
		SharedPreferences preferences = appContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		int currentAccountId= preferences.getInt("CURRENT_ACCOUNT_ID", -1);

		removeGeofences(appContext, taskDao, item.getCategoryId(), googleAccountList);

		if(googleAccountList != null) {
			for (Iterator it2 = googleAccountList.iterator(); it2.hasNext(); ) {
				Location2 location = (Location2) it2.next();
				boolean isInDb = false;
				for (Iterator it3 = existing.iterator(); it3.hasNext(); ) {
					Location2 location1 = (Location2) it3.next();
					if (location.getId() == location1.getId()) {
						isInDb = true;
					}
				}
				if (!isInDb) {
					location.setDirty(true);
					taskDao.insertTaskLocation(item, location);
				}
			}

			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				Location2 location2 = (Location2) it.next();
				boolean isInList = true;

				for (Iterator it2 = googleAccountList.iterator(); it2.hasNext(); ) {
					Location2 loc = (Location2) it2.next();
					if (loc.getId() == location2.getId()) {
						isInList = false;
					}
				}
				if (isInList) {
					taskDao.deleteTaskLocation(location2.getId());

					//Queue the deletion to be sent back to the server
					if (currentAccountId > 0 && location2.getRemoteId() != null && !location2.getRemoteId().equals("")) {

						Reminder deletion = new Reminder();
						deletion.setMessage(location2.getRemoteId());
						deletion.setHours(11);

						taskDao.insertDeletion(deletion, currentAccountId);

						Intent intent = new Intent(appContext, TasksWebService.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("ENTITY_ID", deletion.getMinutes());
						intent.putExtra("TYPE", 11);
						TasksWebService.startSync(appContext, intent);
					}
				}
			}

			// Every selected location is registered again, including ones that were already
			// stored.
			addGeofences(hostActivity, googleAccountList);

		} else {

			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				Location2 location = (Location2) it.next();
				taskDao.deleteTaskLocation(location.getId());


				if (currentAccountId > 0 && location.getRemoteId() != null
						   && !location.getRemoteId().equals("")) {

					Reminder deletion = new Reminder();
					deletion.setMessage(location.getRemoteId());
					deletion.setHours(11);

					taskDao.insertDeletion(deletion, currentAccountId);

					Intent intent = new Intent(appContext, TasksWebService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ENTITY_ID", deletion.getMinutes());
					intent.putExtra("TYPE", 11);
					TasksWebService.startSync(appContext, intent);
				}

			}
		}

	}

	/**
	 * Compares imagePaths with the stored attachments by exact path string. New paths become dirty
	 * TaskFiles for the task; stored files no longer listed are deleted and, with an active
	 * account and a remote id, queued as TYPE 12 deletions. An empty list deletes every stored
	 * attachment.
	 */
	protected void saveLinks(TaskDao taskDao, Task2 item){
		SharedPreferences preferences = appContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		int currentAccountId= preferences.getInt("CURRENT_ACCOUNT_ID", -1);

		List existing = taskDao.getTaskAttachments(item);

		if(imagePaths.size() > 0) {
			for (Iterator it2 = imagePaths.iterator(); it2.hasNext(); ) {
				String imagePath = (String) it2.next();
				boolean isInDb = false;
				for (Iterator it3 = existing.iterator(); it3.hasNext(); ) {
					TaskFile taskFile1 = (TaskFile) it3.next();
					if (imagePath.equals(taskFile1.getPath())) {
						isInDb = true;
					}
				}
				if (!isInDb) {
					TaskFile taskFile = new TaskFile();
					taskFile.setTaskId(item.getCategoryId());
					taskFile.setPath(imagePath);
					taskFile.setDirty(true);

					taskDao.insertTaskFile(taskFile);
				}
			}

			for (Iterator it = existing.iterator(); it.hasNext(); ) {
				TaskFile taskFile1 = (TaskFile) it.next();
				boolean isInList = true;

				for (Iterator it2 = imagePaths.iterator(); it2.hasNext(); ) {
					String imagePath = (String) it2.next();
					if (imagePath.equals(taskFile1.getPath())) {
						isInList = false;
					}
				}
				if (isInList) {
					taskDao.deleteTaskFile((int) taskFile1.getId());

					//Add task file to deletion queue to be sent back to server
					if (currentAccountId > 0 && taskFile1.getRemoteId() != null && !taskFile1.getRemoteId().equals("")) {

						Reminder deletion = new Reminder();
						deletion.setMessage(taskFile1.getRemoteId());
						deletion.setHours(12);

						taskDao.insertDeletion(deletion, currentAccountId);

						Intent intent = new Intent(appContext, TasksWebService.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("ENTITY_ID", deletion.getMinutes());
						intent.putExtra("TYPE", 12);
						TasksWebService.startSync(appContext, intent);
					}
				}
			}
		} else {

			//Just delete all the things and queue up the deletions
			for(Iterator it = existing.iterator(); it.hasNext();) {
				TaskFile taskFile1 = (TaskFile) it.next();
				taskDao.deleteTaskFile((int) taskFile1.getId());

				//Add task file to deletion queue to be sent back to server
				if(currentAccountId > 0 && taskFile1.getRemoteId() != null && !taskFile1.getRemoteId().equals("")){

					Reminder deletion = new Reminder();
					deletion.setMessage(taskFile1.getRemoteId());
					deletion.setHours(12);

					taskDao.insertDeletion(deletion, currentAccountId);

					Intent intent = new Intent(appContext, TasksWebService.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ENTITY_ID", deletion.getMinutes());
					intent.putExtra("TYPE", 12);
					TasksWebService.startSync(appContext, intent);
				}
			}
		}
	}

	/**
	 * Sends the ids of the contacts already selected as SELECTED_CONTACTS, together with TASK_ID
	 * and IS_TABLET, and uses the given listener. The container is detailContainer on tablets and
	 * layout_main otherwise.
	 */
	protected void showContactPicker(ContactPickerListener contextListener){
		// Pass the already selected contacts to the picker
		String[] existingContactIds = null;
		if(selectedContacts != null) {
			existingContactIds = new String[selectedContacts.size()];
			int i = 0;
			for (Iterator it2 = selectedContacts.iterator(); it2.hasNext(); ) {

				TaskContact contact = (TaskContact) it2.next();
				existingContactIds[i] = contact.getContactId();
				i++;
			}
		}
		int layoutId = R.id.layout_main;
		if(this.isTablet) layoutId = R.id.detailContainer;

		Fragment contactsFragment = new ContactPickerFragment();
		ContactPickerFragment pickerFragment = (ContactPickerFragment) contactsFragment;
		pickerFragment.setListener(contextListener);

		Bundle args = new Bundle();
		args.putInt("TASK_ID", this.taskId);
		args.putBoolean("IS_TABLET", this.isTablet);

		if(existingContactIds != null) {
			args.putStringArray("SELECTED_CONTACTS", existingContactIds);
		}
		contactsFragment.setArguments(args);

		FragmentTransaction q = getFragmentManager().beginTransaction();
		q.replace(layoutId, contactsFragment, "contactsFragment");
		q.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		q.addToBackStack(null);
		q.commit();
	}

	/**
	 * Uses layout_main on every device, unlike the other pickers, which switch to detailContainer
	 * on tablets.
	 */
	protected void showInbox(){
		int layoutId = R.id.layout_main;

		Fragment inboxFragment = InboxFragment.newInstance(this);

		FragmentTransaction q = getFragmentManager().beginTransaction();
		q.replace(layoutId, inboxFragment, "inboxFragment");
		q.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		q.addToBackStack(null);
		q.commit();
	}

	/**
	 * Opens the location picker with the given listener and TASK_ID, in the same container the
	 * other pickers use.
	 */
	protected void showLocationPicker(LinkedItemListener listener){
		Fragment locationsFragment = TaskLocationsFragment.newInstance(listener, false);

		int layoutId = R.id.layout_main;
		if(this.isTablet) layoutId = R.id.detailContainer;

		Bundle args = new Bundle();
		args.putInt("TASK_ID", this.taskId);

		locationsFragment.setArguments(args);

		FragmentTransaction q = getFragmentManager().beginTransaction();
		q.replace(layoutId, locationsFragment, "locationsFragment");
		q.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		q.addToBackStack(null);
		q.commit();
	}

	/**
	 * Adds an image row to linksLayout: a thumbnail loaded from imagePath, the uri's last path
	 * segment as its name, a remove button and a tap that opens the viewer. A null uri adds
	 * nothing.
	 */
	protected void addImageView(Uri uri, String imagePath) {

		TaskUtils.logDebug("setImage: " + uri);
		if (uri != null) {

			TaskUtils.logDebug("Loading image: " + uri.toString());

			View row = getActivity().getLayoutInflater().inflate(R.layout.image_item_2,
					null, false);

			ImageView imageView = row.findViewById(R.id.photo);

			imageViews.add(imageView);
			ImageButton button = row.findViewById(R.id.remove_image);


			TextView fileName = row.findViewById(R.id.imageName);
			fileName.setText(uri.getLastPathSegment());

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ViewManager) row.getParent())
							.removeView(row);
					// Removal drops the string from imagePaths by equality, so imagePath must be
					// the same string stored there.
					imagePaths.remove(imagePath);
				}

			});

			ImageLoader.getInstance().displayImage(imagePath,
					imageView, imageLoaderOptions);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewImage(uri);
				}
			});


			linksLayout.addView(row);
		}
	}

	/**
	 * Replaces the attached email, draws its view and confirms with a toast. It is stored only
	 * when saveEmail runs.
	 */
	@Override
	public void setEmail(TaskEmail message){
		this.attachedEmail = message;

		showEmailView();
		Toast.makeText(appContext, "Email Attached", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies a picked image off the main thread. onPreExecute shows the progress dialog,
	 * doInBackground copies the first uri given, and onPostExecute runs on the main thread to add
	 * the image row. The dialog is dismissed whether the copy succeeds or fails.
	 */
	private class ImageCopyTask extends AsyncTask {

		ProgressDialog progressDialog;

		ImageCopyTask(){
			progressDialog = new ProgressDialog(hostActivity);
		}

		protected String copyInBackground(Uri... fileUris) {
			try {
				return copyUriToCache(fileUris[0]);
			}catch(IOException ie){
				TaskUtils.logError("Failed to copy file {}" + ie.getMessage());
			}

			return null;
		}

		/**
		 * On success it adds the normalised path without checking imagePaths for it; the
		 * timestamped cache name keeps each copy distinct. pendingImageUri is then pointed at the
		 * cached file, and the row is drawn from it.
		 */
		protected void onCopied(String uri){
			progressDialog.dismiss();
			if(uri != null){

				TaskUtils.logDebug("Cached file path {}" + uri);
				imagePaths.add(toFileUriString(Uri.parse(uri)));

				pendingImageUri = Uri.parse(uri);
				addImageView(pendingImageUri, toFileUriString(pendingImageUri));
			}else {
				TaskUtils.logError("Writing failed {}");
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return copyInBackground((Uri[]) objects);
		}

		@Override
		protected void onPostExecute(Object result){
			onCopied((String) result);
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			progressDialog.setMessage("Saving image..");
			progressDialog.show();
		}

	}

}
