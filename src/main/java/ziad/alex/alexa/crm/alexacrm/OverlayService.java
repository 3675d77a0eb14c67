/*
 * Shows a draggable card over other apps for an incoming phone number and runs as a foreground
 * service while it is up, so the user can record a follow-up on that caller. onStartCommand calls
 * showOverlay, which adds the view and starts a worker thread for fetchCustomerData. That lookup
 * fills the card through main-thread Handler posts and, for a known client, starts fetchStatuses
 * to fill the status spinner. The send button calls sendComment, which posts the note, chosen
 * status and follow-up time, then removes the card. overlayView and the static isOverlayShown flag
 * are shared by every path, and each close path clears both before calling stopSelf.
 */
package ziad.alex.alexa.crm.alexacrm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayService extends Service {

    private WindowManager windowManager;
    private View overlayView;

    /**
     * Window position and raw touch point captured on ACTION_DOWN; each ACTION_MOVE offsets the
     * window by how far the finger has moved from that point.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;

    /**
     * Sent as follow_time; it stays empty unless one of the four time buttons was tapped, and it
     * holds the last button tapped.
     */
    private String selectedFollowTime = "";

    /**
     * Refilled on a worker thread by fetchStatuses and then handed to the spinner's adapter on the
     * main thread.
     */
    private List<Status> statusList = new ArrayList<>();

    /**
     * statues_id from the customer lookup; once statuses load, the spinner preselects the entry
     * with this id and keeps its default first entry if none matches.
     */
    private String pendingStatusId = null;

    /**
     * Every backend URL starts from the "api_base_url" string in the "flutter" prefs.
     */
    static String apiUrl(Context context, String endpoint) {
        // The endpoint is appended with no separator, so the stored base must end with a slash;
        // with no stored value the built-in default base is used.
        return context.getSharedPreferences("flutter", MODE_PRIVATE)
                .getString("api_base_url", "https://crm-backend.example/system/API/") + endpoint;
    }

    /**
     * Returns 0 when no user id was saved, and sendComment treats 0 as absent by leaving user_id
     * out of the request.
     */
    private int getUserIdFromPrefs() {
        SharedPreferences prefs = getSharedPreferences("flutter", MODE_PRIVATE);
        return prefs.getInt("user_id", 0);
    }
  /**
   * Static, so it is shared beyond one service instance; showOverlay checks it so a second start
   * does not add another card, and each close path resets it.
   */
  private   static boolean isOverlayShown=false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives null here, which cleanPhone later turns into an empty phone for
        // the lookup.
        String number = intent.getStringExtra("number");
        Log.d("OverlayService", "Number received: '" + number + "'");

        // Without the draw-over-apps permission, the settings screen for this package is opened
        // and no card is shown on this start, but the service still goes foreground below.
        if (Settings.canDrawOverlays(this)) {
            showOverlay(number);
        } else {
            Intent open = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(open);
            Log.e("OverlayService", "Permission SYSTEM_ALERT_WINDOW not granted");
        }

        // Start as Foreground Service with low-importance notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, FOREGROUND_SERVICE_TYPE_MANIFEST takes the types declared in the
            // manifest; id 1 is reused on every start, so repeated starts keep a single
            // notification.
            OverlayServiceApiHelper.startForeground(this, 1, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(1, createNotification());
        }

        // If the process is killed, the system does not restart the service, so no card reappears
        // on its own.
        return START_NOT_STICKY;
    }

    /**
     * From O on, the channel must exist before the notification is shown; creating it again with
     * the same id on later starts does no harm, and before O the channel id is ignored.
     */
    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "overlay_service_channel";
            NotificationChannel channel = OverlayServiceApiHelper.newNotificationChannel(
                    channelId,
                    "Overlay Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "overlay_service_channel")
                .setContentTitle("AlexA CRM")
                .setContentText("ALEXA في انتظار مكالمات العملاء")
                .setSmallIcon(R.drawable.ic_call_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        return builder.build();
    }

    /**
     * Removes every whitespace character, e.g. "+1 555 0100" becomes "+15550100"; null becomes an
     * empty string.
     */
    private String cleanPhone(String phone) {
        if (phone == null) return "";
        return phone.replaceAll("\\s+", "").trim();
    }

    /**
     * Grays out all four follow-up buttons and then marks the tapped one blue, so only the current
     * choice stands out.
     */
    private void highlightButton(Button selectedButton, View[] allButtons) {
        for (View v : allButtons) {
            v.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
        selectedButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
    }

    private void fetchStatuses() {
        // The network call and JSON parsing run on this thread, and only the spinner update is
        // posted to the main thread; any failure is only printed, and the spinner keeps whatever
        // it already showed.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(apiUrl(this, "statues.php"))
                        .build();

                Response response = client.newCall(request).execute();
                String jsonData = response.body().string();

                JSONArray jsonArray = new JSONArray(jsonData);
                // Clearing before the loop means a refetch replaces the list instead of appending
                // duplicates.
                statusList.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Each element must have id and statues keys; a missing key throws, ends the
                    // load with the list partly filled, and the spinner is not updated.
                    statusList.add(new Status(
                            obj.getString("id"),
                            obj.getString("statues")
                    ));


                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    // The overlay may have been closed while the statuses were loading
                    if (overlayView == null) {
                        return;
                    }
                    Spinner spinner = overlayView.findViewById(R.id.status_spinner);
                    ArrayAdapter<Status> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, statusList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // Ids are compared as strings, e.g. a pendingStatusId of "5" selects the
                    // element whose getId() returns "5".
                    if (pendingStatusId != null) {
                        for (int i = 0; i < statusList.size(); i++) {
                            if (statusList.get(i).getId().equals(pendingStatusId)) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Runs on the worker thread started by showOverlay and blocks on the network. It posts the
     * cleaned phone as JSON; a non-null data object means a known client, and anything else
     * switches the card to the add-client layout. A network failure or bad JSON ends in an error
     * toast only.
     */
    private void fetchCustomerData(String phone) {

        try {
            String cleaned = cleanPhone(phone);

            Log.d("OverlayService", "Sending phone: " + cleaned);

            OkHttpClient client = new OkHttpClient();

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("phone", cleaned);

            RequestBody body = RequestBody.create(jsonBody.toString(), JSON);

            Request request = new Request.Builder()
                    .url(apiUrl(this, "search_by_phone.php"))
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            String jsonData = response.body().string();
            Log.d("OverlayService", "Response JSON: " + jsonData);

            JSONObject jsonObject = new JSONObject(jsonData);

            // A missing data field and a JSON null data field are both handled as an unknown
            // number.
            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                JSONObject data = jsonObject.getJSONObject("data");

                // The optString fallbacks fill the card when a field is absent; clientId falls
                // back to an empty string, which is still sent later as client_id.
                String name = data.optString("name", "بدون اسم");
                String clientPhone = data.optString("phone", "غير متاح");
                String salesName = data.optString("sales_name", "بدون");
                String lastAction = data.optString("last_action_note", "لا توجد ملاحظات");
                String clientId = data.optString("id", "");
                // With no fallback given, an absent statues_id becomes an empty string, and that
                // is what fetchStatuses compares against each id.
                pendingStatusId = data.optString("statues_id");
                Log.d("pendingStatusId", pendingStatusId);
                // Statuses are loaded only for known clients; the unknown-number branch hides the
                // spinner instead.
                fetchStatuses();

                new Handler(Looper.getMainLooper()).post(() -> {
                    // The card may have been closed while the lookup ran; in that case none of the
                    // listeners are attached.
                    if (overlayView != null) {
                        TextView numberInfo = overlayView.findViewById(R.id.caller_number);
                        EditText noteInput = overlayView.findViewById(R.id.comment_input);
                        Button sendButton = overlayView.findViewById(R.id.send_button);

                        numberInfo.setText("الاسم: " + name + "\nالرقم: " + clientPhone + "\nالسيلز: " + salesName + "\nآخر إجراء: " + lastAction);

                        sendButton.setOnClickListener(v -> {
                            String comment = noteInput.getText().toString().trim();
                            // Blank comments are ignored. The button is disabled before sending,
                            // so a second tap cannot start a second save; sendComment enables it
                            // again when the save is refused or fails.
                            if (!comment.isEmpty()) {
                                v.setEnabled(false);
                                sendComment(clientId, comment);
                            }
                        });

                        TextView whatsappButton = overlayView.findViewById(R.id.whatsapp_button);

                        whatsappButton.setOnClickListener(v -> {
                            // Removes only a leading plus for the chat link, e.g. "+15550100"
                            // becomes "15550100"; other characters such as dashes are kept.
                            String formattedPhone = cleaned.replaceFirst("^\\+", "");
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://wa.me/" + formattedPhone));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // If no app can open the link, startActivity throws, and a toast is
                            // shown instead of the service crashing.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "تعذّر فتح واتساب", Toast.LENGTH_SHORT).show();
                            }
                        });


                        Button btn1Hour = overlayView.findViewById(R.id.btn_1_hour);
                        Button btn3Hours = overlayView.findViewById(R.id.btn_3_hours);
                        Button btnTomorrow = overlayView.findViewById(R.id.btn_tomorrow);
                        Button btn3Days = overlayView.findViewById(R.id.btn_3_days);

                        // Shared by the four listeners so that each tap can gray out the other
                        // buttons.
                        View[] allButtons = {btn1Hour, btn3Hours, btnTomorrow, btn3Days};

                        btn1Hour.setOnClickListener(v -> {
                            selectedFollowTime = "1 hour";
                            highlightButton(btn1Hour, allButtons);
                        });
                        btn3Hours.setOnClickListener(v -> {
                            selectedFollowTime = "3 hours";
                            highlightButton(btn3Hours, allButtons);
                        });
                        btnTomorrow.setOnClickListener(v -> {
                            selectedFollowTime = "tomorrow";
                            highlightButton(btnTomorrow, allButtons);
                        });
                        btn3Days.setOnClickListener(v -> {
                            selectedFollowTime = "3 days";
                            highlightButton(btn3Days, allButtons);
                        });

                        TextView openClientButton = overlayView.findViewById(R.id.open_client_button);
                        openClientButton.setOnClickListener(v -> {
                            try {

                                // Opens the main screen with this client's id; the card is removed
                                // only after startActivity returns, so a failed launch leaves the
                                // card up and shows a toast.
                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                i.putExtra("client_id", clientId);
                                // A service context needs NEW_TASK to start an activity;
                                // MULTIPLE_TASK lets a new task be started even when one already
                                // exists.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(i);

                                if (overlayView != null && windowManager != null) {
                                    windowManager.removeView(overlayView);
                                    overlayView = null;
                                    isOverlayShown = false;
                                     stopSelf();
                                }
                            } catch (Exception e) {
                                Log.e("OverlayService", "startActivity failed", e);
                                Toast.makeText(getApplicationContext(), "تعذّر فتح التطبيق", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });

            } else {
                // Unknown number: the button becomes an add-client shortcut carrying the cleaned
                // phone, and the note, status and follow-up controls are hidden because this
                // branch has no client id for sendComment.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (overlayView != null) {
                        TextView numberInfo = overlayView.findViewById(R.id.caller_number);
                        numberInfo.setText("الرقم غير موجود في قواعد بيانات ALEXA");
                        TextView openClientButton = overlayView.findViewById(R.id.open_client_button);
                        openClientButton.setVisibility(View.VISIBLE); // إظهار زرار الإضافة
                        openClientButton.setOnClickListener(v -> {
                            try {

                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                i.putExtra("open_add_client", true); // إشارة لفتح تبويب الإضافة
                                i.putExtra("phone_number", cleaned); // تمرير الرقم اللي طلع
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(i);

                                if (overlayView != null && windowManager != null) {
                                    windowManager.removeView(overlayView);
                                    overlayView = null;
                                    isOverlayShown = false;
                                    stopSelf();
                                }
                            } catch (Exception e) {
                                Log.e("OverlayService", "startActivity failed", e);
                                Toast.makeText(getApplicationContext(), "تعذّر فتح التطبيق", Toast.LENGTH_SHORT).show();
                            }
                        });
                        overlayView.findViewById(R.id.comment_input).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.follow_up_text).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.send_button).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.status_spinner).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.btn_1_hour).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.btn_3_hours).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.btn_tomorrow).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.btn_3_days).setVisibility(View.GONE);

                    }
                });
            }

        } catch (Exception e) {
            // Only a toast is shown; the card keeps its placeholder text, and the close button
            // still removes it.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(getApplicationContext(), "حدث خطأ أثناء جلب البيانات", Toast.LENGTH_LONG).show());
        }
    }

    private void sendComment(String clientId, String comment) {
        // The note, saved user id, selected status and selectedFollowTime are built into one JSON
        // request on a new thread. A refused status, an HTTP error or any exception re-enables the
        // send button so the user can retry. On success the keyboard is hidden, a toast is shown
        // and the card is removed.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                MediaType JSON = MediaType.get("application/json; charset=utf-8");
                JSONObject json = new JSONObject();
                json.put("client_id", clientId);
                json.put("comment", comment);

                int userId = getUserIdFromPrefs();
                if (userId != 0) {
                    json.put("user_id", userId);
                }
                // If the statuses have not loaded yet, there is no selection, so statusId is
                // empty; that passes the check below and is sent as an empty status_id.
                Spinner statusSpinner = overlayView.findViewById(R.id.status_spinner);
                Status selectedStatus = (Status) statusSpinner.getSelectedItem();
                String statusId = selectedStatus != null ? selectedStatus.getId() : "";
                // These three ids are refused before any network call, with a toast on the main
                // thread.
                if (statusId.equals("1") || statusId.equals("2")|| statusId.equals("14")) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getApplicationContext(), "لا يمكن حفظ الإجراء بهذه الحالة، برجاء اختيار حالة أخرى للعميل", Toast.LENGTH_LONG).show();
                        if (overlayView != null) overlayView.findViewById(R.id.send_button).setEnabled(true);
                    });
                    return;                }
                json.put("status_id", statusId);
                // Empty when no follow-up button was tapped.
                json.put("follow_time", selectedFollowTime);
                Log.d("test : ", json.toString());
                RequestBody body = RequestBody.create(json.toString(), JSON);

                Request request = new Request.Builder()
                        .url(apiUrl(this, "save_call_action.php"))
                        .post(body)
                        .build();

                Response response = client.newCall(request).execute();
                // An HTTP error status is a failed save; a successful reply is only logged.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                String responseData = response.body().string();
                Log.d("OverlayService", "Comment Response: " + responseData);

                // The keyboard is hidden before removeView, while noteInput still has a window
                // token to pass.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (overlayView != null) {
                        EditText noteInput = overlayView.findViewById(R.id.comment_input);
                        noteInput.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);
                        }
                    }
                    Toast.makeText(getApplicationContext(), "تم حفظ الإجراء بنجاح", Toast.LENGTH_SHORT).show();

                    if (overlayView != null && windowManager != null) {
                        windowManager.removeView(overlayView);
                        overlayView = null;
                        isOverlayShown = false;
                        stopSelf();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getApplicationContext(), "حدث خطأ أثناء الحفظ", Toast.LENGTH_SHORT).show();
                    if (overlayView != null) overlayView.findViewById(R.id.send_button).setEnabled(true);
                });
            }
        }).start();
    }

    private void showOverlay(String number) {
        // While a card is up, a new start is dropped instead of replacing the current card's
        // number.
        if (isOverlayShown) {
            Log.d("OverlayService", "Overlay is already shown. Skipping...");
            return;
        }
        isOverlayShown = true;
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_layout, null);

        // TYPE_APPLICATION_OVERLAY is required from O on; older releases use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        // NOT_TOUCH_MODAL passes touches outside the window to the apps underneath.
        // FLAG_NOT_FOCUSABLE is not set, so the comment field can take keyboard input.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        // Drag handling: with the window at x=0 and the finger down at rawX 100, moving to rawX
        // 160 sets x to 0 + (160 - 100) = 60. Other actions return false.
        overlayView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    if (windowManager != null) windowManager.updateViewLayout(overlayView, params);
                    return true;
            }
            return false;
        });

        // windowManager is assigned only here, so the close paths in this class find it null until
        // a card has been shown.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) windowManager.addView(overlayView, params);
        TextView numberInfo = overlayView.findViewById(R.id.caller_number);
        TextView closeButton = overlayView.findViewById(R.id.close_button);

        numberInfo.setText("جاري جلب بيانات الرقم...");
        closeButton.setOnClickListener(v -> {
            if (overlayView != null && windowManager != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
                isOverlayShown = false;
                stopSelf();
            }
        });

        // The lookup blocks on the network, so it runs off the main thread and sends its results
        // back through Handler posts.
        new Thread(() -> fetchCustomerData(number)).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayView != null && windowManager != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
            isOverlayShown = false;
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; returning null means callers cannot bind to it.
        return null;
    }
}
