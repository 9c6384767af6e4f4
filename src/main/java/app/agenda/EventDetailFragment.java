/*
 * Displays one calendar event with its time, title, location, organizer, description, attendees
 * with contact photos, and reminders. onCreate reads the event id and the start and end times from
 * the arguments and builds the image options. onCreateView caches the views, and onResume calls
 * updateEventViews. That method loads the event through CalendarEvents.getEvent and fills or hides
 * each section. The attendee and reminder helpers clear their containers before adding rows, so
 * repeated resumes redraw the lists instead of appending to them. The activity and application
 * context come from onAttach, which the lifecycle runs before onCreate uses them.
 */
package app.agenda;

import app.tasks.db.TimeOffset;

import app.schedule.TaskUtils;

import app.tasks.db.TaskContact;
import app.tasks.db.TaskDetails;

import calendar.CalendarEvents;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltano.tasks.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Interval;

public class EventDetailFragment extends Fragment {

    /**
     * These three values are passed together to CalendarEvents.getEvent on every resume.
     */
    private long eventId;
    private long startTime;
    private long endTime;
    private boolean isTablet;
    private Activity activity;
    private Context context;
    private DisplayImageOptions imageOptions;

    private LinearLayout headerLayout;
    private TextView titleView;
    private TextView locationView;
    private TextView timeView;
    private LinearLayout organizerLayout;
    private TextView organizerView;
    private LinearLayout remindersLayout;
    private LinearLayout remindersContainer;
    private LinearLayout attendeesContainer;
    private LinearLayout descriptionLayout;
    private TextView descriptionView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing long key reads as 0.
        eventId = getArguments().getLong("EVENT_ID");
        startTime = getArguments().getLong("START_TS");
        endTime = getArguments().getLong("END_TS");
        isTablet = getArguments().getBoolean("IS_TABLET", false);

