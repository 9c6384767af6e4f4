/*
 * Lets the user edit one stored task list: its name, a colour (one of ten palette squares, a
 * custom colour from a picker dialog, or none) and whether a progress bar is shown for it.
 * onCreate wires the views and click listeners and then fills the form, and onResume fills it
 * again from the list whose id comes in the LIST_ID intent extra. The chosen colour is kept in
 * selectedColor, which the palette squares, the picker dialog, the clear button and populateForm
 * all write and readListFromForm reads. Saving validates the name, writes the list, may queue a
 * web sync, broadcasts a refresh and closes. Deleting goes through a confirmation dialog first.
 */
package com.taltano.tasks.list;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import com.taltano.tasks.R;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.data.TaskList;
import com.taltano.tasks.util.ColorPalette;
import com.taltano.tasks.util.DateUtils;
import com.taltano.tasks.service.TasksWebService;

/**
 * Implements ColorSelectionListener so that it can register itself with ColorPickerDialog and
 * receive the chosen colour through onColorSelected.
 */
public class EditListActivity extends AppCompatActivity implements
    ColorSelectionListener
{
    private static final String TAG = "EditListActivity";

    /**
     * Id of the list being edited, read from the LIST_ID extra in populateForm (-1 if the extra is
     * absent); used for every database read, write and delete here.
     */
    private int listId;
    /**
     * Controls whether the delete menu item is hidden. It starts true, populateForm sets it false
     * when the list has no tasks, and sets it true again for the default list.
     */
    private boolean isSystemList = true;
    /**
     * Colour to save with the list. 0 means no colour; any other value is the colour int taken
     * from the palette or from the picker dialog.
     */
    private int selectedColor;
    /**
     * Set by confirmDelete to the id returned by createDeletedEntity. syncListWithWeb sends it
     * with TYPE 3 when the list can no longer be loaded.
     */
    private int gtasksEntityId;

    private TextView listNameInput;
    private LinearLayout colorSelectionLayout;
    /**
     * The ten palette squares. colorBoxN is tinted with ColorPalette.colors[N-1] and pairs with
     * selectIconN, which shows the check mark.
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
     * Custom-colour square: a tap opens the picker dialog, and its background shows the current
     * custom colour, or the default colour when none is set.
     */
    private LinearLayout colorPicker;
    private Switch progressSwitch;

    /**
     * Check-mark views, one per palette square. setImageResource(0) clears the image, which is how
     * a square is shown as unselected.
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set theme
        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
        // The theme is read from the SETTINGS preferences, falling back to LIGHT, and must be
        // applied before setContentView so that the inflated views use it.
        String theme = settings.getString("CURRENT_THEME", "LIGHT");

        if (theme.equals("DARK")) {
            setTheme(R.style.DarkMaterialTheme);
        } else {
            setTheme(R.style.MaterialTheme);
        }

        setContentView(R.layout.edit_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_edit_list));

        listNameInput = (TextView) findViewById(R.id.list_name);
        // The Done action on the keyboard is requested for the name field.
        listNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        colorSelectionLayout = (LinearLayout) findViewById(R.id.color_selection_layout);
        colorBox1 = (LinearLayout) findViewById(R.id.color_box_1);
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

        // Each square gets its own copy of the rounded background, tinted with SRC_ATOP so that
        // the palette colour fills only the shape's opaque pixels.
        Drawable bg1 = getResources().getDrawable(R.drawable.color_square_bg);
        bg1.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[0], PorterDuff.Mode.SRC_ATOP));
        colorBox1.setBackgroundDrawable(bg1);
        // The ten palette listeners follow one pattern: check this square's icon, clear the other
        // nine, then record this palette colour. That keeps at most one square checked.
        colorBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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
                // Index 0 here matches colorBox1; populateForm uses the same index-to-square
                // mapping when it restores a stored colour.
                selectedColor = ColorPalette.colors[0];
            }
        });

        Drawable bg2 = getResources().getDrawable(R.drawable.color_square_bg);
        bg2.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[1], PorterDuff.Mode.SRC_ATOP));
        colorBox2.setBackgroundDrawable(bg2);
        colorBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg3 = getResources().getDrawable(R.drawable.color_square_bg);
        bg3.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[2], PorterDuff.Mode.SRC_ATOP));
        colorBox3.setBackgroundDrawable(bg3);
        colorBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg4 = getResources().getDrawable(R.drawable.color_square_bg);
        bg4.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[3], PorterDuff.Mode.SRC_ATOP));
        colorBox4.setBackgroundDrawable(bg4);
        colorBox4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg5 = getResources().getDrawable(R.drawable.color_square_bg);
        bg5.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[4], PorterDuff.Mode.SRC_ATOP));
        colorBox5.setBackgroundDrawable(bg5);
        colorBox5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg6 = getResources().getDrawable(R.drawable.color_square_bg);
        bg6.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[5], PorterDuff.Mode.SRC_ATOP));
        colorBox6.setBackgroundDrawable(bg6);
        colorBox6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg7 = getResources().getDrawable(R.drawable.color_square_bg);
        bg7.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[6], PorterDuff.Mode.SRC_ATOP));
        colorBox7.setBackgroundDrawable(bg7);
        colorBox7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg8 = getResources().getDrawable(R.drawable.color_square_bg);
        bg8.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[7], PorterDuff.Mode.SRC_ATOP));
        colorBox8.setBackgroundDrawable(bg8);
        colorBox8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg9 = getResources().getDrawable(R.drawable.color_square_bg);
        bg9.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[8], PorterDuff.Mode.SRC_ATOP));
        colorBox9.setBackgroundDrawable(bg9);
        colorBox9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        Drawable bg10 = getResources().getDrawable(R.drawable.color_square_bg);
        bg10.setColorFilter(new PorterDuffColorFilter(ColorPalette.colors[9], PorterDuff.Mode.SRC_ATOP));
        colorBox10.setBackgroundDrawable(bg10);
        colorBox10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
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

        // The picker square starts with the default colour; populateForm repaints it if the stored
        // colour is not in the palette.
        colorPicker = (LinearLayout) findViewById(R.id.color_picker);

        Drawable bg = getResources().getDrawable(R.drawable.color_square_bg);
        bg.setColorFilter(new PorterDuffColorFilter(ColorPalette.defaultColor, PorterDuff.Mode.SRC_ATOP));
        colorPicker.setBackgroundDrawable(bg);

        // Kept in a local because inside the anonymous listener below, this refers to the
        // listener, not the activity that must receive the colour callback.
        final EditListActivity activity = this;

        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Any picker already shown under the tag "dialog" is removed in the same
                // transaction, so repeated taps leave only one picker open.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

                if (prev != null) {
                    ft.remove(prev);
                }

                // Create and show the dialog.
                ft.addToBackStack(null);
                // The dialog is seeded with the current selectedColor, which is 0 when no colour
                // has been chosen. Adding to the back stack lets the back key close it.
                ColorPickerDialog newFragment = ColorPickerDialog.newInstance(selectedColor);
                // Without this listener the dialog's result never reaches onColorSelected, and
                // selectedColor would stay unchanged.
                newFragment.setListener(activity);
                newFragment.show(ft, "dialog");
            }
        });

        final ImageButton clearColor = (ImageButton) findViewById(R.id.clear_color);

        // Clears any colour: selectedColor goes to 0, every check mark is removed and the picker
        // square returns to the default colour, so saving stores colour 0.
        clearColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                selectedColor = 0;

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

                Drawable bg = getResources().getDrawable(R.drawable.color_square_bg);

                bg.setColorFilter(new PorterDuffColorFilter(ColorPalette.defaultColor, PorterDuff.Mode.SRC_ATOP));
                colorPicker.setBackgroundDrawable(bg);
            }
        });

        // When list progress bars are turned off in the settings,
        // hide the progress option and switch it off
        boolean defaultProgress = settings.getBoolean("SHOW_LIST_PROGRESS_BAR", true);

        // If list progress bars are enabled globally (the default when the setting is absent), the
        // switch stays visible with a listener that does nothing; otherwise its row is hidden and
        // the switch unchecked.
        progressSwitch = (Switch) findViewById(R.id.progress_switch);

        if (defaultProgress) {
            progressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                }
            });
        } else {
            // Remove progress capabilities from UI
            LinearLayout progressLayout = (LinearLayout) findViewById(R.id.show_progress_layout);

            progressLayout.setVisibility(View.GONE);

            progressSwitch.setChecked(false);
        }

        // The form is filled from the database only after every view above is bound, because
        // populateForm writes to all of them.
        populateForm();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs after onCreate on first start as well. Each resume reloads name, colour and switch
        // from the stored list, so edits not yet saved are replaced by the stored values.
        populateForm();
    }

    @Override
    public void onColorSelected(int color)
    {
        // Called by the picker dialog and by populateForm for a stored colour that matches no
        // palette entry. It shows the colour on the picker square and unchecks all ten palette
        // squares, because a custom colour and a palette check are never shown together.
        selectedColor = color;

        Log.v("TASKARY", "Dialog selected color: " + color);

        Drawable bg = getResources().getDrawable(R.drawable.color_square_bg);

        bg.setColorFilter(new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP));
        colorPicker.setBackgroundDrawable(bg);

        // De-select all icons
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
    }

    /**
     * Inflates the editing menu and hides delete while isSystemList is true, as last set by
     * populateForm.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.editing_menu, menu);

        MenuItem deleteButton = menu.findItem(R.id.delete_button);

        if (isSystemList) {
            deleteButton.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Save persists and closes. Up and cancel both hide the keyboard and close without writing
        // anything. Delete only opens the confirmation. Returning true marks the item as handled;
        // other ids fall through to the superclass.
        switch (id) {
            case R.id.save_button:
                saveList();

                return true;
            case android.R.id.home:
                DateUtils.hideKeyboard((Activity) this, getApplicationContext());

                finish();

                return true;
            case R.id.delete_button:
                confirmDelete();

                return true;
            case R.id.cancel_button:
                DateUtils.hideKeyboard((Activity) this, getApplicationContext());

                finish();

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when validation fails; validateListName has already shown the error, and the
     * screen stays open for correction.
     */
    private void saveList()
    {
        boolean isValid = validateListName();

        if (isValid) {
            TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
            // The list is loaded from the database and overwritten with the form values, so fields
            // the form does not show keep their stored values.
            TaskList taskList = readListFromForm();

            // Marks the list as locally changed before it is written.
            taskList.setUpdated(true);

            taskDatabase.updateList(taskList);
            taskDatabase.close();

            // A web sync is queued only when GTASKS_SETUP is true (default false) and
            // GTASKS_EXPORT is true (default true); the sync reads the list just written.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("SETTINGS", 0);
            Boolean gTasksSetup = settings.getBoolean("GTASKS_SETUP", false);
            Boolean gtasksAutoImport = settings.getBoolean("GTASKS_EXPORT", true);

            // Sync the saved list with the web service
            if (gTasksSetup && gtasksAutoImport) {
                syncListWithWeb();
            }

            // Other screens listening for REFRESH_SCREENS reload after the change. The keyboard is
            // hidden before finish so that it does not stay on screen after the activity closes.
            Intent broadcastIntent = new Intent("com.taltano.tasks.REFRESH_SCREENS");

            sendBroadcast(broadcastIntent);

            DateUtils.hideKeyboard((Activity) this, getApplicationContext());

            finish();
        }
    }

    /**
     * Loads the stored list by listId and copies in id, name text, selectedColor and the switch
     * state, e.g. name "Work", colour 0 and switch off give a list with no colour and no progress
     * bar.
     */
    private TaskList readListFromForm()
    {
        TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
        TaskList taskList = taskDatabase.getList(listId);

        taskDatabase.close();

        taskList.setId(listId);
        taskList.setName(listNameInput.getText().toString());
        taskList.setColor(selectedColor);
        taskList.setShowProgress(progressSwitch.isChecked());

        return taskList;
    }

    private void populateForm()
    {
        Intent intent = getIntent();

        // The id is read again from the intent on every call, so listId always matches the list
        // passed in when the activity was started.
        listId = intent.getIntExtra("LIST_ID", -1);

        TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
        TaskList taskList = taskDatabase.getList(listId);

        // A list with no tasks clears isSystemList and so shows delete; a default list sets it
        // back to true and also hides the colour controls.
        int totalListTasks = taskDatabase.getTaskCount((long) taskList.getId());

        if (totalListTasks == 0) {
            isSystemList = false;
        }

        if (taskList.isDefaultList()) {
            isSystemList = true;

            colorSelectionLayout.setVisibility(View.GONE);
        } else {
            colorSelectionLayout.setVisibility(View.VISIBLE);
        }

        taskDatabase.close();

        // Everything below restores the colour UI from the stored value: first nothing is checked,
        // then the matching palette square is checked, or the custom colour is shown.
        listNameInput.setText(taskList.getName());

        // Start from no selection so only the stored colour's box ends up checked.
        selectedColor = 0;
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

        // Stored colour 0 means no colour, handled by the else branch below.
        if (taskList.getColor() != 0) {
            boolean found = false;

            // Compares the stored colour with all ten palette entries; index i maps to
            // selectIcon(i+1), e.g. a stored colour equal to colors[3] checks selectIcon4.
            for (int i = 0; i < 10; i++) {
                if (taskList.getColor() == ColorPalette.colors[i]) {
                    if (i == 0) {
                        selectIcon1.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 1) {
                        selectIcon2.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 2) {
                        selectIcon3.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 3) {
                        selectIcon4.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 4) {
                        selectIcon5.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 5) {
                        selectIcon6.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 6) {
                        selectIcon7.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 7) {
                        selectIcon8.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 8) {
                        selectIcon9.setImageResource(R.drawable.navigation_accept);
                    } else if (i == 9) {
                        selectIcon10.setImageResource(R.drawable.navigation_accept);
                    }

                    found = true;
                }
            }

            // A colour found in no palette entry came from the picker, so onColorSelected shows it
            // on the picker square and sets selectedColor. A palette match only needs
            // selectedColor set, since its check mark is already on.
            if (!found) {
                onColorSelected(taskList.getColor());
            } else {
                this.selectedColor = taskList.getColor();
            }
        } else {
            // Set to a clear square
            Drawable bg = getResources().getDrawable(R.drawable.color_square_bg);

            bg.setColorFilter(new PorterDuffColorFilter(ColorPalette.defaultColor, PorterDuff.Mode.SRC_ATOP));
            colorPicker.setBackgroundDrawable(bg);
        }

        // Overrides any unchecking done in onCreate, so the switch reflects the stored list
        // setting.
        progressSwitch.setChecked(taskList.isShowProgress());
    }

    /**
     * Deletion happens only after the user confirms. setCancelable(false) means the dialog can be
     * left only through OK or cancel.
     */
    private void confirmDelete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.please_confirm));

        final EditListActivity activity = this;

        builder.setMessage(getString(R.string.delete_task_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
                    // The list is read before deleteList so that its gtasks id is still available
                    // afterwards.
                    TaskList taskList = taskDatabase.getList(listId);

                    taskDatabase.deleteList((long) listId);

                    // Lists with a non-empty gtasks id get a deleted-entity record for the current
                    // account (-1 if none is stored), so that the removal can be sent to the web
                    // service.
                    if (taskList.getGtasksId() != null && !taskList.getGtasksId().equals("")) {
                        SharedPreferences settings = getSharedPreferences("SETTINGS", 0);

                        int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

                        gtasksEntityId = taskDatabase.createDeletedEntity(taskList, accountId);

                        Boolean gTasksSetup = settings.getBoolean("GTASKS_SETUP", false);
                        Boolean gtasksAutoImport = settings.getBoolean("GTASKS_EXPORT", true);

                        // Uses the same GTASKS_SETUP and GTASKS_EXPORT check as saveList, and
                        // queues TYPE 3 with the new deleted-entity id.
                        if (gTasksSetup && gtasksAutoImport) {
                            Intent webIntent = new Intent(getApplicationContext(), TasksWebService.class);

                            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            webIntent.putExtra("ENTITY_ID", gtasksEntityId);
                            webIntent.putExtra("TYPE", 3);

                            TasksWebService.enqueueWork(getApplicationContext(), webIntent);
                        }
                    }

                    // Widgets are updated and other screens told to refresh before the activity
                    // closes, for lists with and without a gtasks id alike.
                    DateUtils.updateWidgets(getApplicationContext());

                    Intent intent = new Intent("com.taltano.tasks.REFRESH_SCREENS");

                    sendBroadcast(intent);

                    DateUtils.hideKeyboard((Activity) activity, getApplicationContext());

                    finish();
                }
            })
            .setNegativeButton(getString(R.string.cancel_button_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Returns true only for a non-empty name that no other list in scope already uses; otherwise
     * it shows an alert with the reason and returns false.
     */
    private boolean validateListName()
    {
        boolean validationSuccess = false;
        StringBuilder errorMessage = new StringBuilder();

        // A name with only spaces is not empty here and passes this check.
        if (listNameInput.getText() == null || listNameInput.getText().toString().equals("")) {
            errorMessage.append(getResources().getString(R.string.list_name_not_supplied));
        } else {
            String listName = listNameInput.getText().toString();

            TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
            SharedPreferences settings = getSharedPreferences("SETTINGS", 0);
            int selectedAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
            List<TaskList> taskLists;

            // The duplicate search is limited to the current account's lists when
            // CURRENT_ACCOUNT_ID is positive; with -1 (none stored) or 0 it covers all lists.
            if (selectedAccountId > 0) {
                taskLists = taskDatabase.getListsForAccount(selectedAccountId);
            } else {
                taskLists = taskDatabase.getAllLists();
            }

            TaskList foundList = null;

            // Exact, case-sensitive match. The loop does not stop early, so the last list with the
            // name is the one compared below.
            for (TaskList taskList : taskLists) {
                if (taskList.getName().equals(listName)) {
                    foundList = taskList;
                }
            }

            taskDatabase.close();

            // Keeping the list's own name passes. Example: editing list 5 named "Work" while list
            // 8 is named "Home"; entering "Home" finds id 8, which is not 5, so the duplicate-name
            // error is shown.
            if (foundList != null && foundList.getId() != listId) {
                errorMessage.append(getResources().getString(R.string.list_name_already_exists));
            } else {
                validationSuccess = true;
            }
        }

        // The alert's button has an empty handler; the dialog just closes and the screen stays
        // open.
        if (!validationSuccess) {
            new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alert_label))
                .setMessage(errorMessage.toString())
                .setPositiveButton(getString(R.string.continue_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
        }

        return validationSuccess;
    }

    /**
     * Chooses the web job from whether listId still loads: a loaded list queues TYPE 0 with listId
     * as ENTITY_ID, and a null result queues TYPE 3 with gtasksEntityId.
     */
    private void syncListWithWeb()
    {
        TaskDatabase taskDatabase = TaskDatabase.getInstance(getApplicationContext());
        TaskList taskList = taskDatabase.getList(listId);

        taskDatabase.close();

        if (taskList != null) {
            Intent webIntent = new Intent(getApplicationContext(), TasksWebService.class);

            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            webIntent.putExtra("ENTITY_ID", listId);
            webIntent.putExtra("TYPE", 0);

            TasksWebService.enqueueWork(getApplicationContext(), webIntent);
        } else {
            Intent webIntent = new Intent(getApplicationContext(), TasksWebService.class);

            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            webIntent.putExtra("ENTITY_ID", gtasksEntityId);
            webIntent.putExtra("TYPE", 3);

            TasksWebService.enqueueWork(getApplicationContext(), webIntent);
        }
    }
}
