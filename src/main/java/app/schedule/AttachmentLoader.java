/*
 * Copies the content behind a content Uri into the app's external files directory on a background
 * thread and hands the result to an AttachResultListener as a TaskFile. onPreExecute shows a
 * progress dialog, and doInBackground copies the stream through copyStreamToFile. onPostExecute
 * then passes the saved path to handleCachedFile, which dismisses the dialog and builds the
 * TaskFile. Only the first Uri given to execute is used, and fileType and replaceExisting, fixed
 * at construction, are passed on with every result.
 */
package app.schedule;

import app.tasks.db.TaskFile;

import app.listeners.AttachResultListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentLoader  extends AsyncTask {

	private Context context;
	private int fileType = 0;
	private boolean replaceExisting;
	private AttachResultListener listener;
	private ProgressDialog progressDialog;
	
	public AttachmentLoader(Context context, AttachResultListener listener, int fileType, boolean replaceExisting) {		
		// Created here so that onPreExecute can show it and handleCachedFile can dismiss it.
		this.progressDialog = new ProgressDialog(context);
		this.fileType = fileType;			
		this.listener = listener;			
		this.context = context;
		this.replaceExisting = replaceExisting;
	}

	/**
	 * Reads OpenableColumns.DISPLAY_NAME from the first row the content resolver returns for the
	 * Uri; stays null when the query gives no cursor or no rows.
	 */
	private String getDisplayName(Uri selectedImage) {	    
	    String displayName = null;
	    try (Cursor cursor = context.getContentResolver().query(selectedImage, null, null, null, null, null)) {
	        if (cursor != null && cursor.moveToFirst()) {
	            displayName = cursor.getString(
	                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
	            );
	            TaskUtils.logDebug("Display Name {}" + displayName);
	        }
	    }
	    return displayName;
	}    
	
	/**
	 * Returns the absolute path of the new copy, or null when the resolver gives no stream or the
	 * directory cannot be created; read and write errors propagate as IOException to
	 * copyFileInBackground.
	 */
	private String copyStreamToFile(Uri selectedImage) throws IOException {
		
		try (InputStream inputStream = context.getContentResolver()
				.openInputStream(selectedImage)) {
		if (inputStream != null) {

			File dir = context.getExternalFilesDir(null);

			// exists() short-circuits, so mkdirs() runs only when the directory is missing.
			if (dir.exists() || dir.mkdirs()) {
				String displayName = getDisplayName(selectedImage);
				if (displayName != null) {
					// Keep only the file name part of the provider's name.
					displayName = new File(displayName).getName();
				}
				
				String fileName = dir.getAbsolutePath() + "/"+ displayName;
				// A name that an earlier copy already has gets a time prefix, so that copy is not
				// replaced.
				if (new File(fileName).exists()) {
					// For example, if "photo.jpg" is already there, the new copy is named with the
					// current epoch milliseconds followed by "_photo.jpg".
					fileName = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + "_" + displayName;
				}
				try (OutputStream outputStream = new FileOutputStream(fileName)) {

				byte[] contents = new byte[1024];
				int read;
				// Copies in 1024-byte chunks and stops once read reports no more bytes.
				while ((read = inputStream.read(contents)) > 0) {
					outputStream.write(contents, 0, read);
				}
				
				outputStream.flush();
				outputStream.close();
				}
				return fileName;
			}
			inputStream.close();
		}
		}
		return null;
	}

	/**
	 * On IOException the error is only logged and null is returned, so handleCachedFile takes its
	 * failure branch.
	 */
	protected String copyFileInBackground(Uri... params) {
		String path = null;
		try {

			TaskUtils.logDebug("Writing file: " + params[0].getPath());
			path = copyStreamToFile(params[0]);

		} catch (IOException e) {

			TaskUtils.logError("Failed to copy file {}" + e.getMessage());
		}
		return path;
	}

	/**
	 * Runs on the UI thread after the copy; with a null filename the listener is never called and
	 * only an error is logged.
	 */
	protected void handleCachedFile(String filename) {

		progressDialog.dismiss();

		if (filename != null) {

			TaskUtils.logDebug("Cached file path {}" + filename);

			// The Uri is built from the file, so the last segment is the file name and getPath() is the
			// full path, e.g. "/x/photo.jpg" gives "photo.jpg".
			Uri uri = Uri.fromFile(new File(filename));
			TaskFile taskFile = new TaskFile();
			taskFile.setFileName(uri.getLastPathSegment());
			taskFile.setPath(uri.getPath());
			// Both the Uri and the path fields hold the plain file path string.
			taskFile.setUri(uri.getPath());
			taskFile.setType(fileType);

			// Set the mime type.
			String mimeType = TaskUtils.getMimeType(context, uri);
			if (mimeType != null) {
				taskFile.setMimeType(mimeType);
			} else {
				// Default mime type.
				taskFile.setMimeType("application/octet-stream");
			}
			TaskUtils.logDebug("Mime type: " + mimeType);
			
			// Hand the file to the listener.
			listener.onFileAttached(taskFile, replaceExisting);

		} else {
			TaskUtils.logError("Writing failed {}");
		}
	}
	
	protected void onPreExecute() {
		
		super.onPreExecute();
		progressDialog.setMessage("Saving..");
		progressDialog.show();
	}
	
	@Override
	protected Object doInBackground(Object[] objects) {
		// Only objects[0] is used, and it must be a Uri or the cast throws.
		return copyFileInBackground((Uri) objects[0]);
	}

	protected void onPostExecute(Object uri) {
		// The result is the path string from doInBackground, or null when the copy failed.
		handleCachedFile((String) uri);
	}
}
