/*
 * Moves user files between local storage and one fixed S3 bucket. The constructor builds a single
 * S3 client from the application's credentials provider, aimed at the endpoint stored under
 * S3_ENDPOINT in SETTINGS, and wraps it in a TransferUtility. Uploads and downloads go through
 * that utility, while deleteFile calls the client directly. Object keys come from the caller.
 */
package com.taltano.tasks.aws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.taltano.tasks.TasksApplication;

import java.io.File;

public class S3SyncUtils {

    private Context mContext;
    private TransferUtility mTransferUtility;
    private AmazonS3Client mS3Client;
    /**
     * Every upload, download and delete in this class targets this bucket.
     */
    public static final String AMAZON_S3_USER_FILES_BUCKET = "taskary-userfiles-mobilehub-1894128499";

    public S3SyncUtils(Context context, TasksApplication tasksApplication) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setUserAgent("MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.7");

        mContext = context;
        mS3Client = new AmazonS3Client(tasksApplication.getCredentialsProvider(),clientConfiguration);
        // Read once at construction; changing S3_ENDPOINT later does not redirect an existing
        // instance.
        mS3Client.setEndpoint(context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                .getString("S3_ENDPOINT", "https://s3.amazonaws.com"));
        // TransferUtility runs transfers in the background, so upload and download return once the
        // transfer is queued, not when it finishes.
        mTransferUtility = new TransferUtility(mS3Client, context);

    }
    public void uploadFile(String filePath, String fileName){
        File file = new File(filePath);
        // The returned observer is not kept, so callers get no progress or completion state from
        // this method.
        TransferObserver transferObserver = mTransferUtility.upload(
                AMAZON_S3_USER_FILES_BUCKET,     /* The bucket to upload to */
                fileName,    /* The key for the uploaded object */
                file        /* The file where the data to upload exists */
        );
    }

    /**
     * Downloads to localFilePath unless localUri names a file that already exists, in which case
     * that file becomes the target and is overwritten. For example, a null or empty localUri, or
     * one pointing to a missing file, falls back to localFilePath.
     */
    public void downloadFile(String localFilePath, String s3FileName, String localUri){
        File file = new File(localFilePath);
        if (localUri != null && !localUri.equals("")) {
            Log.v("TASKARY","File local uri: "+localUri);
            if (new File(localUri).exists()) {
                Log.v("TASKARY", "Local uri exists downloading to that location");
                file = new File(localUri);
            }
        }

        TransferObserver transferObserver = mTransferUtility.download(
                AMAZON_S3_USER_FILES_BUCKET,     /* The bucket to download from */
                s3FileName,    /* The key for the object to download */
                file
        );
    }

    public void deleteFile(String s3FileName){
        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(AMAZON_S3_USER_FILES_BUCKET,s3FileName);
        // This request runs synchronously on the calling thread, so it has to be called off the
        // main thread, where Android forbids network access.
        mS3Client.deleteObject(deleteObjectRequest);
    }

}
