/*
 * Keeps one shared instance that launch must prime with a context before request or
 * getApplicationName are used: launch loads the asset properties, after which request builds every
 * URL from apiUrl. fetchNotification runs request on a new thread, parses the notification object
 * out of the answer and posts success or error to the main looper. The event logger also calls
 * request through the shared instance. The intent receiver class, the auto-cancel flag and the
 * notification sequence are mutable settings that every caller of shared() sees.
 */
package re.notifica;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import re.notifica.model.NotificareNotification;
import re.notifica.push.gcm.BaseIntentReceiver;
import re.notifica.push.gcm.DefaultIntentReceiver;

/**
 * The core singleton: holds the application context, the app's properties from its assets file
 * re.notifica.properties (gcmSender, and apiUrl, the REST API's base URL) and the settings that
 * the push service and the intent receiver read.
 */
public class Notificare {

  private static final String TAG = Notificare.class.getSimpleName();

  private static final Notificare instance = new Notificare();

  private final Properties properties = new Properties();
  private final AtomicInteger notificationSequence = new AtomicInteger();
  private final NotificareEventLogger eventLogger = new NotificareEventLogger();
  /**
   * Null until launch runs, so getApplicationName throws NullPointerException before it.
   */
  private Context applicationContext;
  private Class<? extends BaseIntentReceiver> intentReceiver = DefaultIntentReceiver.class;
  private boolean autoCancel = true;

  public static Notificare shared() {
    return instance;
  }

  public void launch(Context context) {
    // Keeps the application context rather than the caller's, so an activity passed in is not held
    // by the singleton.
    this.applicationContext = context.getApplicationContext();
    try (InputStream in = this.applicationContext.getAssets().open("re.notifica.properties")) {
      // Repeat calls merge into the same Properties: keys in the file overwrite, keys set by hand
      // that the file lacks remain.
      this.properties.load(in);
    } catch (IOException e) {
      // A missing or unreadable file is only logged; apiUrl may then be absent, and request would
      // build its URL from null.
      Log.e(TAG, "Could not load re.notifica.properties", e);
    }
  }

  public Properties getProperties() {
    return this.properties;
  }

  public Context getApplicationContext() {
    return this.applicationContext;
  }

  public Class<? extends BaseIntentReceiver> getIntentReceiver() {
    return this.intentReceiver;
  }

  public void setIntentReceiver(Class<? extends BaseIntentReceiver> intentReceiver) {
    this.intentReceiver = intentReceiver;
  }

  public boolean getAutoCancel() {
    return this.autoCancel;
  }

  public void setAutoCancel(boolean autoCancel) {
    this.autoCancel = autoCancel;
  }

  public int getNotificationSequence() {
    // The counter starts at 0, so the first call returns 1; incrementAndGet keeps values distinct
    // across threads.
    return this.notificationSequence.incrementAndGet();
  }

  public String getApplicationName() {
    return this.applicationContext.getApplicationInfo().loadLabel(this.applicationContext.getPackageManager()).toString();
  }

  public NotificareEventLogger getEventLogger() {
    return this.eventLogger;
  }

  /**
   * Fetches a notification from the API off the main thread and answers on the main thread.
   */
  public void fetchNotification(final String notificationId, final NotificareCallback<NotificareNotification> callback) {
    // Each call starts its own thread; nothing bounds how many run at once.
    new Thread(() -> {
      Runnable answer;
      try {
        // request turns any non-2xx status into IOException, so an unknown id answered with 404
        // reaches onError.
        final JSONObject json = new JSONObject(request("GET", "/notification/" + notificationId, null));
        final NotificareNotification notification = new NotificareNotification(json.getJSONObject("notification"));
        answer = () -> callback.onSuccess(notification);
      } catch (IOException | JSONException e) {
        answer = () -> callback.onError(new NotificareError(e));
      }
      // Both outcomes are posted to the main looper, so the callback runs on the main thread, not
      // on this worker.
      new Handler(Looper.getMainLooper()).post(answer);
    }).start();
  }

  /**
   * Sends a request to the API at apiUrl and answers the body of a successful response.
   */
  String request(String method, String path, JSONObject body) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(this.properties.getProperty("apiUrl") + path).openConnection();
    connection.setRequestMethod(method);
    // Only a non-null body turns on output and the JSON content type; GET calls pass null and send
    // no body.
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toString().getBytes("UTF-8"));
      }
    }
    // Integer division keeps the status class: 200 and 201 give 2 and pass, 404 gives 4 and
    // throws.
    if (connection.getResponseCode() / 100 != 2) {
      throw new IOException(method + " " + path + ": HTTP " + connection.getResponseCode());
    }
    // The \A delimiter matches only at the start of input, so next() returns the whole body as one
    // token; an empty body has no token, hence the empty string.
    try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
      return scanner.hasNext() ? scanner.next() : "";
    }
  }
}
