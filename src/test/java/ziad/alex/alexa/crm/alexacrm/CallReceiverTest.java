/*
 * Drives the app's phone-state receiver with PHONE_STATE broadcasts and checks which ones start
 * OverlayService. Only a ringing state with a number does, and it sends the number on with spaces
 * and dashes removed. Later, the idle that ends that call starts the service again, repeating the
 * remembered number as "ended".
 */
package ziad.alex.alexa.crm.alexacrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a PHONE_STATE broadcast the way the phone does and lets the receiver run. */
    static void broadcast(Context context, String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Extras are left out when null, so the receiver also meets broadcasts missing the state
        // or the number.
        if (state != null) intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context.sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper; idling it runs the receiver before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingThenIdleStartOverlayServiceWithCleanedNumber() {
        ShadowApplication shadowApp = shadowOf(app);

        broadcast(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowApp.clearStartedServices(); // whatever a call in an earlier test left has now ended
        // None of these starts the service: idle with a number, a number with no state, and
        // ringing with no number.
        broadcast(app, TelephonyManager.EXTRA_STATE_IDLE, "+201001234567");
        broadcast(app, null, "+201001234567");
        broadcast(app, TelephonyManager.EXTRA_STATE_RINGING, null);
        assertNull(shadowApp.getNextStartedService());

        // Spaces and the dash are removed and the plus kept, giving +201001234567.
        broadcast(app, TelephonyManager.EXTRA_STATE_RINGING, "+20 100 123-4567");
        Intent ringing = shadowApp.getNextStartedService();
        assertEquals(OverlayService.class.getName(), ringing.getComponent().getClassName());
        assertEquals("+201001234567", ringing.getStringExtra("number"));
        assertEquals("ringing", ringing.getStringExtra("eventType"));

        broadcast(app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Neither broadcast carries a number; the receiver reports the one it kept from the
        // ringing call.
        broadcast(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent ended = shadowApp.getNextStartedService();
        assertEquals("+201001234567", ended.getStringExtra("number"));
        assertEquals("ended", ended.getStringExtra("eventType"));

        // An outgoing call that ends later does not report the earlier caller again.
        broadcast(app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        broadcast(app, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowApp.getNextStartedService());
    }
}
