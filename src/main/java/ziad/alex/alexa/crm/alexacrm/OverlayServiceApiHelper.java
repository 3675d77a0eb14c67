/*
 * Static wrappers, each making one framework call that exists only from a given API level and
 * marked with @RequiresApi so callers must keep the version check. OverlayService uses
 * newNotificationChannel under its O check and the OverlayService startForeground overload under
 * its Q check. Each wrapper passes its arguments straight through and returns the framework's
 * result unchanged. The noOp methods have empty bodies.
 */
package ziad.alex.alexa.crm.alexacrm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pravera.flutter_foreground_task.service.ForegroundService;

import de.julianassmann.flutter_background.IsolateHolderService;

public final class OverlayServiceApiHelper {

   /**
    * The Notification.Builder constructor that takes a channel id exists only from O on, as do the
    * channel, channel group and JobWorkItem constructors below.
    */
   @RequiresApi(Build.VERSION_CODES.O)
   public static Notification.Builder newNotificationBuilder(final Context context,
                                                             final String channelId) {
      return new Notification.Builder(context, channelId);
   }

   @RequiresApi(Build.VERSION_CODES.O)
   public static NotificationChannel newNotificationChannel(@NonNull final String id,
                                                            @NonNull final CharSequence name,
                                                            final int importance) {
      return new NotificationChannel(id, name, importance);
   }

   @RequiresApi(Build.VERSION_CODES.O)
   public static NotificationChannelGroup newNotificationChannelGroup(@NonNull final String id,
                                                                      @NonNull final CharSequence name) {
      return new NotificationChannelGroup(id, name);
   }

   @RequiresApi(Build.VERSION_CODES.O)
   public static JobWorkItem newJobWorkItem(final Intent intent) {
      return new JobWorkItem(intent);
   }

   /**
    * Forwards to the three-argument registerReceiver, whose flags parameter exists only from O on.
    */
   @RequiresApi(Build.VERSION_CODES.O)
   public static Intent registerReceiver(@NonNull final
                                         ForegroundService service,
                                         final BroadcastReceiver receiver,
                                         final IntentFilter filter,
                                         final int flags) {
      return service.registerReceiver(receiver, filter, flags);
   }

   /**
    * The MediaRecorder constructor that takes a Context exists only from S on.
    */
   @RequiresApi(api = Build.VERSION_CODES.S)
   public static MediaRecorder newMediaRecorder(final @NonNull Context context) {
      return new MediaRecorder(context);
   }

   public static void noOp() {
   }

   /**
    * The four startForeground overloads differ only in the service class they accept; the form
    * that takes type flags exists only from Q on.
    */
   @RequiresApi(Build.VERSION_CODES.Q)
   public static void startForeground(@NonNull
                                      com.dexterous.flutterlocalnotifications.ForegroundService service,
                                      final int id,
                                      final Notification notification,
                                      final int types) {
      service.startForeground(id, notification, types);
   }

   @RequiresApi(Build.VERSION_CODES.Q)
   public static void startForeground(@NonNull
                                      ForegroundService service,
                                      final int id,
                                      final Notification notification,
                                      final int types) {
      service.startForeground(id, notification, types);
   }

   @RequiresApi(Build.VERSION_CODES.Q)
   public static void startForeground(@NonNull
                                      IsolateHolderService service,
                                      final int id,
                                      final Notification notification,
                                      final int types) {
      service.startForeground(id, notification, types);
   }

   /**
    * Called by OverlayService.onStartCommand with FOREGROUND_SERVICE_TYPE_MANIFEST, which applies
    * the service types declared in the manifest.
    */
   @RequiresApi(Build.VERSION_CODES.Q)
   public static void startForeground(@NonNull
                                      OverlayService service,
                                      final int id,
                                      final Notification notification,
                                      final int types) {
      service.startForeground(id, notification, types);
   }

   public static void noOp1() {
   }

   public static void noOp2() {
   }

   public static void noOp3() {
   }
}
