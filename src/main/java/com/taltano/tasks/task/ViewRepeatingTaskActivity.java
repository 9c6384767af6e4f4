package com.taltano.tasks.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.taltano.tasks.R;

public class ViewRepeatingTaskActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String theme = settings.getString("CURRENT_THEME", "LIGHT");
		if (theme.equals("DARK")) {
			Log.v("TASKARY","onCreate Theme: "+theme);
			setTheme(R.style.DarkMaterialTheme);
		} else {
			Log.v("TASKARY","onCreate Theme: "+theme);
			setTheme(R.style.MaterialTheme);
		}

		setContentView(R.layout.edit_activity);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Intent intent = getIntent();
		int taskId = intent.getIntExtra("TASK_ID",-1);
		EditTaskFragment f = new EditTaskFragment();
		Bundle b = new Bundle();
		b.putBoolean("IS_TABLET", false);
		b.putInt("TASK_ID", taskId);
		f.setArguments(b);
		ft.a(R.id.container, f).c();
		
	}
}
