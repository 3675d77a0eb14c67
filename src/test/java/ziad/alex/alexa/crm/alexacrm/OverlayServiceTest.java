/*
 * Runs OverlayService under Robolectric against a CrmBackendStub on loopback, seeded from the data
 * file. Each test gets a fresh backend and overlay permission in setUp, then starts the service
 * with the intent the phone-state receiver really sends. It reads the overlay from the window
 * manager shadow and polls through TestBackend until the service's worker threads have posted
 * their results. The cases cover the missing permission, the notification, dragging and closing,
 * the three kinds of lookup, saving and refused saves, and the WhatsApp and open-client buttons.
 */
package ziad.alex.alexa.crm.alexacrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import crmbackend.CrmBackendStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /**
     * The cleaned form the receiver passes on; the tests show it belongs to client 101 in the data
     * file.
     */
    private static final String KNOWN = "+201001234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private CrmBackendStub backend;
    private ServiceController<OverlayService> controller;

    @Before
    public void setUp() throws Exception {
        // A new backend per test starts with no saved actions, so savedActions holds only what
        // this test sent.
        backend = TestBackend.start(app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        backend.stop();
    }

    /** Starts the service with the intent CallReceiver sends for a ringing call. */
    private OverlayService start(String number) {
        // Going through the receiver means the service gets the same extras, including the cleaned
        // number, as on a phone.
        CallReceiverTest.broadcast(app, TelephonyManager.EXTRA_STATE_RINGING, number);
        Intent intent = shadowOf(app).getNextStartedService();
        // create runs onCreate, then startCommand delivers the intent to onStartCommand with flags
        // 0 and start id 1.
        controller = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private List<View> overlays(OverlayService service) {
        // The shadow keeps the views added to the window manager and drops removed ones, so an
        // empty list means the overlay is gone.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private View lookUp(OverlayService service) throws Exception {
        View overlay = overlays(service).get(0);
        TestBackend.waitForLookup(overlay);
        return overlay;
    }

    /**
     * Picks the item by Status id rather than position; an id not in the list leaves the selection
     * as it was.
     */
    private void selectStatus(Spinner spinner, String id) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Status) spinner.getItemAtPosition(i)).getId().equals(id)) spinner.setSelection(i);
        }
    }

    @Test
    public void withoutOverlayPermissionOpensSettingsAndShowsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        OverlayService service = start(KNOWN);

        // Without permission the service opens the overlay settings for this package and adds no
        // view, yet still posts its foreground notification under id 1.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(overlays(service).isEmpty());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void startGoesForegroundShowsDraggableOverlayAndCloses() {
        OverlayService service = start(KNOWN);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("overlay_service_channel", notification.getChannelId());
        assertEquals(R.drawable.ic_call_notification, notification.getSmallIcon().getResId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("overlay_service_channel").getImportance());

        List<View> views = overlays(service);
        assertEquals(1, views.size());
        View overlay = views.get(0);
        // Down at (100, 300) then move to (140, 250): the drag adds 40 and -50, so from 0, 0 the
        // window ends at x 40, y -50.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 140, 250, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(40, params.x);
        assertEquals(-50, params.y);

        overlay.findViewById(R.id.close_button).performClick();
        assertTrue(overlays(service).isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void knownNumberShowsClientWithStatusSelected() throws Exception {
        // The spaced number is cleaned to KNOWN before the lookup, so the client is found.
        View overlay = lookUp(start("+20 100 123 4567"));

        // The caller_number text joins several fields of the client record with the number, so
        // each is checked by substring.
        String shown = text(overlay, R.id.caller_number);
        assertTrue(shown, shown.contains("منى حسن") && shown.contains(KNOWN)
                && shown.contains("أحمد علي") && shown.contains("طلب عرض سعر"));
        Spinner spinner = overlay.findViewById(R.id.status_spinner);
        // The status list comes from a separate request after the lookup, so the adapter is set
        // later.
        TestBackend.waitFor(() -> spinner.getAdapter() != null);
        assertEquals(6, spinner.getCount());
        // The client's stored status, id 3, is preselected among the six statuses in the data
        // file.
        assertEquals("3", ((Status) spinner.getSelectedItem()).getId());
        assertEquals("مهتم", spinner.getSelectedItem().toString());
    }

    @Test
    public void unknownNumberShowsNotFoundAndOpensAddClient() throws Exception {
        OverlayService service = start("+209999");
        View overlay = lookUp(service);

        assertEquals("الرقم غير موجود في قواعد بيانات ALEXA", text(overlay, R.id.caller_number));
        // For an unknown number the controls that act on a client are hidden.
        for (int id : new int[] {R.id.comment_input, R.id.send_button, R.id.status_spinner, R.id.btn_1_hour}) {
            assertEquals(View.GONE, overlay.findViewById(id).getVisibility());
        }
        // Here the same button opens MainActivity's add-client screen with the number and removes
        // the overlay.
        overlay.findViewById(R.id.open_client_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("open_add_client", false));
        assertEquals("+209999", opened.getStringExtra("phone_number"));
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void lookupFailureShowsErrorToastAndKeepsLoadingText() throws Exception {
        // No context matches a path under missing/, so the stub's server answers 404 to the
        // lookup.
        app.getSharedPreferences("flutter", Context.MODE_PRIVATE).edit()
                .putString("api_base_url", backend.baseUrl() + "missing/").commit();
        View overlay = overlays(start(KNOWN)).get(0);

        // The toast is posted from the lookup's worker thread, so the wait runs the main looper
        // until it appears.
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("حدث خطأ أثناء جلب البيانات", ShadowToast.getTextOfLatestToast());
        assertEquals(TestBackend.LOADING, text(overlay, R.id.caller_number));
    }

    @Test
    public void failedSaveKeepsOverlayAndSavingStoresActionAndCloses() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("flutter", Context.MODE_PRIVATE);
        // The saved action must carry this user id, read from the "flutter" prefs.
        prefs.edit().putInt("user_id", 7).commit();
        OverlayService service = start(KNOWN);
        View overlay = lookUp(service);
        Spinner spinner = overlay.findViewById(R.id.status_spinner);
        TestBackend.waitFor(() -> spinner.getAdapter() != null);

        selectStatus(spinner, "5");
        // The later follow-up button replaces the earlier one, so the action ends with "tomorrow",
        // not the three-hour choice.
        overlay.findViewById(R.id.btn_3_hours).performClick();
        overlay.findViewById(R.id.btn_tomorrow).performClick();
        ((EditText) overlay.findViewById(R.id.comment_input)).setText("  اتصل لاحقا ");
        // The comment's surrounding spaces are trimmed before sending, as the saved value shows.
        View send = overlay.findViewById(R.id.send_button);

        // The store answers 404: the save fails, the overlay stays and the button can be tapped again.
        prefs.edit().putString("api_base_url", backend.baseUrl() + "missing/").commit();
        send.performClick();
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("حدث خطأ أثناء الحفظ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, overlays(service).size());
        assertTrue(send.isEnabled());

        // Clearing the toast makes the next wait see only the success message, not the earlier
        // error.
        ShadowToast.reset();
        prefs.edit().putString("api_base_url", backend.baseUrl()).commit();
        send.performClick();

        TestBackend.waitFor(() -> overlays(service).isEmpty() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("تم حفظ الإجراء بنجاح", ShadowToast.getTextOfLatestToast());
        JSONObject saved = backend.savedActions().get(0);
        assertEquals("101", saved.getString("client_id"));
        assertEquals("اتصل لاحقا", saved.getString("comment"));
        assertEquals("5", saved.getString("status_id"));
        assertEquals("tomorrow", saved.getString("follow_time"));
        assertEquals(7, saved.getInt("user_id"));
    }

    @Test
    public void blankCommentAndRefusedStatusSendNothing() throws Exception {
        View overlay = lookUp(start(KNOWN));
        Spinner spinner = overlay.findViewById(R.id.status_spinner);
        TestBackend.waitFor(() -> spinner.getAdapter() != null);
        View send = overlay.findViewById(R.id.send_button);

        ((EditText) overlay.findViewById(R.id.comment_input)).setText("   ");
        // A comment of spaces only counts as empty: nothing is sent, no toast is awaited, and the
        // button stays usable.
        send.performClick();
        assertTrue(send.isEnabled());

        // Statuses 1, 2 and 14 are refused with a toast even with a comment, and none reaches the
        // backend, as the final check shows.
        for (String refused : new String[] {"1", "2", "14"}) {
            ShadowToast.reset();
            selectStatus(spinner, refused);
            ((EditText) overlay.findViewById(R.id.comment_input)).setText("ملاحظة");
            send.performClick();
            TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("لا يمكن حفظ الإجراء بهذه الحالة، برجاء اختيار حالة أخرى للعميل", ShadowToast.getTextOfLatestToast());
            assertTrue(send.isEnabled());
        }
        assertTrue(backend.savedActions().isEmpty());
    }

    @Test
    public void whatsAppAndOpenClientStartTheirScreens() throws Exception {
        OverlayService service = start(KNOWN);
        View overlay = lookUp(service);

        overlay.findViewById(R.id.whatsapp_button).performClick();
        Intent whatsapp = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // The wa.me link uses the number without its leading plus.
        assertEquals("https://wa.me/201001234567", whatsapp.getDataString());

        overlay.findViewById(R.id.open_client_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // For a known client the button opens MainActivity with the client's id instead of the
        // add-client extras.
        assertEquals("101", opened.getStringExtra("client_id"));
        assertTrue(overlays(service).isEmpty());
    }
}
