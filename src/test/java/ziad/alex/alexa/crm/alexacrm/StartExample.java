/*
 * Goes through the same steps as the tests, with prints in place of asserts. It starts a backend
 * on loopback, grants overlay permission, sends a RINGING broadcast through the real receiver and
 * builds the service from the intent it started. It then polls through TestBackend until the
 * lookup and the widget's first counts are in. No asserts are made, so an unknown number or empty
 * counts print as they come.
 */
package ziad.alex.alexa.crm.alexacrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import crmbackend.CrmBackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: does the phone's part and no more. It rings the app with -Dnumber, prints what the
 * overlay and its notification show, then adds the widget and prints what it shows. Left out of
 * the normal test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void ringAndShowWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrmBackendStub backend = TestBackend.start(app);
        ShadowSettings.setCanDrawOverlays(true);

        // Without -Dnumber the call comes from the number the tests use for client 101.
        CallReceiverTest.broadcast(app, TelephonyManager.EXTRA_STATE_RINGING, System.getProperty("number", "+201001234567"));
        Intent started = shadowOf(app).getNextStartedService();
        // create and startCommand run the service's start as the system would, posting the
        // notification printed next.
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews().get(0);
        TestBackend.waitForLookup(overlay);
        Spinner spinner = overlay.findViewById(R.id.status_spinner);
        // The spinner stays hidden for an unknown number and gets no adapter, so waiting on it
        // then would only time out after ten seconds.
        if (spinner.getVisibility() == View.VISIBLE) TestBackend.waitFor(() -> spinner.getAdapter() != null);
        System.out.println("Overlay for " + started.getStringExtra("number") + ":\n" + text(overlay, R.id.caller_number)
                + (spinner.getVisibility() == View.VISIBLE ? "\nStatus: " + spinner.getSelectedItem() : ""));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The counts arrive from a worker thread, so the wait lasts until the total text is filled
        // in.
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.my_widget_layout);
        TestBackend.waitFor(() -> !text(widgets.getViewFor(widgetId), R.id.total_clients).isEmpty());
        // The view is fetched again after the wait, since the update may have replaced the one
        // seen before.
        View widget = widgets.getViewFor(widgetId);
        System.out.println("Widget (" + text(widget, R.id.toggle_button) + "): " + text(widget, R.id.total_clients));
        ViewGroup cards = widget.findViewById(R.id.cards_container);
        for (int row = 0; row < cards.getChildCount(); row++) {
            for (int side : new int[] {R.id.left_card, R.id.right_card}) {
                ViewGroup card = cards.getChildAt(row).findViewById(side);
                // A right card holder stays empty when the count of statuses is odd.
                if (card.getChildCount() == 0) continue;
                System.out.println("  " + text(card, R.id.status_title) + ": " + text(card, R.id.status_count)
                        + " (" + text(card, R.id.status_percent) + ")");
            }
        }
        backend.stop();
    }
}
