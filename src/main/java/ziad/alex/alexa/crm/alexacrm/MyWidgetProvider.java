package ziad.alex.alexa.crm.alexacrm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

    public static final String TOGGLE_VIEW_MODE_ACTION = "TOGGLE_VIEW_MODE";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleWidgetUpdate(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The last widget is gone: cancel the alarm that onEnabled scheduled (same PendingIntent).
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(context, WidgetAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    private void scheduleWidgetUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetAlarmReceiver.class);

        // Request code 0 with an identical intent yields the same PendingIntent, so a second
        // schedule replaces the alarm rather than adding one. The first run is 60 s from now, then
        // every 60000 ms. setRepeating is inexact from API 19.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Schedule to run every 1 minute
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60000,
                60000,
                pendingIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loop through each widget instance
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_widget_layout);

            // Create an intent to toggle the view
            Intent toggleIntent = new Intent(context, MyWidgetProvider.class);
            toggleIntent.setAction(TOGGLE_VIEW_MODE_ACTION);
            // Every widget instance gets the same PendingIntent (code 0, same intent). A tap
            // toggles the shared mode, not a per-widget one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_IMMUTABLE);

            // Set the click listener
            views.setOnClickPendingIntent(R.id.toggle_button, pendingIntent);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Call the helper function to update the widget's content
        MyWidgetUpdater.updateWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps standard widget broadcasts routed to onUpdate and onEnabled.
        super.onReceive(context, intent);
        if (TOGGLE_VIEW_MODE_ACTION.equals(intent.getAction())) {
            SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
            String currentMode = prefs.getString("view_mode", "today"); // Default to "today"
            // Any stored value other than "today" switches back to "today".
            String newMode = "today".equals(currentMode) ? "all" : "today";

            // Save the new mode to SharedPreferences
            prefs.edit().putString("view_mode", newMode).apply();

            // Update the widget to reflect the new mode
            MyWidgetUpdater.updateWidget(context);
        }
    }
}
