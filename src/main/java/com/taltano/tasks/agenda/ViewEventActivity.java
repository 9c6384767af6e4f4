package com.taltano.tasks.agenda;

import app.agenda.EventDetailFragment;
import app.schedule.TaskUtils;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltano.tasks.R;

public class ViewEventActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TaskUtils.applyTheme(this);
    setContentView(R.layout.activity_agenda);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Manage fragments
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    // A view intent for a calendar event (content://com.android.calendar/events/<id>, as the agenda
    // rows and widgets send it) carries the id in its data and the instance times as the calendar's
    // beginTime/endTime extras. Missing values arrive as -1 and are passed through unchanged.
    long eventId = getIntent().getLongExtra("EVENT_ID", getIntent().getData() != null ? ContentUris.parseId(getIntent().getData()) : -1);
    long startTimeTs = getIntent().getLongExtra("START_TS", getIntent().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1));
    long endTimeTs = getIntent().getLongExtra("END_TS", getIntent().getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, -1));

    Fragment fragment = new EventDetailFragment();

    Bundle args = new Bundle();
    // This activity always shows the detail on its own screen, so the fragment is told it is not
    // in a tablet layout.
    args.putBoolean("IS_TABLET", false);
    args.putLong("EVENT_ID", eventId);
    args.putLong("START_TS", startTimeTs);
    args.putLong("END_TS", endTimeTs);

    fragment.setArguments(args);

    if (savedInstanceState == null) {
      fragmentTransaction.add(R.id.listSyncFragmentContainer, fragment).commit();
    }
  }
}
