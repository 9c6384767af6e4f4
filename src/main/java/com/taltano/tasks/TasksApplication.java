package com.taltano.tasks;

import android.app.Application;

import androidx.work.Configuration;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application object. Services, sync handlers and the sharing code cast
 * {@code getApplication()} to it. It sets up the image loader the screens display pictures with,
 * and gives WorkManager its configuration on demand.
 */
public class TasksApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
