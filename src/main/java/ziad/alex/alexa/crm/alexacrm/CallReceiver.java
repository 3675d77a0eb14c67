/*
 * Reacts to phone-state broadcasts by starting OverlayService with the caller's number and an
 * event type. A ringing call with a number is remembered and reported as "ringing". A return to
 * idle from any non-idle state is reported as "ended", using the current or remembered number.
 * Static fields carry the previous state and number from one broadcast to the next.
 */
package ziad.alex.alexa.crm.alexacrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Starts at idle so an idle broadcast before any call reports nothing.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static String lastIncomingNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // Broadcasts without a state are ignored and leave lastState unchanged.
        if (stateStr == null) return;

        incomingNumber = cleanNumber(incomingNumber);

        Log.d("CallReceiver", "Phone state changed: " + stateStr);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            // Incoming call detected
            if (!isNullOrEmpty(incomingNumber)) {
                lastIncomingNumber = incomingNumber; // Store it for later
                Log.d("CallReceiver", "Incoming call from: " + incomingNumber);

                // Send to Overlay Service
                startOverlayService(context, incomingNumber, "ringing");
            }

        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
            // Call ended
            if (!TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
                Log.d("CallReceiver", "Call ended");

                // Falls back to the number saved at ringing when the idle broadcast carries none;
                // if neither exists, no ended event is sent.
                String cleaned = isNullOrEmpty(incomingNumber) ? lastIncomingNumber : incomingNumber;

                if (!isNullOrEmpty(cleaned)) {
                    startOverlayService(context, cleaned, "ended");
                }
            }
            // The call is over, so a later call without a ringing number does not report this one.
            lastIncomingNumber = null;
        }

        // Stored only after handling, so the idle check above compares against the previous state:
        // RINGING then IDLE sends "ended", IDLE then IDLE does not.
        lastState = stateStr;
    }

    // =============================
    // START OVERLAY SERVICE
    // =============================
    private void startOverlayService(Context context, String number, String eventType) {
        Intent serviceIntent = new Intent(context, OverlayService.class);
        serviceIntent.putExtra("number", number);
        serviceIntent.putExtra("eventType", eventType);

        // From API 26 (Android 8) a service started from the background must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }


    // =============================
    // HELPERS
    // =============================

    private String cleanNumber(String number) {
        if (number == null) return null;
        // Keeps only digits and plus signs, e.g. "+1 (555) 010-99" becomes "+155501099".
        return number.replaceAll("[^\\d+]", "");
    }

    private boolean isNullOrEmpty(String s) {
        // A whitespace-only string also counts as empty.
        return s == null || s.trim().isEmpty();
    }

}
