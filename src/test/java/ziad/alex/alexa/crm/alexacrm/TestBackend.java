/*
 * start loads a CrmBackendStub from the data file and stores its base URL under "api_base_url" in
 * the "flutter" prefs, which the app's requests then use, as changing it in the tests shows.
 * waitFor and waitForLookup then poll the main looper until a worker thread's result has been
 * posted.
 */
package ziad.alex.alexa.crm.alexacrm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import crmbackend.CrmBackendStub;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in from its data file and points the app's "api_base_url" at it. */
final class TestBackend {

    static final String LOADING = "جاري جلب بيانات الرقم...";

    private TestBackend() {
    }

    static CrmBackendStub start(Context context) throws Exception {
        // The path is relative, so tests must run from the directory holding stubs.
        CrmBackendStub backend = new CrmBackendStub(Paths.get("stubs/backend/crm-data.json"));
        // commit writes at once, before any service reads the URL.
        context.getSharedPreferences("flutter", Context.MODE_PRIVATE).edit()
                .putString("api_base_url", backend.baseUrl()).commit();
        return backend;
    }

    /** Waits until the overlay's lookup has replaced the loading text. */
    static void waitForLookup(View overlay) throws InterruptedException {
        waitFor(() -> !((TextView) overlay.findViewById(R.id.caller_number)).getText().toString().equals(LOADING));
    }

    /** Runs the main looper until the app's worker threads have posted what makes done true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Idling first lets work already posted run before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // The sleep gives the worker threads time to finish between checks, within the
            // ten-second deadline.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
