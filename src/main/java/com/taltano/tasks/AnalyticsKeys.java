package com.taltano.tasks;

/**
 * The analytics trackers the application hands out (TasksApplication.getTracker).
 */
public enum AnalyticsKeys {
    APP_TRACKER
}
