package com.taltano.tasks;

import android.app.Application;

/**
 * The application object. Services, sync handlers and the sharing code cast
 * {@code getApplication()} to it.
 */
public class TasksApplication extends Application {
}
