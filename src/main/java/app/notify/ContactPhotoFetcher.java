/*
 * Image downloader for the image loader library that opens content URIs itself. Contact URIs are
 * read through the contacts provider's photo stream, and every other content URI goes through the
 * ContentResolver. A null stream from the contacts path is returned to the loader unchanged.
 */
package app.notify;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileNotFoundException;
import java.io.InputStream;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ContactPhotoFetcher extends BaseImageDownloader {

    /**
     * Reads the contact's photo, and passes on a null result from the resolver when there is no
     * photo.
     */
    public static InputStream openContactStream(Context context, Uri oUri) throws FileNotFoundException {
        ContentResolver cr = context.getContentResolver();
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, oUri);

        if (input == null)
            return null;

        return input;
    }

    public ContactPhotoFetcher(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromContent(String uri, Object extra) throws FileNotFoundException {
        ContentResolver cr = context.getContentResolver();
        Uri oUri = Uri.parse(uri);
        InputStream input;

        // This is a prefix test on the raw string. Other authorities use openInputStream, which
        // throws FileNotFoundException when the URI cannot be opened.
        if(uri.startsWith("content://com.android.contacts/")) {
            input = openContactStream(context, oUri);
        }
        else {
            input = cr.openInputStream(oUri);
        }

        return input;
    }
}
