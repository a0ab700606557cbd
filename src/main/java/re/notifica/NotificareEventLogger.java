/*
 * logReceiveNotification builds a JSON event of type and notification id and POSTs it to /event
 * through Notificare's shared request on a fresh thread; nothing waits for it, retries it or tells
 * the caller.
 */
package re.notifica;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends events to the API off the main thread; a failure is logged.
 */
public class NotificareEventLogger {

  private static final String TAG = NotificareEventLogger.class.getSimpleName();

  private static final String EVENT_RECEIVE_NOTIFICATION = "re.notifica.event.notification.Receive";

  public void logReceiveNotification(final String notificationId) {
    new Thread(() -> {
      try {
        final JSONObject event = new JSONObject().put("type", EVENT_RECEIVE_NOTIFICATION).put("notification", notificationId);
        // Needs Notificare.launch and apiUrl set first; the response body is ignored.
        Notificare.shared().request("POST", "/event", event);
      } catch (IOException | JSONException e) {
        Log.e(TAG, "Could not log the receive event of " + notificationId, e);
      }
    }).start();
  }
}
