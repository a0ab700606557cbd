/*
 * Receives the push broadcasts that PushService sends and routes each one, by its action string,
 * to a hook that subclasses can override. By default only the received hook does real work. It
 * fetches the full notification, then builds and posts a status-bar notification. The tap, dismiss
 * and button intents of that notification are sent back to the configured receiver, where they
 * arrive as the opened and deleted actions. All context and settings come from the
 * Notificare.shared() singleton, which must be ready before any broadcast arrives.
 */
package re.notifica.push.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.support.v4.app.NotificationCompat;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

	private static final String TAG = BaseIntentReceiver.class.getSimpleName();

    /**
     * Upper bound on the number of buttons: a notification with more actions than this gets no
     * buttons at all, not the first three. The field is not final, so assigning it changes the cap
     * for every instance.
     */
    public static int MAX_ACTION_SIZE = 3;

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		Log.d(TAG, "onReceive: " + action);

		if (action.equals("re.notifica.intent.action.NotificationReceived")) {
			final String alert = intent.getStringExtra("re.notifica.intent.extra.Alert");
			final String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");

			Log.d(TAG, "Notification received: " + alert);

			if (intent.hasExtra("re.notifica.intent.extra.Notification"))
				Log.d(TAG, "Notification was already fetched");

			final Bundle extras = intent.getExtras();

			this.onNotificationReceived(alert, notificationId, extras);
		} else if (action.equals("re.notifica.intent.action.NotificationOpened")) {
			final String alert = intent.getStringExtra("re.notifica.intent.extra.Alert");
			final String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");

			Log.d(TAG, "Notification opened: " + notificationId);

			// Opened intents built by generateNotification carry this parcel only when the fetch
			// succeeded; the hook gets it inside extras, not as a separate argument.
			if (intent.hasExtra("re.notifica.intent.extra.Notification"))
				Log.d(TAG, "Notification was already fetched");

			final Bundle extras = intent.getExtras();

			this.onNotificationOpened(alert, notificationId, extras);
		} else if (action.equals("re.notifica.intent.action.NotificationDeleted")) {
			final String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");

			Log.d(TAG, "Notification deleted: " + notificationId);

			this.onNotificationDeleted(notificationId);
		} else if (action.equals("re.notifica.intent.action.RegistrationFinished")) {
			final String deviceId = intent.getStringExtra("re.notifica.intent.extra.DeviceId");
			// A registration broadcast without a DeviceId is dropped and the hook is not called.
			if (deviceId != null)
				this.onRegistrationFinished(deviceId);
		} else if (action.equals("re.notifica.intent.action.UnregistrationFinished")) {
			this.onUnregistrationFinished();
		} else if (action.equals("re.notifica.intent.action.CustomAction")) {
			this.onActionReceived(intent.getData());
		}
	}
	
	/**
	 * Both callback paths post a notification, so a failed fetch still shows a plain alert built
	 * from the pushed extras. An override that does not call super shows nothing and logs no
	 * receive event.
	 */
	public void onNotificationReceived(final String alert, final String notificationId, final Bundle extras) {
        // fetching a notification to allow generating a rich message.
        Notificare.shared().fetchNotification(notificationId, new NotificareCallback<NotificareNotification>() {
            @Override
            public void onSuccess(NotificareNotification notification) {
                Log.d(TAG, "Notification fetched");

                BaseIntentReceiver.this.generateNotification(notification, extras);
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Error fetching notification", error);

                BaseIntentReceiver.this.generateNotification(extras);
            }
        });

		// Runs once fetchNotification returns, whichever callback path is taken.
		Notificare.shared().getEventLogger().logReceiveNotification(notificationId);
	}
	
	public void onNotificationOpened(final String alert, final String notificationId, final Bundle extras) {
		Log.i(TAG, "Notification opened, please override onNotificationOpened if you want to receive these intents");
	}
	
	public void onNotificationDeleted(final String notificationId) {
		Log.i(TAG, "Notification deleted, please override onNotificationDeleted if you want to receive these intents");
	}
	
	public void onRegistrationFinished(final String deviceId) {
		Log.i(TAG, "Registration finished, please override onRegistrationFinished if you want to receive these intents");
	}
	
	public void onUnregistrationFinished() {
		Log.i(TAG, "Unregistration finished, please override onUnregistrationFinished if you want to receive these intents");
	}

	public void onActionReceived(final Uri uri) {
		Log.i(TAG, "Action received, please override onActionReceived if you want to receive these intents");
	}

	private void generateNotification(final Bundle extras) {
        this.generateNotification(null, extras);
    }

	/**
	 * The notification argument is null after a failed fetch; the posted intents then lack the
	 * Notification extra and no action buttons are added.
	 */
	private void generateNotification(final NotificareNotification notification, final Bundle extras) {
        final int icon = Notificare.shared().getApplicationContext().getApplicationInfo().icon;
		final long when = System.currentTimeMillis();

		// Tapping the body broadcasts the opened action to the configured receiver, so it comes
		// back through onReceive's opened branch with these extras.
		Intent notificationIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
		notificationIntent.setAction("re.notifica.intent.action.NotificationOpened");
		notificationIntent.putExtras(extras);

        if (notification != null) {
		    notificationIntent.putExtra("re.notifica.intent.extra.Notification", notification);
        }

		// With FLAG_UPDATE_CURRENT, if a PendingIntent with the same request code and an equal
		// intent (extras are not compared) already exists, that PendingIntent is reused and its
		// extras are replaced.
		final PendingIntent contentIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent deleteIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
		deleteIntent.setAction("re.notifica.intent.action.NotificationDeleted");
		// Copied from notificationIntent, so a dismissal also carries the fetched Notification
		// parcel when there is one.
		deleteIntent.putExtras(notificationIntent.getExtras());

		final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The title is the app name; the text and the ticker are the pushed alert string, which
		// may be null if the push had no alert.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				Notificare.shared().getApplicationContext())
				.setAutoCancel(Notificare.shared().getAutoCancel())
				.setSmallIcon(icon)
				.setContentTitle(Notificare.shared().getApplicationName())
				.setContentText(notificationIntent.getStringExtra("re.notifica.intent.extra.Alert"))
				.setWhen(when)
				.setContentIntent(contentIntent)
				.setDeleteIntent(deletePendingIntent)
				.setTicker(notificationIntent.getStringExtra("re.notifica.intent.extra.Alert"));

        if (notification != null && notification.getType() == NotificareNotification.TYPE_ALERT) {
            final ArrayList<NotificareAction> actions = notification.getActions();
            // Example: two actions add two buttons; zero or four actions add none.
            if (actions != null && actions.size() > 0 && actions.size() <= BaseIntentReceiver.MAX_ACTION_SIZE) {
                for (NotificareAction action : actions) {
                    Intent actionIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                    actionIntent.setAction("re.notifica.intent.action.NotificationOpened");
                    // A button press carries the same opened action as a body tap, so a handler
                    // tells the two apart by the presence of this Action extra.
                    actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                    actionIntent.putExtras(notificationIntent.getExtras());

                    builder.addAction(0, action.getLabel(), PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }

		final String sound = notificationIntent.getStringExtra("re.notifica.intent.extra.Sound");
		if (sound != null) {
			// "default" uses the system sound. Any other value is looked up as a raw resource name
			// in the app package. For example, "chime" resolves only if res/raw/chime exists;
			// otherwise getIdentifier returns 0 and no sound is set.
			if (sound.equals("default")) {
				builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
			} else {
				final int soundId = Notificare.shared().getApplicationContext().getResources().getIdentifier(sound, "raw", Notificare.shared().getApplicationContext().getPackageName());
				if (soundId != 0) {
					final Uri uri = Uri.parse("android.resource://" + Notificare.shared().getApplicationContext().getPackageName() + "/" + soundId);
					builder.setSound(uri);
				}
			}
		}

		final NotificationManager nm = (NotificationManager) Notificare.shared().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag is the notification id and the numeric id is fixed at 0, so a later push with
		// the same id replaces the earlier status-bar entry instead of adding a new one.
		nm.notify(notificationIntent.getStringExtra("re.notifica.intent.extra.NotificationId"), 0, builder.build());
	}

}
