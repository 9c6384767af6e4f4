/*
 * Receives content shared from another app through a send intent and opens an add-task bottom
 * sheet filled in from it. onCreate builds the list of accepted MIME types, applies the theme and
 * creates the billing helper, and only then calls handleSharedIntent, which reads that list. Plain
 * text opens a link sheet and a listed file type opens an attachment sheet; anything else finishes
 * the activity at once. Closing the edit sheet also finishes it, through onEditClosed. Many of the
 * interface callbacks are empty or return fixed values.
 */
package com.taltano.tasks.activities;

import app.host.ItemClickListener;
import app.listeners.AttachSource;
import app.listeners.OnReadyListener;
import app.listeners.SheetCallbacks;
import app.recurrence.EditTaskBottomSheet;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.TaskList2;
import billing.BillingManager;

import com.taltano.tasks.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class AddTaskActivity extends AppCompatActivity implements AttachSource, ItemClickListener, OnReadyListener, SheetCallbacks {

    private EditTaskBottomSheet bottomSheet;
    /**
     * Exact MIME strings accepted for file shares. List.contains compares with equals, so a type
     * with parameters or a wildcard does not match.
     */
    private List supportedMimeTypes = new ArrayList();
    private BillingManager attachmentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportedMimeTypes.add("application/pdf");
        supportedMimeTypes.add("application/msword");
        supportedMimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        supportedMimeTypes.add("application/vnd.ms-powerpoint");
        supportedMimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        supportedMimeTypes.add("application/rtf");
        supportedMimeTypes.add("application/vnd.ms-excel");
        supportedMimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        supportedMimeTypes.add("text/csv");
        supportedMimeTypes.add("image/png");
        supportedMimeTypes.add("image/jpeg");
        supportedMimeTypes.add("image/gif");
        supportedMimeTypes.add("image/bmp");

        // The theme is set before setContentView so the layout inflates with it.
        TaskUtils.applyTheme(this);

        setContentView(R.layout.activity_empty);

        // The activity itself fills all three constructor arguments; getPurchaseManager returns
        // this same instance.
        attachmentHelper = new BillingManager(this, this, this);

        // Runs last so the MIME list and the helper already exist when a sheet is built.
        handleSharedIntent(getIntent());
    }

    @Override
    public TaskList2 getSelectedList() {
        return null;
    }

    @Override
    public void onListSelected(TaskList2 list) {

    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onBillingReady() {

    }

    @Override
    public void onPurchaseFailed() {

    }

    @Override
    public void onPurchaseAcknowledged() {
        // commit writes synchronously, so the flag is stored before the toast and the widget
        // refresh that follow.
        SharedPreferences.Editor editor = TaskUtils.getSettingsPreferences(this).edit();
        editor.putBoolean("IN_APP_PURCHASED", true);
        editor.commit();
        Toast.makeText(this, getString(R.string.in_app_purchase), Toast.LENGTH_SHORT).show();
        WidgetRefresher.broadcastRefreshContent(this);

    }

    @Override
    public void onPriceLoaded(String msg) {

    }

    @Override
    public void setBottomSheet(BottomSheetDialogFragment sheet) {
        // Keeps the most recently created sheet. showAddTaskSheet and dismissSheet do
        // nothing until this has been called.
        bottomSheet = (EditTaskBottomSheet) sheet;
    }

    @Override
    public void onSheetAttached() {

    }

    @Override
    public BillingManager getPurchaseManager() {
        return attachmentHelper;
    }

    @Override
    public void showAddTaskSheet() {
        if (bottomSheet != null) {
            bottomSheet.show(getSupportFragmentManager(), "add_task_sheet");
        }
    }

    @Override
    public void dismissSheet() {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }

    }

    @Override
    public void onEditClosed() {
        // Closing the edit sheet ends the activity, since it exists only to host that sheet.
        finish();
    }

    @Override
    public boolean isTwoPane() {
        return false;
    }

    @Override
    public void showList(TaskList2 task) {

    }

    private void showAttachmentTaskSheet(String uri, String mime, String supportedMimeType) {
        // The new task goes into the current default list. The caller passes the file name in the
        // parameter named mime and the real MIME type in supportedMimeType.
        int defaultList = TaskUtils.getCurrentDefaultListId(this);
        DialogFragment addTaskBottomSheet = EditTaskBottomSheet.newAttachmentUriInstance(defaultList, this, false, uri, mime, supportedMimeType);
        addTaskBottomSheet.show(getSupportFragmentManager(), "addWithAttachmentTaskBottomSheet");
    }

    private void showTextTaskSheet(String url, String title) {
        int defaultList = TaskUtils.getCurrentDefaultListId(this);
        DialogFragment addTaskBottomSheet = EditTaskBottomSheet.newAttachmentUrlInstance(defaultList, this, false, title, url);
        addTaskBottomSheet.show(getSupportFragmentManager(), "addWithAttachmentTaskBottomSheet");
    }

    private void handleSharedIntent(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // Plain text is treated as a link: EXTRA_TEXT becomes the URL and EXTRA_SUBJECT the
            // title, and getStringExtra returns null for either one the sender left out.
            if (intent.getType().equals("text/plain")) {
                String url = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                String subject = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
                showTextTaskSheet(url, subject);
            } else {
                // Other types must appear in the list exactly. For example, image/jpeg passes, but
                // image/webp is not listed, so the activity finishes.
                if (supportedMimeTypes.contains(intent.getType())) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // A send with no stream has nothing to attach, so the activity closes instead
                    // of opening an empty sheet.
                    if (uri == null) {
                        finish();
                        return;
                    }
                    TaskUtils.logDebug("Raw uri: " + uri.toString());
                    // The last path segment serves as the file name. For a URI ending in
                    // /files/report.pdf this is report.pdf, but a provider URI may end in an
                    // opaque id instead.
                    String filename = uri.getLastPathSegment();
                    showAttachmentTaskSheet(uri.toString(), filename, intent.getType());
                } else {
                    finish();
                }

            }
        } else {
            // Launches other than ACTION_SEND close immediately.
            finish();
        }
    }
}
