package com.taltano.tasks;

import android.app.Application;

import androidx.work.Configuration;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.analytics.Tracker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import stubs.CognitoIdentityStandIn;

/**
 * The application object. Services, sync handlers and the sharing code cast
 * {@code getApplication()} to it. It sets up the image loader the screens display pictures with,
 * and gives WorkManager its configuration on demand. The sharing code takes its AWS credentials
 * and analytics tracker from here.
 */
public class TasksApplication extends Application implements Configuration.Provider {
    private static final String COGNITO_IDENTITY_POOL_ID = "us-east-1:YOUR_COGNITO_IDENTITY_POOL_ID";

    private CognitoCredentialsProvider credentialsProvider;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The Cognito credentials of the sharing code (a stand-in: Cognito sign-in can't be had). */
    public synchronized CognitoCredentialsProvider getCredentialsProvider() {
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoIdentityStandIn(COGNITO_IDENTITY_POOL_ID, Regions.US_EAST_1);
        }
        return credentialsProvider;
    }

    public synchronized Tracker getTracker(AnalyticsKeys trackerId) {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
