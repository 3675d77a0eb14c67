/*
 * Each alarm broadcast refreshes every widget instance; MyWidgetUpdater does the request on its
 * own thread, so onReceive returns at once.
 */
package ziad.alex.alexa.crm.alexacrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm that MyWidgetProvider schedules and refreshes the widget.
 */
public class WidgetAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyWidgetUpdater.updateWidget(context);
    }
}
