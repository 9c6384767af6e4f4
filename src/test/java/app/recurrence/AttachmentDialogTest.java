/*
 * Drives the task view's edit sheet through the attachment source dialog, answering each picker
 * the dialog starts by hand. A test content provider serves two small files from the cache
 * directory for the document and gallery pickers, and for the camera the test writes the photo
 * into the uri the capture intent named. After saving, the tests read the task's files and images
 * back from the DAO, compare folders and bytes, and reopen the task view to check the intents that
 * open them. setUp makes paused AsyncTasks run on the calling thread, so the copies finish within
 * the click and result handling that starts them.
 */
package app.recurrence;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.TaskDueActivity;
import com.taltano.tasks.activities.ViewImageActivity;
import com.taltano.tasks.view.custom.SquareImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import static com.taltano.tasks.Screens.idle;
import static com.taltano.tasks.Screens.shown;
import static com.taltano.tasks.Screens.openTask;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attachments from the task view's edit sheet: a file, a gallery image and a camera photo are
 * copied into the app's storage, saved with the task and opened again from the task view.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDialogTest {

    /**
     * The two contents differ, so a byte comparison shows which source a stored copy came from;
     * the second test also rewrites form.pdf with PHOTO's bytes to tell two same-named copies
     * apart.
     */
    private static final byte[] FORM = "%PDF-1.4 passport form".getBytes();
    private static final byte[] PHOTO = "\u0089PNG passport photo".getBytes();

    /** What a document or media picker hands back: openable content with a display name. */
    public static class PickedFiles extends ContentProvider {
        /**
         * The authority is registered in setUp; uri builds a content uri whose last path segment
         * is the name of a file in dir.
         */
        static final String AUTHORITY = "test.pickedfiles";
        /**
         * Set in setUp before the provider is created; each uri resolves to the file of the same
         * name here.
         */
        static File dir;

        static Uri uri(String name) {
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every query with one row of display name and size, whatever projection is
            // asked for; for form.pdf that is the name "form.pdf" and the length of FORM.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), new File(dir, uri.getLastPathSegment()).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only; a name with no file in dir throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the extension alone: names ending in .png are image/png and
            // every other name is application/pdf.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private TaskDao dao;
    private Task2 task;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the executor replaced by Runnable::run, AsyncTask work runs on the calling thread
        // instead of being queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PickedFiles.dir = new File(app.getCacheDir(), "picked");
        // mkdirs must run first, since Files.write fails when the folder is missing.
        PickedFiles.dir.mkdirs();
        Files.write(new File(PickedFiles.dir, "form.pdf").toPath(), FORM);
        Files.write(new File(PickedFiles.dir, "photo.png").toPath(), PHOTO);
        // Creating the provider under its authority lets the content resolver serve the picked
        // uris.
        Robolectric.buildContentProvider(PickedFiles.class).create(PickedFiles.AUTHORITY);
        dao = TaskDao.getInstance(app);
        task = new Task2();
        task.setTitle("Renew the passport");
        task.setGroupId(-50);
        // The id from insertTask is kept through setCategoryId; openTask and the DAO lookups use
        // it.
        task.setCategoryId(dao.insertTask(task));
    }

    @After
    public void tearDown() {
        dao.release();
    }

    /**
     * Clicks the task view's edit item and idles so the sheet's transaction runs before shown
     * looks it up.
     */
    private EditTaskBottomSheet edit(TaskDueActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.edit_task);
        idle();
        return shown(activity, EditTaskBottomSheet.class);
    }

    /** Taps the sheet's attach button, then the source at row; returns the picker it started. */
    private static ShadowActivity.IntentForResult choose(TaskDueActivity activity, EditTaskBottomSheet sheet, int row) {
        // The sources list must be measured and laid out before findViewHolderForAdapterPosition
        // returns a holder; without it the lookup gives null. The tests use row 0 for the camera,
        // 1 for the gallery and 2 for documents, as the asserted actions show.
        sheet.getView().findViewById(R.id.addAttachmentButton).performClick();
        idle();
        RecyclerView sources = shown(activity, AttachmentDialog.class).getView().findViewById(R.id.attachmentList);
        sources.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        sources.layout(0, 0, 1080, 2000);
        sources.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        // The returned record holds the intent the result must be delivered for.
        return shadowOf(activity).getNextStartedActivityForResult();
    }


    /**
     * Depth-first search in child order that also tests the starting view; returns the first view
     * of the type, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedFileAndImageAreCopiedSavedAndOpenAgain() throws Exception {
        TaskDueActivity activity = openTask(app, task.getCategoryId());
        EditTaskBottomSheet sheet = edit(activity);

        ShadowActivity.IntentForResult files = choose(activity, sheet, 2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, files.intent.getAction());
        // receiveResult matches the given intent to its recorded request, so the result reaches
        // the handler for that picker.
        shadowOf(activity).receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri("form.pdf")));
        idle();
        ShadowActivity.IntentForResult gallery = choose(activity, sheet, 1);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri("photo.png")));
        idle();
        // Both attachments show as chips in the sheet before anything is saved.
        assertEquals(2, ((ViewGroup) sheet.getView().findViewById(R.id.attachmentGroup)).getChildCount());
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        // Both are copies in the app's own storage, stored as a file and an image of the task.
        List<TaskFile> stored = dao.getTaskFiles(task);
        List<TaskFile> images = dao.getTaskImages(task);
        assertEquals(1, stored.size());
        assertEquals(1, images.size());
        File form = new File(stored.get(0).getPath());
        File photo = new File(images.get(0).getPath());
        // The copy sits directly in the external files folder, not in the cache folder the
        // provider served it from.
        assertEquals(app.getExternalFilesDir(null), form.getParentFile());
        assertArrayEquals(FORM, Files.readAllBytes(form.toPath()));
        assertArrayEquals(PHOTO, Files.readAllBytes(photo.toPath()));

        // The task view opens the file through the app's FileProvider and the image full screen.
        activity = openTask(app, task.getCategoryId());
        // The task has one file, so the first chip is that file's link.
        ViewGroup links = activity.findViewById(R.id.task_links_chips);
        links.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Compared with the uri getUriForFile builds for the stored copy, so the viewer is sent
        // the copy and not the picked original.
        assertEquals(FileProvider.getUriForFile(app, "com.taltano.tasks.fileprovider", form), view.getData());
        // The image lies inside nested groups of the container, so it is found by type.
        find(activity.findViewById(R.id.image_container), SquareImageView.class).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), full.getComponent().getClassName());
        // The image is passed to the full-screen activity as a file uri string under the "URI"
        // extra.
        assertEquals(Uri.fromFile(photo).toString(), full.getStringExtra("URI"));
    }

    @Test
    public void aSecondFileOfTheSameNameGetsItsOwnCopy() throws Exception {
        TaskDueActivity activity = openTask(app, task.getCategoryId());
        EditTaskBottomSheet sheet = edit(activity);
        ShadowActivity.IntentForResult files = choose(activity, sheet, 2);
        shadowOf(activity).receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri("form.pdf")));
        idle();
        // Then another form.pdf is picked.
        Files.write(new File(PickedFiles.dir, "form.pdf").toPath(), PHOTO);
        files = choose(activity, sheet, 2);
        shadowOf(activity).receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri("form.pdf")));
        idle();
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        List<TaskFile> stored = dao.getTaskFiles(task);
        // Two rows in pick order, the first with FORM and the second with PHOTO, so each pick kept
        // its own path.
        assertEquals(2, stored.size());
        assertArrayEquals(FORM, Files.readAllBytes(new File(stored.get(0).getPath()).toPath()));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(stored.get(1).getPath()).toPath()));
    }

    @Test
    public void cameraPhotoKeepsWhatTheCameraWrote() throws Exception {
        TaskDueActivity activity = openTask(app, task.getCategoryId());
        EditTaskBottomSheet sheet = edit(activity);

        ShadowActivity.IntentForResult camera = choose(activity, sheet, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent carries the uri where the camera is to write.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo where the output uri points.
        for (File dir : new File[]{app.getExternalFilesDir(null), app.getExternalCacheDir(), app.getFilesDir(), app.getCacheDir()}) {
            File shot = new File(dir, output.getLastPathSegment());
            try {
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // roots; that folder is then skipped.
                if (FileProvider.getUriForFile(app, "com.taltano.tasks.fileprovider", shot).equals(output)) {
                    Files.write(shot.toPath(), PHOTO);
                }
            } catch (IllegalArgumentException notUnderThatRoot) {
                // the uri names another of the provider's folders
            }
        }
        // A null result intent: the app has to read the file it named in EXTRA_OUTPUT rather than
        // data from the result.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        List<TaskFile> images = dao.getTaskImages(task);
        assertEquals(1, images.size());
        // The stored image keeps a .png name and the bytes the camera wrote.
        assertTrue(images.get(0).getPath().endsWith(".png"));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(images.get(0).getPath()).toPath()));
    }
}
