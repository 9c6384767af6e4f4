/*
 * Opens a dialog as soon as the activity starts, letting the user push a task's reminder back by
 * 20 minutes up to 24 hours. onCreate reads the int TASK_ID extra into a field. The postpone
 * button's listener uses it to load the task, store a new reminder via TaskDatabase, and pass the
 * returned id to AlarmScheduler. Both dialog buttons finish the activity, so the activity lasts
 * only as long as the dialog.
 */
package com.taltano.tasks.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.R;
import com.taltano.tasks.data.DebugLog;
import com.taltano.tasks.data.Reminder;
import com.taltano.tasks.data.Task2;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.util.DateUtils;

import java.util.Calendar;

public class SnoozeActivity extends Activity 
{
	/**
	 * Task id from the launching intent; stays -1 when the extra is absent.
	 */
	private int taskId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.snooze);

		Intent intent = getIntent();
		taskId = intent.getIntExtra("TASK_ID", -1);

		showSnoozeDialog();
	}

	private void showSnoozeDialog() 
	{
		// 1. Instantiate an AlertDialog.Builder with its constructor
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    // 2. Chain together various setter methods to set the dialog characteristics
	    String[] array = {"Snooze 20 Mins","Snooze 1 Hour","Snooze 4 Hours","Snooze 24 Hours"};
	    
	    SharedPreferences pref = getSharedPreferences("SETTINGS", 0);
  		// CURRENT_THEME picks the spinner layouts; any value other than "DARK", including a
  		// missing key, uses the light ones.
  		String theme = pref.getString("CURRENT_THEME", "LIGHT");
  		int spinnerId = R.layout.spinner;
  		int dropdownId = R.layout.spinner_dropdown;
  		if(theme.equals("DARK"))
  		{
  			spinnerId = R.layout.spinner_dark;
          	dropdownId = R.layout.spinner_dropdown_dark;
  		}
  		
  		// The spinner is built in code and becomes the dialog's content view instead of coming
  		// from the snooze layout.
  		final Spinner spinner = new Spinner(this);
  		spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
  				LinearLayout.LayoutParams.WRAP_CONTENT));
  		  		
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), spinnerId, array);
	    adapter.setDropDownViewResource(dropdownId);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(0);
	    
	    builder.setTitle("Postpone Task");
	    builder.setView(spinner);
	    
	    // Add the buttons
	    builder.setPositiveButton(R.string.postpone,new DialogInterface.OnClickListener() 
	    {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	        		// Get selected snooze time
	        	   int selectedOption = spinner.getSelectedItemPosition();
	        	   // Positions follow the order of the array labels, e.g. position 2 gives 60*4 =
	        	   // 240 minutes; an unexpected position keeps 0 minutes.
	        	   int snoozeMinutes = 0;
	        	   if(selectedOption == 0)
	        	   {
	        		   snoozeMinutes = 20;
	        	   }
	        	   else if(selectedOption == 1)
	        	   {
	        		   snoozeMinutes = 60;
	        	   }
	        	   else if(selectedOption == 2)
	        	   {
	        		   snoozeMinutes = 60*4;
	        	   }
	        	   else if(selectedOption == 3)
	        	   {
	        		   snoozeMinutes = 60*24;
	        	   }
	        	   
	        	   TaskDatabase db = TaskDatabase.getInstance(SnoozeActivity.this.getApplicationContext());
	        	   Task2 task = db.getTask(taskId);
	        	   
	        	   // Add snooze minutes to current time
	        	   Calendar reminderDate = Calendar.getInstance();
	        	   reminderDate.add(Calendar.MINUTE, snoozeMinutes);
	        	   
	        	   
	        	   boolean is24HourFormat = DateUtils.is24HourFormat(SnoozeActivity.this.getApplicationContext());
	        	   String time = DateUtils.formatTime(reminderDate.getTimeInMillis(), is24HourFormat);
	        	   DebugLog.log("Reminder snoozed to : " + DateUtils.formatDate(reminderDate.getTimeInMillis()) + " at " + time);
	        	   
	        	   // Passes false as the last argument, where PostponeActivity forwards its
	        	   // START_REMINDER extra. The snooze time here is never moved to the task's due
	        	   // time or a default reminder time.
	        	   int reminderId = db.scheduleReminder(task, 
	        			   reminderDate.getTimeInMillis(), true, false);
	        	   
	        	   // Schedule Reminder
	        	   Reminder r = new Reminder();
	        	   r.setId(reminderId);
	        	   r.setTime(reminderDate.getTimeInMillis());
	        	   AlarmScheduler.schedule(getApplicationContext(), task, r);
	        	   
	        	   // The database is closed only after both the task lookup and the scheduling
	        	   // have used it.
	        	   db.close();
		    	  
	        	   SnoozeActivity.this.finish();
	           }
	       });
	       builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() 
	       {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	        	   // Cancel schedules nothing and only closes the activity.
	        	   SnoozeActivity.this.finish();
	           }
	       });
	  
	    // 3. Get the AlertDialog from create()
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
}
