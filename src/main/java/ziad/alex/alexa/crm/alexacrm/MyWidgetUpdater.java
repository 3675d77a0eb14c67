/*
 * Draws the client-count widget from the server's stats. updateWidget reads the saved mode,
 * fetches widget_stats.php for it on a worker thread, and hands the parsed JSON to buildViews.
 * buildViews sets the labels, re-attaches the toggle broadcast and fills the cards container with
 * rows of two cards made by buildCard. The finished views go to every MyWidgetProvider instance on
 * the main looper. Any failure in fetching or parsing is only printed, so the widget keeps what it
 * last showed.
 */
package ziad.alex.alexa.crm.alexacrm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills every widget instance with the client counts by status for the mode in "widget_prefs"
 * ("today" or "all"): the total, then one card per status, two cards a row.
 */
public class MyWidgetUpdater {

    public static void updateWidget(Context context) {
        // With no mode saved the widget starts in "today"; the value is sent as the query
        // unchanged.
        String mode = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getString("view_mode", "today");

        // The request blocks, so it runs on its own thread; the widget is updated on the main looper.
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url(OverlayService.apiUrl(context, "widget_stats.php?mode=" + mode))
                        .build();
                // Any reply is parsed as it comes; one without "total" or "statuses" throws in
                // buildViews and ends in the catch, leaving the widget unchanged.
                Response response = new OkHttpClient().newCall(request).execute();
                RemoteViews views = buildViews(context, mode, new JSONObject(response.body().string()));

                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
                new Handler(Looper.getMainLooper()).post(() -> manager.updateAppWidget(ids, views));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static RemoteViews buildViews(Context context, String mode, JSONObject stats) throws JSONException {
        int total = stats.getInt("total");
        JSONArray statuses = stats.getJSONArray("statuses");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_widget_layout);
        views.setTextViewText(R.id.toggle_button, "today".equals(mode) ? "اليوم" : "الكل");
        views.setTextViewText(R.id.total_clients, "إجمالي العملاء: " + total);

        // A full update replaces the views that onUpdate wired, so the toggle gets its intent again.
        Intent toggleIntent = new Intent(context, MyWidgetProvider.class);
        toggleIntent.setAction(MyWidgetProvider.TOGGLE_VIEW_MODE_ACTION);
        views.setOnClickPendingIntent(R.id.toggle_button,
                PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_IMMUTABLE));

        views.removeAllViews(R.id.cards_container);
        // Statuses are laid out in pairs: with three, row one holds cards 0 and 1 and row two only
        // card 2, its right side left empty.
        for (int i = 0; i < statuses.length(); i += 2) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_card_row);
            row.addView(R.id.left_card, buildCard(context, statuses.getJSONObject(i), total));
            if (i + 1 < statuses.length()) {
                row.addView(R.id.right_card, buildCard(context, statuses.getJSONObject(i + 1), total));
            }
            views.addView(R.id.cards_container, row);
        }
        return views;
    }

    private static RemoteViews buildCard(Context context, JSONObject status, int total) throws JSONException {
        int count = status.getInt("count");
        // Integer division truncates: count 2 of total 3 gives 200 / 3 = 66, and a zero total
        // gives 0 instead of dividing by zero.
        int percent = total > 0 ? count * 100 / total : 0;

        RemoteViews card = new RemoteViews(context.getPackageName(), R.layout.widget_card);
        // The name comes from the "statues" key, the spelling the stats reply uses.
        card.setTextViewText(R.id.status_title, status.getString("statues"));
        card.setTextViewText(R.id.status_count, String.valueOf(count));
        card.setTextViewText(R.id.status_percent, percent + "%");
        card.setProgressBar(R.id.status_progress, 100, percent, false);
        return card;
    }
}
