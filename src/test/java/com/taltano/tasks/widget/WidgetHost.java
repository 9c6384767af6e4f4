package com.taltano.tasks.widget;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the home screen in the widget tests: places a widget through AppWidgetManager, fills its
 * list from the widget's RemoteViewsService as the launcher's adapter does, and clicks.
 */
public final class WidgetHost {

    private WidgetHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a new widget id to the provider and runs its onUpdate. */
    public static int place(Class<? extends AppWidgetProvider> provider, int layoutId) {
        forgetSyncQueue();
        int id = shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, layoutId);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
    }

    /** Clicks the view and delivers what its PendingIntent sends. */
    public static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the rows of the service's factory in the widget's list and returns the list. */
    public static ListView showRows(View widget, int listId, Class<? extends RemoteViewsService> service, int widgetId) {
        RemoteViewsService remoteViewsService = Robolectric.setupService(service);
        final RemoteViewsService.RemoteViewsFactory factory = remoteViewsService.onGetViewFactory(
                new Intent(context(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = widget.findViewById(listId);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(context(), parent);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The first shown row that holds this text. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + text(list));
    }

    /** The texts of all shown TextViews below the view, joined by '|'. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The last activity intent the app started. */
    public static Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * JobIntentService keeps each service's queue in a static map, which would still point at the
     * JobScheduler of an earlier test's application.
     */
    private static void forgetSyncQueue() {
        try {
            Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            queues.setAccessible(true);
            ((Map<?, ?>) queues.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether TasksWebService's sync job is queued. */
    public static boolean syncQueued() {
        return shadowOf((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4008) != null;
    }

    /** A list "Home" of a new account, the one the widget tests fill. */
    public static int homeList(TaskDao dao) {
        TaskList2 list = new TaskList2();
        list.setTitle("Home");
        list.setAccountId(dao.insertAccount("me@example.com", 0, false));
        return dao.insertList(list);
    }

    /** A task of the list due at noon, daysAhead days from today. */
    public static int dueTask(TaskDao dao, int listId, String title, int daysAhead) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, daysAhead);
        due.set(Calendar.HOUR_OF_DAY, 12);
        Task2 task = new Task2();
        task.setTitle(title);
        task.setGroupId(listId);
        task.setReminderTime(due.getTimeInMillis());
        return dao.insertTask(task);
    }
}
