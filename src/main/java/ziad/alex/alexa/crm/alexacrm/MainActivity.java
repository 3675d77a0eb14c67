package ziad.alex.alexa.crm.alexacrm;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The app's Flutter screen. The overlay opens it with "client_id" for a found client, or with
 * "open_add_client" and "phone_number" to add an unknown caller.
 */
public class MainActivity extends FlutterActivity {
}
