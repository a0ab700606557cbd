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

  public static final String EVENT_RECEIVE_NOTIFICATION = "re.notifica.event.notification.Receive";

  public void logReceiveNotification(String notificationId) {
    this.logEvent(EVENT_RECEIVE_NOTIFICATION, notificationId);
  }

  private void logEvent(final String type, final String notificationId) {
    new Thread(() -> {
      try {
        Notificare.shared().request("POST", "/event", new JSONObject().put("type", type).put("notification", notificationId));
      } catch (IOException | JSONException e) {
        Log.e(TAG, "Could not log event " + type, e);
      }
    }).start();
  }
}
