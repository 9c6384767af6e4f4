/*
 * Builds the rows of an agenda list widget from a list of task and calendar-event records loaded
 * by BaseAgendaWidget.loadAgenda. The list host creates one factory per widget, calls
 * onDataSetChanged to reload settings and items, then asks getCount and getViewAt for each
 * position. getViewAt reads each item's sequence value to pick one of four row kinds: started
 * task, task, day header or calendar event. It styles the row from the cached text size,
 * list-visibility setting and theme. Each clickable part gets a fill-in intent that merges into
 * the todayAction template set in BaseAgendaWidget.setClickIntents, so clicks return to
 * handleAction as broadcasts.
 */
package app.widget3;

import app.tasks.db.Task2;

import app.schedule.TaskUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.graphics.BitmapUtils;

public class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Untyped list of Task2 records; replaced on every onDataSetChanged, so the list passed to the
     * constructor is only used until the first reload.
     */
    private List items = null;
    private Context context = null;
    private int widgetId;
    /**
     * Picks the dark or light variant of each row layout; fixed for the factory's lifetime because
     * onDataSetChanged does not reread it.
     */
    private boolean darkTheme = false;
    /**
     * Text size in scaled pixels, read from the WIDGET_TEXT_SIZE setting; only the exact values
     * 14, 16, 18 and 20 also change row padding in getViewAt.
     */
    private float textSize = 16;

    /**
     * Colored square bitmaps keyed by list color, so rows from lists sharing a color reuse one
     * bitmap; entries are never evicted while the factory lives.
     */
    private Map<Integer, Bitmap> bitmapCache = new HashMap<>();
    /**
     * When false, the list name and color swatch are hidden on task rows even if the task has a
     * list.
     */
    private boolean showList = false;
    /**
     * Reads the widget id from the intent, falling back to INVALID_APPWIDGET_ID, and loads the
     * same two settings that onDataSetChanged reloads.
     */
    public AgendaRemoteViewsFactory(Context ctxt, Intent intent, List items, boolean dark) {
        context = ctxt;
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        this.items = items;
        this.darkTheme = dark;
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        this.textSize = prefs.getFloat("WIDGET_TEXT_SIZE", 16);
        this.showList = prefs.getBoolean("SHOW_LIST_IN_WIDGETS", true);
    }
    /**
     * Returns the drawable's own bitmap when it has one; otherwise rasterizes it onto a new 12 by
     * 12 ARGB bitmap, so any tint set on the drawable beforehand is baked into the pixels.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    @Override
    public void onCreate() {

    }

    /**
     * Runs before the host queries rows, so a changed text size, list setting, stored date or task
     * state shows after the next widget refresh; it replaces items with a fresh loadAgenda result.
     */
    @Override
    public void onDataSetChanged() {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        this.textSize = prefs.getFloat("WIDGET_TEXT_SIZE", 16);
        this.showList = prefs.getBoolean("SHOW_LIST_IN_WIDGETS", true);
        this.items = BaseAgendaWidget.loadAgenda(context);
    }
    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public int getCount() {
        return (items.size());
    }

    /**
     * Branches on the item's sequence: 2 and 0 are task rows, -1 is a day header, and any other
     * value is a calendar event; the text size unit 2 passed to setTextViewTextSize is
     * TypedValue.COMPLEX_UNIT_SP.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        Task2 item = (Task2) items.get(position);
        RemoteViews row = null;
        // Task rows of this kind show the fixed label "Starts" in the accent color instead of a
        // clock time, and always show a completion checkbox.
        if (item.getSequence() == 2) {
            Date date = new Date(item.getReminderTime());
            if (darkTheme) {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_row_add_dark);
            } else {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_row_add);
            }
            // Repeat icon shows for any positive repeat type.
            if (item.getRepeatType() > 0) {
                row.setViewVisibility(R.id.repeat_image, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.repeat_image, View.GONE);
            }
            row.setTextViewText(R.id.display_name, item.getTitle());
            row.setTextViewTextSize(R.id.display_name, 2,
                    this.textSize);
            // Padding grows with text size, for example 18 gives 8 above and below the text; any
            // other stored size leaves the layout's own padding.
            if (this.textSize == 14) {

                row.setViewPadding(R.id.layout_text, 0, 4, 6, 4);

            } else if (this.textSize == 16) {
                row.setViewPadding(R.id.layout_text, 0, 6, 6, 6);
            } else if (this.textSize == 18) {
                row.setViewPadding(R.id.layout_text, 0, 8, 6, 8);
            } else if (this.textSize == 20) {
                row.setViewPadding(R.id.layout_text, 0, 8, 6, 8);
                row.setViewPadding(R.id.color_side, 0, 6, 0, 0);
            }
            row.setTextColor(R.id.time_text, ContextCompat.getColor(context, R.color.accent_color2));
            row.setTextViewText(R.id.time_text,"Starts");
            row.setTextViewTextSize(R.id.time_text, 2,
                    this.textSize);

            // getTaskList is set only by loadAgenda, which drops tasks whose list id is not found,
            // so null here comes from items loaded another way.
            if (item.getTaskList() != null && this.showList) {
                row.setViewVisibility(R.id.list_container, View.VISIBLE);
                row.setTextViewText(R.id.project_text, item.getTaskList().getName());
                row.setTextViewTextSize(R.id.project_text, 2,
                        this.textSize);
                // A list flagged as text-colored shows the text_color view; otherwise a tinted
                // square swatch is drawn.
                if (item.getTaskList().isTextColor()) {
                    row.setViewVisibility(R.id.text_color, View.VISIBLE);
                    row.setViewVisibility(R.id.color_view, View.GONE);
                } else {

                    row.setViewVisibility(R.id.text_color, View.GONE);
                    row.setViewVisibility(R.id.color_view, View.VISIBLE);
                    Bitmap bitmap = null;
                    // Cache lookup by color; a color of 0 is tinted gray but still cached under
                    // key 0, so every uncolored list shares the gray square.
                    if (bitmapCache.containsKey(item.getTaskList().getColor())) {
                        bitmap = bitmapCache.get(item.getTaskList().getColor());
                    } else {
                        Drawable drawable = context.getResources().getDrawable(R.drawable.shape_square, null);
                        // SRC_ATOP keeps the square's shape and replaces its pixels with the list
                        // color.
                        if (item.getTaskList().getColor() != 0) {
                            drawable.setColorFilter(new PorterDuffColorFilter(item.getTaskList().getColor(), PorterDuff.Mode.SRC_ATOP));
                        } else {
                            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorGray), PorterDuff.Mode.SRC_ATOP));
                        }
                        bitmap  = BitmapUtils.drawableToBitmap(drawable);
                        bitmapCache.put(item.getTaskList().getColor(), bitmap);
                    }
                    row.setImageViewBitmap(R.id.color_view, bitmap);

                }
            } else {
                row.setViewVisibility(R.id.list_container, View.GONE);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(item.getReminderTime());
            // For repeating tasks loadAgenda set starred to whether that day's occurrence is
            // complete; for other tasks it is the stored flag.
            boolean completed = item.isStarred();
            // Completed rows show the filled checkbox and strike through the title; the two check
            // views are swapped rather than changed, so the fill-in intent below must go on
            // whichever one is visible.
            if (completed) {

                row.setViewVisibility(R.id.button_check2, View.VISIBLE);
                row.setViewVisibility(R.id.button_check, View.GONE);
                row.setInt(R.id.display_name, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {

                row.setViewVisibility(R.id.button_check2, View.GONE);
                row.setViewVisibility(R.id.button_check, View.VISIBLE);
                row.setInt(R.id.display_name, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }
            // Tapping the row body sends TASK_ID, which handleAction uses to open the task screen.
            Intent cIntent = new Intent();
            Bundle cExtras = new Bundle();

            cExtras.putInt("TASK_ID",
                    item.getCategoryId());
            cIntent.putExtras(cExtras);
            row.setOnClickFillInIntent(R.id.layout_content, cIntent);

            Intent pIntent = new Intent();
            Bundle pExtras = new Bundle();

            // COMPLETE_TASK_ID makes handleAction toggle completion; it is checked there before
            // TASK_ID.
            pExtras.putInt("COMPLETE_TASK_ID",
                    item.getCategoryId());
            // Repeating tasks also carry the year and day-of-year of this occurrence, taken from
            // the reminder time, so handleAction toggles only that day's instance.
            if (item.getRepeatType() > 0) {
                pExtras.putInt("COMPLETE_TASK_YEAR", cal.get(Calendar.YEAR));
                pExtras.putInt("COMPLETE_TASK_DAY", cal.get(Calendar.DAY_OF_YEAR));
            }
            pIntent.putExtras(pExtras);
            if (completed) {
                row.setOnClickFillInIntent(R.id.button_check2, pIntent);
            } else {
                row.setOnClickFillInIntent(R.id.button_check, pIntent);
            }
        } else if (item.getSequence() == 0) {
            // Used below to decide whether the row shows a time: a reminder at exactly 00:00 local
            // time shows an empty time label.
            Date date = new Date(item.getReminderTime());

            if (darkTheme) {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_row_add_dark);
            } else {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_row_add);
            }




            if (item.getRepeatType() > 0) {
                row.setViewVisibility(R.id.repeat_image, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.repeat_image, View.GONE);
            }

            row.setTextViewText(R.id.display_name, item.getTitle());
            row.setTextViewTextSize(R.id.display_name, 2,
                    this.textSize);

            if (this.textSize == 14) {

                row.setViewPadding(R.id.layout_text, 0, 4, 6, 4);

            } else if (this.textSize == 16) {
                row.setViewPadding(R.id.layout_text, 0, 6, 6, 6);
            } else if (this.textSize == 18) {
                row.setViewPadding(R.id.layout_text, 0, 8, 6, 8);
            } else if (this.textSize == 20) {
                row.setViewPadding(R.id.layout_text, 0, 8, 6, 8);
                row.setViewPadding(R.id.color_side, 0, 6, 0, 0);
            }

            if (item.getTaskList() != null && this.showList) {
                row.setViewVisibility(R.id.list_container, View.VISIBLE);
                row.setTextViewText(R.id.project_text, item.getTaskList().getName());
                row.setTextViewTextSize(R.id.project_text, 2,
                        this.textSize);
                if (item.getTaskList().isTextColor()) {
                    row.setViewVisibility(R.id.text_color, View.VISIBLE);
                    row.setViewVisibility(R.id.color_view, View.GONE);
                } else {

                    row.setViewVisibility(R.id.text_color, View.GONE);
                    row.setViewVisibility(R.id.color_view, View.VISIBLE);
                    Bitmap bitmap = null;
                    if (bitmapCache.containsKey(item.getTaskList().getColor())) {
                        bitmap = bitmapCache.get(item.getTaskList().getColor());
                    } else {
                        Drawable drawable = context.getResources().getDrawable(R.drawable.shape_square, null);
                        if (item.getTaskList().getColor() != 0) {
                            drawable.setColorFilter(new PorterDuffColorFilter(item.getTaskList().getColor(), PorterDuff.Mode.SRC_ATOP));
                        } else {
                            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorGray), PorterDuff.Mode.SRC_ATOP));
                        }
                        bitmap  = BitmapUtils.drawableToBitmap(drawable);
                        bitmapCache.put(item.getTaskList().getColor(), bitmap);
                    }
                    row.setImageViewBitmap(R.id.color_view, bitmap);


                }
            } else {
                row.setViewVisibility(R.id.list_container, View.GONE);
            }
            if (date.getHours() > 0 ||
                    date.getMinutes() > 0) {
                String defaultTime;
                if (item.getSequence() > 0) {
                    defaultTime = item.getName();
                } else {
                    // Formats the reminder time in 24-hour or 12-hour style following the device
                    // setting.
                    boolean format24Hour = TaskUtils.is24HourFormat(this.context);
                    defaultTime = TaskUtils.formatTime(date.getTime(), format24Hour);
                }
                row.setTextViewText(R.id.time_text, defaultTime);
            } else {
                row.setTextViewText(R.id.time_text, "");
            }
            row.setTextViewTextSize(R.id.time_text, 2,
                    this.textSize);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(item.getReminderTime());
            boolean completed = item.isStarred();
            // Non-repeating tasks always show a checkbox; repeating tasks show one only when
            // loadAgenda marked the occurrence pinned, that is, when isRepeatingTaskCompleted
            // returned true for its day.
            boolean showComplete = true;
            if (item.getRepeatType() > 0) {

                showComplete = item.isPinned();
                completed = item.isStarred();
            }
            if (showComplete) {
                if (completed) {

                    row.setViewVisibility(R.id.button_check2, View.VISIBLE);
                    row.setViewVisibility(R.id.button_check, View.GONE);
                    row.setInt(R.id.display_name, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {

                    row.setViewVisibility(R.id.button_check2, View.GONE);
                    row.setViewVisibility(R.id.button_check, View.VISIBLE);
                    row.setInt(R.id.display_name, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                }
            } else {
                // Both check views hidden and no strike-through, leaving no completion control for
                // this occurrence.
                row.setViewVisibility(R.id.button_check2, View.GONE);
                row.setViewVisibility(R.id.button_check, View.GONE);
                row.setInt(R.id.display_name, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }
            Intent cIntent = new Intent();
            Bundle cExtras = new Bundle();

            cExtras.putInt("TASK_ID",
                    item.getCategoryId());
            cIntent.putExtras(cExtras);
            row.setOnClickFillInIntent(R.id.layout_content, cIntent);

            // The completion intent is attached only when a checkbox is visible, so a hidden
            // checkbox has no click action.
            if (showComplete) {
                Intent pIntent = new Intent();
                Bundle pExtras = new Bundle();

                pExtras.putInt("COMPLETE_TASK_ID",
                        item.getCategoryId());
                if (item.getRepeatType() > 0) {
                    pExtras.putInt("COMPLETE_TASK_YEAR", cal.get(Calendar.YEAR));
                    pExtras.putInt("COMPLETE_TASK_DAY", cal.get(Calendar.DAY_OF_YEAR));
                }
                pIntent.putExtras(pExtras);
                if (completed) {
                    row.setOnClickFillInIntent(R.id.button_check2, pIntent);
                } else {
                    row.setOnClickFillInIntent(R.id.button_check, pIntent);
                }
            }
        } else if (item.getSequence() == -1) {

            // Day header rows show only the item's title as a label.
            if (darkTheme) {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_calendar_row_header_dark);
            } else {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_calendar_row_header);
            }
            row.setTextViewText(R.id.label_text, item.getTitle());
            row.setTextViewTextSize(R.id.label_text, 2,
                    this.textSize);
        }
        else {
            // calendar event
            if (darkTheme) {
                // Calendar event rows use their own layouts and pass event identifiers instead of
                // task ids.
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_calendar_row_add_dark);
            } else {
                row = new RemoteViews(context.getPackageName(),
                        R.layout.item_calendar_row_add);
            }


            row.setTextViewText(R.id.display_name, item.getTitle());
            row.setTextViewTextSize(R.id.display_name, 2,
                    this.textSize);

            Date date = new Date(item.getReminderTime());

            // Same midnight rule as task rows, but the shown time text is the item's name value
            // rather than a formatted time.
            if (date.getHours() > 0 ||
                    date.getMinutes() > 0) {
                row.setTextViewText(R.id.time_text, item.getName());
            } else {
                row.setTextViewText(R.id.time_text, "");
            }
            row.setTextViewTextSize(R.id.time_text, 2,
                    this.textSize);

            if (this.textSize == 14) {

                row.setViewPadding(R.id.layout_events, 0, 4, 6, 4);

            } else if (this.textSize == 16) {
                row.setViewPadding(R.id.layout_events, 0, 6, 6, 6);
            } else if (this.textSize == 18) {
                row.setViewPadding(R.id.layout_events, 0, 8, 6, 8);
            } else if (this.textSize == 20) {
                row.setViewPadding(R.id.layout_events, 0, 8, 6, 8);
            }

            // Unlike task swatches, event squares are not cached: each event builds and tints a
            // new bitmap from its priority value, which holds the color.
            Drawable drawable = context.getResources().getDrawable(R.drawable.shape_square);
            drawable.setColorFilter( new PorterDuffColorFilter( item.getPriority(), PorterDuff.Mode.SRC_ATOP) );
            Bitmap bitmap = toBitmap(drawable);
            row.setImageViewBitmap( R.id.priority_view, bitmap );

            Intent cIntent = new Intent();
            Bundle cExtras = new Bundle();

            // The event id is carried in alarm time and the end in completed-at; handleAction
            // reads EVENT_ID only when no TASK_ID is present, and opens the calendar event with
            // EVENT_START and EVENT_END as the begin and end times.
            cExtras.putLong("EVENT_ID",
                    item.getAlarmTime());
            cExtras.putLong("EVENT_START",
                    item.getReminderTime());
            cExtras.putLong("EVENT_END",
                    item.getCompletedAt());
            cIntent.putExtras(cExtras);
            row.setOnClickFillInIntent(R.id.layout_events, cIntent);

        }

        return(row);
    }

    /**
     * Returning null lets the host show its default loading row.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Ids are positions and hasStableIds returns false, so the host cannot match rows across
     * reloads and rebinds by position.
     */
    @Override
    public long getItemId(int position) {
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(false);
    }
}
