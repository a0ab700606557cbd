/*
 * Turns GCM callbacks into broadcasts to the receiver class configured in Notificare:
 * registration, unregistration, errors and incoming messages each get their own re.notifica
 * action, which BaseIntentReceiver.onReceive dispatches on. Incoming message fields are renamed to
 * the extras keys that the receiver and its notification builder read. Deleted-message counts and
 * recoverable errors are only logged.
 */
package re.notifica.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import re.notifica.Notificare;

public class PushService extends GCMBaseIntentService {
	
  private static final String TAG = "PushService";

  @Override
  protected String[] getSenderIds(Context context) {
    // A single sender ID read from the gcmSender property; if that property is absent, the array
    // holds one null.
    return new String[] { Notificare.shared().getProperties().getProperty("gcmSender") };
  }

  @Override
  protected void onError(Context context, String errorId) {
    Log.d(TAG, "onError: " + errorId);

    final Intent i = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
    i.setAction("re.notifica.intent.action.Error");
    // BaseIntentReceiver has no branch for this Error action.
    i.putExtra("re.notifica.intent.extra.ErrorMessage", errorId);
    this.sendBroadcast(i);
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    Log.d(TAG, "onMessage: " + intent.getExtras().toString());

    // A fresh bundle is built so the GCM keys can be renamed. Example: alert=Hi, id=42, foo=bar
    // becomes Alert=Hi, NotificationId=42, foo=bar. Each value is read with getStringExtra, so a
    // value that is not a string is stored as null.
    final Bundle extras = new Bundle();
    for (final String key : intent.getExtras().keySet()) {
      if (key.equals("alert"))
        extras.putString("re.notifica.intent.extra.Alert", intent.getStringExtra("alert"));
      else if (key.equals("id"))
        extras.putString("re.notifica.intent.extra.NotificationId", intent.getStringExtra("id"));
      else if (key.equals("sound")) 
        extras.putString("re.notifica.intent.extra.Sound", intent.getStringExtra("sound"));
      else if (key.equals("android.support.content.wakelockid"))
        continue;
      else
        extras.putString(key, intent.getStringExtra(key)); 
    }

    final Intent i = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
    i.setAction("re.notifica.intent.action.NotificationReceived");
    i.putExtras(extras);

    // The intent names an explicit component, so only the configured receiver gets it.
    this.sendBroadcast(i);
  }

  @Override
  protected void onRegistered(Context context, String registrationId) {
    Log.d(TAG, "onRegistered: " + registrationId);

    final Intent i = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
    i.setAction("re.notifica.intent.action.RegistrationFinished");
    // The registration id travels as DeviceId, which onReceive requires to be non-null before it
    // calls onRegistrationFinished.
    i.putExtra("re.notifica.intent.extra.DeviceId", registrationId);
    this.sendBroadcast(i);
  }

  @Override
  protected void onUnregistered(Context context, String registrationId) {
    Log.d(TAG, "onUnregistered: " + registrationId);

    final Intent i = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
    i.setAction("re.notifica.intent.action.UnregistrationFinished");
    // No extras are attached; the unregistered id is only logged.
    this.sendBroadcast(i);
  }

  @Override
  protected void onDeletedMessages(Context context, int total) {
    Log.d(TAG, "onDeletedMessages: " + total);
  }

  @Override
  protected boolean onRecoverableError(Context context, String errorId) {
    Log.d(TAG, "onRecoverableError: " + errorId);

    // Delegating keeps the base class's decision on whether to retry.
    return super.onRecoverableError(context, errorId);
  }
}
