package com.taltano.tasks.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Robolectric's AppWidgetManager drops partial updates. As the system does, this one merges them
 * into the widget's stored views and shows the result; a widget without a full update ignores them.
 * Used by the widget tests through this package's robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        partiallyUpdateAppWidget(new int[] {appWidgetId}, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int id : appWidgetIds) {
            Object widget = widgets.get(id);
            RemoteViews stored = widget == null ? null : ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (stored != null) {
                ReflectionHelpers.callInstanceMethod(stored, "mergeRemoteViews", ClassParameter.from(RemoteViews.class, views));
                updateAppWidget(id, stored);
            }
        }
    }
}
