/*
 * Resolves an ACTION_SEND text intent through the package manager to prove AddTaskActivity claims
 * it, launches that activity and drives the sheet it shows: the link chip, the title, then save.
 * It reads back through TaskDao exactly one task with one attachment, expecting the URL, the
 * shared subject as display name and type 2, and requires the activity to be finishing. tearDown
 * releases the DAO singleton.
 */
package com.taltano.tasks.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import app.recurrence.EditTaskBottomSheet;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.taltano.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link shared from another app opens the add sheet with the link attached.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTaskActivityTest {

    @After
    public void tearDown() {
        TaskDao.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    @Test
    public void sharedLinkOpensTheSheetAndSavesATaskWithTheLink() {
        String url = "https://example.com/recipes/bread";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url).putExtra(Intent.EXTRA_SUBJECT, "Bread recipe");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(AddTaskActivity.class.getName(), target.activityInfo.name);
        // Naming the resolved class makes the intent explicit, so the activity is built with what
        // the system would deliver.
        send.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);

        AddTaskActivity activity = Robolectric.buildActivity(AddTaskActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditTaskBottomSheet sheet = (EditTaskBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("addWithAttachmentTaskBottomSheet");
        ChipGroup attachments = sheet.getView().findViewById(R.id.attachmentGroup);
        // The chip label is expected to be bread, the last path segment of the URL, not the
        // subject.
        assertEquals("bread", ((Chip) attachments.getChildAt(0)).getText().toString());

        ((TextView) sheet.getView().findViewById(R.id.editTaskText)).setText("Bake bread");
        sheet.getView().findViewById(R.id.saveButton).performClick();
        // Idling after the click lets the save reach the database before the queries below.
        shadowOf(Looper.getMainLooper()).idle();

        TaskDao dao = TaskDao.getInstance(activity);
        List<Task2> stored = dao.searchTasks("Bake bread");
        assertEquals(1, stored.size());
        List<TaskFile> links = dao.getTaskAttachments(stored.get(0));
        assertEquals(1, links.size());
        assertEquals(url, links.get(0).getUri());
        assertEquals("Bread recipe", links.get(0).getDisplayName());
        assertEquals(2, links.get(0).getType());
        assertTrue(activity.isFinishing());
    }
}
