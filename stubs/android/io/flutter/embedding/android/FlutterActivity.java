// Plain stand-in for the Flutter engine's host activity: the Flutter app itself is not part of this build.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Unlike Flutter's, this activity starts no engine and shows no content.
 */
public class FlutterActivity extends Activity {
}
