/*
 * Gives the host a new CalendarViewsFactory per request, built from the application context and
 * the binding intent carrying the widget id.
 */
package com.taltano.tasks.widget.agenda;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CalendarWidgetRemoteViewsService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new CalendarViewsFactory(this.getApplicationContext(), intent);
    }
}
