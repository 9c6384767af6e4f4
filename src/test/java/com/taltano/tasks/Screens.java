package com.taltano.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taltano.tasks.activities.TaskDueActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: running the main looper, the fragment on screen, the task view. */
public final class Screens {

    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Opens the task view of one task as its reminder and the task list do. */
    public static TaskDueActivity openTask(Context context, int taskId) {
        Intent intent = new Intent("com.taltano.tasks.TASK_DUE").setClass(context, TaskDueActivity.class);
        intent.putExtra("TASK_ID", taskId);
        TaskDueActivity activity = Robolectric.buildActivity(TaskDueActivity.class, intent).setup().get();
        idle();
        return activity;
    }
}
