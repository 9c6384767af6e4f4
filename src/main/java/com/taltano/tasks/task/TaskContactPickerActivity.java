/*
 * Hosts ContactPickerFragment in the edit_activity layout. The intent's TASK_ID and
 * SELECTED_CONTACTS extras are forwarded as fragment arguments, with IS_TABLET fixed to false. The
 * theme comes from the CURRENT_THEME setting and is applied before the layout is inflated.
 */
package com.taltano.tasks.task;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.tasks.ui2.ContactPickerFragment;

import com.taltano.tasks.R;

public class TaskContactPickerActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);  	
		String theme = preferences.getString("CURRENT_THEME", "LIGHT");
		// setTheme has to run before setContentView for the chosen theme to reach the inflated
		// views and toolbar.
		if(theme.equals("DARK"))
		{
			setTheme(R.style.DarkMaterialTheme);
		}
		else
		{
			setTheme(R.style.MaterialTheme);
		}
		setContentView(R.layout.edit_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        
        int taskId = getIntent().getIntExtra("TASK_ID", -1);
		String[] selectedContacts = getIntent().getStringArrayExtra("SELECTED_CONTACTS");
		
		ContactPickerFragment contactPicker = new ContactPickerFragment();
		Bundle args = new Bundle();
		args.putBoolean("IS_TABLET", false);
		args.putInt("TASK_ID", taskId);
		args.putStringArray("SELECTED_CONTACTS", selectedContacts);
		contactPicker.setArguments(args);

		// On recreation the fragment manager restores the existing fragment, so adding it only on
		// a fresh start avoids a second copy in the container.
		if(savedInstanceState == null)
		{
			ft.add(R.id.container, contactPicker).commit();
		}
	}
}
