/*
 * Tests the widget end to end against the backend stub. The provider's enable and disable
 * broadcasts schedule and cancel the refresh alarm. A live widget is checked after its first
 * render, after an alarm refresh and after a toggle. Counts come from the stub's store: "today"
 * counts only clients with an action saved today, and "all" counts every client under its status.
 */
package ziad.alex.alexa.crm.alexacrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import crmbackend.CrmBackendStub;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CrmBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Waiting for the exact total avoids reading a render from before the latest refresh.
     */
    private static View waitForTotal(ShadowAppWidgetManager widgets, int widgetId, String total) throws Exception {
        TestBackend.waitFor(() -> text(widgets.getViewFor(widgetId), R.id.total_clients).equals("إجمالي العملاء: " + total));
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void enablingSchedulesMinuteAlarmToWidgetAlarmReceiverAndDisablingCancelsIt() {
        // The provider schedules a repeating alarm every 60000 ms whose intent targets
        // WidgetAlarmReceiver.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, MyWidgetProvider.class));
        shadowOf(app.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(WidgetAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // After the disable broadcast no alarm remains scheduled.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, MyWidgetProvider.class));
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void widgetShowsCountsForModeTogglesAndRefreshesOnAlarm() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // each refresh must wire the toggle again
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.my_widget_layout);

        // No action has been saved yet, so "today" mode counts nothing and no card is shown.
        View widget = waitForTotal(widgets, widgetId, "0");
        assertEquals("اليوم", text(widget, R.id.toggle_button));

        // Saving straight to the backend records the action with today's date and sets client 102
        // to status 7, the change the next refresh must show.
        String action = "{\"client_id\": \"102\", \"comment\": \"تم الاتصال\", \"status_id\": \"7\", \"follow_time\": \"\"}";
        new OkHttpClient().newCall(new Request.Builder().url(backend.baseUrl() + "save_call_action.php")
                .post(RequestBody.create(action, MediaType.get("application/json"))).build()).execute().close();
        // The refresh runs through the receiver the alarm would fire.
        app.sendBroadcast(new Intent(app, WidgetAlarmReceiver.class));
        widget = waitForTotal(widgets, widgetId, "1");
        ViewGroup cards = widget.findViewById(R.id.cards_container);
        assertEquals(1, cards.getChildCount());
        // One client in one status gives 1 * 100 / 1 = 100%.
        assertEquals("100%", text(cards, R.id.status_percent));

        // The click sends the toggle broadcast, which stores "all" and refreshes the widget.
        widget.findViewById(R.id.toggle_button).performClick();
        // In "all" mode every client is counted, three here, in two statuses that fit one row.
        widget = waitForTotal(widgets, widgetId, "3");
        assertEquals("all", app.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getString("view_mode", null));
        assertEquals("الكل", text(widget, R.id.toggle_button));
        cards = widget.findViewById(R.id.cards_container);
        assertEquals(1, cards.getChildCount());
        View row = cards.getChildAt(0);
        View left = row.findViewById(R.id.left_card);
        View right = row.findViewById(R.id.right_card);
        // Cards follow the order of the statuses list, so "مهتم" comes first and "تم البيع"
        // second.
        assertEquals("مهتم", text(left, R.id.status_title));
        assertEquals("2", text(left, R.id.status_count));
        // 2 * 100 / 3 truncates to 66, and the bar shows the same value; the right card's 1 * 100
        // / 3 gives 33.
        assertEquals("66%", text(left, R.id.status_percent));
        assertEquals(66, ((ProgressBar) left.findViewById(R.id.status_progress)).getProgress());
        assertEquals("تم البيع", text(right, R.id.status_title));
        assertEquals("33%", text(right, R.id.status_percent));
    }
}
