/*
 * Routes each intent to one abstract callback, trying registration_id first, then unregistered,
 * then the error code.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Stand-in for the GCM client library's base service, which no registry serves: it dispatches
 * GCM's registration and message intents to the callbacks that a subclass overrides.
 */
public abstract class GCMBaseIntentService extends IntentService {

  protected GCMBaseIntentService() {
    super("GCMBaseIntentService");
  }

  protected abstract String[] getSenderIds(Context context);

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onError(Context context, String errorId);

  protected void onDeletedMessages(Context context, int total) {
  }

  protected boolean onRecoverableError(Context context, String errorId) {
    return true;
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    final String action = intent.getAction();
    if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
      final String error = intent.getStringExtra("error");
      if (intent.hasExtra("registration_id")) {
        onRegistered(this, intent.getStringExtra("registration_id"));
      } else if (intent.hasExtra("unregistered")) {
        onUnregistered(this, intent.getStringExtra("unregistered"));
      } else if (!"SERVICE_NOT_AVAILABLE".equals(error)) {
        onError(this, error);
      } else if (onRecoverableError(this, error)) {
        final Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
        register.setPackage("com.google.android.gsf");
        register.putExtra("sender", TextUtils.join(",", getSenderIds(this)));
        startService(register);
      }
    } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
      if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
        onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
      } else {
        onMessage(this, intent);
      }
    }
  }
}
