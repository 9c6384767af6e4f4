package storage;

import N3.l_2;

import android.content.Context;

import java.io.File;

public abstract class DataStoreFiles {
    /**
     * The path is built from the application context's files directory, so any Context of the app
     * yields the same location.
     */
    public static final File getDataStoreFile(Context context, String fileName) {
        l_2.e(context, "<this>");
        l_2.e(fileName, "fileName");
        return new File(context.getApplicationContext().getFilesDir(), l_2.k("datastore/", fileName));
    }
}
