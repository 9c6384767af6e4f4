package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltano.tasks.R;

/**
 * Rows of the settings list. Their order is the one SettingsListFragment opens pages by: general
 * (lists and widgets), sync, reminders, backup, smart lists, accounts, about.
 */
public class SettingsListAdapter extends BaseAdapter {

    private static final int[] TITLES = { R.string.settings, R.string.settings_sync, R.string.settings_reminders,
            R.string.menu_settings_backup_title, R.string.title_list_filter_settings, R.string.title_settings_accounts,
            R.string.settings_about };
    private static final int[] SUMMARIES = { R.string.settings_summary_general, R.string.settings_summary_sync,
            R.string.settings_summary_reminders, R.string.settings_summary_backup, R.string.settings_summary_smart_lists,
            R.string.settings_summary_accounts, R.string.settings_summary_about };

    private final Context context;

    public SettingsListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.settings_list_item, parent, false);
        ((TextView) row.findViewById(R.id.settings_item_title)).setText(TITLES[position]);
        ((TextView) row.findViewById(R.id.settings_item_summary)).setText(SUMMARIES[position]);
        return row;
    }
}
