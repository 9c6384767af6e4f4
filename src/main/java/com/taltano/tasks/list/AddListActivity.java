/*
 * An activity screen where the user names a new task list, picks a color from ten preset swatches
 * or from a picker dialog, and may turn on a progress display before the list is validated and
 * inserted. onCreate applies the theme stored in the "SETTINGS" preferences. It tints each swatch
 * and wires its click to mark its own check icon, clear the other nine and record the palette
 * color in selectedColor; the larger picker box opens a ColorPickerDialog that reports back
 * through onColorSelected. The save menu item runs saveList, which calls validateListName, then
 * createTaskList, inserts the row, may enqueue a sync, broadcasts a refresh, returns the new id as
 * the result and finishes. selectedColor and listId are the state these steps share.
 */
package com.taltano.tasks.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.taltano.tasks.R;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.data.TaskList;
import com.taltano.tasks.util.ColorPalette;
import com.taltano.tasks.util.DateUtils;
import com.taltano.tasks.service.TasksWebService;

import java.util.List;

public class AddListActivity extends AppCompatActivity implements ColorSelectionListener
{
    private final static String TAG = "AddListActivity";

    // screen components
    private EditText nameEditText;
    /**
     * Box that opens the picker dialog; its background starts tinted with
     * ColorPalette.defaultColor and is retinted by onColorSelected with whatever color the dialog
     * returns.
     */
    private LinearLayout colorPicker;
    /**
     * Swatch boxes 1 to 10 pair with ColorPalette.colors[0] to colors[9] in that order, so the
     * palette must hold at least ten entries or onCreate throws an index error.
     */
    private LinearLayout colorBox1;
    private LinearLayout colorBox2;
    private LinearLayout colorBox3;
    private LinearLayout colorBox4;
    private LinearLayout colorBox5;
    private LinearLayout colorBox6;
    private LinearLayout colorBox7;
    private LinearLayout colorBox8;
    private LinearLayout colorBox9;
    private LinearLayout colorBox10;
    /**
     * Check overlays, one per swatch; after any swatch click exactly one shows the accept
     * drawable, and onColorSelected clears all ten.
     */
    private ImageView selectIcon1;
    private ImageView selectIcon2;
    private ImageView selectIcon3;
    private ImageView selectIcon4;
    private ImageView selectIcon5;
    private ImageView selectIcon6;
    private ImageView selectIcon7;
    private ImageView selectIcon8;
    private ImageView selectIcon9;
    private ImageView selectIcon10;
    /**
     * Its checked state is read only in createTaskList; when SHOW_LIST_PROGRESS_BAR is false it is
     * hidden and forced off.
     */
    private Switch progressSwitch;

    // db
    private int listId;
    /**
     * Stays 0 until a swatch or the dialog picks a color; createTaskList treats 0 as no color
     * chosen, and the value is also handed to the dialog as its starting color.
     */
    private int selectedColor;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set theme based on user preferences
        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        String selectedTheme = settings.getString("CURRENT_THEME", "LIGHT");
        // A missing key falls back to "LIGHT", so only the exact string "DARK" selects the dark
        // theme; every other value gets MaterialTheme.
        if (selectedTheme.equals("DARK")) {
            setTheme(R.style.DarkMaterialTheme);
        } else {
            setTheme(R.style.MaterialTheme);
        }

