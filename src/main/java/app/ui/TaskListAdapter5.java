/*
 * Drives a mixed RecyclerView of TaskList2 rows whose getType value picks both the layout and the
 * binding. Type 0 is a list row with colour, count and icon, 1 a header, 2 a setting row with an
 * optional icon and dark-mode switch, 3 a selectable item, and 4 a section title. Types 5 and 7
 * inflate a spacer and a footer that have nothing to bind. Taps on list, footer, selectable and
 * setting rows hand the tapped TaskList2 to the ItemClickListener's showList. The constructor and
 * setItems both reread the current account from the settings preferences to decide which list id
 * gets the inbox icon.
 */
package app.ui;

import app.host.ItemClickListener;
import app.schedule.TaskUtils;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;

import java.util.List;

public class TaskListAdapter5 extends RecyclerView.Adapter {

    private int accentColor;
    private int primaryTint;
    private int secondaryTint;
    private final Context context;
    private List items;

    /**
     * Position whose type-3 row is drawn selected, compared in onBindViewHolder.
     */
    private int selectedIndex;

    private ItemClickListener listener;

    private SharedPreferences prefs;
    private int accountId;
    /**
     * Holds the default list id of the current account, which bindIcon uses to pick the inbox
     * icon. It stays -50 when no stored account id is above 0.
     */
    private int currentAccountId = -50;

    public TaskListAdapter5(Context context, List items, ItemClickListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;

        prefs = TaskUtils.getSettingsPreferences(context);

        // -1 is the fallback when no account is stored. Only ids above 0 trigger the default-list
        // lookup.
        accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        if (accountId > 0) {
            TaskDao dao = TaskDao.getInstance(context);
            currentAccountId = TaskUtils.getDefaultListId(dao, accountId);
        }

        accentColor = ContextCompat.getColor(context, R.color.colorAccent);

        final TypedValue primaryValue = new TypedValue();
        final TypedValue secondaryValue = new TypedValue();

        final Resources.Theme theme = context.getTheme();

        // resolveAttribute with resolveRefs true follows references, so data holds the final
        // value. It is used directly as a colour int for icon tints.
        theme.resolveAttribute(R.attr.primaryIconTinted, primaryValue, true);
        theme.resolveAttribute(R.attr.secondaryIconTinted, secondaryValue, true);

        primaryTint = primaryValue.data;
        secondaryTint = secondaryValue.data;
    }

    public int getSelectedIndex() {

        return selectedIndex;
    }

    public void setItems(List items) {

        // Rereading the account before notifyDataSetChanged means rebinding places the inbox icon
        // on the current account's default list.
        accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        if (accountId > 0) {

            TaskDao dao = TaskDao.getInstance(context);
            currentAccountId = TaskUtils.getDefaultListId(dao, accountId);
        }

        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        TaskList2 item = (TaskList2)items.get(position);

        // Returned unchanged so that onCreateViewHolder's switch and onBindViewHolder's branches
        // agree on the holder type. A type with no case there makes onCreateViewHolder return
        // null.
        return item.getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        TaskList2 item = (TaskList2)items.get(position);

        if (item.getType() == 0) {

            TaskHolder itemHolder = (TaskHolder)holder;

            // There are three cases. A colour tints the rounded background. No colour but a
            // positive id keeps the container visible but transparent. Otherwise, for example a
            // negative id with no colour, the container is removed.
            if (item.getColor() != 0) {

                Resources res = context.getResources();

                Drawable countBackground = res.getDrawable(R.drawable.rounded_background);

                countBackground.setColorFilter(new PorterDuffColorFilter(item.getColor(), PorterDuff.Mode.SRC_ATOP));
                itemHolder.container.setVisibility(View.VISIBLE);
                itemHolder.container.setBackground(countBackground);
            }
            else if (item.getId() > 0) {

                itemHolder.container.setVisibility(View.VISIBLE);
                itemHolder.container.setBackgroundColor(Color.TRANSPARENT);
            }
            else {

                itemHolder.container.setVisibility(View.GONE);
            }

            itemHolder.titleView.setText(item.getName());

            // A count of 0 still shows "0", and only negative counts leave the text empty. Header
            // rows below blank a 0 as well.
            if (item.getCount() >= 0) {

                itemHolder.countView.setText(Integer.toString(item.getCount()));
            }
            else {

                itemHolder.countView.setText("");
            }

            bindIcon(item, itemHolder.icon);

        }
        else if (item.getType() == 1) {

            HeaderHolder headerHolder = (HeaderHolder)holder;

            headerHolder.titleView.setText(item.getName());

            if (item.getCount() > 0) {

                headerHolder.countView.setText("" + item.getCount());
            }
            else {

                headerHolder.countView.setText("");
            }
        }
        else if (item.getType() == 2) {

            SwitchHolder itemHolder = (SwitchHolder)holder;

            if (item.getIconResId() != 0) {

                itemHolder.icon.setVisibility(View.VISIBLE);
                itemHolder.icon.setImageResource(item.getIconResId());
            }
            else {
                itemHolder.icon.setVisibility(View.GONE);
            }

            itemHolder.titleView.setText(item.getName());

            // Action ids change the setting row: 92 gets a fixed title colour, 97 a "+" subtitle,
            // and 99 the dark-mode switch. Other rows use the normal foreground colour and hide
            // both extras.
            if (item.getActionId() == 92) {

                itemHolder.titleView.setTextColor(Color.parseColor("#1ac6ff"));
            }
            else {
                // Resetting the colour keeps a recycled row that showed action 92 from keeping its
                // special colour.
                itemHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.foreground_item));
            }

