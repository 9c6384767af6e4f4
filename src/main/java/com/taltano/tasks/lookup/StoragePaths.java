package com.taltano.tasks.lookup;

import android.os.Environment;

/**
 * Where attachment files are kept: the app's external files directory (what
 * Context.getExternalFilesDir(null) gives), as AttachmentLoader stores them.
 */
public abstract class StoragePaths {

	public static final String ATTACHMENTS_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/com.taltano.tasks/files/";
}
