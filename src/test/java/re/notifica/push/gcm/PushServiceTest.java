/*
 * Drives PushService through Robolectric with GCM registration and receive intents against a local
 * ApiServer, and checks what reaches the recording receiver, the NotificationManager shadow, the
 * sent broadcasts and the log. Before each test, Notificare is launched with the test application,
 * apiUrl is pointed at the server and RecordingReceiver becomes the intent receiver; the tests
 * read the calls of the instance registered there. Work on background threads is waited for by
 * await, which alternates sleeping with draining the main looper so posted callbacks run. JUnit
 * builds a fresh instance, and so a fresh server, for each test.
 */
package re.notifica.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import api.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import re.notifica.Notificare;
import re.notifica.model.NotificareAction;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

  /** The app's own receiver, registered by the app, recording the hooks that run. */
  public static class RecordingReceiver extends BaseIntentReceiver {
    /**
     * Filled in call order; two tests compare the whole list, so an extra or repeated hook call
     * fails them.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Extras of the latest opened call, replaced on each; read after an action tap to find the
     * action.
     */
    Bundle extras;

    @Override
    public void onRegistrationFinished(String deviceId) {
      calls.add("registered " + deviceId);
    }

    @Override
    public void onUnregistrationFinished() {
      calls.add("unregistered");
    }

    @Override
    public void onNotificationOpened(String alert, String notificationId, Bundle extras) {
      calls.add("opened " + alert + " " + notificationId);
      this.extras = extras;
    }

    @Override
    public void onNotificationDeleted(String notificationId) {
      calls.add("deleted " + notificationId);
    }

    @Override
    public void onActionReceived(Uri uri) {
      calls.add("action " + uri);
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final RecordingReceiver receiver = new RecordingReceiver();
  private final ApiServer server = new ApiServer();

  public PushServiceTest() throws Exception {
    // n1 gets an alert with Yes at action index 0 and No at index 1, the order the opening and
    // message tests rely on.
    server.put("n1", alert("Yes", "No"));
  }

  private static String alert(String... labels) {
    // alert("Yes", "No") gives
    // {"type":"re.notifica.notification.Alert","actions":[{"label":"Yes"},{"label":"No"}]}; with
    // no labels it still yields one action with an empty label.
    return "{\"type\":\"re.notifica.notification.Alert\",\"actions\":[{\"label\":\"" + String.join("\"},{\"label\":\"", labels) + "\"}]}";
  }

  @Before
  public void launch() {
    // launch reloads the asset properties, so apiUrl must be set after it; running before each
    // test also resets the receiver that a test changes.
    Notificare.shared().launch(app);
    Notificare.shared().getProperties().setProperty("apiUrl", server.url());
    Notificare.shared().setIntentReceiver(RecordingReceiver.class);
    app.registerReceiver(receiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
  }

  @After
  public void stop() {
    server.stop();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 400 rounds of 10 ms, about four seconds, draining the main looper each round so
    // handler posts run on this test thread.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails the test if the condition still does not hold after the last round.
    assertTrue(done.getAsBoolean());
  }

  /** Starts PushService with a GCM intent, as the GCM client does. */
  private static void gcm(String action, String... extras) {
    final Intent intent = new Intent(action);
    // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
    // last key.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
  }

  private Notification message(String id, String sound) throws InterruptedException {
    gcm("com.google.android.c2dm.intent.RECEIVE", "alert", "Hello", "id", id, "sound", sound, "color", "blue");
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    // The notification is looked up with the message id as tag and id 0, so each call needs a new
    // id: a reused one would be found at once.
    await(() -> shadowOf(nm).getNotification(id, 0) != null);
    return shadowOf(nm).getNotification(id, 0);
  }

  private void broadcast(String action, Uri uri) {
    app.sendBroadcast(new Intent(action, uri, app, RecordingReceiver.class));
    // Runs the delivery on the main looper before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void registrationReachesTheHookWithTheDeviceIdOnly() throws Exception {
    gcm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg1");
    await(() -> receiver.calls.contains("registered reg1"));
    // A RegistrationFinished broadcast without a device id must add no second call to the list.
    broadcast("re.notifica.intent.action.RegistrationFinished", null);
    assertEquals(List.of("registered reg1"), receiver.calls);
  }

  @Test
  public void unregistrationReachesTheHook() throws Exception {
    gcm("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "reg1");
    await(() -> receiver.calls.contains("unregistered"));
  }

  @Test
  public void messageIsFetchedPostedAndLoggedAsReceived() throws Exception {
    // With the default receiver set, this test checks only the posted notification and the event,
    // not the hooks.
    Notificare.shared().setIntentReceiver(DefaultIntentReceiver.class);
    final Notification notification = message("n1", null);
    assertEquals(app.getPackageName(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Index 1 is No, by the order of n1's actions.
    assertEquals("No", notification.actions[1].title.toString());
    assertEquals("blue", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("color"));
    // The receive event comes from another thread, so it is polled; exactly one is expected.
    await(() -> server.events.size() == 1 && server.events.get(0).contains("\"notification\":\"n1\""));
  }

  @Test
  public void failedFetchStillPostsFromThePushedExtras() throws Exception {
    // The server answers 404 for this id, so the fetch fails; the text still comes from the pushed
    // alert extra and no notification extra is attached.
    final Notification notification = message("unknown", null);
    assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("re.notifica.intent.extra.Notification"));
  }

  @Test
  public void openingThroughContentOrActionReachesTheHook() throws Exception {
    final Notification notification = message("n1", null);
    notification.contentIntent.send();
    await(() -> receiver.calls.contains("opened Hello n1"));
    assertTrue(receiver.extras.containsKey("re.notifica.intent.extra.Notification"));
    notification.actions[0].actionIntent.send();
    // The action tap also calls onNotificationOpened, making two calls; its extras then carry the
    // Yes action.
    await(() -> receiver.calls.size() == 2);
    assertEquals("Yes", ((NotificareAction) receiver.extras.getSerializable("re.notifica.intent.extra.Action")).getLabel());
  }

  @Test
  public void dismissingReachesTheHook() throws Exception {
    message("n1", null).deleteIntent.send();
    await(() -> receiver.calls.contains("deleted n1"));
  }

  @Test
  public void customActionReachesTheHookWithItsUri() {
    broadcast("re.notifica.intent.action.CustomAction", Uri.parse("app://x"));
    assertEquals(List.of("action app://x"), receiver.calls);
  }

  @Test
  public void errorIsBroadcastAndServiceNotAvailableRetriedWithTheSenderId() throws Exception {
    gcm("com.google.android.c2dm.intent.REGISTRATION", "error", "ACCOUNT_MISSING");
    // ACCOUNT_MISSING is not SERVICE_NOT_AVAILABLE, so the base service calls onError, checked
    // through a broadcast carrying the message.
    await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACCOUNT_MISSING".equals(i.getStringExtra("re.notifica.intent.extra.ErrorMessage"))));
    gcm("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
    await(() -> shadowOf(app).peekNextStartedService() != null);
    // The retry starts the REGISTER service with getSenderIds joined by commas as its sender
    // extra.
    assertEquals("123456789012", shadowOf(app).getNextStartedService().getStringExtra("sender"));
  }

  @Test
  public void deletedMessagesAreLogged() throws Exception {
    gcm("com.google.android.c2dm.intent.RECEIVE", "message_type", "deleted_messages", "total_deleted", "3");
    // The base service parses total_deleted "3" to 3 before onDeletedMessages, whose log line is
    // expected.
    await(() -> ShadowLog.getLogsForTag("PushService").stream().anyMatch(log -> log.msg.equals("onDeletedMessages: 3")));
  }

  @Test
  public void moreActionsThanTheLimitGiveNoButtons() throws Exception {
    server.put("n4", alert("1", "2", "3", "4"));
    // Four actions exceed the limit, so the notification has no buttons at all rather than the
    // first few.
    assertNull(message("n4", null).actions);
  }

  @Test
  public void soundIsTheDefaultARawResourceOrNone() throws Exception {
    assertEquals(Notification.DEFAULT_SOUND, message("n1", "default").defaults);
    final int chime = app.getResources().getIdentifier("chime", "raw", app.getPackageName());
    // n2 and n3 are not on the server, so these come from the pushed extras; a name matching a raw
    // resource becomes an android.resource URI ending in its id.
    assertEquals(Uri.parse("android.resource://re.notifica.push.gcm/" + chime), message("n2", "chime").sound);
    final Notification unknown = message("n3", "nope");
    assertNull(unknown.sound);
    // An unknown name gives neither a sound URI nor any default flags.
    assertEquals(0, unknown.defaults);
  }
}
