/*
 * Shows a snooze list for a due task's notification, then either dismisses the notification or
 * reschedules a reminder. onCreate loads the task named by the long TASK_ID extra once; it sets
 * the title and is captured by both button listeners. The list's click listener records the chosen
 * row in selectedIndex, which the snooze handler later turns into minutes. Snoozing stores a
 * reminder through TaskDatabase, passes the returned id to AlarmScheduler, cancels the
 * notification whose id is the task id cast to int, and closes the screen.
 */
package com.taltano.tasks.task;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.R;
import com.taltano.tasks.data.DebugLog;
import com.taltano.tasks.data.Reminder;
import com.taltano.tasks.data.Task2;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.util.DateUtils;

import java.util.Calendar;

public class PostponeActivity extends Activity 
{
	private ListView snoozeList;
	/**
	 * Index of the chosen row. It starts at 0, so the first option, 20 minutes, applies when the
	 * user taps snooze without picking a row.
	 */
	private int selectedIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		final SharedPreferences preferences = getSharedPreferences("SETTINGS", 0);
		
		setContentView(R.layout.activity_postpone);

		this.snoozeList = (ListView) findViewById(R.id.snooze_options);
		
		String[] list = {"20 Minutes","1 Hour","4 Hours","1 Day","2 days","3 days","4 days","1 week"};
		
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(getApplicationContext(), 
				com.taltano.tasks.R.layout.popup_list_item_dark, list);
		
		this.snoozeList.setAdapter(adapter);
		// Checks the first row so the visible selection matches the default selectedIndex.
		this.snoozeList.setItemChecked(0, true);
		this.snoozeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				selectedIndex = position;
			}
		});

		Button snoozeButton = (Button)PostponeActivity.this.findViewById(R.id.snooze_button);
		Button dismissButton = (Button)PostponeActivity.this.findViewById(R.id.dismiss_button);
		
		TaskDatabase db = TaskDatabase.getInstance(this.getApplicationContext());

		// -1 is the fallback when the intent carries no TASK_ID.
		final long taskId = getIntent().getLongExtra("TASK_ID", -1);
		final Task2 task = db.getTask(taskId);
		setTitle(task.getTitle());
		
		// The task has already been loaded and stays captured by the listeners; the snooze handler
		// gets the database instance again on its own.
		db.close();
		
		dismissButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				NotificationManager nm = (NotificationManager)getApplicationContext().
		  	    		getSystemService(Activity.NOTIFICATION_SERVICE);
		  	    // Cancels the notification whose id is the task id truncated to int; the snooze
		  	    // path cancels the same id.
		  	    nm.cancel((int)taskId);
		  	    
		  	    PostponeActivity.this.finish();
			}
		});
		
		snoozeButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				// Turns the row index into minutes in the same order as the list labels, e.g. row
				// 4 ("2 days") gives 60*24*2 = 2880. An index outside 0..7 leaves mins at 0, so
				// the reminder lands at the current time.
				int mins = 0;
				int selectedOption = selectedIndex;
				
				if(selectedOption == 0)
				{
					mins = 20;
				}
				else if(selectedOption == 1)
				{
					mins = 60;
				}
				else if(selectedOption == 2)
				{
					mins = 60*4;
				}
				else if(selectedOption == 3)
				{
					mins = 60*24;
				}
				else if(selectedOption == 4)
				{
					mins = 60*24*2;
				}
				else if(selectedOption == 5)
				{
					mins = 60*24*3;
				}
				else if(selectedOption == 6)
				{
					mins = 60*24*4;
				}
				else if(selectedOption == 7)
				{
					mins = 60*24*7;
				}
		    
				TaskDatabase db = TaskDatabase.getInstance(PostponeActivity.this.
			    		getApplicationContext());
	  	    		  	    	  
				// START_REMINDER from the launching intent is passed to scheduleReminder as its
				// last argument.
				boolean activateReminder = PostponeActivity.this.getIntent().
		  	    		getBooleanExtra("START_REMINDER", false);

		    // Add minutes to current time
		  	Calendar reminderDate = Calendar.getInstance();
		  	reminderDate.add(Calendar.MINUTE, mins);
		  	  		    
		  	// Check if snoozed for a day or more
		  	if(selectedOption >= 3)
		  	{
		  		// If task has time then default to this
		  		if(DateUtils.isTimeSet(task.getDueTime()))
		  		{
		  			// For snoozes of a day or more, the date keeps the added days but the clock
		  			// time is replaced. For example, choosing "1 Day" at 21:30 for a task due at
		  			// 09:15 gives tomorrow at 09:15, not 21:30.
		  			Calendar c = Calendar.getInstance();
		  			c.setTimeInMillis(task.getDueTime());
		  			reminderDate.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
		  			reminderDate.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		  		}
		  		else // Else default to reminders time
		  		{
			  		// REMINDERS_TIME is read as "HH:mm" and split on the colon; with the default
			  		// "08:00" the reminder goes to 08:00 on the target day. A stored value without
			  		// a colon, or with non-digits, makes the index or parseInt throw.
			  		String time = preferences.getString("REMINDERS_TIME", "08:00");
			  		int hour = Integer.parseInt(time.split(":")[0]);
			  		int min = Integer.parseInt(time.split(":")[1]);
			  		reminderDate.set(Calendar.HOUR_OF_DAY, hour);
			  		reminderDate.set(Calendar.MINUTE, min);
		  		}
		  	}
		  		  		  	    	  
	  	    // The formatted time is used only for the debug log line.
	  	    boolean is24HourFormat = DateUtils.is24HourFormat(PostponeActivity.this.getApplicationContext());
        	String time = DateUtils.formatTime(reminderDate.getTimeInMillis(), is24HourFormat);
        	DebugLog.log("Reminder snoozed to : " + DateUtils.formatDate(reminderDate.getTimeInMillis()) + " at " + time);
	  	    
		  	// Schedule Reminder
		  	int reminderId = db.scheduleReminder(task, reminderDate.getTimeInMillis(), true, activateReminder);
		  	
		  	// The Reminder carries only the id returned by scheduleReminder and the target time,
		  	// which AlarmScheduler receives along with the task.
		  	Reminder r = new Reminder();
		  	r.setId(reminderId);
		  	r.setTime(reminderDate.getTimeInMillis());
		  	AlarmScheduler.schedule(getApplicationContext(), task, r);
		  	
		  	NotificationManager nm = (NotificationManager)getApplicationContext().
		  			getSystemService(Activity.NOTIFICATION_SERVICE);
		  	nm.cancel((int)taskId);
		  	
		  	PostponeActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_postpone, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) 
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
