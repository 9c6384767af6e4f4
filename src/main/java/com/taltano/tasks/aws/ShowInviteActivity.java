/*
 * Hosts the ShowInvite fragment. The theme is chosen from the SETTINGS preference CURRENT_THEME
 * before the layout is inflated. On a fresh start the fragment is added with IS_TABLET set to
 * false.
 */
package com.taltano.tasks.aws;

import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltano.tasks.R;

public class ShowInviteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// setTheme must run before setContentView for the views to use it. Any value other than
    	// DARK, including a missing key, gives the light theme.
    	SharedPreferences prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String theme = prefs.getString("CURRENT_THEME", "LIGHT");
		if (theme.equals("DARK")) {
			this.setTheme(R.style.DarkMaterialTheme);
		} else {
			this.setTheme(R.style.MaterialTheme);
		}

        setContentView(R.layout.edit_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		// On recreation the fragment manager restores the existing fragment, so adding one again
		// would stack a duplicate.
		if (savedInstanceState == null) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ShowInvite f1 = new ShowInvite();
		Bundle args = new Bundle();
		args.putBoolean("IS_TABLET", false);
		f1.setArguments(args);
		ft.add(R.id.container, f1).commit();
		}
	}
}
