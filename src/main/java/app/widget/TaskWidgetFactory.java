/*
 * Supplies the rows of a task widget's collection view by turning each item of a list into a
 * RemoteViews row whose layout and content depend on the item's sequence value. Settings from the
 * SETTINGS preferences (text size, list display, primary color) and a theme flag fixed at
 * construction shape every row. The widget host calls onDataSetChanged to reload two settings and
 * rebuild the list, then getCount and getViewAt per position; getViewAt uses updateDivider, which
 * looks one item ahead. Task and event rows carry fill-in intents for taps, and tinted circle
 * bitmaps are cached per color for the life of the factory.
 */
package app.widget;

import app.tasks.db.Task2;

import app.schedule.TaskUtils;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

import app.graphics.BitmapUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private int appWidgetId;
    private Context context = null;
    private boolean darkTheme = false;
    private float textSize = 16;
    private int primaryColor;
    private int highlightColor;
    private int mutedColor;
    private boolean showList;

    /**
     * Raw list whose elements are cast to Task2 wherever they are read; onDataSetChanged replaces
     * it with a freshly built list rather than editing it.
     */
    private List items;
    /**
     * Running total of the byte counts of event color bitmaps set on rows; it grows on each event
     * row built and is reset to zero on every data refresh.
     */
    private int totalBitmapBytes = 0;

    /**
     * Event color circles keyed by the task's priority value, which is also the tint color;
     * entries are never cleared, so each distinct value is drawn once per factory.
     */
    private Map colorIconCache = new HashMap();
    /**
     * List color circles keyed by the list's color, with 0 standing for the secondary text color
     * tint; like the other cache it survives data refreshes.
     */
    private Map tagIconCache = new HashMap<>();

    /**
     * Reads settings once here; text size and list display are re-read in onDataSetChanged, but
     * the three colors stay as set now.
     */
    public TaskWidgetFactory(Context context, Intent intent, List items, boolean darkTheme) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id extra.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.items = items;
        this.darkTheme = darkTheme;
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        textSize = sp.getFloat("WIDGET_TEXT_SIZE", 16);
        // A stored theme color overrides the resource primary color; it only tints section header
        // text.
        primaryColor = sp.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primaryColor));
        highlightColor = ContextCompat.getColor(context, R.color.highlightColor);
        // Muted text is light on the dark layouts and mid-grey on the light ones, so times stay
        // readable against either background.
        if (darkTheme) {
            mutedColor = Color.parseColor("#eeeeee");
        } else {
            mutedColor = Color.parseColor("#777777");
        }
        showList = sp.getBoolean("SHOW_LIST_IN_WIDGETS", true);
    }

    // Hides the divider when the next row is a section header.
    private void updateDivider(RemoteViews row, int position) {
        // The test holds only when a next item exists: with 5 items, position 3 gives 5 <= 5 and
        // inspects item 4, while position 4 gives 6 > 5 and leaves the divider at its layout
        // default.
        if (position + 2 <= items.size()) {
            Task2 nextTask = (Task2) items.get(position + 1);
            if (nextTask.getSequence() == -1) {
                row.setViewVisibility(R.id.divider, View.GONE);
            } else {
                row.setViewVisibility(R.id.divider, View.VISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        // Every item, header rows included, counts as one row.
        return (items.size());
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, matching hasStableIds returning false; after a refresh the same
        // id may refer to a different task.
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return (null);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Guards against the host asking for a position past a list that shrank in a refresh.
        if (position >= getCount()) return getLoadingView();

        RemoteViews row = null;
        Task2 task = (Task2) items.get(position);
        // Built for every row but only read by the sequence 0 and event branches, which compare
        // its local hour and minute against midnight.
        Date date = new Date(task.getReminderTime());

        // Sequence 2 rows use the task layout with a fixed green "Starts" label instead of a time,
        // and get no divider update.
        if (task.getSequence() == 2) {
            if (darkTheme) row = new RemoteViews(context.getPackageName(), R.layout.widget_row_task_dark);
            else row = new RemoteViews(context.getPackageName(), R.layout.widget_row_task);
            if (task.getRepeatType() > 0) {
                row.setViewVisibility(R.id.recurringIndicatorImage, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.recurringIndicatorImage, View.GONE);
            }
            // Only the exact sizes 14, 16, 18 and 20 adjust padding (in pixels); any other stored
            // size keeps the layout's own padding.
            if (textSize == 14) {
                row.setViewPadding(R.id.summary, 0, 4, 6, 4);
            } else if (textSize == 16) {
                row.setViewPadding(R.id.summary, 0, 6, 6, 6);
            } else if (textSize == 18) {
                row.setViewPadding(R.id.summary, 0, 8, 6, 8);
            } else if (textSize == 20) {
                row.setViewPadding(R.id.summary, 0, 8, 6, 8);
                // At size 20 the check area is also pushed down 6 pixels so it lines up with the
                // taller title.
                row.setViewPadding(R.id.checkArea, 0, 6, 0, 0);
            }
            row.setTextViewText(R.id.title, task.getTitle());
            row.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, textSize);
            row.setTextColor(R.id.name, Color.parseColor("#009900"));
            row.setTextViewText(R.id.name, "Starts");
            row.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);

            boolean isStarred = task.isStarred();
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(task.getReminderTime());

            // The list line appears only when the task has a list and the user has not turned list
            // display off in settings.
            if (task.getTaskList() != null && showList) {
                row.setViewVisibility(R.id.listNameInfo, View.VISIBLE);
                row.setTextViewText(R.id.listName, task.getTaskList().getName());
                row.setTextViewTextSize(R.id.listName, TypedValue.COMPLEX_UNIT_SP, textSize);
                // The default list shows the layout's fixed color view; other lists show a tinted
                // circle bitmap.
                if (task.getTaskList().isDefaultList()) {
                    row.setViewVisibility(R.id.listColor, View.VISIBLE);
                    row.setViewVisibility(R.id.listIcon, View.GONE);
                } else {
                    row.setViewVisibility(R.id.listColor, View.GONE);
                    row.setViewVisibility(R.id.listIcon, View.VISIBLE);
                    Bitmap icon;
                    // Keyed by color, so lists sharing a color share one bitmap.
                    if (tagIconCache.containsKey(task.getTaskList().getColor())) {
                        icon = (Bitmap) tagIconCache.get(task.getTaskList().getColor());
                    } else {
                        Drawable iconDrawable = context.getResources().getDrawable(R.drawable.color_circle, null);
                        // A list color of 0 gets the secondary text color instead, so such lists
                        // still show a visible circle.
                        if (task.getTaskList().getColor() != 0)
                            iconDrawable.setColorFilter(new PorterDuffColorFilter(task.getTaskList().getColor(), PorterDuff.Mode.SRC_ATOP));
                        else
                            iconDrawable.setColorFilter(new PorterDuffColorFilter(
                                    ContextCompat.getColor(context, R.color.text_color_secondary_light_theme),
                                    PorterDuff.Mode.SRC_ATOP));
                        icon = BitmapUtils.drawableToBitmap(iconDrawable);
                        tagIconCache.put(task.getTaskList().getColor(), icon);
                    }
                    row.setImageViewBitmap(R.id.listIcon, icon);
                }
            } else {
                row.setViewVisibility(R.id.listNameInfo, View.GONE);
            }

            // A starred task is drawn as checked: the filled check view shows and the title is
            // struck through; otherwise the empty check shows and the strike flag is cleared.
            if (isStarred) {
                row.setViewVisibility(R.id.checkTask, View.VISIBLE);
                row.setViewVisibility(R.id.checkEmpty, View.GONE);
                row.setInt(R.id.title, "setPaintFlags", (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
            } else {
                row.setViewVisibility(R.id.checkTask, View.GONE);
                row.setViewVisibility(R.id.checkEmpty, View.VISIBLE);
                row.setInt(R.id.title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }
            // Tapping the row fills the widget's pending intent template with TASK_ID, taken from
            // getCategoryId.
            final Intent fillIn = new Intent();
            final Bundle extras = new Bundle();
            extras.putInt("TASK_ID", task.getCategoryId());
            // Repeating tasks also pass the occurrence's year and day of year, so a reminder on 1
            // February 2024 sends 2024 and 32.
            if (task.getRepeatType() > 0) {
                extras.putInt("TASK_YEAR", start.get(Calendar.YEAR));
                extras.putInt("TASK_DAY", start.get(Calendar.DAY_OF_YEAR));
            }
            fillIn.putExtras(extras);
            row.setOnClickFillInIntent(R.id.taskRow, fillIn);
            // The completion intent uses separate COMPLETE_ keys so the receiver can tell a check
            // tap from a row tap.
            final Intent fillInComplete = new Intent();
            final Bundle extrasComplete = new Bundle();
            extrasComplete.putInt("COMPLETE_TASK_ID", task.getCategoryId());
            if (task.getRepeatType() > 0) {
                extrasComplete.putInt("COMPLETE_TASK_YEAR", start.get(Calendar.YEAR));
                extrasComplete.putInt("COMPLETE_TASK_DAY", start.get(Calendar.DAY_OF_YEAR));
            }
            fillInComplete.putExtras(extrasComplete);

            // Attached only to whichever check view is visible, since the other is GONE and cannot
            // be tapped.
            if (isStarred) {
                row.setOnClickFillInIntent(R.id.checkTask, fillInComplete);
            } else {
                row.setOnClickFillInIntent(R.id.checkEmpty, fillInComplete);
            }

        } else if (task.getSequence() == 0) {
            // Sequence 0 rows are tasks with a due or time label and a checkbox that repeating
            // tasks may hide.
            if (darkTheme) row = new RemoteViews(context.getPackageName(), R.layout.widget_row_task_dark);
            else row = new RemoteViews(context.getPackageName(), R.layout.widget_row_task);
            if (task.getRepeatType() > 0) {
                row.setViewVisibility(R.id.recurringIndicatorImage, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.recurringIndicatorImage, View.GONE);
            }
            if (textSize == 14) {
                row.setViewPadding(R.id.summary, 0, 4, 6, 4);
            } else if (textSize == 16) {
                row.setViewPadding(R.id.summary, 0, 6, 6, 6);
            } else if (textSize == 18) {
                row.setViewPadding(R.id.summary, 0, 8, 6, 8);
            } else if (textSize == 20) {
                row.setViewPadding(R.id.summary, 0, 8, 6, 8);
                row.setViewPadding(R.id.checkArea, 0, 6, 0, 0);
            }
            row.setTextViewText(R.id.title, task.getTitle());
            row.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, textSize);

            if (task.getTaskList() != null && showList) {
                row.setViewVisibility(R.id.listNameInfo, View.VISIBLE);
                row.setTextViewText(R.id.listName, task.getTaskList().getName());
                row.setTextViewTextSize(R.id.listName, TypedValue.COMPLEX_UNIT_SP, textSize);
                if (task.getTaskList().isDefaultList()) {
                    row.setViewVisibility(R.id.listColor, View.VISIBLE);
                    row.setViewVisibility(R.id.listIcon, View.GONE);
                } else {
                    row.setViewVisibility(R.id.listColor, View.GONE);
                    row.setViewVisibility(R.id.listIcon, View.VISIBLE);
                    Bitmap icon;
                    if (tagIconCache.containsKey(task.getTaskList().getColor())) {
                        icon = (Bitmap) tagIconCache.get(task.getTaskList().getColor());
                    } else {
                        Drawable iconDrawable = context.getResources().getDrawable(R.drawable.color_circle, null);
                        if (task.getTaskList().getColor() != 0)
                            iconDrawable.setColorFilter(new PorterDuffColorFilter(task.getTaskList().getColor(), PorterDuff.Mode.SRC_ATOP));
                        else
                            iconDrawable.setColorFilter(new PorterDuffColorFilter(
                                    ContextCompat.getColor(context, R.color.text_color_secondary_light_theme),
                                    PorterDuff.Mode.SRC_ATOP));
                        icon = BitmapUtils.drawableToBitmap(iconDrawable);
                        tagIconCache.put(task.getTaskList().getColor(), icon);
                    }
                    row.setImageViewBitmap(R.id.listIcon, icon);
                }
            } else {
                row.setViewVisibility(R.id.listNameInfo, View.GONE);
            }

            // date.getHours() is local time. Both branches check hours and minutes, so a due
            // reminder at 00:30 shows its time after the weekday. Exactly midnight
            // shows no time in either branch.
            if (task.isReminderDue()) {
                // Due reminders are labelled with a short weekday in the highlight color; others
                // show only the time, in the muted color.
                String dateText = TaskUtils.formatWeekdayShort(date.getTime());
                if (date.getHours() > 0 || date.getMinutes() > 0) {
                    boolean is24Format = TaskUtils.is24HourFormat(context);
                    dateText = dateText + " at " + TaskUtils.formatTime(date.getTime(), is24Format);
                }
                row.setTextViewText(R.id.name, dateText);
                row.setTextColor(R.id.name, highlightColor);
            } else {
                if (date.getHours() > 0 || date.getMinutes() > 0) {
                    boolean is24Format = TaskUtils.is24HourFormat(context);
                    row.setTextViewText(R.id.name, TaskUtils.formatTime(date.getTime(), is24Format));
                } else {
                    // Cleared explicitly so the layout's default text never shows on a midnight
                    // task.
                    row.setTextViewText(R.id.name, "");
                }
                row.setTextColor(R.id.name, mutedColor);
            }
            row.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);

            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(task.getReminderTime());
            boolean isStarred = task.isStarred();

            boolean showCheck;
            // Repeating tasks show a checkbox only when pinned; every non-repeating task shows
            // one.
            if (task.getRepeatType() > 0) {
                showCheck = task.isPinned();
            } else {
                showCheck = true;
            }

            if (showCheck) {
                if (isStarred) {
                    row.setViewVisibility(R.id.checkTask, View.VISIBLE);
                    row.setViewVisibility(R.id.checkEmpty, View.GONE);
                    row.setInt(R.id.title, "setPaintFlags", (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
                } else {
                    row.setViewVisibility(R.id.checkTask, View.GONE);
                    row.setViewVisibility(R.id.checkEmpty, View.VISIBLE);
                    row.setInt(R.id.title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                }
            } else {
                // With the checkbox hidden the title is never struck through, whatever the starred
                // state.
                row.setViewVisibility(R.id.checkTask, View.GONE);
                row.setViewVisibility(R.id.checkEmpty, View.GONE);
                row.setInt(R.id.title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }

            final Intent fillIn = new Intent();
            final Bundle extras = new Bundle();
            extras.putInt("TASK_ID", task.getCategoryId());
            if (task.getRepeatType() > 0) {
                extras.putInt("TASK_YEAR", start.get(Calendar.YEAR));
                extras.putInt("TASK_DAY", start.get(Calendar.DAY_OF_YEAR));
            }
            fillIn.putExtras(extras);
            row.setOnClickFillInIntent(R.id.taskRow, fillIn);

            // No completion intent is attached when both check views are hidden.
            if (showCheck) {
                final Intent fillInComplete = new Intent();
                final Bundle extrasComplete = new Bundle();
                extrasComplete.putInt("COMPLETE_TASK_ID", task.getCategoryId());
                if (task.getRepeatType() > 0) {
                    extrasComplete.putInt("COMPLETE_TASK_YEAR", start.get(Calendar.YEAR));
                    extrasComplete.putInt("COMPLETE_TASK_DAY", start.get(Calendar.DAY_OF_YEAR));
                }
                fillInComplete.putExtras(extrasComplete);

                if (isStarred) {
                    row.setOnClickFillInIntent(R.id.checkTask, fillInComplete);
                } else {
                    row.setOnClickFillInIntent(R.id.checkEmpty, fillInComplete);
                }
            }

            // Hides this row's divider if the next row is a section header.
            updateDivider(row, position);
        } else if (task.getSequence() == -1) {
            // Sequence -1 rows are section headers: a divider layout whose only content is the
            // title text.
            if (darkTheme) row = new RemoteViews(context.getPackageName(), R.layout.widget_row_divider_dark);
            else row = new RemoteViews(context.getPackageName(), R.layout.widget_row_divider);

            row.setTextViewText(R.id.dividerText, task.getTitle());
            row.setTextViewTextSize(R.id.dividerText, TypedValue.COMPLEX_UNIT_SP, textSize);
            // Header text takes the theme primary color, the only place that color is used.
            row.setTextColor(R.id.dividerText, primaryColor);
        } else {
            // Any other sequence value builds an event row, with its own layout, color circle and
            // event extras.
            if (darkTheme) {
                row = new RemoteViews(context.getPackageName(), R.layout.widget_row_event_dark);
            } else {
                row = new RemoteViews(context.getPackageName(), R.layout.widget_row_event);
            }
            row.setTextViewText(R.id.title, task.getTitle());
            row.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, textSize);

            // The name text appears only for events starting off local midnight; a 00:00 start
            // shows an empty name.
            if (date.getHours() > 0 || date.getMinutes() > 0) {
                row.setTextViewText(R.id.name, task.getName());
            } else {
                row.setTextViewText(R.id.name, "");
            }
            row.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);

            // Unlike task rows, size 20 pads only the priority area, the same as size 18.
            if (textSize == 14) {
                row.setViewPadding(R.id.eventPriority, 0, 4, 6, 4);
            } else if (textSize == 16) {
                row.setViewPadding(R.id.eventPriority, 0, 6, 6, 6);
            } else if (textSize == 18) {
                row.setViewPadding(R.id.eventPriority, 0, 8, 6, 8);
            } else if (textSize == 20) {
                row.setViewPadding(R.id.eventPriority, 0, 8, 6, 8);
            }

            Bitmap bitmap;
            // The priority value is used directly as the PorterDuff tint color, so events with the
            // same value reuse one bitmap.
            if (colorIconCache.containsKey(task.getPriority())) {
                bitmap = (Bitmap) colorIconCache.get(task.getPriority());
            } else {
                Drawable drawable = context.getResources().getDrawable(R.drawable.color_circle);
                drawable.setColorFilter(new PorterDuffColorFilter(task.getPriority(), PorterDuff.Mode.SRC_ATOP));
                bitmap = BitmapUtils.drawableToBitmap(drawable);
                colorIconCache.put(task.getPriority(), bitmap);
            }
            // Counted on every event row, cached or not, so the total reflects bytes handed to
            // RemoteViews rather than bytes held in the cache.
            totalBitmapBytes += bitmap.getByteCount();
            row.setImageViewBitmap(R.id.eventColor, bitmap);

            final Intent fillIn = new Intent();
            final Bundle extras = new Bundle();
            // The event id comes from getAlarmTime, the start from getReminderTime and the end
            // from getCompletedAt; the tap target is the priority area, not the whole row.
            extras.putLong("EVENT_ID", task.getAlarmTime());
            extras.putLong("EVENT_START", task.getReminderTime());
            extras.putLong("EVENT_END", task.getCompletedAt());
            fillIn.putExtras(extras);
            row.setOnClickFillInIntent(R.id.eventPriority, fillIn);
            // Unlike task rows, events never hide their own check views, but they still drop the
            // divider before a header.
            updateDivider(row, position);
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // One factory uses a single theme, so it builds at most three layouts: task, header and
        // event.
        return (3);
    }

    @Override
    public boolean hasStableIds() {
        // Positions serve as ids, so they do not stay with an item across refreshes.
        return (false);
    }

    /**
     * Nothing to set up: the constructor already holds the initial items and settings.
     */
    @Override
    public void onCreate() {
    }

    /**
     * Nothing is released; the caches go away with the factory.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onDataSetChanged() {
        // Called by the host on a data change notification before it requests rows again; text
        // size and list display are re-read so a settings change shows without a new factory.
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        textSize = sp.getFloat("WIDGET_TEXT_SIZE", 16);
        showList = sp.getBoolean("SHOW_LIST_IN_WIDGETS", true);
        // Starts the byte total afresh for the rows about to be rebuilt.
        totalBitmapBytes = 0;
        // Replaces the whole item list; positions, counts and the lookahead in updateDivider all
        // refer to this new list.
        items = BaseTasksWidget.buildItems(context);
    }
}
