// Plain stand-in for a Flutter plugin's service that OverlayServiceApiHelper names; the plugin is not part of this build.
package com.dexterous.flutterlocalnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Only onBind is overridden, so starting this service runs none of the plugin's own start-up work.
 */
public class ForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