            if (item.getActionId() == 97) {

                itemHolder.subtitleView.setVisibility(View.VISIBLE);
                itemHolder.subtitleView.setText("+");
            }
            else {
                itemHolder.subtitleView.setVisibility(View.GONE);
            }

            // Dark mode toggle is only offered below Android 10
            if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) && item.getActionId() == 99) {

                itemHolder.toggle.setVisibility(View.VISIBLE);

                // A new listener is attached on each bind and replaces the one left on the
                // recycled switch.
                itemHolder.toggle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        SharedPreferences.Editor prefsEdit = prefs.edit();

                        if (itemHolder.toggle.isChecked()) {

                            // Checked forces night mode. Unchecked returns to following the system
                            // instead of forcing day mode.
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        }
                        else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        }

                        // Saves MODE_NIGHT_YES or MODE_NIGHT_NO under DARK_MODE. commit writes
                        // synchronously, so the value is stored before onThemeChanged runs.
                        prefsEdit.putInt("DARK_MODE", itemHolder.toggle.isChecked() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                        prefsEdit.commit();

                        listener.onThemeChanged();
                    }
                });

                // The switch is ticked on bind when the default night mode is MODE_NIGHT_YES.
                if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {

                    itemHolder.toggle.setChecked(true);
                }
            }
            else {

                itemHolder.toggle.setVisibility(View.GONE);
            }
        }
        else if (item.getType() == 3) {

            ItemHolder itemHolder = (ItemHolder)holder;

            itemHolder.titleView.setText(item.getName());

            if (item.getCount() >= 0) {

                itemHolder.countView.setText(Integer.toString(item.getCount()));
            }
            else {

                itemHolder.countView.setText("");
            }

            // Both branches set the flag, so a recycled row never keeps a stale selection
            // highlight.
            if (getSelectedIndex() == position) {

                itemHolder.itemView.setSelected(true);
            }
            else {

                itemHolder.itemView.setSelected(false);
            }
        }
        else if (item.getType() == 4) {

            SectionHolder itemHolder = (SectionHolder)holder;
            itemHolder.titleView.setText(item.getName());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The cases follow getItemViewType values. Types 5 and 7 have layouts but no branch in
        // onBindViewHolder, so they show the inflated layout as it is.
        switch (viewType) {

            case 0:

                View listView = LayoutInflater.from(context)
                        .inflate(R.layout.item_row, parent, false);
                return new TaskHolder(listView);

            case 1:

                View smartListView = LayoutInflater.from(context)
                        .inflate(R.layout.smart_list_header, parent, false);
                return new HeaderHolder(smartListView);

            case 5:

                View spacerView = LayoutInflater.from(context)
                        .inflate(R.layout.spacer_item, parent, false);
                return new SpacerHolder(spacerView);

            case 7:

                View footerView = LayoutInflater.from(context)
                        .inflate(R.layout.add_list_row, parent, false);
                return new FooterHolder(footerView);

            case 2:

                View switchView = LayoutInflater.from(context)
                        .inflate(R.layout.setting_item, parent, false);
                return new SwitchHolder(switchView);

            case 3:

                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.selectable_list_item, parent, false);
                return new ItemHolder(itemView);

            case 4:

                View sectionView = LayoutInflater.from(context)
                        .inflate(R.layout.section_header, parent, false);
                return new SectionHolder(sectionView);
        }

        // Reached for any view type without a case above.
        return null;
    }

    class TaskHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        AppCompatImageView icon;
        TextView titleView;
        TextView countView;

        public TaskHolder(View view) {
            super(view);

            this.container = view.findViewById(R.id.list_container);
            this.icon = view.findViewById(R.id.list_icon);
            this.titleView = view.findViewById(R.id.list_title);
            this.countView = view.findViewById(R.id.list_count);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Skips taps that land while the row has no adapter position, such as during
                    // removal or a data change.
                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TaskList2 list = (TaskList2)items.get(index);

                    listener.showList(list);
                }
            });
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView countView;

        public HeaderHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.smart_list_title);
            this.countView = view.findViewById(R.id.smart_list_count);
        }
    }

    class SpacerHolder extends RecyclerView.ViewHolder {

        public SpacerHolder(View view) {
            super(view);
        }
    }

    class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The footer passes its own TaskList2 entry to showList, as the list rows do.
                    TaskList2 list = (TaskList2)items.get(index);

                    listener.showList(list);
                }
            });
        }
    }

    class SectionHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public SectionHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.section_title);
        }

    }

    class ItemHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView countView;

        public ItemHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.list_title);
            this.countView = view.findViewById(R.id.list_count);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TaskList2 list = (TaskList2)items.get(index);

                    listener.showList(list);
                }
            });
        }

    }

    class SwitchHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView titleView;
        TextView subtitleView;
        SwitchCompat toggle;

        public SwitchHolder(View view) {
            super(view);

            this.icon = view.findViewById(R.id.setting_item_icon);
            this.titleView = view.findViewById(R.id.setting_item_title);
            this.subtitleView = view.findViewById(R.id.setting_item_subtitle);

            this.toggle = view.findViewById(R.id.setting_toggle);

            // A tap anywhere on a setting row opens its entry through showList. The dark-mode
            // switch gets its own listener during binding.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    TaskList2 list = (TaskList2)items.get(index);

                    listener.showList(list);
                }
            });
        }
    }

    /**
     * Maps a list id to an icon and tint. The account's default list gets the inbox icon and fixed
     * negative ids get their own drawables. Any other id hides the icon, which also clears an icon
     * left on a recycled row. For example, id -13 shows the calendar-today icon in the accent
     * colour, and -11 and -52 share the date-range icon.
     */
    private void bindIcon(TaskList2 item, AppCompatImageView icon) {

        // Checked first, so the inbox icon wins if the default list id equals one of the negative
        // ids below.
        if (item.getId() == currentAccountId) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_inbox_24));
            icon.setImageTintList(ColorStateList.valueOf(primaryTint));
        }
        else if (item.getId() == -15) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_today_24));
            icon.setImageTintList(ColorStateList.valueOf(primaryTint));
        }
        else if (item.getId() == -11) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_date_range_24));
            icon.setImageTintList(ColorStateList.valueOf(primaryTint));
        }
        else if (item.getId() == -52) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_date_range_24));
            icon.setImageTintList(ColorStateList.valueOf(primaryTint));
        }
        else if (item.getId() == -12) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_list_24));
            icon.setImageTintList(ColorStateList.valueOf(secondaryTint));
        }
        else if (item.getId() == -13) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_calendar_today_24));
            icon.setImageTintList(ColorStateList.valueOf(accentColor));
        }
        else if (item.getId() == -10) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_calendar_line_100_24));
            icon.setImageTintList(ColorStateList.valueOf(accentColor));
        }
        else if (item.getId() == -16) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_card_ring_14_24));
            icon.setImageTintList(ColorStateList.valueOf(accentColor));
        }
        else if (item.getId() == -14) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_warning_24));
            // -14 is tinted with the dark red colour resource instead of a theme-derived tint.
            icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dark_red)));
        }
        else if (item.getId() == -49) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_archive_24));
            icon.setImageTintList(ColorStateList.valueOf(accentColor));
        }
        else if (item.getId() == -53) {

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_24));
            icon.setImageTintList(ColorStateList.valueOf(accentColor));
        }
        else {

            icon.setVisibility(View.GONE);
        }
    }

}