        // setTheme must run before this so the layout inflates with the chosen theme, and every
        // findViewById below depends on this layout.
        setContentView(R.layout.add_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists only because the toolbar was installed on the line before; the up
        // arrow arrives as android.R.id.home in onOptionsItemSelected, which closes without
        // saving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_add_list));

        nameEditText = (EditText) findViewById(R.id.list_name);
        // Shows a Done action on the soft keyboard instead of a next-field action.
        nameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        // a bunch of work to setup the list color picker
        colorBox1 = (LinearLayout) findViewById(R.id.color_box_1);
        // Box N and icon N always go together and map to palette index N-1; keep the numbering
        // aligned when changing the layout ids.
        colorBox2 = (LinearLayout) findViewById(R.id.color_box_2);
        colorBox3 = (LinearLayout) findViewById(R.id.color_box_3);
        colorBox4 = (LinearLayout) findViewById(R.id.color_box_4);
        colorBox5 = (LinearLayout) findViewById(R.id.color_box_5);
        colorBox6 = (LinearLayout) findViewById(R.id.color_box_6);
        colorBox7 = (LinearLayout) findViewById(R.id.color_box_7);
        colorBox8 = (LinearLayout) findViewById(R.id.color_box_8);
        colorBox9 = (LinearLayout) findViewById(R.id.color_box_9);
        colorBox10 = (LinearLayout) findViewById(R.id.color_box_10);
        selectIcon1 = (ImageView) findViewById(R.id.select_icon_1);
        selectIcon2 = (ImageView) findViewById(R.id.select_icon_2);
        selectIcon3 = (ImageView) findViewById(R.id.select_icon_3);
        selectIcon4 = (ImageView) findViewById(R.id.select_icon_4);
        selectIcon5 = (ImageView) findViewById(R.id.select_icon_5);
        selectIcon6 = (ImageView) findViewById(R.id.select_icon_6);
        selectIcon7 = (ImageView) findViewById(R.id.select_icon_7);
        selectIcon8 = (ImageView) findViewById(R.id.select_icon_8);
        selectIcon9 = (ImageView) findViewById(R.id.select_icon_9);
        selectIcon10 = (ImageView) findViewById(R.id.select_icon_10);

        // Each swatch gets a drawable from color_square_bg, and SRC_ATOP paints the palette color
        // only over the square's existing pixels, keeping its shape.
        Drawable background_1 = getResources().getDrawable(R.drawable.color_square_bg);
        background_1.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[0], PorterDuff.Mode.SRC_ATOP));
        colorBox1.setBackgroundDrawable(background_1);
        // Marks icon 1, clears the other nine by setting resource 0, and records colors[0]; it
        // does not retint the picker box, so that box can still show an earlier dialog color while
        // a swatch is the current choice.
        colorBox1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon1.setImageResource(R.drawable.navigation_accept);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[0];
            }
        });

        // Boxes 2 to 10 repeat this pattern with their own index; adding a swatch needs a new
        // field pair, a block like this, and a clear call in every other handler and in
        // onColorSelected.
        Drawable background_2 = getResources().getDrawable(R.drawable.color_square_bg);
        background_2.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[1], PorterDuff.Mode.SRC_ATOP));
        colorBox2.setBackgroundDrawable(background_2);
        colorBox2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon2.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[1];
            }
        });

        Drawable background_3 = getResources().getDrawable(R.drawable.color_square_bg);
        background_3.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[2], PorterDuff.Mode.SRC_ATOP));
        colorBox3.setBackgroundDrawable(background_3);
        colorBox3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon3.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[2];
            }
        });

        Drawable background_4 = getResources().getDrawable(R.drawable.color_square_bg);
        background_4.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[3], PorterDuff.Mode.SRC_ATOP));
        colorBox4.setBackgroundDrawable(background_4);
        colorBox4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon4.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[3];
            }
        });

        Drawable background_5 = getResources().getDrawable(R.drawable.color_square_bg);
        background_5.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[4], PorterDuff.Mode.SRC_ATOP));
        colorBox5.setBackgroundDrawable(background_5);
        colorBox5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon5.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[4];
            }
        });

        Drawable background_6 = getResources().getDrawable(R.drawable.color_square_bg);
        background_6.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[5], PorterDuff.Mode.SRC_ATOP));
        colorBox6.setBackgroundDrawable(background_6);
        colorBox6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon6.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[5];
            }
        });

        Drawable background_7 = getResources().getDrawable(R.drawable.color_square_bg);
        background_7.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[6], PorterDuff.Mode.SRC_ATOP));
        colorBox7.setBackgroundDrawable(background_7);
        colorBox7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon7.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[6];
            }
        });

        Drawable background_8 = getResources().getDrawable(R.drawable.color_square_bg);
        background_8.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[7], PorterDuff.Mode.SRC_ATOP));
        colorBox8.setBackgroundDrawable(background_8);
        colorBox8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon8.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[7];
            }
        });

        Drawable background_9 = getResources().getDrawable(R.drawable.color_square_bg);
        background_9.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[8], PorterDuff.Mode.SRC_ATOP));
        colorBox9.setBackgroundDrawable(background_9);
        colorBox9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon9.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon10.setImageResource(0);
                selectedColor = ColorPalette.colors[8];
            }
        });

        // Index 9 is the last palette entry used by the swatches.
        Drawable background_10 = getResources().getDrawable(R.drawable.color_square_bg);
        background_10.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[9], PorterDuff.Mode.SRC_ATOP));
        colorBox10.setBackgroundDrawable(background_10);
        colorBox10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectIcon10.setImageResource(R.drawable.navigation_accept);
                selectIcon1.setImageResource(0);
                selectIcon2.setImageResource(0);
                selectIcon3.setImageResource(0);
                selectIcon4.setImageResource(0);
                selectIcon5.setImageResource(0);
                selectIcon6.setImageResource(0);
                selectIcon7.setImageResource(0);
                selectIcon8.setImageResource(0);
                selectIcon9.setImageResource(0);
                selectedColor = ColorPalette.colors[9];
            }
        });

        // The box shows defaultColor but selectedColor stays 0, so saving without picking anything
        // leaves the list color unset rather than saving defaultColor.
        colorPicker = (LinearLayout) findViewById(R.id.color_picker);
        Drawable background = getResources().getDrawable(R.drawable.color_square_bg);
        background.setColorFilter(new PorterDuffColorFilter(ColorPalette.defaultColor, PorterDuff.Mode.SRC_ATOP));
        colorPicker.setBackgroundDrawable(background);
        // Captured because inside the anonymous listener `this` is the listener, while the dialog
        // needs the activity as its ColorSelectionListener.
        final AddListActivity activity = this;
        colorPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // DialogFragment.show() will take care of adding the fragment
                // in a transaction.  We also want to remove any currently showing
                // dialog, so make our own transaction and take care of that here.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Putting the transaction on the back stack means pressing back reverses it, which
                // dismisses the dialog.
                ft.addToBackStack(null);

                // Create and show the dialog.
                ColorPickerDialog newFragment = ColorPickerDialog.newInstance(selectedColor);
                // The listener is set on this fragment instance, so the chosen color comes back
                // through onColorSelected on this activity.
                newFragment.setColorSelectionListener(activity);
                newFragment.show(ft, "dialog");
            }
        });

        // toggle progress bar
        boolean showProgress = settings.getBoolean("SHOW_LIST_PROGRESS_BAR", true);
        progressSwitch = (Switch) findViewById(R.id.progress_switch);
        // When the option is enabled the listener body is empty; the switch state matters only
        // when createTaskList reads it at save time.
        if (showProgress) {
            progressSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
        } else {
            // remove the progress bar options
            LinearLayout progressLayout = (LinearLayout) findViewById(R.id.show_progress_layout);
            // Hiding and unchecking together guarantee createTaskList never sets showProgress
            // while the setting is off.
            progressLayout.setVisibility(View.GONE);
            progressSwitch.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onColorSelected(int color) {
        // A dialog color replaces any swatch choice, so all ten checks are cleared and the picker
        // box is retinted to show it; a returned color of 0 would still be treated as no color
        // when saving.
        selectedColor = color;
        Log.v("TASKARY", "Dialog selected color: "+ color);
        selectIcon1.setImageResource(0);
        selectIcon2.setImageResource(0);
        selectIcon3.setImageResource(0);
        selectIcon4.setImageResource(0);
        selectIcon5.setImageResource(0);
        selectIcon6.setImageResource(0);
        selectIcon7.setImageResource(0);
        selectIcon8.setImageResource(0);
        selectIcon9.setImageResource(0);
        selectIcon10.setImageResource(0);
        Drawable background = getResources().getDrawable(R.drawable.color_square_bg);
        background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        colorPicker.setBackgroundDrawable(background);
    }

    /**
     * Handle the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editing_menu, menu);
        MenuItem deleteButton = menu.findItem(R.id.delete_button);
        // The editing menu carries a delete item that is hidden here because the list does not
        // exist yet.
        deleteButton.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle the menu selections.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Home and cancel both notify and finish without calling setResult, so the caller receives
        // the default RESULT_CANCELED with no LIST_ID.
        switch (item.getItemId()) {
            case android.R.id.home:
                DateUtils.notifyChange(this, this.getApplicationContext());
                finish();
                return true;
            case R.id.save_button:
                // saveList finishes the activity itself only on success; after a failed validation
                // the screen stays open behind the alert.
                saveList();
                return true;
            case R.id.cancel_button:
                DateUtils.notifyChange(this, this.getApplicationContext());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Save the current list to the database.
     */
    private void saveList()
    {
        // validate first
        if (!validateListName()) {
            // Nothing is written when validation fails; validateListName has already shown the
            // alert explaining why.
            return;
        }

        // set up the list db objects
        TaskList list = createTaskList();

        // save the list to the db
        TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
        // The id returned by insertList is kept in listId because startSync and the result intent
        // below both read it, so they must run after this assignment.
        listId = taskDatabase.insertList(list);
        taskDatabase.close();

        // sync to google tasks
        SharedPreferences settings = getApplicationContext().getSharedPreferences("SETTINGS", 0);
        // Sync runs only when both flags are true; GTASKS_SETUP defaults to false, so an install
        // without that key never syncs, while a missing GTASKS_EXPORT counts as true.
        Boolean gtasksSetup = settings.getBoolean("GTASKS_SETUP", false);
        Boolean gtasksExport = settings.getBoolean("GTASKS_EXPORT", true);
        if (gtasksSetup && gtasksExport) {
            startSync();
        }

        // refresh
        DateUtils.updateWidgets(this.getApplicationContext());
        // Other screens listening for this action refresh their contents to include the new list.
        Intent broadcastIntent = new Intent("com.taltano.tasks.REFRESH_SCREENS");
        sendBroadcast(broadcastIntent);

        // send the id back so we can refresh that screen
        Intent intent = new Intent();
        // The caller reads LIST_ID from the result to refresh the screen showing that list.
        intent.putExtra("LIST_ID", listId);
        setResult(RESULT_OK, intent);

        DateUtils.notifyChange(this, this.getApplicationContext());
        // Notification and finish happen only after the insert, sync request and broadcasts have
        // been issued.
        finish();
    }

    /**
     * Create a TaskList object based on what is displayed on the screen.
     */
    private TaskList createTaskList()
    {
        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        // A missing key gives -1; only a positive id is attached to the list, so 0 or -1 leaves
        // the account unset.
        int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

        TaskList list = new TaskList();
        // On the first save listId still holds its default 0, because saveList assigns it only
        // after insertList returns.
        list.setId(listId);
        list.setName(nameEditText.getText().toString());
        list.setActive(true);
        // showProgress is only ever set to true here; an unchecked switch leaves the TaskList
        // default untouched.
        if (progressSwitch.isChecked()) {
            list.setShowProgress(true);
        }
        // 0 is the marker for no choice, so the TaskList keeps its own default color when neither
        // a swatch nor the dialog was used.
        if (selectedColor != 0) {
            list.setColor(selectedColor);
        }
        if (accountId > 0) {
            list.setAccountId(accountId);
        }

        return list;
    }

    /**
     * Verify that the user entered the required information.
     */
    private boolean validateListName()
    {
        // Stays false unless the name is non-empty and no existing list has exactly the same name.
        boolean validated = false;
        StringBuilder error = new StringBuilder();
        // Only a truly empty name fails; a name of two spaces, for example, passes this check and
        // goes on to the duplicate search.
        if (nameEditText.getText() == null || nameEditText.getText().toString().equals("")) {
            error.append(getResources().getString(R.string.list_name_not_supplied));
        } else {
            // look to see if this list already exists
            String newListName = nameEditText.getText().toString();
            TaskDatabase db = TaskDatabase.getInstance(getApplicationContext());
            TaskList existingList = null;
            List<TaskList> allLists;

            SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
            int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
            // Uses the same positive-id rule as createTaskList, so duplicates are searched among
            // the lists of the account the new list will be given, or among all lists when no
            // account is set.
            if (accountId > 0) {
                allLists = db.getListsByAccount(accountId);
            } else {
                allLists = db.getAllLists();
            }

            // Comparison is exact and case-sensitive, so "Groceries" and "groceries" can both
            // exist; the loop does not break, but only whether any match was found matters.
            for (TaskList list: allLists) {
                if (list.getName().equals(newListName)) {
                    existingList = list;
                }
            }
            // The database handle is closed before the alert, on both the duplicate and the unique
            // path.
            db.close();
            if (existingList != null) {
                error.append(getResources().getString(R.string.list_name_already_exists));
            } else {
                validated = true;
            }
        }

        if (!validated) {
            // The alert does not block, so the method returns false before the user taps Continue,
            // whose empty handler just dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert_label))
                    .setMessage(error.toString())
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        return validated;
    }

    /**
     * This starts the sync with google tasks using a web service.
     */
    private void startSync()
    {
        // call the web service to sync with google tasks
        Intent mServiceIntent = new Intent(this.getApplicationContext(), TasksWebService.class);
        // The intent carries the id of the list just inserted, which is why startSync is called
        // only after insertList in saveList.
        mServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mServiceIntent.putExtra("ENTITY_ID", listId);
        mServiceIntent.putExtra("TYPE", 0);
        // Queues the work through the service's enqueue helper with the application context
        // instead of starting it directly from the activity.
        TasksWebService.enqueue(this.getApplicationContext(), mServiceIntent);
    }
}
