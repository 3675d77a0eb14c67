package ziad.alex.alexa.crm.alexacrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

    private void broadcast(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (state != null) intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingThenIdleStartOverlayServiceWithCleanedNumber() {
        ShadowApplication shadowApp = shadowOf(app);

        broadcast(TelephonyManager.EXTRA_STATE_IDLE, "+201001234567");
        broadcast(null, "+201001234567");
        broadcast(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertNull(shadowApp.getNextStartedService());

        broadcast(TelephonyManager.EXTRA_STATE_RINGING, "+20 100 123-4567");
        Intent ringing = shadowApp.getNextStartedService();
        assertEquals(OverlayService.class.getName(), ringing.getComponent().getClassName());
        assertEquals("+201001234567", ringing.getStringExtra("number"));
        assertEquals("ringing", ringing.getStringExtra("eventType"));

        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        broadcast(TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent ended = shadowApp.getNextStartedService();
        assertEquals("+201001234567", ended.getStringExtra("number"));
        assertEquals("ended", ended.getStringExtra("eventType"));
        assertNull(shadowApp.getNextStartedService());
    }
}
