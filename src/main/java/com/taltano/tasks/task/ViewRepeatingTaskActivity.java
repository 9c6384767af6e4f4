/*
 * Hosts a TaskDetailFragment for the task id passed in the "TASK_ID" extra, inside a toolbar
 * layout whose theme comes from the saved "CURRENT_THEME" setting.
 */
package com.taltano.tasks.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;

import app.tasks.ui2.TaskDetailFragment;

import com.taltano.tasks.R;

public class ViewRepeatingTaskActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String theme = settings.getString("CURRENT_THEME", "LIGHT");
		// The theme is applied before setContentView so the inflated views use it; any value
		// except "DARK", including a missing setting, gives the light theme.
		if (theme.equals("DARK")) {
			Log.v("TASKARY","onCreate Theme: "+theme);
			setTheme(R.style.DarkMaterialTheme);
		} else {
			Log.v("TASKARY","onCreate Theme: "+theme);
			setTheme(R.style.MaterialTheme);
		}

		setContentView(R.layout.edit_activity);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Intent intent = getIntent();
		// Falls back to -1 when the extra is absent, and that value goes to the fragment
		// unchanged.
		int taskId = intent.getIntExtra("TASK_ID",-1);
		TaskDetailFragment f = new TaskDetailFragment();
		Bundle b = new Bundle();
		b.putBoolean("IS_TABLET", false);
		b.putInt("TASK_ID", taskId);
		f.setArguments(b);
		// On recreation the fragment manager restores the fragment it already holds, so adding it
		// again here would stack a duplicate.
		if (savedInstanceState == null) {
			ft.add(R.id.container, f).commit();
		}
		
	}
}
