/*
 * Shows a dialog that lists calendars with checkboxes and saves the checked ones as the selected
 * calendars in the task database. onCreateDialog reads the settings and loads the calendars of
 * each Google account through CalendarLoader. With no such account it reads them straight from the
 * platform calendar provider. It then marks which calendars start checked and hands the list to a
 * SelectionListAdapter. Pressing OK clears the stored selections for every known Google account
 * and for account 0, reinserts the checked calendars, sets both selection preferences to true, and
 * refreshes one listener and the widgets. loadAccountCalendars repeats the account path after a
 * granted permission and needs the views that onCreateDialog created.
 */
package app.agenda;

import app.listeners.ListOptions;
import app.ui.SelectionListAdapter;

import app.schedule.TaskUtils;

import app.tasks.db.SyncRecord;
import app.tasks.db.TaskDao;

import calendar.CalendarEntry;
import calendar.CalendarLoader;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarSelectionDialog extends DialogFragment {

    /**
     * Raw list of SyncRecord rows, one per calendar: label holds the calendar name, timestamp its
     * id, title the account name and priority its color. Both loaders rebuild it, and the OK
     * handler reads it to map checked ids back to accounts.
     */
    private List calendars;
    private TextView emptyView;
    private ListView listView;
    private SelectionListAdapter adapter;
    /**
     * After OK at most one listener is refreshed, and this one wins when both are set.
     */
    private ListOptions selectionListener;
    /**
     * Set through createWithWeekListener and refreshed only when selectionListener is null.
     */
    private AgendaFragment weekListener;
    private Activity activity;
    /**
     * Application context set in onAttach, used for preferences, the database, system services and
     * the toast.
     */
    private Context context;

    /**
     * Assigned in onCreateDialog and loadAccountCalendars. The OK handler reads it to clear the
     * per-account selections before rewriting them.
     */
    private Account[] googleAccounts;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        // -1 is the default when no account has been stored; the value is used only when
        // MULTI_ACCOUNT_CALENDARS is false.
        int currentAccount = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
        // False until OK has been pressed once, and while false every listed calendar starts
        // checked.
        boolean showSelected = preferences.getBoolean("SELECTED_CALENDARS", false);
        boolean multiAccount = preferences.getBoolean("MULTI_ACCOUNT_CALENDARS", false);

        // Any theme value other than exactly DARK gives the light adapter style, including the
        // default LIGHT.
        String currentTheme = preferences.getString("CURRENT_THEME", "LIGHT");
        boolean darkTheme = false;
        if (currentTheme.equals("DARK"))
            darkTheme = true;

        Context context = this.context;
        TaskDao db = TaskDao.getInstance(context);

        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("com.google");
        googleAccounts = accounts;

        calendars = new ArrayList();
        CalendarLoader cl = new CalendarLoader();
        TaskUtils.logDebug("Got " + accounts.length + " google accounts");
        // Device calendars are read directly only when no Google account exists; otherwise the
        // list holds only what CalendarLoader returns for each account.
        if (accounts.length > 0) {
            for (Account a : accounts) {
                TaskUtils.logDebug("Account name: " + a.name);
                List<CalendarEntry> currentCalendars = cl.load(context, a.name, true);
                for (CalendarEntry cal : currentCalendars) {

                    // Calendar data rides in SyncRecord fields: name in label, id in timestamp,
                    // owning account name in title, color in priority. The OK handler relies on
                    // title and timestamp keeping this meaning.
                    SyncRecord sc = new SyncRecord();
                    sc.setLabel(cal.getName());
                    sc.setTimestamp(cal.getId());
                    sc.setTitle(a.name);
                    sc.setPriority(cal.getColor());

                    calendars.add(sc);

                }
            }
        } else {
            calendars = loadDeviceCalendars();
        }

        List<CalendarEntry> selectedCalendars = null;
        // In multi-account mode every stored selection counts. Otherwise only the current
        // account's rows plus those stored under account 0 count, so with currentAccount 3 the
        // list is the rows for 3 followed by the rows for 0.
        if (multiAccount) {
            selectedCalendars = db.getSelectedCalendars();
        } else {
            selectedCalendars = db.getSelectedCalendars(currentAccount);
            selectedCalendars.addAll(db.getSelectedCalendars(0));
        }

        // Each calendar is compared by id against every selected entry; a duplicate match only
        // repeats setEnabled(true). Unmatched calendars are not enabled here.
        for (SyncRecord sc : (List<SyncRecord>) calendars) {
            if (!showSelected) {
                sc.setEnabled(true);
            } else {
                for (CalendarEntry cal : selectedCalendars) {
                    if (cal.getId() == sc.getTimestamp()) {
                        sc.setEnabled(true);
                    }
                }
            }
        }

        adapter = new SelectionListAdapter(activity, calendars, darkTheme);

        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.empty_listview, null);
        listView = v.findViewById(android.R.id.list);
        emptyView = v.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        // With no calendars the adapter is never attached, and the empty view shows the fixed
        // message instead.
        if (calendars.size() > 0) {
            listView.setAdapter(adapter);
        } else {
            emptyView.setText("No Calendars available");
        }
        builder.setView(v);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // Old selections are deleted before inserting, so calendars unchecked in
                        // this dialog drop out. Account 0 is cleared on its own because calendars
                        // whose account the database does not know are stored there.
                        TaskDao db = TaskDao.getInstance(context);

                        if (googleAccounts != null) {
                            for (Account a : googleAccounts) {
                                // getAccountId is called with 0 as its second argument, and only
                                // positive results are treated as known accounts.
                                int accountId = db.getAccountId(a.name, 0);
                                if (accountId > 0) {
                                    db.deleteSelectedCalendars(accountId);
                                }
                            }
                        }
                        db.deleteSelectedCalendars(0);

                        // Each checked id is matched against calendars, and every matching record
                        // inserts one row, so an id present in several records is stored once per
                        // record.
                        List<Long> selected = adapter.getSelectedIds();
                        for (Long s : selected) {
                            for (SyncRecord sc : (List<SyncRecord>) calendars) {
                                if (sc.getTimestamp() == s) {
                                    int accountId = db.getAccountId(sc.getTitle(), 0);
                                    // Only the id and label come from the record; 0 is passed as
                                    // the third constructor argument.
                                    CalendarEntry cal = new CalendarEntry(sc.getTimestamp(), sc.getLabel(), 0);

                                    // A calendar whose account name gives no positive id falls
                                    // back to account 0, which a later opening reads back in
                                    // multi-account mode and alongside the current account
                                    // otherwise.
                                    if (accountId > 0) {
                                        db.insertSelectedCalendar(cal, accountId);
                                    } else {
                                        db.insertSelectedCalendar(cal, 0);
                                    }
                                }
                            }
                        }

                        // Both flags become true, so later openings check only saved calendars and
                        // read the selections of all accounts. commit writes synchronously before
                        // the listeners refresh.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("SELECTED_CALENDARS", true);
                        editor.putBoolean("MULTI_ACCOUNT_CALENDARS", true);
                        editor.commit();

                        if (selectionListener != null) {
                            selectionListener.refreshList();
                        } else if (weekListener != null) {
                            weekListener.refreshList();
                        }

                        TaskUtils.refreshWidgets(context);

                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only closes the dialog; stored selections and preferences are left
                        // unchanged.
                        dismiss();

                    }
                });
        return builder.create();

    }

    /**
     * Rebuilds calendars and the adapter from the Google accounts after the account permission is
     * granted. It writes into listView and emptyView, so it must run after onCreateDialog has
     * created them. It has no device-calendar branch: with zero accounts the list stays empty and
     * the empty text is shown.
     */
    private void loadAccountCalendars() {

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        int currentAccount = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean showSelected = preferences.getBoolean("SELECTED_CALENDARS", false);
        boolean multiAccount = preferences.getBoolean("MULTI_ACCOUNT_CALENDARS", false);
        String currentTheme = preferences.getString("CURRENT_THEME", "LIGHT");
        boolean darkTheme = false;
        if (currentTheme.equals("DARK"))
            darkTheme = true;

        Context context = this.context;
        TaskDao db = TaskDao.getInstance(context);

        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("com.google");
        googleAccounts = accounts;

        calendars = new ArrayList();
        CalendarLoader cl = new CalendarLoader();

        TaskUtils.logDebug("Got " + accounts.length + " google accounts");

        for (Account a : accounts) {

            TaskUtils.logDebug("Account name: " + a.name);

            List<CalendarEntry> currentCalendars = cl.load(context, a.name, true);

            for (CalendarEntry cal : currentCalendars) {

                SyncRecord sc = new SyncRecord();
                sc.setLabel(cal.getName());
                sc.setTimestamp(cal.getId());
                sc.setTitle(a.name);
                sc.setPriority(cal.getColor());

                calendars.add(sc);

            }
        }

        List<CalendarEntry> selectedCalendars = null;
        if (multiAccount) {
            selectedCalendars = db.getSelectedCalendars();
        } else {
            selectedCalendars = db.getSelectedCalendars(currentAccount);
            selectedCalendars.addAll(db.getSelectedCalendars(0));
        }

        for (SyncRecord sc : (List<SyncRecord>) calendars) {
            if (!showSelected) {
                sc.setEnabled(true);
            } else {
                for (CalendarEntry cal : selectedCalendars) {
                    if (cal.getId() == sc.getTimestamp()) {
                        sc.setEnabled(true);
                    }
                }
            }
        }

        adapter = new SelectionListAdapter(activity, calendars, darkTheme);

        // The new adapter replaces the old one only when calendars were found; otherwise the
        // previous adapter stays set while the empty text changes.
        listView.setEmptyView(emptyView);
        if (calendars.size() > 0) {
            listView.setAdapter(adapter);
        } else {
            emptyView.setText("No Calendars available");
        }
    }

    private void showPermissionDeniedToast() {
        Toast.makeText(context, "Cannot access Google accounts without permission", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a dialog whose OK press refreshes the given ListOptions listener.
     */
    public static CalendarSelectionDialog createWithSelectionListener(ListOptions listener) {
        CalendarSelectionDialog d = new CalendarSelectionDialog();
        d.setSelectionListener(listener);
        return d;
    }

    public static CalendarSelectionDialog createWithWeekListener(AgendaFragment listener) {
        CalendarSelectionDialog d = new CalendarSelectionDialog();
        d.setWeekListener(listener);
        return d;
    }

    public void setSelectionListener(ListOptions selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setWeekListener(AgendaFragment weekListener) {
        this.weekListener = weekListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        // The activity is kept for the builder and the inflater, and its application context for
        // everything else.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1001 is handled here. Only the first grant result is checked, and an
        // empty results array, as for a cancelled request, counts as denied.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                loadAccountCalendars();
            } else {
                // Permission denied
                showPermissionDeniedToast();
            }
        }
    }

    /**
     * Reads every calendar from the platform calendar provider with no filter and maps each row
     * into a SyncRecord using the same field layout as the account path. It returns an empty list
     * when the query gives null or no rows, and the cursor is closed in either case.
     */
    private List loadDeviceCalendars() {

        String[] projection = new String[] {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR
        };
        Context context = this.context;
        ContentResolver cr = context.getContentResolver();
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null);

        List calendars = new ArrayList();

        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once by the projected names before the row loop.
            int calendarIdIndex = cursor.getColumnIndex(projection[0]);
            int accountNameIndex = cursor.getColumnIndex(projection[1]);
            int calendarDisplayNameIndex = cursor.getColumnIndex(projection[2]);
            int calendarColorIndex = cursor.getColumnIndex(projection[3]);
            do {
                long calendarId = cursor.getLong(calendarIdIndex);
                String accountName = cursor.getString(accountNameIndex);
                String calendarDisplayName = cursor.getString(calendarDisplayNameIndex);
                int calendarColor = cursor.getInt(calendarColorIndex);

                TaskUtils.logDebug("Calendar ID: " + calendarId + ", Account: " + accountName + ", Name: " + calendarDisplayName + ", Color: " + calendarColor);

                SyncRecord sc = new SyncRecord();
                sc.setTimestamp(calendarId);
                sc.setLabel(calendarDisplayName);
                sc.setTitle(accountName);
                sc.setPriority(calendarColor);

                calendars.add(sc);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return calendars;
    }
}