        // Converts 50 dp to pixels for the current display, giving 100 px at density 2.0, and uses
        // that as the corner radius of attendee photos.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.contact)
                .showImageForEmptyUri(R.drawable.contact)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer((int) radius))
                .build();

        setHasOptionsMenu(true);

        // On tablets the Up button is left alone; on phones it is enabled so that
        // onOptionsItemSelected can finish the activity.
        AppCompatActivity cc = (AppCompatActivity) activity;
        if (cc != null && cc.getSupportActionBar() != null && !isTablet) {
            cc.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cc.getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_detail_fragment, container, false);

        headerLayout = v.findViewById(R.id.header_layout);
        titleView = v.findViewById(R.id.title_view);
        locationView = v.findViewById(R.id.location_view);
        timeView = v.findViewById(R.id.time_view);
        organizerLayout = v.findViewById(R.id.organizer_layout);
        organizerView = v.findViewById(R.id.organizer_view);
        remindersLayout = v.findViewById(R.id.reminders_layout);
        remindersContainer = v.findViewById(R.id.reminders_container);
        attendeesContainer = v.findViewById(R.id.attendees_container);
        descriptionLayout = v.findViewById(R.id.description_layout);
        descriptionView = v.findViewById(R.id.description_view);
        return v;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so this fragment consumes all menu selections, not only Up.
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();

                break;
            default:

                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The event is reloaded on every resume, so changes made while the fragment was hidden
        // show when it returns.
        updateEventViews();
    }

    private void updateEventViews() {

        // TaskDetails fields carry event data: getCount is the header color, getColor the location
        // text, getCategory the organizer, getAttachments the attendees and getSubtasks the
        // reminders.
        TaskDetails e = CalendarEvents.getEvent(context, eventId, startTime, endTime);

        // A Joda Interval throws IllegalArgumentException when the end is before the start.
        // getStandardDays truncates, so a 36 hour event gives 1.
        Interval i = new Interval(e.getStartDate(), e.getEndDate());
        Duration d = i.toDuration();

        int days = (int) d.getStandardDays();

        String msg = TaskUtils.formatDateFull(e.getStartDate()) + ", " + TaskUtils.formatTimeDateTime(e.getStartDate(), TaskUtils.is24HourFormat(context)) + " - "
                + TaskUtils.formatDateFull(e.getEndDate()) + ", "
                + TaskUtils.formatTimeDateTime(e.getEndDate(), TaskUtils.is24HourFormat(context)) + ", duration: " + days;

        new StringBuilder().append("loading event: ").append(eventId).append(" - ").append(msg);

        headerLayout.setBackgroundColor(e.getCount());

        String time = "";

        // When isCompleted is true only dates are shown: a position of 1 gives one full date, any
        // other value an abbreviated start-to-end range. Otherwise the full start date is followed
        // by start and end times, and an event ending on a later day shows only its end time.
        if (e.isCompleted()) {
            if (e.getPosition() == 1) {
                time = TaskUtils.formatDateFull(e.getStartDate());
            } else {
                time = TaskUtils.formatDateAbbrev(e.getStartDate()) + " - " + TaskUtils.formatDateAbbrev(e.getEndDate());
            }
        } else {

            time = TaskUtils.formatDateFull(e.getStartDate()) + ", "
                    + TaskUtils.formatTimeDateTime(e.getStartDate(), TaskUtils.is24HourFormat(context)) + " - "
                    + TaskUtils.formatTimeDateTime(e.getEndDate(), TaskUtils.is24HourFormat(context));

        }

        timeView.setText(time);
        titleView.setText(e.getSubject());
        locationView.setText(e.getColor());

        // A null or empty organizer hides the whole row rather than showing a blank label.
        if (e.getCategory() == null || e.getCategory().equals("")) {
            organizerLayout.setVisibility(View.GONE);
        } else {
            organizerLayout.setVisibility(View.VISIBLE);
            organizerView.setText(e.getCategory());
        }

        if (e.getDescription() == null || e.getDescription().equals("")) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionView.setText(e.getDescription());
        }

        // Both lists are sized directly, so getAttachments and getSubtasks must not return null.
        List<TaskContact> attendees = e.getAttachments();
        if (attendees.size() > 0) {
            addAttendeeViews(attendees);
        } else {
            // Clearing here removes rows left from an earlier resume when the event now has no
            // attendees.
            attendeesContainer.removeAllViews();
        }

        List<TimeOffset> reminders = e.getSubtasks();
        if (reminders.size() > 0) {
            remindersLayout.setVisibility(View.VISIBLE);
            addReminderViews(reminders);
        } else {
            remindersLayout.setVisibility(View.GONE);
        }
    }

    private void addAttendeeViews(List attendees) {
        attendeesContainer.removeAllViews();

        LinearLayout itemLayout = null;
        LayoutInflater inflater = activity.getLayoutInflater();
        for (final TaskContact c : (List<TaskContact>) attendees) {

            itemLayout = (LinearLayout) inflater.inflate(R.layout.attendee_item, null, false);
            ImageView contactPicture = itemLayout.findViewById(R.id.contact_picture);

            Uri contentUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI;

            Uri contactUri = Uri.withAppendedPath(contentUri, c.getContactId());

            String selection = null;
            String[] selectionArgs = null;
            ContentResolver resolver = activity.getContentResolver();
            contentUri = ContactsContract.Contacts.CONTENT_URI;
            selectionArgs = new String[] {c.getContactId()};
            selection = "in_visible_group = '1' AND lookup = ?";
            // One contacts query runs per attendee on the calling thread, sorted by display name
            // so the first row is taken from that order.
            Cursor cur = resolver.query(contentUri, null, selection, selectionArgs,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (cur != null && cur.moveToFirst()) {
                int colindex = cur.getColumnIndex(ContactsContract.Contacts._ID);
                Long id = cur.getLong(colindex);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                Uri uriPic = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                if (uriPic != null) {
                    ImageLoader.getInstance().displayImage(uriPic.toString(),
                            contactPicture, imageOptions);
                } else {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.contact,
                            contactPicture, imageOptions);
                }
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.contact,
                        contactPicture, imageOptions);
            }
            // Closed whether or not a row matched, since a query that returns no rows still
            // returns an open cursor.
            if (cur != null) {
                cur.close();
            }

            contactPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, c.getContactId()));
                    // The activity is started from the application context, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK for that; without the flag it throws.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            TextView title = itemLayout.findViewById(R.id.contact_name);
            title.setText(c.getName());

            attendeesContainer.addView(itemLayout);

        }
    }

    /**
     * Replaces the reminder rows with one text line per TimeOffset entry.
     */
    private void addReminderViews(List reminders) {

        LinearLayout itemLayout = null;
        LayoutInflater inflater = activity.getLayoutInflater();

        remindersContainer.removeAllViews();

        for (final TimeOffset r : (List<TimeOffset>) reminders) {

            int duration = r.getMinute();

            int reminder = r.getHour();
            String notificationType = "";
            // The hour field carries the reminder method and the minute field the lead time: 2
            // gives Email, 3 gives SMS, any other value no prefix. Hour 2 with minute 15 gives
            // "Email 15 minutes before"; hour 1 with minute 10 gives "10 minutes before".
            if (reminder == 2) {
                notificationType = "Email";
            } else if (r.getHour() == 3) {
                notificationType = "SMS";
            }

            notificationType = notificationType + (notificationType.equals("") ? "" : " ") + duration + " minutes before";

            itemLayout = (LinearLayout) inflater.inflate(R.layout.reminder_list_item, null, false);

            TextView title = itemLayout.findViewById(R.id.reminder_text);
            title.setText(notificationType);

            remindersContainer.addView(itemLayout);

        }
    }
}
