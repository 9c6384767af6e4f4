/*
 * Hosts the FriendsPicker fragment as a full-screen phone picker: it applies the saved light or
 * dark theme, installs the toolbar as action bar, and passes IS_TABLET false plus the caller's
 * ASSIGNED_PICKER flag as fragment arguments.
 */
package com.taltano.tasks.aws;

import androidx.fragment.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltano.tasks.R;

public class FriendPickerActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        String currentTheme = settings.getString("CURRENT_THEME", "LIGHT");
        // Only the exact value DARK selects the dark theme; the theme must be set before
        // setContentView to affect the inflated views.
        if (currentTheme.equals("DARK")) {
            setTheme(R.style.DarkMaterialTheme);
        } else {
            setTheme(R.style.MaterialTheme);
        }

        setContentView(R.layout.edit_activity);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        // FriendsPicker sets its title through getSupportActionBar, which needs this toolbar
        // installed first.
        setSupportActionBar(toolbar);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FriendsPicker fr = new FriendsPicker();

        //Pass the picker mode to the Fragment
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_TABLET", false);
        boolean assignPicker = getIntent().getBooleanExtra("ASSIGNED_PICKER",false);
        arguments.putBoolean("ASSIGNED_PICKER", assignPicker);
        fr.setArguments(arguments);

        // On recreation the fragment manager restores the existing fragment, so adding the new one
        // would duplicate it.
        if (savedInstanceState == null) {
            ft.add(R.id.container, fr).commit();
        }
    }

}
